/*
 * Draws one filled circle whose colour follows the display mode. setDisplayMode redraws at once,
 * while the colour setters take effect only on the next draw.
 */
package com.valmeza.etas.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * One point of GestureIndicatorGroup: a dot in the default colour, or in the prompt colour where
 * the enrolled pattern passes.
 */
public class GestureIndicatorView extends View {

    public enum DisplayMode {
        DEFAULT,
        PROMPT
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int defaultColor;
    private int linkageColor;
    private DisplayMode displayMode = DisplayMode.DEFAULT;

    public GestureIndicatorView(Context context) {
        super(context);
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    public void setLinkageColor(int linkageColor) {
        this.linkageColor = linkageColor;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(displayMode == DisplayMode.PROMPT ? linkageColor : defaultColor);
        // The radius is half the shorter side, so the circle touches the view's nearer edges. Both
        // colours start at 0, which is fully transparent, so nothing shows until they are set.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
