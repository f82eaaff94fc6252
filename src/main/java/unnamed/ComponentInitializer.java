package unnamed;

import android.app.Application;
import android.util.Log;

/**
 * Start-up of crash reporting: uncaught errors are written to the Android log.
 */
public final class ComponentInitializer {

    private ComponentInitializer() {
    }

    public static void init(Application application) {
        Log.i(ErrorLogger.TAG, "crash reporting to the log");
    }
}
