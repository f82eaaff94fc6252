package unnamed;

import android.os.Environment;

/**
 * Folders that the system keeps from apps.
 */
public final class RestrictedPaths {

    /** Other apps' data; not open to apps from Android 13 on. */
    public static final String ANDROID_DATA = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data";

    private RestrictedPaths() {
    }
}
