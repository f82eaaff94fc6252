/*
 * Robolectric tests of StorageActivity: how it lists storage, adding each storage kind from the
 * floating action menu, editing and deleting through a row's popup menu, and picking an entry as
 * the activity's result. Before each test, an ApiServer is started on a free port with a temp
 * folder and the token good-token. Its URL is written into the default preferences under the keys
 * for the GitHub, Dropbox, Google Drive and OneDrive clients. Entries are stored through
 * StorageStore over DatabaseHelper, and stored() reads them back. Checks that follow network work
 * poll with waitFor.
 */
package com.draravel.edit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ApiServer;
import unnamed.DatabaseHelper;
import unnamed.DropboxAuthActivity;
import unnamed.DropboxStorage;
import unnamed.FileFactory;
import unnamed.FtpStorage;
import unnamed.GitHubStorage;
import unnamed.GitLabStorage;
import unnamed.GoogleDriveStorage;
import unnamed.OneDriveAccount;
import unnamed.RemoteFile;
import unnamed.StorageEntry;
import unnamed.StorageStore;
import unnamed.R;
import unnamed.WebDavStorage;

/**
 * The storage manager, started as the drawer starts it: its list, adding each kind of storage
 * (the accounts checked by the replacement server on 127.0.0.1), editing, deleting and picking.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageActivityTest {

    /**
     * Gives each test a fresh folder for the server's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ApiServer api;
    private ActivityController<StorageActivity> controller;
    private StorageActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port; requests carrying good-token are the ones the server accepts
        // in these tests.
        api = new ApiServer(tmp.newFolder(), 0, "good-token");
        String url = api.getUrl();
        // The Dropbox API and content keys share one base URL, and OneDrive gets its versioned
        // path.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("githubUrl", url + "/github").putString("dropboxApiUrl", url + "/dropbox")
                .putString("dropboxContentUrl", url + "/dropbox").putString("driveUrl", url + "/google")
                .putString("oneDriveUrl", url + "/onedrive/v1.0").commit();
    }

    @After
    public void stopServer() {
        // Stopping the server after each test keeps its port and threads from carrying into the
        // next test.
        api.stop();
    }

    private void start() {
        // The controller is kept so tests can pause and resume the activity, as happens when
        // returning from a sign-in screen.
        controller = Robolectric.buildActivity(StorageActivity.class).setup();
        activity = controller.get();
    }

    private List<StorageEntry> stored() {
        // A new helper is opened for each read and closed in finally, so each call sees committed
        // rows and holds no connection open between checks.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        try {
            return new StorageStore(helper).getAll();
        } finally {
            helper.close();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows up to 1000 rounds of 10 ms, about 10 seconds, since these conditions wait on HTTP
        // round trips to the server.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private StorageActivity.ViewHolder row(int position) {
        // Idling first applies adapter updates posted from the background. The holder can still be
        // null if the row is not laid out yet, and some waits test for that.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertTrue(position < list.getAdapter().getItemCount());
        return (StorageActivity.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private String text(int position) {
        StorageActivity.ViewHolder holder = row(position);
        // Joins title and subtitle with a space, e.g. "example.com <bob>" for a WebDAV entry with
        // user bob.
        return holder.titleView.getText() + " " + holder.subtitleView.getText();
    }

    private void clickFab(String title) {
        // Only FloatingActionButton children with a matching title count; if none matches, the
        // test fails with the missing title.
        for (int i = 0; i < activity.fabMenu.getChildCount(); i++) {
            View child = activity.fabMenu.getChildAt(i);
            if (child instanceof FloatingActionButton && title.equals(((FloatingActionButton) child).getTitle())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + title);
    }

    /** Fills the shown form's fields in order (null leaves one as it is) and presses OK. */
    private static void fillForm(String... values) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        // Fields are collected depth-first in view order, so values[i] goes to the i-th EditText
        // of the form.
        collect(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                fields.get(i).setText(values[i]);
            }
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void collect(View view, List<EditText> fields) {
        // A nested EditText is taken as a field, and its own children are not searched.
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    private void rowMenu(int position, int itemId) {
        row(position).actionButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Asserts that the edit item is visible exactly when edit is the item asked for, so delete
        // is only used on entries whose menu hides edit.
        assertEquals(itemId == R.id.menu_edit, popup.getMenu().findItem(R.id.menu_edit).isVisible());
        // Calls the popup's listener directly with the chosen item, without showing the menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void listShowsInternalStorageThenSavedEntries() {
        WebDavStorage dav = new WebDavStorage();
        dav.name = "example.com";
        dav.user = "bob";
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        new StorageStore(helper).save(dav);
        helper.close();
        start();
        assertEquals("Storage manager", activity.getSupportActionBar().getTitle());
        // Row 0 is always internal storage, showing the external storage path and no action
        // button; saved entries start at row 1.
        assertEquals("Internal storage " + Environment.getExternalStorageDirectory().getPath(), text(0));
        assertEquals(View.GONE, row(0).actionButton.getVisibility());
        assertEquals("example.com <bob>", text(1));
        assertEquals(View.VISIBLE, row(1).actionButton.getVisibility());
    }

    @Test
    public void ftpEntryIsAddedEditedInPlaceAndPicked() {
        start();
        clickFab("FTP/FTPS/SFTP");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The FTP button offers three protocol choices; index 0 leads to an FtpStorage entry, as
        // the later cast shows.
        assertEquals(3, choices.getCount());
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        // An empty host is rejected and nothing is saved; the next call fills the same latest
        // dialog.
        fillForm("", null, "alice");
        assertTrue(stored().isEmpty());
        // The fields are host, port, user, password, folder and encoding; "UTF 8" is rejected, so
        // the next call fixes only the encoding and keeps the rest.
        fillForm("ftp.example.com", "2121", "alice", "secret", "/home/alice", "UTF 8");
        assertTrue(stored().isEmpty());
        fillForm(null, null, null, null, null, "UTF-8");
        FtpStorage ftp = (FtpStorage) stored().get(0);
        assertEquals("ftp.example.com 2121 alice secret", ftp.host + " " + ftp.port + " " + ftp.user + " " + ftp.password);
        assertEquals("ftp.example.com <alice>", text(1));

        rowMenu(1, R.id.menu_edit);
        fillForm(null, null, "carol");
        assertEquals(1, stored().size());
        assertEquals("carol", ((FtpStorage) stored().get(0)).user);
        // The same rowId and a count of one show that editing updated the row in place rather than
        // inserting a new one.
        assertEquals(ftp.rowId, stored().get(0).rowId);

        row(1).itemView.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("path");
        assertEquals("ftp://" + ftp.rowId + "/home/alice/", path);
        assertTrue(FileFactory.create(activity, path) instanceof RemoteFile);
    }

    @Test
    public void gitHubTokenIsCheckedByTheServer() throws Exception {
        start();
        clickFab("GitHub");
        // The server rejects bad-token, and the failure shows as a message dialog; the wait reads
        // its text until it matches.
        fillForm("bad-token");
        waitFor(() -> "Operation failed.".equals(String.valueOf(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText())));
        assertTrue(stored().isEmpty());

        clickFab("GitHub");
        fillForm("good-token");
        waitFor(() -> stored().size() == 1);
        assertEquals("Test User", ((GitHubStorage) stored().get(0)).login);
        // The row only shows the login after the adapter refreshes from the background save.
        waitFor(() -> row(1) != null && text(1).equals("GitHub <Test User>"));
    }

    @Test
    public void deletingAnEntryRemovesItAndRevokesItsToken() throws Exception {
        DropboxStorage dropbox = new DropboxStorage();
        dropbox.token = "good-token";
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        new StorageStore(helper).save(dropbox);
        helper.close();
        start();
        rowMenu(1, R.id.menu_delete);
        assertTrue(stored().isEmpty());
        // The adapter count of 1 means only the internal storage row is left.
        assertEquals(1, activity.adapter.getItemCount());
        // The token is revoked on the server in the background, so the test waits until the server
        // no longer holds it.
        waitFor(() -> !api.tokens.contains("good-token"));
    }

    @Test
    public void webDavEntryIsAddedThroughItsForm() {
        start();
        clickFab("WebDAV");
        // A value that is not a URL is rejected; a valid one saves an entry whose name is taken
        // from the URL's host.
        fillForm("not a url");
        assertTrue(stored().isEmpty());
        fillForm("https://dav.example.com/files/", "bob", "pw");
        WebDavStorage dav = (WebDavStorage) stored().get(0);
        assertEquals("dav.example.com https://dav.example.com/files/ bob pw", dav.name + " " + dav.url + " " + dav.user + " " + dav.password);
    }

    @Test
    public void gitLabEntryIsAddedOnceTheServerKnowsTheUser() throws Exception {
        start();
        clickFab("GitLab");
        // The GitLab form takes the server URL, then the token; the entry is saved only after the
        // server returns the user.
        fillForm(api.getUrl() + "/gitlab", "good-token");
        waitFor(() -> stored().size() == 1);
        GitLabStorage gitLab = (GitLabStorage) stored().get(0);
        assertEquals("Test User " + api.getUrl() + "/gitlab", gitLab.username + " " + gitLab.url);
    }

    @Test
    public void dropboxEntryIsAddedAfterSignIn() throws Exception {
        start();
        clickFab("Dropbox");
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        // The sign-in activity is run with the intent StorageActivity started, and it finishes on
        // its own once it has a token.
        DropboxAuthActivity auth = Robolectric.buildActivity(DropboxAuthActivity.class, signIn).create().get();
        waitFor(auth::isFinishing);
        // Pausing and resuming makes StorageActivity pick up the finished sign-in; the second
        // pause and resume must not add a duplicate entry.
        controller.pause().resume();
        waitFor(() -> stored().size() == 1);
        DropboxStorage dropbox = (DropboxStorage) stored().get(0);
        assertEquals("Test User", dropbox.account);
        assertTrue(api.tokens.contains(dropbox.token));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stored().size());
    }

    @Test
    public void googleDriveEntryIsAddedForTheChosenAccount() throws Exception {
        start();
        clickFab("Google Drive");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answering the account chooser with an account name triggers the token request, and the
        // entry is stored for that account.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        waitFor(() -> stored().size() == 1);
        GoogleDriveStorage drive = (GoogleDriveStorage) stored().get(0);
        assertTrue(api.tokens.contains(drive.token));
        waitFor(() -> text(1).equals("Google Drive <me@example.com>"));
    }

    @Test
    public void oneDriveEntryIsAddedForTheDriveOwner() throws Exception {
        start();
        clickFab("OneDrive");
        // OneDrive needs no form; the name and id come from the server's user, "Test User" and
        // "tester".
        waitFor(() -> stored().size() == 1);
        OneDriveAccount oneDrive = (OneDriveAccount) stored().get(0);
        assertEquals("Test User tester", oneDrive.name + " " + oneDrive.id);
        assertTrue(api.tokens.contains(oneDrive.token));
    }
}
