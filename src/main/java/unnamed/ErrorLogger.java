package unnamed;

import android.os.SystemClock;
import android.util.Log;

/**
 * The app's log: messages and errors go to the Android log under the tag "Edit".
 */
public final class ErrorLogger {

    public static final String TAG = "Edit";

    /** Verbose logging, StrictMode and the bug-report row; on from the app's start. */
    public static boolean DEBUG = true;

    private static final ThreadLocal<Long> traceStart = new ThreadLocal<>();

    private ErrorLogger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(Throwable e) {
        Log.e(TAG, "Error", e);
    }

    public static void logError(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    /** Starts timing an operation on this thread; {@link #endTrace} logs how long it took. */
    public static void startTrace() {
        traceStart.set(SystemClock.elapsedRealtime());
    }

    public static void endTrace(String operation) {
        Long start = traceStart.get();
        if (start != null && DEBUG) {
            log(operation + ": " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
        traceStart.remove();
    }

    /** Logs the memory state of the process, after an out-of-memory error for example. */
    public static void dumpState() {
        Runtime runtime = Runtime.getRuntime();
        log("Memory: " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " KB used of "
                + runtime.maxMemory() / 1024 + " KB");
    }
}
