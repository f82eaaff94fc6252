package unnamed;

/**
 * Told when the selection of an {@link EditableText} is reported; start equals end for a cursor.
 */
public interface SelectionListener {
    void onSelectionChanged(int start, int end);
}
