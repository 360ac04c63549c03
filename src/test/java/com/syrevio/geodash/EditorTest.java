/*
 * Tests the level editor through EditorCanvasActivity, driving it by button labels and by touches
 * given in world coordinates. The level file is tested with a toJson then parse round trip, and
 * Engine.objHit checks that flipped objects and the type 3 object collide inside the box they are
 * drawn in. The helpers build a blank level, append objects, and open the editor on a level handed
 * over through the static editing field.
 */
package com.syrevio.geodash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.junit.Test;

/** The level editor and the level file it writes. */
public class EditorTest extends GameTest {

    static EditorCanvasActivity editor(Level l) {
        EditorCanvasActivity.editing = l;
        return open(EditorCanvasActivity.class);
    }
    static Level blank() {
        Level l = new Level();
        l.settings.localId = "ed";
        return l;
    }
    static Level.Obj obj(Level l, int type, double x, double y) {
        Level.Obj o = new Level.Obj();
        o.typeId = type; o.x = x; o.y = y;
        l.objects.add(o);
        return o;
    }
    static void touch(EditorCanvasActivity ed, int action, double wx, double wy) {
        // sx and sy turn world coordinates into view pixels, so the test can aim a touch at a
        // world point.
        ed.view.onTouchEvent(MotionEvent.obtain(0, 0, action, ed.view.sx(wx), ed.view.sy(wy), 0));
    }

    @Test public void undoAndRedoStepOneActionAndADragIsOne() {
        EditorCanvasActivity ed = editor(blank());
        ed.view.place(45, 15);
        ed.view.place(105, 15);
        click(ed, "ОТМЕНА");
        assertEquals(1, ed.level.objects.size());
        // The first object, placed at x 45, is stored at x 30, so placement snaps the position
        // before storing it.
        assertEquals(30, ed.level.objects.get(0).x, 0);
        click(ed, "ВЕРНУТЬ");
        assertEquals(2, ed.level.objects.size());

        click(ed, "EDIT");
        touch(ed, MotionEvent.ACTION_DOWN, 45, 15);
        touch(ed, MotionEvent.ACTION_MOVE, 75, 15);
        touch(ed, MotionEvent.ACTION_MOVE, 135, 15);
        touch(ed, MotionEvent.ACTION_UP, 135, 15);
        // Down at 45, moves to 75 and 135, then up make one drag; the object ends at 120, which is
        // 30 plus the 90 moved.
        assertEquals(120, ed.level.objects.get(0).x, 0);
        // One undo reverts the whole drag back to 30, and the second undo removes the second
        // placed object.
        click(ed, "ОТМЕНА");
        assertEquals(2, ed.level.objects.size());
        assertEquals(30, ed.level.objects.get(0).x, 0);
        click(ed, "ОТМЕНА");
        assertEquals(1, ed.level.objects.size());
    }

    @Test public void pastedCopiesHaveTheirOwnTriggerAndKeepTeleportTargets() {
        Level l = blank();
        obj(l, 100, 30, 0).trig = new Level.Trig();
        Level.Obj tp = obj(l, 60, 90, 0);
        tp.portal = Level.P_TP; tp.teleportTargetY = 300;
        EditorCanvasActivity ed = editor(l);
        click(ed, "EDIT");
        // Objects 0 and 1 are selected by index, so the pasted copies are appended as 2 and 3.
        ed.sel.add(0); ed.sel.add(1);
        click(ed, "КОПИЯ");
        click(ed, "ВСТАВИТЬ");
        assertEquals(4, ed.level.objects.size());
        Level.Obj trigCopy = ed.level.objects.get(2);
        assertNotSame(ed.level.objects.get(0).trig, trigCopy.trig);
        // Changing the copy's trigger type must leave the source's type at 0, which shows the Trig
        // was copied and not shared.
        trigCopy.trig.type = Level.T_SPAWN;
        assertEquals(0, ed.level.objects.get(0).trig.type);
        assertEquals(300, ed.level.objects.get(3).teleportTargetY, 0);
    }

    /** Every field that parse reads comes back from toJson, for objects and triggers. */
    @Test public void everyParsedFieldSurvivesSaving() throws Exception {
        Level l = blank();
        Level.Obj o = obj(l, 100, 30, 0);
        o.flipX = true; o.flipY = true; o.id = 1;
        obj(l, 1, 60, 0);                                   // new, without an id
        o.trig = new Level.Trig();
        // Reflection gives every instance field of Trig a non-default value: ints become 2 or 3,
        // doubles gain 2.5, booleans flip, and Strings become a fixed word. Fields of other types
        // are left alone.
        for (Field f : Level.Trig.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Class<?> t = f.getType();
            if (t == int.class) f.setInt(o.trig, f.getInt(o.trig) == 2 ? 3 : 2);
            else if (t == double.class) f.setDouble(o.trig, f.getDouble(o.trig) + 2.5);
            else if (t == boolean.class) f.setBoolean(o.trig, !f.getBoolean(o.trig));
            else if (t == String.class) f.set(o.trig, "zap");
        }
        Level saved = Level.parse(l.toJson());
        Level.Obj back = saved.objects.get(0);
        assertTrue(back.flipX && back.flipY);
        // The second object was saved without an id and comes back with 2, while the first holds
        // 1.
        assertEquals(2, saved.objects.get(1).id);
        for (Field f : Level.Trig.class.getDeclaredFields()) {
            // Only primitive and String fields are compared, the same types the loop above
            // changed.
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || !(f.getType().isPrimitive() || f.getType() == String.class)) continue;
            assertEquals(f.getName(), f.get(o.trig), f.get(back.trig));
        }
    }

    @Test public void flippedObjectsCollideWhereTheyAreDrawn() {
        Level l = blank();
        Level.Obj block = obj(l, 1, 240, 0);
        block.scaleX = -1; block.flipX = true;
        Level.Obj spike = obj(l, 20, 600, 60);
        spike.scaleY = -1; spike.flipY = true;
        Engine e = GameplayTest.run(l, 2);
        assertEquals(new RectF(240, 0, 270, 30), e.objHit(0));
        assertEquals(new RectF(611, 72, 619, 88), e.objHit(1));    // as the ceiling spike's
        // The runner dies and stays left of x 240, so it struck the mirrored block at the place it
        // is drawn.
        assertTrue(e.dead);
        assertTrue(e.p1.x < 240);
    }

    @Test public void topSlabCollidesWhereItIsDrawn() {
        Level l = blank();
        obj(l, 3, 90, 0);
        Engine e = new Engine();
        e.init(l, false);
        Catalog.Def d = Catalog.get(3);
        // The drawn box is the catalog width and height placed at the object's position; the hit
        // box must lie inside it.
        RectF drawn = new RectF(90, 0, (float) (90 + d.w), (float) d.h);
        assertTrue(drawn.contains(e.objHit(0)));
    }
}
