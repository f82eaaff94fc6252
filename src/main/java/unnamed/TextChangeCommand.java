/*
 * Holds one edit as an offset, the old text and the new text. undo swaps the new text back for the
 * old, and redo does the reverse; both go through apply.
 */
package unnamed;

import com.draravel.edit.view.TextEditor;

/**
 * One edit: at offset, oldText became newText.
 */
public class TextChangeCommand implements IndentSettings.Command {

    public final int offset;
    public final String oldText;
    public final String newText;

    public TextChangeCommand(int offset, String oldText, String newText) {
        this.offset = offset;
        this.oldText = oldText;
        this.newText = newText;
    }

    @Override
    public void undo(TextEditor editor) {
        apply(editor, newText, oldText);
    }

    @Override
    public void redo(TextEditor editor) {
        apply(editor, oldText, newText);
    }

    private void apply(TextEditor editor, String from, String to) {
        // The span replaced is as long as the text being removed. For offset 4, old "ab" and new
        // "xyz", undo replaces 4..7 with "ab" and puts the cursor at 6.
        editor.getText().replace(offset, offset + from.length(), to, 0, to.length(), false, true, true);
        editor.setCursor(offset + to.length(), true);
    }
}
