package com.zenletra.sdk.authenticatorservice.compat.manager;

import com.zenletra.sdk.util.DataUtils;

/**
 * What the authenticator registers with: its version, and the kind of check (and its data) that
 * the current request runs.
 */
public class AuthInfoManager {
    /**
     * Sent as 4 little-endian bytes: 02 00 00 00.
     */
    private static final int AUTH_VERSION = 2;
    private static final AuthInfoManager INSTANCE = new AuthInfoManager();

    /**
     * Until setCurrentAuth runs, the type is 1 with empty data.
     */
    private int currentAuthType = 1;
    private byte[] currentAuthInfo = new byte[0];

    public static AuthInfoManager getInstance() {
        return INSTANCE;
    }

    public byte[] getAuthVersion() {
        return DataUtils.intToLittleEndian(AUTH_VERSION);
    }

    /** The kind of check (the SDK's auth type) and its data, for the request being answered. */
    public synchronized void setCurrentAuth(int authType, byte[] authInfo) {
        currentAuthType = authType;
        currentAuthInfo = authInfo;
    }

    public synchronized int getCurrentAuthType() {
        return currentAuthType;
    }

    public synchronized byte[] getCurrentAuthInfo() {
        return currentAuthInfo;
    }
}
