package enumlookup;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class EnumLookupTest {

    public enum Color implements ValueEnum {
        RED, GREEN;

        /**
         * Index 5 makes this throw, yet the lookup must give null. Plain, which has no
         * findByValue, gives null too.
         */
        public static Color findByValue(int value) {
            return values()[value];
        }
    }

    public enum Plain implements ValueEnum {
        ONE
    }

    @Test
    public void findsByValueOrGivesNull() {
        assertSame(Color.GREEN, EnumLookup.findEnumByValue(Color.class, 1));
        assertNull(EnumLookup.findEnumByValue(Plain.class, 0));
        assertNull(EnumLookup.findEnumByValue(Color.class, 5));
    }
}
