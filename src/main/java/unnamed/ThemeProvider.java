package unnamed;

import android.content.Context;

/**
 * The editor's colour scheme, taken from the theme.
 */
public final class ThemeProvider {
    private ThemeProvider() {
    }

    public static ThemeColors getColors(Context context) {
        return new ThemeColors(ThemeUtils.getColor(context, R.attr.textColor),
                ThemeUtils.getColor(context, android.R.attr.windowBackground));
    }
}
