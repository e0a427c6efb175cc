/*
 * Default IfaaClient. Each execute starts a new thread that POSTs the request data as UTF-8 JSON
 * to the request's URL and reads the whole reply body. It then posts the status and body to the
 * main looper, so the callback always runs on the UI thread.
 */
package com.valmeza.etas.utils;

import android.os.Handler;
import android.os.Looper;

import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.callback.IfaaHttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * SDK 自带的网络请求：在后台线程把 JSON POST 到 url，在主线程回调；连接失败时 httpStatus 为 -1。
 */
public class IfaaClientImpl implements IfaaClient {

    private static final int TIMEOUT_MS = 15000;

    @Override
    public void execute(final IfaaRequestBaseInfo requestInfo, final IfaaHttpCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int status;
            String body;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(requestInfo.getUrl()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(requestInfo.getRequestData().getBytes(StandardCharsets.UTF_8));
                }
                status = connection.getResponseCode();
                // Statuses of 400 and above are read from the error stream, which can be null when
                // the server sends no body; the body then stays empty.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        stream.transferTo(text);
                    }
                }
                body = text.toString(StandardCharsets.UTF_8.name());
                connection.disconnect();
            } catch (Exception e) {
                MyLog.error("IfaaClientImpl request error:" + e);
                // Any failure, including a connect or read timeout after 15 seconds, becomes
                // status -1 with the exception's message, or the text null when the exception has
                // none.
                status = -1;
                body = String.valueOf(e.getMessage());
            }
            // Copied into final locals because the lambda posted to the main thread can capture
            // only effectively final variables.
            final int httpStatus = status;
            final String info = body;
            mainHandler.post(() -> callback.onCompeleted(httpStatus, info, requestInfo.getIfaaProcess()));
        }).start();
    }
}
