package com.selnofen.core.security;

/**
 * decrypt reverses encrypt, for both the String and the byte array forms.
 */
public interface ISecureUtility {

    String encrypt(String cleartext);

    String decrypt(String ciphertext);

    byte[] encrypt(byte[] cleartext);

    byte[] decrypt(byte[] ciphertext);
}
