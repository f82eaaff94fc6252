package unnamed;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.draravel.edit.dialog.SaveAsDialog;

/**
 * Once the save-as dialog shows, its name field takes input and Save saves; Save stays enabled
 * only for a usable name.
 */
public class SaveAsShowListener implements DialogInterface.OnShowListener {

    private final SaveAsDialog dialog;
    private final AlertDialog alertDialog;

    public SaveAsShowListener(SaveAsDialog dialog, AlertDialog alertDialog) {
        this.dialog = dialog;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onShow(DialogInterface d) {
        dialog.nameField.setFocusableInTouchMode(true);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.saveFile();
            }
        });
        dialog.updateSaveButton();
    }
}
