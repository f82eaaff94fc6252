package unnamed;

import android.content.res.Configuration;
import android.widget.Button;

/**
 * Helpers of the file dialogs.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /** The screen width in dp. */
    public static int getScreenWidth(Configuration config) {
        return config.screenWidthDp;
    }

    public static void setButtonEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
    }
}
