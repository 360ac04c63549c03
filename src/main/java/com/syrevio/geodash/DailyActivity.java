/*
 * Shows the current daily or weekly level on a drawn card and lets the user play it or keep it
 * offline. build picks the starting tab from the tab extra and lays out the buttons and card. It
 * then loads both feeds in one background task and posts refresh to the UI thread. Switching tabs
 * only flips weeklyTab and redraws. cur and curLevel pick the matching JSON, so the card, play and
 * save all read the same selection. Until the feeds arrive, or if they hold no level, curLevel is
 * null.
 */
package com.syrevio.geodash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.json.JSONObject;

/** Уровень дня (и вкладка — недели). */
public class DailyActivity extends GdActivity {
    /**
     * Both stay null until the background task in build assigns them.
     */
    JSONObject daily, weekly;
    boolean weeklyTab;
    CardView card;

    @Override protected int bgId() { return 16; }
    @Override protected int groundId() { return 7; }
    @Override protected int bgA() { return Color.rgb(160, 60, 220); }
    @Override protected String headTitle() { return weeklyTab ? "УРОВЕНЬ НЕДЕЛИ" : "УРОВЕНЬ ДНЯ"; }
    @Override protected String headSub() { return "качается автоматически и играется без интернета"; }

    @Override protected void build() {
        // Any tab value other than weekly, including none, starts on the daily tab.
        weeklyTab = "weekly".equals(getIntent().getStringExtra("tab"));
        btn("DAILY", Ui.I_DAILY, Color.rgb(120, 200, 255), Color.rgb(30, 90, 190),
                0.08f, 0.20f, 0.18f, 0.12f, () -> { weeklyTab = false; refresh(); });
        btn("WEEKLY", Ui.I_WEEKLY, Color.rgb(220, 150, 255), Color.rgb(120, 50, 190),
                0.28f, 0.20f, 0.18f, 0.12f, () -> { weeklyTab = true; refresh(); });

        card = new CardView(this);
        root.addView(card, Ui.lp(W, H, 0.08f, 0.35f, 0.84f, 0.34f));

        btn("ИГРАТЬ", Ui.I_PLAY, Color.rgb(120, 255, 170), Color.rgb(20, 150, 100),
                0.08f, 0.72f, 0.22f, 0.13f, this::play);
        btn("СОХРАНИТЬ", Ui.I_DOWNLOAD, Color.rgb(120, 220, 255), Color.rgb(20, 110, 180),
                0.33f, 0.72f, 0.22f, 0.13f, this::save);
        back(0.80f, 0.72f);

        Api.async(() -> {
            // Both feeds load in one task, so the card updates once after both calls return. The
            // redraw is posted because views must be touched on the UI thread.
            daily = Api.daily(); weekly = Api.weekly();
            ui.post(this::refresh);
        });
    }

    void refresh() {
        if (card != null) card.invalidate();
        // The header is redrawn as well, since headTitle depends on weeklyTab.
        if (header != null) header.invalidate();
    }

    JSONObject cur() { return weeklyTab ? weekly : daily; }
    /**
     * Null when the feed is missing or has no level object; play, save and the card all treat that
     * as no level.
     */
    JSONObject curLevel() { JSONObject d = cur(); return d == null ? null : d.optJSONObject("level"); }

    void play() {
        JSONObject l = curLevel();
        if (l == null) { toast("Уровень не назначен"); return; }
        int id = l.optInt("id");
        toast("Скачиваю…");
        Api.async(() -> {
            Level lvl = Api.downloadLevel(id);
            // When the download yields null, a previously saved copy with the same id is used, so
            // the level can be played offline.
            if (lvl == null && Store.isSaved(id)) lvl = Store.loadSaved(id);  /* офлайн */
            // Copied into a final local because the posted lambda may capture only effectively
            // final variables.
            final Level fl = lvl;
            ui.post(() -> {
                if (fl == null) toast("Нет сети и уровень не сохранён");
                else GameActivity.play(this, fl, false);
            });
        });
    }

    void save() {
        JSONObject l = curLevel();
        if (l == null) return;
        int id = l.optInt("id");
        // A null level means nothing was stored. refresh() redraws the card, which re-reads
        // Store.isSaved for the saved line.
        Api.async(() -> { Level lvl = Api.downloadLevel(id);
            ui.post(() -> { toast(lvl != null ? "Сохранено офлайн" : "Нет сети и уровень не сохранён"); refresh(); }); });
    }

    class CardView extends View {
        CardView(Context c) { super(c); }
        @Override protected void onDraw(Canvas g) {
            RectF r = new RectF(0, 0, getWidth(), getHeight());
            Gd.plate(g, r, Color.rgb(46, 34, 92), Color.rgb(22, 16, 52), 22);
            JSONObject d = cur(); JSONObject l = curLevel();
            if (l == null) {
                Gd.outlined(g, "Уровень не назначен (или нет связи)", r.centerX(), r.centerY(),
                        r.height() * 0.11f, Gd.GOLD, Paint.Align.CENTER);
                return;
            }
            // The difficulty face is a square 42% of the card height, placed 3% in from the left
            // and 20% down; the text column starts 4% of the width to its right.
            float s = r.height() * 0.42f;
            RectF face = new RectF(r.left + r.width() * 0.03f, r.top + r.height() * 0.20f,
                    r.left + r.width() * 0.03f + s, r.top + r.height() * 0.20f + s);
            // Difficulty is capped at 11 here and for the DIFFS lookup below.
            Gd.face(g, face, Math.min(11, l.optInt("difficulty")));

            float tx = face.right + r.width() * 0.04f;
            Gd.outlined(g, l.optString("name"), tx, r.top + r.height() * 0.22f,
                    r.height() * 0.15f, Gd.PAPER, Paint.Align.LEFT);
            Gd.outlined(g, "автор: " + l.optString("author"), tx, r.top + r.height() * 0.38f,
                    r.height() * 0.09f, Gd.NEON, Paint.Align.LEFT);
            Gd.outlined(g, Gd.DIFFS[Math.min(11, l.optInt("difficulty"))]
                            + "   ★ " + l.optInt("stars") + "   ♥ " + l.optInt("likes")
                            + "   ↓ " + l.optInt("downloads"),
                    tx, r.top + r.height() * 0.52f, r.height() * 0.085f,
                    Color.argb(230, 210, 225, 255), Paint.Align.LEFT);

            // Without a feed object the countdown shows zero.
            long sec = d == null ? 0 : d.optLong("secondsLeft");
            // Splits seconds into days, hours and minutes: 90061 gives 1 day (90061 / 86400), 1
            // hour (3661 / 3600) and 1 minute (61 / 60).
            String cd = "сменится через " + (sec / 86400) + "д " + (sec % 86400) / 3600 + "ч "
                    + (sec % 3600) / 60 + "м";
            Gd.outlined(g, cd, tx, r.top + r.height() * 0.66f,
                    r.height() * 0.085f, Gd.GOLD, Paint.Align.LEFT);
            // Saved state comes from Store on every draw rather than being cached on the card.
            boolean saved = Store.isSaved(l.optInt("id"));
            Gd.outlined(g, saved ? "✔ сохранён офлайн" : "не сохранён офлайн",
                    tx, r.top + r.height() * 0.80f, r.height() * 0.085f,
                    saved ? Gd.LIME : Color.argb(220, 190, 190, 210), Paint.Align.LEFT);
        }
    }
}
