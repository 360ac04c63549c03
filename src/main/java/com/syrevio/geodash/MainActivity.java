/*
 * Runs the main menu screen. The first instance in a process starts a one-off background startup:
 * it prepares the soundtrack, starts the menu music, syncs, loads the account and checks for
 * updates. Later instances only reload the account. status and statusView are static, so a
 * background thread started by an earlier instance still updates whichever menu is showing now.
 * setStatus stores the text and posts a redraw. build lays out the buttons using fractional
 * positions and adds a full-screen StatusView, which draws the user, totals and status line.
 */
package com.syrevio.geodash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import org.json.JSONObject;

/** Main menu: the PLAY button, four secondary buttons, a row of icon
 *  buttons, and stars/coins/demons in the corner. */
public class MainActivity extends GdActivity {
    /**
     * Being static, the flag persists while the process lives, so the startup branch runs at most
     * once even if the activity is recreated.
     */
    static boolean started; // startup sync already ran
    static String status = "Запуск…";   // static with statusView, so a recreated menu shows the startup's progress
    /**
     * This is written from background threads and read in StatusView.onDraw. While it is null,
     * stars show as 0 and coins and demons fall back to the local totals.
     */
    JSONObject account;

    @Override protected String headTitle() { return "GEO DASH"; }
    @Override protected String headSub() { return "by Example Studio"; }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!started) {
            started = true;
            Api.async(new Runnable() { public void run() {
                setStatus("Готовлю встроенный саундтрек…");
                Soundtrack.ensureAll();
                // Music is started through ui.post rather than directly from this background
                // thread.
                ui.post(new Runnable() { public void run() { Music.play(-1, 0, 0.6f, true); } });
                setStatus("Синхронизация…");
                Api.sync(null);
                account = Api.me();
                // The final message depends on Api.online as it stands after the sync.
                setStatus(Api.online ? "Готово" : "Оффлайн — доступны локальные и сохранённые уровни");
                Updater.check(MainActivity.this);
            }});
        } else {
            Api.async(new Runnable() { public void run() {
                account = Api.me();
                // A redraw is requested so the newly loaded totals appear.
                ui.post(new Runnable() { public void run() { if (statusView != null) statusView.invalidate(); } });
            }});
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Restarts the id -1 menu track whenever Music.currentId is anything other than -1.
        if (Music.currentId != -1) Music.play(-1, 0, 0.6f, true);
    }

    /**
     * Safe to call from any thread: it writes the static text, then posts the invalidate so the
     * redraw happens via ui.
     */
    void setStatus(String s) {
        status = s;
        ui.post(new Runnable() { public void run() { if (statusView != null) statusView.invalidate(); } });
    }

    /**
     * build replaces this on each creation. The null check in callers covers the time before the
     * first build.
     */
    static StatusView statusView;

    @Override protected void build() {
        // PLAY — the big animated button
        PlayView play = new PlayView(this);
        play.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                Music.sfx("click");
                go(PlayActivity.class);
            }
        });
        // The width is 30% of H in pixels, turned into a fraction of W and centred. With W=2000
        // and H=1000, the button is 300 px wide (0.15 of W), so x = 0.425.
        float btnW = H * 0.30f;
        root.addView(play, Ui.lp(W, H, 0.5f - (btnW / W) / 2f, 0.34f, btnW / W, 0.30f));

        // the four secondary buttons
        btn("EDITOR", "мои уровни", Ui.I_EDIT, Color.rgb(255, 180, 70), Color.rgb(175, 95, 10),
            0.05f, 0.36f, 0.22f, 0.13f, new Runnable() { public void run() { go(EditorActivity.class); } });
        btn("CREATOR", "поиск и daily", Ui.I_ONLINE, Color.rgb(90, 170, 255), Color.rgb(25, 80, 180),
            0.05f, 0.52f, 0.22f, 0.13f, new Runnable() { public void run() { go(CreatorActivity.class); } });
        btn("SAVED", "офлайн-уровни", Ui.I_DOWNLOAD, Color.rgb(120, 230, 160), Color.rgb(30, 130, 80),
            0.73f, 0.36f, 0.22f, 0.13f, new Runnable() { public void run() {
                go(LevelListActivity.class, "mode", "saved"); } });
        btn("DAILY", "день и неделя", Ui.I_DAILY, Color.rgb(210, 140, 255), Color.rgb(110, 40, 180),
            0.73f, 0.52f, 0.22f, 0.13f, new Runnable() { public void run() { go(DailyActivity.class); } });

        // small icons bottom row
        btn("", Ui.I_PROFILE, Color.rgb(120, 190, 255), Color.rgb(30, 90, 190),
            0.30f, 0.78f, 0.09f, 0.16f, new Runnable() { public void run() { go(ProfileActivity.class); } })
            .caption("ПРОФИЛЬ");
        btn("", Ui.I_FRIENDS, Color.rgb(255, 150, 200), Color.rgb(160, 50, 110),
            0.40f, 0.78f, 0.09f, 0.16f, new Runnable() { public void run() { go(FriendsActivity.class); } })
            .caption("ДРУЗЬЯ");
        btn("", Ui.I_SETTINGS, Color.rgb(160, 170, 200), Color.rgb(70, 80, 120),
            0.50f, 0.78f, 0.09f, 0.16f, new Runnable() { public void run() { go(SettingsActivity.class); } })
            .caption("НАСТРОЙКИ");
        // Repeats the sync and account load in the background and reports progress through
        // setStatus.
        btn("", Ui.I_REFRESH, Color.rgb(120, 220, 180), Color.rgb(30, 120, 100),
            0.60f, 0.78f, 0.09f, 0.16f, new Runnable() { public void run() {
                Api.async(new Runnable() { public void run() {
                    setStatus("Синхронизация…");
                    Api.sync(null);
                    account = Api.me();
                    setStatus(Api.online ? "Синхронизировано" : "Нет сети");
                }});
            }}).caption("СИНХРО");
        // The admin button is added only when Store.admin() is true at build time.
        if (Store.admin()) {
            btn("", Ui.I_ADMIN, Color.rgb(255, 110, 110), Color.rgb(150, 30, 40),
                0.70f, 0.78f, 0.09f, 0.16f, new Runnable() { public void run() { go(AdminActivity.class); } })
                .caption("АДМИНКА");
        }

        // status strip
        statusView = new StatusView(this);
        // Added last and sized to match the parent, so it draws over everything built above.
        root.addView(statusView, new android.widget.FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Re-posts itself every 33 ms and adds 0.033 each time, so t advances at roughly one unit per
     * second and drives the animation in Gd.playButton.
     */
    class PlayView extends View {
        double t = 0;
        PlayView(Context c) {
            super(c);
            setClickable(true);
            postDelayed(new Runnable() {
                public void run() { t += 0.033; invalidate(); postDelayed(this, 33); }
            }, 33);
        }
        @Override protected void onDraw(Canvas c) {
            Gd.playButton(c, new RectF(0, 0, getWidth(), getHeight()), t);
        }
    }

    class StatusView extends View {
        StatusView(Context c) { super(c); }
        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            // The pill sits top-right: from 73% to 98% of the width, and from 3% to 20% of the
            // height.
            RectF pill = new RectF(w - w * 0.27f, h * 0.03f, w - w * 0.02f, h * 0.17f + h * 0.03f);
            Gd.glass(c, pill, 16);
            Gd.outlined(c, Store.loggedIn() ? Store.user() : "Гость",
                pill.left + 16, pill.top + pill.height() * 0.40f, Math.min(26, w * 0.022f),
                Gd.PAPER, android.graphics.Paint.Align.LEFT);
            // coins and demons show at least the locally recorded totals
            Gd.outlined(c, "★ " + (account != null ? account.optInt("stars") : 0)
                    + "   ◉ " + Math.max(account != null ? account.optInt("coins") : 0, Store.coinsTotal())
                    + "   ☠ " + Math.max(account != null ? account.optInt("demons") : 0, Store.demonsBeaten()),
                pill.left + 16, pill.top + pill.height() * 0.78f, Math.min(20, w * 0.017f),
                Gd.GOLD, android.graphics.Paint.Align.LEFT);
            // version + sync status along the bottom edge
            c.drawRect(0, h - h * 0.06f, w, h, Gd.fill(Color.argb(170, 8, 6, 22)));
            // The status text starts 22 px after the measured width of the version string, so the
            // two never overlap.
            float versionSize = Math.min(15, w * 0.013f);
            Gd.outlined(c, "v1.6.0", 12, h - h * 0.018f, versionSize,
                Color.argb(225, 200, 215, 250), android.graphics.Paint.Align.LEFT);
            Gd.outlined(c, status, Gd.textWidth("v1.6.0", versionSize) + 22, h - h * 0.018f,
                Math.min(18, w * 0.016f), Gd.PAPER, android.graphics.Paint.Align.LEFT);
            // The online/offline marker is right-aligned 14 px from the right edge. It is lime
            // when online and gold when offline.
            Gd.outlined(c, Api.online ? "● ОНЛАЙН" : "● ОФЛАЙН", w - 14, h - h * 0.018f,
                Math.min(18, w * 0.016f), Api.online ? Gd.LIME : Gd.GOLD, android.graphics.Paint.Align.RIGHT);
        }
    }
}
