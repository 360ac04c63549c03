/*
 * Shows a list of levels for a mode string taken from the intent, such as saved, my, featured,
 * epic, search:QUERY or user:NAME. Saved and my modes read levels from Store right away and build
 * cards with best progress. All other modes ask Api on a background thread and post the cards back
 * to the ui thread. Tapping a card opens a menu. Local levels can be played, edited, uploaded,
 * copied, deleted or commented on. Online levels are downloaded first, falling back to a saved
 * copy when the download fails.
 */
package com.syrevio.geodash;

import android.graphics.Color;
import android.widget.LinearLayout;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Лента уровней с сервера + сохранённые офлайн (SAVED), + Мои уровни. */
public class LevelListActivity extends GdActivity {
    /**
     * Stays "saved" when the intent carries no mode extra.
     */
    String mode = "saved";          // saved | my | featured | epic | search:QUERY | user:ИМЯ
    LinearLayout box;

    /**
     * Saved mode gets the green background and ground set, and every other mode gets the blue one.
     */
    @Override protected int bgId() { return mode.startsWith("saved") ? 10 : 2; }
    @Override protected int groundId() { return mode.startsWith("saved") ? 3 : 1; }
    @Override protected int bgA() {
        return mode.startsWith("saved") ? Color.rgb(25,170,110) : Color.rgb(30,95,225);
    }
    @Override protected String headTitle() {
        // The five-char prefix is cut off, so "user:bob" gives the title "УРОВНИ BOB".
        if (mode.startsWith("user:")) return "УРОВНИ " + mode.substring(5).toUpperCase();
        if (mode.startsWith("search:")) return "ПОИСК";
        switch (mode) { case "saved": return "SAVED";
            case "my": return "MY LEVELS"; case "epic": return "EPIC";
            case "featured": return "FEATURED"; default: return "ОНЛАЙН-УРОВНИ"; }
    }
    @Override protected String headSub() {
        if (mode.equals("saved")) return "лежат в assets/saved — играются без интернета";
        return Api.online ? "сервер онлайн" : "офлайн — показан кэш";
    }

    @Override protected void build() {
        String m = getIntent().getStringExtra("mode"); if (m != null) mode = m;
        box = scrollBox(0.04f, 0.2f, 0.92f, 0.64f);
        back(0.04f, 0.86f);
        btn("ОБНОВИТЬ", Ui.I_REFRESH, Color.rgb(160,170,210), Color.rgb(70,80,130), 0.20f, 0.86f, 0.18f, 0.11f, this::load);
        load();
    }

    void load() {
        // Clears old cards so that ОБНОВИТЬ rebuilds the list instead of adding to it.
        box.removeAllViews();
        if (mode.equals("saved") || mode.equals("my")) {
            List<Level> list = mode.equals("saved") ? Store.savedLevels() : Store.myLevels();
            if (list.isEmpty()) {
                card(box, "Пусто", mode.equals("saved") ? "сохрани уровень из онлайна или CREATOR → SEARCH" : "создай уровень в EDITOR", "", -1, null);
                return;
            }
            for (Level L : list) {
                // best[0] is shown with no decimals, so 87.6 becomes "88%".
                double[] best = Store.progress(L);
                levelCard(box, L, L.settings.name + (L.settings.serverId > 0 ? "  #" + L.settings.serverId : ""),
                        "автор: " + L.settings.author + "   " + Gd.DIFFS[L.settings.difficulty]
                                + (Music.isCached(L.settings.songId) ? "   ♪ офлайн" : ""),
                        String.format("%.0f%%", best[0]), L.settings.difficulty, () -> localMenu(L));
            }
            return;
        }
        // This placeholder stays until the posted block below clears the box.
        card(box, "Загружаю…", "", "", -1, null);
        Api.async(() -> {
            JSONArray arr;
            // The prefix cut gives the query, so "search:abc" searches "abc" sorted by recent;
            // featured, epic and the default ask for those lists with an empty query.
            if (mode.startsWith("user:")) arr = Api.levelsOf(mode.substring(5));
            else if (mode.startsWith("search:")) arr = Api.levels(mode.substring(7), "recent", -1);
            else if (mode.equals("featured")) arr = Api.levels("", "featured", -1);
            else if (mode.equals("epic")) arr = Api.levels("", "epic", -1);
            else arr = Api.levels("", "recent", -1);
            java.util.List<org.json.JSONObject> rows = new java.util.ArrayList<>();
            // Entries that are not JSON objects are skipped, so an array with only such entries
            // shows "Ничего не найдено".
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.optJSONObject(i);
                if (o != null) rows.add(o);
            }
            // Cards are built on the ui thread because the box view is changed there.
            ui.post(() -> {
                box.removeAllViews();
                if (rows.isEmpty()) { card(box, "Ничего не найдено", "", "", -1, null); return; }
                for (org.json.JSONObject o : rows) {
                    int sid = o.optInt("id");
                    // Epic takes the place of featured when both flags are set, and a check mark
                    // shows the level is already in SAVED.
                    String badge = (o.optBoolean("daily") ? " [DAILY]" : "")
                            + (o.optBoolean("weekly") ? " [WEEKLY]" : "")
                            + (o.optBoolean("epic") ? " [EPIC]" : o.optBoolean("featured") ? " [FEATURED]" : "")
                            + (o.optBoolean("offline") ? " [OFFLINE]" : "")
                            + (Store.isSaved(sid) ? "  ✔" : "");
                    // Difficulty is capped at 11 before it picks the Gd.DIFFS label and card
                    // style, so a value of 14 is shown as 11.
                    card(box, "#" + sid + "  " + o.optString("name") + badge,
                            "автор: " + o.optString("author") + "   ★" + o.optInt("stars") + "   ♥" + o.optInt("likes") + "   ↓" + o.optInt("downloads"),
                            Gd.DIFFS[Math.min(11, o.optInt("difficulty"))], Math.min(11, o.optInt("difficulty")), () -> onlineMenu(o));
                }
            });
        });
    }

    /** комментарии уровня: список по ID + добавить свой (нужен вход в аккаунт) */
    void comments(Level L) {
        int sid = L.settings.serverId;
        // Comments are keyed by server id, so levels that were never uploaded (id 0 or below) are
        // refused.
        if (sid <= 0) { toast("Уровень не с сервера"); return; }
        toast("Загружаю комментарии…");
        Api.async(() -> {
            JSONArray arr = Api.comments(sid);
            StringBuilder sb = new StringBuilder();
            // At most the first 12 comments are shown.
            if (arr != null) for (int i = 0; i < Math.min(12, arr.length()); i++) {
                JSONObject c = arr.optJSONObject(i);
                if (c != null) sb.append(c.optString("author")).append(": ").append(c.optString("text")).append("\n");
            }
            if (sb.length() == 0) sb.append("Комментариев пока нет — будь первым.");
            runOnUiThread(() -> GdDialog.message(this, "КОММЕНТАРИИ", sb.toString(),
                new String[]{"НАПИСАТЬ", "ЗАКРЫТЬ"}, i -> {
                    // Index 0 is НАПИСАТЬ, and any other choice just closes.
                    if (i != 0) return;
                    if (!Store.loggedIn()) { toast("Нужен вход в аккаунт"); return; }
                    GdDialog.input(this, "Комментарий", "что скажешь об уровне?", "", false, text -> {
                        // Blank input is dropped, and the text is trimmed before it is sent.
                        if (text == null || text.trim().isEmpty()) return;
                        Api.async(() -> { boolean ok = Api.addComment(sid, text.trim());
                            runOnUiThread(() -> toast(ok ? "Отправлено" : "Не отправилось")); });
                    });
                }));
        });
    }

    void localMenu(Level L) {
        boolean mine = mode.equals("my");
        // The two option lists differ in length, so the same index can mean a different action
        // depending on mine.
        String[] opts = mine
            ? new String[]{"Играть", "Тренировка", "Редактировать", "Залить на сервер", "Удалить", "Комментарии"}
            : new String[]{"Играть", "Тренировка", "Копировать в мои", "Удалить из SAVED", "Комментарии"};
        menu(L.settings.name, opts, i -> {
            if (i == 0) GameActivity.play(this, L, false);
            else if (i == 1) GameActivity.play(this, L, true);
            else if (i == 2) { if (mine) EditorCanvasActivity.edit(this, L); else copyToMine(L); }
            else if (i == 3) { if (mine) upload(L); else confirm("Удалить из SAVED?", () -> { Store.savedFile(L.settings.serverId).delete(); load(); }); }
            else if (i == (mine ? 5 : 4)) comments(L);
            else if (i == 4) confirm("Удалить уровень?", () -> { new File(Store.levels(), Store.safe(L.settings.localId) + ".gdl").delete(); load(); });
        });
    }

    void upload(Level L) {
        if (!Store.loggedIn()) { toast("Сначала войди в аккаунт"); return; }
        toast("Заливаю…");
        // An id above 0 means the upload worked; the new server id is written back into the same
        // .gdl file, so the card then shows "#id".
        Api.async(() -> { int id = Api.uploadLevel(L); ui.post(() -> {
            if (id > 0) { L.settings.serverId = id; Store.writeFile(
                new File(Store.levels(), Store.safe(L.settings.localId) + ".gdl"), L.toJson());
                toast("Готово, ID #" + id); } else toast("Нет сети — уедет позже");
            // The list reloads whether or not the upload worked.
            load(); }); });
    }

    void copyToMine(Level src) {
        // copyMode 0 blocks copying, 1 requires the author's password, and any other value copies
        // straight away.
        if (src.settings.copyMode == 0) { toast("Автор закрыл копирование"); return; }
        if (src.settings.copyMode == 1) askPassword("Пароль автора для копирования:", pw -> {
            if (!pw.equals(src.settings.copyPassword)) { toast("Неверный пароль"); return; }
            doCopy(src);
        });
        else doCopy(src);
    }
    void doCopy(Level src) {
        // The copy is rebuilt from src's JSON and gets a fresh 32-hex-char local id. Its server id
        // is reset to 0, so it counts as not uploaded, and copying of the copy itself is locked.
        Level copy = Level.parse(src.toJson());
        copy.settings.localId = UUID.randomUUID().toString().replace("-", "");
        copy.settings.serverId = 0;
        copy.settings.name = src.settings.name + " (копия)";
        copy.settings.author = Store.user();
        copy.settings.copyMode = 0; copy.settings.copyPassword = "";
        Store.writeFile(new File(Store.levels(), Store.safe(copy.settings.localId) + ".gdl"), copy.toJson());
        toast("Скопировано в MY LEVELS");
    }

    void onlineMenu(JSONObject o) {
        int sid = o.optInt("id");
        menu("#" + sid + "  " + o.optString("name"),
                new String[]{"Играть", "Сохранить офлайн", "Копировать в мои", "Лайк", "Профиль автора"}, i -> {
            if (i == 0) fetchThen(sid, lv -> GameActivity.play(this, lv, false));
            else if (i == 1) fetchThen(sid, lv -> toast("Сохранено в SAVED"));
            else if (i == 2) fetchThen(sid, this::copyToMine);
            else if (i == 3) Api.async(() -> { Api.like(sid); ui.post(() -> toast("Лайк отправлен")); });
            else go(com.syrevio.geodash.ProfileActivity.class, "user", o.optString("author"));
        });
    }

    void fetchThen(int sid, java.util.function.Consumer<Level> action) {
        toast("Скачиваю…");
        Api.async(() -> {
            Level L = Api.downloadLevel(sid);
            // When the download returns null, a saved copy of the same id is used if there is one.
            if (L == null && Store.isSaved(sid)) L = Store.loadSaved(sid);
            // ready is a final copy of L for the lambda; a null result shows the no-network
            // message instead of running action.
            Level ready = L; ui.post(() -> { if (ready == null) toast("Нет сети и уровень не сохранён"); else action.accept(ready); });
        });
    }
}
