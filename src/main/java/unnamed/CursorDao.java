package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The cursor position of each document, in the table cursors of the app database.
 */
public class CursorDao {

    private final DatabaseHelper helper;

    public CursorDao(DatabaseHelper helper) {
        this.helper = helper;
    }

    /** The stored offset, or 0 when none is stored. */
    public int getCursorPosition(EditorFile file) {
        if (file.getUriString() == null) {
            return 0;
        }
        try (Cursor cursor = helper.getReadableDatabase().query("cursors", new String[]{"position"}, "path = ?",
                new String[]{file.getUriString()}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public void saveCursorPosition(EditorFile file, int position) {
        ContentValues values = new ContentValues();
        values.put("path", file.getUriString());
        values.put("position", position);
        helper.getWritableDatabase().insertWithOnConflict("cursors", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
