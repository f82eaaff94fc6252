package unnamed;

import android.view.View;

import com.draravel.edit.dialog.SaveAsDialog;

/**
 * The home button of the save-as dialog goes back to the top of the external storage.
 */
public class SaveAsHomeButtonClickListener implements View.OnClickListener {

    private final SaveAsDialog dialog;

    public SaveAsHomeButtonClickListener(SaveAsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.showStorageRoot();
    }
}
