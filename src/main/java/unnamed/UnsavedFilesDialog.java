package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * Asks what to do with the files whose changes are not saved; the caller adds the buttons.
 */
public class UnsavedFilesDialog extends AlertDialog {

    public UnsavedFilesDialog(Context context, List<String> names) {
        super(context);
        setTitle(R.string.unsaved_files);
        setMessage(TextUtils.join("\n", names));
    }
}
