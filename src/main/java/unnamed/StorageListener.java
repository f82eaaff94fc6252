package unnamed;

/**
 * Asked by the file I/O, off the UI thread, for access to a storage volume; the asking thread
 * then waits on {@link StorageLock#lock} until the answer has been stored.
 */
public interface StorageListener {

    void requestStorageAccess(String volumeId, boolean extSdCard, boolean androidData);

    /** The monitor the asking thread waits on. */
    final class Lock {
    }
}
