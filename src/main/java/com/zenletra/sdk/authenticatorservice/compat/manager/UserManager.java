package com.zenletra.sdk.authenticatorservice.compat.manager;

import com.zenletra.sdk.authenticatorservice.compat.constants.KeyType;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.util.encoders.Hex;

/**
 * The users' keys, one per token. No hardware key store can be had here: each is a software key
 * kept in the app's private storage (see KeyFiles).
 */
public class UserManager {

    /** Makes and keeps a new key pair for the token. */
    public static KeyPair genKeyPair(byte[] token, KeyType keyType) throws Exception {
        // Any KeyType but KEY_ECDSA256 gives RSA-2048.
        KeyPairGenerator generator;
        if (keyType == KeyType.KEY_ECDSA256) {
            generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
        } else {
            generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
        }
        KeyPair pair = generator.generateKeyPair();
        // Replaces any earlier key of the same token.
        KeyFiles.save(keyName(token), pair);
        return pair;
    }

    /** Signs data with the token's key: SHA256withECDSA, or SHA256withRSA for an RSA key. */
    public static byte[] sign(byte[] token, byte[] data) throws AuthenticatorException {
        try {
            KeyPair pair = KeyFiles.load(keyName(token));
            if (pair == null) {
                // 1002 means no key; other failures become 1004 below.
                throw new AuthenticatorException(1002, "no user key for this token");
            }
            Signature signature = Signature.getInstance("EC".equals(pair.getPrivate().getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA");
            signature.initSign(pair.getPrivate());
            signature.update(data);
            return signature.sign();
        } catch (AuthenticatorException e) {
            throw e;
        } catch (Exception e) {
            throw new AuthenticatorException(1004, e);
        }
    }

    /** Forgets the token's key. */
    public static void deleteKey(byte[] token) throws AuthenticatorException {
        try {
            // Deleting a token that has no key is not an error.
            KeyFiles.delete(keyName(token));
        } catch (Exception e) {
            throw new AuthenticatorException(1002, e);
        }
    }

    /**
     * Named by the SHA-256 of the token, so a token of any length gives "user_" plus 64 hex
     * characters.
     */
    private static String keyName(byte[] token) throws Exception {
        return "user_" + Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(token));
    }
}
