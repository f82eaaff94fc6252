/*
 * Passes each edit of the save-as dialog's name field on to the dialog, which then decides its
 * save button again; the two earlier callbacks are left empty.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.draravel.edit.dialog.SaveAsDialog;

/**
 * Checks the save-as dialog's file name as it is typed.
 */
public class FileNameTextWatcher implements TextWatcher {

    private final SaveAsDialog dialog;

    public FileNameTextWatcher(SaveAsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs once per edit, after the text has changed.
        dialog.updateSaveButton();
    }
}
