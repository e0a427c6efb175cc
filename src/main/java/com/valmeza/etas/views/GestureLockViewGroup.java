/*
 * Keeps the current pattern as a list of point numbers and redraws everything from that list.
 * Touch events feed addPoint, which skips misses and repeats, and the finished list is handed to
 * the listener as a copy. The caller then shows the result through setPattern or
 * postPatternRunnable, for example ERROR to paint the pattern red and then DEFAULT later to clear
 * it.
 */
package com.valmeza.etas.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern pad, points numbered 1 to 9 row by row. A touch that starts on a point draws a
 * pattern through each point it passes; lifting the finger hands the points in order to the
 * listener.
 */
public class GestureLockViewGroup extends View {

    private static final int GRID = 3;
    private static final int COLOR_DEFAULT = Color.parseColor("#FF9E9E9E");
    private static final int COLOR_SELECTED = Color.parseColor("#FF1565C0");
    private static final int COLOR_ERROR = Color.parseColor("#FFD32F2F");

    public enum DisplayMode {
        DEFAULT,
        ERROR
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternComplete(List<Integer> pattern);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> pattern = new ArrayList<>();
    private DisplayMode displayMode = DisplayMode.DEFAULT;
    private OnPatternListener listener;
    private boolean showPath;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP, so moves and lifts add points only during a
     * gesture that began on this view.
     */
    private boolean drawing;
    /**
     * The pending delayed mode change, kept so it can be removed or replaced.
     */
    private Runnable patternRunnable;

    public GestureLockViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(6);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /** Whether the lines between the chosen points are drawn. */
    public void setShowPath(boolean showPath) {
        this.showPath = showPath;
        invalidate();
    }

    /** Shows the pattern as it is in the mode; DEFAULT also clears it. */
    public void setPattern(DisplayMode mode) {
        displayMode = mode;
        if (mode == DisplayMode.DEFAULT) {
            pattern.clear();
        }
        invalidate();
    }

    /** Sets the mode after the delay, unless a new pattern starts first. */
    public void postPatternRunnable(final DisplayMode mode, long delayMillis) {
        // At most one delayed change is pending; a newer call cancels the older one.
        removePatternRunnable();
        patternRunnable = () -> setPattern(mode);
        postDelayed(patternRunnable, delayMillis);
    }

    public void removePatternRunnable() {
        if (patternRunnable != null) {
            removeCallbacks(patternRunnable);
            patternRunnable = null;
        }
    }

    /** The point (1 to 9) whose circle holds x, y, or 0. */
    private int pointAt(float x, float y) {
        float cellWidth = getWidth() / (float) GRID;
        float cellHeight = getHeight() / (float) GRID;
        // Finds the cell by division, then accepts the touch only inside that cell's circle. For
        // example, on a 300 by 300 view the cells are 100 wide and the radius is 33.3; x 160, y 50
        // is column 1, row 0, 10 from the centre, so it gives point 2.
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (column < 0 || column >= GRID || row < 0 || row >= GRID) {
            return 0;
        }
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        float radius = radius();
        return dx * dx + dy * dy <= radius * radius ? row * GRID + column + 1 : 0;
    }

    private float radius() {
        // A third of one cell on the shorter side, so the hit circles of neighbouring points never
        // overlap.
        return Math.min(getWidth(), getHeight()) / (float) GRID / 3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int point = pointAt(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch clears the previous pattern and the error colour before its first
                // point is added.
                setPattern(DisplayMode.DEFAULT);
                drawing = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                addPoint(point);
                // Returning true on down is what makes Android deliver the following move and up
                // events to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    addPoint(point);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    drawing = false;
                    addPoint(point);
                    // A gesture that never hit a circle leaves the list empty and reports nothing.
                    if (listener != null && !pattern.isEmpty()) {
                        listener.onPatternComplete(new ArrayList<>(pattern));
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void addPoint(int point) {
        // A miss (0) and points already chosen are ignored, so each point appears at most once,
        // and a redraw happens only when the list grows.
        if (point != 0 && !pattern.contains(point)) {
            pattern.add(point);
            invalidate();
        }
    }

    private float centerX(int point) {
        // Points run row by row from 1; for example, point 6 is column 2, row 1, so on a 300-wide
        // view its centre x is 250.
        return ((point - 1) % GRID + 0.5f) * getWidth() / GRID;
    }

    private float centerY(int point) {
        return ((point - 1) / GRID + 0.5f) * getHeight() / GRID;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int active = displayMode == DisplayMode.ERROR ? COLOR_ERROR : COLOR_SELECTED;
        for (int point = 1; point <= GRID * GRID; point++) {
            paint.setColor(pattern.contains(point) ? active : COLOR_DEFAULT);
            canvas.drawCircle(centerX(point), centerY(point), radius() / 2f, paint);
        }
        // Lines are drawn when showPath is on, and always in ERROR mode, so a wrong pattern is
        // shown even with the path hidden; they join the points in the order chosen.
        if (showPath || displayMode == DisplayMode.ERROR) {
            paint.setColor(active);
            for (int i = 1; i < pattern.size(); i++) {
                canvas.drawLine(centerX(pattern.get(i - 1)), centerY(pattern.get(i - 1)), centerX(pattern.get(i)), centerY(pattern.get(i)), paint);
            }
        }
    }
}
