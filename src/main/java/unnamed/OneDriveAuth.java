/*
 * Runs the OneDrive SDK's interactive sign-in with the configuration that OneDriveSetup.prepare
 * stored, so prepare has to run before login. On success the client's access token is copied onto
 * the account before the caller's callback gets the client; a failure reaches the callback
 * unchanged.
 */
package unnamed;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;

/**
 * Signs in to OneDrive; the account keeps the token, and the callback gets the client.
 */
public final class OneDriveAuth {

    private OneDriveAuth() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void login(Activity activity, final ICallback callback, final OneDriveAccount account) {
        new OneDriveClient.Builder().fromConfig(OneDriveSetup.config).loginAndBuildClient(activity, new ICallback<IOneDriveClient>() {
            @Override
            public void success(IOneDriveClient client) {
                // Stored before the callback runs, so the caller can use the account's requests at
                // once.
                account.token = client.getAccessToken();
                callback.success(client);
            }

            @Override
            public void failure(ClientException ex) {
                callback.failure(ex);
            }
        });
    }
}
