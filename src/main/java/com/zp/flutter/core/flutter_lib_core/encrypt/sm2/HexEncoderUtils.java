/*
 * Converts bytes to lowercase hexadecimal text and back with Apache Commons Codec; SM2KeyExchanger
 * uses it for keys and ciphertext.
 */
package com.zp.flutter.core.flutter_lib_core.encrypt.sm2;

import cn.solvelia.crypto.encoder.Encoder;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * 16进制编码工具类
 */
public class HexEncoderUtils implements Encoder {

    @Override
    public String encode(byte[] source) {
        return Hex.encodeHexString(source);
    }

    @Override
    public byte[] decode(String source) {
        try {
            // Odd-length or non-hex text makes decodeHex throw; the trace is printed and null is
            // returned.
            return Hex.decodeHex(source.toCharArray());
        } catch (DecoderException e) {
            e.printStackTrace();
        }
        return null;
    }
}
