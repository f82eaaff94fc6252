/*
 * Checks that MaxHeightLinearLayout clamps its measured height to its maxHeight attribute and
 * otherwise measures like a LinearLayout: a 500-pixel child in an at-most-1000 space gives 120
 * with maxHeight 120px and 500 without it.
 */
package com.draravel.edit.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.R;

@RunWith(RobolectricTestRunner.class)
public class MaxHeightLinearLayoutTest {

    /**
     * Each call adds another child, so each layout is measured only once.
     */
    private int measure(MaxHeightLinearLayout layout) {
        layout.addView(new View(layout.getContext()), new LinearLayout.LayoutParams(100, 500));
        layout.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        return layout.getMeasuredHeight();
    }

    @Test
    public void maxHeightAttributeCapsTheHeight() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.maxHeight, "120px").build();
        assertEquals(120, measure(new MaxHeightLinearLayout(activity, attrs)));
        assertEquals(500, measure(new MaxHeightLinearLayout(activity, Robolectric.buildAttributeSet().build())));
    }
}
