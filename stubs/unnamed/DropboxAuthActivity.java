package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;


import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Stand-in for Dropbox's OAuth sign-in screen: it asks the token endpoint of the Dropbox address
 * in use (the replacement server's, in runs and tests) for an access token, leaves it in
 * {@link DropboxSession} and closes. No Dropbox page or app is shown.
 */
public class DropboxAuthActivity extends Activity {

    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String key = getIntent().getStringExtra(EXTRA_KEY);
        new BackgroundTask<String, String>(this, false) {
            @Override
            protected String doInBackground(String... params) {
                try {
                    return HttpHelper.sendJson(new Request.Builder().url(params[0] + "/oauth2/token")
                            .post(new FormBody.Builder().add("client_id", key).add("grant_type", "authorization_code").build()).build())
                            .optString("access_token", null);
                } catch (IOException e) {
                    ErrorLogger.logError(e);
                    return null;
                }
            }

            @Override
            public void onTaskFinished(String token) {
                DropboxSession.credentials = token == null ? null : new DropboxCredentials(key, null, token);
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getStringExtra(EXTRA_URL));
    }
}
