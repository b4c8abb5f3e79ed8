package com.selnofen.core.util;

/**
 * Android's LruCache with untyped entries and clearAll.
 */
public class LruCache extends android.util.LruCache<Object, Object> {

    /**
     * maxSize counts entries unless sizeOf is overridden.
     */
    public LruCache(int maxSize) {
        super(maxSize);
    }

    public void clearAll() {
        evictAll();
    }
}
