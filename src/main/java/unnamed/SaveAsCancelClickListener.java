/*
 * Closes the save-as dialog it belongs to when its button is clicked.
 */
package unnamed;

import android.content.DialogInterface;

import com.draravel.edit.dialog.SaveAsDialog;

/**
 * Cancel closes the save-as dialog without saving.
 */
public class SaveAsCancelClickListener implements DialogInterface.OnClickListener {

    private final SaveAsDialog dialog;

    public SaveAsCancelClickListener(SaveAsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // Allowing state loss lets it close even after the activity has saved its state.
        dialog.dismissAllowingStateLoss();
    }
}
