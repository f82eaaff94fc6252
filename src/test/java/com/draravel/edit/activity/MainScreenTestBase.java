/*
 * Shared helpers for the main screen tests: they build MainActivity from launcher or view intents,
 * write and read files in a temporary folder, read the active editor's text and the action bar
 * title, and send typed text, Ctrl shortcuts and drawer picks. Each input helper ends by draining
 * the main looper, so posted work has run before the caller asserts. start waits until a file
 * named by the intent has loaded, judged by the title.
 */
package com.draravel.edit.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.draravel.edit.view.TextEditor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The main screen started from its intents, as the system starts it, and the ways a user reaches it.
 */
public abstract class MainScreenTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** All-files access is granted, as in FileBrowserTest. */
    @Before
    public void allowStorage() {
        // A new FileBrowserTest instance serves only to run its storage setup before each test.
        new FileBrowserTest().allowStorage();
    }

    /** The launcher's intent, resolved from the manifest. */
    static Intent launcher() {
        // Resolves the package's launcher entry; its target is the activity the manifest marks for
        // the launcher.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.draravel.edit");
    }

    static Intent view(File file) {
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
    }

    static ActivityController<MainActivity> controller(Intent intent) {
        // setup() moves the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Started from the intent, with the file it names loaded. */
    static MainActivity start(Intent intent) throws Exception {
        final MainActivity activity = controller(intent).get();
        // Only intents with data name a file; the launcher's has none, so start returns at once.
        if (intent.getData() != null) {
            final String name = new File(intent.getData().getPath()).getName();
            FileBrowserTest.waitFor(() -> name.equals(title(activity)));
        }
        return activity;
    }

    File file(String name, String text, Charset charset) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // Files.write replaces any file already there.
        Files.write(file.toPath(), text.getBytes(charset));
        return file;
    }

    File file(String name, String text) throws Exception {
        return file(name, text, StandardCharsets.UTF_8);
    }

    static String read(File file, Charset charset) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    static TextEditor editor(MainActivity activity) {
        return activity.getEditorStack().getActiveEditor();
    }

    static String text(MainActivity activity) {
        return editor(activity).getText().toString();
    }

    static String title(MainActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /** Types on the hardware keyboard into the active editor. */
    static void type(MainActivity activity, String text) {
        // The virtual keyboard map turns each character into key events, such as a down and up
        // pair for "x" and Enter for "\n".
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            editor(activity).touchView.dispatchKeyEvent(event);
        }
        idle();
    }

    static void shortcut(MainActivity activity, int keyCode) {
        // Ctrl+key goes to the decor view as a shortcut event, as a hardware keyboard sends it.
        activity.getWindow().getDecorView().dispatchKeyShortcutEvent(
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
        idle();
    }

    /** Picks the start drawer's item; its action runs once the drawer has closed. */
    static void drawer(MainActivity activity, int id) {
        activity.navigationView.getMenu().performIdentifierAction(id, 0);
        // Idling for 400 ms gives the drawer time to close, so the item's deferred action runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        // Fails the test if no item in the menu has that title.
        throw new AssertionError("no item " + title);
    }

    static void idle() {
        // Runs every task that is due now on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
