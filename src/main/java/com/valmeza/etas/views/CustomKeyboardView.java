/*
 * Extends KeyboardView to repaint the blank and delete keys after the normal drawing pass. onDraw
 * lets the base class draw every key, then paints over each key whose code is KEY_EMPTY or
 * KEYCODE_DELETE using its own background resource, label and optional icon. The delete icon comes
 * from setDelDrawable, which CustomKeyboard calls with the drawable passed to its constructor.
 */
package com.valmeza.etas.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.valmeza.etas.R;

public class CustomKeyboardView extends KeyboardView {

    private static final int ICON_SCALE = 2;
    private Drawable delDrawable;
    private Context mContext;


    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    public CustomKeyboardView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        initResources(context);
    }

    private void initResources(Context context) {
        mContext = context;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Any exception while painting the special keys is printed, and the frame keeps what the
        // base class already drew.
        try {
            for (Keyboard.Key key : getKeyboard().getKeys()) {
                if (key.codes[0] == CustomKeyboard.KEY_EMPTY || key.codes[0] == Keyboard.KEYCODE_DELETE) {
                    //特殊键处理
                    drawSpecialKey(canvas,key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制特殊的按键
     * @param canvas
     * @param key
     */
    private void drawSpecialKey(Canvas canvas,Keyboard.Key key){
        if (key.codes[0] == CustomKeyboard.KEY_EMPTY) {
            //绘制空位
            drawBackground(key,canvas,R.color.keyboard_empty_key_normal_color);
            drawTextAndIcon(canvas,key,null);
        } else if (key.codes[0] == Keyboard.KEYCODE_DELETE){
            //绘制删除键
            drawBackground(key,canvas,R.drawable.keyboard_del_btn);
            drawTextAndIcon(canvas,key,delDrawable);
        }

    }

    /**
     * 绘制背景色
     * @param key
     * @param canvas
     * @param drawableRes
     */
    private void drawBackground(Keyboard.Key key, Canvas canvas,int drawableRes) {
        Drawable drawable = mContext.getResources().getDrawable(drawableRes);
        int[] state = key.getCurrentDrawableState();
        // Both callers pass nonzero codes, so the key's current drawable state is always applied
        // to the background here.
        if (key.codes[0] != 0) {
            drawable.setState(state);
        }
        drawable.setBounds(key.x, key.y,
                key.x + key.width, key.y + key.height);
        drawable.draw(canvas);
    }

    /**
     * 绘制键盘文字/图标
     * @param canvas
     * @param key
     */
    private void drawTextAndIcon(Canvas canvas, Keyboard.Key key, Drawable curIcon) {
        try {
            Rect bounds = new Rect();
            Paint textPaint = new Paint();
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
            Typeface textTypeFace = Typeface.DEFAULT;
            textPaint.setTypeface(textTypeFace);
            if (key.label != null) {
                textPaint.getTextBounds(key.label.toString(), 0,
                        key.label.toString().length(), bounds);
                // CENTER alignment centers the text horizontally, and lowering the baseline by
                // half the text height places the glyphs around the key's middle.
                canvas.drawText(key.label.toString(), key.x + key.width / 2, key.y
                        + key.height / 2 + bounds.height() / 2, textPaint);
            }
            if (curIcon != null){
                // Assigning the icon to key.icon keeps the delete drawable on the key for later
                // frames.
                key.icon = curIcon;
            }
            if (key.icon != null) {
                int labelHeight = key.icon.getIntrinsicHeight();
                int labelWidth = key.icon.getIntrinsicWidth();
                // Icons no larger than half the key in each dimension are drawn at their intrinsic
                // size; a 60x40 icon on a 200x160 key is one example. Larger icons are scaled to
                // fit the key while keeping their aspect ratio, and then halved.
                if (key.width >= labelWidth * ICON_SCALE &&
                        key.height >= labelHeight * ICON_SCALE) {
                    setIconSize(canvas, key, labelWidth, labelHeight);
                } else { // 按比例缩放
                    int scaleHeight;
                    int width;
                    int height;
                    // Tries fitting the icon to the key width first. For a 100x80 key and a 60x40
                    // icon, scaleHeight = 40 / 0.6 = 66, which fits within 80, so the icon becomes
                    // 50x33. Otherwise the height is set to half the key and the width is scaled
                    // to match.
                    if ((scaleHeight = (int) (labelHeight / (labelWidth * 1.0 / key.width))) <= key.height) {
                        height = scaleHeight / 2;
                        width = key.width / 2;
                    } else { // 按比例缩小
                        // 高放不下
                        height = key.height / 2;
                        width = (int) (labelWidth / (labelHeight * 1.0 / key.height)) / 2;
                    }
                    setIconSize(canvas, key, width, height);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置icon的尺寸
     */
    private void setIconSize(Canvas canvas, Keyboard.Key key, int labelWidth, int labelHeight) {
        // 设置Icon的范围
        Rect mRect = new Rect(key.x + (key.width - labelWidth) / 2, key.y
                + (key.height - labelHeight) / 2, key.x + (key.width + labelWidth) / 2,
                key.y + (key.height + labelHeight) / 2);
        // The bounds center the icon on the key. For a 100x80 key at x, y with a 50x33 icon, the
        // left edge is x + 25 and the top edge is y + 23.
        key.icon.setBounds(mRect);
        key.icon.draw(canvas);
    }



    public void setDelDrawable(Drawable delDrawable) {
        this.delDrawable = delDrawable;
    }
}
