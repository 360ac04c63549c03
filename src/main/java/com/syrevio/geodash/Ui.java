/*
 * Draws the game's menu widgets on a Canvas and places them by screen fraction. The static icon
 * painter turns an integer kind into shapes scaled to a box, and GdBtn calls it to put a glyph
 * next to, above or in place of its labels. CardView lays out an optional level thumbnail, an
 * optional difficulty face and up to three text lines from left to right. BgView runs its own
 * repaint loop that advances a time value for the backdrop painter. The lp helper converts
 * fractions of a given width and height into pixel size and margins for a FrameLayout child.
 */
package com.syrevio.geodash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class Ui {

    // ===== vector icons (paths) =====
    public static final int I_NONE = 0;
    /**
     * Icon kinds passed to icon(); I_NONE and any other unlisted value draw nothing.
     */
    public static final int I_PLAY = 1;
    public static final int I_EDIT = 2;
    public static final int I_ONLINE = 3;
    public static final int I_PROFILE = 4;
    public static final int I_FRIENDS = 5;
    public static final int I_SETTINGS = 6;
    public static final int I_ADMIN = 7;
    public static final int I_MUSIC = 8;
    public static final int I_SAVE = 9;
    public static final int I_BACK = 10;
    public static final int I_COIN = 11;
    public static final int I_STAR = 12;
    public static final int I_LOCK = 13;
    public static final int I_DOWNLOAD = 14;
    public static final int I_DAILY = 15;
    public static final int I_WEEKLY = 16;
    public static final int I_SEARCH = 17;
    public static final int I_PLUS = 18;
    public static final int I_TRASH = 19;
    public static final int I_COPY = 20;
    public static final int I_UPLOAD = 21;
    public static final int I_REFRESH = 22;
    public static final int I_CHECK = 23;
    public static final int I_CROSS = 24;

    /**
     * Scales every glyph from the box centre by r, the box's shorter side, so factors near 0.3
     * keep a shape inside the box. For a 100x60 box r is 60 and the play triangle spans 15.6 px
     * left to 20.4 px right of centre. Stroke width uses the box width instead, at least 2 px: a
     * 100 px wide box gets a 12 px stroke. Outlined glyphs use sp and solid ones use p.
     */
    public static void icon(Canvas c, int kind, RectF box, int color) {
        Paint p = Gd.fill(color);
        Paint sp = Gd.stroke(color, Math.max(2f, box.width() * 0.12f));
        float cx = box.centerX(), cy = box.centerY();
        float r = Math.min(box.width(), box.height());

        switch (kind) {
            // default is checked only after every listed case fails, so its position at the top
            // changes nothing.
            default: return;
            case I_PLAY: {
                Path pt = new Path();
                pt.moveTo(cx - r * 0.26f, cy - r * 0.34f);
                pt.lineTo(cx + r * 0.34f, cy);
                pt.lineTo(cx - r * 0.26f, cy + r * 0.34f);
                pt.close();
                c.drawPath(pt, p);
                break;
            }
            case I_EDIT: {
                c.drawLine(cx - r * 0.28f, cy + r * 0.28f, cx + r * 0.22f, cy - r * 0.22f, sp);
                c.drawCircle(cx - r * 0.30f, cy + r * 0.30f, r * 0.08f, p);
                break;
            }
            case I_ONLINE: {
                c.drawCircle(cx, cy, r * 0.30f, sp);
                c.drawLine(cx - r * 0.30f, cy, cx + r * 0.30f, cy, sp);
                RectF e = new RectF(cx - r * 0.15f, cy - r * 0.30f, cx + r * 0.15f, cy + r * 0.30f);
                c.drawOval(e, sp);
                break;
            }
            case I_PROFILE: {
                c.drawCircle(cx, cy - r * 0.14f, r * 0.17f, p);
                RectF a = new RectF(cx - r * 0.30f, cy, cx + r * 0.30f, cy + r * 0.55f);
                // A 180-degree filled arc starting at 180 is the upper half of the oval, giving
                // shoulders under the head circle.
                c.drawArc(a, 180, 180, true, p);
                break;
            }
            case I_FRIENDS: {
                c.drawCircle(cx - r * 0.18f, cy - r * 0.14f, r * 0.14f, p);
                c.drawCircle(cx + r * 0.18f, cy - r * 0.14f, r * 0.14f, p);
                c.drawArc(new RectF(cx - r * 0.42f, cy, cx + r * 0.02f, cy + r * 0.45f), 180, 180, true, p);
                c.drawArc(new RectF(cx - r * 0.02f, cy, cx + r * 0.42f, cy + r * 0.45f), 180, 180, true, p);
                break;
            }
            case I_SETTINGS: {
                // Eight spokes at 45-degree steps run from 0.18r to 0.34r, around a ring of radius
                // 0.16r.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4.0;
                    c.drawLine(cx + (float) Math.cos(a) * r * 0.18f, cy + (float) Math.sin(a) * r * 0.18f,
                            cx + (float) Math.cos(a) * r * 0.34f, cy + (float) Math.sin(a) * r * 0.34f, sp);
                }
                c.drawCircle(cx, cy, r * 0.16f, sp);
                break;
            }
            case I_ADMIN: {
                Path pt = new Path();
                pt.moveTo(cx, cy - r * 0.34f);
                pt.lineTo(cx + r * 0.32f, cy - r * 0.12f);
                pt.lineTo(cx + r * 0.22f, cy + r * 0.32f);
                pt.lineTo(cx - r * 0.22f, cy + r * 0.32f);
                pt.lineTo(cx - r * 0.32f, cy - r * 0.12f);
                pt.close();
                c.drawPath(pt, p);
                break;
            }
            case I_MUSIC: {
                c.drawCircle(cx - r * 0.18f, cy + r * 0.18f, r * 0.12f, p);
                c.drawCircle(cx + r * 0.18f, cy + r * 0.08f, r * 0.12f, p);
                c.drawLine(cx - r * 0.06f, cy + r * 0.18f, cx - r * 0.06f, cy - r * 0.28f, sp);
                c.drawLine(cx + r * 0.30f, cy + r * 0.08f, cx + r * 0.30f, cy - r * 0.34f, sp);
                c.drawLine(cx - r * 0.06f, cy - r * 0.28f, cx + r * 0.30f, cy - r * 0.34f, sp);
                break;
            }
            // Save and download share one glyph: a downward arrow over a base line.
            case I_SAVE:
            case I_DOWNLOAD: {
                c.drawLine(cx, cy - r * 0.30f, cx, cy + r * 0.16f, sp);
                c.drawLine(cx - r * 0.18f, cy - r * 0.02f, cx, cy + r * 0.18f, sp);
                c.drawLine(cx + r * 0.18f, cy - r * 0.02f, cx, cy + r * 0.18f, sp);
                c.drawLine(cx - r * 0.30f, cy + r * 0.32f, cx + r * 0.30f, cy + r * 0.32f, sp);
                break;
            }
            case I_BACK: {
                c.drawLine(cx + r * 0.16f, cy - r * 0.26f, cx - r * 0.16f, cy, sp);
                c.drawLine(cx - r * 0.16f, cy, cx + r * 0.16f, cy + r * 0.26f, sp);
                break;
            }
            case I_COIN: {
                Gd.coin(c, new RectF(cx - r * 0.32f, cy - r * 0.32f, cx + r * 0.32f, cy + r * 0.32f), true);
                break;
            }
            case I_STAR: {
                Gd.star(c, new RectF(cx - r * 0.36f, cy - r * 0.36f, cx + r * 0.36f, cy + r * 0.36f), Gd.GOLD);
                break;
            }
            case I_LOCK: {
                c.drawArc(new RectF(cx - r * 0.18f, cy - r * 0.34f, cx + r * 0.18f, cy + r * 0.02f), 180, 180, false, sp);
                c.drawRoundRect(new RectF(cx - r * 0.26f, cy - r * 0.06f, cx + r * 0.26f, cy + r * 0.34f), 6, 6, p);
                break;
            }
            // Daily and weekly share the calendar outline and header rule; weekly adds a vertical
            // divider below the header.
            case I_DAILY:
            case I_WEEKLY: {
                RectF cal = new RectF(cx - r * 0.30f, cy - r * 0.28f, cx + r * 0.30f, cy + r * 0.30f);
                c.drawRoundRect(cal, 6, 6, sp);
                c.drawLine(cal.left, cal.top + r * 0.18f, cal.right, cal.top + r * 0.18f, sp);
                if (kind == I_WEEKLY) c.drawLine(cx, cal.top + r * 0.18f, cx, cal.bottom, sp);
                break;
            }
            case I_SEARCH: {
                c.drawCircle(cx - r * 0.08f, cy - r * 0.08f, r * 0.22f, sp);
                c.drawLine(cx + r * 0.10f, cy + r * 0.10f, cx + r * 0.32f, cy + r * 0.32f, sp);
                break;
            }
            case I_PLUS: {
                c.drawLine(cx - r * 0.26f, cy, cx + r * 0.26f, cy, sp);
                c.drawLine(cx, cy - r * 0.26f, cx, cy + r * 0.26f, sp);
                break;
            }
            case I_TRASH: {
                c.drawRect(new RectF(cx - r * 0.20f, cy - r * 0.18f, cx + r * 0.20f, cy + r * 0.30f), sp);
                c.drawLine(cx - r * 0.30f, cy - r * 0.24f, cx + r * 0.30f, cy - r * 0.24f, sp);
                break;
            }
            case I_COPY: {
                c.drawRect(new RectF(cx - r * 0.28f, cy - r * 0.30f, cx + r * 0.10f, cy + r * 0.14f), sp);
                c.drawRect(new RectF(cx - r * 0.10f, cy - r * 0.14f, cx + r * 0.28f, cy + r * 0.30f), sp);
                break;
            }
            case I_UPLOAD: {
                c.drawLine(cx, cy + r * 0.30f, cx, cy - r * 0.16f, sp);
                c.drawLine(cx - r * 0.18f, cy + r * 0.02f, cx, cy - r * 0.18f, sp);
                c.drawLine(cx + r * 0.18f, cy + r * 0.02f, cx, cy - r * 0.18f, sp);
                break;
            }
            case I_REFRESH: {
                RectF rr = new RectF(cx - r * 0.28f, cy - r * 0.28f, cx + r * 0.28f, cy + r * 0.28f);
                // Leaves an 80-degree gap in the circle so the ring reads as a refresh arc.
                c.drawArc(rr, 30, 280, false, sp);
                break;
            }
            case I_CHECK: {
                c.drawLine(cx - r * 0.26f, cy, cx - r * 0.06f, cy + r * 0.22f, sp);
                c.drawLine(cx - r * 0.06f, cy + r * 0.22f, cx + r * 0.28f, cy - r * 0.24f, sp);
                break;
            }
            case I_CROSS: {
                float d = r * 0.22f;
                c.drawLine(cx - d, cy - d, cx + d, cy + d, sp);
                c.drawLine(cx + d, cy - d, cx - d, cy + d, sp);
                break;
            }
        }
    }

    /**
     * A clickable view that paints its own plate, icon and labels, with setters that return this
     * so calls can be chained.
     */
    public static class GdBtn extends View {
        public String text = "";
        public String sub = "";
        public String caption = "";
        public int icon = I_NONE;
        public int col1 = Color.rgb(90, 160, 255);
        public int col2 = Color.rgb(25, 70, 170);
        /**
         * down records a press that began while the view was enabled, and onDraw reads it to draw
         * the pressed look.
         */
        float anim; boolean down;

        /**
         * The view is made clickable in the constructor so performClick and accessibility see it
         * as a button.
         */
        public GdBtn(Context c) { super(c); setClickable(true); }

        public GdBtn set(String text, int icon, int c1, int c2) {
            this.text = text; this.icon = icon; this.col1 = c1; this.col2 = c2; return this;
        }
        public GdBtn sub(String s) { this.sub = s; return this; }
        public GdBtn caption(String s) { this.caption = s; return this; }

        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                // down takes isEnabled(), so a press on a disabled button is never armed and its
                // UP is ignored.
                case MotionEvent.ACTION_DOWN: down = isEnabled(); anim = 1; invalidate(); break;
                case MotionEvent.ACTION_UP:
                    // A click and its sound fire only for an UP that follows a DOWN seen by this
                    // view while enabled; a cancelled gesture never clicks.
                    if (down) { down = false; anim = 0; invalidate(); performClick(); Music.sfx("click"); }
                    break;
                case MotionEvent.ACTION_CANCEL: down = false; anim = 0; invalidate(); break;
            }
            // Every event is consumed, including moves, so parent views never get this gesture.
            return true;
        }
        /** A disabled button does not click. */
        @Override public boolean performClick() { return isEnabled() && super.performClick(); }

        @Override protected void onDraw(Canvas canvas) {
            // A press shrinks the plate to 93% and drops it 3 px. For a 200x80 view the plate is
            // 195x72 at rest and about 181x67 when pressed.
            float pressK = down ? 0.93f : 1f;
            float w = (getWidth() - 5) * pressK, h = (getHeight() - 8) * pressK;
            float cx = getWidth() / 2f, cy = getHeight() / 2f + (down ? 3f : 0f);
            RectF box = new RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
            // Skips drawing when the view is too small for a visible plate.
            if (box.width() < 4 || box.height() < 4) return;
            // Corner radius is 28% of the shorter side, capped at 26: a 72 px tall plate gets
            // about 20.2.
            float rad = Math.min(Math.min(box.height(), box.width()) * 0.28f, 26f);
            Gd.buttonPlate(canvas, box, col1, col2, rad, down);

            boolean hasText = text != null && !text.isEmpty();
            // A caption is shown only when text is empty, so setting both shows the text alone.
            boolean hasCap = !hasText && caption != null && !caption.isEmpty();
            boolean hasSub = sub != null && !sub.isEmpty();

            // Icons are smaller with a caption below them and never wider than 60% of the plate.
            // At 72 px tall with no caption the icon is about 40.3 px.
            float iconSize = Math.min(box.height() * (hasCap ? 0.46f : 0.56f), box.width() * 0.6f);
            if (icon != I_NONE) {
                RectF ibox;
                // Three layouts: caption mode puts the icon near the top, icon-only centres it,
                // and text mode pins it 14 px from the left edge.
                if (hasCap) {
                    float top = box.top + box.height() * 0.09f;
                    ibox = new RectF(box.centerX() - iconSize / 2f, top, box.centerX() + iconSize / 2f, top + iconSize);
                } else if (!hasText) {
                    ibox = new RectF(box.centerX() - iconSize / 2f, box.centerY() - iconSize / 2f,
                            box.centerX() + iconSize / 2f, box.centerY() + iconSize / 2f);
                } else {
                    ibox = new RectF(box.left + 14f, box.centerY() - iconSize / 2f,
                            box.left + 14f + iconSize, box.centerY() + iconSize / 2f);
                }
                icon(canvas, icon, ibox, Gd.PAPER);
            }
            if (hasCap) {
                float cs = Math.min(box.height() * 0.17f, box.width() * 0.15f);
                // The caption baseline moves up when a sub line must fit beneath it.
                float ct = box.bottom - box.height() * (hasSub ? 0.20f : 0.12f);
                Gd.outlined(canvas, caption, box.centerX(), ct, cs, Gd.PAPER, Align.CENTER);
                if (hasSub)
                    Gd.outlined(canvas, sub, box.centerX(), ct + cs * 0.95f,
                            cs * 0.62f, Color.argb(230, 220, 232, 255), Align.CENTER);
            }
            if (hasText) {
                // With an icon the text starts 24 px past the icon width, which leaves a 10 px gap
                // after the icon's 14 px inset, and is left-aligned. Without one it is centred.
                float tx = icon != I_NONE ? box.left + iconSize + 24f : box.centerX();
                Align a = icon != I_NONE ? Align.LEFT : Align.CENTER;
                // Text shrinks when a sub line is present. The width cap of 13% keeps long labels
                // in narrow buttons.
                float ts = Math.min(box.height() * (hasSub ? 0.30f : 0.38f), box.width() * 0.13f);
                // Without a sub line the baseline is lowered by about a third of the text size so
                // the text sits visually centred.
                float ty = hasSub ? box.centerY() : (box.centerY() + ts * 0.36f);
                Gd.outlined(canvas, text, tx, ty, ts, Gd.PAPER, a);
                if (hasSub)
                    Gd.outlined(canvas, sub, tx, box.centerY() + ts * 1.05f, ts * 0.66f,
                            Color.argb(230, 220, 232, 255), a);
            }
        }
    }

    /**
     * A list row whose fields are set directly before drawing. Content is laid out left to right
     * and each present element pushes the text start further right.
     */
    public static class CardView extends View {
        public String title = "", line1 = "", line2 = "";
        public int tint = Gd.PAPER;
        /**
         * A negative diff hides the difficulty face.
         */
        public int diff = -1;
        public boolean selected;
        public Level level;

        public CardView(Context c) { super(c); setClickable(true); }

        @Override protected void onDraw(Canvas canvas) {
            // A 4 px inset keeps the plate border inside the view bounds.
            RectF box = new RectF(4, 4, getWidth() - 4, getHeight() - 4);
            int border = selected ? Color.rgb(70, 110, 215) : Color.rgb(40, 38, 84);
            int fill = selected ? Color.rgb(26, 56, 150) : Color.rgb(22, 20, 52);
            Gd.plate(canvas, box, border, fill, 16);

            float left = 18;
            if (level != null) {
                // The thumbnail is 1.6 times the plate height wide. For a 100 px view the plate is
                // 92 px high, the thumbnail runs from x 12 to about 159, and text starts near 173.
                RectF tb = new RectF(box.left + 8, box.top + 8,
                        box.left + 8 + box.height() * 1.6f, box.bottom - 8);
                Thumb.draw(canvas, tb, level);
                left = tb.right + 14;
            }
            if (diff >= 0) {
                float f = box.height() * 0.60f;
                Gd.face(canvas, new RectF(left, box.centerY() - f / 2f, left + f, box.centerY() + f / 2f), diff);
                left += f + 14;
            }
            // The title, line1 and line2 baselines sit at 40%, 66% and 88% of the plate height,
            // and the two detail lines are drawn only when non-empty.
            Gd.outlined(canvas, title, left, box.top + box.height() * 0.40f, box.height() * 0.26f, tint, Align.LEFT);
            if (!line1.isEmpty())
                Gd.outlined(canvas, line1, left, box.top + box.height() * 0.66f, box.height() * 0.19f,
                        Color.argb(235, 215, 230, 255), Align.LEFT);
            if (!line2.isEmpty())
                Gd.outlined(canvas, line2, left, box.top + box.height() * 0.88f, box.height() * 0.19f, Gd.GOLD, Align.LEFT);
        }
    }

    /**
     * bgId and groundId default to 1 and are passed to the backdrop painter together with the two
     * colours.
     */
    public static class BgView extends View {
        int bg = Gd.BG_BLUE, ground, bgId = 1, groundId = 1;
        /**
         * Seconds-like animation time: it grows by 0.033 every 33 ms tick.
         */
        double t;
        public BgView(Context c) {
            // Passing 0 for the ground colour makes onDraw derive it from the background.
            this(c, Gd.BG_BLUE, 0);
        }
        public BgView(Context c, int bg, int ground) {
            super(c);
            this.bg = bg; this.ground = ground;
            // The runnable posts itself again after each repaint, so this view keeps redrawing
            // about 30 times a second.
            postDelayed(new Runnable() {
                @Override public void run() { t += 0.033; invalidate(); postDelayed(this, 33); }
            }, 33);
        }
        public BgView ids(int bgId, int groundId) { this.bgId = bgId; this.groundId = groundId; return this; }
        @Override protected void onDraw(Canvas canvas) {
            // A ground of 0 or with zero alpha falls back to Backdrop.groundOf(bg).
            int g = ground != 0 && Color.alpha(ground) != 0 ? ground : Backdrop.groundOf(bg);
            Gd.background(canvas, getWidth(), getHeight(), t, bgId, groundId, bg, g);
        }
    }

    /**
     * Sizes and margins are fractions of sw and sh, truncated to whole pixels. With sw 1000 and sh
     * 600, fx 0.1, fy 0.2, fw 0.3, fh 0.15 give 300x90 at left 100, top 120.
     */
    public static FrameLayout.LayoutParams lp(int sw, int sh, float fx, float fy, float fw, float fh) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams((int) (fw * sw), (int) (fh * sh));
        p.leftMargin = (int) (fx * sw); p.topMargin = (int) (fy * sh);
        // Uses the nested Gravity constant, so the margins alone decide where the child sits.
        p.gravity = Gravity.NO_GRAVITY;
        return p;
    }
    // TOP | START
    static final class Gravity { static final int NO_GRAVITY = 8388659; }
}
