/*
 * Lets the user pick a storage location and returns its path to the calling screen as a "path"
 * extra with RESULT_OK. The list holds the external storage directory, the volumes StorageUtils
 * reports, and the remote entries saved in StorageStore. The floating menu adds remote entries in
 * three ways: FTP, WebDAV, GitHub and GitLab use dialogs; Dropbox uses an auth flow that is picked
 * up again in onResume; Google Drive uses the account chooser and a token fetch through
 * onActivityResult; OneDrive uses a login callback. Network lookups run as BackgroundTask jobs on
 * the thread pool. New entries go through onItemAdded, which saves them and rebuilds the adapter's
 * whole list.
 */
package com.draravel.edit.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.generated.BaseDrive;
import com.onedrive.sdk.generated.BaseItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.gitlab.api.GitlabAPI;
import org.gitlab.api.models.GitlabUser;
import org.kohsuke.github.GHPerson;
import org.kohsuke.github.GitHub;

import unnamed.AppHelper;
import unnamed.R;
import unnamed.BackgroundTask;
import unnamed.BaseActivity;
import unnamed.BaseListAdapter;
import unnamed.BaseViewHolder;
import unnamed.DatabaseHelper;
import unnamed.DeletableStorage;
import unnamed.DropboxCredentials;
import unnamed.DropboxHelper;
import unnamed.DropboxSession;
import unnamed.DropboxStorage;
import unnamed.EditDialog;
import unnamed.FabMenuDialog;
import unnamed.FabMenuItem;
import unnamed.FtpConfig;
import unnamed.FtpStorage;
import unnamed.FtpsStorage;
import unnamed.GitHubClientFactory;
import unnamed.GitHubDialog;
import unnamed.GitHubStorage;
import unnamed.GitLabClientFactory;
import unnamed.GitLabDialog;
import unnamed.GitLabStorage;
import unnamed.GoogleAuthHelper;
import unnamed.GoogleDriveStorage;
import unnamed.GoogleTokenUtils;
import unnamed.OneDriveAccount;
import unnamed.OneDriveAuth;
import unnamed.OneDriveSetup;
import unnamed.PlayServicesUtils;
import unnamed.StorageCallback;
import unnamed.StorageEntry;
import unnamed.StorageInfo;
import unnamed.StorageStore;
import unnamed.StorageUtils;
import unnamed.SftpStorage;
import unnamed.TintedDrawable;
import unnamed.ThemeUtils;
import unnamed.WebDavDialog;
import unnamed.WebDavStorage;

/**
 * Implements StorageCallback through onItemAdded. The FTP and WebDAV dialogs receive this activity
 * as their third argument, so what they produce ends up in the same save-and-rebuild path as the
 * Dropbox, Drive and OneDrive tasks.
 */
public class StorageActivity extends BaseActivity implements StorageCallback {

    /**
     * Created in onCreate and closed in onDestroy. It is shared by dataStore and by the
     * short-lived StorageStore objects that the GitHub and GitLab tasks build on their pool
     * threads.
     */
    public SQLiteOpenHelper databaseHelper;

    /**
     * Supplies the saved entries that buildStorageList appends after the device paths. It is also
     * where onItemAdded saves entries and where the delete menu action removes them.
     */
    public StorageStore dataStore;

    /**
     * The list is never patched in place; every change replaces its items with a fresh
     * buildStorageList result and then calls refresh.
     */
    public StorageAdapter adapter;

    /**
     * Every add action collapses it first, and the scroll listener slides it off-screen or back by
     * animating translationY.
     */
    public FloatingActionsMenu fabMenu;

    /**
     * Non-null only while an FTP-family dialog opened by showFtpDialog is on screen; its dismiss
     * listener sets it back to null. onConfigurationChanged forwards to it when present.
     */
    public EditDialog editDialog;

    /**
     * Account name returned by the chooser. It is read on the background thread by
     * fetchGoogleToken and copied into the Drive entry. It survives the recovery round trip, so
     * the retry for request code 8 uses the same account.
     */
    public String googleAccount;

    /**
     * Three states: null means not checked yet, otherwise the cached result of
     * isPlayServicesAvailable.
     */
    public Boolean playServicesAvailable;

    /**
     * Set when Dropbox auth starts and cleared by the next onResume, whether or not credentials
     * were found, so each auth attempt is handled at most once.
     */
    public boolean dropboxPending;

    /**
     * Tracks whether the floating menu is currently shown, so the scroll listener knows which
     * direction to accumulate.
     */
    public boolean fabVisible = true;

    /**
     * Pixels scrolled toward the opposite visibility state since the last toggle. Each animation
     * resets it to 0.
     */
    public int scrollOffset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs before setContentView, as Android requires, so BaseActivity has
        // finished its own setup first.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.storage);

        databaseHelper = new DatabaseHelper(this);
        dataStore = new StorageStore(databaseHelper);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists only after setSupportActionBar. The null check skips the title and
        // up-button setup if none was attached.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.storage_manager);
        }

        boolean darkTheme = ThemeUtils.isDarkTheme(this);
        // Dark themes get the contentShadow background and light themes get topShadow; each is
        // resolved from the theme attribute at runtime.
        findViewById(R.id.frame).setBackground(
                ThemeUtils.getDrawable(this, darkTheme ? R.attr.contentShadow :R.attr.topShadow));

        // The splitter view is shown only on large screens and removed from layout (GONE)
        // otherwise.
        findViewById(R.id.splitter).setVisibility(ThemeUtils.isLargeScreen(this) ? View.VISIBLE : View.GONE);

        fabMenu = findViewById(R.id.fab);

        // FTP servers
        final FloatingActionButton ftpSetting = new FloatingActionButton(getBaseContext());
        // Opens a small chooser instead of a dialog. Each choice passes a new config of the
        // matching type (FtpStorage, FtpsStorage or SftpStorage) to showFtpDialog, so one
        // EditDialog serves all three protocols.
        ftpSetting.setTitle("FTP/FTPS/SFTP");
        ftpSetting.setIcon(R.drawable.ic_net_24dp);
        ftpSetting.setSize(FloatingActionButton.SIZE_MINI);

        ftpSetting.setColorNormal(ThemeUtils.getColor(this, R.attr.colorAccent));
        ftpSetting.setColorPressed(ThemeUtils.getColor(this, R.attr.fabPressColor));
        ftpSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Collapsing first means the expanded menu is closed before the chooser dialog
                // appears over it.
                fabMenu.collapse();
                List<FabMenuItem> items = new ArrayList<FabMenuItem>();

                FabMenuItem ftp = new FabMenuItem("FTP", R.drawable.ic_net_24dp) {

                    @Override
                    public void onSelected() {
                        showFtpDialog(new FtpStorage());
                    }
                };
                items.add(ftp);

                FabMenuItem ftps = new FabMenuItem("FTPS", R.drawable.ic_net_24dp) {

                    @Override
                    public void onSelected() {
                        showFtpDialog(new FtpsStorage());
                    }
                };
                items.add(ftps);
                FabMenuItem sftp = new FabMenuItem("SFTP", R.drawable.ic_net_24dp) {

                    @Override
                    public void onSelected() {
                        showFtpDialog(new SftpStorage());
                    }
                };
                items.add(sftp);

                // FabMenuDialog lists the three items; picking one runs that item's onSelected
                // override.
                new FabMenuDialog(StorageActivity.this, items).show();
            }

        });
        fabMenu.addButton(ftpSetting);

        // WebDAV servers
        final FloatingActionButton davSetting = new FloatingActionButton(getBaseContext());
        davSetting.setTitle("WebDAV");
        davSetting.setIcon(R.drawable.ic_dav_24dp);
        davSetting.setSize(FloatingActionButton.SIZE_MINI);

        davSetting.setColorNormal(ThemeUtils.getColor(this, R.attr.colorAccent));
        davSetting.setColorPressed(ThemeUtils.getColor(this, R.attr.fabPressColor));
        davSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fabMenu.collapse();
                // A new empty WebDavStorage starts the add flow; the edit menu reuses this method
                // with an existing entry.
                showWebDavDialog(new WebDavStorage());
            }

        });
        fabMenu.addButton(davSetting);

        // Dropbox
        final FloatingActionButton addDropbox = new FloatingActionButton(getBaseContext());
        addDropbox.setTitle("Dropbox");
        addDropbox.setIcon(R.drawable.ic_dropbox_24dp);
        addDropbox.setSize(FloatingActionButton.SIZE_MINI);

        addDropbox.setColorNormal(ThemeUtils.getColor(this, R.attr.colorAccent));
        addDropbox.setColorPressed(ThemeUtils.getColor(this, R.attr.fabPressColor));
        addDropbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fabMenu.collapse();
                // startAuth leaves this screen for Dropbox authentication. When the user comes
                // back, onResume sees dropboxPending and reads the session credentials.
                DropboxHelper.startAuth(StorageActivity.this);
                dropboxPending = true;
            }

        });
        fabMenu.addButton(addDropbox);

        // The Google Drive button is added only when Play Services reports SUCCESS; the first call
        // here fills the cached availability flag.
        if (isPlayServicesAvailable()) {
            // Google Drive servers
            final FloatingActionButton addGoogleDrive = new FloatingActionButton(getBaseContext());
            addGoogleDrive.setTitle("Google Drive");
            addGoogleDrive.setIcon(R.drawable.ic_drive_24dp);
            addGoogleDrive.setSize(FloatingActionButton.SIZE_MINI);

            addGoogleDrive.setColorNormal(ThemeUtils.getColor(this, R.attr.colorAccent));
            addGoogleDrive.setColorPressed(ThemeUtils.getColor(this, R.attr.fabPressColor));
            addGoogleDrive.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fabMenu.collapse();

                    // Account chooser limited to the "com.google" account type. The result comes
                    // back in onActivityResult under request code 7, carrying the account name in
                    // KEY_ACCOUNT_NAME.
                    Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);

                    startActivityForResult(intent, 7);
                }

            });
            fabMenu.addButton(addGoogleDrive);
        }

        // OneDrive servers
        final FloatingActionButton addOneDrive = new FloatingActionButton(getBaseContext());
        addOneDrive.setTitle("OneDrive");
        addOneDrive.setIcon(R.drawable.ic_onedrive_24dp);
        addOneDrive.setSize(FloatingActionButton.SIZE_MINI);

        addOneDrive.setColorNormal(ThemeUtils.getColor(this, R.attr.colorAccent));
        addOneDrive.setColorPressed(ThemeUtils.getColor(this, R.attr.fabPressColor));

        addOneDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.collapse();
                // A fresh account object for each click. OneDriveCallback keeps it, fetchDriveInfo
                // fills in its name and id, and onItemAdded saves it.
                final OneDriveAccount account = new OneDriveAccount();
                // prepare is called before login on every click, so login always runs after
                // OneDrive setup.
                OneDriveSetup.prepare(StorageActivity.this);
                OneDriveAuth.login(StorageActivity.this, new OneDriveCallback(account), account);
            }
        });
        fabMenu.addButton(addOneDrive);

        // GitHub servers
        final FloatingActionButton gitHubSetting = new FloatingActionButton(getBaseContext());
        gitHubSetting.setTitle("GitHub");
        gitHubSetting.setIcon(R.drawable.ic_github_24dp);
        gitHubSetting.setSize(FloatingActionButton.SIZE_MINI);

        gitHubSetting.setColorNormal(ThemeUtils.getColor(this, R.attr.colorAccent));
        gitHubSetting.setColorPressed(ThemeUtils.getColor(this, R.attr.fabPressColor));
        gitHubSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fabMenu.collapse();
                showGitHubDialog(new GitHubStorage());
            }

        });
        fabMenu.addButton(gitHubSetting);

        // GitLab servers
        final FloatingActionButton gitLabSetting = new FloatingActionButton(getBaseContext());
        gitLabSetting.setTitle("GitLab");
        gitLabSetting.setIcon(R.drawable.ic_gitlab_24dp);
        gitLabSetting.setSize(FloatingActionButton.SIZE_MINI);

        gitLabSetting.setColorNormal(ThemeUtils.getColor(this, R.attr.colorAccent));
        gitLabSetting.setColorPressed(ThemeUtils.getColor(this, R.attr.fabPressColor));
        gitLabSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fabMenu.collapse();
                showGitLabDialog(new GitLabStorage());
            }

        });
        fabMenu.addButton(gitLabSetting);

        RecyclerView listView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = AppHelper.createLayoutManager(this);
        layoutManager.setSmoothScrollbarEnabled(true);
        listView.setLayoutManager(layoutManager);
        listView.setScrollbarFadingEnabled(true);

        // The adapter starts with the full list; later changes replace that list rather than
        // editing it.
        adapter = new StorageAdapter(buildStorageList());
        listView.setAdapter(adapter);

        // Adds 4dp above the first row and 4dp below the last row, and zero on every other side.
        // Example: with 5 items, size is decremented to 4, so only position 4 gets the bottom gap.
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int size = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
                // The position comes from the view's layout params, so it reflects where the
                // adapter has placed this view.
                int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

                if (position == 0) {
                    outRect.top = ThemeUtils.dpToPx(getResources(), 4);
                } else {
                    outRect.top = 0;
                }

                if (position == --size) {
                    outRect.bottom = ThemeUtils.dpToPx(getResources(), 4);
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
                // Hide or show the fab buttons according to the scroll state.

                if ((fabVisible && dy > 0) || (!fabVisible && dy < 0)) {
                    // Only movement toward a state change accumulates: downward while the menu is
                    // shown, upward while it is hidden. Example: while shown, scrolls of 10, 10
                    // and 10 reach 30, which passes 25 and hides the menu.
                    scrollOffset += dy;
                }

                // The threshold is 25 pixels in either direction. Because the offset is reset on
                // each toggle, a hide needs 25 fresh pixels of upward scrolling before the menu
                // shows again.
                if (fabVisible && scrollOffset > 25) {
                    animateHideFab();
                } else if (!fabVisible && scrollOffset < -25) {
                    animateShowFab();
                }
            }
        });

        // Preferences are created through the application instance only when getInstance returns
        // one; otherwise this step is skipped.
        if (BaseApplication.getInstance() != null) {
            BaseApplication.getInstance().createPreferences(false);
        }
    }

    private void animateHideFab() {
        // The slide distance is the menu height plus the fab margin plus one pixel. Example: a
        // 200px menu with a 16px margin moves down 217px.
        int distance = fabMenu.getHeight() + getResources().getDimensionPixelOffset(R.dimen.fab_margin) + 1;
        // Hiding accelerates away and showing decelerates into place, with factor 2 in both
        // directions.
        fabMenu.animate().translationY(distance).setInterpolator(new AccelerateInterpolator(2)).start();
        scrollOffset = 0;
        fabVisible = false;
    }

    private void animateShowFab() {
        // Returning to translation 0 puts the menu back where the layout placed it.
        fabMenu.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
        scrollOffset = 0;
        fabVisible = true;
    }

    @Override
    public void onItemAdded(StorageEntry entry) {
        // Saves first, so the rebuilt list already contains the new entry when dataStore.getAll()
        // runs in buildStorageList.
        dataStore.save(entry);

        adapter.setItems(buildStorageList());
        adapter.refresh();
    }

    /**
     * Gets a Drive OAuth2 token for googleAccount on a pool thread. doInBackground returns either
     * the token string or the caught Exception as a plain Object, and onTaskFinished branches on
     * the runtime type. A recoverable auth failure launches its intent under request code 8; when
     * that returns RESULT_OK, this method runs again with the same account.
     */
    public final void fetchGoogleToken() {
        new BackgroundTask<Void, Object>(this, false) {

            @Override
            public Object doInBackground(final Void... params) {
                try {
                    Account account = new Account(googleAccount, "com.google");
                    // Builds an Account of type "com.google" from the chosen name and requests the
                    // Drive scope. The raw result passes through extractToken before it is
                    // returned.
                    return GoogleTokenUtils.extractToken(GoogleAuthHelper.getToken(StorageActivity.this, account, "oauth2:https://www.googleapis.com/auth/drive"));
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            public void onTaskFinished(Object result) {
                if (result instanceof Exception) {
                    // Only UserRecoverableAuthException leads to a retry path; every other
                    // exception is shown as an error.
                    if (result instanceof UserRecoverableAuthException) {
                        UserRecoverableAuthException e = (UserRecoverableAuthException) result;
                        startActivityForResult(e.getIntent(), 8);
                    } else {
                        AppHelper.showError(StorageActivity.this, R.string.operation_failed,
                                (Exception) result, true);
                    }
                } else {
                    if (result instanceof String && !TextUtils.isEmpty(googleAccount)) {
                        String token = (String) result;
                        if (!TextUtils.isEmpty(token)) {
                            GoogleDriveStorage storage = new GoogleDriveStorage();
                            storage.token = token;
                            storage.account = googleAccount;
                            onItemAdded(storage);
                            return;
                        }
                    }
                    AppHelper.showError(StorageActivity.this, R.string.operation_failed, null, false);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 7 is the account chooser. A cancel leaves googleAccount unchanged and
        // fetches nothing, and this branch returns in both cases.
        if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                // RESULT_OK from the chooser is taken to mean data carries the chosen account
                // name.
                googleAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                fetchGoogleToken();
            }
            return;
        }

        // Request code 8 is the recovery intent from fetchGoogleToken. Only RESULT_OK retries the
        // token fetch.
        if (requestCode == 8 && resultCode == RESULT_OK) {
            fetchGoogleToken();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets an open FTP-family dialog react to rotation or size changes; with no dialog open,
        // nothing happens.
        if (editDialog != null) {
            editDialog.handleConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDestroy() {
        // Closes the shared helper before super.onDestroy. The null check covers an onCreate that
        // stopped before the helper was created.
        if (databaseHelper != null) {
            databaseHelper.close();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only after the Dropbox button was pressed. If the session has no credentials, for
        // example because the user backed out, no entry is made and the flag is still cleared.
        if (dropboxPending) {
            final DropboxCredentials credentials = DropboxSession.getCredentials();
            if (credentials != null) {
                new BackgroundTask<Void, Object>(this, false) {

                    @Override
                    public Object doInBackground(final Void... params) {
                        try {
                            DropboxStorage storage = new DropboxStorage();
                            // Copies the key, secret and token into a new DropboxStorage, so the
                            // client built next is authorized by them.
                            storage.key = credentials.getKey();
                            storage.secret = credentials.getSecret();
                            storage.token = credentials.getToken();

                            // A network call for the account's display name, used as the entry's
                            // account. A failure anywhere in the chain returns the exception, and
                            // nothing is saved.
                            storage.account = DropboxHelper.createClient(storage).users().getCurrentAccount().getName().getDisplayName();

                            return storage;
                        } catch (Exception e) {
                            return e;
                        }
                    }

                    @Override
                    public void onTaskFinished(Object result) {
                        if (result instanceof Exception) {
                            AppHelper.showError(StorageActivity.this, R.string.operation_failed,
                                    (Exception) result, true);
                        } else if (result instanceof StorageEntry) {
                            // Only a StorageEntry result is saved; any other non-exception value
                            // is ignored.
                            onItemAdded((StorageEntry) result);
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            dropboxPending = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen without setting a result. The method returns true for
        // every item, so it consumes all menu selections.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Order is fixed: the external storage directory first, then each reported volume, then saved
     * entries in the order dataStore.getAll() returns them. A null volume list adds no volumes.
     */
    public final List<StorageItem> buildStorageList() {
        List<StorageItem> result = new ArrayList<StorageItem>();

        result.add(new PathStorageItem(Environment.getExternalStorageDirectory().getPath(), getString(R.string.internal_storage), R.drawable.ic_phone_24dp));

        // add storage devices
        List<StorageInfo> infos = StorageUtils.getStorageVolumes(this);
        if (infos != null) {
            for (StorageInfo si : infos) {
                String name = si.label;
                // Volumes without a label fall back to the sd_card string. Removable volumes get
                // the USB icon and all others the SD icon.
                if (name == null) {
                    name = getString(R.string.sd_card);
                }

                result.add(new PathStorageItem(si.path, name, si.removable ? R.drawable.ic_usb_24dp : R.drawable.ic_sd_24dp));
            }
        }

        for (StorageEntry entry : dataStore.getAll()) {
            // Saved remote entries are wrapped so their rows get the overflow menu in bindItem.
            result.add(new FileStorageItem(entry));
        }

        return result;
    }

    public final boolean isPlayServicesAvailable() {
        // The availability check runs once per activity and is cached. Null means not yet checked,
        // and only ConnectionResult.SUCCESS counts as available.
        if (playServicesAvailable == null) {
            // Only ConnectionResult.SUCCESS counts; any other status caches false for the life of
            // the activity.
            playServicesAvailable = PlayServicesUtils.getInstance().getAvailability(this) == ConnectionResult.SUCCESS;
        }

        return playServicesAvailable;
    }

    public final void showWebDavDialog(WebDavStorage storage) {
        // Serves both adding a new entry and editing a saved one; the activity is passed as the
        // callback that receives the result.
        new WebDavDialog(this, storage, this).show();
    }

    public final void showFtpDialog(FtpConfig config) {
        // Kept in editDialog so configuration changes can reach it. The dismiss listener below
        // clears the reference once the dialog closes.
        editDialog = new EditDialog(this, config, this);
        editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                editDialog = null;
            }

        });
        editDialog.show();
    }

    /**
     * On accept, checks the access token by fetching the authenticated user on a pool thread. The
     * display name is the user's name, or the login if the name is null. A null result means
     * success and triggers a list rebuild; a Throwable result is shown as an error.
     */
    public final void showGitHubDialog(final GitHubStorage storage) {
        new GitHubDialog(this, storage) {
            @Override
            public void onAccept(final GitHubStorage storage) {
                new BackgroundTask<Void, Throwable>(StorageActivity.this, false) {

                    @Override
                    public Throwable doInBackground(Void... params) {
                        try {
                            GitHub github = GitHubClientFactory.create(StorageActivity.this, storage);
                            String displayName = null;

                            try {
                                GHPerson user = github.getMyself();
                                if (user != null) {
                                    if (user.getName() == null) {
                                        displayName = user.getLogin();
                                    } else {
                                        displayName = user.getName();
                                    }
                                }
                                // Writes only when a user came back and the resolved name differs
                                // from storage.login; the save uses a new StorageStore on the
                                // shared helper.
                                if (user != null && !TextUtils.equals(displayName, storage.login)) {
                                    storage.login = displayName;
                                    new StorageStore(databaseHelper).save(storage);
                                }
                            } catch (Throwable e) {
                                // Any failure while contacting GitHub, of any type, is wrapped in
                                // an IOException with this message. The outer catch then returns
                                // it to onTaskFinished.
                                throw new IOException("GitHub cannot be connected. Please verify access token.", e);
                            }

                        } catch (Throwable t) {
                            return t;
                        }
                        return null;
                    }

                    @Override
                    public void onTaskFinished(Throwable result) {
                        if (result == null) {
                            adapter.setItems(buildStorageList());
                            adapter.refresh();
                        } else {
                            AppHelper.showError(StorageActivity.this, R.string.operation_failed, result, false);
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }.show();
    }

    /**
     * Works like showGitHubDialog. The GitLab name falls back to the username when it is empty,
     * not only when it is null, and a null user is an error.
     */
    public final void showGitLabDialog(final GitLabStorage storage) {
        new GitLabDialog(this, storage) {
            @Override
            public void onAccept(final GitLabStorage storage) {
                new BackgroundTask<Void, Throwable>(StorageActivity.this, false) {

                    @Override
                    public Throwable doInBackground(Void... params) {
                        try {
                            GitlabAPI api = GitLabClientFactory.create(StorageActivity.this, storage);
                            String username = null;

                            try {
                                GitlabUser gitlabUser = api.getUser();
                                if (gitlabUser == null) {
                                    throw new IllegalArgumentException("GitLab api cannot get user information.");
                                }
                                if (TextUtils.isEmpty(gitlabUser.getName())) {
                                    username = gitlabUser.getUsername();
                                } else {
                                    username = gitlabUser.getName();
                                }
                                // Saves only when the resolved name differs from what the entry
                                // already holds.
                                if (!TextUtils.equals(username, storage.username)) {
                                    storage.username = username;
                                    new StorageStore(databaseHelper).save(storage);
                                }
                            } catch (Throwable e) {
                                throw new IOException("GitLab cannot be connected. Please verify server address and access token.", e);
                            }

                        } catch (Throwable t) {
                            return t;
                        }
                        return null;
                    }

                    @Override
                    public void onTaskFinished(Throwable result) {
                        if (result == null) {
                            adapter.setItems(buildStorageList());
                            adapter.refresh();
                        } else {
                            AppHelper.showError(StorageActivity.this, R.string.operation_failed, result, false);
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }.show();
    }

    /**
     * Used for both item kinds. It returns getPath of the tapped item to the caller and closes the
     * screen.
     */
    public class ItemClickListener implements View.OnClickListener {
        public final StorageItem item;

        public ItemClickListener(StorageItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("path", item.getPath());
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /**
     * Holds the anchor view through a WeakReference, so the listener does not keep the row view
     * alive. If the view has been collected, a click does nothing.
     */
    public class ItemMenuListener implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        public final WeakReference<View> menuAnchor;
        public final FileStorageItem item;

        public ItemMenuListener(final FileStorageItem item, final View anchor) {
            this.item = item;
            this.menuAnchor = new WeakReference<View>(anchor);
        }

        @Override
        public void onClick(View v) {
            if (menuAnchor.get() != null) {
                PopupMenu popup = new PopupMenu(StorageActivity.this, menuAnchor.get());
                popup.inflate(R.menu.edit);
                Menu menu = popup.getMenu();

                popup.setOnMenuItemClickListener(this);

                if (menu != null) {
                    // Edit stays visible only for FtpConfig, WebDavStorage, GitHubStorage and
                    // GitLabStorage, the types handled by onMenuItemClick. For every other entry
                    // type it is hidden.
                    if (item.entry instanceof FtpConfig || item.entry instanceof WebDavStorage
                            || item.entry instanceof GitHubStorage || item.entry instanceof GitLabStorage) {
                        //  show the "Edit" menu item
                    } else {
                        MenuItem editItem = menu.findItem(R.id.menu_edit);
                        if (editItem != null) {
                            editItem.setVisible(false);
                        }
                    }
                }

                popup.show();
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int id = menuItem.getItemId();
            // Edit reopens the matching dialog with the saved entry, so changes are made to that
            // object.
            if (id == R.id.menu_edit) {
                if (item.entry instanceof FtpConfig) {
                    showFtpDialog((FtpConfig) item.entry);
                } else if (item.entry instanceof WebDavStorage) {
                    showWebDavDialog((WebDavStorage) item.entry);
                } else if (item.entry instanceof GitHubStorage) {
                    showGitHubDialog((GitHubStorage) item.entry);
                } else if (item.entry instanceof GitLabStorage) {
                    showGitLabDialog((GitLabStorage) item.entry);
                }
            } else if (id == R.id.menu_delete) {
                // The entry is removed from the store and the list is rebuilt first. Types that
                // implement DeletableStorage are then given a chance to clean up with this
                // activity as context.
                dataStore.delete(item.entry);

                adapter.setItems(buildStorageList());
                adapter.refresh();

                if (item.entry instanceof DeletableStorage) {
                    ((DeletableStorage) item.entry).cleanup(StorageActivity.this);
                }
            }

            return true;
        }
    }

    /**
     * Row model shared by device paths and saved entries. getPath is the value ItemClickListener
     * returns to the caller.
     */
    public interface StorageItem {
        String getTitle();

        String getSubtitle();

        int getIconRes();

        String getPath();
    }

    /**
     * A local directory whose subtitle is the path itself, so the row shows both the label and the
     * location.
     */
    public static class PathStorageItem implements StorageItem {
        public final String path;
        public final String label;
        public final int iconRes;

        public PathStorageItem(String path, String label, int iconRes) {
            this.path = path;
            this.label = label;
            this.iconRes = iconRes;
        }

        @Override
        public String getTitle() {
            return label;
        }

        @Override
        public String getSubtitle() {
            return path;
        }

        @Override
        public int getIconRes() {
            return iconRes;
        }

        @Override
        public String getPath() {
            return path;
        }
    }

    /**
     * Wraps a saved StorageEntry and takes the title, icon and path from it. The subtitle puts the
     * user in angle brackets, e.g. "<user>".
     */
    public static class FileStorageItem implements StorageItem {
        public final StorageEntry entry;

        public FileStorageItem(StorageEntry entry) {
            this.entry = entry;
        }

        @Override
        public String getTitle() {
            return entry.name;
        }

        @Override
        public String getSubtitle() {
            return "<" + entry.getUser() + ">";
        }

        @Override
        public int getIconRes() {
            return entry.getIconRes();
        }

        @Override
        public String getPath() {
            return entry.getPath();
        }
    }

    /**
     * Binds StorageItem rows into R.layout.storage_item. The accent and text colors are read from
     * the theme once, when the adapter is created.
     */
    public class StorageAdapter extends BaseListAdapter<StorageItem> {
        public final int accentColor;
        public final int textColor;

        public StorageAdapter(List<StorageItem> items) {
            super(R.layout.storage_item, items);
            this.accentColor = ThemeUtils.getColor(StorageActivity.this, R.attr.colorAccent);
            this.textColor = ThemeUtils.getColor(StorageActivity.this, R.attr.textColor2);
        }

        @Override
        public ViewHolder onCreateViewHolder(final View view) {
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder viewHolder, StorageItem item) {
            bindItem((ViewHolder) viewHolder, item);
        }

        public void bindItem(final ViewHolder holder, final StorageItem item) {
            // bind icon
            Drawable drawable = ContextCompat.getDrawable(StorageActivity.this, item.getIconRes());
            if (drawable != null) {
                drawable = drawable.mutate();
                drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                holder.icon.setImageDrawable(drawable);
            }

            holder.titleView.setText(item.getTitle());
            holder.subtitleView.setText(item.getSubtitle());

            // Only saved entries get the overflow button. Setting GONE in the else branch matters
            // because a recycled holder may have shown the button for an earlier item.
            if (item instanceof FileStorageItem) {
                holder.actionButton.setVisibility(View.VISIBLE);

                // tint the overflow icon
                holder.actionButton.setImageDrawable(new TintedDrawable(ContextCompat.getDrawable(StorageActivity.this, R.drawable.ic_overflow_24dp), textColor, accentColor));

                holder.actionButton.setOnClickListener(new ItemMenuListener((FileStorageItem) item, holder.actionButton));
            } else {
                holder.actionButton.setVisibility(View.GONE);
            }

            // A new listener on every bind makes a recycled row point to the item it now shows.
            holder.itemView.setOnClickListener(new ItemClickListener(item));
        }
    }

    /**
     * Holds the row's icon, overflow button and two text views, which bindViews looks up by id in
     * the row layout.
     */
    public static class ViewHolder extends BaseViewHolder {
        public ImageView icon;
        public ImageView actionButton;
        public TextView titleView;
        public TextView subtitleView;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews(View itemView) {
            icon = itemView.findViewById(R.id.icon);
            actionButton = itemView.findViewById(R.id.button);
            titleView = itemView.findViewById(R.id.text);
            subtitleView = itemView.findViewById(R.id.text2);
        }
    }

    /**
     * Callback for OneDriveAuth.login, holding the account created for this login. Success hands
     * the client to fetchDriveInfo; failure shows the error and saves nothing.
     */
    public class OneDriveCallback implements ICallback<IOneDriveClient> {
        public final OneDriveAccount account;

        public OneDriveCallback(OneDriveAccount account) {
            this.account = account;
        }

        @Override
        public void success(IOneDriveClient result) {
            // The success result is an IOneDriveClient. Drive details are fetched on a pool
            // thread before the entry is saved.
            fetchDriveInfo(result);
        }

        @Override
        public void failure(ClientException ex) {
            AppHelper.showError(StorageActivity.this, "Error when auth with OneDrive: ", ex, true, true);
        }

        /**
         * Fills the account from drive metadata on a pool thread, with the client passed as the
         * task parameter. When the drive has an owner user, the name and id come from that owner.
         * Otherwise the name comes from the root folder's creator, or "OneDrive" if that is
         * missing, and the id comes from the drive. Any exception is shown and nothing is saved.
         */
        public void fetchDriveInfo(final IOneDriveClient client) {
            new BackgroundTask<IOneDriveClient, Throwable>(StorageActivity.this, false) {
                @Override
                public Throwable doInBackground(IOneDriveClient... params) {
                    IOneDriveClient client = params[0];
                    // A null client skips the lookup, returns null, and so still reaches
                    // onItemAdded with the account unchanged.
                    if (client != null) {
                        try {
                            BaseDrive driveInfo = client.getDrive().buildRequest().get();
                            if (driveInfo.owner != null && driveInfo.owner.user != null) {
                                account.name = driveInfo.owner.user.displayName;
                                account.id = driveInfo.owner.user.id;
                            } else {
                                // This second request runs only when the drive has no owner user;
                                // it looks for a creator name on the root folder instead.
                                BaseItem rootFolder = client.getDrive().getRoot().buildRequest().get();
                                if (rootFolder != null && rootFolder.createdBy != null
                                        && rootFolder.createdBy.user != null && rootFolder.createdBy.user.displayName != null) {
                                    account.name = rootFolder.createdBy.user.displayName;
                                } else {
                                    account.name = "OneDrive";
                                }
                                // In this fallback path the drive's own id becomes the account id.
                                account.id = driveInfo.id;
                            }
                        } catch (Throwable e) {
                            return e;
                        }
                    }

                    return null;
                }

                @Override
                public void onTaskFinished(Throwable result) {
                    // A non-null result is an error and skips saving. A null result saves the
                    // account through onItemAdded.
                    if (result != null) {
                        AppHelper.showError(StorageActivity.this, "Error when query client info from OneDrive: ", result, true, true);
                    } else {
                        onItemAdded(account);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
        }
    }
}
