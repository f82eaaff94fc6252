package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.appcompat.app.AlertDialog;

/**
 * Explains why the editor needs a folder of a volume (its root, or its Android/data folder for
 * request 11), then lets the user grant it in the system's folder picker. Every way out releases
 * the thread waiting on {@link StorageLock#lock}: a cancel here, the picker's result in the
 * activity.
 */
public class StorageDialog extends AlertDialog implements DialogInterface.OnCancelListener {

    public StorageDialog(final Activity activity, final int requestCode, final StorageInfo info) {
        super(activity);
        String label = info != null && info.getLabel() != null ? info.getLabel() : activity.getString(R.string.sd_card);
        setTitle(R.string.storage_access);
        setMessage(activity.getString(requestCode == 11 ? R.string.storage_access_data : R.string.storage_access_root, label));
        setOnCancelListener(this);
        setButton(BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                if (info != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents", info.id + ":" + (requestCode == 11 ? "Android/data" : "")));
                }
                try {
                    activity.startActivityForResult(intent, requestCode);
                } catch (RuntimeException e) {
                    ErrorLogger.logError(e);
                    onCancel(dialog);
                }
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancel(dialog);
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        synchronized (StorageLock.lock) {
            StorageLock.lock.notify();
        }
    }
}
