/*
 * Works with a WebDAV server over HTTP. getUrl turns a RemoteFile's path into an absolute URL
 * under the configured base, and request adds basic credentials when a user is set. Each file
 * operation sends one request through HttpHelper.send. list sends a depth-1 PROPFIND and walks the
 * XML answer, gathering href, length, modified time and the collection flag for each response
 * element. Every entry other than the folder itself becomes a RemoteFile.
 */
package unnamed;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A WebDAV server: its files by PROPFIND, GET, PUT, DELETE, MOVE and MKCOL, with basic
 * authentication when a user is given.
 */
public class WebDavStorage extends StorageEntry {

    /**
     * Asks only for the three properties that list reads: resource type (to spot folders), size
     * and modification time.
     */
    private static final String PROPFIND = "<?xml version=\"1.0\" encoding=\"utf-8\"?><propfind xmlns=\"DAV:\"><prop>"
            + "<resourcetype/><getcontentlength/><getlastmodified/></prop></propfind>";

    public String url;
    public String user;
    public String password;

    @Override
    public String getType() {
        return "webdav";
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_dav_24dp;
    }

    @Override
    public String getDisplayPath(String path) {
        return url.replaceAll("/+$", "") + path;
    }

    public HttpUrl getUrl(RemoteFile file) {
        HttpUrl.Builder b = HttpUrl.get(url.replaceAll("/+$", "")).newBuilder();
        // Each non-empty segment is added on its own, so the builder percent-encodes it and
        // leading or repeated slashes vanish.
        for (String segment : file.getRemotePath().split("/")) {
            if (!segment.isEmpty()) {
                b.addPathSegment(segment);
            }
        }
        // An empty last segment gives folders a trailing slash, e.g. ".../dav/docs/", while a file
        // stays ".../dav/a.txt".
        return (file.isDirectory() ? b.addPathSegment("") : b).build();
    }

    private Request.Builder request(RemoteFile file) {
        Request.Builder r = new Request.Builder().url(getUrl(file));
        // Without a user, no Authorization header is sent; with one, a null password is sent as an
        // empty one.
        return user == null || user.isEmpty() ? r : r.header("Authorization", Credentials.basic(user, password == null ? "" : password));
    }

    @Override
    public List<FileItem> list(Context context, RemoteFile folder) throws IOException {
        HttpUrl folderUrl = getUrl(folder);
        byte[] xml = HttpHelper.send(request(folder).header("Depth", "1")
                .method("PROPFIND", RequestBody.create(MediaType.parse("application/xml"), PROPFIND)).build());
        List<FileItem> items = new ArrayList<>();
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(new ByteArrayInputStream(xml), null);
            String href = null;
            String length = null;
            String modified = null;
            boolean collection = false;
            for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
                if (event == XmlPullParser.START_TAG) {
                    switch (p.getName()) {
                        case "href":
                            href = p.nextText();
                            break;
                        case "getcontentlength":
                            length = p.nextText();
                            break;
                        case "getlastmodified":
                            modified = p.nextText();
                            break;
                        case "collection":
                            collection = true;
                            break;
                        default:
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG && p.getName().equals("response")) {
                    // Hrefs may be absolute paths or relative ones, so they are resolved against
                    // the folder URL. A response without an href fails here and ends as the
                    // IOException below.
                    HttpUrl itemUrl = folderUrl.resolve(href.trim());
                    List<String> segments = itemUrl.pathSegments();
                    // The name is the last path segment, or the one before it when the path ends
                    // in a slash: /dav/docs/ gives "docs" and /dav/a.txt gives "a.txt".
                    String name = segments.get(segments.size() - (segments.get(segments.size() - 1).isEmpty() ? 2 : 1));
                    // The entry for the listed folder itself is skipped by comparing both paths
                    // without trailing slashes.
                    if (!itemUrl.encodedPath().replaceAll("/+$", "").equals(folderUrl.encodedPath().replaceAll("/+$", ""))) {
                        // A length that is not all digits becomes 0; the modified time is parsed
                        // in the HTTP date form, e.g. "Tue, 01 Jan 2019 10:00:00 GMT".
                        items.add(new RemoteFile(this, folder.path + name + (collection ? "/" : ""),
                                length != null && length.trim().matches("\\d+") ? Long.parseLong(length.trim()) : 0,
                                HttpHelper.parseTime(modified, "EEE, dd MMM yyyy HH:mm:ss zzz"), null));
                    }
                    href = length = modified = null;
                    collection = false;
                }
            }
        } catch (XmlPullParserException | RuntimeException e) {
            // Malformed XML, a missing href or an unresolvable URL all surface as one IOException
            // that names the folder.
            throw new IOException("Bad answer from " + folderUrl, e);
        }
        return items;
    }

    @Override
    public byte[] read(Context context, RemoteFile file) throws IOException {
        return HttpHelper.send(request(file).get().build());
    }

    @Override
    public void write(Context context, RemoteFile file, byte[] data) throws IOException {
        HttpHelper.send(request(file).put(RequestBody.create(MediaType.parse("application/octet-stream"), data)).build());
    }

    @Override
    public void delete(Context context, RemoteFile file) throws IOException {
        HttpHelper.send(request(file).delete().build());
    }

    @Override
    public void rename(Context context, RemoteFile file, String newName) throws IOException {
        // MOVE targets the sibling's URL; Overwrite "F" asks the server to refuse when that name
        // is already taken.
        HttpHelper.send(request(file).header("Destination", getUrl(file.getSibling(newName)).toString()).header("Overwrite", "F")
                .method("MOVE", null).build());
    }

    @Override
    public void createFolder(Context context, RemoteFile folder) throws IOException {
        HttpHelper.send(request(folder).method("MKCOL", null).build());
    }
}
