/*
 * Maps RemoteFile paths onto GitLab through the GitlabAPI client. The first name of a path picks,
 * by its path, a project the user is a member of, and the rest is a path in that project's default
 * branch. Each operation builds a new client from the stored server and token. At the root the
 * listing is the projects themselves, below it the repository tree; writes send Base64 content and
 * choose between create and update by first checking whether the file exists.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import com.draravel.edit.core.NotSupportedException;

import org.gitlab.api.GitlabAPI;
import org.gitlab.api.models.GitlabProject;
import org.gitlab.api.models.GitlabRepositoryTree;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A GitLab account on a server, by its access token: the user's projects, and their files on the
 * default branch. As with GitHub, folders can be neither made nor renamed or deleted, and each
 * change of a file is a commit.
 */
public class GitLabStorage extends StorageEntry {

    /**
     * The server used until the user enters another.
     */
    public String url = "https://gitlab.com";
    public String token;
    /** The user's name, or username when there is no name. */
    public String username;

    public GitLabStorage() {
        name = "GitLab";
    }

    @Override
    public String getType() {
        return "gitlab";
    }

    @Override
    public String getUser() {
        return username;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_gitlab_24dp;
    }

    /**
     * Scans the whole membership list for a project whose path equals the first name, and the
     * first match wins; no match throws FileNotFoundException with the display path.
     */
    private GitlabProject project(GitlabAPI api, RemoteFile file) throws IOException {
        String name = file.splitTop()[0];
        for (GitlabProject project : api.getMembershipProjects()) {
            if (project.getPath().equals(name)) {
                return project;
            }
        }
        throw new FileNotFoundException(file.getDisplayPath());
    }

    @Override
    public List<FileItem> list(Context context, RemoteFile folder) throws IOException {
        GitlabAPI api = GitLabClientFactory.create(context, this);
        List<FileItem> items = new ArrayList<>();
        // A folder with no parent is the root, listed as one folder per project.
        if (folder.getParent() == null) {
            for (GitlabProject project : api.getMembershipProjects()) {
                items.add(folder.getFolder(project.getPath()));
            }
            return items;
        }
        GitlabProject project = project(api, folder);
        String path = folder.splitTop()[1];
        // An empty path inside the project is passed as null, so the project's top folder is
        // listed. Entries of type "tree" are folders and get a trailing slash; size is 0 and time
        // -1, and the entry id is kept with the file.
        for (GitlabRepositoryTree t : api.getRepositoryTree(project, path.isEmpty() ? null : path, project.getDefaultBranch(), false)) {
            items.add(new RemoteFile(this, folder.path + t.getName() + ("tree".equals(t.getType()) ? "/" : ""), 0, -1, t.getId()));
        }
        return items;
    }

    @Override
    public byte[] read(Context context, RemoteFile file) throws IOException {
        GitlabAPI api = GitLabClientFactory.create(context, this);
        GitlabProject project = project(api, file);
        // Raw bytes from the default branch, returned with no decoding here.
        return api.getRawFileContent(project, project.getDefaultBranch(), file.splitTop()[1]);
    }

    @Override
    public void write(Context context, RemoteFile file, byte[] data) throws IOException {
        GitlabAPI api = GitLabClientFactory.create(context, this);
        GitlabProject project = project(api, file);
        String path = file.splitTop()[1];
        // NO_WRAP keeps the Base64 text on a single line.
        String content = Base64.encodeToString(data, Base64.NO_WRAP);
        // exists makes its own request before the write, so the first save creates the file and
        // later saves update it.
        if (file.exists(context)) {
            api.updateRepositoryFile(project, path, project.getDefaultBranch(), "Update " + file.getName(), content);
        } else {
            api.createRepositoryFile(project, path, project.getDefaultBranch(), "Create " + file.getName(), content);
        }
    }

    @Override
    public void delete(Context context, RemoteFile file) throws IOException {
        if (file.isDirectory()) {
            // Folders are refused, since a Git folder exists only through its files.
            throw new NotSupportedException();
        }
        GitlabAPI api = GitLabClientFactory.create(context, this);
        GitlabProject project = project(api, file);
        api.deleteRepositoryFile(project, file.splitTop()[1], project.getDefaultBranch(), "Delete " + file.getName());
    }
}
