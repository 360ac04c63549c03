/*
 * Holds a static table of block kinds keyed by numeric id. The table is filled once in the class's
 * static initializer and read through get. Each Def carries a drawing size, a hitbox offset and
 * size in the same units, a kind, a draw style and behaviour flags. Its builder methods return the
 * same Def, so each entry is one chained expression. Ids missing from the table fall back to the
 * entry with id 1.
 */
package com.syrevio.geodash;

import android.util.SparseArray;

/**
 * Каталог видов блоков.
 * Каждый объект каталога имеет id, тип, размер (W,H на общей сетке 30),
 * хитбокс и «стиль отрисовки».
 *
 * Хитбокс и поведение (твёрдо / опасно / только сверху / невидимо) задаются здесь.
 */
public final class Catalog {
    private Catalog() {}

    /* ── формы ── */
    public static final int BLOCK = 0;
    /**
     * Kinds group entries by role apart from their draw style: the eight HAZARD entries use seven
     * different styles.
     */
    public static final int HAZARD = 1;
    public static final int PORTAL = 2;
    public static final int ORB = 3;
    public static final int PAD = 4;
    public static final int TRIGGER = 5;
    public static final int DECO = 6;
    public static final int COIN = 7;
    public static final int SLOPE = 8;
    public static final int TEXT = 9;
    public static final int FINISH = 10;
    public static final int LIQUID = 11;

    /* ── стили отрисовки ── */
    public static final int ST_BLOCK = 0, ST_SLAB = 1, ST_PLATFORM = 2, ST_BRICK = 3,
            ST_GLASS = 4, ST_SLOPE_UP = 5, ST_SLOPE_DOWN = 6, ST_SPIKE = 7, ST_SPIKE_SMALL = 8,
            ST_SPIKE_HALF = 9, ST_SAW = 10, ST_SAW_BIG = 11, ST_SPIKE_ROW = 12, ST_HAZARD_BLOCK = 13,
            ST_ORB = 14, ST_PAD = 15, ST_PORTAL = 16, ST_DECO = 17, ST_CIRCLE = 18, ST_TRI = 19,
            ST_GLOW = 20, ST_TEXT = 21, ST_COIN = 22, ST_PICKUP = 23, ST_FINISH = 24,
            ST_CHECKPOINT = 25, ST_TRIGGER = 26, ST_WATER = 27, ST_LAVA = 28, ST_IMAGE = 29;

    /**
     * The defaults describe a full 30 by 30 cell with a hitbox covering it, so an entry built with
     * no size or hit call, such as id 1, is a full-cell square.
     */
    public static class Def {
        public int id, kind, style;
        public double w = 30, h = 30;
        /**
         * hx and hy offset the hitbox from the entry's origin and may be negative: the orb's
         * hit(-3, -3, 36, 36) overhangs the 30 cell by 3 on each side.
         */
        public double hx = 0, hy = 0, hw = 30, hh = 30; // хитбокс в единицах вида
        public boolean solid, deadly, topOnly, invisible, wormPhase;

        Def(int id, int kind, int style) { this.id = id; this.kind = kind; this.style = style; }
        /**
         * size changes only w and h, and the hitbox keeps its 30 by 30 default unless hit is also
         * called.
         */
        Def size(double w, double h) { this.w = w; this.h = h; return this; }
        Def hit(double x, double y, double ww, double hh) { hx = x; hy = y; hw = ww; this.hh = hh; return this; }
        /**
         * Marking an entry solid also sets wormPhase; no other builder sets it.
         */
        Def solid() { solid = true; wormPhase = true; return this; }
        Def deadly() { deadly = true; return this; }
        Def top() { topOnly = true; return this; }
        Def inv() { invisible = true; return this; }
    }

    /**
     * Declared before the static block, so it already exists when the block's add calls run, since
     * Java runs static initializers in text order.
     */
    static final SparseArray<Def> ALL = new SparseArray<>();

    /**
     * A later add with an id already present replaces the earlier entry.
     */
    static void add(Def d) { ALL.put(d.id, d); }

    /** Неизвестный id даёт обычный блок (id 1). */
    public static Def get(int id) {
        Def d = ALL.get(id);
        // Id 1 is registered in the static block, so the fallback is the plain solid block.
        return d != null ? d : ALL.get(1);
    }

    static {
        /* БЛОКИ */
        add(new Def(1, BLOCK, ST_BLOCK).solid());
        add(new Def(2, BLOCK, ST_SLAB).size(30, 15).hit(0, 0, 30, 15).solid());
        add(new Def(3, BLOCK, ST_SLAB).size(30, 15).hit(0, 0, 30, 15).solid());
        add(new Def(4, BLOCK, ST_SLAB).size(30, 8).hit(0, 0, 30, 8).solid());
        // Slopes keep the default full-cell size and hitbox; the slope shape comes only from the
        // style.
        add(new Def(5, SLOPE, ST_SLOPE_UP).solid());
        add(new Def(6, SLOPE, ST_SLOPE_DOWN).solid());
        add(new Def(7, BLOCK, ST_PLATFORM).size(30, 10).hit(0, 0, 30, 10).solid().top());
        add(new Def(8, BLOCK, ST_BRICK).solid());
        add(new Def(9, BLOCK, ST_GLASS).solid());

        /* ОПАСНОСТИ */
        add(new Def(20, HAZARD, ST_SPIKE).hit(11, 2, 8, 16).deadly());
        // Hazard hitboxes are smaller than the drawn entry: here x runs 12 to 18 and y 2 to 10
        // inside 30 by 15.
        add(new Def(21, HAZARD, ST_SPIKE_SMALL).size(30, 15).hit(12, 2, 6, 8).deadly());
        // Same style and width as id 20, but the hitbox covers y 12 to 28 instead of 2 to 18.
        add(new Def(22, HAZARD, ST_SPIKE).hit(11, 12, 8, 16).deadly());
        add(new Def(23, HAZARD, ST_SAW).hit(5, 5, 20, 20).deadly());
        // The 60 by 60 saw's hitbox is inset 10 on every side, leaving 40 by 40.
        add(new Def(24, HAZARD, ST_SAW_BIG).size(60, 60).hit(10, 10, 40, 40).deadly());
        add(new Def(25, HAZARD, ST_SPIKE_ROW).size(90, 30).hit(6, 2, 78, 14).deadly());
        add(new Def(26, HAZARD, ST_HAZARD_BLOCK).deadly());
        add(new Def(27, HAZARD, ST_SPIKE_HALF).size(30, 15).hit(10, 1, 10, 9).deadly());

        /* ОРБЫ / ПАДЫ / ПОРТАЛЫ */
        add(new Def(40, ORB, ST_ORB).hit(-3, -3, 36, 36));
        // Orbs, pads and portals set no flags, so they are neither solid nor deadly.
        add(new Def(50, PAD, ST_PAD).size(30, 10).hit(0, 0, 30, 10));
        add(new Def(60, PORTAL, ST_PORTAL).size(30, 90).hit(0, 0, 30, 90));
        add(new Def(61, PORTAL, ST_PORTAL).size(30, 90).hit(0, 0, 30, 90));

        /* ОФОРМЛЕНИЕ / ТЕКСТ */
        add(new Def(70, DECO, ST_DECO));
        add(new Def(71, DECO, ST_CIRCLE));
        add(new Def(72, DECO, ST_TRI));
        // Drawn 60 by 60, but the hitbox stays the default 30 by 30 because hit is not called.
        add(new Def(73, DECO, ST_GLOW).size(60, 60));
        add(new Def(75, TEXT, ST_TEXT).size(120, 30));

        /* МОНЕТЫ / ПИКАПЫ */
        add(new Def(80, COIN, ST_COIN).hit(-2, -2, 34, 34));
        // Coins and pickups start their 34-wide hitbox at -2, reaching 2 units past each edge of
        // the cell.
        add(new Def(82, COIN, ST_PICKUP).hit(-2, -2, 34, 34));

        /* ИЗОБРАЖЕНИЕ / ЖИДКОСТИ */
        add(new Def(98, DECO, ST_IMAGE).size(120, 120).hit(0, 0, 120, 120));
        add(new Def(94, LIQUID, ST_WATER));
        // Large liquids cover 10 by 4 cells (300 by 120), while ids 94 and 96 are single cells.
        add(new Def(95, LIQUID, ST_WATER).size(300, 120).hit(0, 0, 300, 120));
        add(new Def(96, LIQUID, ST_LAVA));
        add(new Def(97, LIQUID, ST_LAVA).size(300, 120).hit(0, 0, 300, 120));

        /* ФИНИШ / ЧЕКПОИНТ / ТРИГГЕР */
        add(new Def(90, FINISH, ST_FINISH).size(30, 300).hit(0, 0, 30, 300));
        add(new Def(92, DECO, ST_CHECKPOINT).size(30, 120).hit(0, 0, 30, 120));
        // The trigger is invisible and has neither the solid nor the deadly flag.
        add(new Def(100, TRIGGER, ST_TRIGGER).inv());
    }
}
