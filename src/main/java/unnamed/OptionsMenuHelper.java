/*
 * Builds the main screen's toolbar menu, with a click listener on each item. Six items reuse the
 * mini toolbar's names and run through appBarHelper.runItem with the same index, so both places
 * run the same action. The mini toolbar and read-only items store their state in the default
 * shared preferences and call supportInvalidateOptionsMenu, so the menu is built again with the
 * new check state.
 */
package unnamed;

import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.draravel.edit.activity.MainActivity;

/**
 * The toolbar menu of the main screen: open, save, save as, search, undo, redo, close the tab,
 * and the mini toolbar and read-only switches, which are stored. Each item runs its action
 * itself, since the screen's onOptionsItemSelected only serves the drawer toggle.
 */
public class OptionsMenuHelper {

    private final MainActivity activity;

    public OptionsMenuHelper(MainActivity activity) {
        this.activity = activity;
    }

    public void create(Menu menu) {
        String[] names = activity.getResources().getStringArray(R.array.app_bar_items);
        // Open, save, save as, search, undo and redo share the mini toolbar's names and actions.
        for (int index : new int[]{0, 1, 7, 4, 2, 3}) {
            menu.add(Menu.NONE, Menu.FIRST + index, Menu.NONE, names[index])
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            activity.appBarHelper.runItem(index);
                            return true;
                        }
                    });
        }
        menu.add(Menu.NONE, Menu.FIRST + 10, Menu.NONE, R.string.close)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        activity.promptSaveBeforeExit();
                        return true;
                    }
                });
        // The check mark is read from the screen's current state each time the menu is built.
        menu.add(Menu.NONE, Menu.FIRST + 11, Menu.NONE, R.string.mini_toolbar).setCheckable(true)
                .setChecked(activity.isAppBarShown())
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The stored value is read back from the screen after the switch, so it
                        // records what is actually shown.
                        activity.setAppBarVisible(!activity.isAppBarShown());
                        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                .putBoolean("appBar", activity.isAppBarShown()).apply();
                        activity.supportInvalidateOptionsMenu();
                        return true;
                    }
                });
        // Captured when the menu is built; this stays correct because each toggle invalidates the
        // menu and create runs again with the new value.
        final boolean readOnly = activity.getEditorStack().isReadOnly();
        menu.add(Menu.NONE, Menu.FIRST + 12, Menu.NONE, R.string.read_only).setCheckable(true).setChecked(readOnly)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Stores the opposite of the captured state, and setEditable(readOnly)
                        // applies it: when read-only was true, "readOnly" becomes false and the
                        // stack becomes editable.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                .putBoolean("readOnly", !readOnly).apply();
                        activity.getEditorStack().setEditable(readOnly);
                        // The accessory view and the file state are refreshed so they match the
                        // new editing mode.
                        activity.updateAccessoryView();
                        activity.onFileChanged(activity.getEditorStack().getActiveFile());
                        activity.supportInvalidateOptionsMenu();
                        return true;
                    }
                });
    }
}
