/*
 * Lets the user browse folders from external storage and store a picked file as the external font
 * in default preferences. onCreateDialog builds the path title, the list with an empty adapter and
 * the sized frame, and hands this fragment to each listener, which share its public fields.
 * onStart opens external storage only on the first start. showDirectory clears the selection,
 * disables Open and starts a background load. selectFont writes the preference keys and dismisses.
 * showDirectory reads the button from getDialog(), so it needs onCreateDialog to have run.
 */
package com.draravel.edit.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;

import unnamed.AppHelper;
import unnamed.DialogUtils;
import unnamed.FileListAdapter;
import unnamed.HomeButtonClickListener;
import unnamed.DirectoryItemClickListener;
import unnamed.DirectoryAdapter;
import unnamed.DialogShowListener;
import unnamed.DirectoryLoadTask;
import unnamed.R;
import unnamed.ThemeUtils;

/**
 * Picks a font file through a folder browser; the public fields are shared with the listener,
 * adapter and task objects built around it.
 */
public class FontDialog extends DialogFragment {

    public FrameLayout frameLayout;

    public TextView titleView;

    public ListView listView;
    public FileListAdapter adapter;

    public View progressView;

    /**
     * Stays null until the first showDirectory call, which is how onStart tells a first start from
     * a return.
     */
    public File currentDirectory;

    /**
     * Cleared on every folder change, so a pick never carries over into another folder.
     */
    public File selectedFile;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        View customTitle = layoutInflater.inflate(R.layout.path_title, null);
        titleView = customTitle.findViewById(R.id.title);
        // A TextView only runs a marquee while selected, so this lets a long path scroll if the
        // layout ellipsizes it that way.
        titleView.setSelected(true);

        ImageView homeImage = customTitle.findViewById(R.id.homeImage);
        homeImage.setImageResource(
                ThemeUtils.isDarkTheme(getActivity()) ? R.drawable.l_home : R.drawable.d_home);
        View home = customTitle.findViewById(R.id.homeBtn);

        home.setOnClickListener(new HomeButtonClickListener(this));

        View dlgView = layoutInflater.inflate(R.layout.directory, null, false);
        frameLayout = dlgView.findViewById(R.id.frame);
        progressView = dlgView.findViewById(R.id.progress);

        listView = dlgView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new DirectoryItemClickListener(this));

        // Starts with an empty list; entries appear only after a folder has been loaded.
        adapter = new DirectoryAdapter(this, getActivity(), R.layout.directory_entry,
                Collections.<File> emptyList());
        listView.setAdapter(adapter);

        // Sized from the configuration at creation time; onConfigurationChanged repeats this on
        // later rotations.
        updateLayoutSize(getActivity().getResources().getConfiguration());

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(dlgView)
                .setCustomTitle(customTitle).setPositiveButton(R.string.open, null)
                .setNegativeButton(R.string.cancel, null).create();

        alertDialog.setOnShowListener(new DialogShowListener(this, alertDialog));
        // Touches outside the dialog do not close it, so only its buttons end browsing.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Begin loading and displaying files; a return to the dialog keeps the folder browsed.
        if (currentDirectory == null) {
            showExternalStorage();
        }
    }

    public void showExternalStorage() {
        // Shortcut that restarts browsing at the external storage root.
        showDirectory(Environment.getExternalStorageDirectory());
    }

    private void updateLayoutSize(Configuration config) {

        int height = DialogUtils.getScreenHeight(config);

        // Both branches subtract 120, but only portrait is also capped at 60% of the height.
        final boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        int size = 0;
        if (landscape) {
            size = height - 120;
        }
        else {
            size = height - 120;
            // Example: height 600 gives 480 in landscape, but min(480, 360) = 360 in portrait.
            size = Math.min(size, (int) (height * 0.6));
        }

        // The size is in dp and is converted to pixels here; the frame matches its parent's width.
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, size, getActivity().getResources().getDisplayMetrics())));
    }

    /**
     * A null folder is ignored and changes nothing.
     */
    public void showDirectory(File dir) {
        if (dir != null) {
            selectedFile = null;
            this.currentDirectory = dir;
            titleView.setText(dir.getPath());

            // Open stays disabled while the new folder loads, so nothing from the old listing can
            // be opened.
            Button okButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            DialogUtils.setButtonEnabled(okButton, false);

            // Runs after currentDirectory is set, so the task, which is given this fragment, sees
            // the new folder.
            AppHelper.execute(new DirectoryLoadTask(this));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutSize(newConfig);
    }

    /**
     * Stores the choice in two keys, type FONT_EXTERNAL and the file path, then closes the dialog.
     */
    public void selectFont(File file) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // apply writes the preferences in the background and does not report failure.
        preferences.edit().putString("fontType", "FONT_EXTERNAL")
                .putString("fontPath", file.getPath()).apply();

        dismiss();
    }

}
