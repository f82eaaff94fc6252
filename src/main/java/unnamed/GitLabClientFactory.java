package unnamed;

import android.content.Context;

import org.gitlab.api.GitlabAPI;

/**
 * GitLab clients for saved accounts, on the server that each names.
 */
public final class GitLabClientFactory {

    private GitLabClientFactory() {
    }

    public static GitlabAPI create(Context context, GitLabStorage storage) {
        return GitlabAPI.connect(storage.url, storage.token);
    }
}
