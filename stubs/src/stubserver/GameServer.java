/*
 * STAND-IN for the game's HTTP server, which is not to be had here. It is not the real server: a
 * small in-memory server that answers the API as the client calls it (shared/server-contract.md),
 * computed from what the clients send. Music and image files, the version answer and the files it
 * names come from its data folder (stubs/data by default). Started by hand:
 *   java -cp <test class path> stubserver.GameServer [port] [data folder]
 * and in-process on a free port by the tests and the start.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
    /** Stars a first completion gives per difficulty, as the client's Gd.DIFF_STARS lists them. */
    static final int[] DIFF_STARS = { 0, 1, 2, 3, 5, 7, 9, 10, 10, 10, 10, 10 };

    static class User {
        String name, pass; boolean admin, banned;
        int stars, coins, demons, attempts;
        final Set<String> friends = new LinkedHashSet<>(), requests = new LinkedHashSet<>();
    }
    static class Lvl {
        final JSONObject sum = new JSONObject();
        String data, password, localId;
        final Set<String> likers = new LinkedHashSet<>();
        final List<JSONObject> comments = new ArrayList<>();
        final Map<String, JSONObject> runs = new HashMap<>();
    }
    static class Room {
        int levelId, max;
        final Map<String, JSONObject> players = new LinkedHashMap<>();
    }

    final HttpServer http;
    final File data;
    final Map<String, User> users = new LinkedHashMap<>();       // by lower-case name
    final Map<String, String> tokens = new HashMap<>();
    final TreeMap<Integer, Lvl> levels = new TreeMap<>();
    final Map<String, Room> rooms = new HashMap<>();
    int nextId = 1, nextRoom = 1, daily, weekly, anon;
    String announcement = "";

    public GameServer(int port, File data) throws Exception {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
    }
    public GameServer start() { http.start(); return this; }
    public void stop() { http.stop(0); }
    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] a) throws Exception {
        GameServer s = new GameServer(a.length > 0 ? Integer.parseInt(a[0]) : 37534,
                new File(a.length > 1 ? a[1] : "stubs/data")).start();
        System.out.println("stand-in game server on 127.0.0.1:" + s.port());
    }

    /** A reply: status and body. */
    static class Reply {
        final int code; final byte[] body;
        Reply(int code, Object json) { this.code = code; body = String.valueOf(json).getBytes(StandardCharsets.UTF_8); }
        Reply(byte[] b) { code = 200; body = b; }
    }
    static Reply ok() throws Exception { return new Reply(200, new JSONObject().put("ok", true)); }
    static Reply fail(int code, String msg) throws Exception { return new Reply(code, new JSONObject().put("ok", false).put("error", msg)); }

    void handle(HttpExchange ex) {
        Reply r;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) { in.transferTo(bo); }
            String body = bo.toString(StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                User me = auth != null && auth.startsWith("Bearer ") ? users.get(tokens.get(auth.substring(7))) : null;
                if (me != null && me.banned) r = fail(403, "Аккаунт заблокирован");
                else r = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                        query(ex.getRequestURI().getRawQuery()),
                        body.isBlank() ? new JSONObject() : new JSONObject(body), me,
                        ex.getRequestHeaders().getFirst("Host"));
            }
        } catch (Exception e) {
            r = new Reply(400, "{\"ok\":false}");
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.body.length > 0 && r.body[0] != '{' && r.body[0] != '['
                    ? "application/octet-stream" : "application/json; charset=utf-8");
            ex.sendResponseHeaders(r.code, r.body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(r.body); }
        } catch (Exception ignored) { }
        ex.close();
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        return q;
    }

    Reply route(String method, String rawPath, Map<String, String> q, JSONObject in, User me, String host) throws Exception {
        String[] p = rawPath.replaceAll("^/+|/+$", "").split("/");
        for (int i = 0; i < p.length; i++) p[i] = dec(p[i]);
        boolean post = method.equals("POST");
        if (p.length >= 2 && p[0].equals("files")) return file(new File(data, p[1]));
        if (p.length < 2 || !p[0].equals("api")) return fail(404, "нет такого пути");
        String a = p[1];
        int n = p.length;
        switch (a) {
            case "ping": return ok();
            case "register": return register(in);
            case "login": return login(in);
            case "me": return me == null ? fail(401, "нужен вход") : new Reply(200, userJson(me));
            case "levels":
                if (n == 2) return post ? upload(in, me) : new Reply(200, list(q));
                Lvl l = levels.get(Integer.parseInt(p[2]));
                if (l == null) return fail(404, "нет уровня");
                if (n == 3) {
                    l.sum.put("downloads", l.sum.optInt("downloads") + 1);
                    return new Reply(200, new JSONObject(l.sum.toString()).put("data", l.data));
                }
                return levelAction(p[3], post, l, in, me);
            case "daily": case "weekly": return new Reply(200, dailyJson(a.equals("daily")));
            case "offline": {
                JSONArray out = new JSONArray();
                for (Lvl l2 : levels.values()) if (l2.sum.optBoolean("offline"))
                    out.put(new JSONObject().put("id", l2.sum.getInt("id")).put("songId", l2.sum.optInt("songId")));
                return new Reply(200, out);
            }
            case "friends":
                if (me == null) return fail(401, "нужен вход");
                if (!post) return new Reply(200, usersJson(n > 2 && p[2].equals("requests") ? me.requests : me.friends));
                return friendAction(p[2], in.optString("name"), me);
            case "users":
                if (n == 3) { User u = users.get(p[2].toLowerCase()); return u == null ? fail(404, "нет игрока") : new Reply(200, userJson(u)); }
                String needle = q.getOrDefault("q", "").toLowerCase();
                List<String> found = new ArrayList<>();
                for (User u : users.values()) if (u.name.toLowerCase().contains(needle)) found.add(u.name);
                return new Reply(200, usersJson(found));
            case "top": {
                List<User> all = new ArrayList<>(users.values());
                all.sort(Comparator.comparingInt((User u) -> -u.stars));
                List<String> names = new ArrayList<>();
                for (User u : all) names.add(u.name);
                return new Reply(200, usersJson(names));
            }
            case "mp": return me == null ? fail(401, "нужен вход") : mp(p[2], in, me);
            case "music": case "images": return media(a.equals("music") ? "music" : "images", p, host);
            case "version": {
                File f = new File(data, "version.json");
                if (!f.exists()) return fail(404, "нет версии");
                JSONObject v = new JSONObject(Files.readString(f.toPath()));
                String apk = v.optString("apk", "");
                if (!apk.isEmpty() && !apk.startsWith("http")) v.put("apk", "http://" + host + "/files/" + apk);
                return new Reply(200, v);
            }
            case "admin":
                if (me == null || !isAdmin(me)) return fail(403, "только для админов");
                return admin(p[2], in);
        }
        return fail(404, "нет такого пути");
    }

    static boolean isAdmin(User u) { return u.admin || u.name.equalsIgnoreCase("DemoAdmin"); }

    Reply register(JSONObject in) throws Exception {
        String name = in.optString("name").trim(), pass = in.optString("pass");
        if (name.length() < 3 || pass.length() < 3) return fail(200, "Имя и пароль — от 3 символов");
        if (users.containsKey(name.toLowerCase())) return fail(200, "Имя уже занято");
        User u = new User();
        u.name = name; u.pass = pass; u.admin = name.equalsIgnoreCase("DemoAdmin");
        users.put(name.toLowerCase(), u);
        return session(u);
    }
    Reply login(JSONObject in) throws Exception {
        User u = users.get(in.optString("name").trim().toLowerCase());
        if (u == null || !u.pass.equals(in.optString("pass"))) return fail(200, "Неверное имя или пароль");
        if (u.banned) return fail(200, "Аккаунт заблокирован");
        return session(u);
    }
    Reply session(User u) throws Exception {
        String t = UUID.randomUUID().toString();
        tokens.put(t, u.name.toLowerCase());
        return new Reply(200, new JSONObject().put("ok", true).put("token", t)
                .put("account", new JSONObject().put("name", u.name).put("admin", isAdmin(u))));
    }

    JSONObject userJson(User u) throws Exception {
        int count = 0;
        for (Lvl l : levels.values()) if (l.sum.optString("author").equalsIgnoreCase(u.name)) count++;
        return new JSONObject().put("name", u.name).put("admin", isAdmin(u)).put("banned", u.banned)
                .put("stars", u.stars).put("coins", u.coins).put("demons", u.demons).put("levels", count)
                .put("friends", u.friends.size()).put("attempts", u.attempts);
    }
    JSONArray usersJson(Iterable<String> names) throws Exception {
        JSONArray out = new JSONArray();
        for (String nm : names) { User u = users.get(nm.toLowerCase()); if (u != null) out.put(userJson(u)); }
        return out;
    }

    JSONArray list(Map<String, String> q) throws Exception {
        String text = q.getOrDefault("q", "").toLowerCase(), author = q.getOrDefault("author", ""),
                sort = q.getOrDefault("sort", "recent");
        int diff = Integer.parseInt(q.getOrDefault("diff", "-1")), limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        List<JSONObject> rows = new ArrayList<>();
        for (Lvl l : levels.descendingMap().values()) {
            JSONObject s = l.sum;
            if (!s.optString("name").toLowerCase().contains(text)) continue;
            if (!author.isEmpty() && !s.optString("author").equalsIgnoreCase(author)) continue;
            if (diff >= 0 && s.optInt("difficulty") != diff) continue;
            if (sort.equals("featured") && !s.optBoolean("featured")) continue;
            if (sort.equals("epic") && !s.optBoolean("epic")) continue;
            rows.add(s);
        }
        if (sort.equals("top")) rows.sort(Comparator.comparingInt((JSONObject s) -> -s.optInt("likes"))
                .thenComparingInt(s -> -s.optInt("downloads")));
        JSONArray out = new JSONArray();
        for (JSONObject s : rows) if (out.length() < limit) out.put(s);
        return out;
    }

    Reply upload(JSONObject in, User me) throws Exception {
        if (me == null) return fail(401, "нужен вход");
        Lvl l = levels.get(in.optInt("id"));
        if (l != null && !l.sum.optString("author").equalsIgnoreCase(me.name)) l = null;
        if (l == null) for (Lvl o : levels.values())   // a replayed upload from the offline queue
            if (o.sum.optString("author").equalsIgnoreCase(me.name) && !in.optString("localId").isEmpty()
                    && in.optString("localId").equals(o.localId)) l = o;
        if (l == null) {
            l = new Lvl();
            l.sum.put("id", nextId++).put("author", me.name).put("likes", 0).put("downloads", 0);
            levels.put(l.sum.getInt("id"), l);
        }
        int id = l.sum.getInt("id"), d = Math.max(0, Math.min(11, in.optInt("difficulty")));
        l.sum.put("name", in.optString("name")).put("desc", in.optString("desc")).put("difficulty", d)
                .put("stars", DIFF_STARS[d]).put("songId", in.optInt("songId")).put("songName", in.optString("songName"))
                .put("length", in.optDouble("length", 0));
        l.password = in.optString("password"); l.localId = in.optString("localId");
        JSONObject lvData = new JSONObject(in.optString("data", "{}"));
        JSONObject st = lvData.optJSONObject("Settings");
        if (st != null) st.put("ServerId", id);
        l.data = lvData.toString();
        return new Reply(200, new JSONObject().put("ok", true).put("id", id));
    }

    Reply levelAction(String what, boolean post, Lvl l, JSONObject in, User me) throws Exception {
        String who = me != null ? me.name.toLowerCase() : "anon:" + (anon++);
        switch (what) {
            case "like":
                l.likers.add(who);
                l.sum.put("likes", l.likers.size());
                return ok();
            case "comments":
                if (!post) {
                    JSONArray out = new JSONArray();
                    for (int i = l.comments.size() - 1; i >= 0; i--) out.put(l.comments.get(i));
                    return new Reply(200, out);
                }
                if (me == null) return fail(401, "нужен вход");
                l.comments.add(new JSONObject().put("author", me.name).put("text", in.optString("text")));
                return ok();
            case "complete":
                if (me == null) return ok();
                JSONObject old = l.runs.getOrDefault(who, new JSONObject());
                double pct = Math.max(old.optDouble("percent", 0), in.optDouble("percent", 0));
                int coins = Math.max(old.optInt("coins"), in.optInt("coins"));
                int att = Math.max(old.optInt("attempts"), in.optInt("attempts"));
                me.attempts += att - old.optInt("attempts");
                me.coins += coins - old.optInt("coins");
                if (pct >= 100 && old.optDouble("percent", 0) < 100) {
                    me.stars += l.sum.optInt("stars");
                    if (l.sum.optInt("difficulty") >= 7) me.demons++;
                }
                l.runs.put(who, new JSONObject().put("percent", pct).put("coins", coins).put("attempts", att));
                return ok();
            case "delete":
                if (me == null || !isAdmin(me)) return fail(403, "только для админов");
                levels.remove(l.sum.getInt("id"));
                return ok();
        }
        return fail(404, "нет такого пути");
    }

    JSONObject dailyJson(boolean isDaily) throws Exception {
        long now = System.currentTimeMillis() / 1000, day = 86400;
        Lvl l = levels.get(isDaily ? daily : weekly);
        // daily ends at midnight UTC, weekly at the midnight that starts Monday
        long left = isDaily ? day - now % day : 7 * day - ((now / day + 3) % 7) * day - now % day;
        JSONObject o = new JSONObject().put("secondsLeft", left);
        if (l != null) o.put("level", l.sum);
        return o;
    }

    Reply friendAction(String action, String name, User me) throws Exception {
        User u = users.get(name.toLowerCase());
        if (u == null || u == me) return fail(200, "нет такого игрока");
        String mine = me.name, theirs = u.name;
        switch (action) {
            case "request":
                if (me.friends.contains(theirs)) break;
                if (me.requests.remove(theirs)) { me.friends.add(theirs); u.friends.add(mine); }
                else u.requests.add(mine);
                break;
            case "accept":
                if (me.requests.remove(theirs)) { me.friends.add(theirs); u.friends.add(mine); }
                break;
            case "decline": me.requests.remove(theirs); break;
            case "remove": me.friends.remove(theirs); u.friends.remove(mine); break;
            default: return fail(404, "нет такого действия");
        }
        return ok();
    }

    Reply mp(String what, JSONObject in, User me) throws Exception {
        long now = System.currentTimeMillis();
        for (Room r : rooms.values()) r.players.values().removeIf(s -> now - s.optLong("seen") > 10_000);
        rooms.values().removeIf(r -> r.players.isEmpty());
        String key = me.name.toLowerCase();
        if (what.equals("join")) {
            Room room = null; String id = null;
            for (Map.Entry<String, Room> e : rooms.entrySet())
                if (e.getValue().levelId == in.optInt("levelId") && e.getValue().players.size() < e.getValue().max) { id = e.getKey(); room = e.getValue(); }
            if (room == null) {
                room = new Room(); room.levelId = in.optInt("levelId");
                room.max = Math.max(2, Math.min(50, in.optInt("maxPlayers", 2)));
                rooms.put(id = "r" + (nextRoom++), room);
            }
            room.players.put(key, new JSONObject().put("name", me.name).put("seen", now));
            return new Reply(200, new JSONObject().put("ok", true).put("room", id));
        }
        Room room = rooms.get(in.optString("room"));
        if (what.equals("leave")) { if (room != null) room.players.remove(key); return ok(); }
        if (room == null) return fail(404, "нет комнаты");
        room.players.put(key, new JSONObject().put("name", me.name).put("x", in.optDouble("x")).put("y", in.optDouble("y"))
                .put("mini", in.optBoolean("mini")).put("dead", in.optBoolean("dead")).put("color", in.optInt("color")).put("seen", now));
        JSONArray others = new JSONArray();
        for (Map.Entry<String, JSONObject> e : room.players.entrySet())
            if (!e.getKey().equals(key) && e.getValue().has("x")) { JSONObject o = new JSONObject(e.getValue().toString()); o.remove("seen"); others.put(o); }
        return new Reply(200, new JSONObject().put("players", others).put("max", room.max));
    }

    /** Files in data/music and data/images: "<id>.<ext>", with an optional "<id>.json" {name, artist}. */
    Map<Integer, File> mediaFiles(String kind) throws Exception {
        Map<Integer, File> out = new TreeMap<>();
        File[] fs = new File(data, kind).listFiles();
        if (fs != null) for (File f : fs) {
            String nm = f.getName();
            if (nm.endsWith(".json") || !nm.matches("\\d+\\..+")) continue;
            out.put(Integer.parseInt(nm.substring(0, nm.indexOf('.'))), f);
        }
        return out;
    }
    JSONObject mediaInfo(String kind, int id) throws Exception {
        File meta = new File(new File(data, kind), id + ".json");
        JSONObject o = meta.exists() ? new JSONObject(Files.readString(meta.toPath())) : new JSONObject();
        return new JSONObject().put("id", id).put("name", o.optString("name", "#" + id)).put("artist", o.optString("artist", ""));
    }
    Reply media(String kind, String[] p, String host) throws Exception {
        Map<Integer, File> files = mediaFiles(kind);
        if (p.length == 2) {
            JSONArray out = new JSONArray();
            for (int id : files.keySet()) out.put(mediaInfo(kind, id));
            return new Reply(200, out);
        }
        File f = files.get(Integer.parseInt(p[2]));
        if (f == null) return fail(404, "нет файла");
        return p.length > 3 ? file(f) : new Reply(200, mediaInfo(kind, Integer.parseInt(p[2])));
    }
    static Reply file(File f) throws Exception {
        return f.isFile() ? new Reply(Files.readAllBytes(f.toPath())) : fail(404, "нет файла");
    }

    Reply admin(String what, JSONObject in) throws Exception {
        User u = users.get(in.optString("name").toLowerCase());
        Lvl l = levels.get(in.optInt("id"));
        switch (what) {
            case "stats": return new Reply(200, new JSONObject().put("users", users.size())
                    .put("levels", levels.size()).put("songs", mediaFiles("music").size()));
            case "users": return new Reply(200, usersJson(new ArrayList<>(users.keySet())));
            case "daily-to-weekly": weekly = daily; daily = 0; flags(); return ok();
            case "broadcast": announcement = in.optString("text"); return ok();
        }
        if (what.matches("ban|grant|reset-password|delete-user|give")) {
            if (u == null) return fail(404, "нет игрока");
            switch (what) {
                case "ban": u.banned = in.optBoolean("ban"); break;
                case "grant": u.admin = in.optBoolean("admin"); break;
                case "reset-password": u.pass = in.optString("password"); break;
                case "delete-user":
                    users.remove(u.name.toLowerCase());
                    tokens.values().removeIf(v -> v.equals(u.name.toLowerCase()));
                    levels.values().removeIf(x -> x.sum.optString("author").equalsIgnoreCase(u.name));
                    for (User o : users.values()) { o.friends.remove(u.name); o.requests.remove(u.name); }
                    break;
                default:
                    u.stars += in.optInt("stars"); u.coins += in.optInt("coins"); u.demons += in.optInt("demons");
            }
            return ok();
        }
        if (l == null) return fail(404, "нет уровня");
        switch (what) {
            case "rate":
                if (in.has("difficulty")) {
                    int d = Math.max(0, Math.min(11, in.optInt("difficulty")));
                    l.sum.put("difficulty", d).put("stars", DIFF_STARS[d]);
                }
                if (in.has("featured")) l.sum.put("featured", in.optBoolean("featured"));
                if (in.has("epic")) l.sum.put("epic", in.optBoolean("epic"));
                return ok();
            case "daily": daily = in.optInt("id"); flags(); return ok();
            case "weekly": weekly = in.optInt("id"); flags(); return ok();
            case "offline": l.sum.put("offline", in.optBoolean("offline")); return ok();
        }
        return fail(404, "нет такого пути");
    }
    void flags() throws Exception {
        for (Lvl x : levels.values()) x.sum.put("daily", x.sum.getInt("id") == daily).put("weekly", x.sum.getInt("id") == weekly);
    }
}
