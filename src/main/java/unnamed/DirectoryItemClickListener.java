/*
 * Handles taps on the font dialog's rows, changing folder or selection through the dialog's shared
 * fields.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.draravel.edit.dialog.FontDialog;

import java.io.File;

/**
 * A folder row opens the folder; a file row selects the file and enables Open.
 */
public class DirectoryItemClickListener implements AdapterView.OnItemClickListener {

    private final FontDialog dialog;

    public DirectoryItemClickListener(FontDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = dialog.adapter.getItem(position);
        if (file.isDirectory()) {
            // The ".." row is a folder as well, so tapping it moves up one level.
            dialog.showDirectory(file);
        } else {
            dialog.selectedFile = file;
            // Redraws the rows so the highlight moves to the newly selected file.
            dialog.adapter.notifyDataSetChanged();
            // getDialog returns a plain Dialog, hence the cast needed to reach the positive
            // button.
            DialogUtils.setButtonEnabled(((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE), true);
        }
    }
}
