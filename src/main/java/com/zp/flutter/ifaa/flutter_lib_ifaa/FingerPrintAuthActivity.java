/*
 * Shows a fingerprint prompt while an IFAA authentication runs and follows its progress through a
 * broadcast that the app sends to itself. The static onStatus starts this activity when input is
 * awaited, and it rebroadcasts every status code as the enum's ordinal. The activity's receiver
 * turns each code into view changes, a toast or finishing. Pause, the cancel controls or a
 * completed status finish the screen, and onDestroy then cancels the fingerprint operation and
 * unregisters the receiver.
 */
package com.zp.flutter.ifaa.flutter_lib_ifaa;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmeza.etas.ETASManager;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.utils.MyLog;

import java.lang.ref.WeakReference;

public class FingerPrintAuthActivity extends Activity implements View.OnClickListener {
    public static Boolean isfailback = false;
    private View parentView;
    private ImageView fingerprintImage;
    private TextView dialog_title;
    private boolean isExiting = false;
    private ImageView iv_fpCancel = null;
    private TextView tv_fpCancel = null;
    private TextView tv_try_again = null;
    private TextView tv_auth_success = null;

    /**
     * Setting the package makes the broadcast go only to receivers in this app's package; the
     * receiver listens for the same action and extra key.
     */
    public static void sendIdentifyStatusChangeMessage(Context mContext, int code) {
        Intent intent = new Intent("com.valmeza.etas.activity.FINGERPRINTSENSOR_STATUS_ACTION");
        intent.putExtra("com.valmeza.etas.activity.FINGERPRINTSENSOR_STATUS_VALUE", code);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    public static void onStatus(IfaaBaseInfo ifaaBaseInfo, IfaaCommon.AuthStatusCode statusMsg) {
        Context context = ifaaBaseInfo.getContext();
        // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK must be set below
        // for startActivity to work from it.
        context = context.getApplicationContext();
        if (statusMsg == IfaaCommon.AuthStatusCode.STATUS_WAITING_FOR_INPUT) {
            Intent intent = new Intent();
            intent.setClass(context, FingerPrintAuthActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (statusMsg == IfaaCommon.AuthStatusCode.RESULT_SYSTEMBLOCK) {
            try {
                // A system block delays the broadcast by 100 ms on the calling thread; an
                // interrupt only prints the trace, and the broadcast still goes out.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        sendIdentifyStatusChangeMessage(context, statusMsg.ordinal());
    }

    private BroadcastReceiver statusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.stopMethodTracing();
        // The receiver holds the activity only through a weak reference, so a broadcast arriving
        // after the activity is collected is logged and dropped rather than keeping it alive.
        statusReceiver = new MyBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valmeza.etas.activity.FINGERPRINTSENSOR_STATUS_ACTION");
        // Registered before initUI, so a status arriving early may find the views still null;
        // unregistered in onDestroy. It is not exported, so only this app's own status
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }

        isExiting = false;
        initUI();
    }

    public static class MyBroadcastReceiver extends BroadcastReceiver {
        WeakReference<FingerPrintAuthActivity> weakrFingerPrintAuthActivity = null;

        public MyBroadcastReceiver(FingerPrintAuthActivity fingerPrintAuthActivity) {
            this.weakrFingerPrintAuthActivity = new WeakReference<>(fingerPrintAuthActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int status;
            FingerPrintAuthActivity activity = weakrFingerPrintAuthActivity.get();
            if (activity == null) {
                MyLog.error("fingerPrintAuthActivity reference object has been cleared");
                return;
            }
            // A missing extra defaults to RESULT_COMPLETED, so an intent without a status closes
            // the prompt.
            status = intent.getIntExtra("com.valmeza.etas.activity.FINGERPRINTSENSOR_STATUS_VALUE", IfaaCommon.AuthStatusCode.RESULT_COMPLETED.ordinal());
            // Codes are compared as ordinals because the intent carries an int. Canceled, fail,
            // timeout and unknown codes leave the screen as it is.
            if (status == IfaaCommon.AuthStatusCode.STATUS_INPUTTING.ordinal() || status == IfaaCommon.AuthStatusCode.STATUS_WAITING_FOR_INPUT.ordinal()) {
                // 等待或正在输入，界面不变
            } else if (status == IfaaCommon.AuthStatusCode.STATUS_NO_MATCH.ordinal()) {
                // No match swaps the cancel label for the retry prompt; the cancel icon stays
                // visible.
                activity.tv_fpCancel.setVisibility(View.GONE);
                activity.tv_try_again.setVisibility(View.VISIBLE);
            } else if (status == IfaaCommon.AuthStatusCode.RESULT_SUCCESS.ordinal()) {
                // Success hides both prompts and shows the success text; the screen closes only
                // when RESULT_COMPLETED follows.
                activity.tv_fpCancel.setVisibility(View.GONE);
                activity.tv_try_again.setVisibility(View.GONE);
                activity.tv_auth_success.setVisibility(View.VISIBLE);
            } else if (status == IfaaCommon.AuthStatusCode.RESULT_CANCELED.ordinal()) {
            } else if (status == IfaaCommon.AuthStatusCode.RESULT_FAIL.ordinal()) {
            } else if (status == IfaaCommon.AuthStatusCode.RESULT_TIMEOUT.ordinal()) {
            } else if (status == IfaaCommon.AuthStatusCode.RESULT_SYSTEMBLOCK.ordinal()) {
                // A system block only warns; the prompt stays open until another status arrives or
                // the user leaves.
                Toast.makeText(context, "连续出错次数太多，指纹已被禁，请稍后再试！！", Toast.LENGTH_SHORT).show();
            } else if (status == IfaaCommon.AuthStatusCode.RESULT_COMPLETED.ordinal()) // 任务完成，finish activity
            {
                activity.finish();
            }

        }
    }

    Boolean registerStatus = false;

    private void initUI() {
        // This is false when the extra is absent, which is the case for the launch made in
        // onStatus.
        registerStatus = this.getIntent().getBooleanExtra("registerStatus", false);

        // Views exist only after setContentView, so the lookups must come after it.
        setContentView(R.layout.my_fingerprintauth);
        dialog_title = findViewById(R.id.textDialog_title);
        tv_fpCancel = findViewById(R.id.tv_fpCancel);
        tv_try_again = findViewById(R.id.tv_try_again);
        tv_auth_success = findViewById(R.id.tv_auth_success);
        iv_fpCancel = findViewById(R.id.iv_fpCancel);
        tv_fpCancel.setOnClickListener(this);
        iv_fpCancel.setOnClickListener(this);
        fingerprintImage = findViewById(R.id.dialog_title_image);
        parentView = findViewById(R.id.fpdialog);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However the screen closes, destruction cancels the fingerprint authentication before
        // status updates stop.
        ETASManager.ifaaCancel(this, IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
        unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        if (!isExiting) {
            isExiting = true;
        }
        super.finish();
    }

    ValueAnimator valueAnimator = null;

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause closes the prompt whenever it loses the foreground, for example on
        // Home or a screen lock, which leads to onDestroy and the cancel there.
        finish();
    }

    @Override
    public void onClick(View v) {
        // Both cancel controls only finish; the actual cancel happens in onDestroy.
        if (v.getId() == tv_fpCancel.getId()) {
            finish();
        } else if (v.getId() == iv_fpCancel.getId()) {
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true without calling super skips the default close-on-touch-outside handling,
        // so taps outside the dialog do not close it.
        return true;
    }
}
