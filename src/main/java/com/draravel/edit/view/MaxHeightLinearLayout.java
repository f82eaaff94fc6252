/*
 * Limits how tall the layout can measure by swapping the parent's height measure spec for an
 * AT_MOST spec of maxHeight pixels whenever maxHeight is positive. Only the two-argument
 * constructor reads maxHeight from XML attributes; the other constructors leave it at 0, so there
 * is no limit unless the field is set before measurement.
 */
package com.draravel.edit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.R;

/**
 * A linear layout that limits its maximum height.
 */
public class MaxHeightLinearLayout extends LinearLayout {
    /**
     * Limit in pixels; zero or negative leaves the parent's height spec untouched.
     */
    public int maxHeight;

    public MaxHeightLinearLayout(Context context) {
        super(context);
    }

    public MaxHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = null;
        try {
            ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MaxHeightLinearLayout, 0, 0);
            // If the attribute is absent the value is 0, which disables the limit.
            maxHeight = ta.getDimensionPixelSize(R.styleable.MaxHeightLinearLayout_maxHeight, 0);
        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }
    }

    public MaxHeightLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int measureSpec = heightSpec;
        if (maxHeight > 0) {
            // For example, maxHeight 300 under a parent spec of EXACTLY 500 becomes AT_MOST 300,
            // so the layout measures at most 300 pixels tall.
            measureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, measureSpec);
    }
}
