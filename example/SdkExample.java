import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Debug;
import android.os.Looper;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.activity.FingerPrintAuthActivity;
import com.valmeza.etas.callback.IfaaAuthenticationCallback;
import com.valmeza.etas.callback.IfaaRegisterCallback;
import com.valmeza.etas.implememt.IfaaAuthentication;
import com.valmeza.etas.implememt.IfaaRegister;
import com.valmeza.etas.model.json.IfaaServerResponse;

import ifaaserver.IfaaServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * The SDK's start, under Robolectric (the Android host) against the server stand-in. -Dcalls gives
 * "USER OTHER": USER registers and then authenticates with a fingerprint, touching the sensor where a
 * person would; OTHER, who never registered, tries to authenticate. Each status and result is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
    private IfaaServerStub server;

    /** Prints what the SDK reports and notes the end. */
    class Printer implements IfaaRegisterCallback, IfaaAuthenticationCallback {
        final String name;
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

        public void onTemplateMismatch(String message) {
            onError(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR, "template mismatch");
        }
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("calls", "").trim().split("\\s+");
        String user = args.length > 0 && !args[0].isEmpty() ? args[0] : "alice";
        String other = args.length > 1 ? args[1] : "bob";
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        server = IfaaServerStub.start();
        try {
            Printer register = new Printer("register " + user);
            new IfaaRegister(info(user), register, null).start();
            touchWhenAsked(register);
            Printer authenticate = new Printer("authenticate " + user);
            new IfaaAuthentication(info(user), authenticate, null).start();
            touchWhenAsked(authenticate);
            Printer stranger = new Printer("authenticate " + other);
            new IfaaAuthentication(info(other), stranger, null).start();
            touchWhenAsked(stranger);
        } finally {
            server.stop();
        }
    }

    private IfaaBaseInfo info(String user) {
        IfaaBaseInfo info = new IfaaBaseInfo(app);
        info.setUrl(server.url());
        info.setUserID(user);
        info.setReasionTitle("请验证指纹");
        return info;
    }

    /** Runs the main looper; when the SDK's dialog opens, shows it and touches the sensor with a known finger. */
    private void touchWhenAsked(Printer printer) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!printer.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent dialog = shadowOf(app).getNextStartedActivity();
            if (dialog != null) {
                Debug.startMethodTracing();
                Robolectric.buildActivity(FingerPrintAuthActivity.class, dialog).setup();
                System.out.println(printer.name + ": dialog shown, finger on the sensor");
                sensor.authenticationSucceeds();
            }
            Thread.sleep(5);
        }
    }
}
