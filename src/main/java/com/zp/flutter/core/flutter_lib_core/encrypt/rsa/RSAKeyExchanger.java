/*
 * Wraps a JCA RSA Cipher with PKCS#1 v1.5 padding behind the KeyExchanger interface, turning text
 * into Base64 ciphertext and back. setPublicKey must run before encrypt. Each caught checked
 * security exception is rethrown as an unchecked SecurityException, so callers such as the plugin
 * can handle failures by catching Exception.
 */
package com.zp.flutter.core.flutter_lib_core.encrypt.rsa;

import cn.solvelia.crypto.encoder.Base64Encoder;
import cn.solvelia.crypto.encoder.Encoder;
import cn.solvelia.crypto.exchanger.KeyExchanger;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Objects;

import javax.crypto.Cipher;

/**
 * RSAKeyExchanger 公钥为Base64编码的X.509格式
 */
public class RSAKeyExchanger implements KeyExchanger {
    private final Encoder encoder = new Base64Encoder();
    private final KeyFactory keyFactory;
    /**
     * One Cipher is reused and re-initialised on each encrypt or decrypt, so an instance should
     * not be shared across threads.
     */
    private final Cipher cipher;
    private PrivateKey privateKey;
    private PublicKey publicKey;

    public RSAKeyExchanger() {
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public void setPublicKey(String publicKeyContent) {
        try {
            EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(encoder.decode(publicKeyContent));
            publicKey = keyFactory.generatePublic(encodedKeySpec);
        } catch (InvalidKeySpecException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public String encrypt(String message) {
        try {
            // requireNonNull throws if setPublicKey has not run; with PKCS#1 padding the message
            // can be at most the key size in bytes minus 11, which is 245 bytes for a 2048-bit
            // key.
            cipher.init(Cipher.ENCRYPT_MODE, Objects.requireNonNull(publicKey));
            return encoder.encode(cipher.doFinal(message.getBytes()));
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public String decrypt(String encryptMessage) {
        try {
            cipher.init(Cipher.DECRYPT_MODE, Objects.requireNonNull(privateKey));
            return new String(cipher.doFinal(encoder.decode(encryptMessage)));
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }
}
