package unnamed;

/**
 * Refreshes the app bar's items when the editor's state changed.
 */
public interface AppBarListener {
    void refreshAppBar();
}
