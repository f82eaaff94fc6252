/*
 * Edits the indentation preferences: a checkbox for spaces instead of tabs and a picker for the
 * width. Both start from the stored values, with the same defaults the indent code uses. Both are
 * written together only when OK is pressed. Cancel leaves the preferences unchanged.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

/**
 * Indentation: a tab or spaces ("indentSpaces", default false) and the width ("indentWidth",
 * default 4), read by the editor's indent, dedent and Tab key.
 */
public class IndentationDialog {

    private final Activity activity;

    public IndentationDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final CheckBox spaces = new CheckBox(activity);
        spaces.setText(R.string.indent_spaces);
        spaces.setChecked(preferences.getBoolean("indentSpaces", false));
        final NumberPicker width = new NumberPicker(activity);
        // The picker offers widths from 1 to 8 only.
        width.setMinValue(1);
        width.setMaxValue(8);
        width.setValue(preferences.getInt("indentWidth", 4));

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20dp on the sides and the top, none at the bottom above the buttons.
        int padding = ThemeUtils.dpToPx(activity.getResources(), 20);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(spaces);
        layout.addView(width);

        new AlertDialog.Builder(activity).setTitle(R.string.indentation).setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing focus commits a number typed into the picker's field, so
                        // getValue sees it and not the last scrolled value.
                        width.clearFocus();
                        // One editor with apply stores both keys together, and the disk write
                        // happens in the background.
                        preferences.edit().putBoolean("indentSpaces", spaces.isChecked())
                                .putInt("indentWidth", width.getValue()).apply();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
