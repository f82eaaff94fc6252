/*
 * Lists, reads, writes, deletes, renames and creates folders in a Dropbox account through a fresh
 * SDK client per call, built by DropboxHelper from this entry's token. Every SDK failure is
 * rethrown as an IOException, so callers handle one exception type for all operations.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Dropbox account, through the Dropbox SDK with the access token that the sign-in gave. Its
 * token is revoked when the entry is deleted.
 */
public class DropboxStorage extends StorageEntry implements DeletableStorage {

    public String key;
    public String secret;
    /**
     * The access token every client of this entry is built with.
     */
    public String token;
    /** The account's display name. */
    public String account;

    public DropboxStorage() {
        name = "Dropbox";
    }

    @Override
    public String getType() {
        return "dropbox";
    }

    @Override
    public String getUser() {
        return account;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_dropbox_24dp;
    }

    /**
     * A new client per call picks up the current address settings each time.
     */
    private DbxClientV2 client(Context context) {
        return DropboxHelper.createClient(context, this);
    }

    @Override
    public List<FileItem> list(Context context, RemoteFile folder) throws IOException {
        List<FileItem> items = new ArrayList<>();
        try {
            // Only the first page of entries comes back here; later pages follow through the
            // cursor.
            ListFolderResult result = client(context).files().listFolder(folder.getRemotePath());
            while (true) {
                for (Metadata m : result.getEntries()) {
                    if (m instanceof FileMetadata) {
                        FileMetadata f = (FileMetadata) m;
                        // The path is folder.path with the name appended; the size, the server's
                        // modification time in milliseconds and the Dropbox id are kept.
                        items.add(new RemoteFile(this, folder.path + f.getName(), f.getSize(), f.getServerModified().getTime(), f.getId()));
                    } else {
                        // Any entry that is not a file is taken as a folder.
                        items.add(folder.getFolder(m.getName()));
                    }
                }
                // The loop ends only when Dropbox reports no more pages.
                if (!result.getHasMore()) {
                    return items;
                }
                // Each further page uses the previous result's cursor.
                result = client(context).files().listFolderContinue(result.getCursor());
            }
        } catch (DbxException e) {
            // Message and cause are kept in the IOException; the other methods wrap failures the
            // same way.
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] read(Context context, RemoteFile file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The whole file is buffered in memory and returned as one byte array.
            client(context).files().download(file.path).download(out);
        } catch (DbxException e) {
            throw new IOException(e.getMessage(), e);
        }
        return out.toByteArray();
    }

    @Override
    public void write(Context context, RemoteFile file, byte[] data) throws IOException {
        try {
            // OVERWRITE replaces a file already at the path instead of failing or storing a
            // renamed copy.
            client(context).files().uploadBuilder(file.path).withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(new ByteArrayInputStream(data));
        } catch (DbxException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void delete(Context context, RemoteFile file) throws IOException {
        try {
            client(context).files().deleteV2(file.getRemotePath());
        } catch (DbxException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void rename(Context context, RemoteFile file, String newName) throws IOException {
        try {
            // A rename is a move to the sibling path with the new name in the same folder.
            client(context).files().moveV2(file.getRemotePath(), file.getSibling(newName).getRemotePath());
        } catch (DbxException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void createFolder(Context context, RemoteFile folder) throws IOException {
        try {
            client(context).files().createFolderV2(folder.getRemotePath());
        } catch (DbxException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Revokes the token, off the UI thread. */
    @Override
    public void cleanup(final Context context) {
        // The client is built on the calling thread, before the work is handed off.
        final DbxClientV2 client = client(context);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed revoke is only logged, so deleting the entry goes ahead regardless.
                    client.auth().tokenRevoke();
                } catch (DbxException e) {
                    ErrorLogger.logError(e);
                }
            }
        });
    }
}
