package com.zenletra.sdk.auth.message;

/**
 * A message for the authenticator: its type (2 register, 3 authenticate, 4 deregister), version,
 * and data, the Base64 text of the TLV request.
 */
public class AuthenticatorMessage {
    public static final int TYPE_REGISTER = 2;
    public static final int TYPE_AUTHENTICATE = 3;
    public static final int TYPE_DEREGISTER = 4;

    private final int type;
    private final int version;
    /**
     * Null until setData; a message is built with type and version first and filled afterwards.
     */
    private String data;

    public AuthenticatorMessage(int type, int version) {
        this.type = type;
        this.version = version;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    /**
     * Takes the Base64 text as given; no decoding or check happens here.
     */
    public void setData(String data) {
        this.data = data;
    }
}
