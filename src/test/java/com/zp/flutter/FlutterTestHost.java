package com.zp.flutter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.util.encoders.Hex;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/** Attaches a plugin through the Flutter stand-in and sends it calls as the Dart side would. */
public class FlutterTestHost {
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
            RuntimeEnvironment.getApplication(), messenger, new TextureRegistry());

    public FlutterTestHost(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(binding);
    }

    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A fresh SM2 key pair: {public point in hex, private scalar in hex}. */
    public static String[] sm2KeyPair() {
        BigInteger d = new BigInteger(255, new SecureRandom()).add(BigInteger.ONE);
        return new String[]{Hex.toHexString(GMNamedCurves.getByName("sm2p256v1").getG().multiply(d).normalize().getEncoded(false)), String.format("%064x", d)};
    }

    /** Sends the call and runs the main looper until it is answered; an error or notImplemented answers as text. */
    public Object call(String channel, String method, Object arguments) throws InterruptedException {
        Object[] answer = new Object[1];
        boolean[] answered = new boolean[1];
        messenger.send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                answer[0] = result;
                answered[0] = true;
            }

            public void error(String code, String message, Object details) {
                success("error " + code + ": " + message);
            }

            public void notImplemented() {
                success("notImplemented");
            }
        });
        long deadline = System.currentTimeMillis() + 20000;
        while (!answered[0]) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(method + " was not answered");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return answer[0];
    }
}
