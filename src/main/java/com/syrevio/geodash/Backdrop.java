/*
 * Draws procedural level backgrounds and ground bands onto an Android Canvas. A theme id is folded
 * into one of a fixed number of white pattern tiles. Each tile is drawn into a bitmap the first
 * time it is requested and cached in a static sparse array. background and ground paint a vertical
 * gradient, then tint the cached tile through a repeating bitmap shader so only its alpha matters,
 * and then add shading. Scroll offsets are reduced modulo the scaled tile size, and every colour
 * is blended from the scene colour by mix.
 */
package com.syrevio.geodash;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.SparseArray;

import java.util.Random;

/**
 * Процедурные фоны и земля для уровней.
 */
public final class Backdrop {

    public static final int MENU_BG = Color.rgb(40, 125, 255);

    /**
     * Valid indices are 0..BG_COUNT-1. The bgMask switch has explicit cases up to 18, so any index
     * from 19 upward falls into its default branch.
     */
    public static final int BG_COUNT = 20;     // 0..19
    public static final int GROUND_COUNT = 10; // 0..9

    private Backdrop() {}

    /**
     * Blends each RGB channel linearly and keeps a's alpha; t is clamped to 0..1 and results are
     * truncated. Example: mix(rgb(40,125,255), WHITE, 0.5) gives red 40+215*0.5=147.5→147, green
     * 190, blue 255.
     */
    public static int mix(int a, int b, double t) {
        if (t < 0) t = 0; else if (t > 1) t = 1;
        return Color.argb(Color.alpha(a),
                (int) (Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /** Цвет земли (derive из цвета сцены). */
    public static int groundOf(int bg) {
        // Pulls the scene colour 42% toward a near-black blue. For MENU_BG: red 40-16.8→23, green
        // 125-52.5→72, blue 255-98.7→156.
        return mix(bg, Color.rgb(0, 0, 20), 0.42);
    }

    // === Процедурная генерация тайлов-масок ===

    /** id темы (с 1) -> индекс 0..n-1 по модулю. */
    static int idx(int id, int n) {
        // The double modulo keeps the result non-negative for zero or negative ids. With n=20: id
        // 1→0, id 21→0, id 0→(-1+20)%20=19.
        return ((id - 1) % n + n) % n;
    }

    /**
     * Tiles are drawn in white because tiled later replaces the colour with a SRC_IN filter. Only
     * the coverage and alpha of these strokes reach the screen.
     */
    static Paint whitePaint(float stroke, Paint.Style st) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setStyle(st);
        p.setStrokeWidth(stroke);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    /**
     * The caches are keyed by the folded index, so ids 1 and 21 share one bitmap. Entries are
     * added on first use and never removed here.
     */
    static final SparseArray<Bitmap> BG = new SparseArray<>();
    static final SparseArray<Bitmap> GR = new SparseArray<>();
    /**
     * Sizes are unscaled pixels, and most pattern spacings (64, 32, 16) divide them evenly. A line
     * drawn exactly on a tile edge shows half its width in each of two neighbouring repeats, and
     * the halves join.
     */
    static final int BG_TILE = 128, GR_TILE = 64;

    /**
     * Centres start at step/2, so the grid is inset symmetrically: T=128 with step 64 puts centres
     * at 32 and 96. With step 42 they fall at 21, 63 and 105.
     */
    static void dots(Canvas g, int T, int step, float rad, boolean fill,
                             float stroke) {
        Paint p = whitePaint(stroke, fill ? Paint.Style.FILL : Paint.Style.STROKE);
        for (int y = step / 2; y < T; y += step)
            for (int x = step / 2; x < T; x += step) g.drawCircle(x, y, rad, p);
    }

    /** Один бесшовный тайл маски фона, кешируется по индексу темы. */
    static Bitmap bgMask(int id) {
        int i = idx(id, BG_COUNT);
        Bitmap cached = BG.get(i);
        if (cached != null) return cached;
        int T = BG_TILE;
        // The new bitmap starts fully transparent. Undrawn areas stay clear after tinting, so the
        // gradient underneath shows through.
        Bitmap b = Bitmap.createBitmap(T, T, Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(b);
        Paint f = whitePaint(1, Paint.Style.FILL);
        Paint s8 = whitePaint(8, Paint.Style.STROKE);
        switch (i) {
            case 0: { // 0: плотные диагональные полосы
                s8.setStrokeWidth(18);
                // Offsets run from -T to 2T so the 45-degree lines also fill the corners; each
                // line overshoots the tile by 4 px at both ends.
                for (float o = -T; o <= 2 * T; o += 36) g.drawLine(o - 4, -4, o + T + 4, T + 4, s8);
                break;
            }
            case 1: { // 1: крупная сетка линий
                s8.setStrokeWidth(7);
                // a takes 0, 64 and 128. The lines at 0 and 128 each show half their 7 px width,
                // and these halves meet when the tile repeats.
                for (int a = 0; a <= T; a += 64) {
                    g.drawLine(a, -2, a, T + 2, s8);
                    g.drawLine(-2, a, T + 2, a, s8); }
                break;
            }
            case 2: { // 2: крупные круги
                dots(g, T, 64, 21, true, 1);
                break;
            }
            case 3: { // 3: сетка зигзагов
                s8.setStrokeWidth(10);
                for (int y = 0; y <= T; y += 32)
                    for (int x = -T / 2; x <= T; x += 64) {
                        // Each x step draws one rising and one falling segment, an inverted V 64
                        // px wide. Starting x at -T/2 covers the left edge.
                        g.drawLine(x, y + 16, x + 32, y - 8, s8);
                        g.drawLine(x + 32, y - 8, x + 64, y + 16, s8);
                    }
                break;
            }
            case 4: { // 4: кирпичная кладка
                s8.setStrokeWidth(6);
                for (int y = 0; y <= T; y += 32) {
                    g.drawLine(-2, y, T + 2, y, s8);
                    // Vertical joints shift by 32 on odd rows: y=0 starts at 0, y=32 starts at 32,
                    // and this gives the staggered brick bond.
                    for (int x = (y / 32 % 2 == 0 ? 0 : 32); x <= T; x += 64)
                        g.drawLine(x, y, x, y + 32, s8); }
                break;
            }
            case 5: { // 5: треугольники
                for (int y = 0; y <= T; y += 64)
                    for (int x = -T / 4; x <= T; x += T / 2) {
                        Path p = new Path();
                        p.moveTo(x, y + 48); p.lineTo(x + T / 4, y + T / 16);
                        p.lineTo(x + T / 2, y + 48); p.close();
                        g.drawPath(p, f);
                    }
                break;
            }
            case 6: { // 6: двойная диагональная 'X'
                s8.setStrokeWidth(4);
                for (float o = -T; o <= 2 * T; o += 24) {
                    g.drawLine(o - 4, -4, o + T + 4, T + 4, s8);
                    g.drawLine(o + T + 4, -4, o - 4, T + 4, s8);
                }
                break;
            }
            case 7: { // 7: сетка колец
                dots(g, T, 42, 17, false, 5);
                break;
            }
            case 8: { // 8: концентрические круги
                s8.setStrokeWidth(7);
                for (int k = 0; k < 5; k++) {
                    // k 0..3 picks the corners (0,0), (T,0), (0,T) and (T,T), and k 4 picks the
                    // centre. Corner rings are quarter circles that complete one another across
                    // repeated tiles.
                    float cx = (k == 4 ? T / 2f : (k % 2 == 0 ? 0 : T)), cy = (k == 4 ? T / 2f : (k < 2 ? 0 : T));
                    // Radii are 18, 37 and 56, three rings per centre.
                    for (float r = 18; r <= 56; r += 19) g.drawCircle(cx, cy, r, s8); }
                break;
            }
            case 9: { // 9: широкие вертикальные столбы
                s8.setStrokeWidth(22);
                for (int a = 0; a <= T; a += 64) g.drawLine(a, -2, a, T + 2, s8);
                break;
            }
            case 10: { // 10: шахматные квадраты
                // Fills a 32 px square when its column and row indices have an even sum, a 4×4
                // checkerboard.
                for (int y = 0; y < T; y += 32) for (int x = 0; x < T; x += 32) if ((x / 32 + y / 32) % 2 == 0) g.drawRect(x, y, x + 32, y + 32, f);
                break;
            }
            case 11: { // 11: четырёхлучевые звёзды (8 вершин)
                for (int cy = 32; cy < T; cy += 64) for (int cx = 32; cx < T; cx += 64) {
                    Path p = new Path();
                    // Eight vertices, 45 degrees apart, start straight up and alternate between
                    // radius 22 (tips) and 8 (notches), giving four points.
                    for (int k = 0; k < 8; k++) { double ang = -Math.PI / 2 + k * Math.PI / 4;
                        double r = (k % 2 == 0 ? 22 : 8); float px = (float) (cx + Math.cos(ang) * r), py = (float) (cy + Math.sin(ang) * r);
                        if (k == 0) p.moveTo(px, py); else p.lineTo(px, py); }
                    p.close(); g.drawPath(p, f); }
                break;
            }
            case 12: { // 12: плавные синусоиды
                s8.setStrokeWidth(8);
                for (int y = 0; y <= T; y += 32) {
                    Path p = new Path();
                    // Thirty-three samples span one full sine period across the tile width, so
                    // both ends sit at y and the waves join between tiles. The amplitude is 11 px.
                    for (int k = 0; k <= 32; k++) { float x = k * (T / 32f), yy = y + (float) (Math.sin(k / 32f * Math.PI * 2) * 11);
                        if (k == 0) p.moveTo(x, yy); else p.lineTo(x, yy); }
                    g.drawPath(p, s8); }
                break;
            }
            case 13: { // 13: сетка с диагоналями-полосами
                s8.setStrokeWidth(4);
                for (int a = 0; a <= T; a += 32) { g.drawLine(a, -2, a, T + 2, s8); g.drawLine(-2, a, T + 2, a, s8); }
                s8.setStrokeWidth(12);
                // Thicker diagonals every 64 px are drawn over the finer 32 px grid.
                for (float o = -T; o <= 2 * T; o += 64) g.drawLine(o - 4, -4, o + T + 4, T + 4, s8);
                break;
            }
            case 14: { // 14: дуги
                s8.setStrokeWidth(7);
                for (int y = 0; y <= T; y += 32)
                    for (int x = -32; x <= T; x += 32)
                        g.drawArc(new RectF(x, y - 16, x + 32, y + 16), 0, 180, false, s8);
                break;
            }
            case 15: { // 15: ромбы сеткой
                for (int cy = 0; cy <= T; cy += 64) for (int cx = 0; cx <= T; cx += 64) {
                    // Diamonds with a 24 px half-diagonal sit on a 64 px lattice that includes the
                    // tile edges and corners, so edge diamonds complete across repeats.
                    Path p = new Path(); p.moveTo(cx, cy - 24); p.lineTo(cx + 24, cy);
                    p.lineTo(cx, cy + 24); p.lineTo(cx - 24, cy); p.close(); g.drawPath(p, f); }
                break;
            }
            case 16: { // 16: скруглённые квадраты
                for (int cy = 0; cy <= T; cy += 64) for (int cx = 0; cx <= T; cx += 64) {
                    // Rounded squares are 44 px wide with a corner radius of 10, centred on the
                    // same 64 px lattice that includes the edges.
                    g.drawRoundRect(new RectF(cx - 22, cy - 22, cx + 22, cy + 22), 10, 10, f); }
                break;
            }
            case 17: { // 17: тонкие обратные диагонали
                s8.setStrokeWidth(5);
                for (float o = -T; o <= 2 * T; o += 20) { g.drawLine(o + T + 4, -4, o - 4, T + 4, s8); }
                break;
            }
            case 18: { // 18: плюсы сеткой
                s8.setStrokeWidth(9);
                // Centres fall at 32 and 96 on both axes, and each plus has arms 18 px long.
                for (int y = T / 4; y < T; y += T / 2)
                    for (int x = T / 4; x < T; x += T / 2) { g.drawLine(x - 18, y, x + 18, y, s8); g.drawLine(x, y - 18, x, y + 18, s8); }
                break;
            }
            default: { // 19: случайные полупрозрачные квадраты (фиксированное зерно)
                // The fixed seed makes the tile identical on every generation. About 34% of the 16
                // px cells get an alpha between 120 and 254.
                Random ra = new Random(7);
                for (int y = 0; y < T; y += 16) for (int x = 0; x < T; x += 16)
                    if (ra.nextInt(100) < 34) { f.setColor(Color.argb(120 + ra.nextInt(135), 255, 255, 255)); g.drawRect(x, y, x + 16, y + 16, f); }
                break;
            }
        }
        // The bitmap is cached only after drawing finishes, and later calls return it unchanged.
        BG.put(i, b);
        return b;
    }

    /** Тайл маски земли, кешируется по индексу темы. */
    static Bitmap groundMask(int id) {
        // Folded by GROUND_COUNT, so the ground cache is indexed separately from the background
        // cache.
        int i = idx(id, GROUND_COUNT);
        Bitmap cached = GR.get(i);
        if (cached != null) return cached;
        int T = GR_TILE;
        Bitmap b = Bitmap.createBitmap(T, T, Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(b);
        Paint f = whitePaint(1, Paint.Style.FILL);
        Paint s5 = whitePaint(5, Paint.Style.STROKE);
        switch (i) {
            case 0: // 0: сетка 32 + квадратные рамки в клетках
                // Lines at 0, 32 and 64. Afterwards the same paint is narrowed to 3 px for the 14
                // px frames inset 9 px inside each cell.
                for (int k = 0; k <= T; k += 32) { g.drawLine(k, -2, k, T + 2, s5); g.drawLine(-2, k, T + 2, k, s5); }
                s5.setStrokeWidth(3);
                for (int row = 0; row < T; row += 32)
                    for (int col = 0; col < T; col += 32) g.drawRect(col + 9, row + 9, col + 23, row + 23, s5);
                break;
            case 1: // 1: диагональные полосы
                s5.setStrokeWidth(8);
                for (float o = -T; o <= 2 * T; o += 24) g.drawLine(o - 2, -2, o + T + 2, T + 2, s5);
                break;
            case 2: // 2: вертикальные столбики
                for (int k = 0; k <= T; k += 32) g.drawRect(k - 6, -2, k + 6, T + 2, f);
                break;
            case 3: // 3: кирпичная кладка
                for (int row = 0; row <= T; row += 32) {
                    g.drawLine(-2, row, T + 2, row, s5);
                    // Rows alternate joint starts of 0 and T/4=16, with joints every T/2=32 and
                    // each joint T/2 long.
                    for (int col = (row / 32 % 2 == 0 ? 0 : T / 4); col <= T; col += T / 2)
                        g.drawLine(col, row, col, row + T / 2, s5); }
                break;
            case 4: // 4: шахматная мозаика 16x16
                for (int row = 0; row < T; row += 16)
                    for (int col = 0; col < T; col += 16) if ((col / 16 + row / 16) % 2 == 0) g.drawRect(col, row, col + 16, row + 16, f);
                break;
            case 5: // 5: закрашенные круги
                dots(g, T, 32, 9, true, 1);
                break;
            case 6: // 6: зигзаги
                s5.setStrokeWidth(7);
                for (int row = 0; row <= T; row += 32)
                    for (int col = -32; col <= T; col += 32) {
                        g.drawLine(col, row + 16, col + 16, row, s5);
                        g.drawLine(col + 16, row, col + 32, row + 16, s5);
                    }
                break;
            case 7: // 7: крупная сетка
                s5.setStrokeWidth(7);
                for (int k = 0; k <= T; k += 64) { g.drawLine(k, -2, k, T + 2, s5); g.drawLine(-2, k, T + 2, k, s5); }
                break;
            case 8: // 8: мелкая сетка 16x16
                s5.setStrokeWidth(3);
                for (int k = 0; k <= T; k += 16) { g.drawLine(k, -2, k, T + 2, s5); g.drawLine(-2, k, T + 2, k, s5); }
                break;
            default: // 9: кресты в клетках 32x32
                s5.setStrokeWidth(6);
                for (int row = 0; row <= T; row += 32)
                    for (int col = 0; col <= T; col += 32) { g.drawLine(col, row, col + 32, row + 32, s5);
                        g.drawLine(col + 32, row, col, row + 32, s5); }
                break;
        }
        GR.put(i, b);
        return b;
    }
/** Заливает body бесшовным тайлом tile нужного цвета. tile — чёрно-белая маска.
     * offX/offY — смещение узора, scale — масштаб тайла. */
    static void tiled(Canvas g, RectF body, Bitmap tile, int color,
                                  float offX, float offY, float scale) {
        // Empty rectangles and colours with alpha 2 or less are skipped, so no shader is built for
        // them.
        if (body.width() <= 0 || body.height() <= 0 || Color.alpha(color) <= 2) return;
        BitmapShader shader = new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        // Scale is applied before translate, so offX and offY are in screen pixels rather than
        // tile units.
        m.postTranslate(offX, offY);
        shader.setLocalMatrix(m);
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        tp.setShader(shader);
        // SRC_IN keeps the tile's alpha and replaces its white with color, so the drawn alpha is
        // the tile alpha times the colour alpha.
        tp.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        g.drawRect(body, tp);
    }


    /**
     * Returns an offset in (-period, 0], so a tile always starts at or left of the origin. Java's
     * % keeps the sign: v=300 with period 256 gives 44-256=-212, and v=-100 stays -100.
     */
    static float wrap(double v, float period) {
        // Very small periods return 0 instead of taking a modulo by a near-zero value.
        if (period <= 0.01f) return 0;
        float o = (float) (v % period);
        return o > 0 ? o - period : o;
    }

    /**
     * Фон: вертикальный градиент цвета сцены, поверх — тайловый узор темы id
     * и затемнение нижней части.
     */
    public static void background(Canvas g, RectF bounds, int id, int bgColor,
                                  double off, double yy, float scale) {
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        Paint p = new Paint();
        p.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                mix(bgColor, Color.WHITE, 0.10), mix(bgColor, Color.BLACK, 0.18),
                Shader.TileMode.CLAMP));
        g.drawRect(bounds, p);
        // Узор: 20 разных тайлов, выбор по id темы.
        int pattern = idx(id, BG_COUNT);
        // Patterns 2, 5, 8 and so on get a faint light ink (75% toward white, alpha 46). All
        // others get a darker ink (55% toward black, alpha 70).
        double lift = (pattern % 3 == 2) ? 0.75 : 0.55;
        int ink = (pattern % 3 == 2)
                ? Color.argb(46, Color.red(mix(bgColor, Color.WHITE, lift)),
                             Color.green(mix(bgColor, Color.WHITE, lift)),
                             Color.blue(mix(bgColor, Color.WHITE, lift)))
                : Color.argb(70, Color.red(mix(bgColor, Color.BLACK, lift)),
                             Color.green(mix(bgColor, Color.BLACK, lift)),
                             Color.blue(mix(bgColor, Color.BLACK, lift)));
        // The period is the scaled tile size, so the offset wraps once per visible repeat. off is
        // negated so that a growing off shifts the pattern left.
        float P = BG_TILE * scale;
        tiled(g, bounds, bgMask(id), ink,
                wrap(-off, P), wrap(yy, P), scale);
        // нижняя часть фона плавно затемняется
        Paint unify = new Paint();
        // The darkening starts 45% down the bounds and grows from transparent to alpha 70 at the
        // bottom.
        float horizon = bounds.top + bounds.height() * 0.45f;
        unify.setShader(new LinearGradient(0, horizon, 0, bounds.bottom,
                Color.argb(0, 0, 0, 0), Color.argb(70, 0, 0, 20), Shader.TileMode.CLAMP));
        g.drawRect(bounds.left, horizon, bounds.right, bounds.bottom, unify);
    }

    /**
     * Земля: градиент, процедурный узор темы id, светлая кромка с линией и тень.
     * Цвет = цвет фона из уровня.
     */
    public static void ground(Canvas g, RectF band, int id, int bgColor, int edge,
                              double off, float scale, boolean lineTop) {
        if (band.width() <= 0 || band.height() <= 0) return;
        // Both widths have a 2 px floor so the edge stays visible at small scales; at scale 1,
        // kpx=4 and es=3.2.
        float kpx = Math.max(2f, 4 * scale); // ширина светлой полоски-ребра
        float es = Math.max(2f, 3.2f * scale);
        Paint base = new Paint();
        // lineTop moves the edge to the band's bottom and reverses the gradient, so the unmodified
        // scene colour always sits at the edge side.
        base.setShader(new LinearGradient(0, band.top, 0, band.bottom,
                lineTop ? mix(bgColor, Color.BLACK, 0.55) : bgColor,
                lineTop ? bgColor : mix(bgColor, Color.BLACK, 0.55),
                Shader.TileMode.CLAMP));
        g.drawRect(band, base);
        int ink = Color.argb(70, Color.red(mix(bgColor, Color.BLACK, 0.60)),
                Color.green(mix(bgColor, Color.BLACK, 0.60)),
                Color.blue(mix(bgColor, Color.BLACK, 0.60)));
        // A vertical offset of 0 ties the tile rows to the canvas origin rather than to band.top;
        // only horizontal scrolling moves the pattern.
        tiled(g, band, groundMask(id), ink, wrap(-off, GR_TILE * scale), 0, scale);
        // кромка со светлой подложкой + тонкая линия цвета edge
        float kt = lineTop ? band.bottom - kpx : band.top;
        g.drawRect(band.left, kt, band.right, kt + kpx,
                Gd.fill(mix(bgColor, Color.WHITE, 0.45)));
        // The line is centred es/2 from the edge, so its full width lies inside the strip. At
        // scale 1 it covers 3.2 of the strip's 4 px.
        float es2y = lineTop ? band.bottom - kpx - es / 2 : band.top + es / 2;
        g.drawLine(band.left, es2y, band.right, es2y, Gd.stroke(edge, es));
        // At scale 1 the shadow is 10 px. The 3 px floor applies below scale 0.3.
        float sh = Math.max(3f, 10f * scale);
        // Короткая тень у кромки земли.
        float shadowTop = lineTop ? band.bottom - kpx - sh : band.top + kpx;
        Paint sh_p = new Paint();
        sh_p.setShader(new LinearGradient(0, shadowTop, 0, shadowTop + sh,
                lineTop ? Color.argb(0, 0, 0, 0) : Color.argb(110, 0, 0, 0),
                lineTop ? Color.argb(110, 0, 0, 0) : Color.argb(0, 0, 0, 0),
                Shader.TileMode.CLAMP));
        g.drawRect(band.left, shadowTop, band.right, shadowTop + sh, sh_p);
    }
}
