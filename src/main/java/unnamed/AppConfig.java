package unnamed;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The editor's text layout: where each line and character goes on the screen. The text is cut
 * into rows (the "lines" of the views), each drawn one line height plus the line spacing below
 * the previous one, inside the padding of the view asked about. A tab reaches to the next
 * multiple of four spaces from the start of its row.
 */
public abstract class AppConfig {

    /** The layout that the app started with. */
    public static AppConfig current;

    /** A point of the text: x, and y at the top of its row. */
    public static class LinePoint {
        public float x, y;

        public LinePoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /** A word of a row, with where it starts and ends on the screen. */
    public static class LineRange {
        public float startX, endX;
        public int startOffset, endOffset;
    }

    public EditableText text;
    public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint gutterPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public int lineHeight = 1;
    public int lineSpacing;
    public int ascent;
    public int descent;
    public float visibleLineCount;
    public int firstVisibleLine, lastVisibleLine;
    private final float[] asciiWidths = new float[128];
    private final Map<Character, Float> widths = new HashMap<>();
    private float tabWidth = 4;

    public void setText(EditableText text) {
        this.text = text;
        if (text != null) {
            text.layout = this;
            rebuild();
        }
    }

    public abstract boolean isWordWrap();

    /** The number of rows. */
    public abstract int getLineCount();

    public abstract int getRowStart(int row);

    /** Where the row's text ends, before a line break. */
    public abstract int getRowEnd(int row);

    public abstract int getRowForOffset(int offset);

    /** Cuts the whole text into rows again. */
    public abstract void rebuild();

    /** Follows an edit that put start..newEnd in place. */
    public abstract void onTextChanged(int start, int newEnd);

    /** The content's size, padding included, for a view measured with width and height (0 when not given). */
    public abstract Point measure(View view, int width, int height);

    public void applyStyle(Typeface typeface, int fontSize, int textColor, int gutterColor, int lineSpacing,
                           DisplayMetrics metrics) {
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, metrics);
        for (TextPaint p : new TextPaint[]{paint, gutterPaint}) {
            p.setTypeface(typeface);
            p.setTextSize(size);
        }
        paint.setColor(textColor);
        gutterPaint.setColor(gutterColor);
        gutterPaint.setTextAlign(Paint.Align.RIGHT);
        this.lineSpacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing, metrics));
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        ascent = -fm.ascent;
        descent = fm.descent;
        lineHeight = Math.max(Math.max(1, Math.round(size)), fm.descent - fm.ascent);
        widths.clear();
        for (char c = 0; c < 128; c++) {
            asciiWidths[c] = paint.measureText(String.valueOf(c));
        }
        tabWidth = 4 * asciiWidths[' '];
        if (tabWidth <= 0) {
            tabWidth = 4;
        }
        if (text != null) {
            rebuild();
        }
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public int getLineDescent() {
        return descent;
    }

    public int getAscent() {
        return ascent;
    }

    /** Room kept left of the cursor when it is scrolled into view. */
    public float getCursorPadding() {
        return asciiWidths['M'];
    }

    /** Room kept right of the cursor when it is scrolled into view. */
    public float getTextWidth(View view) {
        return 2 * asciiWidths['M'];
    }

    public void setVisibleLineCount(float count) {
        visibleLineCount = count;
    }

    public int getFirstVisibleLine() {
        return firstVisibleLine;
    }

    public void setFirstVisibleLine(int line) {
        firstVisibleLine = line;
    }

    public int getLastVisibleLine() {
        return lastVisibleLine;
    }

    public void setLastVisibleLine(int line) {
        lastVisibleLine = line;
    }

    /** The row at y of the view, within the rows there are. */
    public int getLineAt(View view, float y) {
        int row = (int) Math.floor((y - view.getPaddingTop()) / (lineHeight + lineSpacing));
        return Math.max(0, Math.min(row, getLineCount() - 1));
    }

    /** The top of the row. */
    public float getBaselineY(View view, int row) {
        return view.getPaddingTop() + row * (lineHeight + lineSpacing);
    }

    /** Where the offset is drawn; null without text or outside it. */
    public LinePoint getPointAt(View view, int offset) {
        if (text == null || offset < 0 || offset > text.length()) {
            return null;
        }
        int row = getRowForOffset(offset);
        return new LinePoint(view.getPaddingLeft() + measureText(getRowStart(row), offset), getBaselineY(view, row));
    }

    /** The offset of the row nearest to x. */
    public int getOffsetAt(View view, int row, float x) {
        if (text == null) {
            return 0;
        }
        row = Math.max(0, Math.min(row, getLineCount() - 1));
        int start = getRowStart(row);
        int end = getRowEnd(row);
        float left = view.getPaddingLeft();
        float target = x - left;
        float position = 0;
        for (int i = start; i < end; i++) {
            float next = advance(position, text.charAt(i));
            if (target < (position + next) / 2) {
                return i;
            }
            position = next;
        }
        return end;
    }

    /** The x of the offset nearest to x in the row. */
    public float getCharX(View view, int row, float x) {
        int offset = getOffsetAt(view, row, x);
        return view.getPaddingLeft() + measureText(getRowStart(Math.max(0, Math.min(row, getLineCount() - 1))), offset);
    }

    /** The word under x in the row; null when x is on no letter, digit or underscore. */
    public LineRange getRangeAt(View view, int row, float x) {
        if (text == null) {
            return null;
        }
        row = Math.max(0, Math.min(row, getLineCount() - 1));
        int start = getRowStart(row);
        int end = getRowEnd(row);
        float left = view.getPaddingLeft();
        float position = 0;
        int hit = -1;
        for (int i = start; i < end && hit < 0; i++) {
            float next = advance(position, text.charAt(i));
            if (x - left >= position && x - left < next) {
                hit = i;
            }
            position = next;
        }
        if (hit < 0 || !isWordChar(text.charAt(hit))) {
            return null;
        }
        LineRange range = new LineRange();
        range.startOffset = hit;
        while (range.startOffset > start && isWordChar(text.charAt(range.startOffset - 1))) {
            range.startOffset--;
        }
        range.endOffset = hit + 1;
        while (range.endOffset < end && isWordChar(text.charAt(range.endOffset))) {
            range.endOffset++;
        }
        range.startX = left + measureText(start, range.startOffset);
        range.endX = left + measureText(start, range.endOffset);
        return range;
    }

    /** The width of the text from..to, measured from the start of the row of from. */
    public float measureText(int from, int to) {
        float position = 0;
        for (int i = from; i < to; i++) {
            position = advance(position, text.charAt(i));
        }
        return position;
    }

    /** Where the next character starts after c, drawn at position. */
    public float advance(float position, char c) {
        if (c == '\t') {
            return (float) (Math.floor(position / tabWidth) + 1) * tabWidth;
        }
        if (c < 128) {
            return position + asciiWidths[c];
        }
        if (Character.isLowSurrogate(c)) {
            return position;
        }
        Float width = widths.get(c);
        if (width == null) {
            width = paint.measureText(String.valueOf(c));
            widths.put(c, width);
        }
        return position + width;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
