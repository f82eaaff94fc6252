package unnamed;

import android.app.Application;
import android.util.Log;

/**
 * Start-up of the outside services; none is used, so this only logs.
 */
public final class ServiceInitializer {

    private ServiceInitializer() {
    }

    public static void init(Application application) {
        Log.i(ErrorLogger.TAG, "no outside services");
    }
}
