package com.selnofen.core.util;

/**
 * Key-value cache; remove returns the value it took out.
 */
public interface ICache<K, V> {

    V get(K key);

    void put(K key, V value);

    V remove(K key);

    int size();

    void clearAll();
}
