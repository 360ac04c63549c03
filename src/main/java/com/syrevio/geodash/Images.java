/*
 * Loads level decoration bitmaps by numeric id, first from the in-memory CACHE, then from a file
 * in the images directory. If neither has it, it starts a background download and returns null. A
 * later get call then picks up the downloaded file. LOADING, locked on its own monitor, lets only
 * one download per id run at a time. The download tries the main API base first, then the site
 * address.
 */
package com.syrevio.geodash;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Кэш картинок оформления уровней в images/НОМЕР.png|jpg|gif. */
public final class Images {
    static final Map<Integer, Bitmap> CACHE = java.util.Collections.synchronizedMap(new HashMap<>());
    static final Set<Integer> LOADING = new HashSet<>();

    public static File dir() {
        File d = new File(Store.assets(), "images"); d.mkdirs(); return d;
    }
    public static File fileOf(int id) {
        for (String ext : new String[]{".png", ".jpg", ".gif"}) {
            File f = new File(dir(), id + ext); if (f.exists()) return f;
        }
        return new File(dir(), id + ".png");
    }
    /**
     * Files of 64 bytes or fewer count as missing, which matches the size check the download
     * applies before writing.
     */
    public static boolean isCached(int id) { File f = fileOf(id); return f.exists() && f.length() > 64; }

    /** битмап из памяти или с диска, иначе null, и фоном скачает с сервера (основной адрес, затем адрес сайта) */
    public static Bitmap get(int id) {
        if (id <= 0) return null;
        Bitmap b = CACHE.get(id);
        if (b != null) return b;
        if (isCached(id)) {
            try { b = BitmapFactory.decodeFile(fileOf(id).getAbsolutePath()); if (b != null) { CACHE.put(id, b); return b; } } catch (Exception ignored) {}
        }
        download(id); return null;
    }
    public static void download(int id) {
        // A failed add means a download for this id is already running, so the call returns at
        // once; the finally below clears the id so a failed download can be retried.
        synchronized (LOADING) { if (!LOADING.add(id)) return; }
        Api.async(() -> {
            try {
                byte[] d = Api.fetchBytes(Api.base() + "/api/images/" + id + "/file");
                if (d == null || d.length < 64) d = Api.fetchBytes(Store.site().replaceAll("/+$", "") + "/api/images/" + id + "/file");
                if (d == null || d.length <= 64) return;
                // Leading bytes FF D8 mark JPEG and "GI" marks GIF; anything else is saved as
                // .png.
                String ext = (d[0] == (byte)0xFF && d[1] == (byte)0xD8) ? ".jpg"
                           : (d[0] == 'G' && d[1] == 'I') ? ".gif" : ".png";
                Store.writeBytes(new File(dir(), id + ext), d);
                CACHE.remove(id);
            } catch (Exception ignored) { } finally { synchronized (LOADING) { LOADING.remove(id); } }
        });
    }
    private Images() {}
}
