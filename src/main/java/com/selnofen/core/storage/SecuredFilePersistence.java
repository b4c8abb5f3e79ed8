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
     * @param fileName       name of the file where you want to store the values
     * @param directoryPath  path to directory where the file should reside
     */
    public SecuredFilePersistence(String fileName, String directoryPath) {
        // Each instance builds its own SecuredFile handle and SerializeUtility, so no Java objects
        // are shared between persistence instances.
        super(new SecuredFile(fileName, directoryPath), new SerializeUtility<>());

    }

}
