package unnamed;

import android.content.Context;
import android.widget.EditText;

/**
 * The access token of a GitHub account. A changed token of a saved account is saved at once;
 * {@link #onAccept} then checks the account.
 */
public abstract class GitHubDialog extends FormDialog {

    public final GitHubStorage storage;
    private final EditText token;

    public GitHubDialog(Context context, GitHubStorage storage) {
        super(context, "GitHub");
        this.storage = storage;
        token = addField(R.string.access_token, storage.token, PASSWORD);
    }

    public abstract void onAccept(GitHubStorage storage);

    @Override
    public boolean apply() {
        String text = getText(token, true);
        if (text == null) {
            return false;
        }
        storage.token = text;
        saveIfStored(storage);
        onAccept(storage);
        return true;
    }
}
