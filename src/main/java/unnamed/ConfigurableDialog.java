package unnamed;

import android.content.res.Configuration;

/**
 * A dialog that lays itself out again when the screen configuration changes.
 */
public interface ConfigurableDialog {
    boolean isShowing();

    void applyConfiguration(Configuration configuration);
}
