package com.zenletra.sdk.api;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.zenletra.sdk.auth.Authenticator;
import com.zenletra.sdk.authenticatorservice.compat.manager.DeviceManager;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

/**
 * The authenticator's entry points: what the server needs to know of the device, and the
 * authenticator of each auth type (one per type, so that a cancel reaches the running check).
 */
public class AuthenticatorManager {
    /**
     * The map is keyed by auth type and guarded by getAuthenticator's class lock. It holds only
     * application contexts.
     */
    private static final Map<Integer, Authenticator> AUTHENTICATORS = new HashMap<>();

    /**
     * The device as JSON text: its id, its public key (X.509, Base64), its model, and extInfo when
     * given.
     */
    public static String getAuthData(Context context, String extInfo) {
        JsonObject data = new JsonObject();
        byte[] deviceId = DeviceManager.getDeviceId(context);
        PublicKey publicKey = DeviceManager.getPublicKey();
        // A missing id or key is added as JSON null rather than left out. The id bytes are read as
        // UTF-8 text.
        data.addProperty("deviceId", deviceId == null ? null : new String(deviceId, StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 on one line, with no newline inside the JSON string.
        data.addProperty("devicePublicKey", publicKey == null ? null : Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP));
        data.addProperty("model", Build.MODEL);
        data.addProperty("extInfo", extInfo);
        return data.toString();
    }

    public static synchronized Authenticator getAuthenticator(Context context, int authType) {
        // The application context is stored, so the static map never keeps an Activity that was
        // passed in.
        Context appContext = context.getApplicationContext();
        Authenticator authenticator = AUTHENTICATORS.get(authType);
        // A new Authenticator is made only when none exists or the stored one has another context
        // object. Otherwise the same one, with its running check, is returned.
        if (authenticator == null || authenticator.getContext() != appContext) {
            authenticator = new Authenticator(appContext, authType);
            AUTHENTICATORS.put(authType, authenticator);
        }
        return authenticator;
    }
}
