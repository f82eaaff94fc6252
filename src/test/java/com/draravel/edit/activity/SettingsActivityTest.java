/*
 * Robolectric tests that drive SettingsActivity through its preference list and dialogs, then read
 * back the default SharedPreferences and the result intent the activity sets when it finishes. The
 * helpers click preference rows by key or title and pick entries from the latest AlertDialog.
 * After each step they idle the paused main looper, so posted work has run before any assertion.
 * The font dialog and backup/restore tests work in the background, so they poll with waitFor.
 * Every test starts its own activity, and prefs is fetched again before each one.
 */
package com.draravel.edit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.SubMenu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.core.view.MenuItemCompat;

import com.draravel.edit.dialog.FontDialog;
import com.draravel.edit.fragment.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import unnamed.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The activity writes to the application's default preferences, so tests seed and check values
     * here directly, without going through the screen.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, so dialogs, summaries and finish calls
        // posted by a click have taken effect before the next line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work, running the main looper meanwhile. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 300 times with a 10 ms sleep, about 3 seconds in all. Each round idles the
        // main looper so results posted from background threads are delivered. The final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static SettingsActivity start() {
        // setup() runs the lifecycle through resume and makes the window visible, so the
        // fragment's list view exists. The idle then flushes any work the fragment posted while
        // starting.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    private static SettingsFragment fragment(Activity activity) {
        // The settings fragment lives in the platform fragment manager, while FontDialog is looked
        // up through the support manager further down.
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_frame);
    }

    /** Clicks the row of a preference, found by its key or title, in the settings list. */
    private static void click(Activity activity, String keyOrTitle) {
        ListView list = fragment(activity).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference preference = (Preference) list.getAdapter().getItem(i);
            // Matching on the title as well as the key lets callers reach rows without a key, such
            // as Send Bug Report. Every matching row is clicked, not only the first.
            if (keyOrTitle.equals(preference.getKey()) || keyOrTitle.equals(String.valueOf(preference.getTitle()))) {
                // A null view is passed because the position alone picks the preference from the
                // adapter, as a real tap on that row would.
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Opens a list preference's dialog and taps the entry at index; for example, theme index 1
     * stores THEME_DARK and fontType index 2 stores FONT_SERIF.
     */
    private static void choose(Activity activity, String key, int index) {
        click(activity, key);
        dialog().getListView().performItemClick(null, index, index);
        idle();
    }

    private static Intent finishForResult(Activity activity) {
        activity.finish();
        ShadowActivity shadow = shadowOf(activity);
        // Gives null unless the activity set RESULT_OK, which is how a visit with no changes shows
        // up; otherwise the intent holds one boolean extra per changed group.
        return shadow.getResultCode() == Activity.RESULT_OK ? shadow.getResultIntent() : null;
    }

    /**
     * Three changes map to three extras: lineWrap to lineWrapChanged, imeBehavior to
     * imeBehaviorChanged, and fontSize to editorStyleChanged. The size check of 3 proves no other
     * group was flagged.
     */
    @Test
    public void changedGroupsComeBackAsExtras() {
        SettingsActivity activity = start();
        click(activity, "lineWrap");
        choose(activity, "imeBehavior", 0);
        click(activity, "fontSize");
        // The font size dialog puts a NumberPicker as the first child of its custom frame; 16 is
        // the value shown when no size is stored.
        NumberPicker picker = (NumberPicker) ((FrameLayout) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(16, picker.getValue());
        picker.setValue(20);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The summary is rebuilt from the accepted value with an sp suffix, so 20 shows as 20sp.
        assertEquals("20sp", fragment(activity).findPreference("fontSize").getSummary().toString());

        Intent result = finishForResult(activity);
        assertTrue(result.getBooleanExtra("lineWrapChanged", false));
        assertTrue(result.getBooleanExtra("imeBehaviorChanged", false));
        assertTrue(result.getBooleanExtra("editorStyleChanged", false));
        assertEquals(3, result.getExtras().size());
        assertTrue(prefs.getBoolean("lineWrap", false));
        assertEquals("ON", prefs.getString("imeBehavior", null));
        assertEquals(20, prefs.getInt("fontSize", 0));
    }

    @Test
    public void visitWithoutChangesIsCancelled() {
        // The switches store their defaults when shown; they must match the snapshot's.
        assertNull(finishForResult(start()));
        // Nothing was clicked, yet the key exists, so the stored default is not counted as a
        // change.
        assertTrue(prefs.contains("lineNumbers"));
    }

    @Test
    public void miniToolbarOrderAndVisibilityAreStored() {
        SettingsActivity activity = start();
        // The mini toolbar row has no key and is found by its localized title.
        click(activity, activity.getString(R.string.mini_toolbar));
        ListView list = (ListView) ((FrameLayout) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(10, list.getCount());
        list.getAdapter().getView(9, null, list).findViewById(R.id.button).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The stored string has one id:flag pair per toolbar item, in order and separated by
        // semicolons; unticking row 0 turns its pair into 0:n while the other nine stay y.
        assertEquals("0:n;1:y;2:y;3:y;4:y;5:y;6:y;7:y;8:y;9:y", prefs.getString("appBarItems", null));
        assertTrue(finishForResult(activity).getBooleanExtra("appBarChanged", false));
    }

    @Test
    public void indentationIsStoredUnderTheEditorsKeys() {
        SettingsActivity activity = start();
        click(activity, "indentation");
        // The indentation dialog's layout holds the spaces checkbox as child 0 and the width
        // picker as child 1; the defaults are unchecked and 4.
        ViewGroup layout = (ViewGroup) ((FrameLayout) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        CheckBox spaces = (CheckBox) layout.getChildAt(0);
        NumberPicker width = (NumberPicker) layout.getChildAt(1);
        assertFalse(spaces.isChecked());
        assertEquals(4, width.getValue());
        spaces.setChecked(true);
        width.setValue(2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("indentSpaces", false));
        assertEquals(2, prefs.getInt("indentWidth", 0));
    }

    @Test
    public void fileAssociationAboutRowsAndBugReportThroughTheFileProvider() {
        SettingsActivity activity = start();
        click(activity, activity.getString(R.string.file_association));
        // getNextStartedActivity pops started intents in order, so each check sees only the
        // activity started by the click just before it.
        assertEquals(LinkActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, activity.getString(R.string.remove_ad));
        assertEquals("market://details?id=com.example.editor.pro",
                shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity, "Send Bug Report");
        // Its "logcat -f" never ends where the host has a logcat.
        ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("logcat")).forEach(ProcessHandle::destroy);
        // The bug report send intent is wrapped in a chooser; its inner intent streams logcat.txt
        // from the cache through a content URI under the app's authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.draravel.edit/cache/logcat.txt", log.toString());
    }

    @Test
    public void choiceIsStoredOnlyWhenAcceptedAndExternalFontComesFromTheDialog() throws Exception {
        // Storage access is granted first so the font dialog can list external storage; the fonts
        // folder holds one .ttf and one .txt file.
        new FileBrowserTest().allowStorage();
        File fonts = new File(Environment.getExternalStorageDirectory(), "fonts");
        fonts.mkdirs();
        final File font = new File(fonts, "Mono.ttf");
        font.createNewFile();
        new File(fonts, "notes.txt").createNewFile();
        // MainActivity is started first so its editor typeface can be compared after the settings
        // result is handed to it.
        MainActivity main = MainScreenTestBase.start(MainScreenTestBase.launcher());
        Typeface typeface = MainScreenTestBase.editor(main).textLayout.paint.getTypeface();
        SettingsActivity activity = start();

        choose(activity, "fontType", 2);
        assertEquals("FONT_SERIF", prefs.getString("fontType", null));
        // Index 4 opens the external font dialog instead of storing a value, so fontType keeps
        // FONT_SERIF until that dialog is accepted.
        choose(activity, "fontType", 4);
        assertEquals("FONT_SERIF", prefs.getString("fontType", null));

        final FontDialog fontDialog = (FontDialog) activity.getSupportFragmentManager().findFragmentByTag("fontDialog");
        // The dialog fills its adapter in the background; rows must exist before the fonts folder
        // can be clicked by its position.
        waitFor(() -> fontDialog.adapter.getCount() > 0);
        fontDialog.listView.performItemClick(null, fontDialog.adapter.getPosition(fonts), 0);
        // After entering fonts the adapter holds two rows, with Mono.ttf at position 1.
        waitFor(() -> fontDialog.adapter.getPosition(font) == 1 && fontDialog.adapter.getCount() == 2);
        AlertDialog dialog = (AlertDialog) fontDialog.getDialog();
        // OK stays disabled until a file is selected, and selecting Mono.ttf enables it.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        fontDialog.listView.performItemClick(null, 1, 1);
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("FONT_EXTERNAL", prefs.getString("fontType", null));
        assertEquals(font.getPath(), prefs.getString("fontPath", null));
        assertFalse(dialog.isShowing());
        // Once the dialog is accepted, the fragment drops its reference to it, and the summary
        // shows the file name.
        assertNull(fragment(activity).externalFontDialog);
        assertEquals("Mono.ttf", fragment(activity).fontTypePreference.getSummary().toString());
        Intent result = finishForResult(activity);
        assertTrue(result.getBooleanExtra("editorStyleChanged", false));
        // Passing the result to MainActivity under request code 2 makes it apply the new editor
        // style, so the typeface object changes.
        main.onActivityResult(2, Activity.RESULT_OK, result);
        assertNotEquals(typeface, MainScreenTestBase.editor(main).textLayout.paint.getTypeface());
    }

    @Test
    public void themeChoiceRestartsTheScreen() {
        SettingsActivity activity = start();
        // Choosing a theme finishes the screen and starts a new SettingsActivity, so the new theme
        // is applied on creation.
        choose(activity, "theme", 1);
        assertEquals("THEME_DARK", prefs.getString("theme", null));
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs an item of the overflow submenu (0 backup, 1 restore) and answers its document request. */
    private static void overflow(SettingsActivity activity, int index, int request, File file) {
        // Builds the options menu by hand; the first item's action provider fills a submenu, and
        // invoking an entry starts a document request.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SubMenu subMenu = menu.addSubMenu("more");
        MenuItemCompat.getActionProvider(menu.getItem(0)).onPrepareSubMenu(subMenu);
        ((MenuItemImpl) subMenu.getItem(index)).invoke();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        // The requested document is answered with a file URI to the given temp file; backup uses
        // request code 14 and restore uses 15.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void backupThenRestoreBringsPreferencesBackWithTheirTypes() throws Exception {
        // One value of each SharedPreferences type is seeded, so restore must rebuild int,
        // boolean, string, long, float and string set alike. 1L << 40 is outside int range, so it
        // only survives as a long.
        prefs.edit().putInt("fontSize", 20).putBoolean("lineWrap", true).putString("theme", "THEME_DARK")
                .putLong("long", 1L << 40).putFloat("float", 1.5f)
                .putStringSet("set", new HashSet<>(Arrays.asList("a", "b"))).commit();
        final File file = File.createTempFile("backup", ".json");
        final SettingsActivity activity = start();
        overflow(activity, 0, 14, file);
        // The backup runs in the background and shows a dialog when done; only then is the file
        // checked to be non-empty.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(file.length() > 0);

        // Between backup and restore, one value changes, one is removed and one is added. Restore
        // must undo all three, so it replaces the whole set instead of merging.
        prefs.edit().putInt("fontSize", 30).remove("long").putString("added", "x").commit();
        overflow(activity, 1, 15, file);
        // A successful restore finishes the activity, sets settingChanged on its result and
        // relaunches the screen with the same extra.
        waitFor(activity::isFinishing);

        assertEquals(20, prefs.getInt("fontSize", 0));
        assertTrue(prefs.getBoolean("lineWrap", false));
        assertEquals("THEME_DARK", prefs.getString("theme", null));
        assertEquals(1L << 40, prefs.getLong("long", 0));
        assertEquals(1.5f, prefs.getFloat("float", 0), 0);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), prefs.getStringSet("set", null));
        assertFalse(prefs.contains("added"));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("settingChanged", false));
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertTrue(relaunch.getBooleanExtra("settingChanged", false));
    }

    @Test
    public void unreadableBackupChangesNothing() throws Exception {
        File file = File.createTempFile("backup", ".json");
        try (FileWriter writer = new FileWriter(file)) {
            // Values are grouped under their type name; "big" under Integer cannot be read as an
            // int. So fontSize keeps 20, an error dialog shows, and the activity stays open.
            writer.write("{\"Integer\": {\"fontSize\": \"big\"}}");
        }
        prefs.edit().putInt("fontSize", 20).commit();
        final SettingsActivity activity = start();
        overflow(activity, 1, 15, file);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(20, prefs.getInt("fontSize", 0));
        assertFalse(activity.isFinishing());
    }
}
