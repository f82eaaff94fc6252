package unnamed;

/**
 * The screen that owns the folder drawer; action modes lock the drawer and let it go again.
 */
public interface FolderDrawerHost {
    void disableFolderDrawer();

    void restoreFolderDrawer();
}
