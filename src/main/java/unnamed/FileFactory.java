package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Turns a path string, as the app hands it around, back into its file: a plain path, a file://
 * or content:// Uri, or the path of a file on a saved storage ("type://row/path").
 */
public final class FileFactory {

    private FileFactory() {
    }

    /** The file at the path, or null for a path of no known kind. */
    public static FileItem create(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (path.startsWith("/")) {
            return new LocalFile(new File(path));
        }
        if (path.startsWith("file://")) {
            return new LocalFile(new File(Uri.parse(path).getPath()));
        }
        if (path.startsWith("content://")) {
            return new LocalFile(context, Uri.parse(path));
        }
        return RemoteFile.fromPath(context, path);
    }
}
