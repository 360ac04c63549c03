/*
 * Shows incoming friend requests and the friend list in one scrolling box. build creates the box
 * and calls reload, which shows a loading card, fetches both lists off the main thread through
 * Api.async, and posts them to show, which rebuilds the box. Tapping a card opens a menu, and the
 * chosen action goes to act, which reloads the list only when the call succeeded.
 */
package com.syrevio.geodash;

import android.graphics.Color;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** Друзья и входящие заявки. */
public class FriendsActivity extends GdActivity {
    LinearLayout box;

    @Override protected int bgId() { return 15; }
    @Override protected int groundId() { return 9; }
    @Override protected int bgA() { return Color.rgb(190, 60, 170); }
    @Override protected String headTitle() { return "ДРУЗЬЯ"; }
    @Override protected String headSub() {
        return Api.online ? "заявки и друзья" : "офлайн — показаны последние данные"; }

    @Override protected void build() {
        box = scrollBox(0.04f, 0.20f, 0.92f, 0.64f);
        back(0.02f, 0.86f);
        reload();
    }

    void reload() {
        box.removeAllViews();
        card(box, "Загружаю…", "", "", -1, null);
        Api.async(() -> {
            JSONArray req = Api.friendRequests();
            JSONArray fr = Api.friends();
            // Both arrays are fetched on the worker thread; the views are touched only after
            // ui.post moves back to the UI thread.
            ui.post(() -> show(req, fr));
        });
    }

    void show(JSONArray req, JSONArray fr) {
        box.removeAllViews();
        // The fetch may have changed Api.online, which headSub reads, so the header is invalidated
        // to be drawn again.
        if (header != null) header.invalidate();
        // With both lists empty, a single card is shown, and its title uses Api.online to tell no
        // friends from no network.
        if (req.length() == 0 && fr.length() == 0) {
            card(box, Api.online ? "Пока нет друзей" : "Нет сети", "найди игроков в поиске", "", -1, null);
            return;
        }
        for (int i = 0; i < req.length(); i++) {
            JSONObject u = req.optJSONObject(i);
            if (u == null) continue;
            String name = u.optString("name");
            // Each card's lambda captures its own name, so the menu acts on that user; choice 0
            // sends accept and any other choice sends decline.
            card(box, name + "  [заявка]", "хочет дружить", "", -1, () ->
                menu(name, new String[]{"Принять", "Отклонить"},
                        choice -> act(choice == 0 ? "accept" : "decline", name)));
        }
        for (int i = 0; i < fr.length(); i++) {
            JSONObject u = fr.optJSONObject(i);
            if (u == null) continue;
            String name = u.optString("name");
            card(box, name, "★ " + u.optInt("stars") + "   монет: " + u.optInt("coins")
                    + "   демонов: " + u.optInt("demons") + "   уровней: " + u.optInt("levels"),
                "", -1, () -> menu(name, new String[]{"Профиль", "Удалить из друзей"}, choice -> {
                    if (choice == 0) go(ProfileActivity.class, "user", name);
                    else confirm("Удалить " + name + " из друзей?", () -> act("remove", name));
                }));
        }
    }

    void act(String action, String name) {
        Api.async(() -> {
            boolean ok = Api.friendAction(action, name);
            // A toast appears on both outcomes, reporting a failed call as queued; only success
            // posts reload back to the UI thread.
            toast(ok ? "Готово" : "Нет сети — встало в очередь");
            if (ok) ui.post(this::reload);
        });
    }
}
