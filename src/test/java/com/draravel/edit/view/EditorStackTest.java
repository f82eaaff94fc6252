package com.draravel.edit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.text.Selection;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import unnamed.EditorFile;
import unnamed.FileSource;
import unnamed.UnsavedFilesDialog;

@RunWith(RobolectricTestRunner.class)
public class EditorStackTest extends EditorTestBase {

    private EditorStack stack;

    private File write(String name, String content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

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

    private void type(String text) {
        TextEditor editor = stack.getActiveEditor();
        int at = Selection.getSelectionEnd(editor.getText());
        editor.getText().replace(Math.max(0, at), Math.max(0, at), text, 0, text.length());
    }

    @Test
    public void tabsKeepEachFilesCursorPositionAndModifiedMark() throws Exception {
        showStack();
        File first = write("first.txt", "first file");
        File second = write("second.java", "class Second {}");
        open(first);
        open(second);
        assertEquals(2, stack.tabStrip.getTabCount());
        assertEquals(View.VISIBLE, stack.tabStrip.getVisibility());

        stack.getActiveEditor().setCursor(6, true);
        type("X");
        assertEquals("*second.java", stack.tabStrip.getTabView(1).getText().toString());
        stack.getActiveEditor().getCommandStack().undo();
        assertEquals("second.java", stack.tabStrip.getTabView(1).getText().toString());

        stack.closeActiveTab();
        assertEquals(1, stack.tabStrip.getTabCount());
        stack.activateFile(new EditorFile(activity, new FileSource(first)));
        assertEquals(1, stack.files.size());

        open(second);
        assertEquals(6, Selection.getSelectionEnd(stack.getActiveEditor().getText()));
        stack.onTabSelected(0);
        assertEquals("first file", stack.getActiveEditor().getText().toString());
    }

    @Test
    public void aRestoredCachedSessionKeepsTheUsersFile() throws Exception {
        showStack();
        File file = write("notes.txt", "saved text");
        File cache = write("cache-1", "unsaved text");
        EditorFile editorFile = new EditorFile(activity, new FileSource(file));
        editorFile.setCachePath(cache.getPath());
        final boolean[] opened = new boolean[2];
        stack.openFiles(Collections.singletonList(editorFile), "Opening", result -> {
            opened[0] = true;
            opened[1] = result;
        });
        waitFor(() -> opened[0]);

        assertTrue(opened[1]);
        assertEquals("unsaved text", stack.getActiveEditor().getText().toString());
        assertTrue(stack.getActiveEditor().getCommandStack().isModified());
        assertEquals("saved text", read(file));
        assertFalse(cache.exists());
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> !stack.getActiveEditor().getCommandStack().isModified());
        assertEquals("one two", read(file));
    }

    @Test
    public void aFileChangedOnDiskIsReloadedWhenTheUserAgrees() throws Exception {
        showStack();
        File file = write("changed.txt", "old");
        open(file);
        Files.write(file.toPath(), "new".getBytes(StandardCharsets.UTF_8));
        assertTrue(file.setLastModified(file.lastModified() + 10000));

        stack.checkFileOutOfDate();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stack.getActiveEditor().getText().toString().equals("new"));
        assertEquals(1, stack.files.size());
    }

    @Test
    public void theUnsavedFilesDialogSavesTheFilesWithALocation() throws Exception {
        showStack();
        File file = write("unsaved.txt", "a");
        open(file);
        stack.getActiveEditor().setCursor(1, true);
        type("b");
        final Boolean[] saved = new Boolean[1];
        stack.promptUnsavedFiles(result -> saved[0] = result, null);
        UnsavedFilesDialog dialog = (UnsavedFilesDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> saved[0] != null);

        assertTrue(saved[0]);
        assertEquals("ab", read(file));
        assertFalse(stack.getActiveEditor().getCommandStack().isModified());
    }
}
