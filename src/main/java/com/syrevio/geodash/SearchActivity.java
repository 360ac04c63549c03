/*
 * Searches levels or players, or lists the top players, depending on mode. build() lays out the
 * query field and search button (except in top mode), the mode switch and the result box. It then
 * calls run() at once, so opening the screen already searches with an empty query. run() fetches
 * on an Api.async task and posts the array to showLevels or showUsers. Each card opens levelMenu
 * or userMenu for playing, saving, liking, friend requests or profiles. mode drives the colours,
 * titles, layout and which Api call run() makes.
 */
package com.syrevio.geodash;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** Поиск: уровни или игроки, топ. */
public class SearchActivity extends GdActivity {

    /**
     * The mode starts as "levels" unless the "mode" extra replaces it in onCreate(), before the
     * first build() and its colours; the ИГРОКИ/УРОВНИ switch changes it afterwards.
     */
    String mode = "levels";   // levels | users | top
    /**
     * Stays null in top mode, where run() then searches with an empty string.
     */
    EditText query;
    LinearLayout box;

    /**
     * Only "levels" has its own background, ground and colour; "users" and "top" share one look.
     */
    @Override protected int bgId() { return mode.equals("levels") ? 7 : 15; }
    @Override protected int groundId() { return mode.equals("levels") ? 2 : 9; }
    @Override protected int bgA() {
        return mode.equals("levels") ? Color.rgb(0, 145, 200) : Color.rgb(190, 60, 170);
    }
    @Override protected String headTitle() {
        switch (mode) {
            case "users": return "ПОИСК ИГРОКОВ";
            case "top": return "ТОП ИГРОКОВ";
            default: return "ПОИСК УРОВНЕЙ";
        }
    }
    @Override protected String headSub() {
        switch (mode) {
            case "users": return "введи имя игрока или часть имени";
            case "top": return "лучшие по звёздам";
            default: return "введи название уровня или его ID (например 12 или #12)";
        }
    }

    @Override protected void onCreate(android.os.Bundle b) {
        String m = getIntent().getStringExtra("mode");
        if (m != null) mode = m;
        super.onCreate(b);
    }

    @Override protected void build() {
        if (!mode.equals("top")) {
            query = input(mode.equals("users") ? "имя игрока" : "название или #ID",
                "", 0.06f, 0.19f, 0.52f, 0.10f);
            btn("ИСКАТЬ", Ui.I_SEARCH, Color.rgb(120, 220, 255), Color.rgb(20, 110, 180),
                0.60f, 0.19f, 0.16f, 0.10f, this::run);
        }
        btn(mode.equals("levels") ? "ИГРОКИ" : "УРОВНИ", Ui.I_REFRESH,
            Color.rgb(200, 170, 255), Color.rgb(100, 60, 180),
            0.78f, 0.19f, 0.16f, 0.10f, () -> {
                // The switch toggles between levels and users; from top it always goes to levels,
                // matching the УРОВНИ label shown there.
                mode = mode.equals("levels") ? "users" : "levels";
                rebuild();
            });

        box = scrollBox(0.04f, 0.32f, 0.92f, 0.52f);
        back(0.04f, 0.86f);
        run();
    }

    void run() {
        // Every '#' is removed after trimming, so " #12 " becomes "12".
        String q = query != null ? query.getText().toString().trim().replace("#", "") : "";
        box.removeAllViews();
        card(box, "Ищу…", "", "", -1, null);

        Api.async(() -> {
            if (mode.equals("users") || mode.equals("top")) {
                JSONArray arr = mode.equals("top") ? Api.top() : Api.searchUsers(q);
                ui.post(() -> showUsers(arr));
            } else {
                // одиночный уровень по числу, иначе поиск по строке
                JSONArray arr = null;
                try {
                    // A non-numeric or empty query throws NumberFormatException, which is
                    // swallowed so the text search below runs instead.
                    JSONObject one = Api.level(Integer.parseInt(q));
                    // A returned object counts as a hit only if its id is positive; otherwise arr
                    // stays null.
                    if (one != null && one.optInt("id", 0) > 0) {
                        arr = new JSONArray();
                        arr.put(one);
                    }
                } catch (Exception ignored) {}
                if (arr == null) arr = Api.levels(q, "recent", -1);
                // An effectively final copy is needed because arr is reassigned and cannot be
                // captured by the lambda.
                JSONArray result = arr;
                ui.post(() -> showLevels(result));
            }
        });
    }

    void showLevels(JSONArray arr) {
        box.removeAllViews();
        if (arr.length() == 0) {
            card(box, "Ничего не найдено", "", "", -1, null);
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject lev = arr.optJSONObject(i);
            if (lev == null) continue;
            final int id = lev.optInt("id");
            card(box, "#" + id + "  " + lev.optString("name")
                    + (Store.isSaved(id) ? "  ✔" : ""),
                "автор: " + lev.optString("author") + "   ★" + lev.optInt("stars")
                    + "   ♥" + lev.optInt("likes") + "   ↓" + lev.optInt("downloads"),
                Gd.DIFFS[Math.min(11, lev.optInt("difficulty"))],
                Math.min(11, lev.optInt("difficulty")),
                () -> levelMenu(lev));
        }
    }

    void showUsers(JSONArray arr) {
        box.removeAllViews();
        if (arr.length() == 0) {
            card(box, "Игроки не найдены", "", "", -1, null);
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject u = arr.optJSONObject(i);
            if (u == null) continue;
            final String name = u.optString("name");
            // Admin and ban markers are appended to the name; tapping the card passes only the
            // name to userMenu.
            card(box, name + (u.optBoolean("admin") ? "  [админ]" : "")
                    + (u.optBoolean("banned") ? "  [бан]" : ""),
                "★ " + u.optInt("stars") + "   монет: " + u.optInt("coins")
                    + "   демонов: " + u.optInt("demons") + "   уровней: " + u.optInt("levels"),
                "", -1, () -> userMenu(name));
        }
    }

    // ---- меню уровня ----
    void levelMenu(JSONObject lev) {
        final int id = lev.optInt("id");
        menu("#" + id + "  " + lev.optString("name"),
            new String[]{"Играть", "Сохранить офлайн", "Лайк", "Профиль автора"},
            choice -> {
                // Choices 0 and 1 share one download path; only 0 starts the game.
                if (choice == 0 || choice == 1) {
                    toast("Скачиваю…");
                    Api.async(() -> {
                        Level L = Api.downloadLevel(id);
                        // When the download fails, a saved local copy is used if one exists; "Нет
                        // сети" appears only when neither is available.
                        if (L == null) L = Store.isSaved(id) ? Store.loadSaved(id) : null;
                        Level lv = L;
                        ui.post(() -> {
                            if (lv == null) toast("Нет сети");
                            else if (choice == 0) GameActivity.play(this, lv, false);
                            else toast("Сохранено в SAVED");
                        });
                    });
                } else if (choice == 2) {
                    Api.async(() -> { Api.like(id); ui.post(() -> toast("Лайк отправлен")); });
                } else {
                    // Choice 3 opens the author's profile by the level's "author" string.
                    go(ProfileActivity.class, "user", lev.optString("author"));
                }
            });
    }

    void userMenu(String name) {
        // Choice 0 opens the profile, 1 sends a friend request and any other choice lists the
        // player's levels.
        menu(name, new String[]{"Профиль", "В друзья", "Его уровни"}, choice -> {
            if (choice == 0) go(ProfileActivity.class, "user", name);
            else if (choice == 1) Api.async(() -> {
                boolean ok = Api.friendAction("request", name);
                ui.post(() -> toast(ok ? "Запрос отправлен" : "Нет сети — встало в очередь"));
            });
            else go(LevelListActivity.class, "mode", "user:" + name);
        });
    }
}
