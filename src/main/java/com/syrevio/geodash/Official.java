/*
 * Builds the three built-in levels in code. Each factory method creates a LevelBuilder, sets
 * colours and start speed on its settings, places objects by grid cell, and calls build(), which
 * records the level's right edge as its length. The builder turns cell coordinates into pixels by
 * multiplying by 30 and appends each object to the level's object list in call order. all() builds
 * fresh copies of the three levels on every call, in easy, hard, insane order.
 */
package com.syrevio.geodash;

import java.util.ArrayList;
import java.util.List;

/** Определения трёх фирменных уровней. */
public class Official {

    // ── билдер: координаты в клетках, объекты получают пиксели (клетка = 30) ──
    static class LevelBuilder {
        /**
         * The level under construction. The factory methods write its settings directly through
         * this field, alongside their placement calls.
         */
        Level level;
        LevelBuilder(String name, int diff, int songId, String songName) {
            level = new Level();
            level.settings.name = name;
            level.settings.author = "NorthPixel";
            level.settings.difficulty = diff;
            level.settings.songId = songId;
            level.settings.songName = songName;
            // The song id is made positive for the local id, so songId -1 gives "official_1" and
            // -3 gives "official_3".
            level.settings.localId = "official_" + Math.abs(songId);
        }
        void obj(int typeId, double cx, double cy) { obj(typeId, cx, cy, 0, 0, 0); }
        /**
         * Every placement except pads and text goes through here, so cell (2, 1) becomes pixel
         * (60, 30). Coordinates are doubles, so fractional cells are allowed.
         */
        void obj(int typeId, double cx, double cy, int portal, int orb, int coin) {
            Level.Obj o = new Level.Obj();
            o.typeId = typeId;
            o.x = cx * 30.0;
            o.y = cy * 30.0;
            o.portal = portal;
            o.orb = orb;
            o.coinIndex = coin;
            level.objects.add(o);
        }
        /**
         * Places w blocks in consecutive cells to the right of cx; a w of zero or less places
         * nothing.
         */
        void block(double cx, double cy, int w) { for (int i = 0; i < w; i++) obj(1, cx + i, cy); }
        /**
         * The one-argument spike, small and finish helpers all place their object on row 0.
         */
        void spike(double cx) { obj(20, cx, 0); }
        void spike(double cx, double cy) { obj(20, cx, cy); }
        void small(double cx) { obj(21, cx, 0); }
        void ceil(double cx, double cy) { obj(22, cx, cy); }
        void saw(double cx, double cy) { obj(23, cx, cy); }
        void orb(double cx, double cy, int color) { obj(40, cx, cy, 0, color, 0); }
        /**
         * Built by hand instead of through obj, because the colour goes into the pad field, which
         * obj never sets.
         */
        void pad(double cx, double cy, int color) {
            Level.Obj o = new Level.Obj();
            o.typeId = 50; o.x = cx * 30.0; o.y = cy * 30.0; o.pad = color;
            level.objects.add(o);
        }
        /**
         * A portal stands one row below the row given: it spans 90 units up, so row 1 puts its
         * foot on the ground row, where a player running along the floor passes through it.
         */
        void portal(double cx, double cy, int type) { obj(60, cx, cy - 1, type, 0, 0); }
        void coin(double cx, double cy, int idx) { obj(80, cx, cy, 0, 0, idx); }
        /**
         * Text labels also skip obj, so they can carry the string and a base colour of 2.
         */
        void text(double cx, double cy, String t) {
            Level.Obj o = new Level.Obj();
            o.typeId = 75; o.x = cx * 30.0; o.y = cy * 30.0; o.text = t; o.baseColor = 2;
            level.objects.add(o);
        }
        /** Коридор: два ряда блоков на заданных высотах. */
        void corridor(double fromX, int count, int floorRow, int ceilRow) {
            for (int i = 0; i < count; i++) {
                obj(1, fromX + i, floorRow);
                obj(1, fromX + i, ceilRow);
            }
        }
        void finish(double cx) { obj(90, cx, 0); }
        /**
         * Call this last, because the length is read from the objects placed so far; anything
         * added afterwards is not counted.
         */
        Level build() {
            level.settings.lengthUnits = level.rightEdge();
            return level;
        }
    }

    // ─────────────────────── «Неоновый старт» (easy) ───────────────────────
    public static Level easy() {
        // Difficulty 2 and start speed 1 are the lowest of the three levels; song id -1 gives the
        // local id official_1.
        LevelBuilder b = new LevelBuilder("Neon Start", 2, -1, "Neon Start");
        b.level.settings.bgColor = 0xFF2A2060;
        b.level.settings.groundColor = 0xFF151038;
        b.level.settings.startSpeed = 1;

        b.text(6, 4, "GEO DASH");
        // Places spikes at cells 16, 23, 30, 37 and 44.
        for (int i = 0; i < 5; i++) b.spike(16 + i * 7);
        // ступеньки
        b.block(56, 0, 4); b.block(62, 1, 4); b.block(68, 2, 4);
        b.spike(60); b.spike(66, 1);
        b.coin(70, 5, 1);
        b.orb(80, 3, 0);
        b.spike(82); b.spike(83);
        b.orb(88, 4, 0);
        b.block(92, 0, 6);
        b.pad(98, 1, 0);
        b.spike(102); b.spike(103);

        b.portal(110, 1, Level.P_SHIP);
        // Ship section of floor and ceiling blocks over cells 112 to 151. It ends before the cube
        // portal at 154.
        b.corridor(112, 40, -1, 9);
        // Floating blocks alternate between rows 2 and 5 every six cells: 118 on row 2, 124 on row
        // 5, 130 on row 2, and so on up to 148.
        for (int i = 0; i < 6; i++) b.obj(1, 118 + i * 6, 2 + (i % 2) * 3);
        b.coin(134, 7, 2);
        b.portal(154, 1, Level.P_CUBE);
        b.portal(160, 1, Level.P_S2);
        for (int i = 0; i < 4; i++) { b.spike(166 + i * 9); b.saw(170 + i * 9, 3); }
        b.block(204, 0, 8);
        b.orb(210, 4, 1);
        b.portal(216, 1, Level.P_BALL);
        // A row of 14 blocks on row 6, from cell 218 to 231.
        for (int i = 0; i < 14; i++) b.obj(1, 218 + i, 6);
        b.spike(224); b.ceil(228, 5);
        b.coin(236, 3, 3);
        // This portal shares column 236 with the coin placed just before it.
        b.portal(236, 1, Level.P_CUBE);
        b.portal(242, 1, Level.P_S1);
        for (int i = 0; i < 3; i++) b.spike(248 + i * 8);
        b.text(268, 5, "GG!");
        b.finish(278);
        return b.build();
    }

    // ─────────────────────── «Статическая гонка» (hard) ───────────────────────
    public static Level hard() {
        LevelBuilder b = new LevelBuilder("Static Rush", 4, -2, "Static Rush");
        b.level.settings.bgColor = 0xFF35105A;
        b.level.settings.groundColor = 0xFF1B0836;
        b.level.settings.startSpeed = 2;

        // двойные шипы
        for (int i = 0; i < 6; i++) { b.spike(14 + i * 10); b.spike(15 + i * 10); }
        // лесенка
        b.block(80, 1, 3); b.block(88, 2, 3); b.block(96, 3, 3);
        b.spike(84); b.spike(92, 1);
        b.coin(98, 7, 1);
        b.portal(106, 1, Level.P_MINI);
        for (int i = 0; i < 5; i++) { b.spike(112 + i * 6); b.small(114 + i * 6); }
        b.portal(144, 1, Level.P_BIG);
        b.portal(150, 1, Level.P_UFO);
        b.corridor(152, 46, -1, 11);
        // Rows follow (i*3)%7 + 1, which gives 1, 4, 7, 3, 6, 2, 5, 1, 4 for the blocks at 158,
        // 163, and so on up to 198.
        for (int i = 0; i < 9; i++) b.obj(1, 158 + i * 5, 1 + (i * 3) % 7);
        b.coin(180, 9, 2);
        b.portal(200, 1, Level.P_CUBE);
        b.portal(208, 1, Level.P_WAVE);
        // A second portal in the same column. After the one-row offset it stands on row 3, above
        // the other portal's row 0.
        b.portal(208, 4, Level.P_S3);
        b.corridor(210, 44, -1, 10);
        // Each column gets a pair of blocks, every fourth cell from 216 to 252. Even i fills rows
        // 0 and 1; odd i fills rows 8 and 9.
        for (int i = 0; i < 10; i++) { b.obj(1, 216 + i * 4, (i % 2 != 0) ? 8 : 0); b.obj(1, 216 + i * 4, (i % 2 == 0) ? 1 : 9); }
        b.portal(256, 1, Level.P_CUBE);
        b.portal(256, 4, Level.P_S2);
        b.portal(264, 1, Level.P_SPIDER);
        b.corridor(266, 40, -1, 9);
        // Spikes alternate between row 0 and row 8 every five cells, from 272 to 307.
        for (int i = 0; i < 8; i++) b.obj(20, 272 + i * 5, (i % 2 == 0) ? 0 : 8);
        b.coin(294, 4, 3);
        b.portal(308, 1, Level.P_CUBE);
        b.portal(316, 1, Level.P_ROBOT);
        b.block(322, 0, 5); b.block(330, 2, 5); b.block(340, 4, 5);
        b.spike(328); b.spike(338, 2);
        b.orb(348, 7, 4);
        for (int i = 0; i < 4; i++) b.spike(356 + i * 7);
        b.finish(392);
        return b.build();
    }

    // ─────────────────────── «Гиперскорость» (insane) ───────────────────────
    public static Level insane() {
        LevelBuilder b = new LevelBuilder("Hyperdrive", 6, -3, "Hyperdrive");
        b.level.settings.bgColor = 0xFF4A0A2E;
        b.level.settings.groundColor = 0xFF220518;
        b.level.settings.startSpeed = 3;

        // двойные шипы
        for (int i = 0; i < 8; i++) { b.spike(12 + i * 8); b.spike(13 + i * 8); b.small(16 + i * 8); }
        b.orb(78, 3, 0); b.spike(80); b.spike(81); b.spike(82); b.orb(86, 5, 1);
        b.coin(92, 8, 1);
        b.portal(96, 1, Level.P_S5);
        b.portal(100, 1, Level.P_SHIP);
        b.corridor(102, 56, -1, 10);
        // Type-23 objects cycle through rows 2 + (i*5)%6, which gives 2, 7, 6, 5, 4, 3. For i of
        // 0, 3, 6 and 9, a block is also added on row 0, two cells further right.
        for (int i = 0; i < 12; i++) { b.obj(23, 108 + i * 4, 2 + (i * 5) % 6); if (i % 3 == 0) b.obj(1, 110 + i * 4, 0); }
        b.portal(160, 1, Level.P_CUBE);
        b.portal(168, 1, Level.P_WORM);
        b.text(168, 9, "WORM");
        // Sixty-block rows on rows 0 and 7, covering cells 172 to 231.
        for (int i = 0; i < 60; i++) { b.obj(1, 172 + i, 0); b.obj(1, 172 + i, 7); }
        // Another 24 blocks on row 1, every other cell from 176 to 222.
        for (int i = 0; i < 24; i++) b.obj(1, 176 + i * 2, 1);
        for (int i = 0; i < 10; i++) b.obj(20, 180 + i * 5, 2);
        for (int i = 0; i < 8; i++) b.obj(22, 184 + i * 6, 5);
        b.coin(210, 4, 2);
        b.portal(234, 1, Level.P_CUBE);
        b.portal(242, 1, Level.P_DUAL);
        b.portal(246, 1, Level.P_S6);
        b.corridor(248, 40, -1, 14);
        for (int i = 0; i < 10; i++) { b.obj(20, 252 + i * 4, 0); b.obj(22, 254 + i * 4, 13); }
        b.portal(290, 1, Level.P_SINGLE);
        b.portal(290, 4, Level.P_S4);
        b.portal(296, 1, Level.P_WAVE);
        b.portal(296, 4, Level.P_MINI);
        b.corridor(298, 48, -1, 8);
        // Paired blocks every third cell from 302 to 347. Even i fills rows 0 and 1; odd i fills
        // rows 6 and 7.
        for (int i = 0; i < 16; i++) { b.obj(1, 302 + i * 3, (i % 2 == 0) ? 0 : 6); b.obj(1, 302 + i * 3, (i % 2 == 0) ? 1 : 7); }
        b.coin(330, 3, 3);
        b.portal(348, 1, Level.P_CUBE);
        b.portal(348, 4, Level.P_BIG);
        b.portal(354, 1, Level.P_S5);
        for (int i = 0; i < 7; i++) { b.spike(360 + i * 6); b.spike(361 + i * 6); }
        b.orb(404, 3, 4);
        b.text(412, 6, "HYPERDRIVE");
        b.finish(424);
        return b.build();
    }

    /**
     * Each call builds new Level instances, so a caller that changes one does not affect later
     * calls.
     */
    public static List<Level> all() {
        List<Level> out = new ArrayList<>();
        out.add(easy()); out.add(hard()); out.add(insane());
        return out;
    }
}
