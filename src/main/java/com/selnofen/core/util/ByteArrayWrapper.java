package com.selnofen.core.util;

public class ByteArrayWrapper {

    /**
     * Kept as given, not copied: later changes to the array show through getBytes.
     */
    private final byte[] bytes;

    public ByteArrayWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
