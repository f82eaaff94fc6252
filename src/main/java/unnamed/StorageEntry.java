package unnamed;

import android.content.Context;

import com.draravel.edit.core.NotSupportedException;

import java.io.IOException;
import java.util.List;

/**
 * A saved storage: a server or an account, with what it takes to reach it. Its files are
 * {@link RemoteFile}s, whose paths start with {@link #getPath()}.
 */
public abstract class StorageEntry {

    /** The row in the store; -1 until it is saved. */
    public long rowId = -1;

    public String name;

    /** The kind, as the store keeps it and as the scheme of the paths. */
    public abstract String getType();

    public abstract String getUser();

    public abstract int getIconRes();

    /** The path of the folder to start in: "type://row/folder/". */
    public String getPath() {
        return getType() + "://" + rowId + getStartFolder();
    }

    /** The folder to start in, from "/" and ending with "/". */
    public String getStartFolder() {
        return "/";
    }

    /** How a file's path reads to the user. */
    public String getDisplayPath(String path) {
        return getType() + "://" + getUser() + "@" + name + path;
    }

    public abstract List<FileItem> list(Context context, RemoteFile folder) throws IOException;

    public abstract byte[] read(Context context, RemoteFile file) throws IOException;

    /** Replaces the file's content, making the file if it is not there. */
    public abstract void write(Context context, RemoteFile file, byte[] data) throws IOException;

    public abstract void delete(Context context, RemoteFile file) throws IOException;

    /** Where the service has no way to rename, a file is copied and the original deleted. */
    public void rename(Context context, RemoteFile file, String newName) throws IOException {
        if (file.isDirectory()) {
            throw new NotSupportedException();
        }
        write(context, file.getSibling(newName), read(context, file));
        delete(context, file);
    }

    public void createFolder(Context context, RemoteFile folder) throws IOException {
        throw new NotSupportedException();
    }

    /** A new entry of the kind. */
    public static StorageEntry create(String type) {
        switch (type) {
            case "ftp":
                return new FtpStorage();
            case "ftps":
                return new FtpsStorage();
            case "sftp":
                return new SftpStorage();
            case "webdav":
                return new WebDavStorage();
            case "github":
                return new GitHubStorage();
            case "gitlab":
                return new GitLabStorage();
            case "dropbox":
                return new DropboxStorage();
            case "gdrive":
                return new GoogleDriveStorage();
            case "onedrive":
                return new OneDriveAccount();
            default:
                return null;
        }
    }
}
