/*
 * Plays background music through one shared MediaPlayer and synthesizes short sound effects as
 * 16-bit mono PCM played through AudioTrack. play resolves the song on a background task: built-in
 * tracks come from Soundtrack, others are downloaded once into Store.songs(). It then calls
 * playFile, which stops and releases the previous player before preparing a new one. stop, pause,
 * resume and seek act on that same player under the class lock, and both play and stop advance the
 * requests counter so that a slow download cannot replace newer playback. Sound effects are built
 * on first use by bank and cached by name in SFX.
 */
package com.syrevio.geodash;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** Музыка (MediaPlayer с перемоткой) и синтез SFX. */
public class Music {
    static MediaPlayer player;
    /** Counts play() and stop() calls, so only the newest one takes effect. */
    static final java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();
    public static int currentId; // какой id сейчас в плеере

    public static java.io.File fileOf(int id) {
        return Soundtrack.isBuiltIn(id) ? Soundtrack.path(id)
                : new java.io.File(Store.songs(), id + ".mp3");
    }

    /**
     * Files of 8192 bytes or less count as not cached, the same threshold ensureSong uses to
     * decide whether to download again.
     */
    public static boolean isCached(int id) {
        java.io.File f = fileOf(id);
        return f.exists() && f.length() > 8192;
    }

    public static File ensureSong(int id) {
        // Song id 0 means no music and yields null without touching the disk or network.
        if (id == 0) return null;
        if (Soundtrack.isBuiltIn(id)) return Soundtrack.ensure(id);
        File f = fileOf(id);
        if (f.exists() && f.length() > 8192) return f;
        byte[] b = Api.downloadSong(id);
        // On a failed download lastError is set and null is returned, so play silently does
        // nothing.
        if (b != null) Store.writeBytes(f, b);
        else lastError = "не скачалось";
        return b != null ? f : null;
    }

    public static String lastError = "";

    /** Начать проигрывание с позиции sec. volume — множитель 0..1 поверх громкости музыки из настроек. */
    public static void play(final int id, final double sec, final float volume, final boolean loop) {
        // Runs through Api.async because ensureSong may block on a download. A play or stop()
        // that comes while it waits cancels this play.
        final int mine = requests.incrementAndGet();
        Api.async(() -> {
            File f = ensureSong(id);
            if (f == null) return;
            // The check and playFile run under the same class lock that stop holds, so no stop can
            // slip in between them; playFile's own stop also advances the counter, which voids any
            // older request still waiting.
            synchronized (Music.class) { if (requests.get() == mine) playFile(f, sec, volume, loop, id); }
        });
    }

    /** Проиграть файл в цикле с начала. */
    public static void playFileAsync(final File f, final int id) {
        Api.async(() -> playFile(f, 0, 1f, true, id));
    }

    public static synchronized void playFile(File f, double sec, float volume, boolean loop, int id) {
        stop();
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setDataSource(f.getAbsolutePath());
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setLooping(loop);
            mp.prepare();
            // The per-call factor is multiplied by the settings volume and clamped to 0..1, e.g.
            // 0.5 × 0.6 gives 0.3 on both channels.
            float vol = Math.max(0f, Math.min(1f, volume * Store.musicVolume()));
            mp.setVolume(vol, vol);
            // Seconds become milliseconds, e.g. 12.5 s seeks to 12500 ms; 0 or negative starts
            // from the beginning.
            if (sec > 0) mp.seekTo((int) (sec * 1000));
            mp.start();
            player = mp;
            currentId = id;
        } catch (Exception e) {
            // stop has already run, so after a failure player stays null and currentId stays 0.
            lastError = String.valueOf(e.getMessage());
            if (mp != null) mp.release();
        }
    }

    public static synchronized void stop() {
        // Advancing the counter invalidates any play still waiting on its download.
        requests.incrementAndGet();
        try {
            if (player != null) { player.stop(); player.release(); }
        } catch (Exception ignored) {}
        player = null;
        currentId = 0;
    }

    public static synchronized void pause() {
        try { if (player != null) player.pause(); } catch (Exception ignored) {}
    }

    public static synchronized void resume() {
        try { if (player != null) player.start(); } catch (Exception ignored) {}
    }

    public static synchronized void seek(double sec) {
        try { if (player != null) player.seekTo((int) (sec * 1000)); } catch (Exception ignored) {}
    }

    // ---- SFX (короткие синтезированные звуки) ----

    static final int SR = 22050;
    static final Map<String, short[]> SFX = java.util.Collections.synchronizedMap(new HashMap<>());

    static short[] bank(String name) {
        short[] b = SFX.get(name);
        if (b != null) return b;
        // Each case picks note frequencies, per-note durations in seconds, amplitude and wave
        // shape for tone; any unknown name gets a short 900 Hz square click cached under that
        // name.
        switch (name) {
            case "jump":   b = tone(new double[]{520, 720}, new double[]{0.05, 0.05}, 0.25, 1); break;
            case "orb":    b = tone(new double[]{660, 990, 1320}, new double[]{0.04, 0.06, 0.05}, 0.22, 0); break;
            case "portal": b = tone(new double[]{300, 600, 900}, new double[]{0.06, 0.06, 0.08}, 0.2, 2); break;
            case "coin":   b = tone(new double[]{1046, 1318, 1568}, new double[]{0.05, 0.05, 0.1}, 0.2, 0); break;
            case "win":    b = tone(new double[]{523, 659, 784, 1046}, new double[]{0.12, 0.12, 0.12, 0.26}, 0.22, 0); break;
            case "death":  b = noiseBurst(0.3, 0.32); break;
            default:       b = tone(new double[]{900}, new double[]{0.02}, 0.12, 1);
        }
        SFX.put(name, b);
        return b;
    }

    public static void sfx(final String name) {
        // Near-zero effect volume skips the whole background task, including synthesis.
        if (Store.sfxVolume() <= 0.01f) return;
        Api.async(() -> {
            try {
                short[] b = bank(name);
                AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, SR,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(b.length * 2, 2048), AudioTrack.MODE_STATIC);
                t.write(b, 0, b.length);
                float vol = Store.sfxVolume();
                t.setStereoVolume(vol, vol);
                t.play();
                // The track is released only after the sound should have finished plus 120 ms,
                // e.g. "jump" has 2204 samples, giving 99 + 120 = 219 ms.
                Thread.sleep(b.length * 1000L / SR + 120);
                t.release();
            } catch (Exception ignored) {}
        });
    }

    // 0 синус, 1 квадрат (8-бит), 2 пила
    static short[] tone(double[] freqs, double[] durs, double amp, int wave) {
        int total = 0;
        for (double d : durs) total += (int) (d * SR);
        short[] out = new short[total];
        int idx = 0;
        for (int f = 0; f < freqs.length; f++) {
            int n = (int) (durs[f] * SR);
            for (int i = 0; i < n; i++) {
                // Time restarts at zero for each note, so every note begins at phase zero.
                double t = i / (double) SR;
                double ph = 2 * Math.PI * freqs[f] * t;
                double s;
                if (wave == 0) s = Math.sin(ph);
                else if (wave == 1) s = Math.signum(Math.sin(ph));
                else s = 2 * ((freqs[f] * t) % 1) - 1;
                // Linear fade-in over the first 60 samples (about 2.7 ms) times a linear fade to
                // zero at the note's end, which avoids clicks between notes.
                double env = Math.min(1, i / 60.0) * (1 - i / (double) n);
                if (idx + i < total) out[idx + i] = (short) (s * amp * env * 26000);
            }
            idx += n;
        }
        return out;
    }

    static short[] noiseBurst(double dur, double amp) {
        int n = (int) (dur * SR);
        short[] out = new short[n];
        // A fixed seed makes the death burst identical every time it is built.
        Random r = new Random(7);
        double low = 0;
        for (int i = 0; i < n; i++) {
            // One-pole low-pass: each sample keeps 86% of the previous value and adds 14% of new
            // white noise, giving a duller rumble.
            low = low * 0.86 + (r.nextDouble() * 2 - 1) * 0.14;
            double env = 1 - i / (double) n;
            // The squared envelope falls off faster than linear, e.g. halfway through it is 0.25.
            out[i] = (short) (low * amp * env * env * 26000);
        }
        return out;
    }
}
