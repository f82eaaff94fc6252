package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.draravel.edit.activity.MainActivity;
import com.draravel.edit.dialog.SaveAsDialog;
import com.draravel.edit.view.TextEditor;

import java.io.File;

/**
 * Saves an untitled tab: the save-as dialog (SaveAsDialog) asks for a folder and a name, the
 * document is made there, and the write is handed to {@link #runSave}. The subclass hears how
 * it went through onSaved or onSaveFailed; the dialog itself tells the user.
 */
public abstract class SaveDialog {

    /** The save-as dialog, telling its SaveDialog how the save went. */
    public static class Fragment extends SaveAsDialog {

        public SaveDialog owner;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Brought back by the system without the tab it was saving.
            if (owner == null) {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onSaveSuccess(Context context, File file) {
            super.onSaveSuccess(context, file);
            owner.onSaved(context);
        }

        @Override
        public void onSaveError(Context context, Throwable throwable) {
            super.onSaveError(context, throwable);
            owner.onSaveFailed(context, throwable);
        }
    }

    public final MainActivity activity;
    /** The editor of the tab being saved. */
    public final TextEditor editor;
    public final Fragment fragment = new Fragment();

    public SaveDialog(MainActivity activity, TextEditor editor) {
        this.activity = activity;
        this.editor = editor;
        fragment.owner = this;
    }

    public abstract void onSaved(Context context);

    public abstract void runSave(BackgroundWork work);

    public abstract void onSaveFailed(Context context, Throwable th);

    public void bind(EditableText text, EditorFile file) {
        fragment.setSaveSources(text, file);
    }

    public void show() {
        fragment.show(activity.getSupportFragmentManager(), "saveDialog");
    }

    /** Closes the dialog after the save. */
    public void finishSave(Context context) {
        fragment.dismissAllowingStateLoss();
    }

    /** Points the file at the document made for it and writes the text there, through runSave. */
    public void write(final Context context, final DocumentSource target) {
        final EditorFile file = fragment.openFile;
        final EditableText text = fragment.editorText;
        runSave(new BackgroundWork() {
            @Override
            public Object run(Object... params) {
                try {
                    file.setSource(target);
                    StorageLock.save(context, file, text, file.getCharset());
                    return null;
                } catch (Throwable e) {
                    return e;
                }
            }

            @Override
            public void onDone(Object result) {
                if (result == null) {
                    fragment.onSaveSuccess(context, new File(target.file.getPath()));
                } else {
                    fragment.onSaveError(context, (Throwable) result);
                }
            }
        });
    }
}
