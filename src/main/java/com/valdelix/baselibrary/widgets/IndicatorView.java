package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page of a ViewPager; the current page's dot is filled white, the others
 * are grey.
 */
public class IndicatorView extends View {

    private int size;
    private int current;

    private final float radius;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = 4 * getResources().getDisplayMetrics().density;
        dotPaint.setColor(Color.GRAY);
        currentPaint.setColor(Color.WHITE);
    }

    /** Sets the number of dots. */
    public void setSize(int size) {
        this.size = size;
        requestLayout();
        invalidate();
    }

    /** Marks the pager's current page, and follows its page changes. */
    public void bindViewPager(ViewPager viewPager) {
        current = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                current = position;
                invalidate();
            }
        });
        invalidate();
    }

    /** The index of the marked dot. */
    public int getCurrent() {
        return current;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content: one dot and one gap a page, the height of a dot and a margin.
        int w = (int) (size * radius * 4);
        int h = (int) (radius * 4);
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = radius * 4;
        float x = (getWidth() - gap * (size - 1)) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < size; i++) {
            canvas.drawCircle(x + i * gap, cy, radius, i == current ? currentPaint : dotPaint);
        }
    }
}
