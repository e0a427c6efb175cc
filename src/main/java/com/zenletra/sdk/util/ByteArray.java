package com.zenletra.sdk.util;

/**
 * A byte sequence handed to the TLV decoder.
 */
public class ByteArray {
    private final byte[] bytes;

    private ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteArray wrap(byte[] bytes) {
        return new ByteArray(bytes);
    }

    /**
     * Returns the wrapped array itself, not a copy.
     */
    public byte[] toBytes() {
        return bytes;
    }
}
