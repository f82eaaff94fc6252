/*
 * Shows a dialog for browsing directories, with the current path in the title, a home button, a
 * list of entries and Open/Cancel buttons. The starting directory comes from the "lastOpenPath"
 * preference if that path still exists, and from external storage otherwise. Each directory change
 * goes through setDirectory, which clears the selection, disables Open and starts a
 * DirectoryLoadTask. The static accessors let the listener, adapter and task classes read and
 * change this dialog's private state.
 */
package com.draravel.edit.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;

import unnamed.AppDialog;
import unnamed.DialogBuilder;
import unnamed.DirectoryAdapter;
import unnamed.DirectoryLoadTask;
import unnamed.FileAdapter;
import unnamed.FileItem;
import unnamed.HomeClickListener;
import unnamed.ItemClickListener;
import unnamed.LocalFileItem;
import unnamed.OpenClickListener;
import unnamed.R;
import unnamed.ThemeUtils;
import unnamed.Utils;

public class OpenDialog extends DialogFragment {

    /**
     * Directory being shown; replaced only by setDirectory with a non-null target.
     */
    private FileItem currentFile;
    /**
     * Set to null on every directory change, so a pick from the previous listing never carries
     * over.
     */
    private FileItem selectedFile;

    private View progressView;
    private TextView titleView;
    private FrameLayout frameLayout;
    private ListView listView;

    private FileAdapter adapter;
    /**
     * Read from preferences each time f() runs and exposed through isFileFilter.
     */
    private boolean fileFilter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(j());

        // Inflated with no parent because the dialog builder attaches it as a custom title.
        View titleLayout = inflater.inflate(R.layout.path_title, null);
        titleView = (TextView) titleLayout.findViewById(R.id.title);
        titleView.setSelected(true);
        ((ImageView) titleLayout.findViewById(R.id.homeImage))
                .setImageResource(ThemeUtils.isDark(j()) ? R.drawable.l_home : R.drawable.d_home);
        titleLayout.findViewById(R.id.homeBtn).setOnClickListener(new HomeClickListener(this));

        View fileLayout = inflater.inflate(R.layout.directory, null, false);
        frameLayout = (FrameLayout) fileLayout.findViewById(R.id.frame);
        progressView = fileLayout.findViewById(R.id.progress);

        listView = (ListView) fileLayout.findViewById(R.id.listview);
        listView.setOnItemClickListener(new ItemClickListener(this));

        // Starts with an empty list, so the list shows no entries until the adapter is given items
        // elsewhere.
        adapter = new DirectoryAdapter(this, j(), R.layout.directory_entry, Collections.<FileItem>emptyList());
        listView.setAdapter(adapter);

        // Sizes the list before the dialog is built, and onConfigurationChanged sizes it again
        // later.
        updateLayoutSize(j().getResources().getConfiguration());

        AppDialog dialog = new DialogBuilder(j()).setView(fileLayout).
                setCustomTitle(titleLayout).setPositiveButton(R.string.open, new OpenClickListener(this))
                .setNegativeButton(R.string.cancel, null)
                .create();

        // Only the Open or Cancel buttons close the dialog, not a touch outside it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void f() {
        super.f();

        // Defaults to true when the preference has never been stored.
        fileFilter = PreferenceManager.getDefaultSharedPreferences(j()).getBoolean("fileFilter", true);

        // Falls back to the storage root both when nothing is saved and when the saved path no
        // longer exists.
        String path = PreferenceManager.getDefaultSharedPreferences(j()).getString("lastOpenPath", null);
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                setDirectory(new LocalFileItem(file));
            } else {
                openStorageRoot();
            }
        } else {
            openStorageRoot();
        }

    }

    private void openStorageRoot() {
        setDirectory(new LocalFileItem(Environment.getExternalStorageDirectory()));
    }

    // Fits the list height to the screen; in portrait it is capped at 60% of the screen height.
    private void updateLayoutSize(Configuration newConfig) {

        final int screenHeightDp = Utils.getScreenHeight(newConfig);
        boolean isLand = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean largeScreen = Utils.isLargeScreen(newConfig);

        // Leaves a fixed margin for the title and buttons. For example, a 640dp portrait screen
        // that is not large gives 640 - 130 = 510, which is then capped to 384. A 360dp landscape
        // screen gives 230, with no cap.
        int dialogHeightDp = screenHeightDp - (largeScreen ? 150 : 130);

        if (!isLand) {
            dialogHeightDp = Math.min(dialogHeightDp, (int) (screenHeightDp * 0.6));
        }

        // The height is in dp, so it is turned into pixels with the display metrics before the
        // layout params are set.
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dialogHeightDp, j().getResources().getDisplayMetrics())));

    }

    /**
     * These static helpers are the only way the other classes reach the private fields and
     * setDirectory.
     */
    public static void goToStorageRoot(OpenDialog dialog) {
        dialog.openStorageRoot();
    }

    public static void changeDirectory(OpenDialog dialog, FileItem target) {
        dialog.setDirectory(target);
    }

    public static FileItem getCurrentFile(OpenDialog dialog) {
        return dialog.currentFile;
    }

    /**
     * Returns the value it has just stored, so a caller can set and use the selection in one
     * expression.
     */
    public static FileItem setSelectedFile(OpenDialog dialog, FileItem file) {
        dialog.selectedFile = file;
        return dialog.selectedFile;
    }

    public static FileItem getSelectedFile(OpenDialog dialog) {
        return dialog.selectedFile;
    }

    public static FileAdapter getAdapter(OpenDialog dialog) {
        return dialog.adapter;
    }

    public static View getProgressView(OpenDialog dialog) {
        return dialog.progressView;
    }

    public static boolean isFileFilter(OpenDialog dialog) {
        return dialog.fileFilter;
    }

    public static ListView getListView(OpenDialog dialog) {
        return dialog.listView;
    }

    private void setDirectory(FileItem target) {
        // A null target is ignored, so the current directory and selection stay as they are.
        if (target != null) {
            selectedFile = null;
            currentFile = target;
            titleView.setText(target.getDisplayName());
            ((AppDialog) c()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            // The task gets an empty parameter array and works from this dialog's state instead.
            Utils.executeTask(new DirectoryLoadTask(this), new Void[0]);

        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the height for the new orientation, so the portrait cap is applied or lifted
        // after a rotation.
        updateLayoutSize(newConfig);

    }

}
