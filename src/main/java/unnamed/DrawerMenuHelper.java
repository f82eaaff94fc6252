package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

/**
 * Fills and serves the drawers. The main screen's (start) offers recent files, bookmarks, the
 * ways to open a file, the storage manager, settings and exit; the file browser's lists the
 * storages, the saved storages and the bookmarks, then the storage manager and exit.
 */
public class DrawerMenuHelper {

    private static final int GROUP_STORAGES = 1;
    private static final int GROUP_BOOKMARKS = 2;
    private static final int GROUP_OTHER = 3;

    /** The path of each storage and bookmark item, by item id. */
    private final SparseArray<String> paths = new SparseArray<>();
    private int nextId = Menu.FIRST;

    public void register(NavigationView view) {
        // The icons keep their own colours.
        view.setItemIconTintList(null);
    }

    public void populate(Activity activity, NavigationView view, FileHelper helper, boolean start) {
        Menu menu = view.getMenu();
        if (start) {
            menu.add(GROUP_OTHER, R.id.menu_recent, GROUP_OTHER, R.string.recent_files);
            menu.add(GROUP_OTHER, R.id.menu_bookmarks, GROUP_OTHER, R.string.bookmarks);
            menu.add(GROUP_OTHER, R.id.menu_open, GROUP_OTHER, R.string.open);
            menu.add(GROUP_OTHER, R.id.menu_open_document, GROUP_OTHER, R.string.open_document);
        } else {
            addPath(menu, GROUP_STORAGES, activity.getString(R.string.internal_storage),
                    Environment.getExternalStorageDirectory().getAbsolutePath(), R.drawable.ic_phone_24dp);
            for (StorageInfo info : StorageUtils.getStorageVolumes(activity)) {
                addPath(menu, GROUP_STORAGES, info.label != null ? info.label : activity.getString(R.string.sd_card),
                        info.path, info.removable ? R.drawable.ic_usb_24dp : R.drawable.ic_sd_24dp);
            }
            for (Bookmark storage : helper.getStorages()) {
                addPath(menu, GROUP_STORAGES, storage.getName(), storage.path, R.drawable.ic_net_24dp);
            }
            updateBookmarks(view, helper.bookmarks);
        }
        menu.add(GROUP_OTHER, R.id.menu_storage_manager, GROUP_OTHER, R.string.storage_manager);
        if (start) {
            menu.add(GROUP_OTHER, R.id.menu_settings, GROUP_OTHER, R.string.settings);
        }
        menu.add(GROUP_OTHER, R.id.menu_exit, GROUP_OTHER, R.string.exit);
    }

    public void refresh(Activity activity, NavigationView view, FileHelper helper, boolean start) {
        view.getMenu().clear();
        paths.clear();
        populate(activity, view, helper, start);
    }

    /** Lists the bookmarks anew, after the storages. */
    public void updateBookmarks(NavigationView view, BookmarkList bookmarks) {
        Menu menu = view.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == GROUP_BOOKMARKS) {
                paths.remove(menu.getItem(i).getItemId());
            }
        }
        menu.removeGroup(GROUP_BOOKMARKS);
        for (Bookmark bookmark : bookmarks.getAll()) {
            addPath(menu, GROUP_BOOKMARKS, bookmark.getName(), bookmark.path, R.drawable.ic_star_on_24dp);
        }
    }

    /** A storage or bookmark goes to its folder; the other items start their screens. */
    public void handleItem(Activity activity, MenuItem item) {
        int id = item.getItemId();
        String path = paths.get(id);
        if (path != null) {
            ((FolderListener) activity).onPathSelected(path);
        } else if (id == R.id.menu_open) {
            ((PathOpener) activity).openPath(null);
        } else if (id == R.id.menu_open_document) {
            openDocument(activity);
        } else if (id == R.id.menu_storage_manager) {
            openStorageManager(activity);
        }
    }

    private void addPath(Menu menu, int group, String title, String path, int icon) {
        int id = nextId++;
        paths.put(id, path);
        menu.add(group, id, group, title).setIcon(icon);
    }

    /** Request 5: the storage manager; it returns the "path" of the storage picked. */
    public static void openStorageManager(Activity activity) {
        activity.startActivityForResult(new Intent().setClassName(activity, "com.draravel.edit.activity.StorageActivity"), 5);
    }

    /** Request 10: the system's document picker, for a text document. */
    public static void openDocument(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/*");
        try {
            activity.startActivityForResult(intent, 10);
        } catch (RuntimeException e) {
            AppHelper.showError(activity, R.string.operation_failed, e, true);
        }
    }
}
