package com.selnofen.core.network;

/**
 * Pairs a listener of type L with delivery of network errors.
 */
public interface IErrorListener<L> {

    L getListener();

    void onErrorResponse(INetworkError error);
}
