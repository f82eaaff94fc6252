/*
 * Talks to an FTP server through commons-net. Every operation goes through call, which opens a
 * fresh client with connect, runs one step on it and disconnects in a finally block, so no
 * connection outlives the operation. command wraps call for commands that report success as a
 * boolean and turns false into an IOException carrying the server's reply. connect logs in and
 * runs the onLogin hook before it sets passive mode and binary type, and reads and writes move
 * whole files as byte arrays.
 */
package unnamed;

import android.content.Context;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An FTP server, through commons-net; each call logs in on a connection of its own.
 */
public class FtpStorage extends FtpConfig {

    public FtpStorage() {
        // The standard FTP port, 21, until another is set.
        port = FTP.DEFAULT_PORT;
    }

    @Override
    public String getType() {
        return "ftp";
    }

    /**
     * Overridable so that a subclass can supply another client class, as the FTPS storage does.
     */
    public FTPClient createClient() {
        return new FTPClient();
    }

    /** Runs after the login, before any transfer. */
    public void onLogin(FTPClient client) throws IOException {
    }

    public FTPClient connect() throws IOException {
        FTPClient client = createClient();
        // Set before connecting, so that replies and file names are decoded with the chosen
        // encoding.
        client.setControlEncoding(encoding);
        // In milliseconds: 15 seconds to set up the connection.
        client.setConnectTimeout(15000);
        client.connect(host, port);
        // A greeting that is not positive short-circuits, so login is never tried. An empty or
        // null user logs in as "anonymous", and a null password is sent as an empty one.
        boolean loggedIn = FTPReply.isPositiveCompletion(client.getReplyCode())
                && client.login(user == null || user.isEmpty() ? "anonymous" : user, password == null ? "" : password);
        if (!loggedIn) {
            // The reply is read before disconnecting so that the exception can carry the server's
            // refusal.
            String reply = client.getReplyString();
            close(client);
            throw new IOException("Login failed: " + reply);
        }
        // The hook runs on the fresh login, before passive mode and binary type are set.
        onLogin(client);
        // In passive mode the client opens the data connections; binary type leaves file bytes
        // unchanged in transfer.
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        return client;
    }

    private static void check(FTPClient client, boolean ok) throws IOException {
        if (!ok) {
            throw new IOException(client.getReplyString().trim());
        }
    }

    private static void close(FTPClient client) {
        try {
            client.disconnect();
        } catch (IOException e) {
            // A failed disconnect is only logged, so it cannot replace the call's result or its
            // exception.
            ErrorLogger.logError(e);
        }
    }

    /** One call on a connection of its own, logged in for it and closed after it. */
    private interface Call<T> {
        T run(FTPClient client) throws IOException;
    }

    /** A command whose failure the server tells by its reply. */
    private interface Command {
        boolean run(FTPClient client) throws IOException;
    }

    private <T> T call(Call<T> call) throws IOException {
        FTPClient client = connect();
        try {
            return call.run(client);
        } finally {
            close(client);
        }
    }

    private void command(Command command) throws IOException {
        call(client -> {
            check(client, command.run(client));
            return null;
        });
    }

    @Override
    public List<FileItem> list(Context context, RemoteFile folder) throws IOException {
        return call(client -> {
            FTPFile[] files = client.listFiles(folder.path);
            // The reply code is checked after listing, so a refused listing fails instead of
            // passing as an empty folder.
            check(client, FTPReply.isPositiveCompletion(client.getReplyCode()));
            List<FileItem> items = new ArrayList<>();
            for (FTPFile f : files) {
                // "." and ".." are skipped, and folders get a trailing slash: folder "/docs/" with
                // a subfolder "a" gives "/docs/a/". A missing timestamp becomes -1, the unknown
                // time of FileItem.
                if (!f.getName().equals(".") && !f.getName().equals("..")) {
                    items.add(new RemoteFile(this, folder.path + f.getName() + (f.isDirectory() ? "/" : ""), f.getSize(),
                            f.getTimestamp() == null ? -1 : f.getTimestamp().getTimeInMillis(), null));
                }
            }
            return items;
        });
    }

    @Override
    public byte[] read(Context context, RemoteFile file) throws IOException {
        return call(client -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is buffered in memory before it is returned.
            check(client, client.retrieveFile(file.path, out));
            return out.toByteArray();
        });
    }

    @Override
    public void write(Context context, RemoteFile file, byte[] data) throws IOException {
        command(client -> client.storeFile(file.path, new ByteArrayInputStream(data)));
    }

    @Override
    public void delete(Context context, RemoteFile file) throws IOException {
        // Folders are removed by their remote path form, while files are deleted by the raw path.
        command(client -> file.isDirectory() ? client.removeDirectory(file.getRemotePath()) : client.deleteFile(file.path));
    }

    @Override
    public void rename(Context context, RemoteFile file, String newName) throws IOException {
        command(client -> client.rename(file.getRemotePath(), file.getSibling(newName).getRemotePath()));
    }

    @Override
    public void createFolder(Context context, RemoteFile folder) throws IOException {
        command(client -> client.makeDirectory(folder.getRemotePath()));
    }
}
