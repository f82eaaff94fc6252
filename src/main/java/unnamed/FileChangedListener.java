package unnamed;

/**
 * Told when the editor shows another document, or the shown one changed its state.
 */
public interface FileChangedListener {
    void onFileChanged(EditorFile file);
}
