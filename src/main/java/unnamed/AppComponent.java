package unnamed;

import android.app.Activity;

/**
 * An add-on bound to the main screen for its lifetime.
 */
public interface AppComponent {
    void attach(Activity activity);

    void destroy();
}
