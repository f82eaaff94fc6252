package unnamed;

import android.content.Context;

import com.draravel.edit.activity.BaseApplication;

import java.io.File;

/**
 * The app's temporary files: the cache folders (the bug report's log, for one). Session copies of
 * unsaved text live in the files folder and are left alone.
 */
public final class CacheManager {

    public static final CacheManager instance = new CacheManager();

    private CacheManager() {
    }

    /** Deletes what the cache folders hold; takes disk time, so it runs off the UI thread. */
    public void clear() {
        Context context = BaseApplication.getInstance();
        if (context != null) {
            delete(context.getCacheDir(), false);
            delete(context.getExternalCacheDir(), false);
        }
    }

    private static void delete(File file, boolean self) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        if (self && !file.delete()) {
            ErrorLogger.log("Cannot delete " + file);
        }
    }
}
