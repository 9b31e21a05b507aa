package com.valdelix.baselibrary.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The trajectory pad of guiji mode. The finger draws a path; when it lifts, the path is played
 * back one step every STEP_MS: getXV()/getYV() give the direction of the step (0..max, max / 2
 * the middle, Y upward), then both return to the middle. Values are read from a background thread.
 */
public class TrackView extends View {

    private static final long STEP_MS = 50;

    private volatile int maxX = 127;
    private volatile int maxY = 127;
    private volatile int xv = 127 / 2;
    private volatile int yv = 127 / 2;

    private final List<PointF> points = new ArrayList<>();
    private final Path path = new Path();
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Index of the point the playback reaches next; the previous one is the current point.
    private int playIndex;
    private boolean playing;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (playIndex < points.size()) {
                PointF from = points.get(playIndex - 1);
                PointF to = points.get(playIndex);
                float dx = to.x - from.x;
                float dy = from.y - to.y;
                float d = (float) Math.hypot(dx, dy);
                xv = RockerView.toValue(dx / d, maxX);
                yv = RockerView.toValue(dy / d, maxY);
                playIndex++;
                handler.postDelayed(this, STEP_MS);
            } else {
                // Done: back to the middle, and the pad is cleared for the next path.
                playing = false;
                xv = maxX / 2;
                yv = maxY / 2;
                points.clear();
                path.reset();
            }
            invalidate();
        }
    };

    public TrackView(Context context) {
        this(context, null);
    }

    public TrackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.GRAY);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(3 * density);
        pathPaint.setColor(Color.WHITE);
        dotPaint.setColor(Color.rgb(33, 150, 243));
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

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new path stops any playback in progress.
                handler.removeCallbacks(step);
                playing = false;
                xv = maxX / 2;
                yv = maxY / 2;
                points.clear();
                points.add(new PointF(x, y));
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // A point is kept every twentieth of the pad, so each step has a clear direction.
                PointF last = points.get(points.size() - 1);
                float minStep = Math.max(1, Math.min(getWidth(), getHeight()) / 20f);
                if (Math.hypot(x - last.x, y - last.y) >= minStep) {
                    points.add(new PointF(x, y));
                    path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                playIndex = 1;
                playing = true;
                step.run();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(step);
        playing = false;
        xv = maxX / 2;
        yv = maxY / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = framePaint.getStrokeWidth() / 2;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, framePaint);
        canvas.drawPath(path, pathPaint);
        if (playing && playIndex - 1 < points.size()) {
            PointF p = points.get(playIndex - 1);
            canvas.drawCircle(p.x, p.y, pathPaint.getStrokeWidth() * 2, dotPaint);
        }
    }
}
