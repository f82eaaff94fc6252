/*
 * End-to-end tests that take a file on each storage kind from the app's launcher into the editor
 * and back. browse saves an entry, then opens the storage manager from the drawer and picks the
 * entry's row. Results are forwarded by hand from one built activity to the next, until the
 * OpenActivity browser starts. roundTrip writes docs/a.txt with CRLF endings, walks the browser to
 * it, opens it, types one character, saves, and checks the file on disk. Each test starts a local
 * server whose closer goes into stop, which is closed after the test.
 */
package com.draravel.edit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.ApiServer;
import unnamed.DatabaseHelper;
import unnamed.DropboxStorage;
import unnamed.FtpConfig;
import unnamed.FtpStorage;
import unnamed.FtpsStorage;
import unnamed.GitHubStorage;
import unnamed.GitLabStorage;
import unnamed.GoogleDriveStorage;
import unnamed.OneDriveAccount;
import unnamed.RemoteFileTest;
import unnamed.SftpStorage;
import unnamed.StorageEntry;
import unnamed.StorageStore;
import unnamed.TestServers;
import unnamed.R;
import unnamed.WebDavStorage;

/**
 * A file on each kind of storage, from the app's start: the drawer's storage manager, the saved
 * entry, the browser on its folder, the file into the editor, a change saved back to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageRoundTripTest extends MainScreenTestBase {

    /**
     * Holds the closer of the server a test started; it is set by ftpEntry or api and closed in
     * stopServer.
     */
    private AutoCloseable stop;
    private ApiServer api;
    private MainActivity main;
    private ShadowActivity.IntentForResult browse;

    @After
    public void stopServer() throws Exception {
        // Stays null when a test fails before any server starts.
        if (stop != null) {
            stop.close();
        }
    }

    /** Saves the entry; then from the launcher: drawer -> storage manager -> its row -> the browser MainActivity starts. */
    private OpenActivity browse(StorageEntry entry) throws Exception {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        new StorageStore(helper).save(entry);
        helper.close();
        main = start(launcher());
        drawer(main, R.id.menu_storage_manager);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // MainActivity asks for the storage pick with request code 5 and for browsing with request
        // code 4.
        assertEquals(5, pick.requestCode);
        StorageActivity storage = Robolectric.buildActivity(StorageActivity.class, pick.intent).setup().get();
        idle();
        RecyclerView list = storage.findViewById(R.id.recyclerView);
        // The last row is the entry just saved, since internal storage is row 0 and only one entry
        // is stored.
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.performClick();
        // Activities built separately do not pass results to each other, so the storage manager's
        // result is handed to MainActivity here.
        shadowOf(main).receiveResult(pick.intent, shadowOf(storage).getResultCode(), shadowOf(storage).getResultIntent());
        browse = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4, browse.requestCode);
        // The browser must be opened on the picked entry's own path.
        assertEquals(entry.getPath(), browse.intent.getStringExtra("path"));
        return FileBrowserTest.start(OpenActivity.class, browse.intent);
    }

    /** Walks the browser to docs/a.txt below the top folders given, edits it in the editor and saves. */
    private void roundTrip(StorageEntry entry, File root, String... top) throws Exception {
        File docs = new File(root, "docs");
        docs.mkdirs();
        File a = new File(docs, "a.txt");
        // CRLF endings: the editor shows LF text, and the save must write CRLF back, so the file
        // becomes "xhello\r\nworld\r\n".
        Files.write(a.toPath(), "hello\r\nworld\r\n".getBytes(StandardCharsets.UTF_8));
        OpenActivity open = browse(entry);
        // Some services list repositories or projects at the top, and these are clicked through
        // before docs.
        for (String name : top) {
            FileBrowserTest.row(open, name).itemView.performClick();
            FileBrowserTest.settle(open);
        }
        FileBrowserTest.row(open, "docs").itemView.performClick();
        FileBrowserTest.settle(open);
        FileBrowserTest.row(open, "a.txt").itemView.performClick();
        assertTrue(open.isFinishing());
        // The browser's result goes to MainActivity under request code 4, which opens the file in
        // the editor.
        shadowOf(main).receiveResult(browse.intent, shadowOf(open).getResultCode(), shadowOf(open).getResultIntent());
        FileBrowserTest.waitFor(() -> "a.txt".equals(title(main)) && text(main).equals("hello\nworld\n"));

        type(main, "x");
        shortcut(main, KeyEvent.KEYCODE_S);
        // The wait reads the file on disk, so it passes only once the save has reached the
        // server's folder.
        FileBrowserTest.waitFor(() -> "a.txt".equals(title(main)) && "xhello\r\nworld\r\n".equals(read(a, StandardCharsets.UTF_8)));
    }

    private <T extends FtpConfig> T ftpEntry(T entry, TestServers server, String password) {
        // Records the server's closer before the entry is built, so stopServer closes it even if a
        // later step fails.
        stop = server.stop;
        return RemoteFileTest.ftpEntry(entry, server.port, password);
    }

    @Test
    public void ftp() throws Exception {
        File home = tmp.newFolder();
        roundTrip(ftpEntry(new FtpStorage(), TestServers.ftp(home, 0, false), "pass"), home);
    }

    @Test
    public void ftps() throws Exception {
        File home = tmp.newFolder();
        roundTrip(ftpEntry(new FtpsStorage(), TestServers.ftp(home, 0, true), "pass"), home);
    }

    @Test
    public void sftp() throws Exception {
        File home = tmp.newFolder();
        roundTrip(ftpEntry(new SftpStorage(), TestServers.sftp(home, 0), "pass"), home);
    }

    @Test
    public void webDav() throws Exception {
        File home = tmp.newFolder();
        TestServers server = TestServers.webDav(home, 0);
        stop = server.stop;
        WebDavStorage entry = new WebDavStorage();
        entry.url = "http://127.0.0.1:" + server.port + "/dav/";
        roundTrip(entry, home);
    }

    /** The folder below the replacement server's of the web APIs, which the settings point the clients at. */
    private File api(String folder) throws Exception {
        // These settings point each web client at this server, as in StorageActivityTest; the
        // returned folder under api.root is where that service's files live, e.g. github/repo for
        // the repository named repo.
        api = new ApiServer(tmp.newFolder(), 0, "good-token");
        stop = api::stop;
        String url = api.getUrl();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("githubUrl", url + "/github").putString("dropboxApiUrl", url + "/dropbox")
                .putString("dropboxContentUrl", url + "/dropbox").putString("driveUrl", url + "/google")
                .putString("oneDriveUrl", url + "/onedrive/v1.0").commit();
        return new File(api.root, folder);
    }

    @Test
    public void gitHub() throws Exception {
        GitHubStorage entry = new GitHubStorage();
        entry.token = "good-token";
        roundTrip(entry, api("github/repo"), "repo");
    }

    @Test
    public void gitLab() throws Exception {
        GitLabStorage entry = new GitLabStorage();
        entry.token = "good-token";
        File project = api("gitlab/project");
        // The GitLab URL is set after api() because the server's address is only known once it has
        // started.
        entry.url = api.getUrl() + "/gitlab";
        roundTrip(entry, project, "project");
    }

    @Test
    public void dropbox() throws Exception {
        DropboxStorage entry = new DropboxStorage();
        entry.token = "good-token";
        roundTrip(entry, api("dropbox"));
    }

    @Test
    public void googleDrive() throws Exception {
        GoogleDriveStorage entry = new GoogleDriveStorage();
        entry.token = "good-token";
        roundTrip(entry, api("google"));
    }

    @Test
    public void oneDrive() throws Exception {
        OneDriveAccount entry = new OneDriveAccount();
        entry.token = "good-token";
        roundTrip(entry, api("onedrive"));
    }

    @Test
    public void aRefusedLoginIsShownByTheBrowser() throws Exception {
        File home = tmp.newFolder();
        // With a wrong password, the browser shows an error dialog that starts with "Operation
        // failed.\n\nLogin failed" and lists no files.
        OpenActivity open = browse(ftpEntry(new FtpStorage(), TestServers.ftp(home, 0, false), "wrong"));
        TextView message = FileBrowserTest.dialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("Operation failed.\n\nLogin failed"));
        assertTrue(FileBrowserTest.names(open).isEmpty());
    }
}
