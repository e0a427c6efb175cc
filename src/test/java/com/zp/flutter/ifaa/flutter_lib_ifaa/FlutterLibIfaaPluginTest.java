/*
 * Runs FlutterLibIfaaPlugin's fingerprint register, auth and unregister flows end to end. The
 * plugin calls its Dart side over flutter_lib_ifaa; a handler from FlutterTestHost posts those
 * requests to a fresh IfaaServerStub on the loopback address, and Robolectric's shadow
 * FingerprintManager plays the sensor. Each answer to register, auth or unregister is JSON text
 * whose code field the tests compare. Calls that open the FingerPrintAuthActivity dialog are sent
 * without waiting; the test then finds the dialog, and only after that touches the sensor.
 */
package com.zp.flutter.ifaa.flutter_lib_ifaa;

import static com.zp.flutter.FlutterTestHost.args;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonParser;
import com.valmeza.etas.SdkDriver;
import com.zp.flutter.FlutterTestHost;

import ifaaserver.IfaaServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class FlutterLibIfaaPluginTest {
    private static final String CHANNEL = "flutter_lib_ifaa";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
    private final FlutterTestHost host = new FlutterTestHost(new FlutterLibIfaaPlugin());
    private IfaaServerStub server;

    @Before
    public void setUp() throws Exception {
        // Every test starts with the hardware present and one enrolled finger, which isSupport
        // needs in order to answer true.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // A new server per test means no registration carries over between tests, and tearDown
        // stops it to free its port.
        server = IfaaServerStub.start();
        // the Dart side: posts each request to the server and answers its reply
        host.messenger.setDartHandler(CHANNEL, FlutterTestHost.dartSidePostingTo(server.url()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object call(String method, Object arguments) throws Exception {
        return host.call(CHANNEL, method, arguments);
    }

    /**
     * Runs the main looper until the call is answered, then reads code from the JSON. An error
     * answer on the channel would be plain text and fail to parse here.
     */
    private static int code(FlutterTestHost.Answer answer) throws InterruptedException {
        SdkDriver.idleUntil(() -> answer.answered);
        return JsonParser.parseString((String) answer.value).getAsJsonObject().get("code").getAsInt();
    }

    private void initData(String user) throws Exception {
        assertEquals(true, call("initData", args("url", server.url(), "userId", user, "reasionTitle", "请验证指纹", "fallbackTitle", "")));
    }

    /** Sends the call, waits for the plugin's dialog and touches the sensor with a known finger. */
    private int withKnownFinger(String method) throws Exception {
        FlutterTestHost.Answer answer = host.send(CHANNEL, method, null);
        SdkDriver.screen(FingerPrintAuthActivity.class);
        sensor.authenticationSucceeds();
        return code(answer);
    }

    @Test
    public void platformVersionSupportAndInitData() throws Exception {
        assertEquals("Android 15", call("getPlatformVersion", null));
        assertEquals(true, call("isSupport", null));
        // With no enrolled finger, isSupport answers false, so the enrolled count matters and not
        // only the hardware.
        sensor.setDefaultFingerprints(0);
        assertEquals(false, call("isSupport", null));
        initData("alice");
        // with the server down the Dart side answers an error, which is a network error
        sensor.setDefaultFingerprints(1);
        server.stop();
        // The register answer is still JSON, with code 1000, so the plugin turns the failed Dart
        // call into its own answer rather than a channel error.
        assertEquals(1000, code(host.send(CHANNEL, "register", null)));
    }

    @Test
    public void registerAuthThenUnregisterAndAuthIsRefused() throws Exception {
        initData("bob");
        assertEquals(IFAAUtil.CODE_SUCCESS, withKnownFinger("register"));

        FlutterTestHost.Answer auth = host.send(CHANNEL, "auth", null);
        FingerPrintAuthActivity dialog = SdkDriver.screen(FingerPrintAuthActivity.class);
        // A failed touch leaves the dialog open. Idling the looper lets it show the try-again
        // text, and a later good touch still completes the same auth call.
        sensor.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_try_again).getVisibility());
        sensor.authenticationSucceeds();
        assertEquals(IFAAUtil.CODE_SUCCESS, code(auth));

        assertEquals(IFAAUtil.CODE_SUCCESS, code(host.send(CHANNEL, "unregister", null)));
        // After unregister, auth gets code 3, the same as auth before any register, and it is
        // answered without any touch on the sensor.
        assertEquals(3, code(host.send(CHANNEL, "auth", null)));
    }

    @Test
    public void authBeforeRegisterAndCancelFromTheDialog() throws Exception {
        initData("carol");
        assertEquals(3, code(host.send(CHANNEL, "auth", null)));
        withKnownFinger("register");

        FlutterTestHost.Answer auth = host.send(CHANNEL, "auth", null);
        ActivityController<FingerPrintAuthActivity> dialog = SdkDriver.shown(FingerPrintAuthActivity.class);
        // Cancelling with the dialog's own button ends the pending auth call with code 102, which
        // is read only after the dialog is destroyed.
        dialog.get().findViewById(R.id.tv_fpCancel).performClick();
        // the finished dialog goes away as Android takes it down
        dialog.pause().stop().destroy();
        assertEquals(102, code(auth));
    }
}
