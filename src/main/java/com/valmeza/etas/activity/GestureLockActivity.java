/*
 * Runs a gesture-pattern screen in one of two modes chosen by an intent extra: enrolment, where a
 * pattern of at least four points must be drawn twice identically before it is saved, or
 * verification, where each failure uses up one of retryNum attempts. Every completed drawing goes
 * from the GestureLockViewGroup listener to updateStatus, which takes prompt text, color and
 * animation from a LockStatus and then acts. Final outcomes unlock or lock through
 * PasswordManager, finish the activity and report to AuthManager on a new thread.
 */
package com.valmeza.etas.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmeza.etas.IfaaBaseInfo;
import com.valmeza.etas.IfaaCommon;
import com.valmeza.etas.R;
import com.valmeza.etas.biz.EtasAuthentication;
import com.valmeza.etas.biz.EtasRegister;
import com.valmeza.etas.constants.IfaaConstants;
import com.valmeza.etas.manager.PasswordManager;
import com.valmeza.etas.views.GestureIndicatorGroup;
import com.valmeza.etas.views.GestureLockViewGroup;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthManager;

import java.util.ArrayList;
import java.util.List;

public class GestureLockActivity extends BaseActivity {

    // 延迟时间
    private long DELAYTIME = 600L;

    private GestureIndicatorGroup lockPatternIndicator;
    private TextView mLockPromptText;
    // 重新绘制按钮

    private TextView mRepaintpromptText;
    // 手势锁控件
    private GestureLockViewGroup mGestureLockView;

    /**
     * Null until a valid first drawing in enrolment; the second drawing is then compared against
     * this copy.
     */
    private List<Integer> mChoosePattern = null; //用户第一次输入的图案
    /**
     * Intent extra IFAA_KEY_MAX_AUTH_NUM overrides the default; a recreated screen keeps what is
     * left.
     */
    private int retryNum = 5;   //最大重试次数

    private boolean isShowRegisterView;

    /**
     * Carries auth type, user ID and transaction type for PasswordManager, EtasAuthentication and
     * EtasRegister, so it must be built before any pattern is handled.
     */
    private IfaaBaseInfo ifaaBaseInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_lock);
        // Intent values are read before the saved state, so a count left over from a recreated
        // screen replaces the intent's maximum.
        initOperateParams();
        if (savedInstanceState != null) {
            retryNum = savedInstanceState.getInt("retryNum", retryNum);
        }
        initView();
        initListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("retryNum", retryNum);
    }

    private void initOperateParams(){
        Intent intent = getIntent();
        isShowRegisterView = intent.getBooleanExtra(IfaaConstants.IFAA_KEY_IS_REGISTER_VIEW, false);
        retryNum = intent.getIntExtra(IfaaConstants.IFAA_KEY_MAX_AUTH_NUM, retryNum);

        ifaaBaseInfo = new IfaaBaseInfo(this);
        // The gesture type and the intent's user and transaction IDs are the values later passed
        // to PasswordManager lock and unlock.
        ifaaBaseInfo.setAuthType(IfaaBaseInfo.IFAAAuthTypeEnum.AUTHTYPE_GESTURE);
        ifaaBaseInfo.setUserID(intent.getStringExtra(IfaaConstants.IFAA_KEY_USER_ID));
        ifaaBaseInfo.setTransactionType(intent.getStringExtra(IfaaConstants.IFAA_KEY_TRANSACTION_TYPE));
    }

    private void initView() {
        initStatusBar();//设置透明顶部沉浸式
        mLockPromptText = findViewById(R.id.tv_prompt_lock_on);
        mRepaintpromptText = findViewById(R.id.tv_prompt_repaint);
        mGestureLockView = findViewById(R.id.gesture_lock_view_group_lock_on);
        lockPatternIndicator = findViewById(R.id.linkage_group);
        mLockPromptText.setTextColor(getResources().getColor(LockStatus.ENROLL_DEFAULT.colorId));
        mLockPromptText.setText(LockStatus.ENROLL_DEFAULT.strId);
        TextView titleView = findViewById(R.id.titleView);
        if (isShowRegisterView) {
            // 设置手势密码
            lockPatternIndicator.setVisibility(View.VISIBLE);
            titleView.setText(R.string.gesture_enroll_title);
        } else {
            // 认证
            lockPatternIndicator.setVisibility(View.GONE);
            // Only verification shows the drawn path; enrolment shows the indicator group with the
            // first pattern instead.
            mGestureLockView.setShowPath(true); //认证时显示手势密码路径
            ImageView headIcon = findViewById(R.id.head_icon);
            headIcon.setVisibility(View.VISIBLE);
            titleView.setText(R.string.gesture_verify_title);
        }
    }

    private void initListener(){

        mRepaintpromptText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Repainting discards the first drawing so enrolment starts over.
                mRepaintpromptText.setVisibility(View.INVISIBLE);
                resetLockPattern();
            }
        });

        mGestureLockView.setOnPatternListener(patternListener);
    }


    /**
     * 滑动手势监听
     */
    private GestureLockViewGroup.OnPatternListener patternListener = new GestureLockViewGroup.OnPatternListener( ) {
        @Override
        public void onPatternStart() {
            // Cancels a pending delayed reset so it cannot clear the pattern the user has just
            // started drawing.
            mGestureLockView.removePatternRunnable();
        }

        @Override
        public void onPatternComplete(List<Integer> list) {
            if(isShowRegisterView){
                // In enrolment a first drawing under four points is rejected and nothing is
                // stored; a longer one is copied and becomes the pattern to confirm.
                if (mChoosePattern == null) {
                    // 首次输入图案，图案长度不少于4个点
                    if(list.size() < 4){
                        updateStatus(LockStatus.ENROLL_LESS_ERROR,list);
                    }else{
                        mChoosePattern = new ArrayList<Integer>(list);
                        updateStatus(LockStatus.ENROLL_SUCCESS,list);
                    }
                } else {
                    // List.equals needs the same points in the same order, so [1,2,3,4] and
                    // [4,3,2,1] do not match.
                    if (mChoosePattern.equals(list)) {
                        updateStatus(LockStatus.ENROLL_CONFIRM_SUCCESS,list);
                    } else {
                        updateStatus(LockStatus.ENROLL_CONFIRM_ERROR,list);
                    }
                }
            }else{
                //auth
                if(verifyChosenPattern(list)){
                    updateStatus(LockStatus.VERIFY_SUCCESS,list);
                }else{
                    // Starting from 5, four failures show the retry prompt with 4, 3, 2 and 1
                    // left; the fifth brings the count to 0 and locks.
                    retryNum --;
                    if(retryNum < 1){
                        updateStatus(LockStatus.PASSWORD_HANDLE_LOCK_PROMPT,list);
                    }else{
                        updateStatus(LockStatus.VERIFY_RETRY_PROMPT,list);
                    }
                }
            }

        }

    };


    /**
     * 更新状态
     *
     * @param status
     * @param pattern
     */
    private void updateStatus(LockStatus status, List<Integer> pattern) {
        // Text and color come from the status first; statuses marked as wrong prompts also shake
        // the text.
        mLockPromptText.setTextColor(getResources().getColor(status.colorId));
        mLockPromptText.setText(status.strId);
        if(status.isWrongPrompt){
            autoWrongPromptAnimation(mLockPromptText);
        }
        switch (status) {
            case ENROLL_DEFAULT:    //设置手势密码
                // The view returns to its default look after DELAYTIME, 600 ms, unless a new
                // drawing starts first.
                mGestureLockView.postPatternRunnable(GestureLockViewGroup.DisplayMode.DEFAULT, DELAYTIME);// 延迟后自动恢复原始状态
                break;
            case ENROLL_SUCCESS:   //完成第一次输入，请确认手势
                // Only once a first pattern is stored does the indicator show it and the repaint
                // option appear.
                if (mChoosePattern != null) {
                    lockPatternIndicator.setIndicator(pattern);
                    mRepaintpromptText.setVisibility(View.VISIBLE);
                }
                mGestureLockView.postPatternRunnable(GestureLockViewGroup.DisplayMode.DEFAULT, DELAYTIME);
                break;
            case ENROLL_LESS_ERROR:   //让用户手势密码长度不少于4个点
                mGestureLockView.setPattern(GestureLockViewGroup.DisplayMode.ERROR);    //显示密码轨迹为错误返回，然后置为默认的
                mGestureLockView.postPatternRunnable(GestureLockViewGroup.DisplayMode.DEFAULT, DELAYTIME);
                break;
            case ENROLL_CONFIRM_ERROR:   //与上次绘制不一致，请重新绘制
                mGestureLockView.setPattern(GestureLockViewGroup.DisplayMode.ERROR);
                mGestureLockView.postPatternRunnable(GestureLockViewGroup.DisplayMode.DEFAULT, DELAYTIME);
                break;
            case ENROLL_CONFIRM_SUCCESS:   //确认密码成功，保存密码
                mGestureLockView.postPatternRunnable(GestureLockViewGroup.DisplayMode.DEFAULT, DELAYTIME);
                // Saving must succeed before registration is reported and the password unlocked; a
                // failed save reports CLIENT_ERROR with the enrolment-failed text.
                if(saveChosenPattern(pattern)){
                    doRegister();
                    PasswordManager.unlock(this, ifaaBaseInfo.getAuthType().getValue(),ifaaBaseInfo.getTransactionType(),ifaaBaseInfo.getUserID());
                }else{
                    doRegisterError(IfaaCommon.IFAAErrorCodeEnum.CLIENT_ERROR.getValue(),getResources().getString(LockStatus.ENROLL_FAILED.strId));   //注册保存失败
                }
                break;
            case VERIFY_SUCCESS:   //校验成功并返回
                // Unlock runs before the success report, and doAuthenticate finishes the screen.
                PasswordManager.unlock(this, ifaaBaseInfo.getAuthType().getValue(),ifaaBaseInfo.getTransactionType(),ifaaBaseInfo.getUserID());
                doAuthenticate(); //认证校验成功
                break;
            case PASSWORD_HANDLE_LOCK_PROMPT:   //超过最大验证次数
                mGestureLockView.setPattern(GestureLockViewGroup.DisplayMode.ERROR);
                // Reached when retries run out: the password is locked and a system-block error is
                // reported, which also closes the screen.
                PasswordManager.lock(this, ifaaBaseInfo.getAuthType().getValue(),ifaaBaseInfo.getTransactionType(),ifaaBaseInfo.getUserID());  //超过最大次数，锁定
                doRegisterError(IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_SYSTEM_BLOCK.getValue(),getResources().getString(LockStatus.PASSWORD_HANDLE_LOCK_PROMPT.strId));
                break;
            case VERIFY_RETRY_PROMPT:
                mGestureLockView.setPattern(GestureLockViewGroup.DisplayMode.ERROR);
                mGestureLockView.postPatternRunnable(GestureLockViewGroup.DisplayMode.DEFAULT, DELAYTIME);
                mLockPromptText.setTextColor(getResources().getColor(status.colorId));
                // Replaces the generic prompt with the retry string formatted with the attempts
                // left, such as 3 after two failures from 5.
                mLockPromptText.setText(String.format(getResources().getString(status.strId),retryNum));
                autoWrongPromptAnimation(mLockPromptText);
            default:
                break;
        }
    }

    /**
     * Each status bundles a prompt string, whether it counts as an error that shakes the text, and
     * the text color.
     */
    private static enum LockStatus {

        ENROLL_DEFAULT(R.string.gesture_enroll_normal_prompt, false, R.color.gesture_normal_prompt_text_color),
        ENROLL_SUCCESS(R.string.gesture_enroll_confirm_lock_prompt, false, R.color.gesture_normal_prompt_text_color),
        ENROLL_LESS_ERROR(R.string.gesture_enroll_lock_failed_prompt, true, R.color.gesture_wrong_prompt_text_color),
        ENROLL_CONFIRM_ERROR(R.string.gesture_enroll_incompatible_lock_prompt, true, R.color.gesture_wrong_prompt_text_color),
        ENROLL_CONFIRM_SUCCESS(R.string.gesture_enroll_success_prompt, false, R.color.gesture_normal_prompt_text_color),
        ENROLL_FAILED(R.string.gesture_enroll_failed_prompt,true,R.color.gesture_wrong_prompt_text_color),
        VERIFY_SUCCESS(R.string.gesture_verify_success_prompt, false, R.color.gesture_normal_prompt_text_color),
        VERIFY_FAILED(R.string.gesture_verify_failed_prompt, true, R.color.gesture_wrong_prompt_text_color),
        VERIFY_RETRY_PROMPT(R.string.gesture_verify_retry_prompt,true,R.color.gesture_wrong_prompt_text_color),
        PASSWORD_HANDLE_LOCK_PROMPT(R.string.gesture_handle_lock_prompt, true, R.color.gesture_wrong_prompt_text_color);


        private LockStatus(int strId, boolean isWrongPrompt, int colorId) {
            this.strId = strId;
            this.isWrongPrompt = isWrongPrompt;
            this.colorId = colorId;
        }

        private int strId;

        private boolean isWrongPrompt;

        private int colorId;
    }


    private boolean verifyChosenPattern(List<Integer> list){
        return new EtasAuthentication(ifaaBaseInfo).verifyPassword(calPassword(list));
    }


    private boolean saveChosenPattern(List<Integer> pattern) {
        return new EtasRegister(ifaaBaseInfo).setPassword(calPassword(pattern),true);
    }

    private byte[] calPassword(List<Integer> pattern){
        // One byte per point, in drawing order: points 0, 4, 8, 5 give the bytes {0, 4, 8, 5};
        // saving and verifying both use this conversion.
        byte[] password = new byte[pattern.size()];
        for(int i=0;i<pattern.size();i++){
            password[i] = pattern.get(i).byteValue();
        }
        return password;
    }

    /**
     * 重置手势
     */
    void resetLockPattern() {
        // The prompt is reset only in enrolment; in both modes the stored first drawing, the drawn
        // path and the indicator are cleared.
        if(isShowRegisterView){
            mRepaintpromptText.setVisibility(View.INVISIBLE);
            mLockPromptText.setTextColor(getResources().getColor(LockStatus.ENROLL_DEFAULT.colorId));
            mLockPromptText.setText(LockStatus.ENROLL_DEFAULT.strId);
        }
        mChoosePattern = null;
        mGestureLockView.setPattern(GestureLockViewGroup.DisplayMode.DEFAULT);
        lockPatternIndicator.setDefaultIndicator();
    }


    public void windowBack(View view){
        // A view click handler that takes the same path as the back key.
        this.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour is replaced; going back reports a cancellation, and
        // doRegisterError finishes the screen.
        doRegisterError(IfaaCommon.IFAAErrorCodeEnum.STATUS_RESULT_CANCELED.getValue(),"Operation cancel.");
    }

    /**
     * 验证密码错误提示动画
     */
    private void autoWrongPromptAnimation(View view) {
        Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.wrong_prompt_animation);
        view.startAnimation(shakeAnim);
    }

    private void doRegister(){
        // The screen finishes first, then the AuthManager call runs on a new thread rather than
        // the main thread.
        finish();
        new Thread(){
            @Override
            public void run() {
                AuthManager.getInstance().doRegister();
            }
        }.start();

    }

    private void doAuthenticate(){
        finish();
        new Thread(){
            @Override
            public void run() {
                AuthManager.getInstance().doAuthenticate();
            }
        }.start();

    }

    private void doRegisterError(final int code, final String message){
        // Used for every failure and cancellation, not only registration; the code and message go
        // to AuthManager.doError.
        finish();
        new Thread(){
            @Override
            public void run() {
                AuthManager.getInstance().doError(code,message);
            }
        }.start();

    }


}
