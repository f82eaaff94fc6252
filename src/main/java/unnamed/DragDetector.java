package unnamed;

import android.view.View;

import com.draravel.edit.view.HorizontalScroller;
import com.draravel.edit.view.TextEditor;
import com.draravel.edit.view.TouchView;

/**
 * Tells the editor's scrolling views when a touch starts on a selection handle, so that they
 * leave the drag to the touch view.
 */
public class DragDetector {

    public final TouchView touchView;

    public DragDetector(TextEditor editor, HorizontalScroller scroller, TouchView touchView) {
        this.touchView = touchView;
    }

    /** True when the point on the screen lies on a handle of the touch view. */
    public boolean interceptsTouch(float rawX, float rawY) {
        int[] location = new int[2];
        touchView.getLocationOnScreen(location);
        return touchView.getVisibility() == View.VISIBLE && touchView.isTouchOnHandle(rawX - location[0], rawY - location[1]);
    }
}
