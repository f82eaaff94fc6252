package unnamed;

/**
 * The editor's text layout: where each line and character goes on the screen.
 */
public abstract class AppConfig {

    /** The layout that the app started with. */
    public static AppConfig current;
}
