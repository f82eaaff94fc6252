package unnamed;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.draravel.edit.activity.MainActivity;

/**
 * An action mode of the main screen. It is made with the screen, before its views, and keeps the
 * folder drawer shut while it lasts.
 */
public abstract class MainMode implements ActionMode.Callback {

    public final MainActivity activity;

    public MainMode(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        activity.disableFolderDrawer();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        activity.restoreFolderDrawer();
    }
}
