package com.selnofen.core.storage;

import com.selnofen.core.io.SecuredFile;
import com.selnofen.core.util.SerializeUtility;

/**
 * A storage class to store objects, uses {@link SerializeUtility}
 * to serialize them and {@link SecuredFile} to store them
 */
public class SecuredFilePersistence<T> extends BaseFilePersistence<T> {

    /**
     * Constructor
     *
     * @param filePath  path of the file where you want to store the values
     * @param key       key the file's contents are encrypted with
     */
    public SecuredFilePersistence(String filePath, String key) {
        // Each instance builds its own SecuredFile handle and SerializeUtility, so no Java objects
        // are shared between persistence instances.
        super(new SecuredFile(filePath, key), new SerializeUtility<>());

    }

}
