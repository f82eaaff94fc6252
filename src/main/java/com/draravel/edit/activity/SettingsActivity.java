/*
 * Snapshots the editor's preference values when the settings screen opens and hosts the settings
 * fragment under a toolbar. On finish it compares that snapshot with the default shared
 * preferences and returns one boolean extra per changed group to the caller, or RESULT_CANCELED
 * when nothing differs. An overflow action provider offers backup and restore, each opening a
 * document picker, and onActivityResult runs BackupHelper on a background task for the chosen URI.
 * A successful restore sets settingChanged and restarts this activity, passing the flag along so
 * the next instance still reports it.
 */
package com.draravel.edit.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;

import com.draravel.edit.fragment.SettingsFragment;

import unnamed.AppHelper;
import unnamed.BackgroundTask;
import unnamed.BackupHelper;
import unnamed.BaseActivity;
import unnamed.R;
import unnamed.ImeDefaults;
import unnamed.MiniToolbarDialog;
import unnamed.ThemeUtils;

public class SettingsActivity extends BaseActivity {

    /**
     * These fields hold the preference values read in onCreate. finish reads the same keys again
     * and treats any difference as a change, so both places must use the same keys and defaults,
     * or an unset key compares unequal on every exit.
     */
    public boolean lineNumbers;
    public int fontSize;
    public int lineSpacing;
    public String fontType;
    public String fontPath;
    public boolean autoSave;
    public String autoSaveInterval;
    public boolean lineWrap;
    public String imeBehavior;
    public boolean autoCap;
    public boolean accessoryView;
    public String appBarItems;

    /**
     * This flag is set by a successful restore or carried in through the launching intent. It
     * forces RESULT_OK even when every compared value is equal.
     */
    public boolean settingChanged = false;

    @Override
    public void finish() {
        // Each group is compared separately so the caller can tell which ones to reapply. For
        // example, if fontSize was 16 at onCreate and the preference now holds 18,
        // editorStyleChanged is set and the result is RESULT_OK. If nothing differs and
        // settingChanged is false, the caller gets RESULT_CANCELED with no data.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        final Intent data = new Intent();

        boolean lineNumbersChanged = sp.getBoolean("lineNumbers", true) != lineNumbers;
        if (lineNumbersChanged) {
            data.putExtra("lineNumbersChanged", true);
        }

        boolean fontSizeChanged = sp.getInt("fontSize", 16) != fontSize;
        boolean lineSpacingChanged = sp.getInt("lineSpacing", 2) != lineSpacing;
        // TextUtils.equals treats two nulls as equal, so an unset fontPath, read as null on both
        // sides, counts as no change.
        boolean fontTypeChanged = !TextUtils.equals(sp.getString("fontType", "FONT_NORMAL"), fontType);
        boolean fontPathChanged = !TextUtils.equals(sp.getString("fontPath", null), fontPath);
        // Font size, line spacing, font type and font path share the single editorStyleChanged
        // flag.
        boolean styleChanged = fontSizeChanged || lineSpacingChanged || fontTypeChanged || fontPathChanged;
        if (styleChanged) {
            data.putExtra("editorStyleChanged", true);
        }

        boolean autoSaveChanged = sp.getBoolean("autoSave", false) != autoSave;
        // Both the enabled flag and the interval string map to autoSaveChanged, so a new interval
        // alone is enough to report it.
        autoSaveChanged = autoSaveChanged || !TextUtils.equals(sp.getString("autoSaveInterval", "60"), autoSaveInterval);
        if (autoSaveChanged) {
            data.putExtra("autoSaveChanged", true);
        }

        boolean lineWrapChanged = sp.getBoolean("lineWrap", false) != lineWrap;
        if (lineWrapChanged) {
            data.putExtra("lineWrapChanged", true);
        }

        boolean imeBehaviorChanged = !TextUtils.equals(sp.getString("imeBehavior", ImeDefaults.getDefault(sp)), this.imeBehavior);
        if (imeBehaviorChanged) {
            data.putExtra("imeBehaviorChanged", true);
        }

        boolean autoCapChanged = sp.getBoolean("autoCap", false) != autoCap;
        if (autoCapChanged) {
            data.putExtra("autoCapChanged", true);
        }

        boolean accessoryViewChanged = sp.getBoolean("accessoryView", false) != accessoryView;
        if (accessoryViewChanged) {
            data.putExtra("accessoryViewChanged", true);
        }

        boolean appBarChanged = !TextUtils.equals(sp.getString("appBarItems", MiniToolbarDialog.DEFAULT_ITEMS), appBarItems);
        if (appBarChanged) {
            data.putExtra("appBarChanged", true);
        }

        if (settingChanged) {
            data.putExtra("settingChanged", true);
        }

        if (settingChanged || lineNumbersChanged || styleChanged || autoSaveChanged || lineWrapChanged || imeBehaviorChanged || autoCapChanged || accessoryViewChanged || appBarChanged) {
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }

        // setResult above has to run before this call, because a result set after finishing is not
        // delivered to the caller.
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 14 is the one the backup menu item uses with ACTION_CREATE_DOCUMENT. The
        // chosen URI is where BackupHelper.backup writes.
        if (requestCode == 14 && resultCode == RESULT_OK && data.getData() != null) {
            // The backup runs off the main thread. doWork returns null on success or the caught
            // Throwable, and onTaskFinished hands that result to onFinished, which picks the error
            // or the success message.
            AppHelper.execute(new BackgroundTask(this, false) {

                @Override
                public void onTaskFinished(Object result) {
                    onFinished((Throwable) result);
                }

                @Override
                public Object doInBackground(Object[] params) {
                    return doWork((Void[]) params);
                }

                public Throwable doWork(Void... params) {
                    try {
                        BackupHelper.backup(SettingsActivity.this, data.getData());
                        return null;
                    } catch (Throwable e) {
                        return e;
                    }
                }

                public void onFinished(Throwable error) {
                    if (error != null) {
                        AppHelper.showError(SettingsActivity.this, R.string.operation_failed, error, true);
                    } else {
                        AppHelper.showError(SettingsActivity.this, R.string.success, null, false);
                    }
                }
            }, new Void[0]);
        } else if (requestCode == 15) {
            if (resultCode == RESULT_OK && data.getData() != null) {
                AppHelper.execute(new BackgroundTask(this, false) {

                    @Override
                    public void onTaskFinished(Object result) {
                        onFinished((Throwable) result);
                    }

                    @Override
                    public Object doInBackground(Object[] params) {
                        return doWork((Void[]) params);
                    }

                    public Throwable doWork(Void... params) {
                        try {
                            BackupHelper.restore(SettingsActivity.this, data.getData());
                            return null;
                        } catch (Throwable e) {
                            return e;
                        }
                    }

                    public void onFinished(Throwable error) {
                        if (error != null) {
                            AppHelper.showError(SettingsActivity.this, R.string.operation_failed, error, true);
                        } else {
                            // Setting the flag before finish() makes this instance return
                            // RESULT_OK with the settingChanged extra.
                            settingChanged = true;
                            AppHelper.showError(SettingsActivity.this, R.string.success, null, false);
                            // The screen is then reopened with FLAG_ACTIVITY_CLEAR_TOP and the
                            // settingChanged extra. onCreate copies that extra back, so the new
                            // instance also reports the change, and it rereads the restored
                            // preferences into a fresh snapshot.
                            SettingsActivity.this.finish();
                            Intent startIntent = new Intent();
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startIntent.setClass(SettingsActivity.this, SettingsActivity.class);

                            startIntent.putExtra("settingChanged", true);
                            SettingsActivity.this.startActivity(startIntent);
                            // Passing zero for both animations makes the restart look like an
                            // in-place refresh.
                            SettingsActivity.this.overridePendingTransition(0, 0);
                        }
                    }
                }, new Void[0]);

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a launch that carries the extra overrides the field's default of false.
        if (getIntent() != null && getIntent().hasExtra("settingChanged")) {
            settingChanged = getIntent().getBooleanExtra("settingChanged", false);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        lineNumbers = sp.getBoolean("lineNumbers", true);
        fontSize = sp.getInt("fontSize", 16);
        lineSpacing = sp.getInt("lineSpacing", 2);
        fontType = sp.getString("fontType", "FONT_NORMAL");
        fontPath = sp.getString("fontPath", null);
        autoSave = sp.getBoolean("autoSave", false);
        autoSaveInterval = sp.getString("autoSaveInterval", "60");
        lineWrap = sp.getBoolean("lineWrap", false);
        imeBehavior = sp.getString("imeBehavior", ImeDefaults.getDefault(sp));
        autoCap = sp.getBoolean("autoCap", false);
        accessoryView = sp.getBoolean("accessoryView", false);
        appBarItems = sp.getString("appBarItems", MiniToolbarDialog.DEFAULT_ITEMS);

        setContentView(R.layout.settings);

        // The splitter view is shown only when ThemeUtils.isLargeScreen returns true.
        findViewById(R.id.splitter).setVisibility(ThemeUtils.isLargeScreen(this) ? View.VISIBLE : View.GONE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);

        SettingsFragment fragment = new SettingsFragment();
        // Every onCreate, including a recreation, puts a new SettingsFragment into the frame.
        getFragmentManager().beginTransaction().replace(R.id.settings_frame, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The overflow icon is tinted with the theme's textColor2. Its submenu comes from
        // OverflowMenuProvider, and the item always shows in the toolbar.
        final int tintColor = ThemeUtils.getColor(this, R.attr.textColor2);

        MenuItem overflow = menu.add(R.string.more);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_overflow_24dp);
        drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        overflow.setIcon(drawable);
        MenuItemCompat.setActionProvider(overflow, new OverflowMenuProvider(this));
        MenuItemCompat.setShowAsAction(overflow, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through finish() so that the change result is computed. Every item is
        // reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Returning no action view, together with true from hasSubMenu, makes this menu item open a
     * submenu that onPrepareSubMenu fills.
     */
    public class OverflowMenuProvider extends ActionProvider {

        @SuppressWarnings("deprecation")
        public OverflowMenuProvider(Context context) {
            super(context);
        }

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
            // The submenu is rebuilt each time it is prepared, so clearing it first keeps backup
            // and restore from being added twice.
            subMenu.clear();

            MenuItem backup = subMenu.add(R.string.backup);
            backup.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Lets the user choose where the JSON backup file is created. On Android O and
                    // later the picker starts at the given folder URI.
                    Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    saveIntent.setType("application/json");
                    saveIntent.putExtra(Intent.EXTRA_TITLE, "QEdit-backup.json");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        saveIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/document/primary:Documents"));
                    }

                    // If the picker cannot be started, the failure is shown as an error instead of
                    // propagating.
                    try {
                        startActivityForResult(saveIntent, 14);
                    } catch (Throwable e) {
                        AppHelper.showError(SettingsActivity.this, R.string.operation_failed, e, true);
                    }

                    return true;
                }
            });


            MenuItem restore = subMenu.add(R.string.restore);
            restore.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Lets the user pick an existing JSON file to restore. The result comes back
                    // to onActivityResult with request code 15.
                    final Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                    openIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    openIntent.setType("application/json");

                    // Picker UI starts at a specific location, but can be navigated
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        openIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/document/primary:Documents"));
                    }

                    startActivityForResult(openIntent, 15);

                    return true;
                }
            });

        }
    }
}
