package com.valmeza.etas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Does what a person does with the SDK's screens under Robolectric; used by the tests and the SDK's example. */
public class SdkDriver {

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit of 20 seconds; a stuck condition fails with "timed out" instead of
        // hanging the run.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives work on other threads time to post back before the next idle.
            Thread.sleep(5);
        }
    }

    /** Waits for the SDK to start the screen and shows it. */
    public static <T extends Activity> T screen(Class<T> type) throws InterruptedException {
        return shown(type).get();
    }

    /** Waits for the SDK to start the screen and shows it; the controller moves it through its lifecycle. */
    public static <T extends Activity> ActivityController<T> shown(Class<T> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        // A lambda cannot assign a local, so the one-element array carries the started intent out.
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The next activity started must be the expected screen; any other screen fails here.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        if (type.getSimpleName().equals("FingerPrintAuthActivity")) {
            // the fingerprint dialogs stop method tracing as it opens, which Robolectric refuses unless tracing runs
            Debug.startMethodTracing();
        }
        // as Android 14 does for an app that targets it, refuse a receiver that does not say whether it is exported
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        ActivityController<T> controller;
        try {
            // The SDK's own intent is used, so the screen sees the extras the SDK put on it.
            controller = Robolectric.buildActivity(type, started[0]).setup();
        } finally {
            // Cleared in finally so the flag never leaks into later screens or tests, even when
            // setup throws.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Types the digits on the screen's keyboard, by the keys' labels as a person reads them. */
    public static void type(Activity activity, int field, String digits) {
        activity.findViewById(field).requestFocus();
        KeyboardView keyboard = activity.findViewById(R.id.keyboardView);
        // Called reflectively because KeyboardView's getter is not public.
        KeyboardView.OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(keyboard, "getOnKeyboardActionListener");
        for (char digit : digits.toCharArray()) {
            for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
                // Keys are matched by label, not by position, so this works on a shuffled
                // keyboard. Keys without a label are skipped.
                if (key.label != null && key.label.toString().equals(String.valueOf(digit))) {
                    listener.onKey(key.codes[0], key.codes);
                }
            }
        }
        // Gives delayed posts, such as prompt updates, time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Draws the pattern through the points (1 to 9) on the gesture pad. */
    public static void draw(Activity activity, int... points) {
        View pad = activity.findViewById(R.id.gesture_lock_view_group_lock_on);
        assertTrue(pad.getWidth() > 0);
        for (int i = 0; i < points.length; i++) {
            // Points are numbered row by row on a 3×3 grid and hit each cell's centre. For
            // example, point 6 is column 2, row 1, so x = 2.5·w/3 and y = 1.5·h/3.
            float x = ((points[i] - 1) % 3 + 0.5f) * pad.getWidth() / 3;
            float y = ((points[i] - 1) / 3 + 0.5f) * pad.getHeight() / 3;
            // The first point presses, the rest move, and the last also lifts. A single point is a
            // press followed by a lift.
            touch(pad, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == points.length - 1) {
                touch(pad, MotionEvent.ACTION_UP, x, y);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
