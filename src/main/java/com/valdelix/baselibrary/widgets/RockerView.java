package com.valdelix.baselibrary.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A joystick. Each axis reads 0..max with max / 2 in the middle; X grows to the right, Y upward.
 * The knob follows the finger inside a circle. Values are read from a background thread.
 */
public class RockerView extends View {

    private volatile int maxX = 127;
    private volatile int maxY = 127;
    private volatile int xv = 127 / 2;
    private volatile int yv = 127 / 2;
    // true: springs back to the middle on release; false: stays where released.
    private volatile boolean centre = true;
    // false: touch is ignored (the values are set from code, e.g. by GravityUtils).
    private volatile boolean manual = true;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RockerView(Context context) {
        this(context, null);
    }

    public RockerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RockerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.WHITE);
        knobPaint.setColor(Color.rgb(33, 150, 243));
    }

    /** Sets the X range 0..max and puts X in the middle. */
    public void setMaxX(int maxX) {
        this.maxX = maxX;
        xv = maxX / 2;
    }

    /** Sets the Y range 0..max and puts Y in the middle. */
    public void setMaxY(int maxY) {
        this.maxY = maxY;
        yv = maxY / 2;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMaxY() {
        return maxY;
    }

    public int getXV() {
        return xv;
    }

    public int getYV() {
        return yv;
    }

    public void setXV(int xv) {
        this.xv = xv;
    }

    public void setYV(int yv) {
        this.yv = yv;
    }

    public void setCentre(boolean centre) {
        this.centre = centre;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    /** Redraws from the current values; callable from any thread. */
    public void Refresh() {
        postInvalidate();
    }

    private float knobRadius() {
        return Math.min(getWidth(), getHeight()) / 6f;
    }

    /** Radius of the circle the knob centre moves in. */
    private float range() {
        return Math.min(getWidth(), getHeight()) / 2f - knobRadius();
    }

    /** Maps -1..1 to 0..max, 0 giving max / 2 exactly. */
    static int toValue(float u, int max) {
        int mid = max / 2;
        int v = Math.round(u >= 0 ? mid + u * (max - mid) : mid + u * mid);
        return Math.max(0, Math.min(max, v));
    }

    /** Maps 0..max back to -1..1. */
    private static float toUnit(int v, int max) {
        int mid = max / 2;
        if (v >= mid) {
            return max == mid ? 0 : (float) (v - mid) / (max - mid);
        }
        return mid == 0 ? 0 : (float) (v - mid) / mid;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!manual) {
            return false;
        }
        float r = range();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (r <= 0) {
                    return true;
                }
                float dx = event.getX() - getWidth() / 2f;
                float dy = getHeight() / 2f - event.getY();
                float d = (float) Math.hypot(dx, dy);
                if (d > r) {
                    dx = dx * r / d;
                    dy = dy * r / d;
                }
                xv = toValue(dx / r, maxX);
                yv = toValue(dy / r, maxY);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (centre) {
                    xv = maxX / 2;
                    yv = maxY / 2;
                    invalidate();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = range();
        canvas.drawCircle(cx, cy, Math.min(cx, cy) - ringPaint.getStrokeWidth(), ringPaint);
        canvas.drawLine(cx - r, cy, cx + r, cy, ringPaint);
        canvas.drawLine(cx, cy - r, cx, cy + r, ringPaint);
        float kx = cx + toUnit(xv, maxX) * r;
        float ky = cy - toUnit(yv, maxY) * r;
        canvas.drawCircle(kx, ky, knobRadius(), knobPaint);
    }
}
