/*
 * Runs a two-round IFAA fingerprint registration between a server and the device authenticator,
 * reporting progress and the outcome to an IfaaRegisterCallback. start checks the authenticator,
 * then posts a request/register message carrying Base64 authenticator data. onCompeleted receives
 * the server's reply, decodes its message and hands it to the authenticator with this object as
 * the callback. The authenticator reports through onStatus and onResult, and a successful onResult
 * posts a response/register message whose reply returns to onCompeleted under REG_SENDRESP. That
 * reply yields a token, which is saved through IfaaSharedPreferences before onOK is called.
 */
package com.valmeza.etas.implememt;

import android.util.Base64;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.activity.FingerPrintAuthActivity;
import com.valmeza.etas.callback.IfaaHttpCallback;
import com.valmeza.etas.callback.IfaaRegisterCallback;
import com.valmeza.etas.model.json.Attestation;
import com.valmeza.etas.model.json.IfaaRequest;
import com.valmeza.etas.model.json.IfaaResponse;
import com.valmeza.etas.model.json.IfaaServerRequest;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.model.json.Tbs;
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
 * Although it extends Thread, start is overridden without calling super.start, so no new thread is
 * started and the first round runs on the caller's thread; later steps run wherever the HTTP
 * client and authenticator call back.
 */
public class IfaaRegister extends Thread implements IfaaHttpCallback, AuthenticatorCallback {

	/**
	 * Receives every status, every error and the final onOK; it stays null only when the
	 * constructor returned early.
	 */
	private IfaaRegisterCallback ifaaRegisterCallback = null;
	private IfaaBaseInfo ifaaBaseInfo = null;
	/**
	 * Transport used for both server requests.
	 */
	private IfaaClient ifaaClient = null;
	/**
	 * Times each server round trip: it is started just before each request is sent and ended on
	 * entry to onCompeleted, where its result is logged.
	 */
	private KPI kpiBizServer = new KPI("kpiBizServer");

	/**
	 * A null ifaaBaseInfo or callback is logged and the constructor returns early, leaving every
	 * field except kpiBizServer null; a null ifaaClient is instead replaced by the built-in
	 * IfaaClientImpl.
	 */
	public IfaaRegister(IfaaBaseInfo ifaaBaseInfo,
			IfaaRegisterCallback ifaaRegisterCallback, IfaaClient ifaaClient) {
		if (IfaaCommonUtils.isNull(ifaaBaseInfo)) {
			MyLog.error("传入参数错误, ifaaBaseInfo == null");
			return;
		}
		if (IfaaCommonUtils.isNull(ifaaRegisterCallback)) {
			MyLog.error("传入参数错误, ifaaRegisterCallback == null");
			return;
		}
		this.ifaaRegisterCallback = ifaaRegisterCallback;
		this.ifaaBaseInfo = ifaaBaseInfo;
		if (ifaaClient == null) {
			MyLog.debug("用 sdk 自带的 IfaaClientImpl");
			this.ifaaClient = new IfaaClientImpl();
		} else {
			MyLog.debug("用自定义的 IfaaClientImpl");
			this.ifaaClient = ifaaClient;
		}
	}

	/**
	 * Runs three device checks in order (IFAA support, an enrolled fingerprint, a non-blank device
	 * id), each failing with its own error code before any network call, then builds and sends the
	 * first registration request. It returns once the request is handed to the client; the reply
	 * arrives in onCompeleted.
	 */
	@Override
	public synchronized void start() {
		MyLog.debug("开始检查注册环境");
		MyLog.debug("开始检查是否支持IFAA");

		if (ifaaBaseInfo.getAuthenticator().isSupported() == false) {
			MyLog.error("当前系统不支持IFAA");
			ifaaRegisterCallback.onError(
					IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_SUPPORT,
					"当前系统不支持IFAA");
			return;
		}
		MyLog.debug("当前系统支持 IFAA :)");

		MyLog.debug("开始检查当前系统是否有录入指纹");

		if (ifaaBaseInfo.getAuthenticator().hasEnrolled() == false) {
			MyLog.error("此设备没有录入指纹，请录入指纹后继续，可引导用户跳转到指纹录入界面");
			ifaaRegisterCallback
					.onError(
							IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_ENROLLED,
							"此设备没有录入指纹，请录入指纹后继续，可引导用户跳转到指纹录入界面");
			return;
		}

		if (CommonUtils.isBlank(ifaaBaseInfo.getAuthenticator().getDeviceId())) {
			MyLog.error("TEE 错误:deviceId == null");
			ifaaRegisterCallback.onError(
					IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR,
					"TEE 错误:deviceId == null");
			return;
		}
		// The authenticator data is sent Base64-encoded in ifaa.message, with Base64.DEFAULT as in
		// the second request.
		String localData = AuthenticatorManager.getAuthData(
				ifaaBaseInfo.getContext(), null);
		MyLog.debug("authData = " + localData);

		// 对 localData 做 base64 编码
		localData = Base64.encodeToString(localData.getBytes(), Base64.DEFAULT);

		// 封装 请求内容
		IfaaServerRequest ifaaServerRequest = new IfaaServerRequest();
		// The first round carries the action request/register, the request version and a
		// transaction built from ifaaBaseInfo; onResult builds the same transaction values again
		// for the second round.
		ifaaServerRequest.setAction("request/register");
		ifaaServerRequest.setVersion(ifaaBaseInfo.getRequestVersion());

		Transaction transaction = new Transaction();
		transaction.setId(ifaaBaseInfo.getTransactionID());
		transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
		transaction.setType(ifaaBaseInfo.getTransactionType());
		ifaaServerRequest.setTransaction(transaction);

		// Unlike the second round, this ifaa part also carries the IFAA version and auth type;
		// appid is derived from the Android context rather than read from ifaaBaseInfo.
		IfaaRequest ifaa = new IfaaRequest();
		ifaa.setVersion(ifaaBaseInfo.getIfaaVersion());
		ifaa.setAuthType(ifaaBaseInfo.getAuthType().getValue());
		ifaa.setUserid(ifaaBaseInfo.getUserID());
		ifaa.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo
				.getContext()));
		// Base64.DEFAULT wraps its output every 76 characters with newline characters, so a long
		// message field holds embedded newlines inside the JSON string.
		ifaa.setMessage(localData);
		ifaaServerRequest.setIfaa(ifaa);

		String ifaaWsRequestJson = ifaaServerRequest.toJson();
		MyLog.debug("注册请求 ifaawsRequestStr is : \n" + ifaaWsRequestJson);

		// onCompeleted branches on an IFAAProcess value, and REG_GETREQ is the value its
		// first-round branch tests for.
		IfaaRequestBaseInfo iFAARequestData = new IfaaRequestBaseInfo(
				ifaaWsRequestJson, IfaaCommon.IFAAProcess.REG_GETREQ);
		iFAARequestData.setUrl(ifaaBaseInfo.getUrl());
		// The KPI timer starts just before sending and onCompeleted ends it first thing, so the
		// logged time covers one round trip.
		kpiBizServer.start("注册请求 ");
		// Passing this as the IfaaHttpCallback makes the server's reply land in onCompeleted.
		IfaaCommonUtils.ifaaClientExcute(ifaaClient, iFAARequestData, this);
	}

	/**
	 * Only delegates to Thread.run, which does nothing for a Thread created without a Runnable;
	 * the overridden start never calls it.
	 */
	@Override
	public void run() {
		super.run();
	}

	/**
	 * Handles the reply to both rounds. A non-200 status becomes NETWORK_ERROR. A 200 body is
	 * parsed, screened for five rejection codes that apply to either round, then routed by
	 * ifaaProcess: REG_GETREQ forwards the decoded message to the authenticator, REG_SENDRESP
	 * extracts and saves the token, and any other value is a CLIENT_ERROR.
	 */
	@Override
	public void onCompeleted(int httpStatus, String info,
			IfaaCommon.IFAAProcess ifaaProcess) {
		MyLog.info(kpiBizServer.end());
		// For the second round, RESULT_COMPLETED is reported before the HTTP status is examined,
		// so the callback and the default UI are told of completion even when the reply then turns
		// out to be a network or server error.
		if (ifaaProcess == IfaaCommon.IFAAProcess.REG_SENDRESP) {
			MyLog.debug("认证结束");
			ifaaRegisterCallback
					.onStatus(IfaaCommon.AuthStatusCode.RESULT_COMPLETED);

			if (ifaaBaseInfo.getUsingDefaultAuthUI()) {
				FingerPrintAuthActivity.onStatus(ifaaBaseInfo,
						IfaaCommon.AuthStatusCode.RESULT_COMPLETED, true);
			}
		}
		MyLog.debug(ifaaProcess + " 服务器返回数据 ： " + info);
		// 服务器状态查询 Http 协议 ，如果为非 200 则为 出现网络异常
		MyLog.debug(ifaaProcess + " 服务器返回status ： " + httpStatus);
		if (httpStatus == 200) {
			if (info == null) {
				MyLog.error("返回数据 info 为空");
				ifaaRegisterCallback.onError(
						IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, "返回数据 info 为空");
				return;
			}
			// 解析 反解析 服务器返回信息
			IfaaServerResponse ifaaServerResponse = IfaaServerResponse
					.fromJson(info);
			// A null from fromJson is treated as an unparseable body, and the whole body is
			// included in the error message.
			if (ifaaServerResponse == null) {
				String errorInfo = "服务器返回数据转换成 response 对象失败，返回数据如下 ： " + info;
				MyLog.error(errorInfo);
				ifaaRegisterCallback.onError(
						IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errorInfo);
				return;
			}
			IfaaResponse ifaaResponse = ifaaServerResponse.getIfaa();
			if (ifaaResponse == null) {
				String errorInfo = "ifaaServerResponse.ifaa == null ";
				MyLog.error(errorInfo);
				ifaaRegisterCallback.onError(
						IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR, errorInfo);
				return;
			}
			MyLog.debug("ifaa.code = " + ifaaResponse.getCode());
			// Each rejection code maps to one IFAAErrorCodeEnum value and passes the server's
			// message through; they are checked before the round is looked at, so the first and
			// second rounds are rejected alike.
			if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_POLICY_REJECTED
					.getValue()) {
				// 使用policy控制
				String errorInfo = ifaaResponse.getMessage();
				MyLog.error(errorInfo);
				ifaaRegisterCallback.onError(
						IfaaCommon.IFAAErrorCodeEnum.POLICY_REJECTED,
						errorInfo);
				return;
			}

            if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_USER_REJECTED
                                                                                                     .getValue()) {
                String errorInfo = ifaaResponse.getMessage();
                MyLog.error(errorInfo);
                ifaaRegisterCallback.onError(
                                                     IfaaCommon.IFAAErrorCodeEnum.USER_REJECTED,
                                                     errorInfo);
                return;
            }

            if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_APPID_NOT_FOUNDAPPID_NOT_FOUND
                                                                                                     .getValue()) {
                String errorInfo = ifaaResponse.getMessage();
                MyLog.error(errorInfo);
                ifaaRegisterCallback.onError(
                                                     IfaaCommon.IFAAErrorCodeEnum.APPID_NOT_FOUNDAPPID_NOT_FOUND,
                                                     errorInfo);
                return;
            }
            if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_DEVICE_MODEL_NOT_FOUND
                                                                                                     .getValue()) {
                String errorInfo = ifaaResponse.getMessage();
                MyLog.error(errorInfo);

                ifaaRegisterCallback.onError(
                                                     IfaaCommon.IFAAErrorCodeEnum.DEVICE_MODEL_NOT_FOUND,
                                                     errorInfo);
                return;
            }
            if (ifaaResponse.getCode() == Common.IFAA_RESPONSE_CODES.IFAA_ERR_SIGNATURE_FAIL
                                                                                                     .getValue()) {
                String errorInfo = ifaaResponse.getMessage();
                MyLog.error(errorInfo);
                ifaaRegisterCallback.onError(
                                                     IfaaCommon.IFAAErrorCodeEnum.ERR_SIGNATURE_FAIL,
                                                     errorInfo);
                return;
            }
            // 获取远程响应 request/register,并将msg 转交给TEE
            if (ifaaProcess == IfaaCommon.IFAAProcess.REG_GETREQ) {
                // 根据返回值 进入不同的流程
                if (Common.checkIfaaResponseCode(ifaaResponse.getCode())) {
                    // Only a response code accepted by Common.checkIfaaResponseCode reaches here;
                    // the message is the server's text for the authenticator, in Base64.
                    String ifaaMessageBase64 = ifaaResponse.getMessage();
                    MyLog.debug("ifaaMessageBase64 = " + ifaaMessageBase64);

                    if (ifaaMessageBase64 == null) {
                        String errorInfo = "ifaaMessageBase64 == null ";
                        MyLog.error(errorInfo);
                        ifaaRegisterCallback.onError(
                                                             IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR,
                                                             errorInfo);
                        return;
                    }

                    // Base64.decode accepts the wrapped DEFAULT form but throws
                    // IllegalArgumentException on malformed input, and nothing here catches it;
                    // the bytes become a String in the platform default charset.
                    String ifaaMessage = new String(Base64.decode(
                                                                         ifaaMessageBase64, Base64.DEFAULT));

                    MyLog.debug("ifaaMessage : " + ifaaMessage);
                    // A null message was rejected above; this catches one that decodes to nothing,
                    // for example a message of "" gives zero bytes and so an empty string.
                    if ("".equals(ifaaMessage)) {
                        String errorInfo = "ifaaMessage == null ";
                        MyLog.error(errorInfo);
                        ifaaRegisterCallback.onError(
                                                             IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR,
                                                             errorInfo);
                        return;
                    }

                    // Wraps the decoded server text in a register-type AuthenticatorMessage for
                    // the device authenticator.
                    AuthenticatorMessage authenticatorMessage = new AuthenticatorMessage(
                                                                                                AuthenticatorMessage.TYPE_REGISTER,
                                                                                                2);
                    authenticatorMessage.setData(ifaaMessage);
                    // With this object as the AuthenticatorCallback, the authenticator's progress
                    // and outcome come back through onStatus and onResult, and the second round
                    // starts from onResult.
                    ifaaBaseInfo.getAuthenticator().process(
                                                                   authenticatorMessage, this);
                } else {
                    // A response code not accepted by checkIfaaResponseCode in the first round is
                    // a SERVER_ERROR carrying the server's message.
                    MyLog.error("服务器错误 ： " + ifaaResponse.getMessage());
                    ifaaRegisterCallback.onError(
                                                         IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR,
                                                         ifaaServerResponse.getIfaa().getMessage());
                }
            } else if (ifaaProcess == IfaaCommon.IFAAProcess.REG_SENDRESP) {
                if (Common.checkIfaaResponseCode(ifaaResponse.getCode())) {
                    // 获取 ifaa_token 并做存储

                    IfaaSharedPreferences ifaaSharedPreferences = new IfaaSharedPreferences(
                                                                                                   ifaaBaseInfo);

                    // A token at the top level of the response is used as is; only when it is
                    // blank is the token taken from the attestation's tbs instead.
                    String ifaaToken = ifaaResponse.getToken();
                    if (CommonUtils.isBlank(ifaaToken)) {
                        MyLog.debug("从 attestation 中获取 token");
                        // 获取tbs 进行反解析并取出 token
                        Attestation attestation = ifaaResponse.getAttestation();
                        if (attestation == null) {
                            String errorInfo = "ifaa.attestation == null ";
                            MyLog.error(errorInfo);
                            ifaaRegisterCallback.onError(
                                                                 IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR,
                                                                 errorInfo);
                            return;
                        }
                        String tbs = attestation.getTbs();

                        if (CommonUtils.isBlank(tbs)) {
                            String errorInfo = "tbs 字段内容为空";
                            MyLog.error(errorInfo);
                            ifaaRegisterCallback.onError(
                                                                 IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR,
                                                                 errorInfo);
                            return;
                        }

                        // 解析 tbs
                        Tbs ifaaTbs = Tbs.fromJson(new String(Base64
                                                                             .decode(tbs.getBytes(), Base64.DEFAULT)));
                        // tbs is Base64 text of a JSON document: it is decoded, then parsed, and a
                        // null from Tbs.fromJson means the parse failed.
                        if (ifaaTbs == null) {
                            String errorInfo = "反序列化 tbs 失败";
                            MyLog.error(errorInfo);
                            ifaaRegisterCallback.onError(
                                                                 IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR,
                                                                 errorInfo);
                            return;
                        }
                        // The token from tbs.ifaa replaces the blank top-level one; the check
                        // below rejects only a null value.
                        ifaaToken = ifaaTbs.getIfaa().getToken();

                        if (ifaaToken == null) {
                            String errorInfo = "tbs.ifaa.token 字段内容为空";
                            MyLog.error(errorInfo);
                            ifaaRegisterCallback.onError(
                                                                 IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR,
                                                                 errorInfo);
                            return;
                        }

                    }

                    MyLog.debug("ifaaToken obtained");
                    // The token is saved before onOK is called.
                    ifaaSharedPreferences.saveIfaaToken(ifaaToken);

                    // onOK receives the full parsed server response, not only the token.
                    ifaaRegisterCallback.onOK(ifaaServerResponse);
                } else {
                    ifaaRegisterCallback.onError(
                                                         IfaaCommon.IFAAErrorCodeEnum.SERVER_ERROR,
                                                         ifaaServerResponse.getIfaa().getMessage());
                }
            } else {
                // Any IFAAProcess other than the two registration rounds is reported as
                // CLIENT_ERROR.
                String errorInfo = "传入的 ifaaProcess 有误， ifaaProcess = "
                                                  + ifaaProcess;
                MyLog.error(errorInfo);
                ifaaRegisterCallback.onError(
                                                     IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR, errorInfo);
            }
        } else {
            // Any status other than exactly 200, including another 2xx such as 204, ends here as
            // NETWORK_ERROR with the body text as the message.
            MyLog.error(ifaaProcess + " 错误，错误信息如下 ： \n" + info);
            ifaaRegisterCallback.onError(
                                                 IfaaCommon.IFAAErrorCodeEnum.NETWORK_ERROR, info);
        }
    }

	/**
	 * Maps the authenticator's numeric progress codes to AuthStatusCode: 1 waiting for input, 2
	 * inputting, 103 no match, 100 success. Any other code is logged and dropped, with no callback
	 * or UI update.
	 */
	@Override
	public void onStatus(int status) {
        //指纹识别状态回调
		MyLog.debug("注册 status : " + status);
        /**
         * 更新界面
         */
        IfaaCommon.AuthStatusCode authStatusCode;
        switch (status) {
            case 1:
                authStatusCode = IfaaCommon.AuthStatusCode.STATUS_WAITING_FOR_INPUT;
                break;
            case 2:
                authStatusCode = IfaaCommon.AuthStatusCode.STATUS_INPUTTING;
                break;
            case 103:
                authStatusCode = IfaaCommon.AuthStatusCode.STATUS_NO_MATCH;
                break;
            case 100:
                authStatusCode = IfaaCommon.AuthStatusCode.RESULT_SUCCESS;
                break;
            default:
                MyLog.error("未知状态码 ： " + status);
                return;
        }
        ifaaRegisterCallback.onStatus(authStatusCode);
        // When the default fingerprint UI is in use, the same status is mirrored to
        // FingerPrintAuthActivity.
        if (ifaaBaseInfo.getUsingDefaultAuthUI() == true) {
            FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode, true);
        }
	}

	/**
	 * Handles the authenticator's outcome. Any non-success result ends as an error after status
	 * updates; a success Base64-encodes the authenticator's data and posts the second round,
	 * response/register.
	 */
	@Override
	public void onResult(AuthenticatorResponse response) {
		MyLog.debug("注册 AUTH Result : " + response.getResult());

        IfaaCommon.AuthStatusCode authStatusCode;
        IfaaCommon.IFAAErrorCodeEnum errorCode;
        String errorInfo;

        // For FAILED, LOCKED and TIMEOUT the specific status goes to the callback and the default
        // UI, and the block after the chain adds RESULT_COMPLETED; for a timeout the callback sees
        // RESULT_TIMEOUT, then RESULT_COMPLETED, then onError with STATUS_RESULT_TIMEOUT.
        if (response.getResult() == AuthenticatorResponse.RESULT_FAILED) {
            authStatusCode = IfaaCommon.AuthStatusCode.RESULT_FAIL;
            errorCode = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_AUTH_FAIL;
            errorInfo = "系统指纹验证失败";
            ifaaRegisterCallback.onStatus(authStatusCode);
            if (ifaaBaseInfo.getUsingDefaultAuthUI() == true) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode,
                        true);
            }
        } else if (response.getResult() == AuthenticatorResponse.RESULT_CANCELED) {
            // A cancel goes to the callback only, not to the default UI; when the default UI has
            // set its fallback flag, the cancel is reported as RESULT_FALLBACK instead.
            authStatusCode = IfaaCommon.AuthStatusCode.RESULT_CANCELED;
            errorCode = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_CANCELED;
            if (ifaaBaseInfo.getUsingDefaultAuthUI() == true
                    && FingerPrintAuthActivity.getIsfailback() == true) {
                authStatusCode = IfaaCommon.AuthStatusCode.RESULT_FALLBACK;
                errorCode = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_FALLBACK;
                // The static fallback flag is cleared so that a later cancel is not also reported
                // as a fallback.
                FingerPrintAuthActivity.setIsfailback(false);
                errorInfo = "认证操作已被取消并跳转到其他操作";
            } else {
                errorInfo = "认证操作已被取消";
            }
            ifaaRegisterCallback.onStatus(authStatusCode);
        } else if (response.getResult() == AuthenticatorResponse.RESULT_LOCKED) {
            authStatusCode = IfaaCommon.AuthStatusCode.RESULT_SYSTEMBLOCK;
            errorCode = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK;
            errorInfo = "连续多次校验失败，指纹校验被暂时锁定";
            ifaaRegisterCallback.onStatus(authStatusCode);
            if (ifaaBaseInfo.getUsingDefaultAuthUI() == true) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode,
                        true);
            }
        } else if (response.getResult() == AuthenticatorResponse.RESULT_TIMEOUT) {
            authStatusCode = IfaaCommon.AuthStatusCode.RESULT_TIMEOUT;
            errorCode = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TIMEOUT;
            errorInfo = "认证超时";
            ifaaRegisterCallback.onStatus(authStatusCode);
            if (ifaaBaseInfo.getUsingDefaultAuthUI() == true) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode,
                        true);
            }
        } else if (response.getResult() == 405) {
            // Result 405 gets no status of its own; it is reported as a TEE error with a fixed
            // message, and the only status sent is RESULT_COMPLETED below.
            MyLog.error("错误 ： RESULT_TEE_INVOKE_RETURN_NULL");
            errorCode = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR;
            errorInfo = "TEE调用返回空";
        } else {
            // A successful result that matches none of the codes above also lands here; these
            // values are then set but unused, because the check below skips the error path for a
            // success.
            errorInfo = "错误 : TEE 认证失败. 错误信息为 "
                    + response.getErrorMessage();
            errorCode = IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR;
        }

        // Every non-success result ends the same way: RESULT_COMPLETED to the callback and, with
        // the default UI, to the activity, then onError with the code and message chosen above,
        // and no second request is sent.
        if (response.getResult() != AuthenticatorResponse.RESULT_SUCCESS) {
            MyLog.error(errorInfo);
            authStatusCode = IfaaCommon.AuthStatusCode.RESULT_COMPLETED;
            ifaaRegisterCallback.onStatus(authStatusCode);
            if (ifaaBaseInfo.getUsingDefaultAuthUI() == true) {
                FingerPrintAuthActivity.onStatus(ifaaBaseInfo, authStatusCode,
                        true);
            }
            ifaaRegisterCallback.onError(errorCode, errorInfo);
			return;
		}

        // 注册成功
		String responseData = response.getData();

        // On success the authenticator's data becomes the second-round message, Base64-encoded
        // with Base64.DEFAULT in the same way as localData in start.
        MyLog.debug("responseData : " + responseData);

		// 对 responseData 做 base64 编码
		responseData = Base64.encodeToString(responseData.getBytes(),
				Base64.DEFAULT);

		// 封装 请求内容
		IfaaServerRequest ifaawsRequest = new IfaaServerRequest();
		// The second round uses the action response/register and the same transaction values from
		// ifaaBaseInfo as the first.
		ifaawsRequest.setAction("response/register");
		ifaawsRequest.setVersion(ifaaBaseInfo.getRequestVersion());

		Transaction transaction = new Transaction();
		transaction.setId(ifaaBaseInfo.getTransactionID());
		transaction.setPayload(ifaaBaseInfo.getTransactionPayload());
		transaction.setType(ifaaBaseInfo.getTransactionType());
		ifaawsRequest.setTransaction(transaction);

		// This ifaa part carries only userid, appid and message; the IFAA version and auth type
		// sent in start are not set here.
		IfaaRequest ifaa = new IfaaRequest();
		ifaa.setUserid(ifaaBaseInfo.getUserID());
		ifaa.setAppid(IfaaCommonUtils.getApplicationID(ifaaBaseInfo
				.getContext()));
		ifaa.setMessage(responseData);
		ifaawsRequest.setIfaa(ifaa);

		String ifaawsRequestStr = ifaawsRequest.toJson();
		MyLog.info("注册响应 ifaaRequestData is : \n" + ifaawsRequestStr);

		// REG_SENDRESP is the value onCompeleted tests for its token-saving branch and for its
		// early RESULT_COMPLETED status.
		IfaaRequestBaseInfo iFAARequestData = new IfaaRequestBaseInfo(
				ifaawsRequestStr, IfaaCommon.IFAAProcess.REG_SENDRESP);
		iFAARequestData.setUrl(ifaaBaseInfo.getUrl());
		// Restarts the shared KPI timer, which onCompeleted ends for this second round trip.
		kpiBizServer.start("注册响应 ");
		IfaaCommonUtils.ifaaClientExcute(ifaaClient, iFAARequestData, this);
	}
}
