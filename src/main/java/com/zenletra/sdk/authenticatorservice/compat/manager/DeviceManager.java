package com.zenletra.sdk.authenticatorservice.compat.manager;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.util.encoders.Hex;

/**
 * The device's identity: an id that is stable for the install and an EC P-256 device key that signs
 * registrations. No hardware key store can be had here: the key is a software key kept in the
 * app's private storage (see KeyFiles).
 */
public class DeviceManager {
    private static final String DEVICE_KEY = "device";
    private static final String KEY_ALGORITHM = "EC";
    private static KeyPair deviceKey;

    /** The device id (hex text, as bytes); the first call makes the id and the device key. */
    public static synchronized byte[] getDeviceId(Context context) {
        // KeyFiles.dir must run first: it sets the folder that KeyFiles.load and save use.
        try {
            File idFile = new File(KeyFiles.dir(context), "device_id");
            if (!idFile.exists()) {
                // 16 random bytes, stored as 32 hex characters; the id returned is the UTF-8 bytes
                // of that text, not the raw bytes.
                byte[] id = new byte[16];
                new SecureRandom().nextBytes(id);
                Files.write(idFile.toPath(), Hex.toHexString(id).getBytes(StandardCharsets.UTF_8));
            }
            // Loaded on each call, so isDeviceKeyExist, getPublicKey and signData see the key only
            // after getDeviceId has run in this process.
            deviceKey = KeyFiles.load(DEVICE_KEY);
            if (deviceKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                deviceKey = generator.generateKeyPair();
                KeyFiles.save(DEVICE_KEY, deviceKey);
            }
            return Files.readAllBytes(idFile.toPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized boolean isDeviceKeyExist() {
        return deviceKey != null;
    }

    public static String getKeyAlgorithm() {
        return KEY_ALGORITHM;
    }

    /** The device's public key, which the server checks registrations against. */
    public static synchronized PublicKey getPublicKey() {
        return deviceKey == null ? null : deviceKey.getPublic();
    }

    /**
     * Pass getKeyAlgorithm(), which picks SHA256withECDSA for the EC device key.
     */
    public static synchronized byte[] signData(String keyAlg, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(keyAlg.contains("EC") ? "SHA256withECDSA" : "SHA256withRSA");
        signature.initSign(deviceKey.getPrivate());
        signature.update(data);
        return signature.sign();
    }
}
