/*
 * Static entry points for the SDK version, the PIN attempt limit and cancelling a check in
 * progress.
 */
package com.valmeza.etas;

import android.content.Context;

import com.zenletra.sdk.api.AuthenticatorManager;

/**
 * SDK 的版本、认证次数与取消
 */
public class ETASManager {

    private static final String VERSION = "1.0.0";
    /** PIN 最多可输错的次数 */
    private static final int AUTH_NUMBER = 5;

    public static String getVersion() {
        return VERSION;
    }

    public static int getAuthNumber() {
        return AUTH_NUMBER;
    }

    /**
     * 取消正在进行的校验，认证器随即以 102 (取消) 作答；没有进行中的校验时什么也不做。
     */
    public static void ifaaCancel(Context context, IfaaBaseInfo.IFAAAuthTypeEnum authType) {
        // Looks up the authenticator by the auth type's number, 1 to 3, and then cancels it.
        AuthenticatorManager.getAuthenticator(context, authType.getValue()).cancel();
    }
}
