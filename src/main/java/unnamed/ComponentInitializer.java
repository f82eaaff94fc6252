package unnamed;

import android.app.Application;
import android.util.Log;

/**
 * Start-up of crash reporting, which has no service here: it only logs one line. Uncaught errors
 * reach the Android log through the system's handler, to which BaseApplication's passes them on.
 */
public final class ComponentInitializer {

    private ComponentInitializer() {
    }

    public static void init(Application application) {
        Log.i(ErrorLogger.TAG, "crash reporting to the log");
    }
}
