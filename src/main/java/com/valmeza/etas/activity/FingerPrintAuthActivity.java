/*
 * Shows a transparent fingerprint prompt whose look follows authentication status codes. onStatus
 * is the entry point: on STATUS_WAITING_FOR_INPUT it starts this activity with the reason and
 * fallback titles, and for every status it broadcasts the code's ordinal within the app's package.
 * The activity registers MyBroadcastReceiver in onCreate, which maps each ordinal back to a UI
 * change and finishes on RESULT_COMPLETED. Cancel, fallback, pausing and destruction all lead to
 * ETASManager.ifaaCancel, and the static isfailback flag keeps a fallback choice beyond the
 * activity's lifetime.
 */
package com.valmeza.etas.activity;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmeza.etas.ETASManager;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.R;
import com.valmeza.etas.utils.IfaaCommonUtils;
import com.valmeza.etas.utils.MyLog;

import java.lang.ref.WeakReference;

public class FingerPrintAuthActivity extends Activity implements View.OnClickListener {
	public static final String BROADCAST_FINGERPRINTSENSOR_STATUS_ACTION = "com.valmeza.etas.activity.FINGERPRINTSENSOR_STATUS_ACTION";
	public static final String FINGERPRINTSENSOR_STATUS_VALUE = "com.valmeza.etas.activity.FINGERPRINTSENSOR_STATUS_VALUE";

	private BroadcastReceiver statusReceiver;

	private boolean				isExiting	= false;

	private TextView			dialog_title;

	private TextView			tv_fpCancel	= null;

	private TextView			tv_fallback	= null;

	/**
	 * Static, so it outlives the activity; only a tap on the fallback button sets it to true, and
	 * other code reads it through getIsfailback.
	 */
	private static Boolean		isfailback	= false;

	private LinearLayout		lo_fallback;

	private ImageView			fingerprintImage;

	private View				parentView;

	private TextView			tvPoweredByIfaa;

	private String				title;
	/**
	 * Filled from the registerStatus extra; when true, the fallback row stays hidden after a
	 * mismatch.
	 */
	Boolean						registerStatus	= false;

	public static Boolean getIsfailback() {
		return isfailback;
	}

	public static void setIsfailback(Boolean isfailback) {
		FingerPrintAuthActivity.isfailback = isfailback;
	}

	public static void sendIdentifyStatusChangeMessage(Context context, int value) {
		Intent intent = new Intent(BROADCAST_FINGERPRINTSENSOR_STATUS_ACTION);
		intent.putExtra(FINGERPRINTSENSOR_STATUS_VALUE, value);
		// Restricting the intent to this package keeps the status broadcast inside the app.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static void onStatus(IfaaBaseInfo baseInfo, IfaaCommon.AuthStatusCode authStatusCode, Boolean registerStatus) {
		// Both the launch and the broadcast go through the application context, which has no
		// activity task, hence FLAG_ACTIVITY_NEW_TASK below.
		Context context = baseInfo.getContext().getApplicationContext();

		if (authStatusCode == IfaaCommon.AuthStatusCode.STATUS_WAITING_FOR_INPUT) {
			Intent intent = new Intent();
			intent.setClass(context, FingerPrintAuthActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("reasionTitle", baseInfo.getReasionTitle());
			intent.putExtra("fallbackTitle", baseInfo.getFallbackTitle());
			intent.putExtra("registerStatus", registerStatus);
			context.startActivity(intent);
		} else if (authStatusCode == IfaaCommon.AuthStatusCode.RESULT_SYSTEMBLOCK) {
			// A system block waits 100 ms before its status is broadcast; an interrupt cuts the
			// wait short, restores the interrupt flag and still broadcasts.
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				MyLog.error("FingerPrintAuthActivity onStatus error:" + e.getMessage());
			}
		}
		// Every status, including the one that launched the activity, is sent as its enum ordinal,
		// so sender and receiver must share the same AuthStatusCode order.
		sendIdentifyStatusChangeMessage(context, authStatusCode.ordinal());

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.stopMethodTracing();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_FINGERPRINTSENSOR_STATUS_ACTION);
		// The receiver holds the activity only weakly, so a pending broadcast does not keep it
		// alive. It is not exported, so only this app's own status broadcasts reach it.
		statusReceiver = new MyBroadcastReceiver(FingerPrintAuthActivity.this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(statusReceiver, filter);
		}

		isExiting = false;
		initUI();
	}

	private void initUI() {
		Intent intent = this.getIntent();
		String reason = intent.getStringExtra("reasionTitle");
		String fallback = intent.getStringExtra("fallbackTitle");
		registerStatus = intent.getBooleanExtra("registerStatus", false);

		setContentView(R.layout.fingerprintauth);

		dialog_title = findViewById(R.id.textDialog_title);

		tv_fpCancel = findViewById(R.id.tv_fpCancel);
		tv_fpCancel.setOnClickListener(this);

		tv_fallback = findViewById(R.id.tv_fallback);
		lo_fallback = findViewById(R.id.lo_fallback);
		fingerprintImage = findViewById(R.id.dialog_title_image);
		// A blank fallback title leaves the button disabled and without a listener, and the
		// receiver reveals the fallback row only when the button is enabled.
		if (IfaaCommonUtils.isBlank(fallback)) {
			tv_fallback.setEnabled(false);
		} else {
			tv_fallback.setEnabled(true);
			tv_fallback.setOnClickListener(this);
			tv_fallback.setText(fallback);
		}

		parentView = this.findViewById(R.id.fpdialog);
		// Kept so a success status can restore the title after a mismatch replaced it with the
		// retry text.
		title = reason;
		dialog_title.setText(reason);

		tvPoweredByIfaa = findViewById(R.id.tvPoweredByIfaa);
		if (IfaaBaseInfo.showPowerByIfaaTv) {
			tvPoweredByIfaa.setVisibility(View.VISIBLE);
		} else {
			tvPoweredByIfaa.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fingerprint operation is cancelled every time the screen is destroyed, whatever the
		// outcome, and the receiver is unregistered right after.
		ETASManager.ifaaCancel(this, IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
		unregisterReceiver(statusReceiver);
	}


	@Override
	protected void onStop() {
		super.onStop();
	}


	public void finish() {
		if (!isExiting) {
			isExiting = true;
		}
		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause closes the prompt; the shake animation on the title is stopped first.
		dialog_title.clearAnimation();
		this.finish();
	}


	@Override
	public void onClick(View v) {
		// Both buttons cancel and close; only the fallback button also sets the static flag, and
		// it does so before cancelling.
		if (v.getId() == tv_fallback.getId()) {
			isfailback = true;
		}
		ETASManager.ifaaCancel(this, IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
		this.finish();
	}

	static public class MyBroadcastReceiver extends BroadcastReceiver {
		WeakReference<FingerPrintAuthActivity> weakrFingerPrintAuthActivity = null;

		public MyBroadcastReceiver(FingerPrintAuthActivity fingerPrintAuthActivity) {
			weakrFingerPrintAuthActivity = new WeakReference<FingerPrintAuthActivity>(fingerPrintAuthActivity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			FingerPrintAuthActivity fingerPrintAuthActivityTemp = weakrFingerPrintAuthActivity.get();
			if (fingerPrintAuthActivityTemp == null) {
				MyLog.error("fingerPrintAuthActivity reference object has been cleared");
				return;
			}
			// A missing extra defaults to the RESULT_COMPLETED ordinal, which closes the activity.
			int value = intent.getIntExtra(FINGERPRINTSENSOR_STATUS_VALUE, IfaaCommon.AuthStatusCode.RESULT_COMPLETED.ordinal());

			if (value == IfaaCommon.AuthStatusCode.STATUS_INPUTTING.ordinal()) {
			} else if (value == IfaaCommon.AuthStatusCode.STATUS_WAITING_FOR_INPUT.ordinal()) {
			}
			else if (value == IfaaCommon.AuthStatusCode.STATUS_NO_MATCH.ordinal()) {
				// Mismatch resets the icon, reveals the fallback row when not registering and a
				// fallback title was given, swaps the title to the retry text and shakes it.
				fingerPrintAuthActivityTemp.fingerprintImage.setBackgroundResource(R.mipmap.etas_fingerprint);
				if (!fingerPrintAuthActivityTemp.registerStatus && fingerPrintAuthActivityTemp.tv_fallback.isEnabled()) {
					fingerPrintAuthActivityTemp.tv_fallback.setVisibility(View.VISIBLE);
					fingerPrintAuthActivityTemp.lo_fallback.setVisibility(View.VISIBLE);
					fingerPrintAuthActivityTemp.parentView.setBackgroundResource(R.mipmap.etas_fp_auth_backgroud_1);
				}
				fingerPrintAuthActivityTemp.dialog_title.setText(R.string.ifaa_again);
				Animation shake = AnimationUtils.loadAnimation(fingerPrintAuthActivityTemp, R.anim.shake);
				fingerPrintAuthActivityTemp.dialog_title.startAnimation(shake);

			} else if ((value == IfaaCommon.AuthStatusCode.RESULT_SUCCESS.ordinal())) {
				// On success cancel is disabled so a tap can no longer cancel, the icon shows the
				// success image and the original reason title comes back.
				fingerPrintAuthActivityTemp.tv_fpCancel.setEnabled(false);
				fingerPrintAuthActivityTemp.fingerprintImage.setBackgroundResource(R.mipmap.etas_fingerprint3);

				fingerPrintAuthActivityTemp.dialog_title.setText(fingerPrintAuthActivityTemp.title);
			} else if ((value == IfaaCommon.AuthStatusCode.RESULT_CANCELED.ordinal()) || (value == IfaaCommon.AuthStatusCode.RESULT_FAIL.ordinal()) ||
					(value == IfaaCommon.AuthStatusCode.RESULT_TIMEOUT.ordinal()) || (value == IfaaCommon.AuthStatusCode.RESULT_SYSTEMBLOCK.ordinal())) {
			} else if (value == IfaaCommon.AuthStatusCode.RESULT_COMPLETED.ordinal()) {
				// Only RESULT_COMPLETED finishes the screen here; the failure codes above leave it
				// open.
				fingerPrintAuthActivityTemp.finish();
			}
		}
	}

	@Override
	public void setTheme(int resid) {
		// The requested theme is ignored; the activity always uses the transparent theme.
		super.setTheme(R.style.ifaa_TransparentTheme);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view handles are consumed here and have no effect.
		return true;
	}


}
