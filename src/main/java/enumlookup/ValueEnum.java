package enumlookup;

/**
 * Marks an enum that EnumLookup can find by value through its static findByValue(int).
 */
public interface ValueEnum {
}
