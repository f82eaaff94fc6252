package unnamed;

import com.draravel.edit.activity.MainActivity;

/**
 * Told when a tab was closed without saving. Its text is gone with the tab and nothing else
 * holds it, so there is nothing more to do in this version.
 */
public final class FileCloseHandler {

    private FileCloseHandler() {
    }

    public static void afterClose(MainActivity activity) {
    }
}
