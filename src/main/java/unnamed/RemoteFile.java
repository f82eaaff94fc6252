package unnamed;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A file or folder on a saved storage. Its path is "type://row/path", the row being the entry's in
 * the store; a folder's path ends with "/". What the listing told of it (size, time, the service's
 * id) is kept; a file made from its path knows none of it.
 */
public class RemoteFile extends FileItem {

    private static final Pattern PATH = Pattern.compile("([a-z]+)://(\\d+)(/.*)");

    public final StorageEntry entry;
    /** The path on the storage, from "/"; a folder's ends with "/". */
    public final String path;
    public final long size;
    public final long time;
    /** The service's id of the file, where it has one and the listing gave it. */
    public final String id;

    public RemoteFile(StorageEntry entry, String path) {
        this(entry, path, 0, -1, null);
    }

    public RemoteFile(StorageEntry entry, String path, long size, long time, String id) {
        this.entry = entry;
        this.path = path;
        this.size = size;
        this.time = time;
        this.id = id;
    }

    /** The file of a path of a saved storage; null for another path or a storage no longer saved. */
    public static RemoteFile fromPath(Context context, String path) {
        Matcher m = PATH.matcher(path);
        if (!m.matches() || StorageEntry.create(m.group(1)) == null) {
            return null;
        }
        DatabaseHelper helper = new DatabaseHelper(context);
        try {
            StorageEntry entry = new StorageStore(helper).get(Long.parseLong(m.group(2)));
            return entry == null || !entry.getType().equals(m.group(1)) ? null : new RemoteFile(entry, m.group(3));
        } finally {
            helper.close();
        }
    }

    /** The path on the storage without the slash that ends a folder's; "" for the root. */
    public String getRemotePath() {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** The name of the top folder and the path below it ("" for the top folder itself). */
    public String[] splitTop() {
        String[] parts = getRemotePath().substring(1).split("/", 2);
        return new String[]{parts[0], parts.length > 1 ? parts[1] : ""};
    }

    @Override
    public String getName() {
        String p = getRemotePath();
        return p.substring(p.lastIndexOf('/') + 1);
    }

    @Override
    public String getPath() {
        return entry.getType() + "://" + entry.rowId + path;
    }

    @Override
    public String getDisplayPath() {
        return entry.getDisplayPath(path);
    }

    @Override
    public boolean isDirectory() {
        return path.endsWith("/");
    }

    @Override
    public long length() {
        return size;
    }

    @Override
    public long lastModified() {
        return time;
    }

    @Override
    public FileItem getParent() {
        String p = getRemotePath();
        return p.isEmpty() ? null : new RemoteFile(entry, p.substring(0, p.lastIndexOf('/') + 1));
    }

    @Override
    public FileItem getChild(String name) {
        return new RemoteFile(entry, (isDirectory() ? path : path + "/") + name);
    }

    /** The child folder of that name. */
    public RemoteFile getFolder(String name) {
        return new RemoteFile(entry, (isDirectory() ? path : path + "/") + name + "/");
    }

    /** The item of the same kind under another name in the same folder. */
    public RemoteFile getSibling(String name) {
        RemoteFile parent = (RemoteFile) getParent();
        return isDirectory() ? parent.getFolder(name) : (RemoteFile) parent.getChild(name);
    }

    @Override
    public boolean exists(Context context) throws IOException {
        FileItem parent = getParent();
        if (parent == null) {
            return true;
        }
        for (FileItem f : parent.listFiles(context)) {
            if (f.getName().equals(getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<FileItem> listFiles(Context context) throws IOException {
        return entry.list(context, this);
    }

    @Override
    public InputStream openInputStream(Context context) throws IOException {
        return new ByteArrayInputStream(entry.read(context, this));
    }

    /** The content goes to the storage when the stream is closed. */
    @Override
    public OutputStream openOutputStream(final Context context) throws IOException {
        return new ByteArrayOutputStream() {
            private boolean closed;

            @Override
            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    entry.write(context, RemoteFile.this, toByteArray());
                }
            }
        };
    }

    @Override
    public void delete(Context context) throws IOException {
        entry.delete(context, this);
    }

    @Override
    public void rename(Context context, String newName) throws IOException {
        entry.rename(context, this, newName);
    }

    @Override
    public boolean createFolder(Context context, String name) throws IOException {
        entry.createFolder(context, getFolder(name));
        return true;
    }

    @Override
    public boolean createFile(Context context, String name) throws IOException {
        entry.write(context, (RemoteFile) getChild(name), new byte[0]);
        return true;
    }

    @Override
    public String getSourceName(Context context) {
        return entry.getType();
    }
}
