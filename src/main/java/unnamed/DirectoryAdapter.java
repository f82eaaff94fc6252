/*
 * Builds each font dialog row from a File, reading the dialog's currentDirectory and selectedFile
 * to decide the label and the highlight.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.edit.dialog.FontDialog;

import java.io.File;
import java.util.List;

/**
 * The rows of the font dialog: the parent folder as "..", then folders and font files.
 */
public class DirectoryAdapter extends FileListAdapter {

    private final FontDialog dialog;
    private final int layoutRes;

    public DirectoryAdapter(FontDialog dialog, Context context, int layoutRes, List<File> files) {
        super(context, layoutRes, files);
        this.dialog = dialog;
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused instead of inflating a new one.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        File file = getItem(position);
        // The parent folder is recognised by comparing it with the current folder's parent; in
        // /sdcard/Fonts, the row for /sdcard reads "..".
        boolean up = file.equals(dialog.currentDirectory.getParentFile());
        ((TextView) view.findViewById(R.id.text)).setText(up ? ".." : file.getName());
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(file.isDirectory()
                ? R.drawable.folder : R.drawable.font_file);
        // Set in both cases, because a recycled row may still carry the highlight from another
        // file.
        view.setBackgroundColor(file.equals(dialog.selectedFile)
                ? ThemeUtils.getColor(getContext(), R.attr.fileSelectedColor) : Color.TRANSPARENT);
        return view;
    }
}
