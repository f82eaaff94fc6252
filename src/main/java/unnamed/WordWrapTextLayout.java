/*
 * Keeps an array of row start offsets for the text, rebuilt from scratch whenever the text or the
 * measured width changes. The row queries answer from that array. rebuild runs every text line
 * through wrapLine, which adds one row for the line and another wherever the accumulated advance
 * passes the wrap width.
 */
package unnamed;

import android.graphics.Point;
import android.view.View;

/**
 * Lines wrapped at the view's width, after the last space or tab that fits, or inside a word
 * longer than the width.
 */
public class WordWrapTextLayout extends AppConfig {

    private int[] rows = {0};
    private int rowCount = 1;
    /** The width rows are cut at; 0 until the view is measured with a width, and then no line is cut. */
    private int wrapWidth;

    @Override
    public boolean isWordWrap() {
        return true;
    }

    @Override
    public int getLineCount() {
        return rowCount;
    }

    @Override
    public int getRowStart(int row) {
        return rows[row];
    }

    @Override
    public int getRowEnd(int row) {
        // The last row runs to the end of the text; other rows end where the next row starts,
        // minus the newline that ends a line.
        if (row + 1 >= rowCount) {
            return text.length();
        }
        int next = rows[row + 1];
        return text.charAt(next - 1) == '\n' ? next - 1 : next;
    }

    @Override
    public int getRowForOffset(int offset) {
        return EditableText.findStart(rows, rowCount, offset);
    }

    @Override
    public void rebuild() {
        rowCount = 0;
        for (int line = 0; line < text.getLineCount(); line++) {
            wrapLine(text.getLineStart(line), Math.min(text.length(), text.getLineEnd(line)));
        }
    }

    @Override
    public void onTextChanged(int start, int newEnd) {
        rebuild();
    }

    @Override
    public Point measure(final View view, int width, int height) {
        int wrap = width - view.getPaddingLeft() - view.getPaddingRight();
        // Only a real width that differs from the current one triggers a rebuild; span
        // invalidation is posted to run later rather than inside measure.
        if (width > 0 && wrap != wrapWidth) {
            wrapWidth = wrap;
            if (text != null) {
                rebuild();
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (text != null) {
                            text.invalidateSpans();
                        }
                    }
                });
            }
        }
        // Example: 10 rows, line height 20, spacing 4 and padding 8 at top and bottom give 8 +
        // 10*24 + 8 = 256.
        int h = view.getPaddingTop() + rowCount * (lineHeight + lineSpacing) + view.getPaddingBottom();
        return new Point(width, Math.max(height, h));
    }

    private void wrapLine(int start, int end) {
        addRow(start);
        int rowStart = start, space = -1;
        float position = 0;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            float next = advance(position, c);
            if (wrapWidth > 0 && next > wrapWidth && i > rowStart) {
                // The cut goes after the last space or tab in this row, or else before the
                // character that overflowed; the new row's width is then measured afresh.
                rowStart = space > rowStart ? space : i;
                addRow(rowStart);
                space = -1;
                next = measureText(rowStart, i + 1);
            }
            if (c == ' ' || c == '\t') {
                space = i + 1;
            }
            position = next;
        }
    }

    private void addRow(int start) {
        if (rowCount == rows.length) {
            // Grows to twice plus 16, so the initial one-slot array goes straight to 18.
            int[] grown = new int[rowCount * 2 + 16];
            System.arraycopy(rows, 0, grown, 0, rowCount);
            rows = grown;
        }
        rows[rowCount++] = start;
    }
}
