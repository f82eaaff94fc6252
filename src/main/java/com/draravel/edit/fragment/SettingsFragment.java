/*
 * Builds the app's settings screen in code as a tree of preference categories backed by the
 * default SharedPreferences, and keeps the summaries and enabled state of a few entries in step
 * with the stored values. onCreate must fill the label and value arrays before it calls
 * buildPreferenceScreen, because the choice entries and the update*Summary methods index into
 * those arrays. Multiple-choice entries use the nested ChoicePreference and its click listener,
 * numeric entries use FontSizeClickListener or its subclass, and the rest are plain or switch
 * preferences with their own listeners. While the fragment is resumed it listens for preference
 * changes and passes the keys it knows to the summary updaters. sendBugReport gathers the device
 * log plus app and device details into an email for the debug-only entry.
 */
package com.draravel.edit.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.draravel.edit.activity.BaseApplication;
import com.draravel.edit.activity.LinkActivity;
import com.draravel.edit.activity.SettingsActivity;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import unnamed.R;
import unnamed.AppHelper;
import unnamed.Analytics;
import unnamed.EncodingUtils;
import unnamed.ExternalFontDialog;
import unnamed.ImeDefaults;
import unnamed.IndentationDialog;
import unnamed.MiniToolbarDialog;
import unnamed.ThemeUtils;
import unnamed.LocaleUtils;
import unnamed.ErrorLogger;

/**
 * The fragment is its own SharedPreferences change listener, but it is registered only between
 * onResume and onPause, so onSharedPreferenceChanged runs only while the screen is resumed.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These three entries are kept as fields, unlike the other entries, because
     * onSharedPreferenceChanged and the update methods change their summary or enabled state after
     * the screen is built.
     */
    public Preference fontTypePreference;
    public Preference imeBehaviorPreference;
    public Preference autoSaveIntervalPreference;

    /**
     * These are parallel arrays filled in onCreate: the label at index i names the stored value at
     * index i of the matching value array, so autoSaveLabels[2] ("3 minutes") goes with
     * autoSaveValues[2] ("180").
     */
    public String[] fontNames;
    public String[] fontValues;
    public String[] autoSaveLabels;
    public String[] autoSaveValues;
    public String[] imeLabels;
    public String[] imeValues;

    /**
     * Set only while the external font dialog is open, and cleared by its dismiss listener, so
     * onConfigurationChanged never forwards to a closed dialog.
     */
    public ExternalFontDialog externalFontDialog;

    /**
     * Creates every category and entry in display order and returns the root. It needs an attached
     * activity for contexts and strings, and the arrays filled by onCreate. Along the way it gives
     * the three field entries their current summaries, so they are correct before any change event
     * arrives.
     */
    public final PreferenceScreen buildPreferenceScreen() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        PreferenceCategory general = new PreferenceCategory(getActivity());
        general.setTitle(R.string.general_settings);
        root.addPreference(general);

        Map<String, String> locales = LocaleUtils.getLanguages();

        // Position 0 of both lists is the automatic choice, stored as an empty string. The map's
        // display names and codes follow, and they stay aligned only because keySet() and values()
        // of one map are walked in the same order.
        List<String> displays = new ArrayList<>();
        List<String> languages = new ArrayList<>();
        displays.add(getString(R.string.auto));
        languages.add("");
        displays.addAll(locales.keySet());
        languages.addAll(locales.values());

        Preference language = new ChoicePreference(getActivity(), displays.toArray(new String[]{}),
                languages.toArray(new String[]{}), true);
        language.setKey("language");
        language.setTitle(R.string.language);
        language.setDefaultValue("");

        // The summary shows the stored locale's display name. It shows the automatic label when
        // the stored value is empty or LocaleUtils gives no name for it.
        String localeStr = LocaleUtils.getDisplayName(preferences.getString("language", ""));
        if (TextUtils.isEmpty(localeStr)) {
            language.setSummary(getString(R.string.auto));
        } else {
            language.setSummary(localeStr);
        }

        // On a new pick, the listener writes the value itself, refreshes the summary and tells the
        // user that the setting applies later. Re-picking the stored value does nothing except
        // return true.
        language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object obj) {
                final String newValue = (String) obj;

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference
                        .getContext());

                if (!TextUtils.equals(newValue, sharedPreferences.getString("language", ""))) {
                    sharedPreferences.edit().putString("language", newValue).apply();
                    String localeStr = LocaleUtils.getDisplayName(newValue);
                    if (TextUtils.isEmpty(localeStr)) {
                        language.setSummary(getString(R.string.auto));
                    } else {
                        language.setSummary(localeStr);
                    }

                    // The dialog uses the shared custom title layout with only its name text set;
                    // the OK button has no handler and just closes it.
                    View titleView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_title, null);
                    TextView nameView = titleView.findViewById(R.id.name);
                    nameView.setText(R.string.language);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCustomTitle(titleView).setMessage(
                            getString(R.string.apply_setting)).setPositiveButton(R.string.ok,
                            null);

                    builder.create().show();

                    // report the selected locale
                    Analytics.logEvent("change_locale", newValue);
                }

                // Returning true lets ChoicePreference store the value as well, which repeats the
                // write above with the same string.
                return true;
            }
        });

        general.addPreference(language);

        // default text encoding
        List<EncodingUtils.EncodingInfo> encodings = EncodingUtils.getEncodings();
        int size = encodings.size();
        // One extra slot at the front holds the auto-detect choice, so the encoding at list index
        // i-1 lands at array index i. With 3 encodings, both arrays get 4 entries.
        String[] entries = new String[size + 1];
        String[] entryValues = new String[size + 1];

        entries[0] = getString(R.string.auto_detect) + " (" + getString(R.string.default_value) + ")";
        entryValues[0] = "autoDetect";
        for (int i = 1; i <= size; i++) {
            EncodingUtils.EncodingInfo info = encodings.get(i - 1);
            // A labelRes of -1 means the encoding has no localized name, so its raw label is shown
            // alone. Otherwise the entry reads as the localized name with the label in
            // parentheses. In both cases the stored value is the raw label.
            entries[i] = info.labelRes == -1 ? info.label : getString(info.labelRes) + " (" + info.label + ")";
            entryValues[i] = info.label;
        }

        // The stored value is "autoDetect" or an encoding label; the summary stays the fixed
        // description text whatever is picked.
        Preference defaultEncoding = new ChoicePreference(getActivity(), entries, entryValues, true);
        defaultEncoding.setKey("defaultEncoding");
        defaultEncoding.setTitle(R.string.default_encoding);
        defaultEncoding.setSummary(R.string.default_encoding_desc);
        defaultEncoding.setDefaultValue("autoDetect");
        general.addPreference(defaultEncoding);

        // This entry has no key and only opens LinkActivity, so nothing is stored for it.
        Preference fileAssociationPreference = createPreference();
        fileAssociationPreference.setTitle(R.string.file_association);
        fileAssociationPreference.setSummary(R.string.file_association_desc);
        fileAssociationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), LinkActivity.class);
                startActivity(intent);
                return true;
            }
        });
        general.addPreference(fileAssociationPreference);

        // These are the stored line break codes. They pair by position with the
        // R.array.line_breaks labels, so that array must list its labels in this same order.
        String[] lineBreakKeys = {"AUTO", "LF", "CRLF", "CR"};
        Preference lineBreakPref = new ChoicePreference(getActivity(), getResources().getStringArray(
                R.array.line_breaks), lineBreakKeys, false);
        lineBreakPref.setKey("lineBreak");
        lineBreakPref.setTitle(R.string.line_break);
        lineBreakPref.setSummary(R.string.line_break_desc);
        lineBreakPref.setDefaultValue("AUTO");
        general.addPreference(lineBreakPref);

        // The click only opens IndentationDialog; this entry never writes its own key.
        Preference indentationPreference = createPreference();
        indentationPreference.setKey("indentation");
        indentationPreference.setTitle(R.string.indentation);
        indentationPreference.setSummary(R.string.indentation_desc);
        indentationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                IndentationDialog dialog = new IndentationDialog(getActivity());
                dialog.show();
                return true;
            }
        });
        general.addPreference(indentationPreference);

        Preference miniToolbarPreference = createPreference();
        miniToolbarPreference.setTitle(R.string.mini_toolbar);
        miniToolbarPreference.setSummary(R.string.mini_toolbar_desc);
        miniToolbarPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MiniToolbarDialog dialog = new MiniToolbarDialog(getActivity());
                dialog.show();
                return true;
            }
        });

        general.addPreference(miniToolbarPreference);

        // Each switch stores a boolean under its key through SwitchPreference itself, and the
        // given default applies until the user changes it.
        Preference lineWrap = createSwitchPreference("lineWrap", R.string.word_wrap, R.string.word_wrap_desc, false);
        general.addPreference(lineWrap);

        Preference folderDrawerPreference = createSwitchPreference("folderDrawer", R.string.folder_drawer,
                R.string.folder_drawer_msg, true);
        general.addPreference(folderDrawerPreference);

        Preference indentPreference = createSwitchPreference("autoIndent", R.string.auto_indent,
                R.string.auto_indent_desc, true);
        general.addPreference(indentPreference);

        Preference backKeyUndo = createSwitchPreference("backKeyUndo", R.string.back_btn_undo,
                R.string.back_btn_undo_desc, false);
        general.addPreference(backKeyUndo);

        Preference fileFilter = createSwitchPreference("fileFilter", R.string.file_filter,
                R.string.file_filter_desc, true);
        general.addPreference(fileFilter);

        Preference resumeSession = createSwitchPreference("resumeSession", R.string.resume_session,
                R.string.resume_session_desc, true);
        resumeSession.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the switch off removes both saved session keys at once, since putting a
                // null string removes a key from SharedPreferences. Turning it on changes nothing
                // else.
                if (Boolean.FALSE.equals(newValue)) {
                    // clear the saved session
                    getPreferenceManager().getSharedPreferences().edit()
                            .putString("sessionUris", null).putString("sessionCaches", null).apply();
                }
                return true;
            }
        });
        general.addPreference(resumeSession);

        PreferenceCategory inputCategory = new PreferenceCategory(getActivity());
        inputCategory.setTitle(R.string.input_method);
        root.addPreference(inputCategory);

        // suggestion setting
        imeBehaviorPreference = new ChoicePreference(getActivity(), imeLabels, imeValues, false);
        imeBehaviorPreference.setKey("imeBehavior");
        // The default is computed by ImeDefaults from the current preferences. updateImeSummary
        // uses the same call as its fallback, so the summary and the dialog agree when the key is
        // unset.
        imeBehaviorPreference.setDefaultValue(ImeDefaults.getDefault(preferences));
        imeBehaviorPreference.setTitle(R.string.show_suggestions);
        updateImeSummary(preferences);

        inputCategory.addPreference(imeBehaviorPreference);

        Preference autoCapPreference = createSwitchPreference("autoCap", R.string.auto_cap, R.string.auto_cap_desc,
                false);
        inputCategory.addPreference(autoCapPreference);

        Preference accessoryViewPreference = createSwitchPreference("accessoryView", R.string.accessory_view,
                R.string.accessory_view_desc, false);
        inputCategory.addPreference(accessoryViewPreference);

        PreferenceCategory viewCategory = new PreferenceCategory(getActivity());
        viewCategory.setTitle(R.string.view_settings);
        root.addPreference(viewCategory);

        Preference lineNumber = createSwitchPreference("lineNumbers", R.string.line_number, R.string
                .line_number_desc, true);

        viewCategory.addPreference(lineNumber);

        // fontNames and fontValues pair by position; the last pair is the external font, which the
        // change listener below treats separately.
        fontTypePreference = new ChoicePreference(getActivity(), fontNames, fontValues, false);
        fontTypePreference.setKey("fontType");
        fontTypePreference.setDefaultValue("FONT_NORMAL");
        fontTypePreference.setTitle(R.string.font_type);
        updateFontTypeSummary(preferences);
        fontTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Picking the external font inside an AppCompatActivity opens ExternalFontDialog
                // instead of storing the value. Returning false stops ChoicePreference from
                // writing "FONT_EXTERNAL". The summary is refreshed by onSharedPreferenceChanged
                // whenever "fontType" or "fontPath" does change.
                if ("FONT_EXTERNAL".equals(newValue) && getActivity() instanceof AppCompatActivity) {
                    externalFontDialog = new ExternalFontDialog(getActivity());
                    externalFontDialog.show();
                    externalFontDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            externalFontDialog = null;
                        }
                    });
                    return false;
                }

                // Every other choice, and the external one outside an AppCompatActivity, is
                // accepted and stored.
                return true;
            }
        });
        viewCategory.addPreference(fontTypePreference);

        Preference fontSize = createPreference();
        fontSize.setKey("fontSize");
        fontSize.setTitle(R.string.font_size);
        // The summary formats the stored size with an sp suffix, so 16 becomes "16sp". 16 is also
        // the listener's default, so an unset key shows the same number the picker opens on.
        int currentFontSize = preferences.getInt("fontSize", 16);
        fontSize.setSummary(MessageFormat.format(getString(R.string.font_size_desc), currentFontSize + "sp"));
        fontSize.setOnPreferenceClickListener(new FontSizeClickListener(this, fontSize));
        viewCategory.addPreference(fontSize);

        Preference lineSpacing = createPreference();
        lineSpacing.setKey("lineSpacing");
        lineSpacing.setTitle(R.string.line_spacing);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Line spacing follows the same pattern as font size, with 2 as the default both here and
        // in LineSpacingClickListener.
        int lineSpacingValue = defaultSharedPreferences.getInt("lineSpacing", 2);
        lineSpacing.setSummary(MessageFormat.format(getString(R.string.line_spacing_desc), lineSpacingValue
                + "sp"));
        lineSpacing.setOnPreferenceClickListener(new LineSpacingClickListener(this, lineSpacing));
        viewCategory.addPreference(lineSpacing);

        PreferenceCategory autoSaveCategory = new PreferenceCategory(getActivity());
        autoSaveCategory.setTitle(R.string.auto_save);
        root.addPreference(autoSaveCategory);

        Preference autoSavePreference = createSwitchPreference("autoSave", R.string.auto_save,
                R.string.auto_save_desc, false);
        autoSaveCategory.addPreference(autoSavePreference);

        // The interval values are seconds kept as strings, and "60" is the one-minute default.
        autoSaveIntervalPreference = new ChoicePreference(getActivity(), autoSaveLabels, autoSaveValues, false);
        autoSaveIntervalPreference.setKey("autoSaveInterval");
        autoSaveIntervalPreference.setDefaultValue("60");
        autoSaveIntervalPreference.setTitle(R.string.auto_save_interval);
        autoSaveCategory.addPreference(autoSaveIntervalPreference);
        // The interval entry is enabled only while auto save is on, and onSharedPreferenceChanged
        // keeps it in step when the switch changes.
        autoSaveIntervalPreference.setEnabled(preferences.getBoolean("autoSave", false));
        updateAutoSaveSummary(preferences);

        PreferenceCategory lookFeelCategory = new PreferenceCategory(getActivity());
        lookFeelCategory.setTitle(R.string.look_feel);
        root.addPreference(lookFeelCategory);

        // These are the stored theme codes, paired by position with the R.array.themes labels.
        String[] themeKeys = {"THEME_LIGHT", "THEME_DARK", "THEME_BLACK", "THEME_AUTO_DARK", "THEME_AUTO_BLACK"};
        Preference theme = new ChoicePreference(getActivity(), getResources().getStringArray(R.array.themes),
                themeKeys, false);
        theme.setKey("theme");
        theme.setTitle(R.string.theme);
        theme.setSummary(R.string.theme_desc);
        theme.setDefaultValue("THEME_LIGHT");
        theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The host activity is finished and SettingsActivity is started again so the
                // settings screen is rebuilt. The new value is written by ChoicePreference right
                // after this listener returns true.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(getActivity(), SettingsActivity.class);
                    activity.startActivity(intent);
                    // A zero transition on both sides suppresses the animation, so the restart
                    // looks like an in-place redraw.
                    activity.overridePendingTransition(0, 0);
                }
                return true;
            }
        });
        lookFeelCategory.addPreference(theme);

        Preference fullScreenPreference = createSwitchPreference("fullScreen", R.string.full_screen,
                R.string.full_screen_desc, false);
        fullScreenPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener only tells the user that the change applies later; the switch still
                // stores the new value because the listener returns true.
                View titleView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_title, null);
                TextView nameView = titleView.findViewById(R.id.name);
                nameView.setText(R.string.full_screen);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCustomTitle(titleView).setMessage(
                        getString(R.string.apply_setting)).setPositiveButton(R.string.ok,
                        null);

                builder.create().show();
                return true;
            }
        });
        lookFeelCategory.addPreference(fullScreenPreference);

        PreferenceCategory aboutCategory = new PreferenceCategory(getActivity());
        aboutCategory.setTitle(R.string.about);
        root.addPreference(aboutCategory);

        // If the package info can't be read, the error is logged and only the version entry is
        // left out; the rest of the screen still builds.
        try {
            Preference version = createPreference();
            version.setTitle(R.string.version);
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // The summary is the version name followed by "(v", the version code and ")". Clicking
            // it opens this app's own store page.
            version.setSummary(pInfo.versionName + " (v" + pInfo.versionCode + ")");
            version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.openAppPage(getActivity(), getActivity().getPackageName());
                    return true;
                }
            });

            aboutCategory.addPreference(version);
        } catch (Exception ex) {
            ErrorLogger.logError("package not found: ", ex);
        }

        // about developer
        Preference developer = createPreference();
        developer.setTitle(R.string.developer);
        // Once the current year is past the fixed start year, the summary shows a range from the
        // start year to the current year; otherwise it shows the start year alone.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        developer.setSummary("© " + (year > 2014 ? ("2014~" + year) : "2014") +
                " Example Studio");
        aboutCategory.addPreference(developer);

        // follow us
        Preference followUs = createPreference();
        followUs.setTitle(R.string.follow_us);
        followUs.setSummary(R.string.follow_us_msg);
        followUs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Returns a view intent for the page in the installed app when its package is found
            // and enabled. A missing package throws NameNotFoundException and, like a disabled
            // app, falls through to the web page intent.
            public Intent facebookIntent(PackageManager pm) {
                try {
                    ApplicationInfo info = pm.getApplicationInfo("com.faceb@@k.k@tana", /* no flags */ 0);
                    if (info.enabled) {
                        return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www"
                        + ".facebook.com/example.page"));
            }

            @Override
            public boolean onPreferenceClick(Preference preference) {
                PackageManager pm = preference.getContext().getPackageManager();
                Intent intent = facebookIntent(pm);

                // If no activity can handle the chosen intent, the click retries with the web page
                // address.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook" +
                                    ".com/example.page")));
                }
                return true;
            }
        });
        aboutCategory.addPreference(followUs);

        // send feedback
        Preference feedback = createPreference();
        feedback.setTitle(R.string.send_feedback);
        feedback.setSummary(R.string.report_issue);
        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the feedback thread through a plain view intent, which any app that
                // handles web links can take.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://forum.xda-developers.com/android/apps-games/example" +
                        "-thread"));
                startActivity(intent);
                return true;
            }
        });
        aboutCategory.addPreference(feedback);

        // Only ad-supported builds get an entry that points to the ad-free app's store page.
        if (AppHelper.isAdVersion(getActivity())) {
            // link to the ad-free version
            Preference removePreference = createPreference();
            removePreference.setTitle(R.string.remove_ad);
            removePreference.setSummary(R.string.downloadAdfree);
            removePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.openAppPage(getActivity(), "com.example.editor.pro");
                    return true;
                }
            });
            aboutCategory.addPreference(removePreference);
        }

        if (BaseApplication.getInstance() != null) {
            BaseApplication.getInstance().initStorage();
        }

        // The bug report entry exists only when ErrorLogger.DEBUG is set. Any throwable from
        // sendBugReport is shown as an operation-failed error rather than escaping the click
        // handler.
        if (ErrorLogger.DEBUG) {
            Preference reportBug = createPreference();
            reportBug.setTitle("Send Bug Report");
            reportBug.setSummary("Send bug report with application log.");
            reportBug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        sendBugReport(preference.getContext());
                    } catch (Throwable ex) {
                        AppHelper.showError(preference.getContext(), R.string.operation_failed, ex, true);
                    }

                    return true;
                }
            });
            aboutCategory.addPreference(reportBug);
        }

        return root;
    }

    /**
     * Sets up a boolean switch with its key, title and summary resources, and the default used
     * while the key is unset.
     */
    public final Preference createSwitchPreference(String key, int title, int summary, boolean defaultValue) {
        Preference preference = new SwitchPreference(getActivity());
        preference.setKey(key);
        preference.setTitle(title);
        preference.setSummary(summary);
        preference.setDefaultValue(defaultValue);
        return preference;
    }

    /**
     * Creates a plain entry bound to the current activity, used for click-only rows and rows whose
     * summary is set by hand.
     */
    public final Preference createPreference() {
        return new Preference(getActivity());
    }

    /**
     * A single-choice entry whose stored value is one of entryValues and whose dialog lists
     * entries. Both arrays must have the same length and order, because a pick at index i stores
     * entryValues[i].
     */
    public static class ChoicePreference extends Preference {
        /**
         * A string copy of the default, used by the click listener as the fallback for an unset
         * key, so the dialog opens with the default choice checked.
         */
        public String defaultValue;
        public final String[] entries;
        public final String[] entryValues;
        public final boolean showLabels;

        public ChoicePreference(Context context, String[] entries, String[] entryValues, boolean showLabels) {
            super(context);
            this.entries = entries;
            this.entryValues = entryValues;
            this.showLabels = showLabels;

            // Picking a choice is handled by the separate click listener, which reads this
            // preference's fields.
            this.setOnPreferenceClickListener(new ClickListener(this));
        }

        /**
         * Keeps a string form next to the framework's own copy of the default; a null argument
         * leaves the earlier copy in place.
         */
        @Override
        public void setDefaultValue(Object obj) {
            super.setDefaultValue(obj);

            if (obj != null) {
                this.defaultValue = obj.toString();
            }
        }

        /**
         * Shows a choice preference's entries with the stored one checked. A pick is stored only when
         * the preference's change listener accepts it.
         */
        public static class ClickListener implements Preference.OnPreferenceClickListener {

            public final SettingsFragment.ChoicePreference preference;

            public ClickListener(SettingsFragment.ChoicePreference preference) {
                this.preference = preference;
            }

            /**
             * Reads the stored value, checks its position in the dialog and, on a pick, closes the
             * dialog and stores the new value only if callChangeListener returns true.
             */
            @Override
            public boolean onPreferenceClick(Preference p) {
                final String[] values = preference.entryValues;
                // An unset key falls back to the default value copied by setDefaultValue.
                String current = preference.getSharedPreferences().getString(preference.getKey(),
                        preference.defaultValue);

                // indexOf returns -1 when the stored value is not among entryValues, and the
                // dialog then opens with nothing checked. For example, a stored "FONT_SERIF"
                // checks the third font entry.
                new AlertDialog.Builder(preference.getContext()).setTitle(preference.getTitle())
                        .setSingleChoiceItems(preference.entries,
                                Arrays.asList(values).indexOf(current), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // A listener that returns false, as the font type listener
                                        // does for the external font, blocks the write. The write
                                        // uses apply(), which saves in the background, and the
                                        // registered change listeners still see it.
                                        if (preference.callChangeListener(values[which])) {
                                            preference.getEditor().putString(preference.getKey(), values[which]).apply();
                                        }
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();
                return true;
            }
        }

    }

    /**
     * Dumps the device log to the external cache, builds a text with app and device details, then
     * offers the mail apps that handle a mailto link. Each of those apps gets its own intent with
     * the log attached, and a plain chooser is the fallback when none is found.
     */
    public final void sendBugReport(Context context) {
        File outputFile = new File(context.getExternalCacheDir(), "logcat.txt");
        try {
            // -d dumps the log and exits, so the file is whole before it is attached.
            Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-f", outputFile.getAbsolutePath()}).waitFor();
        } catch (IOException | InterruptedException e) {
            // A failed or interrupted dump is only logged; the report is still built and offered.
            ErrorLogger.logError(e);
        }

        final String name = context.getString(R.string.app_name);
        final String packageName = context.getPackageName();

        String separator = "\n\n====================\n\n";

        // The description starts with the app name and package. Version lines are added only when
        // the package info can be read.
        String description = name + ":\n\n" + "Package: " + packageName;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            description += "\nVersion Name: " + info.versionName;
            description += "\nVersion Code: " + info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // The device lines come from android.os.Build and the os.version system property.
        description += "\n\nDevice Info:";
        description += "\n\nOS Release: " + Build.VERSION.RELEASE;
        description += "\nOS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL
                + ")";
        description += "\nOS API Level: " + Build.VERSION.SDK_INT;
        description += "\nDevice: " + Build.DEVICE;
        description += "\nModel: " + Build.MODEL;
        description += "\nProduct: " + Build.PRODUCT;
        description += "\nBuild: " + Build.DISPLAY;

        String to = "support@app.example";
        // The mailto intent serves twice: first to find mail apps, then as the fallback send
        // intent if none is found.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));

        intent.putExtra(Intent.EXTRA_SUBJECT, name + " bug report with logcat");
        // Each activity that handles the mailto link gets its own targeted multi-send intent in
        // the loop below.
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);

        List<LabeledIntent> intents = new ArrayList<>();
        List<Uri> sendUris = new ArrayList<>();
        // The log is shared through a FileProvider whose authority is the package name, so a
        // provider with that authority must cover the external cache directory, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), outputFile);
        sendUris.add(uri);

        for (ResolveInfo res : resolveInfos) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            // Pinning the component sends the intent straight to that mail app. It carries the
            // recipient, the subject, the separator-prefixed description and the list of log URIs.
            sendIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, name + " bug report with logcat");
            sendIntent.putExtra(Intent.EXTRA_TEXT, separator + description);
            // The cast holds because sendUris was created as an ArrayList.
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) sendUris);

            intents.add(new LabeledIntent(sendIntent, res.activityInfo.packageName, res.loadLabel(context
                    .getPackageManager()), res.icon));
        }

        if (intents.size() > 0) {
            // The last targeted intent becomes the chooser's main intent, and the rest are offered
            // as initial intents. With three mail apps, one is the main intent and two go into
            // EXTRA_INITIAL_INTENTS.
            Intent chooser = Intent.createChooser(intents.remove(intents.size() - 1), "Send logcat by " +
                    "email...");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new LabeledIntent[]{}));
            startActivity(chooser);
        } else {
            // With no mail app found, the mailto intent itself carries the attachment and the text
            // and goes to a chooser.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName(),
                    outputFile));
            intent.putExtra(Intent.EXTRA_TEXT, separator + description);
            startActivity(Intent.createChooser(intent, "Send logcat by email..."));
        }

    }

    /**
     * Finds the label for the stored interval and puts it into the summary. For example, "180"
     * matches index 2 and shows "3 minutes", while an unmatched value keeps the first label.
     */
    public final void updateAutoSaveSummary(SharedPreferences preferences) {
        String intervalLabel = autoSaveLabels[0];
        for (int i = 0; i < autoSaveValues.length; i++) {
            String current = preferences.getString("autoSaveInterval", "60");
            if (autoSaveValues[i].equals(current)) {
                intervalLabel = autoSaveLabels[i];
                break;
            }
        }
        autoSaveIntervalPreference.setSummary(MessageFormat.format(getString(R.string.auto_save_interval_desc),
                intervalLabel));
    }

    /**
     * Builds the font type summary. A built-in type shows its entry name, and the external type
     * shows the last path segment of "fontPath". An unknown type or a missing path shows the
     * normal font name.
     */
    public final void updateFontTypeSummary(SharedPreferences preferences) {
        String currentFontType = preferences.getString("fontType", "FONT_NORMAL");
        String fontName = null;

        if (!"FONT_EXTERNAL".equals(currentFontType)) {
            for (int i = 0; i < fontValues.length; i++) {
                if (fontValues[i].equals(currentFontType)) {
                    fontName = fontNames[i];
                    break;
                }
            }
        } else {
            final Activity activity = getActivity();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            String fontPath = sharedPreferences.getString("fontPath", null);
            if (fontPath != null) {
                // A path ending in "/fonts/MyFont.ttf" yields "MyFont.ttf", and a path with no
                // slash is used whole.
                int index = fontPath.lastIndexOf('/');
                if (index == -1) {
                    fontName = fontPath;
                } else {
                    fontName = fontPath.substring(index + 1);
                }
            }
        }

        if (fontName == null) {
            fontName = getString(R.string.normal);
        }

        fontTypePreference.setSummary(MessageFormat.format(getString(R.string.font_type_desc), fontName));
    }

    /**
     * Maps the stored behavior to a summary. "ON" shows on, "AGGRESSIVE" shows off with the
     * aggressive note, and any other value, "OFF" included, shows the default off text.
     */
    public final void updateImeSummary(SharedPreferences preferences) {
        String behavior = preferences.getString("imeBehavior", ImeDefaults.getDefault(preferences));
        String imeSummary = getString(R.string.off) + " (" + getString(R.string.default_value) + ")";
        if ("ON".equals(behavior)) {
            imeSummary = getString(R.string.on);
        } else if ("AGGRESSIVE".equals(behavior)) {
            imeSummary = getString(R.string.off) + " (" + getString(R.string.aggressive) + ")";
        }
        imeBehaviorPreference.setSummary(MessageFormat.format(getString(R.string.show_suggestions_desc), imeSummary));
    }

    /**
     * Forwards configuration changes only to an external font dialog that is still showing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (externalFontDialog != null && externalFontDialog.isShowing()) {
            externalFontDialog.applyConfiguration(newConfig);
        }
    }

    /**
     * Fills the label and value arrays first, because buildPreferenceScreen and the summary
     * updaters index into them. The labels come from resources, so they follow the current locale.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fontNames = new String[]{getString(R.string.normal) + " (" + getString(R.string.default_value) + ")",
                "Sans Serif", "Serif", "Monospace", getString(R.string.external)};
        fontValues = new String[]{"FONT_NORMAL", "FONT_SANS_SERIF", "FONT_SERIF", "FONT_MONOSPACE", "FONT_EXTERNAL"};

        // The order matches imeValues: on, off as the default, then off with the aggressive note.
        imeLabels = new String[]{getString(R.string.on), getString(R.string.off) + " (" + getString(R.string
                .default_value) + ")", getString(R.string.off) + " (" + getString(R.string.aggressive)
                + ")"};
        imeValues = new String[]{"ON", "OFF", "AGGRESSIVE"};

        String minutes = getString(R.string.minutes);
        String minute = getString(R.string.minute);
        // The labels pair with autoSaveValues in seconds. "60" is the label marked as default and
        // is also the default used in buildPreferenceScreen and updateAutoSaveSummary.
        autoSaveLabels = new String[]{"30 " + getString(R.string.seconds),
                "1 " + minute + " (" + getString(R.string.default_value) + ")", "3 " +
                minutes, "5 " + minutes, "10 " + minutes};
        autoSaveValues = new String[]{"30", "60", "180", "300", "600"};

        setPreferenceScreen(buildPreferenceScreen());
    }

    /**
     * Gives the preference list a background that depends on the theme: the content shadow
     * drawable in dark themes and the top shadow otherwise.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            int id = ThemeUtils.isDarkTheme(inflater.getContext()) ? R.attr.contentShadow :
                    R.attr.topShadow;
            view.setBackground(ThemeUtils.getDrawable(inflater.getContext(), id));
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops listening while paused; onResume registers the listener again, so only changes
        // made while the screen is resumed reach onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener
                (this);
    }

    /**
     * Sends changed keys to the entries whose text or state depends on them. Other keys need
     * nothing here, because their summaries are fixed text or are set by their own click handlers.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("fontType".equals(key) || "fontPath".equals(key)) {
            updateFontTypeSummary(sharedPreferences);
        } else if ("autoSave".equals(key)) {
            // Only the enabled state changes here; the interval's summary stays as it was.
            autoSaveIntervalPreference.setEnabled(sharedPreferences.getBoolean("autoSave", false));
        } else if ("autoSaveInterval".equals(key)) {
            updateAutoSaveSummary(sharedPreferences);
        } else if ("imeBehavior".equals(key)) {
            updateImeSummary(sharedPreferences);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = view.findViewById(android.R.id.list);
        if (listView != null) {
            // Removes the list dividers; the null check covers a layout that has no view with the
            // standard list id.
            listView.setDivider(null);
        }
    }

    /**
     * Picks the editor's font size in sp ("fontSize", default 16) and shows it in the summary.
     */
    public static class FontSizeClickListener implements Preference.OnPreferenceClickListener {

        /**
         * The fragment is kept so that string resources can be read when the summary is rewritten.
         */
        public final SettingsFragment fragment;
        public final Preference preference;
        private final int defaultValue;
        /**
         * These are the picker bounds; the public constructor sets font size to 8 through 48 sp.
         */
        private final int min;
        private final int max;
        private final int summaryRes;

        public FontSizeClickListener(SettingsFragment fragment, Preference preference) {
            this(fragment, preference, 16, 8, 48, R.string.font_size_desc);
        }

        /**
         * This constructor lets subclasses reuse the dialog with their own default, range and
         * summary string.
         */
        protected FontSizeClickListener(SettingsFragment fragment, Preference preference,
                int defaultValue, int min, int max, int summaryRes) {
            this.fragment = fragment;
            this.preference = preference;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
            this.summaryRes = summaryRes;
        }

        /**
         * Opens a number picker at the stored value, or at the default when the key is unset. OK
         * stores the value as an int and rewrites the summary, and cancel changes nothing.
         */
        @Override
        public boolean onPreferenceClick(Preference p) {
            final NumberPicker picker = new NumberPicker(preference.getContext());
            picker.setMinValue(min);
            picker.setMaxValue(max);
            picker.setValue(preference.getSharedPreferences().getInt(preference.getKey(), defaultValue));

            new AlertDialog.Builder(preference.getContext()).setTitle(preference.getTitle()).setView(picker)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing focus commits any number typed into the picker's text field
                            // before getValue reads it.
                            picker.clearFocus();
                            int value = picker.getValue();
                            preference.getEditor().putInt(preference.getKey(), value).apply();
                            // The summary is rewritten here because onSharedPreferenceChanged does
                            // not handle these keys. Picking 20, for example, puts "20sp" into the
                            // summary string.
                            preference.setSummary(MessageFormat.format(fragment.getString(summaryRes), value + "sp"));
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
            return true;
        }
    }

    /**
     * Picks the editor's line spacing in sp ("lineSpacing", default 2) and shows it in the summary.
     */
    public static class LineSpacingClickListener extends FontSizeClickListener {

        /**
         * Sets the range to 0 through 20 sp with a default of 2, matching the default shown in
         * buildPreferenceScreen.
         */
        public LineSpacingClickListener(SettingsFragment fragment, Preference preference) {
            super(fragment, preference, 2, 0, 20, R.string.line_spacing_desc);
        }
    }
}
