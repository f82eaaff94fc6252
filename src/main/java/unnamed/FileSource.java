package unnamed;

import java.io.File;

/**
 * A document in the device's file system.
 */
public class FileSource extends DocumentSource {

    public FileSource(File file) {
        super(new LocalFile(file));
    }
}
