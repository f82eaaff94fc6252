/*
 * Tests MainActivity as the system and the user drive it: through view, launcher and share
 * intents, hardware key events, toolbar menus, dialogs and activity results. Files are written to
 * the base class's temporary folder and read back as bytes, so charset and line-break handling are
 * checked on disk. Loading and saving finish asynchronously, so most steps poll with
 * FileBrowserTest.waitFor until the action bar title changes. A leading "*" in the title marks a
 * modified tab. Activity lifecycle steps such as recreate and pause/resume are run through
 * ActivityController to check what survives them.
 */
package com.draravel.edit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.SaveDialog;
import unnamed.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MainScreenTestBase {

    @Test
    public void viewIntentOpensTheFileWithItsNameAndPath() throws Exception {
        // The helper writes the file as UTF-8 into the temporary folder.
        File file = file("notes.txt", "one\ntwo");
        MainActivity activity = start(view(file));

        assertEquals("one\ntwo", text(activity));
        assertEquals(file.getPath(), String.valueOf(activity.getSupportActionBar().getSubtitle()));
        // The opened path heads the recent-files list.
        assertEquals(file.getPath(), activity.recentFiles.getAll().get(0));

        // Registers DocsProvider under the "docs" authority, so the content URI below resolves
        // through its openFile.
        Robolectric.setupContentProvider(DocsProvider.class, "docs");
        Uri uri = Uri.parse("content://docs" + file("shared.txt", "shared").getPath());
        assertEquals("shared", text(start(new Intent(Intent.ACTION_VIEW, uri))));
    }

    /** Another app's provider that hands out its files' descriptors, as file managers do. */
    public static class DocsProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the caller's mode string, such as "r", into descriptor flags for the
            // file at the URI's path.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No rows are offered, so any query gets null.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports plain text, whatever its path.
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void ctrlSWritesTheFileInItsCharsetAndLineBreak() throws Exception {
        // ISO-8859-1 stores é as one byte, and the text uses CRLF, so a save must keep both the
        // charset and the line break.
        File file = file("latin.txt", "caf\u00e9\r\nbar", StandardCharsets.ISO_8859_1);
        final MainActivity activity = start(view(file));
        type(activity, "x");
        // Typing marks the tab modified, shown by the leading asterisk.
        assertEquals("*latin.txt", title(activity));

        // Ctrl+S saves in the background, so the test waits for the asterisk to disappear.
        shortcut(activity, KeyEvent.KEYCODE_S);
        FileBrowserTest.waitFor(() -> "latin.txt".equals(title(activity)));
        // The typed "x" lands in front of the text, where the cursor sits after loading.
        assertEquals("xcaf\u00e9\r\nbar", read(file, StandardCharsets.ISO_8859_1));

        // With the lineBreak preference set to LF, the next save rewrites the CRLF as LF.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("lineBreak", "LF").commit();
        type(activity, "y");
        shortcut(activity, KeyEvent.KEYCODE_S);
        FileBrowserTest.waitFor(() -> "latin.txt".equals(title(activity)));
        assertEquals("xycaf\u00e9\nbar", read(file, StandardCharsets.ISO_8859_1));

        // A UTF-16LE file that starts with a byte order mark; the save must keep the mark ahead of
        // the typed "x".
        File wide = file("wide.txt", "\uFEFFZeile", StandardCharsets.UTF_16LE);
        final MainActivity other = start(view(wide));
        type(other, "x");
        shortcut(other, KeyEvent.KEYCODE_S);
        FileBrowserTest.waitFor(() -> "wide.txt".equals(title(other)));
        assertEquals("\uFEFFxZeile", read(wide, StandardCharsets.UTF_16LE));

        // A save that fails says so, and the tab stays modified.
        assertTrue(wide.delete() && wide.mkdir());
        // The file has been replaced by a folder of the same name, so this save cannot write it.
        type(other, "y");
        shortcut(other, KeyEvent.KEYCODE_S);
        // The failure shows as an AlertDialog, which the test waits for.
        FileBrowserTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("*wide.txt", title(other));
    }

    /** Names the file in the save dialog, in the folder it starts at, and saves. */
    private static void saveInDialog(MainActivity activity, String name) throws Exception {
        // The fragment is found by its tag "saveDialog". It loads its folder list in the
        // background, so the test waits until progressView is gone.
        SaveDialog.Fragment fragment = (SaveDialog.Fragment) activity.getSupportFragmentManager().findFragmentByTag("saveDialog");
        FileBrowserTest.waitFor(() -> fragment.progressView.getVisibility() == View.GONE);
        // An untitled tab is proposed as "Untitled.txt".
        assertEquals("Untitled.txt", fragment.nameField.getText().toString());
        fragment.nameField.setText(name);
        ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Sets lastSaveAsPath so the save dialog opens in the given folder; commit writes
     * synchronously, so the activity sees the value when it starts.
     */
    private void startSavingIn(File folder) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastSaveAsPath", folder.getPath()).commit();
    }

    @Test
    public void anUntitledTabIsSavedThroughTheSaveDialog() throws Exception {
        startSavingIn(tmp.getRoot());
        // A phone on its side: the dialog's list fits the screen's height.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        ActivityController<MainActivity> controller = controller(launcher());
        final MainActivity activity = controller.get();
        type(activity, "hi");
        shortcut(activity, KeyEvent.KEYCODE_S);
        SaveDialog.Fragment dialog = (SaveDialog.Fragment) activity.getSupportFragmentManager().findFragmentByTag("saveDialog");
        View list = dialog.getDialog().findViewById(R.id.frame);
        // The list gets a fixed height that is smaller than the screen's height in pixels.
        assertTrue(list.getLayoutParams().height < activity.getResources().getDisplayMetrics().heightPixels);
        // The name typed is kept while the user is away from the app.
        dialog.nameField.setText("hello.txt");
        // Runs the lifecycle of leaving the app and coming back, without recreating the activity.
        controller.pause().stop().restart().start().resume();
        assertEquals("hello.txt", dialog.nameField.getText().toString());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        FileBrowserTest.waitFor(() -> "hello.txt".equals(title(activity)));
        assertEquals("hi", read(new File(tmp.getRoot(), "hello.txt"), StandardCharsets.UTF_8));
        // The saved tab's source folder is the folder the dialog started in.
        assertEquals(tmp.getRoot().getPath(), activity.getEditorStack().getActiveFile().getSource().getFolder().file.getPath());
    }

    @Test
    public void savingOnTheWayOutSavesUntitledTabsThroughTheDialogThenLeaves() throws Exception {
        startSavingIn(tmp.getRoot());
        File file = file("notes.txt", "one");
        ActivityController<MainActivity> controller = controller(launcher());
        final MainActivity activity = controller.get();
        type(activity, "hi");
        // The file opens as a second tab, while the untitled tab keeps its unsaved "hi".
        controller.newIntent(view(file));
        FileBrowserTest.waitFor(() -> "notes.txt".equals(title(activity)));
        type(activity, "x");

        // With modified tabs, back asks first; its positive button saves them.
        back(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FileBrowserTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("saveDialog") != null);
        // The named file is already written while the dialog for the untitled tab waits, and the
        // activity hasn't finished.
        assertEquals("xone", read(file, StandardCharsets.UTF_8));
        assertFalse(activity.isFinishing());
        saveInDialog(activity, "hello.txt");

        // Only once the dialog's save has gone through does the activity finish.
        FileBrowserTest.waitFor(activity::isFinishing);
        assertEquals("hi", read(new File(tmp.getRoot(), "hello.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void aModifiedTabComesBackAfterARestartAndTheFileIsUntouched() throws Exception {
        File file = file("notes.txt", "one\n");
        ActivityController<MainActivity> controller = controller(view(file));
        FileBrowserTest.waitFor(() -> "notes.txt".equals(title(controller.get())));
        type(controller.get(), "x");

        // recreate destroys the activity and builds it again, as a configuration change does.
        controller.recreate();
        final MainActivity restored = controller.get();
        FileBrowserTest.waitFor(() -> "*notes.txt".equals(title(restored)));
        assertEquals("xone\n", text(restored));
        assertEquals("one\n", read(file, StandardCharsets.UTF_8));
        // The cache copy of the unsaved text, cache1 in the external files folder, must be gone
        // once the tab is restored.
        assertFalse("the cache copy is deleted", new File(restored.getExternalFilesDir(null), "cache1").exists());

        // Without resumeSession, through the instance state.
        PreferenceManager.getDefaultSharedPreferences(restored).edit().putBoolean("resumeSession", false).commit();
        // The same modified text must come back on this second recreate as well.
        controller.recreate();
        FileBrowserTest.waitFor(() -> "*notes.txt".equals(title(controller.get())));
        assertEquals("xone\n", text(controller.get()));
    }

    @Test
    public void sharedTextGoesIntoANewUntitledTab() throws Exception {
        File file = file("notes.txt", "one");
        ActivityController<MainActivity> controller = controller(view(file));
        FileBrowserTest.waitFor(() -> "notes.txt".equals(title(controller.get())));

        // Shared text opens a new tab; its CRLF arrives as LF, as the assertion below checks.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a\r\nb"));
        MainActivity activity = controller.get();
        assertEquals(2, activity.getEditorStack().getFiles().size());
        assertEquals("*Untitled", title(activity));
        assertEquals("a\nb", text(activity));
        // The file's tab, at index 0, keeps its own text.
        assertEquals("one", activity.getEditorStack().getEditorAt(0).getText().toString());

        // Shared once: the screen made again, on a theme or language change, doesn't add it again.
        ActivityController<MainActivity> shared = controller(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "c"));
        // This controller was built from a share intent; recreating it must not add the text a
        // second time.
        shared.recreate();
        // intentDeferred is cleared once the pending intent has been handled, so the count below
        // is not checked too early.
        FileBrowserTest.waitFor(() -> !shared.get().intentDeferred);
        assertEquals(1, shared.get().getEditorStack().getFiles().size());
    }

    @Test
    public void pausingKeepsTheCursorAndResumingOffersToReloadAChangedFile() throws Exception {
        File file = file("notes.txt", "old text");
        ActivityController<MainActivity> controller = controller(view(file));
        final MainActivity activity = controller.get();
        FileBrowserTest.waitFor(() -> "notes.txt".equals(title(activity)));
        // Puts the cursor at offset 4, just after "old ".
        editor(activity).setCursor(4, true);
        Files.write(file.toPath(), "new text".getBytes(StandardCharsets.UTF_8));
        // The file now differs from the loaded one in both content and modified time, which moves
        // 10 seconds ahead.
        assertTrue(file.setLastModified(file.lastModified() + 10000));

        // Two pause/resume rounds must leave just one reload dialog showing, which the count of
        // showing dialogs checks.
        controller.pause().resume().pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FileBrowserTest.waitFor(() -> "new text".equals(text(activity)));
        // After the reload, the cursor is back at offset 4.
        assertEquals(4, Selection.getSelectionEnd(editor(activity).getText()));

        // Closing the tab and opening the file again must also restore the cursor at offset 4.
        activity.getEditorStack().closeActiveTab();
        controller.newIntent(view(file));
        FileBrowserTest.waitFor(() -> "notes.txt".equals(title(activity)));
        assertEquals(4, Selection.getSelectionEnd(editor(activity).getText()));
    }

    /** Back pressed while the editor has the focus, as it has in touch mode. */
    private static void back(MainActivity activity) {
        // Focus moves to the editor's touch view first, then a down and up pair of Back keys is
        // sent.
        editor(activity).touchView.requestFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs the work the key handling posted to the main looper.
        idle();
    }

    @Test
    public void theLauncherStartsAnUntitledTabAndBackTwiceExitsAndAnUnsavedChangeAsksFirst() throws Exception {
        // The launcher intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), launcher().getComponent().getClassName());
        MainActivity activity = start(launcher());
        assertTrue(activity.getApplication() instanceof EditorApplication);
        assertEquals("Untitled", title(activity));
        // The first back only shows the exit toast; the second back finishes.
        back(activity);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.exitDesc), ShadowToast.getTextOfLatestToast());
        back(activity);
        assertTrue(activity.isFinishing());

        MainActivity edited = start(launcher());
        type(edited, "x");
        // With an unsaved change, two backs leave the activity open and a dialog showing.
        back(edited);
        back(edited);
        assertFalse(edited.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(edited.isFinishing());
    }

    @Test
    public void backUndoesWithBackKeyUndo() throws Exception {
        // backKeyUndo makes back undo the last edit instead of starting the exit sequence.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("backKeyUndo", true).commit();
        MainActivity activity = start(launcher());
        type(activity, "x");
        back(activity);
        assertEquals("", text(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closingAModifiedTabAsksAndNoDropsTheChanges() throws Exception {
        File file = file("notes.txt", "one");
        MainActivity activity = start(view(file));
        type(activity, "x");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(android.view.Menu.FIRST + 10, 0);
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The neutral button drops the changes: the tab closes, an empty untitled tab remains, and
        // the file keeps its old text.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("Untitled", title(activity));
        assertEquals("", text(activity));
        assertEquals("one", read(file, StandardCharsets.UTF_8));
    }

    @Test
    public void searchFindsAndReplaceAllReplaces() throws Exception {
        final MainActivity activity = start(view(file("a.txt", "one two one")));
        // Ctrl+F opens the search dialog.
        shortcut(activity, KeyEvent.KEYCODE_F);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.search_text)).setText("two");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // "two" spans offsets 4 to 7 in "one two one", so the match becomes the selection.
        assertEquals(4, Selection.getSelectionStart(editor(activity).getText()));
        assertEquals(7, Selection.getSelectionEnd(editor(activity).getText()));
        assertEquals("search_mode", activity.getCurrentMode().getTag());
        activity.exitCurrentMode();

        // The test keeps using the first dialog, so a second Ctrl+F must show that same dialog
        // again.
        shortcut(activity, KeyEvent.KEYCODE_F);
        ((EditText) dialog.findViewById(R.id.search_text)).setText("ONE");
        ((EditText) dialog.findViewById(R.id.replace_text)).setText("1");
        // Searching for "ONE" still changes both lowercase "one"s, so replace-all ignores case
        // here.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        FileBrowserTest.waitFor(() -> "1 two 1".equals(text(activity)));
    }

    @Test
    public void settingsResultsReachTheEditorAndAThemeChangeRestarts() throws Exception {
        MainActivity activity = start(launcher());
        // The current text size, to compare with the size after the settings change.
        float size = editor(activity).textLayout.paint.getTextSize();
        drawer(activity, R.id.menu_settings);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Settings is started for a result with request code 2.
        assertEquals(2, request.requestCode);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("lineNumbers", false)
                .putInt("fontSize", 24).putString("theme", "THEME_DARK").commit();
        settings.finish();
        // The settings activity's result is delivered back to the main activity.
        shadowOf(activity).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        assertEquals(View.GONE, editor(activity).gutter.getVisibility());
        assertTrue(editor(activity).textLayout.paint.getTextSize() > size);
        // The theme change finishes this activity and starts a new MainActivity.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveAsAndOpenResultsWriteAndOpenFiles() throws Exception {
        final MainActivity activity = start(launcher());
        type(activity, "hi");
        activity.saveAs(null);
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        // Save-as asks for a result with request code 6, suggesting "Untitled.txt" as the name.
        assertEquals(6, save.requestCode);
        assertEquals("Untitled.txt", save.intent.getStringExtra("name"));
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().putExtra("folder", tmp.getRoot().getPath())
                .putExtra("name", "b.java").putExtra("charset", "UTF-16LE"));
        File saved = new File(tmp.getRoot(), "b.java");
        // "hi" in UTF-16LE takes 4 bytes, 2 per character, with no byte order mark.
        FileBrowserTest.waitFor(() -> saved.exists() && saved.length() == 4 && "b.java".equals(title(activity)));
        assertEquals("hi", read(saved, StandardCharsets.UTF_16LE));
        // After the save, the command stack no longer counts the tab as modified.
        assertFalse(editor(activity).getCommandStack().isModified());

        File other = file("c.txt", "see");
        activity.showOpenMode();
        activity.getCurrentMode().getMenu().performIdentifierAction(1, 0);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        // Open is requested with code 4, starting in the folder of the last save.
        assertEquals(4, open.requestCode);
        assertEquals(tmp.getRoot().getPath(), open.intent.getStringExtra("path"));
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().putExtra("path", other.getPath()));
        FileBrowserTest.waitFor(() -> "c.txt".equals(title(activity)));
        assertEquals("see", text(activity));
        // The opened file, not the saved one, becomes the active tab.
        assertNotEquals(saved.getPath(), activity.getEditorStack().getActiveFile().getPath());
    }
}
