package com.selnofen.core.async;

/**
 * A callback that only cares about success; errors are ignored.
 */
public abstract class SuccessCallback<T> implements ICallback<T> {

    /**
     * Left empty so subclasses need only implement onFinished.
     */
    @Override
    public void onError(Throwable e) {
    }
}
