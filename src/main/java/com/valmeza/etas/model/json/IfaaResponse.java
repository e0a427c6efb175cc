/*
 * Holds the server's ifaa reply, parsed by Gson as part of Tbs: a result code to compare with
 * Common's codes, a message, a token, and an attestation that has no setter and is filled only by
 * parsing.
 */
package com.valmeza.etas.model.json;

/**
 * ifaa服务返回数据
 */
public class IfaaResponse {

    private int code;
    private String message;
    private String token;
    private Attestation attestation;
    public int getCode() {
        return code;
    }
    public void setCode(int code) {
        this.code = code;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public Attestation getAttestation() {
        return attestation;
    }
}
