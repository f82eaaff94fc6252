package unnamed;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Tells the user why the Android/data folder does not open on Android 13 and later.
 */
public class AndroidDataDialog extends AlertDialog {

    public AndroidDataDialog(Context context) {
        super(context);
        setTitle("Android/data");
        setMessage(context.getString(R.string.android_data_desc));
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (OnClickListener) null);
    }
}
