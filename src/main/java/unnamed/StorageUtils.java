package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's storage volumes: the internal storage and the SD cards and drives beside it.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * The volumes other than the internal storage, found by the app folders the system keeps on
     * each of them ("<root>/Android/data/<package>/files").
     */
    public static List<StorageInfo> getStorageVolumes(Context context) {
        List<StorageInfo> result = new ArrayList<>();
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String path = dirs[i].getAbsolutePath();
            int end = path.indexOf("/Android/data/");
            if (end < 0) {
                continue;
            }
            File root = new File(path.substring(0, end));
            String label = null;
            Object volume = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StorageVolume v = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolume(dirs[i]);
                if (v != null) {
                    label = v.getDescription(context);
                    volume = v;
                }
            }
            result.add(new StorageInfo(root.getName(), label, root.getAbsolutePath(), volume,
                    Environment.isExternalStorageRemovable(dirs[i])));
        }
        return result;
    }

    /** The volume of that id; "primary" is the internal storage. Null when there is none. */
    public static StorageInfo getStorageInfo(Context context, String volumeId) {
        if ("primary".equals(volumeId)) {
            return internal(context);
        }
        for (StorageInfo info : getStorageVolumes(context)) {
            if (info.id.equals(volumeId)) {
                return info;
            }
        }
        return null;
    }

    /** The system's volume of that id (API 24 and later), or null. */
    public static StorageVolume getStorageVolume(Context context, String volumeId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || volumeId == null) {
            return null;
        }
        for (StorageVolume volume : ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolumes()) {
            if (volume.isPrimary() ? "primary".equals(volumeId) : volumeId.equals(volume.getUuid())) {
                return volume;
            }
        }
        return null;
    }

    /** The volume that holds the path, or null for a path on no volume (a server, say). */
    public static StorageInfo getStorage(Context context, String path) {
        if (path == null) {
            return null;
        }
        for (StorageInfo info : getStorageVolumes(context)) {
            if (isInside(path, info.path)) {
                return info;
            }
        }
        StorageInfo internal = internal(context);
        return isInside(path, internal.path) ? internal : null;
    }

    /** The icon of the storage that holds the path. */
    public static int getIcon(Context context, String path) {
        StorageInfo info = getStorage(context, path);
        if (info == null) {
            return R.drawable.folder;
        }
        if ("primary".equals(info.id)) {
            return R.drawable.ic_phone_24dp;
        }
        return info.removable ? R.drawable.ic_usb_24dp : R.drawable.ic_sd_24dp;
    }

    private static StorageInfo internal(Context context) {
        return new StorageInfo("primary", context.getString(R.string.internal_storage),
                Environment.getExternalStorageDirectory().getAbsolutePath(), null, false);
    }

    private static boolean isInside(String path, String root) {
        return path.equals(root) || path.startsWith(root + "/");
    }
}
