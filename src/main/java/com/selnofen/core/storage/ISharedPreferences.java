package com.selnofen.core.storage;

public interface ISharedPreferences {

    void putString(String key, String value);

    void putInt(String key, Integer value);

    void putBoolean(String key, Boolean value);

    void putLong(String key, Long value);

    boolean containsKey(String key);

    void removeValue(String key);

    /**
     * Each getter returns defValue when the key is absent; the boxed types let null be passed.
     */
    String getString(String key, String defValue);

    Integer getInt(String key, Integer defValue);

    Boolean getBoolean(String key, Boolean defValue);

    Long getLong(String key, Long defValue);

    void clear();
}
