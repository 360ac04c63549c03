/*
 * Shows the player's locally stored levels, either their own or their copies depending on the
 * "copied" intent extra, one at a time on a Card view with arrows to step through them. Each
 * button acts on the level returned by cur(). After any change to files on disk the list is
 * reloaded from Store.myLevels and index is clamped, and Card.onDraw reads the same list and index
 * to draw the level's details. Level files live in Store.levels() under the sanitized localId plus
 * ".gdl", and fileOf is the one place that builds that path.
 */
package com.syrevio.geodash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.io.File;
import java.util.List;

/** «МОИ УРОВНИ» и «СКОПИРОВАННЫЕ» — холст карусели. */
public class MyLevelsActivity extends GdActivity {
    boolean copied;
    List<Level> levels;
    int index;
    Card card;

    /**
     * The tab choice travels as a boolean extra read back in build; transitions are disabled with
     * zero animations.
     */
    public static void open(Activity from, boolean copiedTab) {
        Intent i = new Intent(from, MyLevelsActivity.class);
        i.putExtra("copied", copiedTab);
        from.startActivity(i);
        from.overridePendingTransition(0, 0);
    }

    /**
     * Each visual hook switches between the two tabs on the copied flag.
     */
    @Override protected int bgId()      { return copied ? 11 : 5; }
    @Override protected int groundId()  { return copied ? 2 : 4; }
    @Override protected int bgA()       { return copied ? Color.rgb(150, 90, 235) : Color.rgb(235, 130, 20); }
    @Override protected String headTitle() { return copied ? "СКОПИРОВАННЫЕ" : "МОИ УРОВНИ"; }
    @Override protected String headSub()   { return copied ? "копии уровней — правь и публикуй как свой"
            : "уровни редактора — assets/levels"; }

    @Override
    protected void build() {
        // A missing intent or extra falls back to the own-levels tab.
        copied = getIntent() != null && getIntent().getBooleanExtra("copied", false);
        levels = Store.myLevels(copied);

        card = new Card(this);
        root.addView(card, Ui.lp(W, H, 0.12f, 0.19f, 0.76f, 0.42f));

        // The two arrow buttons step the carousel backward and forward with wrap-around.
        btn("", Ui.I_BACK, Color.rgb(150, 150, 185), Color.rgb(60, 62, 100), 0.02f, 0.32f, 0.07f, 0.13f, () -> move(-1));
        btn("", Ui.I_PLAY, Color.rgb(150, 150, 185), Color.rgb(60, 62, 100), 0.91f, 0.32f, 0.07f, 0.13f, () -> move(1));

        float bw = 0.18f, bh = 0.12f, y = 0.64f;
        btn("СОЗДАТЬ", Ui.I_PLUS, Color.rgb(120, 255, 170), Color.rgb(20, 150, 100), 0.11749998f, y, bw, bh, this::create);
        btn("РЕДАКТОР", Ui.I_EDIT, Color.rgb(255, 180, 70), Color.rgb(175, 95, 10), 0.3125f, y, bw, bh, this::edit);
        btn("ИГРАТЬ", Ui.I_PLAY, Color.rgb(120, 220, 255), Color.rgb(20, 110, 180), 0.5075f, y, bw, bh,
                () -> play(false));
        btn("ТРЕНИРОВКА", Ui.I_CHECK, Color.rgb(160, 190, 255), Color.rgb(60, 80, 170), 0.7025f, y, bw, bh,
                () -> play(true));

        float y2 = 0.78f;
        btn("НАСТРОЙКИ", Ui.I_SETTINGS, Color.rgb(170, 175, 210), Color.rgb(70, 76, 125), 0.11749998f, y2, bw, bh, this::settings);
        btn("КОПИЯ", Ui.I_COPY, Color.rgb(200, 170, 255), Color.rgb(100, 60, 180), 0.3125f, y2, bw, bh, this::copy);
        btn("ОПУБЛИКОВАТЬ", Ui.I_UPLOAD, Color.rgb(255, 210, 90), Color.rgb(170, 120, 10), 0.5075f, y2, bw, bh,
                this::upload);
        btn("УДАЛИТЬ", Ui.I_TRASH, Color.rgb(240, 120, 120), Color.rgb(150, 40, 50), 0.7025f, y2, bw, bh,
                this::delete);

        back(0.02f, 0.86f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Levels may have been edited, played or deleted in another screen, so the list is
        // reloaded and index pulled back within range; card is null until build has run.
        if (card != null) { levels = Store.myLevels(copied); if (index >= levels.size()) index = Math.max(0, levels.size() - 1); card.invalidate(); }
    }

    /**
     * The min clamp guards against an index left past the end of a shrunken list.
     */
    Level cur() { return levels.isEmpty() ? null : levels.get(Math.min(index, levels.size() - 1)); }
    File fileOf(Level l) { return new File(Store.levels(), Store.safe(l.settings.localId) + ".gdl"); }

    void move(int d) {
        if (levels.isEmpty()) return;
        // Adding the size before the modulo keeps the result non-negative, e.g. with 3 levels at
        // index 0, moving -1 gives (0 - 1 + 3) % 3 = 2.
        index = (index + d + levels.size()) % levels.size();
        card.invalidate();
    }

    void create() {
        Level l = new Level();
        l.settings.name = "Уровень " + (levels.size() + 1);
        l.settings.author = Store.user();
        // A random UUID without dashes gives a 32-character id that also names the level's file.
        l.settings.localId = java.util.UUID.randomUUID().toString().replace("-", "");
        l.settings.isCopy = copied;
        Store.writeFile(fileOf(l), l.toJson());
        levels = Store.myLevels(copied);
        // The saved level's place in the reloaded order is found by localId, and the editor is
        // opened on that reloaded instance rather than the local object.
        for (int i = 0; i < levels.size(); i++) if (levels.get(i).settings.localId.equals(l.settings.localId)) index = i;
        card.invalidate();
        EditorCanvasActivity.edit(this, levels.get(index));
    }

    void edit() {
        Level l = cur();
        if (l == null) { toast("Сначала создай уровень"); return; }
        EditorCanvasActivity.edit(this, l);
    }

    void play(boolean practice) {
        Level l = cur();
        if (l != null) GameActivity.play(this, l, practice);
    }

    void settings() {
        Level l = cur();
        if (l == null) return;
        LevelSettingsDialog.show(this, l, () -> {
            Store.writeFile(fileOf(l), l.toJson());
            card.invalidate();
        });
    }

    void copy() {
        Level src = cur();
        if (src == null) return;
        // A JSON round trip produces an independent copy, so edits to the copy never reach the
        // source object.
        Level c = Level.parse(src.toJson());
        c.settings.localId = java.util.UUID.randomUUID().toString().replace("-", "");
        // serverId 0 marks the copy as unpublished; copiedFrom keeps the source's server id, which
        // is 0 if the source was never published.
        c.settings.serverId = 0;
        c.settings.isCopy = true;
        c.settings.copiedFrom = src.settings.serverId;
        c.settings.copiedAuthor = src.settings.author;
        c.settings.version = 1;
        c.settings.password = "";
        c.settings.name = src.settings.name + " (копия)";
        Store.writeFile(fileOf(c), c.toJson());
        // The copy is always flagged as a copy, so on the own-levels tab it does not show up in
        // the reloaded list, which the toast points out.
        levels = Store.myLevels(copied);
        card.invalidate();
        toast(copied ? "Копия создана" : "Копия создана — ищи её в «СКОПИРОВАННЫЕ»");
    }

    void delete() {
        Level l = cur();
        if (l == null) return;
        confirm("Удалить «" + l.settings.name + "»?", () -> {
            fileOf(l).delete();
            levels = Store.myLevels(copied);
            // Deleting the last entry moves index back, e.g. removing index 2 of 3 leaves 2 levels
            // and index 1; an empty list leaves index 0.
            if (index >= levels.size()) index = Math.max(0, levels.size() - 1);
            card.invalidate();
        });
    }

    void upload() {
        Level l = cur();
        if (l == null) return;
        if (!Store.loggedIn()) { toast("Сначала войди в аккаунт"); return; }
        toast("Заливаю на сервер…");
        // The upload runs on a background task, and its result is applied on the UI thread through
        // ui.post.
        Api.async(() -> {
            int id = Api.uploadLevel(l);
            ui.post(() -> {
                // A positive id is the server id: it is stored, the version bumped and the file
                // rewritten; any id of 0 or less is reported as a network failure.
                if (id > 0) {
                    l.settings.serverId = id;
                    l.settings.version++;
                    Store.writeFile(fileOf(l), l.toJson());
                    toast("Готово! ID #" + id);
                } else toast("Нет сети — уедет при появлении связи");
                card.invalidate();
            });
        });
    }

    /**
     * Draws the card for the current level: a difficulty face on the left, the name and seven info
     * lines to its right, and a 1-based position counter at the bottom.
     */
    class Card extends View {
        Card(Context c) { super(c); }
        @Override protected void onDraw(Canvas c) {
            RectF r = new RectF(0, 0, getWidth(), getHeight());
            Gd.plate(c, r, Color.rgb(52, 42, 86), Color.rgb(24, 20, 52), 24f);
            Level l = cur();
            if (l == null) {
                Gd.outlined(c, copied ? "Копий нет — скопируй уровень" : "Уровней нет — нажми «СОЗДАТЬ»",
                        r.centerX(), r.centerY(), r.height() * 0.12f, Gd.GOLD, Paint.Align.CENTER);
                return;
            }
            Level.Settings s = l.settings;
            double[] pr = Store.progress(l);
            float faceSize = r.height() * 0.42f;
            // The face is a square 42% of the card height, placed 4% of the width from the left
            // edge and 20% of the height from the top.
            RectF f = new RectF(r.left + r.width() * 0.04f, r.top + r.height() * 0.20f,
                    r.left + r.width() * 0.04f + faceSize, r.top + r.height() * 0.20f + faceSize);
            Gd.face(c, f, s.difficulty);
            float tx = f.right + r.width() * 0.05f, ty = r.top + r.height() * 0.22f;
            Gd.outlined(c, s.name, tx, ty, r.height() * 0.15f, Gd.PAPER, Paint.Align.LEFT);
            String[] lines = {
                    "объектов: " + l.objects.size() + "   длина: " + (int) (l.rightEdge() / 30) + " клеток",
                    "режим: " + Gd.MODE_NAMES[s.startMode] + "   скорость: " + Gd.SPEED_NAMES[s.startSpeed],
                    "музыка: " + (s.songId == 0 ? "нет" : s.songId < 0 ? "встроенная" : "#" + s.songId),
                    "копирование: " + (s.copyMode == 0 ? "закрыто" : s.copyMode == 1 ? "по паролю" : "свободное"),
                    s.serverId > 0 ? "опубликован: #" + s.serverId : "ещё не опубликован",
                    s.isCopy ? "копия уровня #" + s.copiedFrom : "свой уровень",
                    String.format("лучший результат: %.0f%%", pr[0])
            };
            float y = r.top + r.height() * 0.36f;
            for (String line : lines) {
                Gd.outlined(c, line, tx, y, r.height() * 0.075f, Color.argb(228, 210, 225, 255), Paint.Align.LEFT);
                // Lines start at 36% of the height and step by 10%, so the seventh sits at 96%.
                y += r.height() * 0.1f;
            }
            Gd.outlined(c, (index + 1) + " / " + levels.size(), r.centerX(), r.bottom - r.height() * 0.04f,
                    r.height() * 0.08f, Gd.NEON, Paint.Align.CENTER);
        }
    }
}
