package unnamed;

import android.view.View;

import com.draravel.edit.dialog.FontDialog;

/**
 * The home button goes back to the top of the external storage.
 */
public class HomeButtonClickListener implements View.OnClickListener {

    private final FontDialog dialog;

    public HomeButtonClickListener(FontDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.showExternalStorage();
    }
}
