/*
 * Paints the visible rows' text, each run in the colour of the last SyntaxSpan covering it, or the
 * paint's own colour where there is none. Runs are cut at tab characters, which are not drawn but
 * move x to the next tab stop through appConfig.advance. It draws nothing until both the text and
 * appConfig are set, and puts the paint's colour back at the end.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Draws the text of the visible rows in its syntax colours.
 */
public class OverlayView extends BaseEditView {

    public OverlayView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (editableText == null || appConfig == null) {
            return;
        }
        int defaultColor = appConfig.paint.getColor();
        // Clamped to the last row so a view taller than the text does not ask for rows past its
        // end.
        int last = Math.min(appConfig.getLastVisibleLine(), appConfig.getLineCount() - 1);
        for (int row = appConfig.getFirstVisibleLine(); row <= last; row++) {
            int start = appConfig.getRowStart(row);
            // Clamped so drawing never reads past the text's end.
            int end = Math.min(appConfig.getRowEnd(row), editableText.length());
            float y = appConfig.getBaselineY(this, row) + appConfig.getAscent();
            float x = 0;
            // Runs of one colour, cut again at each tab, which moves to its tab stop.
            for (int i = start; i < end; ) {
                int next = editableText.nextSpanTransition(i, end, EditableText.SyntaxSpan.class);
                EditableText.SyntaxSpan[] spans = editableText.getSpans(i, next, EditableText.SyntaxSpan.class);
                // Where spans overlap the last one returned wins.
                appConfig.paint.setColor(spans.length > 0 ? spans[spans.length - 1].getForegroundColor() : defaultColor);
                while (i < next) {
                    int piece = i;
                    // Finds the next tab inside this colour run; the text before it is drawn as
                    // one piece.
                    while (piece < next && editableText.charAt(piece) != '\t') {
                        piece++;
                    }
                    if (piece > i) {
                        canvas.drawText(editableText, i, piece, getPaddingLeft() + x, y, appConfig.paint);
                        // x must include the drawn piece before the tab, since where a tab stop
                        // falls depends on the current x.
                        x += appConfig.measureText(i, piece);
                    }
                    if (piece < next) {
                        x = appConfig.advance(x, '\t');
                        piece++;
                    }
                    i = piece;
                }
            }
        }
        // The paint is shared through appConfig, so its colour is reset to keep the last run's
        // colour from leaking into other drawing.
        appConfig.paint.setColor(defaultColor);
    }
}
