/*
 * Encrypts and decrypts strings with Bouncy Castle's SM2 engine on the sm2p256v1 curve, taking
 * keys and ciphertext as hexadecimal text. The constructor fixes the curve's domain parameters.
 * setPublicKey must run before encrypt and setPrivateKey before decrypt, or the null checks throw
 * NullPointerException. Plaintext becomes bytes in the platform default charset on both sides, and
 * HexEncoderUtils hex-encodes the ciphertext.
 */
package com.zp.flutter.core.flutter_lib_core.encrypt.sm2;

import cn.solvelia.crypto.exchanger.KeyExchanger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Objects;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2公钥加密解密算法
 * BouncyCastle实现
 */
public class SM2KeyExchanger implements KeyExchanger {
    private AsymmetricKeyParameter privateKey;
    private AsymmetricKeyParameter publicKey;
    private final HexEncoderUtils encoder = new HexEncoderUtils();
    private final SecureRandom random = new SecureRandom();
    private final ECDomainParameters domainParameters;

    public SM2KeyExchanger() {
        // The standard SM2 curve's curve, base point G, order N, cofactor H and seed become the
        // domain parameters that both key types share.
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        domainParameters = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH(), x9.getSeed());
    }

    @Override
    public void setPublicKey(String publicKey) {
        ECCurve curve = domainParameters.getCurve();
        byte[] data = encoder.decode(publicKey);
        // decodePoint takes an encoded point, such as uncompressed 04||X||Y (65 bytes, 130 hex
        // characters) or the compressed 33-byte form, and rejects coordinates that are not on the
        // curve.
        ECPoint pubKey = curve.decodePoint(data);
        this.publicKey = new ECPublicKeyParameters(pubKey, domainParameters);
    }

    /**
     * 设置私钥（十六进制），解密的时候使用。
     */
    public void setPrivateKey(String privateKey) {
        // Signum 1 reads the decoded bytes as an unsigned big-endian integer, so a first byte of
        // 0x80 or more still gives a positive scalar.
        this.privateKey = new ECPrivateKeyParameters(new BigInteger(1, encoder.decode(privateKey)), domainParameters);
    }

    @Override
    public String encrypt(String data) {
        final byte[] encryptBytes = data.getBytes();
        SM2Engine engine = new SM2Engine();
        //加密传入公钥
        Objects.requireNonNull(publicKey);
        // Encryption draws a fresh ephemeral key from the random source, so the same plaintext
        // gives a different ciphertext on each call.
        engine.init(true, new ParametersWithRandom(publicKey, random));
        try {
            byte[] cipherData = engine.processBlock(encryptBytes, 0, encryptBytes.length);
            return encoder.encode(cipherData);
        } catch (InvalidCipherTextException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public String decrypt(String encryptedData) {
        try {
            byte[] data = encoder.decode(encryptedData);
            SM2Engine engine = new SM2Engine();
            //解密传入私钥
            Objects.requireNonNull(privateKey);
            engine.init(false, privateKey);
            // Both directions use SM2Engine's default ciphertext layout, so text encrypted here
            // decrypts here; a failed integrity check comes out as SecurityException.
            byte[] decryptedData = engine.processBlock(data, 0, data.length);
            return new String(decryptedData);
        } catch (InvalidCipherTextException e) {
            throw new SecurityException(e);
        }
    }
}
