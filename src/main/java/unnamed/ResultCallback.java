package unnamed;

/**
 * Told whether an operation (saving, opening, leaving) succeeded or was chosen.
 */
public interface ResultCallback {
    void onResult(boolean result);
}
