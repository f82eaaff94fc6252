package unnamed;

/**
 * A piece of work for {@link TaskRunner}: run off the UI thread, then its result handed back on it.
 */
public interface BackgroundWork {
    Object run(Object... params);

    void onDone(Object result);
}
