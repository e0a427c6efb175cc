/*
 * Adapts commons-codec hex conversion to the Encoder interface and emits lower-case hex.
 */
package com.zp.flutter_lib_aostarsm.sm2;

import cn.solvelia.crypto.encoder.Encoder;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * HexEncoder.
 * 借助commons codec完成，这里只释放一个接口
 */
public class HexEncoderUtils implements Encoder {

    @Override
    public String encode(byte[] source) {

        return Hex.encodeHexString(source);
    }

    @Override
    public byte[] decode(String source) {
        try {
            return Hex.decodeHex(source.toCharArray());
        } catch (DecoderException e) {
            e.printStackTrace();
        }
        // Malformed input, such as odd length or non-hex characters, prints a stack trace and
        // yields null.
        return null;
    }

}
