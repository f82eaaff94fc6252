/*
 * Runs the main editing screen: it builds the start and end drawers, the toolbar, the accessory
 * key row and the app bar around one EditorStack, then fills that stack from a saved session or
 * from the launch intent. A session is two parallel string lists, one holding file URIs and one
 * holding cache paths. collectSession builds them; onStop stores them in preferences as JSON, or
 * onSaveInstanceState puts them in the bundle, and onCreate reads them back. While restoring runs
 * asynchronously, intentDeferred and pendingIntent hold back incoming view, edit or send intents.
 * Saving, Save As, opening and settings run through background tasks or child activities whose
 * results come back by request code to onActivityResult, and the active action mode in currentMode
 * controls menu invalidation, drawer checks and accessory visibility.
 */
package com.draravel.edit.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Selection;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.draravel.edit.view.EditorStack;
import com.draravel.edit.view.TextEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import startup.hook.Bootstrap;

import unnamed.AccessoryKeys;
import androidx.appcompat.view.ActionMode;
import unnamed.Analytics;
import unnamed.AppBarHelper;
import unnamed.AppBarListener;
import unnamed.AppComponent;
import unnamed.AppHelper;
import unnamed.BackgroundTask;
import unnamed.BackgroundWork;
import unnamed.BookmarkMode;
import unnamed.CacheManager;
import unnamed.ResultCallback;
import unnamed.R;
import unnamed.DatabaseHelper;
import unnamed.DialogInfo;
import unnamed.DocumentSource;
import unnamed.DrawerMenuHelper;
import unnamed.EditableText;
import unnamed.EditorFile;
import unnamed.ErrorLogger;
import unnamed.FileChangedListener;
import unnamed.FileCloseHandler;
import unnamed.FileHelper;
import unnamed.FolderDrawer;
import unnamed.FolderDrawerHost;
import unnamed.ImeDefaults;
import unnamed.InfoDialog;
import unnamed.TextLanguage;
import unnamed.LocalFolder;
import unnamed.OpenMode;
import unnamed.OptionsMenuHelper;
import unnamed.PathOpener;
import unnamed.RecentFiles;
import unnamed.RecentMode;
import unnamed.ResourcePool;
import unnamed.SaveDialog;
import unnamed.SearchDialog;
import unnamed.LanguageMode;
import unnamed.StorageLock;
import unnamed.TaskRunner;
import unnamed.ThemeUtils;
import unnamed.UriHelper;

/**
 * Serves as the listener for file switches, folder drawer on/off, path opening and app bar
 * refreshes that the editor stack and drawers call back into.
 */
public class MainActivity extends DocumentActivity implements FileChangedListener, FolderDrawerHost, PathOpener, AppBarListener {

	/**
	 * The same DatabaseHelper instance also backs recentFiles and fileHelper, and it is closed in
	 * onDestroy.
	 */
	public SQLiteOpenHelper dbHelper;
	public RecentFiles recentFiles;
	public FileHelper fileHelper;

	public DrawerLayout drawerLayout;
	public NavigationView navigationView;
	public NavigationView endNavigationView;
	public DrawerMenuHelper drawerMenuHelper;
	public FolderDrawer folderDrawer;
	public ActionBarDrawerToggle drawerToggle;

	/**
	 * Holds the action mode on screen, or null. onSupportActionModeStarted sets it, and it is
	 * cleared when the mode finishes. Its tag ("recent_mode", "bookmark_mode", "preview_mode")
	 * decides which drawer item is checked and whether the accessory row shows.
	 */
	public ActionMode currentMode;

	/**
	 * -1 means no back press is pending. Any other value is the millisecond time when the "press
	 * again to exit" toast was shown.
	 */
	public long exitTime = -1;

	/**
	 * The three modes are built once with this activity and shown through startSupportActionMode.
	 * Each start sets currentMode.
	 */
	public final OpenMode openMode = new OpenMode(this);
	public final RecentMode recentMode = new RecentMode(this);
	public final BookmarkMode bookmarkMode = new BookmarkMode(this);

	public EditorStack editorStack;

	public OptionsMenuHelper optionsMenuHelper;

	public SearchDialog searchDialog;

	/**
	 * True from the start of restoreSession until its callback ends. While it is true, onNewIntent
	 * stores intents in pendingIntent instead of acting on them.
	 */
	public boolean intentDeferred = false;

	/**
	 * Keeps only one intent: a later view, edit or send intent replaces an earlier one that has
	 * not been handled yet.
	 */
	public Intent pendingIntent = null;

	public AppBarHelper appBarHelper;

	public AppComponent appComponent;

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle after the drawer layout has restored its state, so the toolbar icon
		// matches whether the drawer is open.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
		// Goes through this class's override, so an active action mode is invalidated instead of
		// the activity menu.
		supportInvalidateOptionsMenu();
		getWindow().setSoftInputMode(
				AppHelper.getSoftInputMode(newConfig));
		if (appBarHelper != null)
			appBarHelper.refreshLayout();
	}

	/**
	 * Fills uris and caches in step, so index i in both lists describes the same tab. For example,
	 * take three tabs: a modified untitled one, an unmodified saved one, and an unmodified
	 * untitled one. The result is uris ["", "<uri of saved>"] and caches ["<root>cache1", ""]. The
	 * third tab is dropped because there is nothing to reopen.
	 */
	public final void collectSession(List<String> uris, List<String> caches) {
		List<EditorFile> files = getEditorStack().getFiles();
		String cacheRoot = null;

		File stateDir = null;
		// Prefers external app storage and falls back to internal storage. If this throws,
		// cacheRoot stays null, no tab is cached, and only tabs with a location are recorded,
		// without their unsaved edits.
		try {
			stateDir = getExternalFilesDir(null);
			if (stateDir == null)
				stateDir = getFilesDir();
		} catch (Throwable th) {
			ErrorLogger.logError(th);
		}

		if (stateDir != null)
			cacheRoot = stateDir.getPath() + File.separator;
		final String cacheName = "cache";

		// Grows only after a cache write succeeds, so the names stay contiguous: cache1, cache2,
		// and so on, however many writes fail.
		int cacheIndex = 1;

		for (int i = 0; i < files.size(); i++) {
			EditorFile state = files.get(i);
			TextEditor editor = getEditorStack().getEditorAt(i);
			if (editor.getCommandStack().isModified() && cacheRoot != null) {
				// Save the modified text to a cache file in application storage.
				String cachePath = cacheRoot + cacheName + cacheIndex;

				if (StorageLock.writeCache(this, state,
						cachePath, editor.getText())) {
					++cacheIndex;
					// An empty string marks an untitled tab. onCreate turns "" back into a null
					// URI.
					uris.add(state.hasLocation() ? state.getUriString() : "");
					caches.add(cachePath);
					continue;
				}
			}

			// Reached when the tab is unmodified or its cache write failed. An untitled tab
			// reaching here is left out of both lists.
			if (state.hasLocation()) {
				uris.add(state.getUriString());
				caches.add("");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Clears everything the superclass saved, so the bundle carries at most the two session
		// arrays.
		outState.clear();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// With resumeSession on (the default), nothing is put in the bundle, and the session is
		// restored from the preferences written in onStop. The bundle keys are written only when
		// the setting is off.
		if (prefs.getBoolean("resumeSession", true))
			return;

		List<String> uris = new ArrayList<>();
		List<String> caches = new ArrayList<>();
		collectSession(uris, caches);

		// Both lists always have the same length, so this only skips an empty session.
		if (uris.isEmpty() || caches.isEmpty())
			return;

		outState.putStringArray("sessionUris", uris.toArray(new String[] {}));
		outState.putStringArray("sessionCaches",
				caches.toArray(new String[] {}));

		if (ErrorLogger.DEBUG) {
			ErrorLogger.log("Saving uris in onSaveInstanceState: " + uris.toString());
			ErrorLogger.log("Saving caches in onSaveInstanceState: " + caches.toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bootstrap.install(this);
		super.onCreate(savedInstanceState);
		// Uses the same helper as onConfigurationChanged, so the soft input mode always follows
		// the current configuration.
		getWindow().setSoftInputMode(
				AppHelper.getSoftInputMode(getResources().getConfiguration()));

		setContentView(R.layout.main);

		DatabaseHelper databaseHelper = new DatabaseHelper(this);
		dbHelper = databaseHelper;
		recentFiles = new RecentFiles(databaseHelper);
		fileHelper = new FileHelper(dbHelper);

		drawerLayout = findViewById(R.id.drawer_layout);
		navigationView = findViewById(R.id.navigation_view);

		endNavigationView = findViewById(R.id.nav_end_view);
		drawerMenuHelper = new DrawerMenuHelper();
		// Both drawers are registered, but only the start drawer's menu is filled here. The end
		// drawer is given to the FolderDrawer below.
		drawerMenuHelper.register(navigationView);
		drawerMenuHelper.register(endNavigationView);
		drawerMenuHelper.populate(this, navigationView, fileHelper, true);

		folderDrawer = new FolderDrawer(this);
		folderDrawer.attach(drawerLayout, endNavigationView);

		navigationView
				.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

					@Override
					public boolean onNavigationItemSelected(final MenuItem menuItem) {
						// Runs the chosen item's action later, after the drawer close has started
						// (see the postDelayed below).
						Runnable drawerAction = new Runnable() {
							@Override
							public void run() {
								if (menuItem.getItemId() == R.id.menu_recent) {
									// Tapping Recent while recent mode is already current does
									// nothing, so the same mode is not started over itself.
									// Bookmarks below follows the same rule.
									if (currentMode != null
											&& "recent_mode"
											.equals(currentMode
													.getTag()))
										return;

									startSupportActionMode(recentMode);
								} else if (menuItem.getItemId() == R.id.menu_settings) {
									Intent i = new Intent(
											MainActivity.this, SettingsActivity.class);
									// Request code 2 comes back to the settings branch of
									// onActivityResult.
									startActivityForResult(i, 2);
								} else if (menuItem.getItemId() == R.id.menu_bookmarks) {
									if (currentMode != null
											&& "bookmark_mode"
											.equals(currentMode
													.getTag()))
										return;

									startSupportActionMode(bookmarkMode);
								} else if (menuItem.getItemId() == R.id.menu_exit) {
									// Finishes whatever result it receives.
									ResultCallback exitCallback = new ResultCallback() {
										@Override
										public void onResult(boolean result) {
											finish();
										}
									};

									// After a successful save, it either stays with a toast or
									// finishes, depending on AppHelper.shouldStayAfterSave. A
									// failed save leaves the screen open.
									ResultCallback saveCallback = new ResultCallback() {
										@Override
										public void onResult(boolean result) {
											if (result) {
												if (AppHelper
														.shouldStayAfterSave(MainActivity.this)) {
													Toast.makeText(
															MainActivity.this,
															R.string.save_success,
															Toast.LENGTH_SHORT)
															.show();
												} else {
													finish();
												}
											}
										}
									};

									// The editor stack decides which of the two callbacks runs for
									// the unsaved tabs.
									getEditorStack().promptUnsavedFiles(saveCallback,
											exitCallback);
								} else {
									drawerMenuHelper
											.handleItem(MainActivity.this, menuItem);
								}
							}
						};

						// Closes the drawer first, then runs the action 300 ms later on the drawer
						// layout's handler, so a new mode, screen or dialog starts after the
						// drawer has begun closing.
						drawerLayout.closeDrawer(
								navigationView);
						drawerLayout.postDelayed(
								drawerAction, 300);

						// Returning true marks the tapped item as handled for the navigation view.
						return true;
					}
				});

		Toolbar toolbar = findViewById(R.id.toolbar);
		// Registered as a drawer listener, so the toolbar icon follows drawer slides. syncState in
		// onPostCreate sets its first state.
		drawerToggle = new ActionBarDrawerToggle(
				this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		setSupportActionBar(toolbar);
		drawerLayout.addDrawerListener(drawerToggle);

		optionsMenuHelper = new OptionsMenuHelper(this);

		editorStack = findViewById(R.id.editor);
		editorStack.setFileChangedListener(this);
		editorStack.setAppBarListener(this);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The readOnly preference is inverted into the editable flag. It defaults to editable.
		editorStack.setEditable(!prefs.getBoolean("readOnly", false));
		editorStack.setImeBehavior(prefs.getString("imeBehavior",
				ImeDefaults.getDefault(prefs)));
		editorStack.setAutoCap(prefs.getBoolean("autoCap", false));

		// Accessory view

		View accessoryView = findViewById(R.id.accessory_view);

		accessoryView.setHorizontalScrollBarEnabled(false);

		LinearLayout appbar = findViewById(R.id.appbar);
		appBarHelper = new AppBarHelper(this, appbar);
		appBarHelper.setVisible(prefs.getBoolean("appBar", true));

		LinearLayout layout = findViewById(R.id.accessory_content);
		AccessoryKeys accessoryKeys = new AccessoryKeys();
		accessoryKeys.attach(this, layout);
		// Replaces the current selection with the key's text, whichever way it was made. With no
		// selection, start equals end, so the text is inserted at the cursor, or at the start of
		// a text that has no cursor yet.
		accessoryKeys.setKeyListener(new AccessoryKeys.KeyListener() {
			@Override
			public void onKey(String key) {
				TextEditor editor = editorStack
						.getActiveEditor();
				if (editor == null || !editor.isEditable()) {
					return;
				}

				EditableText text = editor.getText();
				if (text == null) {
					return;
				}

				// Example: a selection dragged from 8 back to 3 gives start 8 and end 3, and the
				// replace below covers 3..8. With no selection span, both are -1 and clamp to 0.
				int start = Math.max(0, Selection.getSelectionStart(text));
				int end = Math.max(0, Selection.getSelectionEnd(text));
				text.replace(Math.min(start, end), Math.max(start, end), key, 0, key.length());
			}
		});
		// Sets the row's first visibility from preferences, before any action mode exists.
		updateAccessoryView();

		List<EditorFile> fileSources = new ArrayList<EditorFile>();
		String[] uris = null;
		String[] caches = null;
		// State from the bundle wins over preferences. The bundle only has these keys when
		// resumeSession was off at save time.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("sessionUris")
				&& savedInstanceState.containsKey("sessionCaches")) {
			if (ErrorLogger.DEBUG)
				ErrorLogger.log("Restoring from saved instance state.");

			uris = savedInstanceState.getStringArray("sessionUris");
			caches = savedInstanceState.getStringArray("sessionCaches");

		} else if (prefs.getBoolean("resumeSession", true)) {
			try {
				// Reads the JSON arrays that onStop wrote. If either parse throws, the exception
				// is logged, and a null array makes the length check below skip restoring.
				uris = AppHelper.parseStringArray(prefs.getString("sessionUris", null));
				caches = AppHelper.parseStringArray(prefs.getString("sessionCaches", null));
				if (ErrorLogger.DEBUG)
					ErrorLogger.log("Restoring from session, uri: "
							+ prefs.getString("sessionUris", null)
							+ " cache: "
							+ prefs.getString("sessionCaches", null));
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}

		}

		// Restores nothing unless both arrays exist and have equal length. Otherwise fileSources
		// stays empty, and the launch intent path below runs.
		if (uris != null && caches != null && uris.length == caches.length) {
			for (int i = 0; i < uris.length; i++) {
				String uri = uris[i];
				String cache = caches[i];

				if (ErrorLogger.DEBUG)
					ErrorLogger
							.log("Restoring file from "
									+ uri
									+ " when cache is "
									+ (TextUtils.isEmpty(cache) ? "null"
									: cache));

				// An empty URI gives a file with no location. The cache path is the one
				// collectSession wrote, or null for an unmodified file.
				EditorFile file = new EditorFile(this,
						TextUtils.isEmpty(uri) ? null : UriHelper.fromPath(
								this, uri));
				file.setCachePath(TextUtils.isEmpty(cache) ? null : cache);
				fileSources.add(file);
			}
		}

		// With no session, the launch intent becomes the first tab, and shared text is then added
		// by insertSharedText.
		if (fileSources.isEmpty()) {
			openFile(new EditorFile(this, getIntent()));
			if (isSendTextIntent(getIntent())) {
				insertSharedText(getIntent());
			}
		} else {
			// Restoring runs asynchronously. The launch intent is kept, unless the screen is made
			// again with the state that already holds it, and intentDeferred makes onNewIntent
			// queue later intents instead of opening them over the half-restored stack.
			if (savedInstanceState == null && (isViewOrEditIntent(getIntent())
					|| isSendTextIntent(getIntent()))) {
				pendingIntent = getIntent();
			}
			intentDeferred = true;
			restoreSession(fileSources, getString(R.string.restoring),
					new ResultCallback() {
						@Override
						public void onResult(boolean result) {
							// On success, each restored file goes into recents, and then the
							// pending intent is applied over the restored tabs. On failure, a
							// blank file is opened unless the pending intent names a file to view
							// or edit. Shared text is inserted in both cases.
							if (result) {
								for (EditorFile state : fileSources) {
									recordFileSource(state);
								}

								if (isViewOrEditIntent(pendingIntent)) {
									openFile(new EditorFile(
											MainActivity.this,
											pendingIntent));
								} else if (isSendTextIntent(pendingIntent)) {
									insertSharedText(pendingIntent);
								}
							} else {
								if (isViewOrEditIntent(pendingIntent)) {
									openFile(new EditorFile(
											MainActivity.this,
											pendingIntent));
								} else {
									openFile(new EditorFile(
											MainActivity.this));
								}
								if (isSendTextIntent(pendingIntent)) {
									insertSharedText(pendingIntent);
								}
							}

							intentDeferred = false;
						}
					});
		}

		// The application instance may be null. When present, prepare runs before the component is
		// read, and refresh runs after.
		if (BaseApplication.getInstance() != null) {
			BaseApplication.getInstance().prepare();
			appComponent = BaseApplication.getInstance().getComponent();
			BaseApplication.getInstance().refresh();
		}

		// The component attached here is destroyed in onDestroy.
		if (appComponent != null)
			appComponent.attach(this);
	}

	/**
	 * Shows the file in the stack and then records it in recents and analytics. Untitled files are
	 * activated but not recorded.
	 */
	public void openFile(EditorFile editorFile) {
		getEditorStack().activateFile(editorFile);
		recordFileSource(editorFile);
	}


	/**
	 * Files without a location are skipped. The recent entry uses the file path, or the URI string
	 * when there is no path. The source name lookup is wrapped because a throw there must not stop
	 * the file from opening.
	 */
	public final void recordFileSource(EditorFile source) {
		if (!source.hasLocation())
			return;

		String path = source.getPath();
		if (path == null) {
			path = source.getUriString();
		}

		recentFiles.add(path);
		Analytics.setProperty("file_type", AppHelper.getExtension(source
				.getName()));

		if (source.getSource() != null) {
			try {
				Analytics.setProperty("file_source", source.getSource().getSourceName(this));
			} catch (Throwable th) {
				ErrorLogger.logError(th);
			}
		}
	}

	/**
	 * The stack opens the files asynchronously with a progress message and passes a true or false
	 * result to callback. onCreate's handler covers both results.
	 */
	public void restoreSession(final List<EditorFile> fileSources, String msg,
								final ResultCallback callback) {
		getEditorStack().openFiles(fileSources, msg,
				callback);
	}

	@Override
	public void onStop() {
		super.onStop();

		// With resumeSession on, the session is written on every stop. For example, uris ["",
		// "a.txt"] are stored as ["","a.txt"]. apply() writes asynchronously. With the setting
		// off, nothing is written, and onCreate does not read the stored keys.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (!prefs.getBoolean("resumeSession", true)) {
			return;
		}

		List<String> uris = new ArrayList<>();
		List<String> caches = new ArrayList<>();
		collectSession(uris, caches);

		JSONArray urisJson = new JSONArray();
		for (String str : uris) {
			urisJson.put(str);
		}

		JSONArray cachesJson = new JSONArray();
		for (String str : caches) {
			cachesJson.put(str);
		}

		prefs.edit()
				.putString("sessionUris", urisJson.toString())
				.putString("sessionCaches", cachesJson.toString()).apply();

		if (ErrorLogger.DEBUG) {
			ErrorLogger.log("Saving uris in onStop: " + urisJson.toString());
			ErrorLogger.log("Saving caches in onStop: " + cachesJson.toString());
		}

	}

	@Override
	public void onStorageReady() {
		super.onStorageReady();
		if (folderDrawer != null)
			folderDrawer.showFolder(new LocalFolder(Environment
					.getExternalStorageDirectory()));
	}

	@Override
	public void disableFolderDrawer() {
		if (folderDrawer != null)
			folderDrawer.setEnabled(false);
	}

	@Override
	public void restoreFolderDrawer() {
		if (folderDrawer != null)
			folderDrawer.setEnabled(PreferenceManager
					.getDefaultSharedPreferences(this).getBoolean("folderDrawer",
							true));
	}

	/**
	 * Any throw while building or showing the dialog is logged instead of crashing the screen.
	 */
	public void showInfoDialog(DialogInfo info) {
		try {
			InfoDialog infoDialog = new InfoDialog(this, info);
			infoDialog.show();
		} catch (Throwable t) {
			ErrorLogger.logError(t);
		}

	}

	/**
	 * currentMode is nulled here even if finish() does not trigger onSupportActionModeFinished.
	 */
	public void exitCurrentMode() {
		if (currentMode != null)
			currentMode.finish();
		currentMode = null;
	}

	public ActionMode getCurrentMode() {
		return currentMode;
	}

	public SQLiteOpenHelper getDbHelper() {
		return dbHelper;
	}

	public EditorStack getEditorStack() {
		return editorStack;
	}

	/**
	 * onSupportActionModeFinished clears currentMode and onSupportActionModeStarted sets it
	 * before refreshing, because updateAccessoryView and
	 * updateNavigationChecks read currentMode.
	 */
	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		super.onSupportActionModeFinished(mode);
		currentMode = null;
		supportInvalidateOptionsMenu();
		updateAccessoryView();
		updateNavigationChecks();
	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		super.onSupportActionModeStarted(mode);

		currentMode = mode;

		updateAccessoryView();
		updateNavigationChecks();
	}

	/**
	 * Unchecks every start drawer item, then checks the one matching the current mode's tag. A
	 * mode with any other tag, or no mode, leaves all items unchecked.
	 */
	public final void updateNavigationChecks() {
		if (navigationView == null || navigationView.getMenu() == null)
			return;

		Menu menu = navigationView.getMenu();
		for (int i = 0, size = menu.size(); i < size; i++) {
			menu.getItem(i).setChecked(false);
		}

		if (currentMode == null)
			return;

		MenuItem item;
		if ("bookmark_mode".equals(currentMode.getTag())) {
			item = menu.findItem(R.id.menu_bookmarks);
			if (item != null)
				item.setChecked(true);
		} else if ("recent_mode".equals(currentMode.getTag())) {
			item = menu.findItem(R.id.menu_recent);
			if (item != null)
				item.setChecked(true);
		}
	}

	/**
	 * Called back by the editor stack through AppBarListener. It only reflows the bar when the bar
	 * exists.
	 */
	@Override
	public void refreshAppBar() {
		if (appBarHelper != null)
			appBarHelper.refreshLayout();
	}

	public void setAppBarVisible(boolean visible) {
		if (appBarHelper != null)
			appBarHelper.setVisible(visible);
	}

	/**
	 * The helper fills the menu, and returning true makes it show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenuHelper.create(menu);
		return true;
	}

	/**
	 * The drawer toggle sees every item first. Its result is ignored, so every item is reported as
	 * handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		drawerToggle.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Order: close the database, release the shared pool, clear the cache on a separate thread,
	 * destroy the component, then let the superclass finish teardown.
	 */
	@Override
	public void onDestroy() {
		if (dbHelper != null)
			dbHelper.close();

		ResourcePool.shared.release();

		// The cache is cleared on its own thread so the clearing work stays off the main thread
		// during destroy.
		new Thread() {
			@Override
			public void run() {
				CacheManager.instance.clear();
			}
		}.start();

		if (appComponent != null)
			appComponent.destroy();

		super.onDestroy();
	}

	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event) {
		int metaState = event.getMetaState();
		// Shortcuts arrive with the Ctrl bits set; ignore them.
		metaState = metaState & ~KeyEvent.META_CTRL_MASK;

		// Example: Ctrl+S leaves no modifiers after the mask, so it saves. Ctrl+Shift+Z keeps only
		// the Shift bits, so it falls to the Shift branch and redoes.
		if (KeyEvent.metaStateHasNoModifiers(metaState)) {
			if (keyCode == KeyEvent.KEYCODE_S) {
				// A null callback means nothing runs after the save beyond saveText's own
				// handling.
				saveText(null);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_Z) {
				TextEditor editor = getEditorStack().getActiveEditor();
				if (editor != null && editor.isEditable()
						&& editor.getCommandStack().canUndo()) {
					editor.getCommandStack().undo();
				}
				// Returns true even when there is nothing to undo, so the shortcut is consumed and
				// goes no further.
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_Y) {
				TextEditor editor = getEditorStack().getActiveEditor();
				if (editor != null && editor.isEditable()
						&& editor.getCommandStack().canRedo()) {
					editor.getCommandStack().redo();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_F) {
				onSearchRequested();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_W) {
				// Ctrl+W closes the active tab, asking first if it has unsaved changes.
				promptSaveBeforeExit();
				return true;
			}
		} else if (KeyEvent.metaStateHasModifiers(metaState,
				KeyEvent.META_SHIFT_ON)) {

			if (keyCode == KeyEvent.KEYCODE_Z) {
				TextEditor editor = getEditorStack().getActiveEditor();
				if (editor != null && editor.isEditable()
						&& editor.getCommandStack().canRedo()) {
					editor.getCommandStack().redo();
				}
				return true;
			}
		}

		// Any other key or modifier combination falls back to the default shortcut handling.
		return super.onKeyShortcut(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Intents that are neither view/edit with data nor send with text are ignored. While
		// restoring, the intent waits in pendingIntent, replacing any earlier one.
		super.onNewIntent(intent);

		if (isViewOrEditIntent(intent)) {
			if (intentDeferred) {
				pendingIntent = intent;
			} else {
				openFile(new EditorFile(this, intent));
			}
		} else if (isSendTextIntent(intent)) {
			if (intentDeferred) {
				pendingIntent = intent;
			} else {
				insertSharedText(intent);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume checks the open files for changes on disk and reapplies the folderDrawer
		// preference, which may have changed in settings.
		getEditorStack().checkFileOutOfDate();

		if (folderDrawer != null) {

			folderDrawer.setEnabled(PreferenceManager
					.getDefaultSharedPreferences(this).getBoolean(
							"folderDrawer", true));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu key order: close the start drawer if it is open, else close the end drawer if it is
		// open, else open the start drawer.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (drawerLayout != null && navigationView != null) {
				if (drawerLayout.isDrawerOpen(navigationView)) {
					drawerLayout.closeDrawer(navigationView);
				} else if (drawerLayout
						.isDrawerOpen(endNavigationView)) {
					drawerLayout.closeDrawer(endNavigationView);
				} else {
					drawerLayout.openDrawer(Gravity.START);
				}
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With an action mode on screen, back goes to the default handling and skips the
			// drawer, undo and exit logic below.
			if (currentMode != null)
				return super.onKeyDown(keyCode, event);

			if (drawerLayout != null && navigationView != null) {
				if (drawerLayout.isDrawerOpen(navigationView)) {
					drawerLayout.closeDrawer(navigationView);
					return true;
				} else if (drawerLayout
						.isDrawerOpen(endNavigationView)) {
					drawerLayout.closeDrawer(endNavigationView);
					return true;
				}
			}

			TextEditor editor = getEditorStack().getActiveEditor();
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			// With backKeyUndo on, back undoes one step while undo is possible. exitTime resets so
			// the double-press count starts over.
			if (sp.getBoolean("backKeyUndo", false) && editor != null
					&& editor.getCommandStack().canUndo()) {
				editor.getCommandStack().undo();
				exitTime = -1;
				return true;
			}

			// A failed save resets exitTime, so the next back press shows the toast again instead
			// of exiting.
			ResultCallback saveCallback = new ResultCallback() {
				@Override
				public void onResult(boolean result) {
					if (result) {
						if (AppHelper
								.shouldStayAfterSave(MainActivity.this)) {
							Toast.makeText(MainActivity.this,
									R.string.save_success,
									Toast.LENGTH_SHORT)
									.show();
						} else {
							finish();
						}

					} else {
						exitTime = -1;
					}
				}

			};

			// A false result starts the double-press rule. Example: the first press at t=10000
			// shows the toast and stores 10000. A second press at 11500 (1500 < 2000) finishes. A
			// second press at 12500 (2500 ms) shows the toast again and stores 12500.
			ResultCallback exitCallback = new ResultCallback() {

				@Override
				public void onResult(boolean result) {
					if (result) {
						finish();
					} else {

						if (exitTime != -1
								&& (System.currentTimeMillis() - exitTime) < 2000) {
							if (System.currentTimeMillis() - exitTime < 2000) {
								finish();
							} else {
								exitTime = -1;
							}
						} else {
							Toast.makeText(MainActivity.this,
									getString(R.string.exitDesc),
									Toast.LENGTH_SHORT).show();
							exitTime = System.currentTimeMillis();
						}
					}
				}

			};

			// Back is always consumed here. Whether the screen closes depends on the callbacks
			// above.
			getEditorStack().promptUnsavedFiles(saveCallback, exitCallback);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * For a modified active tab, offers three choices. Yes saves and closes the tab only if the
	 * save succeeds. No closes without saving and runs FileCloseHandler.afterClose. Cancel does
	 * nothing. An unmodified tab closes at once. With no active tab or editor, nothing happens.
	 */
	public void promptSaveBeforeExit() {
		final TextEditor editor = getEditorStack().getActiveEditor();
		final EditorFile editorFile = getEditorStack()
				.getActiveFile();

		if (editor != null && editorFile != null) {
			if (editor.getCommandStack().isModified()) {
				// Inflated with a null root because the view becomes the dialog's custom title.
				View dialogTitle = LayoutInflater.from(this).inflate(
						R.layout.dialog_title, null);
				TextView textView = dialogTitle
						.findViewById(R.id.name);
				textView.setText(R.string.save);

				new AlertDialog.Builder(this)
						.setCustomTitle(dialogTitle)
						.setMessage(R.string.save_file)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										saveText(new ResultCallback() {
											@Override
											public void onResult(boolean success) {
												if (success) {
													getEditorStack().closeActiveTab();
												}
											}
										});
									}
								})
						.setNeutralButton(R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										getEditorStack().closeActiveTab();
										FileCloseHandler.afterClose(MainActivity.this);
									}
								})
						.setNegativeButton(R.string.cancel, null)
						.create().show();
			} else {
				getEditorStack().closeActiveTab();
				FileCloseHandler.afterClose(this);
			}
		}
	}

	/**
	 * Does nothing, and never calls the callback, when there is no active editor, text or file. A
	 * file with a location is saved in the background and marked saved only when no Throwable came
	 * back; a Throwable is shown. An untitled file goes through SaveDialog.
	 */
	public void saveText(final ResultCallback callback) {
		final TextEditor editor = getEditorStack().getActiveEditor();
		final EditorFile editorFile = getEditorStack()
				.getActiveFile();

		if (editor == null || editor.getText() == null || editorFile == null) {
			return;
		}

		if (editorFile.hasLocation()) {
			TaskRunner.run(this, null, editor,
					new BackgroundWork() {
						@Override
						public Object run(Object... params) {
							// The Throwable is returned rather than thrown, so onDone can tell
							// success (null) from failure on the main thread.
							try {
								StorageLock.save(MainActivity.this,
										editorFile, editor.getText(),
										editorFile.getCharset());
								return null;
							} catch (Throwable th) {
								return th;
							}
						}

						@Override
						public void onDone(Object result) {
							if (result == null) {
								editor.getCommandStack().markSaved();
							} else {
								AppHelper.showError(MainActivity.this, R.string.error_saving, (Throwable) result, true);
							}
							if (callback != null) {
								callback.onResult(result == null);
							}
						}
					});
		} else {
			// SaveDialog is subclassed so its background save goes through the same TaskRunner as
			// a located file, and its results reach callback.
			SaveDialog saveDialog = new SaveDialog(this,
					editor) {
				@Override
				public void onSaved(Context context) {
					editor.getCommandStack().markSaved();
					finishSave(context);
					if (callback != null) {
						callback.onResult(true);
					}
				}

				@Override
				public void runSave(BackgroundWork handler) {
					TaskRunner.run(MainActivity.this, null,
							editor, handler);
				}

				@Override
				public void onSaveFailed(Context context, Throwable th) {
					// The dialog has told the user of the error.
					if (callback != null) {
						callback.onResult(false);
					}
				}
			};

			saveDialog.bind(editor.getText(), editorFile);
			saveDialog.show();
		}
	}

	/**
	 * Set by saveAs and used by the request-6 branch of onActivityResult. It is called and cleared
	 * only when that branch's save task finishes.
	 */
	public ResultCallback pendingCallback;

	/**
	 * Suggests a name to SaveActivity. A located file keeps its name. An untitled file gets an
	 * extension from its language mode, or "txt". Example: an untitled file named "notes" with no
	 * language mode is offered as "notes.txt".
	 */
	public void saveAs(ResultCallback callback) {
		TextEditor editor = getEditorStack().getActiveEditor();
		EditorFile editorFile = getEditorStack().getActiveFile();
		if (editor == null || editor.getText() == null || editorFile == null) {
			return;
		}

		pendingCallback = callback;
		Intent i = new Intent(this, SaveActivity.class);
		if (editorFile.hasLocation()) {
			i.putExtra("name", editorFile.getName());
		} else {
			String extension = null;
			String languageName;
			if (editor.getText().getLanguageMode() != null
					&& !TextUtils.isEmpty(languageName = editor.getText().getLanguageMode().getName())) {
				extension = AppHelper.extensionForLanguage(languageName);
			}

			if (TextUtils.isEmpty(extension)) {
				extension = "txt";
			}

			i.putExtra("name", editorFile.getName() + "." + extension);
		}

		i.putExtra("charset", editorFile.getCharset());

		// Request code 6 comes back to the SaveActivity branch of onActivityResult.
		startActivityForResult(i, 6);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes used here: 2 settings, 4 OpenActivity, 10 a picked document URI, 5 a
		// result carrying a path that is passed to openPath, and 6 SaveActivity.
		if (requestCode == 2) {
			// Returned from the settings screen
			if (BaseApplication.getInstance() != null) {
				// Refreshes the application on every return from settings, including a cancelled
				// one.
				BaseApplication.getInstance().refresh();
			}

			if (resultCode == RESULT_OK && data != null) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				// settingChanged reapplies every editor setting at once. Otherwise each flag
				// reapplies only its own setting.
				if (data.getBooleanExtra("settingChanged", false)) {
					editorStack.setGutterVisible(PreferenceManager
							.getDefaultSharedPreferences(this).getBoolean(
									"lineNumbers", true));
					editorStack.applyLineWrap();
					editorStack.refreshEditors();
					editorStack.refreshAutoSave();
					editorStack.setImeBehavior(prefs.getString(
							"imeBehavior", ImeDefaults.getDefault(prefs)));
					editorStack.setAutoCap(prefs.getBoolean("autoCap", false));

					updateAccessoryView();
					drawerMenuHelper.refresh(this, navigationView, fileHelper, true);
					if (appBarHelper != null) {
						appBarHelper.reload();
						appBarHelper.setVisible(PreferenceManager
								.getDefaultSharedPreferences(this).getBoolean(
										"appBar", true));
					}
				} else {
					if (data.getBooleanExtra("lineNumbersChanged", false)) {
						editorStack.setGutterVisible(prefs.getBoolean(
								"lineNumbers", true));
					}

					boolean styleChanged = data.getBooleanExtra(
							"editorStyleChanged", false);

					boolean lineWrapChanged = data.getBooleanExtra(
							"lineWrapChanged", false);
					// If both line wrap and style changed, only applyLineWrap runs.
					if (lineWrapChanged) {
						editorStack.applyLineWrap();
					} else if (styleChanged) {
						editorStack.refreshEditors();
					}

					if (data.getBooleanExtra("autoSaveChanged", false)) {
						editorStack.refreshAutoSave();
					}

					if (data.getBooleanExtra("imeBehaviorChanged", false)) {
						editorStack.setImeBehavior(prefs.getString(
								"imeBehavior", ImeDefaults.getDefault(prefs)));
					}

					if (data.getBooleanExtra("autoCapChanged", false)) {
						editorStack.setAutoCap(prefs.getBoolean("autoCap",
								false));
					}

					if (data.getBooleanExtra("accessoryViewChanged", false)) {
						updateAccessoryView();
					}
					if (data.getBooleanExtra("appBarChanged", false)) {
						if (appBarHelper != null) {
							appBarHelper.reload();
							appBarHelper.setVisible(PreferenceManager
									.getDefaultSharedPreferences(this)
									.getBoolean("appBar", true));
						}
					}
				}
			}

			// Checked after every return from settings, whatever the result. With unsaved changes,
			// the user is only told. Otherwise this instance finishes and a new one starts with
			// CLEAR_TOP and NEW_TASK, with no transition animation.
			if (!ThemeUtils.getSelectedTheme(this).equals(
					ThemeUtils.getAppliedTheme(this))) {
				// The theme has changed. Restart the activity to apply it,
				// or tell the user when that is not possible now.

				if (editorStack.hasUnsavedChanges()) {
					View dialogTitle = LayoutInflater.from(MainActivity.this)
							.inflate(R.layout.dialog_title, null);
					TextView titleText = dialogTitle
							.findViewById(R.id.name);
					titleText.setText(R.string.theme);

					new AlertDialog.Builder(this)
							.setCustomTitle(dialogTitle)
							.setMessage(getString(R.string.apply_theme))
							.setPositiveButton(R.string.ok, null)
							.create().show();
				} else {
					finish();
					Intent i = new Intent();
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setClass(this, getClass());
					startActivity(i);
					overridePendingTransition(0, 0);
				}
			}

		} else if (requestCode == 4) {
			// Returned from OpenActivity
			if (resultCode == RESULT_OK && data != null) {
				String path = data.getStringExtra("path");
				if (!TextUtils.isEmpty(path)) {
					openFile(new EditorFile(this,
							UriHelper.fromPath(this, path)));
				}
			}
			drawerMenuHelper.refresh(this, navigationView, fileHelper, true);
		} else if (requestCode == 10) {
			if (resultCode == RESULT_OK && data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					// The picked URI is passed to AppHelper.persistUri with both read and write
					// grant flags before the file is opened.
					AppHelper.persistUri(this, uri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					openFile(new EditorFile(this, uri));
				}
			}
		} else if (requestCode == 5) {
			if (data != null && resultCode == RESULT_OK) {
				String path = data.getStringExtra("path");
				if (!TextUtils.isEmpty(path)) {
					openPath(path);
				}
			}
			drawerMenuHelper.refresh(this, navigationView, fileHelper, true);
		} else if (requestCode == 6) {
			// Returned from SaveActivity
			if (resultCode == RESULT_OK && data != null) {
				final String folder = data.getStringExtra("folder");
				final String name = data.getStringExtra("name");
				final String charset = data.getStringExtra("charset");

				final EditorFile editorFile = getEditorStack()
						.getActiveFile();
				final TextEditor editor = getEditorStack().getActiveEditor();
				// Saves only with a folder, a name, an active file and an editor. Otherwise
				// nothing is saved, and pendingCallback is neither called nor cleared.
				if (!TextUtils.isEmpty(folder) && !TextUtils.isEmpty(name)
						&& editorFile != null && editor != null) {

					// The old extension is read on the UI thread before the rename. If the
					// extension changes, the text is reparsed in the background, and the spans are
					// swapped on the main thread in onTaskFinished.
					final String oldExt = AppHelper
							.getExtension(editorFile.getName());

					new BackgroundTask(this, false) {
						// Written on the background thread and read in onTaskFinished. It stays
						// null when the extension is unchanged or parsing failed, and then the
						// current spans are kept.
						public List parsed = null;

						@Override
						public Object doInBackground(Object... params) {
							EditorFile file = (EditorFile) params[0];
							EditableText text = (EditableText) params[1];
							try {
								Object saved = StorageLock.saveAs(
										MainActivity.this, file, text, UriHelper.fromPath(
												MainActivity.this, folder), name,
										charset);

								String newExtension = AppHelper.getExtension(name);
								// Example: renaming "a.txt" to "a.java" changes the extension, so
								// the text is reparsed. Saving "a.txt" as "b.txt" skips parsing.
								if (!oldExt.equals(newExtension)) {
									// Parse again for the new file type
									LanguageMode parser = new TextLanguage(
											MainActivity.this, name, null);
									text.setLanguageMode(parser);
									try {
										parsed = parser.parseSpans(text.toString());
									} catch (Throwable e) {
										ErrorLogger.logError(
												"Error when parsing appended text: ", e);
										// A parse failure, including running out of memory, does
										// not undo the save. The saved result is still returned,
										// with parsed left null.
										if (e instanceof OutOfMemoryError) {
											System.gc();
										}
									}
								}
								return saved;
							} catch (Throwable th) {
								return th;
							}
						}

						@Override
						public void onTaskFinished(Object result) {
							// Only a DocumentSource counts as success: it updates the title and
							// subtitle, marks the text saved, swaps spans and shows a toast. Any
							// other result, such as null, shows nothing and gives pendingCallback
							// false.
							if (result instanceof Throwable) {
								AppHelper.showError(
										MainActivity.this, R.string.error_saving,
										(Throwable) result, true);
							} else if (result instanceof DocumentSource) {
								DocumentSource source = (DocumentSource) result;
								if (MainActivity.this.getSupportActionBar() != null) {
									MainActivity.this.getSupportActionBar().setTitle(name);
									MainActivity.this.getSupportActionBar().setSubtitle(source.getDisplayPath());
								}
								editor.getCommandStack().markSaved();

								EditableText text = editor.getText();
								if (text != null && parsed != null) {
									text.clearSpans();
									text.addSpans(parsed, false);
									text.invalidateSpans();
								}

								Toast.makeText(MainActivity.this,
										R.string.save_success,
										Toast.LENGTH_SHORT).show();
							}

							if (pendingCallback != null) {
								pendingCallback
										.onResult(result instanceof DocumentSource);
								pendingCallback = null;
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, editorFile,
							editor.getText());
				}
			}

			// The drawer menu is refreshed after every return from SaveActivity, whether or not
			// anything was saved.
			drawerMenuHelper.refresh(this, navigationView, fileHelper, true);
		}
	}

	@Override
	public final void openPath(String path) {
		Intent i = new Intent(this, OpenActivity.class);
		i.putExtra("path", path);
		startActivityForResult(i, 4);
	}

	@Override
	public boolean onSearchRequested() {
		TextEditor editor = getEditorStack().getActiveEditor();
		if (editor == null || editor.getText() == null) {
			return false;
		}

		if (searchDialog == null) {
			searchDialog = new SearchDialog(this);
		}

		searchDialog.show();
		return true;
	}

	@Override
	public void onFileChanged(EditorFile editorFile) {
		if (editorFile == null) {
			return;
		}

		if (getSupportActionBar() != null) {
			if (getEditorStack().isReadOnly()) {
				getSupportActionBar().setTitle(editorFile.getName());
			} else {
				int pos = getEditorStack().indexOfFile(editorFile);
				TextEditor textEditor = getEditorStack().getEditorAt(pos);
				getSupportActionBar()
						.setTitle((textEditor != null && textEditor
								.getCommandStack().isModified() ? "*" : "")
								+ editorFile.getName());

			}

			getSupportActionBar().setSubtitle(editorFile.getDescription());
		}

		if (folderDrawer != null) {
			// The folder drawer moves only when the URI differs from the last one shown.
			// TextUtils.equals treats two null URIs as equal, so switching between untitled tabs
			// leaves the drawer in place.
			if (lastFile != null
					&& TextUtils.equals(editorFile.getUriString(),
					lastFile.getUriString())) {
				return;
			}

			lastFile = editorFile;

			DocumentSource source = editorFile.getSource();
			if (source == null) {
				folderDrawer.showFolder(new LocalFolder(Environment
						.getExternalStorageDirectory()));
			} else {
				folderDrawer.showFolder(source.getFolder());
			}
		}
	}
	/**
	 * The file the folder drawer was last pointed at. It is compared by URI string in
	 * onFileChanged.
	 */
	public EditorFile lastFile;

	/**
	 * The row shows only when accessoryView is on and readOnly is off, and it is hidden during
	 * preview, recent or bookmark mode. The content shadow is then recomputed from the new
	 * visibility.
	 */
	public void updateAccessoryView() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		View accessoryView = findViewById(R.id.accessory_view);

		boolean show = (prefs.getBoolean("accessoryView", false) && !prefs
				.getBoolean("readOnly", false));

		if (show
				&& currentMode != null
				&& ("preview_mode".equals(currentMode.getTag())
				|| "recent_mode".equals(currentMode.getTag()) || "bookmark_mode"
				.equals(currentMode.getTag()))) {
			show = false;
		}

		if (accessoryView != null) {
			accessoryView.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		updateContentShadow();
	}

	/**
	 * When the accessory row or the app bar is visible, the shadow is contentShadow. Otherwise a
	 * dark theme uses contentShadow and a light theme uses topShadow.
	 */
	public void updateContentShadow() {
		FrameLayout container = findViewById(R.id.container);
		View accessoryView = findViewById(R.id.accessory_view);
		View appbar = findViewById(R.id.appbar);
		if (container != null) {
			if ((accessoryView != null && accessoryView.getVisibility() == View.VISIBLE)
					|| (appbar != null && appbar.getVisibility() == View.VISIBLE)) {
				container.setForeground(ThemeUtils.getDrawable(
						this, R.attr.contentShadow));
			} else {
				container.setForeground(ThemeUtils.getDrawable(
						this,
						ThemeUtils.isDarkTheme(this) ? R.attr.contentShadow
								: R.attr.topShadow));
			}
		}
	}

	public void showOpenMode() {
		startSupportActionMode(openMode);
	}

	/**
	 * Reuses the active tab only when it is untitled and empty. Otherwise a new untitled file is
	 * opened and its editor is used.
	 */
	public final void insertSharedText(Intent intent) {
		if (intent == null) {
			return;
		}

		EditorFile active = getEditorStack()
				.getActiveFile();
		TextEditor editor = getEditorStack().getActiveEditor();

		if (active == null || editor == null || active.hasLocation()
				|| !TextUtils.isEmpty(editor.getText())) {
			active = new EditorFile(this);
			openFile(active);

			editor = getEditorStack().getActiveEditor();
		}

		if (editor == null || editor.getText() == null) {
			return;
		}

		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		// If the detected separator is, for example, "\r\n", every "\r\n" becomes "\n" before
		// insertion.
		String lineSeparator = StorageLock.detectLineSeparator(text);
		if (!"\n".equals(lineSeparator)) {
			text = text.replace(lineSeparator, "\n");
		}

		EditableText editable = editor.getText();
		// The detected separator is stored on the file only when the editor was empty, so adding
		// text to a file that has content leaves its separator unchanged.
		if (editable.length() == 0) {
			active.setLineSeparator(lineSeparator);
		}

		// The text is appended at the end of the document, not at the cursor.
		editable.append(text);
	}

	public final boolean isViewOrEditIntent(Intent intent) {
		// Requires a data URI and the VIEW or EDIT action. A null intent is false, so
		// pendingIntent may be null when passed here.
		if (intent == null || intent.getData() == null) {
			return false;
		}

		String action = intent.getAction();
		return Intent.ACTION_VIEW.equals(action)
				|| Intent.ACTION_EDIT.equals(action);
	}

	public final boolean isSendTextIntent(Intent intent) {
		// Requires the SEND action with non-empty EXTRA_TEXT. SEND without text is ignored
		// everywhere this check is used.
		return intent != null && Intent.ACTION_SEND.equals(intent.getAction())
				&& !TextUtils.isEmpty(intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Override
	public void supportInvalidateOptionsMenu() {
		// While an action mode is current, only that mode's menu is rebuilt, not the activity's
		// options menu.
		if (currentMode != null) {
			currentMode.invalidate();
		} else {
			super.supportInvalidateOptionsMenu();
		}
	}

	public boolean isAppBarShown() {
		return appBarHelper != null && appBarHelper.isShown();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Reflows the app bar whenever window focus changes.
		if (appBarHelper != null) {
			appBarHelper.refreshLayout();
		}
	}

	@Override
	public void onPause() {

		if (getEditorStack() != null) {
			// Cursor positions are saved before the superclass pause runs.
			getEditorStack().saveAllCursors();
		}

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back is handled in onKeyDown.
	}

}
