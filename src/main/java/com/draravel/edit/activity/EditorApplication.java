/*
 * Supplies the application-wide services: a preferences store over the default shared preferences,
 * one database helper built on first request, and no app component or file manager.
 */
package com.draravel.edit.activity;

import android.content.Context;
import android.preference.PreferenceManager;

import unnamed.AppComponent;
import unnamed.DatabaseHelper;
import unnamed.FileManager;
import unnamed.Preferences;

/**
 * The application: the app database, the settings store, and no add-ons.
 */
public class EditorApplication extends BaseApplication {

    public DatabaseHelper databaseHelper;

    @Override
    public Preferences createPreferences(boolean editable) {
        return new Preferences(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    public DatabaseHelper createDatabase(Context context) {
        // Only the first call builds and opens the helper; later calls return the same one and
        // ignore their context argument.
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(context);
            databaseHelper.getWritableDatabase();
        }
        return databaseHelper;
    }

    @Override
    public AppComponent createAppComponent() {
        return null;
    }

    @Override
    public FileManager createFileManager() {
        return null;
    }
}
