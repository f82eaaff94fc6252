package unnamed;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services' availability check: it answers ConnectionResult.SUCCESS, so
 * that the Google Drive sign-in, itself a stand-in ({@link GoogleAuthHelper}), is offered.
 */
public final class PlayServicesUtils {

    private static final PlayServicesUtils INSTANCE = new PlayServicesUtils();

    private PlayServicesUtils() {
    }

    public static PlayServicesUtils getInstance() {
        return INSTANCE;
    }

    public int getAvailability(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
