package com.zenletra.sdk.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataUtils {

    /** The int as 4 bytes, low byte first. */
    public static byte[] intToLittleEndian(int value) {
        // Example: 2 gives 02 00 00 00.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
