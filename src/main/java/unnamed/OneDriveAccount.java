/*
 * Lists, reads, writes, deletes, renames and creates folders on a OneDrive drive through Microsoft
 * Graph REST calls. Every call builds its address with url(), which turns the RemoteFile's path
 * into the drive's path-addressed form, and sends it through HttpHelper with the token field,
 * which OneDriveAuth.login fills in. Listing follows result pages until no next link remains and
 * makes RemoteFiles whose paths are the listed folder's path plus each item's name.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A OneDrive account, through Microsoft Graph at the address of the setting "oneDriveUrl", with
 * the token that the sign-in gave. Items are addressed by their path below the drive's root.
 */
public class OneDriveAccount extends StorageEntry {

    /**
     * Fallback handed to HttpHelper.getBaseUrl for the "oneDriveUrl" setting.
     */
    public static final String API_URL = "https://graph.microsoft.com/v1.0";

    /** The owner's id. */
    public String id;
    /**
     * Passed to every HttpHelper.request call below; OneDriveAuth.login sets it from the signed-in
     * client.
     */
    public String token;

    public OneDriveAccount() {
        name = "OneDrive";
    }

    public static String getApiUrl(Context context) {
        return HttpHelper.getBaseUrl(context, "oneDriveUrl", API_URL);
    }

    @Override
    public String getType() {
        return "onedrive";
    }

    @Override
    public String getUser() {
        return id;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_onedrive_24dp;
    }

    /** The item's address, with what follows it ("/children", "/content" or ""). */
    private String url(Context context, RemoteFile file, String suffix) {
        // Each non-empty segment is encoded on its own so the slashes between segments stay
        // literal; e.g. "/My Docs/a.txt" becomes "/My%20Docs/a.txt" and, with "/content",
        // ".../me/drive/root:/My%20Docs/a.txt:/content".
        StringBuilder path = new StringBuilder();
        for (String segment : file.getRemotePath().split("/")) {
            if (!segment.isEmpty()) {
                path.append('/').append(Uri.encode(segment));
            }
        }
        // The root has an empty path and is addressed as ".../me/drive/root" plus the suffix,
        // without the colon-wrapped path.
        return getApiUrl(context) + "/me/drive/root" + (path.length() == 0 ? "" : ":" + path + ":") + suffix;
    }

    @Override
    public List<FileItem> list(Context context, RemoteFile folder) throws IOException {
        List<FileItem> items = new ArrayList<>();
        String url = url(context, folder, "/children");
        // Graph returns children in pages; each page may carry "@odata.nextLink", the full address
        // of the next page, which replaces url until it is absent.
        while (url != null) {
            JSONObject page = HttpHelper.sendJson(HttpHelper.request(url, token).build());
            JSONArray value = page.optJSONArray("value");
            for (int i = 0; value != null && i < value.length(); i++) {
                JSONObject item = value.optJSONObject(i);
                // Folders are told apart by their "folder" facet; the "/" appended for them makes
                // the new RemoteFile's isDirectory true.
                boolean isFolder = item.has("folder");
                items.add(new RemoteFile(this, folder.path + item.optString("name") + (isFolder ? "/" : ""), item.optLong("size"),
                        HttpHelper.parseTime(item.optString("lastModifiedDateTime")), item.optString("id")));
            }
            // The null fallback ends the loop on the last page.
            url = page.optString("@odata.nextLink", null);
        }
        return items;
    }

    @Override
    public byte[] read(Context context, RemoteFile file) throws IOException {
        return HttpHelper.send(HttpHelper.request(url(context, file, "/content"), token).build());
    }

    @Override
    public void write(Context context, RemoteFile file, byte[] data) throws IOException {
        // A PUT to the item's content address replaces the file's bytes, or creates the file when
        // the path has none yet.
        HttpHelper.send(HttpHelper.request(url(context, file, "/content"), token)
                .put(RequestBody.create(MediaType.parse("application/octet-stream"), data)).build());
    }

    @Override
    public void delete(Context context, RemoteFile file) throws IOException {
        // The empty suffix addresses the item itself, so the DELETE removes the file or folder.
        HttpHelper.send(HttpHelper.request(url(context, file, ""), token).delete().build());
    }

    @Override
    public void rename(Context context, RemoteFile file, String newName) throws IOException {
        try {
            // A PATCH of only "name" renames the item in place, leaving it in the same folder.
            HttpHelper.send(HttpHelper.request(url(context, file, ""), token)
                    .patch(HttpHelper.body(new JSONObject().put("name", newName))).build());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void createFolder(Context context, RemoteFile folder) throws IOException {
        try {
            // The empty "folder" object marks the new item as a folder, and conflictBehavior
            // "fail" asks the service to refuse rather than rename or replace when the name is
            // taken.
            JSONObject body = new JSONObject().put("name", folder.getName()).put("folder", new JSONObject())
                    .put("@microsoft.graph.conflictBehavior", "fail");
            // The new folder is posted to its parent's children, so its own path is used only for
            // its name.
            HttpHelper.send(HttpHelper.request(url(context, (RemoteFile) folder.getParent(), "/children"), token)
                    .post(HttpHelper.body(body)).build());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
