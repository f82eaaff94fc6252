/*
 * Lists the dialog's current folder in the background. It shows the progress view while it works,
 * and then refills the dialog's adapter with the result or reports the error.
 */
package unnamed;

import android.view.View;

import com.draravel.edit.dialog.SaveAsDialog;

import java.util.List;

/**
 * Lists the save-as dialog's folder off the UI thread: the folder above, then its folders and
 * files as the browser sorts and filters them.
 */
public class SaveAsDirectoryLoadTask extends BackgroundTask<Object, Object> {

    private final SaveAsDialog dialog;
    private final FileItem directory;
    private final boolean filter;

    public SaveAsDirectoryLoadTask(SaveAsDialog dialog) {
        super(dialog.getActivity(), false);
        this.dialog = dialog;
        // The folder is taken now so that a result can be matched to the folder it was asked for.
        this.directory = dialog.currentFile;
        this.filter = dialog.fileFilter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog.progressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            List<FileItem> files = FileListing.listFiles(context, directory, filter);
            // When there is a parent, it goes at row 0 as the way up. A folder with no parent gets
            // no such row.
            if (directory.getParent() != null) {
                files.add(0, directory.getParent());
            }
            return files;
        } catch (Throwable e) {
            // The error is returned, not thrown, and onTaskFinished tells it apart from a list.
            return e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onTaskFinished(Object result) {
        // The user has moved to another folder since, so this list is stale and is dropped.
        if (directory != dialog.currentFile) {
            return;
        }
        dialog.progressView.setVisibility(View.GONE);
        // Change notices are held back so that clear and addAll cause one redraw, at
        // notifyDataSetChanged, instead of one each.
        dialog.adapter.setNotifyOnChange(false);
        dialog.adapter.clear();
        dialog.adapter.parent = directory.getParent();
        if (result instanceof Throwable) {
            AppHelper.showError(context, R.string.operation_failed, (Throwable) result, false);
        } else {
            dialog.adapter.addAll((List<FileItem>) result);
        }
        dialog.adapter.notifyDataSetChanged();
        dialog.updateSaveButton();
    }
}
