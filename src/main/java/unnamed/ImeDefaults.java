package unnamed;

import android.content.SharedPreferences;

/**
 * The default of the "imeBehavior" preference (ON, OFF or AGGRESSIVE).
 */
public final class ImeDefaults {

    private ImeDefaults() {
    }

    /** Suggestions off, as the settings screen labels the default. */
    public static String getDefault(SharedPreferences preferences) {
        return "OFF";
    }
}
