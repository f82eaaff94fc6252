package unnamed;

/**
 * Implemented by an activity that wants to know when the editor's fast-scroll thumb is dragged.
 */
public interface EditorCallbacks {
    void onFastScrollStart();

    void onFastScrollEnd();
}
