package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * Reads the current theme: its colours and drawables, whether it is dark, and which theme the
 * user chose.
 */
public final class ThemeUtils {

    public static final String THEME_LIGHT = "THEME_LIGHT";

    private ThemeUtils() {
    }

    /** The colour that a theme attribute holds. */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The drawable that a theme attribute refers to, or null. */
    public static Drawable getDrawable(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            int id = a.getResourceId(0, 0);
            return id == 0 ? a.getDrawable(0) : ContextCompat.getDrawable(context, id);
        } finally {
            a.recycle();
        }
    }

    /** True for the dark and black themes, and for the automatic ones at night. */
    public static boolean isDarkTheme(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.isLightTheme});
        try {
            return !a.getBoolean(0, true);
        } finally {
            a.recycle();
        }
    }

    /** Wide enough for a splitter beside the content (600 dp and more). */
    public static boolean isLargeScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    public static int dpToPx(Resources resources, int dp) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    /** Dark themes draw a divider under the toolbar, since a shadow does not show on them. */
    public static boolean shouldShowDivider(Context context) {
        return isDarkTheme(context);
    }

    public static boolean isDialogWindow(Window window) {
        return window != null && window.getAttributes().type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                && (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0;
    }

    /** The value of the "theme" preference. */
    public static String getSelectedTheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("theme", THEME_LIGHT);
    }

    /** The theme the activity was created with, or the selected one for other contexts. */
    public static String getAppliedTheme(Context context) {
        if (context instanceof BaseActivity && ((BaseActivity) context).appliedTheme != null) {
            return ((BaseActivity) context).appliedTheme;
        }
        return getSelectedTheme(context);
    }

    /** The style of a "theme" preference value. */
    public static int getThemeRes(String theme) {
        switch (theme) {
            case "THEME_DARK":
                return R.style.Theme_Dark;
            case "THEME_BLACK":
                return R.style.Theme_Black;
            case "THEME_AUTO_DARK":
                return R.style.Theme_AutoDark;
            case "THEME_AUTO_BLACK":
                return R.style.Theme_AutoBlack;
            default:
                return R.style.Theme_Light;
        }
    }

}
