/*
 * Wraps a single FontDialog fragment, created along with the wrapper, so that show, isShowing and
 * the dismiss listener all act on that one instance. show adds it to the activity's support
 * fragment manager under the tag "fontDialog". The listener is stored on the fragment and called
 * from its onDismiss.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import com.draravel.edit.dialog.FontDialog;

/**
 * Shows the font file dialog (FontDialog) through the activity's support fragment manager.
 */
public class ExternalFontDialog {

    /** The font dialog that tells when it is dismissed. */
    public static class Fragment extends FontDialog {

        public DialogInterface.OnDismissListener onDismissListener;

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The fragment's own dismissal runs before the outside listener is told.
            super.onDismiss(dialog);
            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialog);
            }
        }
    }

    private final Activity activity;
    private final Fragment fontDialog = new Fragment();

    public ExternalFontDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        // The activity must be an AppCompatActivity, or this cast throws ClassCastException.
        fontDialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "fontDialog");
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        fontDialog.onDismissListener = listener;
    }

    public boolean isShowing() {
        // getDialog is null until the fragment has created its dialog, so that case counts as not
        // showing.
        return fontDialog.getDialog() != null && fontDialog.getDialog().isShowing();
    }

    public void applyConfiguration(Configuration newConfig) {
        fontDialog.onConfigurationChanged(newConfig);
    }
}
