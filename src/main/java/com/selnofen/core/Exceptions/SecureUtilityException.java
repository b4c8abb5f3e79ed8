package com.selnofen.core.Exceptions;

/**
 * Thrown when encryption or decryption fails. It is a SecurePreferencesException, so the secured
 * preferences' getters rethrow a failed decryption as their comments say.
 */
public class SecureUtilityException extends SecurePreferencesException {

    public SecureUtilityException(Throwable cause) {
        super(cause);
    }
}
