/*
 * Lays out tab titles left to right as single-line text views and paints the underline itself.
 * addTab styles each title with the current textColor and textSize, so those must be set before a
 * tab is added to affect it. onDraw draws a bottom divider and a thicker bar under the child at
 * selected.
 */
package com.draravel.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of tab titles inside {@link TabScrollView}: the selected one is underlined in the
 * indicator colour, and a divider runs along the bottom.
 */
public class TabStrip extends LinearLayout {

    public interface OnTabClickListener {
        void onTabSelected(int index);
    }

    public OnTabClickListener listener;
    /**
     * -1 means no tab; getChildAt then returns null and no indicator is drawn.
     */
    public int selected = -1;
    public int textColor;
    public float textSize;
    public final Paint dividerPaint = new Paint();
    public final Paint indicatorPaint = new Paint();

    public TabStrip(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default; without this the divider and indicator would never
        // be painted.
        setWillNotDraw(false);
    }

    public void addTab(String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setTextColor(textColor);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        // 16 dp of side padding converted to pixels: at density 2 that is 32 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, 0, padding, 0);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The index is looked up at click time rather than captured, so it stays right
                    // after earlier tabs are removed.
                    listener.onTabSelected(indexOfChild(view));
                }
            }
        });
        addView(tab, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One dp rounded, at least one pixel: density 0.75 rounds to 1, density 3 gives 3; the
        // indicator is three of these tall.
        int line = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
        canvas.drawRect(0, getHeight() - line, getWidth(), getHeight(), dividerPaint);
        View tab = getChildAt(selected);
        if (tab != null) {
            canvas.drawRect(tab.getLeft(), getHeight() - 3 * line, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
