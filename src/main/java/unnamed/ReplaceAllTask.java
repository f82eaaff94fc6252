package unnamed;

import android.content.Context;

/**
 * The background work of a replace-all; its result comes to onTaskFinished on the UI thread.
 */
public abstract class ReplaceAllTask extends BackgroundTask<Object, Object> {

    public ReplaceAllTask(Context context, boolean showProgress) {
        super(context, showProgress);
    }
}
