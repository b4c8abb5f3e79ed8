package com.selnofen.core.storage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Saves one object and reads it back; read may throw FileNotFoundException.
 */
public interface IPersistence<T> {

    void save(T object) throws IOException;

    T read() throws FileNotFoundException;

    void delete();

    long lastSavedTimestamp();
}
