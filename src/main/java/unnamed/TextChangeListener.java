package unnamed;

/**
 * Told of every recorded change of an {@link EditableText}: at offset, oldText became newText.
 */
public interface TextChangeListener {
    void onTextChanged(int offset, String oldText, String newText);
}
