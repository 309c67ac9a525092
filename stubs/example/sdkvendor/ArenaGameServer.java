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
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
        /** The picture uploaded with register or edit profile, served at avatarUrl */
        public byte[] avatar;
    }

    /** A play table: the players waiting for its next match */
    private class Table {
        final String id, symbolicName, referenceName, param = "";
        final int maxPlayers;
        final List<Integer> players = new ArrayList<>();
        int match = nextMatch++;

        Table(String id, String symbolicName, String referenceName, int maxPlayers) {
            this.id = id;
            this.symbolicName = symbolicName;
            this.referenceName = referenceName;
            this.maxPlayers = maxPlayers;
        }
    }

    private static class Challenge {
        int organizer, match;
        String name, param;
        final List<Integer> invited = new ArrayList<>(), accepted = new ArrayList<>();
    }

    private final List<ServerSocket> sockets = new ArrayList<>();
    private HttpServer http;
    private int basePort;
    private int overflowGatePort;
    private int proxyPort;
    private final Map<String, List<Integer>> rooms = new ConcurrentHashMap<>();
    /** Open proxy connections per player: where the notifications go */
    private final Map<Integer, List<OutputStream>> online = new ConcurrentHashMap<>();
    /** Chat history per room (Base64 name) and per pair of players ("1000-1001") */
    private final Map<String, List<JSONObject>> history = new ConcurrentHashMap<>();
    private final Map<Integer, List<Integer>> ignored = new ConcurrentHashMap<>();
    /** Restriction mask per "room auid" */
    private final Map<String, Integer> restrictions = new TreeMap<>();
    private final Map<String, Table> tables = new TreeMap<>();
    /** Players of each running match */
    private final Map<Integer, List<Integer>> matches = new ConcurrentHashMap<>();
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    private int nextMatch = 1;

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
        server.tables.put("t1", server.new Table("t1", "Duel", "duel", 2));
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
        http.createContext("/avatar/", this::avatar);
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
                .put("avatarImageOriginal", avatarUrl(a))
                .put("avatarImageThumb", avatarUrl(a))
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
                return error(409, "No player found with given credentials");
            }
            case "register_player": {
                Account a = authorized(p);
                if (a == null) return error(401, "Invalid access token");
                if (a.registered) return error(402, "Player already registered");
                JSONObject taken = taken(a, unb64(p.getString("nickname")), unb64(p.getString("email")));
                if (taken != null) return taken;
                if (p.has("image")) a.avatar = Base64.getMimeDecoder().decode(p.getString("image"));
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
                    if (!p.has("oldPassword")) return error(405, "Old password missing");
                    if (!unb64(p.getString("oldPassword")).equals(a.password)) return error(406, "Old password wrong");
                }
                JSONObject taken = taken(a, unb64(p.getString("nickname")), a.email);
                if (taken != null) return taken;
                if (p.has("newPassword")) a.password = unb64(p.getString("newPassword"));
                if (p.has("image")) a.avatar = Base64.getMimeDecoder().decode(p.getString("image"));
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

    /** 403 when another registered player has this nickname, 404 when this e-mail; else null */
    private JSONObject taken(Account a, String nickname, String email) {
        for (Account o : accounts.values()) {
            if (o != a && o.registered && o.nickname.equalsIgnoreCase(nickname)) return error(403, "Nickname already in use");
            if (o != a && o.registered && o.email.equalsIgnoreCase(email)) return error(404, "Email already in use");
        }
        return null;
    }

    private String avatarUrl(Account a) {
        return a.avatar == null ? "" : "http://127.0.0.1:" + (basePort + 4) + "/avatar/" + a.auid + "_" + a.avatar.length + ".png";
    }

    private void avatar(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Account a = accounts.get(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1, path.indexOf('_'))));
        byte[] body = a == null || a.avatar == null ? new byte[0] : a.avatar;
        exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Player in the gate's login/register schema */
    private JSONObject gatePlayer(Account a) throws Exception {
        return new JSONObject().put("auid", a.auid).put("accessToken", a.accessToken).put("nickname", b64(a.nickname))
                .put("registered", a.registered ? 1 : 0).put("avatarImageOriginal", avatarUrl(a)).put("avatarImageThumb", avatarUrl(a))
                .put("email", b64(a.email)).put("dateOfBirth", a.dateOfBirth).put("gender", a.male ? "M" : "F");
    }

    /** Player in the Base64 schema of BDArenaPlayerData.initWith64 */
    private JSONObject player64(Account a) throws Exception {
        return new JSONObject().put("auid", String.valueOf(a.auid)).put("nickname", b64(a.nickname))
                .put("registered", a.registered ? "1" : "0").put("email", b64(a.email))
                .put("gender", b64(a.male ? "M" : "F")).put("date_of_birth", a.dateOfBirth)
                .put("avatar_image_original", b64(avatarUrl(a))).put("avatar_image_thumb", b64(avatarUrl(a)));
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
        if (player == null) return;
        online.computeIfAbsent(player.auid, k -> new CopyOnWriteArrayList<>()).add(out);
        try {
            String frame;
            while (!(frame = readUntilCr(in)).isEmpty()) {
                JSONObject r = new JSONObject(frame);
                String method = r.getString("method");
                if (method.equals("arena_internal_ping")) continue;
                requests.add(method);
                lastParams.put(method, r);
                synchronized (this) {
                    JSONObject reply = proxy(player, method, r, out);
                    if (reply != null) send(out, reply);
                }
            }
        } finally {
            online.get(player.auid).remove(out);
            synchronized (this) {
                // a player gone from the proxy leaves its rooms and tables
                for (Map.Entry<String, List<Integer>> room : rooms.entrySet()) {
                    if (!isOnline(player.auid) && room.getValue().remove((Integer) player.auid)) {
                        tell(room.getValue(), 0, note("arena_internal_player_left_room").put("room_name", room.getKey()).put("sender", player64(player)));
                    }
                }
                for (Table t : tables.values()) if (!isOnline(player.auid)) t.players.remove((Integer) player.auid);
            }
        }
    }

    /** The answer to one chat or play request (null: already sent); notifications go to the other players as they happen */
    private JSONObject proxy(Account player, String method, JSONObject r, OutputStream out) throws Exception {
        JSONObject reply = note(method);
        String room = r.optString("room_name");
        List<Integer> members = rooms.getOrDefault(room, new ArrayList<>());
        int auid = r.optInt("auid");
        Table table = tables.get(r.optString("table_id"));
        List<Integer> match = matches.get(r.optInt("match_id"));
        String challengeId = r.optString("challenge_id");
        Challenge challenge = challenges.get(challengeId);
        if (r.has("table_id") && table == null && !method.contains("unregister")) return proxyError(404, "Table not found");
        if (r.has("match_id") && !method.contains("leave") && (match == null || !match.contains(player.auid)
                || method.contains("_player_in_") && !match.contains(auid))) return proxyError(404, "Match not found");
        switch (method) {
            case "arena_internal_join_room": {
                members = rooms.computeIfAbsent(room, k -> new ArrayList<>());
                boolean already = members.contains(player.auid);
                if (!already) members.add(player.auid);
                if (!already) tell(members, player.auid, note("arena_internal_player_joined_room").put("room_name", room).put("sender", player64(player)));
                return reply.put("room_name", room).put("already_registered", already ? 1 : 0).put("players_array", players64(members))
                        .put("is_administrator", admin(room, player.auid)).put("restriction_mask", mask(room, player.auid)).put("number_of_players", members.size());
            }
            case "arena_internal_leave_room": {
                boolean left = members.remove((Integer) player.auid);
                if (left) tell(members, 0, note("arena_internal_player_left_room").put("room_name", room).put("sender", player64(player)));
                return reply.put("room_name", room).put("result", !rooms.containsKey(room) ? "-1" : left ? "1" : "0");
            }
            case "arena_internal_get_players_list_for_room":
                return reply.put("room_name", room).put("players_array", players64(members));
            case "arena_internal_get_number_of_players_in_room":
                return reply.put("room_name", room).put("number_of_players", members.size());
            case "arena_internal_get_number_of_players_global": {
                Set<Integer> all = new HashSet<>();
                for (List<Integer> m : rooms.values()) all.addAll(m);
                return reply.put("number_of_players", all.size());
            }
            case "arena_internal_get_rooms_list": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, List<Integer>> e : rooms.entrySet()) {
                    list.put(new JSONObject().put("room_name", e.getKey()).put("number_of_players", b64("" + e.getValue().size())).put("room_param", b64("")));
                }
                return reply.put("rooms", list);
            }
            case "arena_internal_get_rooms_for_player": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, List<Integer>> e : rooms.entrySet()) if (e.getValue().contains(auid)) list.put(unb64(e.getKey()));
                return reply.put("auid", auid).put("rooms_list", list);
            }
            case "arena_internal_get_status_for_player":
                return reply.put("auid", auid).put("status", isOnline(auid) ? 1 : 0);
            case "arena_internal_profile_did_update": {
                boolean administrator = false;
                for (String name : rooms.keySet()) administrator |= admin(name, player.auid);
                return note("arena_internal_profile_did_update_local_player_info").put("is_administrator", administrator);
            }
            case "arena_internal_send_message_in_room": {
                String result = !rooms.containsKey(room) ? "-2" : !members.contains(player.auid) ? "-1" : mask(room, player.auid) != 0 ? "-3" : "0";
                if (result.equals("0")) {
                    history.computeIfAbsent(room, k -> new ArrayList<>()).add(item(player, r.getString("message")));
                    JSONObject note = note("arena_internal_message_received_in_room").put("room_name", room).put("message", r.getString("message")).put("sender", player64(player));
                    for (int m : members) if (m != player.auid && !ignored.getOrDefault(m, new ArrayList<>()).contains(player.auid)) push(m, note);
                }
                return reply.put("room_name", room).put("result", result);
            }
            case "arena_internal_send_message_to_player": {
                String result = !accounts.containsKey(auid) ? "0" : ignored.getOrDefault(auid, new ArrayList<>()).contains(player.auid) ? "-1" : "1";
                if (result.equals("1")) {
                    history.computeIfAbsent(pair(player.auid, auid), k -> new ArrayList<>()).add(item(player, r.getString("message")));
                    push(auid, note("arena_internal_message_received_from_player").put("message", r.getString("message")).put("sender", player64(player)));
                }
                return reply.put("auid", auid).put("result", result);
            }
            case "arena_internal_get_history_for_room":
            case "arena_internal_get_private_history_for_player": {
                String key = method.endsWith("room") ? room : pair(player.auid, r.getInt("target_auid"));
                List<JSONObject> items = new ArrayList<>(history.getOrDefault(key, new ArrayList<>()));
                if (r.optString("asc").equals("0")) Collections.reverse(items);
                reply.put("filter", r.getInt("filter")).put("history_array", new JSONArray(items)).put("result", 0);
                return method.endsWith("room") ? reply.put("room_name", room) : reply.put("target_auid", r.getInt("target_auid"));
            }
            case "arena_internal_clear_history_for_room": {
                boolean administrator = admin(room, player.auid);
                if (administrator) history.remove(room);
                return reply.put("room_name", room).put("result", administrator ? 0 : -2);
            }
            case "arena_internal_clear_private_history_for_player":
                history.remove(pair(player.auid, r.getInt("target_auid")));
                return reply.put("target_auid", r.getInt("target_auid")).put("result", 0);
            case "arena_internal_start_ignoring_messages_from_player":
            case "arena_internal_end_ignoring_messages_from_player": {
                boolean start = method.contains("start");
                List<Integer> list = ignored.computeIfAbsent(player.auid, k -> new ArrayList<>());
                boolean changed = accounts.containsKey(auid) && (start ? !list.contains(auid) && list.add(auid) : list.remove((Integer) auid));
                if (changed) {
                    push(auid, note("arena_internal_notification_remote_player_start_end_ignoring_messages").put("action", start ? "start" : "stop").put("sender", player64(player)));
                }
                return reply.put("auid", auid).put("result", !accounts.containsKey(auid) ? 602 : changed ? 0 : 1);
            }
            case "arena_internal_get_ignored_players_list":
                return reply.put("result", 0).put("players", players64(ignored.getOrDefault(player.auid, new ArrayList<>())));
            case "arena_internal_get_restriction_mask_for_player":
                return reply.put("auid", auid).put("room_name", room).put("restriction_mask", mask(room, auid));
            case "arena_internal_get_restrictions_for_rooms_global": {
                JSONObject list = new JSONObject();
                for (Map.Entry<String, Integer> e : restrictions.entrySet()) {
                    String[] key = e.getKey().split(" ");
                    if (e.getValue() == 0 || !accounts.containsKey(Integer.parseInt(key[1]))) continue;
                    if (!list.has(key[0])) list.put(key[0], new JSONArray());
                    list.getJSONArray(key[0]).put(player64(accounts.get(Integer.parseInt(key[1]))));
                }
                return reply.put("rooms", list);
            }
            case "arena_internal_set_restriction_for_player_in_room":
            case "arena_internal_add_restriction_for_player_in_room":
            case "arena_internal_remove_restriction_for_player_in_room": {
                int old = mask(room, auid), bits = r.getInt("restriction");
                int mask = method.contains("_set_") ? bits : method.contains("_add_") ? old | bits : old & ~bits;
                int result = !admin(room, player.auid) ? -2 : admin(room, auid) ? -3 : mask == old ? 1 : 0;
                if (result == 0) {
                    restrictions.put(room + " " + auid, mask);
                    push(auid, note("arena_internal_notification_restriction_updated_for_local_player_in_room").put("sender", player64(player)).put("room_name", room)
                            .put("old_restriction_mask", old).put("new_restriction_mask", mask));
                    JSONObject note = note("arena_internal_notification_restriction_updated_for_player_in_room").put("administrator", player64(player))
                            .put("target_player", player64(accounts.get(auid))).put("room_name", room).put("old_restriction_mask", old).put("new_restriction_mask", mask);
                    for (int m : members) if (m != auid && m != player.auid) push(m, note);
                }
                return note("arena_internal_restriction_updated_for_player_in_room").put("auid", auid).put("result", result).put("room_name", room)
                        .put("old_restriction_mask", old).put("new_restriction_mask", mask);
            }
            case "arena_internal_get_tables_list": {
                JSONArray list = new JSONArray();
                Set<Integer> playing = new HashSet<>();
                for (List<Integer> m : matches.values()) playing.addAll(m);
                for (Table t : tables.values()) {
                    list.put(new JSONObject().put("table_id", t.id).put("symbolic_name", b64(t.symbolicName)).put("reference_name", b64(t.referenceName))
                            .put("param", b64(t.param)).put("max_players", t.maxPlayers).put("registered_players", t.players.size())
                            .put("already_registered", t.players.contains(player.auid)));
                }
                return reply.put("tables", b64(list.toString())).put("active_matches", matches.size()).put("active_players", playing.size());
            }
            case "arena_internal_get_param_for_table":
                return reply.put("table_id", table.id).put("param", b64(table.param));
            case "arena_internal_get_players_list_for_table":
                return reply.put("table_id", table.id).put("players", players64(table.players));
            case "arena_internal_register_to_table": {
                boolean already = table.players.contains(player.auid);
                if (!already) table.players.add(player.auid);
                send(out, reply.put("table_id", table.id).put("already_registered", already ? 1 : 0).put("assigned_match_id", String.valueOf(table.match)));
                if (table.players.size() == table.maxPlayers) {
                    // the table has its players: their match starts, the table waits for the next one
                    List<Integer> players = new ArrayList<>(table.players);
                    matches.put(table.match, players);
                    tell(players, 0, note("arena_internal_match_started").put("table_id", table.id).put("match_id", table.match).put("reference_name", b64(table.referenceName))
                            .put("param", b64(table.param)).put("max_players", table.maxPlayers).put("players", players64(players)));
                    table.players.clear();
                    table.match = nextMatch++;
                }
                return null;
            }
            case "arena_internal_unregister_from_table": {
                boolean registered = table != null && table.players.remove((Integer) player.auid);
                return reply.put("table_id", r.getString("table_id")).put("not_registered_to_table", registered ? 0 : 1).put("unregistration_result", registered ? 1 : 0);
            }
            case "arena_internal_get_players_list_for_match":
                return reply.put("match_id", r.getInt("match_id")).put("players", players64(match));
            case "arena_internal_send_message_to_players_in_match":
            case "arena_internal_send_message_to_player_in_match":
                tell(method.contains("_player_in_") ? Collections.singletonList(auid) : match, player.auid, note("arena_internal_new_message_from_player")
                        .put("match_id", r.getInt("match_id")).put("message", r.getString("message")).put("sender", player64(player)));
                reply.put("match_id", r.getInt("match_id")).put("message", r.getString("message"));
                return method.contains("_player_in_") ? reply.put("auid", auid) : reply;
            case "arena_internal_leave_match": {
                int result = match == null ? -1 : match.remove((Integer) player.auid) ? 1 : -2;
                if (result == 1) tell(match, 0, note("arena_internal_player_left_match").put("match_id", r.getInt("match_id")).put("auid", player.auid));
                if (match != null && match.isEmpty()) matches.remove(r.getInt("match_id"));
                return reply.put("match_id", r.getInt("match_id")).put("result", result);
            }
            case "arena_internal_create_challenge": {
                JSONArray invited = new JSONArray(unb64(r.getString("players")));
                JSONArray away = new JSONArray();
                Challenge c = new Challenge();
                for (int i = 0; i < invited.length(); i++) {
                    c.invited.add(invited.getInt(i));
                    if (!isOnline(invited.getInt(i))) away.put(invited.getInt(i));
                }
                if (c.invited.isEmpty() || c.invited.contains(player.auid)) return reply.put("error_code", 701);
                if (away.length() > 0) return reply.put("error_code", 700).put("auids", b64(away.toString()));
                c.organizer = player.auid;
                c.name = r.getString("name");
                c.param = r.getString("param");
                c.match = nextMatch++;
                challenges.put("c" + c.match, c);
                tell(c.invited, 0, note("arena_internal_challenge_invitation").put("challenge_id", "c" + c.match).put("match_id", c.match).put("symbolic_name", c.name)
                        .put("param", c.param).put("organizer", player64(player)).put("players", players64(c.invited)));
                return reply.put("challenge_id", "c" + c.match).put("symbolic_name", c.name).put("param", c.param).put("match_id", c.match).put("players", players64(c.invited));
            }
            case "arena_internal_accept_challenge_invitation":
            case "arena_internal_refuse_challenge_invitation":
            case "arena_internal_leave_challenge": {
                boolean accept = method.contains("accept"), leave = method.contains("leave");
                int result = challenge == null ? 703 : challenge.organizer == player.auid ? 709 : !challenge.invited.contains(player.auid) ? 707
                        : !leave && challenge.accepted.contains(player.auid) ? 705 : 1;
                if (result == 1) {
                    if (accept) {
                        challenge.accepted.add(player.auid);
                    } else {
                        challenge.invited.remove((Integer) player.auid);
                        challenge.accepted.remove((Integer) player.auid);
                    }
                    push(challenge.organizer, note(accept ? "arena_internal_player_did_accept_challenge_invitation" : leave ? "arena_internal_challenge_player_left"
                            : "arena_internal_player_did_refuse_challenge_invitation").put("challenge_id", challengeId).put("auid", player.auid));
                }
                return reply.put("challenge_id", challengeId).put("result", result);
            }
            case "arena_internal_cancel_challenge": {
                int result = challenge == null ? -1 : challenge.organizer != player.auid ? -2 : 1;
                if (result == 1) {
                    challenges.remove(challengeId);
                    tell(challenge.invited, 0, note("arena_internal_challenge_cancelled").put("challenge_id", challengeId).put("reason", 0));
                }
                return reply.put("challenge_id", challengeId).put("result", result);
            }
            case "arena_internal_start_challenge": {
                int result = challenge == null ? 703 : challenge.organizer != player.auid ? 704 : challenge.accepted.isEmpty() ? 710 : 1;
                if (result == 1) {
                    // the organizer and those who accepted play the challenge's match
                    challenges.remove(challengeId);
                    List<Integer> players = new ArrayList<>(challenge.accepted);
                    players.add(0, player.auid);
                    matches.put(challenge.match, players);
                    tell(players, 0, note("arena_internal_challenge_ready_to_start").put("challenge_id", challengeId).put("match_id", challenge.match)
                            .put("reference_name", challenge.name).put("param", challenge.param).put("organizer", player64(player)).put("players", players64(players)));
                }
                return reply.put("challenge_id", challengeId).put("result", result);
            }
            default:
                return proxyError(400, "Unknown method " + method);
        }
    }

    /** The first player in a room administers it */
    private boolean admin(String room, int auid) {
        List<Integer> members = rooms.get(room);
        return members != null && !members.isEmpty() && members.get(0) == auid;
    }

    private int mask(String room, int auid) {
        return restrictions.getOrDefault(room + " " + auid, 0);
    }

    private static String pair(int a, int b) {
        return Math.min(a, b) + "-" + Math.max(a, b);
    }

    private JSONObject item(Account from, String message64) throws Exception {
        return new JSONObject().put("type", 0).put("timestamp_utc", System.currentTimeMillis() / 1000).put("player_data", player64(from))
                .put("data", new JSONObject().put("message", message64));
    }

    private JSONArray players64(Collection<Integer> auids) throws Exception {
        JSONArray list = new JSONArray();
        for (int auid : auids) if (accounts.containsKey(auid)) list.put(player64(accounts.get(auid)));
        return list;
    }

    private boolean isOnline(int auid) {
        return !online.getOrDefault(auid, Collections.emptyList()).isEmpty();
    }

    /** Sends a notification to these players but one */
    private void tell(Collection<Integer> auids, int except, JSONObject note) {
        for (int auid : auids) if (auid != except) push(auid, note);
    }

    private void push(int auid, JSONObject note) {
        for (OutputStream out : online.getOrDefault(auid, Collections.emptyList())) {
            try {
                send(out, note);
            } catch (IOException gone) {
                online.get(auid).remove(out);
            }
        }
    }

    private static void send(OutputStream out, JSONObject message) throws IOException {
        synchronized (out) {
            write(out, b64(message.toString()) + "\r");
        }
    }

    private static JSONObject note(String response) throws Exception {
        return new JSONObject().put("response", response);
    }

    private static JSONObject proxyError(int code, String description) throws Exception {
        return note("error").put("code", code).put("description", description);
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
