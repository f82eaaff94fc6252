package unnamed;

/**
 * Told where the touch view's cursor and selection are drawn, in content coordinates (x, top of
 * the line) with the line height; (-1, -1) means no cursor.
 */
public interface CursorListener {
    void onCursorChanged(float x, float y, float lineHeight);

    void onSelectionUpdate(float leftX, float leftY, float rightX, float rightY, float lineHeight);
}
