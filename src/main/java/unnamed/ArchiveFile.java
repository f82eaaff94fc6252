package unnamed;

/**
 * A kind of listing that the browser offers no "create file" button in: a file inside an archive.
 */
public abstract class ArchiveFile extends FileItem {
}
