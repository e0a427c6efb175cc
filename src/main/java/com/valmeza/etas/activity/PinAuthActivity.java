/*
 * Shows a PIN entry sheet at the bottom of the screen, checks each completed PIN against the
 * stored one and reports the outcome to the SDK's AuthManager. onCreate sets up the window, builds
 * the request info from the intent extras, binds the custom keyboard and installs the input
 * listener, in that order. A wrong PIN spends one unit of retryNum, which survives recreation
 * through the saved-state Bundle; once it drops below 1 the sheet reports an auth failure.
 * Success, failure, the back key, the close handler and outside touches all finish the activity
 * and hand the result to AuthManager on a new thread.
 */
package com.valmeza.etas.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.valmeza.etas.ETASManager;
import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.R;
import com.valmeza.etas.biz.EtasAuthentication;
import com.valmeza.etas.views.CustomKeyboard;
import com.valmeza.etas.views.PasswordEditText;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthManager;
import com.zenletra.sdk.authenticatorservice.pin.constants.PinConstants;
import com.zenletra.sdk.util.StringUtils;

public class PinAuthActivity extends Activity
{
    /**
     * Remaining wrong attempts; decremented in onInputFinish and saved under the key "retryNum" so
     * recreation does not refill it.
     */
    private int       retryNum;

    private IfaaBaseInfo mIFAABaseInfo;

    private PasswordEditText mAuthPwdEditText;

    private TextView mWrongPwdPrompt;

    private CustomKeyboard mCustomKeyboard;


    public PinAuthActivity()
    {
        // The retry budget is read once, when the activity is constructed. Later changes to
        // ETASManager's value do not affect an open sheet, and a recreated sheet keeps what is
        // left of it.
        retryNum = ETASManager.getAuthNumber();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // The constructor value is only the fallback when the key is absent, so rotating the
            // sheet keeps the attempts already spent.
            retryNum = savedInstanceState.getInt("retryNum", retryNum);
        }
        // initWindow must run before initView: it sets the content view, and findViewById returns
        // null without it.
        initWindow();
        initOperateParams();
        initView();
        initListener();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("retryNum", retryNum);
    }


    /**
     * 初始化操作参数
     */
    private void initOperateParams()
    {
        // 请求的参数信息
        Intent intent = getIntent();
        mIFAABaseInfo = new IfaaBaseInfo(PinAuthActivity.this);

        mIFAABaseInfo.setAuthType(IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_PIN);
        mIFAABaseInfo.setUserID(intent.getStringExtra(PinConstants.PIN_KEY_USER_ID));
        mIFAABaseInfo.setTransactionType(intent.getStringExtra(PinConstants.PIN_KEY_TRANSACTION_TYPE));
    }


    /**
     * Activity窗口状态设置
     */
    private void initWindow()
    {
        Window window = getWindow();

        // FLAG_NOT_TOUCH_MODAL passes touches outside the sheet to windows behind it, while
        // FLAG_WATCH_OUTSIDE_TOUCH still sends this window an ACTION_OUTSIDE event, which
        // onTouchEvent turns into a cancel.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        window.setContentView(R.layout.activity_pin_auth);
        // Full width and content height, with the bottom gravity set below, lay the window out as
        // a sheet along the screen bottom.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialog_open_animation);
        window.setGravity(Gravity.BOTTOM);
    }


    /**
     * activity窗体控件初始化
     */
    private void initView()
    {
        mWrongPwdPrompt = findViewById(R.id.wrong_password_prompt);

        mAuthPwdEditText = findViewById(R.id.verify_password);

        // 1.初始化自定义键盘
        mCustomKeyboard = new CustomKeyboard(PinAuthActivity.this);

        // 2.注册密码输入框
        if (null != mAuthPwdEditText)
        {
            mCustomKeyboard.registerEditText(mAuthPwdEditText, true);
        }
    }


    /**
     * 事件监听器初始化
     */
    private void initListener()
    {
        // 验证密码输入框的监听逻辑
        mAuthPwdEditText.OnTextInputListener(new PasswordEditText.OnTextInputListener()
        {
            // Set after a wrong PIN so that the next typed character clears the retry prompt; each
            // listener instance keeps its own flag.
            boolean isNeedClearPrompt = false;


            @Override
            public void onInputFinish(String password)
            {
                if (verifyPassword(password))
                {
                    // 校验成功
                    doAuthenticate();
                }
                else
                {
                    // 校验失败
                    retryNum--;

                    // Example with a budget of 3: the first two wrong entries leave 2 and then 1
                    // and show the retry prompt; the third leaves 0, which is below 1, so the
                    // sheet closes with STATUS_RESULT_AUTH_FAIL.
                    if (retryNum < 1)
                    {
                        // 用户操作挑战机会超过最大尝试次数
                        String errMsg = getResources().getString(R.string.pin_verify_failed_prompt);
                        doRegisterError(IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_AUTH_FAIL.getValue(), errMsg);
                    }
                    else
                    {
                        // 重试机会还有
                        mWrongPwdPrompt.setText(String.format(getResources().getString(R.string.pin_verify_retry_prompt), retryNum));
                        autoWrongPromptAnimation(mWrongPwdPrompt);
                        isNeedClearPrompt = true;

                        // 密码输入框 内容重置
                        resetPasswordView(mAuthPwdEditText);
                    }
                }
            }


            @Override
            public void onTextChanged(String inputContent)
            {
                // Empty content never clears the prompt, so emptying the field does not hide it;
                // only a newly typed character does.
                if (StringUtils.isNotEmpty(inputContent) && isNeedClearPrompt)
                {
                    mWrongPwdPrompt.setText("");
                    isNeedClearPrompt = false;
                }
            }
        });
    }


    private void resetPasswordView(final PasswordEditText pwdEditText)
    {
        // The no-argument Handler posts to the calling thread's looper, here the main thread, so
        // the field is emptied on the UI thread 400 ms after the wrong entry rather than at once.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                pwdEditText.setText("");
            }
        }, 400);
    }


    /**
     * 提示语闪动
     */
    private void autoWrongPromptAnimation(View pwdPromptView)
    {
        Animation shakeAnimation = AnimationUtils.loadAnimation(PinAuthActivity.this, R.anim.wrong_prompt_animation);
        pwdPromptView.startAnimation(shakeAnimation);
    }


    /**
     * 关闭当前窗口点击事件
     */
    public void windowBack(View target)
    {
        onBackPressed();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // ACTION_OUTSIDE arrives only because initWindow set FLAG_WATCH_OUTSIDE_TOUCH; a tap
        // outside the sheet is consumed and treated as cancel.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction())
        {
            onBackPressed();
            return true;
        }
        return super.onTouchEvent(event);
    }


    @Override
    public void onBackPressed()
    {
        String errMsg = "Operation cancel.";
        doRegisterError(IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_CANCELED.getValue(), errMsg);
    }


    /**
     * 验证密码是否正确
     */
    private boolean verifyPassword(String password)
    {
        EtasAuthentication authentication = new EtasAuthentication(mIFAABaseInfo);
        // String.getBytes uses the platform default charset; PinSettingActivity stores the PIN
        // with the same conversion, so the two must stay matched.
        return authentication.verifyPassword(password.getBytes());
    }


    private void doAuthenticate()
    {
        // finish only schedules the close, so the SDK call below still runs; it is made on a new
        // thread rather than the UI thread.
        finish();

        new Thread()
        {
            @Override
            public void run()
            {
                AuthManager.getInstance().doAuthenticate();
            }
        }.start();
    }


    private void doRegisterError(final int errorCode, final String errorMessage)
    {
        // Shared by the retry-exhausted and cancel paths; like doAuthenticate it closes the sheet
        // first and then reports to AuthManager on a new thread.
        finish();

        new Thread()
        {
            @Override
            public void run()
            {
                AuthManager.getInstance().doError(errorCode, errorMessage);
            }
        }.start();
    }
}
