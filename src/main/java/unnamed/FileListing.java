package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists folders for the browser, and draws the path of a folder as a row of buttons.
 */
public final class FileListing {

    public interface PathClickListener {
        void onPathClick(String path);
    }

    /** The views of a row of the file list (layout file_entry). */
    public static class FileHolder extends RecyclerView.ViewHolder {

        public final ImageView icon;
        public final TextView nameView;
        public final TextView sizeView;
        public final TextView dateView;
        public final ImageView menuButton;
        public final View selectionBackground;

        public FileHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            nameView = view.findViewById(R.id.name);
            sizeView = view.findViewById(R.id.size);
            dateView = view.findViewById(R.id.date);
            menuButton = view.findViewById(R.id.button);
            selectionBackground = view.findViewById(R.id.background);
        }
    }

    private FileListing() {
    }

    /**
     * The folder's items, folders first, then sorted as the "fileSort" preference says: 0 by
     * name ignoring case, 1 by the time of the last change, newest first. With the filter on,
     * only folders and files the editor can open are kept.
     */
    public static List<FileItem> listFiles(Context context, FileItem dir, boolean filter) throws IOException {
        List<FileItem> files = new ArrayList<>();
        for (FileItem file : dir.listFiles(context)) {
            if (!filter || file.isDirectory() || AppHelper.isTextFile(file.getName())) {
                files.add(file);
            }
        }
        final boolean byTime = PreferenceManager.getDefaultSharedPreferences(context).getInt("fileSort", 0) == 1;
        Collections.sort(files, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                if (byTime && a.lastModified() != b.lastModified()) {
                    return a.lastModified() > b.lastModified() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return files;
    }

    /**
     * Fills the layout with one button for each folder from the root down to the file, the last
     * one in currentColor and the others in parentColor, and scrolls to the end when asked.
     */
    public static void renderPath(LinearLayout layout, final HorizontalScrollView scrollView, FileItem file,
                                  final PathClickListener listener, int currentColor, int parentColor, boolean scrollToEnd) {
        layout.removeAllViews();
        List<FileItem> chain = new ArrayList<>();
        for (FileItem f = file; f != null; f = f.getParent()) {
            chain.add(0, f);
        }
        Context context = layout.getContext();
        int padding = ThemeUtils.dpToPx(context.getResources(), 8);
        for (int i = 0; i < chain.size(); i++) {
            final FileItem f = chain.get(i);
            TextView button = new TextView(context);
            button.setText(f.getName().isEmpty() ? f.getPath() : f.getName() + (i < chain.size() - 1 ? " \u203A" : ""));
            button.setTextColor(i == chain.size() - 1 ? currentColor : parentColor);
            button.setPadding(padding / 2, padding, padding / 2, padding);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPathClick(f.getPath());
                }
            });
            layout.addView(button);
        }
        if (scrollToEnd) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
    }
}
