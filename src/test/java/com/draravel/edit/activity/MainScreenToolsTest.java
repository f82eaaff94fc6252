/*
 * Tests the main screen's tools: the recent-files and bookmark drawer items, the end drawer's
 * folder list, the accessory key row and the app bar buttons. Rows of a RecyclerView are checked
 * by binding a fresh holder with row, and plain buttons are found by their text with child.
 * Dialogs opened by these tools are confirmed through FileBrowserTest's helpers, and screens
 * started for a result are checked by their request code and extras.
 */
package com.draravel.edit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Selection;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draravel.edit.fragment.BookmarkFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import unnamed.BaseViewHolder;
import unnamed.BookmarkList;
import unnamed.DatabaseHelper;
import unnamed.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenToolsTest extends MainScreenTestBase {

    /** The row at the position, bound as the list shows it. */
    static BaseViewHolder row(RecyclerView list, int position) {
        // Creates a holder of view type 0 and binds it, rather than reading the list's laid-out
        // children.
        RecyclerView.Adapter<BaseViewHolder> adapter = (RecyclerView.Adapter<BaseViewHolder>) list.getAdapter();
        BaseViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    static View child(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // Returns the first TextView child whose text matches exactly.
            if (group.getChildAt(i) instanceof TextView && text.equals(((TextView) group.getChildAt(i)).getText().toString())) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void recentListsOpenedFilesLatestFirstAndReopensOne() throws Exception {
        File a = file("a.txt", "A");
        File b = file("b.txt", "B");
        ActivityController<MainActivity> controller = controller(view(a));
        final MainActivity activity = controller.get();
        FileBrowserTest.waitFor(() -> "a.txt".equals(title(activity)));
        controller.newIntent(view(b));
        FileBrowserTest.waitFor(() -> "b.txt".equals(title(activity)));
        // Closing b leaves a as the active tab, while both stay in the recent list.
        activity.getEditorStack().closeActiveTab();
        assertEquals("a.txt", title(activity));

        drawer(activity, R.id.menu_recent);
        assertEquals("recent_mode", activity.getCurrentMode().getTag());
        RecyclerView list = activity.findViewById(R.id.container).findViewById(R.id.recyclerView);
        // Both opened files are listed.
        assertEquals(2, list.getAdapter().getItemCount());
        BaseViewHolder first = row(list, 0);
        // b was opened last, so it comes first.
        assertEquals(b.getPath(), ((TextView) first.itemView.findViewById(R.id.text)).getText().toString());

        // Clicking the row reopens b and closes the recent mode.
        first.itemView.performClick();
        FileBrowserTest.waitFor(() -> "b.txt".equals(title(activity)));
        assertNull(activity.getCurrentMode());
        assertEquals("B", text(activity));
    }

    @Test
    public void aBookmarkFromTheBrowserOpensRenamesAndGoes() throws Exception {
        File folder = tmp.newFolder("docs");
        // The file browser bookmarks the folder, and its dialog is confirmed, before the main
        // screen starts.
        OpenActivity browser = FileBrowserTest.start(OpenActivity.class, new Intent().putExtra("path", folder.getPath()));
        shadowOf(browser).clickMenuItem(R.id.menu_bookmark);
        FileBrowserTest.ok(FileBrowserTest.dialog());

        MainActivity activity = start(launcher());
        drawer(activity, R.id.menu_bookmarks);
        assertEquals("bookmark_mode", activity.getCurrentMode().getTag());
        // The bookmark list is the fragment manager's first fragment.
        BookmarkFragment fragment = (BookmarkFragment) activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        BookmarkFragment.BookmarkViewHolder holder = (BookmarkFragment.BookmarkViewHolder) row(list, 0);
        assertEquals("docs", holder.text.getText().toString());

        holder.button.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_edit, 0);
        // Renames the bookmark through the edit dialog; the adapter's item then has the new name.
        FileBrowserTest.ok(FileBrowserTest.type("Papers"));
        assertEquals("Papers", fragment.adapter.getItem(0).getName());

        // Clicking a bookmark closes the mode and asks for the open screen with code 4, starting
        // at the folder.
        holder.itemView.performClick();
        assertNull(activity.getCurrentMode());
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4, open.requestCode);
        assertEquals(folder.getPath(), open.intent.getStringExtra("path"));

        // The drawer is opened again, which gives a new fragment that is looked up afresh.
        idle();
        drawer(activity, R.id.menu_bookmarks);
        fragment = (BookmarkFragment) activity.getSupportFragmentManager().getFragments().get(0);
        holder = (BookmarkFragment.BookmarkViewHolder) row(fragment.getView().<RecyclerView>findViewById(R.id.recyclerView), 0);
        holder.button.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_remove, 0);
        // After removal the list is empty, the empty view shows and the database no longer has the
        // folder.
        assertEquals(0, fragment.adapter.getItemCount());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        assertFalse(new BookmarkList(new DatabaseHelper(activity)).isBookmarked(folder.getPath()));
    }

    @Test
    public void theFolderDrawerListsTheFilesFolderAndOpensAFile() throws Exception {
        file("b.txt", "B");
        final MainActivity activity = start(view(file("a.txt", "A")));
        final Menu menu = activity.endNavigationView.getMenu();
        // Three items: ".." for the parent, then a.txt and b.txt.
        FileBrowserTest.waitFor(() -> menu.size() == 3);
        assertEquals("..", menu.getItem(0).getTitle().toString());

        // Picking b.txt in the end drawer opens it as the active tab.
        menu.performIdentifierAction(find(menu, "b.txt").getItemId(), 0);
        FileBrowserTest.waitFor(() -> "b.txt".equals(title(activity)));
        assertEquals("B", text(activity));
    }

    @Test
    public void anAccessoryKeyInsertsAtTheCursor() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("accessoryView", true).commit();
        MainActivity activity = start(launcher());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.accessory_view).getVisibility());
        LinearLayout keys = activity.findViewById(R.id.accessory_content);
        // Before the text has a cursor, a key goes at its start.
        child(keys, "(").performClick();
        // The typed "ab" goes in front of the "(" added before, giving "ab(".
        type(activity, "ab");
        assertEquals("ab(", text(activity));
        // Puts the cursor between "a" and "b".
        editor(activity).setCursor(1, true);

        child(keys, "(").performClick();
        // "(" goes in at offset 1, giving "a(b(", with the cursor just after it at 2.
        assertEquals("a(b(", text(activity));
        assertEquals(2, Selection.getSelectionEnd(editor(activity).getText()));

        // A keyboard's selection made backwards, from the end to just after "a", is replaced too.
        editor(activity).touchView.onCreateInputConnection(new EditorInfo()).setSelection(4, 1);
        // The selection covers offsets 1 to 4, "(b(", which the "(" replaces, leaving "a(".
        child(keys, "(").performClick();
        assertEquals("a(", text(activity));
    }

    @Test
    public void anAppBarItemRunsItsActionWhileItCanAndGoToLineMovesTheCursor() throws Exception {
        MainActivity activity = start(launcher());
        // The Undo button is found by its text and is disabled while there is nothing to undo.
        View undo = child((LinearLayout) activity.findViewById(R.id.appbar), "Undo");
        assertFalse(undo.isEnabled());
        type(activity, "x");
        assertTrue(undo.isEnabled());

        // Undo removes the "x" and disables itself again.
        undo.performClick();
        assertEquals("", text(activity));
        assertFalse(undo.isEnabled());

        type(activity, "a\nb\nc");
        child((LinearLayout) activity.findViewById(R.id.appbar), "Go to line").performClick();
        FileBrowserTest.ok(FileBrowserTest.type("2"));
        assertEquals(2, Selection.getSelectionEnd(editor(activity).getText()));
    }

    @Test
    public void theStorageManagerItemStartsStorageActivity() throws Exception {
        MainActivity activity = start(launcher());
        drawer(activity, R.id.menu_storage_manager);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The storage manager is started for a result with request code 5.
        assertEquals(5, request.requestCode);
        assertEquals("com.draravel.edit.activity.StorageActivity", request.intent.getComponent().getClassName());
    }
}
