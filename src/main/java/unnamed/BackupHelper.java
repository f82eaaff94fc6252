/*
 * Copies the default shared preferences to a JSON document and back. backup groups each value
 * under its type name, so a true boolean lands in {"Boolean": {key: true}}, and restore uses that
 * group to pick the matching put method. restore parses the whole document before it changes
 * anything, and it commits only after every value has been read.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * Writes all default preferences to a JSON document and reads them back. The values are grouped
 * by type ("Boolean", "Integer", "Long", "Float", "String", "Set") so each comes back as it was.
 */
public final class BackupHelper {

    private BackupHelper() {
    }

    public static void backup(Context context, Uri uri) throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
            Object value = entry.getValue();
            // A string set is filed under "Set" rather than its class name, so every set goes into
            // one group whatever its implementation class.
            String type = value instanceof Set ? "Set" : value.getClass().getSimpleName();
            if (!json.has(type)) {
                json.put(type, new JSONObject());
            }
            json.getJSONObject(type).put(entry.getKey(), value instanceof Set ? new JSONArray((Set<?>) value) : value);
        }
        // Mode "wt" truncates an existing document, so a shorter backup leaves no old bytes
        // behind.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Replaces the stored preferences with the document's; nothing changes if it cannot be read. */
    public static void restore(Context context, Uri uri) throws Exception {
        JSONObject json;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The "\A" delimiter makes next() return the whole stream as one token. An empty
            // stream makes it throw, before any preference is touched.
            json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // clear() only takes effect at commit, so the old values survive if a later lookup throws.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit().clear();
        for (Iterator<String> types = json.keys(); types.hasNext(); ) {
            String type = types.next();
            JSONObject values = json.getJSONObject(type);
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                switch (type) {
                    case "Boolean":
                        editor.putBoolean(key, values.getBoolean(key));
                        break;
                    case "Integer":
                        editor.putInt(key, values.getInt(key));
                        break;
                    case "Long":
                        editor.putLong(key, values.getLong(key));
                        break;
                    case "Float":
                        // JSON keeps the float as a double, so it is narrowed back here.
                        editor.putFloat(key, (float) values.getDouble(key));
                        break;
                    case "Set":
                        JSONArray array = values.getJSONArray(key);
                        Set<String> set = new HashSet<>();
                        for (int i = 0; i < array.length(); i++) {
                            set.add(array.getString(i));
                        }
                        editor.putStringSet(key, set);
                        break;
                    // "String" and any unknown group name are read back as strings.
                    default:
                        editor.putString(key, values.getString(key));
                }
            }
        }
        // commit writes synchronously, so the new values are stored by the time the method
        // returns.
        editor.commit();
    }
}
