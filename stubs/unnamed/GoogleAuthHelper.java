package unnamed;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Stand-in for Google's account token service (GoogleAuthUtil.getToken): it asks the token
 * endpoint of the Google address in use (the replacement server's, in runs and tests) for an
 * access token for the account and scope. No consent is ever asked for.
 */
public final class GoogleAuthHelper {

    private GoogleAuthHelper() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException {
        return HttpHelper.sendJson(new Request.Builder().url(GoogleDriveStorage.getApiUrl(context) + "/oauth2/token")
                .post(new FormBody.Builder().add("account", account.name).add("scope", scope).build()).build())
                .optString("access_token", null);
    }
}
