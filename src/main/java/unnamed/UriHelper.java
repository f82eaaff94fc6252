package unnamed;

import android.content.Context;

/**
 * Document locations from the path strings that the app stores and passes between screens.
 */
public final class UriHelper {

    private UriHelper() {
    }

    /** The location of a plain path or a file://, content:// or storage path; null when unknown. */
    public static DocumentSource fromPath(Context context, String path) {
        FileItem file = FileFactory.create(context, path);
        return file == null ? null : new DocumentSource(file);
    }
}
