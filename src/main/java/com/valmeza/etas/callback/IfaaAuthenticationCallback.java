/*
 * Receives the outcome of one authentication: status updates while it runs, then the server reply,
 * an error, or the template mismatch.
 */
package com.valmeza.etas.callback;

import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.model.json.IfaaServerResponse;

/**
 * 认证回调
 */
public interface IfaaAuthenticationCallback {
    void onStatus(IfaaCommon.AuthStatusCode statusCode);

    void onOK(IfaaServerResponse response);

    void onError(IfaaCommon.IFAAErrorCodeEnum errorCode, String errorInfo);

    /** 服务器没有此指位：message 为这次发送的认证数据，可用于指位更新 */
    void onTemplateMismatch(String message);
}
