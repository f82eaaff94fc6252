/*
 * Opens editor.db at version 1 and creates its four tables the first time the database is opened.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app database: cursor positions, recent files, bookmarks and saved storages.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String NAME = "editor.db";
    public static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Path is the primary key, so CursorDao's replace-on-conflict insert keeps one row per
        // document.
        db.execSQL("CREATE TABLE cursors (path TEXT PRIMARY KEY, position INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE recent_files (path TEXT PRIMARY KEY, time INTEGER NOT NULL)");
        // The autoincrement _id gives the order BookmarkList.getAll sorts by; path is not unique
        // here.
        db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT NOT NULL)");
        db.execSQL("CREATE TABLE storages (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, name TEXT, data TEXT)");
    }

    /**
     * Runs only when VERSION is raised above a database's stored version; as it stands, nothing is
     * changed in existing databases then.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
