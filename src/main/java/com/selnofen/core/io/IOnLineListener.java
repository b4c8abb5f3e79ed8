package com.selnofen.core.io;

/**
 * Receives text one line at a time.
 */
public interface IOnLineListener {

    void onLine(String line);
}
