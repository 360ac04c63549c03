/*
 * Shows the login screen and opens MainActivity once an account is confirmed or the server cannot
 * be reached. build calls auto, which checks a saved token through Api.me on the background pool.
 * A valid token stores the name and admin flag and enters the game, an unreachable server lets the
 * player in anyway, and a reachable server that rejects the token clears it. go handles typed
 * login or registration. Both paths report through say, which sets text and busy, the fields
 * MsgView draws, and repaints on the UI thread.
 */
package com.syrevio.geodash;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/** Вход / регистрация. Без аккаунта игра не пускает. */
public class AuthActivity extends GdActivity {

    @Override protected int bgA() { return Gd.BG_BLUE; }
    @Override protected String headTitle() { return "GEO DASH"; }
    @Override protected String headSub() { return "вход в аккаунт"; }

    EditText name, pass;
    Ui.GdBtn bLogin, bReg, bRetry;
    Ui.GdBtn bOffline;
    MsgView msg;
    /**
     * These start in the busy state so the buttons stay locked until auto decides what to show.
     */
    String text = "Проверяю вход…";
    boolean busy = true;

    @Override
    protected void build() {
        msg = new MsgView(this);
        root.addView(msg, Ui.lp(W, H, 0.05f, 0.17f, 0.9f, 0.7f));

        name = input("имя", Store.user(), 0.34f, 0.33f, 0.32f, 0.10f);
        pass = input("пароль", "", 0.34f, 0.45f, 0.32f, 0.10f);
        pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);

        bLogin = btn("ВОЙТИ", Ui.I_CHECK, Color.rgb(120, 255, 170), Color.rgb(20, 150, 100),
                0.34f, 0.58f, 0.155f, 0.11f, () -> go(false));
        bReg = btn("РЕГИСТРАЦИЯ", Ui.I_PLUS, Color.rgb(120, 200, 255), Color.rgb(25, 95, 190),
                0.505f, 0.58f, 0.155f, 0.11f, () -> go(true));
        bRetry = btn("ПОВТОРИТЬ", Ui.I_REFRESH, Color.rgb(170, 175, 215), Color.rgb(70, 76, 130),
                0.34f, 0.71f, 0.155f, 0.09f, () -> auto());
        bOffline = btn("ИГРАТЬ ОФЛАЙН", Ui.I_DOWNLOAD, Color.rgb(255, 200, 90), Color.rgb(170, 115, 10),
                0.505f, 0.71f, 0.155f, 0.09f, () -> enter());
        // The offline button stays hidden until a typed attempt fails with the server unreachable
        // while an account is still saved.
        bOffline.setVisibility(View.GONE);
        auto();
    }

    void say(String s, boolean busyNow) {
        text = s; busy = busyNow;
        // say is called from pool threads, so the repaint and button changes are posted to the UI
        // thread. Retry stays enabled even while busy.
        ui.post(() -> {
            if (msg != null) msg.invalidate();
            if (bLogin != null) bLogin.setEnabled(!busyNow);
            if (bReg != null) bReg.setEnabled(!busyNow);
        });
    }

    void enter() {
        // finish removes this screen, so Back from the main screen does not return here.
        ui.post(() -> { go(MainActivity.class); finish(); });
    }

    /** Уже вошли когда-то — проверяем токен и заходим сами. */
    void auto() {
        if (bOffline != null) bOffline.setVisibility(View.GONE);
        if (!Store.loggedIn()) { say("Войди в аккаунт или создай новый — без него в игру не пустим", false); return; }
        say("Захожу как " + Store.user() + "…", true);
        Api.async(() -> {
            JSONObject a = Api.me();
            if (a != null && !a.optString("name").isEmpty()) {
                Store.setAccount(Store.token(), a.optString("name"), a.optBoolean("admin", false));
                enter();
            } else if (!Api.online) {
                // сервер недоступен — пускаем в игру как есть
                enter();
            } else {
                // Only the token is cleared; the name is kept so the name field can show it again.
                Store.setAccount("", Store.user(), false);
                say("Сохранённый вход больше не подходит — войди заново", false);
            }
        });
    }

    void go(boolean registering) {
        String n = name.getText().toString().trim();
        String p = pass.getText().toString();
        // The name is trimmed before the 3-character check, but the password is checked and sent
        // as typed.
        if (n.length() < 3 || p.length() < 3) { say("Имя и пароль — от 3 символов", false); return; }
        say(registering ? "Регистрирую…" : "Вхожу…", true);
        Api.async(() -> {
            JSONObject r = registering ? Api.register(n, p) : Api.login(n, p);
            // Success requires ok=true. If the reply has no "account" object, the typed name is
            // stored and admin is false.
            if (r != null && r.optBoolean("ok")) {
                JSONObject a = r.optJSONObject("account");
                Store.setAccount(r.optString("token"),
                        a != null ? a.optString("name", n) : n,
                        a != null && a.optBoolean("admin"));
                enter();
            } else {
                String err = r != null ? r.optString("error", "Ошибка") : "Сервер недоступен";
                // When the server was unreachable, this message replaces any server error text.
                if (!Api.online) {
                    err = "Сервер недоступен. Проверь интернет и нажми «ПОВТОРИТЬ».";
                    // The offline button is shown only when a token is already stored, since
                    // otherwise enter would open the game with no account.
                    if (Store.loggedIn()) ui.post(() -> bOffline.setVisibility(View.VISIBLE));
                }
                say(err, false);
            }
        });
    }

    /** Плашка с подписями полей и статусом входа. */
    class MsgView extends View {
        MsgView(android.content.Context c) { super(c); }
        @Override protected void onDraw(android.graphics.Canvas c) {
            // The glass box spans 27–73% of the width and 14–82% of the height, behind the input
            // fields.
            android.graphics.RectF box = new android.graphics.RectF(getWidth() * .27f, getHeight() * .14f,
                    getWidth() * .73f, getHeight() * .82f);
            Gd.glass(c, box, 22);
            // The font size is 1.6% of the view width, capped at 22 px.
            float fs = Math.min(getWidth() * .016f, 22f);
            Gd.outlined(c, "вход запоминается — дальше игра заходит сама", box.centerX(), box.top + fs * 2.1f, fs, Gd.GOLD, android.graphics.Paint.Align.CENTER);
            Gd.outlined(c, "Имя", box.left + 18, getHeight() * .245f, fs, Gd.PAPER, android.graphics.Paint.Align.LEFT);
            Gd.outlined(c, "Пароль", box.left + 18, getHeight() * .415f, fs, Gd.PAPER, android.graphics.Paint.Align.LEFT);
            // Status text is drawn plain while busy and in gold once an attempt has finished.
            if (text != null && !text.isEmpty()) Gd.outlined(c, text, getWidth() / 2f, getHeight() * .95f, fs, busy ? Gd.PAPER : Gd.GOLD, android.graphics.Paint.Align.CENTER);
        }
    }

    /**
     * Back closes the whole task, so the game cannot be reached without passing this screen.
     */
    @Override public void onBackPressed() { finishAffinity(); }

    @Override protected int bgId() { return 1; }
    @Override protected int groundId() { return 1; }
}
