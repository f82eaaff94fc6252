package unnamed;

/**
 * A storage volume: its id ("primary" for the internal storage, else the volume's uuid), the
 * label the user knows it by, the path of its root, and whether it can be taken out.
 */
public class StorageInfo {

    public final String id;
    public final String label;
    public final String path;
    /** The system's StorageVolume on API 24 and later, else null. */
    public final Object volume;
    public final boolean removable;

    public StorageInfo(String id, String label, String path, Object volume, boolean removable) {
        this.id = id;
        this.label = label;
        this.path = path;
        this.volume = volume;
        this.removable = removable;
    }

    public String getLabel() {
        return label;
    }
}
