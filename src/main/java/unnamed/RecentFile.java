package unnamed;

/**
 * A kind of listing that the browser offers no "create file" button in: the recent files.
 */
public abstract class RecentFile extends FileItem {
}
