package unnamed;

import android.preference.PreferenceManager;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The text of one editor: its characters with their syntax colours, an index of its line starts,
 * and the listeners of its changes. Every edit goes through the five-argument replace, which
 * reports it to the text change listeners (the undo stack records it there), colours the edited
 * lines again and re-lays out the bound views.
 */
public class EditableText extends SpannableStringBuilder {

    /** A syntax colour, told apart from the other spans of the text. */
    public static class SyntaxSpan extends ForegroundColorSpan {
        public SyntaxSpan(int color) {
            super(color);
        }
    }

    private int[] lineStarts = {0};
    private int lineCount = 1;
    private LanguageMode languageMode;
    private final List<TextChangeListener> textListeners = new ArrayList<>();
    private final List<SelectionListener> selectionListeners = new ArrayList<>();
    private final List<View> views = new ArrayList<>();
    /** The layout that places this text; it follows every change. */
    public AppConfig layout;
    private String pendingContent;
    private List pendingSpans;

    public EditableText() {
        this("", null);
    }

    public EditableText(String content, List spans) {
        super(content);
        indexLines(0, 0, length());
        addSpans(spans, false);
    }

    public void setLanguageMode(LanguageMode languageMode) {
        this.languageMode = languageMode;
    }

    public LanguageMode getLanguageMode() {
        return languageMode;
    }

    public void addTextChangeListener(TextChangeListener listener) {
        textListeners.add(listener);
    }

    public void removeTextChangeListener(TextChangeListener listener) {
        textListeners.remove(listener);
    }

    public void addSelectionListener(SelectionListener listener) {
        if (!selectionListeners.contains(listener)) {
            selectionListeners.add(listener);
        }
    }

    public void removeSelectionListener(SelectionListener listener) {
        selectionListeners.remove(listener);
    }

    /** The view is laid out and drawn again after each change; a selection listener is told of the selection too. */
    public void bindView(View view) {
        if (!views.contains(view)) {
            views.add(view);
        }
        if (view instanceof SelectionListener) {
            addSelectionListener((SelectionListener) view);
        }
    }

    public void unbindView(View view) {
        views.remove(view);
        if (view instanceof SelectionListener) {
            removeSelectionListener((SelectionListener) view);
        }
    }

    public String substring(int start, int end) {
        return subSequence(start, end).toString();
    }

    @Override
    public EditableText replace(int start, int end, CharSequence text, int textStart, int textEnd) {
        return replace(start, end, text, textStart, textEnd, true, true, true);
    }

    /**
     * Replaces start..end with the part of text. record reports the change to the text change
     * listeners, reparse colours the edited lines again, notifySelection tells the selection
     * listeners where the selection is afterwards. A lone line break takes the indentation of
     * its line with it while the "autoIndent" preference is on.
     */
    public EditableText replace(int start, int end, CharSequence text, int textStart, int textEnd,
                                boolean record, boolean reparse, boolean notifySelection) {
        if (lineStarts == null) {
            // Still inside the constructor of the superclass.
            super.replace(start, end, text, textStart, textEnd);
            return this;
        }
        if (textEnd - textStart == 1 && text.charAt(textStart) == '\n' && record && isAutoIndent()) {
            text = "\n" + getIndentation(start);
            textStart = 0;
            textEnd = text.length();
        }
        String oldText = record ? substring(start, end) : null;
        super.replace(start, end, text, textStart, textEnd);
        int newEnd = start + textEnd - textStart;
        indexLines(start, end, newEnd);
        if (reparse) {
            parseLines(start, newEnd);
        }
        if (layout != null) {
            layout.onTextChanged(start, newEnd);
        }
        invalidateSpans();
        if (record) {
            String newText = text.subSequence(textStart, textEnd).toString();
            for (TextChangeListener listener : new ArrayList<>(textListeners)) {
                listener.onTextChanged(start, oldText, newText);
            }
        }
        if (notifySelection) {
            notifySelectionChanged();
        }
        return this;
    }

    /**
     * Keeps a new whole text with its colours; {@link #refresh} puts it in place on the UI
     * thread, since this may be called from a background thread.
     */
    public void setContent(String content, List spans) {
        pendingSpans = spans;
        pendingContent = content;
    }

    /** Lays the text out again and redraws it, after setContent, a new layout or a new style. */
    public void refresh() {
        if (pendingContent != null) {
            String content = pendingContent;
            pendingContent = null;
            clearSpans();
            super.replace(0, length(), content, 0, content.length());
            lineCount = 1;
            indexLines(0, 0, length());
            addSpans(pendingSpans, false);
            pendingSpans = null;
        }
        if (layout != null) {
            layout.rebuild();
        }
        invalidateSpans();
    }

    /** Sets the selection and tells the selection listeners. */
    public void restoreSelection(int start, int end) {
        if (start >= 0 && end >= start && end <= length()) {
            Selection.setSelection(this, start, end);
        }
        notifySelectionChanged();
    }

    public void notifySelectionChanged() {
        int start = Selection.getSelectionStart(this);
        int end = Selection.getSelectionEnd(this);
        for (SelectionListener listener : new ArrayList<>(selectionListeners)) {
            listener.onSelectionChanged(start, end);
        }
    }

    /** Removes all syntax colours. */
    public void clearSpans() {
        for (SyntaxSpan span : getSpans(0, length(), SyntaxSpan.class)) {
            removeSpan(span);
        }
    }

    /** Adds the colours that a {@link LanguageMode} found; each entry is {start, end, colour}. */
    public void addSpans(List spans, boolean invalidate) {
        if (spans != null) {
            addSpans(spans, 0);
        }
        if (invalidate) {
            invalidateSpans();
        }
    }

    /** Lays out and redraws the bound views. */
    public void invalidateSpans() {
        for (View view : views) {
            view.requestLayout();
            view.invalidate();
        }
    }

    public int getLineCount() {
        return lineCount;
    }

    /** The line of the offset, counted from 0. */
    public int getLineForOffset(int offset) {
        return findStart(lineStarts, lineCount, offset);
    }

    /** The index of the last of the first count sorted starts that is at or before the offset; 0 when none is. */
    static int findStart(int[] starts, int count, int offset) {
        int low = 0, high = count - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (starts[mid] <= offset) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /** Where the line starts; for the line after the last, one past the end, as if a line break followed the text. */
    public int getLineStart(int line) {
        return line >= lineCount ? length() + 1 : lineStarts[line];
    }

    /** Where the line ends, before its line break. */
    public int getLineEnd(int line) {
        return getLineStart(line + 1) - 1;
    }

    private void addSpans(List spans, int offset) {
        int length = length();
        for (Object item : spans) {
            int[] span = (int[]) item;
            if (span[0] + offset < span[1] + offset && span[1] + offset <= length) {
                setSpan(new SyntaxSpan(span[2]), span[0] + offset, span[1] + offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /** Updates the line index after start..oldEnd became start..newEnd. */
    private void indexLines(int start, int oldEnd, int newEnd) {
        int first = getLineForOffset(start) + 1;
        int after = first;
        while (after < lineCount && lineStarts[after] <= oldEnd) {
            after++;
        }
        int added = 0;
        for (int i = start; i < newEnd; i++) {
            if (charAt(i) == '\n') {
                added++;
            }
        }
        int count = first + added + lineCount - after;
        int[] starts = count > lineStarts.length ? new int[count + count / 2 + 8] : lineStarts;
        System.arraycopy(lineStarts, 0, starts, 0, first);
        System.arraycopy(lineStarts, after, starts, first + added, lineCount - after);
        int delta = newEnd - oldEnd;
        for (int i = first + added; i < count; i++) {
            starts[i] += delta;
        }
        int line = first;
        for (int i = start; i < newEnd; i++) {
            if (charAt(i) == '\n') {
                starts[line++] = i + 1;
            }
        }
        lineStarts = starts;
        lineCount = count;
    }

    /** Colours the lines of start..end again, with every syntax span that reaches into them. */
    private void parseLines(int start, int end) {
        if (languageMode == null) {
            return;
        }
        int from = getLineStart(getLineForOffset(start));
        int to = Math.min(length(), getLineEnd(getLineForOffset(end)));
        for (SyntaxSpan span : getSpans(from, to, SyntaxSpan.class)) {
            from = Math.min(from, getSpanStart(span));
            to = Math.max(to, getSpanEnd(span));
            removeSpan(span);
        }
        addSpans(languageMode.parseSpans(substring(from, to)), from);
    }

    private boolean isAutoIndent() {
        return !views.isEmpty() && PreferenceManager.getDefaultSharedPreferences(views.get(0).getContext())
                .getBoolean("autoIndent", true);
    }

    /** The spaces and tabs that start the line of the offset, up to the offset. */
    private String getIndentation(int offset) {
        int start = getLineStart(getLineForOffset(offset));
        int end = start;
        while (end < offset && (charAt(end) == ' ' || charAt(end) == '\t')) {
            end++;
        }
        return substring(start, end);
    }
}
