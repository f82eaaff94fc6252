/*
 * Collects a bookmark name in an input dialog whose title, prefilled field and description come
 * from the bind methods below. The constructor wires OK to pass the trimmed text to onNameEntered,
 * which a subclass supplies, and Cancel to close without a callback. The validate method accepts
 * only text that is not blank after trimming, so "  " fails while " Docs " passes.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for the name of a bookmark, prefilled, with the bookmarked place below it.
 */
public abstract class BookmarkDialog extends InputDialog {

    private final String name;
    private final String description;

    public BookmarkDialog(Context context, String name, String description) {
        super(context);
        this.name = name;
        this.description = description;
        setButton(BUTTON_POSITIVE, context.getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed here as in validate, so a name like " Docs " is stored as "Docs".
                onNameEntered(getInputText().trim());
            }
        });
        // A null listener means Cancel only dismisses the dialog.
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    public abstract void onNameEntered(String name);

    @Override
    public boolean validate(String text) {
        return !TextUtils.isEmpty(text.trim());
    }

    @Override
    public void bindTitle(TextView textView) {
        textView.setText(R.string.bookmark);
    }

    @Override
    public void bindInput(EditText editText) {
        super.bindInput(editText);
        editText.setText(name);
    }

    @Override
    public void bindDescription(TextView textView) {
        textView.setText(description);
    }
}
