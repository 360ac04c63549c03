/*
 * Talks HTTP to the game server, whose host and port come from Store, and hands back bodies parsed
 * as JSON, with null or an empty array meaning failure. Every request is built by open and drained
 * by read; rawGet and rawPost record in the shared static fields online and lastError whether the
 * server answered. cachedGet saves successful GET bodies in Store and falls back to them only when
 * the server could not be reached. Friend actions, completions, likes and uploads that fail are
 * queued in Store. sync first pings, then flushes that queue, refreshes cached lists and finally
 * downloads levels and their songs.
 */
package com.syrevio.geodash;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** HTTP-клиент к серверу. */
public class Api {

    public static boolean online = false;   // последний запрос дошёл до сервера
    public static String lastError = "";

    /**
     * Three worker threads are shared by every async call; tasks beyond three wait in the pool's
     * queue until a thread frees up.
     */
    static final ExecutorService POOL = Executors.newFixedThreadPool(3);

    public static void async(Runnable r) { POOL.execute(r); }

    static String base() { return "http://" + Store.host() + ":" + Store.port(); }

    static HttpURLConnection open(String path, String method) throws Exception {
        // A path that starts with "http" is used as a full URL; anything else is appended to
        // base(), so "/api/ping" becomes the server root plus that path.
        String url = path.startsWith("http") ? path : base() + path;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(8000);
        c.setReadTimeout(20000);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("X-Client", "geodash-android/1.0");
        String tok = Store.token();
        // The Authorization header is sent only when a token is stored, so requests made while
        // logged out go without it.
        if (!tok.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + tok);
        return c;
    }

    static String read(HttpURLConnection c) throws Exception {
        // Codes of 400 and above are read from the error stream because getInputStream throws for
        // them; that stream can be null, in which case read returns null.
        InputStream in = (c.getResponseCode() >= 400) ? c.getErrorStream()
                : c.getInputStream();
        if (in == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** GET, возвращает тело или null при ошибке. */
    public static String rawGet(String path) {
        try {
            HttpURLConnection c = open(path, "GET");
            String body = read(c);
            // A 4xx reply still counts as online since the server answered; only 5xx or an
            // exception marks it offline. For example, a 404 leaves online true and returns null.
            online = c.getResponseCode() < 500;
            return c.getResponseCode() < 400 ? body : null;
        } catch (Exception e) {
            lastError = e.getMessage();
            online = false;
            return null;
        }
    }

    public static String rawPost(String path, String body) {
        try {
            HttpURLConnection c = open(path, "POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            String resp = read(c);
            // Unlike rawGet, any reply here, even a 5xx, sets online to true; only an exception
            // marks the server offline.
            online = true;
            return c.getResponseCode() < 400 ? resp : null;
        } catch (Exception e) {
            lastError = e.getMessage();
            online = false;
            return null;
        }
    }

    /** Успешный ответ кэшируем — так экраны открываются даже без сети. */
    public static String cachedGet(String path, String cacheKey) {
        String fresh = rawGet(path);
        if (fresh != null) { Store.putCache(cacheKey, fresh); return fresh; }
        // The cache is used only when the server was unreachable. A 404 leaves online true and
        // yields null, while a 503 or a connection error returns the last cached body for this
        // key.
        return online ? null : Store.getCache(cacheKey);
    }

    static String enc(String s) {
        // A null input is encoded as an empty string, and an encoding failure also yields "".
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    // --- API ---

    public static boolean ping() {
        online = rawGet("/api/ping") != null;
        return online;
    }

    public static JSONObject login(String name, String pass) {
        try {
            String r = rawPost("/api/login", new JSONObject()
                    .put("name", name).put("pass", pass).toString());
            return r == null ? null : new JSONObject(r);
        } catch (Exception e) { return null; }
    }

    public static JSONObject register(String name, String pass) {
        try {
            String r = rawPost("/api/register", new JSONObject()
                    .put("name", name).put("pass", pass).toString());
            return r == null ? null : new JSONObject(r);
        } catch (Exception e) { return null; }
    }

    public static JSONObject me() {
        String r = cachedGet("/api/me", "me");
        try { return r == null ? null : new JSONObject(r); } catch (Exception e) { return null; }
    }

    public static JSONArray levels(String query, String sort, int difficulty) {
        String path = "/api/levels?q=" + enc(query) + "&sort=" + enc(sort)
                + "&diff=" + difficulty;
        // The cache key uses the raw, unencoded values. Sort "top", difficulty -1 and an empty
        // query give the key "levels_top_-1_".
        String r = cachedGet(path, "levels_" + sort + "_" + difficulty + "_" + query);
        try { return r == null ? new JSONArray() : new JSONArray(r); }
        catch (Exception e) { return new JSONArray(); }
    }

    public static JSONObject level(int id) {
        String r = cachedGet("/api/levels/" + id, "level_" + id);
        try { return r == null ? null : new JSONObject(r); } catch (Exception e) { return null; }
    }

    public static JSONObject daily() { return obj(cachedGet("/api/daily", "daily")); }
    public static JSONObject weekly() { return obj(cachedGet("/api/weekly", "weekly")); }
    public static JSONArray offlinePacks() { return arr(cachedGet("/api/offline", "offlinepacks")); }
    public static JSONArray friends() { return arr(cachedGet("/api/friends", "friends")); }
    public static JSONArray friendRequests() { return arr(cachedGet("/api/friends/requests", "friendreq")); }
    public static JSONArray top() { return arr(cachedGet("/api/top", "top")); }

    public static boolean friendAction(String action, String name) {
        try {
            String body = new JSONObject().put("name", name).toString();
            String path = "/api/friends/" + action;
            String r = rawPost(path, body);
            if (r != null) return true;
            // A failed post is queued under the key action:name. The method still returns false,
            // so callers cannot tell a queued action from one that was lost.
            Store.enqueue(path, body, action + ":" + name);
            return false;
        } catch (Exception e) { return false; }
    }

    public static void complete(int levelId, double percent, int attempts, int gemsEarned) {
        try {
            String body = new JSONObject().put("percent", percent)
                    .put("attempts", attempts).put("coins", gemsEarned).toString();
            String path = "/api/levels/" + levelId + "/complete";
            String r = rawPost(path, body);
            // Failures are queued under "complete:<id>"; the gemsEarned value travels as the JSON
            // field "coins".
            if (r == null) Store.enqueue(path, body, "complete:" + levelId);
        } catch (Exception ignored) {}
    }

    // --- социальная часть ---

    public static JSONArray searchUsers(String query) {
        return arr(cachedGet("/api/users?q=" + enc(query), "usersearch_" + query));
    }

    public static JSONArray levelsOf(String author) {
        return arr(cachedGet("/api/levels?author=" + enc(author) + "&sort=recent",
                "levels_of_" + author));
    }

    /** Профиль игрока. */
    public static JSONObject user(String name) {
        return obj(cachedGet("/api/users/" + enc(name), "user_" + name));
    }

    public static void like(int levelId) {
        try {
            String body = new JSONObject().put("like", true).toString();
            String path = "/api/levels/" + levelId + "/like";
            String r = rawPost(path, body);
            if (r == null) Store.enqueue(path, body, "like:" + levelId);
        } catch (Exception ignored) {}
    }

    /** Отправка уровня на сервер; без сети запрос ставится в очередь. */
    public static int uploadLevel(Level src) {
        try {
            JSONObject body = new JSONObject();
            body.put("id", src.settings.serverId);
            body.put("password", src.settings.password);
            body.put("name", src.settings.name);
            body.put("desc", src.settings.desc);
            body.put("songId", src.settings.songId);
            body.put("songName", src.settings.songName);
            body.put("difficulty", src.settings.difficulty);
            body.put("length", src.rightEdge());
            body.put("localId", src.settings.localId);
            body.put("data", src.toJson());
            // On success the server's "id" field is returned, or 0 when it is missing. A failed
            // post is queued under "upload:<localId>" and returns 0, and any exception also gives
            // 0.
            String r = rawPost("/api/levels", body.toString());
            if (r == null) {
                Store.enqueue("/api/levels", body.toString(),
                        "upload:" + src.settings.localId);
                return 0;
            }
            return new JSONObject(r).optInt("id", 0);
        } catch (Exception e) { return 0; }
    }

    /** Каталоги картинок и музыки. */
    public static JSONArray images() {
        return arr(cachedGet("/api/images", "images"));
    }
    public static JSONArray songs() {
        return arr(cachedGet("/api/music", "songs"));
    }

    public static JSONArray comments(int levelId) {
        // Comments are never cached, so offline this always yields an empty array.
        return arr(rawGet("/api/levels/" + levelId + "/comments"));
    }

    public static boolean addComment(int levelId, String text) {
        try {
            String r = rawPost("/api/levels/" + levelId + "/comments",
                    new JSONObject().put("text", text).toString());
            return r != null;
        } catch (Exception e) { return false; }
    }

    // Онлайн-мультиплеер
    public static String mpJoin(int levelId, int maxPlayers) {
        try {
            JSONObject r = obj(rawPost("/api/mp/join",
                    new JSONObject().put("levelId", levelId)
                            .put("maxPlayers", maxPlayers).toString()));
            // A room name is returned only when the reply carries ok=true; otherwise the result is
            // null.
            return (r != null && r.optBoolean("ok")) ? r.optString("room") : null;
        } catch (Exception e) { return null; }
    }

    /** Шлёт своё положение, получает всех в комнате. */
    public static JSONObject mpState(String room, double x, double y, int mode,
                                     int dir, boolean mini, boolean dead,
                                     double percent, int color) {
        try {
            return obj(rawPost("/api/mp/state", new JSONObject()
                    .put("room", room).put("x", x).put("y", y).put("mode", mode)
                    .put("dir", dir).put("mini", mini).put("dead", dead)
                    .put("percent", percent).put("color", color).toString()));
        } catch (Exception e) { return null; }
    }

    public static void mpLeave(String room) {
        try { rawPost("/api/mp/leave", new JSONObject().put("room", room).toString()); }
        catch (Exception ignored) {}
    }

    /** Название и исполнитель трека. */
    public static String[] songInfo(int songId) {
        try {
            JSONObject o = obj(cachedGet("/api/music/" + songId, "song_" + songId));
            return o == null ? null
                    : new String[]{o.optString("name", ""), o.optString("artist", "")};
        } catch (Exception e) { return null; }
    }

    /**
     * Скачать mp3 трека: сначала с основного сервера, потом с сайта.
     * Ответы не больше 8 КБ не считаются файлом; не нашли ни там ни там — null.
     */
    public static byte[] downloadSong(int songId) {
        // The file counts as found only above 8192 bytes; anything smaller, or null, moves on to
        // the site copy.
        byte[] b = fetchBytes(base() + "/api/music/" + songId + "/file");
        if (b != null && b.length > 8 * 1024) return b;
        // Trailing slashes are stripped from the site value so that "/songs/<id>.mp3" joins it
        // with exactly one slash.
        b = fetchBytes(Store.site().replaceAll("/+$", "") + "/songs/" + songId + ".mp3");
        return (b != null && b.length > 8 * 1024) ? b : null;
    }

    /** Качает файл и идёт за редиректами (не больше 4). */
    public static byte[] fetchBytes(String url) { return fetchBytes(url, 0); }

    static byte[] fetchBytes(String url, int hops) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(60_000);
            int code = c.getResponseCode();
            // For a redirect, the Location header is resolved against the current URL so relative
            // targets work. Calls with hops 0 to 3 follow it, so at most four redirects are
            // followed and a fifth returns null.
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                return (loc == null || hops >= 4) ? null
                        : fetchBytes(new java.net.URL(new java.net.URL(url), loc).toString(), hops + 1);
            }
            // Error codes return null without touching online; online is set true only after a
            // body has been fully read.
            if (code >= 400) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[16 * 1024]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            online = true;
            return out.toByteArray();
        } catch (Exception e) {
            lastError = e.getMessage();
            return null;
        }
    }

    /**
     * Turns a null or unparseable body into null.
     */
    static JSONObject obj(String s) {
        try { return s == null ? null : new JSONObject(s); } catch (Exception e) { return null; }
    }
    /**
     * Turns a null or unparseable body into an empty array, so callers can loop over it without a
     * null check.
     */
    static JSONArray arr(String s) {
        try { return s == null ? new JSONArray() : new JSONArray(s); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Полная синхронизация: сперва досылаем всё, что копилось оффлайн,
     * потом тянем свежие данные. Оффлайн-паки скачиваем по-настоящему:
     * после этого они играбельны без сети.
     */
    public static void sync(Runnable onProgress) {
        // Nothing happens when the server does not answer. Flushing the queue before fetching lets
        // the refreshed data include actions that were made offline.
        if (!ping()) return;
        Store.flushQueue();
        // These results are discarded; the calls run only to refresh the cache for later offline
        // use.
        me();
        JSONObject daily = daily();
        JSONObject weekly = weekly();
        levels("", "recent", -1);
        levels("", "top", -1);
        top();
        friends();
        friendRequests();
        // 1) обязательные уровни: дейли и еженедельный
        downloadLevelOffline(daily);
        downloadLevelOffline(weekly);
        // 2) все оффлайн-паки с сервера
        JSONArray packs = offlinePacks();
        for (int i = 0; i < packs.length(); i++) {
            JSONObject o = packs.optJSONObject(i);
            if (o == null) continue;
            int pid = o.optInt("id");
            // A pack not yet saved is downloaded, which also fetches its song; a saved one only
            // has its song ensured. onProgress runs once for each entry that is a JSON object.
            if (!Store.isSaved(pid)) downloadLevel(pid);
            else Music.ensureSong(o.optInt("songId")); // для уже скачанных — музыки
            if (onProgress != null) onProgress.run();
        }
        // 3) музыка сохранённых уровней — чтобы при запуске ничего не качалось
        for (Level sl : Store.savedLevels()) Music.ensureSong(sl.settings.songId);
    }

    /** Достаёт уровень из обёртки вида {level:{...}} и сохраняет оффлайн. */
    static void downloadLevelOffline(JSONObject wrapper) {
        if (wrapper == null) return;
        JSONObject lv = wrapper.optJSONObject("level");
        if (lv != null) downloadLevel(lv.optInt("id"));
    }

    /** Скачать уровень оффлайн и сразу вернуть распарсенный. */
    public static Level downloadLevel(int levelId) {
        JSONObject j = level(levelId);
        // If the server copy cannot be fetched, the saved copy is returned when there is one,
        // otherwise null.
        if (j == null) return Store.isSaved(levelId) ? Store.loadSaved(levelId) : null;
        String data = j.optString("data", "");
        // Data shorter than 20 characters is treated as missing, with the same fallback.
        if (data.length() < 20) return Store.isSaved(levelId) ? Store.loadSaved(levelId) : null;
        // The raw data is saved before parsing, and serverId is overwritten with the requested id
        // whatever the data holds.
        Store.saveDownloaded(levelId, data);
        Level lvl = Level.parse(data);
        lvl.settings.serverId = levelId;
        if (lvl.settings.songId != 0) Music.ensureSong(lvl.settings.songId);
        return lvl;
    }
}
