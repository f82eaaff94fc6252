package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Work done off the UI thread whose result is handed to {@link #onTaskFinished} on the UI thread,
 * optionally behind a progress dialog.
 */
public abstract class BackgroundTask<P, R> extends AsyncTask<P, Void, R> {

    public enum Mode {
        /** No progress dialog. */
        NONE,
        /** A progress dialog at once. */
        PROGRESS,
        /** A progress dialog that the user can cancel, shown only when the work takes a while. */
        DELAY_CANCELLABLE
    }

    private static final long DELAY = 500;

    public final Context context;
    public final String message;
    public final Mode mode;
    private ProgressDialog progressDialog;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable showProgress = new Runnable() {
        @Override
        public void run() {
            showProgressDialog();
        }
    };

    public BackgroundTask(Context context, boolean showProgress) {
        this(context, null, showProgress);
    }

    public BackgroundTask(Context context, String message, boolean showProgress) {
        this(context, message, showProgress ? Mode.PROGRESS : Mode.NONE);
    }

    public BackgroundTask(Context context, String message, Mode mode) {
        this.context = context;
        this.message = message;
        this.mode = mode;
    }

    /** Whether the user may cancel the task from its progress dialog. */
    public boolean isCancellable() {
        return mode == Mode.DELAY_CANCELLABLE;
    }

    /** Receives the result on the UI thread. */
    public abstract void onTaskFinished(R result);

    @Override
    protected void onPreExecute() {
        if (mode == Mode.PROGRESS) {
            showProgressDialog();
        } else if (mode == Mode.DELAY_CANCELLABLE) {
            handler.postDelayed(showProgress, DELAY);
        }
    }

    @Override
    protected void onPostExecute(R result) {
        dismissProgressDialog();
        onTaskFinished(result);
    }

    @Override
    public void onCancelled() {
        dismissProgressDialog();
    }

    private void showProgressDialog() {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()
                || getStatus() == Status.FINISHED) {
            return;
        }
        progressDialog = new ProgressDialog(context);
        if (message != null) {
            progressDialog.setMessage(message);
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(isCancellable());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        handler.removeCallbacks(showProgress);
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (RuntimeException e) {
                // The window may be gone with its activity.
            }
            progressDialog = null;
        }
    }
}
