package unnamed;

import android.content.Context;
import android.text.Selection;
import android.view.View;

/**
 * A view that draws a part of an editor's text through the editor's layout.
 */
public abstract class BaseEditView extends View {

    public EditableText editableText;
    public AppConfig appConfig;

    public BaseEditView(Context context) {
        super(context);
    }

    public void setLayout(AppConfig appConfig) {
        this.appConfig = appConfig;
        requestLayout();
        invalidate();
    }

    /** Shows the text, which lays out and redraws this view after each change. */
    public void setEditableText(EditableText text) {
        if (editableText != null) {
            editableText.unbindView(this);
        }
        editableText = text;
        text.bindView(this);
        requestLayout();
        invalidate();
    }

    public void clearSelection() {
        if (editableText != null) {
            Selection.removeSelection(editableText);
        }
        invalidate();
    }

    /** The first row on the screen. */
    public int getScrollMin() {
        return appConfig.getFirstVisibleLine();
    }

    /** The last row on the screen. */
    public int getScrollMax() {
        return appConfig.getLastVisibleLine();
    }

    /** The offset within the text. */
    public int clampOffset(int offset) {
        return Math.max(0, Math.min(offset, editableText == null ? 0 : editableText.length()));
    }
}
