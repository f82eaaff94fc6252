package unnamed;

import android.app.Activity;

/**
 * The OneDrive client's configuration: the API address that the sign-in and the client use.
 */
public final class OneDriveSetup {

    public static String config;

    private OneDriveSetup() {
    }

    public static void prepare(Activity activity) {
        config = OneDriveAccount.getApiUrl(activity);
    }
}
