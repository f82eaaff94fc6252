/*
 * Builds the mini toolbar from the "appBarItems" preference and dispatches button taps. reload
 * parses the preference into buttons tagged with their item index, then refreshLayout dims undo
 * and redo by the active editor's command stack; it has to be called again when that state
 * changes. runItem maps each index to an action: open, save, search and save as run without an
 * editor, the rest need an active editor with text. Go to line asks through a numeric input
 * dialog.
 */
package unnamed;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravel.edit.activity.MainActivity;
import com.draravel.edit.view.TextEditor;

/**
 * The mini toolbar: a button for each item that "appBarItems" shows, in its order, each running
 * an action of the main screen or the editor (the items of the app_bar_items array: open, save,
 * undo, redo, search, go to line, select all, save as, cursor right, cursor left).
 */
public class AppBarHelper {

    private final MainActivity activity;
    private final LinearLayout layout;

    public AppBarHelper(MainActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
        reload();
    }

    /** Makes the buttons anew from the preference. */
    public void reload() {
        layout.removeAllViews();
        String[] names = activity.getResources().getStringArray(R.array.app_bar_items);
        // The value is a ;-separated list of "index:flag" entries: "0:y;2:n;1:y" gives buttons for
        // items 0 and 1 in that order, and entries that are not two parts or whose flag is not y
        // are skipped.
        String items = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("appBarItems", MiniToolbarDialog.DEFAULT_ITEMS);
        int padding = ThemeUtils.dpToPx(activity.getResources(), 12);
        for (String item : items.split(";")) {
            String[] parts = item.split(":");
            if (parts.length != 2 || !"y".equals(parts[1])) {
                continue;
            }
            // The index picks the label from app_bar_items and is stored as the tag that
            // refreshLayout reads.
            final int index = Integer.parseInt(parts[0]);
            TextView button = new TextView(activity);
            button.setText(names[index]);
            button.setTag(index);
            button.setGravity(Gravity.CENTER);
            button.setPadding(padding, padding, padding, padding);
            button.setTextColor(ThemeUtils.getColor(activity, R.attr.textColor));
            button.setBackground(ThemeUtils.getDrawable(activity, android.R.attr.selectableItemBackground));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runItem(index);
                }
            });
            layout.addView(button);
        }
        // Run after the rebuild so undo and redo start in the right state.
        refreshLayout();
    }

    public void setVisible(boolean visible) {
        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The main screen updates its content shadow after every visibility change.
        activity.updateContentShadow();
    }

    public boolean isShown() {
        return layout.getVisibility() == View.VISIBLE;
    }

    /** Undo and redo are enabled only while the active editor has something to undo or redo. */
    public void refreshLayout() {
        TextEditor editor = activity.getEditorStack() == null ? null : activity.getEditorStack().getActiveEditor();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View button = layout.getChildAt(i);
            Object index = button.getTag();
            // Comparing through Integer.valueOf keeps untagged views from matching; only items 2
            // (undo) and 3 (redo) are touched.
            if (Integer.valueOf(2).equals(index) || Integer.valueOf(3).equals(index)) {
                boolean enabled = editor != null && (index.equals(2) ? editor.getCommandStack().canUndo()
                        : editor.getCommandStack().canRedo());
                button.setEnabled(enabled);
                // Disabled buttons are also dimmed to 40% opacity.
                button.setAlpha(enabled ? 1f : 0.4f);
            }
        }
    }

    public void runItem(int index) {
        // May be null; the branches for items 0, 1, 4 and 7 do not use it.
        final TextEditor editor = activity.getEditorStack().getActiveEditor();
        if (index == 0) {
            activity.showOpenMode();
        } else if (index == 1) {
            activity.saveText(null);
        } else if (index == 4) {
            activity.onSearchRequested();
        } else if (index == 7) {
            activity.saveAs(null);
        } else if (editor == null || editor.getText() == null) {
            return;
        } else if (index == 2 && editor.isEditable() && editor.getCommandStack().canUndo()) {
            editor.getCommandStack().undo();
        } else if (index == 3 && editor.isEditable() && editor.getCommandStack().canRedo()) {
            editor.getCommandStack().redo();
        } else if (index == 5) {
            // The dialog title is the item's own label from app_bar_items.
            showGoToLine(editor, activity.getResources().getStringArray(R.array.app_bar_items)[5]);
        } else if (index == 6) {
            editor.selectAll();
        } else if (index == 8) {
            editor.moveCursorRight();
        } else if (index == 9) {
            editor.moveCursorLeft();
        }
    }

    /** Asks for a line number from 1 to the number of lines, and moves the cursor there. */
    private void showGoToLine(final TextEditor editor, final String title) {
        final InputDialog dialog = new InputDialog(activity) {
            @Override
            public void bindTitle(TextView textView) {
                textView.setText(title);
            }

            @Override
            public void bindInput(EditText editText) {
                super.bindInput(editText);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            @Override
            public boolean validate(String text) {
                try {
                    int line = Integer.parseInt(text);
                    // Lines are counted from 1 here, up to the text's line count.
                    return line >= 1 && line <= editor.getText().getLineCount();
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        };
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The 1-based input is shifted down by one before scrolling: 10 becomes 9.
                editor.scrollToLine(Integer.parseInt(dialog.getInputText()) - 1);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
        dialog.show();
    }
}
