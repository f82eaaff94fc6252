package com.draravel.edit.view;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import com.draravel.edit.activity.MainActivity;

import unnamed.AppHelper;
import unnamed.BackgroundTask;
import unnamed.BackgroundWork;
import unnamed.EditorFile;
import unnamed.ResultCallback;
import unnamed.SaveDialog;
import unnamed.StorageLock;
import unnamed.R;
import unnamed.TaskRunner;

/**
 * The Save button of the unsaved-files dialog: writes each listed tab that has a location in its
 * charset and marks it saved, then saves the untitled ones through the save dialog, and tells the
 * callback whether all were saved.
 */
public class SaveClickListener implements DialogInterface.OnClickListener {

    public final EditorStack stack;
    public final ResultCallback saveCallback;
    public final List<Integer> unsavedIndices;

    public SaveClickListener(EditorStack stack, ResultCallback saveCallback, List<Integer> unsavedIndices) {
        this.stack = stack;
        this.saveCallback = saveCallback;
        this.unsavedIndices = unsavedIndices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Context context = stack.getContext();
        final List<EditorFile> files = new ArrayList<>();
        final List<TextEditor> editors = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        final List<Integer> untitled = new ArrayList<>();
        for (int index : unsavedIndices) {
            EditorFile file = stack.getFileAt(index);
            TextEditor editor = stack.getEditorAt(index);
            if (file == null || editor == null) {
                continue;
            }
            if (file.hasLocation()) {
                files.add(file);
                editors.add(editor);
                texts.add(editor.getText().toString());
            } else {
                untitled.add(index);
            }
        }
        AppHelper.execute(new BackgroundTask<Void, Throwable>(context, true) {
            /** How many of the files were written. */
            public int saved;

            @Override
            public Throwable doInBackground(Void... params) {
                try {
                    for (; saved < files.size(); saved++) {
                        StorageLock.save(context, files.get(saved), texts.get(saved), files.get(saved).getCharset());
                    }
                } catch (Throwable e) {
                    return e;
                }
                return null;
            }

            @Override
            public void onTaskFinished(Throwable error) {
                for (int i = 0; i < saved; i++) {
                    editors.get(i).getCommandStack().markSaved();
                }
                if (error != null) {
                    AppHelper.showError(context, R.string.error_saving, error, true);
                }
                if (error == null) {
                    saveUntitled(untitled, 0);
                } else if (saveCallback != null) {
                    saveCallback.onResult(false);
                }
            }
        }, new Void[0]);
    }

    /**
     * Saves the untitled tabs from the i-th on, one after another, each through the save dialog
     * (folder and name), and then tells the callback that all were saved. A failed save tells it
     * so at once; a cancelled dialog leaves the rest unsaved and the callback untold.
     */
    public void saveUntitled(final List<Integer> indices, final int i) {
        if (i == indices.size()) {
            if (saveCallback != null) {
                saveCallback.onResult(true);
            }
            return;
        }
        final TextEditor editor = stack.getEditorAt(indices.get(i));
        SaveDialog dialog = new SaveDialog((MainActivity) stack.getContext(), editor) {
            @Override
            public void onSaved(Context context) {
                editor.getCommandStack().markSaved();
                finishSave(context);
                saveUntitled(indices, i + 1);
            }

            @Override
            public void runSave(BackgroundWork work) {
                TaskRunner.run(activity, null, editor, work);
            }

            @Override
            public void onSaveFailed(Context context, Throwable th) {
                if (saveCallback != null) {
                    saveCallback.onResult(false);
                }
            }
        };
        dialog.bind(editor.getText(), stack.getFileAt(indices.get(i)));
        dialog.show();
    }
}
