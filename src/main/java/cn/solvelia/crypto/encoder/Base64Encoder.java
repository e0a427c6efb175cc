/*
 * Implements Encoder with Bouncy Castle's Base64: encode turns bytes into Base64 text, and decode
 * turns that text back into bytes.
 */
package cn.solvelia.crypto.encoder;

import org.bouncycastle.util.encoders.Base64;

/**
 * BASE64加码器。
 *
 *
 */
public class Base64Encoder implements Encoder {

    @Override
    public String encode(byte[] source) {
        return Base64.toBase64String(source);
    }

    @Override
    public byte[] decode(String source) {
        return Base64.decode(source);
    }

}
