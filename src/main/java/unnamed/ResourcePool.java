package unnamed;

/**
 * Objects the main screen keeps for reuse while it lives. This version pools none: each screen
 * makes what it draws with and lets it go with its views, so releasing has nothing to free.
 */
public final class ResourcePool {

    public static final ResourcePool shared = new ResourcePool();

    private ResourcePool() {
    }

    public void release() {
    }
}
