package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Selection;

/**
 * Indents the lines of the selection by one level: a tab, or "indentWidth" spaces while the
 * "indentSpaces" preference is on. The lines change in one edit, so one undo takes it back, and
 * they stay selected.
 */
public final class IndentActions {

    private IndentActions() {
    }

    public static boolean canIndent(EditableText text) {
        return text != null && Selection.getSelectionStart(text) >= 0;
    }

    public static void indent(EditableText text, IndentSettings settings) {
        shiftLines(text, getIndent(settings.editor.getContext()), true);
    }

    /** One level of indentation. */
    public static String getIndent(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("indentSpaces", false)
                ? getSpaces(context) : "\t";
    }

    /** As many spaces as the indent width. */
    static String getSpaces(Context context) {
        StringBuilder spaces = new StringBuilder();
        for (int i = PreferenceManager.getDefaultSharedPreferences(context).getInt("indentWidth", 4); i > 0; i--) {
            spaces.append(' ');
        }
        return spaces.toString();
    }

    /** Adds the indentation to, or takes up to one level of it from, the start of each selected line. */
    static void shiftLines(EditableText text, String indent, boolean add) {
        int start = Selection.getSelectionStart(text);
        int end = Selection.getSelectionEnd(text);
        int first = text.getLineForOffset(Math.min(start, end));
        int last = text.getLineForOffset(Math.max(start, end));
        if (last > first && Math.max(start, end) == text.getLineStart(last)) {
            last--;
        }
        int from = text.getLineStart(first);
        int to = Math.min(text.length(), text.getLineEnd(last));
        StringBuilder block = new StringBuilder();
        for (int line = first; line <= last; line++) {
            int lineStart = text.getLineStart(line);
            int lineEnd = Math.min(text.length(), text.getLineEnd(line));
            if (add) {
                block.append(indent);
            } else if (lineStart < lineEnd && text.charAt(lineStart) == '\t') {
                lineStart++;
            } else {
                for (int i = 0; i < indent.length() && lineStart < lineEnd && text.charAt(lineStart) == ' '; i++) {
                    lineStart++;
                }
            }
            block.append(text, lineStart, lineEnd);
            if (line < last) {
                block.append('\n');
            }
        }
        text.replace(from, to, block, 0, block.length(), true, true, false);
        text.restoreSelection(from, from + block.length());
    }
}
