/*
 * Exposes the IFAA fingerprint features to Dart over the "flutter_lib_ifaa" method channel and
 * forwards each call to one IFAAUtil, created when the engine attaches. Register, auth and
 * unregister reply asynchronously through IFAAUtil callbacks, each sending a small JSON string.
 * They also pass the channel so IFAAUtil can call back into Dart. initData passes four string
 * arguments through and answers true.
 */
package com.zp.flutter.ifaa.flutter_lib_ifaa;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterLibIfaaPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    private Context context;
    private IFAAUtil ifaaUtil;


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The application context outlives any single activity; initData later reuses it.
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_lib_ifaa");
        channel.setMethodCallHandler(this);

        //init ifaa
        ifaaUtil = new IFAAUtil(context);
        ifaaUtil.init();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull final MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("isSupport")) {
            result.success(ifaaUtil.isSupportFingerprint());
        } else if (call.method.equals("register")) {
            ifaaUtil.checkAndRegister(new IFAAUtil.Callback() {
                @Override
                public void onResult(int code, String msg) {
                    Log.d("ZYC", "onResult: " + msg);

                    // Code 0 with msg "ok" gives {"code":0,"errMsg":"ok"}; newlines are removed
                    // from msg, so "a\nb" becomes "ab".
                    result.success(String.format("{\"code\":%s,\"errMsg\":\"%s\"}", code, msg.replace("\n", "")));
                }
            }, channel);
        } else if (call.method.equals("auth")) {
            ifaaUtil.auth(new IFAAUtil.Callback() {
                @Override
                public void onResult(int code, String msg) {
                    result.success(String.format("{\"code\":%s,\"errMsg\":\"%s\"}", code, msg.replace("\n", "")));
                }
            }, channel);
        } else if (call.method.equals("initData")) {
            String url = call.argument("url");
            String userId = call.argument("userId");
            // The Dart side must send the key spelled "reasionTitle"; a missing key yields null.
            String reasonTitle = call.argument("reasionTitle");
            String fallbackTitle = call.argument("fallbackTitle");
            ifaaUtil.initData(context, url, userId, reasonTitle, fallbackTitle);
            // Replies true as soon as initData returns.
            result.success(true);
        } else if (call.method.equals("unregister")) {
            ifaaUtil.unRegister(new IFAAUtil.Callback() {
                @Override
                public void onResult(int code, String msg) {
                    result.success(String.format("{\"code\":%s,\"errMsg\":\"%s\"}", code, msg.replace("\n", "")));
                }
            }, channel);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the call handler is removed; the plugin still holds the IFAAUtil instance and the
        // context.
        channel.setMethodCallHandler(null);
    }
}
