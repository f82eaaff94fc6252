package unnamed;

import java.io.File;

/**
 * A folder in the device's file system.
 */
public class LocalFolder extends DocumentSource {

    public LocalFolder(File folder) {
        super(new LocalFile(folder));
    }
}
