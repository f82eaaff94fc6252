package unnamed;

import android.content.Context;

import com.draravel.edit.core.NotSupportedException;

import org.kohsuke.github.GHContent;
import org.kohsuke.github.GHRepository;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;

/**
 * A GitHub account by its access token: the user's repositories, and their files on the default
 * branch through the contents API. Git keeps no empty folder, so folders can be neither made nor
 * renamed or deleted here; every change of a file is a commit.
 */
public class GitHubStorage extends StorageEntry {

    public String token;
    /** The user's name, or login when there is no name. */
    public String login;

    public GitHubStorage() {
        name = "GitHub";
    }

    @Override
    public String getType() {
        return "github";
    }

    @Override
    public String getUser() {
        return login;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_github_24dp;
    }

    /** The repository of the path: its first name. */
    private GHRepository repository(Context context, RemoteFile file) throws IOException {
        GHRepository repository = GitHubClientFactory.create(context, this).getMyself().getRepository(file.splitTop()[0]);
        if (repository == null) {
            throw new FileNotFoundException(file.getDisplayPath());
        }
        return repository;
    }

    @Override
    public List<FileItem> list(Context context, RemoteFile folder) throws IOException {
        List<FileItem> items = new ArrayList<>();
        if (folder.getParent() == null) {
            for (String repository : GitHubClientFactory.create(context, this).getMyself().getRepositories().keySet()) {
                items.add(folder.getFolder(repository));
            }
            return items;
        }
        for (GHContent c : repository(context, folder).getDirectoryContent(folder.splitTop()[1])) {
            items.add(new RemoteFile(this, folder.path + c.getName() + (c.isDirectory() ? "/" : ""), c.getSize(), -1, c.getSha()));
        }
        return items;
    }

    @Override
    public byte[] read(Context context, RemoteFile file) throws IOException {
        try (BufferedSource in = Okio.buffer(Okio.source(repository(context, file).getFileContent(file.splitTop()[1]).read()))) {
            return in.readByteArray();
        }
    }

    @Override
    public void write(Context context, RemoteFile file, byte[] data) throws IOException {
        GHRepository repository = repository(context, file);
        String path = file.splitTop()[1];
        GHContent content;
        try {
            content = repository.getFileContent(path);
        } catch (FileNotFoundException e) {
            repository.createContent().path(path).content(data).message("Create " + file.getName()).commit();
            return;
        }
        content.update(data, "Update " + file.getName());
    }

    @Override
    public void delete(Context context, RemoteFile file) throws IOException {
        if (file.isDirectory()) {
            throw new NotSupportedException();
        }
        repository(context, file).getFileContent(file.splitTop()[1]).delete("Delete " + file.getName());
    }
}
