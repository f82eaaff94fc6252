package unnamed;

import android.app.Application;
import android.util.Log;

/**
 * Usage events and properties, written to the Android log; no analytics service is used.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void init(Application application) {
        Log.i(TAG, "started for " + application.getPackageName());
    }

    public static void logEvent(String name, String value) {
        Log.i(TAG, "event " + name + ": " + value);
    }

    public static void setProperty(String name, String value) {
        Log.i(TAG, "property " + name + " = " + value);
    }
}
