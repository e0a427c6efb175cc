package com.zp.flutter;

import com.valmeza.etas.IfaaRequestBaseInfo;
import com.valmeza.etas.SdkDriver;
import com.valmeza.etas.utils.IfaaClientImpl;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.RuntimeEnvironment;

/** Attaches a plugin through the Flutter stand-in and sends it calls as the Dart side would. */
public class FlutterTestHost {
    /**
     * Plugins attach to this messenger, and the Dart side's handler is set on it, so both ends of
     * every channel in a test meet here.
     */
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
            RuntimeEnvironment.getApplication(), messenger, new TextureRegistry());

    /**
     * The plugin is attached in the constructor, so its channel handlers exist before the first
     * send.
     */
    public FlutterTestHost(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(binding);
    }

    /**
     * Keys and values alternate. An odd count throws on the last key, a non-String key throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The app's Dart side for flutter_lib_ifaa: posts each request to the server at url and answers its reply. */
    public static MethodChannel.MethodCallHandler dartSidePostingTo(String url) {
        return (call, result) -> {
            IfaaRequestBaseInfo request = new IfaaRequestBaseInfo((String) call.arguments, null);
            request.setUrl(url);
            new IfaaClientImpl().execute(request, (status, info, process) -> {
                // Only HTTP 200 is a success. Any other status becomes an error whose code is the
                // status as text.
                if (status == 200) {
                    result.success(info);
                } else {
                    result.error(String.valueOf(status), info, null);
                }
            });
        };
    }

    /** A fresh SM2 key pair: {public point in hex, private scalar in hex}. */
    public static String[] sm2KeyPair() {
        // A 255-bit random value plus one lies in 1..2^255, so it is never zero and always below
        // the sm2p256v1 order. "%064x" pads it to 64 hex digits.
        BigInteger d = new BigInteger(255, new SecureRandom()).add(BigInteger.ONE);
        // The uncompressed encoding is 04, then x, then y: 65 bytes, or 130 hex characters.
        return new String[]{Hex.toHexString(GMNamedCurves.getByName("sm2p256v1").getG().multiply(d).normalize().getEncoded(false)), String.format("%064x", d)};
    }

    /** A call's answer; an error or notImplemented answers as text. */
    public static class Answer implements MethodChannel.Result {
        /**
         * This flag is polled while another thread may set it. Since value is written before the
         * volatile write, a reader that sees true also sees value.
         */
        public volatile boolean answered;
        public Object value;

        public void success(Object result) {
            value = result;
            answered = true;
        }

        public void error(String code, String message, Object details) {
            success("error " + code + ": " + message);
        }

        public void notImplemented() {
            success("notImplemented");
        }
    }

    /** Sends the call as the Dart side does; the answer comes while the main looper runs. */
    public Answer send(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        // This returns at once. The answer stays unanswered until the main looper runs.
        messenger.send(channel, new MethodCall(method, arguments), answer);
        return answer;
    }

    /** Sends the call and runs the main looper until it is answered. */
    public Object call(String channel, String method, Object arguments) throws InterruptedException {
        Answer answer = send(channel, method, arguments);
        SdkDriver.idleUntil(() -> answer.answered);
        return answer.value;
    }
}
