/*
 * Static drawing helpers and lookup tables used by screens that paint onto an Android Canvas. The
 * tables map an integer mode, speed or difficulty index to names, multipliers, star counts and
 * tints. The painting methods build fresh Paint objects on each call, so they share no mutable
 * state and can be called in any order. The composite shapes (plate, button plate, glass panel,
 * difficulty face, coin, star and play button) are layered from fills, gradients and INK outlines.
 * The scene background hands sky and ground drawing to Backdrop, after computing a height-based
 * scale and time-driven values.
 */
package com.syrevio.geodash;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

/**
 * Shared 2D vector-drawing helpers for the GUI screens: palette, level
 * reference data, text, plates, faces, coins, stars and the scene background.
 */
public final class Gd {
    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private Gd() { }

    /* ---- palettes ---- */
    public static final int BG_BLUE  = Color.rgb(40, 125, 255);
    public static final int DEEP    = Color.rgb(11, 10, 30);
    public static final int DEEP2   = Color.rgb(30, 18, 66);
    public static final int NEON    = Color.rgb(0, 230, 255);
    public static final int MAG     = Color.rgb(255, 60, 190);
    public static final int LIME    = Color.rgb(134, 255, 120);
    public static final int GOLD    = Color.rgb(255, 205, 60);
    public static final int RED     = Color.rgb(255, 90, 106);
    public static final int INK     = Color.rgb(7, 6, 26);
    public static final int PAPER   = Color.rgb(238, 242, 255);
    public static final int DIM     = Color.rgb(154, 163, 199);

    /* ---- levels reference data ---- */
    public static final String[] MODE_NAMES  = {
        "Куб", "Корабль", "Шар", "НЛО", "Волна", "Робот", "Паук", "Червяк"
    };
    /** Base speed in units per second, scaled by {@link #SPEED_MUL}. */
    public static final double SPEED_BASE = 311.58;
    /**
     * SPEED_MUL and SPEED_NAMES are parallel arrays of seven entries, read by the same speed
     * index; speedUnits multiplies an entry by SPEED_BASE.
     */
    public static final double[] SPEED_MUL   = { 0.807, 1.0, 1.243, 1.502, 1.849, 2.25, 2.7 };
    public static final String[] SPEED_NAMES = { "0.5x", "1x", "2x", "3x", "4x", "5x (+5)", "6x (+6)" };
    /**
     * DIFFS and DIFF_STARS are parallel arrays of twelve entries indexed by difficulty. Indices 7
     * through 11 are the demon tiers that isDemon and diffTint single out.
     */
    public static final String[] DIFFS = {
        "Без оценки", "Auto", "Easy", "Normal", "Hard", "Harder", "Insane",
        "Easy Demon", "Medium Demon", "Hard Demon", "Insane Demon", "Extreme Demon"
    };
    /** Stars awarded for each difficulty. */
    public static final int[] DIFF_STARS = { 0, 1, 2, 3, 5, 7, 9, 10, 10, 10, 10, 10 };
    /**
     * Mode indices into MODE_NAMES: eight constants for eight names, in the same order.
     */
    public static final int CUBE = 0, SHIP = 1, BALL = 2, UFO = 3, WAVE = 4,
            ROBOT = 5, SPIDER = 6, WORM = 7;

    /**
     * Difficulty 7 and above counts as demon, which matches the Demon entries at DIFFS indices 7
     * to 11. Values past 11 also return true.
     */
    public static boolean isDemon(int diff) { return diff >= 7; }

    /**
     * Out-of-range indices are clamped to the ends of SPEED_MUL rather than throwing. For example,
     * 9 becomes 6 and gives 311.58 × 2.7 = 841.266, while -3 becomes 0 and gives 311.58 × 0.807 ≈
     * 251.445.
     */
    public static double speedUnits(int speedIdx) {
        if (speedIdx < 0) speedIdx = 0;
        if (speedIdx >= SPEED_MUL.length) speedIdx = SPEED_MUL.length - 1;
        return SPEED_BASE * SPEED_MUL[speedIdx];
    }

    /** Tint of a difficulty face. */
    public static int diffTint(int diff) {
        // The demon check comes before the switch, so difficulties 7 and above all share one
        // purple. Difficulty 0, negative values and any other unlisted value fall to the grey
        // default.
        if (diff >= 7) return Color.rgb(200, 60, 230);
        switch (diff) {
            case 1: return Color.rgb(120, 220, 255);
            case 2: return Color.rgb(90, 220, 130);
            case 3: return Color.rgb(120, 190, 255);
            case 4: return Color.rgb(255, 205, 90);
            case 5: return Color.rgb(255, 140, 70);
            case 6: return Color.rgb(255, 90, 120);
            default: return Color.rgb(160, 160, 160);
        }
    }

    /* ---- paint factories ---- */
    static final Paint P = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static Paint fill(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        return p;
    }

    public static Paint stroke(int color, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color);
        return p;
    }

    /* ---- text ---- */

    /** Bold outlined text for contrast over any background. */
    public static void outlined(Canvas c, String s, float x, float y, float size,
                                int color, Paint.Align align) {
        // A null string draws nothing rather than failing inside drawText.
        if (s == null) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextAlign(align);
        p.setStyle(Paint.Style.STROKE);
        // The outline width scales with the text size but never drops below 2.5px. Size 30 gives
        // 5.1px; size 12 would give 2.04px, so it is raised to 2.5px.
        p.setStrokeWidth(Math.max(2.5f, size * 0.17f));
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(INK);
        // The INK stroke is drawn first and the fill second with the same Paint. The fill
        // therefore covers the inner half of the stroke and only a dark rim shows around the
        // glyphs; swapping the order would hide the coloured letters.
        c.drawText(s, x, y, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        c.drawText(s, x, y, p);
    }

    /**
     * Measures with the same bold typeface and size that outlined uses, so widths line up with
     * drawn text. The stroke outline is not included, and null is measured as an empty string.
     */
    public static float textWidth(String s, float size) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        return p.measureText(s == null ? "" : s);
    }

    /* ---- composite surfaces ---- */

    /** Rounded "metal" plate (fill + shade + gloss + dark outline). */
    public static void plate(Canvas c, RectF r, int top, int bottom, float radius) {
        // Rectangles 2px or smaller in either dimension are skipped entirely.
        if (r.width() <= 2f || r.height() <= 2f) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(r.left, r.top, r.left, r.bottom,
                top, bottom, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, radius, radius, p);
        // The canvas is clipped to the rounded outline so the bottom shade band does not spill
        // past the rounded corners. restoreToCount removes the clip before the gloss and border
        // are drawn.
        int save = c.save();
        Path clip = new Path();
        clip.addRoundRect(r, radius, radius, Path.Direction.CW);
        c.clipPath(clip);
        Paint shade = new Paint();
        // The shade covers the lowest 26% of the plate, fading from transparent to black at alpha
        // 90; for a 100px tall plate it starts 26px above the bottom.
        float sa = r.bottom - r.height() * 0.26f;
        shade.setShader(new LinearGradient(0, sa, 0, r.bottom,
                Color.argb(0, 0, 0, 0), Color.argb(90, 0, 0, 0), Shader.TileMode.CLAMP));
        c.drawRect(r.left, sa, r.right, r.bottom, shade);
        c.restoreToCount(save);
        // The gloss band is inset 4px from each side and 3px from the top, and reaches 40% of the
        // plate height. It is drawn only when that band is more than 2px in each dimension.
        RectF gloss = new RectF(r.left + 4f, r.top + 3f,
                r.right - 4f, r.top + r.height() * 0.4f);
        if (gloss.width() > 2f && gloss.height() > 2f) {
            Paint gl = new Paint(Paint.ANTI_ALIAS_FLAG);
            gl.setShader(new LinearGradient(0, gloss.top, 0, gloss.bottom,
                    Color.argb(70, 255, 255, 255), Color.argb(12, 255, 255, 255),
                    Shader.TileMode.CLAMP));
            c.drawRoundRect(gloss, radius * 0.75f, radius * 0.75f, gl);
        }
        // The border width is 6% of the height held between 3px and 4.5px: a 50px plate gets 3px,
        // and a 100px plate would get 6px but is capped at 4.5px.
        c.drawRoundRect(r, radius, radius, stroke(INK, Math.max(3f, Math.min(4.5f, r.height() * 0.06f))));
    }

    /**
     * A pressable 3D plate: a drop shadow when released, a darkened plate
     * when pressed.
     */
    public static void buttonPlate(Canvas c, RectF r, int top, int bottom,
                                   float radius, boolean pressed) {
        // Uses the same size guard as plate, so nothing, not even the shadow, is drawn for tiny
        // rectangles.
        if (r.width() <= 2f || r.height() <= 2f) return;
        if (!pressed) {
            RectF shadow = new RectF(r);
            // The shadow is a copy of the plate shifted down by 7% of the height, at least 3px (a
            // 60px button gets 4.2px). It is drawn first, so the plate covers all of it except the
            // strip below.
            shadow.offset(0f, Math.max(3f, r.height() * 0.07f));
            c.drawRoundRect(shadow, radius, radius, fill(Color.argb(110, 0, 0, 0)));
        }
        // Released, the top colour is lightened 10% toward white and the bottom is left as is.
        // Pressed, both colours are darkened by 22% and no shadow is drawn.
        plate(c, r,
                lighten(top, pressed ? -0.22f : 0.10f),
                pressed ? lighten(bottom, -0.22f) : bottom,
                radius);
    }

    /** A dark glass panel for reading text. */
    public static void glass(Canvas c, RectF r, float radius) {
        if (r.width() <= 2f || r.height() <= 2f) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                Color.argb(205, 36, 26, 74), Color.argb(215, 18, 13, 44),
                Shader.TileMode.CLAMP));
        c.drawRoundRect(r, radius, radius, p);
        // The inner highlight ring sits 3px inside the edge, with its corner radius reduced by the
        // same 3px but kept at 2px or more.
        RectF inset = new RectF(r.left + 3f, r.top + 3f,
                r.right - 3f, r.bottom - 3f);
        c.drawRoundRect(inset, Math.max(2f, radius - 3f), Math.max(2f, radius - 3f),
                stroke(Color.argb(70, 255, 255, 255), 2f));
        c.drawRoundRect(r, radius, radius, stroke(INK, 3.2f));
    }

    /**
     * The default scene background: scrolling sky plus ground strip, drawn
     * with style 1 for both and the blue sky colour.
     */
    public static void background(Canvas c, int w, int h, double time) {
        // Backdrop.groundOf derives the ground colour from the same blue used for the sky.
        background(c, w, h, time, 1, 1,
                BG_BLUE, Backdrop.groundOf(BG_BLUE));
    }

    public static void background(Canvas c, int w, int h, double time,
                                  int skyStyle, int groundStyle,
                                  int sky, int ground) {
        // A zero or negative size draws nothing.
        if (w <= 0 || h <= 0) return;
        // The scale is the height relative to 620px, clamped to [0.65, 1.9]. So h = 1240 gives 1.9
        // instead of 2.0, and h = 310 gives 0.65 instead of 0.5.
        float scale = Math.max(0.65f, Math.min(1.9f, h / 620f));
        RectF sr = new RectF(0, 0, w, h);
        // Two time-driven values are passed along: time × 42, and a sine of amplitude 10 whose
        // period is 2π / 0.25 ≈ 25.1 time units.
        Backdrop.background(c, sr, skyStyle, sky, time * 42.0,
                Math.sin(time * 0.25) * 10.0, scale);
        // The ground strip takes 15.5% of the height but at least 56px; at h = 620 it is 96.1px
        // and is anchored to the bottom edge.
        float ground_h = Math.max(56f, h * 0.155f);
        Backdrop.ground(c, new RectF(0, h - ground_h, w, h), groundStyle,
                ground, -1, time * 170.0, scale, false);
    }

    /** A chunky cartoon difficulty face. */
    public static void face(Canvas c, RectF r, int diff) {
        int tint = diffTint(diff);
        Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
        fp.setShader(new LinearGradient(r.left, r.top, r.left, r.bottom,
                lighten(tint, 0.35f), tint, Shader.TileMode.CLAMP));
        c.drawOval(r, fp);
        c.drawOval(r, stroke(INK, Math.max(2f, r.width() * 0.08f)));
        // All feature offsets, vertical ones included, are fractions of the width. The features
        // therefore keep their proportions only when r is roughly square.
        float cx = r.centerX(), cy = r.centerY(), w = r.width();
        Paint dark = fill(INK);
        Paint line = stroke(INK, Math.max(2f, w * 0.07f));
        float ey = cy - w * 0.08f;
        // Demon faces get two dark horn triangles near the top corners, slanted triangular eyes
        // and a downward-bowed arc for the mouth.
        if (isDemon(diff)) {
            Path h1 = new Path();
            h1.moveTo(r.left + w * 0.12f, r.top + w * 0.18f);
            h1.lineTo(r.left + w * 0.30f, r.top + w * 0.02f);
            h1.lineTo(r.left + w * 0.34f, r.top + w * 0.22f);
            h1.close();
            c.drawPath(h1, dark);
            Path h2 = new Path();
            h2.moveTo(r.right - w * 0.12f, r.top + w * 0.18f);
            h2.lineTo(r.right - w * 0.30f, r.top + w * 0.02f);
            h2.lineTo(r.right - w * 0.34f, r.top + w * 0.22f);
            h2.close();
            c.drawPath(h2, dark);
            Path e1 = new Path();
            e1.moveTo(cx - w * 0.26f, ey - w * 0.04f);
            e1.lineTo(cx - w * 0.06f, ey + w * 0.04f);
            e1.lineTo(cx - w * 0.26f, ey + w * 0.10f);
            e1.close();
            c.drawPath(e1, dark);
            Path e2 = new Path();
            e2.moveTo(cx + w * 0.26f, ey - w * 0.04f);
            e2.lineTo(cx + w * 0.06f, ey + w * 0.04f);
            e2.lineTo(cx + w * 0.26f, ey + w * 0.10f);
            e2.close();
            c.drawPath(e2, dark);
            RectF mouth = new RectF(cx - w * 0.20f, cy + w * 0.14f,
                    cx + w * 0.20f, cy + w * 0.36f);
            c.drawArc(mouth, 0, 180, false, line);
        } else {
            c.drawOval(new RectF(cx - w * 0.22f, ey - w * 0.05f,
                    cx - w * 0.11f, ey + w * 0.08f), dark);
            c.drawOval(new RectF(cx + w * 0.11f, ey - w * 0.05f,
                    cx + w * 0.22f, ey + w * 0.08f), dark);
            // Difficulties 3 and below, including 0, get an arc from 0° to 180°, the lower half of
            // the oval, bowing downward. Difficulties 4 and 5 get a straight line, and 6 gets the
            // upper half (180° to 360°), which bows upward.
            if (diff <= 3) {
                RectF mouth = new RectF(cx - w * 0.20f, cy,
                        cx + w * 0.20f, cy + w * 0.26f);
                c.drawArc(mouth, 0, 180, false, line);
            } else if (diff <= 5) {
                c.drawLine(cx - w * 0.18f, cy + w * 0.18f,
                        cx + w * 0.18f, cy + w * 0.18f, line);
            } else {
                RectF mouth = new RectF(cx - w * 0.20f, cy + w * 0.12f,
                        cx + w * 0.20f, cy + w * 0.38f);
                c.drawArc(mouth, 180, 180, false, line);
            }
        }
    }

    public static void coin(Canvas c, RectF r, boolean filled) {
        // An unfilled coin uses a flat grey-blue instead of GOLD. Either colour gets a gradient
        // from 40% lighter at the top down to the base colour.
        int color = filled ? GOLD : Color.rgb(90, 90, 110);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(r.left, r.top, r.left, r.bottom,
                lighten(color, 0.4f), color, Shader.TileMode.CLAMP));
        c.drawOval(r, p);
        c.drawOval(r, stroke(INK, Math.max(1.5f, r.width() * 0.12f)));
    }

    public static void star(Canvas c, RectF r, int color) {
        Path path = new Path();
        float cx = r.centerX(), cy = r.centerY();
        float outer = Math.min(r.width(), r.height()) / 2f;
        // The ten vertices alternate between the outer radius and 46% of it, stepping 36°. The
        // start angle of -90° puts the first point straight up, because y grows downward on a
        // Canvas.
        for (int i = 0; i < 10; i++) {
            double ang = -Math.PI / 2 + i * Math.PI / 5;
            double rad = (i % 2 == 0) ? outer : outer * 0.46;
            float px = (float) (cx + Math.cos(ang) * rad);
            float py = (float) (cy + Math.sin(ang) * rad);
            if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
        }
        path.close();
        c.drawPath(path, fill(color));
        // The outline width is 16% of the outer radius but at least 1.4px; a star 40px across
        // (outer radius 20) gets 3.2px.
        c.drawPath(path, stroke(INK, Math.max(1.4f, outer * 0.16f)));
    }

    /** The big pulsing green "play" control. */
    public static void playButton(Canvas c, RectF r, double t) {
        float size = Math.min(r.width(), r.height()) * 0.9f;
        // Pulses the size by ±2.5% with sin(t × 2.4), a period of about 2.62 time units.
        size *= (float) (1 + 0.025 * Math.sin(t * 2.4));
        float half = size / 2f;
        RectF br = new RectF(r.centerX() - half, r.centerY() - half,
                r.centerX() + half, r.centerY() + half);
        // Three glow rings are drawn from the outside in, at 21, 14 and 7px outside the button,
        // with alpha 60, 50 and 40 respectively.
        for (int i = 3; i >= 1; i--) {
            RectF gr = new RectF(br);
            gr.inset(-i * 7f, -i * 7f);
            c.drawOval(gr, stroke(Color.argb(30 + i * 10, 0, 230, 255), 3f));
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(br.left, br.top, br.left, br.bottom,
                Color.rgb(120, 255, 170), Color.rgb(20, 160, 110), Shader.TileMode.CLAMP));
        c.drawOval(br, p);
        c.drawOval(br, stroke(INK, 5f));
        float tri = size * 0.34f;
        // The triangle's vertices span -0.55 to +0.85 of tri horizontally, so their centroid sits
        // at about -0.083·tri. Shifting right by 0.08·tri brings it to within about 0.003·tri of
        // the circle's centre.
        float tcx = br.centerX() + tri * 0.08f;
        float tcy = br.centerY();
        Path play = new Path();
        play.moveTo(tcx - tri * 0.55f, tcy - tri);
        play.lineTo(tcx + tri * 0.85f, tcy);
        play.lineTo(tcx - tri * 0.55f, tcy + tri);
        play.close();
        c.drawPath(play, fill(PAPER));
        c.drawPath(play, stroke(INK, 4f));
    }

    /* ---- colour helpers ---- */
    public static int lighten(int color, float amount) {
        // Alpha is kept while the RGB channels are adjusted.
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // A positive amount moves each channel toward 255, so red 100 with 0.1 gives 115. Zero or
        // a negative amount scales toward 0, so 100 with -0.22 gives 78. clamp keeps amounts
        // outside [-1, 1] within 0 to 255.
        if (amount > 0) {
            r = (int) (r + (255 - r) * amount);
            g = (int) (g + (255 - g) * amount);
            b = (int) (b + (255 - b) * amount);
        } else {
            r = (int) (r * (1 + amount));
            g = (int) (g * (1 + amount));
            b = (int) (b * (1 + amount));
        }
        return Color.argb(Color.alpha(color), clamp(r), clamp(g), clamp(b));
    }

    public static int blend(int a, int b, double t) {
        // t is clamped to [0, 1] so the result never leaves the range between the two colours. All
        // four channels, alpha included, are interpolated linearly and truncated: halfway from 0
        // to 255 gives 127.
        t = Math.max(0, Math.min(1, t));
        int aa = (int) (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t);
        int r = (int) (Color.red(a) + (Color.red(b) - Color.red(a)) * t);
        int g = (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * t);
        int bl = (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t);
        return Color.argb(aa, r, g, bl);
    }

    /**
     * Clamps to [0, 255] before truncating to int, so negative and oversized channel values become
     * valid colour components.
     */
    static int clamp(float v) {
        return (int) Math.max(0, Math.min(255, v));
    }
}
