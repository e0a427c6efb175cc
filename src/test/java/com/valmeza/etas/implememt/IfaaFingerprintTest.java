/*
 * Runs the SDK's fingerprint register and authenticate flows under Robolectric, against a local
 * IfaaServerStub and an emulated sensor. Each test starts a flow with a Recorder as its callback
 * and no client, pointed at the stub's URL. It waits for the SDK to open FingerPrintAuthActivity,
 * makes the shadow sensor match or fail, then runs the main looper until the Recorder holds an
 * outcome. Each test gets a sensor with one enrolled finger and its own server, stopped
 * afterwards.
 */
package com.valmeza.etas.implememt;

import static com.valmeza.etas.SdkDriver.idleUntil;
import static com.valmeza.etas.SdkDriver.screen;
import static com.valmeza.etas.SdkDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon.AuthStatusCode;
import com.valmeza.etas.IfaaCommon.IFAAErrorCodeEnum;
import com.valmeza.etas.R;
import com.valmeza.etas.activity.FingerPrintAuthActivity;
import com.valmeza.etas.callback.IfaaAuthenticationCallback;
import com.valmeza.etas.callback.IfaaRegisterCallback;
import com.valmeza.etas.model.json.IfaaServerResponse;
import com.valmeza.etas.utils.IfaaSharedPreferences;

import ifaaserver.IfaaServerStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class IfaaFingerprintTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's FingerprintManager; the tests set enrolment on it and make each scan
     * succeed or fail.
     */
    private final ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
    private IfaaServerStub server;

    /** Records what the SDK reports, for register and authenticate alike. */
    static class Recorder implements IfaaRegisterCallback, IfaaAuthenticationCallback {
        /**
         * Every status in the order the SDK reports it, so a test can assert the whole sequence or
         * just one entry.
         */
        final List<AuthStatusCode> statuses = new ArrayList<>();
        /**
         * The last error reported; null while the flow is still running or after a success.
         */
        IFAAErrorCodeEnum error;
        boolean ok;

        public void onStatus(AuthStatusCode statusCode) {
            statuses.add(statusCode);
        }

        public void onOK(IfaaServerResponse response) {
            ok = true;
        }

        public void onError(IFAAErrorCodeEnum errorCode, String errorInfo) {
            error = errorCode;
        }

        /**
         * Recorded as a generic client error so that done() still ends the wait.
         */
        public void onTemplateMismatch(String message) {
            error = IFAAErrorCodeEnum.CLIENT_ERROR;
        }

        /**
         * The condition idleUntil polls; it becomes true once the SDK reports either outcome.
         */
        boolean done() {
            return ok || error != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // A fresh stub per test; stopping and restarting it drops whatever it had registered.
        server = IfaaServerStub.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a new IfaaBaseInfo for each call, leaving auth type and UI at their defaults. These
     * tests expect those defaults to open FingerPrintAuthActivity.
     */
    private IfaaBaseInfo info(String user) {
        IfaaBaseInfo info = new IfaaBaseInfo(app);
        info.setUrl(server.url());
        info.setUserID(user);
        info.setReasionTitle("请验证指纹");
        info.setFallbackTitle("使用密码");
        return info;
    }

    private Recorder register(String user) throws InterruptedException {
        Recorder recorder = new Recorder();
        new IfaaRegister(info(user), recorder, null).start();
        // Blocks until the SDK has started the dialog and set it up, so the sensor result below
        // reaches a flow that is waiting for input.
        screen(FingerPrintAuthActivity.class);
        sensor.authenticationSucceeds();
        idleUntil(recorder::done);
        return recorder;
    }

    @Test
    public void registerThenAuthenticateSucceed() throws Exception {
        Recorder registered = register("alice");
        assertTrue(registered.ok);
        // A clean pass reports exactly these three statuses, in this order.
        assertEquals(List.of(AuthStatusCode.STATUS_WAITING_FOR_INPUT, AuthStatusCode.RESULT_SUCCESS, AuthStatusCode.RESULT_COMPLETED), registered.statuses);
        // Registration leaves a token in the local store read through the same user's info.
        assertNotNull(new IfaaSharedPreferences(info("alice")).getIfaaToken());

        Recorder authenticated = new Recorder();
        new IfaaAuthentication(info("alice"), authenticated, null).start();
        screen(FingerPrintAuthActivity.class);
        sensor.authenticationSucceeds();
        idleUntil(authenticated::done);
        assertTrue(authenticated.ok);
        assertEquals(List.of(AuthStatusCode.STATUS_WAITING_FOR_INPUT, AuthStatusCode.RESULT_SUCCESS, AuthStatusCode.RESULT_COMPLETED), authenticated.statuses);
    }

    @Test
    public void authenticateBeforeRegisterAndAfterTheServerForgotAreNotRegistered() throws Exception {
        Recorder never = new Recorder();
        // No screen call: with no local token, the flow ends without opening the dialog.
        new IfaaAuthentication(info("bob"), never, null).start();
        idleUntil(never::done);
        assertEquals(IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, never.error);

        register("carol");
        // Restarting the stub gives a server that no longer knows the user, while the token still
        // sits on the device.
        server.stop();
        server = IfaaServerStub.start();
        Recorder forgotten = new Recorder();
        new IfaaAuthentication(info("carol"), forgotten, null).start();
        idleUntil(forgotten::done);
        assertEquals(IFAAErrorCodeEnum.STATUS_NOT_REGISTERED, forgotten.error);
        // A not-registered answer from the server also clears the local token, so the device and
        // the server agree again.
        assertNull(new IfaaSharedPreferences(info("carol")).getIfaaToken());
    }

    @Test
    public void aWrongFingerShowsTryAgainThenAMatchSucceeds() throws Exception {
        register("dave");
        Recorder recorder = new Recorder();
        new IfaaAuthentication(info("dave"), recorder, null).start();
        FingerPrintAuthActivity dialog = screen(FingerPrintAuthActivity.class);
        // One failed scan keeps the dialog open, changes its title to the retry text and shows the
        // fallback link.
        sensor.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.ifaa_again), text(dialog, R.id.textDialog_title));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_fallback).getVisibility());
        sensor.authenticationSucceeds();
        idleUntil(recorder::done);
        assertTrue(recorder.ok);
        // The failed scan shows up as STATUS_NO_MATCH even though the flow ends in success.
        assertTrue(recorder.statuses.contains(AuthStatusCode.STATUS_NO_MATCH));
    }

    @Test
    public void cancelAndFallbackFromTheDialog() throws Exception {
        register("erin");
        Recorder canceled = new Recorder();
        new IfaaAuthentication(info("erin"), canceled, null).start();
        // Tapping the dialog's cancel view ends the flow with a canceled error and a
        // RESULT_CANCELED status.
        screen(FingerPrintAuthActivity.class).findViewById(R.id.tv_fpCancel).performClick();
        idleUntil(canceled::done);
        assertEquals(IFAAErrorCodeEnum.STATUS_RESULT_CANCELED, canceled.error);
        assertTrue(canceled.statuses.contains(AuthStatusCode.RESULT_CANCELED));

        Recorder fallback = new Recorder();
        new IfaaAuthentication(info("erin"), fallback, null).start();
        FingerPrintAuthActivity dialog = screen(FingerPrintAuthActivity.class);
        // A failed scan comes first because the fallback link is shown only after a mismatch, as
        // the previous test asserts.
        sensor.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.tv_fallback).performClick();
        idleUntil(fallback::done);
        assertEquals(IFAAErrorCodeEnum.STATUS_RESULT_FALLBACK, fallback.error);
        assertTrue(fallback.statuses.contains(AuthStatusCode.RESULT_FALLBACK));
    }

    @Test
    public void fiveWrongFingersLockTheSensor() throws Exception {
        register("frank");
        Recorder recorder = new Recorder();
        new IfaaAuthentication(info("frank"), recorder, null).start();
        screen(FingerPrintAuthActivity.class);
        // Five failures in a row lock the sensor, and the flow ends with a system-block error
        // rather than a plain failure.
        for (int i = 0; i < 5; i++) {
            sensor.authenticationFails();
        }
        idleUntil(recorder::done);
        assertEquals(IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK, recorder.error);
    }

    @Test
    public void noEnrolledFingerprintAndServerDown() throws Exception {
        sensor.setDefaultFingerprints(0);
        Recorder notEnrolled = new Recorder();
        new IfaaRegister(info("gina"), notEnrolled, null).start();
        // Checked without idling: with no enrolled finger, register reports the error
        // synchronously inside start().
        assertEquals(IFAAErrorCodeEnum.STATUS_NOT_ENROLLED, notEnrolled.error);

        sensor.setDefaultFingerprints(1);
        // With the stub down, the request cannot reach the server, which the SDK reports as a
        // network error.
        server.stop();
        Recorder down = new Recorder();
        new IfaaRegister(info("gina"), down, null).start();
        idleUntil(down::done);
        assertEquals(IFAAErrorCodeEnum.NETWORK_ERROR, down.error);
    }
}
