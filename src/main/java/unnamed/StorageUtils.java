package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's storage volumes. (Storage area's smallest version; the file browser's takes its
 * place.)
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** The mounted volumes other than the primary one. */
    public static List<StorageInfo> getStorageVolumes(Context context) {
        return new ArrayList<>();
    }
}
