package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import org.json.JSONArray;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Small helpers that the screens share.
 */
public final class AppHelper {

    private AppHelper() {
    }

    /** Called once when the app starts; nothing is left to set up. */
    public static void init(Application application) {
    }

    /** The text layout the editor starts with, following the "lineWrap" preference. */
    public static AppConfig createConfig(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lineWrap", false)
                ? new WordWrapTextLayout() : new PlainTextLayout();
    }

    /** Runs the task on the background executor, handing the parameters on unchanged. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void execute(AsyncTask task, Object... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Tells the user that something failed: a dialog with the message, and the error's own text
     * when details are asked for. Without an activity a toast is shown.
     */
    public static void showError(Context context, int messageRes, Throwable error, boolean details) {
        showError(context, context.getString(messageRes), error, details, true);
    }

    /** A byte count for people: "512 B", "1.5 KB", "2 MB". */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        return new DecimalFormat("#.#").format(value) + " " + units[unit];
    }

    /** Wide enough to keep the tab strip shown for a single tab (600 dp and more). */
    public static boolean isWideScreen(Configuration configuration) {
        return configuration.screenWidthDp >= 600;
    }

    /** The soft input mode of the main screen: resize, and keep the keyboard away while a hardware one is out. */
    public static int getSoftInputMode(Configuration configuration) {
        int mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        if (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            mode |= WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        }
        return mode;
    }

    public static LinearLayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    }

    /** The date format of file lists, in the user's locale. */
    public static DateFormat createDateFormat(Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }

    /** The centre of a view, in its own coordinates. */
    public static PointF getCenter(View view) {
        return new PointF(view.getWidth() / 2f, view.getHeight() / 2f);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The extension of a file name in lower case, without the dot; "" when there is none. */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Keeps a document or tree grant across restarts. */
    public static void persistUri(Context context, Uri uri, int flags) {
        try {
            context.getContentResolver().takePersistableUriPermission(uri,
                    flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (SecurityException e) {
            ErrorLogger.logError("Cannot keep the grant of " + uri, e);
        }
    }

    /** A JSON array of strings; null for null. */
    public static String[] parseStringArray(String json) throws Exception {
        if (json == null) {
            return null;
        }
        JSONArray array = new JSONArray(json);
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }

    /** After a save on the way out, the editor leaves as asked. */
    public static boolean shouldStayAfterSave(Context context) {
        return false;
    }

    /** The store page of a package. */
    public static void openAppPage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                showError(activity, R.string.operation_failed, e2, false);
            }
        }
    }

    /** This package is the one with ads; the paid one ends in ".pro". */
    public static boolean isAdVersion(Context context) {
        return !context.getPackageName().endsWith(".pro");
    }

    /**
     * Tells the user a message, with the error's own text when details are asked for: in a
     * dialog, or (with dialog false or without an activity) in a toast.
     */
    public static void showError(Context context, String message, Throwable error, boolean details, boolean dialog) {
        if (error != null) {
            ErrorLogger.logError(error);
            if (details) {
                message += "\n\n" + (error.getMessage() != null ? error.getMessage() : error.toString());
            }
        }
        if (dialog && context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    // --- file browser ---

    private static final Set<String> TEXT_TYPES = new HashSet<>(Arrays.asList(
            "txt", "text", "log", "md", "csv", "tsv", "ini", "cfg", "conf", "properties", "srt", "tex", "rst"));
    private static final Set<String> CODE_TYPES = new HashSet<>(Arrays.asList(
            "java", "kt", "c", "h", "cpp", "hpp", "cc", "cs", "m", "go", "rs", "swift", "py", "rb", "pl", "php",
            "js", "ts", "json", "xml", "html", "htm", "css", "scss", "sh", "bat", "sql", "yml", "yaml", "toml",
            "gradle", "lua", "r", "scala", "dart", "vb", "asm", "diff", "patch"));

    /** Whether the editor opens the file: a known text or code type, or a name without an extension. */
    public static boolean isTextFile(String name) {
        return getFileIcon(name) != R.drawable.file_other;
    }

    /** The icon of a file's type: plain text, code or markup, or anything else. */
    public static int getFileIcon(FileItem file) {
        return getFileIcon(file.getName());
    }

    private static int getFileIcon(String name) {
        String extension = getExtension(name);
        if (extension.isEmpty() || TEXT_TYPES.contains(extension)) {
            return R.drawable.file_text;
        }
        return CODE_TYPES.contains(extension) ? R.drawable.file_code : R.drawable.file_other;
    }

    /** Lets a web page follow the theme: darkened unless the theme is light. */
    @SuppressWarnings("deprecation")
    public static void applyWebSettings(WebSettings settings, boolean light) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(!light);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.setForceDark(light ? WebSettings.FORCE_DARK_OFF : WebSettings.FORCE_DARK_ON);
        }
    }

    // --- main screen ---

    /** The extension of a new file in a language; a language is named by its extension. */
    public static String extensionForLanguage(String languageName) {
        return languageName;
    }
}
