/*
 * Each test starts a local server, either one from TestServers or an ApiServer whose base URLs are
 * written into default preferences. It then builds the matching storage entry and runs exercise,
 * which checks the served folder's files on disk after each operation. The stop field holds the
 * running server's close action for the @After hook. refusedLoginsFail closes and replaces it
 * itself between servers. On line endings, the served file has CRLF, reads come back with LF, and
 * saved text lands on disk with CRLF again.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.draravel.edit.core.NotSupportedException;
import com.dropbox.core.InvalidAccessTokenException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.ApiServer;

/**
 * Each kind of storage, against its server on 127.0.0.1: browse, open, save, create, rename and
 * delete through FileFactory, FileItem and StorageLock, as the browser and the editor do.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds only the latest server, so a test that starts several closes the earlier ones itself.
     */
    private AutoCloseable stop;

    @After
    public void stopServer() throws Exception {
        if (stop != null) {
            stop.close();
        }
    }

    /**
     * Records the stop action and returns the bound port; the tests pass 0, which lets the OS pick
     * a free port.
     */
    private int start(TestServers server) {
        stop = server.stop;
        return server.port;
    }

    /** A server folder with docs/a.txt. */
    private File folder(File root) throws IOException {
        File docs = new File(root, "docs");
        docs.mkdirs();
        // "hello\r\nworld\r\n" is 14 bytes (5 + 2 + 5 + 2), the length exercise expects.
        Files.write(new File(docs, "a.txt").toPath(), "hello\r\nworld\r\n".getBytes(StandardCharsets.UTF_8));
        return docs;
    }

    /**
     * Lists the folder on every call, so it sees the server's current state; a missing name fails
     * the test with an AssertionError.
     */
    private FileItem child(FileItem folder, String name) throws IOException {
        for (FileItem f : folder.listFiles(context)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new AssertionError(name + " not listed in " + folder.getPath());
    }

    /**
     * Saves the entry, then from its path: walks to docs, lists, reads a.txt and saves it back,
     * creates, renames and deletes a file, and makes and deletes a folder where the kind can.
     */
    private void exercise(StorageEntry entry, File docs, boolean folders, String... walk) throws Exception {
        // The entry is stored first, then its path goes through FileFactory, which must give back
        // a RemoteFile.
        DatabaseHelper helper = new DatabaseHelper(context);
        new StorageStore(helper).save(entry);
        helper.close();
        FileItem dir = FileFactory.create(context, entry.getPath());
        assertTrue(dir instanceof RemoteFile);
        for (String name : walk) {
            // ".." climbs to the parent: the SFTP entry is rooted at /docs and climbs to / before
            // descending again; other names enter a repo or project folder.
            dir = name.equals("..") ? dir.getParent() : child(dir, name);
            assertTrue(dir.isDirectory());
        }
        dir = child(dir, "docs");
        FileItem a = child(dir, "a.txt");
        assertFalse(a.isDirectory());
        // The length must be the 14 CRLF bytes except on GitLab, and the modified time must be set
        // for every kind that supports folders.
        assertTrue(a.length() == 14 || entry instanceof GitLabStorage);
        assertTrue(a.lastModified() > 0 || !folders);

        EditorFile file = new EditorFile(context, UriHelper.fromPath(context, a.getPath()));
        assertEquals("a.txt", file.getName());
        // Reading turns CRLF into LF; saving LF text writes CRLF back to disk, as a.txt had.
        assertEquals("hello\nworld\n", StorageLock.readText(context, file, null, true));
        StorageLock.save(context, file, "changed\nagain\n", "UTF-8");
        assertEquals("changed\r\nagain\r\n", new String(Files.readAllBytes(new File(docs, "a.txt").toPath()), StandardCharsets.UTF_8));

        assertTrue(StorageLock.createFile(context, dir, "new.txt"));
        assertTrue(new File(docs, "new.txt").isFile());
        StorageLock.rename(context, child(dir, "new.txt"), "renamed.txt");
        assertTrue(new File(docs, "renamed.txt").isFile());
        assertFalse(new File(docs, "new.txt").exists());
        StorageLock.delete(context, child(dir, "renamed.txt"));
        assertFalse(new File(docs, "renamed.txt").exists());

        // Kinds without folders (GitHub and GitLab here) must throw NotSupportedException and
        // create nothing on disk.
        if (folders) {
            assertTrue(StorageLock.createFolder(context, dir, "sub"));
            assertTrue(new File(docs, "sub").isDirectory());
            StorageLock.delete(context, child(dir, "sub"));
            assertFalse(new File(docs, "sub").exists());
        } else {
            try {
                StorageLock.createFolder(context, dir, "sub");
                fail("a Git repository keeps no empty folder");
            } catch (NotSupportedException e) {
                assertFalse(new File(docs, "sub").exists());
            }
        }
    }

    /** The entry of a test server's user. */
    public static <T extends FtpConfig> T ftpEntry(T entry, int port, String password) {
        entry.name = entry.host = "127.0.0.1";
        entry.port = port;
        entry.user = "user";
        entry.password = password;
        return entry;
    }

    @Test
    public void ftp() throws Exception {
        File home = tmp.newFolder();
        exercise(ftpEntry(new FtpStorage(), start(TestServers.ftp(home, 0, false)), "pass"), folder(home), true);
    }

    @Test
    public void ftps() throws Exception {
        File home = tmp.newFolder();
        exercise(ftpEntry(new FtpsStorage(), start(TestServers.ftp(home, 0, true)), "pass"), folder(home), true);
    }

    @Test
    public void sftp() throws Exception {
        File home = tmp.newFolder();
        SftpStorage entry = ftpEntry(new SftpStorage(), start(TestServers.sftp(home, 0)), "pass");
        entry.path = "/docs";
        exercise(entry, folder(home), true, "..");
        // After exercise, the entry's path is built from its rowId and its /docs folder, with a
        // trailing slash.
        assertEquals("sftp://" + entry.rowId + "/docs/", entry.getPath());
    }

    @Test
    public void refusedLoginsFail() throws Exception {
        File home = tmp.newFolder();
        folder(home);
        // Each service must reject the login in its own way: the FTP message starts "Login
        // failed", the SFTP message contains "Auth fail", and Dropbox's cause is
        // InvalidAccessTokenException.
        StorageEntry ftp = ftpEntry(new FtpStorage(), start(TestServers.ftp(home, 0, false)), "wrong");
        try {
            ftp.list(context, new RemoteFile(ftp, "/"));
            fail("FTP login with a wrong password");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Login failed"));
        }
        // Closed here because the next start overwrites stop.
        stop.close();
        StorageEntry sftp = ftpEntry(new SftpStorage(), start(TestServers.sftp(home, 0)), "wrong");
        try {
            sftp.read(context, new RemoteFile(sftp, "/docs/a.txt"));
            fail("SFTP login with a wrong password");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Auth fail"));
        }
        stop.close();
        startApi(tmp.newFolder());
        DropboxStorage dropbox = new DropboxStorage();
        // The token differs from the one the ApiServer was built with.
        dropbox.token = "revoked";
        try {
            dropbox.list(context, new RemoteFile(dropbox, "/"));
            fail("Dropbox call with a token it did not hand out");
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof InvalidAccessTokenException);
        }
    }

    @Test
    public void webDav() throws Exception {
        File home = tmp.newFolder();
        int port = start(TestServers.webDav(home, 0));
        WebDavStorage entry = new WebDavStorage();
        // The URL points at the context Tomcat serves at /dav/.
        entry.url = "http://127.0.0.1:" + port + "/dav/";
        exercise(entry, folder(home), true);
    }

    private ApiServer startApi(File root) throws IOException {
        final ApiServer api = new ApiServer(root, 0, "good-token");
        // Port 0 lets the OS choose; api::stop replaces any earlier stop action.
        stop = api::stop;
        String url = api.getUrl();
        // Each service's base URL points at a path under the local server; commit writes them
        // before any entry uses them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("githubUrl", url + "/github")
                .putString("dropboxApiUrl", url + "/dropbox").putString("dropboxContentUrl", url + "/dropbox")
                .putString("driveUrl", url + "/google").putString("oneDriveUrl", url + "/onedrive/v1.0").commit();
        return api;
    }

    @Test
    public void gitHub() throws Exception {
        ApiServer api = startApi(tmp.newFolder());
        GitHubStorage entry = new GitHubStorage();
        entry.token = "good-token";
        // The GitHub folder is github/repo, so the walk enters repo before docs.
        exercise(entry, folder(new File(api.root, "github/repo")), false, "repo");
    }

    @Test
    public void gitLab() throws Exception {
        ApiServer api = startApi(tmp.newFolder());
        GitLabStorage entry = new GitLabStorage();
        // GitLab takes its base URL from the entry rather than from preferences.
        entry.url = api.getUrl() + "/gitlab";
        entry.token = "good-token";
        exercise(entry, folder(new File(api.root, "gitlab/project")), false, "project");
    }

    @Test
    public void dropbox() throws Exception {
        ApiServer api = startApi(tmp.newFolder());
        DropboxStorage entry = new DropboxStorage();
        entry.token = "good-token";
        exercise(entry, folder(new File(api.root, "dropbox")), true);
    }

    @Test
    public void googleDrive() throws Exception {
        ApiServer api = startApi(tmp.newFolder());
        GoogleDriveStorage entry = new GoogleDriveStorage();
        entry.token = "good-token";
        exercise(entry, folder(new File(api.root, "google")), true);
    }

    @Test
    public void oneDrive() throws Exception {
        ApiServer api = startApi(tmp.newFolder());
        OneDriveAccount entry = new OneDriveAccount();
        entry.token = "good-token";
        exercise(entry, folder(new File(api.root, "onedrive")), true);
    }
}
