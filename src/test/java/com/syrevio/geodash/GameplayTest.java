/*
 * Tests gameplay at two depths. Engine runs alone, stepped at a fixed 1/240 s with every flag
 * false until the runner dies or finishes. GameActivity and GameView are opened from PlayActivity
 * or the editor and advanced with stepOnce. Levels come from Official.LevelBuilder with trigger
 * objects appended, and the checks cover movement, practice checkpoint buttons, Fx particles and
 * fading, portals, moving, spawn, stop and reverse triggers, progress recording, and song seeking
 * on restart.
 */
package com.syrevio.geodash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playing a level: GameActivity, GameView, Engine, Fx. */
public class GameplayTest extends GameTest {
    /**
     * One step is 1/240 s, so a simulated second is 240 steps.
     */
    static final double STEP = 1.0 / 240;

    static Official.LevelBuilder level() { return new Official.LevelBuilder("Тест", 1, 0, ""); }

    /**
     * Every trigger here is an object of type 100 with a Trig attached, and the Trig type selects
     * what it does.
     */
    static Level.Obj trigger(Level l, double x, int type) {
        Level.Obj o = new Level.Obj();
        o.typeId = 100; o.x = x; o.trig = new Level.Trig(); o.trig.type = type;
        l.objects.add(o);
        return o;
    }

    static Engine run(Engine e, double seconds) {
        // Runs at most seconds / STEP steps, for example 72 for 0.3 s, stopping early once dead or
        // finished.
        for (int i = 0; i < seconds / STEP && !e.dead && !e.finished; i++) e.update(STEP, false, false, false, false);
        return e;
    }
    static Engine run(Level l, double seconds) {
        Engine e = new Engine();
        e.init(l, false);
        return run(e, seconds);
    }

    static GameView play(Level l, boolean practice) {
        PlayActivity from = open(PlayActivity.class);
        GameActivity.play(from, l, practice);
        // next asserts that GameActivity was the activity started and builds it from that intent;
        // the level itself travels through GameActivity's static field.
        return next(from, GameActivity.class).view;
    }

    @Test public void playOpensTheOfficialLevelAndTheEngineRunsIt() {
        PlayActivity menu = open(PlayActivity.class);
        click(menu, "ИГРАТЬ");
        GameActivity game = next(menu, GameActivity.class);
        assertEquals("Neon Start", game.view.level.settings.name);
        assertFalse(game.view.practice);
        double x0 = game.view.eng.p1.x;
        // 120 steps are half a second of play, in which the runner must move more than 50 world
        // units.
        for (int i = 0; i < 120; i++) game.view.stepOnce(STEP);
        assertTrue(game.view.eng.p1.x > x0 + 50);
        assertTrue(game.view.eng.progress > 0);
    }

    @Test public void practiceShowsCheckpointControlsThatPlaceAndRemove() {
        PlayActivity menu = open(PlayActivity.class);
        click(menu, "ТРЕНИРОВКА");
        GameActivity game = next(menu, GameActivity.class);
        assertEquals(View.VISIBLE, game.checkpoints.getVisibility());
        for (int i = 0; i < 24; i++) game.view.stepOnce(STEP);    // the camera settles on the runner
        RectF p = game.view.eng.p1.box(), player = game.view.worldRect(p.left, p.top, p.width(), p.height());
        View cp = game.checkpoints;
        // The checkpoint column must not cover the runner's on-screen box.
        assertFalse(RectF.intersects(player, new RectF(cp.getLeft(), cp.getTop(), cp.getRight(), cp.getBottom())));
        // The buttons follow the pause state: hidden while paused and shown again on resume.
        game.view.togglePause();
        assertEquals(View.GONE, game.checkpoints.getVisibility());
        game.view.togglePause();
        click(game, "ЧЕКПОИНТ");
        assertEquals(1, game.view.eng.checkpoints.size());
        click(game, "УБРАТЬ");
        assertTrue(game.view.eng.checkpoints.isEmpty());

        // the pause menu turns practice off, and the controls go with it
        game.view.togglePause();
        // A 10 by 10 hit area tagged p:practice is added and touched inside, which presses the
        // pause menu's practice entry without drawing the menu.
        game.view.hit.add(new Object[]{new RectF(0, 0, 10, 10), "p:practice"});
        game.view.touchStart(5, 5, false);
        game.view.togglePause();
        assertEquals(View.GONE, game.checkpoints.getVisibility());
        // A run started without practice has the buttons gone from the start.
        GameView plain = play(Official.easy(), false);
        assertEquals(View.GONE, ((GameActivity) plain.getContext()).checkpoints.getVisibility());
    }

    @Test public void particlesTriggerFillsParticlesThatFadeAway() {
        Official.LevelBuilder b = level();
        // The trigger sits at x 60 with a count of 30, and 0.3 s of running is enough to pass it.
        trigger(b.level, 60, Level.T_PARTICLES).trig.count = 30;
        Engine e = run(b.build(), 0.3);
        assertFalse(e.fx.particles.isEmpty());
        Fx.Particle p = e.fx.particles.get(0);
        double x = p.x, life = p.life;
        e.fx.update(0.05);
        assertTrue(p.life < life && p.x != x);
        // A particle lives at most 1 s, so 1.2 s more clears every one of them.
        run(e, 1.2);
        assertTrue(e.fx.particles.isEmpty());
    }

    @Test public void fadingEffectStartsAtItsStrengthAndEnds() {
        Fx fx = new Fx();
        // With strength 0.8 over 1 s, k is 0.8 * left / dur: 0.8 at once and 0.4 after 0.5 s.
        // Another 0.6 s clamps left to 0.
        fx.flash.set(1.0, 0.8);
        assertEquals(0.8, fx.flash.k(), 1e-9);
        fx.update(0.5);
        assertEquals(0.4, fx.flash.k(), 1e-9);
        fx.update(0.6);
        assertFalse(fx.flash.on());
        // timeScale and a burst are set only so reset has something to undo.
        fx.timeScale = 2; fx.burst(0, 0, 5, 0, 100);
        fx.reset();
        assertTrue(fx.particles.isEmpty());
        assertEquals(1.0, fx.timeScale, 0);
    }

    @Test public void officialPortalsAreInReachOfARunnerOnTheFloor() {
        Official.LevelBuilder b = level();
        b.portal(10, 1, Level.P_SHIP); // as the official levels place it
        Engine e = run(b.build(), 1.3);
        assertEquals(1, e.p1.mode);

        Engine official = new Engine();
        // noclip keeps the runner alive through the official level. Up to 14 s of steps run,
        // watching for any frame spent in Gd.SHIP mode.
        official.noclip = true;
        official.init(Official.easy(), false);
        boolean flew = false;
        for (int i = 0; i < 240 * 14 && !official.finished; i++) {
            official.update(STEP, false, false, false, false);
            flew |= official.p1.mode == Gd.SHIP;
        }
        assertTrue(flew);
    }

    @Test public void gravityTogglePortalFlipsOncePerPass() {
        // This repeats for start speeds 0 to 3. A second flip while crossing the portal would put
        // gravityDir back to 1, so -1 at x 400 shows a single flip at every speed.
        for (int speed = 0; speed <= 3; speed++) {
            Official.LevelBuilder b = level();
            b.level.settings.startSpeed = speed;
            b.portal(10, 1, Level.P_GTOG);
            Engine e = new Engine();
            e.init(b.build(), false);
            while (e.p1.x < 400 && !e.dead) e.update(STEP, false, false, false, false);
            assertEquals("speed " + speed, -1, e.p1.gravityDir);
        }
    }

    @Test public void spiderOnTheFloorTeleportsToTheRoof() {
        Level l = level().build();
        l.settings.startMode = Gd.SPIDER;
        Engine e = run(l, 0.5);
        // One step with the first two flags true must leave gravity reversed and the runner within
        // 60 of roofY.
        e.update(STEP, true, true, false, false);
        assertEquals(-1, e.p1.gravityDir);
        assertTrue(e.p1.y > e.roofY - 60);
    }

    @Test public void objectsMovedByFollowAndAreaMoveAreFoundWhereTheyAre() {
        Official.LevelBuilder b = level();
        Level.Obj follower = EditorTest.obj(b.level, 1, 300, 3000);       // out of the area's reach
        follower.groups = new int[]{3};
        Level.Obj follow = trigger(b.level, 60, Level.T_ADVFOLLOW);
        follow.trig.targetGroup = 3; follow.trig.followY = 0; follow.trig.duration = 0;
        Level.Obj far = EditorTest.obj(b.level, 1, 1500, 450);
        Level.Obj area = trigger(b.level, 60, Level.T_AREAMOVE);
        area.trig.areaRadius = 2000; area.trig.moveX = -2400; area.trig.duration = 0.1;
        Engine e = run(b.build(), 2);
        for (Level.Obj o : new Level.Obj[]{follower, far}) {
            int i = e.level.objects.indexOf(o);
            // Both objects must have moved more than 300 in x and still be returned by candidates
            // for their new hit box.
            assertTrue(Math.abs(e.st[i].dx) > 300);
            assertTrue(e.candidates(e.objHit(i)).contains(i));
        }
    }

    @Test public void stopFiredFromTheSpawnQueueCancelsTheSpawnsBesideIt() {
        Official.LevelBuilder b = level();
        Level.Obj spawn = trigger(b.level, 60, Level.T_SPAWN);
        spawn.trig.targetGroup = 7; spawn.trig.spawnDelay = 0.1;
        Level.Obj stop = trigger(b.level, 60, Level.T_STOP);
        stop.trig.targetGroup = 7; stop.trig.spawnDelay = 0.1;
        Level.Obj reverse = trigger(b.level, 90, Level.T_REVERSE);
        reverse.groups = new int[]{7}; reverse.trig.spawnTriggered = true;
        Engine e = run(b.build(), 0.5);
        // The reverse trigger sits at x 90, yet it never fires after the runner passes x 100,
        // because the stop taken from the spawn queue cancelled the group 7 spawn.
        assertFalse(e.reverse);
        assertTrue(e.p1.x > 100);
    }

    @Test public void reverseEndsWithTheAttempt() {
        Official.LevelBuilder b = level();
        trigger(b.level, 60, Level.T_REVERSE);
        Engine e = run(b.build(), 0.3);
        assertTrue(e.reverse);
        // restart clears reverse together with the attempt.
        e.restart();
        assertFalse(e.reverse);
    }

    @Test public void finishedRunIsRecordedOnce() {
        Official.LevelBuilder b = level();
        b.finish(8);
        Level l = b.build();
        GameView gv = play(l, false);
        for (int i = 0; i < 240 * 2 && !gv.eng.finished; i++) gv.stepOnce(STEP);
        assertTrue(gv.eng.finished);
        assertEquals(1.0, gv.eng.progress, 0);  // the finish screen's bar
        gv.stop();                              // the surface goes as the screen closes
        // The progress array holds the attempt count at index 1 (1 here) and the percent at index
        // 0 (100 here).
        double[] pr = Store.progress(l);
        assertEquals(1, (int) pr[1]);
        assertEquals(100, pr[0], 0.01);
        assertTrue(pr[3] > 0.5);
    }

    @Test public void attemptsBeforeABreakInTheBackgroundAreRecordedOnce() {
        Level l = level().build();
        GameView gv = play(l, false);
        // Each respawn starts another attempt, and stopping twice must not count attempt 2 again,
        // so the total is 3.
        gv.respawn();
        gv.stop();                              // to the background with attempt 2 under way
        gv.respawn();                           // back, and a third attempt
        gv.stop();                              // leaving the level
        assertEquals(3, (int) Store.progress(l)[1]);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void flippedSlopeIsDrawnMirroredInItsBox() {
        Level l = level().build();
        Level.Obj o = new Level.Obj();
        o.typeId = 5; o.x = 300; o.scaleX = -1;
        l.objects.add(o);
        GameView gv = play(l, false);
        int i = l.objects.indexOf(o);
        Bitmap bm = Bitmap.createBitmap(gv.getWidth(), gv.getHeight(), Bitmap.Config.ARGB_8888);
        // Only this object is drawn into an empty bitmap, so a pixel's alpha tells filled from
        // empty.
        gv.drawObject(new Canvas(bm), i, o, Catalog.get(5), gv.eng.st[i]);
        RectF r = gv.worldRect(o.x, o.y, 30, 30);
        // the up-slope rises to the left once flipped: filled halfway up on its left, empty on its right
        assertTrue(Color.alpha(bm.getPixel((int) (r.left + r.width() * 0.2f), (int) r.centerY())) > 0);
        assertEquals(0, Color.alpha(bm.getPixel((int) (r.left + r.width() * 0.8f), (int) r.centerY())));
    }

    @Test public void restartFromPauseSeeksTheSongToTheStart() throws Exception {
        Official.LevelBuilder b = level();
        Level l = b.build();
        // A songOffset of 2 is expected to become a seek to 2000 ms on restart.
        l.settings.songOffset = 2;
        GameView gv = play(l, false);
        DataSource src = DataSource.toDataSource("song.mp3");
        // The shadow player is given a 60 s song and moved to 20 s, so the seek back shows in
        // getCurrentPosition.
        ShadowMediaPlayer.addMediaInfo(src, new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource("song.mp3");
        mp.prepare(); mp.start(); mp.seekTo(20_000);
        Music.player = mp;
        for (int i = 0; i < 100; i++) gv.stepOnce(STEP);
        gv.togglePause();
        // The same fake hit area trick as above, this time tagged p:restart.
        gv.hit.add(new Object[]{new RectF(0, 0, 10, 10), "p:restart"});
        gv.touchStart(5, 5, false);
        // Runs whatever the restart posted to the main looper before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2000, mp.getCurrentPosition());
        // Restart counts as attempt 2, lifts the pause, and puts the runner back below x 10.
        assertEquals(2, gv.attempts);
        assertFalse(gv.paused);
        assertTrue(gv.eng.p1.x < 10);
    }

    @Test public void editorTestPlayRecordsNothing() {
        Official.LevelBuilder b = level();
        b.finish(8);
        Level l = b.build();
        l.settings.localId = "mine";
        EditorCanvasActivity.editing = l;
        EditorCanvasActivity ed = open(EditorCanvasActivity.class);
        // ТЕСТ starts GameActivity through its test entry, so testMode is set.
        click(ed, "ТЕСТ");
        GameView gv = next(ed, GameActivity.class).view;
        assertTrue(gv.testMode);
        for (int i = 0; i < 240 * 2 && !gv.eng.finished; i++) gv.stepOnce(STEP);
        assertTrue(gv.eng.finished);
        gv.stop();
        // A finished test run must store zero attempts and leave no local:mine key in the progress
        // JSON.
        assertEquals(0, (int) Store.progress(l)[1]);
        assertFalse(Store.progressJson().has("local:mine"));
    }
}
