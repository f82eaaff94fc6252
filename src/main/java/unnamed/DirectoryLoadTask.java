/*
 * Lists one folder for the font dialog, with the progress view shown while doInBackground builds
 * the list and hidden when the adapter receives it.
 */
package unnamed;

import android.view.View;

import com.draravel.edit.dialog.FontDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the font dialog's current folder off the UI thread: the parent, then folders and font
 * files, each by name.
 */
public class DirectoryLoadTask extends BackgroundTask<Object, List<File>> {

    private final FontDialog dialog;
    private final File directory;

    public DirectoryLoadTask(FontDialog dialog) {
        super(dialog.getActivity(), false);
        this.dialog = dialog;
        // The folder is captured now, so a later change to the dialog's currentDirectory does not
        // affect this listing.
        this.directory = dialog.currentDirectory;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog.progressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected List<File> doInBackground(Object... params) {
        List<File> files = new ArrayList<>();
        // listFiles returns null for an unreadable folder, and then the list holds only the parent
        // entry.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File file : children) {
                String ext = AppHelper.getExtension(file.getName());
                // Folders pass whatever their name; a file passes only when getExtension returns
                // "ttf" or "otf".
                if (file.isDirectory() || ext.equals("ttf") || ext.equals("otf")) {
                    files.add(file);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Folders sort before files, and otherwise by name ignoring case, so a folder "b"
                // comes before "A.ttf".
                return a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                        : a.getName().compareToIgnoreCase(b.getName());
            }
        });
        if (directory.getParentFile() != null) {
            // The parent is inserted after sorting so it stays first; at a root there is none.
            files.add(0, directory.getParentFile());
        }
        return files;
    }

    @Override
    public void onTaskFinished(List<File> files) {
        // Gives the adapter the new list and hides the progress view shown in onPreExecute.
        dialog.adapter.setFiles(files);
        dialog.progressView.setVisibility(View.GONE);
    }
}
