package com.zenletra.sdk.authenticatorservice.compat.exception;

/**
 * Bytes that are not a well-formed TLV.
 */
public class TLVException extends Exception {

    /**
     * Thrown by TLV.decode when the header is short, the length disagrees with the bytes, or a
     * child runs past its parent.
     */
    public TLVException(String message) {
        super(message);
    }
}
