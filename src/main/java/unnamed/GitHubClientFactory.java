package unnamed;

import android.content.Context;

import org.kohsuke.github.GitHub;
import org.kohsuke.github.GitHubBuilder;

import java.io.IOException;

/**
 * GitHub clients for saved accounts, at the API address of the setting "githubUrl".
 */
public final class GitHubClientFactory {

    private GitHubClientFactory() {
    }

    public static GitHub create(Context context, GitHubStorage storage) throws IOException {
        return new GitHubBuilder().withEndpoint(HttpHelper.getBaseUrl(context, "githubUrl", "https://api.github.com"))
                .withOAuthToken(storage.token).build();
    }
}
