/*
 * Answers from plain files that have no history and no branches. Ids, revisions and shas are
 * computed from names, paths and bytes on every call, and every list comes back in a single
 * answer, where the real services keep stored ids and split long lists into pages.
 */
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the web APIs of GitHub, GitLab, Dropbox, Google Drive and OneDrive, and for their
 * sign-in token endpoints: plain HTTP on 127.0.0.1, serving only the endpoints that the app's
 * clients call, on the files of one folder (a subfolder per service; GitHub repositories and
 * GitLab projects are the subfolders of theirs). Each service is served under its own prefix:
 * /github, /gitlab, /dropbox, /google, /onedrive. Every call but the token endpoint needs a token
 * given at the start or handed out by POST .../oauth2/token.
 *
 * Start by hand (after mvn test-compile):
 *   mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
 *   java -cp target/classes:$(cat target/cp.txt) server.ApiServer FOLDER PORT TOKEN...
 */
public class ApiServer implements HttpHandler {

    public static final String USER = "tester";
    public static final String DISPLAY_NAME = "Test User";

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";

    public final File root;
    public final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private final HttpServer server;

    public ApiServer(File root, int port, String... tokens) throws IOException {
        this.root = root;
        this.tokens.addAll(Arrays.asList(tokens));
        for (String service : new String[]{"github", "gitlab", "dropbox", "google", "onedrive"}) {
            new File(root, service).mkdirs();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = new ApiServer(new File(args[0]), Integer.parseInt(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Serving " + s.root + " at " + s.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A request: its method, path below the service prefix, query, body and where it ends. */
    private static class Call {
        HttpExchange ex;
        String method;
        String service;
        String path;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        File dir;

        JsonNode json() throws IOException {
            return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
        }

        String param(String name) throws IOException {
            JsonNode n = json().get(name);
            return n != null ? n.asText() : query.get(name);
        }
    }

    /** An answer other than success. */
    private static class Status extends IOException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Call c = new Call();
        c.ex = ex;
        c.method = ex.getRequestMethod();
        c.body = ex.getRequestBody().readAllBytes();
        String full = ex.getRequestURI().getPath();
        int slash = full.indexOf('/', 1);
        c.service = slash < 0 ? full.substring(1) : full.substring(1, slash);
        c.path = slash < 0 ? "/" : full.substring(slash);
        c.dir = new File(root, c.service);
        if (ex.getRequestURI().getRawQuery() != null) {
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                c.query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        try {
            // Any request whose path ends in /oauth2/token, under any prefix, gets a fresh token.
            // No code, client or secret is checked, unlike the real sign-in endpoints.
            if (c.path.endsWith("/oauth2/token")) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(ex, 200, obj().put("access_token", token).put("token_type", "bearer").put("account_id", USER));
                return;
            }
            if (!tokens.contains(token(ex))) {
                throw new Status(401, "Bad credentials");
            }
            switch (c.service) {
                case "github":
                    gitHub(c);
                    break;
                case "gitlab":
                    gitLab(c);
                    break;
                case "dropbox":
                    dropbox(c);
                    break;
                case "google":
                    drive(c);
                    break;
                case "onedrive":
                    oneDrive(c);
                    break;
                default:
                    throw new Status(404, "Not found");
            }
        } catch (Status e) {
            // Every error answer carries both a message and a Dropbox-style path/not_found error
            // body, whatever its code, cause or service.
            send(ex, e.code, obj().put("message", e.getMessage()).put("error_summary", e.getMessage())
                    .set("error", obj().put(".tag", "path").set("path", obj().put(".tag", "not_found"))));
        } catch (FileNotFoundException e) {
            send(ex, c.service.equals("dropbox") ? 409 : 404, obj().put("message", "Not Found")
                    .put("error_summary", "path/not_found/")
                    .set("error", obj().put(".tag", "path").set("path", obj().put(".tag", "not_found"))));
        } catch (RuntimeException e) {
            send(ex, 400, obj().put("message", String.valueOf(e)));
        }
    }

    /**
     * Takes whatever follows the first space of Authorization, whatever the scheme, or else the
     * PRIVATE-TOKEN header, and does so for every service alike, so one token works under every
     * prefix.
     */
    private static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            return auth.substring(auth.indexOf(' ') + 1);
        }
        return ex.getRequestHeaders().getFirst("PRIVATE-TOKEN");
    }

    // GitHub: the user, their repositories and the contents API.

    private void gitHub(Call c) throws IOException {
        String base = "http://" + c.ex.getRequestHeaders().getFirst("Host") + "/github";
        if (c.path.equals("/user")) {
            send(c.ex, 200, obj().put("login", USER).put("name", DISPLAY_NAME).put("id", 1).put("type", "User"));
            return;
        }
        if (c.path.equals("/user/repos")) {
            ArrayNode repos = JSON.createArrayNode();
            // Every repository comes on page 1 and any later page is empty, whatever per_page
            // asks, where GitHub splits long lists across pages.
            if (page(c) == 1) {
                for (File repo : list(c.dir)) {
                    repos.add(repo(base, repo.getName()));
                }
            }
            send(c.ex, 200, repos);
            return;
        }
        Matcher m = Pattern.compile("/repos/" + USER + "/([^/]+)(/contents(/.*)?)?").matcher(c.path);
        if (!m.matches() || !new File(c.dir, m.group(1)).isDirectory()) {
            throw new FileNotFoundException(c.path);
        }
        File repo = new File(c.dir, m.group(1));
        if (m.group(2) == null) {
            send(c.ex, 200, repo(base, repo.getName()));
            return;
        }
        String path = m.group(3) == null ? "" : m.group(3).substring(1);
        File f = new File(repo, path);
        // The ref query is never read: each repository has a single tree, which is always reported
        // as main.
        String url = base + "/repos/" + USER + "/" + repo.getName() + "/contents/";
        switch (c.method) {
            case "GET":
                if (f.isDirectory()) {
                    ArrayNode items = JSON.createArrayNode();
                    for (File child : list(f)) {
                        items.add(content(url, path.isEmpty() ? child.getName() : path + "/" + child.getName(), child));
                    }
                    send(c.ex, 200, items);
                } else {
                    send(c.ex, 200, content(url, path, existing(f)).put("encoding", "base64")
                            .put("content", Base64.getMimeEncoder().encodeToString(Files.readAllBytes(f.toPath()))));
                }
                return;
            case "PUT":
                if (f.exists() ? !blobSha(f).equals(c.param("sha")) : c.param("sha") != null) {
                    throw new Status(409, "sha does not match");
                }
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), Base64.getMimeDecoder().decode(c.param("content")));
                // The commit is only a random sha, and no history is kept.
                send(c.ex, 200, obj().<ObjectNode>set("content", content(url, path, f)).set("commit", commit()));
                return;
            case "DELETE":
                if (!blobSha(existing(f)).equals(c.param("sha"))) {
                    throw new Status(409, "sha does not match");
                }
                delete(f);
                send(c.ex, 200, obj().putNull("content").set("commit", commit()));
                return;
            default:
                throw new Status(405, c.method);
        }
    }

    private static ObjectNode repo(String base, String name) {
        return obj().put("id", Math.abs(name.hashCode())).put("name", name).put("full_name", USER + "/" + name)
                .put("url", base + "/repos/" + USER + "/" + name).put("default_branch", "main")
                .set("owner", obj().put("login", USER).put("type", "User"));
    }

    private static ObjectNode content(String url, String path, File f) throws IOException {
        return obj().put("name", f.getName()).put("path", path).put("type", f.isDirectory() ? "dir" : "file")
                .put("sha", f.isDirectory() ? sha("tree " + path) : blobSha(f)).put("size", f.isDirectory() ? 0 : f.length())
                .put("url", url + path + "?ref=main");
    }

    private static ObjectNode commit() {
        return obj().put("sha", sha(UUID.randomUUID().toString()));
    }

    // GitLab: the user, their projects and the repository files API (API v4).

    private void gitLab(Call c) throws IOException {
        if (c.path.equals("/api/v4/user")) {
            send(c.ex, 200, obj().put("id", 1).put("username", USER).put("name", DISPLAY_NAME));
            return;
        }
        if (c.path.equals("/api/v4/projects")) {
            ArrayNode projects = JSON.createArrayNode();
            if (page(c) == 1) {
                for (File p : list(c.dir)) {
                    projects.add(obj().put("id", Math.abs(p.getName().hashCode())).put("name", p.getName()).put("path", p.getName())
                            .put("path_with_namespace", USER + "/" + p.getName()).put("default_branch", "main"));
                }
            }
            send(c.ex, 200, projects);
            return;
        }
        Matcher m = Pattern.compile("/api/v4/projects/(\\d+)/repository/(tree|files/(.*?))(/raw)?").matcher(c.path);
        File project = null;
        for (File p : m.matches() ? list(c.dir) : new File[0]) {
            if (String.valueOf(Math.abs(p.getName().hashCode())).equals(m.group(1))) {
                project = p;
            }
        }
        if (project == null) {
            throw new FileNotFoundException(c.path);
        }
        if (m.group(2).equals("tree")) {
            String path = c.query.containsKey("path") ? c.query.get("path") : "";
            ArrayNode items = JSON.createArrayNode();
            if (page(c) == 1) {
                for (File child : list(existing(new File(project, path)))) {
                    String p = path.isEmpty() ? child.getName() : path + "/" + child.getName();
                    // Every entry gets mode 100644, folders included, where GitLab reports 040000
                    // for trees.
                    items.add(obj().put("id", child.isDirectory() ? sha("tree " + p) : blobSha(child)).put("name", child.getName())
                            .put("type", child.isDirectory() ? "tree" : "blob").put("path", p).put("mode", "100644"));
                }
            }
            send(c.ex, 200, items);
            return;
        }
        File f = new File(project, m.group(3));
        switch (c.method) {
            case "GET":
                send(c.ex, 200, Files.readAllBytes(existing(f).toPath()), "text/plain");
                return;
            case "POST":
            case "PUT":
                if (f.exists() == c.method.equals("POST")) {
                    throw new Status(400, f.exists() ? "A file with this name already exists" : "A file with this name doesn't exist");
                }
                f.getParentFile().mkdirs();
                String content = c.param("content");
                Files.write(f.toPath(), "base64".equals(c.param("encoding")) ? Base64.getMimeDecoder().decode(content)
                        : content.getBytes(StandardCharsets.UTF_8));
                // The branch is echoed back but not used, since each project has a single tree.
                send(c.ex, 200, obj().put("file_path", m.group(3)).put("branch", c.param("branch")));
                return;
            case "DELETE":
                delete(existing(f));
                send(c.ex, 204, null);
                return;
            default:
                throw new Status(405, c.method);
        }
    }

    // Dropbox: API v2 routes, RPC calls with JSON and content calls with the Dropbox-API-Arg header.

    private void dropbox(Call c) throws IOException {
        String arg = c.ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JsonNode a = arg != null ? JSON.readTree(arg) : c.json();
        File f = new File(c.dir, a.path("path").asText());
        switch (c.path) {
            case "/2/users/get_current_account":
                send(c.ex, 200, obj().put("account_id", "dbid:" + sha(USER).substring(0, 35))
                        .<ObjectNode>set("name", obj().put("given_name", "Test").put("surname", "User").put("familiar_name", "Test")
                                .put("display_name", DISPLAY_NAME).put("abbreviated_name", "TU"))
                        .put("email", USER + "@localhost").put("email_verified", true).put("disabled", false).put("locale", "en")
                        .put("referral_link", "http://127.0.0.1/").put("is_paired", false)
                        .<ObjectNode>set("account_type", obj().put(".tag", "basic"))
                        .set("root_info", obj().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1")));
                return;
            case "/2/auth/token/revoke":
                tokens.remove(token(c.ex));
                send(c.ex, 200, null);
                return;
            case "/2/files/list_folder":
                ArrayNode entries = JSON.createArrayNode();
                for (File child : list(existing(f))) {
                    entries.add(metadata(c.dir, child, true));
                }
                // The cursor is a fixed "0" and has_more is always false; only the path argument
                // is read, so options such as recursive and limit are ignored.
                send(c.ex, 200, obj().put("cursor", "0").put("has_more", false).set("entries", entries));
                return;
            case "/2/files/download":
                c.ex.getResponseHeaders().add("Dropbox-API-Result", metadata(c.dir, existing(f), false).toString());
                send(c.ex, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
                return;
            case "/2/files/upload":
                // Only the path is read from the upload argument, so any file already at that path
                // is overwritten whatever mode is asked for.
                Files.write(f.toPath(), c.body);
                send(c.ex, 200, metadata(c.dir, f, false));
                return;
            case "/2/files/create_folder_v2":
                if (!f.mkdir()) {
                    throw new Status(409, "path/conflict/folder/");
                }
                send(c.ex, 200, obj().set("metadata", metadata(c.dir, f, false)));
                return;
            case "/2/files/delete_v2":
                ObjectNode deleted = metadata(c.dir, existing(f), true);
                delete(f);
                send(c.ex, 200, obj().set("metadata", deleted));
                return;
            case "/2/files/move_v2":
                File from = existing(new File(c.dir, a.path("from_path").asText()));
                File to = new File(c.dir, a.path("to_path").asText());
                if (to.exists() || !from.renameTo(to)) {
                    throw new Status(409, "to/conflict/");
                }
                send(c.ex, 200, obj().set("metadata", metadata(c.dir, to, true)));
                return;
            default:
                throw new Status(404, c.path);
        }
    }

    private static ObjectNode metadata(File dir, File f, boolean tagged) throws IOException {
        String path = "/" + dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        ObjectNode o = obj();
        if (tagged) {
            o.put(".tag", f.isDirectory() ? "folder" : "file");
        }
        o.put("name", f.getName()).put("id", "id:" + sha(path).substring(0, 22)).put("path_lower", path.toLowerCase())
                .put("path_display", path);
        if (!f.isDirectory()) {
            String time = time(f.lastModified()).replaceAll("\\.\\d+", "");
            o.put("client_modified", time).put("server_modified", time).put("rev", blobSha(f).substring(0, 16))
                    .put("size", f.length());
        }
        return o;
    }

    // Google Drive: API v3 files by id; an id is the file's path in the folder, encoded.

    private void drive(Call c) throws IOException {
        Matcher m = Pattern.compile("(/upload)?/drive/v3/files(/([^/]+))?").matcher(c.path);
        if (!m.matches()) {
            throw new FileNotFoundException(c.path);
        }
        File f = m.group(3) == null ? null : existing(byId(c.dir, m.group(3)));
        switch (c.method) {
            case "GET":
                if (f != null) {
                    if (!"media".equals(c.query.get("alt"))) {
                        send(c.ex, 200, driveFile(c.dir, f));
                        return;
                    }
                    send(c.ex, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
                    return;
                }
                // Only the leading 'ID' in parents test and an optional name = '...' are read.
                // Anything after them, such as trashed = false, is accepted and ignored, and no
                // nextPageToken is ever sent.
                Matcher q = Pattern.compile("'([^']+)' in parents(?: and name = '((?:[^'\\\\]|\\\\.)*)')?.*")
                        .matcher(c.query.getOrDefault("q", ""));
                if (!q.matches()) {
                    throw new Status(400, "Invalid query");
                }
                ArrayNode files = JSON.createArrayNode();
                for (File child : list(existing(byId(c.dir, q.group(1))))) {
                    if (q.group(2) == null || child.getName().equals(q.group(2).replaceAll("\\\\(.)", "$1"))) {
                        files.add(driveFile(c.dir, child));
                    }
                }
                send(c.ex, 200, obj().set("files", files));
                return;
            case "POST":
                JsonNode meta = c.json();
                // Creates an empty file or folder from the JSON metadata alone, and any parent
                // after the first is ignored.
                File created = new File(existing(byId(c.dir, meta.path("parents").path(0).asText("root"))), meta.path("name").asText());
                if (FOLDER_TYPE.equals(meta.path("mimeType").asText()) ? !created.mkdir() : !created.createNewFile()) {
                    throw new Status(409, "Cannot create " + created.getName());
                }
                send(c.ex, 200, driveFile(c.dir, created));
                return;
            case "PATCH":
                // An upload PATCH replaces the bytes and any other PATCH only renames; moves that
                // Drive would do through addParents and removeParents are not done.
                if (m.group(1) != null) {
                    Files.write(f.toPath(), c.body);
                } else if (c.json().has("name")) {
                    File renamed = new File(f.getParentFile(), c.json().get("name").asText());
                    if (renamed.exists() || !f.renameTo(renamed)) {
                        throw new Status(409, "Cannot rename " + f.getName());
                    }
                    f = renamed;
                }
                send(c.ex, 200, driveFile(c.dir, f));
                return;
            case "DELETE":
                delete(f);
                send(c.ex, 204, null);
                return;
            default:
                throw new Status(405, c.method);
        }
    }

    /**
     * Because an id is the encoded path, renaming or moving a file changes its id, unlike Drive,
     * where ids stay fixed.
     */
    private static File byId(File dir, String id) {
        return id.equals("root") ? dir : new File(dir, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
    }

    private static ObjectNode driveFile(File dir, File f) {
        String path = dir.toPath().relativize(f.toPath()).toString();
        // Every file is reported as text/plain, whatever its contents.
        ObjectNode o = obj().put("id", Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8)))
                .put("name", f.getName()).put("mimeType", f.isDirectory() ? FOLDER_TYPE : "text/plain")
                .put("modifiedTime", time(f.lastModified()));
        return f.isDirectory() ? o : o.put("size", String.valueOf(f.length()));
    }

    // OneDrive: Microsoft Graph v1.0, items addressed by path below the drive's root.

    private void oneDrive(Call c) throws IOException {
        if (c.path.equals("/v1.0/me/drive")) {
            send(c.ex, 200, obj().put("id", "drive-" + USER).set("owner", obj().set("user",
                    obj().put("displayName", DISPLAY_NAME).put("id", USER))));
            return;
        }
        // Only path addressing below root is served; items addressed as /me/drive/items/{id} are
        // answered with not found.
        Matcher m = Pattern.compile("/v1\\.0/me/drive/root(?::(/[^:]*):?)?(/children|/content)?").matcher(c.path);
        if (!m.matches()) {
            throw new FileNotFoundException(c.path);
        }
        File f = new File(c.dir, m.group(1) == null ? "" : m.group(1));
        String part = m.group(2) == null ? "" : m.group(2);
        switch (c.method + part) {
            case "GET":
                send(c.ex, 200, item(existing(f)));
                return;
            case "GET/children":
                ArrayNode items = JSON.createArrayNode();
                for (File child : list(existing(f))) {
                    items.add(item(child));
                }
                send(c.ex, 200, obj().set("value", items));
                return;
            case "GET/content":
                send(c.ex, 200, Files.readAllBytes(existing(f).toPath()), "application/octet-stream");
                return;
            case "PUT/content":
                Files.write(f.toPath(), c.body);
                send(c.ex, 200, item(f));
                return;
            case "POST/children":
                File folder = new File(existing(f), c.json().path("name").asText());
                if (!folder.mkdir()) {
                    throw new Status(409, "nameAlreadyExists");
                }
                send(c.ex, 201, item(folder));
                return;
            case "PATCH":
                // Only the new name is applied, so a parentReference move is ignored.
                File renamed = new File(existing(f).getParentFile(), c.json().path("name").asText());
                if (renamed.exists() || !f.renameTo(renamed)) {
                    throw new Status(409, "nameAlreadyExists");
                }
                send(c.ex, 200, item(renamed));
                return;
            case "DELETE":
                delete(existing(f));
                send(c.ex, 204, null);
                return;
            default:
                throw new Status(405, c.method + part);
        }
    }

    private static ObjectNode item(File f) {
        // The id is a hash of the server-side path, so it changes when an item is renamed, unlike
        // Graph's fixed ids.
        ObjectNode o = obj().put("id", sha(f.getPath()).substring(0, 16)).put("name", f.getName())
                .put("size", f.isDirectory() ? 0 : f.length()).put("lastModifiedDateTime", time(f.lastModified()))
                .set("createdBy", obj().set("user", obj().put("displayName", DISPLAY_NAME).put("id", USER)));
        return o.set(f.isDirectory() ? "folder" : "file", obj());
    }

    // Files, hashes, times and answers.

    private static File[] list(File dir) throws IOException {
        File[] files = existing(dir).listFiles();
        if (files == null) {
            throw new Status(400, dir.getName() + " is not a folder");
        }
        Arrays.sort(files);
        return files;
    }

    private static File existing(File f) throws FileNotFoundException {
        if (!f.exists()) {
            throw new FileNotFoundException(f.getName());
        }
        return f;
    }

    private static void delete(File f) throws IOException {
        File[] children = f.listFiles();
        for (File child : children != null ? children : new File[0]) {
            delete(child);
        }
        Files.delete(f.toPath());
    }

    private static int page(Call c) {
        return Integer.parseInt(c.query.getOrDefault("page", "1"));
    }

    private static String blobSha(File f) throws IOException {
        byte[] data = Files.readAllBytes(f.toPath());
        byte[] head = ("blob " + data.length + "\0").getBytes(StandardCharsets.UTF_8);
        byte[] all = Arrays.copyOf(head, head.length + data.length);
        System.arraycopy(data, 0, all, head.length, data.length);
        return sha(all);
    }

    private static String sha(String s) {
        return sha(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static ObjectNode obj() {
        return JSON.createObjectNode();
    }

    private static void send(HttpExchange ex, int code, JsonNode json) throws IOException {
        send(ex, code, json == null ? null : JSON.writeValueAsBytes(json), "application/json");
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        if (body != null) {
            ex.getResponseHeaders().add("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
