package com.selnofen.core.io;

import java.io.Serializable;

/**
 * An item a restricted folder can store: serializable, keyed by its timestamp, and kept only while
 * valid.
 */
public interface IRestrictedFolderItem extends Serializable {

    boolean isValid();

    /**
     * In milliseconds, as JsonRequestItem's creation time.
     */
    long getItemTimestamp();
}
