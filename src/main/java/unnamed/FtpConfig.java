package unnamed;

/**
 * What FTP, FTPS and SFTP servers share: where the server is, who logs in, the folder to start in
 * and the encoding of file names.
 */
public abstract class FtpConfig extends StorageEntry {

    public String host;
    public int port;
    public String user;
    public String password;
    /** The folder to start in. */
    public String path = "/";
    /** The encoding of file names. */
    public String encoding = "UTF-8";

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_net_24dp;
    }

    @Override
    public String getStartFolder() {
        String folder = path == null || path.isEmpty() ? "/" : path;
        return (folder.startsWith("/") ? "" : "/") + folder + (folder.endsWith("/") ? "" : "/");
    }

    @Override
    public String getDisplayPath(String path) {
        return getType() + "://" + user + "@" + host + ":" + port + path;
    }
}
