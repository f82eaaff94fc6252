package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.widget.Button;

import java.io.File;

/**
 * Helpers of the file dialogs.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /** The screen height in dp. */
    public static int getScreenHeight(Configuration config) {
        return config.screenHeightDp;
    }

    public static void setButtonEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
    }

    /** Lets the media index know about a file that was written. */
    public static void notifyFileSaved(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
    }
}
