package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A file or folder on some storage: the device, a document provider or a server. Its path is a
 * string that {@link FileFactory#create} turns back into it.
 */
public abstract class FileItem {

    public abstract String getName();

    public abstract String getPath();

    /** The path as the user reads it. */
    public String getDisplayPath() {
        return getPath();
    }

    public abstract boolean isDirectory();

    public boolean isLink() {
        return false;
    }

    /** Size in bytes. */
    public abstract long length();

    /** Time of the last change in milliseconds, or -1 when unknown. */
    public abstract long lastModified();

    public boolean isWritable() {
        return true;
    }

    /** Whether the browser offers its create buttons in this folder. */
    public boolean canShowFab(Context context) {
        return isDirectory() && isWritable();
    }

    /** The folder holding this item, or null at a root. */
    public abstract FileItem getParent();

    /** The item of that name in this folder, whether it exists or not. */
    public abstract FileItem getChild(String name);

    public abstract boolean exists(Context context) throws IOException;

    public abstract List<FileItem> listFiles(Context context) throws IOException;

    public abstract InputStream openInputStream(Context context) throws IOException;

    /** Replaces the file's content with what is written to the stream. */
    public abstract OutputStream openOutputStream(Context context) throws IOException;

    public abstract void delete(Context context) throws IOException;

    public abstract void rename(Context context, String newName) throws IOException;

    /** False when the folder could not be made. */
    public abstract boolean createFolder(Context context, String name) throws IOException;

    /** False when the empty file could not be made. */
    public abstract boolean createFile(Context context, String name) throws IOException;

    /** The kind of storage, for the usage log. */
    public String getSourceName(Context context) {
        return getClass().getSimpleName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileItem && getPath().equals(((FileItem) o).getPath());
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
