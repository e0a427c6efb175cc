/*
 * Base for the SDK's screens, adding a helper that lays content edge to edge under the status bar.
 */
package com.valmeza.etas.activity;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

/**
 * The SDK's screens.
 */
public class BaseActivity extends Activity {

    /** Lays the screen under a transparent status bar. */
    protected void initStatusBar() {
        // This flag is required for setStatusBarColor to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
