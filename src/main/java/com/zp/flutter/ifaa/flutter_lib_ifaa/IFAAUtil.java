package com.zp.flutter.ifaa.flutter_lib_ifaa;

import android.content.Context;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.callback.IfaaAuthenticationCallback;
import com.valmeza.etas.callback.IfaaHttpCallback;
import com.valmeza.etas.callback.IfaaRegisterCallback;
import com.valmeza.etas.implememt.IfaaAuthentication;
import com.valmeza.etas.implememt.IfaaRegister;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.utils.IfaaClient;
import com.valmeza.etas.utils.IfaaSharedPreferences;
import com.zenletra.sdk.auth.AuthenticatorCallback;
import com.zenletra.sdk.auth.message.AuthenticatorMessage;
import com.zenletra.sdk.auth.message.AuthenticatorResponse;
import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.util.CommonUtils;
import com.zenletra.sdk.util.DataUtils;

import android.util.Base64;

import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Fingerprint registration, authentication and deregistration for the plugin, over the SDK. Each
 * request for the server goes to the Dart side (method "ifaaRequest" on the plugin's channel, the
 * request JSON as its argument); the Dart side posts it and answers the server's reply JSON. The
 * plugin's own FingerPrintAuthActivity is the dialog, driven from the SDK's statuses.
 */
public class IFAAUtil {

    /** The Dart method that carries a request to the server. */
    public static final String METHOD_REQUEST = "ifaaRequest";
    public static final int CODE_SUCCESS = 0;

    private final Context context;
    private IfaaBaseInfo ifaaBaseInfo;

    public interface Callback {
        /** code CODE_SUCCESS, else an IfaaCommon.IFAAErrorCodeEnum value. */
        void onResult(int code, String msg);
    }

    public IFAAUtil(Context context) {
        this.context = context;
    }

    /**
     * Must run before every other method: ifaaBaseInfo stays null until then, so a call made
     * before it throws NullPointerException. The SDK's own dialog is turned off;
     * FingerPrintAuthActivity is driven from Listener.onStatus instead.
     */
    public void init() {
        ifaaBaseInfo = new IfaaBaseInfo(context);
        ifaaBaseInfo.setAuthType(IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
        ifaaBaseInfo.setUsingDefaultAuthUI(false);
    }

    /** A sensor with at least one enrolled finger. */
    public boolean isSupportFingerprint() {
        return ifaaBaseInfo.getAuthenticator().isSupported() && ifaaBaseInfo.getAuthenticator().hasEnrolled();
    }

    /**
     * Call after init and before registering or authenticating; the values set here go into every
     * later request.
     */
    public void initData(Context context, String url, String userId, String reasonTitle, String fallbackTitle) {
        ifaaBaseInfo.setUrl(url);
        ifaaBaseInfo.setUserID(userId);
        ifaaBaseInfo.setReasionTitle(reasonTitle);
        ifaaBaseInfo.setFallbackTitle(fallbackTitle);
    }

    /**
     * Each call gets a fresh Listener and DartClient, so a callback hears only the outcome of its
     * own request.
     */
    public void checkAndRegister(Callback callback, MethodChannel channel) {
        new IfaaRegister(ifaaBaseInfo, new Listener(callback), new DartClient(channel)).start();
    }

    public void auth(Callback callback, MethodChannel channel) {
        new IfaaAuthentication(ifaaBaseInfo, new Listener(callback), new DartClient(channel)).start();
    }

    /**
     * The authenticator forgets the user (its key for the stored token); then the token goes, so a
     * later auth ends not-registered.
     */
    public void unRegister(final Callback callback, MethodChannel channel) {
        // A blank token means this user was never registered here, or was already deregistered.
        // Such a call is answered at once, without asking the authenticator.
        final IfaaSharedPreferences preferences = new IfaaSharedPreferences(ifaaBaseInfo);
        String token = preferences.getIfaaToken();
        if (CommonUtils.isBlank(token)) {
            callback.onResult(IfaaCommon.IFAAErrorCodeEnum.STATUS_NOT_REGISTERED.getValue(), "本地为未注册状态");
            return;
        }
        // The deregister request carries the auth type as a little-endian int, and the user ID and
        // token as UTF-8 bytes.
        TLV request = new TLV(TagType.TAG_DEREG_REQUEST.getValue());
        request.setChildren(Arrays.asList(
                new TLV(TagType.TAG_AUTH_TYPE.getValue(), DataUtils.intToLittleEndian(ifaaBaseInfo.getAuthType().getValue())),
                new TLV(TagType.TAG_DEREG_DATA.getValue(), ifaaBaseInfo.getUserID().getBytes(StandardCharsets.UTF_8)),
                new TLV(TagType.TAG_TOKEN.getValue(), token.getBytes(StandardCharsets.UTF_8))));
        AuthenticatorMessage message = new AuthenticatorMessage(AuthenticatorMessage.TYPE_DEREGISTER, 2);
        // The encoded TLV travels as Base64 without line breaks.
        message.setData(Base64.encodeToString(request.encode(), Base64.NO_WRAP));
        // Deregistration shows no dialog, so statuses are ignored.
        ifaaBaseInfo.getAuthenticator().process(message, new AuthenticatorCallback() {
            @Override
            public void onStatus(int status) {
            }

            @Override
            public void onResult(AuthenticatorResponse response) {
                // The token is cleared only after the authenticator succeeds. A failed
                // deregistration leaves the user registered here, and the call can be repeated.
                if (response.getResult() == AuthenticatorResponse.RESULT_SUCCESS) {
                    preferences.saveIfaaToken(null);
                    callback.onResult(CODE_SUCCESS, "注销成功");
                } else {
                    // String.valueOf turns a null error message into the text "null".
                    callback.onResult(IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_TEE_ERROR.getValue(), String.valueOf(response.getErrorMessage()));
                }
            }
        });
    }

    /** Reports the SDK's outcome to the plugin's callback and its statuses to the plugin's dialog. */
    private class Listener implements IfaaRegisterCallback, IfaaAuthenticationCallback {
        private final Callback callback;

        Listener(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onStatus(IfaaCommon.AuthStatusCode statusCode) {
            FingerPrintAuthActivity.onStatus(ifaaBaseInfo, statusCode);
        }

        @Override
        public void onOK(IfaaServerResponse response) {
            // A null server message becomes "", so msg is never null on success.
            callback.onResult(CODE_SUCCESS, response.getIfaa().getMessage() == null ? "" : response.getIfaa().getMessage());
        }

        @Override
        public void onError(IfaaCommon.IFAAErrorCodeEnum errorCode, String errorInfo) {
            callback.onResult(errorCode.getValue(), errorInfo == null ? "" : errorInfo);
        }

        @Override
        public void onTemplateMismatch(String message) {
            // A finger mismatch goes down the same path as any other error.
            onError(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR_MULTI_FP_NOT_SUPPORT, "指位不匹配");
        }
    }

    /** Hands each request to the Dart side, which talks to the server; an error there is a network error. */
    private static class DartClient implements IfaaClient {
        private final MethodChannel channel;

        DartClient(MethodChannel channel) {
            this.channel = channel;
        }

        @Override
        public void execute(final IfaaRequestBaseInfo requestInfo, final IfaaHttpCallback callback) {
            // A reply is passed on as status 200. Any error becomes -1 with its message, where a
            // null message becomes "null".
            new ExcecuteObservable().excecute(requestInfo.getRequestData(), METHOD_REQUEST, channel).subscribe(
                    reply -> callback.onCompeleted(200, reply, requestInfo.getIfaaProcess()),
                    error -> callback.onCompeleted(-1, String.valueOf(error.getMessage()), requestInfo.getIfaaProcess()));
        }
    }
}
