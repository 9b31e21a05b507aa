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
 * A horizontal trim, 0..32 with 16 in the middle. A tap on the left third steps it down by one,
 * a tap on the right third steps it up. The position is read from a background thread.
 */
public class TrimView extends View {

    private static final int MAX = 32;

    private volatile int position = MAX / 2;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TrimView(Context context) {
        this(context, null);
    }

    public TrimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        barPaint.setColor(Color.LTGRAY);
        barPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        markPaint.setColor(Color.WHITE);
    }

    public int getPosition() {
        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float third = getWidth() / 3f;
            if (event.getX() < third) {
                position = Math.max(0, position - 1);
            } else if (event.getX() > 2 * third) {
                position = Math.min(MAX, position + 1);
            }
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float pad = getHeight() / 4f;
        float len = getWidth() - 2 * pad;
        // The bar, a tick at the middle, and the marker at the position.
        canvas.drawLine(pad, cy, pad + len, cy, barPaint);
        canvas.drawLine(pad + len / 2, cy - pad, pad + len / 2, cy + pad, barPaint);
        canvas.drawCircle(pad + len * position / MAX, cy, pad, markPaint);
    }
}
