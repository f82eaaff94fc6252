package unnamed;

/**
 * A kind of listing that the browser offers no "create file" button in: the results of a search.
 */
public abstract class SearchFile extends FileItem {
}
