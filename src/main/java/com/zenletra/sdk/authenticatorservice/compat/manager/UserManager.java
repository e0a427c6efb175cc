package com.zenletra.sdk.authenticatorservice.compat.manager;

import com.zenletra.sdk.authenticatorservice.compat.constants.KeyType;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.util.encoders.Hex;

/**
 * The users' keys, one per token. No hardware key store can be had here: each is a software key
 * kept in the app's private storage (see KeyFiles).
 */
public class UserManager {

    /** Makes and keeps a new key pair for the token. */
    public static KeyPair genKeyPair(byte[] token, KeyType keyType) throws Exception {
        KeyPairGenerator generator;
        if (keyType == KeyType.KEY_ECDSA256) {
            generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
        } else {
            generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
        }
        KeyPair pair = generator.generateKeyPair();
        KeyFiles.save(keyName(token), pair);
        return pair;
    }

    private static String keyName(byte[] token) throws Exception {
        return "user_" + Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(token));
    }
}
