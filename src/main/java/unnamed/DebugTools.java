package unnamed;

import android.os.StrictMode;

/**
 * Debug switches of debuggable builds.
 */
public final class DebugTools {

    private static final DebugTools instance = new DebugTools();

    public static DebugTools getInstance() {
        return instance;
    }

    /** With StrictMode on, disk and network access on the main thread is logged. */
    public void setStrictModeEnabled(boolean enabled) {
        StrictMode.setThreadPolicy(enabled
                ? new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build()
                : StrictMode.ThreadPolicy.LAX);
    }
}
