/*
 * Hashes a non-empty string with SM3: empty input is rejected with InvalidSourceDataException, the
 * text is converted by ByteUtils.stringToBytes, digested, and returned as hex.
 */
package com.aldenex.smcrypto;

import com.aldenex.smcrypto.exception.InvalidSourceDataException;
import com.aldenex.smcrypto.util.ByteUtils;
import com.aldenex.smcrypto.util.StringUtils;

/**
 * SM3加密机。
 *
 */
public class Sm3Utils {

    /**
     * One static digest instance serves every call.
     */
    protected static final Sm3Digest sm3Digest = new Sm3Digest();

    /**
     * 加密字符串。
     *
     * @param sourceData 字符串原文。
     * @return 加密后的字符串。
     * @throws InvalidSourceDataException 非法入参异常。
     */
    public static String encryptFromText(String sourceData) throws InvalidSourceDataException {
        if (StringUtils.isEmpty(sourceData)) {
            throw new InvalidSourceDataException("[SM3:encryptFromText]invalid sourceData");
        }

        byte[] sourceBytes = ByteUtils.stringToBytes(sourceData);
        byte[] resultHash = sm3Digest.digest(sourceBytes);
        return ByteUtils.bytesToHex(resultHash);
    }

}
