package enumlookup;

import java.lang.reflect.InvocationTargetException;

public class EnumLookup {

    // Calls the enum's static findByValue(int); returns null when the lookup fails.
    public static ValueEnum findEnumByValue(Class<? extends ValueEnum> enumClass, int value) {
        ValueEnum result = null;
        try {
            // Matches only a static findByValue taking a primitive int; exceptions thrown inside
            // it also yield null.
            result = (ValueEnum) enumClass.getMethod("findByValue", Integer.TYPE).invoke(null, value);
        } catch (NoSuchMethodException e) {
            /* noop */
        } catch (IllegalAccessException e) {
            /* noop */
        } catch (InvocationTargetException e) {
            /* noop */
        }
        return result;
    }

}
