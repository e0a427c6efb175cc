/*
 * Holds the settings for one register or authenticate run, which are handed to the SDK flows. Most
 * fields are plain values the caller sets. The context is fixed at construction, and together with
 * the current authType it selects the authenticator each time getAuthenticator is called. Building
 * an instance also initialises MyLog with the application context.
 */
package com.valmeza.etas;

import android.content.Context;

import com.valmeza.etas.utils.MyLog;
import com.zenletra.sdk.api.AuthenticatorManager;
import com.zenletra.sdk.auth.Authenticator;

/**
 * 一次注册或认证所需的基础信息：服务器地址、用户、业务交易、认证方式与界面
 */
public class IfaaBaseInfo {

    /** 默认指纹界面是否显示 "Powered by IFAA" */
    public static boolean showPowerByIfaaTv = false;

    /**
     * Kept as given; only the logger receives the application context derived from it.
     */
    private final Context context;
    /**
     * Null until setUrl is called; there is no default server.
     */
    private String url;
    private String userID;
    private String transactionID;
    private String transactionPayload;
    private String transactionType;
    /**
     * requestVersion and ifaaVersion have getters but no setters, so every instance reports 1.0
     * and 2.0.
     */
    private String requestVersion = "1.0";
    private String ifaaVersion = "2.0";
    /**
     * Defaults to fingerprint, value 1, when setAuthType is never called.
     */
    private IFAAAuthTypeEnum authType = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
    private String reasionTitle;
    private String fallbackTitle;
    /**
     * Defaults to true, which matches the fingerprint default of authType.
     */
    private boolean usingDefaultAuthUI = true;

    public IfaaBaseInfo(Context context) {
        this.context = context;
        // Runs on every construction, so each new instance initialises the logger again.
        MyLog.init(context.getApplicationContext());
    }

    public enum IFAAAuthTypeEnum {
        AUTHTYPE_FINGERPRINT(1),
        AUTHTYPE_PIN(2),
        /**
         * The authenticator lookups receive these numbers, not the ordinals.
         */
        AUTHTYPE_GESTURE(3);

        private final int value;

        IFAAAuthTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** 当前认证方式的认证器 */
    public Authenticator getAuthenticator() {
        // authType is read on each call, so a later setAuthType changes which authenticator is
        // returned.
        return AuthenticatorManager.getAuthenticator(context, authType.getValue());
    }

    public Context getContext() {
        return context;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getTransactionPayload() {
        return transactionPayload;
    }

    public void setTransactionPayload(String transactionPayload) {
        this.transactionPayload = transactionPayload;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getRequestVersion() {
        return requestVersion;
    }

    public String getIfaaVersion() {
        return ifaaVersion;
    }

    public IFAAAuthTypeEnum getAuthType() {
        return authType;
    }

    public void setAuthType(IFAAAuthTypeEnum authType) {
        this.authType = authType;
    }

    public String getReasionTitle() {
        return reasionTitle;
    }

    public void setReasionTitle(String reasionTitle) {
        this.reasionTitle = reasionTitle;
    }

    public String getFallbackTitle() {
        return fallbackTitle;
    }

    public void setFallbackTitle(String fallbackTitle) {
        this.fallbackTitle = fallbackTitle;
    }

    public boolean getUsingDefaultAuthUI() {
        return usingDefaultAuthUI;
    }

    public void setUsingDefaultAuthUI(boolean usingDefaultAuthUI) {
        this.usingDefaultAuthUI = usingDefaultAuthUI;
    }
}
