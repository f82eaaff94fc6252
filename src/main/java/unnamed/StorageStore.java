/*
 * Keeps storage entries in the table "storages" by reflection. save writes the type, the name and
 * a JSON object of the entry's public instance fields. query rebuilds each row through
 * StorageEntry.create and then sets each JSON key back on the public field of that name. A rowId
 * below 0 means the entry is not saved yet, so save inserts it and keeps the new id, and later
 * saves update that row.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The saved storages, in the app database's table "storages": the kind, the name, and the kind's
 * own public fields as JSON.
 */
public class StorageStore {

    public final SQLiteOpenHelper helper;

    public StorageStore(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /** Adds the entry, or updates it in place once it has been saved. */
    public void save(StorageEntry entry) {
        JSONObject data = new JSONObject();
        try {
            for (Field f : entry.getClass().getFields()) {
                // Fields declared by StorageEntry itself are left out, so the JSON holds only the
                // subclass's own public instance fields.
                if (!Modifier.isStatic(f.getModifiers()) && f.getDeclaringClass() != StorageEntry.class) {
                    data.put(f.getName(), f.get(entry));
                }
            }
        } catch (JSONException | IllegalAccessException e) {
            // Reflection and JSON failures are rethrown unchecked, so save declares no checked
            // exception.
            throw new IllegalStateException(e);
        }
        ContentValues values = new ContentValues();
        values.put("type", entry.getType());
        values.put("name", entry.name);
        values.put("data", data.toString());
        if (entry.rowId >= 0) {
            helper.getWritableDatabase().update("storages", values, "_id = ?", new String[]{String.valueOf(entry.rowId)});
        } else {
            // SQLiteDatabase.insert gives -1 on failure, so rowId stays below 0 and the next save
            // tries an insert again.
            entry.rowId = helper.getWritableDatabase().insert("storages", null, values);
        }
    }

    public List<StorageEntry> getAll() {
        return query(null, null);
    }

    /** The entry of the row, or null. */
    public StorageEntry get(long rowId) {
        List<StorageEntry> entries = query("_id = ?", new String[]{String.valueOf(rowId)});
        return entries.isEmpty() ? null : entries.get(0);
    }

    public void delete(StorageEntry entry) {
        helper.getWritableDatabase().delete("storages", "_id = ?", new String[]{String.valueOf(entry.rowId)});
    }

    private List<StorageEntry> query(String selection, String[] args) {
        List<StorageEntry> entries = new ArrayList<>();
        // Ordered by _id, so getAll lists the entries in row id order.
        Cursor c = helper.getReadableDatabase().query("storages", new String[]{"_id", "type", "name", "data"},
                selection, args, null, null, "_id");
        try {
            while (c.moveToNext()) {
                StorageEntry entry = StorageEntry.create(c.getString(1));
                // A row is skipped when StorageEntry.create gives null for its stored type.
                if (entry == null) {
                    continue;
                }
                entry.rowId = c.getLong(0);
                entry.name = c.getString(2);
                JSONObject data = new JSONObject(c.getString(3));
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getField finds public fields only. A JSON key with no such field, or a value
                    // the field cannot take, fails the whole query as an IllegalStateException.
                    entry.getClass().getField(key).set(entry, data.get(key));
                }
                entries.add(entry);
            }
        } catch (JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            // The cursor is closed on every path, including when an exception is thrown.
            c.close();
        }
        return entries;
    }
}
