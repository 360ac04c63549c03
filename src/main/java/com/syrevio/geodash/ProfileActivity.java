/*
 * Shows an account profile, either the signed-in player's or another player's named by the "user"
 * intent extra. build() picks the action buttons by whose profile it is, then calls load(). load()
 * fetches the account on an Api.async task and, through ui.post, refills the scroll box with
 * server cards followed by local statistics cards. The login dialog sends both sign-in and
 * registration to auth(). On success, auth() stores the token, name and admin flag through
 * Store.setAccount, points who at the new user and rebuilds the screen.
 */
package com.syrevio.geodash;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** Профиль: наш сервер (онлайн), локальная статистика, свой или чужой. */
public class ProfileActivity extends GdActivity {

    /**
     * Scroll container that load() empties and refills on every call, first with a placeholder and
     * then with the result cards.
     */
    LinearLayout box;
    /**
     * Name of the shown profile; an empty value means nobody is signed in and no other player was
     * requested.
     */
    String who;
    /**
     * Last account object fetched by load(), or null when that fetch returned nothing; it is
     * assigned on the worker task.
     */
    JSONObject acc;

    @Override protected int bgId() { return 8; }
    @Override protected int groundId() { return 3; }
    @Override protected int bgA() { return Color.rgb(45, 115, 210); }
    @Override protected String headTitle() {
        // The title can be asked for while who is still null, so null and empty both fall back to
        // the generic heading.
        return who == null || who.isEmpty() ? "АККАУНТ" : who.toUpperCase();
    }
    @Override protected String headSub() {
        // The subtitle is empty while online and warns about stale data otherwise.
        return Api.online ? "" : "офлайн — показаны последние данные";
    }

    @Override protected void build() {
        who = getIntent().getStringExtra("user");
        // With no extra, the screen shows the signed-in player's own profile.
        if (who == null || who.isEmpty()) who = Store.user();

        box = scrollBox(0.06f, 0.19f, 0.88f, 0.60f);

        // The comparison ignores case, so an extra of "alex" with a stored user "Alex" still
        // counts as one's own profile and gets the account buttons.
        if (who.isEmpty() || who.equalsIgnoreCase(Store.user())) {
            btn(Store.loggedIn() ? "СМЕНИТЬ АККАУНТ" : "ВОЙТИ",
                Ui.I_PROFILE, Color.rgb(120, 190, 255), Color.rgb(30, 90, 190),
                0.06f, 0.82f, 0.22f, 0.12f, this::login);
            if (Store.loggedIn()) {
                btn("ВЫЙТИ", Ui.I_CROSS, Color.rgb(230, 110, 110), Color.rgb(140, 40, 50),
                    0.30f, 0.82f, 0.18f, 0.12f, () -> {
                        // Clearing the token, name and admin flag and then rebuilding swaps these
                        // buttons for a single ВОЙТИ.
                        Store.setAccount("", "", false);
                        toast("Вышли из аккаунта");
                        rebuild();
                    });
            }
        } else {
            btn("В ДРУЗЬЯ", Ui.I_FRIENDS, Color.rgb(255, 150, 200), Color.rgb(160, 50, 110),
                0.06f, 0.82f, 0.22f, 0.12f, () -> Api.async(() -> {
                    boolean ok = Api.friendAction("request", who);
                    // A false result from friendAction is reported as queued, not as a failure.
                    toast(ok ? "Запрос отправлен" : "Нет сети — встало в очередь");
                }));
            btn("ЕГО УРОВНИ", Ui.I_ONLINE, Color.rgb(120, 220, 255), Color.rgb(20, 110, 180),
                0.30f, 0.82f, 0.22f, 0.12f,
                () -> go(LevelListActivity.class, "mode", "user:" + who));
        }
        back(0.80f, 0.82f);

        load();
    }

    void load() {
        box.removeAllViews();
        card(box, "Загружаю…", "", "", -1, null);
        // The name is copied so the task uses the value from this call even if auth() changes who
        // before the task runs.
        String w = who;
        Api.async(() -> {
            // The own profile comes from Api.me() and any other one from Api.user(w).
            JSONObject a = (w.isEmpty() || w.equalsIgnoreCase(Store.user())) ? Api.me() : Api.user(w);
            acc = a;
            ui.post(() -> {
                box.removeAllViews();
                if (a != null) {
                    card(box, a.optString("name"),
                        "★ звёзды: " + a.optInt("stars") + "   монеты: " + a.optInt("coins"), "", -1, null);
                    card(box, "Демоны: " + a.optInt("demons"),
                        "уровней: " + a.optInt("levels") + "   друзей: " + a.optInt("friends")
                        + "   попыток: " + a.optInt("attempts"),
                        a.optBoolean("admin") ? "админ" : "", -1, null);
                } else {
                    // A null result is worded by login state: no connection when signed in, not
                    // signed in otherwise.
                    card(box, Store.loggedIn() ? "Нет связи с сервером" : "Ты не вошёл в аккаунт",
                        "локальная статистика ниже работает всегда", "", -1, null);
                }
                // The local, folder and server cards are added whether or not the fetch succeeded.
                card(box, "Локально", "монет: " + Store.coinsTotal() + "   демонов пройдено: "
                    + Store.demonsBeaten() + "   своих уровней: " + Store.myLevels().size(), "", -1, null);
                card(box, "Папка данных", Store.assets().getAbsolutePath(), "", -1, null);
                card(box, "Сервер", Store.host() + ":" + Store.port()
                    + (Api.online ? "   (онлайн)" : "   (офлайн)"), "", -1, null);
            });
        });
    }

    // ---- вход / регистрация ----
    void login() {
        // A one-element array lets the lambdas below use the fields that are assigned after the
        // dialog is created.
        final EditText[] f = new EditText[2];
        // The fields are read when the button is pressed, so f is filled in by then. This button
        // always signs in, also after a registration attempt.
        android.widget.LinearLayout box = GdDialog.custom(this, "ВХОД В GEO DASH", "ВОЙТИ", () ->
            auth(f[0].getText().toString(), f[1].getText().toString(), false));
        f[0] = field(box, "имя игрока", Store.user(), false);
        f[1] = field(box, "пароль", "", true);
        // Registration reuses the same two fields and differs from the dialog button only by
        // passing register=true.
        Ui.GdBtn reg = new Ui.GdBtn(this).set("РЕГИСТРАЦИЯ", Ui.I_PLUS,
            Color.rgb(120, 190, 255), Color.rgb(30, 90, 190));
        reg.setOnClickListener(v -> auth(f[0].getText().toString(), f[1].getText().toString(), true));
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, (int) (H * 0.13f));
        lp.setMargins(0, 16, 0, 0);
        box.addView(reg, lp);
    }

    EditText field(android.widget.LinearLayout box, String hint, String value, boolean pass) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        e.setTextColor(Gd.PAPER);
        e.setHintTextColor(Gd.DIM);
        e.setBackgroundColor(Color.rgb(20, 18, 48));
        e.setPadding(20, 14, 20, 14);
        e.setSingleLine(true);
        // Only the password field gets masked input.
        if (pass) e.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 12, 0, 0);
        box.addView(e, lp);
        return e;
    }

    void auth(String name, String pass, boolean register) {
        Api.async(() -> {
            JSONObject r = register ? Api.register(name, pass) : Api.login(name, pass);
            ui.post(() -> {
                if (r != null && r.optBoolean("ok")) {
                    JSONObject a = r.optJSONObject("account");
                    Store.setAccount(r.optString("token"),
                        a != null ? a.optString("name") : name,
                        a != null && a.optBoolean("admin"));
                    toast("Привет, " + Store.user() + "!");
                    who = Store.user();
                    rebuild();
                } else {
                    // The server's "error" text comes first, then "Не вышло" when the reply lacks
                    // it; with no reply, the message depends on Api.online.
                    String err = r != null ? r.optString("error", "Не вышло")
                        : (Api.online ? "Ошибка" : "Нет сети — но играть офлайн можно");
                    toast(err);
                }
            });
        });
    }
}
