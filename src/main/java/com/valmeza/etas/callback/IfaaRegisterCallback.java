/*
 * Receives registration progress through onStatus, then the server reply through onOK or a failure
 * through onError.
 */
package com.valmeza.etas.callback;

import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.model.json.IfaaServerResponse;

/**
 * 注册回调
 */
public interface IfaaRegisterCallback {
    void onStatus(IfaaCommon.AuthStatusCode statusCode);

    void onOK(IfaaServerResponse response);

    void onError(IfaaCommon.IFAAErrorCodeEnum errorCode, String errorInfo);
}
