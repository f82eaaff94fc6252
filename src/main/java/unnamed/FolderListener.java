package unnamed;

/**
 * A screen that shows a folder: told when storage becomes readable and when the drawer picks a path.
 */
public interface FolderListener {

    void onStorageReady();

    void onPathSelected(String path);
}
