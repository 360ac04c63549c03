/*
 * Builds the creator hub as a 4 by 3 grid of tiles, each opening another screen. The overrides
 * return the background and ground ids, the accent colour and the header texts. cell turns a
 * column and row into fractional screen coordinates and hands them to btn.
 */
package com.syrevio.geodash;

import android.graphics.Color;

/** Хаб раздела «Креатор»: сетка больших кнопок-плиток. */
public class CreatorActivity extends GdActivity {
    @Override protected int bgId() { return 3; }
    @Override protected int groundId() { return 5; }
    @Override protected int bgA() { return Color.rgb(0, 160, 195); }
    @Override protected String headTitle() { return "CREATOR"; }
    /**
     * Reads Api.online each time the subtitle is requested, choosing between the online and
     * offline hint.
     */
    @Override protected String headSub() {
        return Api.online ? "сервер онлайн — поиск и игроки доступны"
                : "офлайн — работают SAVED и мои уровни"; }

    @Override protected void build() {
        // Positions are fractions of the screen. Four 0.21 columns with three 0.025 gaps span
        // 0.915, so sx = (1 - 0.915) / 2 = 0.0425 centres the grid. Rows step 0.2 from 0.22, so
        // the third row ends at 0.79, above the back button at 0.86.
        float sx = 0.04250002f, sy = 0.22f, w = 0.21f, h = 0.17f, gx = 0.025f, gy = 0.03f;
        cell(0, 0, sx, sy, w, h, gx, gy, "SAVED", "офлайн-уровни", Ui.I_DOWNLOAD, Color.rgb(120, 230, 160),
                Color.rgb(30, 130, 80), () -> go(LevelListActivity.class, "mode", "saved"));
        cell(1, 0, sx, sy, w, h, gx, gy, "SEARCH", "по имени и ID", Ui.I_SEARCH, Color.rgb(90, 180, 255),
                Color.rgb(20, 80, 180), () -> go(SearchActivity.class, "mode", "levels"));
        cell(2, 0, sx, sy, w, h, gx, gy, "DAILY", "уровень дня", Ui.I_DAILY, Color.rgb(150, 200, 255),
                Color.rgb(40, 90, 190), () -> go(DailyActivity.class));
        cell(3, 0, sx, sy, w, h, gx, gy, "WEEKLY", "уровень недели", Ui.I_WEEKLY, Color.rgb(210, 140, 255),
                Color.rgb(110, 40, 180), () -> go(DailyActivity.class, "tab", "weekly"));

        // One screen serves several tiles through a key and value pair. LevelListActivity gets
        // mode saved, featured, epic or online, and SearchActivity gets levels, users or top.
        cell(0, 1, sx, sy, w, h, gx, gy, "FEATURED", "отобранные", Ui.I_STAR, Color.rgb(255, 210, 90),
                Color.rgb(170, 110, 10), () -> go(LevelListActivity.class, "mode", "featured"));
        cell(1, 1, sx, sy, w, h, gx, gy, "EPIC", "лучшее", Ui.I_ADMIN, Color.rgb(255, 130, 230),
                Color.rgb(160, 40, 140), () -> go(LevelListActivity.class, "mode", "epic"));
        cell(2, 1, sx, sy, w, h, gx, gy, "USERS", "поиск игроков", Ui.I_FRIENDS, Color.rgb(255, 150, 200),
                Color.rgb(160, 50, 110), () -> go(SearchActivity.class, "mode", "users"));
        cell(3, 1, sx, sy, w, h, gx, gy, "TOP", "таблица лидеров", Ui.I_PROFILE, Color.rgb(160, 180, 230),
                Color.rgb(60, 80, 150), () -> go(SearchActivity.class, "mode", "top"));

        cell(0, 2, sx, sy, w, h, gx, gy, "MY LEVELS", "редактор", Ui.I_EDIT, Color.rgb(255, 170, 60),
                Color.rgb(180, 90, 10), () -> go(EditorActivity.class));
        cell(1, 2, sx, sy, w, h, gx, gy, "ONLINE", "все уровни", Ui.I_ONLINE, Color.rgb(120, 220, 255),
                Color.rgb(20, 110, 180), () -> go(LevelListActivity.class, "mode", "online"));
        cell(2, 2, sx, sy, w, h, gx, gy, "FRIENDS", "друзья", Ui.I_FRIENDS, Color.rgb(255, 170, 210),
                Color.rgb(150, 50, 110), () -> go(FriendsActivity.class));
        cell(3, 2, sx, sy, w, h, gx, gy, "ACCOUNT", "профиль", Ui.I_PROFILE, Color.rgb(120, 190, 255),
                Color.rgb(30, 90, 190), () -> go(ProfileActivity.class));
        back(0.02f, 0.86f);
    }

    /** Плитка в сетке: col/row — позиция, sx/sy — начало, w/h — размер, gx/gy — зазоры. */
    void cell(int col, int row, float sx, float sy, float w, float h, float gx, float gy,
              String l, String s, int ico, int top, int bot, Runnable a) {
        // A tile's origin is the start plus its index times size plus gap. For column 3, x =
        // 0.0425 + 3 × 0.235 = 0.7475, and the tile ends at 0.9575, leaving the same 0.0425 margin
        // on the right.
        btn(l, s, ico, top, bot, sx + col * (w + gx), sy + row * (h + gy), w, h, a);
    }
}
