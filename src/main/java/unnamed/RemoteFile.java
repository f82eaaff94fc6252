package unnamed;

/**
 * A kind of listing that the browser offers no "create file" button in: a file on a server.
 */
public abstract class RemoteFile extends FileItem {
}
