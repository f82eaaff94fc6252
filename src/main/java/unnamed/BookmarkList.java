/*
 * Keeps bookmarked folders in the bookmarks table, opening the readable or writable database from
 * the helper on each call. Lookup, rename and removal all match rows by path, and getAll rebuilds
 * Bookmark objects from the rows.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarked folders (table bookmarks), in the order they were added; a path is the key.
 */
public class BookmarkList {

    private final SQLiteOpenHelper dbHelper;

    public BookmarkList(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public boolean isBookmarked(String path) {
        try (Cursor cursor = dbHelper.getReadableDatabase().query("bookmarks", new String[]{"_id"},
                "path = ?", new String[]{path}, null, null, null)) {
            // True when at least one row has this path; try-with-resources closes the cursor.
            return cursor.moveToFirst();
        }
    }

    public void add(String name, String path) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", path);
        // Nothing checks for an existing row and path has no unique constraint, so adding the same
        // path twice stores two rows, which remove and rename then both affect.
        dbHelper.getWritableDatabase().insert("bookmarks", null, values);
    }

    public void remove(String path) {
        dbHelper.getWritableDatabase().delete("bookmarks", "path = ?", new String[]{path});
    }

    public void rename(String newName, String path) {
        ContentValues values = new ContentValues();
        values.put("name", newName);
        dbHelper.getWritableDatabase().update("bookmarks", values, "path = ?", new String[]{path});
    }

    public List<Bookmark> getAll() {
        List<Bookmark> result = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().query("bookmarks", new String[]{"name", "path"},
                null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                result.add(new Bookmark(cursor.getString(0), cursor.getString(1)));
            }
        }
        return result;
    }
}
