/*
 * Robolectric tests of TextEditor, driven through its touchView as a user would: key presses, an
 * input connection's commitText, edit actions, keyboard shortcuts, long presses and the
 * find/replace action mode's menu. They check the resulting text and selection and the command
 * stack's undo, redo and saved point. They also check the toasts after replace-all and failed
 * finds, indent settings read from preferences, and wrapped line counts at two widths. The last
 * test checks the input type and the menu offered in read-only mode.
 */
package com.draravel.edit.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.AppConfig;
import unnamed.IndentSettings;

@RunWith(RobolectricTestRunner.class)
public class TextEditorTest extends EditorTestBase {

    // TouchView's EDIT_INDENT and EDIT_DEDENT
    private static final int INDENT = 7, DEDENT = 8;

    @Test
    public void typingKeysAndUndoRedoRestoreTheTextAndFollowTheSavedPoint() {
        showEditor("    foo", "a.txt");
        IndentSettings stack = editor.getCommandStack();
        // The cursor at 7 is the end of "    foo"; Enter with auto indent repeats the four leading
        // spaces, then B and commitText "ar" give "    bar".
        editor.setCursor(7, true);
        press(KeyEvent.KEYCODE_ENTER, 0);
        press(KeyEvent.KEYCODE_B, 0);
        editor.touchView.onCreateInputConnection(new EditorInfo()).commitText("ar", 1);
        assertEquals("    foo\n    bar", text());
        // The cursor moves from 15 to 14, and DEL deletes the "a" before it, leaving the cursor at
        // 13, between "b" and "r".
        press(KeyEvent.KEYCODE_DPAD_LEFT, 0);
        press(KeyEvent.KEYCODE_DEL, 0);
        assertEquals("    foo\n    br", text());
        assertTrue(stack.isModified());

        // isModified follows the position in the undo history against the point markSaved records,
        // not a comparison of text.
        stack.markSaved();
        assertFalse(stack.isModified());
        press(KeyEvent.KEYCODE_MOVE_END, 0);
        press(KeyEvent.KEYCODE_X, 0);
        assertEquals("    foo\n    brx", text());
        assertTrue(stack.isModified());
        stack.undo();
        assertEquals("    foo\n    br", text());
        assertFalse(stack.isModified());
        // Undoing everything goes below the saved point, so the text counts as modified again.
        // Four redos replay the edits made before the save, and the cursor is back at 13, where
        // DEL left it.
        while (stack.canUndo()) {
            stack.undo();
        }
        assertEquals("    foo", text());
        assertTrue(stack.isModified());
        for (int i = 0; i < 4; i++) {
            stack.redo();
        }
        assertEquals("    foo\n    br", text());
        assertFalse(stack.isModified());
        assertArrayEquals(new int[]{13, 13}, selection());

        // A new edit after undoing below the saved point leaves the saved text out of reach.
        stack.undo();
        press(KeyEvent.KEYCODE_Y, 0);
        stack.undo();
        assertTrue(stack.isModified());

        // The last undo removed Y, leaving "    foo\n    bar"; with autoIndent off, Enter at 7
        // inserts a bare newline with no leading spaces.
        setPreference("autoIndent", false);
        editor.setCursor(7, true);
        press(KeyEvent.KEYCODE_ENTER, 0);
        assertEquals("    foo\n\n    bar", text());
    }

    @Test
    public void replaceAllIsOneUndoStepAndCountsItsReplacements() throws Exception {
        showEditor("cat Cat\ncAt dog", "a.txt");
        // With both flags false the search is literal and ignores case, so "cat", "Cat" and "cAt"
        // match: three replacements.
        editor.replaceAll("cat", "a-b", false, false);
        // The replacement finishes asynchronously, hence waitFor; the selection then ends at 11,
        // after the last "a-b" (8 + 3).
        waitFor(() -> text().equals("a-b a-b\na-b dog"));
        assertEquals("3 occurrences of \"cat\" replaced with \"a-b\".", ShadowToast.getTextOfLatestToast());
        assertEquals(11, selection()[1]);
        editor.getCommandStack().undo();
        assertEquals("cat Cat\ncAt dog", text());
        editor.getCommandStack().redo();
        assertEquals("a-b a-b\na-b dog", text());

        // As a regex, each "a-b" becomes "ba" by swapping the groups; all three replacements are
        // undone by one undo.
        editor.replaceAll("(\\w)-(\\w)", "$2$1", true, true);
        waitFor(() -> text().equals("ba ba\nba dog"));
        editor.getCommandStack().undo();
        assertEquals("a-b a-b\na-b dog", text());
    }

    @Test
    public void findsWithCaseAndRegexAndStaysInFindModeWhileStepping() {
        showEditor("Foo foo fOO\nbar", "a.txt");
        // In the first call "foo" matches only the lowercase word at 4..7. In the second, case is
        // ignored and the search continues past that match to "fOO" at 8..11.
        editor.startFindReplace("foo", null, true, false, true);
        assertArrayEquals(new int[]{4, 7}, selection());
        editor.startFindReplace("foo", null, false, false, true);
        assertArrayEquals(new int[]{8, 11}, selection());
        Menu menu = editor.actionMode.getMenu();
        // Item 2 steps forward and wraps past the last match to "Foo" at 0..3; item 1 steps back,
        // wrapping from the first match to 8..11.
        menu.performIdentifierAction(2, 0);
        assertArrayEquals(new int[]{0, 3}, selection());
        menu.performIdentifierAction(1, 0);
        assertArrayEquals(new int[]{8, 11}, selection());
        assertNotNull("stepping keeps the find mode", editor.actionMode);

        editor.setCursor(0, true);
        editor.startFindReplace("(f)o+", "$1X", false, true, true);
        // From cursor 0 the current match is "Foo"; item 3 replaces it, with $1 keeping the
        // captured "F".
        editor.actionMode.getMenu().performIdentifierAction(3, 0);
        assertEquals("FX foo fOO\nbar", text());
        editor.getCommandStack().undo();
        assertEquals("Foo foo fOO\nbar", text());

        editor.setCursor(0, true);
        // ^ matches after the newline, so "^b\w" finds "ba" at 12..14: the first line is 11
        // characters plus its newline.
        editor.startFindReplace("^b\\w", null, true, true, false);
        assertArrayEquals(new int[]{12, 14}, selection());
        editor.startFindReplace("FOO", null, true, false, false);
        // With case respected, "FOO" has no match, and the editor reports it in a toast.
        assertEquals("\"FOO\" not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void indentAndDedentShiftTheSelectedLinesInOneStep() {
        showEditor("a\nb\nc", "a.txt");
        // The range 0..4 ends at the start of "c", so only lines a and b get a tab.
        editor.touchView.setSelectionRange(0, 4);
        editor.touchView.performEditAction(INDENT);
        assertEquals("\ta\n\tb\nc", text());
        assertArrayEquals(new int[]{0, 5}, selection());
        editor.getCommandStack().undo();
        assertEquals("a\nb\nc", text());

        // With spaces and width 2 each indent adds two spaces: two indents give four, and one
        // dedent takes two away.
        setPreference("indentSpaces", true);
        setPreference("indentWidth", 2);
        editor.selectAll();
        editor.touchView.performEditAction(INDENT);
        editor.touchView.performEditAction(INDENT);
        assertEquals("    a\n    b\n    c", text());
        editor.touchView.performEditAction(DEDENT);
        assertEquals("  a\n  b\n  c", text());
        editor.setCursor(text().length(), true);
        // Tab with no selection inserts one indent unit, two spaces, at the cursor instead of
        // shifting the line.
        press(KeyEvent.KEYCODE_TAB, 0);
        assertEquals("  a\n  b\n  c  ", text());
    }

    @Test
    public void copyPasteAndTheLongPressPopupAndWordSelection() {
        showEditor("one two\n", "a.txt");
        editor.touchView.setSelectionRange(4, 7);
        // Ctrl+C copies "two" (4..7), and Ctrl+V at 8, after the newline, pastes it.
        int ctrl = KeyEvent.META_CTRL_ON;
        editor.touchView.onKeyShortcut(KeyEvent.KEYCODE_C, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, ctrl));
        editor.setCursor(8, true);
        editor.touchView.onKeyShortcut(KeyEvent.KEYCODE_V, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, 0, ctrl));
        assertEquals("one two\ntwo", text());

        layOut(editor, 320, 400);
        AppConfig layout = editor.textLayout;
        float y = layout.getBaselineY(editor.touchView, 0) + 1;
        longPress(layout.getPointAt(editor.touchView, 1).x + 0.5f, y);
        assertArrayEquals(new int[]{0, 3}, selection());
        longPress(200, y);
        assertTrue(editor.touchView.popupMenu.isShowing());
        assertEquals(7, selection()[1]);
    }

    @Test
    public void wordWrapKeepsTheSelectionAndFollowsTheWidth() {
        StringBuilder words = new StringBuilder();
        // 100 copies of "word " make a 500-character first line, long enough to wrap at both
        // widths.
        for (int i = 0; i < 100; i++) {
            words.append("word ");
        }
        showEditor(words + "\nend", "a.txt");
        editor.touchView.setSelectionRange(6, 9);
        editor.setWordWrap(true, true);
        idle();
        layOut(editor, 300, 400);
        int wide = editor.textLayout.getLineCount();
        layOut(editor, 150, 400);
        int narrow = editor.textLayout.getLineCount();
        // A narrower width must give more wrapped lines, and rewrapping keeps the selection at
        // 6..9; with wrap off only the two logical lines remain.
        assertTrue(wide > 2 && narrow > wide);
        assertArrayEquals(new int[]{6, 9}, selection());
        editor.setWordWrap(false, true);
        assertEquals(2, editor.textLayout.getLineCount());
    }

    @Test
    public void inputTypeAndReadOnly() {
        showEditor("a\nbb\nccc", "a.txt");
        editor.setImeBehavior("AGGRESSIVE");
        editor.setAutoCap(true);
        EditorInfo info = new EditorInfo();
        editor.touchView.onCreateInputConnection(info);
        // The mask checks only the visible-password and cap-sentences bits, ignoring the other
        // bits of inputType.
        int wanted = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        assertEquals(wanted, info.inputType & wanted);
        editor.setEditable(false);
        // In read-only mode no input connection is created, and key presses leave the text
        // unchanged.
        assertNull(editor.touchView.onCreateInputConnection(new EditorInfo()));
        press(KeyEvent.KEYCODE_A, 0);
        assertEquals("a\nbb\nccc", text());
        // A read-only selection offers no action that changes the text.
        editor.touchView.setSelectionRange(0, 4);
        editor.touchView.showActionMode();
        Menu menu = ((ActionMode) editor.touchView.actionMode).getMenu();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                shown.append(menu.getItem(i).getTitle()).append(';');
            }
        }
        // The titles of the visible items, each followed by ";".
        assertEquals("Select all;Copy;Share;Input method;", shown.toString());
    }

    /** Lays the view out at the size twice, as the word wrap's second pass asks. */
    private void layOut(View view, int width, int height) {
        // The second pass idles first so that work posted during the first layout runs before
        // measuring again.
        for (int i = 0; i < 2; i++) {
            if (i > 0) {
                idle();
            }
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
    }

    /**
     * After the down event, the looper's clock moves a second so the long-press timeout fires; the
     * up event is stamped 1000 ms later, and idle runs what it posts.
     */
    private void longPress(float x, float y) {
        long now = SystemClock.uptimeMillis();
        editor.touchView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        editor.touchView.onTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
