package unnamed;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder on the device: by its path, or by a document Uri of a document provider (a
 * file shared with the editor, or a folder tree the user granted).
 */
public class LocalFile extends FileItem {

    public final File file;
    public final DocumentFile document;
    public final Context context;

    public LocalFile(File file) {
        this.file = file;
        this.document = null;
        this.context = null;
    }

    public LocalFile(Context context, Uri uri) {
        this(context, isTreeUri(uri) ? DocumentFile.fromTreeUri(context, uri) : DocumentFile.fromSingleUri(context, uri));
    }

    public LocalFile(Context context, DocumentFile document) {
        this.file = null;
        this.document = document;
        this.context = context.getApplicationContext();
    }

    private static boolean isTreeUri(Uri uri) {
        return DocumentsContract.isTreeUri(uri);
    }

    @Override
    public String getName() {
        if (file != null) {
            return file.getName();
        }
        String name = document.getName();
        return name != null ? name : document.getUri().getLastPathSegment();
    }

    @Override
    public String getPath() {
        return file != null ? file.getAbsolutePath() : document.getUri().toString();
    }

    @Override
    public String getDisplayPath() {
        return file != null ? file.getAbsolutePath() : Uri.decode(document.getUri().toString());
    }

    @Override
    public boolean isDirectory() {
        return file != null ? file.isDirectory() : document.isDirectory();
    }

    @Override
    public long length() {
        return file != null ? file.length() : document.length();
    }

    @Override
    public long lastModified() {
        long time = file != null ? file.lastModified() : document.lastModified();
        return time > 0 ? time : -1;
    }

    @Override
    public boolean isWritable() {
        return file != null ? file.canWrite() : document.canWrite();
    }

    @Override
    public FileItem getParent() {
        if (file != null) {
            File parent = file.getParentFile();
            return parent == null ? null : new LocalFile(parent);
        }
        DocumentFile parent = document.getParentFile();
        return parent == null ? null : new LocalFile(context, parent);
    }

    @Override
    public FileItem getChild(String name) {
        if (file != null) {
            return new LocalFile(new File(file, name));
        }
        DocumentFile child = document.findFile(name);
        return child == null ? null : new LocalFile(context, child);
    }

    @Override
    public boolean exists(Context context) {
        return file != null ? file.exists() : document.exists();
    }

    @Override
    public List<FileItem> listFiles(Context context) throws IOException {
        List<FileItem> items = new ArrayList<>();
        if (file != null) {
            File[] files = file.listFiles();
            if (files == null) {
                throw new FileNotFoundException(file.getPath() + " cannot be listed.");
            }
            for (File f : files) {
                items.add(new LocalFile(f));
            }
        } else {
            for (DocumentFile f : document.listFiles()) {
                items.add(new LocalFile(this.context, f));
            }
        }
        return items;
    }

    @Override
    public InputStream openInputStream(Context context) throws IOException {
        if (file != null) {
            return new FileInputStream(file);
        }
        InputStream in = context.getContentResolver().openInputStream(document.getUri());
        if (in == null) {
            throw new FileNotFoundException(getDisplayPath());
        }
        return in;
    }

    @Override
    public OutputStream openOutputStream(Context context) throws IOException {
        if (file != null) {
            return new FileOutputStream(file);
        }
        OutputStream out = context.getContentResolver().openOutputStream(document.getUri(), "wt");
        if (out == null) {
            throw new FileNotFoundException(getDisplayPath());
        }
        return out;
    }

    @Override
    public void delete(Context context) throws IOException {
        if (file != null ? !file.delete() : !document.delete()) {
            throw new IOException(getDisplayPath() + " cannot be deleted.");
        }
    }

    @Override
    public void rename(Context context, String newName) throws IOException {
        if (file != null ? !file.renameTo(new File(file.getParentFile(), newName)) : !document.renameTo(newName)) {
            throw new IOException(getDisplayPath() + " cannot be renamed to " + newName + ".");
        }
    }

    @Override
    public boolean createFolder(Context context, String name) throws IOException {
        return file != null ? new File(file, name).mkdir() : document.createDirectory(name) != null;
    }

    @Override
    public boolean createFile(Context context, String name) throws IOException {
        return file != null ? new File(file, name).createNewFile() : document.createFile("application/octet-stream", name) != null;
    }

    @Override
    public String getSourceName(Context context) {
        return file != null ? "file" : "document";
    }
}
