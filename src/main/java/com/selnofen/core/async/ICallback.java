package com.selnofen.core.async;

/**
 * Receives an asynchronous outcome: onFinished with the result, or onError with the failure.
 */
public interface ICallback<T> {

    void onFinished(T result);

    void onError(Throwable e);
}
