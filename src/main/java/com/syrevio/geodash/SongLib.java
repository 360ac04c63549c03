/*
 * Keeps a JSON map from song id to name and artist in songs.json inside the songs directory, and
 * turns the audio files there into sorted Entry objects. scan() reads each file's base name.
 * "builtinN" files get id -N and take their titles from Soundtrack. Numeric names look up the
 * metadata that remember() wrote. Any other name is skipped.
 */
package com.syrevio.geodash;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public final class SongLib {
    private SongLib() {}

    static File metaFile() { return new File(Store.songs(), "songs.json"); }

    /**
     * A missing file or unparsable JSON gives an empty object, so callers never get null. In that
     * case remember() rewrites the file with only its new entry.
     */
    static JSONObject meta() {
        String raw = Store.readFile(metaFile());
        if (raw == null) return new JSONObject();
        try { return new JSONObject(raw); } catch (Exception e) { return new JSONObject(); }
    }

    public static void remember(int id, String name, String artist) {
        // Id 0 is never stored. Any exception while building or writing is swallowed, so the
        // caller gets no signal.
        if (id == 0) return;
        try {
            JSONObject all = meta();
            JSONObject one = new JSONObject();
            one.put("name", name == null ? "" : name);
            one.put("artist", artist == null ? "" : artist);
            // The key is the decimal id, the same string scan() gets from a file's base name.
            // Saving the same id again replaces the earlier entry.
            all.put(String.valueOf(id), one);
            Store.writeFile(metaFile(), all.toString());
        } catch (Exception ignored) {}
    }

    public static class Entry {
        public int id;
        public File file;
        public String name = "";
        public String artist = "";
        public long size;
        public boolean builtIn;

        public String sizeText() {
            // For example, 3,670,016 bytes shows as "3.5 МБ", while 1,500 bytes truncates to "1
            // КБ". String.format uses the default locale, so the decimal separator may be a comma.
            if (size >= 1024 * 1024) return String.format("%.1f МБ", size / 1024.0 / 1024.0);
            return String.format("%d КБ", size / 1024);
        }
    }

    public static List<Entry> scan() {
        ArrayList<Entry> list = new ArrayList<>();
        File dir = Store.songs();
        File[] files = dir.listFiles();
        if (files == null) return list;
        JSONObject all = meta();
        for (File f : files) {
            String n = f.getName().toLowerCase();
            if (!(n.endsWith(".mp3") || n.endsWith(".wav") || n.endsWith(".ogg"))) continue;
            // The extension check guarantees a dot, so "song.mp3" gives the base "song".
            String base = f.getName().substring(0, f.getName().lastIndexOf('.'));
            Entry e = new Entry();
            e.file = f;
            e.size = f.length();
            try {
                if (base.toLowerCase().startsWith("builtin")) {
                    // "builtin3.ogg" gives slot 3 and id -3. "builtin.ogg" fails to parse an empty
                    // string, so the catch below skips the file.
                    int slot = Integer.parseInt(base.substring("builtin".length()));
                    e.builtIn = true;
                    e.id = -slot;
                    Soundtrack.Track t = Soundtrack.get(e.id);
                    e.name = t != null ? t.name : ("Встроенный трек " + slot);
                    e.artist = t != null ? t.artist : "Example Studio";
                } else {
                    // A non-numeric base such as "song" throws here, and the file is left out of
                    // the list.
                    e.id = Integer.parseInt(base);
                    JSONObject one = all.optJSONObject(base);
                    // A missing or empty stored name falls back to "Трек #id".
                    e.name = one != null && !one.optString("name").isEmpty()
                            ? one.optString("name") : ("Трек #" + e.id);
                    e.artist = one != null ? one.optString("artist", "") : "";
                }
            } catch (Exception ex) { continue; }
            list.add(e);
        }
        // встроенные выше загруженных, внутри обоих — по номеру
        Collections.sort(list, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) {
                if (a.builtIn != b.builtIn) return a.builtIn ? -1 : 1;
                // Absolute values put built-in ids -1 and -3 in that order, and then downloaded
                // ids 5 and 12.
                return Integer.compare(Math.abs(a.id), Math.abs(b.id));
            }
        });
        return list;
    }
}
