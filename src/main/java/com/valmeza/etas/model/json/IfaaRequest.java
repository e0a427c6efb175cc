/*
 * Holds the ifaa part of a request body: version, auth type, user id, app id, the stored token and
 * the authenticator message. Gson writes these fields under their own names, so renaming a field
 * changes the JSON the server receives.
 */
package com.valmeza.etas.model.json;

/**
 * ifaa请求数据
 */
public class IfaaRequest {

    private String version;
    private int authType;
    private String userid;
    private String appid;
    private String token;
    private String message;
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public int getAuthType() {
        return authType;
    }
    public void setAuthType(int authType) {
        this.authType = authType;
    }
    public String getUserid() {
        return userid;
    }
    public void setUserid(String userid) {
        this.userid = userid;
    }
    public String getAppid() {
        return appid;
    }
    public void setAppid(String appid) {
        this.appid = appid;
    }
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
}
