// Replacement for the Dropbox, Google Drive and OneDrive REST endpoints the app calls (and a stand-in for their sign-in pages and token endpoints), over a folder, on 127.0.0.1.
package example.cloudproviders;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One HTTP server for the three providers, each over its own subfolder of the root folder
 * (dropbox/, google/, onedrive/): files and folders there are the account's items.
 * {@link #settings()} gives the address settings (system property names of ServiceFactory) that
 * point the app here. Any bearer token is accepted, except {@link #expiredToken}, which gets 401
 * (the token endpoint then hands out a new one on refresh, unless it is asked with
 * {@link #refusedRefreshToken}). Requests are recorded in
 * {@link #requests} as "METHOD /path".
 */
public class CloudDriveServer {

    private final File root;
    private HttpServer http;
    private String base;
    private final AtomicInteger counter = new AtomicInteger();
    private final Map<String, ByteArrayOutputStream> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> sessionTargets = new ConcurrentHashMap<>();
    private final Map<String, Boolean> sharedLinks = new ConcurrentHashMap<>();

    /** Items per listing page (Dropbox has no page size in its request) */
    public volatile int pageSize = 1000;
    /** When not negative, the next Dropbox append keeps only this many bytes of its body */
    public volatile long keepOfNextAppend = -1;
    /** Requests carrying "Bearer " + this token get 401 */
    public volatile String expiredToken;
    /** Refresh requests with this refresh token get 400 invalid_grant, as for a revoked sign-in */
    public volatile String refusedRefreshToken;
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public CloudDriveServer(File root) {
        this.root = root;
        for (String p : new String[]{"dropbox", "google", "onedrive"}) {
            new File(root, p).mkdirs();
        }
    }

    public CloudDriveServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    public String baseUrl() {
        return base;
    }

    /** The folder that holds one provider's items: "dropbox", "google" or "onedrive" */
    public File folder(String provider) {
        return new File(root, provider);
    }

    public Map<String, String> settings() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("cloud.dropbox.api", base + "/dropbox/api/2/");
        m.put("cloud.dropbox.content", base + "/dropbox/content/2/");
        m.put("cloud.dropbox.auth", base + "/dropbox/oauth2/authorize");
        m.put("cloud.dropbox.token", base + "/dropbox/oauth2/token");
        m.put("cloud.google.api", base + "/google/drive/v3/");
        m.put("cloud.google.upload", base + "/google/upload/drive/v3/files");
        m.put("cloud.google.auth", base + "/google/oauth2/auth");
        m.put("cloud.google.token", base + "/google/oauth2/token");
        m.put("cloud.onedrive.api", base + "/onedrive/v1.0/");
        m.put("cloud.onedrive.auth", base + "/onedrive/oauth20_authorize.srf");
        m.put("cloud.onedrive.token", base + "/onedrive/oauth20_token.srf");
        return m;
    }

    // ---- plumbing

    private static class Reply extends RuntimeException {
        final int code;
        final String body;

        Reply(int code, String body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        requests.add(ex.getRequestMethod() + " " + path);
        try {
            byte[] body = readAll(ex.getRequestBody());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (expiredToken != null && ("Bearer " + expiredToken).equals(auth)) {
                throw new Reply(401, "{\"error\":\"expired_access_token\"}");
            }
            if (path.startsWith("/dropbox/")) {
                dropbox(ex, path.substring(9), body);
            } else if (path.startsWith("/google/")) {
                google(ex, path.substring(8), body);
            } else if (path.startsWith("/onedrive/")) {
                onedrive(ex, path.substring(10), body);
            } else {
                throw new Reply(404, "{}");
            }
        } catch (Reply r) {
            send(ex, r.code, r.body);
        } catch (RuntimeException e) {
            // Any other runtime failure, such as a missing field, an absent header or a number
            // that does not parse, gets 400 with the exception text, not the service's own error
            // form.
            send(ex, 400, "{\"error\":\"" + e + "\"}");
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static JsonObject json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new JsonObject() : new JsonParser().parse(s).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return m;
        for (String part : q.split("&")) {
            int i = part.indexOf('=');
            try {
                m.put(URLDecoder.decode(i < 0 ? part : part.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), "UTF-8"));
            } catch (Exception e) {
                m.put(part, "");
            }
        }
        return m;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : new String(body, StandardCharsets.UTF_8).split("&")) {
            int i = part.indexOf('=');
            if (i < 0) continue;
            try {
                m.put(URLDecoder.decode(part.substring(0, i), "UTF-8"), URLDecoder.decode(part.substring(i + 1), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        return m;
    }

    /** Sends a file's bytes, or the part a "Range: bytes=a-b" header asks for (206) */
    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) throw new Reply(404, "{}");
        long len = f.length();
        long from = 0, to = len - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only one range is read; a suffix range such as bytes=-500 fails to parse and gets
            // 400, where an HTTP server would send the last 500 bytes.
            String[] r = range.substring(6).split("-", -1);
            from = Long.parseLong(r[0]);
            if (r.length > 1 && !r[1].isEmpty()) to = Math.min(Long.parseLong(r[1]), len - 1);
            if (from >= len) throw new Reply(416, null);
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("ETag", "\"" + len + "-" + f.lastModified() + "\"");
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(f.lastModified())));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        long n = to - from + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, n == 0 ? -1 : n);
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(from);
            byte[] buf = new byte[8192];
            OutputStream out = ex.getResponseBody();
            while (n > 0) {
                int k = in.read(buf, 0, (int) Math.min(buf.length, n));
                if (k < 0) break;
                out.write(buf, 0, k);
                n -= k;
            }
        }
    }

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String mime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    private static String join(String parent, String name) {
        return parent.isEmpty() ? name : parent + "/" + name;
    }

    private static String parentOf(String rel) {
        int i = rel.lastIndexOf('/');
        return i < 0 ? "" : rel.substring(0, i);
    }

    private static String nameOf(String rel) {
        return rel.substring(rel.lastIndexOf('/') + 1);
    }

    /** A free name in dir: "a.txt", then "a (1).txt", ... */
    private static String freeName(File dir, String name) {
        if (!new File(dir, name).exists()) return name;
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String n = stem + " (" + i + ")" + ext;
            if (!new File(dir, n).exists()) return n;
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] list = from.listFiles();
            if (list != null) for (File f : list) copy(f, new File(to, f.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    private static void delete(File f) {
        File[] list = f.listFiles();
        if (list != null) for (File c : list) delete(c);
        f.delete();
    }

    private static List<File> children(File dir) {
        File[] list = dir.listFiles();
        List<File> l = list == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list));
        l.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return l;
    }

    /** The order an orderBy asks ("folder,modifiedTime desc,name asc"): folders first, name, size, modified */
    private static Comparator<File> order(String orderBy) {
        Comparator<File> by = (a, b) -> 0;
        for (String key : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] k = key.trim().split(" +");
            Comparator<File> one;
            if (k[0].equals("folder")) one = Comparator.comparing(f -> !f.isDirectory());
            else if (k[0].equals("name")) one = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
            else if (k[0].equals("size") || k[0].equals("quotaBytesUsed")) one = Comparator.comparingLong(f -> f.isFile() ? f.length() : 0);
            else if (k[0].equals("modifiedTime") || k[0].equals("lastModifiedDateTime")) one = Comparator.comparingLong(File::lastModified);
            else continue;
            if (k.length > 1 && k[1].equals("desc")) one = one.reversed();
            by = by.thenComparing(one);
        }
        return by;
    }

    /** Bytes of the files under dir */
    private static long used(File dir) {
        long n = 0;
        for (File f : children(dir)) n += f.isDirectory() ? used(f) : f.length();
        return n;
    }

    /** The name, or the service's refusal (code and body) of an empty one */
    private static String named(String name, int code, String body) {
        if (name == null || name.isEmpty()) throw new Reply(code, body);
        return name;
    }

    private static final String G_NO_NAME = "{\"error\":{\"code\":400,\"message\":\"Invalid value for name\"}}";
    private static final String O_NO_NAME = "{\"error\":{\"code\":\"invalidRequest\",\"message\":\"Invalid name\"}}";

    private static void walk(File dir, String rel, List<String> out) {
        for (File f : children(dir)) {
            out.add(join(rel, f.getName()));
            if (f.isDirectory()) walk(f, join(rel, f.getName()), out);
        }
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String s) {
        return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private JsonObject tokens(Map<String, String> f, String accountId) {
        if (refusedRefreshToken != null && refusedRefreshToken.equals(f.get("refresh_token"))) {
            throw new Reply(400, "{\"error\":\"invalid_grant\"}");
        }
        JsonObject o = new JsonObject();
        o.addProperty("access_token", "token-" + counter.incrementAndGet());
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", 3600);
        if ("authorization_code".equals(f.get("grant_type"))) {
            o.addProperty("refresh_token", "refresh-" + counter.incrementAndGet());
            o.addProperty("account_id", accountId);
            o.addProperty("uid", accountId);
        }
        return o;
    }

    /** The sign-in page grants at once: back to the redirect URI with a code and the state */
    private void authorize(HttpExchange ex) {
        Map<String, String> q = query(ex);
        String to = q.get("redirect_uri") + "?code=code-" + counter.incrementAndGet()
                + (q.get("state") != null ? "&state=" + q.get("state") : "");
        ex.getResponseHeaders().set("Location", to);
        throw new Reply(302, null);
    }

    // ---- Dropbox: POST + JSON; items are dropbox/<path>

    private File dbFile(String path) {
        String rel = dbRel(path);
        return rel.isEmpty() ? folder("dropbox") : new File(folder("dropbox"), rel);
    }

    private static String dbRel(String path) {
        if (path == null) return "";
        if (path.startsWith("id:")) return path.substring(3);
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private JsonObject dbEntry(String rel) {
        File f = dbFile(rel);
        if (!f.exists()) throw new Reply(409, "{\"error_summary\":\"path/not_found/\"}");
        JsonObject o = new JsonObject();
        o.addProperty(".tag", f.isDirectory() ? "folder" : "file");
        // The id is the path, so it changes whenever the item is moved or renamed, while a Dropbox
        // id stays the same.
        o.addProperty("id", "id:" + rel);
        o.addProperty("name", nameOf(rel));
        o.addProperty("path_display", "/" + rel);
        o.addProperty("path_lower", "/" + rel.toLowerCase(Locale.ROOT));
        if (f.isFile()) {
            o.addProperty("size", f.length());
            o.addProperty("server_modified", iso(f.lastModified()));
        }
        return o;
    }

    private String dbTarget(String toPath, boolean autorename) {
        String rel = dbRel(toPath);
        File dir = dbFile("/" + parentOf(rel));
        named(nameOf(rel), 409, "{\"error_summary\":\"path/malformed_path/\"}");
        String name = autorename ? freeName(dir, nameOf(rel)) : nameOf(rel);
        if (new File(dir, name).exists()) throw new Reply(409, "{\"error_summary\":\"to/conflict/\"}");
        return join(parentOf(rel), name);
    }

    private void dropbox(HttpExchange ex, String path, byte[] body) throws IOException {
        if (path.equals("oauth2/authorize")) authorize(ex);
        if (path.equals("oauth2/token")) {
            send(ex, 200, tokens(form(body), "dbid:1").toString());
            return;
        }
        if (path.startsWith("temp/")) {
            sendFile(ex, dbFile("/" + unb64(path.substring(5))));
            return;
        }
        String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        if (path.startsWith("content/2/")) {
            dropboxContent(ex, path.substring(10), arg == null ? new JsonObject() : json(arg.getBytes(StandardCharsets.UTF_8)), body);
            return;
        }
        if (!path.startsWith("api/2/")) throw new Reply(404, "{}");
        String op = path.substring(6);
        JsonObject in = json(body);
        JsonObject out = new JsonObject();
        switch (op) {
            case "users/get_current_account": {
                JsonObject name = new JsonObject();
                name.addProperty("display_name", "Local User");
                out.add("name", name);
                out.addProperty("account_id", "dbid:1");
                out.addProperty("email", "user@dropbox.local");
                out.addProperty("email_verified", true);
                break;
            }
            case "users/get_space_usage": {
                List<String> all = new ArrayList<>();
                walk(folder("dropbox"), "", all);
                long used = 0;
                for (String r : all) used += dbFile(r).isFile() ? dbFile(r).length() : 0;
                out.addProperty("used", used);
                JsonObject alloc = new JsonObject();
                alloc.addProperty(".tag", "individual");
                alloc.addProperty("allocated", 2L * 1024 * 1024 * 1024);
                out.add("allocation", alloc);
                break;
            }
            case "files/list_folder":
            case "files/list_folder/continue": {
                String rel;
                int start;
                if (op.endsWith("continue")) {
                    String[] c = unb64(str(in, "cursor")).split("\n", 2);
                    start = Integer.parseInt(c[0]);
                    rel = c[1];
                } else {
                    // Only path is read from the request; recursive is not, so a listing always
                    // covers one level.
                    rel = dbRel(str(in, "path"));
                    start = 0;
                }
                File dir = dbFile("/" + rel);
                if (!dir.isDirectory()) throw new Reply(409, "{\"error_summary\":\"path/not_found/\"}");
                List<File> list = children(dir);
                JsonArray entries = new JsonArray();
                int end = Math.min(list.size(), start + pageSize);
                for (int i = start; i < end; i++) entries.add(dbEntry(join(rel, list.get(i).getName())));
                out.add("entries", entries);
                // The cursor holds only the next index and the folder, so items added or removed
                // between pages shift what continue returns, and it reports no later changes.
                out.addProperty("cursor", b64(end + "\n" + rel));
                out.addProperty("has_more", end < list.size());
                break;
            }
            case "files/get_metadata":
                out = dbEntry(dbRel(str(in, "path")));
                break;
            case "files/get_temporary_link": {
                String rel = dbRel(str(in, "path"));
                out.add("metadata", dbEntry(rel));
                // The link works for as long as the file exists, where a Dropbox temporary link
                // lasts four hours.
                out.addProperty("link", base + "/dropbox/temp/" + b64(rel));
                break;
            }
            case "files/move":
            case "files/copy": {
                File from = dbFile(str(in, "from_path"));
                if (!from.exists()) throw new Reply(409, "{\"error_summary\":\"from_lookup/not_found/\"}");
                String to = dbTarget(str(in, "to_path"), in.has("autorename") && in.get("autorename").getAsBoolean());
                if (op.equals("files/move")) {
                    Files.move(from.toPath(), dbFile("/" + to).toPath());
                } else {
                    copy(from, dbFile("/" + to));
                }
                out = dbEntry(to);
                break;
            }
            case "files/create_folder": {
                String to = dbTarget(str(in, "path"), in.has("autorename") && in.get("autorename").getAsBoolean());
                dbFile("/" + to).mkdirs();
                out = dbEntry(to);
                break;
            }
            case "files/delete": {
                String rel = dbRel(str(in, "path"));
                out = dbEntry(rel);
                delete(dbFile("/" + rel));
                break;
            }
            case "sharing/create_shared_link_with_settings": {
                String rel = dbRel(str(in, "path"));
                out = dbEntry(rel);
                // Links are kept by lower-cased path and never dropped, so after a move or delete
                // the old path still counts as shared.
                if (sharedLinks.put(rel.toLowerCase(Locale.ROOT), true) != null) {
                    throw new Reply(409, "{\"error_summary\":\"shared_link_already_exists/\"}");
                }
                // Nothing serves /dropbox/s/, so opening this URL gets 404.
                out.addProperty("url", base + "/dropbox/s/" + b64(rel));
                break;
            }
            case "sharing/list_shared_links": {
                String rel = dbRel(str(in, "path"));
                JsonArray links = new JsonArray();
                if (sharedLinks.containsKey(rel.toLowerCase(Locale.ROOT))) {
                    JsonObject e = dbEntry(rel);
                    e.addProperty("url", base + "/dropbox/s/" + b64(rel));
                    links.add(e);
                }
                out.add("links", links);
                break;
            }
            case "files/search": {
                String rel = dbRel(str(in, "path"));
                String q = str(in, "query").toLowerCase(Locale.ROOT);
                List<String> all = new ArrayList<>();
                walk(dbFile("/" + rel), rel, all);
                JsonArray matches = new JsonArray();
                for (String r : all) {
                    if (nameOf(r).toLowerCase(Locale.ROOT).contains(q)) {
                        JsonObject m = new JsonObject();
                        m.add("metadata", dbEntry(r));
                        matches.add(m);
                    }
                }
                out.add("matches", matches);
                // All matches come in one reply: max_results and start in the request are not
                // read, and a name matches when it contains the query in any case.
                out.addProperty("more", false);
                out.addProperty("start", matches.size());
                break;
            }
            default:
                throw new Reply(404, "{}");
        }
        send(ex, 200, out.toString());
    }

    private void dropboxContent(HttpExchange ex, String op, JsonObject arg, byte[] body) throws IOException {
        switch (op) {
            case "files/upload_session/start": {
                String id = "session-" + counter.incrementAndGet();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(body);
                sessions.put(id, data);
                send(ex, 200, "{\"session_id\":\"" + id + "\"}");
                return;
            }
            case "files/upload_session/append_v2":
            case "files/upload_session/finish": {
                JsonObject cursor = arg.getAsJsonObject("cursor");
                ByteArrayOutputStream data = sessions.get(str(cursor, "session_id"));
                if (data == null) throw new Reply(409, "{\"error_summary\":\"lookup_failed/not_found/\"}");
                long offset = cursor.get("offset").getAsLong();
                if (offset != data.size()) {
                    throw new Reply(409, "{\"error_summary\":\"incorrect_offset/\",\"error\":{\".tag\":\"incorrect_offset\",\"correct_offset\":" + data.size() + "}}");
                }
                if (op.endsWith("append_v2") && keepOfNextAppend >= 0) {
                    body = Arrays.copyOf(body, (int) keepOfNextAppend);
                    keepOfNextAppend = -1;
                }
                data.write(body);
                if (op.endsWith("append_v2")) {
                    send(ex, 200, "null");
                    return;
                }
                JsonObject commit = arg.getAsJsonObject("commit");
                // The commit's mode is not read, so an existing file always conflicts unless
                // autorename is set, even where Dropbox would overwrite or update it.
                String to = dbTarget(str(commit, "path"), commit.has("autorename") && commit.get("autorename").getAsBoolean());
                File f = dbFile("/" + to);
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    data.writeTo(out);
                }
                sessions.remove(str(cursor, "session_id"));
                send(ex, 200, dbEntry(to).toString());
                return;
            }
            case "files/download":
                sendFile(ex, dbFile(str(arg, "path")));
                return;
            case "files/get_thumbnail": {
                // The arg comes only from the query string, so one sent in the Dropbox-API-Arg
                // header gets 400; size and format are not read and the whole original file is
                // sent.
                String a = query(ex).get("arg");
                sendFile(ex, dbFile(str(json(a.getBytes(StandardCharsets.UTF_8)), "path")));
                return;
            }
            default:
                throw new Reply(404, "{}");
        }
    }

    // ---- Google Drive: items are google/<rel>, id = base64url(rel), "root" = the folder itself

    private File gFile(String id) {
        String rel = gRel(id);
        return rel.isEmpty() ? folder("google") : new File(folder("google"), rel);
    }

    private static String gRel(String id) {
        return id == null || id.equals("root") ? "" : unb64(id);
    }

    /**
     * The id is the path, so unlike a Drive or OneDrive id it changes when the item is moved or
     * renamed.
     */
    private static String gId(String rel) {
        return rel.isEmpty() ? "root" : b64(rel);
    }

    private JsonObject gItem(String rel) {
        File f = gFile(gId(rel));
        if (!f.exists()) throw new Reply(404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
        JsonObject o = new JsonObject();
        o.addProperty("id", gId(rel));
        o.addProperty("name", rel.isEmpty() ? "My Drive" : nameOf(rel));
        o.addProperty("mimeType", f.isDirectory() ? "application/vnd.google-apps.folder" : mime(f.getName()));
        o.addProperty("modifiedByMeTime", iso(f.lastModified()));
        // No modifiedTime is written, and createdTime is the last modification, so it changes with
        // every write.
        o.addProperty("createdTime", iso(f.lastModified()));
        JsonArray parents = new JsonArray();
        if (!rel.isEmpty()) parents.add(gId(parentOf(rel)));
        o.add("parents", parents);
        // Nothing serves /google/view/, so opening this link gets 404.
        o.addProperty("webViewLink", base + "/google/view/" + gId(rel));
        if (f.isFile()) o.addProperty("size", String.valueOf(f.length()));
        return o;
    }

    /** The clauses of a files.list q that the app sends, joined by " and " */
    private List<String> gQuery(String q) {
        List<String> rels = new ArrayList<>();
        String parent = null, contains = null;
        boolean images = false, folders = false;
        // Clauses other than the four below are passed over rather than refused, and or and
        // parentheses are not understood, so such a query can match more than Drive would.
        for (String c : q.split(" and ")) {
            c = c.trim();
            if (c.endsWith(" in parents")) parent = c.substring(1, c.indexOf('\'', 1));
            else if (c.startsWith("name contains ")) contains = c.substring(15, c.length() - 1).replace("\\'", "'").toLowerCase(Locale.ROOT);
            else if (c.equals("mimeType contains 'image/'")) images = true;
            else if (c.equals("mimeType = 'application/vnd.google-apps.folder'")) folders = true;
        }
        List<String> candidates = new ArrayList<>();
        if (parent != null) {
            String prel = gRel(parent);
            for (File f : children(gFile(parent))) candidates.add(join(prel, f.getName()));
        } else {
            walk(folder("google"), "", candidates);
        }
        for (String r : candidates) {
            File f = gFile(gId(r));
            if (contains != null && !nameOf(r).toLowerCase(Locale.ROOT).contains(contains)) continue;
            if (images && !mime(r).startsWith("image/")) continue;
            if (folders && !f.isDirectory()) continue;
            rels.add(r);
        }
        return rels;
    }

    private void google(HttpExchange ex, String path, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex);
        if (path.equals("oauth2/auth")) authorize(ex);
        if (path.equals("oauth2/token")) {
            send(ex, 200, tokens(form(body), "google-1").toString());
            return;
        }
        if (path.equals("upload/drive/v3/files")) {
            googleUpload(ex, q, body);
            return;
        }
        if (!path.startsWith("drive/v3/")) throw new Reply(404, "{}");
        String[] p = path.substring(9).split("/");
        JsonObject out = new JsonObject();
        if (p[0].equals("about")) {
            JsonObject quota = new JsonObject();
            quota.addProperty("limit", String.valueOf(15L * 1024 * 1024 * 1024));
            quota.addProperty("usage", String.valueOf(used(folder("google"))));
            out.add("storageQuota", quota);
            JsonObject user = new JsonObject();
            user.addProperty("displayName", "Local User");
            user.addProperty("emailAddress", "user@google.local");
            user.addProperty("permissionId", "google-1");
            out.add("user", user);
        } else if (p[0].equals("files") && p.length == 1 && method.equals("GET")) {
            List<String> rels = gQuery(q.get("q") == null ? "" : q.get("q"));
            Comparator<File> by = order(q.get("orderBy"));
            rels.sort((a, b) -> by.compare(new File(folder("google"), a), new File(folder("google"), b)));
            // The fields parameter is not read, so every item carries all its properties; the page
            // token is just the next index, so changes between pages shift entries.
            int size = q.get("pageSize") != null ? Integer.parseInt(q.get("pageSize")) : 100;
            int start = q.get("pageToken") != null ? Integer.parseInt(q.get("pageToken")) : 0;
            int end = Math.min(rels.size(), start + size);
            JsonArray files = new JsonArray();
            for (int i = start; i < end; i++) files.add(gItem(rels.get(i)));
            out.add("files", files);
            if (end < rels.size()) out.addProperty("nextPageToken", String.valueOf(end));
        } else if (p[0].equals("files") && p.length == 1 && method.equals("POST")) {
            JsonObject in = json(body);
            String parent = in.has("parents") && in.getAsJsonArray("parents").size() > 0 ? in.getAsJsonArray("parents").get(0).getAsString() : "root";
            // Drive lets a folder hold two items of one name; here (1), (2) ... are added, so in
            // create, copy, move and upload the item may get another name than asked.
            String rel = join(gRel(parent), freeName(gFile(parent), named(str(in, "name"), 400, G_NO_NAME)));
            // A folder is made whatever mimeType the body names, where Drive would make an empty
            // file of any other type.
            gFile(gId(rel)).mkdirs();
            out = gItem(rel);
        } else if (p[0].equals("files")) {
            String rel = gRel(p[1]);
            File f = gFile(p[1]);
            if (!f.exists()) throw new Reply(404, "{\"error\":{\"code\":404}}");
            if (p.length == 3 && p[2].equals("export")) {
                // The stored bytes are sent as they are; the mimeType asked for is not read, while
                // Drive converts the document to it.
                sendFile(ex, f);
                return;
            } else if (p.length == 3 && p[2].equals("copy")) {
                JsonObject in = json(body);
                String parent = in.getAsJsonArray("parents").get(0).getAsString();
                String to = join(gRel(parent), freeName(gFile(parent), named(str(in, "name"), 400, G_NO_NAME)));
                copy(f, gFile(gId(to)));
                out = gItem(to);
            } else if (p.length == 3 && p[2].equals("permissions")) {
                out.addProperty("role", str(json(body), "role"));
            } else if (method.equals("GET") && "media".equals(q.get("alt"))) {
                sendFile(ex, f);
                return;
            } else if (method.equals("GET")) {
                out = gItem(rel);
            } else if (method.equals("DELETE")) {
                delete(f);
                send(ex, 204, null);
                return;
            } else if (method.equals("PATCH")) {
                JsonObject in = json(body);
                // removeParents is not read and the item always leaves its old folder; a name in
                // the same body is not applied.
                if (q.get("addParents") != null) {
                    String to = join(gRel(q.get("addParents")), freeName(gFile(q.get("addParents")), nameOf(rel)));
                    Files.move(f.toPath(), gFile(gId(to)).toPath());
                    out = gItem(to);
                } else if (in.has("trashed")) {
                    out = gItem(rel);
                    delete(f);
                } else {
                    String to = join(parentOf(rel), named(str(in, "name"), 400, G_NO_NAME));
                    Files.move(f.toPath(), gFile(gId(to)).toPath());
                    out = gItem(to);
                }
            }
        } else {
            throw new Reply(404, "{}");
        }
        send(ex, 200, out.toString());
    }

    private void googleUpload(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        // Every POST opens a resumable session whatever uploadType says, so a multipart or media
        // body is parsed as metadata JSON.
        if (ex.getRequestMethod().equals("POST")) {
            JsonObject in = json(body);
            String parent = in.has("parents") && in.getAsJsonArray("parents").size() > 0 ? in.getAsJsonArray("parents").get(0).getAsString() : "root";
            String id = "upload-" + counter.incrementAndGet();
            sessions.put(id, new ByteArrayOutputStream());
            // Without X-Upload-Content-Length the kept total is the text null and every later
            // chunk gets 400, though Drive makes that header optional.
            sessionTargets.put(id, parent + "\n" + named(str(in, "name"), 400, G_NO_NAME) + "\n" + ex.getRequestHeaders().getFirst("X-Upload-Content-Length"));
            ex.getResponseHeaders().set("Location", base + "/google/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            send(ex, 200, null);
            return;
        }
        String id = q.get("upload_id");
        ByteArrayOutputStream data = sessions.get(id);
        if (data == null) throw new Reply(404, "{}");
        String[] target = sessionTargets.get(id).split("\n");
        long total = Long.parseLong(target[2]);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        if (range != null && range.startsWith("bytes */")) {
            body = new byte[0];
        } else if (range != null) {
            long from = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (from != data.size()) body = new byte[0];
        }
        data.write(body);
        if (data.size() < total) {
            if (data.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (data.size() - 1));
            send(ex, 308, null);
            return;
        }
        String rel = join(gRel(target[0]), freeName(gFile(target[0]), target[1]));
        try (FileOutputStream out = new FileOutputStream(gFile(gId(rel)))) {
            data.writeTo(out);
        }
        sessions.remove(id);
        send(ex, 200, gItem(rel).toString());
    }

    // ---- OneDrive: items are onedrive/<rel>, id = base64url(rel), "root" = the folder itself

    private File oFile(String id) {
        String rel = gRel(id);
        return rel.isEmpty() ? folder("onedrive") : new File(folder("onedrive"), rel);
    }

    private JsonObject oItem(String rel) {
        File f = oFile(gId(rel));
        if (!f.exists()) throw new Reply(404, "{\"error\":{\"code\":\"itemNotFound\"}}");
        JsonObject o = new JsonObject();
        o.addProperty("id", gId(rel));
        o.addProperty("name", rel.isEmpty() ? "root" : nameOf(rel));
        o.addProperty("size", f.isFile() ? f.length() : 0);
        o.addProperty("createdDateTime", iso(f.lastModified()));
        o.addProperty("lastModifiedDateTime", iso(f.lastModified()));
        // Nothing serves /onedrive/view/, so opening this URL gets 404.
        o.addProperty("webUrl", base + "/onedrive/view/" + gId(rel));
        if (!rel.isEmpty()) {
            JsonObject parent = new JsonObject();
            parent.addProperty("id", gId(parentOf(rel)));
            parent.addProperty("path", "/drive/root:" + (parentOf(rel).isEmpty() ? "" : "/" + parentOf(rel)));
            o.add("parentReference", parent);
        }
        if (f.isDirectory()) {
            JsonObject folder = new JsonObject();
            folder.addProperty("childCount", children(f).size());
            o.add("folder", folder);
        } else {
            JsonObject file = new JsonObject();
            file.addProperty("mimeType", mime(f.getName()));
            o.add("file", file);
            o.addProperty("@content.downloadUrl", base + "/onedrive/content/" + gId(rel));
        }
        return o;
    }

    /** "drive/root", "drive/root:/a/b:" or "drive/items/{id}" to the item's rel path */
    private static String oRel(String p) {
        if (p.startsWith("drive/items/")) return gRel(p.substring(12));
        if (p.startsWith("drive/root:")) {
            String r = p.substring(11);
            if (r.endsWith(":")) r = r.substring(0, r.length() - 1);
            return r.startsWith("/") ? r.substring(1) : r;
        }
        return "";
    }

    private void onedrive(HttpExchange ex, String path, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex);
        if (path.equals("oauth20_authorize.srf")) authorize(ex);
        if (path.equals("oauth20_token.srf")) {
            send(ex, 200, tokens(form(body), "onedrive-1").toString());
            return;
        }
        if (path.startsWith("content/")) {
            sendFile(ex, oFile(path.substring(8)));
            return;
        }
        if (path.startsWith("upload/")) {
            onedriveUpload(ex, path.substring(7), body);
            return;
        }
        if (!path.startsWith("v1.0/")) throw new Reply(404, "{}");
        String p = URLDecoder.decode(path.substring(5).replace("+", "%2B"), "UTF-8");
        JsonObject out = new JsonObject();
        int code = 200;
        if (p.equals("drive")) {
            JsonObject quota = new JsonObject();
            quota.addProperty("used", used(folder("onedrive")));
            quota.addProperty("total", 5L * 1024 * 1024 * 1024);
            out.add("quota", quota);
            JsonObject user = new JsonObject();
            user.addProperty("id", "onedrive-1");
            user.addProperty("displayName", "Local User");
            JsonObject owner = new JsonObject();
            owner.add("user", user);
            out.add("owner", owner);
        } else if (p.endsWith("/children") && method.equals("GET")) {
            String rel = oRel(p.substring(0, p.length() - 9));
            File dir = oFile(gId(rel));
            if (!dir.isDirectory()) throw new Reply(404, "{\"error\":{\"code\":\"itemNotFound\"}}");
            List<File> list = children(dir);
            list.sort(order(q.get("$orderby")));
            String top = q.containsKey("$top") ? q.get("$top") : q.get("top");
            String skip = q.containsKey("$skiptoken") ? q.get("$skiptoken") : q.get("skiptoken");
            int size = top != null ? Integer.parseInt(top) : 200;
            int start = skip != null ? Integer.parseInt(skip) : 0;
            int end = Math.min(list.size(), start + size);
            JsonArray value = new JsonArray();
            for (int i = start; i < end; i++) value.add(oItem(join(rel, list.get(i).getName())));
            out.add("value", value);
            if (end < list.size()) {
                out.addProperty("@odata.nextLink", base + "/onedrive/v1.0/" + p + "?$top=" + size + "&$skiptoken=" + end);
            }
        } else if (p.endsWith("/children") && method.equals("POST")) {
            String parent = p.substring(12, p.length() - 9);
            JsonObject in = json(body);
            // The name is always made free with (1), (2) ...; a conflictBehavior in the body is
            // not read.
            String rel = join(gRel(parent), freeName(oFile(parent), named(str(in, "name"), 400, O_NO_NAME)));
            oFile(gId(rel)).mkdirs();
            out = oItem(rel);
            code = 201;
        } else if (p.endsWith("/upload.createSession")) {
            String[] parts = p.substring(12, p.length() - 21).split(":/", 2);
            String name = named(parts[1].endsWith(":") ? parts[1].substring(0, parts[1].length() - 1) : parts[1], 400, O_NO_NAME);
            String id = "onedrive-upload-" + counter.incrementAndGet();
            sessions.put(id, new ByteArrayOutputStream());
            sessionTargets.put(id, parts[0] + "\n" + name);
            out.addProperty("uploadUrl", base + "/onedrive/upload/" + id);
            // The expiry is reported but never checked; the session stays open until it completes,
            // and its name is made free only then.
            out.addProperty("expirationDateTime", iso(System.currentTimeMillis() + 3600_000L));
            JsonArray ranges = new JsonArray();
            ranges.add("0-");
            out.add("nextExpectedRanges", ranges);
        } else if (p.startsWith("drive/items/")) {
            String[] parts = p.substring(12).split("/");
            String rel = gRel(parts[0]);
            File f = oFile(parts[0]);
            if (!f.exists()) throw new Reply(404, "{\"error\":{\"code\":\"itemNotFound\"}}");
            String action = parts.length > 1 ? parts[1] : "";
            if (action.equals("content")) {
                // OneDrive answers with a 302 redirect in Location; here it is 200 with no body
                // and the URL in Content-Location, for a PUT too, whose body is dropped.
                ex.getResponseHeaders().set("Content-Location", base + "/onedrive/content/" + parts[0]);
                out = null;
            } else if (action.equals("thumbnails")) {
                // Any thumbnails request gets the original file's bytes, not a thumbnail list or a
                // resized image.
                sendFile(ex, f);
                return;
            } else if (action.equals("view.search")) {
                String text = q.get("q") == null ? "" : q.get("q").toLowerCase(Locale.ROOT);
                List<String> all = new ArrayList<>();
                walk(f, rel, all);
                JsonArray value = new JsonArray();
                for (String r : all) {
                    if (nameOf(r).toLowerCase(Locale.ROOT).contains(text)) value.add(oItem(r));
                }
                out.add("value", value);
            } else if (action.equals("action.copy")) {
                JsonObject in = json(body);
                JsonObject ref = in.getAsJsonObject("parentReference");
                // A parentReference given by path rather than id puts the copy in the root.
                String parent = ref.has("id") ? gRel(str(ref, "id")) : "";
                String name = in.has("name") ? named(str(in, "name"), 400, O_NO_NAME) : nameOf(rel);
                copy(f, oFile(gId(join(parent, freeName(oFile(gId(parent)), name)))));
                // The copy is done before the reply, and nothing serves /onedrive/monitor/, so
                // polling this URL gets 404.
                ex.getResponseHeaders().set("Location", base + "/onedrive/monitor/" + counter.incrementAndGet());
                out = null;
                code = 202;
            } else if (action.equals("action.createLink")) {
                JsonObject link = new JsonObject();
                link.addProperty("type", str(json(body), "type"));
                // No link is recorded and the scope is not read; nothing serves /onedrive/s/, so
                // the URL gets 404.
                link.addProperty("webUrl", base + "/onedrive/s/" + parts[0]);
                out.add("link", link);
            } else if (method.equals("DELETE")) {
                delete(f);
                out = null;
                code = 204;
            } else if (method.equals("PATCH")) {
                JsonObject in = json(body);
                String to = rel;
                if (in.has("parentReference")) {
                    JsonObject ref = in.getAsJsonObject("parentReference");
                    String parent = ref.has("id") ? gRel(str(ref, "id")) : "";
                    to = join(parent, freeName(oFile(gId(parent)), nameOf(rel)));
                }
                if (in.has("name")) to = join(parentOf(to), named(str(in, "name"), 400, O_NO_NAME));
                if (!to.equals(rel)) Files.move(f.toPath(), oFile(gId(to)).toPath());
                out = oItem(to);
            } else {
                out = oItem(rel);
            }
        } else {
            throw new Reply(404, "{}");
        }
        send(ex, code, out == null ? null : out.toString());
    }

    private void onedriveUpload(HttpExchange ex, String id, byte[] body) throws IOException {
        ByteArrayOutputStream data = sessions.get(id);
        if (data == null) throw new Reply(404, "{}");
        JsonObject out = new JsonObject();
        if (ex.getRequestMethod().equals("PUT")) {
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            long from = Long.parseLong(range.substring(6, range.indexOf('-')));
            long total = Long.parseLong(range.substring(range.indexOf('/') + 1));
            if (from != data.size()) throw new Reply(416, "{\"error\":{\"code\":\"invalidRange\"}}");
            data.write(body);
            if (data.size() >= total) {
                String[] target = sessionTargets.get(id).split("\n");
                String parent = gRel(target[0]);
                String rel = join(parent, freeName(oFile(gId(parent)), target[1]));
                try (FileOutputStream file = new FileOutputStream(oFile(gId(rel)))) {
                    data.writeTo(file);
                }
                sessions.remove(id);
                send(ex, 201, oItem(rel).toString());
                return;
            }
        }
        out.addProperty("expirationDateTime", iso(System.currentTimeMillis() + 3600_000L));
        JsonArray ranges = new JsonArray();
        ranges.add(data.size() + "-");
        out.add("nextExpectedRanges", ranges);
        // Any method other than PUT, DELETE included, only reports the status; the session is not
        // cancelled as OneDrive does on DELETE.
        send(ex, ex.getRequestMethod().equals("PUT") ? 202 : 200, out.toString());
    }
}
