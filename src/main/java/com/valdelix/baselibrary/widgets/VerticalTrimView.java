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
 * A vertical trim, 0..32 with 16 in the middle. The position grows upward: a tap on the top third
 * steps it up by one, a tap on the bottom third steps it down. Read from a background thread.
 */
public class VerticalTrimView extends View {

    private static final int MAX = 32;

    private volatile int position = MAX / 2;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VerticalTrimView(Context context) {
        this(context, null);
    }

    public VerticalTrimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalTrimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        barPaint.setColor(Color.LTGRAY);
        barPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        markPaint.setColor(Color.WHITE);
    }

    public int getPosition() {
        return position;
    }

    public int getMax() {
        return MAX;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float third = getHeight() / 3f;
            if (event.getY() < third) {
                position = Math.min(MAX, position + 1);
            } else if (event.getY() > 2 * third) {
                position = Math.max(0, position - 1);
            }
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float pad = getWidth() / 4f;
        float len = getHeight() - 2 * pad;
        // The bar, a tick at the middle, and the marker at the position (0 at the bottom).
        canvas.drawLine(cx, pad, cx, pad + len, barPaint);
        canvas.drawLine(cx - pad, pad + len / 2, cx + pad, pad + len / 2, barPaint);
        canvas.drawCircle(cx, pad + len - len * position / MAX, pad, markPaint);
    }
}
