package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The files of a dialog's list; the list is copied so that it can be replaced.
 */
public class FileListAdapter extends ArrayAdapter<File> {

    public FileListAdapter(Context context, int layoutRes, List<File> files) {
        super(context, layoutRes, new ArrayList<>(files));
    }

    public void setFiles(List<File> files) {
        setNotifyOnChange(false);
        clear();
        addAll(files);
        notifyDataSetChanged();
    }
}
