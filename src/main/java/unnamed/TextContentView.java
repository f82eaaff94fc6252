package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Paints under the text: the line of the cursor, and the selection or the found match.
 */
public class TextContentView extends View implements CursorListener {

    private final Paint highlightPaint = new Paint();
    private final Paint selectionPaint = new Paint();
    private float cursorY = -1, lineHeight;
    /** The range: left x and row top, right x and row top; none while startY is below 0. */
    private float startX, startY = -1, endX, endY;

    public TextContentView(Context context) {
        super(context);
    }

    public void setHighlightColor(int color) {
        highlightPaint.setColor(color);
    }

    public void setSelectionColor(int color) {
        selectionPaint.setColor(color);
    }

    /** Highlights the line of a cursor at x, y; (-1, -1) clears every highlight. */
    public void highlightPoint(float x, float y, float lineHeight) {
        onCursorChanged(x, y, lineHeight);
    }

    public void highlightRange(float startX, float startY, float endX, float endY, float lineHeight) {
        onSelectionUpdate(startX, startY, endX, endY, lineHeight);
    }

    @Override
    public void onCursorChanged(float x, float y, float lineHeight) {
        cursorY = x < 0 ? -1 : y;
        startY = -1;
        this.lineHeight = lineHeight;
        invalidate();
    }

    @Override
    public void onSelectionUpdate(float leftX, float leftY, float rightX, float rightY, float lineHeight) {
        cursorY = -1;
        startX = leftX;
        startY = leftY;
        endX = rightX;
        endY = rightY;
        this.lineHeight = lineHeight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cursorY >= 0) {
            canvas.drawRect(0, cursorY, getWidth(), cursorY + lineHeight, highlightPaint);
        }
        if (startY >= 0) {
            if (startY == endY) {
                canvas.drawRect(startX, startY, endX, startY + lineHeight, selectionPaint);
            } else {
                canvas.drawRect(startX, startY, getWidth(), startY + lineHeight, selectionPaint);
                canvas.drawRect(0, startY + lineHeight, getWidth(), endY, selectionPaint);
                canvas.drawRect(0, endY, endX, endY + lineHeight, selectionPaint);
            }
        }
    }
}
