package unnamed;

/**
 * Told of a storage entry that a dialog has made or changed.
 */
public interface StorageCallback {

    void onItemAdded(StorageEntry entry);
}
