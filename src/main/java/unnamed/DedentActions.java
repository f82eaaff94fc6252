package unnamed;

import android.text.Selection;

/**
 * Takes one level of indentation (a tab, or up to "indentWidth" spaces) from the start of each
 * selected line, as one undoable edit.
 */
public final class DedentActions {

    private DedentActions() {
    }

    /** True when a selected line starts with a space or a tab. */
    public static boolean canDedent(EditableText text) {
        if (text == null || Selection.getSelectionStart(text) < 0) {
            return false;
        }
        int first = text.getLineForOffset(Math.min(Selection.getSelectionStart(text), Selection.getSelectionEnd(text)));
        int last = text.getLineForOffset(Math.max(Selection.getSelectionStart(text), Selection.getSelectionEnd(text)));
        for (int line = first; line <= last; line++) {
            int start = text.getLineStart(line);
            if (start < text.length() && (text.charAt(start) == ' ' || text.charAt(start) == '\t')) {
                return true;
            }
        }
        return false;
    }

    public static void dedent(EditableText text, IndentSettings settings) {
        IndentActions.shiftLines(text, IndentActions.getSpaces(settings.editor.getContext()), false);
    }
}
