package com.draravel.edit.view;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppHelper;
import unnamed.BackgroundTask;
import unnamed.EditorFile;
import unnamed.ResultCallback;
import unnamed.StorageLock;
import unnamed.StringIds;

/**
 * The Save button of the unsaved-files dialog: writes each listed tab that has a location in its
 * charset, marks it saved, and then tells the callback whether all were saved.
 */
public class EditorStack$SaveClickListener implements DialogInterface.OnClickListener {

    public final EditorStack stack;
    public final ResultCallback saveCallback;
    public final List<Integer> unsavedIndices;

    public EditorStack$SaveClickListener(EditorStack stack, ResultCallback saveCallback, List<Integer> unsavedIndices) {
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
        boolean untitled = false;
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
                untitled = true;
            }
        }
        final boolean allSaved = !untitled;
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
                    AppHelper.showError(context, StringIds.error_saving, error, true);
                }
                if (saveCallback != null) {
                    // An untitled tab needs the save dialog, which the main screen joins; until then
                    // it stays unsaved and the callback is told so.
                    saveCallback.onResult(error == null && allSaved);
                }
            }
        }, new Void[0]);
    }
}
