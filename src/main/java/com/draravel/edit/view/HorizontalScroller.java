/*
 * A horizontal scroll view that forwards every scroll change to an optional listener and declines
 * to intercept a gesture whose down event the drag detector claims, so the child keeps those
 * touches.
 */
package com.draravel.edit.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import unnamed.DragDetector;

/**
 * Scrolls the editor's text sideways and reports each scroll; a touch that starts on a selection
 * handle is left to the handle.
 */
public class HorizontalScroller extends HorizontalScrollView {

    public interface ScrollListener {
        void onHorizontalScroll(int left, int top, int oldLeft, int oldTop);
    }

    public ScrollListener scrollListener;
    public DragDetector dragDetector;
    /**
     * Decided once at ACTION_DOWN and kept for the rest of that gesture.
     */
    public boolean touchBlocked;

    public HorizontalScroller(Context context) {
        super(context);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setDragDetector(DragDetector dragDetector) {
        this.dragDetector = dragDetector;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onHorizontalScroll(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touchBlocked = dragDetector != null && dragDetector.interceptsTouch(e.getRawX(), e.getRawY());
        }
        // While blocked, returning false leaves the whole gesture to the child instead of turning
        // it into a scroll.
        return !touchBlocked && super.onInterceptTouchEvent(e);
    }
}
