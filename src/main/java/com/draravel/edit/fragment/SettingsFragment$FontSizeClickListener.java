package com.draravel.edit.fragment;

import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import java.text.MessageFormat;

import unnamed.R;

/**
 * Picks the editor's font size in sp ("fontSize", default 16) and shows it in the summary.
 */
public class SettingsFragment$FontSizeClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsFragment fragment;
    public final Preference preference;
    private final int defaultValue;
    private final int min;
    private final int max;
    private final int summaryRes;

    public SettingsFragment$FontSizeClickListener(SettingsFragment fragment, Preference preference) {
        this(fragment, preference, 16, 8, 48, R.string.font_size_desc);
    }

    protected SettingsFragment$FontSizeClickListener(SettingsFragment fragment, Preference preference,
                                                     int defaultValue, int min, int max, int summaryRes) {
        this.fragment = fragment;
        this.preference = preference;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.summaryRes = summaryRes;
    }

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
                        picker.clearFocus();
                        int value = picker.getValue();
                        preference.getEditor().putInt(preference.getKey(), value).apply();
                        preference.setSummary(MessageFormat.format(fragment.getString(summaryRes), value + "sp"));
                    }
                }).setNegativeButton(R.string.cancel, null).show();
        return true;
    }
}
