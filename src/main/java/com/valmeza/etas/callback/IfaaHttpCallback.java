/*
 * Hands an IfaaClient's reply back together with the request's IFAAProcess.
 */
package com.valmeza.etas.callback;

import com.valmeza.etas.IfaaCommon;

/**
 * 网络请求的回调：httpStatus 非 200 即网络错误，info 为返回内容或错误信息
 */
public interface IfaaHttpCallback {
    void onCompeleted(int httpStatus, String info, IfaaCommon.IFAAProcess ifaaProcess);
}
