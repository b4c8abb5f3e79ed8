package com.selnofen.core.network;

public interface INetworkError<E> {

    /**
     * Network time in milliseconds; getError gives the underlying error of type E.
     */
    long getNetworkTimeMs();

    E getError();
}
