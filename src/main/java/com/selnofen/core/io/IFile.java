package com.selnofen.core.io;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * readBytes throws FileNotFoundException; byte save and deleteFile may throw IOException.
 */
public interface IFile {

    String filePath();

    String read();

    byte[] readBytes() throws FileNotFoundException;

    void save(String text);

    void save(byte[] bytes, int offset, int length) throws IOException;

    void deleteFile() throws IOException;

    boolean exists();

    long lastModified();
}
