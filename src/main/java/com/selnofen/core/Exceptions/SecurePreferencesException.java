package com.selnofen.core.Exceptions;

/**
 * Thrown when secured preferences can't be set up or their values can't be read back.
 */
public class SecurePreferencesException extends RuntimeException {

    public SecurePreferencesException(String message) {
        super(message);
    }

    public SecurePreferencesException(Throwable cause) {
        super(cause);
    }
}
