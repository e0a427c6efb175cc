import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Debug;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.zp.flutter.FlutterTestHost;
import com.zp.flutter.core.flutter_lib_core.FlutterLibCorePlugin;
import com.zp.flutter.ifaa.flutter_lib_ifaa.FingerPrintAuthActivity;
import com.zp.flutter.ifaa.flutter_lib_ifaa.FlutterLibIfaaPlugin;
import com.zp.flutter.media.flutter_lib_media.FlutterLibMediaPlugin;
import com.zp.flutter_lib_aostarsm.FlutterLibAostarsmPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import ifaaserver.IfaaServerStub;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * The plugins' start: does Flutter's part under Robolectric (the Android host). It attaches every plugin,
 * as Flutter's generated registrant would, then sends the calls given as -Dcalls, a JSON array of
 * [channel, method, arguments], in order, and prints each answer. It also plays the app's Dart side for
 * flutter_lib_ifaa: it posts each request the plugin hands it to the server stand-in (whose url
 * replaces SERVER_URL in the arguments) and answers the reply (FlutterTestHost.dartSidePostingTo); when the fingerprint dialog opens it
 * touches the sensor with an enrolled finger. -Dsignature names a certificate file (DER, as keytool -exportcert
 * writes it) that the app's package is signed with, as an installed app is.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsExample {

    /**
     * Each call gets up to 60 seconds to answer. A call with no answer by then prints "no answer",
     * and the run moves on to the next call.
     */
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The fingerprint dialog can only succeed if the sensor reports hardware and one enrolled
        // finger; authenticationSucceeds below relies on this.
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        String certificate = System.getProperty("signature");
        // When -Dsignature is absent or empty, the package keeps the signatures Robolectric gives
        // it.
        if (certificate != null && !certificate.isEmpty()) {
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                    new Signature[]{new Signature(Files.readAllBytes(Paths.get(certificate)))};
        }
        IfaaServerStub server = IfaaServerStub.start();
        BinaryMessenger messenger = new BinaryMessenger();
        // Requests the ifaa plugin sends towards Dart on this channel are posted to the stub
        // server, and the plugin gets the server's reply.
        messenger.setDartHandler("flutter_lib_ifaa", FlutterTestHost.dartSidePostingTo(server.url()));
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(context, messenger, new TextureRegistry());
        for (FlutterPlugin plugin : new FlutterPlugin[]{new FlutterLibCorePlugin(), new FlutterLibAostarsmPlugin(), new FlutterLibMediaPlugin(), new FlutterLibIfaaPlugin()}) {
            plugin.onAttachedToEngine(binding);
        }
        // SERVER_URL is replaced in the raw text before parsing, so it may appear anywhere in the
        // JSON. The default "[]" sends no calls.
        String calls = System.getProperty("calls", "[]").replace("SERVER_URL", server.url());
        for (JsonElement element : JsonParser.parseString(calls).getAsJsonArray()) {
            JsonArray call = element.getAsJsonArray();
            String channel = call.get(0).getAsString();
            String method = call.get(1).getAsString();
            // With only channel and method given, the plugin receives null arguments.
            Object arguments = call.size() > 2 ? toDart(call.get(2)) : null;
            // A one-element array lets the anonymous Result set the answer. It stays null until
            // the plugin answers.
            Object[] answer = {null};
            messenger.send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
                public void success(Object result) {
                    answer[0] = "success " + new Gson().toJson(result);
                }

                public void error(String code, String message, Object details) {
                    answer[0] = "error " + code + " " + message;
                }

                public void notImplemented() {
                    answer[0] = "notImplemented";
                }
            });
            long deadline = System.currentTimeMillis() + 60000;
            while (answer[0] == null && System.currentTimeMillis() < deadline) {
                // Runs the tasks queued on the main looper, so work the plugin posts there can
                // proceed.
                shadowOf(Looper.getMainLooper()).idle();
                // Each started activity is taken only once, and any activity started during a call
                // is driven as the fingerprint dialog.
                Intent dialog = shadowOf((Application) context).getNextStartedActivity();
                if (dialog != null) {
                    // the dialog stops method tracing as it opens, which Robolectric refuses unless tracing runs
                    Debug.startMethodTracing();
                    Robolectric.buildActivity(FingerPrintAuthActivity.class, dialog).setup();
                    System.out.println(channel + " " + method + ": dialog shown, finger on the sensor");
                    // The finger touches only after setup, so the dialog is already listening to
                    // the sensor.
                    sensor.authenticationSucceeds();
                }
                // Between idles, this lets work on other threads, such as the stub server, move
                // on.
                Thread.sleep(5);
            }
            System.out.println(channel + " " + method + " -> " + (answer[0] == null ? "no answer" : answer[0]));
        }
        server.stop();
    }

    /** JSON as Flutter's codec delivers it: maps, lists, strings, ints for whole numbers, doubles otherwise. */
    private static Object toDart(JsonElement json) {
        // LinkedHashMap keeps the JSON key order.
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toDart(e.getValue())));
            return map;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(toDart(e)));
            return list;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            String text = value.getAsString();
            // "42" becomes Integer 42 and "-7" becomes -7, while "1.5" and "1e3" become Double. A
            // whole number outside the int range makes Integer.valueOf throw
            // NumberFormatException.
            return text.matches("-?\\d+") ? (Object) Integer.valueOf(text) : (Object) Double.valueOf(text);
        }
        return value.getAsString();
    }
}
