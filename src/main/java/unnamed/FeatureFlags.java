package unnamed;

/**
 * Features of the paid version. This version is not the paid one and has no way to become it,
 * so each flag stays off.
 */
public final class FeatureFlags {

    /** Saving into folders that report themselves read-only. */
    public static final FeatureFlags pro = new FeatureFlags();

    private FeatureFlags() {
    }

    public boolean isEnabled() {
        return false;
    }
}
