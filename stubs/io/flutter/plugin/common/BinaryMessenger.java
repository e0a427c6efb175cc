// Stand-in for Flutter's Android embedding (no registry serves it): routes method calls both ways
// between channel names, from the Dart side to the plugins' handlers and from the plugins to the Dart
// side's handlers, on the main thread as Flutter does.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Flutter's BinaryMessenger, an interface passing encoded ByteBuffers, this class routes
 * MethodCall objects directly.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The plugin side of a channel; null removes it. */
    public void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        platformHandlers.put(channel, handler);
    }

    /** The Dart side of a channel, which answers the plugins' invokeMethod. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** A call from the Dart side to the plugin of the channel. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        route(platformHandlers, channel, call, result);
    }

    /** The Dart side's answer comes back on the main thread, as Flutter delivers it. */
    void sendToDart(String channel, MethodCall call, MethodChannel.Result result) {
        route(dartHandlers, channel, call, new MethodChannel.Result() {
            public void success(Object answer) {
                mainHandler.post(() -> result.success(answer));
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                mainHandler.post(() -> result.error(errorCode, errorMessage, errorDetails));
            }

            public void notImplemented() {
                mainHandler.post(result::notImplemented);
            }
        });
    }

    private void route(Map<String, MethodChannel.MethodCallHandler> handlers, String channel, MethodCall call, MethodChannel.Result result) {
        mainHandler.post(() -> {
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            if (handler == null) {
                result.notImplemented();
            } else {
                handler.onMethodCall(call, result);
            }
        });
    }
}
