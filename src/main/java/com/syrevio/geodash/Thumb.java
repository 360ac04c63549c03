/*
 * Draws a miniature of a level into rectangle r. It clips to rounded corners, paints the
 * background and a ground strip through Backdrop, then scales each object from level units using
 * its Catalog size and draws it with EditorCanvasActivity.drawPreview, skipping objects outside
 * the frame. The canvas state is saved and restored so the clip does not leak, and the border is
 * drawn after the restore so the clip does not cut it.
 */
package com.syrevio.geodash;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Renders a small preview of a level (background, ground and the
 * level's objects) into a rounded frame.
 */
public final class Thumb {

    public static void draw(Canvas c, RectF r, Level level) {
        // Nothing is drawn for a null level or a frame under 8 pixels on either side.
        if (level == null || r.width() < 8 || r.height() < 8) return;
        Level.Settings st = level.settings;
        int sc = c.save();

        Path clip = new Path();
        clip.addRoundRect(r, 10, 10, Path.Direction.CW);
        c.clipPath(clip);

        // Scale so level units fit the small frame.
        float unit = Math.max(0.25f, r.height() / 330f);

        // unit makes 330 level units span the frame height, with a floor of 0.25; for example, a
        // 165-pixel frame gives 0.5.
        Backdrop.background(c, r, st.bgId, st.bgColor, 0, 0, unit);
        // The ground takes the bottom 18% of the frame, and level y = 0 sits on its top edge.
        float gh = r.height() * 0.18f;
        RectF ground = new RectF(r.left, r.bottom - gh, r.right, r.bottom);
        Backdrop.ground(c, ground, st.groundId, st.groundColor, -1, 0, unit, false);
        float floorY = ground.top;

        for (Level.Obj o : level.objects) {
            Catalog.Def def = Catalog.get(o.typeId);
            float ox = r.left + (float) (o.x * unit);
            float ow = Math.max(2f, (float) (def.w * o.scaleX * unit));
            // Objects are culled with a 20-pixel margin horizontally and a 10-pixel margin
            // vertically.
            if (ox > r.right + 20 || ox + ow < r.left - 20) continue;
            float oh = Math.max(2f, (float) (def.h * o.scaleY * unit));
            // y counts upward from the floor, so the top edge is floorY minus (y + height) times
            // unit; with unit 0.5, y 0 and height 30, the top sits 15 pixels above the floor.
            float oy = floorY - (float) ((o.y + def.h * o.scaleY) * unit);
            if (oy > r.bottom + 10 || oy + oh < r.top - 10) continue;
            EditorCanvasActivity.drawPreview(c, o, def, new RectF(ox, oy, ox + ow, oy + oh));
        }

        c.restoreToCount(sc);
        // frame on top
        c.drawRoundRect(r, 10, 10, Gd.stroke(Gd.INK, 3f));
    }

    private Thumb() { }
}
