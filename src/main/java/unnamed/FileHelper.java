package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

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

    /** Each saved storage (table storages) by its name and the path of its root, from the "path" of its data. */
    public List<Bookmark> getStorages() {
        List<Bookmark> result = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().query("storages", new String[]{"name", "data"},
                null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                try {
                    String data = cursor.getString(1);
                    String path = data == null ? null : new JSONObject(data).optString("path", null);
                    if (path != null) {
                        result.add(new Bookmark(cursor.getString(0), path));
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        }
        return result;
    }
}
