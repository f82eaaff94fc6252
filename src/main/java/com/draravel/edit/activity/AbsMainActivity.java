/*
 * Hosts the main editing screen: it builds the toolbar, drawer, accessory bar and an EditorStack
 * of open files, then fills the stack from saved instance state, else from the remembered session,
 * else from the launching intent. Files enter through openFile and openFiles, which also record
 * recent paths and analytics events; saving goes through saveFile, which falls back to the save-as
 * dialog when the active file has no URI. Settings and storage-access results come back through
 * onActivityResult and are pushed into the editor stack, and a storage grant result also notifies
 * FileAccess.LOCK. Open files survive restarts two ways: onSaveInstanceState writes paired URI and
 * cache-path arrays that onCreate reads back, and finish writes the lastSession JSON list when
 * resumeSession is on.
 */
package com.draravel.edit.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravel.edit.dialog.SaveAsDialog;
import com.draravel.edit.view.EditorStack;
import com.draravel.edit.view.TextEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import unnamed.AccessRequest;
import unnamed.AccessRequestListener;
import unnamed.AccessoryBar;
import unnamed.AccessoryBarListener;
import unnamed.Analytics;
import unnamed.BackKeyCancelCallback;
import unnamed.BackKeyConfirmCallback;
import unnamed.BaseActivity;
import unnamed.DialogBuilder;
import unnamed.DrawerContent;
import unnamed.DrawerToggle;
import unnamed.EditorHost;
import unnamed.FileAccess;
import unnamed.FileChangedListener;
import unnamed.FileDatabase;
import unnamed.FileSource;
import unnamed.GrantAccessDialog;
import unnamed.ImeBehaviorPreference;
import unnamed.InternalFileSource;
import unnamed.MainDrawerToggle;
import unnamed.MainHandler;
import unnamed.MessageCallback;
import unnamed.OptionsMenuHelper;
import unnamed.R;
import unnamed.RecentFiles;
import unnamed.ResourceRegistry;
import unnamed.SaveAsFileDialog;
import unnamed.SaveCallback;
import unnamed.SaveFileTask;
import unnamed.SearchDialog;
import unnamed.SupportActionMode;
import unnamed.SupportFragment;
import unnamed.SupportFragmentManager;
import unnamed.ThemeManager;
import unnamed.Utils;

public abstract class AbsMainActivity extends BaseActivity implements FileChangedListener, MessageCallback, AccessRequestListener,
		EditorHost {

	/**
	 * Opened in onCreate, shared with recentFiles, and closed in onDestroy.
	 */
	private FileDatabase fileCache;

	private RecentFiles recentFiles;

	private EditorStack editorStack;

	/**
	 * Called from onCreate after the accessory bar is set up and before any file is opened, so
	 * subclasses can use the views while the stack is still empty.
	 */
	protected abstract void initViews();

	/**
	 * onEventReceived posts message 3 here, and handleMessage reacts to it.
	 */
	private MainHandler handler = new MainHandler(this);

	private DrawerLayout drawerLayout;

	private View leftDrawer;

	private DrawerToggle drawerToggle;

	private OptionsMenuHelper optionsMenuHelper;

	private InternalFileSource findReplace;

	/**
	 * Starts at -1 and is set back to -1 whenever the back key performs an undo.
	 */
	private long undoMarker = -1;

	/**
	 * Set in onActionModeStarted and cleared when the mode ends; while set, invalidateActionMode
	 * and the back key go to this mode.
	 */
	private SupportActionMode activeActionMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The mode is derived from the current configuration and is recomputed in
		// onConfigurationChanged.
		getWindow().setSoftInputMode(
				Utils.getSoftInputMode(getResources().getConfiguration()));

		setContentView(R.layout.main);

		fileCache = new FileDatabase(this);
		// Paths recorded by trackOpenedFile go through this wrapper into the same database that
		// onDestroy closes.
		recentFiles = new RecentFiles(fileCache);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		DrawerContent right = new DrawerContent(this, drawerLayout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		leftDrawer = findViewById(R.id.left_drawer);

		findReplace = new InternalFileSource(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.icon);
		// The toggle is also registered as the drawer listener, receives menu item and
		// configuration events, and is synced in onPostCreate.
		drawerToggle = new MainDrawerToggle(this, this, drawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close);

		setSupportActionBar(toolbar);

		drawerLayout.setDrawerListener(drawerToggle);
		right.bind(leftDrawer);

		// creates the options menu
		optionsMenuHelper = new OptionsMenuHelper(this);

		editorStack = (EditorStack) findViewById(R.id.editor);
		editorStack.setFileChangedListener(this);

		// initialize the editor
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// The preference is inverted: readOnly true makes the stack non-editable, and the default
		// false leaves it editable.
		editorStack.setEditable(!pref.getBoolean("readOnly", false));
		editorStack.setImeBehavior(pref.getString("imeBehavior", ImeBehaviorPreference.getDefault(pref)));
		editorStack.setAutoCap(pref.getBoolean("autoCap", false));

		View accessoryView = findViewById(R.id.accessory_view);
		if (Build.VERSION.SDK_INT >= 16) {
			// Converts 2dp to pixels and rounds to the nearest pixel; at density 1.5 this gives
			// 3.0 + 0.5 = 3.5, cast to 3. The leading factor of 1 leaves the value unchanged.
			int width = (int) (1 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
					getResources().getDisplayMetrics()) + 0.5);
			accessoryView.setScrollBarSize(width);
		} else {
			// setScrollBarSize exists only from API 16, so older devices hide the horizontal
			// scroll bar instead.
			accessoryView.setHorizontalScrollBarEnabled(false);
		}

		LinearLayout accessoryContent = (LinearLayout) findViewById(R.id.accessory_content);
		AccessoryBar lv = new AccessoryBar();
		lv.attach(this, accessoryContent);
		lv.setListener(new AccessoryBarListener(this));

		// Applies the accessoryView preference once at startup; onActivityResult calls it again
		// when the setting changes.
		updateAccessoryView();

		// initializes views
		initViews();

		// open files
		List<FileSource> files = new ArrayList<FileSource>();

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("param_uris")
					&& savedInstanceState.containsKey("param_caches")) {
				String[] uris = savedInstanceState.getStringArray("param_uris");
				String[] caches = savedInstanceState.getStringArray("param_caches");
				// The two arrays are paired by index, and an empty string means "none". For uris
				// {U, ""} and caches {"", C}, the first entry reopens U and the second becomes a
				// file without a URI whose content comes from cache C. If either array is missing
				// or the lengths differ, nothing is restored from state.
				if (uris != null && caches != null && uris.length == caches.length) {
					for (int i = 0; i < uris.length; i++) {
						String uri = uris[i];
						String cache = caches[i];

						FileSource fs = new FileSource(this,
								TextUtils.isEmpty(uri) ? null
										: Uri.parse(uri));
						fs.setCachePath(TextUtils.isEmpty(cache) ? null : cache);

						files.add(fs);
					}
				}

			}
		}

		// resume last session
		if (files.isEmpty() && pref.getBoolean("resumeSession", false)) {
			try {
				String lastSession = pref.getString("lastSession", null);

				if (lastSession != null) {
					JSONArray array = new JSONArray(lastSession);

					for (int i = 0, length = array.length(); i < length; i++) {
						String path = array.getString(i);
						if (!TextUtils.isEmpty(path)) {
							files.add(new FileSource(this, Uri.parse(path)));
						}
					}
				}

			} catch (Exception e) {
				Utils.logError(e);
			}
		}

		// With no restored files, the launching intent decides what opens.
		if (files.isEmpty()) {
			// nothing restored: open the file from the launching intent
			openFile(new FileSource(this, getIntent()));
		} else {
			openFiles(files, getString(R.string.restoring));
		}

	}

	/**
	 * When the accessoryView preference is on, the container gets the theme's accessoryBackground
	 * drawable and the bar is shown. When it is off, the container turns transparent and the bar
	 * is set to GONE, so it takes no space. The null checks let layouts without these views pass
	 * through.
	 */
	private void updateAccessoryView() {
		boolean visible = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("accessoryView", false);
		View container = findViewById(R.id.container);
		View accessoryView = findViewById(R.id.accessory_view);
		if (visible) {
			if (container != null) {
				// The drawable is read before recycle(), because the TypedArray must not be used
				// after it is recycled.
				TypedArray a = obtainStyledAttributes(new int[]{R.attr.accessoryBackground});
				Drawable drawable = a.getDrawable(0);
				a.recycle();

				container.setBackgroundDrawable(drawable);
			}
			if (accessoryView != null) {
				accessoryView.setVisibility(View.VISIBLE);
			}

		} else {
			if (container != null) {
				container.setBackgroundColor(Color.TRANSPARENT);
			}
			if (accessoryView != null) {
				accessoryView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void updateTitle(FileSource file) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(file.getName());

			String path = file.getPath();
			// When a file has no path, its location is shown as the subtitle instead.
			if (path == null) {
				path = file.getLocation();
			}
			getSupportActionBar().setSubtitle(path);
		}
	}

	public EditorStack getEditorStack() {
		return editorStack;
	}

	public void openFile(FileSource file) {
		getEditorStack().openFile(file);

		trackOpenedFile(file);
	}

	public void openFiles(List<FileSource> files, String oprationName) {
		getEditorStack().openFiles(files, oprationName);

		for (FileSource file : files) {
			trackOpenedFile(file);
		}
	}

	private void trackOpenedFile(FileSource file) {
		// Only files with a URI are tracked, and only a non-null path reaches the recent list;
		// both analytics events still fire when the path is null.
		if (file.hasUri()) {
			String filePath = file.getPath();
			if (filePath != null) {
				recentFiles.add(filePath);
			}

			Analytics.trackEvent(this, "open file", "file extension",
					Utils.getExtension(file.getName()));
			Analytics.trackEvent(this, "open file", "file source",
					Utils.getSourceName(this, file.getUri()));
		}
	}

	public void saveFile(SaveCallback callback) {
		final TextEditor editor = getEditorStack().getActiveEditor();
		final FileSource file = getEditorStack().getActiveFile();

		// Does nothing when there is no active editor, text or file. A file with a URI is written
		// by a background task; one without a URI goes to the save-as dialog. The callback may be
		// null, as with the Ctrl+S shortcut.
		if (editor != null && editor.getText() != null && file != null) {
			if (file.hasUri()) {
				SaveFileTask task = new SaveFileTask(
						this, this, false, editor, callback, file);
				Utils.executeTask(task, new Void[0]);

			} else {
				saveFileAs(callback);
			}
		}
	}

	public void showFindReplace() {
		if (findReplace != null) {
			// Find/replace is shown by opening the InternalFileSource created in onCreate as
			// another file in the stack, which also passes it through trackOpenedFile.
			openFile(findReplace);
		}
	}

	public void saveFileAs(SaveCallback callback) {
		final TextEditor editor = getEditorStack().getActiveEditor();
		final FileSource file = getEditorStack().getActiveFile();

		if (editor != null && editor.getText() != null && file != null) {
			// fileName holds the result of Utils.getExtension on the active file's name, and that
			// value is what the dialog receives.
			final String fileName = Utils.getExtension(file.getName());

			DialogFragment saveAs = new SaveAsFileDialog(this, editor, callback, fileName);
			// Any exception while showing the dialog is logged and not rethrown.
			try {
				saveAs.a(getSupportFragmentManager(), "save as dialog");
			} catch (Exception e) {
				Utils.logError(e);
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		final TextEditor editor = getEditorStack().getActiveEditor();

		// Returns true only when a search dialog was actually shown.
		if (editor != null && editor.getText() != null) {
			SearchDialog search = new SearchDialog(this);
			search.show();
			return true;
		}

		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu up) {
		optionsMenuHelper.createMenu(up);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu up) {
		// When drawerLayout.j(leftDrawer) returns true, every menu item is hidden; otherwise the
		// items keep the visibility that createMenu gave them.
		if (drawerLayout.j(leftDrawer)) {
			for (int i = 0; i < up.size(); i += 1) {
				up.getItem(i).setVisible(false);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle's return value is ignored and true is always returned, so the superclass
		// never handles a menu item.
		drawerToggle.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void invalidateActionMode() {
		// When an action mode is active, it is refreshed instead of the activity's default.
		if (activeActionMode != null)
			activeActionMode.invalidate();
		else
			super.invalidateActionMode();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
			if (intent.getData() != null) {
				final String action = intent.getAction();
				// Only VIEW and EDIT intents that carry data open a file; any other intent is
				// ignored.
				if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action)) {
					openFile(new FileSource(this, intent));
				}
			}
		}
	}

	@Override
	public void onActionModeStarted(SupportActionMode mode) {
		super.onActionModeStarted(mode);
		activeActionMode = mode;
	}

	@Override
	public void onActionModeFinished(SupportActionMode mode) {
		super.onActionModeFinished(mode);
		// Cleared before invalidateActionMode, so that call reaches the superclass rather than the
		// finished mode.
		activeActionMode = null;

		invalidateActionMode();
	}

	public void finishActionMode() {
		if (activeActionMode != null)
			activeActionMode.finish();
		// Cleared even when no mode was active.
		activeActionMode = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		drawerToggle.onConfigurationChanged(newConfig);

		invalidateActionMode();
		getWindow().setSoftInputMode(
				Utils.getSoftInputMode(newConfig));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Request 1: an OK result with data opens the returned file, an OK result without data
		// shows a failure message, and any other result is ignored.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				if (data != null)
					openFile(new FileSource(this, data));
				else
					Utils.showMessage(this, R.string.operation_failed, null);
			}

		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK && data != null) {
				if (data.getBooleanExtra("lineNumbersChanged", false)) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
					editorStack.setGutterVisible(sp.getBoolean("lineNumbers", true));
				}

				boolean styleChanged = data.getBooleanExtra("editorStyleChanged", false);
				boolean lineWrapChanged = data.getBooleanExtra("lineWrapChanged", false);
				// When both line wrap and style changed, only applyLineWrap runs.
				if (lineWrapChanged) {
					editorStack.applyLineWrap();
				} else if (styleChanged) {
					editorStack.applyEditorStyle();
				}
				if (data.getBooleanExtra("autoSaveChanged", false)) {
					editorStack.applyAutoSave();
				}

				if (data.getBooleanExtra("imeBehaviorChanged", false)) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
					editorStack.setImeBehavior(sp.getString("imeBehavior", ImeBehaviorPreference.getDefault(sp)));
				}
				if (data.getBooleanExtra("autoCapChanged", false)) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
					editorStack.setAutoCap(sp.getBoolean("autoCap", false));
				}

				if (data.getBooleanExtra("accessoryViewChanged", false)) {
					updateAccessoryView();
				}
			}

			// The theme check runs for every request-2 result, including cancelled ones. With
			// unsaved modifications, only a message is shown. Otherwise the activity finishes,
			// which first stores the session when enabled, and restarts itself with CLEAR_TOP and
			// NEW_TASK.
			if (ThemeManager.getCurrentTheme(this).equals(ThemeManager.getSelectedTheme(this)) == false) {
				if (editorStack.hasModifiedFiles()) {
					LayoutInflater inflater = LayoutInflater.from(this);
					View view = inflater.inflate(R.layout.dialog_title, null);
					TextView title = (TextView) view.findViewById(R.id.name);
					title.setText(R.string.theme);

					new DialogBuilder(this).setCustomTitle(view).setMessage(getString(R.string.apply_theme))
							.setPositiveButton(R.string.ok, null).create().show();
				} else {
					finish();

					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(this, this.getClass());
					startActivity(intent);
				}
			}
		} else if (requestCode == 3) {
			if (resultCode == RESULT_OK && data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					Analytics.trackEvent(this, "file path", "grant access",
							uri.toString());

					String authority = uri.getAuthority();
					List<String> pathSegments = uri.getPathSegments();
					// Only a two-segment external-storage tree URI is kept. String.split drops
					// trailing empty strings, so the segment "1234-5678:" yields one part and is
					// stored. "primary:" yields the excluded primary part, and "1234-5678:docs"
					// yields two parts; neither is stored.
					if ("com.android.externalstorage.documents".equals(authority)
							&& pathSegments != null && pathSegments.size() == 2) {
						String type = pathSegments.get(0);

						if ("tree".equals(type)) {
							String[] parts = pathSegments.get(1).split(":");

							if (parts.length == 1) {
								if (!"primary".equalsIgnoreCase(parts[0])) {
									SharedPreferences sp = PreferenceManager
											.getDefaultSharedPreferences(this);
									sp.edit().putString("extSdUri", uri.toString()).apply();

									takeUriPermission(uri);

									Analytics.trackEvent(this, "file path", "tree volume",
											parts[0]);
								}
							}
						}
					}
				}
			}

			// Notifies on every request-3 result, cancelled or not, so code waiting on the lock is
			// released either way; notify wakes at most one waiting thread.
			synchronized (FileAccess.LOCK) {
				FileAccess.LOCK.notify();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		getEditorStack().onResume();
	}

	@Override
	protected void onPause() {
		// The stack is paused before the superclass pause runs.
		if (editorStack != null) {
			editorStack.onPause();
		}
		super.onPause();
	}

	// disable back key
	@Override
	public void onBackPressed() {

	}

	@SuppressLint("RtlHardcoded")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// When both drawer views exist, the menu key is always consumed;
			// drawerLayout.j(leftDrawer) decides whether i or d is called.
			if (drawerLayout != null && leftDrawer != null) {

				if (drawerLayout.j(leftDrawer)) {
					drawerLayout.i(leftDrawer);
				} else {
					drawerLayout.d(Gravity.LEFT);
				}
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is handled in order: an active action mode gets the default handling,
			// then the drawer check, then the optional undo, then handleBackKey. Every step after
			// the action mode returns true.
			if (activeActionMode != null) {
				return super.onKeyDown(keyCode, event);
			}

			if (drawerLayout != null && leftDrawer != null) {
				if (drawerLayout.j(leftDrawer)) {
					drawerLayout.i(leftDrawer);
					return true;
				}
			}

			TextEditor editor = getEditorStack().getActiveEditor();
			// Back-key undo applies only when backKeyUndo is on and the active editor has
			// something to undo.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("backKeyUndo", false)
					&& editor != null && editor.getCommandStack().canUndo()) {
				editor.getCommandStack().undo();
				undoMarker = -1;
				return true;
			}

			BackKeyConfirmCallback up = new BackKeyConfirmCallback(this);
			BackKeyCancelCallback no = new BackKeyCancelCallback(this);
			// The confirm and cancel callbacks let the stack decide what happens next; this method
			// still returns true.
			editorStack.handleBackKey(up, no);

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event) {

		// The mask removes only the Ctrl bits, so any other modifier fails the check. Ctrl+Z
		// passes, while Ctrl+Shift+Z keeps the Shift bit and falls through to the superclass.
		if (KeyEvent.metaStateHasNoModifiers(event.getMetaState()
				& ~(KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON
						| KeyEvent.META_CTRL_RIGHT_ON))) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_F : {
					onSearchRequested();
					return true;
				}
				case KeyEvent.KEYCODE_S : {
					saveFile((SaveCallback) null);
					return true;
				}
				// Redo and undo consume the shortcut even when the editor is read-only or has
				// nothing to redo or undo.
				case KeyEvent.KEYCODE_Y : {
					TextEditor editor = getEditorStack().getActiveEditor();
					if (editor != null && editor.isEditable()
							&& editor.getCommandStack().canRedo()) {
						editor.getCommandStack().redo();
					}
					return true;
				}
				case KeyEvent.KEYCODE_Z : {
					TextEditor editor = getEditorStack().getActiveEditor();
					if (editor != null && editor.isEditable()
							&& editor.getCommandStack().canUndo()) {
						editor.getCommandStack().undo();
					}
					return true;
				}
			}
		}

		return super.onKeyShortcut(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		SupportFragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			List<SupportFragment> fragments = fm.getFragments();
			// SaveAsDialog fragments are collected first, then b() is called on each one before
			// state is written.
			List<SaveAsDialog> saveAsDialogs = new ArrayList<SaveAsDialog>();
			if (fragments != null) {
				for (SupportFragment fragment : fragments) {
					if (fragment instanceof SaveAsDialog) {
						saveAsDialogs.add((SaveAsDialog) fragment);
					}
				}
			}

			for (DialogFragment dialog : saveAsDialogs) {
				dialog.b();
			}
		}

		List<FileSource> files = getEditorStack().getFileSources();
		List<String> uris = new ArrayList<String>();
		List<String> caches = new ArrayList<String>();
		File externalCacheDir = getExternalCacheDir();
		String cacheDir = externalCacheDir == null ? null
				: externalCacheDir.getPath() + File.separator;

		// index counts only successful cache writes, so cache files are numbered cache1, cache2
		// and so on without gaps.
		int index = 1;
		for (int i = 0; i < files.size(); i++) {
			FileSource file = files.get(i);

			TextEditor editor = getEditorStack().getEditorAt(i);
			// Each branch adds to both lists or to neither, so the arrays stay the same length for
			// onCreate. Example with three files: a modified file whose write succeeds gives (uri
			// or "", cache1); an unmodified file with a URI gives (uri, ""); a modified file
			// without a URI whose write fails is dropped. Without an external cache directory,
			// modified files keep only their URI.
			if (editor.getCommandStack().isModified() && cacheDir != null) { // changed or new file
				String cachePath = cacheDir + "cache" + index;
				if (FileAccess.writeCache(cachePath, editor.getText(),
						file.getEncoding(), file.getLineBreak())) {
					index++;
					uris.add(file.hasUri() ? file.getUri().toString() : "");
					caches.add(cachePath);
				} else {
					if (file.hasUri()) {
						uris.add(file.getUri().toString());
						caches.add("");
					}
				}
			} else {
				if (file.hasUri()) {
					uris.add(file.getUri().toString());
					caches.add("");
				}
			}
		}

		// When no entry was produced, neither key is written, so onCreate falls back to the
		// session or the intent.
		if (!uris.isEmpty() && !caches.isEmpty()) {
			outState.putStringArray("param_uris",
					uris.toArray(new String[uris.size()]));
			outState.putStringArray("param_caches",
					caches.toArray(new String[caches.size()]));
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Closes the database opened in onCreate and releases the shared registry before the
		// superclass teardown.
		if (fileCache != null)
			fileCache.close();
		ResourceRegistry.INSTANCE.release();
		super.onDestroy();
	}

	@Override
	public void handleMessage(Message message) {
		// While the activity is finishing, onCancel is called on the dialog instead of showing it.
		if (3 == message.what) {

			GrantAccessDialog intent = new GrantAccessDialog(this, 3);
			if (!isFinishing()) {
				intent.show();
			} else {
				intent.onCancel(intent);
			}
		}
	}

	@Override
	public void onEventReceived(AccessRequest newAccessToken) {
		// Routes through the handler, so the dialog work happens in handleMessage rather than in
		// the caller.
		handler.sendMessage(Message.obtain(handler, 3));
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void takeUriPermission(Uri uri) {
		// Catching Throwable also covers an error thrown on devices where this KitKat call does
		// not exist; any failure is only logged.
		try {
			getContentResolver().takePersistableUriPermission(
					uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (Throwable e) {
			Utils.logError(e);
		}
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void finish() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// Only files with a URI go into the session list. commit() writes synchronously before the
		// activity ends, and onCreate reads the value back.
		if (pref.getBoolean("resumeSession", false)) {
			List<FileSource> files = getEditorStack().getFileSources();

			JSONArray array = new JSONArray();
			for (FileSource file : files) {
				if (file.hasUri()) {
					array.put(file.getUri().toString());
				}
			}

			pref.edit().putString("lastSession", array.toString()).commit();
		}

		super.finish();
	}

}
