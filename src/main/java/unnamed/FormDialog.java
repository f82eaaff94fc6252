/*
 * Builds an alert dialog whose body is a scrolling vertical column of labelled single-line fields,
 * which subclasses add with addField. onShow rewires the OK button so that a tap calls apply and
 * dismisses only when it returns true. getText and saveIfStored help apply: the first reads a
 * field and flags it when it is required and empty, and the second writes an already stored entry
 * back to the database.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog of text fields whose OK button closes it only when {@link #apply()} accepts them.
 */
public abstract class FormDialog extends AlertDialog implements DialogInterface.OnShowListener {

    /**
     * Input types for addField; the password and URL kinds add a variation to the plain text
     * class.
     */
    public static final int TEXT = InputType.TYPE_CLASS_TEXT;
    public static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    public static final int URL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
    public static final int NUMBER = InputType.TYPE_CLASS_NUMBER;

    private final LinearLayout form;

    public FormDialog(Context context, String title) {
        super(context);
        setTitle(title);
        form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = ThemeUtils.dpToPx(context.getResources(), 20);
        form.setPadding(padding, padding / 2, padding, 0);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(form);
        setView(scroll);
        // Null listeners still make both buttons appear; the positive one gets its real handler in
        // onShow.
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (OnClickListener) null);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
        // The positive button can only be fetched once the dialog is shown, so its handler is set
        // from the show callback.
        setOnShowListener(this);
    }

    /** A field under its label. */
    public EditText addField(int hintRes, String value, int inputType) {
        TextView label = new TextView(getContext());
        label.setText(hintRes);
        form.addView(label);
        EditText field = new EditText(getContext());
        field.setInputType(inputType);
        field.setSingleLine();
        field.setText(value);
        form.addView(field, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return field;
    }

    /** The field's text; an error on it and null when it is required and empty. */
    public static String getText(EditText field, boolean required) {
        // Surrounding whitespace is dropped, so a field holding only spaces counts as empty.
        String text = field.getText().toString().trim();
        if (required && text.isEmpty()) {
            field.setError(field.getContext().getString(R.string.field_required));
            return null;
        }
        return text;
    }

    /** Saves the entry when it is already in the store. */
    public void saveIfStored(StorageEntry entry) {
        // A negative rowId means the entry was never stored, so nothing is written; the helper is
        // closed after the one save.
        if (entry.rowId >= 0) {
            DatabaseHelper helper = new DatabaseHelper(getContext());
            new StorageStore(helper).save(entry);
            helper.close();
        }
    }

    /** Takes the fields; false keeps the dialog open. */
    public abstract boolean apply();

    @Override
    public void onShow(DialogInterface dialog) {
        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This replaces the default click, which would close the dialog whatever the
                // fields hold.
                if (apply()) {
                    dismiss();
                }
            }
        });
    }
}
