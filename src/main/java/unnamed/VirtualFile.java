package unnamed;

/**
 * A kind of listing that the browser offers no "create file" button in: a listing that is made up rather than stored.
 */
public abstract class VirtualFile extends FileItem {
}
