package unnamed;

/**
 * The app's file manager; this version has none beyond the file browser.
 */
public interface FileManager {
}
