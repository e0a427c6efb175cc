/*
 * Stores one server token per auth type and user in the app's private ifaa_sdk preferences. The
 * key is fixed in the constructor; for example, auth type value 1 and user u1 give token_1_u1.
 * commit writes synchronously, and a missing token reads as null.
 */
package com.valmeza.etas.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmeza.etas.IfaaBaseInfo;

/**
 * 服务器发给每个用户、每种认证方式的 token
 */
public class IfaaSharedPreferences {

    private static final String NAME = "ifaa_sdk";

    private final SharedPreferences preferences;
    private final String tokenKey;

    public IfaaSharedPreferences(IfaaBaseInfo ifaaBaseInfo) {
        preferences = ifaaBaseInfo.getContext().getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        tokenKey = "token_" + ifaaBaseInfo.getAuthType().getValue() + "_" + ifaaBaseInfo.getUserID();
    }

    /** null 清除 token */
    public void saveIfaaToken(String token) {
        preferences.edit().putString(tokenKey, token).commit();
    }

    public String getIfaaToken() {
        return preferences.getString(tokenKey, null);
    }
}
