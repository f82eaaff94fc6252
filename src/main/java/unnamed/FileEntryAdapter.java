/*
 * Lists the folder above and the entries of the shown folder, each in a row with a name and an
 * icon. The adapter works on its own ArrayList copy of the items, and getItems returns that same
 * list. getView reuses recycled rows. It writes ".." for the item equal to parent, and shows a
 * folder icon for directories or the icon AppHelper picks for a file.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the save-as dialog: the folder above as "..", then the folders and files.
 */
public class FileEntryAdapter extends ArrayAdapter<FileItem> {

    private final int layoutRes;
    private final List<FileItem> items;
    /** The folder above the one shown, or null. */
    public FileItem parent;

    public FileEntryAdapter(Context context, int layoutRes, List<FileItem> items) {
        // The copy keeps the adapter's changes out of the caller's list.
        this(context, layoutRes, new ArrayList<>(items));
    }

    /**
     * A private overload lets one ArrayList reach both the superclass and the field, which cannot
     * be done before the super call.
     */
    private FileEntryAdapter(Context context, int layoutRes, ArrayList<FileItem> items) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.items = items;
    }

    public List<FileItem> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        // The row for the parent folder shows "..", not its own name.
        FileItem file = getItem(position);
        ((TextView) view.findViewById(R.id.text)).setText(file.equals(this.parent) ? ".." : file.getName());
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(file.isDirectory()
                ? R.drawable.folder : AppHelper.getFileIcon(file));
        return view;
    }
}
