/*
 * Builds the client from a bare base address. Its request builders hand back themselves from
 * buildRequest and read only a few JSON fields, where the SDK's builders return separate request
 * objects.
 */
package com.onedrive.sdk.extensions;

import android.app.Activity;
import android.os.AsyncTask;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.generated.BaseDrive;
import com.onedrive.sdk.generated.BaseItem;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import unnamed.BackgroundTask;
import unnamed.HttpHelper;

/**
 * Stand-in for the OneDrive SDK's client and its sign-in. The sign-in asks the token endpoint of
 * the OneDrive address in use (the replacement server's, in runs and tests) for an access token;
 * no Microsoft page is shown. The drive and its root are read from the Graph API at that address.
 */
public class OneDriveClient implements IOneDriveClient {

    public final String baseUrl;
    public final String token;

    public OneDriveClient(String baseUrl, String token) {
        this.baseUrl = baseUrl;
        this.token = token;
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder();
    }

    @Override
    public String getAccessToken() {
        return token;
    }

    private JSONObject get(String path) {
        try {
            return HttpHelper.sendJson(HttpHelper.request(baseUrl + path, token).build());
        } catch (IOException e) {
            throw new ClientException("Error during http request", e);
        }
    }

    private static IdentitySet identity(JSONObject json) {
        JSONObject user = json == null ? null : json.optJSONObject("user");
        if (user == null) {
            return null;
        }
        IdentitySet set = new IdentitySet();
        set.user = new IdentitySet.Identity();
        set.user.displayName = user.optString("displayName", null);
        set.user.id = user.optString("id", null);
        return set;
    }

    public class DriveRequestBuilder {
        public DriveRequestBuilder buildRequest() {
            return this;
        }

        public BaseDrive get() {
            JSONObject json = OneDriveClient.this.get("/me/drive");
            BaseDrive drive = new BaseDrive();
            drive.id = json.optString("id", null);
            drive.owner = identity(json.optJSONObject("owner"));
            return drive;
        }

        public ItemRequestBuilder getRoot() {
            return new ItemRequestBuilder();
        }
    }

    public class ItemRequestBuilder {
        public ItemRequestBuilder buildRequest() {
            return this;
        }

        public BaseItem get() {
            JSONObject json = OneDriveClient.this.get("/me/drive/root");
            BaseItem item = new BaseItem();
            item.id = json.optString("id", null);
            item.name = json.optString("name", null);
            item.createdBy = identity(json.optJSONObject("createdBy"));
            return item;
        }
    }

    public static class Builder {
        private String baseUrl;

        /**
         * Takes the base address itself, where the SDK's fromConfig takes a client configuration
         * object.
         */
        public Builder fromConfig(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /** Signs in, then hands the client to the callback on the UI thread. */
        public void loginAndBuildClient(Activity activity, final ICallback<IOneDriveClient> callback) {
            new BackgroundTask<Void, Object>(activity, false) {
                @Override
                protected Object doInBackground(Void... params) {
                    try {
                        return new OneDriveClient(baseUrl, HttpHelper.sendJson(new Request.Builder().url(baseUrl + "/oauth2/token")
                                .post(new FormBody.Builder().add("grant_type", "authorization_code").build()).build())
                                .getString("access_token"));
                    } catch (Exception e) {
                        return new ClientException("Unable to sign in", e);
                    }
                }

                @Override
                public void onTaskFinished(Object result) {
                    if (result instanceof ClientException) {
                        callback.failure((ClientException) result);
                    } else {
                        callback.success((IOneDriveClient) result);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
