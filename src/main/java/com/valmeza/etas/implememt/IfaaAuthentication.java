/*
 * Runs a two-round fingerprint authentication between the device authenticator and a server, and
 * reports each step to the caller's IfaaAuthenticationCallback. start() checks the device and the
 * stored token, then sends a "request/auth" JSON request through the IfaaClient, tagged
 * AUTH_GETREQ, with this object as the HTTP callback. onCompeleted parses the reply and passes the
 * decoded Base64 challenge to the authenticator's process(), again with this object as callback.
 * The authenticator reports progress through onStatus and the outcome through onResult, which on
 * success sends the signed data as a "response/auth" request tagged AUTH_SENDRESP. The second
 * onCompeleted then calls onOK, onTemplateMismatch or onError, and the ifaaUpdateFingerMessage and
 * kpiBizServer fields carry state between the two rounds.
 */
package com.valmeza.etas.implememt;

import android.util.Base64;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.activity.FingerPrintAuthActivity;
import com.valmeza.etas.callback.IfaaAuthenticationCallback;
import com.valmeza.etas.callback.IfaaHttpCallback;
import com.valmeza.etas.model.json.IfaaRequest;
import com.valmeza.etas.model.json.IfaaResponse;
import com.valmeza.etas.model.json.IfaaServerRequest;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.model.json.Transaction;
import com.valmeza.etas.utils.IfaaClient;
import com.valmeza.etas.utils.IfaaClientImpl;
import com.valmeza.etas.utils.IfaaCommonUtils;
import com.valmeza.etas.utils.IfaaSharedPreferences;
import com.valmeza.etas.utils.KPI;
import com.valmeza.etas.utils.MyLog;
import com.zenletra.sdk.api.AuthenticatorManager;
import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.message.AuthenticatorMessage;
import com.zenletra.sdk.auth.message.AuthenticatorResponse;
import com.zenletra.sdk.util.CommonUtils;

/**
 * Description： 指纹认证的具体实现类。 包括开始采集指纹， 指纹动画显示 // 向客户端发送状态码 // 指纹认证结果以及发送结果给服务器 // 处理服务器返回数据
 */
public class IfaaAuthentication extends Thread implements IfaaHttpCallback, AuthenticatorCallback {

    /**
     * IFAA回调
     */
    private IfaaAuthenticationCallback ifaaAuthenticationCallback = null;

    /**
     * 基础信息
     */
    private IfaaBaseInfo ifaaBaseInfo = null;

    /**
     * 网络请求的类
     */
    private IfaaClient ifaaClient = null;

    /**
     * 指纹更新 指纹重试的 信息
     */
    private String ifaaUpdateFingerMessage = null;


    /**
     *  缓存 信息
     */
    private IfaaSharedPreferences ifaaSharedPreferences = null;

    /**
     * 性能测试类
     */
    private KPI kpiBizServer = new KPI("kpiBizServer");
    /** 用户输入的验证次数 */
    private int verifyCount = 0;

    /**
     * 初始化 成员变量
     *
     * @param ifaaBaseInfoArg             基础信息类
     * @param ifaaAuthenticationCallback  认证回调
     * @param ifaaClientArg               网络请求的类
     */
    public IfaaAuthentication(IfaaBaseInfo ifaaBaseInfoArg,
                              IfaaAuthenticationCallback ifaaAuthenticationCallback,
                              IfaaClient ifaaClientArg) {
        // Returning early leaves every field null, and start() uses ifaaBaseInfo and the callback
        // without checking them, so callers must pass both non-null for the instance to be usable.
        if (IfaaCommonUtils.isNull(ifaaBaseInfoArg)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }
        if (IfaaCommonUtils.isNull(ifaaAuthenticationCallback)) {
            MyLog.error("传入参数错误, ifaaAuthenticationCallback == null");
            return;
        }
        this.ifaaAuthenticationCallback = ifaaAuthenticationCallback;
        this.ifaaBaseInfo = ifaaBaseInfoArg;
        // The preferences are built from the same base info, and start() reads the registration
        // token from them.
        this.ifaaSharedPreferences = new IfaaSharedPreferences(ifaaBaseInfoArg);
        // A null client selects the built-in IfaaClientImpl; any other value is used as given for
        // both HTTP rounds.
        if (ifaaClientArg == null) {
            // 用 sdk 自带的 IfaaClientImpl
            MyLog.debug("用 sdk 自带的 IfaaClientImpl");
            this.ifaaClient = new IfaaClientImpl();
        } else {
            MyLog.debug("用自定义的 IfaaClientImpl");
            // 用 ifaaClientArg 作为 网络请求实现类
            this.ifaaClient = ifaaClientArg;
        }
    }

    /**
     * 开始指纹认证操作
     */
    @Override
    public synchronized void start() {
        /*
         * 认证前的几个检查 判断此系统是否支持IFAA 本地是否有指纹录入 本地指纹token是否存在 TEE的deviceId是否存在
		 */
        MyLog.debug("开始检查注册环境");
        // start() overrides Thread.start without calling super.start(), so no thread is spawned:
        // the checks and the first request run on the caller's thread. The checks run in this
        // order: IFAA support, enrolled fingerprints, local token, TEE device id. The first one
        // that fails reports its error code and stops, so only one onError is sent.
        MyLog.debug("开始检查是否支持IFAA");
        if (!ifaaBaseInfo.getAuthenticator().isSupported()) {
            MyLog.error("当前系统不支持IFAA");
            ifaaAuthenticationCallback.onError(
                    IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_SUPPORT, "当前系统不支持IFAA");
            return;
        }
        MyLog.debug("当前系统支持 IFAA :)");

        MyLog.debug("开始检查当前系统是否有录入指纹");
        // This point is reached only when IFAA is supported. A device with no enrolled fingerprint
        // gets STATUS_NOT_ENROLLED and never contacts the server.
        if (!ifaaBaseInfo.getAuthenticator().hasEnrolled()) {
            MyLog.error("此设备没有录入指纹，请录入指纹后继续，可引导用户跳转到指纹录入界面");
            ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_ENROLLED,
                    "此设备没有录入指纹，请录入指纹后继续，可引导用户跳转到指纹录入界面");
            return;
        }

        // 获得本地token
        String localToken = ifaaSharedPreferences.getIfaaToken();
        // A blank token means the device was never registered or the token was cleared.
        // onCompeleted clears it on IFAA_ERR_TOKEN_NOT_FOUND, so after that reply this check fails
        // locally on the next start().
        if (CommonUtils.isBlank(localToken)) {
            MyLog.error("本地为未注册状态");
            ifaaAuthenticationCallback.onError(
                    IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, "本地为未注册状态");
            return;
        }

        // The device id is only checked for blankness here; it is not put into the request built
        // below.
        if (CommonUtils.isBlank(ifaaBaseInfo.getAuthenticator().getDeviceId())) {
            MyLog.error("TEE 错误:deviceId == null");
            ifaaAuthenticationCallback.onError(
                    IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR,
                    "TEE 错误:deviceId == null");
            return;
        }

		/* 生成认证请求信息 */
        IfaaServerRequest ifaaServerRequest = new IfaaServerRequest();
        // "request/auth" is the first round and asks the server for a challenge; onResult later
        // sends "response/auth" with the signed answer.
        ifaaServerRequest.setAction("request/auth");
        ifaaServerRequest.setVersion(ifaaBaseInfo.getRequestVersion());
        // set Transaction
        Transaction transaction = new Transaction();
        // Both rounds fill the transaction id, payload and type from the same base info, so the
        // server sees the same transaction in each.
        transaction.setId(ifaaBaseInfo.getTransactionID());
        transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
        transaction.setType(ifaaBaseInfo.getTransactionType());
        ifaaServerRequest.setTransaction(transaction);

        IfaaRequest ifaaRequest = new IfaaRequest();
        ifaaRequest.setVersion(ifaaBaseInfo.getIfaaVersion());
        // Only the first-round request carries the local token; the "response/auth" request built
        // in onResult sets no token.
        ifaaRequest.setToken(localToken);
        ifaaRequest.setUserid(ifaaBaseInfo.getUserID());
        ifaaRequest.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo
                .getContext().getApplicationContext()));
        // The auth data is turned into bytes with the platform default charset and then
        // Base64-encoded. Base64.DEFAULT inserts line breaks into longer output, and that text
        // becomes the request message.
        String authData = AuthenticatorManager.getAuthData(ifaaBaseInfo.getContext(), null);
        String base64authData = Base64.encodeToString(authData.getBytes(), Base64.DEFAULT);
        ifaaRequest.setMessage(base64authData);
        ifaaServerRequest.setIfaa(ifaaRequest);

        String ifaaRequestData = ifaaServerRequest.toJson();
        MyLog.debug("认证请求 ifaaRequestData is : \n" + ifaaRequestData);

        // The AUTH_GETREQ tag comes back with the reply, so onCompeleted can tell which round it
        // is answering.
        IfaaRequestBaseInfo ifaaRequestBaseInfo = new IfaaRequestBaseInfo(ifaaRequestData,
                IfaaCommon.IFAAProcess.AUTH_GETREQ);
        ifaaRequestBaseInfo.setUrl(ifaaBaseInfo.getUrl());

        // 发起http请求开始认证 Req
        kpiBizServer.start("认证请求");
        // The timer started here is stopped and logged by the kpiBizServer.end() call at the top
        // of onCompeleted.
        IfaaCommonUtils.ifaaClientExcute(ifaaClient, ifaaRequestBaseInfo, this);
    }

    /**
     * The thread is created without a Runnable, so super.run() does nothing, and start() never
     * reaches run() anyway.
     */
    @Override
    public void run() {
        super.run();
    }

    /**
     * 网络请求的回调
     */
    @Override
    public void onCompeleted(int status, String info, IfaaCommon.IFAAProcess ifaaProcess) {
        // The KPI end is logged for every reply, including non-200 statuses, before any check.
        MyLog.info(kpiBizServer.end());

        // For the second round, completion is signalled before the reply is parsed. This dismisses
        // the default UI whether the server then reports success, a template mismatch or an error.
        if (ifaaProcess == IfaaCommon.IFAAProcess.AUTH_SENDRESP) {
            MyLog.debug("认证结束");
            ifaaAuthenticationCallback
                    .onStatus(IfaaCommon.AuthStatusCode.RESULT_COMPLETED);
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                // 结果为完成（有可能失败或成功），取消固定界面的显示
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo,
                        IfaaCommon.AuthStatusCode.RESULT_COMPLETED, false);
            }
        }

        MyLog.debug(ifaaProcess + " 服务器返回数据 ： " + info);
        MyLog.debug(ifaaProcess + " 服务器返回status ： " + status);

        // Only HTTP 200 is parsed. Any other status goes to the final else branch and becomes
        // NETWORK_ERROR.
        if (status == 200) {
            if (info == null) {
                MyLog.error("返回数据 info 为空");
                ifaaAuthenticationCallback.onError(
                        IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "返回数据 info 为空");
                return;
            }
            // Unparseable JSON shows up as a null response and is reported as SERVER_ERROR with
            // the raw body included in the message.
            IfaaServerResponse ifaaServerResponse = IfaaServerResponse
                    .fromJson(info);

            if (ifaaServerResponse == null) {
                String msg = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + info;
                MyLog.error(msg);
                ifaaAuthenticationCallback.onError(
                        IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, msg);
                return;
            }
            IfaaResponse ifaaResponse = ifaaServerResponse.getIfaa();
            if (ifaaResponse == null) {
                String msg = "ifaaServerResponse.ifaa == null ";
                MyLog.error(msg);
                ifaaAuthenticationCallback.onError(
                        IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, msg);
                return;
            }

            // The five rejection codes below are checked before the round dispatch, so either
            // round reports them the same way: each maps to its own error enum and passes the
            // server's message through unchanged.
            MyLog.debug("ifaa.code = " + ifaaResponse.getCode());

            // handle error case
            if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED.getValue()) {
                String msg = ifaaResponse.getMessage();
                MyLog.error(msg);
                ifaaAuthenticationCallback.onError(
                        IfaaCommon.IFAAErrorCodeEnum.POLICY_REJECTED, msg);
                return;
            } else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED.getValue()) {
                String msg = ifaaResponse.getMessage();
                MyLog.error(msg);
                ifaaAuthenticationCallback.onError(
                        IfaaCommon.IFAAErrorCodeEnum.USER_REJECTED, msg);
                return;
            } else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND.getValue()) {
                String msg = ifaaResponse.getMessage();
                MyLog.error(msg);
                ifaaAuthenticationCallback.onError(
                        IfaaCommon.IFAAErrorCodeEnum.APPID_NOT_FOUNDAPPID_NOT_FOUND, msg);
                return;
            } else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND.getValue()) {
                String msg = ifaaResponse.getMessage();
                MyLog.error(msg);
                ifaaAuthenticationCallback.onError(
                        IfaaCommon.IFAAErrorCodeEnum.DEVICE_MODEL_NOT_FOUND, msg);
                return;
            } else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL.getValue()) {
                String msg = ifaaResponse.getMessage();
                MyLog.error(msg);
                ifaaAuthenticationCallback.onError(
                        IfaaCommon.IFAAErrorCodeEnum.ERR_SIGNATURE_FAIL, msg);
                return;
            }

            // Each round treats the codes that remain differently; for example,
            // IFAA_ERR_TOKEN_NOT_FOUND matters only in the first round and
            // IFAA_ERR_WRONG_AUTHDATAINDEX only in the second.
            if (ifaaProcess == IfaaCommon.IFAAProcess.AUTH_GETREQ) {

                // check ifaaResponseCode
                if (Common.checkIfaaResponseCode(ifaaResponse.getCode())) {
                    // Only when checkIfaaResponseCode accepts the code is the message taken as the
                    // Base64-encoded challenge to hand to the authenticator.
                    String ifaaMessageBase64 = ifaaResponse.getMessage();
                    MyLog.debug("ifaaMessageBase64 = " + ifaaMessageBase64);

                    // A missing message stops the flow before decoding, because the decode below
                    // needs a non-null string.
                    if (ifaaMessageBase64 == null) {
                        String msg = "ifaaMessageBase64 == null ";
                        MyLog.error(msg);
                        ifaaAuthenticationCallback.onError(
                                IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, msg);
                        return;
                    }

                    // Android's Base64.decode throws IllegalArgumentException on malformed input,
                    // and nothing here catches it. The bytes become a String in the platform
                    // default charset, so an empty result means no usable challenge.
                    String ifaaMessage = new String(Base64.decode(ifaaMessageBase64,
                            Base64.DEFAULT));
                    MyLog.debug("ifaaMessage" + " : " + ifaaMessage);
                    if ("".equals(ifaaMessage)) {
                        String msg = "ifaaMessage == null ";
                        MyLog.error(msg);
                        ifaaAuthenticationCallback.onError(
                                IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, msg);
                        return;
                    }

                    // 拿到服务器数据，直接进入认证流程
                    AuthenticatorMessage request = new AuthenticatorMessage(AuthenticatorMessage.TYPE_AUTHENTICATE, 2);
                    // The decoded challenge is sent as an authenticate message, and this object is
                    // the AuthenticatorCallback. From here progress arrives through onStatus and
                    // the final outcome through onResult, which starts the second HTTP round.
                    request.setData(ifaaMessage);
                    ifaaBaseInfo.getAuthenticator().process(request, this);

                    // The counter is reset for each new challenge; onStatus adds one for each
                    // no-match report (status 103).
                    verifyCount = 0;

                } else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_TOKEN_NOT_FOUND.getValue()) {

                    MyLog.error("服务器端尚未注册，请注册后再发起认证操作 (清空token)");
                    // A fresh preferences instance for the same base info overwrites the stored
                    // token with null. The next start() then fails the local blank-token check
                    // instead of sending a request.
                    new IfaaSharedPreferences(ifaaBaseInfo).saveIfaaToken(null);
                    ifaaAuthenticationCallback.onError(
                            IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED,
                            "服务器端尚未注册，请注册后再发起认证操作 (清空token)");
                    return;

                } else {
                    // Any code not handled above in the first round is reported as SERVER_ERROR
                    // with the server's message.
                    MyLog.error("服务器错误 ： " + ifaaResponse.getMessage());
                    ifaaAuthenticationCallback.onError(
                            IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR,
                            ifaaResponse.getMessage());
                    return;
                }
            } else if (ifaaProcess == IfaaCommon.IFAAProcess.AUTH_SENDRESP) {
                // check ifaaResponseCode
                if (Common.checkIfaaResponseCode(ifaaResponse.getCode())) {
                    // On success the whole parsed server response, not just the IFAA part, goes to
                    // onOK.
                    MyLog.debug("bizServer认证成功");
                    ifaaAuthenticationCallback.onOK(ifaaServerResponse);
                } else if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_WRONG_AUTHDATAINDEX.getValue()) {
                    // This code means the server has no record of the finger that was used. The
                    // caller gets ifaaUpdateFingerMessage, which is the Base64 authenticator data
                    // sent in this round, so it can be used for a finger update.
                    MyLog.info("此指位服务器端尚未注册，可以做指位更新操作了：");
                    ifaaAuthenticationCallback.onTemplateMismatch(ifaaUpdateFingerMessage);
                    return;
                } else {
                    MyLog.error("服务器错误 ： " + ifaaResponse.getMessage());
                    ifaaAuthenticationCallback.onError(
                            IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR,
                            ifaaResponse.getMessage());
                    return;
                }
            } else {
                // Any other process tag on a 200 reply becomes CLIENT_ERROR. Only AUTH_GETREQ and
                // AUTH_SENDRESP are built by this code.
                String msg = "错误 ： 传入的 ifaaProcess 有误， ifaaProcess = " + ifaaProcess;
                MyLog.error(msg);
                ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR, msg);
                return;
            }
        } else {
            // status 不为 200
            String msg = ifaaProcess + " 错误，错误信息如下 ： \n" + info;
            // The log message carries the process name, but the callback receives only the raw
            // info, which may be null.
            MyLog.error(msg);
            ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.NETWORK_ERROR, info);
            return;
        }
    }

    /**
     * TEE 回调
     */
    @Override
    public void onStatus(int status) {
        // 1:   等待输入指纹
        // 2:   正在输入指纹
        // 103: 指纹不匹配
        // 100: 本地TEE认证成功
        MyLog.debug("认证 status : " + status);
        // Codes 1, 2, 103 and 100 are each forwarded to the callback and, when the default UI is
        // on, mirrored to FingerPrintAuthActivity with the same status. Any other code is only
        // logged.
        if (status == 1) {
            ifaaAuthenticationCallback.onStatus(IfaaCommon.AuthStatusCode.STATUS_WAITING_FOR_INPUT);
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo,
                        IfaaCommon.AuthStatusCode.STATUS_WAITING_FOR_INPUT, false);
            }
        } else if (status == 2) {
            ifaaAuthenticationCallback.onStatus(IfaaCommon.AuthStatusCode.STATUS_INPUTTING);
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo,
                        IfaaCommon.AuthStatusCode.STATUS_INPUTTING, false);
            }
        } else if (status == 103) {
            // The counter grows once per mismatched finger and is reset only when a new challenge
            // is processed.
            verifyCount++;
            ifaaAuthenticationCallback.onStatus(IfaaCommon.AuthStatusCode.STATUS_NO_MATCH);
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo,
                        IfaaCommon.AuthStatusCode.STATUS_NO_MATCH, false);
            }
        } else if (status != 100) {
            // Unknown codes reach neither the callback nor the UI, so the caller sees no change
            // for them.
            MyLog.error("未知状态码 ： " + status);
        } else {
            // Code 100 is only the local TEE match. The server verdict still comes later, through
            // the second round and onCompeleted.
            ifaaAuthenticationCallback.onStatus(IfaaCommon.AuthStatusCode.RESULT_SUCCESS);
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo,
                        IfaaCommon.AuthStatusCode.RESULT_SUCCESS, false);
            }
        }
    }

    /**
     * TEE 回调
     */
    @Override
    public void onResult(AuthenticatorResponse authenticatorResult) {
        // Each branch chooses a status to report and an error enum with a message. The shared
        // block after the chain reports completion and the error for any non-success result. A
        // success result skips that block and goes on to build the second request.
        MyLog.debug("认证 AUTH Result : " + authenticatorResult.getResult());
        String errorMessage = "";
        IfaaCommon.IFAAErrorCodeEnum errorCodeEnum;
        // 102: 认证操作已被取消
        // 103: 系统指纹验证失败
        // 113: 认证超时
        // 129: 连续多次校验失败，指纹校验被暂时锁定
        // 405: TEE调用返回空
        // 100: 成功
        if (authenticatorResult.getResult() == AuthenticatorResponse.RESULT_FAILED) {
            // A failed match is shown to both the callback and the default UI before the shared
            // error block runs.
            IfaaCommon.AuthStatusCode authStatus = IfaaCommon.AuthStatusCode.RESULT_FAIL;
            errorCodeEnum = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_AUTH_FAIL;
            // 指纹校验失败
            ifaaAuthenticationCallback.onStatus(authStatus);

            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                FingerPrintAuthActivity
                        .onStatus(ifaaBaseInfo, authStatus, false);
            }
            errorMessage = "系统指纹验证失败";
        } else if (authenticatorResult.getResult() == AuthenticatorResponse.RESULT_CANCELED) {
            // A cancel counts as fallback only when the default UI is on and the activity has set
            // its fallback flag. The flag is cleared right away so that a later plain cancel is
            // not reported as fallback. Unlike the other branches, this one does not send the
            // status to the activity.
            IfaaCommon.AuthStatusCode authStatus = IfaaCommon.AuthStatusCode.RESULT_CANCELED;
            errorCodeEnum = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_CANCELED;
            if (ifaaBaseInfo.getUsingDefaultAuthUI() && FingerPrintAuthActivity.getIsfailback()) {
                authStatus = IfaaCommon.AuthStatusCode.RESULT_FALLBACK;
                errorCodeEnum = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_FALLBACK;
                FingerPrintAuthActivity.setIsfailback(false);
                errorMessage = "认证操作已被取消并跳转到其他操作";
            } else {
                errorMessage = "认证操作已被取消";
            }
            ifaaAuthenticationCallback.onStatus(authStatus);
        } else if (authenticatorResult.getResult() == AuthenticatorResponse.RESULT_LOCKED) {
            // Being locked out after repeated failures maps to RESULT_SYSTEMBLOCK and
            // STATUS_RESULT_SYSTEM_BLOCK, reported to the callback and the UI.
            IfaaCommon.AuthStatusCode authStatus = IfaaCommon.AuthStatusCode.RESULT_SYSTEMBLOCK;
            errorCodeEnum = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK;
            ifaaAuthenticationCallback.onStatus(authStatus);

            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                FingerPrintAuthActivity
                        .onStatus(ifaaBaseInfo, authStatus, false);
            }
            errorMessage = "连续多次校验失败，指纹校验被暂时锁定";
        } else if (authenticatorResult.getResult() == AuthenticatorResponse.RESULT_TIMEOUT) {
            // A timeout is reported the same way as a lock: a status to the callback and UI first,
            // then the shared error block.
            IfaaCommon.AuthStatusCode authStatus = IfaaCommon.AuthStatusCode.RESULT_TIMEOUT;

            errorCodeEnum = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TIMEOUT;
            ifaaAuthenticationCallback.onStatus(authStatus);

            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                FingerPrintAuthActivity
                        .onStatus(ifaaBaseInfo, authStatus, false);
            }
            errorMessage = "认证超时";
        } else if (authenticatorResult.getResult() == 405) {
            // Result 405 sends no intermediate status; the shared block reports only completion
            // and STATUS_RESULT_TEE_ERROR.
            MyLog.error("错误 ： RESULT_TEE_INVOKE_RETURN_NULL");
            errorCodeEnum = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR;
            errorMessage = "TEE调用返回空";
        } else {
            // Any other result, success included, lands here. For a success the enum and message
            // set here are unused, because the check below lets success skip the error block.
            errorCodeEnum = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR;
            errorMessage = "错误 : TEE 认证失败. 错误信息为 " + authenticatorResult.getErrorMessage();
        }

        // For each non-success result the completion status is sent first, so a default UI is
        // dismissed before the error arrives.
        if (authenticatorResult.getResult() != AuthenticatorResponse.RESULT_SUCCESS) {
            MyLog.error(errorMessage);
            ifaaAuthenticationCallback.onStatus(IfaaCommon.AuthStatusCode.RESULT_COMPLETED);
            if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
                // 结果为完成（有可能失败或成功），取消固定界面的显示
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo,
                        IfaaCommon.AuthStatusCode.RESULT_COMPLETED, false);
            }
            // 407: 此手机不支持多指位
            if (authenticatorResult.getResult() == 407) {
                // Result 407 reaches this point with the generic TEE error from the else branch;
                // it is replaced here by the multi-finger error with a fixed message.
                ifaaAuthenticationCallback.onError(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR_MULTI_FP_NOT_SUPPORT,
                        "此手机不支持多指位， 请用注册的那根手指进行认证");
            } else {
                ifaaAuthenticationCallback.onError(errorCodeEnum, errorMessage);
            }
            return;
        }

        // The second request carries the signed authenticator result to the server.
        IfaaServerRequest ifaaServerRequest = new IfaaServerRequest();
        // "response/auth" sends the signed answer to the challenge; unlike the first round, no
        // token is set.
        ifaaServerRequest.setAction("response/auth");
        ifaaServerRequest.setVersion(ifaaBaseInfo.getRequestVersion());
        // set Transaction
        Transaction transaction = new Transaction();
        transaction.setId(ifaaBaseInfo.getTransactionID());
        transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
        transaction.setType(ifaaBaseInfo.getTransactionType());
        ifaaServerRequest.setTransaction(transaction);

        IfaaRequest ifaaRequest = new IfaaRequest();
        // The authenticator's signed data is the payload for the second round and is used below
        // without a null check.
        String responseData = authenticatorResult.getData();

        MyLog.debug("responseData = " + responseData);

        // 此指位更新
        ifaaUpdateFingerMessage = Base64.encodeToString(responseData.getBytes(), Base64.DEFAULT);
        ifaaRequest.setUserid(ifaaBaseInfo.getUserID());
        ifaaRequest.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo
                .getContext().getApplicationContext()));
        // The same Base64 value is stored in ifaaUpdateFingerMessage, so onCompeleted can pass it
        // to onTemplateMismatch if the server reports IFAA_ERR_WRONG_AUTHDATAINDEX.
        ifaaRequest.setMessage(ifaaUpdateFingerMessage);
        ifaaServerRequest.setIfaa(ifaaRequest);

        String ifaaRequestData = ifaaServerRequest.toJson();
        MyLog.debug("认证响应 ifaaRequestData is : \n" + ifaaRequestData);
        // The AUTH_SENDRESP tag sends the reply into onCompeleted's second-round branch, which
        // also signals RESULT_COMPLETED first.
        IfaaRequestBaseInfo ifaaRequestBaseInfo = new IfaaRequestBaseInfo(
                ifaaRequestData, IfaaCommon.IFAAProcess.AUTH_SENDRESP);
        ifaaRequestBaseInfo.setUrl(ifaaBaseInfo.getUrl());

        // 发起http请求 开始认证 Resp
        kpiBizServer.start("认证响应 ");
        // The KPI timer restarts for this round, and the reply comes back to onCompeleted through
        // this object as callback.
        IfaaCommonUtils.ifaaClientExcute(ifaaClient, ifaaRequestBaseInfo, this);
    }
}
