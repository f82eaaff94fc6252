package unnamed;

/**
 * Told when the undo stack changed: an edit, an undo or redo, a save or a new text.
 */
public interface CommandStackListener {
    void onCommandStackChanged();
}
