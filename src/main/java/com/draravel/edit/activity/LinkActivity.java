/*
 * Lists the app's own activity aliases as checkable rows and lets the user switch each one on or
 * off. onCreate reads the package's activities, including disabled ones, keeps those that point at
 * a target activity in aliases, and builds a multiple-choice list from their labels. Row i maps to
 * aliases.get(i), so the check state and each click act on the same component. The Up button
 * finishes the screen.
 */
package com.draravel.edit.activity;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseActivity;
import unnamed.R;
import unnamed.ThemeUtils;

/**
 * File association: the file types that open with the editor, one activity-alias of MainActivity
 * in the manifest for each, switched on or off as a component.
 */
public class LinkActivity extends BaseActivity {

    /**
     * Filled in onCreate in the order the package manager lists the activities; list positions
     * index straight into it.
     */
    public final List<ComponentName> aliases = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        findViewById(R.id.splitter).setVisibility(ThemeUtils.isLargeScreen(this) ? View.VISIBLE : View.GONE);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.file_association);

        final PackageManager pm = getPackageManager();
        List<CharSequence> labels = new ArrayList<>();
        try {
            // MATCH_DISABLED_COMPONENTS is needed, or an alias already switched off would not be
            // listed and could never be switched back on.
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS).activities) {
                // Only aliases carry a targetActivity, so ordinary activities are skipped here.
                if (info.targetActivity != null) {
                    aliases.add(new ComponentName(this, info.name));
                    labels.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package name; failure is rethrown unchecked rather
            // than showing an empty list.
            throw new IllegalStateException(e);
        }

        final ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < aliases.size(); i++) {
            // Only an explicit DISABLED state unchecks a row, so a component still in
            // COMPONENT_ENABLED_STATE_DEFAULT shows as checked.
            listView.setItemChecked(i, pm.getComponentEnabledSetting(aliases.get(i))
                    != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the click listener runs, the list view has already toggled the check, so
                // the new state is read back and written; DONT_KILL_APP keeps the app running
                // while the component changes.
                pm.setComponentEnabledSetting(aliases.get(position), listView.isItemChecked(position)
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        });
        ((ViewGroup) findViewById(R.id.settings_frame)).addView(listView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
