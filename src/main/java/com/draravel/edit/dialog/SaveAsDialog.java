/*
 * Lets the user pick a folder and a file name, then saves the active editor text there.
 * onCreateDialog builds the path title, the listing and the name field, and hands this fragment to
 * each listener and task. onStart reads the fileFilter preference, then on the first start only
 * fills in a name from the open file and opens the last save folder or the storage root.
 * setCurrentFileItem disables Save and starts loading a folder, and updateSaveButton decides from
 * the folder, the name and the listing whether Save is enabled. saveFile fills in any text or file
 * not given through setSaveSources and starts the save, which ends in the onSave callbacks.
 */
package com.draravel.edit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.edit.activity.MainActivity;
import com.draravel.edit.view.TextEditor;

import java.io.File;
import java.util.Collections;

import androidx.appcompat.app.AlertDialog;
import unnamed.FeatureFlags;
import unnamed.AppHelper;
import unnamed.DialogUtils;
import unnamed.FileEntryAdapter;
import unnamed.SaveAsHomeButtonClickListener;
import unnamed.SaveAsItemClickListener;
import unnamed.FileNameTextWatcher;
import unnamed.SaveAsCancelClickListener;
import unnamed.SaveAsShowListener;
import unnamed.SaveAsDirectoryLoadTask;
import unnamed.SaveFileTask;
import unnamed.R;
import unnamed.LocalFile;
import unnamed.EditorFile;
import unnamed.FileItem;
import unnamed.EditableText;
import unnamed.ThemeUtils;

public abstract class SaveAsDialog extends DialogFragment {

    private TextView titleView;
    private FrameLayout frameLayout;

    private ListView listView;
    public FileEntryAdapter adapter;

    public View progressView;

    /**
     * The folder being browsed; null until the first load, and remembered as the last save path
     * after a successful save.
     */
    public FileItem currentFile;

    public EditText nameField;

    /**
     * Reread from preferences on each start, defaulting to true.
     */
    public boolean fileFilter;

    /**
     * Set through setSaveSources or, when missing, taken from the activity's active editor.
     */
    public EditorFile openFile;

    public EditableText editorText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        View customTitle = layoutInflater.inflate(R.layout.path_title, null);
        titleView = customTitle.findViewById(R.id.title);
        titleView.setSelected(true);

        ImageView homeImage = customTitle.findViewById(R.id.homeImage);
        homeImage.setImageResource(
                ThemeUtils.isDarkTheme(getActivity()) ? R.drawable.l_home : R.drawable.d_home);
        View home = customTitle.findViewById(R.id.homeBtn);

        home.setOnClickListener(new SaveAsHomeButtonClickListener(this));

        View dlgView = layoutInflater.inflate(R.layout.save_as, null, false);
        frameLayout = dlgView.findViewById(R.id.frame);
        progressView = dlgView.findViewById(R.id.progress);

        listView = dlgView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new SaveAsItemClickListener(this));

        adapter = new FileEntryAdapter(getActivity(), R.layout.directory_entry,
                Collections.<FileItem> emptyList());
        listView.setAdapter(adapter);

        updateLayoutSize(getActivity().getResources().getConfiguration());

        nameField = dlgView.findViewById(R.id.name);
        // Not focusable at creation, so the name field cannot take focus or input at this point.
        nameField.setFocusable(false);
        nameField.addTextChangedListener(new FileNameTextWatcher(this));

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(dlgView)
                .setCustomTitle(customTitle).setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, new SaveAsCancelClickListener(this))
                .create();

        alertDialog.setOnShowListener(new SaveAsShowListener(this, alertDialog));
        // Touches outside do not close the dialog; only Cancel or Save end it.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * A null item is ignored. Save is disabled before the load, and updateSaveButton can enable it
     * again from the new listing.
     */
    public void setCurrentFileItem(FileItem item) {
        if (item != null) {
            currentFile = item;
            titleView.setText(item.getPath());

            // The button is only touched when a dialog exists; the load starts either way.
            if (getDialog() != null) {
                Button saveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
                DialogUtils.setButtonEnabled(saveButton, false);
            }

            AppHelper.execute(new SaveAsDirectoryLoadTask(this));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        fileFilter = preferences.getBoolean("fileFilter", true);
        // A return to the dialog keeps the folder and the name that the user chose.
        if (currentFile != null) {
            return;
        }

        EditorFile openFile = resolveOpenFile();
        if (openFile != null) {
            String name = openFile.getName();
            // Example: "notes" becomes "notes.txt", while "a.md" or ".bashrc" is kept as is
            // because it already holds a dot.
            if (name.contains(".")) {
                nameField.setText(name);
            }
            else {
                nameField.setText(String.format("%s.txt", name));
            }
        }

        String path = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("lastSaveAsPath", null);
        // Falls back to the storage root when no path was saved or the saved path no longer
        // exists.
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                // Begin loading and displaying files
                setCurrentFileItem(new LocalFile(file));
            }
            else {
                showStorageRoot();
            }
        }
        else {
            showStorageRoot();
        }
    }

    public void showStorageRoot() {
        setCurrentFileItem(new LocalFile(Environment.getExternalStorageDirectory()));
    }

    /**
     * Lets the caller supply the text and file up front; whatever is left null is resolved from
     * the activity at save time.
     */
    public void setSaveSources(EditableText editorText, EditorFile openFile) {
        this.editorText = editorText;
        this.openFile = openFile;
    }

    /**
     * Caches the active file in openFile, so later calls reuse it. The host is cast to
     * MainActivity, and a missing activity or active file leaves the result null.
     */
    private EditorFile resolveOpenFile() {
        if (openFile == null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                openFile = mainActivity.getEditorStack().getActiveFile();
            }
        }

        return openFile;
    }

    /**
     * Same pattern for the text: cached in editorText, and null when there is no activity or no
     * active editor.
     */
    private EditableText resolveEditorText() {
        if (editorText == null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                TextEditor textEditor = mainActivity.getEditorStack().getActiveEditor();
                if (textEditor != null) {
                    editorText = textEditor.getText();
                }
            }
        }

        return editorText;
    }

    private void updateLayoutSize(Configuration config) {

        int height = DialogUtils.getScreenHeight(config);

        final boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        int size = 0;
        if (landscape) {
            // Both branches subtract the same margin, 200 on large screens and 180 otherwise; only
            // portrait is then capped at 54% of the height.
            size = height - (ThemeUtils.isLargeScreen(getActivity()) ? 200 : 180);
        }
        else {
            size = height - (ThemeUtils.isLargeScreen(getActivity()) ? 200 : 180);
            // Example: height 600 on a small screen gives 420 in landscape, but min(420, 324) = 324
            // in portrait.
            size = Math.min(size, (int) (height * 0.54));
        }

        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, size, getActivity().getResources().getDisplayMetrics())));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutSize(newConfig);
    }

    /**
     * Save needs a folder that is writable or the pro flag, plus a name that is not blank.
     * Example: with "Notes.TXT" typed, an entry "notes.txt" that is a file keeps Save enabled and
     * is overwritten, while a directory of that name disables it. The typed name is compared
     * untrimmed, so "notes.txt " matches neither.
     */
    public void updateSaveButton() {
        boolean enabled = false;
        if (currentFile != null && (currentFile.isWritable() || FeatureFlags.pro.isEnabled())) {
            String name = nameField.getText().toString();
            if (name.trim().length() != 0) {
                enabled = true;

                // the first entry with the same name decides; a directory blocks saving
                for (FileItem item : adapter.getItems()) {
                    if (name.equalsIgnoreCase(item.getName())) {
                        enabled = !item.isDirectory();
                        break;
                    }
                }
            }
        }

        if (getDialog() != null) {
            Button okButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            DialogUtils.setButtonEnabled(okButton, enabled);
        }
    }

    public void saveFile() {
        // Does nothing unless the host is MainActivity.
        if (getActivity() instanceof MainActivity) {
            openFile = resolveOpenFile();
            editorText = resolveEditorText();

            if (editorText != null && openFile != null) {
                // Both sources are resolved first, so they are set on this fragment before the
                // task, which is given the fragment, runs.
                AppHelper.execute(new SaveFileTask(this, getActivity(), false));
            }
            else {
                AppHelper.showError(getActivity(), R.string.error_saving, null, false);
            }
        }
    }

    /**
     * Shows the success message and notifies about the saved file. Only the folder, not the file,
     * is stored as lastSaveAsPath, which onStart reads to reopen it.
     */
    public void onSaveSuccess(Context context, File file) {
        AppHelper.showError(context, R.string.save_success, null, false);
        DialogUtils.notifyFileSaved(context, file);

        if (currentFile != null && context != null) {
            // save the path for next time
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("lastSaveAsPath", currentFile.getPath()).apply();
        }
    }

    /**
     * Reports the failure with its throwable; the last save folder is left unchanged.
     */
    public void onSaveError(Context context, Throwable throwable) {
        AppHelper.showError(context, R.string.error_saving, throwable, true);
    }

    /**
     * Empty here; subclasses of this abstract dialog can override it.
     */
    public void onSaveComplete() {
    }
}
