/*
 * Keeps the game's on-device state: folders under app-specific external storage, account, server
 * and volume settings in SharedPreferences, per-level progress in one JSON file, a key-to-file
 * string cache and a queue of pending POST requests. Everything is static, so init must run before
 * any other call, because it sets ctx and prefs, which every path and preference getter reads, and
 * creates the folders. Level files are read as UTF-8 text and handed to Level.parse. recordRun
 * merges a run into progress.json and reports server levels through Api, while flushQueue replays
 * queued requests through Api.rawPost and keeps only the ones that failed.
 */
package com.syrevio.geodash;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local storage: assets folder (levels, saved, songs, …) in app-private
 * external storage, server configuration in SharedPreferences,
 * and per-level progress.
 */
public class Store {
    /**
     * Set once by init; every path method dereferences it, so calling them before init throws a
     * NullPointerException.
     */
    static Context ctx;
    public static SharedPreferences prefs;

    public static void init(Context c) {
        // Keeping the application context means this static field holds no Activity past that
        // Activity's lifetime.
        ctx = c.getApplicationContext();
        prefs = ctx.getSharedPreferences("geodash", Context.MODE_PRIVATE);
        // mkdirs also creates missing parents, so assets is created along with its subfolders;
        // existing folders are left as they are and the results are ignored.
        for (File f : new File[]{assets(), levels(), saved(), songs(), official(), cache()}) f.mkdirs();
    }

    // ---- paths ----
    public static File assets() { return new File(ctx.getExternalFilesDir(null), "assets"); }
    /**
     * Each getter builds a new File on every call, so nothing is cached and the paths always
     * follow the current external files directory.
     */
    public static File levels() { return new File(assets(), "levels"); }
    public static File saved() { return new File(assets(), "saved"); }
    public static File songs() { return new File(assets(), "songs"); }
    public static File official() { return new File(assets(), "official"); }
    public static File cache() { return new File(assets(), "cache"); }

    // ---- preferences ----
    public static String host() { return prefs.getString("host", "203.0.113.10"); }
    public static int port() { return prefs.getInt("port", 37534); }
    public static String site() { return prefs.getString("site", "https://geodash.example"); }

    /**
     * An empty token means logged out, and loggedIn tests exactly that.
     */
    public static String token() { return prefs.getString("token", ""); }
    public static String user() { return prefs.getString("user", ""); }
    /**
     * The admin flag the server gave at sign-in.
     */
    public static boolean admin() { return prefs.getBoolean("admin", false); }
    public static boolean loggedIn() { return !token().isEmpty(); }

    /**
     * apply commits in the background, but the new values are visible to the getters above at
     * once.
     */
    public static void setAccount(String token, String user, boolean admin) {
        prefs.edit().putString("token", token).putString("user", user).putBoolean("admin", admin).apply();
    }
    public static void setServer(String host, int port, String site) {
        prefs.edit().putString("host", host).putInt("port", port).putString("site", site).apply();
    }

    /**
     * Defaults of 0.8 and 0.6 apply until setVolumes runs; no range check is done here.
     */
    public static float musicVolume() { return prefs.getFloat("music", 0.8f); }
    public static float sfxVolume() { return prefs.getFloat("sfx", 0.6f); }
    public static void setVolumes(float music, float sfx) {
        prefs.edit().putFloat("music", music).putFloat("sfx", sfx).apply();
    }

    // ---- files ----
    public static String readFile(File f) {
        // Null is returned both for a missing file and for any read error, so callers cannot tell
        // the two apart.
        if (f == null || !f.exists()) return null;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            // Bytes are collected before decoding, so a multibyte UTF-8 character split across two
            // 8192-byte reads still decodes correctly.
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) { return null; }
    }

    /**
     * Replaces any existing content and reports an IOException as false rather than throwing.
     */
    public static boolean writeFile(File f, String data) {
        try {
            // Creates missing parent folders so writes into a not yet created subfolder succeed; a
            // failure here surfaces as an IOException from the stream.
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (IOException e) { return false; }
    }

    /**
     * Same as writeFile, but the bytes are written as given, with no text encoding.
     */
    public static boolean writeBytes(File f, byte[] data) {
        try {
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
            return true;
        } catch (IOException e) { return false; }
    }

    // ---- levels ----

    /** The .gdl file backing a downloaded server level. */
    public static File savedFile(int serverId) {
        // For example, serverId 42 maps to assets/saved/srv_42.gdl.
        return new File(saved(), "srv_" + serverId + ".gdl");
    }

    public static boolean isSaved(int serverId) { return savedFile(serverId).exists(); }

    /**
     * Returns null when the file is missing or unreadable; otherwise it returns whatever
     * Level.parse produces.
     */
    public static Level loadSaved(int serverId) {
        String txt = readFile(savedFile(serverId));
        return txt == null ? null : Level.parse(txt);
    }

    /**
     * The success flag from writeFile is dropped, so a failed save goes unnoticed.
     */
    public static void saveDownloaded(int serverId, String gdl) {
        writeFile(savedFile(serverId), gdl);
    }

    /**
     * listFiles gives null when the folder is missing or unreadable, which yields an empty list;
     * order follows listFiles and is not sorted. Files without the .gdl extension and files that
     * fail to read are skipped.
     */
    public static List<Level> savedLevels() {
        List<Level> out = new ArrayList<>();
        File[] files = saved().listFiles();
        if (files == null) return out;
        for (File f : files) {
            if (!f.getName().endsWith(".gdl")) continue;
            String txt = readFile(f);
            if (txt != null) out.add(Level.parse(txt));
        }
        return out;
    }

    /** All levels in the local levels folder. */
    public static List<Level> myLevels() {
        List<Level> out = new ArrayList<>();
        File[] files = levels().listFiles();
        if (files == null) return out;
        for (File f : files) {
            if (!f.getName().endsWith(".gdl")) continue;
            String txt = readFile(f);
            if (txt != null) out.add(Level.parse(txt));
        }
        return out;
    }

    /**
     * Keeps levels whose isCopy equals the flag, so false returns only originals, not every level.
     */
    public static List<Level> myLevels(boolean onlyCopies) {
        List<Level> out = new ArrayList<>();
        for (Level l : myLevels()) {
            if (l.settings.isCopy == onlyCopies) out.add(l);
        }
        return out;
    }

    // ---- progress & completion ----
    static JSONObject progressJson() {
        // Progress for every level lives in one object keyed by progressKey; a missing or
        // malformed file yields an empty object, so the next save overwrites the bad file.
        String txt = readFile(new File(assets(), "progress.json"));
        try {
            return txt == null ? new JSONObject() : new JSONObject(txt);
        } catch (Exception e) { return new JSONObject(); }
    }

    static void saveProgressJson(JSONObject j) {
        writeFile(new File(assets(), "progress.json"), j.toString());
    }

    public static String progressKey(Level l) {
        // Server levels (serverId > 0) use "srv:" plus the id, for example "srv:7"; a serverId of
        // 0 or below falls back to "local:" plus localId.
        return l.settings.serverId > 0 ? "srv:" + l.settings.serverId : "local:" + l.settings.localId;
    }

    /** @return {best, attempts, coins, completed?1:0} */
    public static double[] progress(Level l) {
        // The file is re-read and parsed on every call, and demonsBeaten calls this once per
        // level.
        JSONObject j = progressJson();
        JSONObject e = j.optJSONObject(progressKey(l));
        // A level with no entry reports all zeros; the int fields are widened into the double
        // array and index 3 holds 1 or 0.
        if (e == null) return new double[]{0, 0, 0, 0};
        return new double[]{
            e.optDouble("best", 0), e.optInt("attempts", 0), e.optInt("coins", 0),
            e.optBoolean("completed") ? 1 : 0
        };
    }

    /** Record a finished attempt locally and (best-effort) report to the server. */
    public static void recordRun(Level l, double percent, int attempts, int coins, boolean completed) {
        JSONObject j = progressJson();
        try {
            String key = progressKey(l);
            JSONObject e = j.optJSONObject(key);
            if (e == null) e = new JSONObject();
            // Best and coins keep the maximum, attempts accumulate, and completed is only ever
            // set, never cleared. For example, stored best 40, attempts 3 and coins 1, merged with
            // a run of 25, 2 and 2, gives best 40, attempts 5 and coins 2.
            e.put("best", Math.max(e.optDouble("best", 0), percent));
            e.put("attempts", e.optInt("attempts", 0) + attempts);
            e.put("coins", Math.max(e.optInt("coins", 0), coins));
            if (completed) e.put("completed", true);
            j.put(key, e);
            saveProgressJson(j);
        } catch (Exception ignored) { }

        // Only server levels are reported, and they are sent through Api.async. The report carries
        // this run's values, not the merged totals.
        if (l.settings.serverId > 0) {
            final int sid = l.settings.serverId;
            Api.async(() -> Api.complete(sid, percent, attempts, coins));
        }
    }

    /** Completed demon levels among saved and official levels. */
    public static int demonsBeaten() {
        int n = 0;
        List<Level> all = new ArrayList<>(savedLevels());
        all.addAll(Official.all());
        for (Level l : all) {
            // A completion flag above 0.5 means a stored 1; the demon check uses the level's
            // difficulty through Gd.isDemon.
            if (progress(l)[3] > 0.5 && Gd.isDemon(l.settings.difficulty)) n++;
        }
        return n;
    }

    /**
     * Sums coins across every progress entry, including local levels and entries whose level files
     * no longer exist.
     */
    public static int coinsTotal() {
        int n = 0;
        JSONObject j = progressJson();
        Iterator<String> it = j.keys();
        while (it.hasNext()) {
            JSONObject e = j.optJSONObject(it.next());
            if (e != null) n += e.optInt("coins", 0);
        }
        return n;
    }

    // ---- simple keyed string cache ----
    public static void putCache(String key, String data) {
        // Keys pass through safe first, so distinct keys can share a file; for example, "a/b" and
        // "a.b" both become "a_b".
        writeFile(new File(cache(), safe(key) + ".json"), data);
    }

    public static String getCache(String key) {
        return readFile(new File(cache(), safe(key) + ".json"));
    }

    /**
     * Letters, digits, '-' and '_' are kept and every other character becomes '_', one for one, so
     * length is unchanged. isLetterOrDigit also accepts non-ASCII letters.
     */
    public static String safe(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' ? c : '_');
        return sb.toString();
    }

    // ---- pending upload queue ----
    public static void enqueue(String endpoint, String json, String tag) {
        // The queue is a JSON array of {path, body, tag} objects in assets/queue.json; a file that
        // cannot be parsed counts as an empty queue, so the new entry is still stored.
        try {
            File f = new File(assets(), "queue.json");
            JSONArray q = Api.arr(readFile(f));
            // De-duplicate by tag so only the latest entry per tag is kept.
            JSONArray niue = new JSONArray();
            for (int i = 0; i < q.length(); i++) {
                JSONObject it = q.optJSONObject(i);
                if (it == null) continue;
                // Earlier entries with the same tag are dropped and the new one goes last, so
                // re-enqueuing a tag moves it to the back.
                if (!tag.equals(it.optString("tag"))) niue.put(it);
            }
            JSONObject it = new JSONObject();
            it.put("path", endpoint); it.put("body", json); it.put("tag", tag);
            niue.put(it);
            writeFile(f, niue.toString());
        } catch (Exception ignored) { }
    }

    /**
     * Each entry is posted in order by calling Api.rawPost directly, and a non-null response
     * counts as sent. Unsent entries are written back in their original order, and the return
     * value is the number sent.
     */
    public static int flushQueue() {
        File f = new File(assets(), "queue.json");
        String txt = readFile(f);
        if (txt == null) return 0;
        int ok = 0;
        try {
            JSONArray q = new JSONArray(txt);
            JSONArray niue = new JSONArray();
            for (int i = 0; i < q.length(); i++) {
                JSONObject it = q.optJSONObject(i);
                if (it == null) continue;
                String r = Api.rawPost(it.optString("path"), it.optString("body"));
                if (r != null) ok++; else niue.put(it);
            }
            writeFile(f, niue.toString());
        } catch (Exception ignored) { }
        return ok;
    }
}
