/*
 * Keeps files in a Google Drive account through the Drive v3 REST endpoints, whose base address
 * comes from a setting. Each operation first turns a RemoteFile into a Drive id with getId: it
 * uses the id a listing recorded, or else walks the path from the root one name at a time through
 * query. That id goes into a URL built by url, and request sends it with the bearer token. write
 * creates a missing file before uploading, and create also serves createFolder by adding the
 * folder MIME type.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A Google Drive account, through the Drive API v3 at the address of the setting "driveUrl". Drive
 * finds files by id: a path is followed name by name from the root, unless the listing gave the id.
 */
public class GoogleDriveStorage extends StorageEntry {

    public static final String API_URL = "https://www.googleapis.com";
    /**
     * Drive's MIME type for folders: list appends a slash to entries that have it, and
     * createFolder sends it.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";

    public String account;
    /**
     * Put into the Authorization header of every request that request builds.
     */
    public String token;

    public GoogleDriveStorage() {
        name = "Google Drive";
    }

    /**
     * The "driveUrl" preference when it is set, otherwise the public API address.
     */
    public static String getApiUrl(Context context) {
        return HttpHelper.getBaseUrl(context, "driveUrl", API_URL);
    }

    @Override
    public String getType() {
        return "gdrive";
    }

    @Override
    public String getUser() {
        return account;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_drive_24dp;
    }

    private HttpUrl.Builder url(Context context, String path) {
        // addPathSegments splits on slashes, so "drive/v3/files" adds three segments to the base.
        return HttpUrl.get(getApiUrl(context)).newBuilder().addPathSegments(path);
    }

    private Request.Builder request(HttpUrl.Builder url) {
        return HttpHelper.request(url.build().toString(), token);
    }

    /** The files of the folder, or those of that name in it. */
    private JSONArray query(Context context, String folderId, String name) throws IOException {
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // escaped twice; for the name it's, the clause reads name = 'it\'s'. A null name leaves
        // out the name clause.
        String q = "'" + folderId + "' in parents" + (name == null ? "" : " and name = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "'");
        // Trashed entries are excluded, fields trims each entry to what list reads, and up to 1000
        // entries are requested at once.
        HttpUrl.Builder url = url(context, "drive/v3/files").addQueryParameter("q", q + " and trashed = false")
                .addQueryParameter("fields", "files(id,name,mimeType,size,modifiedTime)").addQueryParameter("pageSize", "1000");
        // Null when the answer has no files array; callers treat that like an empty result.
        return HttpHelper.sendJson(request(url).build()).optJSONArray("files");
    }

    private String getId(Context context, RemoteFile file) throws IOException {
        if (file.id != null) {
            return file.id;
        }
        // From the root alias, /notes/a.txt queries the root for notes, then that folder's id for
        // a.txt. Empty segments from leading, trailing or doubled slashes are skipped, so "/"
        // yields root itself.
        String id = "root";
        for (String segment : file.getRemotePath().split("/")) {
            if (!segment.isEmpty()) {
                JSONArray files = query(context, id, segment);
                if (files == null || files.length() == 0) {
                    throw new FileNotFoundException(file.getDisplayPath());
                }
                // When several entries share the name, the first one in the answer is taken.
                id = files.optJSONObject(0).optString("id");
            }
        }
        return id;
    }

    @Override
    public List<FileItem> list(Context context, RemoteFile folder) throws IOException {
        JSONArray files = query(context, getId(context, folder), null);
        List<FileItem> items = new ArrayList<>();
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.optJSONObject(i);
            boolean isFolder = FOLDER.equals(f.optString("mimeType"));
            // The folder's path is joined directly to the name, so it has to end with a slash;
            // folders get a trailing slash. The id is stored so that later calls on the item skip
            // the walk.
            items.add(new RemoteFile(this, folder.path + f.optString("name") + (isFolder ? "/" : ""), f.optLong("size"),
                    HttpHelper.parseTime(f.optString("modifiedTime")), f.optString("id")));
        }
        return items;
    }

    @Override
    public byte[] read(Context context, RemoteFile file) throws IOException {
        // alt=media asks for the content instead of the metadata; a 404 arrives as
        // FileNotFoundException.
        return HttpHelper.send(request(url(context, "drive/v3/files").addPathSegment(getId(context, file))
                .addQueryParameter("alt", "media")).build());
    }

    @Override
    public void write(Context context, RemoteFile file, byte[] data) throws IOException {
        String id;
        try {
            id = getId(context, file);
        } catch (FileNotFoundException e) {
            // Reached when any name on the path is missing; create looks up the parent itself, so
            // a missing parent folder makes it throw in turn.
            id = create(context, file, null);
        }
        // New and existing files both end here: a PATCH on the upload endpoint replaces the
        // content of that id.
        HttpHelper.send(request(url(context, "upload/drive/v3/files").addPathSegment(id).addQueryParameter("uploadType", "media"))
                .patch(RequestBody.create(MediaType.parse("application/octet-stream"), data)).build());
    }

    /** Makes the file or folder in its folder, and gives its id. */
    private String create(Context context, RemoteFile file, String mimeType) throws IOException {
        try {
            // The parent must already exist, because its id comes from getId; the cast expects
            // getParent to return a RemoteFile.
            JSONObject meta = new JSONObject().put("name", file.getName())
                    .put("parents", new JSONArray().put(getId(context, (RemoteFile) file.getParent())));
            if (mimeType != null) {
                meta.put("mimeType", mimeType);
            }
            // getString throws when the answer has no id, and that becomes the IOException below.
            return HttpHelper.sendJson(request(url(context, "drive/v3/files")).post(HttpHelper.body(meta)).build()).getString("id");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void delete(Context context, RemoteFile file) throws IOException {
        HttpHelper.send(request(url(context, "drive/v3/files").addPathSegment(getId(context, file))).delete().build());
    }

    @Override
    public void rename(Context context, RemoteFile file, String newName) throws IOException {
        try {
            // Only the name is sent, so the parents stay as they are and the entry is renamed in
            // place.
            HttpHelper.send(request(url(context, "drive/v3/files").addPathSegment(getId(context, file)))
                    .patch(HttpHelper.body(new JSONObject().put("name", newName))).build());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void createFolder(Context context, RemoteFile folder) throws IOException {
        create(context, folder, FOLDER);
    }
}
