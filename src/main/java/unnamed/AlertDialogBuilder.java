package unnamed;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Tells the user that the editor needs all-files access (API 30 and later); the caller adds the
 * button that opens the system's setting.
 */
public class AlertDialogBuilder extends AlertDialog {

    public AlertDialogBuilder(Context context) {
        super(context);
        setTitle(R.string.all_files_access);
        setMessage(context.getString(R.string.storage_permission));
    }
}
