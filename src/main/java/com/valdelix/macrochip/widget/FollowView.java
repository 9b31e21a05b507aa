package com.valdelix.macrochip.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * The overlay of the follow (tracking) mode. It draws the guide box (yellow), the box the user
 * drags (white) and the box the tracker reports (green). With touch on, a drag picks the target.
 */
public class FollowView extends View {

    public interface OnFollowListener {
        /** The picked box, in screen pixels. */
        void follow(int left, int top, int width, int height);

        /** A new pick has started. */
        void reFollow();
    }

    private OnFollowListener listener;
    private boolean touch;
    private boolean showDrawRect;
    private Rect drawRect;
    private Rect followRect;
    private Rect userRect;
    private float startX;
    private float startY;

    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint userPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint followPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FollowView(Context context) {
        super(context);
        float width = 2 * getResources().getDisplayMetrics().density;
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(width);
        guidePaint.setColor(Color.YELLOW);
        userPaint.setStyle(Paint.Style.STROKE);
        userPaint.setStrokeWidth(width);
        userPaint.setColor(Color.WHITE);
        followPaint.setStyle(Paint.Style.STROKE);
        followPaint.setStrokeWidth(width);
        followPaint.setColor(Color.GREEN);
    }

    public void setOnFollowListener(OnFollowListener listener) {
        this.listener = listener;
    }

    /** false: touches pass through to the views below. */
    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    public void setShowDrawRect(boolean showDrawRect) {
        this.showDrawRect = showDrawRect;
        invalidate();
    }

    /** The guide box, drawn while showDrawRect is on; null clears it. */
    public void setDrawRect(Rect drawRect) {
        this.drawRect = drawRect;
        invalidate();
    }

    /** The box the tracker found; it replaces the box the user dragged. */
    public void setFollowRect(Rect followRect) {
        this.followRect = followRect;
        userRect = null;
        invalidate();
    }

    /** Clears the dragged box and the tracked box. */
    public void cleanView() {
        userRect = null;
        followRect = null;
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touch) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                userRect = new Rect((int) x, (int) y, (int) x, (int) y);
                followRect = null;
                if (listener != null) {
                    listener.reFollow();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                userRect = box(x, y);
                break;
            case MotionEvent.ACTION_UP:
                userRect = box(x, y);
                if (listener != null && userRect.width() > 0 && userRect.height() > 0) {
                    listener.follow(userRect.left, userRect.top, userRect.width(), userRect.height());
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /** The box from the drag's start to (x, y), left/top the smaller corner. */
    private Rect box(float x, float y) {
        return new Rect((int) Math.min(startX, x), (int) Math.min(startY, y),
                (int) Math.max(startX, x), (int) Math.max(startY, y));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showDrawRect && drawRect != null) {
            canvas.drawRect(drawRect, guidePaint);
        }
        if (userRect != null) {
            canvas.drawRect(userRect, userPaint);
        }
        if (followRect != null) {
            canvas.drawRect(followRect, followPaint);
        }
    }
}
