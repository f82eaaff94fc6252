package unnamed;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * What the drawers list from the app database: the bookmarks and the saved storages.
 */
public class FileHelper {

    public final SQLiteOpenHelper dbHelper;
    public final BookmarkList bookmarks;

    public FileHelper(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.bookmarks = new BookmarkList(dbHelper);
    }

    /** Each saved storage (table storages) by its name and the path it starts at, "type://row/folder/". */
    public List<Bookmark> getStorages() {
        List<Bookmark> result = new ArrayList<>();
        for (StorageEntry entry : new StorageStore(dbHelper).getAll()) {
            result.add(new Bookmark(entry.name, entry.getPath()));
        }
        return result;
    }
}
