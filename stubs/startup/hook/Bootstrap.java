package startup.hook;

import android.app.Activity;

/**
 * Stand-in for an outside start-up hook that MainActivity calls first in onCreate. Its code is
 * not part of this project and can't be had; this stand-in does nothing, so the screen starts as
 * it would without it.
 */
public final class Bootstrap {

    private Bootstrap() {
    }

    public static void install(Activity activity) {
    }
}
