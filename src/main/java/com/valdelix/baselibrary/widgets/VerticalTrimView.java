package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A vertical trim, 0..32 with 16 in the middle. The position grows upward: a tap on the top third
 * steps it up by one, a tap on the bottom third steps it down.
 */
public class VerticalTrimView extends TrimView {

    public VerticalTrimView(Context context) {
        this(context, null);
    }

    public VerticalTrimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalTrimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        vertical = true;
    }

    public int getMax() {
        return MAX;
    }
}
