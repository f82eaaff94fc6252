package unnamed;

/**
 * Stand-in for the Dropbox SDK's sign-in result: the app key, its secret (none here) and the
 * access token.
 */
public class DropboxCredentials {

    private final String key;
    private final String secret;
    private final String token;

    public DropboxCredentials(String key, String secret, String token) {
        this.key = key;
        this.secret = secret;
        this.token = token;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public String getToken() {
        return token;
    }
}
