package unnamed;

/**
 * Opens the file browser at a folder.
 */
public interface PathOpener {
    void openPath(String path);
}
