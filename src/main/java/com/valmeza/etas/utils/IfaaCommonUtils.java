/*
 * Small helpers: null and blank checks, the app's package name used as appid, and a pass-through
 * that hands a request to whichever IfaaClient is given.
 */
package com.valmeza.etas.utils;

import android.content.Context;

import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.callback.IfaaHttpCallback;
import com.zenletra.sdk.util.CommonUtils;

public class IfaaCommonUtils {

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isBlank(String text) {
        return CommonUtils.isBlank(text);
    }

    /** 应用的 appid：包名 */
    public static String getApplicationID(Context context) {
        return context.getPackageName();
    }

    public static void ifaaClientExcute(IfaaClient ifaaClient, IfaaRequestBaseInfo requestInfo, IfaaHttpCallback callback) {
        ifaaClient.execute(requestInfo, callback);
    }
}
