package unnamed;

import android.view.Menu;

import androidx.appcompat.view.ActionMode;

import com.draravel.edit.activity.MainActivity;
import com.draravel.edit.fragment.BookmarkFragment;

/**
 * The bookmarks (BookmarkFragment) as an action mode over the editor.
 */
public class BookmarkMode extends MainMode {

    private BookmarkFragment fragment;

    public BookmarkMode(MainActivity activity) {
        super(activity);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTag("bookmark_mode");
        mode.setTitle(R.string.bookmarks);
        fragment = new BookmarkFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitNowAllowingStateLoss();
        return super.onCreateActionMode(mode, menu);
    }

    /** The fragment goes after this returns, so a row that ended the mode can still start its screen. */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        fragment = null;
        super.onDestroyActionMode(mode);
    }
}
