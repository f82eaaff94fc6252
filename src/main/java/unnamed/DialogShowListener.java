/*
 * Replaces the font dialog's Open button handler once the dialog is shown, so Open applies the
 * selected font file.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.draravel.edit.dialog.FontDialog;

/**
 * Once the dialog shows, Open uses the selected file as the font.
 */
public class DialogShowListener implements DialogInterface.OnShowListener {

    private final FontDialog dialog;
    private final AlertDialog alertDialog;

    public DialogShowListener(FontDialog dialog, AlertDialog alertDialog) {
        this.dialog = dialog;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onShow(DialogInterface d) {
        // The button can only be fetched after the dialog shows, and replacing its click listener
        // also replaces the AlertDialog's own handler, so the dialog does not close by itself.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no file selected, Open does nothing.
                if (dialog.selectedFile != null) {
                    dialog.selectFont(dialog.selectedFile);
                }
            }
        });
    }
}
