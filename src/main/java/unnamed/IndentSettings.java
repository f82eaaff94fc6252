package unnamed;

import com.draravel.edit.view.TextEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * The undo and redo stack of an editor, with the point where its text was last saved.
 */
public class IndentSettings {

    /** An edit that can be taken back and made again on the editor's text. */
    public interface Command {
        void undo(TextEditor editor);

        void redo(TextEditor editor);
    }

    public final TextEditor editor;
    private final List<Command> commands = new ArrayList<>();
    /** The number of commands that are done; the ones after it can be redone. */
    private int position;
    /** The position of the saved text; -1 when no position holds it. */
    private int savedPosition;
    private CommandStackListener listener;

    public IndentSettings(TextEditor editor) {
        this.editor = editor;
    }

    public void setListener(CommandStackListener listener) {
        this.listener = listener;
    }

    public void push(Command command) {
        commands.subList(position, commands.size()).clear();
        if (savedPosition > position) {
            savedPosition = -1;
        }
        commands.add(command);
        position++;
        notifyChanged();
    }

    /** Forgets every command; the text as it is counts as saved. */
    public void clear() {
        commands.clear();
        position = 0;
        savedPosition = 0;
        notifyChanged();
    }

    public boolean isModified() {
        return position != savedPosition;
    }

    public void markSaved() {
        savedPosition = position;
        notifyChanged();
    }

    /** The text differs from the saved one whatever is undone. */
    public void markModified() {
        savedPosition = -1;
        notifyChanged();
    }

    public boolean canUndo() {
        return position > 0;
    }

    public void undo() {
        if (canUndo()) {
            commands.get(--position).undo(editor);
            notifyChanged();
        }
    }

    public boolean canRedo() {
        return position < commands.size();
    }

    public void redo() {
        if (canRedo()) {
            commands.get(position++).redo(editor);
            notifyChanged();
        }
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onCommandStackChanged();
        }
    }
}
