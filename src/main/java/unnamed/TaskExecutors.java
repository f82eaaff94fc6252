package unnamed;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The executor that background work runs on.
 */
public final class TaskExecutors {

    public static final Executor BACKGROUND = AsyncTask.THREAD_POOL_EXECUTOR;

    private TaskExecutors() {
    }
}
