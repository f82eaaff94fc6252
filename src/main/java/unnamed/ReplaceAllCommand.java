/*
 * A replace-all kept as one undoable step. Each undo or redo rebuilds the whole text from the list
 * of replacements in one pass, puts it in the editor in one replace, and then sets the cursor
 * after the last changed spot. The list must be in ascending offset order, must not overlap, and
 * must have its offsets in the text before the replacements.
 */
package unnamed;

import com.draravel.edit.view.TextEditor;

import java.util.List;

/**
 * A replace-all as one step: its replacements are taken back or made again all at once.
 */
public class ReplaceAllCommand implements IndentSettings.Command {

    public final List<TextReplacement> replacements;

    public ReplaceAllCommand(List<TextReplacement> replacements) {
        this.replacements = replacements;
    }

    @Override
    public void undo(TextEditor editor) {
        apply(editor, true);
    }

    @Override
    public void redo(TextEditor editor) {
        apply(editor, false);
    }

    private void apply(TextEditor editor, boolean undo) {
        EditableText text = editor.getText();
        // With "a b a" and two replacements of "a" with "xy" at offsets 0 and 4, redo gives "xy b
        // xy" and undo gives back "a b a".
        String result = apply(text.toString(), replacements, undo);
        text.replace(0, text.length(), result, 0, result.length(), false, true, false);
        // An empty list throws here.
        TextReplacement last = replacements.get(replacements.size() - 1);
        // With undo, the end of the last old text is the cursor. With redo, the growth of all the
        // replacements is added, so in the example 4+1 gives 5, and 5+2 gives 7.
        int end = last.offset + last.oldText.length();
        if (!undo) {
            for (TextReplacement replacement : replacements) {
                end += replacement.newText.length() - replacement.oldText.length();
            }
        }
        editor.setCursor(end, true);
    }

    /**
     * Makes the replacements in the text before them, or with undo takes them back in the text
     * after them.
     */
    public static String apply(String text, List<TextReplacement> replacements, boolean undo) {
        StringBuilder builder = new StringBuilder(text.length());
        int from = 0, shift = 0;
        for (TextReplacement replacement : replacements) {
            // In the new text, each offset has moved by the growth of the replacements before it.
            int at = replacement.offset + (undo ? shift : 0);
            builder.append(text, from, at).append(undo ? replacement.oldText : replacement.newText);
            // Skips the text that is being swapped out, which in the example goes from 0 to 2 for
            // the first "xy" on undo.
            from = at + (undo ? replacement.newText : replacement.oldText).length();
            shift += replacement.newText.length() - replacement.oldText.length();
        }
        return builder.append(text, from, text.length()).toString();
    }
}
