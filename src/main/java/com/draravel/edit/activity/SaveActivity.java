package com.draravel.edit.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import unnamed.ConfirmDialog;
import unnamed.EditorFile;
import unnamed.FileItem;
import unnamed.StringIds;
import unnamed.ViewIds;

/**
 * Save as (request 6): the browser of {@link OpenActivity}, where Save asks for the file's name
 * (prefilled from the "name" extra) and tapping a file replaces it. Returns the "folder" shown,
 * the "name" and the "charset" it was given.
 */
public class SaveActivity extends OpenActivity {

    @Override
    public void openFile(final FileItem file) {
        ConfirmDialog dialog = new ConfirmDialog(this, getString(StringIds.replace_file), file.getDisplayPath());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(StringIds.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWith(file.getName());
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(StringIds.cancel), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    @Override
    public boolean isSelectedFile(FileItem file) {
        return file.getName().equals(getIntent().getStringExtra("name"));
    }

    @Override
    public int getTitleRes() {
        return StringIds.save;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, ViewIds.menu_save, Menu.NONE, StringIds.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_save) {
            if (currentFile != null) {
                new NameDialog(this).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void finishWith(String name) {
        String charset = getIntent().getStringExtra("charset");
        setResult(RESULT_OK, new Intent().putExtra("folder", currentFile.getPath()).putExtra("name", name)
                .putExtra("charset", charset != null ? charset : EditorFile.DEFAULT_CHARSET));
        finish();
    }

    /** The name of the new file, refused like a new file's when blank or taken. */
    public class NameDialog extends CreateFileDialog {

        public NameDialog(Context context) {
            super(context);
            setButton(DialogInterface.BUTTON_POSITIVE, context.getText(StringIds.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWith(getInputText());
                }
            });
        }

        @Override
        public void bindTitle(TextView textView) {
            textView.setText(StringIds.save);
        }

        @Override
        public void bindInput(EditText editText) {
            super.bindInput(editText);
            editText.setText(getIntent().getStringExtra("name"));
        }
    }
}
