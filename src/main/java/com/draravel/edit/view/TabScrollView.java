package com.draravel.edit.view;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * The editor's tab bar: one title for each open file, scrolled sideways when they do not fit;
 * the selected tab is kept in view.
 */
public class TabScrollView extends HorizontalScrollView {

    public final TabStrip strip;

    public TabScrollView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTextColor(int color) {
        strip.textColor = color;
    }

    /** The size of the titles, in pixels. */
    public void setTextSize(float size) {
        strip.textSize = size;
    }

    public void setDividerColor(int color) {
        strip.dividerPaint.setColor(color);
    }

    public void setIndicatorColor(int color) {
        strip.indicatorPaint.setColor(color);
    }

    public void setOnTabClickListener(TabStrip.OnTabClickListener listener) {
        strip.listener = listener;
    }

    public int getTabCount() {
        return strip.getChildCount();
    }

    public void addTab(String title) {
        strip.addTab(title);
    }

    public void removeTab(int index) {
        strip.removeViewAt(index);
        if (strip.selected >= strip.getChildCount()) {
            strip.selected = strip.getChildCount() - 1;
        }
        strip.invalidate();
    }

    public void setSelection(int index) {
        strip.selected = index;
        strip.invalidate();
        final View tab = strip.getChildAt(index);
        if (tab != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (tab.getLeft() < getScrollX() || tab.getRight() > getScrollX() + getWidth()) {
                        smoothScrollTo(tab.getLeft(), 0);
                    }
                }
            });
        }
    }

    /** The title view of the tab, or null when there is no such tab. */
    public TextView getTabView(int index) {
        return (TextView) strip.getChildAt(index);
    }
}
