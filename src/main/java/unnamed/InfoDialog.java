/*
 * A ConfirmDialog showing the info's title and message with a single OK button that only closes
 * it.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a notice with an OK button.
 */
public class InfoDialog extends ConfirmDialog {

    public InfoDialog(Context context, DialogInfo info) {
        super(context, info.title, info.message);
        setButton(BUTTON_POSITIVE, context.getText(R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
