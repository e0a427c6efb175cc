/*
 * Shows a sheet at the bottom of the screen where the user enters a new PIN twice; a matching pair
 * is stored and reported to the SDK's AuthManager as a registration. onCreate sets up the window,
 * builds the request info from intent extras, binds both fields to one custom keyboard and
 * installs their listeners, in that order. Completing the first field records it in promptPassword
 * and moves focus to the confirmation field, whose completion compares, saves and unlocks. A save
 * failure, the back key, the close handler and outside touches close the sheet with an error
 * instead, each result being sent from a new thread.
 */
package com.valmeza.etas.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.R;
import com.valmeza.etas.biz.EtasRegister;
import com.valmeza.etas.manager.PasswordManager;
import com.valmeza.etas.views.CustomKeyboard;
import com.valmeza.etas.views.PasswordEditText;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthManager;
import com.zenletra.sdk.authenticatorservice.pin.constants.PinConstants;
import com.zenletra.sdk.util.StringUtils;

public class PinSettingActivity extends BaseActivity
{
    private IfaaBaseInfo mIFAABaseInfo;
    
    /**
     * First entry, set when the first field completes and compared against the confirmation; null
     * until then, and a later first entry overwrites it.
     */
    private String promptPassword;

    private PasswordEditText       mProvidedPwdEditText;            // 首次设置密码输入框

    private PasswordEditText       mEnrolledPwdEditText;            // 首次密码确认输入框

    private TextView         mWrongPwdPrompt;                 // 首次密码设置 错误提示

    private CustomKeyboard mCustomKeyboard;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initWindow sets the content view, so it has to precede the findViewById calls in
        // initView.
        initWindow();
        initOperateParams();
        initView();
        initListener();
    }


    /**
     * activity窗体方法初始化
     */
    private void initWindow()
    {
        Window window = getWindow();

        // Same sheet setup as PinAuthActivity: outside touches pass through to windows behind and
        // still arrive here as ACTION_OUTSIDE, which cancels the setup.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        window.setContentView(R.layout.activity_pin_setting);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialog_open_animation);
        window.setGravity(Gravity.BOTTOM);
    }


    /**
     * 初始化操作参数
     */
    private void initOperateParams()
    {
        // 请求的参数信息
        Intent intent = getIntent();
        mIFAABaseInfo = new IfaaBaseInfo(PinSettingActivity.this);

        mIFAABaseInfo.setAuthType(IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_PIN);
        mIFAABaseInfo.setUserID(intent.getStringExtra(PinConstants.PIN_KEY_USER_ID));
        mIFAABaseInfo.setTransactionType(intent.getStringExtra(PinConstants.PIN_KEY_TRANSACTION_TYPE));
    }


    /**
     * activity窗体控件初始化
     */
    private void initView()
    {
        mWrongPwdPrompt = findViewById(R.id.wrong_password_prompt);

        mProvidedPwdEditText = findViewById(R.id.provided_password);
        mEnrolledPwdEditText = findViewById(R.id.enrolled_password);

        // 1.初始化自定义键盘
        mCustomKeyboard = new CustomKeyboard(PinSettingActivity.this);

        // 2.注册密码输入框
        if (null != mProvidedPwdEditText)
        {
            mCustomKeyboard.registerEditText(mProvidedPwdEditText);
        }

        if (null != mEnrolledPwdEditText)
        {
            mCustomKeyboard.registerEditText(mEnrolledPwdEditText);
        }
    }


    /**
     * 事件监听器初始化
     */
    private void initListener()
    {
        // 首次密码输入框监听逻辑
        mProvidedPwdEditText.OnTextInputListener(new PasswordEditText.OnTextInputListener()
        {
            boolean isNeedClearPrompt = false;


            @Override
            public void onInputFinish(String password)
            {
                // Hands input over to the confirmation field and keeps this entry for the
                // comparison made in the confirmation listener.
                mEnrolledPwdEditText.requestFocus();
                promptPassword = password;
            }


            @Override
            public void onTextChanged(String inputContent)
            {
                if (StringUtils.isNotEmpty(inputContent) && isNeedClearPrompt)
                {
                    mWrongPwdPrompt.setText("");
                    isNeedClearPrompt = false;
                }
            }
        });

        // 密码确认输入框的监听逻辑
        mEnrolledPwdEditText.OnTextInputListener(new PasswordEditText.OnTextInputListener()
        {
            // Flag for the confirmation field only; set on a mismatch so the next character typed
            // there clears the mismatch prompt.
            boolean isNeedClearPrompt = false;


            @Override
            public void onInputFinish(String password)
            {
                // Example: entering 123456 then 123457 takes the else branch, empties only the
                // confirmation field and keeps promptPassword, so the user retypes just the
                // confirmation; mismatches have no attempt limit here.
                if (StringUtils.equals(promptPassword, password))
                {
                    // Unlock and the registration callback run only after the PIN was stored
                    // successfully.
                    if (savePassword(password))
                    {
                        PasswordManager.unlock(PinSettingActivity.this, mIFAABaseInfo.getAuthType().getValue(), mIFAABaseInfo.getTransactionType(), mIFAABaseInfo.getUserID());
                        doRegister();
                    }
                    else
                    {
                        // A save failure ends the flow with code 101 and the enroll-failed
                        // message; the sheet offers no second attempt.
                        doRegisterError(101, getResources().getString(R.string.pin_enroll_failed_prompt));
                    }
                }
                else
                {
                    isNeedClearPrompt = true;
                    mWrongPwdPrompt.setText(R.string.pin_enroll_incompatible_prompt);
                    resetPasswordView(mEnrolledPwdEditText);
                }
            }


            @Override
            public void onTextChanged(String inputContent)
            {
                // Empty content never clears the prompt, so the delayed reset leaves it shown
                // until a character is typed.
                if (StringUtils.isNotEmpty(inputContent) && isNeedClearPrompt)
                {
                    mWrongPwdPrompt.setText("");
                    isNeedClearPrompt = false;
                }
            }
        });
    }


    /**
     * 保存密码
     */
    private boolean savePassword(String password)
    {
        EtasRegister register = new EtasRegister(mIFAABaseInfo);

        // Converts with the platform default charset, the same as PinAuthActivity.verifyPassword,
        // so both encode a PIN identically.
        return register.setPassword(password.getBytes(), true);
    }


    private void resetPasswordView(final PasswordEditText pwdEditText)
    {
        // Posted to the main-thread looper and run 400 ms later, so the mismatched confirmation
        // stays visible briefly before it is emptied.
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
     * 关闭当前窗口点击事件
     */
    public void windowBack(View target)
    {
        onBackPressed();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Consumes the outside tap and reports it as a cancel, the same as the back key.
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


    private void doRegister()
    {
        // finish only schedules the close, so the registration callback still runs on the new
        // thread after it.
        finish();

        new Thread()
        {
            @Override
            public void run()
            {
                AuthManager.getInstance().doRegister();
            }
        }.start();
    }


    private void doRegisterError(final int errorCode, final String errorMessage)
    {
        // Used for save failure and cancel alike; only the code and message differ.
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
