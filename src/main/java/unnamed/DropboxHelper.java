/*
 * Starts Dropbox sign-in and builds SDK clients whose requests go to configurable hosts. Each
 * client gets a requestor that rewrites the SDK's fixed Dropbox host prefixes to the addresses
 * read from the settings, then delegates to a stock HTTP requestor.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.draravel.edit.activity.BaseApplication;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

/**
 * Dropbox sign-in and clients. The clients reach the API at the addresses of the settings
 * "dropboxApiUrl" and "dropboxContentUrl", which default to Dropbox's own.
 */
public final class DropboxHelper {

    public static final String APP_KEY = "editor";
    public static final String API_URL = "https://api.dropboxapi.com";
    public static final String CONTENT_URL = "https://content.dropboxapi.com";

    private DropboxHelper() {
    }

    /** Starts the sign-in; its credentials are then in {@link DropboxSession#getCredentials()}. */
    public static void startAuth(Activity activity) {
        // The app key and the current API address go to the sign-in screen as extras.
        activity.startActivity(new Intent(activity, DropboxAuthActivity.class)
                .putExtra(DropboxAuthActivity.EXTRA_KEY, APP_KEY)
                .putExtra(DropboxAuthActivity.EXTRA_URL, getApiUrl(activity)));
    }

    public static String getApiUrl(Context context) {
        return HttpHelper.getBaseUrl(context, "dropboxApiUrl", API_URL);
    }

    public static DbxClientV2 createClient(DropboxStorage storage) {
        return createClient(BaseApplication.getInstance(), storage);
    }

    public static DbxClientV2 createClient(Context context, DropboxStorage storage) {
        // Both addresses are read when the client is built, so a changed setting reaches only
        // clients built later.
        final String api = getApiUrl(context);
        final String content = HttpHelper.getBaseUrl(context, "dropboxContentUrl", CONTENT_URL);
        // This stock requestor performs the actual HTTP calls after the URL is mapped.
        final HttpRequestor http = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
        // The SDK names Dropbox's hosts; calls to them go to the addresses of the settings.
        HttpRequestor requestor = new HttpRequestor() {
            // Only the prefix is swapped: a URL of CONTENT_URL followed by "/2/files/download",
            // with the setting X, becomes X followed by "/2/files/download". URLs starting with
            // neither prefix pass through unchanged.
            private String map(String url) {
                return url.startsWith(API_URL) ? api + url.substring(API_URL.length())
                        : url.startsWith(CONTENT_URL) ? content + url.substring(CONTENT_URL.length()) : url;
            }

            @Override
            public Response doGet(String url, Iterable<Header> headers) throws IOException {
                return http.doGet(map(url), headers);
            }

            @Override
            public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
                return http.startPost(map(url), headers);
            }

            @Override
            public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
                return http.startPut(map(url), headers);
            }
        };
        // APP_KEY serves as the client identifier, and the storage's token authorises every
        // request.
        return new DbxClientV2(DbxRequestConfig.newBuilder(APP_KEY).withHttpRequestor(requestor).build(), storage.token);
    }
}
