/*
 * Drives the SDK's PIN and gesture flows through their own screens, reusing the fingerprint tests'
 * Recorder and a fresh IfaaServerStub per test. SdkDriver types digits on each screen's keyboard
 * and draws patterns on the 3x3 pad. Points are numbered 1 to 9 row by row, so 1,2,3 is the top
 * row and 6 is the right end of the middle row. Enrolment takes the secret twice. Checks count
 * wrong tries, and tries that are used up survive recreating the activity.
 */
package com.valmeza.etas.implememt;

import static com.valmeza.etas.SdkDriver.draw;
import static com.valmeza.etas.SdkDriver.idleUntil;
import static com.valmeza.etas.SdkDriver.screen;
import static com.valmeza.etas.SdkDriver.shown;
import static com.valmeza.etas.SdkDriver.text;
import static com.valmeza.etas.SdkDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaBaseInfo.IFAAAuthTypeEnum;
import com.valmeza.etas.IfaaCommon.IFAAErrorCodeEnum;
import com.valmeza.etas.R;
import com.valmeza.etas.activity.GestureLockActivity;
import com.valmeza.etas.activity.PinAuthActivity;
import com.valmeza.etas.activity.PinSettingActivity;
import com.valmeza.etas.implememt.IfaaFingerprintTest.Recorder;

import ifaaserver.IfaaServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IfaaPinGestureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private IfaaServerStub server;

    @Before
    public void setUp() throws Exception {
        server = IfaaServerStub.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the auth type, which selects the PIN or gesture screens, and turns the default UI off,
     * as the plugin's init does.
     */
    private IfaaBaseInfo info(IFAAAuthTypeEnum type, String user) {
        IfaaBaseInfo info = new IfaaBaseInfo(app);
        info.setAuthType(type);
        info.setUsingDefaultAuthUI(false);
        info.setUrl(server.url());
        info.setUserID(user);
        return info;
    }

    @Test
    public void pinEnrolsTwiceThenChecksOnAShuffledKeyboard() throws Exception {
        Recorder registered = new Recorder();
        new IfaaRegister(info(IFAAAuthTypeEnum.AUTHTYPE_PIN, "paula"), registered, null).start();
        PinSettingActivity setting = screen(PinSettingActivity.class);
        type(setting, R.id.provided_password, "123456");
        // The confirmation differs from the first entry, so the screen shows the mismatch prompt
        // and waits for another confirmation.
        type(setting, R.id.enrolled_password, "654321");
        assertEquals(app.getString(R.string.pin_enroll_incompatible_prompt), text(setting, R.id.wrong_password_prompt));
        // A confirmation matching the first entry completes enrolment; the earlier mismatch did
        // not discard that first entry.
        type(setting, R.id.enrolled_password, "123456");
        idleUntil(registered::done);
        assertTrue(registered.ok);

        Recorder authenticated = new Recorder();
        new IfaaAuthentication(info(IFAAAuthTypeEnum.AUTHTYPE_PIN, "paula"), authenticated, null).start();
        // The keyboard is shuffled, so type() finds each digit by its key label rather than by its
        // position.
        PinAuthActivity auth = screen(PinAuthActivity.class);
        type(auth, R.id.verify_password, "111111");
        // One wrong PIN leaves 4 tries, which is where the count of five wrong tries below comes
        // from.
        assertEquals(app.getString(R.string.pin_verify_retry_prompt, 4), text(auth, R.id.wrong_password_prompt));
        type(auth, R.id.verify_password, "123456");
        idleUntil(authenticated::done);
        assertTrue(authenticated.ok);
    }

    @Test
    public void pinRunsOutOfTriesOrIsCanceled() throws Exception {
        Recorder registered = new Recorder();
        new IfaaRegister(info(IFAAAuthTypeEnum.AUTHTYPE_PIN, "quinn"), registered, null).start();
        PinSettingActivity setting = screen(PinSettingActivity.class);
        type(setting, R.id.provided_password, "246810");
        type(setting, R.id.enrolled_password, "246810");
        idleUntil(registered::done);

        Recorder failed = new Recorder();
        new IfaaAuthentication(info(IFAAAuthTypeEnum.AUTHTYPE_PIN, "quinn"), failed, null).start();
        // Uses the controller rather than the activity, so the screen can be recreated partway
        // through.
        ActivityController<PinAuthActivity> auth = shown(PinAuthActivity.class);
        // Five wrong PINs, with a recreate before the third, still end in an auth failure; had the
        // recreate reset the count, the flow would not end.
        for (int i = 0; i < 5; i++) {
            if (i == 2) {
                // turning the device recreates the sheet, which keeps the tries that are left
                auth.recreate();
            }
            type(auth.get(), R.id.verify_password, "000000");
        }
        idleUntil(failed::done);
        assertEquals(IFAAErrorCodeEnum.STATUS_RESULT_AUTH_FAIL, failed.error);

        Recorder canceled = new Recorder();
        new IfaaAuthentication(info(IFAAAuthTypeEnum.AUTHTYPE_PIN, "quinn"), canceled, null).start();
        // Backing out of the PIN sheet ends the flow as a cancel.
        screen(PinAuthActivity.class).onBackPressed();
        idleUntil(canceled::done);
        assertEquals(IFAAErrorCodeEnum.STATUS_RESULT_CANCELED, canceled.error);
    }

    @Test
    public void gestureEnrolsAMatchingPatternOfFourOrMoreAndChecksIt() throws Exception {
        Recorder registered = new Recorder();
        new IfaaRegister(info(IFAAAuthTypeEnum.AUTHTYPE_GESTURE, "rita"), registered, null).start();
        GestureLockActivity enrol = screen(GestureLockActivity.class);
        // Three points are too few, so the screen shows the failure prompt and no pattern is
        // taken.
        draw(enrol, 1, 2, 3);
        assertEquals(app.getString(R.string.gesture_enroll_lock_failed_prompt), text(enrol, R.id.tv_prompt_lock_on));
        draw(enrol, 1, 2, 3, 6);
        // The confirming pattern differs only in its last point, 5 instead of 6, which is still
        // enough to show the mismatch prompt.
        draw(enrol, 1, 2, 3, 5);
        assertEquals(app.getString(R.string.gesture_enroll_incompatible_lock_prompt), text(enrol, R.id.tv_prompt_lock_on));
        // Repeating the first pattern completes enrolment, since the mismatch kept the first
        // pattern.
        draw(enrol, 1, 2, 3, 6);
        idleUntil(registered::done);
        assertTrue(registered.ok);

        Recorder authenticated = new Recorder();
        new IfaaAuthentication(info(IFAAAuthTypeEnum.AUTHTYPE_GESTURE, "rita"), authenticated, null).start();
        draw(screen(GestureLockActivity.class), 1, 2, 3, 6);
        idleUntil(authenticated::done);
        assertTrue(authenticated.ok);
    }

    @Test
    public void fiveWrongPatternsLockTheGesture() throws Exception {
        Recorder registered = new Recorder();
        new IfaaRegister(info(IFAAAuthTypeEnum.AUTHTYPE_GESTURE, "sam"), registered, null).start();
        GestureLockActivity enrol = screen(GestureLockActivity.class);
        // From the bottom-left corner through the centre to the top-right, then down the right
        // column; drawn twice, as pattern and confirmation.
        draw(enrol, 7, 5, 3, 6, 9);
        draw(enrol, 7, 5, 3, 6, 9);
        idleUntil(registered::done);

        Recorder locked = new Recorder();
        new IfaaAuthentication(info(IFAAAuthTypeEnum.AUTHTYPE_GESTURE, "sam"), locked, null).start();
        ActivityController<GestureLockActivity> check = shown(GestureLockActivity.class);
        for (int i = 0; i < 5; i++) {
            if (i == 2) {
                check.recreate();
            }
            // A wrong pattern, five times, with a recreate before the third; gestures end in a
            // system block here, where wrong PINs ended in an auth failure.
            draw(check.get(), 1, 2, 3, 4);
        }
        idleUntil(locked::done);
        assertEquals(IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK, locked.error);

        Recorder stillLocked = new Recorder();
        new IfaaAuthentication(info(IFAAAuthTypeEnum.AUTHTYPE_GESTURE, "sam"), stillLocked, null).start();
        // No screen is opened: the lock persists, so the next authentication fails at once with
        // the same error.
        idleUntil(stillLocked::done);
        assertEquals(IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK, stillLocked.error);
    }
}
