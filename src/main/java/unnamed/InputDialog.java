/*
 * A dialog for one line of text, with a custom title view above the input and a description below
 * it, all inflated in the constructor. Subclasses fill these views through the bind hooks, which
 * onCreate calls before the dialog builds itself. They decide through validate whether OK is
 * enabled. A text watcher runs validate again after every edit.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks for one line of text under a title and above a description. OK is enabled only while
 * {@link #validate} holds for the text.
 */
public abstract class InputDialog extends AlertDialog {

    private final TextView titleView;
    private final EditText input;
    private final TextView descriptionView;

    public InputDialog(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        titleView = (TextView) inflater.inflate(R.layout.dialog_title, null);
        View view = inflater.inflate(R.layout.dialog_input, null);
        input = view.findViewById(R.id.input);
        descriptionView = view.findViewById(R.id.description);
        setCustomTitle(titleView);
        setView(view);
    }

    public String getInputText() {
        return input.getText().toString();
    }

    /**
     * Accepts any text, including empty, so OK stays enabled unless a subclass overrides this.
     */
    public boolean validate(String text) {
        return true;
    }

    public void bindTitle(TextView textView) {
    }

    /**
     * An override that skips super allows more than one line.
     */
    public void bindInput(EditText editText) {
        editText.setSingleLine();
    }

    public void bindDescription(TextView textView) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The hooks run before super.onCreate, which builds the dialog's content and buttons.
        bindTitle(titleView);
        bindInput(input);
        bindDescription(descriptionView);
        super.onCreate(savedInstanceState);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButton();
            }
        });
        // Sets OK for the text the hooks put in, before any edit happens.
        updateButton();
    }

    private void updateButton() {
        // getButton gives null until the dialog is created, and then nothing changes.
        View ok = getButton(BUTTON_POSITIVE);
        if (ok != null) {
            ok.setEnabled(validate(getInputText()));
        }
    }
}
