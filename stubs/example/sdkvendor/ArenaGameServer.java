// Stand-in for the Arena game servers (*.sdkvendor.example): gate, adv, leaderboards, push and chat/play proxy daemons (TCP) and the REST API (HTTP), on 127.0.0.1.
package example.sdkvendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers each request in the shape the SDK reads. Ports: gate = base, adv = base+1,
 * leaderboards = base+2, push = base+3, REST = base+4 (BDArenaSettings' "bdarena.server" setting);
 * the chat and play proxy port goes to the SDK in the gate's app_data.
 * Accounts live in memory: a device gets an anonymous player on its first auth.
 */
public class ArenaGameServer {

    public static class Account {
        public int auid;
        public String nickname;
        public String email = "";
        public String password = "";
        public boolean male = true;
        public int dateOfBirth;
        public boolean registered;
        public String accessToken;
    }

    private final List<ServerSocket> sockets = new ArrayList<>();
    private HttpServer http;
    private int basePort;
    private int overflowGatePort;
    private int proxyPort;
    private final Map<String, List<Integer>> rooms = new ConcurrentHashMap<>();

    /** Method names received, in order ("auth_player", "login", "post_score", ...) */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Last params received per method */
    public final Map<String, JSONObject> lastParams = new ConcurrentHashMap<>();
    /** The next gate connection is told "server overloaded" and sent to another port */
    public volatile boolean overloadGateOnce;
    /** The push daemon refuses the next request (error_code 500) */
    public volatile boolean failPushOnce;
    /** Ad reply per ad_type ("banner", "clip", ...): the plain data; none = no_ad_available */
    public final Map<String, String> ads = new ConcurrentHashMap<>();

    private final Map<String, Account> devices = new ConcurrentHashMap<>();
    private final Map<Integer, Account> accounts = new ConcurrentHashMap<>();
    private final Map<Integer, String> leaderboards = new TreeMap<>();
    private final Map<Integer, Map<Integer, Integer>> scores = new ConcurrentHashMap<>();
    private final Map<Integer, String> achievements = new TreeMap<>();
    private final Map<String, Float> progress = new ConcurrentHashMap<>();
    private final Map<Integer, List<String>> channels = new ConcurrentHashMap<>();
    private int nextAuid = 1000;

    public static ArenaGameServer start() throws IOException {
        ArenaGameServer server = new ArenaGameServer();
        server.leaderboards.put(1, "High scores");
        server.achievements.put(7, "First win");
        server.open();
        return server;
    }

    /** The value of the SDK's "bdarena.server" setting for this server */
    public String setting() {
        return "127.0.0.1:" + basePort;
    }

    public Account account(int auid) {
        return accounts.get(auid);
    }

    /** Adds a registered account that can log in */
    public Account addAccount(String email, String password, String nickname) {
        Account a = newAccount();
        a.email = email;
        a.password = password;
        a.nickname = nickname;
        a.registered = true;
        return a;
    }

    public void stop() {
        for (ServerSocket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        if (http != null) {
            http.stop(0);
        }
    }

    private void open() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        for (int attempt = 0; attempt < 20 && http == null; attempt++) {
            ServerSocket first = new ServerSocket(0, 50, local);
            basePort = first.getLocalPort();
            List<ServerSocket> opened = new ArrayList<>();
            opened.add(first);
            try {
                for (int i = 1; i <= 3; i++) {
                    opened.add(new ServerSocket(basePort + i, 50, local));
                }
                http = HttpServer.create(new InetSocketAddress(local, basePort + 4), 0);
            } catch (IOException busy) {
                for (ServerSocket s : opened) s.close();
                continue;
            }
            sockets.addAll(opened);
        }
        if (http == null) throw new IOException("no free ports");
        ServerSocket overflow = new ServerSocket(0, 50, local);
        overflowGatePort = overflow.getLocalPort();
        sockets.add(overflow);
        listen(sockets.get(0), "gate");
        listen(overflow, "gate2");
        listen(sockets.get(1), "adv");
        listen(sockets.get(2), "leaderboards");
        listen(sockets.get(3), "push");
        ServerSocket proxy = new ServerSocket(0, 50, local);
        proxyPort = proxy.getLocalPort();
        sockets.add(proxy);
        listen(proxy, "proxy");
        http.createContext("/", this::rest);
        http.start();
    }

    private void listen(final ServerSocket server, final String daemon) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket client = server.accept();
                    new Thread(() -> serve(client, daemon)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "arena-" + daemon);
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket client, String daemon) {
        try (Socket s = client) {
            OutputStream out = s.getOutputStream();
            if (daemon.equals("proxy")) {
                proxy(s, out);
                return;
            }
            if (daemon.equals("gate") && overloadGateOnce) {
                overloadGateOnce = false;
                write(out, "server overloaded, retry connecting on port:" + overflowGatePort);
                return;
            }
            String greeting = daemon.startsWith("gate") ? "welcome to arena gate\n"
                    : daemon.equals("adv") ? "welcome to arena adv\n"
                    : daemon.equals("leaderboards") ? "welcome to arenaleaderboard\n" : "welcome to arenapush\n";
            write(out, greeting);
            JSONObject request = new JSONObject(readUntilCr(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)));
            String method = request.getString("method");
            JSONObject params = request.optJSONObject("params") != null ? request.getJSONObject("params") : request;
            requests.add(method);
            lastParams.put(method, params);
            if (daemon.equals("push") && failPushOnce) {
                failPushOnce = false;
                write(out, b64(error(500, "Internal error").toString()) + "\r");
                return;
            }
            JSONObject reply;
            synchronized (this) {
                reply = daemon.startsWith("gate") ? gate(method, params)
                        : daemon.equals("adv") ? adv(params)
                        : daemon.equals("leaderboards") ? leaderboards(method, params) : ok();
            }
            if (daemon.startsWith("gate")) {
                write(out, b64(reply.toString()));
            } else if (daemon.equals("adv")) {
                write(out, reply.toString() + "\r");
            } else {
                write(out, b64(reply.toString()) + "\r");
            }
        } catch (Exception e) {
            System.err.println("arena stand-in " + daemon + ": " + e);
        }
    }

    /* gate */

    private JSONObject gate(String method, JSONObject params) throws Exception {
        if (!method.equals("auth_player")) return error(400, "Unknown method");
        if (params.optString("app_key").equals("invalid")) return error(501, "Invalid app key");
        String udid = params.getString("udid");
        Account a = devices.get(udid);
        boolean alreadyMet = a != null;
        if (a == null) {
            a = newAccount();
            devices.put(udid, a);
        }
        JSONObject appData = new JSONObject()
                .put("frequency_cap_settings", new JSONObject().put("default", new JSONObject()
                        .put("daily_playable_video_count", 2)
                        .put("time_interval_between_ads_in_secs", 0)
                        .put("skip_button_delay_in_secs", 5)
                        .put("rules", new JSONArray())))
                .put("frequency_cap_checksum", "1")
                .put("chat_host", "127.0.0.1").put("chat_port", proxyPort)
                .put("play_host", "127.0.0.1").put("play_port", proxyPort);
        return ok().put("app_data", appData).put("player_data", new JSONObject()
                .put("auid", a.auid)
                .put("nickname", b64(a.nickname))
                .put("accessToken", a.accessToken)
                .put("registered", a.registered ? 1 : 0)
                .put("alreadyMet", alreadyMet ? 1 : 0)
                .put("dateOfBirth", a.dateOfBirth)
                .put("gender", a.male ? "M" : "F")
                .put("avatarImageOriginal", "")
                .put("avatarImageThumb", "")
                .put("email", b64(a.email)));
    }

    private Account newAccount() {
        Account a = new Account();
        a.auid = nextAuid++;
        a.nickname = "Player" + a.auid;
        a.accessToken = "token" + a.auid;
        accounts.put(a.auid, a);
        return a;
    }

    /* REST */

    private void rest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
        JSONObject reply;
        try {
            JSONObject params = new JSONObject(unb64(new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1)));
            requests.add(method);
            lastParams.put(method, params);
            synchronized (this) {
                reply = path.indexOf("//") >= 0 ? error(404, "Not found") : rest(method, params);
            }
        } catch (Exception e) {
            reply = error(500, "Internal error");
        }
        byte[] body = b64(reply.toString()).getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject rest(String method, JSONObject p) throws Exception {
        switch (method) {
            case "login": {
                String email = unb64(p.getString("email"));
                for (Account a : accounts.values()) {
                    if (a.registered && a.email.equals(email) && a.password.equals(unb64(p.getString("password")))) {
                        devices.put(p.getString("udid"), a);
                        return ok().put("player_data", gatePlayer(a));
                    }
                }
                return error(403, "No player found with given credentials");
            }
            case "register_player": {
                Account a = authorized(p);
                if (a == null) return error(401, "Invalid access token");
                if (a.registered) return error(409, "Player already registered");
                a.email = unb64(p.getString("email"));
                a.nickname = unb64(p.getString("nickname"));
                a.password = unb64(p.getString("password"));
                a.male = p.getBoolean("gender");
                a.dateOfBirth = p.getInt("dateOfBirth");
                a.registered = true;
                return ok().put("player_data", gatePlayer(a));
            }
            case "update_player": {
                Account a = authorized(p);
                if (a == null) return error(401, "Invalid access token");
                if (p.has("newPassword")) {
                    if (!p.has("oldPassword") || !unb64(p.getString("oldPassword")).equals(a.password)) return error(416, "Old password wrong");
                    a.password = unb64(p.getString("newPassword"));
                }
                a.nickname = unb64(p.getString("nickname"));
                a.male = p.getBoolean("gender");
                a.dateOfBirth = p.getInt("dateOfBirth");
                return ok().put("player_data", gatePlayer(a));
            }
            case "logout":
            case "delete_account": {
                Account a = authorized(p);
                if (a == null) return error(401, "Invalid access token");
                devices.remove(p.getString("udid"));
                if (method.equals("delete_account")) accounts.remove(a.auid);
                return ok();
            }
            case "reset_password":
                return ok().put("email", p.getString("email"));
            case "get_player_info": {
                Account a = accounts.get(p.getInt("auid"));
                return a == null ? error(404, "Player not found") : ok().put("player_data", player64(a));
            }
            case "get_players_info": {
                JSONArray players = new JSONArray();
                JSONArray auids = p.getJSONArray("auids");
                for (int i = 0; i < auids.length(); i++) {
                    Account a = accounts.get(auids.getInt(i));
                    if (a != null) players.put(player64(a));
                }
                return ok().put("players", players);
            }
            case "load_achievements": {
                JSONArray list = new JSONArray();
                for (Map.Entry<Integer, String> e : achievements.entrySet()) list.put(achievement(p.getInt("auid"), e.getKey()));
                return ok().put("achievements", list);
            }
            case "report_achievement": {
                int id = p.getInt("achievementId");
                if (!achievements.containsKey(id)) return error(404, "Achievement not found");
                progress.put(p.getInt("auid") + ":" + id, (float) p.getDouble("percentComplete"));
                return ok().put("achievement", achievement(p.getInt("auid"), id));
            }
            case "register_push_device_token":
                return p.optString("device_token").isEmpty() ? error(400, "Missing device token") : ok();
            case "subscribe_to_push_channel": {
                List<String> list = channels.computeIfAbsent(p.getInt("auid"), k -> new ArrayList<>());
                boolean already = list.contains(p.getString("channel_name"));
                if (!already) list.add(p.getString("channel_name"));
                return ok().put("already_subscribed", already);
            }
            case "unsubscribe_from_push_channel": {
                List<String> list = channels.computeIfAbsent(p.getInt("auid"), k -> new ArrayList<>());
                return ok().put("auid_found_in_channel", list.remove(p.getString("channel_name")));
            }
            case "get_push_subscriptions":
                return ok().put("channels", new JSONArray(channels.getOrDefault(p.getInt("auid"), new ArrayList<>())));
            case "send_push_to_channel":
                return ok();
            case "send_push_to_player":
                return accounts.containsKey(p.getInt("destination_auid")) ? ok() : error(404, "Player not found");
            default:
                return error(404, "Unknown method");
        }
    }

    private Account authorized(JSONObject p) {
        Account a = accounts.get(Integer.parseInt(String.valueOf(p.opt("auid"))));
        return a != null && a.accessToken.equals(p.optString("accessToken")) ? a : null;
    }

    private JSONObject achievement(int auid, int id) throws Exception {
        Float percent = progress.get(auid + ":" + id);
        return new JSONObject().put("id", id).put("percent_complete", percent == null ? 0 : percent).put("points", 10)
                .put("title", b64(achievements.get(id))).put("description", b64(achievements.get(id)));
    }

    /** Player in the gate's login/register schema */
    private JSONObject gatePlayer(Account a) throws Exception {
        return new JSONObject().put("auid", a.auid).put("accessToken", a.accessToken).put("nickname", b64(a.nickname))
                .put("registered", a.registered ? 1 : 0).put("avatarImageOriginal", "").put("avatarImageThumb", "")
                .put("email", b64(a.email)).put("dateOfBirth", a.dateOfBirth).put("gender", a.male ? "M" : "F");
    }

    /** Player in the Base64 schema of BDArenaPlayerData.initWith64 */
    private JSONObject player64(Account a) throws Exception {
        return new JSONObject().put("auid", String.valueOf(a.auid)).put("nickname", b64(a.nickname))
                .put("registered", a.registered ? "1" : "0").put("email", b64(a.email))
                .put("gender", b64(a.male ? "M" : "F")).put("date_of_birth", a.dateOfBirth)
                .put("avatar_image_original", b64("")).put("avatar_image_thumb", b64(""));
    }

    /* leaderboards */

    private JSONObject leaderboards(String method, JSONObject p) throws Exception {
        Account a = accounts.get(Integer.parseInt(p.getString("auid")));
        if (a == null || !a.accessToken.equals(p.optString("accessToken"))) return error(401, "Invalid access token");
        if (method.equals("get_leaderboards")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, String> e : leaderboards.entrySet()) {
                list.put(new JSONObject().put("id", e.getKey()).put("leaderboard_title", b64(e.getValue())));
            }
            return ok().put("leaderboards", list);
        }
        int id = Integer.parseInt(p.getString("leaderboardId"));
        if (!leaderboards.containsKey(id)) return error(404, "Leaderboard not found");
        Map<Integer, Integer> board = scores.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        if (method.equals("get_score_for_leaderboard")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, Integer> e : ranking(board)) {
                list.put(new JSONObject().put("id", id).put("score", e.getValue()).put("player_data", player64(accounts.get(e.getKey()))));
            }
            return ok().put("scores", list);
        }
        if (method.equals("get_score_for_player")) {
            int auid = Integer.parseInt(p.getString("requestedAuid"));
            if (!board.containsKey(auid)) return error(404, "No score");
            return ok().put("score", board.get(auid)).put("placement", placement(board, auid)).put("player_data", player64(accounts.get(auid)));
        }
        int score = Integer.parseInt(p.getString("score"));
        int old = board.getOrDefault(a.auid, 0);
        boolean overwrite = !method.equals("set_highscore") || score > old;
        int newScore = method.equals("post_score") ? old + score : overwrite ? score : old;
        board.put(a.auid, newScore);
        return ok().put("score", method.equals("post_score") ? old : newScore).put("new_score", newScore).put("old_high_score", old)
                .put("did_overwrite_previous_value", overwrite).put("placement", placement(board, a.auid));
    }

    private static List<Map.Entry<Integer, Integer>> ranking(Map<Integer, Integer> board) {
        List<Map.Entry<Integer, Integer>> list = new ArrayList<>(board.entrySet());
        list.sort((x, y) -> y.getValue() - x.getValue());
        return list;
    }

    private static int placement(Map<Integer, Integer> board, int auid) {
        List<Map.Entry<Integer, Integer>> list = ranking(board);
        for (int i = 0; i < list.size(); i++) if (list.get(i).getKey() == auid) return i + 1;
        return 0;
    }

    /* chat and play proxy: one long-lived connection per connector */

    private void proxy(Socket s, OutputStream out) throws Exception {
        write(out, "welcome to arena proxy\n");
        Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
        JSONObject auth = new JSONObject(readUntilCr(in));
        Account player = null;
        for (Account a : accounts.values()) {
            if (a.accessToken.equals(unb64(auth.optString("access_token")))) player = a;
        }
        requests.add(auth.getString("method"));
        write(out, b64(new JSONObject().put("response", "arena_internal_auth_with_udid_and_token").put("result", player == null ? -1 : 1).toString()));
        String frame;
        while (player != null && !(frame = readUntilCr(in)).isEmpty()) {
            JSONObject r = new JSONObject(frame);
            String method = r.getString("method");
            if (method.equals("arena_internal_ping")) continue;
            requests.add(method);
            lastParams.put(method, r);
            JSONObject reply = new JSONObject().put("response", method);
            synchronized (this) {
                switch (method) {
                    case "arena_internal_join_room": {
                        List<Integer> members = rooms.computeIfAbsent(r.getString("room_name"), k -> new ArrayList<>());
                        boolean already = members.contains(player.auid);
                        if (!already) members.add(player.auid);
                        JSONArray list = new JSONArray();
                        for (int auid : members) list.put(player64(accounts.get(auid)));
                        reply.put("room_name", r.getString("room_name")).put("already_registered", already ? 1 : 0).put("players_array", list)
                                .put("is_administrator", false).put("restriction_mask", 0).put("number_of_players", members.size());
                        break;
                    }
                    case "arena_internal_leave_room": {
                        List<Integer> members = rooms.get(r.getString("room_name"));
                        reply.put("room_name", r.getString("room_name")).put("result", members != null && members.remove((Integer) player.auid) ? "1" : "0");
                        break;
                    }
                    case "arena_internal_send_message_in_room":
                        reply.put("room_name", r.getString("room_name")).put("result", "0");
                        break;
                    case "arena_internal_get_tables_list": {
                        JSONArray tables = new JSONArray().put(new JSONObject().put("table_id", "t1").put("symbolic_name", b64("Duel"))
                                .put("reference_name", b64("duel")).put("param", b64("")).put("max_players", 2).put("registered_players", 0)
                                .put("already_registered", false));
                        reply.put("tables", b64(tables.toString())).put("active_matches", 0).put("active_players", 1);
                        break;
                    }
                    case "arena_internal_register_to_table":
                        reply.put("table_id", r.getString("table_id")).put("already_registered", 0).put("assigned_match_id", "1");
                        break;
                    default:
                        reply = new JSONObject().put("response", "error").put("code", 400).put("description", "Unknown method " + method);
                }
            }
            write(out, b64(reply.toString()) + "\r");
        }
    }

    /* adv */

    private JSONObject adv(JSONObject p) throws Exception {
        String data = ads.get(p.getString("ad_type"));
        if (data == null) return new JSONObject().put("response", "no_ad_available");
        // banners carry Base64 HTML once; clip, ghostover and interstitial lists twice
        boolean twice = !p.getString("ad_type").equals("banner") && !p.getString("ad_type").equals("fullscreen_image");
        return new JSONObject().put("response", "ad_received").put("data", twice ? b64(b64(data)) : b64(data));
    }

    /* wire helpers */

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("error_code", 0);
    }

    private static JSONObject error(int code, String description) {
        try {
            return new JSONObject().put("error_code", code).put("error_description", description);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String s) {
        return new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readUntilCr(Reader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\r') sb.append((char) c);
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
