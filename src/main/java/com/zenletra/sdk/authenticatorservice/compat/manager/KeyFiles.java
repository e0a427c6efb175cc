package com.zenletra.sdk.authenticatorservice.compat.manager;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * No hardware key store can be had here: the device key and the users' keys are software keys,
 * kept as files (PKCS#8 private, X.509 public) in the app's private storage, so they outlive the
 * process. DeviceManager.getDeviceId(context) sets the folder.
 */
class KeyFiles {
    private static File dir;

    /**
     * Sets the folder for all later calls, and creates it if needed.
     */
    static synchronized File dir(Context context) {
        dir = new File(context.getApplicationContext().getFilesDir(), "authenticator");
        dir.mkdirs();
        return dir;
    }

    /**
     * Null until dir(context) has run.
     */
    static synchronized File file(String name) {
        return dir == null ? null : new File(dir, name);
    }

    /**
     * Any earlier files of the same name are overwritten.
     */
    static void save(String name, KeyPair pair) throws IOException {
        Files.write(file(name + ".key").toPath(), pair.getPrivate().getEncoded());
        Files.write(file(name + ".pub").toPath(), pair.getPublic().getEncoded());
    }

    static void delete(String name) throws IOException {
        Files.deleteIfExists(file(name + ".key").toPath());
        Files.deleteIfExists(file(name + ".pub").toPath());
    }

    /** The stored key pair (EC or RSA), or null when there is none. */
    static KeyPair load(String name) throws IOException, GeneralSecurityException {
        File privateFile = file(name + ".key");
        File publicFile = file(name + ".pub");
        // Both files must exist; a single file counts as no key.
        if (privateFile == null || !privateFile.exists() || !publicFile.exists()) {
            return null;
        }
        X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(Files.readAllBytes(publicFile.toPath()));
        PKCS8EncodedKeySpec privateSpec = new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile.toPath()));
        // The files carry no algorithm name, so EC is tried first and RSA when the public key is
        // not EC. The private key then uses the same factory.
        KeyFactory factory = KeyFactory.getInstance("EC");
        PublicKey publicKey;
        try {
            publicKey = factory.generatePublic(publicSpec);
        } catch (InvalidKeySpecException e) {
            factory = KeyFactory.getInstance("RSA");
            publicKey = factory.generatePublic(publicSpec);
        }
        return new KeyPair(publicKey, factory.generatePrivate(privateSpec));
    }
}
