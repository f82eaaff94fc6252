/*
 * Robolectric tests of the file browser activities against a temporary folder. They cover listing
 * order and filtering, folder navigation, picking a file, the create, rename and delete dialogs,
 * bookmarks and saved storages in the drawer, the save flow, SD card access requests and the
 * restricted data folder. Helpers start an activity and wait for its loadTask, bind a single row
 * so its views can be clicked, and drive the latest AlertDialog through its input and positive
 * button. Start also calls allowStorage directly.
 */
package com.draravel.edit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Looper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.DatabaseHelper;
import unnamed.FileItem;
import unnamed.AndroidDataDialog;
import unnamed.FtpStorage;
import unnamed.FileListing;
import unnamed.RestrictedPaths;
import unnamed.StorageLock;
import unnamed.StorageStore;
import unnamed.R;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** All-files access is granted; the test host needs a storage volume and a package for that check. */
    @Before
    public void allowStorage() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("primary");
        shadowOf(app.getPackageManager()).setPackagesForCallingUid(app.getPackageName());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Binder.getCallingUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Polls up to 500 times, idling the main looper before each check and sleeping 10 ms after
     * each miss, so a condition gets about five seconds before the test fails.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static void settle(final FileActivity activity) throws Exception {
        // The lambda reads loadTask again on each poll, so the task started by the last action is
        // the one awaited.
        waitFor(() -> activity.loadTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    static List<String> names(FileActivity activity) {
        List<String> names = new ArrayList<>();
        for (FileItem file : activity.adapter.getItems()) {
            names.add(file.getName());
        }
        return names;
    }

    static <T extends FileActivity> T start(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity);
        return activity;
    }

    File file(String name, long time) throws IOException {
        File file = tmp.newFile(name);
        file.setLastModified(time);
        return file;
    }

    OpenActivity open() throws Exception {
        return start(OpenActivity.class, new Intent().putExtra("path", tmp.getRoot().getPath()));
    }

    /**
     * Binds a fresh view holder to the named row's position, as the RecyclerView would, so the
     * test can click that row's views directly.
     */
    static FileListing.FileHolder row(FileActivity activity, String name) {
        int position = names(activity).indexOf(name);
        FileListing.FileHolder holder = activity.adapter.createViewHolder(activity.findViewById(R.id.recyclerView), 0);
        activity.adapter.onBindViewHolder(holder, position);
        return holder;
    }

    /**
     * Idles first so that a dialog posted by the last action is already shown when the latest
     * dialog is taken.
     */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static AlertDialog type(String text) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(text);
        return dialog;
    }

    static boolean okEnabled(AlertDialog dialog) {
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that work posted by the button's listener runs before the caller checks the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsByNameOrTimeAndFiltersNonText() throws Exception {
        file("b.txt", 3_000_000L);
        file("a.java", 1_000_000L);
        file("C.md", 2_000_000L);
        file("photo.png", 4_000_000L);
        tmp.newFolder("zdir");
        OpenActivity activity = open();
        // Default order puts folders first, then files by name ignoring case (a.java, b.txt,
        // C.md); photo.png is hidden as non-text.
        assertEquals(Arrays.asList("zdir", "a.java", "b.txt", "C.md"), names(activity));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        menu.performIdentifierAction(R.id.menu_sort, 0);
        menu.findItem(R.id.menu_sort).getSubMenu().performIdentifierAction(R.id.sort_time, 0);
        settle(activity);
        // Sorting by time is stored as fileSort 1 and lists files newest first: b.txt at
        // 3,000,000, C.md at 2,000,000 and a.java at 1,000,000, with the folder still on top.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("fileSort", 0));
        assertEquals(Arrays.asList("zdir", "b.txt", "C.md", "a.java"), names(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        settle(activity);
        // The filter toggle shows photo.png too, placed first among the files by its time of
        // 4,000,000.
        assertEquals(Arrays.asList("zdir", "photo.png", "b.txt", "C.md", "a.java"), names(activity));
    }

    @Test
    public void folderRowBreadcrumbAndBackKey() throws Exception {
        tmp.newFolder("sub");
        OpenActivity activity = open();
        row(activity, "sub").itemView.performClick();
        settle(activity);
        assertEquals(new File(tmp.getRoot(), "sub").getPath(), activity.currentFile.getPath());
        LinearLayout path = activity.findViewById(R.id.path);
        // The breadcrumb's last child is the current folder's name, and the child before it stands
        // for the parent.
        assertEquals("sub", ((TextView) path.getChildAt(path.getChildCount() - 1)).getText().toString());

        path.getChildAt(path.getChildCount() - 2).performClick();
        settle(activity);
        assertEquals(tmp.getRoot().getPath(), activity.currentFile.getPath());
        // Back after the breadcrumb jump returns to sub, so breadcrumb moves are recorded in the
        // history.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(activity);
        assertEquals(new File(tmp.getRoot(), "sub").getPath(), activity.currentFile.getPath());
    }

    @Test
    public void pickingAFileReturnsItsPath() throws Exception {
        File file = file("notes.txt", 1_000_000L);
        OpenActivity activity = open();
        row(activity, "notes.txt").itemView.performClick();
        // Tapping a file in the open screen finishes the activity with RESULT_OK and the file's
        // path in the path extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(file.getPath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createRenameAndDeleteRefuseTakenNames() throws Exception {
        file("a.txt", 1_000_000L);
        OpenActivity activity = open();

        activity.fabA.performClick();
        AlertDialog dialog = type("A.TXT");
        // OK stays disabled for a name that differs from a.txt only in case, and for an empty
        // name.
        assertFalse(okEnabled(dialog));
        type("");
        assertFalse(okEnabled(dialog));
        ok(type("new.txt"));
        waitFor(() -> names(activity).contains("new.txt"));
        assertTrue(new File(tmp.getRoot(), "new.txt").isFile());

        activity.fabB.performClick();
        ok(type("dir"));
        waitFor(() -> names(activity).contains("dir"));
        assertTrue(new File(tmp.getRoot(), "dir").isDirectory());

        popup(activity, "a.txt", R.id.menu_rename);
        dialog = dialog();
        assertEquals("a.txt", ((EditText) dialog.findViewById(R.id.input)).getText().toString());
        // Rename also refuses "dir", a folder's name, so files and folders share one set of taken
        // names.
        assertFalse(okEnabled(type("dir")));
        ok(type("b.txt"));
        waitFor(() -> names(activity).contains("b.txt"));
        assertFalse(new File(tmp.getRoot(), "a.txt").exists());

        activity.fabA.performClick();
        // A name inside a missing folder fails; the wait ends once a dialog without an input field
        // is showing, which is the error dialog.
        ok(type("missing/x.txt"));
        waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing() && dialog().findViewById(R.id.input) == null);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("Operation failed."));
        dialog().dismiss();

        popup(activity, "b.txt", R.id.menu_delete);
        ok(dialog());
        waitFor(() -> !names(activity).contains("b.txt"));
        assertFalse(new File(tmp.getRoot(), "b.txt").exists());
    }

    static void popup(FileActivity activity, String name, int item) {
        // Opens the row's popup through its menu button and calls the popup's click listener with
        // the chosen item directly.
        row(activity, name).menuButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void starBookmarksTheFolderAndTheDrawerOpensItAndASavedStorage() throws Exception {
        File sub = tmp.newFolder("sub");
        FtpStorage ftp = new FtpStorage();
        ftp.name = "Server";
        ftp.host = "127.0.0.1";
        ftp.port = 1;
        ftp.path = "/docs";
        // The storage is saved before the activity starts so that the drawer lists it.
        new StorageStore(new DatabaseHelper(RuntimeEnvironment.getApplication())).save(ftp);
        OpenActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_bookmark);
        ok(type("Work"));
        // The star's dialog names the bookmark; once it is saved, the current folder counts as
        // bookmarked.
        assertTrue(activity.bookmarked);
        assertTrue(activity.bookmarks.isBookmarked(tmp.getRoot().getPath()));

        activity.onPathSelected(sub.getPath());
        settle(activity);
        assertFalse(activity.bookmarked);
        Menu drawer = activity.navigationView.getMenu();
        drawer.performIdentifierAction(MainScreenTestBase.find(drawer, "Work").getItemId(), 0);
        // Advances the looper clock 300 ms so that delayed work posted by the drawer runs before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        settle(activity);
        assertEquals(tmp.getRoot().getPath(), activity.currentFile.getPath());
        assertTrue(activity.bookmarked);

        shadowOf(activity).clickMenuItem(R.id.menu_bookmark);
        // Pressing the star again on a bookmarked folder removes its bookmark.
        assertFalse(activity.bookmarks.isBookmarked(tmp.getRoot().getPath()));

        drawer.performIdentifierAction(MainScreenTestBase.find(drawer, "Server").getItemId(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("ftp://" + ftp.rowId + "/docs/", activity.currentFile.getPath());
        settle(activity);
    }

    SaveActivity save() throws Exception {
        // The save screen starts in the temp folder with a suggested name and the ISO-8859-1
        // charset, which the dialog must preselect.
        return start(SaveActivity.class, new Intent().putExtra("path", tmp.getRoot().getPath())
                .putExtra("name", "notes.txt").putExtra("charset", "ISO-8859-1"));
    }

    @Test
    public void saveReturnsFolderNameAndCharset() throws Exception {
        SaveActivity activity = save();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        SaveActivity.NameDialog dialog = (SaveActivity.NameDialog) dialog();
        assertEquals("notes.txt", ((EditText) dialog.findViewById(R.id.input)).getText().toString());
        assertEquals("ISO-8859-1", dialog.charsetSpinner.getSelectedItem());
        dialog.charsetSpinner.setSelection(0);
        ok(dialog);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(tmp.getRoot().getPath(), result.getStringExtra("folder"));
        assertEquals("notes.txt", result.getStringExtra("name"));
        // After choosing the first spinner entry, the result carries that entry as the charset,
        // along with the folder and the name.
        assertEquals(dialog.charsetSpinner.getItemAtPosition(0), result.getStringExtra("charset"));
    }

    @Test
    public void saveRefusesATakenNameButReplacesATappedFile() throws Exception {
        file("notes.txt", 1_000_000L);
        SaveActivity activity = save();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // With notes.txt already in the folder, the suggested name is taken, so OK stays disabled.
        assertFalse(okEnabled(dialog()));
        dialog().dismiss();

        row(activity, "notes.txt").itemView.performClick();
        // Tapping the existing file asks first; OK in that dialog returns its name and finishes
        // the activity.
        assertFalse(activity.isFinishing());
        ok(dialog());
        assertEquals("notes.txt", shadowOf(activity).getResultIntent().getStringExtra("name"));
        assertTrue(activity.isFinishing());
    }

    /** A file thread asks for an SD card's folder and waits on StorageLock.lock, as LocalFile does. */
    static Thread requestAndWait(final DocumentActivity activity) throws Exception {
        // The thread holds the lock while posting, so the UI side can notify only after this
        // thread is waiting and has released the lock.
        final Thread thread = new Thread(() -> {
            synchronized (StorageLock.lock) {
                activity.handler.post(() -> activity.requestStorageAccess("1234-ABCD", false, false));
                try {
                    StorageLock.lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        thread.start();
        // Returns only once the thread is parked in wait and the access dialog is showing.
        waitFor(() -> thread.getState() == Thread.State.WAITING && dialog() != null && dialog().isShowing());
        return thread;
    }

    @Test
    public void storageRequestIsReleasedOnCancelAndOnTheGrant() throws Exception {
        OpenActivity activity = open();
        Thread waiter = requestAndWait(activity);
        // Cancel must notify the lock so that the waiting file thread ends.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waiter.join(5000);
        assertFalse(waiter.isAlive());

        waiter = requestAndWait(activity);
        ok(dialog());
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // OK starts the tree picker with request code 3, and the thread keeps waiting until a
        // result arrives.
        assertEquals(3, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertTrue(waiter.isAlive());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        // The granted tree URI is stored under "extSdUri" followed by the volume id, and the
        // waiting thread is woken.
        assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(activity).getString("extSdUri1234-ABCD", null));
    }

    @Test
    public void androidDataShowsTheDialogInstead() throws Exception {
        File data = new File(RestrictedPaths.ANDROID_DATA);
        assertTrue(data.isDirectory() || data.mkdirs());
        // Opens the parent of the restricted data folder so that its "data" row can be tapped.
        OpenActivity activity = start(OpenActivity.class, new Intent().putExtra("path", data.getParent()));
        row(activity, "data").itemView.performClick();
        assertTrue(dialog() instanceof AndroidDataDialog);
        // Tapping the row shows AndroidDataDialog instead of opening the folder, so the current
        // folder stays the parent.
        assertEquals(data.getParent(), activity.currentFile.getPath());
    }
}
