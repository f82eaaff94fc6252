/*
 * Offers two ways to open a file as an action mode over the main screen; whichever is tapped
 * starts its action and then ends the mode.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.draravel.edit.activity.MainActivity;

/**
 * The ways to open a file, as an action mode: browse (from the active file's folder) or the
 * system's document picker.
 */
public class OpenMode extends MainMode {

    public OpenMode(MainActivity activity) {
        super(activity);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTag("open_mode");
        mode.setTitle(R.string.open);
        // Ids 1 and 2 are what onActionItemClicked tells apart; every id other than 1 goes to the
        // document picker.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.browse).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.open_document).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // MainMode's version shuts the folder drawer and returns true, which lets the mode be
        // shown.
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == 1) {
            EditorFile file = activity.getEditorStack().getActiveFile();
            // With no active file, no source or no folder for it, null is passed and openPath
            // picks where to start.
            DocumentSource folder = file == null || file.getSource() == null ? null : file.getSource().getFolder();
            activity.openPath(folder == null ? null : folder.file.getPath());
        } else {
            DrawerMenuHelper.openDocument(activity);
        }
        // Ending the mode runs MainMode.onDestroyActionMode, which restores the folder drawer.
        mode.finish();
        return true;
    }
}
