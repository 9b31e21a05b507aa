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
 * VerticalTrimView turns it upward: its bottom third steps down, its top third up.
 */
public class TrimView extends View {

    static final int MAX = 32;

    private volatile int position = MAX / 2;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean vertical;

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
            // The distance along the trim from its low end.
            float along = vertical ? getHeight() - event.getY() : event.getX();
            float third = (vertical ? getHeight() : getWidth()) / 3f;
            if (along < third) {
                position = Math.max(0, position - 1);
            } else if (along > 2 * third) {
                position = Math.min(MAX, position + 1);
            }
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (vertical) {
            // Drawn as a horizontal trim turned a quarter left: its low end at the bottom.
            canvas.rotate(-90);
            canvas.translate(-h, 0);
            w = h;
            h = getWidth();
        }
        float cy = h / 2f;
        float pad = h / 4f;
        float len = w - 2 * pad;
        // The bar, a tick at the middle, and the marker at the position.
        canvas.drawLine(pad, cy, pad + len, cy, barPaint);
        canvas.drawLine(pad + len / 2, cy - pad, pad + len / 2, cy + pad, barPaint);
        canvas.drawCircle(pad + len * position / MAX, cy, pad, markPaint);
    }
}
