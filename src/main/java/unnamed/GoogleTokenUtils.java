package unnamed;

import android.text.TextUtils;

/**
 * Reads the access token out of what the Google sign-in answered.
 */
public final class GoogleTokenUtils {

    private GoogleTokenUtils() {
    }

    /** The token without surrounding blanks; null when there is none. */
    public static String extractToken(String token) {
        return TextUtils.isEmpty(token) ? null : token.trim();
    }
}
