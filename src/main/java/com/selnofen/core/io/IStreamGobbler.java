package com.selnofen.core.io;

/**
 * A Runnable with thread-like start and join; join can be interrupted.
 */
public interface IStreamGobbler extends Runnable {

    void start();

    void join() throws InterruptedException;
}
