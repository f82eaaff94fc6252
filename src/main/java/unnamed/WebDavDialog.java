/*
 * Form dialog that edits a WebDavStorage. It fills three fields from the storage, and apply writes
 * them back and passes the storage to the callback, but only when the address parses as an HTTP
 * URL.
 */
package unnamed;

import android.content.Context;
import android.widget.EditText;

import okhttp3.HttpUrl;

/**
 * The form of a WebDAV server: its address, user and password.
 */
public class WebDavDialog extends FormDialog {

    public final WebDavStorage storage;
    public final StorageCallback callback;
    private final EditText url;
    private final EditText user;
    private final EditText password;

    public WebDavDialog(Context context, WebDavStorage storage, StorageCallback callback) {
        super(context, "WebDAV");
        this.storage = storage;
        this.callback = callback;
        url = addField(R.string.server_url, storage.url, URL);
        user = addField(R.string.user, storage.user, TEXT);
        password = addField(R.string.password, storage.password, PASSWORD);
    }

    @Override
    public boolean apply() {
        String text = getText(url, true);
        // When getText yields null or HttpUrl cannot parse the text, the storage is left unchanged
        // and the field shows an error.
        HttpUrl parsed = text == null ? null : HttpUrl.parse(text);
        if (parsed == null) {
            url.setError(getContext().getString(R.string.invalid_value));
            return false;
        }
        storage.url = text;
        storage.user = getText(user, false);
        storage.password = password.getText().toString();
        storage.name = parsed.host();
        callback.onItemAdded(storage);
        return true;
    }
}
