/*
 * Shows one built-in level at a time on a large card. Arrow buttons cycle through the levels, and
 * two buttons start a normal or practice run of the selected one. The level list and the index
 * field are shared with the inner card view, which reads cur() on every draw. move() wraps the
 * index, redraws the card and restarts the music preview, and build() must fill levels before
 * preview() or cur() runs.
 */
package com.syrevio.geodash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.List;

/** Основные уровни: листание фирменных уровней с крупной карточкой. */
public class PlayActivity extends GdActivity {

    /**
     * Filled once in build. cur, move and the card all assume it is non-empty.
     */
    List<Level> levels;
    /**
     * Position of the shown level. It starts at 0, and move keeps it in 0..size-1.
     */
    int index;

    CardBig card;

    @Override
    protected int bgA() { return Color.rgb(120, 60, 230); }

    @Override
    protected String headTitle() { return "ОСНОВНЫЕ УРОВНИ"; }

    @Override
    protected String headSub() { return "музыка встроена — играется без интернета"; }

    @Override
    protected void build() {
        levels = Official.all();

        card = new CardBig(this);
        root.addView(card, Ui.lp(W, H, 0.12f, 0.20f, 0.76f, 0.46f));

        // The left arrow steps back; the right one, drawn with the play icon, steps forward. Both
        // wrap around the ends of the list.
        btn("", Ui.I_BACK, Color.rgb(150, 150, 185), Color.rgb(60, 62, 100),
            0.02f, 0.36f, 0.07f, 0.13f, () -> move(-1));
        btn("", Ui.I_PLAY, Color.rgb(150, 150, 185), Color.rgb(60, 62, 100),
            0.91f, 0.36f, 0.07f, 0.13f, () -> move(1));

        // Play and practice both pass the current level to GameActivity; they differ only in the
        // boolean flag.
        btn("ИГРАТЬ", Ui.I_PLAY, Color.rgb(120, 255, 170), Color.rgb(20, 150, 100),
            0.28f, 0.70f, 0.20f, 0.13f, () -> GameActivity.play(this, cur(), false));
        btn("ТРЕНИРОВКА", Ui.I_CHECK, Color.rgb(120, 190, 255), Color.rgb(30, 90, 190),
            0.52f, 0.70f, 0.20f, 0.13f, () -> GameActivity.play(this, cur(), true));

        back(0.02f, 0.86f);
        preview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check covers onResume running before build has created the card. Redrawing
        // reads Store.progress again, so the card shows what was stored during a run.
        CardBig card = this.card;
        if (card != null) card.invalidate();
    }

    @Override
    protected int bgId() { return 11; }
    @Override
    protected int groundId() { return 2; }

    Level cur() { return levels.get(index); }

    void move(int d) {
        // Adding the size before the modulo keeps the result non-negative: with 3 levels, index 0
        // and d = -1 give (0 - 1 + 3) % 3 = 2.
        index = (index + d + levels.size()) % levels.size();
        card.invalidate();
        preview();
    }

    /** Включаем музыку уровня. */
    void preview() {
        Level lv = cur();
        // Called from build and after every move, so the music follows the shown level.
        Music.play(lv.settings.songId, 0, 0.55f, true);
    }

    class CardBig extends View {
        CardBig(Context c) { super(c); }
        @Override
        protected void onDraw(Canvas c) {
            // All layout is a fraction of the view's own size, so the card scales to whatever
            // bounds the layout gives it.
            RectF r = new RectF(0, 0, getWidth(), getHeight());
            Gd.plate(c, r, Color.rgb(44, 38, 92), Color.rgb(22, 18, 54), 24);
            Level lv = cur();
            Level.Settings s = lv.settings;
            // The card reads four fields: index 0 as the percent, 1 as the attempt count, 2 as the
            // coin count, and 3 as completed when above 0.5.
            double[] pr = Store.progress(lv);

            // The square difficulty face is 40% of the card height, set 4% of the width in and 18%
            // of the height down.
            float faceS = r.height() * 0.40f;
            RectF face = new RectF(r.left + r.width() * 0.04f, r.top + r.height() * 0.18f,
                r.left + r.width() * 0.04f + faceS, r.top + r.height() * 0.18f + faceS);
            Gd.face(c, face, s.difficulty);
            Gd.outlined(c, Gd.DIFFS[s.difficulty], face.centerX(),
                face.bottom + r.height() * 0.11f, r.height() * 0.07f,
                Gd.diffTint(s.difficulty), Paint.Align.CENTER);

            float tx = face.right + r.width() * 0.05f;
            Gd.outlined(c, s.name, tx, r.top + r.height() * 0.20f,
                r.height() * 0.14f, Gd.PAPER, Paint.Align.LEFT);
            Gd.outlined(c, "автор: " + s.author, tx, r.top + r.height() * 0.33f,
                r.height() * 0.075f, Gd.NEON, Paint.Align.LEFT);
            Gd.outlined(c, "музыка: " + s.songName + " (встроенная)",
                tx, r.top + r.height() * 0.43f, r.height() * 0.07f,
                Color.argb(230, 210, 225, 255), Paint.Align.LEFT);
            // Length in cells is the pixel length divided by 30, the builder's cell size,
            // truncated to an int.
            Gd.outlined(c, "объектов: " + lv.objects.size() + "   длина: "
                    + (int) (s.lengthUnits / 30.0) + " клеток",
                tx, r.top + r.height() * 0.53f, r.height() * 0.07f,
                Color.argb(220, 200, 215, 250), Paint.Align.LEFT);

            // прогресс
            RectF bar = new RectF(tx, r.top + r.height() * 0.60f,
                r.right - r.width() * 0.05f, r.top + r.height() * 0.70f);
            c.drawRect(bar, Gd.fill(Color.argb(160, 10, 8, 26)));
            Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
            gp.setShader(new LinearGradient(bar.left, 0, bar.right, 0,
                Gd.NEON, Gd.LIME, Shader.TileMode.CLAMP));
            // The fill width is capped at the full bar, so a percent above 100 still draws one
            // full bar, and 50 fills half of it.
            c.drawRect(new RectF(bar.left, bar.top,
                bar.left + (float) (bar.width() * Math.min(1, pr[0] / 100.0)), bar.bottom), gp);
            c.drawRect(bar, Gd.stroke(Gd.INK, 3));
            Gd.outlined(c, (int) pr[0] + "%" + (pr[3] > 0.5 ? "  ПРОЙДЕН" : ""),
                bar.centerX(), bar.bottom - bar.height() * 0.22f,
                bar.height() * 0.7f, Gd.PAPER, Paint.Align.CENTER);

            // монеты уровня
            float cx2 = tx;
            // Coin i is drawn as collected when at least i coins are recorded, so a count of 2
            // lights the first two.
            for (int i = 1; i <= 3; i++) {
                float cs = r.height() * 0.10f;
                Gd.coin(c, new RectF(cx2, r.top + r.height() * 0.76f,
                    cx2 + cs, r.top + r.height() * 0.76f + cs), pr[2] >= i);
                cx2 += cs * 1.3f;
            }
            Gd.outlined(c, "попыток: " + (int) pr[1], cx2 + r.width() * 0.02f,
                r.top + r.height() * 0.83f, r.height() * 0.07f,
                Color.argb(220, 210, 225, 255), Paint.Align.LEFT);

            // точки-переключатель
            float total = levels.size();
            // Dots are 2.4% of the width apart and start 1.2% × count left of centre. With three
            // levels, the first dot sits 3.6% left of centre.
            float dx0 = r.centerX() - total * r.width() * 0.012f;
            for (int i = 0; i < levels.size(); i++) {
                float dr = r.width() * 0.008f;
                c.drawCircle(dx0 + i * r.width() * 0.024f, r.bottom - r.height() * 0.06f,
                    dr, Gd.fill(i == index ? Gd.NEON : Color.argb(90, 255, 255, 255)));
            }
        }
    }
}
