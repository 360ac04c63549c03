/*
 * Builds an admin screen that lists players or levels fetched from the server and sends moderation
 * actions back. build draws the tab, action and refresh buttons, creates the scroll box and calls
 * reload. reload fetches the stats and the list for the current tab on a worker and hands the
 * result to show on the UI thread. Tapping a card opens userMenu or levelMenu. Their choices and
 * the top-bar actions go through post, which sends JSON and then calls reload so the list and
 * header stats reflect the change.
 */
package com.syrevio.geodash;

import android.graphics.Color;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

// =====================================================================
// АДМИНКА: игроки/уровни, бан, выдача наград, перенос daily→weekly,
// рассылка объявления.
// =====================================================================
public class AdminActivity extends GdActivity {
    /**
     * Chooses which list reload fetches and how show renders each row; any value other than
     * "users" is treated as the levels tab.
     */
    String tab = "users"; // users | levels
    /**
     * Filled by reload from the stats endpoint; while it is empty, headSub falls back to its fixed
     * subtitle.
     */
    String stats = "";
    /**
     * Last list accepted by reload; null or empty makes show print the empty-or-no-connection
     * card.
     */
    JSONArray data;
    int reloads;          // how many reloads were started; a worker shows its list only if it is the last
    /**
     * Set by build only in the admin branch, so reload returns early while it is still null.
     */
    LinearLayout box;

    @Override
    protected int bgId() { return 19; }

    @Override
    protected int groundId() { return 10; }

    @Override
    protected int bgA() { return Color.rgb(210, 45, 60); }

    @Override
    protected String headTitle() { return "АДМИНКА"; }

    @Override
    protected String headSub() { return stats.isEmpty() ? "только для DemoStudio" : stats; }

    @Override
    protected void build() {
        // Non-admins get an info card and a back button and return before box is set, so nothing
        // is ever loaded for them.
        if (!Store.admin()) {
            card(scrollBox(0.1f, 0.3f, 0.8f, 0.3f),
                "Доступ только для админа", "", "", -1, null);
            back(0.03f, 0.86f);
            return;
        }
        // The active tab's button gets the brighter pair of colors; a tap sets tab and rebuilds,
        // which runs build again and so starts a fresh reload.
        btn("ИГРОКИ", Ui.I_PROFILE, tab.equals("users") ? Color.rgb(120, 220, 255) : Color.rgb(70, 76, 125),
            tab.equals("users") ? Color.rgb(20, 110, 180) : Color.rgb(34, 38, 70),
            0.06f, 0.17f, 0.20f, 0.10f, () -> { tab = "users"; rebuild(); });
        btn("УРОВНИ", Ui.I_EDIT, tab.equals("levels") ? Color.rgb(120, 220, 255) : Color.rgb(70, 76, 125),
            tab.equals("levels") ? Color.rgb(20, 110, 180) : Color.rgb(34, 38, 70),
            0.28f, 0.17f, 0.20f, 0.10f, () -> { tab = "levels"; rebuild(); });
        btn("DAILY → WEEKLY", Ui.I_UPLOAD, Color.rgb(255, 180, 120), Color.rgb(170, 90, 30),
            0.50f, 0.17f, 0.22f, 0.10f, this::promote);
        btn("ОБЪЯВЛЕНИЕ", Ui.I_ADMIN, Color.rgb(160, 180, 230), Color.rgb(60, 80, 150),
            0.74f, 0.17f, 0.20f, 0.10f, this::broadcast);

        box = scrollBox(0.06f, 0.30f, 0.88f, 0.52f);
        back(0.03f, 0.86f);
        btn("ОБНОВИТЬ", Ui.I_REFRESH, Color.rgb(150, 170, 220), Color.rgb(60, 70, 140),
            0.20f, 0.86f, 0.20f, 0.10f, this::reload);
        reload();
    }

    void reload() {
        if (box == null) return;
        // A placeholder card stays until the worker's result arrives.
        box.removeAllViews();
        card(box, "Загружаю…", "", "", -1, null);
        // The callback compares this number with reloads, so an older, slower response cannot
        // overwrite a newer list: if reloads 3 and 4 finish in the order 4 then 3, only 4's list
        // is shown.
        int n = ++reloads;
        Api.async(() -> {
            JSONObject s = Api.obj(Api.rawGet("/api/admin/stats"));
            // If the stats request fails, the previous stats text stays in the header.
            if (s != null)
                stats = "игроков: " + s.optInt("users")
                    + "   уровней: " + s.optInt("levels")
                    + "   песен: " + s.optInt("songs");
            // The tab is read when the worker runs. A tab switch calls rebuild, which starts a new
            // reload; only the newest reload's list is shown.
            JSONArray d;
            if (tab.equals("users")) {
                d = Api.arr(Api.rawGet("/api/admin/users"));
            } else {
                d = Api.arr(Api.rawGet("/api/levels?sort=recent&limit=50"));
            }
            ui.post(() -> { if (n == reloads) { data = d; show(); } });
        });
    }

    void show() {
        box.removeAllViews();
        // Redraws the header so headSub picks up stats written by the worker.
        if (header != null) header.invalidate();
        if (data == null || data.length() == 0) {
            card(box, "Пусто или нет связи", "", "", -1, null);
            return;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (o == null) continue;
            if (tab.equals("users")) {
                String nm = o.optString("name");
                // Each user card captures the name and current ban and admin flags, so the menu
                // can offer the opposite action.
                card(box,
                    nm + (o.optBoolean("admin") ? "   ★ админ" : "")
                       + (o.optBoolean("banned") ? "   ⛔ бан" : ""),
                    "звёзд: " + o.optInt("stars")
                        + "   монет: " + o.optInt("coins")
                        + "   демонов: " + o.optInt("demons"),
                    "", -1, () -> userMenu(nm, o.optBoolean("banned"), o.optBoolean("admin")));
            } else {
                int id = o.optInt("id");
                String nm = o.optString("name");
                // The difficulty is clamped to 0..11 before indexing Gd.DIFFS, so -3 shows entry 0
                // and 15 shows entry 11, while card still gets the raw value.
                card(box, "#" + id + "  " + nm,
                    "автор: " + o.optString("author") + "   "
                        + Gd.DIFFS[Math.max(0, Math.min(11, o.optInt("difficulty")))],
                    (o.optBoolean("featured") ? "FEATURED  " : "")
                        + (o.optBoolean("epic") ? "EPIC" : ""),
                    o.optInt("difficulty"), () -> levelMenu(id, o.optString("name"), o.optBoolean("offline")));
            }
        }
    }

    // ---------- ИГРОК ----------
    void userMenu(String name, boolean banned, boolean admin) {
        // Branches follow the array order; index 5, Отмена, matches no branch and does nothing.
        GdDialog.items(this, name, new String[]{
            banned ? "Разбанить" : "Забанить",
            admin ? "Снять админку" : "Сделать админом",
            "Выдать награды",
            "Сбросить пароль",
            "Удалить игрока",
            "Отмена"
        }, idx -> {
            // Ban and admin send the negation of the flag captured when the card was built.
            if (idx == 0) post("/api/admin/ban", json("name", name, "ban", !banned));
            else if (idx == 1) post("/api/admin/grant", json("name", name, "admin", !admin));
            else if (idx == 2) give(name);
            else if (idx == 3) {
                GdDialog.input(this, "Новый пароль", "", "", true, pass -> {
                    // A cancelled dialog, or a password shorter than three characters after
                    // trimming, sends nothing.
                    if (pass == null || pass.trim().length() < 3) return;
                    post("/api/admin/reset-password",
                        json("name", name, "password", pass.trim()));
                });
            } else if (idx == 4) {
                confirm("Удалить игрока " + name + " и его уровни?", () ->
                    post("/api/admin/delete-user", json("name", name)));
            }
        });
    }

    void give(String name) {
        // Three chained dialogs collect stars, coins and demons; the request is built only after
        // the last one returns.
        GdDialog.input(this, "Звёзды (можно со знаком −)", "", "10", false, s ->
            GdDialog.input(this, "Монеты", "", "0", false, c ->
            GdDialog.input(this, "Демоны", "", "0", false, d -> {
                // Any non-numeric field makes parseInt throw, so nothing is sent and a toast asks
                // for numbers; stars "-5", coins "0", demons "1" post name with -5, 0 and 1.
                try {
                    JSONObject o = new JSONObject();
                    o.put("name", name);
                    o.put("stars", Integer.parseInt(s.trim()));
                    o.put("coins", Integer.parseInt(c.trim()));
                    o.put("demons", Integer.parseInt(d.trim()));
                    post("/api/admin/give", o.toString());
                } catch (Exception e) { toast("Нужны числа"); }
            })));
    }

    // ---------- УРОВЕНЬ ----------
    void levelMenu(int id, String nm, boolean offline) {
        GdDialog.items(this, "#" + id + "  " + nm, new String[]{
            "Оценить сложность",
            "FEATURED",
            "EPIC",
            "Сделать DAILY",
            "Сделать WEEKLY",
            "Офлайн-пак вкл/выкл",
            "Удалить уровень",
            "Отмена"
        }, idx -> {
            // Featured and epic are sent as raw JSON built around the numeric id, and EPIC sets
            // featured too. The offline option sends the inverse of the flag read when the card
            // was built, and deleting asks for confirmation first.
            if (idx == 0) {
                // The chosen position in Gd.DIFFS is sent as the difficulty number.
                GdDialog.items(this, "Сложность", Gd.DIFFS, d ->
                    post("/api/admin/rate", json2("id", id, "difficulty", d)));
            } else if (idx == 1) post("/api/admin/rate",
                "{\"id\":" + id + ",\"featured\":true}");
            else if (idx == 2) post("/api/admin/rate",
                "{\"id\":" + id + ",\"featured\":true,\"epic\":true}");
            else if (idx == 3) post("/api/admin/daily", "{\"id\":" + id + "}");
            else if (idx == 4) post("/api/admin/weekly", "{\"id\":" + id + "}");
            else if (idx == 5) post("/api/admin/offline",
                "{\"id\":" + id + ",\"offline\":" + !offline + "}");
            else if (idx == 6) confirm("Удалить уровень #" + id + "?", () ->
                post("/api/levels/" + id + "/delete", "{}"));
        });
    }

    void promote() {
        // Runs only after confirmation and sends an empty JSON body.
        confirm("Сделать текущий daily уровнем недели?", () ->
            post("/api/admin/daily-to-weekly", "{}"));
    }

    void broadcast() {
        GdDialog.input(this, "Объявление всем игрокам", "", "", false, t -> {
            // Blank or cancelled text is not sent.
            if (t == null || t.trim().isEmpty()) return;
            post("/api/admin/broadcast", json("text", t.trim()));
        });
    }

    // ---------- utils ----------
    String json(String k, String v) {
        // JSONObject.put declares a checked exception, so each helper falls back to an empty
        // object string.
        try { return new JSONObject().put(k, v).toString(); } catch (Exception e) { return "{}"; }
    }

    String json(String k, String v, String k2, boolean b) {
        try { return new JSONObject().put(k, v).put(k2, b).toString(); } catch (Exception e) { return "{}"; }
    }

    String json(String k, String v, String k2, String v2) {
        try { return new JSONObject().put(k, v).put(k2, v2).toString(); } catch (Exception e) { return "{}"; }
    }

    String json2(String k, int v, String k2, int v2) {
        try { return new JSONObject().put(k, v).put(k2, v2).toString(); } catch (Exception e) { return "{}"; }
    }

    /**
     * Common sender for every admin action: a toast, a worker request, then a result toast on the
     * UI thread.
     */
    void post(String path, String json) {
        toast("Отправляю…");
        Api.async(() -> {
            String r = Api.rawPost(path, json);
            ui.post(() -> {
                // A null response is reported as a connection or permission failure.
                toast(r != null ? "Готово" : "Не вышло — нет связи или прав");
                // Reloads after every attempt, success or not, so the list and stats show the
                // server's current state.
                reload();
            });
        });
    }
}
