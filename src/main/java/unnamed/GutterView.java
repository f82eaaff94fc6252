/*
 * Draws the line numbers beside the editor's visible rows, reading the text and row layout from
 * the shared editableText and appConfig. onMeasure makes the gutter as wide as the line count's
 * digits plus one more character. onDraw numbers only the rows that begin a logical line, so the
 * continuation rows of a wrapped line stay blank.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;

/**
 * The line numbers beside the visible rows; a wrapped line is numbered on its first row.
 */
public class GutterView extends BaseEditView {

    public GutterView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 999 lines give 3 digits, and the width below covers four zeros plus padding; with no
        // text, two zeros.
        int digits = String.valueOf(editableText == null ? 1 : editableText.getLineCount()).length();
        int width = getPaddingLeft() + getPaddingRight()
                + (appConfig == null ? 0 : (int) Math.ceil(appConfig.gutterPaint.measureText("0") * (digits + 1)));
        setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (editableText == null || appConfig == null) {
            return;
        }
        float x = getWidth() - getPaddingRight();
        // Clamped so that a visible range reaching past the last row never asks for a row that
        // does not exist.
        int last = Math.min(appConfig.getLastVisibleLine(), appConfig.getLineCount() - 1);
        for (int row = appConfig.getFirstVisibleLine(); row <= last; row++) {
            int start = appConfig.getRowStart(row);
            // A row begins a logical line at offset 0 or right after a newline; the length check
            // keeps charAt(start - 1) inside the text.
            if (start == 0 || start <= editableText.length() && editableText.charAt(start - 1) == '\n') {
                // Logical lines count from 0, so one is added to show 1-based numbers.
                canvas.drawText(String.valueOf(editableText.getLineForOffset(start) + 1), x,
                        appConfig.getBaselineY(this, row) + appConfig.getAscent(), appConfig.gutterPaint);
            }
        }
    }
}
