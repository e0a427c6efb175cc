/*
 * Converts ints and longs to and from little-endian byte arrays.
 */
package com.aldenex.smcrypto.util;

/**
 * 整数与字节数组的转换，小端序（低位字节在前）。
 *
 */
public class BitConverter {

    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Example: 0x01020304 gives {04, 03, 02, 01}.
            bytes[i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Masking with 0xff stops a negative byte from sign-extending over the higher bits.
            // Only the first four bytes are read, so the array needs at least four.
            value |= (bytes[i] & 0xff) << (8 * i);
        }
        return value;
    }

    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }
}
