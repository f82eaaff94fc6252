/*
 * Wraps a device file either as a java.io File or as a DocumentFile reached through a content Uri;
 * the first constructor sets file, the others document, and every operation branches on which is
 * set. Writes, deletes, renames and creations on a path that java.io cannot write, such as an SD
 * card or Android/data, are rerouted by granted to the same item in a document tree the user
 * granted, whose Uri is stored in preferences. When no grant is stored, a worker thread whose
 * context is a StorageListener asks the screen for one through askGrant and blocks on
 * StorageLock.lock until it is notified.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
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
    /**
     * Set only for document-backed items, where it is used to wrap parents, children and listings;
     * null for path-backed ones.
     */
    public final Context context;

    public LocalFile(File file) {
        this.file = file;
        this.document = null;
        this.context = null;
    }

    public LocalFile(Context context, Uri uri) {
        // A tree Uri becomes a folder that can be listed; any other Uri becomes a single document.
        this(context, DocumentsContract.isTreeUri(uri) ? DocumentFile.fromTreeUri(context, uri) : DocumentFile.fromSingleUri(context, uri));
    }

    public LocalFile(Context context, DocumentFile document) {
        this.file = null;
        this.document = document;
        // The application context is kept instead of the given one, so the item does not keep an
        // activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public String getName() {
        if (file != null) {
            return file.getName();
        }
        String name = document.getName();
        // Providers may give no display name; the Uri's last path segment is used instead.
        return name != null ? name : document.getUri().getLastPathSegment();
    }

    @Override
    public String getPath() {
        return file != null ? file.getAbsolutePath() : document.getUri().toString();
    }

    @Override
    public String getDisplayPath() {
        // Decoded so that percent escapes in the Uri show as plain characters.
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
        // Both sources report 0 for an unknown time; that and any negative value become -1, the
        // same unknown value HttpHelper.parseTime returns.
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
            // Null at the filesystem root.
            return parent == null ? null : new LocalFile(parent);
        }
        DocumentFile parent = document.getParentFile();
        return parent == null ? null : new LocalFile(context, parent);
    }

    @Override
    public FileItem getChild(String name) {
        if (file != null) {
            // A path child is built whether or not it exists, while a document child is looked up
            // and is null when it is missing.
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
                // File.listFiles gives null when the folder cannot be read or is not a folder;
                // that becomes an exception instead of an empty list.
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
        // Only path-backed items can need rerouting, because documents already write through their
        // provider.
        LocalFile tree = file != null ? granted(context) : null;
        if (tree != null) {
            return tree.openOutputStream(context);
        }
        if (file != null) {
            return new FileOutputStream(file);
        }
        // Mode "wt" truncates the old content, so a shorter save leaves no stale bytes at the end.
        OutputStream out = context.getContentResolver().openOutputStream(document.getUri(), "wt");
        if (out == null) {
            throw new FileNotFoundException(getDisplayPath());
        }
        return out;
    }

    @Override
    public void delete(Context context) throws IOException {
        LocalFile tree = file != null ? granted(context) : null;
        if (tree != null) {
            tree.delete(context);
            return;
        }
        // Both delete calls signal failure by returning false, which becomes an exception here.
        if (file != null ? !file.delete() : !document.delete()) {
            throw new IOException(getDisplayPath() + " cannot be deleted.");
        }
    }

    @Override
    public void rename(Context context, String newName) throws IOException {
        LocalFile tree = file != null ? granted(context) : null;
        if (tree != null) {
            tree.rename(context, newName);
            return;
        }
        if (file != null ? !file.renameTo(new File(file.getParentFile(), newName)) : !document.renameTo(newName)) {
            throw new IOException(getDisplayPath() + " cannot be renamed to " + newName + ".");
        }
    }

    @Override
    public boolean createFolder(Context context, String name) throws IOException {
        LocalFile tree = file != null ? granted(context) : null;
        if (tree != null) {
            return tree.createFolder(context, name);
        }
        // False instead of an exception when the folder is not made, for instance because it
        // already exists.
        return file != null ? new File(file, name).mkdir() : document.createDirectory(name) != null;
    }

    @Override
    public boolean createFile(Context context, String name) throws IOException {
        LocalFile tree = file != null ? granted(context) : null;
        if (tree != null) {
            return tree.createFile(context, name);
        }
        // createNewFile gives false when the file already exists; documents are created with a
        // generic binary MIME type.
        return file != null ? new File(file, name).createNewFile() : document.createFile("application/octet-stream", name) != null;
    }

    @Override
    public String getSourceName(Context context) {
        return file != null ? "file" : "document";
    }

    // --- SD cards and Android/data: writing through the folder tree the user granted ---

    /**
     * This file through the granted tree of its volume when java.io cannot write it: on an SD
     * card, or in Android/data. With no grant stored, the screen (a StorageListener) is asked for
     * one and this thread waits on {@link StorageLock#lock} until the answer is in; the UI thread
     * never waits. Null when java.io can write here, or the path is on no volume.
     */
    private LocalFile granted(Context context) throws IOException {
        // Climbs to the nearest existing ancestor, because a file that is about to be created
        // cannot be tested for write access itself.
        File existing = file;
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        String path = file.getAbsolutePath();
        // The volume is looked up only when that ancestor is not writable; a writable ancestor, or
        // none at all, leaves the work to java.io.
        StorageInfo info = existing == null || existing.canWrite() ? null : StorageUtils.getStorage(context, path);
        if (info == null) {
            return null;
        }
        // Android/data has its own grant on each volume, separate from the grant for the volume's
        // root.
        String root = info.path + "/Android/data";
        boolean androidData = path.equals(root) || path.startsWith(root + "/");
        // On the primary volume only Android/data is rerouted; anything else there stays with
        // java.io.
        if (!androidData && "primary".equals(info.id)) {
            return null;
        }
        String tree = getGrant(context, info.id, androidData);
        // Asking happens only off the main thread, because the wait would otherwise block the
        // thread that must deliver the answer; on the main thread a missing grant ends in the
        // exception below.
        if (tree == null && context instanceof StorageListener && Looper.myLooper() != Looper.getMainLooper()) {
            askGrant((StorageListener) context, info.id, androidData);
            // Read again after the answer arrives, and still null if no grant was stored.
            tree = getGrant(context, info.id, androidData);
        }
        if (tree == null) {
            throw new IOException("No access to " + path + " was granted.");
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(tree));
        // The path is made relative to the tree's root: for a volume at /storage/SD and
        // /storage/SD/docs/a.txt, the tree is searched for docs, then a.txt; under Android/data
        // the part after that folder is used.
        for (String name : path.substring(androidData ? root.length() : info.path.length()).split("/")) {
            // Once a name is missing, document stays null and the walk stops descending.
            if (!name.isEmpty() && document != null) {
                document = document.findFile(name);
            }
        }
        if (document == null) {
            throw new FileNotFoundException(path);
        }
        return new LocalFile(context, document);
    }

    /** The tree Uri that DocumentActivity stored for the volume, or null. */
    private static String getGrant(Context context, String volumeId, boolean androidData) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (androidData) {
            // Android/data grants are stored under "dataUri:" plus the volume id; volume grants
            // are looked up under "extVolumeUri" first, then "extSdUri", each with the id appended
            // directly.
            return prefs.getString("dataUri:" + volumeId, null);
        }
        String uri = prefs.getString("extVolumeUri" + volumeId, null);
        return uri != null ? uri : prefs.getString("extSdUri" + volumeId, null);
    }

    private static void askGrant(final StorageListener listener, final String volumeId, final boolean androidData) {
        synchronized (StorageLock.lock) {
            // Asked from the UI thread, which can notify only once this thread waits.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The SD card's own access intent exists up to Android 9.
                    listener.requestStorageAccess(volumeId, !androidData && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q, androidData);
                }
            });
            try {
                // wait releases the lock and has no timeout, so this thread stays blocked until
                // something notifies StorageLock.lock.
                StorageLock.lock.wait();
            } catch (InterruptedException e) {
                // The interrupt flag is restored; granted then reads the grant again, and if none
                // is stored it throws.
                Thread.currentThread().interrupt();
            }
        }
    }
}
