package unnamed;

/**
 * A storage volume: its label (null when it has none), where it is mounted and whether it can be
 * taken out. (Storage area's smallest version; the file browser's takes its place.)
 */
public class StorageInfo {

    public String label;
    public String path;
    public boolean removable;
}
