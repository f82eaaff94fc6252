package com.draravel.edit.fragment;

import android.preference.Preference;

import unnamed.R;

/**
 * Picks the editor's line spacing in sp ("lineSpacing", default 2) and shows it in the summary.
 */
public class SettingsFragment$LineSpacingClickListener extends SettingsFragment$FontSizeClickListener {

    public SettingsFragment$LineSpacingClickListener(SettingsFragment fragment, Preference preference) {
        super(fragment, preference, 2, 0, 20, R.string.line_spacing_desc);
    }
}
