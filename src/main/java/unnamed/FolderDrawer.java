/*
 * Fills the end drawer's menu with a folder's items. showFolder lists the folder on a background
 * task, and onTaskFinished then rebuilds the menu, with a ".." row for the parent first. Each
 * row's FileItem goes into items at the index its menu id encodes, and onNavigationItemSelected
 * maps a tapped id back into that list, going deeper for folders or handing files to the host.
 * attach must run first, since showFolder returns early while view is null.
 */
package unnamed;

import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.draravel.edit.activity.MainActivity;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

/**
 * The end drawer: the items of a folder, the current file's at first, with ".." for the folder
 * above. Tapping a folder goes into it; tapping a file opens it in the editor.
 */
public class FolderDrawer implements NavigationView.OnNavigationItemSelectedListener {

    private final MainActivity host;
    private DrawerLayout drawerLayout;
    private NavigationView view;
    /** The rows, by item id less Menu.FIRST. */
    private final List<FileItem> items = new ArrayList<>();
    /**
     * The listing in flight; a new showFolder asks it to cancel before starting another.
     */
    private BackgroundTask<Object, Object> loadTask;

    public FolderDrawer(MainActivity host) {
        this.host = host;
    }

    public void attach(DrawerLayout drawerLayout, NavigationView view) {
        this.drawerLayout = drawerLayout;
        this.view = view;
        view.setNavigationItemSelectedListener(this);
    }

    /** Lists the folder in the background; the rows change when the listing is done. */
    public void showFolder(DocumentSource folder) {
        if (folder == null || view == null) {
            return;
        }
        final FileItem dir = folder.file;
        // "fileFilter" defaults to true, so unless it is turned off only folders and files the
        // editor can open are listed.
        final boolean filter = PreferenceManager.getDefaultSharedPreferences(host).getBoolean("fileFilter", true);
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        loadTask = new BackgroundTask<Object, Object>(host, false) {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    return FileListing.listFiles(host, dir, filter);
                } catch (Throwable e) {
                    // Errors, unchecked ones included, are returned rather than thrown, so
                    // onTaskFinished can tell them from a list and log them.
                    return e;
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onTaskFinished(Object result) {
                if (result instanceof Throwable) {
                    ErrorLogger.logError("Cannot list " + dir.getPath(), (Throwable) result);
                    // On failure the rows already shown stay as they were.
                    return;
                }
                // items and the menu are cleared together so that row ids and list indexes stay in
                // step.
                items.clear();
                Menu menu = view.getMenu();
                menu.clear();
                if (dir.getParent() != null) {
                    add(menu, dir.getParent(), "..");
                }
                for (FileItem file : (List<FileItem>) result) {
                    add(menu, file, file.getName());
                }
            }
        };
        AppHelper.execute(loadTask);
    }

    private void add(Menu menu, FileItem file, String title) {
        // The id is Menu.FIRST plus the row's index in items, taken before the file is added; for
        // example, the third row added gets Menu.FIRST + 2.
        menu.add(Menu.NONE, Menu.FIRST + items.size(), Menu.NONE, title)
                .setIcon(file.isDirectory() ? R.drawable.folder : AppHelper.getFileIcon(file));
        items.add(file);
    }

    public void setEnabled(boolean enabled) {
        if (drawerLayout != null) {
            // Locking closed hides the end drawer and also stops the swipe that would open it.
            drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        FileItem file = items.get(item.getItemId() - Menu.FIRST);
        if (file.isDirectory()) {
            showFolder(new DocumentSource(file));
        } else {
            // Only files close the drawer; picking a folder keeps it open to show the new listing.
            drawerLayout.closeDrawer(view);
            host.openFile(new EditorFile(host, new DocumentSource(file)));
        }
        // Returning false leaves the tapped row unmarked as selected.
        return false;
    }
}
