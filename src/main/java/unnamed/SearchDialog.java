/*
 * Builds the find-and-replace dialog once and keeps its views, so its fields and boxes keep their
 * values between showings. The Search and Replace all buttons both come to onClick, which reads
 * the fields and hands them to whichever editor is active at that moment.
 */
package unnamed;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.draravel.edit.activity.MainActivity;
import com.draravel.edit.view.TextEditor;

/**
 * Find and replace in the active editor: Search starts the editor's find mode (with replace when
 * a replacement is given), Replace all replaces every match at once; case, regular expression and
 * wrap-around are options. The fields keep their values between showings.
 */
public class SearchDialog implements DialogInterface.OnClickListener {

    private final MainActivity activity;
    private final AlertDialog dialog;
    private final EditText searchText;
    private final EditText replaceText;
    private final CheckBox caseSensitive;
    private final CheckBox regex;
    private final CheckBox wrapAround;

    public SearchDialog(MainActivity activity) {
        this.activity = activity;
        // No parent is given because the dialog holds the view itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.search, null);
        searchText = view.findViewById(R.id.search_text);
        replaceText = view.findViewById(R.id.replace_text);
        caseSensitive = view.findViewById(R.id.case_sensitive);
        regex = view.findViewById(R.id.regex);
        wrapAround = view.findViewById(R.id.wrap_around);
        // Cancel has no listener and only closes the dialog.
        dialog = new AlertDialog.Builder(activity).setTitle(R.string.search).setView(view)
                .setPositiveButton(R.string.search, this)
                .setNeutralButton(R.string.replace_all, this)
                .setNegativeButton(R.string.cancel, null).create();
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // The editor is looked up at click time, so the search goes to the tab that is active now.
        TextEditor editor = activity.getEditorStack().getActiveEditor();
        String search = searchText.getText().toString();
        // With no editor or an empty search there is nothing to do. The dialog still closes.
        if (editor == null || TextUtils.isEmpty(search)) {
            return;
        }
        String replace = replaceText.getText().toString();
        // Any button but the neutral one, which in practice means Search, takes the else branch.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            // An empty replacement here deletes every match.
            editor.replaceAll(search, replace, caseSensitive.isChecked(), regex.isChecked());
        } else {
            // An empty replacement becomes null, so the editor finds without replacing.
            // Wrap-around applies only to finding.
            editor.startFindReplace(search, replace.isEmpty() ? null : replace, caseSensitive.isChecked(),
                    regex.isChecked(), wrapAround.isChecked());
        }
    }
}
