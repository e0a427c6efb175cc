/*
 * Implements the SM3 hash steps on raw arrays. padMessage extends input to whole 64-byte blocks
 * and ends them with a bit-length field. compressBytes folds one 64-byte block into a 32-byte
 * chaining value: toWords turns both into 32-bit words, compressBlock expands the block with
 * expandMessage and runs 64 rounds, and toBytes converts the result back. Hashing a message
 * therefore means padding first, then compressing the blocks in order, with each output becoming
 * the next blockA. Every word rotation goes through a 4-byte form: whole bytes are rotated first,
 * then the remaining bits.
 */
package com.aldenex.smcrypto;

import com.aldenex.smcrypto.util.BitConverter;

/**
 * SM3计算引擎。
 *
 */
public class SM3Engine {


    /**
     * Kept as 32 bytes, the size compressBytes takes for blockA, which toWords turns into the
     * eight words A to H.
     */
    public static final byte[] iv = new byte[]{(byte) 0x73, (byte) 0x80, (byte) 0x16, (byte) 0x6f, (byte) 0x49, (byte) 0x14, (byte) 0xb2, (byte) 0xb9,
            (byte) 0x17, (byte) 0x24, (byte) 0x42, (byte) 0xd7, (byte) 0xda, (byte) 0x8a, (byte) 0x06, (byte) 0x00,
            (byte) 0xa9, (byte) 0x6f, (byte) 0x30, (byte) 0xbc, (byte) 0x16, (byte) 0x31, (byte) 0x38, (byte) 0xaa,
            (byte) 0xe3, (byte) 0x8d, (byte) 0xee, (byte) 0x4d, (byte) 0xb0, (byte) 0xfb, (byte) 0x0e, (byte) 0x4e};
    /**
     * One constant per round; compressBlock rotates entry j left by j mod 32 before adding it.
     */
    private static int[] tConstants = new int[64];

    static {
        // 初始化常量 T
        for (int i = 0; i < 16; i++) {
            tConstants[i] = 0x79cc4519;
        }
        for (int i = 16; i < 64; i++) {
            tConstants[i] = 0x7a879d8a;
        }
    }

    /**
     * 对分组数据进行压缩。
     *
     * @param blockA 上一块的压缩结果（链接变量）。
     * @param blockB 当前数据块。
     * @return 压缩后的字节数组。
     */
    static byte[] compressBytes(byte[] blockA, byte[] blockB) {
        // blockA must be 32 bytes (8 words) and blockB 64 bytes (16 words); the result is 32
        // bytes.
        int[] resultWords = compressBlock(toWords(blockA), toWords(blockB));
        return toBytes(resultWords);
    }

    /** 四个字节转换成一个 int。 */
    private static int[] toWords(byte[] paddedData) {
        int[] m = new int[paddedData.length / 4];
        byte[] buffer = new byte[4];

        // The input length must be a multiple of 4; with 5 bytes, m has one slot and the copy at i
        // = 4 runs past the end and throws.
        for (int i = 0; i < paddedData.length; i = i + 4) {
            // 先构造四字节块，
            // 再用下面的方法转换到 int.
            System.arraycopy(paddedData, i, buffer, 0, buffer.length);
            // bytesToInt reverses the bytes before BitConverter reads them, mirroring intToBytes,
            // so toWords and toBytes undo each other.
            m[i / 4] = bytesToInt(buffer);
        }
        return m;
    }

    /** int 数组转换为 byte 数组。 */
    private static byte[] toBytes(int[] words) {
        byte[] bytes = new byte[words.length * 4];
        for (int j = 0; j < words.length; j++) {
            System.arraycopy(intToBytes(words[j]), 0, bytes, j * 4, 4);
        }
        return bytes;
    }

    // 压缩函数。
    static int[] compressBlock(int[] iVector, int[] block) {
        // 1 消息扩展。
        int[][] result = expandMessage(block);
        int[] wArray = result[0];
        int[] wPArray = result[1];

        // 2 迭代压缩。
        int A = iVector[0];
        int B = iVector[1];
        int C = iVector[2];
        int D = iVector[3];
        int E = iVector[4];
        int F = iVector[5];
        int G = iVector[6];
        int H = iVector[7];

        // All additions below overflow Java int silently, which gives the wrap-around modulo 2^32
        // that the rounds rely on.
        for (int j = 0; j < 64; j++) {
            int SS1 = rotateLeftBytes(rotateLeftBytes(A, 12) + E + rotateLeftBytes(tConstants[j], j), 7);
            int SS2 = SS1 ^ rotateLeftBytes(A, 12);
            int TT1 = ffBool(A, B, C, j) + D + SS2 + wPArray[j];
            int TT2 = ggBool(E, F, G, j) + H + SS1 + wArray[j];
            // Each register takes its neighbour's old value before that neighbour is overwritten;
            // reordering these lines would, for example, give C the new B.
            D = C;
            C = rotateLeftBytes(B, 9);
            B = A;
            A = TT1;
            H = G;
            G = rotateLeftBytes(F, 19);
            F = E;
            E = permuteP1(TT2);
        }

        // 3 合并到当前中间结果。
        return new int[]{A ^ iVector[0], iVector[1] ^ B, iVector[2] ^ C, iVector[3] ^ D, iVector[4] ^ E, iVector[5] ^ F, iVector[6] ^ G, iVector[7] ^ H};
    }

    // 扩展消息数组得到W与W'
    private static int[][] expandMessage(int[] block) {
        // W holds 68 words because W' at index i reads W[i + 4], up to W[67].
        int[] W = new int[68];
        int[] W_ = new int[64];
        // The first 16 words come straight from the block; a block shorter than 16 leaves zeros
        // there.
        for (int i = 0; i < block.length; i++) {
            W[i] = block[i];
        }
        for (int i = 16; i < 68; i++) {
            // Each new word depends on words 3 to 16 positions back, so the words must be built in
            // increasing order.
            W[i] = permuteP0(W[i - 16] ^ W[i - 9] ^ rotateLeftBytes(W[i - 3], 15)) ^ rotateLeftBytes(W[i - 13], 7) ^ W[i - 6];
        }
        for (int i = 0; i < 64; i++) {
            W_[i] = W[i] ^ W[i + 4];
        }

        return new int[][]{W, W_};
    }

    private static byte[] intToBytes(int n) {
        byte[] bytes = BitConverter.intToBytes(n);
        return reverseBytes(bytes);
    }

    /** 字节顺序翻转后转换为 int。 */
    private static int bytesToInt(byte[] bytes) {
        return BitConverter.bytesToInt(reverseBytes(bytes));
    }


    // 各种位运算函数。

    private static int ffBool(int X, int Y, int Z, int j) {
        // Rounds 0 to 15 use plain XOR in both ffBool and ggBool; later rounds switch to majority
        // and choose.
        if (j >= 0 && j <= 15) {
            return xor3(X, Y, Z);
        } else {
            return majority(X, Y, Z);
        }
    }

    private static int ggBool(int X, int Y, int Z, int j) {
        if (j >= 0 && j <= 15) {
            return parity3(X, Y, Z);
        } else {
            return choose(X, Y, Z);
        }
    }

    // 压缩函数中更新 E 时使用。
    private static int permuteP1(int X) {
        int rotated9 = rotateLeftBytes(X, 9);
        // The mixing step applied to TT2 before it becomes the new E.
        return X ^ rotated9 ^ rotateLeftBytes(X, 17);
    }

    // 消息扩展时使用。
    private static int permuteP0(int X) {
        return X ^ rotateLeftBytes(X, 15) ^ rotateLeftBytes(X, 23);
    }

    /** 信息填充, sourceBytes: 待处理的字节数组. blockOffset: 前面已经处理过的 512 位分组数. */
    static byte[] padMessage(byte[] sourceBytes, int blockOffset) {

        int bitlength = sourceBytes.length * 8;

        // For 3 input bytes, L = 24, k = 448 - 25 = 423, then 424, giving 53 padding bytes and a
        // total of 3 + 53 + 8 = 64. For 56 bytes, L = 448, 448 - 449 < 0, so k = 960 - 449 = 511,
        // then 512, and the total is 128.
        int k = 448 - (bitlength + 1) % 512;
        k = k < 0 ? 960 - (bitlength + 1) % 512 : k;
        k += 1;

        // k is always a multiple of 8 between 8 and 512, so padding has at least one byte and
        // index 0 exists.
        byte[] padding = new byte[k / 8];
        padding[0] = (byte) 0x80;

        // Earlier blocks are added only after sizing, so the length field counts the whole message
        // while the padding fits just this part.
        bitlength += blockOffset * 512;

        byte[] paddedPart = new byte[sourceBytes.length + padding.length + 8];
        // 末尾的 8 个字节保存 bitlength 本身。
        int offset = 0;
        System.arraycopy(sourceBytes, 0, paddedPart, offset, sourceBytes.length);
        offset += sourceBytes.length;
        // 填充起始位
        System.arraycopy(padding, 0, paddedPart, offset, padding.length);
        offset += padding.length;

        // The buffer reserves exactly 8 bytes for this field, after reversal.
        byte[] lengthBytes = BitConverter.longToBytes(bitlength);
        lengthBytes = reverseBytes(lengthBytes);
        System.arraycopy(lengthBytes, 0, paddedPart, offset, lengthBytes.length);

        return paddedPart;
    }

    // 字节数组内部翻转，大小端转换。
    private static byte[] reverseBytes(byte[] bytes) {
        // Returns a new array and leaves the input unchanged.
        int len = bytes.length;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = bytes[len - i - 1];
        }
        return result;
    }

    // 大端序移位 在 intToBytes 里已经完成大小端序的转换。
    private static int rotateLeftBytes(int x, int y) {
        // Reduces counts of 32 or more, such as j up to 63 in the constant term; 40 becomes 8.
        y %= 32;
        byte[] bytes = intToBytes(x);

        // 先按 Byte 移位，然后再按位移位。
        int GByte = y / 8;
        int Gbit = y % 8;

        byte[] newBytes = bytes;
        if (GByte > 0) {
            newBytes = rotateBytes(bytes, GByte);
        }
        if (Gbit > 0) {
            newBytes = shiftBytesLeft(newBytes, Gbit);
        }

        return bytesToInt(newBytes);
    }

    // 字节数组内部移位, 左移。
    private static byte[] shiftBytesLeft(byte[] bytes, int bitNum) {
        byte[] bytesTemp = new byte[bytes.length];
        int ib = 0;
        for (int i = 0; i < bytesTemp.length; i++) {
            ib = (bytes[i] & 0xff) << (bitNum);
            // Each byte takes its own shifted bits plus the top bits of the next byte, wrapping
            // from the last byte to the first; for {0x80, 0, 0, 0x01} shifted by 1, the last byte
            // becomes 0x03 and the first 0x00.
            bytesTemp[i] = (byte) (ib | ((bytes[(i + 1) % bytesTemp.length] & 0xff) >> (8 - bitNum)));
        }
        return bytesTemp;
    }

    // 字节数组循环左移 x 个字节。
    private static byte[] rotateBytes(byte[] origin, int x) {
        byte[] result = new byte[origin.length];
        // For x = 1, {b0, b1, b2, b3} becomes {b1, b2, b3, b0}.
        System.arraycopy(origin, x, result, 0, origin.length - x);
        System.arraycopy(origin, 0, result, origin.length - x, x);
        return result;
    }

    /**
     * 前16轮使用的异或函数，其余轮使用 (X & Y) | (X & Z) | (Y & Z).
     */
    private static int xor3(int X, int Y, int Z) {
        return (X ^ Y ^ Z);
    }

    /**
     * A bit is set when at least two of X, Y and Z have it.
     */
    private static int majority(int X, int Y, int Z) {
        return (X & Y) | (X & Z) | (Y & Z);
    }

    private static int parity3(int X, int Y, int Z) {
        return X ^ Y ^ Z;
    }

    // 选择函数：X 的位为 1 时取 Y，否则取 Z。
    private static int choose(int X, int Y, int Z) {
        return (Y & X) | ((~ X) & Z);
    }

}
