package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The files opened lately (table recent_files), by path or uri string, the latest first.
 */
public class RecentFiles {

    private final DatabaseHelper dbHelper;

    public RecentFiles(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /** Adds the file, or moves it to the top when it is listed already. */
    public void add(String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("time", System.currentTimeMillis());
        dbHelper.getWritableDatabase().insertWithOnConflict("recent_files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<String> getAll() {
        List<String> result = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().query("recent_files", new String[]{"path"},
                null, null, null, null, "time DESC")) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        }
        return result;
    }
}
