package com.draravel.edit.fragment;

import android.content.DialogInterface;
import android.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import unnamed.R;

/**
 * Shows a choice preference's entries with the stored one checked. A pick is stored only when
 * the preference's change listener accepts it.
 */
public class SettingsFragment$ChoicePreference$ClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsFragment.ChoicePreference preference;

    public SettingsFragment$ChoicePreference$ClickListener(SettingsFragment.ChoicePreference preference) {
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        final String[] values = SettingsFragment.ChoicePreference.entryValuesOf(preference);
        String current = preference.getSharedPreferences().getString(preference.getKey(),
                SettingsFragment.ChoicePreference.defaultValueOf(preference));

        new AlertDialog.Builder(preference.getContext()).setTitle(preference.getTitle())
                .setSingleChoiceItems(SettingsFragment.ChoicePreference.entriesOf(preference),
                        Arrays.asList(values).indexOf(current), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (SettingsFragment.ChoicePreference.notifyChange(preference, values[which])) {
                                    preference.getEditor().putString(preference.getKey(), values[which]).apply();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
        return true;
    }
}
