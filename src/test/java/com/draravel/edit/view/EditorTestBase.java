/*
 * Shared setup for the editor view tests: a fresh AppCompatActivity is built before each test, and
 * showEditor places a TextEditor holding parsed text in it. The helpers read the text and
 * selection, send key presses, write default shared preferences and pump the Robolectric main
 * looper. Subclasses may use only activity, as the stack tests do; editor then stays null, and
 * text, selection and press cannot be used.
 */
package com.draravel.edit.view;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Selection;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import unnamed.EditableText;
import unnamed.TextLanguage;

/**
 * An editor in an activity, and the ways a user reaches it.
 */
public abstract class EditorTestBase {

    protected AppCompatActivity activity;
    protected TextEditor editor;

    @Before
    public void startActivity() {
        // setup runs the activity through create, start and resume, so views set as its content
        // are attached.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    protected void showEditor(String content, String name) {
        editor = new TextEditor(activity);
        activity.setContentView(editor);
        // The language is chosen from the file name; its spans are computed over the same content
        // and handed in with it.
        TextLanguage language = new TextLanguage(activity, name, null);
        EditableText text = new EditableText(content, language.parseSpans(content));
        text.setLanguageMode(language);
        editor.setText(text);
        // Key events go to touchView, so it takes focus; idle then runs the work this setup
        // posted.
        editor.touchView.requestFocus();
        idle();
    }

    protected String text() {
        return editor.getText().toString();
    }

    protected int[] selection() {
        return new int[]{Selection.getSelectionStart(editor.getText()), Selection.getSelectionEnd(editor.getText())};
    }

    /**
     * One press is a down and an up with zero times and no repeat; meta carries modifier flags
     * such as META_CTRL_ON.
     */
    protected void press(int keyCode, int meta) {
        editor.touchView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        editor.touchView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
    }

    /**
     * The put is chosen by the value's class; anything that is neither Boolean nor Integer is cast
     * to String and throws ClassCastException if it is not one. commit writes synchronously, so
     * the next read sees the value.
     */
    protected void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        if (value instanceof Boolean) {
            preferences.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            preferences.putInt(key, (Integer) value);
        } else {
            preferences.putString(key, (String) value);
        }
        preferences.commit();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work made the condition true. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of idle, check and a 10 ms sleep (about five seconds plus idle time)
        // before failing; the sleep gives background threads time to finish.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
