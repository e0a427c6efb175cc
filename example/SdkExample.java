/*
 * Drives the SDK end to end under Robolectric against a locally started server stub. Each run
 * registers one user, authenticates that same user, and then has a second user who never
 * registered try to authenticate. Each register or authenticate flow is started on the SDK and
 * then passed to actAsThePerson, which finds the screen the SDK opened, enters a finger, a PIN or
 * a pattern, and waits for that flow's Printer to be marked done. The stranger's flow gets no
 * input and is only waited on. All three flows share the fake fingerprint sensor, the server stub
 * and the Application, and the server is stopped even when a flow throws.
 */
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.R;
import com.valmeza.etas.SdkDriver;
import com.valmeza.etas.activity.FingerPrintAuthActivity;
import com.valmeza.etas.activity.GestureLockActivity;
import com.valmeza.etas.activity.PinAuthActivity;
import com.valmeza.etas.activity.PinSettingActivity;
import com.valmeza.etas.callback.IfaaAuthenticationCallback;
import com.valmeza.etas.callback.IfaaRegisterCallback;
import com.valmeza.etas.implememt.IfaaAuthentication;
import com.valmeza.etas.implememt.IfaaRegister;
import com.valmeza.etas.model.json.IfaaServerResponse;

import ifaaserver.IfaaServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * The SDK's start, under Robolectric (the Android host) against the server stand-in. -Dcalls gives
 * "TYPE USER OTHER" (TYPE fingerprint, pin or gesture): USER registers and then authenticates, the
 * example acting as the person on the screen the SDK opens; OTHER, who never registered, tries to
 * authenticate. Each status and result is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Robolectric's Application; every IfaaBaseInfo that info() builds is given this context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the Application's fingerprint service: run() configures it, and actAsThePerson
     * makes it report a successful touch.
     */
    private final ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
    /**
     * Assigned in run() before any IfaaBaseInfo is built, because info() reads its url.
     */
    private IfaaServerStub server;

    /** Prints what the SDK reports and notes the end. */
    class Printer implements IfaaRegisterCallback, IfaaAuthenticationCallback {
        final String name;
        /**
         * Set by onOK or onError, and it is the condition each wait in this class polls through
         * SdkDriver.idleUntil.
         */
        boolean done;

        Printer(String name) {
            this.name = name;
        }

        public void onStatus(IfaaCommon.AuthStatusCode statusCode) {
            System.out.println(name + " status " + statusCode);
        }

        public void onOK(IfaaServerResponse response) {
            System.out.println(name + " OK: " + response.getIfaa().getMessage());
            done = true;
        }

        public void onError(IfaaCommon.IFAAErrorCodeEnum errorCode, String errorInfo) {
            System.out.println(name + " error " + errorCode + " (" + errorCode.getValue() + "): " + errorInfo);
            done = true;
        }

        /**
         * Routed to onError with CLIENT_ERROR, so a mismatch prints like any other error and also
         * sets done.
         */
        public void onTemplateMismatch(String message) {
            onError(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR, "template mismatch");
        }
    }

    @Test
    public void run() throws Exception {
        // A blank or missing -Dcalls splits into a single empty string, so arg falls back to every
        // default: fingerprint, alice and bob.
        String[] args = System.getProperty("calls", "").trim().split("\\s+");
        // The word is upper-cased and prefixed, so pin becomes AUTHTYPE_PIN. A word with no
        // matching constant makes valueOf throw before the server starts.
        IfaaBaseInfo.IFAAAuthTypeEnum type = IfaaBaseInfo.IFAAAuthTypeEnum.valueOf("AUTHTYPE_" + arg(args, 0, "fingerprint").toUpperCase());
        String user = arg(args, 1, "alice");
        String other = arg(args, 2, "bob");
        // Hardware present with one enrolled finger, so the fingerprint flows find a sensor they
        // can use.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        server = IfaaServerStub.start();
        try {
            Printer register = new Printer("register " + user);
            // start() comes first so the SDK opens its screen, and actAsThePerson then finds that
            // screen and drives it.
            new IfaaRegister(info(type, user), register, null).start();
            actAsThePerson(type, true, register);
            Printer authenticate = new Printer("authenticate " + user);
            new IfaaAuthentication(info(type, user), authenticate, null).start();
            actAsThePerson(type, false, authenticate);
            Printer stranger = new Printer("authenticate " + other);
            new IfaaAuthentication(info(type, other), stranger, null).start();
            // Nothing is entered for the stranger; the run only waits for the SDK to report an
            // outcome.
            SdkDriver.idleUntil(() -> stranger.done);
        } finally {
            // Runs even when a flow throws, so the stub does not outlive the test.
            server.stop();
        }
    }

    private static String arg(String[] args, int index, String otherwise) {
        // Example: args {"pin"} with index 1 returns the fallback, because the array is too short.
        return args.length > index && !args[index].isEmpty() ? args[index] : otherwise;
    }

    private IfaaBaseInfo info(IfaaBaseInfo.IFAAAuthTypeEnum type, String user) {
        IfaaBaseInfo info = new IfaaBaseInfo(app);
        info.setAuthType(type);
        // Fingerprint is also the only type whose branch in actAsThePerson waits for
        // FingerPrintAuthActivity.
        info.setUsingDefaultAuthUI(type == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
        info.setUrl(server.url());
        info.setUserID(user);
        info.setReasionTitle("请验证指纹");
        return info;
    }

    /**
     * Does what a person does on the screen the SDK opens: a known finger on the sensor; the PIN
     * 123456 twice to enrol, a wrong PIN and then the right one to check; the pattern 1-2-3-6 twice
     * to enrol, a wrong pattern and then the right one to check.
     */
    private void actAsThePerson(IfaaBaseInfo.IFAAAuthTypeEnum type, boolean register, Printer printer) throws InterruptedException {
        if (type == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
            SdkDriver.screen(FingerPrintAuthActivity.class);
            System.out.println(printer.name + ": dialog shown, finger on the sensor");
            sensor.authenticationSucceeds();
        } else if (type == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_PIN && register) {
            PinSettingActivity screen = SdkDriver.screen(PinSettingActivity.class);
            SdkDriver.type(screen, R.id.provided_password, "123456");
            SdkDriver.type(screen, R.id.enrolled_password, "123456");
        } else if (type == IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_PIN) {
            PinAuthActivity screen = SdkDriver.screen(PinAuthActivity.class);
            // 999999 is typed first so the wrong-PIN prompt can be printed before the correct
            // 123456 is entered.
            SdkDriver.type(screen, R.id.verify_password, "999999");
            System.out.println(printer.name + ": wrong PIN: " + SdkDriver.text(screen, R.id.wrong_password_prompt));
            SdkDriver.type(screen, R.id.verify_password, "123456");
        } else {
            GestureLockActivity screen = SdkDriver.screen(GestureLockActivity.class);
            if (!register) {
                // During authentication only, 1-5-9-8 is drawn first as the wrong pattern and its
                // prompt is printed.
                SdkDriver.draw(screen, 1, 5, 9, 8);
                System.out.println(printer.name + ": wrong pattern: " + SdkDriver.text(screen, R.id.tv_prompt_lock_on));
            }
            SdkDriver.draw(screen, 1, 2, 3, 6);
            if (register) {
                // Enrolment draws 1-2-3-6 a second time, so registration sees the pattern twice,
                // while authentication sees it once after the wrong try.
                SdkDriver.draw(screen, 1, 2, 3, 6);
            }
        }
        // Every branch ends here, waiting until the printer has received OK or an error.
        SdkDriver.idleUntil(() -> printer.done);
    }
}
