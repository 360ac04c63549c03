/*
 * Builds each built-in song from the numbers in its Track into a mono float buffer and caches it
 * as a 16-bit WAV file. ensure looks a track up by id, reuses a cached file larger than 200000
 * bytes, and otherwise calls render and then writeWav. render walks a sixteenth-note grid bar by
 * bar, picks an arrangement section per bar, and has the voice, addKick, addClap and addNoise
 * helpers add samples into separate drum, pad and lead buffers while duck lowers a shared
 * sidechain gain buffer. It then adds echo, mixes, normalises, compresses, saturates and fades the
 * result.
 */
package com.syrevio.geodash;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Procedural synthwave soundtrack engine.
 *
 * Every built-in track is synthesised from scratch — kick/hat/clap drums,
 * saw bass, filtered arpeggiator lead and chord pads — all guided by a small
 * data-driven composition model (BPM, scale, chord progression, motif,
 * bar count, arrangement sections).
 */
public class Soundtrack
{
    /**
     * Sample rate in Hz, used for every seconds-to-sample conversion and written into the WAV
     * header.
     */
    public static final int RATE = 44100;

    /** Data-driven song description. Add new genre flavours by tweaking fields. */
    public static class Track
    {
        public int id;
        public String name;
        public String artist = "Nightdrive Audio";
        public double bpm;
        public int bars;          // total bars of 16 sixteenth-notes each
        public int root;          // root midi note
        public int[] scale;       // intervals from root (0..11)
        public int[] progression; // chord degrees, one bar each, cycled
        public int[] motif;       // scale-degree offsets for the lead
        public double density;    // 0..1 rhythmic busyness
        public boolean doubleTime;// double-time feel (more 16ths)
        public double drive;      // 0..1 distortion amount
        public double bright;     // 0.5..1.5 filter tilt

        /**
         * The arrays are stored by reference, so changing one after construction changes the
         * track.
         */
        Track(int id, String name, double bpm, int bars, int root, int[] scale, int[] prog, int[] motif, double density, boolean doubleTime, double drive, double bright)
        {
            this.id = id; this.name = name; this.bpm = bpm; this.bars = bars; this.root = root;
            this.scale = scale; this.progression = prog; this.motif = motif; this.density = density;
            this.doubleTime = doubleTime; this.drive = drive; this.bright = bright;
        }
    }

    /** Pool of built-in tracks, addressed by negative IDs */
    public static final Track[] TRACKS =
    {
        // Track A (ID -1)
        new Track(-1, "Neon Start", 128, 64, 45,
            new int[]{0,2,4,5,7,9,11},
            new int[]{0,5,3,4}, new int[]{0,2,4,2,5,4,2,1}, 0.55, false, 0.22, 0.95),
        // Track B (ID -2)
        new Track(-2, "Static Rush", 150, 72, 43,
            new int[]{0,2,3,5,7,8,10},
            new int[]{0,3,5,4}, new int[]{0,4,3,4,6,4,3,2}, 0.75, true, 0.4, 1.1),
        // Track C (ID -3)
        new Track(-3, "Hyperdrive", 174, 80, 41,
            new int[]{0,1,3,5,7,8,10},
            new int[]{0,6,3,5}, new int[]{0,3,5,3,7,5,3,2}, 0.92, true, 0.55, 1.2),
        // Track D — slow and melodic (ID -4)
        new Track(-4, "Violet Sky", 118, 56, 47,
            new int[]{0,2,3,5,7,8,10},
            new int[]{0,5,2,4}, new int[]{4,2,0,2,4,5,4,2}, 0.45, false, 0.15, 0.8),
        // Track E (ID -5)
        new Track(-5, "Afterburner", 162, 76, 40,
            new int[]{0,2,3,5,7,9,10},
            new int[]{0,4,6,5}, new int[]{0,2,5,4,2,0,4,2}, 0.85, true, 0.5, 1.05)
    };

    /* ---------------- registry / API ---------------- */

    /** Look up track by negative ID, null if not found */
    public static Track get(int id)
    {
        // Linear scan; the first track with a matching id wins, and null comes back when none
        // matches.
        for (Track t : TRACKS) if (t.id == id) return t;
        return null;
    }

    /** Return true if this songId is a built-in track (negative ID) */
    public static boolean isBuiltIn(int id) { return id < 0 && get(id) != null; }

    /** Cached wav file for a built-in track ID */
    public static File path(int uniformTrackId) { return new File(Store.songs(), "builtin" + Math.abs(uniformTrackId) + ".wav"); }

    /** Render-if-needed and return the playable file (null if not built-in) */
    public static File ensure(int uniformTrackId)
    {
        Track t = get(uniformTrackId);
        if (t == null) return null;
        File f = path(uniformTrackId);
        // A file at or below the size threshold is taken as incomplete and is rendered again.
        if (f.exists() && f.length() > 200000) return f;
        writeWav(f, render(t));
        // writeWav deletes the file when writing fails, so a failed write returns null here.
        return f.exists() ? f : null;
    }

    /** Pre-render all built-in tracks */
    public static void ensureAll()
    {
        // Renders run one after another on the calling thread, and each can take a while.
        for (Track t : TRACKS) ensure(t.id);
    }

    /* ---------------- composition renderer ---------------- */

    /** Arrangement section (0..5) of a bar */
    static int sectionOf(int bar, int totalBars)
    {
        // Position through the song as a fraction, guarded against zero bars; with 64 bars, bar 7
        // gives 0.109 (section 0), bar 8 gives 0.125 (section 1) and bar 16 gives 0.25 (section
        // 2).
        double f = (double) bar / Math.max(1, totalBars);
        if (f < 0.12) return 0;
        if (f < 0.25) return 1;
        if (f < 0.50) return 2;
        if (f < 0.62) return 3;
        if (f < 0.88) return 4;
        return 5;
    }

    /** Equal-tempered MIDI to frequency */
    static double freq(int midi) { return 440.0 * Math.pow(2.0, (midi - 69) / 12.0); }

    /** Compose and render a full track to a mono float buffer (16ths grid). */
    public static float[] render(Track t)
    {
        // At 128 bpm a beat is 0.46875 s and a sixteenth 0.1171875 s, so 64 bars give 1024 steps,
        // 120 s plus the tail, and 5,380,200 samples.
        double spb = 60.0 / t.bpm;
        double step = spb / 4.0;
        int steps = t.bars * 16;
        int dur = (int) (steps * step * RATE) + 2 * RATE; // two seconds of tail

        float[] drums = new float[dur];
        float[] pad = new float[dur];
        float[] lead = new float[dur];
        float[] sc = new float[dur]; // sidechain
        // The sidechain gain starts at 1 (no ducking); duck only ever lowers it.
        for (int i = 0; i < dur; i++) sc[i] = 1f;

        int[] padShape = {0, 2, 4, 6};

        for (int s = 0; s < steps; s++)
        {
            int bar = s / 16;
            int row = s % 16;
            int sec = sectionOf(bar, t.bars);
            boolean chorus = sec == 2 || sec == 4;
            boolean halfTime = sec == 0 || sec == 3 || sec == 5;
            boolean breakdown = sec == 1;
            double t0 = s * step;
            // The progression supplies one scale degree per bar and wraps, so a four-chord
            // progression repeats every four bars.
            int deg = t.progression[bar % t.progression.length];
            int chordRoot = t.root + t.scale[deg % t.scale.length];
            // Energy scales the bass level: 1.0 in choruses, 0.75 in the breakdown and 0.5
            // otherwise.
            double energy = chorus ? 1.0 : (breakdown ? 0.75 : 0.5);

            // ---- DRUMS ----
            boolean kickHit = halfTime && sec != 3 ? (row % 8 == 0) : (row % 4 == 0);
            // In half-time sections 0 and 5 the kick lands on rows 0 and 8; section 3 thins this
            // to row 0 only.
            if (sec == 3) { kickHit = row == 0; } // section 3: single kick per bar
            // In every fourth breakdown bar the second half switches to a kick on every even row
            // as a build.
            if (breakdown && bar % 4 == 3 && row >= 8) kickHit = row % 2 == 0; // tension
            // Every kick also dips the sidechain for 0.55 of a beat, pumping the pad, bass and
            // echo.
            if (kickHit) { addKick(drums, t0, chorus ? 0.95 : 0.70); duck(sc, t0, chorus ? 0.72 : 0.5, spb*0.55); }
            // Claps fall on rows 4 and 12, the backbeat, only outside half-time sections.
            if (!halfTime && row % 8 == 4) addClap(drums, t0, chorus ? 0.55 : 0.4);
            if (!halfTime || sec == 5)
            {
                if (row % 2 == 1) addNoise(drums, t0, 0.035, chorus ? 0.17 : 0.11, 0.92); // hats
                if (chorus && row % 4 == 2) addNoise(drums, t0, 0.09, 0.10, 0.85);         // open hat
            }
            // section fill / crash
            if (row == 0 && bar > 0 && sectionOf(bar-1,t.bars) != sec) addNoise(drums, t0, 1.1, 0.33, 0.6);

            // ---- BASS ----
            if (halfTime && sec != 5)
            {
                // In sections 0 and 3 the bass is one soft sine note per bar, two octaves below
                // the chord root and two beats long.
                if (row == 0)
                    voice(pad, t0, spb*2.0, freq(chordRoot-24), 0.22, 0, 0.02, 0.5, 300, 160, 0.0);
            }
            else if ((t.doubleTime ? row % 2 == 0 : (row % 2 == 0 && row % 8 != 6)))
            {
                // Rows 4 and 12 jump the bass up an octave; in normal time rows 6 and 14 are
                // skipped.
                int off = (row % 8 == 4) ? 12 : 0;
                // Shape 1 is not a named case in voice, so it plays the sawtooth.
                voice(pad, t0, step * (t.doubleTime ? 1.05 : 1.5), freq(chordRoot - 24 + off), 0.4 * energy, 1, 0.003, 0.07, 420 * t.bright, 160 * t.bright, t.drive);
            }

            // ---- CHORDS / PAD ----
            if (row % 8 == 0)
            {
                // Choruses get louder, shorter pad chords with four voices; other sections hold
                // three voices for 3.6 beats.
                double amp = chorus ? 0.115 : (halfTime ? 0.085 : 0.10);
                double hold = spb * (chorus ? 1.9 : 3.6);
                int voices = chorus ? 4 : 3;
                for (int v = 0; v < voices; v++)
                {
                    int off = padShape[v % 4];
                    // Pad offsets 0, 2, 4 and 6 stack thirds on the chord's degree; a degree past the
                    // scale end adds an octave, as in the lead. Offsets 4 and above are raised an
                    // octave so the chord stays open.
                    voice(pad, t0, hold, freq(t.root + t.scale[(deg + off) % t.scale.length] + ((deg + off) / t.scale.length) * 12 + (off >= 4 ? 12 : 0)),
                          amp, chorus ? 3 : 0, chorus ? 0.01 : 0.12, 0.55, 2400*t.bright, 900*t.bright, 0.0);
                }
            }

            // ---- LEAD ARP ----
            boolean leadEveryStep = sec == 0 ? (row % 8 == 0) :
                                    sec == 1 ? (row % 4 == 0) :
                                    sec == 3 ? (row % 8 == 0) :
                                    sec == 5 ? (row % 4 == 0) :
                                    (row % 2 == 0 || (row % 4 == 1 && t.density > 0.8));
            // Despite the name, the lead plays on every eighth or quarter note in sections 0, 1, 3
            // and 5, and on even rows (plus rows 1, 5, 9, 13 when density exceeds 0.8) elsewhere.
            if (leadEveryStep)
            {
                // The motif advances every step in double time and every other step otherwise;
                // step 10 without double time reads motif index 5.
                int mi = (s / (t.doubleTime ? 1 : 2)) % t.motif.length;
                int deg2 = deg + t.motif[mi];
                // For Neon Start on degree 0 with motif offset 5, deg2 is 5, scale[5] is 9 and the
                // note is 45+12+9 = 66, or 78 in a chorus.
                int lnote = t.root + 12 + t.scale[deg2 % t.scale.length] + (deg2 / t.scale.length) * 12 + (chorus ? 12 : 0);
                double amp = chorus ? 0.21 : (halfTime ? 0.12 : 0.16);
                voice(lead, t0, step * (t.doubleTime ? 1.1 : 1.8), freq(lnote), amp,
                      chorus ? 3 : 2, 0.004, 0.09, 3200 * t.bright, 1400 * t.bright, t.drive * 0.7);
            }
            // rising noise sweep in the last bar of every 8
            if (breakdown && bar % 8 == 7)
            {
                // Rise climbs from 0 to 0.9375 across the bar, raising both level and colour of
                // the noise.
                double rise = row / 16.0;
                addNoise(drums, t0, step * 1.2, 0.05 + rise * 0.18, 0.5 + rise * 0.45);
            }
        }

        // ---- FX: feedback echo on the lead ----
        int dl = (int) (step * 3.0 * RATE);
        float[] delay = new float[dur];
        for (int i = 0; i < dur; i++)
        {
            float in = lead[i];
            // Feedback of 0.42 makes each repeat weaker; the buffer also holds the dry lead, so
            // the mix below adds some extra dry signal.
            if (i >= dl) in += delay[i - dl] * 0.42f;
            delay[i] = in;
        }

        float[] mix = new float[dur];
        // Drums and the dry lead are not ducked; pad, bass (which shares the pad buffer) and echo
        // are.
        for (int i = 0; i < dur; i++) mix[i] = drums[i] + pad[i] * sc[i] + lead[i] + delay[i] * 0.30f * sc[i];

        // The small floor keeps the gain finite if the mix is silent.
        float peak = 0.0001f;
        for (int i = 0; i < dur; i++) peak = Math.max(peak, Math.abs(mix[i]));
        // Scales the loudest sample to 0.82 before compression.
        float g = 0.82f / peak;
        float env = 0f;
        for (int i = 0; i < dur; i++)
        {
            float x = mix[i] * g;
            float a = Math.abs(x);
            // Envelope follower with fast attack (0.02) and slow release (0.0012 per sample).
            env += (a - env) * (a > env ? 0.02f : 0.0012f);
            float comp = env > 0.55f ? 0.55f / env : 1f;
            // Only 40% of the gain reduction is applied; at env 1.1, comp is 0.5 and the gain 0.8.
            x *= (0.6f + 0.4f * comp);
            // tanh soft-clips, so output stays within ±0.95.
            mix[i] = (float) Math.tanh(x * 1.35) * 0.95f;
        }

        // Half-second linear fade-in and fade-out; dur is always at least two seconds, so the
        // ramps never overlap.
        int fade = 22050;
        for (int i = 0; i < fade && i < dur; i++)
        {
            float f = (float) i / fade;
            mix[i] *= f;
            mix[dur - 1 - i] *= f;
        }
        return mix;
    }

    /* ---------------- voices ---------------- */

    static void duck(float[] sc, double t0, double amt, double relax)
    {
        // Converts onset and recovery time to sample counts; samples past the buffer end are
        // skipped.
        int start = (int) (t0 * RATE), n = (int) (relax * RATE);
        for (int i = 0; i < n; i++)
        {
            int idx = start + i;
            if (idx < 0 || idx >= sc.length) break;
            double l = 1.0 - (double) i / n;
            // The dip starts at full depth and recovers quadratically; with amt 0.72 the gain is
            // 0.28 at onset and 0.82 halfway.
            float v = (float) (1.0 - amt * l * l);
            // Keeping the minimum lets overlapping ducks deepen but never undo each other.
            if (v < sc[idx]) sc[idx] = v;
        }
    }

    /**
     * Adds one filtered note: shape 0 is a sine, 2 a square at 0.62, 3 five slightly detuned saws
     * averaged, and any other value one saw.
     */
    static void voice(float[] b, double t0, double dur, double f, double a,
                      int shape, double atk, double rel, double cutS, double cutE, double drive)
    {
        int start = (int) (t0 * RATE);
        int n = (int) (dur * RATE);
        // Notes before the buffer, with no length, or at 1 Hz or below are skipped.
        if (start < 0 || n <= 0 || f <= 1) return;
        int nh = shape == 3 ? 5 : 1;
        double[] w = new double[nh], inc = new double[nh];
        for (int h = 0; h < nh; h++)
        {
            // Detune runs from -0.7% to +0.7% across the five saws, and each starts at a different
            // phase.
            double d = shape == 3 ? 1.0 + (h - 2) * 0.0035 : 1.0;
            inc[h] = 2.0 * Math.PI * f * d / RATE;
            w[h] = h * 0.37;
        }
        double y1 = 0.0, y2 = 0.0;
        for (int i = 0; i < n; i++)
        {
            int idx = start + i;
            if (idx >= b.length) break;
            double local = (double) i / RATE;
            // Linear attack, then a linear fall reaching zero at the note end, multiplied by an
            // exponential decay with time constant 3×rel.
            double env = local < atk ? local / Math.max(1e-5, atk) :
                         Math.max(0, 1.0 - (local - atk) / Math.max(1e-5, dur - atk)) * Math.exp(-(local - atk) / Math.max(1e-4, 3.0 * rel));
            // Near-silent samples add nothing and are skipped.
            if (env <= 1e-4) continue;
            double sample = 0.0;
            for (int h = 0; h < nh; h++)
            {
                double ph = w[h];
                switch (shape)
                {
                    case 0: sample += Math.sin(ph); break;
                    case 2: sample += (ph / (Math.PI * 2) % 1 < 0.5 ? 1 : -1) * 0.62; break;
                    default: sample += 2.0 * ((ph / (Math.PI * 2)) % 1) - 1.0; break; // saw
                }
                w[h] += inc[h];
            }
            sample /= nh;
            if (drive > 0) sample = Math.tanh(sample * (1 + drive * 5)) * 0.82;
            // Cutoff glides from cutS to cutE over the note length.
            double c = cutS + (cutE - cutS) * Math.min(1.0, local / Math.max(0.02, dur));
            // One-pole coefficient from the cutoff clamped to 60–16000 Hz; two such poles in
            // series below give a steeper low-pass.
            double co = 1.0 - Math.exp(-2.0 * Math.PI * Math.max(60, Math.min(16000, c)) / RATE);
            y1 += (sample - y1) * co;
            y2 += (y1 - y2) * co;
            b[idx] += (float) (y2 * a * env);
        }
    }

    static void addKick(float[] c, double t0, double amp)
    {
        int start = (int) (t0 * RATE);
        double last = 0.0;
        // Seeding with the start sample makes every render of a track produce the same noise.
        Random r = new Random(start);
        for (int i = 0; i < (int) (0.3 * RATE); i++)
        {
            int idx = start + i;
            if (idx < 0 || idx >= c.length) break;
            double t = (double) i / RATE;
            // Pitch sweeps from about 211 Hz down toward 46 Hz within a few tens of milliseconds.
            double pitch = 46 + 165 * Math.exp(-34 * t);
            last += 2.0 * Math.PI * pitch / RATE;
            double tone = Math.sin(last) * Math.exp(-9.5 * t);
            // A short noise click on the attack, gone after a few milliseconds.
            double noise = (r.nextDouble() * 2 - 1) * Math.exp(-300 * t) * 0.35;
            c[idx] += (float) (Math.tanh((tone + noise) * 1.6) * amp);
        }
    }

    static void addClap(float[] c, double t0, double amp)
    {
        // Three bursts 11 ms apart, the last loudest, then a longer quieter tail from 30 ms.
        for (int k = 0; k < 3; k++)
            addNoise(c, t0 + k * 0.011, 0.055, amp * (k == 2 ? 1.0 : 0.55), 0.78);
        addNoise(c, t0 + 0.030, 0.16, amp * 0.5, 0.60);
    }

    static void addNoise(float[] c, double t0, double dur, double amp, double colour)
    {
        int start = (int) (t0 * RATE);
        int n = (int) (dur * RATE);
        // Fixed seed per onset keeps renders reproducible.
        Random r = new Random(start + 17);
        double y = 0.0, prev = 0.0;
        for (int i = 0; i < n; i++)
        {
            int idx = start + i;
            if (idx < 0 || idx >= c.length) break;
            double x = r.nextDouble() * 2 - 1;
            // The difference x - prev tilts the noise toward highs, and colour below 1 makes the
            // accumulation leak away.
            y = (y + x - prev) * colour; // slight band shaping
            prev = x;
            // Exponential decay with time constant 0.35 of the burst length.
            double env = Math.exp(-((double) i / RATE) / (0.35 * dur));
            c[idx] += (float) (y * amp * env);
        }
    }

    /* ---------------- wav i/o ---------------- */

    public static void writeWav(File out, float[] samples)
    {
        // Creates the cache directory before opening the file.
        out.getParentFile().mkdirs();
        try (FileOutputStream s = new FileOutputStream(out))
        {
            // Two bytes per sample of 16-bit mono data.
            int bytes = samples.length * 2;
            s.write(hdr(bytes));
            byte[] b = new byte[bytes];
            for (int i = 0; i < samples.length; i++)
            {
                // Clamps to ±1 and scales to ±32000, inside the 16-bit range.
                int v = (int) (Math.max(-1f, Math.min(1f, samples[i])) * 32000);
                // Low byte first, as WAV PCM requires.
                b[i * 2] = (byte) (v & 0xff);
                b[i * 2 + 1] = (byte) ((v >> 8) & 0xff);
            }
            s.write(b);
        }
        catch (Exception e)
        {
            // A file that could not be written whole is removed, so it is not taken for a finished one.
            out.delete();
        }
    }

    /**
     * Canonical 44-byte RIFF header: PCM format 1, one channel, RATE Hz, RATE*2 bytes per second,
     * 2-byte frames, 16 bits; the RIFF size is the file length minus 8.
     */
    static byte[] hdr(int data)
    {
        byte[] h = new byte[44];
        put(h, 0, "RIFF"); le32(h, 4, 36 + data); put(h, 8, "WAVE"); put(h, 12, "fmt "); le32(h, 16, 16); le16(h, 20, 1); le16(h, 22, 1); le32(h, 24, RATE); le32(h, 28, RATE*2); le16(h, 32, 2); le16(h, 34, 16); put(h, 36, "data"); le32(h, 40, data); return h;
    }

    /**
     * Writes each character as one byte, which suits the ASCII chunk tags.
     */
    static void put(byte[] b, int o, String s) { for (int i = 0; i < s.length(); i++) b[o + i] = (byte) s.charAt(i); }
    /**
     * Writes v least-significant byte first; le16 below does the same for two bytes.
     */
    static void le32(byte[] b, int o, int v) { for (int i = 0; i < 4; i++) b[o + i] = (byte) ((v >> (8 * i)) & 0xff); }
    static void le16(byte[] b, int o, int v) { for (int i = 0; i < 2; i++) b[o + i] = (byte) ((v >> (8 * i)) & 0xff); }
}
