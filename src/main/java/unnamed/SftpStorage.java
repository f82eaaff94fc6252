/*
 * Reaches an SSH server's files over SFTP. Each operation goes through call, which opens a fresh
 * session and channel with connect, runs one step of JSch, and then closes the session even when
 * the step fails. JSch and SFTP errors come out as IOExceptions, so callers handle one kind of
 * failure.
 */
package unnamed;

import android.content.Context;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An SSH server's files over SFTP, through JSch; each call logs in on a session of its own. The
 * server's key is taken as it is, since there is no list of known hosts to check it against.
 */
public class SftpStorage extends FtpConfig {

    public SftpStorage() {
        // Port 22 is the SSH default, and it holds until the saved settings replace it.
        port = 22;
    }

    @Override
    public String getType() {
        return "sftp";
    }

    public ChannelSftp connect() throws IOException {
        try {
            Session session = new JSch().getSession(user, host, port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            // The session and the channel each wait up to 15000 ms, that is 15 seconds, to
            // connect.
            session.connect(15000);
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(15000);
            // File names are sent and read in the entry's configured encoding.
            channel.setFilenameEncoding(encoding);
            return channel;
        } catch (JSchException | SftpException e) {
            // Wrapped in an IOException, keeping the message and the cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    private static void close(ChannelSftp channel) {
        try {
            // Disconnecting the session also ends the channel that runs on it.
            channel.getSession().disconnect();
        } catch (JSchException e) {
            ErrorLogger.logError(e);
        }
    }

    /** One call on a channel of its own, logged in for it and closed after it. */
    private interface Call<T> {
        T run(ChannelSftp channel) throws SftpException, IOException;
    }

    /**
     * IOExceptions from the step pass through as they are. SftpExceptions are wrapped.
     */
    private <T> T call(Call<T> call) throws IOException {
        ChannelSftp channel = connect();
        try {
            return call.run(channel);
        } catch (SftpException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            // This runs on success and on failure, so no session outlives its call.
            close(channel);
        }
    }

    @Override
    public List<FileItem> list(Context context, RemoteFile folder) throws IOException {
        return call(channel -> {
            List<FileItem> items = new ArrayList<>();
            // folder.path is joined directly to each name, so it must end with "/".
            for (ChannelSftp.LsEntry e : channel.ls(folder.path)) {
                // The entries for this folder and its parent are skipped.
                if (!e.getFilename().equals(".") && !e.getFilename().equals("..")) {
                    // A folder's path gets a trailing "/", so in "/home/" the folder "docs"
                    // becomes "/home/docs/". The time is in seconds and is turned into
                    // milliseconds.
                    items.add(new RemoteFile(this, folder.path + e.getFilename() + (e.getAttrs().isDir() ? "/" : ""),
                            e.getAttrs().getSize(), e.getAttrs().getMTime() * 1000L, null));
                }
            }
            return items;
        });
    }

    @Override
    public byte[] read(Context context, RemoteFile file) throws IOException {
        return call(channel -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is read into memory.
            channel.get(file.path, out);
            return out.toByteArray();
        });
    }

    @Override
    public void write(Context context, RemoteFile file, byte[] data) throws IOException {
        call(channel -> {
            // The data is uploaded to the file's path as its new content.
            channel.put(new ByteArrayInputStream(data), file.path);
            return null;
        });
    }

    @Override
    public void delete(Context context, RemoteFile file) throws IOException {
        call(channel -> {
            if (file.isDirectory()) {
                channel.rmdir(file.getRemotePath());
            } else {
                channel.rm(file.path);
            }
            return null;
        });
    }

    @Override
    public void rename(Context context, RemoteFile file, String newName) throws IOException {
        call(channel -> {
            // The new path is a sibling in the same folder, with only the name changed.
            channel.rename(file.getRemotePath(), file.getSibling(newName).getRemotePath());
            return null;
        });
    }

    @Override
    public void createFolder(Context context, RemoteFile folder) throws IOException {
        call(channel -> {
            channel.mkdir(folder.getRemotePath());
            return null;
        });
    }
}
