package unnamed;

/**
 * A named place: a bookmarked folder, or a saved storage in the drawer.
 */
public class Bookmark {

    public final String name;
    public final String path;

    public Bookmark(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }
}
