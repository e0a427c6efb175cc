/*
 * Hashes a whole byte array in one call: it pads the input, then folds each 64-byte block into the
 * running value, starting from a copy of SM3Engine.iv, and returns the final value.
 */
package com.aldenex.smcrypto;

/**
 * SM3摘要：填充后按 512 位分组，从初始向量起逐组压缩。
 *
 */
public class Sm3Digest {

    private static final int BLOCK_SIZE = 64;

    /**
     * 计算摘要。
     *
     * @param sourceBytes 原文。
     * @return 32 字节的杂凑值。
     */
    public byte[] digest(byte[] sourceBytes) {
        byte[] padded = SM3Engine.padMessage(sourceBytes, 0);
        // Cloned so compressBytes is never handed the shared iv array itself.
        byte[] v = SM3Engine.iv.clone();
        byte[] block = new byte[BLOCK_SIZE];
        for (int offset = 0; offset < padded.length; offset += BLOCK_SIZE) {
            System.arraycopy(padded, offset, block, 0, BLOCK_SIZE);
            v = SM3Engine.compressBytes(v, block);
        }
        return v;
    }
}
