/*
 * Runs a file browser screen. onCreate wires up the toolbar, the navigation drawer, a RecyclerView
 * backed by FileAdapter and a floating action menu, then picks a starting folder from the intent's
 * "path" extra, from getDefaultPath, or from external storage. Navigation in this class goes
 * through loadFolder, which records history, cancels any pending listing, lists the folder on a
 * background AsyncTask and hands the result to showFiles on the main thread. The menu, the back
 * key, the scroll listener and the dialogs all read and update the same shared state: currentFile,
 * history, filterEnabled, bookmarked, scrollOffset and fabVisible. The rename, delete and create
 * dialogs do their storage work through StorageLock off the main thread and call reload when it
 * succeeds.
 */
package com.draravel.edit.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.navigation.NavigationView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import unnamed.EntryAdapter;
import unnamed.ConfirmDialog;
import unnamed.R;
import unnamed.AppHelper;
import unnamed.DatabaseHelper;
import unnamed.FileFactory;
import unnamed.BackgroundTask;
import com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;
import unnamed.DrawerMenuHelper;
import unnamed.ArchiveFile;
import unnamed.RemoteFile;
import unnamed.FolderListener;
import unnamed.RecentFile;
import unnamed.FileItem;
import unnamed.InputDialog;
import unnamed.StorageLock;
import unnamed.FileHelper;
import unnamed.SearchFile;
import unnamed.AndroidDataDialog;
import unnamed.VirtualFile;
import unnamed.ThemeUtils;
import androidx.core.view.ActionProvider;
import unnamed.BookmarkList;
import unnamed.BookmarkDialog;
import unnamed.RestrictedPaths;
import unnamed.TintedDrawable;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import unnamed.LocalFile;
import unnamed.FileListing;

/**
 * Abstract base for browsing screens. Subclasses supply the default path, the FAB setup, scroll
 * tracking, what happens when a file is opened, row selection and the title. The FolderListener
 * callbacks onStorageReady and onPathSelected feed back into loadFolder.
 */
public abstract class FileActivity extends DocumentActivity implements FolderListener {

    /**
     * Folder whose contents the list shows. loadFolder sets it before starting the listing task,
     * and that task reads this field rather than its own argument.
     */
    public FileItem currentFile;
    /**
     * Passed to FileListing.listFiles. It is read from the "fileFilter" preference in onCreate and
     * flipped by the filter menu item.
     */
    public boolean filterEnabled = true;
    /**
     * Most recent listing task, kept so that a newer loadFolder call can cancel it while it is
     * still running.
     */
    public AsyncTask loadTask;
    public FileAdapter adapter;
    public DrawerLayout drawerLayout;
    public LinearLayout pathLayout;
    public HorizontalScrollView horizontalScroll;
    public NavigationView navigationView;
    public View progressView;
    public View emptyView;
    public DrawerMenuHelper navigator;
    /**
     * Built on dbHelper and handed to the drawer helper when it populates or refreshes.
     */
    public FileHelper bookmarkStore;
    /**
     * Shared by bookmarkStore and bookmarks, and closed in onDestroy.
     */
    public SQLiteOpenHelper dbHelper;
    public FloatingActionsMenu fabMenu;
    public FloatingActionButton fabA;
    public FloatingActionButton fabB;
    /**
     * Whether currentFile's path is bookmarked. It is recomputed during each listing, flipped by
     * the bookmark menu item, and chooses the star icon in onPrepareOptionsMenu.
     */
    public boolean bookmarked;
    /**
     * Theme secondary text color, used to tint the toolbar icons and each row's overflow button.
     */
    public int textColor2;

    /**
     * Whether the FAB menu is meant to be slid in. The scroll listener uses it to decide which
     * scroll direction counts toward toggling.
     */
    public boolean fabVisible = true;

    /**
     * Pixels scrolled in the direction that would toggle the FAB. It is reset to 0 on every toggle
     * and after every listing.
     */
    public int scrollOffset = 0;

    /**
     * Folders left by forward navigation, most recent on top. The back key pops from here.
     */
    public final Stack<FileItem> history = new Stack<>();

    public BookmarkList bookmarks;

    public LinearLayoutManager layoutManager;

    /**
     * Set when loadFolder moves to a different path and cleared by showFiles after it jumps to the
     * top. Reloading the same folder leaves the scroll position as it is.
     */
    public boolean resetScroll = false;

    // starting folder when the intent carries no path
    public abstract String getDefaultPath();

    /**
     * Called once from onCreate after the views are looked up and before the first listing.
     */
    public abstract void setupFabs(FloatingActionsMenu fabMenu, FloatingActionButton fabA, FloatingActionButton fabB);

    /**
     * When false, the scroll listener never hides or shows the FAB.
     */
    public abstract boolean canTrackScroll();

    /**
     * Consulted only when the intent carried no path. Returning false keeps the drawer closed on
     * start.
     */
    public boolean isDrawerAutoOpen() {
        return true;
    }

    /**
     * Called when a row that is not a directory is tapped.
     */
    public abstract void openFile(FileItem file);

    /**
     * Checked each time a row is bound, to pick its background color.
     */
    public abstract boolean isSelectedFile(FileItem file);

    @StringRes
    public abstract int getTitleRes();

    /**
     * Binds FileItem rows to file_entry holders. It also gives the fast scroller the first letter
     * of each name as the section label.
     */
    public final class FileAdapter extends EntryAdapter<FileItem, FileListing.FileHolder> implements FastScrollRecyclerView.SectionedAdapter {

        /**
         * 24-hour clock in the default locale. It is appended to dateFormat's output, giving text
         * such as "<date> 14:05".
         */
        public final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        public final DateFormat dateFormat = AppHelper.createDateFormat(FileActivity.this);

        @ColorInt
        public final int selectedColor = ThemeUtils.getColor(FileActivity.this, R.attr.fileSelectedColor);
        @ColorInt
        public final int accentColor = ThemeUtils.getColor(FileActivity.this, R.attr.colorAccent);

        public FileAdapter() {
            // Starts with an empty list; showFiles replaces the items after each listing.
            super(R.layout.file_entry, Collections.emptyList());
        }

        @Override
        public void convert(FileListing.FileHolder holder, FileItem file) {
            // A value of -1 means the time is unknown. The date view is then made INVISIBLE,
            // which, unlike GONE, keeps its space reserved in the row.
            long lastModified = file.lastModified();

            if (file.isDirectory()) {
                // Directories that are links get the link icon; plain directories get the folder
                // icon.
                holder.icon.setImageResource(file.isLink() ? R.drawable.link : R.drawable.folder);

                // Directories show no size, and GONE removes the size view from the layout.
                holder.sizeView.setVisibility(View.GONE);

                if (lastModified == -1) {
                    holder.dateView.setVisibility(View.INVISIBLE);
                } else {
                    holder.dateView.setVisibility(View.VISIBLE);
                    Date date = new Date(lastModified);
                    holder.dateView.setText(String.format("%s %s", dateFormat.format(date), timeFormat.format(date)));
                }

                // tap to trigger opening the folder
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On Android 13 and later, tapping the Android/data folder shows
                        // AndroidDataDialog instead of navigating into it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && file != null && RestrictedPaths.ANDROID_DATA.equals(file.getPath())) {
                            new AndroidDataDialog(FileActivity.this).show();
                            return;
                        }
                        // Passes true so the back key returns to the folder being left.
                        loadFolder(file, true);
                    }
                });

                // Directories get no overflow menu, so rename and delete are offered only for
                // files.
                holder.menuButton.setVisibility(View.GONE);
            } else {
                holder.icon.setImageResource(AppHelper.getFileIcon(file));

                holder.sizeView.setVisibility(View.VISIBLE);
                holder.sizeView.setText(AppHelper.formatSize(file.length()));

                if (lastModified == -1) {
                    holder.dateView.setVisibility(View.INVISIBLE);
                } else {
                    holder.dateView.setVisibility(View.VISIBLE);
                    Date date = new Date(lastModified);
                    holder.dateView.setText(String.format("%s %s", dateFormat.format(date), timeFormat.format(date)));
                }

                // tap to trigger opening the file
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFile(file);
                    }
                });

                holder.menuButton.setVisibility(View.VISIBLE);

                // The handler keeps the file and only a weak reference to the button it anchors
                // its popup to.
                holder.menuButton.setOnClickListener(new EntryMenuHandler(file, holder.menuButton));

                // Builds the overflow icon from the theme drawable plus textColor2 and the accent
                // color.
                holder.menuButton.setImageDrawable(new TintedDrawable(ContextCompat.getDrawable(FileActivity.this, R.drawable.ic_overflow_24dp), textColor2, accentColor));
            }

            // Rows that are not selected get a transparent background.
            holder.selectionBackground.setBackgroundColor(isSelectedFile(file) ? selectedColor : Color.TRANSPARENT);

            holder.nameView.setText(file.getName());
        }

        @Override
        public FileListing.FileHolder createViewHolder(View rootView) {
            return new FileListing.FileHolder(rootView);
        }

        @Override
        public String getSectionName(int position) {
            FileItem file = getItem(position);
            if (file == null) {
                return "";
            }

            String name = file.getName();
            if (TextUtils.isEmpty(name)) {
                return "";
            }

            return name.substring(0, 1);
        }
    }

    // --- UI hooks ---

    public final void updateFab() {
        if (isFabAllowed()) {
            fabA.setVisibility(View.VISIBLE);
        } else {
            fabA.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the same folder again without adding to history. Because the path does not change,
     * resetScroll stays false and the scroll position is kept.
     */
    public void reload() {
        loadFolder(currentFile, false);
    }

    public final void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void goToStorageRoot() {
        // Fallback start folder when neither the intent nor getDefaultPath gives a path.
        loadFolder(new LocalFile(Environment.getExternalStorageDirectory()), true);
    }

    /**
     * Navigation entry point. It does nothing for null, which lets callers pass FileFactory
     * results straight in. It updates history and scroll state, then lists the folder in the
     * background.
     */
    public final void loadFolder(FileItem file, final boolean addToHistory) {
        if (file == null) {
            return;
        }

        // History and the scroll reset apply only when the path actually changes. Moving from
        // /sdcard to /sdcard/Music with addToHistory pushes /sdcard, while relisting /sdcard
        // pushes nothing. On the very first load currentFile is null, so nothing is pushed.
        if (currentFile != null && !currentFile.getPath().equals(file.getPath())) {
            if (addToHistory) {
                history.push(currentFile);
            }

            resetScroll = true;
        }

        this.currentFile = file;

        // cancel the previous task
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // A cancelled AsyncTask does not get onPostExecute. A slow earlier listing therefore
            // cannot replace the list of the folder requested after it.
            loadTask.cancel(true);
        }

        loadTask = new AsyncTask<Void, Void, Pair<List<FileItem>, Throwable>>() {

            // Any Throwable is caught and paired with an empty list. The main thread still gets a
            // result, shows the error, and shows the empty view.
            public Pair<List<FileItem>, Throwable> loadFiles(Void... params) {
                try {
                    // The bookmark lookup runs in the background together with the listing, so the
                    // star is refreshed for each folder visited.
                    bookmarked = bookmarks.isBookmarked(currentFile.getPath());

                    return new Pair<>(FileListing.listFiles(FileActivity.this, currentFile, filterEnabled), null);
                } catch (Throwable error) {
                    return new Pair<>(Collections.<FileItem>emptyList(), error);
                }
            }

            public void showResult(Pair<List<FileItem>, Throwable> result) {
                if (result != null) {
                    // The error dialog comes first, and the empty list is still shown after it.
                    if (result.second != null) {
                        AppHelper.showError(FileActivity.this, R.string.operation_failed, result.second, true);
                    }

                    showFiles(result.first);

                    // Rebuilds the menu so the star icon matches the bookmark state just computed.
                    supportInvalidateOptionsMenu();
                    updateFab();
                }
            }

            @Override
            public Pair<List<FileItem>, Throwable> doInBackground(Void... params) {
                return loadFiles(params);
            }

            @Override
            public void onPostExecute(Pair<List<FileItem>, Throwable> result) {
                showResult(result);
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();

                emptyView.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);

                if (currentFile != null) {
                    int currentColor = ThemeUtils.getColor(emptyView.getContext(), R.attr.textColor);
                    int parentColor = ThemeUtils.getColor(emptyView.getContext(), R.attr.textColor2);

                    // update the path UI
                    FileListing.renderPath(pathLayout, horizontalScroll, currentFile, new FileListing.PathClickListener() {
                        @Override
                        public void onPathClick(String path) {
                            FileItem file = FileFactory.create(FileActivity.this, path);
                            if (file != null) {
                                loadFolder(file, true);
                            }
                        }
                    }, currentColor, parentColor, true);
                }
            }
        };

        AppHelper.execute(loadTask, new Void[0]);
    }

    /**
     * Runs on the main thread with the listing. A null list leaves the adapter unchanged, but the
     * spinner is still hidden and the empty view shown.
     */
    public void showFiles(List<FileItem> files) {
        if (files != null) {
            adapter.setItems(files);
            adapter.notifyDataSetChanged();

            if (resetScroll) {
                layoutManager.scrollToPosition(0);

                resetScroll = false;
            }
        }

        progressView.setVisibility(View.INVISIBLE);
        // The empty view is shown for a null list or a list with no items; otherwise it is hidden.
        emptyView.setVisibility(files == null || files.size() <= 0 ? View.VISIBLE : View.INVISIBLE);

        // Clears any scroll amount gathered in the previous folder, so the FAB toggle starts
        // fresh.
        scrollOffset = 0;

        // Whether the FAB appears depends on currentFile.canShowFab. Translation is reset in both
        // branches, so a menu slid out by scrolling comes back in place the next time it is shown.
        if (currentFile != null && currentFile.canShowFab(this)) {
            fabMenu.setTranslationY(0);
            if (fabMenu.getVisibility() != View.VISIBLE) {
                showFabWithAnimation();
            }

            fabVisible = true;
        } else {
            if (fabMenu.getVisibility() == View.VISIBLE) {
                hideFabView();
            }

            fabMenu.setTranslationY(0);
            fabVisible = false;
        }

        // Closes any expanded FAB submenu left open from the previous folder.
        fabMenu.collapse();
    }

    // --- Activity ---

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getTitleRes());
        }

        View frame = findViewById(R.id.frame);
        boolean darkTheme = ThemeUtils.isDarkTheme(this);
        // The dark theme uses the content shadow drawable as the frame background; other themes
        // use the top shadow.
        frame.setBackground(ThemeUtils.getDrawable(this, darkTheme ? R.attr.contentShadow : R.attr.topShadow));

        textColor2 = ThemeUtils.getColor(this, R.attr.textColor2);

        // The database helpers are created before the drawer is populated, because populate and
        // updateBookmarks read from them.
        dbHelper = new DatabaseHelper(this);
        bookmarkStore = new FileHelper(dbHelper);
        bookmarks = new BookmarkList(dbHelper);

        View splitter = findViewById(R.id.splitter);
        // The splitter view is shown only on large screens.
        splitter.setVisibility(ThemeUtils.isLargeScreen(this) ? View.VISIBLE : View.GONE);

        drawerLayout = findViewById(R.id.drawer_layout);

        pathLayout = findViewById(R.id.path);
        horizontalScroll = findViewById(R.id.horizontalView);
        progressView = findViewById(R.id.progress);
        emptyView = findViewById(R.id.empty);

        navigationView = findViewById(R.id.navigation_view);

        FastScrollRecyclerView listView = findViewById(R.id.recyclerView);

        fabMenu = findViewById(R.id.fab);
        fabA = findViewById(R.id.fab_a);
        fabB = findViewById(R.id.fab_b);

        setupFabs(fabMenu, fabA, fabB);

        navigator = new DrawerMenuHelper();
        navigator.populate(this, navigationView, bookmarkStore, false);

        navigator.updateBookmarks(navigationView, bookmarks);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem item) {
                // The exit item finishes the activity. Every other item is handed to the drawer
                // helper.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if (item.getItemId() == R.id.menu_exit) {
                            FileActivity.this.finish();
                            return;
                        }
                        navigator.handleItem(FileActivity.this, item);
                    }
                };

                drawerLayout.closeDrawer(navigationView);
                // Closes the drawer first and runs the item's action 300 ms later.
                drawerLayout.postDelayed(task, 300);

                return true;
            }
        });

        adapter = new FileAdapter();

        layoutManager = AppHelper.createLayoutManager(this);
        layoutManager.setSmoothScrollbarEnabled(true);
        listView.setLayoutManager(layoutManager);
        listView.setHasFixedSize(true);
        listView.setAdapter(adapter);
        listView.setScrollbarFadingEnabled(true);

        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds filePadding above the first row and below the last row only. With 10 items,
                // position 0 gets top padding and position 9 gets bottom padding; a single item
                // gets both.
                int itemCount = parent.getAdapter().getItemCount();
                int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

                if (position == 0) {
                    outRect.top = getResources().getDimensionPixelOffset(R.dimen.filePadding);
                } else {
                    outRect.top = 0;
                }

                if (position == itemCount - 1) {
                    outRect.bottom = getResources().getDimensionPixelOffset(R.dimen.filePadding);
                } else {
                    outRect.bottom = 0;
                }

                outRect.left = 0;
                outRect.right = 0;
            }
        });

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only scrolling that would change the FAB state is added up. If the FAB is
                // visible and the list scrolls down by 10, 10 and 10, the total of 30 passes 25
                // and animateFabOut resets it to 0. Scrolling up while the FAB is visible adds
                // nothing. When hidden, a total below -25 brings the FAB back.
                if (canTrackScroll()) {

                    if ((fabVisible && dy > 0)
                            || (!fabVisible && dy < 0)) {
                        scrollOffset += dy;
                    }

                    if (fabVisible && scrollOffset > 25) {
                        animateFabOut();
                    } else if (!fabVisible && scrollOffset < -25) {
                        animateFabIn();
                    }
                }
            }
        });

        // These calls do not check canTrackScroll: starting a fast-scroll brings the FAB in and
        // stopping it slides the FAB out.
        listView.setOnFastScrollStateChangeListener(new OnFastScrollStateChangeListener() {
            @Override
            public void onFastScrollStart() {
                animateFabIn();
            }

            @Override
            public void onFastScrollStop() {
                animateFabOut();
            }
        });

        // An explicit "path" extra takes priority over the subclass default.
        String path = null;
        Intent intent = getIntent();
        if (intent != null) {
            path = intent.getStringExtra("path");
        }

        // The filter preference is read before the first loadFolder, so the first listing already
        // uses it.
        filterEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fileFilter", true);

        // The drawer opens by itself only on the branch where the intent carried no path.
        if (path != null) {
            loadFolder(FileFactory.create(this, path), true);
        } else {
            path = getDefaultPath();
            if (path != null) {
                loadFolder(FileFactory.create(this, path), true);
            } else {
                goToStorageRoot();
            }

            if (isDrawerAutoOpen()) {
                drawerLayout.openDrawer(navigationView);
            }
        }

        if (BaseApplication.getInstance() != null) {
            BaseApplication.getInstance().createPreferences(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String path = data.getStringExtra("path");
                    if (!TextUtils.isEmpty(path)) {
                        loadFolder(FileFactory.create(this, path), true);
                    }
                }
            }

            navigator.refresh(this, navigationView, bookmarkStore, false);
        }
    }

    @Override
    public void onBackPressed() {
        // back navigation is handled in onKeyDown
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Sort
        MenuItem sortButton = menu.add(Menu.NONE, R.id.menu_sort, Menu.NONE, getText(R.string.sort));
        sortButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Returning no action view and reporting a submenu makes the sort item open a submenu,
        // which is rebuilt each time it is prepared.
        MenuItemCompat.setActionProvider(sortButton, new ActionProvider(this) {

            @Override
            public View onCreateActionView() {
                return null;
            }

            @Override
            public boolean hasSubMenu() {
                return true;
            }

            @Override
            public void onPrepareSubMenu(SubMenu subMenu) {
                // Clears the submenu first so that opening it again does not add the two entries
                // twice.
                subMenu.clear();

                MenuItem nameItem = subMenu.add(Menu.NONE, R.id.sort_name, Menu.NONE, R.string.name);
                MenuItem timeItem = subMenu.add(Menu.NONE, R.id.sort_time, Menu.NONE, R.string.last_modified);

                MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Stores sort code 1 for last modified and 0 for name under "fileSort".
                        // The folder is reloaded only when the stored value actually changes.
                        int sort;

                        if (item.getItemId() == R.id.sort_time) {
                            sort = 1;
                        } else {
                            sort = 0;
                        }

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FileActivity.this);
                        if (pref.getInt("fileSort", 0) != sort) {
                            pref.edit().putInt("fileSort", sort).apply();
                            FileActivity.this.reload();
                        }
                        return true;
                    }
                };

                nameItem.setOnMenuItemClickListener(listener);
                timeItem.setOnMenuItemClickListener(listener);

                // Makes the group exclusive so only one entry shows checked. A stored value of 1
                // checks the time entry; any other value checks name.
                subMenu.setGroupCheckable(Menu.NONE, true, true);
                int sort = PreferenceManager.getDefaultSharedPreferences(FileActivity.this).getInt("fileSort", 0);
                ((sort == 1) ? timeItem : nameItem).setChecked(true);

            }
        });

        //Bookmark
        MenuItem bookmarkButton = menu.add(Menu.NONE, R.id.menu_bookmark, Menu.NONE, getText(R.string.bookmark));
        bookmarkButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // File filter
        MenuItem filterButton = menu.add(Menu.NONE, R.id.menu_filter, Menu.NONE, getText(R.string.file_filter));
        filterButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout != null) {
                if (navigationView != null) {
                    if (drawerLayout.isDrawerOpen(navigationView)) {
                        drawerLayout.closeDrawer(navigationView);
                        return true;
                    }
                }
            }

            // if there is folder in the history, we show the history one
            if (!history.isEmpty()) {
                loadFolder(history.pop(), false);
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_filter) {
            filterEnabled = !filterEnabled;
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("fileFilter", filterEnabled).apply();

            supportInvalidateOptionsMenu();

            Toast.makeText(this, getString(R.string.file_filter) + ": " + getString(filterEnabled ? R.string.on : R.string.off), Toast.LENGTH_SHORT).show();

            reload();
        } else if (id == R.id.menu_bookmark) {
            if (currentFile == null) {
                return true;
            }

            // Removing a bookmark works by path and takes effect at once. Adding one asks for a
            // name, prefilled with the folder name and display path. bookmarked becomes true only
            // after a name is entered.
            if (bookmarked) {
                // cancel the current bookmark
                bookmarked = false;
                bookmarks.remove(currentFile.getPath());
                navigator.updateBookmarks(navigationView, bookmarks);

                supportInvalidateOptionsMenu();

                Toast.makeText(this, R.string.bookmark_removed, Toast.LENGTH_LONG).show();
            } else {
                // add the bookmark
                new BookmarkDialog(this, currentFile.getName(), currentFile.getDisplayPath()) {
                    @Override
                    public void onNameEntered(String name) {
                        bookmarked = true;
                        bookmarks.add(name, currentFile.getPath());
                        navigator.updateBookmarks(navigationView, bookmarks);

                        supportInvalidateOptionsMenu();

                        Toast.makeText(FileActivity.this, R.string.bookmark_added, Toast.LENGTH_LONG).show();
                    }
                }.show();
            }
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // update file filter icon
        MenuItem filterButton = menu.findItem(R.id.menu_filter);
        if (filterButton != null) {
            Drawable drawable = ContextCompat.getDrawable(this, filterEnabled ? R.drawable.ic_filter_on_24dp : R.drawable.ic_filter_off_24dp);
            drawable.setColorFilter(textColor2, PorterDuff.Mode.SRC_ATOP);
            filterButton.setIcon(drawable);
        }

        // update bookmark icon
        MenuItem bookmarkButton = menu.findItem(R.id.menu_bookmark);
        if (bookmarkButton != null) {
            // mutate gives this drawable its own state before the color filter is applied to it.
            Drawable drawable = ContextCompat.getDrawable(this, bookmarked ? R.drawable.ic_star_on_24dp : R.drawable.ic_star_off_24dp).mutate();
            drawable.setColorFilter(textColor2, PorterDuff.Mode.SRC_ATOP);
            bookmarkButton.setIcon(drawable);
        }

        // update sort icon
        MenuItem sortButton = menu.findItem(R.id.menu_sort);
        if (sortButton != null) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_sort_24dp);
            drawable.setColorFilter(textColor2, PorterDuff.Mode.SRC_ATOP);
            sortButton.setIcon(drawable);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStorageReady() {
        // reload the current folder
        if (currentFile != null) {
            loadFolder(currentFile, false);
        }
    }

    @Override
    public void onPathSelected(String path) {
        loadFolder(FileFactory.create(this, path), true);
    }

    /**
     * Stops any running scale animation and hides the menu at once. INVISIBLE keeps its layout
     * space.
     */
    public void hideFabView() {
        fabMenu.clearAnimation();
        fabMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * Slides the menu down by its height plus fab_margin plus 1 pixel, speeding up as it goes. For
     * example, a height of 56 and a margin of 16 give 73 pixels.
     */
    public final void animateFabOut() {
        int translationOffset = fabMenu.getHeight()
                + getResources().getDimensionPixelOffset(R.dimen.fab_margin) + 1;

        fabMenu.animate().translationY(translationOffset).setInterpolator(new AccelerateInterpolator(2f)).start();

        scrollOffset = 0;
        fabVisible = false;
    }

    /**
     * Returns the menu to its resting position, slowing down as it arrives.
     */
    public final void animateFabIn() {
        fabMenu.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2f)).start();

        scrollOffset = 0;
        fabVisible = true;
    }

    /**
     * Scales the menu from 0 to full size around its center over 200 ms. VISIBLE is set only in
     * onAnimationEnd; the state fields are updated right away.
     */
    public void showFabWithAnimation() {
        fabMenu.setTranslationY(0);
        fabVisible = true;
        scrollOffset = 0;

        PointF point = AppHelper.getCenter(fabMenu);
        ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, point.x, point.y);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fabMenu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animation.setInterpolator(new DecelerateInterpolator(2f));
        fabMenu.startAnimation(animation);
    }

    /**
     * Returns false when there is no folder, or when the folder is a recent, archive, remote,
     * search or virtual item. It returns true for any other kind, such as a LocalFile.
     */
    public final boolean isFabAllowed() {
        if (currentFile == null) {
            return false;
        }

        if (currentFile instanceof RecentFile) {
            return false;
        }

        if (currentFile instanceof ArchiveFile) {
            return false;
        }

        if (currentFile instanceof RemoteFile) {
            return false;
        }

        if (currentFile instanceof SearchFile) {
            return false;
        }

        return !(currentFile instanceof VirtualFile);
    }

    /**
     * Opens the per-file popup from R.menu.file. The anchor is held weakly; once it has been
     * collected, clicks and menu choices do nothing.
     */
    public class EntryMenuHandler implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

        public final FileItem file;
        public final WeakReference<View> anchorRef;

        public EntryMenuHandler(FileItem file, View anchor) {
            this.file = file;
            anchorRef = new WeakReference<>(anchor);
        }

        @Override
        public void onClick(View v) {
            View anchor = anchorRef.get();
            if (anchor == null) {
                return;
            }

            PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
            popupMenu.inflate(R.menu.file);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returns false when the anchor view is gone, so the choice is not reported as
            // handled.
            View anchor = anchorRef.get();
            if (anchor == null) {
                return false;
            }

            int itemId = item.getItemId();
            if (itemId == R.id.menu_rename) {
                new RenameDialog(FileActivity.this, file).show();
            } else if (itemId == R.id.menu_delete) {
                // The confirmation text includes the file's display path. Deletion runs in the
                // background, and success reloads the list while failure shows an error.
                ConfirmDialog dialog = new ConfirmDialog(FileActivity.this, getString(R.string.deleteConfirm), getString(R.string.deleteConfirmDesc) + "\n\n" + file.getDisplayPath());
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new BackgroundTask<Void, Throwable>(FileActivity.this, false) {
                            @Override
                            public Throwable doInBackground(Void... params) {
                                try {
                                    StorageLock.delete(FileActivity.this, file);
                                } catch (Throwable error) {
                                    return error;
                                }

                                return null;
                            }

                            @Override
                            public void onTaskFinished(Throwable error) {
                                if (error != null) {
                                    AppHelper.showError(FileActivity.this, R.string.operation_failed, error, false);
                                    return;
                                }

                                reload();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
                dialog.show();
            }

            return true;
        }
    }

    /**
     * Rename dialog for a single file, prefilled with its current name. OK renames it in the
     * background and reloads on success.
     */
    public class RenameDialog extends InputDialog {

        public FileItem file;

        public RenameDialog(Context context, FileItem file) {
            super(context);

            this.file = file;

            //  Dialog for Renaming Files
            setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The new name is read when OK is pressed, then passed into the background
                    // task.
                    final String newName = getInputText();

                    new BackgroundTask<Void, Throwable>(FileActivity.this, false) {
                        @Override
                        public Throwable doInBackground(Void... params) {
                            try {
                                StorageLock.rename(FileActivity.this, RenameDialog.this.file, newName);
                            } catch (Throwable error) {
                                return error;
                            }

                            return null;
                        }

                        @Override
                        public void onTaskFinished(Throwable error) {
                            if (error != null) {
                                AppHelper.showError(FileActivity.this, R.string.operation_failed, error, false);
                                return;
                            }

                            reload();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });

            setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
        }

        @Override
        public boolean validate(String name) {
            if (currentFile != null && adapter != null && adapter.getItems() != null
                    && !TextUtils.isEmpty(name)) {
                List<FileItem> files = new ArrayList<>(adapter.getItems());

                for (FileItem file : files) {
                    if (name.equalsIgnoreCase(file.getName())) {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }

        @Override
        public void bindTitle(TextView textView) {
            textView.setText(R.string.renameFile);
        }

        @Override
        public void bindInput(EditText editText) {
            super.bindInput(editText);

            // Puts the current name in the field after the base class has set up the input.
            editText.setText(file.getName());
        }

        @Override
        public void bindDescription(TextView textView) {
            textView.setText(R.string.create_file_desc);
        }
    }

    /**
     * Asks for a folder name and creates it inside currentFile in the background. Success reloads
     * the listing.
     */
    public class CreateFolderDialog extends InputDialog {

        public CreateFolderDialog(Context context) {
            super(context);

            setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If no folder is current, pressing OK does nothing.
                    if (currentFile != null) {
                        new BackgroundTask<Void, Throwable>(FileActivity.this, false) {
                            @Override
                            public Throwable doInBackground(Void... params) {
                                try {
                                    // A false result from createFolder is turned into an
                                    // IOException that names the input. It then reaches
                                    // onTaskFinished like any other I/O failure.
                                    if (!StorageLock.createFolder(FileActivity.this, currentFile, getInputText())) {
                                        throw new IOException("Folder creation failed for " + getInputText());
                                    }
                                } catch (IOException error) {
                                    return error;
                                }

                                return null;
                            }

                            @Override
                            public void onTaskFinished(Throwable error) {
                                if (error != null) {
                                    AppHelper.showError(FileActivity.this, R.string.operation_failed, error, true);
                                    return;
                                }

                                reload();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });

            setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
        }

        @Override
        public boolean validate(String name) {
            if (currentFile != null && adapter != null && adapter.getItems() != null
                    && !TextUtils.isEmpty(name)) {
                List<FileItem> files = new ArrayList<>(adapter.getItems());

                for (FileItem file : files) {
                    if (name.equalsIgnoreCase(file.getName())) {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }

        @Override
        public void bindTitle(TextView textView) {
            textView.setText(R.string.create_folder);
        }

        @Override
        public void bindDescription(TextView textView) {
            textView.setText(R.string.create_folder_desc);
        }
    }

    /**
     * Asks for a file name and creates the file inside currentFile in the background. Success
     * reloads the listing.
     */
    public class CreateFileDialog extends InputDialog {

        public CreateFileDialog(Context context) {
            super(context);

            setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (currentFile != null) {
                        new BackgroundTask<Void, Throwable>(FileActivity.this, false) {
                            @Override
                            public Throwable doInBackground(Void... params) {
                                try {
                                    // A false result from createFile becomes an IOException, so
                                    // the failure is reported through the error dialog.
                                    if (!StorageLock.createFile(FileActivity.this, currentFile, getInputText())) {
                                        throw new IOException("File creation failed for " + getInputText());
                                    }
                                } catch (IOException error) {
                                    return error;
                                }

                                return null;
                            }

                            @Override
                            public void onTaskFinished(Throwable error) {
                                if (error != null) {
                                    AppHelper.showError(FileActivity.this, R.string.operation_failed, error, true);
                                    return;
                                }

                                reload();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });

            setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
        }

        @Override
        public boolean validate(String name) {
            if (currentFile != null && adapter != null && adapter.getItems() != null
                    && !TextUtils.isEmpty(name)) {
                List<FileItem> files = new ArrayList<>(adapter.getItems());

                for (FileItem file : files) {
                    if (name.equalsIgnoreCase(file.getName())) {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }

        @Override
        public void bindTitle(TextView textView) {
            textView.setText(R.string.create_file);
        }

        @Override
        public void bindDescription(TextView textView) {
            textView.setText(R.string.create_file_desc);
        }
    }
}
