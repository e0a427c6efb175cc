/*
 * Builds a square grid of indicator circles once, on the first measure pass, and lets callers mark
 * chosen positions in the prompt color or reset every circle to default. Size and colors come from
 * styled attributes read in the constructor. The first onMeasure creates and adds the children.
 * setIndicator and setDefaultIndicator work on that child array, so they depend on at least one
 * measure having happened.
 */
package com.valmeza.etas.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.valmeza.etas.R;
import com.valmeza.etas.utils.MyLog;

import java.util.List;

public class GestureIndicatorGroup extends RelativeLayout {

    private GestureIndicatorView[] mIndicatorViews;

    private int mGridSize = 3;
    private float mCircleRadius = 5;

    private int mDefaultColor;
    private int mPromptColor;

    public GestureIndicatorGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttribute(context, attrs);
    }

    private void initAttribute(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GestureIndicatorGroup);
        // When an attribute is absent, the field's current value is kept: grid 3, radius 5, and 0
        // for both colors.
        mGridSize = typedArray.getInt(R.styleable.GestureIndicatorGroup_gesture_indicator_grid_size, mGridSize);
        mCircleRadius = typedArray.getDimension(R.styleable.GestureIndicatorGroup_gesture_indicator_circle_radius, mCircleRadius);
        mDefaultColor = typedArray.getColor(R.styleable.GestureIndicatorGroup_gesture_indicator_default_color, mDefaultColor);
        mPromptColor = typedArray.getColor(R.styleable.GestureIndicatorGroup_gesture_indicator_prompt_color, mPromptColor);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The null check in initLockView makes later measure passes add nothing, so children are
        // built exactly once.
        initLockView(measureWidth, measureHeight);
    }

    private void initLockView(float measureWidth, float measureHeight) {
        if (mIndicatorViews == null) {
            mIndicatorViews = new GestureIndicatorView[mGridSize * mGridSize];

            int width, margin, childWidth;
            // Example: radius 5 gives margin 7 (7.5 truncated), width 12 and childWidth 24, so
            // each cell spans 24 plus 7 on every side.
            margin = (int) (mCircleRadius * 1.5);
            width = (int) (mCircleRadius + margin);
            childWidth = 2 * width;

            for (int i = 0; i < mIndicatorViews.length; i++) {
                mIndicatorViews[i] = new GestureIndicatorView(getContext());
                // Ids start at 1, so they match the 1-based positions that setIndicator expects,
                // and the layout rules below refer to them.
                mIndicatorViews[i].setId(i + 1);
                mIndicatorViews[i].setDefaultColor(mDefaultColor);
                mIndicatorViews[i].setLinkageColor(mPromptColor);

                LayoutParams childParam = new LayoutParams(childWidth, childWidth);
                // With grid 3, i=4 sits right of index 3 and below index 1, giving row 1, column
                // 1.
                if (i % mGridSize != 0) {
                    childParam.addRule(RelativeLayout.RIGHT_OF, mIndicatorViews[i - 1].getId());
                }
                if (i > mGridSize - 1){
                    childParam.addRule(RelativeLayout.BELOW, mIndicatorViews[i - mGridSize].getId());
                }
                childParam.setMargins(margin, margin, margin, margin);
                addView(mIndicatorViews[i], childParam);

            }

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /*************************************绘制指示器*********************************/

    /**
     * 指定位置绘制提示模式
     */
    public void setIndicator(List<Integer> indexArr) {
        try {
            for (int i = 0; i < indexArr.size(); i++) {
                // Positions are 1-based, so an index equal to the length is valid. A larger index
                // is logged and skipped. Zero or a negative index throws, and the catch below ends
                // the whole loop.
                if (indexArr.get(i) > mIndicatorViews.length) {
                    MyLog.error("LinkageGroup autoLinkage error: index is " + i + ", maxNumber is " + mIndicatorViews.length);
                    continue;
                }

                mIndicatorViews[indexArr.get(i) - 1].setDisplayMode(GestureIndicatorView.DisplayMode.PROMPT);
            }
        } catch (Exception e){
            MyLog.debug("LinkageGroup autoLinkage error: " + e.getMessage());
        }
    }

    /**
     * 设置所有指示器默认模式
     */
    public void setDefaultIndicator(){
        for(GestureIndicatorView view : mIndicatorViews) {
            view.setDisplayMode(GestureIndicatorView.DisplayMode.DEFAULT);
        }
    }
}
