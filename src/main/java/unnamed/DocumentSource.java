package unnamed;

import android.content.Context;

/**
 * Where a document, or the folder holding documents, lives.
 */
public class DocumentSource {

    public final FileItem file;

    public DocumentSource(FileItem file) {
        this.file = file;
    }

    public FileItem getFile() {
        return file;
    }

    public CharSequence getDisplayPath() {
        return file.getDisplayPath();
    }

    /** The folder holding it, or null at a root. */
    public DocumentSource getFolder() {
        FileItem parent = file.getParent();
        return parent == null ? null : new DocumentSource(parent);
    }

    public String getSourceName(Context context) {
        return file.getSourceName(context);
    }
}
