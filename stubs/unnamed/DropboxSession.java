package unnamed;

/**
 * Stand-in for the Dropbox SDK's record of the last sign-in: what {@link DropboxAuthActivity}
 * left, handed out once.
 */
public final class DropboxSession {

    static DropboxCredentials credentials;

    private DropboxSession() {
    }

    /** The credentials of the finished sign-in, or null when it did not finish. */
    public static DropboxCredentials getCredentials() {
        DropboxCredentials c = credentials;
        credentials = null;
        return c;
    }
}
