/*
 * Robolectric tests that drive an EditorStack inside the base class's activity. They write real
 * files to the activity's cache folder, open them as tabs and type into the active editor. They
 * then check the tab strip's labels and count, that reopening an open file adds no tab, and a
 * timed auto-save. Each test calls showStack first, because open and type read the stack field it
 * sets.
 */
package com.draravel.edit.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Selection;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import unnamed.EditorFile;
import unnamed.FileSource;

@RunWith(RobolectricTestRunner.class)
public class EditorStackTest extends EditorTestBase {

    private EditorStack stack;

    /**
     * Writes the content as UTF-8 into the cache folder, replacing any earlier file of that name,
     * so each test starts from known bytes.
     */
    private File write(String name, String content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * activateFile may finish later, so the helper records the tab count first and waits until the
     * new file is active and the count has grown; opening a file that is already shown never grows
     * the count, so waitFor would time out.
     */
    private EditorFile open(File file) throws Exception {
        final EditorFile editorFile = new EditorFile(activity, new FileSource(file));
        final int tabs = stack.files.size();
        stack.activateFile(editorFile);
        waitFor(() -> stack.getActiveFile() != null && stack.getActiveFile().equals(editorFile) && stack.files.size() > tabs);
        return editorFile;
    }

    private void showStack() {
        stack = new EditorStack(activity);
        activity.setContentView(stack);
    }

    /**
     * Inserts at the selection end, clamped to 0 when there is no selection (getSelectionEnd then
     * gives -1), through the editable itself so the edit reaches the command stack like typing
     * does.
     */
    private void type(String text) {
        TextEditor editor = stack.getActiveEditor();
        int at = Selection.getSelectionEnd(editor.getText());
        editor.getText().replace(Math.max(0, at), Math.max(0, at), text, 0, text.length());
    }

    @Test
    public void tabsOpenSwitchCloseAndShowTheModifiedMark() throws Exception {
        showStack();
        File first = write("first.txt", "first file");
        File second = write("second.java", "class Second {}");
        open(first);
        open(second);
        assertEquals(2, stack.tabStrip.getTabCount());
        assertEquals(View.VISIBLE, stack.tabStrip.getVisibility());

        stack.getActiveEditor().setCursor(6, true);
        type("X");
        // Typing at offset 6 puts an asterisk before the label of tab 1; undoing that only edit
        // returns to the saved point and removes it.
        assertEquals("*second.java", stack.tabStrip.getTabView(1).getText().toString());
        stack.getActiveEditor().getCommandStack().undo();
        assertEquals("second.java", stack.tabStrip.getTabView(1).getText().toString());

        stack.closeActiveTab();
        assertEquals(1, stack.tabStrip.getTabCount());
        // A fresh EditorFile for a path that is already open must reuse that tab, so files stays
        // at one entry.
        stack.activateFile(new EditorFile(activity, new FileSource(first)));
        assertEquals(1, stack.files.size());

        open(second);
        // Selecting tab 0 must show the first file's text in the active editor.
        stack.onTabSelected(0);
        assertEquals("first file", stack.getActiveEditor().getText().toString());
    }

    @Test
    public void autoSaveWritesAModifiedFileAfterTheInterval() throws Exception {
        setPreference("autoSave", true);
        setPreference("autoSaveInterval", "2");
        showStack();
        File file = write("auto.txt", "one");
        open(file);
        stack.getActiveEditor().setCursor(3, true);
        type(" two");
        // Saved while the user is in another tab, which stays the document the screen is told of.
        final EditorFile[] shown = new EditorFile[1];
        stack.setFileChangedListener(changed -> shown[0] = changed);
        EditorFile other = open(write("other.txt", ""));
        // The interval preference "2" is passed 3 seconds into the main looper's clock; waitFor
        // then lets the background save of tab 0 finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> !stack.getEditorAt(0).getCommandStack().isModified());
        assertEquals("one two", read(file));
        // The listener receives the active tab, other, not the file that was written.
        assertEquals(other, shown[0]);
    }
}
