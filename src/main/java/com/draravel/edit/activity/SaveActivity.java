/*
 * Turns the file browser into a Save-as picker whose result carries the folder being shown, a file
 * name and a charset. Two paths reach finishWith: tapping an existing file asks to replace it and
 * reuses that file's name with the incoming charset extra, while the Save action opens NameDialog
 * for a new name and a chosen charset. Both read currentFile, the folder the browser shows, and
 * the Save action does nothing until it is set.
 */
package com.draravel.edit.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ConfirmDialog;
import unnamed.EditorFile;
import unnamed.EncodingUtils;
import unnamed.FileItem;
import unnamed.R;

/**
 * Save as (request 6): the browser of {@link OpenActivity}, where Save asks for the file's name
 * (prefilled from the "name" extra) and its charset (from the "charset" extra), and tapping a file
 * replaces it. Returns the "folder" shown, the "name" and the "charset".
 */
public class SaveActivity extends OpenActivity {

    @Override
    public void openFile(final FileItem file) {
        ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.replace_file), file.getDisplayPath());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The charset extra may be absent; finishWith then falls back to the default
                // charset.
                finishWith(file.getName(), getIntent().getStringExtra("charset"));
            }
        });
        // A null listener lets Cancel simply dismiss the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    @Override
    public boolean isSelectedFile(FileItem file) {
        // With no name extra, equals receives null and no file is marked.
        return file.getName().equals(getIntent().getStringExtra("name"));
    }

    @Override
    public int getTitleRes() {
        return R.string.save;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // SHOW_AS_ACTION_ALWAYS keeps Save on the toolbar rather than in the overflow menu.
        menu.add(Menu.NONE, R.id.menu_save, Menu.NONE, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            // Without a current folder there is nothing to save into, so the tap is consumed but
            // ignored.
            if (currentFile != null) {
                new NameDialog(this).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void finishWith(String name, String charset) {
        // The folder is currentFile's path, not a file's; a null charset becomes
        // EditorFile.DEFAULT_CHARSET.
        setResult(RESULT_OK, new Intent().putExtra("folder", currentFile.getPath()).putExtra("name", name)
                .putExtra("charset", charset != null ? charset : EditorFile.DEFAULT_CHARSET));
        finish();
    }

    /** The name of the new file, refused like a new file's when blank or taken, and its charset. */
    public class NameDialog extends CreateFileDialog {

        /**
         * Created in bindDescription; the OK listener reads it, so it must be bound before OK is
         * pressed.
         */
        Spinner charsetSpinner;

        public NameDialog(Context context) {
            super(context);
            setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The spinner holds label strings, so the selected item is the label text
                    // itself and is returned as the charset.
                    finishWith(getInputText(), (String) charsetSpinner.getSelectedItem());
                }
            });
        }

        @Override
        public void bindTitle(TextView textView) {
            textView.setText(R.string.save);
        }

        @Override
        public void bindInput(EditText editText) {
            super.bindInput(editText);
            editText.setText(getIntent().getStringExtra("name"));
        }

        @Override
        public void bindDescription(TextView textView) {
            List<String> labels = new ArrayList<>();
            for (EncodingUtils.EncodingInfo info : EncodingUtils.getEncodings()) {
                labels.add(info.label);
            }
            String charset = getIntent().getStringExtra("charset");
            charsetSpinner = new Spinner(getContext());
            charsetSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, labels));
            // indexOf gives -1 when the charset is not among the labels, and max clamps that to
            // the first entry, so an unlisted charset selects index 0.
            charsetSpinner.setSelection(Math.max(0, labels.indexOf(charset != null ? charset : EditorFile.DEFAULT_CHARSET)));
            ((ViewGroup) textView.getParent()).addView(charsetSpinner);
        }
    }
}
