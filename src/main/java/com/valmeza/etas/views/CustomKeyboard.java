/*
 * Drives an in-app numeric keypad that replaces the system soft keyboard for registered EditText
 * fields. The constructor loads a Keyboard layout and wires it into a CustomKeyboardView found in
 * the host Activity. registerEditText then stops the system keyboard for a field and resets the
 * keypad, optionally shuffling the digits, each time that field gains focus. The shared listener
 * applies key presses to whichever EditText holds focus in the Activity window, so one instance
 * can serve several fields.
 */
package com.valmeza.etas.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.valmeza.etas.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class CustomKeyboard {

    protected static final String TAG = "customKeyboard";

    /**
     * Code for blank filler keys: presses on them are ignored, and CustomKeyboardView paints them
     * with its own background.
     */
    public static final int KEY_EMPTY = -10;
    private Context mContext;
    private Keyboard keyboardNumber; // 数字键盘
    private CustomKeyboardView keyboardView;
    private int layoutResId;
    private int viewId;
    private Drawable delDrawable;


    /**
     * 通用构造方法,根据keyboardLayoutId、 viewId 获取键盘和view，这种适用于有多种键盘的样式
     */
    public CustomKeyboard(Context mContext, int layoutResId, int viewId,Drawable delDrawable) {
        super();
        this.mContext = mContext;
        this.layoutResId = layoutResId;
        this.viewId = viewId;
        this.delDrawable = delDrawable;

        // Both the view lookup and the focus query need an Activity. With any other context only
        // an error is logged, and keyboardNumber and keyboardView stay null.
        if (mContext instanceof Activity) {
            initKeyboard();
        } else {
            Log.e(TAG, "context must be activity");
        }
    }


    public CustomKeyboard(Context mContext) {
        // Uses the default numeric layout and keyboard view id with no delete drawable, so the
        // delete key shows only whatever icon the layout itself gives it.
        this(mContext,R.xml.keyboard_num,R.id.keyboardView,null);
    }

    /**
     * 初始化键盘
     */
    private void initKeyboard() {
        keyboardNumber = new Keyboard(mContext, layoutResId);
        keyboardView = ((Activity) mContext).findViewById(viewId);
        keyboardView.setKeyboard(keyboardNumber);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setDelDrawable(delDrawable);
        keyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
        // Consuming ACTION_MOVE keeps finger drags from reaching KeyboardView. Every other event
        // returns false and is handled normally.
        keyboardView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 供外部调用,这边指定randomKeyNum = false
     * @param editText
     */
    public void registerEditText(EditText editText) {
        registerEditText(editText, false);
    }
    /**
     * 供外部调用指定是否需要乱序，
     * @param editText
     * @param randomKeyNum 若该字段为false，则显示正常数字键盘，（无特殊处理），改为true，则数字键盘乱序;
     */
    public void registerEditText(EditText editText, final boolean randomKeyNum) {
        // 隐藏系统键盘
        hideSystemSoftKeyboard(editText);
        // 注册EditText获取焦点事件
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Each registration captures its own randomKeyNum, so fields sharing one keypad
                // can use shuffled or ordered digits independently.
                if (hasFocus) {
                    // 每次获取焦点都重置数字键盘
                    resetKeyNumber(randomKeyNum);
                }
            }
        });
        // 禁用长按
        editText.setLongClickable(false);
        // 触摸事件交给EditText自身处理并消费
        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The event goes straight to the EditText so that cursor placement and focus still
                // work. Returning true marks the touch as consumed, so dispatch does not call
                // onTouchEvent a second time.
                EditText edittext = (EditText) v;
                edittext.onTouchEvent(event);
                return true;
            }
        });
    }


    /**
     * 隐藏系统键盘
     * @param editText
     */
    private void hideSystemSoftKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null == imm) return;
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        // Stops the field from opening the system keyboard on focus by calling a setter through
        // reflection, with the setter's name chosen by API level. Below API 14, or when the method
        // is missing, the input type is set to TYPE_NULL instead; other reflection failures are
        // only printed.
        int currentVersion = Build.VERSION.SDK_INT;
        String methodName = null;
        if (currentVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            methodName = "setShowSoftInputOnFocus";
        } else if (currentVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            methodName = "setSoftInputShownOnFocus";
        }
        if (methodName == null) {
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            Method setShowSoftInputOnFocus;
            try {
                setShowSoftInputOnFocus = EditText.class.getMethod(methodName, boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(editText, false);
            } catch (NoSuchMethodException e) {

                editText.setInputType(InputType.TYPE_NULL);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 重置数字键盘，按需打乱;
     */
    private void resetKeyNumber(boolean randomKeyNum) {
        // The shuffle edits the keys of the current keyboardNumber in place, so each shuffle
        // starts from the previous shuffled order.
        if (randomKeyNum){
            randomKeyboardNumber();
            //设置键盘样式
            keyboardView.requestLayout();
        }else {
            /*
             因为keyboardNumber是一共用对象，所以会被上一个调用者修改，此处需要重新赋值
             * */
            keyboardNumber = new Keyboard(mContext,layoutResId);
            keyboardView.setKeyboard(keyboardNumber);
            //设置键盘样式
            keyboardView.requestLayout();
        }
    }

    /**
     * True for any label that appears within the digit string, which covers each single digit "0"
     * to "9".
     */
    private boolean isNumber(String str) {
        String wordstr = "0123456789";
        return wordstr.contains(str);
    }

    /**
     * 控制键盘按键功能  1. 0 - 9 正常输入 2. 退格键 - 删除前一字符 3. 空键 - 不处理
     */
    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void onPress(int primaryCode) {}

        @Override
        public void onRelease(int primaryCode) {}

        // 具体输入的点击事件
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {

            // 获取当前焦点编辑框
            View focusCurrent = ((Activity) mContext).getWindow().getCurrentFocus();
            // Key presses go to the window's focused view and are dropped when nothing has focus
            // or the focused view is not an EditText.
            if (null == focusCurrent || !(focusCurrent instanceof EditText ) )return;

            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            // Edits happen at the selection start. If a range is selected, that selection is not
            // removed.
            int start = edittext.getSelectionStart();
            if (Keyboard.KEYCODE_DELETE == primaryCode) { // 退格键
                // Backspace removes the one character before the cursor; at position 0 it does
                // nothing.
                if (editable != null && start > 0) {
                    editable.delete(start - 1, start);
                }
            } else if (KEY_EMPTY == primaryCode) { // 空位不处理

            } else { // 点击键盘数字，直接追加
                // The code is treated as a character code, so the digit codes 48 to 57 set by the
                // shuffle insert "0" to "9".
                editable.insert(start, Character.toString((char) primaryCode));
            }
        }

        @Override
        public void onText(CharSequence text) {}

        @Override
        public void swipeLeft() {}

        @Override
        public void swipeRight() {}

        @Override
        public void swipeDown() {}

        @Override
        public void swipeUp() {}
    };

    /***************** 安全键盘键值的映射表 ************************/
    class KeyModel {

        /**
         * Code and label travel together, so each shuffled key gets a character code that matches
         * its visible digit.
         */
        private Integer code;
        private String label;

        public KeyModel(Integer code, String label) {
            this.code = code;
            this.label = label;
        }

        public Integer getCode() {
            return code;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    /**
     * 打乱数字键盘, 安全键盘0-9键值随机播放功能
     */
    private void randomKeyboardNumber() {

        List<Keyboard.Key> keylist = keyboardNumber.getKeys();

        // 查找出0-9的数字键
        List<Keyboard.Key> numlist = new ArrayList<Keyboard.Key>();
        for (int i = 0; i < keylist.size(); i++) {
            // Collects the digit keys in layout order. Keys with no label or with a non-digit
            // label are skipped.
            if (!TextUtils.isEmpty(keylist.get(i).label) && isNumber(keylist.get(i).label.toString())) {
                numlist.add(keylist.get(i));
            }
        }

        int count = numlist.size();

        // 生成一个随机的键值排列
        List<KeyModel> mappingList = new ArrayList<KeyModel>();
        LinkedList<KeyModel> codeList = new LinkedList<KeyModel>();
        for (int i = 0; i < count; i++) {
            // Builds one candidate per digit key with code 48 + i and label i. With ten digit keys
            // that gives codes 48 to 57 for "0" to "9".
            codeList.add(new KeyModel(i + 48, "" + i));// 48 - 0的键值
        }
        Random random = new SecureRandom();

        // Draws without replacement: each pass picks a random index below the number of candidates
        // left and removes that candidate, so each one is used exactly once. With 10 keys, the
        // first draw is from 10 and the last from 1.
        for (int i = 0,length = count; i < count; i++, length--){
            int num = random.nextInt(length); // 随机数的上限逐步缩小
            mappingList.add(new KeyModel(codeList.get(num).getCode(), codeList.get(num).getLabel()));
            codeList.remove(num);
        }
        //重置键盘按键值
        for (int j = 0; j < numlist.size(); j++){
            // Gives the digit keys the shuffled labels and codes in layout order. Only codes[0]
            // changes, and setting the keyboard again afterwards makes the view show the new
            // labels.
            numlist.get(j).label = mappingList.get(j).getLabel(); // 设置label
            numlist.get(j).codes[0] = mappingList.get(j).getCode();// 设置ASCII码值
        }
        // 随机键值更新完成后将Keyboard重新设置
        keyboardView.setKeyboard(keyboardNumber);
    }

}
