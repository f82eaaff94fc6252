/*
 * Manages a stack of text editor tabs: a tab strip, an optional divider and a frame holding one
 * TextEditor per open file, of which only the active one is visible. Three parallel sequences
 * share the same index: the files list, the editor views in editorContainer and the tabs in
 * tabStrip. Each add, replace or remove touches all three at one index so they stay aligned, and
 * activeIndex points into them, or is -1 before the first tab. Located files are read and parsed
 * for syntax spans on background tasks, then handed to addFileTab when loading completes. Each
 * editor's FileCommandListener reacts to command stack changes by updating the tab title,
 * scheduling or cancelling an AutoSaveTask kept in autoSaveTasks, and notifying the file and app
 * bar listeners.
 */
package com.draravel.edit.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppBarListener;
import unnamed.AppHelper;
import unnamed.Analytics;
import unnamed.R;
import unnamed.BackgroundTask;
import unnamed.CommandStackListener;
import unnamed.ConfigurableDialog;
import unnamed.CursorDao;
import unnamed.DatabaseHelper;
import unnamed.EditableText;
import unnamed.EditorFile;
import unnamed.ErrorLogger;
import unnamed.FileChangedListener;
import unnamed.FileSource;
import unnamed.LanguageMode;
import unnamed.ResultCallback;
import unnamed.StorageLock;
import unnamed.TextLanguage;
import unnamed.ThemeUtils;
import unnamed.UnsavedFilesDialog;

/**
 * Acts as the tab strip's click listener, so choosing a tab switches the visible editor through
 * onTabSelected.
 */
public class EditorStack extends LinearLayout implements TabStrip.OnTabClickListener {
    /**
     * Open files in tab order; entry i matches editor child i and tab i. Untitled files without a
     * location are included.
     */
    public final List<EditorFile> files = new ArrayList<EditorFile>();
    /**
     * Pending auto-save runnables posted on this view, keyed by file; an entry is cancelled with
     * removeCallbacks before it is dropped, so a stale save cannot fire for a replaced or closed
     * file.
     */
    public final Map<EditorFile, AutoSaveTask> autoSaveTasks = new HashMap<>();
    public TabScrollView tabStrip;
    public View divider;
    public FrameLayout editorContainer;
    /**
     * Index of the visible tab and of the tab strip selection, or -1 until the first tab is added.
     */
    public int activeIndex = -1;

    public FileChangedListener fileChangedListener;
    public AppBarListener appBarListener;

    /**
     * Dialog that onConfigurationChanged passes new configurations to while it is showing.
     */
    public ConfigurableDialog activeDialog;
    /**
     * Screen density from display metrics, used to turn the tab strip's 40 dp height into pixels.
     */
    public final float density;

    // preferences

    public boolean autoSave = false;
    /**
     * Auto-save delay in milliseconds; loadPreferences derives it from an interval preference
     * given in seconds.
     */
    public long autoSaveDelay = 60000;

    public boolean editable = true;
    public boolean autoCap = false;
    /**
     * Current editor settings; each new editor receives them in addFileTab, and the setters below
     * push later changes to existing editors.
     */
    public String imeBehavior = "OFF";

    public EditorStack(Context context) {
        this(context, null);
    }

    public EditorStack(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read before initViews because the tab strip height is computed from it, e.g. density 2.0
        // gives round(2.0 × 40) = 80 px.
        density = context.getResources().getDisplayMetrics().density;

        initViews(context);
        loadPreferences(context);
    }

    /**
     * Builds the three children in order: tab strip, 1 dp divider and editor container. On a
     * narrow screen the tab strip starts hidden and appears only once a second tab opens; on a
     * wide screen it is shown from the start and the divider stays hidden.
     */
    public final void initViews(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        // The layout draws nothing of its own, only its children, so its own drawing pass is
        // skipped.
        this.setWillNotDraw(true);

        boolean isWide = AppHelper.isWideScreen(getResources().getConfiguration());

        // initialize the tab strip
        tabStrip = new TabScrollView(context);
        tabStrip.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(density * 40.0f)));
        tabStrip.setTextColor(ThemeUtils.getColor(getContext(), R.attr.textColor));
        tabStrip.setTextSize(getResources().getDimension(R.dimen.fontSize16));
        tabStrip.setDividerColor(ThemeUtils.getColor(getContext(), R.attr.dividerColor));
        tabStrip.setIndicatorColor(ThemeUtils.getColor(getContext(), R.attr.colorAccent));
        tabStrip.setOnTabClickListener(this);
        if (!isWide)
            tabStrip.setVisibility(View.GONE);

        this.addView(tabStrip);

        // divider
        divider = new View(getContext());
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ThemeUtils.dpToPx(getResources(), 1)));
        divider.setBackgroundColor(ThemeUtils.getColor(getContext(), R.attr.dividerColor));
        // The divider is visible only on a narrow screen, where the tab strip starts hidden, and
        // only when the theme asks for it.
        divider.setVisibility(isWide || !ThemeUtils.shouldShowDivider(getContext()) ? View.GONE : View.VISIBLE);
        this.addView(divider);

        // editor container
        editorContainer = new FrameLayout(context);
        editorContainer.setWillNotDraw(true);
        // Height 0 with weight 1 lets the editor area take all the height left after the tab strip
        // and divider.
        editorContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        this.addView(editorContainer);
    }

    /**
     * Reads the auto-save switch and interval; the interval preference is a string of seconds, so
     * "30" yields 30000 ms.
     */
    public final void loadPreferences(Context context) {
        autoSave = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoSave", false);
        try {
            autoSaveDelay = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("autoSaveInterval", "60")) * 1000;
        } catch (Throwable e) {
            autoSaveDelay = 60000;
        }
    }

    /**
     * Re-reads the preferences and applies them to pending saves. With auto-save on, each file
     * already in autoSaveTasks has its old runnable cancelled and a new one posted with the
     * current delay, so a changed interval counts from now; files without an entry get one later
     * from FileCommandListener. With auto-save off, every pending runnable is cancelled and the
     * map is emptied.
     */
    public void refreshAutoSave() {
        loadPreferences(getContext());

        if (autoSave) {
            for (Map.Entry<EditorFile, AutoSaveTask> entry : autoSaveTasks.entrySet()) {
                EditorFile file = entry.getKey();
                AutoSaveTask task = entry.getValue();
                if (task != null) {
                    removeCallbacks(task);
                }
                task = new AutoSaveTask(file);
                postDelayed(task, autoSaveDelay);
                // Putting a value for an existing key while iterating entrySet is allowed, because
                // replacing a value doesn't change the map's structure.
                autoSaveTasks.put(file, task);
            }
        } else {
            for (AutoSaveTask task : autoSaveTasks.values()) {
                if (task != null) {
                    removeCallbacks(task);
                }
            }
            autoSaveTasks.clear();
        }
    }

    /**
     * Re-applies preferences to every editor, hidden ones included; the cast relies on
     * editorContainer holding only TextEditor children.
     */
    public void refreshEditors() {
        int count = editorContainer.getChildCount();

        for (int i = 0; i < count; i++) {
            TextEditor editor = (TextEditor) editorContainer.getChildAt(i);
            editor.applyPreferences(true);
        }
    }

    /**
     * Reads the line wrap preference once and applies it to every open editor, hidden ones
     * included.
     */
    public void applyLineWrap() {
        boolean lineWrap = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("lineWrap", false);

        // auto line wrap options
        int count = editorContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            TextEditor editor = (TextEditor) editorContainer.getChildAt(i);
            editor.setWordWrap(lineWrap, true);
        }
    }

    /**
     * Looks up the stored caret for the file and moves the editor there. A stored value of 0 or
     * less is ignored, so a caret at the very start is never set explicitly. Database errors are
     * logged, and the helper is closed in every case.
     */
    public final void restoreCursorPosition(EditorFile file, TextEditor editor) {
        if (file == null || editor == null)
            return;

        DatabaseHelper helper = null;
        try {
            helper = new DatabaseHelper(getContext());
            CursorDao cursorDao = new CursorDao(helper);
            int cursor = cursorDao.getCursorPosition(file);
            if (cursor > 0) {
                editor.requestFocus();
                editor.setCursor(cursor, !editor.isWordWrap());
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e);
        } finally {
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * Stores the caret, taken as the selection end, of the active tab. Untitled files and a
     * missing tab are skipped; the early return still runs the finally block, so the helper opened
     * before the check is closed.
     */
    public final void saveActiveCursor() {
        DatabaseHelper helper = null;
        try {
            helper = new DatabaseHelper(getContext());
            CursorDao cursorDao = new CursorDao(helper);
            EditorFile file = getActiveFile();
            if (file == null || !file.hasLocation()) {
                return;
            }
            TextEditor editor = getActiveEditor();
            if (editor != null) {
                cursorDao.saveCursorPosition(file, Selection.getSelectionEnd(editor.getText()));
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e);
        } finally {
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * Located files are read on a background task and added when it finishes; untitled files get
     * an empty buffer at once on the calling thread. newTab is passed through to addFileTab, which
     * decides whether the active tab is replaced.
     */
    public void openFile(final EditorFile newFile, final boolean newTab) {
        if (newFile.hasLocation()) {
            AppHelper.execute(new BackgroundTask<Void, LoadResult>(getContext(), true) {
                @Override
                public LoadResult doInBackground(Void... params) {
                    return loadFile(params);
                }

                @Override
                public void onTaskFinished(LoadResult loadResult) {
                    onLoaded(loadResult);
                }

                // Returns a LoadResult with file and text on success, or one holding only the
                // error if anything throws. It returns null when readText gives no content, and
                // onLoaded then does nothing.
                public LoadResult loadFile(Void... params) {
                    try {
                        if (ErrorLogger.DEBUG) {
                            ErrorLogger.startTrace();
                        }

                        String name = newFile.getName();

                        // check encoding
                        String encoding = PreferenceManager.getDefaultSharedPreferences(EditorStack.this.getContext()).getString("defaultEncoding", "autoDetect");

                        String content = null;
                        // In autoDetect mode readText is called with true and the file's charset
                        // is left alone; otherwise the configured charset is set on the file first
                        // and readText gets false.
                        if ("autoDetect".equals(encoding)) {
                            content = StorageLock.readText(EditorStack.this.getContext(), newFile, this, true);
                        } else {
                            newFile.setCharset(encoding);
                            content = StorageLock.readText(EditorStack.this.getContext(), newFile, this, false);
                        }

                        if (ErrorLogger.DEBUG) {
                            ErrorLogger.endTrace("Load file to string");
                        }

                        if (content != null) {
                            if (newFile.hasLocation()) {
                                // Logs the loaded content's length in characters, formatted as a
                                // size.
                                Analytics.logEvent("file_size", AppHelper.formatSize(content.length()));
                            }

                            // check syntax highlight
                            LanguageMode languageMode = new TextLanguage(EditorStack.this.getContext(), name, null);
                            // Spans are parsed here, off the main thread, so the editor receives
                            // text that already carries its spans.
                            List spans = languageMode.parseSpans(content);
                            if (ErrorLogger.DEBUG) {
                                ErrorLogger.endTrace("Parse spans from string");
                            }

                            EditableText text = new EditableText(content, spans);
                            text.setLanguageMode(languageMode);
                            return new LoadResult(newFile, text);
                        }
                    } catch (Throwable e) {
                        return new LoadResult(e);
                    }

                    return null;
                }

                // Adds the tab on success; otherwise shows the loading error. An OutOfMemoryError
                // also requests a garbage collection after the failed read.
                public void onLoaded(LoadResult loadResult) {
                    if (loadResult != null) {
                        EditableText text = loadResult.text;
                        EditorFile file = loadResult.file;
                        if (text != null && file != null) {
                            addFileTab(file, text, newTab);
                        } else {
                            Throwable e = loadResult.error;
                            AppHelper.showError(EditorStack.this.getContext(), R.string.error_loading, e, true);
                            if (e instanceof OutOfMemoryError) {
                                System.gc();
                            }
                        }
                    }
                }
            }, new Void[0]);
        } else {
            // check encoding
            String encoding = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("defaultEncoding", "autoDetect");
            // The charset is set now only when a specific encoding is configured; in autoDetect
            // mode the untitled file keeps the charset it was created with.
            if (!"autoDetect".equals(encoding)) {
                newFile.setCharset(encoding);
            }

            EditableText text = new EditableText();
            TextLanguage languageMode = new TextLanguage(getContext(), newFile.getName(), null);
            text.setLanguageMode(languageMode);
            addFileTab(newFile, text, newTab);
        }
    }

    /**
     * Shows the given file and text either in the active tab or in a new tab, then restores the
     * file's stored caret.
     */
    public final void addFileTab(EditorFile file, EditableText text, boolean newTab) {
        // Because && binds tighter than ||, this reads !newTab || (canClose(activeIndex) &&
        // file.hasLocation()). Without newTab, the active tab's content is always replaced. With
        // newTab, it is replaced only when the active tab is an unmodified untitled buffer and the
        // incoming file is on disk. Otherwise a new tab is created.
        if (activeIndex >= 0 && (!newTab || canClose(activeIndex) && file.hasLocation())) {
            replaceEditorContent(activeIndex, file, text);
        } else {
            TextEditor editor = new TextEditor(getContext());
            // The new editor is appended, so indexOfChild then gives the new last index, e.g. 3
            // when three tabs were open; files.add and tabStrip.addTab below append too, keeping
            // all three sequences at that index.
            editorContainer.addView(editor);
            if (activeIndex >= 0) {
                editorContainer.getChildAt(activeIndex).setVisibility(GONE);
            }
            activeIndex = editorContainer.indexOfChild(editor);
            editor.setVisibility(VISIBLE);

            tabStrip.addTab(file.getName());
            tabStrip.setSelection(activeIndex);

            // Reaching two tabs reveals a hidden tab strip and hides the divider shown in its
            // place.
            if (tabStrip.getTabCount() > 1 && tabStrip.getVisibility() != View.VISIBLE) {
                tabStrip.setVisibility(VISIBLE);
                divider.setVisibility(GONE);
            }

            editor.setText(text);
            // The listener is bound to the file, not to an index, and finds its tab by the file on
            // each change.
            editor.setCommandStackListener(new FileCommandListener(file));
            editor.setEditable(editable);
            editor.setImeBehavior(imeBehavior);
            editor.setAutoCap(autoCap);

            files.add(file);

            // Listeners are told about the new file because it is now the visible one.
            updateFileListeners(file);
        }

        // Runs for both branches, so a replaced tab also moves to the file's saved caret.
        restoreCursorPosition(file, getActiveEditor());
    }

    // only try to focus existed editor, if cannot find, open the file
    public void activateFile(EditorFile newFile) {
        // Matches by equals, so a file equal to one already open is only brought to front and not
        // read again.
        for (int i = 0; i < files.size(); i++) {
            EditorFile file = files.get(i);
            if (newFile.equals(file)) {
                setActiveEditor(i);
                return;
            }
        }

        openFile(newFile, true);
    }

    /**
     * Loads several files in one cancellable background task, then adds each as a tab in input
     * order. A file that fails to read is logged and skipped. The callback gets true if at least
     * one file opened, and false when none did or the task was cancelled.
     */
    public void openFiles(final List<EditorFile> newFiles, String message, final ResultCallback callback) {
        AppHelper.execute(new BackgroundTask<Void, List<LoadResult>>(getContext(), message, BackgroundTask.Mode.DELAY_CANCELLABLE) {
            @Override
            public List<LoadResult> doInBackground(Void... params) {
                return loadFiles(params);
            }

            @Override
            public void onTaskFinished(List<LoadResult> resultList) {
                onOpened(resultList);
            }

            @Override
            public void onCancelled() {
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            public List<LoadResult> loadFiles(Void... params) {
                if (ErrorLogger.DEBUG) {
                    ErrorLogger.startTrace();
                }

                long start = System.currentTimeMillis();

                List<LoadResult> results = new ArrayList<>();
                for (EditorFile newFile : newFiles) {
                    String name = newFile.getName();
                    try {
                        // check encoding
                        String encoding = PreferenceManager.getDefaultSharedPreferences(EditorStack.this.getContext()).getString("defaultEncoding", "autoDetect");

                        String content = null;
                        // Set only when the content came from the cached copy; such tabs are
                        // marked modified after they are added.
                        boolean reloaded = false;

                        // A non-null cache path marks a separate copy of the content. That copy
                        // is read instead of the file, its encoding and timestamp are carried over
                        // to newFile, and the copy is then deleted.
                        if (newFile.getCachePath() != null) {
                            File file = new File(newFile.getCachePath());
                            EditorFile cacheFile = new EditorFile(EditorStack.this.getContext(), new FileSource(file));

                            try {
                                if ("autoDetect".equals(encoding)) {
                                    content = StorageLock.readText(EditorStack.this.getContext(), cacheFile, this, true);
                                } else {
                                    cacheFile.setCharset(encoding);
                                    content = StorageLock.readText(EditorStack.this.getContext(), cacheFile, this, false);
                                }

                                // The copy's charset, timestamp, line separator and byte order
                                // mark replace newFile's, so newFile describes the text actually
                                // loaded.
                                newFile.setCharset(cacheFile.getCharset());
                                newFile.setLastModified(cacheFile.getLastModified());
                                newFile.setLineSeparator(cacheFile.getLineSeparator());
                                newFile.setByteOrderMark(cacheFile.hasByteOrderMark());

                                // delete it
                                file.delete();

                                reloaded = true;
                            } catch (Throwable e) {
                                // If reading the copy fails, content stays null and the file
                                // itself is read below; the copy is then not deleted.
                                content = null;
                            }

                            // The cache path is cleared whether or not the copy was read, so it is
                            // used at most once.
                            newFile.setCachePath(null);
                        }

                        if (content == null) {
                            if ("autoDetect".equals(encoding)) {
                                content = StorageLock.readText(EditorStack.this.getContext(), newFile, this, true);
                            } else {
                                newFile.setCharset(encoding);
                                content = StorageLock.readText(EditorStack.this.getContext(), newFile, this, false);
                            }
                        }

                        if (content != null) {
                            // check syntax highlight
                            LanguageMode languageMode = new TextLanguage(EditorStack.this.getContext(), name, null);
                            List spans = languageMode.parseSpans(content);

                            EditableText text = new EditableText(content, spans);
                            text.setLanguageMode(languageMode);
                            LoadResult result = new LoadResult(newFile, text);
                            result.reloaded = reloaded;
                            results.add(result);
                        }
                    } catch (Throwable e) {
                        // A failure here drops only this file; the loop goes on with the rest.
                        ErrorLogger.logError("Error when opening file: " + name, e);
                    }
                }

                if (ErrorLogger.DEBUG) {
                    ErrorLogger.endTrace("Open multiple files");
                }

                // A batch that finishes in under 300 ms is padded, e.g. 120 ms of work sleeps
                // another 180 ms; longer batches return at once.
                waitForMinimumDuration(start, System.currentTimeMillis());

                return results;
            }

            public void onOpened(List<LoadResult> resultList) {
                for (LoadResult result : resultList) {
                    // With newTab true, each file gets its own tab, unless the active tab is an
                    // unmodified untitled buffer and the file is located, in which case that tab
                    // is replaced.
                    addFileTab(result.file, result.text, true);
                    if (result.reloaded) {
                        // After addFileTab the file's editor is the active one, whether it
                        // replaced a tab or opened a new one, so getActiveEditor reaches it.
                        TextEditor editor = EditorStack.this.getActiveEditor();
                        if (editor != null) {
                            editor.getCommandStack().markModified();
                        }
                    }
                }

                if (callback != null) {
                    callback.onResult(!resultList.isEmpty());
                }
            }

            public final void waitForMinimumDuration(long start, long end) {
                final long INTERVAL = 300;

                long diff = end - start;
                if (diff < INTERVAL) {
                    // pad the elapsed time to at least 300 ms
                    try {
                        Thread.sleep(INTERVAL - diff);
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }
            }
        }, new Void[0]);
    }

    /**
     * Closes the visible tab after saving its caret. With one tab open, the tab is kept and its
     * content replaced by a new empty untitled file, so the stack never reaches zero tabs. With
     * two or more, the editor, tab and file at activeIndex are removed together and the last
     * remaining tab becomes active.
     */
    public void closeActiveTab() {
        if (activeIndex >= 0) {
            saveActiveCursor();

            int size = files.size();
            if (size == 1) {
                EditorFile file = new EditorFile(getContext());

                // check encoding
                String encoding = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("defaultEncoding", "autoDetect");
                if (!"autoDetect".equals(encoding)) {
                    file.setCharset(encoding);
                }

                EditableText text = new EditableText();
                TextLanguage languageMode = new TextLanguage(getContext(), file.getName(), null);
                text.setLanguageMode(languageMode);
                replaceEditorContent(0, file, text);

            } else if (size >= 2) {
                TextEditor editor = getEditorAt(activeIndex);
                if (editor != null) {
                    // Detaching the listener first means later changes on the removed editor's
                    // command stack no longer reach FileCommandListener.
                    editor.setCommandStackListener(null);
                }

                EditorFile file = getFileAt(activeIndex);
                // A pending auto-save for the closed file is cancelled so it cannot run for a tab
                // that no longer exists.
                if (file != null && autoSaveTasks.containsKey(file)) {
                    AutoSaveTask task = autoSaveTasks.get(file);
                    if (task != null) {
                        removeCallbacks(task);
                        autoSaveTasks.remove(file);
                    }
                }

                // The same index is removed from all three sequences, keeping them aligned.
                editorContainer.removeViewAt(activeIndex);
                tabStrip.removeTab(activeIndex);
                files.remove(activeIndex);

                // Back to one tab on a narrow screen hides the strip again and restores the
                // divider if the theme shows one.
                if (tabStrip.getTabCount() <= 1 && !AppHelper.isWideScreen(getResources().getConfiguration())) {
                    tabStrip.setVisibility(GONE);
                    divider.setVisibility(ThemeUtils.shouldShowDivider(getContext()) ? VISIBLE : GONE);
                }

                // size was counted before removal, so size - 2 is the new last index: closing any
                // of four tabs activates index 2. activeIndex still holds the removed position
                // here, which setActiveEditor hides only if it is still in range.
                setActiveEditor(size - 2);
            }
        }
    }

    /**
     * Bounds-checked access that returns null for -1 or any index past the end instead of
     * throwing.
     */
    public final EditorFile getFileAt(int index) {
        if (index >= 0 && index < files.size()) {
            return files.get(index);
        }

        return null;
    }

    /**
     * Same bounds rule over the editor children; the cast assumes every child is a TextEditor.
     */
    public TextEditor getEditorAt(int index) {
        if (index >= 0 && index < editorContainer.getChildCount()) {
            return (TextEditor) editorContainer.getChildAt(index);
        }

        return null;
    }

    /**
     * Reuses the editor at index for a different file: new text, a listener bound to the new file,
     * and the tab title. Any auto-save pending for the outgoing file is cancelled and removed, so
     * it cannot save a file no longer in the list. Listeners are notified only when the replaced
     * tab is the visible one.
     */
    public final void replaceEditorContent(int index, EditorFile newFile, EditableText text) {
        TextEditor editor = (TextEditor) editorContainer.getChildAt(index);
        editor.setText(text);
        editor.setCommandStackListener(new FileCommandListener(newFile));

        // The title is set without the modified marker; FileCommandListener adds it on the next
        // command stack change.
        tabStrip.getTabView(index).setText(newFile.getName());

        EditorFile oldFile = files.get(index);
        if (oldFile != null && autoSaveTasks.containsKey(oldFile)) {
            AutoSaveTask task = autoSaveTasks.get(oldFile);
            if (task != null) {
                removeCallbacks(task);
            }
            autoSaveTasks.remove(oldFile);
        }
        files.set(index, newFile);

        if (activeIndex == index) {
            updateFileListeners(newFile);
        }
    }

    @Override
    public void onTabSelected(int index) {
        // Reselecting the visible tab does nothing, so there is no focus change, listener call or
        // out-of-date check.
        if (activeIndex != index) {
            setActiveEditor(index);
        }
    }

    /**
     * Hides the old editor, shows and focuses the one at newActive, syncs the tab selection,
     * notifies listeners and checks whether the file changed at its source. newActive must be a
     * valid child index, since getChildAt returns null otherwise.
     */
    private void setActiveEditor(int newActive) {
        // The range check covers closeActiveTab, where the old index may already lie past the end
        // after removal; a removed view needs no hiding.
        if (activeIndex >= 0 && activeIndex < editorContainer.getChildCount()) {
            editorContainer.getChildAt(activeIndex).setVisibility(GONE);
        }
        activeIndex = newActive;
        tabStrip.setSelection(activeIndex);

        View activeView = editorContainer.getChildAt(activeIndex);
        activeView.setVisibility(View.VISIBLE);
        activeView.requestFocus();

        updateFileListeners(getActiveFile());

        checkFileOutOfDate();
    }

    public TextEditor getActiveEditor() {
        return getEditorAt(activeIndex);
    }

    public EditorFile getActiveFile() {
        return getFileAt(activeIndex);
    }

    // return all active files, including valid files and newly allocated files
    public List<EditorFile> getFiles() {
        // Returns the backing list itself, not a copy.
        return files;
    }

    /**
     * Saves the caret of every located tab in one database session; untitled tabs are skipped.
     * getEditorAt(i) relies on files and editors sharing indices.
     */
    public void saveAllCursors() {
        DatabaseHelper helper = null;
        try {
            helper = new DatabaseHelper(getContext());
            CursorDao cursorDao = new CursorDao(helper);

            for (int i = 0; i < files.size(); i++) {
                EditorFile file = files.get(i);
                if (file.hasLocation()) {
                    cursorDao.saveCursorPosition(file, Selection.getSelectionEnd(getEditorAt(i).getText()));
                }
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e);
        } finally {
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * Collects modified tabs, active one first, the rest from last to first: with tabs 0, 1 and 3
     * modified and 1 active, the order is [1, 3, 0]. If any exist, a dialog lists their names;
     * Later just closes it, Exit calls exitCallback with true, and Save hands the indices to
     * SaveClickListener. With nothing modified, exitCallback gets false at once.
     */
    public void promptUnsavedFiles(final ResultCallback saveCallback, final ResultCallback exitCallback) {
        final List<Integer> unsavedIndices = new ArrayList<>();
        // put active editor first
        TextEditor editor = getActiveEditor();
        if (editor != null && editor.getCommandStack().isModified()) {
            unsavedIndices.add(activeIndex);
        }

        for (int i = files.size() - 1; i >= 0; i--) {
            // The active index was already checked first, so it is skipped here to avoid listing
            // it twice.
            if (i == activeIndex)
                continue;

            editor = getEditorAt(i);
            if (editor != null && editor.getCommandStack().isModified()) {
                unsavedIndices.add(i);
            }
        }

        if (!unsavedIndices.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (int index : unsavedIndices) {
                names.add(files.get(index).getName());
            }

            final UnsavedFilesDialog dialog = new UnsavedFilesDialog(getContext(), names);
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getText(R.string.later), (DialogInterface.OnClickListener) null);
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getContext().getText(R.string.exit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (exitCallback != null) {
                        exitCallback.onResult(true);
                    }
                }
            });
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getText(R.string.save), new SaveClickListener(this, saveCallback, unsavedIndices));

            try {
                // A failure to show the dialog is logged; no callback runs in that case.
                dialog.show();
            } catch (Throwable e) {
                ErrorLogger.logError(e);
            }
        } else {
            if (exitCallback != null) {
                exitCallback.onResult(false);
            }
        }
    }

    /**
     * Returns true as soon as any tab has a location or an untitled tab holds any text; false only
     * when every tab is untitled and empty.
     */
    public boolean hasUnsavedChanges() {
        int size = files.size();
        for (int i = 0; i < size; i++) {
            EditorFile file = files.get(i);
            if (file.hasLocation()) {
                return true;
            }

            // for unsaved files, if has content, then has unsaved changes
            TextEditor editor = getEditorAt(i);
            if (editor != null && editor.getText() != null && editor.getText().length() > 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (tabStrip != null && tabStrip.getTabCount() <= 1) {
            if (AppHelper.isWideScreen(newConfig)) {
                tabStrip.setVisibility(VISIBLE);
                divider.setVisibility(GONE);
            } else {
                tabStrip.setVisibility(GONE);
                divider.setVisibility(ThemeUtils.shouldShowDivider(getContext()) ? VISIBLE : GONE);
            }
        }

        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.applyConfiguration(newConfig);
        }
    }

    /**
     * True when the tab has no unsaved edits and is untitled, so replacing it loses nothing. An
     * unmodified located file returns false; an out-of-range index with no editor returns true.
     */
    public boolean canClose(int index) {
        if (isModified(index)) {
            return false;
        } else if (index < files.size() && index >= 0) {
            EditorFile file = files.get(index);
            return !file.hasLocation();
        }
        return true;
    }

    /**
     * An index without an editor counts as unmodified.
     */
    public boolean isModified(int index) {
        TextEditor editor = getEditorAt(index);
        if (editor != null) {
            return editor.getCommandStack().isModified();
        }

        return false;
    }

    public boolean isTabStripVisible() {
        return tabStrip.getVisibility() == VISIBLE;
    }

    /**
     * Uses equals, so the result is -1 when no equal file is open.
     */
    public int indexOfFile(EditorFile file) {
        return files.indexOf(file);
    }

    /**
     * Asks whether to reload the active file when it is no longer up to date with its source. The
     * dialog is stored on the file so later calls skip it while it shows; No leaves the text as it
     * is.
     */
    public void checkFileOutOfDate() {
        final EditorFile file = getActiveFile();

        // One question at a time; one that was cancelled with Back is asked again.
        if (file != null && (file.getOutOfDateDialog() == null || !file.getOutOfDateDialog().isShowing()) && !file.isUpToDate()) {
            View titleView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_title, null);
            TextView textView = titleView.findViewById(R.id.name);
            textView.setText(R.string.file_changed);

            // MessageFormat places the file name into the out_of_date pattern as its first
            // argument.
            String message = MessageFormat.format(getContext().getString(R.string.out_of_date), file.getName());
            Dialog dialog = new AlertDialog.Builder(getContext()).setCustomTitle(titleView).setMessage(message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // newTab is false, so the active tab's content is replaced instead of
                            // a new tab opening. Both answers clear the dialog reference on the
                            // file.
                            openFile(file, false);
                            file.setOutOfDateDialog(null);
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            file.setOutOfDateDialog(null);
                        }
                    }).create();
            file.setOutOfDateDialog(dialog);
            // Failures to show are ignored; since the stored dialog then isn't showing, a later
            // check asks again.
            try {
                dialog.show();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Applies only on change and pushes the value to every open editor; editors created later pick
     * it up in addFileTab.
     */
    public void setAutoCap(boolean autoCap) {
        if (autoCap != this.autoCap) {
            this.autoCap = autoCap;

            int count = this.files.size();
            for (int i = 0; i < count; i++) {
                TextEditor editor = getEditorAt(i);
                if (editor != null) {
                    editor.setAutoCap(autoCap);
                }
            }
        }
    }

    /**
     * Applies only on change, to every open editor; new editors receive the stored value in
     * addFileTab.
     */
    public void setEditable(boolean editable) {
        if (editable != this.editable) {
            this.editable = editable;

            int count = this.files.size();
            for (int i = 0; i < count; i++) {
                TextEditor editor = getEditorAt(i);
                if (editor != null) {
                    editor.setEditable(editable);
                }
            }
        }
    }

    /**
     * A null value is ignored; otherwise it applies only on change, to every open editor.
     */
    public void setImeBehavior(String imeBehavior) {
        if (imeBehavior != null && !imeBehavior.equals(this.imeBehavior)) {
            this.imeBehavior = imeBehavior;

            int count = this.files.size();
            for (int i = 0; i < count; i++) {
                TextEditor editor = getEditorAt(i);
                if (editor != null) {
                    editor.setImeBehavior(imeBehavior);
                }
            }
        }
    }

    public void setFileChangedListener(FileChangedListener listener) {
        this.fileChangedListener = listener;
    }

    /**
     * Called whenever the visible file may have changed. A null file skips the file listener but
     * still refreshes the app bar, which is how changes in hidden tabs are reported.
     */
    public final void updateFileListeners(EditorFile file) {
        // 1. notify listener
        if (fileChangedListener != null && file != null) {
            fileChangedListener.onFileChanged(file);
        }

        // 2. notify appbar
        if (appBarListener != null)
            appBarListener.refreshAppBar();
    }

    public void setAppBarListener(AppBarListener appBarListener) {
        this.appBarListener = appBarListener;
    }

    /**
     * The value isn't stored on the stack; only editors open now receive it.
     */
    public void setGutterVisible(boolean visible) {
        int count = this.files.size();
        for (int i = 0; i < count; i++) {
            TextEditor editor = getEditorAt(i);
            if (editor != null) {
                editor.setGutterVisible(visible);
            }
        }
    }

    // runnables and listeners

    public class FileCommandListener implements CommandStackListener {
        /**
         * The file shown by this editor, matched against files with indexOf to find the tab.
         */
        public EditorFile file;

        public FileCommandListener(EditorFile file) {
            this.file = file;
        }

        @Override
        public void onCommandStackChanged() {
            // Looked up on every change because closing tabs shifts indices. An index of -1 means
            // the tab is gone. The file listener hears only of the shown tab; the app bar is
            // refreshed either way.
            int index = files.indexOf(file);
            if (index >= 0) {
                TextEditor editor = getEditorAt(index);
                if (editor != null) {
                    boolean modified = editor.getCommandStack().isModified();

                    TextView view = tabStrip.getTabView(index);

                    if (view != null && file != null) {
                        // An asterisk before the name marks unsaved edits, e.g. "*notes.txt".
                        view.setText((modified ? "*" : "") + file.getName());
                    }

                    // A modified located file gets one AutoSaveTask at its first change; later
                    // changes don't re-post it, so the save fires autoSaveDelay after the first
                    // unsaved edit. Once the command stack reports unmodified again, the pending
                    // task is cancelled and removed.
                    if (autoSave && file != null && file.hasLocation()) {
                        AutoSaveTask task = autoSaveTasks.get(file);
                        if (task != null) {
                            if (!modified) {
                                removeCallbacks(task);
                                autoSaveTasks.remove(file);
                            }
                        } else if (modified) {
                            task = new AutoSaveTask(file);
                            postDelayed(task, autoSaveDelay);
                            autoSaveTasks.put(file, task);
                        }
                    }
                }
            }

            updateFileListeners(index == activeIndex ? file : null);
        }
    }

    /**
     * Posted runnable that saves one file after the auto-save delay. It finds the tab again at run
     * time; if the tab was closed, indexOf gives -1, getEditorAt returns null and nothing happens.
     * Untitled and unmodified files are skipped too.
     */
    public class AutoSaveTask implements Runnable {
        public final EditorFile file;

        public AutoSaveTask(EditorFile file) {
            this.file = file;
        }

        @Override
        public void run() {
            int index = files.indexOf(file);
            final TextEditor editor = getEditorAt(index);
            if (getContext() != null && file.hasLocation() && editor != null && editor.getCommandStack().isModified()) {
                String message = MessageFormat.format(getContext().getString(R.string.auto_saving), file.getName());
                // The write runs in the background behind a progress dialog, so that the text
                // cannot change under it, and cannot be cancelled. markSaved runs only after a
                // successful write, so a failure leaves the file marked modified.
                AppHelper.execute(new BackgroundTask<Void, Throwable>(getContext(), message, true) {
                    @Override
                    public boolean isCancellable() {
                        return false;
                    }

                    @Override
                    public Throwable doInBackground(Void... params) {
                        return saveFile(params);
                    }

                    @Override
                    public void onTaskFinished(Throwable throwable) {
                        onSaved(throwable);
                    }

                    public Throwable saveFile(Void... params) {
                        try {
                            // Writes the editor's current text using the file's own charset.
                            StorageLock.save(EditorStack.this.getContext(), file, editor.getText(), file.getCharset());

                        } catch (Throwable e) {
                            return e;
                        }

                        return null;
                    }

                    // Success marks the command stack saved and shows a short non-error message
                    // with the file name; a failure shows the saving error instead.
                    public void onSaved(Throwable error) {
                        if (error == null) {
                            editor.getCommandStack().markSaved();
                            if (EditorStack.this.getContext() != null) {
                                AppHelper.showError(EditorStack.this.getContext(),
                                        MessageFormat.format(EditorStack.this.getContext().getString(R.string.auto_saving_success), file.getName()),
                                        null, false, false);
                            }
                        } else {
                            if (EditorStack.this.getContext() != null) {
                                AppHelper.showError(EditorStack.this.getContext(), R.string.error_saving, error, true);
                            }
                        }
                    }
                }, new Void[0]);
            }
        }
    }

    public enum LoadStatus {
        FINISHED,
        CANCELED,
        ERROR;

        /**
         * Returns a new array holding the three constants in declaration order on each call.
         */
        public static LoadStatus[] all() {
            return new LoadStatus[]{LoadStatus.FINISHED, LoadStatus.CANCELED, LoadStatus.ERROR};
        }
    }

    /**
     * Result of one load, holding either a file with its text or only an error; onLoaded treats a
     * result missing file or text as a failure.
     */
    public class LoadResult {

        public EditorFile file;
        public EditableText text;
        public Throwable error;

        // set when the content was read from the file's temporary copy
        public boolean reloaded;

        public LoadResult(EditorFile file, EditableText text) {
            this.file = file;
            this.text = text;
        }

        public LoadResult(Throwable error) {
            this.error = error;
        }
    }

    /**
     * The inverse of the editable setting that setEditable pushes to all editors.
     */
    public boolean isReadOnly() {
        return !editable;
    }
}
