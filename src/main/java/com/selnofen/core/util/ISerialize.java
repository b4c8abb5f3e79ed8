package com.selnofen.core.util;

public interface ISerialize<T> {

    byte[] toBytes(T data);

    /**
     * fromBytes is the inverse of toBytes for the same T.
     */
    T fromBytes(byte[] data);
}
