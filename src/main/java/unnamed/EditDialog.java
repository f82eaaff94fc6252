/*
 * Builds a form for an FtpConfig with six fields filled from it and a title of the config's type
 * in upper case. The form edits that same config object. apply checks the host, port and encoding
 * texts. If every check passes, it writes all six fields back into the config, names the config
 * after the host and passes it to the callback. If a check fails, it returns false and leaves the
 * config unchanged. handleConfigurationChanged resizes the window, but only while it is showing.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.EditText;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * The form of an FTP, FTPS or SFTP server: host, port, user, password, the folder to start in and
 * the encoding of file names.
 */
public class EditDialog extends FormDialog {

    public final FtpConfig config;
    public final StorageCallback callback;
    private final EditText host;
    private final EditText port;
    private final EditText user;
    private final EditText password;
    private final EditText path;
    private final EditText encoding;

    public EditDialog(Context context, FtpConfig config, StorageCallback callback) {
        super(context, config.getType().toUpperCase(Locale.ROOT));
        this.config = config;
        this.callback = callback;
        host = addField(R.string.host, config.host, URL);
        port = addField(R.string.port, String.valueOf(config.port), NUMBER);
        user = addField(R.string.user, config.user, TEXT);
        password = addField(R.string.password, config.password, PASSWORD);
        path = addField(R.string.start_folder, config.path, TEXT);
        encoding = addField(R.string.encoding, config.encoding, TEXT);
    }

    @Override
    public boolean apply() {
        String hostText = getText(host, true);
        String portText = getText(port, true);
        String encodingText = getText(encoding, true);
        if (hostText == null || portText == null || encodingText == null) {
            return false;
        }
        // The port must be one to five digits, so parseInt below cannot overflow. For example,
        // "2121" passes, while "21a" and "" are marked invalid.
        if (!portText.matches("\\d{1,5}")) {
            port.setError(getContext().getString(R.string.invalid_value));
            return false;
        }
        // The pattern runs first because Charset.isSupported throws IllegalCharsetNameException
        // for an illegal name. "UTF-8" passes both checks, while "8bit" fails the pattern.
        if (!encodingText.matches("\\w[\\w.:+-]*") || !Charset.isSupported(encodingText)) {
            encoding.setError(getContext().getString(R.string.invalid_value));
            return false;
        }
        config.host = hostText;
        config.port = Integer.parseInt(portText);
        config.user = getText(user, false);
        // The password is taken exactly as typed, without going through getText.
        config.password = password.getText().toString();
        config.path = getText(path, false);
        config.encoding = encodingText;
        config.name = hostText;
        // The callback runs only after every field is written, so it sees the complete config.
        callback.onItemAdded(config);
        return true;
    }

    /** Fits the dialog to the screen after a rotation. */
    public void handleConfigurationChanged(Configuration newConfig) {
        if (isShowing() && getWindow() != null) {
            // The width is the screen width less 32 dp, capped at 480 dp. A 400 dp screen gives
            // 368 dp and a 600 dp screen gives 480 dp.
            int width = ThemeUtils.dpToPx(getContext().getResources(), Math.min(newConfig.screenWidthDp - 32, 480));
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
