package unnamed;

import android.view.Menu;
import android.view.MenuItem;

import com.draravel.edit.activity.MainActivity;

/**
 * The toolbar menu of the main screen: open, save, save as, search, undo, redo, close the tab
 * and the mini toolbar switch. Each item runs its action itself, since the screen's
 * onOptionsItemSelected only serves the drawer toggle.
 */
public class OptionsMenuHelper {

    private final MainActivity activity;

    public OptionsMenuHelper(MainActivity activity) {
        this.activity = activity;
    }

    public void create(Menu menu) {
        String[] names = activity.getResources().getStringArray(ArrayRes.app_bar_items);
        // Open, save, save as, search, undo and redo share the mini toolbar's names and actions.
        for (int index : new int[]{0, 1, 7, 4, 2, 3}) {
            final int item = index;
            menu.add(Menu.NONE, Menu.FIRST + index, Menu.NONE, names[index])
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            activity.appBarHelper.runItem(item);
                            return true;
                        }
                    });
        }
        menu.add(Menu.NONE, Menu.FIRST + 10, Menu.NONE, StringIds.close)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        activity.promptSaveBeforeExit();
                        return true;
                    }
                });
        menu.add(Menu.NONE, Menu.FIRST + 11, Menu.NONE, StringIds.mini_toolbar).setCheckable(true)
                .setChecked(activity.isAppBarShown())
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        activity.setAppBarVisible(!activity.isAppBarShown());
                        activity.supportInvalidateOptionsMenu();
                        return true;
                    }
                });
    }
}
