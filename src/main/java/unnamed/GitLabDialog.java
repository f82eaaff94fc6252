package unnamed;

import android.content.Context;
import android.widget.EditText;

import okhttp3.HttpUrl;

/**
 * The server and access token of a GitLab account. Changes to a saved account are saved at once;
 * {@link #onAccept} then checks the account.
 */
public abstract class GitLabDialog extends FormDialog {

    public final GitLabStorage storage;
    private final EditText url;
    private final EditText token;

    public GitLabDialog(Context context, GitLabStorage storage) {
        super(context, "GitLab");
        this.storage = storage;
        url = addField(R.string.server_url, storage.url, URL);
        token = addField(R.string.access_token, storage.token, PASSWORD);
    }

    public abstract void onAccept(GitLabStorage storage);

    @Override
    public boolean apply() {
        String urlText = getText(url, true);
        String tokenText = getText(token, true);
        if (urlText != null && HttpUrl.parse(urlText) == null) {
            url.setError(getContext().getString(R.string.invalid_value));
            return false;
        }
        if (urlText == null || tokenText == null) {
            return false;
        }
        storage.url = urlText;
        storage.token = tokenText;
        saveIfStored(storage);
        onAccept(storage);
        return true;
    }
}
