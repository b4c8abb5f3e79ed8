package com.selnofen.core.security;

/**
 * A client key store for TLS connections.
 */
public interface ICert {

    /** @return the key store, base64 encoded */
    String getCert();

    /** @return the key store's password */
    char[] getKeyStore();
}
