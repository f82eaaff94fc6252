/*
 * Wraps the given SharedPreferences so the settings store can be passed around as one object.
 */
package unnamed;

import android.content.SharedPreferences;

/**
 * The app's settings store.
 */
public class Preferences {

    public final SharedPreferences sharedPreferences;

    public Preferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }
}
