package unnamed;

import android.content.Context;

import com.draravel.edit.dialog.SaveAsDialog;

import java.io.IOException;

/**
 * The save button of the save-as dialog: makes the named document in the folder shown (or finds
 * it there, to be replaced), then has its SaveDialog write the text into it.
 */
public class SaveFileTask extends BackgroundTask<Object, Object> {

    private final SaveAsDialog dialog;
    private final FileItem folder;
    private final String name;

    public SaveFileTask(SaveAsDialog dialog, Context context, boolean showProgress) {
        super(context, showProgress);
        this.dialog = dialog;
        this.folder = dialog.currentFile;
        this.name = dialog.nameField.getText().toString().trim();
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            FileItem target = folder.getChild(name);
            if (!target.exists(context) && !StorageLock.createFile(context, folder, name)) {
                throw new IOException(name + " cannot be created in " + folder.getDisplayPath() + ".");
            }
            return new DocumentSource(target);
        } catch (Throwable e) {
            return e;
        }
    }

    @Override
    public void onTaskFinished(Object result) {
        if (result instanceof Throwable) {
            dialog.onSaveError(context, (Throwable) result);
        } else {
            ((SaveDialog.Fragment) dialog).owner.write(context, (DocumentSource) result);
        }
    }
}
