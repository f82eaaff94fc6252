/*
 * Base activity that obtains storage access for file editing: broad storage permission at
 * creation, and per-volume access grants requested through requestStorageAccess.
 * requestStorageAccess either starts a system access intent or posts a message that handleMessage
 * turns into a StorageDialog. Results come back through onActivityResult. It saves the granted URI
 * in default shared preferences under a per-volume key, persists the URI permission, and then
 * notifies the shared StorageLock monitor so the waiting thread continues. Subclasses override
 * onStorageReady, which is called here once all-files access or the runtime permissions are
 * confirmed by a result callback.
 */
package com.draravel.edit.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import unnamed.StorageHandler;
import unnamed.AlertDialogBuilder;
import unnamed.R;
import unnamed.AppHelper;
import unnamed.Analytics;
import unnamed.StorageDialog;
import unnamed.StorageListener;
import unnamed.StorageInfo;
import unnamed.StorageLock;
import unnamed.StorageUtils;
import androidx.core.app.ActivityCompat;
import unnamed.ErrorLogger;
import androidx.core.content.ContextCompat;
import unnamed.BaseActivity;

public abstract class DocumentActivity extends BaseActivity implements StorageListener, StorageHandler.StorageCallback {

    /**
     * Constructed with this activity as its callback; requestStorageAccess posts the dialog
     * messages to it, and they arrive in handleMessage.
     */
    public final StorageHandler handler = new StorageHandler(this);

    /**
     * Volume the current request concerns. It is set by requestStorageAccess and read both when
     * the dialog is built and when results are saved, so a second request made before the first
     * result arrives replaces it.
     */
    public String volumeId;

    /**
     * Empty hook, called after storage permission is confirmed by a permission or settings result.
     */
    public void onStorageReady() {

    }

    @Override
    public final void handleMessage(Message message) {

        try {

            final int what = message.what;

            // Message 3 shows the dialog in mode 3 for the requested volume. Message 11 does the
            // same in mode 11, but for "primary" the volume info is built here from the primary
            // storage directory instead of StorageUtils.
            if (3 == what) {

                StorageDialog dialog = new StorageDialog(this, 3, StorageUtils.getStorageInfo(this, volumeId));
                // A finishing activity cannot show a dialog, so the dialog's cancel handling is
                // run directly instead.
                if (!isFinishing())
                    dialog.show();
                else
                    dialog.onCancel(dialog);

            } else if (11 == what) {
                StorageInfo info;
                if ("primary".equals(volumeId)) {
                    // From Android N the system's description of the primary volume is used; older
                    // versions get a fixed English label.
                    String desc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? ((StorageManager) getSystemService(Context.STORAGE_SERVICE))
                            .getPrimaryStorageVolume().getDescription(this) : "Primary Storage";

                    info = new StorageInfo("primary", desc, Environment.getExternalStorageDirectory().getAbsolutePath(), null, false);
                } else {
                    info = StorageUtils.getStorageInfo(this, volumeId);
                }

                StorageDialog dialog = new StorageDialog(this, 11, info);
                if (!isFinishing())
                    dialog.show();
                else
                    dialog.onCancel(dialog);
            }


        } catch (Throwable e) {
            ErrorLogger.logError(e);
            // No dialog is showing, so the waiting thread is released here.
            StorageListener.Lock lock = StorageLock.lock;
            synchronized (lock) {
                lock.notify();
            }
        }

    }

    @Override
    public void requestStorageAccess(String volumeId, boolean extSdCard, boolean androidData) {

        this.volumeId = volumeId;

        // On Android N and later a removable card gets the per-volume access intent, whose result
        // arrives under request code 9. If no volume or intent is available, the waiting thread is
        // released at once with nothing stored; this path never falls back to a dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && extSdCard) {

            StorageVolume volume = StorageUtils.getStorageVolume(this, volumeId);
            if (volume != null) {
                Intent intent = volume.createAccessIntent(null);
                if (intent != null) {
                    startActivityForResult(intent, 9);
                    return;
                }
            }

            StorageListener.Lock lock = StorageLock.lock;
            synchronized (lock) {
                lock.notify();
            }

            return;
        }

        // Below N, or for non-card volumes, the Android/data request takes precedence over the
        // plain dialog.
        if (androidData) {
            handler.sendMessage(Message.obtain(handler, 11));
            return;
        }

        handler.sendMessage(Message.obtain(handler, 3));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 3 stores only a tree URI from the external storage provider that points at the root
        // of a non-primary volume. Example: segments ["tree", "1234-ABCD:"] split to
        // ["1234-ABCD"], because the trailing empty part is dropped, so the URI is saved under
        // "extSdUri" plus the volume ID. "1234-ABCD:Download" splits into two parts and is
        // ignored.
        if (requestCode == 3) {

            if (resultCode == Activity.RESULT_OK && data != null) {

                Uri uri = data.getData();

                if (uri != null) {

                    // The grant is logged for any returned URI, even one that the check below
                    // rejects.
                    Analytics.logEvent("grant_access", Uri.decode(uri.toString()));

                    String uriAuthority = uri.getAuthority();
                    List<String> paths = uri.getPathSegments();

                    if ("com.android.externalstorage.documents".equals(uriAuthority) && paths != null && paths.size() == 2
                            && "tree".equals(paths.get(0))) {
                        String[] ids = paths.get(1).split(":");

                        if (ids.length == 1 && !"primary".equalsIgnoreCase(ids[0]) && volumeId != null) {
                            PreferenceManager.getDefaultSharedPreferences(this)
                                    .edit().putString("extSdUri" + volumeId,
                                    uri.toString()).apply();

                            AppHelper.persistUri(this, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    }
                }

            }

            // Notified in every outcome (granted, cancelled, or an unusable folder picked), so the
            // waiting thread always resumes.
            StorageListener.Lock lock = StorageLock.lock;
            synchronized (lock) {
                lock.notify();
            }
            return;

        }

        if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                Uri uri = data.getData();

                if (uri != null && volumeId != null) {

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    String oldUri = preferences.getString("extVolumeUri" + volumeId, null);

                    // Writing and logging happen only when the URI differs from the stored one,
                    // but the permission is persisted on every grant.
                    if (!uri.toString().equals(oldUri)) {
                        preferences.edit().putString("extVolumeUri" + volumeId, uri.toString()).apply();

                        Analytics.logEvent("grant_access", Uri.decode(uri.toString()));
                    }

                    AppHelper.persistUri(this, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                }
            }

            StorageListener.Lock lock = StorageLock.lock;
            synchronized (lock) {
                lock.notify();
            }

            return;
        }

        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                Uri uri = data.getData();

                if (uri != null && volumeId != null) {

                    // The Android/data grant is stored under a separate "dataUri:" key, so it does
                    // not replace the card grant for the same volume.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("dataUri:" + volumeId,
                            uri.toString()).apply();

                    AppHelper.persistUri(this, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                }
            }

            StorageListener.Lock lock = StorageLock.lock;
            synchronized (lock) {
                lock.notify();
            }
            return;
        }

        // Return from the all-files settings screen opened from onCreate or from the snackbar
        // below; the lock is not notified here. Results on versions before R are ignored.
        if (requestCode == 102) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    Toolbar toolbar = findViewById(R.id.toolbar);

                    if (toolbar != null) {
                        // Still not granted: the action reopens the same settings screen under
                        // code 102, so each refusal comes back here. A toast is shown instead when
                        // the layout has no toolbar.
                        Snackbar snackbar = Snackbar.make(toolbar, R.string.storage_permission,
                                Snackbar.LENGTH_LONG);
                        snackbar.setAction(R.string.edit, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                            Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, 102);

                                } catch (Throwable e) {
                                    AppHelper.showError(DocumentActivity.this, R.string.operation_failed, e, true);
                                }
                            }
                        });
                        snackbar.show();

                    } else {
                        Toast.makeText(this, R.string.storage_permission, Toast.LENGTH_LONG).show();
                    }
                } else {
                    onStorageReady();
                }
            }

        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Android R broad access is the all-files special permission, which is granted on a
        // settings screen. The dialog appears only when that permission is missing, and only its
        // positive button is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                AlertDialogBuilder builder = new AlertDialogBuilder(this);
                builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                try {
                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                            Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, 102);

                                } catch (Throwable e) {
                                    AppHelper.showError(DocumentActivity.this, R.string.operation_failed, e, true);
                                }
                            }
                        });

                builder.show();
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M through Q only the missing runtime permissions are requested, under code 101.
            // Example: read granted and write denied means only write is requested; if both are
            // granted, nothing is requested.
            boolean canRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            boolean canWrite = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;

            String[] permissions = null;
            if (!canRead && !canWrite) {
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            } else if (!canRead) {
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            } else if (!canWrite) {
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }

            if (permissions != null) {
                ActivityCompat.requestPermissions(this, permissions, 101);
            }
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 101) {

            // An empty result array, as for an interrupted request, counts as refused; otherwise
            // one denial is enough. Example: [GRANTED, DENIED] gives false.
            boolean granted = grantResults.length > 0;

            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        break;
                    }
                }
            }

            if (granted) {
                onStorageReady();
            } else {
                Toolbar toolbar = findViewById(R.id.toolbar);

                if (toolbar != null) {
                    Snackbar snackbar = Snackbar.make(toolbar, R.string.storage_permission,
                            Snackbar.LENGTH_LONG);
                    // The action opens the app's details settings page rather than asking for the
                    // permissions again.
                    snackbar.setAction(R.string.edit, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);

                            } catch (Throwable e) {
                                AppHelper.showError(DocumentActivity.this, R.string.operation_failed, e, true);
                            }
                        }
                    });
                    snackbar.show();

                } else {
                    Toast.makeText(this, R.string.storage_permission, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Other request codes are handled by the base activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
