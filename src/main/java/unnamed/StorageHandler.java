package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands messages sent from any thread to its callback on the UI thread.
 */
public class StorageHandler extends Handler {

    public interface StorageCallback {
        void handleMessage(Message message);
    }

    private final StorageCallback callback;

    public StorageHandler(StorageCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message message) {
        callback.handleMessage(message);
    }
}
