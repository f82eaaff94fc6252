package unnamed;

import android.graphics.Point;
import android.view.View;

/**
 * One screen line for each line of text; as wide as the longest line.
 */
public class PlainTextLayout extends AppConfig {

    /** The width of the longest line; it grows with edits and is measured again on rebuild. */
    private float maxWidth;

    @Override
    public boolean isWordWrap() {
        return false;
    }

    @Override
    public int getLineCount() {
        return text == null ? 1 : text.getLineCount();
    }

    @Override
    public int getRowStart(int row) {
        return text.getLineStart(row);
    }

    @Override
    public int getRowEnd(int row) {
        return text.getLineEnd(row);
    }

    @Override
    public int getRowForOffset(int offset) {
        return text.getLineForOffset(offset);
    }

    @Override
    public void rebuild() {
        maxWidth = 0;
        onTextChanged(0, text.length());
    }

    @Override
    public void onTextChanged(int start, int newEnd) {
        for (int line = text.getLineForOffset(start), last = text.getLineForOffset(newEnd); line <= last; line++) {
            maxWidth = Math.max(maxWidth, measureText(text.getLineStart(line), text.getLineEnd(line)));
        }
    }

    @Override
    public Point measure(View view, int width, int height) {
        int w = view.getPaddingLeft() + (int) Math.ceil(maxWidth + getTextWidth(view)) + view.getPaddingRight();
        int h = view.getPaddingTop() + getLineCount() * (lineHeight + lineSpacing) + view.getPaddingBottom();
        return new Point(Math.max(width, w), Math.max(height, h));
    }
}
