/*
 * Runs one play session of a level on a SurfaceView. A background loop thread advances the Engine
 * in fixed 1/240 s steps and redraws every frame, while touch events on the UI thread set input
 * flags or pick actions from the hit rectangles the last frame drew. Engine callbacks come back
 * here for sound, death and finish, where attempts, best progress and the run record are kept.
 * Pause, practice mode and an on-screen layout editor for the HUD share the one touch path,
 * switched by the paused and guiEdit flags. For multiplayer levels, mpStart joins a room and
 * mpTick then posts this player's state about every 120 ms, whose reply is drawn as the other
 * players.
 */
package com.syrevio.geodash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own surface callback, so the loop thread lives exactly as long as the surface, and
 * as the Engine's listener, so engine events arrive here.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable, Engine.Listener {

    /**
     * One engine serves the whole session: a respawn calls restart on it rather than building a
     * new one.
     */
    final Engine eng = new Engine();
    final Level level;
    /**
     * When set, saveRun records nothing, so runs played in this mode never reach Store.
     */
    public boolean testMode;
    final GuiLayout gui = GuiLayout.load();

    /**
     * running is volatile because stop() clears it from another thread while the loop reads it
     * each pass.
     */
    Thread thread; volatile boolean running;
    public boolean practice;
    /**
     * attempts starts at 1 because the first run is an attempt; savedAttempts is how many have
     * already gone to Store; best is a progress fraction from 0 to 1, raised on each death and set
     * to 1.0 on finish.
     */
    int attempts = 1, savedAttempts; double best;
    /**
     * deathDelay counts simulated seconds since death; it only grows inside stepOnce, so it
     * freezes while paused.
     */
    double deathDelay; boolean paused, guiEdit;
    public interface Exit { void onExit(GameView gv); }
    public Exit onExit;
    /**
     * Run after every pause toggle, whichever way it went.
     */
    public Runnable onPauseToggle;

    // ввод
    boolean hold1, hold2, pressed1, pressed2;
    /**
     * Set by the on-screen platformer pads and cleared by any touch end; the loop turns them into
     * eng.moveX each frame.
     */
    boolean btnLeft, btnRight;
    /**
     * dragOffX and dragOffY keep the grab point, so a dragged item does not jump its centre under
     * the finger.
     */
    GuiLayout.Item dragItem; float dragOffX, dragOffY;

    // зоны нажатия текущего кадра
    final List<Object[]> hit = new ArrayList<>(); // {RectF, id}
    /**
     * toast is shown while toastT is positive; toastT counts down only on frames that are not
     * paused.
     */
    String toast = ""; double toastT;

    // сеть: мультиплеер
    String mpRoom; long mpLast; JSONArray mpPlayers; int mpMax;

    /**
     * The listener is set before eng.init, so any callback the engine makes from then on reaches
     * this view.
     */
    public GameView(Context ctx, Level l, boolean practice) {
        super(ctx); level = l; this.practice = practice;
        getHolder().addCallback(this); setFocusable(true);
        eng.listener = this; eng.init(l, practice);
    }

    // ---- lifecycle ----
    @Override public void surfaceCreated(SurfaceHolder h) {
        // The loop thread starts with the surface. A songId of 0 means the level has no song to
        // start; it waits for the unpause when paused.
        running = true; thread = new Thread(this, "geodash-loop"); thread.start();
        if (!paused) playSong();
    }
    /** The level's song, from where the attempt is. */
    void playSong() {
        // The song starts at the level's offset plus the time already played in this attempt: an
        // offset of 2.0 with eng.time at 10.5 starts it at 12.5.
        if (level.settings.songId != 0) Music.play(level.settings.songId, level.settings.songOffset + eng.time, 1f, true);
    }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int h2) {}
    /**
     * Losing the surface ends the loop and records the run through stop().
     */
    @Override public void surfaceDestroyed(SurfaceHolder h) { stop(); }
    public void stop() {
        running = false;
        // Waits at most 600 ms for the loop to end, then stops music and records the run even if
        // the thread is still alive. A finished run was already recorded by onFinish.
        try { if (thread != null) thread.join(600); } catch (Exception ignored) {}
        thread = null; Music.stop(); if (!eng.finished) saveRun();
    }

    void saveRun() {
        if (testMode) return;
        // Records the better of the best death and the current progress: best 0.40 with progress
        // 0.55 stores 55.
        double pct = Math.max(best, eng.progress) * 100;
        // Each attempt is recorded once: a later save adds only the attempts since the last one.
        Store.recordRun(level, pct, attempts - savedAttempts, eng.coinsGot, eng.finished);
        // With attempts at 7 and savedAttempts at 3, the call above reports 4 new attempts, and
        // the next save starts counting from 7.
        savedAttempts = attempts;
    }

    // ---- главный цикл ----
    @Override public void run() {
        // Fixed-step loop: real elapsed time is added to acc and spent in whole 1/240 s engine
        // steps, with the remainder kept for the next frame.
        long last = System.nanoTime();
        double acc = 0;
        final double step = 1.0 / 240.0;
        while (running) {
            long now = System.nanoTime();
            double dt = (now - last) / 1e9; last = now;
            // A stall longer than 0.25 s is counted as 0.25 s, at most 60 steps, so the game does
            // not race ahead after a hitch.
            if (dt > 0.25) dt = 0.25;
            // While paused no time is added and no multiplayer state is sent, but the frame is
            // still drawn so the pause menu appears.
            if (!paused) {
                // Gives -1, 0 or 1; holding both pads cancels to 0.
                eng.moveX = (btnRight ? 1 : 0) - (btnLeft ? 1 : 0);
                mpTick();
                acc += dt;
                int guard = 0;
                // Example: a 10 ms frame adds 0.010 to acc, which runs two steps of about 0.004167
                // and carries about 0.00167 forward. The guard stops a single frame after 400
                // steps.
                while (acc >= step && guard++ < 400) { stepOnce(step); acc -= step; }
                if (toastT > 0) toastT -= dt;
            }
            Canvas c = null;
            try {
                // lockCanvas can return null while the surface is not ready; that frame is then
                // skipped and the loop keeps going.
                c = getHolder().lockCanvas();
                if (c != null) render(c);
            } catch (Exception ignored) {
            } finally {
                // The canvas is posted only when a lock succeeded, and any failure is swallowed so
                // the loop survives.
                try { if (c != null) getHolder().unlockCanvasAndPost(c); } catch (Exception ignored) {}
            }
            // A 2 ms sleep between frames gives other threads time to run.
            try { Thread.sleep(2); } catch (InterruptedException ignored) {}
        }
    }

    /**
     * While dead, the step only counts delay: after more than 0.55 simulated seconds, about 133
     * steps at 240 Hz, the player respawns. A finished level stops advancing entirely.
     */
    void stepOnce(double dt) {
        if (eng.dead) {
            deathDelay += dt;
            if (deathDelay > 0.55) respawn();
            return;
        }
        if (eng.finished) return;
        // Reads the press flags once, so the value passed to the engine is the same one cleared
        // below.
        boolean p1 = pressed1, p2 = pressed2;
        eng.update(dt, hold1, p1, hold2, p2);
        // Press flags are edge triggers. They are cleared after the first simulated step that sees
        // them, so one tap gives exactly one press even when a frame runs several steps; a tap
        // that lands during the step is kept for the next.
        if (p1) pressed1 = false;
        if (p2) pressed2 = false;
    }

    /**
     * Each respawn counts a new attempt and restarts the engine; the pause menu's restart uses the
     * same path.
     */
    void respawn() {
        attempts++; eng.attempts = attempts; eng.restart(); deathDelay = 0;
        // в тренировке возвращаем музыку к последнему чекпоинту
        if (practice && !eng.checkpoints.isEmpty()) {
            // In practice with checkpoints, the song is moved to the newest checkpoint's element 7
            // plus the song offset; otherwise it goes back to the offset.
            Music.seek(level.settings.songOffset + eng.checkpoints.get(eng.checkpoints.size() - 1)[7]);
        } else Music.seek(level.settings.songOffset);
    }

    // ---- ввод ----
    @Override public boolean onTouchEvent(MotionEvent e) {
        int act = e.getActionMasked();
        // The action index picks the finger that went down or up, not the first one on the screen.
        int idx = e.getActionIndex();
        float x = e.getX(idx), y = e.getY(idx);
        // The touch counts as the right side when past the middle: on a 1080 px wide view, x 541
        // is right and x 540 is left.
        boolean right = x > getWidth() / 2f;
        switch (act) {
            case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN: touchStart(x, y, right); break;
            case MotionEvent.ACTION_MOVE: touchMove(x, y); break;
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP: case MotionEvent.ACTION_CANCEL:
                // The pointer count still includes the lifting finger, so a last-finger ACTION_UP
                // has a count of 1 and releases everything, while ACTION_POINTER_UP with another
                // finger still down does not.
                touchEnd(right, e.getPointerCount() > 1);
                break;
        }
        // Returning true claims the gesture, so the view keeps getting its move and up events.
        return true;
    }

    /**
     * Checked in priority order: a finished level exits on any touch, then the layout editor, then
     * the pause menu, then the HUD buttons, and finally a plain press on the screen half.
     */
    void touchStart(float x, float y, boolean right) {
        if (eng.finished) { exit(); return; }
        String id = hitId(x, y);
        if (guiEdit) {
            if ("g:done".equals(id)) { guiEdit = false; gui.save(); say("Расположение сохранено"); return; }
            if ("g:reset".equals(id)) { gui.reset(); gui.save(); return; }
            if ("g:plus".equals(id)) { resizeGui(1.12); return; }
            if ("g:minus".equals(id)) { resizeGui(1 / 1.12); return; }
            // Editor ids start with "i:" followed by the layout item name; the drag offset is
            // measured from the item's centre: item x 0.5 on a 1000 px view tapped at 520 gives
            // dragOffX 20.
            if (id != null && id.startsWith("i:")) {
                dragItem = itemByName(id.substring(2));
                if (dragItem != null) { dragOffX = x - (float) (dragItem.x * getWidth()); dragOffY = y - (float) (dragItem.y * getHeight()); }
            }
            return;
        }
        if (paused) {
            if ("p:resume".equals(id)) togglePause();
            else if ("p:restart".equals(id)) { respawn(); togglePause(); }
            else if ("p:gui".equals(id)) { guiEdit = true; say("Тащи кнопки куда удобно"); }
            else if ("p:practice".equals(id)) { practice = !practice; eng.practice = practice;
                say(practice ? "Тренировка включена" : "Обычный режим"); }
            else if ("p:exit".equals(id)) exit();
            return;
        }
        if ("menu".equals(id)) { togglePause(); return; }
        if ("left".equals(id)) { btnLeft = true; return; }
        if ("right".equals(id)) { btnRight = true; return; }
        // A press fires only on the change from not held to held, so another finger landing while
        // held adds no extra press.
        if ("jump".equals(id)) { if (!hold1) pressed1 = true; hold1 = true; return; }
        // In two-player levels the right half drives player two; otherwise every plain touch
        // drives player one.
        if (level.settings.twoPlayer && right) { if (!hold2) pressed2 = true; hold2 = true; }
        else { if (!hold1) pressed1 = true; hold1 = true; }
    }

    void touchMove(float x, float y) {
        if (guiEdit && dragItem != null) {
            // Positions are stored as fractions of the view and held between 0.02 and 0.98;
            // Math.max(1, width) keeps the division away from zero. Width 1000, x 700 and dragOffX
            // 20 give 0.68.
            dragItem.x = Math.max(0.02, Math.min(0.98, (x - dragOffX) / Math.max(1, getWidth())));
            dragItem.y = Math.max(0.02, Math.min(0.98, (y - dragOffY) / Math.max(1, getHeight())));
        }
    }

    void touchEnd(boolean right, boolean multi) {
        // Dropping an item saves the layout at once.
        if (dragItem != null) { dragItem = null; gui.save(); }
        btnLeft = btnRight = false;
        // Lifting a finger releases the player of that finger's side.
        if (level.settings.twoPlayer && right) hold2 = false; else hold1 = false;
        // других пальцев на экране нет — отпускаем обоих игроков
        if (!multi) { hold1 = false; hold2 = false; }
    }

    String hitId(float x, float y) {
        // Locks hit so the loop thread cannot rebuild it mid-scan.
        synchronized (hit) {
            // Scans backward so rectangles added later win; pause and editor buttons are added
            // after the HUD, so they beat anything beneath them.
            for (int i = hit.size() - 1; i >= 0; i--) {
                RectF r = (RectF) hit.get(i)[0];
                if (r.contains(x, y)) return (String) hit.get(i)[1];
            }
        }
        return null;
    }

    /**
     * Returns the first item whose name matches, or null when none does.
     */
    GuiLayout.Item itemByName(String n) {
        for (GuiLayout.Item it : gui.items()) if (it.name.equals(n)) return it;
        return null;
    }

    void resizeGui(double k) {
        // Sizes are held between 0.04 and 0.6: 0.5 times 1.12 gives 0.56, and a second plus gives
        // 0.6272, which is cut to 0.6. Each press saves the layout.
        for (GuiLayout.Item it : gui.items()) it.size = Math.max(0.04, Math.min(0.6, it.size * k));
        gui.save();
    }

    // ---- мультиплеер ----
    public void mpStart() {
        // Joins only for multiplayer levels with a positive server id and a logged-in user.
        if (!level.settings.multiplayer || level.settings.serverId <= 0 || !Store.loggedIn()) return;
        int sid = level.settings.serverId;
        // Room size is held between 2 and 50: a maxPlayers of 0 asks for 2, and 80 asks for 50.
        int size = Math.max(2, Math.min(50, level.settings.maxPlayers));
        Api.async(() -> {
            String room = Api.mpJoin(sid, size);
            // Fields change only when the join returns a room, so a failed join leaves multiplayer
            // off.
            if (room != null) { mpRoom = room; mpMax = size; say("Мультиплеер: комната на " + size); }
        });
    }
    public void mpStop() {
        if (mpRoom != null) {
            // mpRoom is cleared before the leave call goes out, so mpTick stops posting right
            // away.
            String room = mpRoom; mpRoom = null;
            Api.async(() -> Api.mpLeave(room));
        }
    }
    void mpTick() {
        if (mpRoom == null) return;
        long now = System.currentTimeMillis();
        // mpLast is updated before the request is sent, so posts stay at least 120 ms apart
        // whether or not replies arrive.
        if (now - mpLast < 120) return;
        mpLast = now;
        // Captures the room so a later mpStop cannot change which room this request targets.
        String room = mpRoom;
        Api.async(() -> {
            JSONObject r = Api.mpState(room, eng.p1.x, eng.p1.y, eng.p1.mode, eng.p1.gravityDir,
                    eng.p1.mini, eng.dead, eng.progress * 100, eng.color(Engine.CH_P1));
            // A null reply keeps the previous player list, and a reply without "max" keeps the old
            // room size.
            if (r != null) { mpPlayers = r.optJSONArray("players"); mpMax = r.optInt("max", mpMax); }
        });
    }

    // ---- управление извне ----
    public void exit() { if (onExit != null) onExit.onExit(this); }
    /**
     * When resuming, an existing player resumes; if none exists, for example when the surface was
     * created while paused, the song is started at the current attempt time.
     */
    public void togglePause() {
        paused = !paused;
        if (paused) Music.pause();
        else if (Music.player != null) Music.resume();
        else playSong();
        if (onPauseToggle != null) onPauseToggle.run();
    }
    /**
     * Checkpoints exist only in practice, and they are taken at player one's position.
     */
    public void addCheckpoint() { if (practice) { eng.addCheckpoint(eng.p1); say("Чекпоинт"); } }
    public void removeCheckpoint() { if (practice) { eng.removeCheckpoint(); say("Чекпоинт убран"); } }
    void say(String s) { toast = s; toastT = 2.0; }

    // ---- слушатель движка ----
    @Override public void sfx(String id) { Music.sfx(id); }
    @Override public void song(int id, double volume, double off, boolean loop) { Music.play(id, off, (float) volume, loop); }
    /**
     * Resets the respawn delay so it counts from this death, and keeps the highest progress
     * reached.
     */
    @Override public void onDeath() { deathDelay = 0; best = Math.max(best, eng.progress); }
    /**
     * A finished run is saved here; stop() then skips saving because the engine reports it
     * finished.
     */
    @Override public void onFinish() { best = 1.0; say("Уровень пройден!"); saveRun(); }

    // =====================================================================
    //  РЕНДЕР
    // =====================================================================
    float scale() { return (float) (getHeight() / (480.0 / Math.max(0.05, eng.camZoom))); }

    /**
     * The camera point, with its offset and shake, lands at the middle of the screen: camX 500,
     * scale 2 and width 1000 put world x 600 at pixel 700.
     */
    float worldX(double wx) { return (float) ((wx - (eng.camX + eng.camOffX + eng.shakeX)) * scale() + getWidth() / 2.0); }
    /**
     * World y grows upward while screen y grows downward, so the offset is subtracted from the
     * screen centre.
     */
    float worldY(double wy) { return (float) (getHeight() / 2.0 - (wy - (eng.camY + eng.camOffY + eng.shakeY)) * scale()); }
    /**
     * Takes (x, y) as the world box's lower-left corner, so the screen top comes from y + h.
     */
    RectF worldRect(double x, double y, double w, double h) {
        float L = worldX(x), T = worldY(y + h);
        double s = scale();
        return new RectF(L, T, L + (float) (w * s), T + (float) (h * s));
    }

    /**
     * Drawn back to front: background, ground, objects, players, effects, other players, HUD, then
     * the death tint and the finished overlay.
     */
    void render(Canvas c) {
        int w = getWidth(), h = getHeight();
        int bgColor = eng.color(Engine.CH_BG);
        // Background and ground art scale with the zoom but stay between 0.35 and 3.0.
        float bgScale = Math.max(0.35f, Math.min(3.0f, scale() * 0.95f));
        Backdrop.background(c, new RectF(0, 0, w, h), level.settings.bgId, bgColor,
                eng.camX * scale() * 0.26, eng.camY * scale() * 0.16, bgScale);
        if (eng.fx.gradientOn) {
            Paint gp = new Paint();
            gp.setShader(new LinearGradient(0, 0, 0, h, eng.fx.gradTop, eng.fx.gradBottom, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, gp);
        }
        drawGround(c, w, h);

        // видимый диапазон
        float left = (float) ((0 - w / 2.0) / scale() + eng.camX) - 120;
        float right = (float) ((w - w / 2.0) / scale() + eng.camX) + 120;

        for (int i = 0; i < eng.level.objects.size(); i++) {
            Engine.ObjState st = eng.st[i];
            if (!st.enabled) continue;
            Level.Obj o = eng.level.objects.get(i);
            Catalog.Def d = Catalog.get(o.typeId);
            if (d.invisible) continue;
            double ox = o.x + st.dx;
            // Skips objects whose scaled box lies wholly outside that range, using the current
            // moved position.
            if (ox + d.w * Math.abs(o.scaleX) < left || ox > right) continue;
            drawObject(c, i, o, d, st);
        }

        // Players are drawn over the level objects; player two only while dual is on.
        if (!eng.p1.hidden) drawPlayer(c, eng.p1, eng.color(Engine.CH_P1));
        if (eng.dual && !eng.p2.hidden) drawPlayer(c, eng.p2, eng.color(Engine.CH_P2));

        drawFx(c, w, h);
        drawOthers(c);
        // The loop thread rebuilds the hit list here while touches on the UI thread read it.
        synchronized (hit) { drawHud(c, w, h); }
        // Death adds a red tint; the finished overlay goes on last and covers everything.
        if (eng.dead) c.drawColor(Color.argb(70, 160, 20, 30));
        if (eng.finished) drawOverlay(c, w, h, "УРОВЕНЬ ПРОЙДЕН",
                new String[]{level.settings.name, "попыток: " + attempts + "   монет: " + eng.coinsGot + "/3",
                        "время: " + String.format("%.1f", eng.time) + " c", "коснись экрана, чтобы выйти"});
    }

    /**
     * Ground is drawn only when its top is above the screen bottom, and the roof only when its
     * bottom is below the screen top; both use one skin, and only the final flag differs.
     */
    void drawGround(Canvas c, int w, int h) {
        int gTop = eng.color(Engine.CH_GROUND), gBot = eng.color(Engine.CH_LINE);
        int skin = level.settings.groundId;
        float groundScale = Math.max(0.35f, Math.min(3.0f, scale() * 0.95f));
        double camPx = eng.camX * scale();
        float gy = worldY(eng.groundY);
        if (gy < h) {
            RectF r = new RectF(0, gy, w, h + 2);
            Backdrop.ground(c, r, skin, gTop, gBot, camPx, groundScale, false);
        }
        float cy = worldY(eng.roofY);
        if (cy > 0) {
            RectF r = new RectF(0, -2, w, cy);
            Backdrop.ground(c, r, skin, gTop, gBot, camPx, groundScale, true);
        }
    }

    /**
     * The box size multiplies the catalog size by the absolute object scale and the runtime scale,
     * so a negative scale never gives a negative width.
     */
    void drawObject(Canvas c, int index, Level.Obj o, Catalog.Def d, Engine.ObjState st) {
        // A flipped object keeps its box and is drawn mirrored inside it, as its hitbox is
        // (Engine.objHit).
        RectF r = worldRect(o.x + st.dx, o.y + st.dy, d.w * Math.abs(o.scaleX) * st.sx, d.h * Math.abs(o.scaleY) * st.sy);
        // A running pulse replaces the object's channel color.
        int baseCol = st.hasPulse ? st.pulseColor : eng.color(o.baseColor);
        // Alpha combines runtime alpha and object opacity, held to 0..255: 0.5 times 0.8 gives
        // 102.
        int alpha = (int) Math.max(0, Math.min(255, st.alpha * o.opacity * 255));
        int fill = Color.argb(alpha, Color.red(baseCol), Color.green(baseCol), Color.blue(baseCol));
        // The edge color is the fill mixed with white by Gd.blend at 0.75.
        int edge = Gd.blend(fill, Color.WHITE, 0.75);

        c.save();
        double ang = o.rotation + st.rot;
        // The angle is negated for the screen's downward y; angles under 0.01 are not rotated at
        // all.
        if (Math.abs(ang) > 0.01) c.rotate((float) -ang, r.centerX(), r.centerY());
        c.scale(o.scaleX * st.sx < 0 ? -1 : 1, o.scaleY * st.sy < 0 ? -1 : 1, r.centerX(), r.centerY());

        switch (d.style) {
            case Catalog.ST_BLOCK: case Catalog.ST_SLAB: {
                c.drawRect(r, Gd.fill(fill));
                c.drawRect(r, Gd.stroke(edge, Math.max(1.5f, r.height() * 0.09f)));
                break;
            }
            case Catalog.ST_PLATFORM: {
                c.drawRect(r, Gd.fill(fill));
                c.drawLine(r.left, r.top, r.right, r.top, Gd.stroke(edge, 2));
                break;
            }
            case Catalog.ST_BRICK: {
                c.drawRect(r, Gd.fill(fill));
                c.drawRect(r, Gd.stroke(Gd.blend(fill, Color.WHITE, 0.45), 1.6f));
                c.drawLine(r.left, r.centerY(), r.right, r.centerY(), Gd.stroke(Gd.blend(fill, Color.WHITE, 0.45), 1.4f));
                break;
            }
            case Catalog.ST_GLASS: {
                c.drawRect(r, Gd.fill(Color.argb(alpha / 3, Color.red(fill), Color.green(fill), Color.blue(fill))));
                c.drawRect(r, Gd.stroke(Gd.blend(fill, Color.WHITE, 0.8), 2));
                break;
            }
            case Catalog.ST_SLOPE_UP: case Catalog.ST_SLOPE_DOWN: {
                Path p = new Path();
                if (d.style == Catalog.ST_SLOPE_UP) { p.moveTo(r.left, r.bottom); p.lineTo(r.right, r.bottom); p.lineTo(r.right, r.top); }
                else { p.moveTo(r.left, r.bottom); p.lineTo(r.right, r.bottom); p.lineTo(r.left, r.top); }
                p.close();
                c.drawPath(p, Gd.fill(fill));
                c.drawPath(p, Gd.stroke(edge, 2));
                break;
            }
            case Catalog.ST_SPIKE: case Catalog.ST_SPIKE_SMALL: case Catalog.ST_SPIKE_HALF: {
                // Only type 22 is drawn pointing down; every other spike type points up.
                boolean down = o.typeId == 22;
                Path p = new Path();
                if (down) { p.moveTo(r.left, r.top); p.lineTo(r.right, r.top); p.lineTo(r.centerX(), r.bottom); }
                else { p.moveTo(r.left, r.bottom); p.lineTo(r.right, r.bottom); p.lineTo(r.centerX(), r.top); }
                p.close();
                c.drawPath(p, Gd.fill(fill));
                c.drawPath(p, Gd.stroke(edge, 1.8f));
                break;
            }
            case Catalog.ST_SAW: case Catalog.ST_SAW_BIG: {
                float cx = r.centerX(), cy = r.centerY();
                float rr = Math.min(r.width(), r.height()) / 2f;
                int teeth = d.style == Catalog.ST_SAW_BIG ? 12 : 8;
                Path p = new Path();
                // Spin follows the wall clock with a 4000 ms period, so saws keep turning while
                // the game is paused.
                double spin = (System.currentTimeMillis() % 4000) / 4000.0 * Math.PI * 2;
                // Builds 2 × teeth points that alternate between the full radius and 0.62 of it;
                // with 8 teeth that is 16 points spaced 22.5° apart.
                for (int i = 0; i < teeth * 2; i++) {
                    double a = spin + i * Math.PI / teeth;
                    double rad = (i % 2 == 0) ? rr : rr * 0.62;
                    float px = (float) (cx + Math.cos(a) * rad), py = (float) (cy + Math.sin(a) * rad);
                    if (i == 0) p.moveTo(px, py); else p.lineTo(px, py);
                }
                p.close();
                c.drawPath(p, Gd.fill(Gd.blend(fill, Color.rgb(180, 180, 200), 0.5)));
                c.drawPath(p, Gd.stroke(edge, 1.6f));
                c.drawCircle(cx, cy, rr * 0.25f, Gd.fill(Color.rgb(40, 40, 50)));
                break;
            }
            case Catalog.ST_SPIKE_ROW: {
                // Three equal triangles share the width.
                float tw = r.width() / 3f;
                for (int i = 0; i < 3; i++) {
                    Path p = new Path();
                    p.moveTo(r.left + i * tw, r.bottom); p.lineTo(r.left + (i + 1) * tw, r.bottom);
                    p.lineTo(r.left + (i + 0.5f) * tw, r.top); p.close();
                    c.drawPath(p, Gd.fill(fill));
                }
                break;
            }
            case Catalog.ST_HAZARD_BLOCK: {
                c.drawRect(r, Gd.fill(Color.rgb(200, 50, 60)));
                c.drawRect(r, Gd.stroke(Color.rgb(255, 160, 160), 2));
                break;
            }
            case Catalog.ST_ORB: {
                int oc = orbColor(o.orb);
                RectF or = new RectF(r);
                // pulseScale above 1 grows the orb: 1.2 on a 40 px orb insets by -4, 8 px wider in
                // all.
                float pulse = (float) ((st.pulseScale - 1) * r.width() * 0.5);
                or.inset(-pulse, -pulse);
                RectF glow = new RectF(or); glow.inset(-r.width() * 0.3f, -r.width() * 0.3f);
                c.drawOval(glow, Gd.fill(Color.argb(60, Color.red(oc), Color.green(oc), Color.blue(oc))));
                c.drawOval(or, Gd.stroke(oc, Math.max(2, r.width() * 0.14f)));
                RectF core = new RectF(or); core.inset(r.width() * 0.3f, r.width() * 0.3f);
                c.drawOval(core, Gd.fill(Gd.blend(oc, Color.WHITE, 0.5)));
                break;
            }
            case Catalog.ST_PAD: {
                int pc = padColor(o.pad);
                c.drawRect(r, Gd.fill(pc));
                // A faint block of the same height sits directly above the pad.
                RectF up = new RectF(r.left, r.top - r.height(), r.right, r.top);
                c.drawRect(up, Gd.fill(Color.argb(70, Color.red(pc), Color.green(pc), Color.blue(pc))));
                break;
            }
            case Catalog.ST_PORTAL: {
                // portalLook returns a one-element array, and only its first color is used.
                int[] pc = portalLook(o.portal);
                Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
                pp.setShader(new LinearGradient(r.left, r.top, r.left, r.bottom,
                        pc[0], Gd.blend(pc[0], Color.WHITE, 0.6), Shader.TileMode.CLAMP));
                c.drawOval(r, pp);
                c.drawOval(r, Gd.stroke(Gd.blend(pc[0], Color.WHITE, 0.5), Math.max(2, r.width() * 0.12f)));
                String lbl = portalLabel(o.portal);
                // The label is drawn only on portals more than 26 px tall.
                if (r.height() > 26) Gd.outlined(c, lbl, r.centerX(), r.centerY() + r.width() * 0.12f,
                        Math.max(9, r.width() * 0.42f), Color.WHITE, Paint.Align.CENTER);
                break;
            }
            case Catalog.ST_DECO: {
                c.drawRect(r, Gd.fill(fill));
                break;
            }
            case Catalog.ST_CIRCLE: {
                c.drawOval(r, Gd.fill(fill));
                break;
            }
            case Catalog.ST_TRI: {
                Path p = new Path();
                p.moveTo(r.left, r.bottom); p.lineTo(r.right, r.bottom);
                p.lineTo(r.centerX(), r.top); p.close();
                c.drawPath(p, Gd.fill(fill));
                break;
            }
            case Catalog.ST_GLOW: {
                c.drawOval(r, Gd.fill(Color.argb(Math.min(90, alpha), Color.red(fill), Color.green(fill), Color.blue(fill))));
                break;
            }
            case Catalog.ST_TEXT: {
                Gd.outlined(c, o.text, r.left, r.bottom, Math.max(10, r.height() * 0.8f), fill, Paint.Align.LEFT);
                break;
            }
            case Catalog.ST_COIN: {
                Gd.coin(c, r, !st.collected);
                break;
            }
            case Catalog.ST_PICKUP: {
                if (!st.collected) {
                    Path p = new Path();
                    p.moveTo(r.centerX(), r.top); p.lineTo(r.right, r.centerY());
                    p.lineTo(r.centerX(), r.bottom); p.lineTo(r.left, r.centerY()); p.close();
                    c.drawPath(p, Gd.fill(Color.rgb(120, 255, 180)));
                }
                break;
            }
            case Catalog.ST_FINISH: {
                // Two columns of squares half the width each, alternating light and dark by row
                // and column; rows continue while their top is above the bottom, so the last row
                // can run past it.
                float s = r.width() / 2f;
                for (float y = r.top; y < r.bottom; y += s)
                    for (int x = 0; x < 2; x++) {
                        boolean light = ((int) ((y - r.top) / s) + x) % 2 == 0;
                        c.drawRect(r.left + x * s, y, r.left + (x + 1) * s, y + s,
                                Gd.fill(light ? Color.rgb(250, 250, 250) : Color.rgb(30, 30, 40)));
                    }
                break;
            }
            case Catalog.ST_CHECKPOINT: {
                c.drawRect(r, Gd.stroke(Color.rgb(120, 255, 160), 2));
                break;
            }
            case Catalog.ST_WATER: case Catalog.ST_LAVA: {
                drawLiquid(c, r, d.style == Catalog.ST_LAVA, alpha);
                break;
            }
            case Catalog.ST_IMAGE: {
                // When the image is not loaded yet, a tinted box labeled with its id is drawn
                // instead.
                Bitmap img = Images.get(o.imageId);
                if (img != null) {
                    Paint ip = new Paint(Paint.FILTER_BITMAP_FLAG);
                    ip.setAlpha(Math.max(0, Math.min(255, alpha)));
                    c.drawBitmap(img, null, r, ip);
                } else {
                    c.drawRect(r, Gd.fill(Color.argb(Math.min(120, alpha), 120, 140, 220)));
                    Gd.outlined(c, "IMG #" + o.imageId, r.centerX(), r.centerY(),
                            Math.max(10, r.height() * 0.2f), Gd.PAPER, Paint.Align.CENTER);
                }
                break;
            }
        }
        c.restore();
    }

    /**
     * Values 0 to 8 have their own colors; any other value gets light grey.
     */
    static int orbColor(int o) {
        switch (o) {
            case 0: return Color.rgb(255, 230, 90);
            case 1: return Color.rgb(255, 120, 200);
            case 2: return Color.rgb(90, 160, 255);
            case 3: return Color.rgb(100, 255, 130);
            case 4: return Color.rgb(255, 90, 90);
            case 5: return Color.rgb(60, 60, 70);
            case 6: return Color.rgb(120, 255, 230);
            case 7: return Color.rgb(190, 120, 255);
            case 8: return Color.rgb(170, 70, 255);
            default: return Color.rgb(230, 230, 230);
        }
    }
    /**
     * Values 0 to 3 have their own colors; any other value gets purple.
     */
    static int padColor(int p) {
        switch (p) {
            case 0: return Color.rgb(255, 230, 90);
            case 1: return Color.rgb(255, 120, 200);
            case 2: return Color.rgb(90, 160, 255);
            case 3: return Color.rgb(255, 90, 90);
            default: return Color.rgb(170, 70, 255);
        }
    }
    /**
     * Mode, gravity, size, dual and speed portals each have a color; any other value gets cyan.
     */
    static int[] portalLook(int p) {
        switch (p) {
            case Level.P_CUBE: return new int[]{Color.rgb(90, 230, 120)};
            case Level.P_SHIP: return new int[]{Color.rgb(255, 140, 220)};
            case Level.P_BALL: return new int[]{Color.rgb(255, 160, 60)};
            case Level.P_UFO: return new int[]{Color.rgb(255, 230, 90)};
            case Level.P_WAVE: return new int[]{Color.rgb(90, 220, 255)};
            case Level.P_ROBOT: return new int[]{Color.rgb(170, 170, 190)};
            case Level.P_SPIDER: return new int[]{Color.rgb(180, 80, 255)};
            case Level.P_WORM: return new int[]{Color.rgb(120, 255, 170)};
            case Level.P_GUP: return new int[]{Color.rgb(90, 150, 255)};
            case Level.P_GDOWN: return new int[]{Color.rgb(255, 240, 120)};
            case Level.P_GTOG: return new int[]{Color.rgb(200, 120, 255)};
            case Level.P_MINI: return new int[]{Color.rgb(120, 255, 120)};
            case Level.P_BIG: return new int[]{Color.rgb(255, 120, 120)};
            case Level.P_DUAL: return new int[]{Color.rgb(255, 110, 180)};
            case Level.P_SINGLE: return new int[]{Color.rgb(150, 200, 255)};
            case Level.P_S05: return new int[]{Color.rgb(120, 200, 255)};
            case Level.P_S1: return new int[]{Color.rgb(120, 255, 160)};
            case Level.P_S2: return new int[]{Color.rgb(255, 230, 120)};
            case Level.P_S3: return new int[]{Color.rgb(255, 170, 90)};
            case Level.P_S4: return new int[]{Color.rgb(255, 110, 110)};
            case Level.P_S5: return new int[]{Color.rgb(230, 90, 255)};
            case Level.P_S6: return new int[]{Color.rgb(255, 60, 160)};
            default: return new int[]{Color.rgb(140, 255, 255)};
        }
    }
    /**
     * Three-letter or arrow labels match the colors above; any other value is labeled TP.
     */
    static String portalLabel(int p) {
        switch (p) {
            case Level.P_CUBE: return "CUB"; case Level.P_SHIP: return "SHP"; case Level.P_BALL: return "BAL"; case Level.P_UFO: return "UFO";
            case Level.P_WAVE: return "WAV"; case Level.P_ROBOT: return "ROB"; case Level.P_SPIDER: return "SPD"; case Level.P_WORM: return "WRM";
            case Level.P_GUP: return "↑"; case Level.P_GDOWN: return "↓"; case Level.P_GTOG: return "⇅";
            case Level.P_MINI: return "MIN"; case Level.P_BIG: return "BIG"; case Level.P_DUAL: return "DUA"; case Level.P_SINGLE: return "SNG";
            case Level.P_S05: return "0.5"; case Level.P_S1: return "1x"; case Level.P_S2: return "2x";
            case Level.P_S3: return "3x"; case Level.P_S4: return "4x"; case Level.P_S5: return "5x"; case Level.P_S6: return "6x";
            default: return "TP";
        }
    }

    /**
     * The wave trail is kept in world coordinates and converted again every frame, so it scrolls
     * with the camera.
     */
    void drawPlayer(Canvas c, Engine.Player p, int col) {
        // след волны
        if (p.mode == Gd.WAVE && p.trailOn && p.waveTrail.size() > 1) {
            Paint tp = Gd.stroke(Color.argb(150, Color.red(col), Color.green(col), Color.blue(col)),
                    Math.max(2, (float) (p.size() * 0.35 * scale())));
            Path tr = new Path();
            int from = Math.max(0, p.waveTrail.size() - 500);   // рисуем только последние 500 точек
            for (int k = from; k < p.waveTrail.size(); k++) {
                float[] pt = p.waveTrail.get(k);
                if (k == from) tr.moveTo(worldX(pt[0]), worldY(pt[1]));
                else tr.lineTo(worldX(pt[0]), worldY(pt[1]));
            }
            c.drawPath(tr, tp);
        }

        // worldRect takes its y as the lower edge, which is r.top of the player's box here.
        RectF r = p.box();
        RectF wr = worldRect(r.left, r.top, r.width(), r.height());
        int dark = Gd.blend(col, Color.BLACK, 0.55);
        int light = Gd.blend(col, Color.WHITE, 0.55);
        c.save();
        c.rotate((float) p.rotation, wr.centerX(), wr.centerY());
        if (p.mirror) c.scale(-1, 1, wr.centerX(), wr.centerY());
        switch (p.mode) {
            case Gd.CUBE: {
                c.drawRect(wr, Gd.fill(col));
                c.drawRect(wr, Gd.stroke(dark, Math.max(2, wr.width() * 0.11f)));
                RectF inner = new RectF(wr); inner.inset(wr.width() * 0.3f, wr.width() * 0.3f);
                c.drawRect(inner, Gd.fill(light));
                break;
            }
            case Gd.SHIP: {
                Path tri = new Path();
                tri.moveTo(wr.left - wr.width() * 0.45f, wr.bottom);
                tri.lineTo(wr.right + wr.width() * 0.5f, wr.centerY());
                tri.lineTo(wr.left - wr.width() * 0.45f, wr.top);
                tri.close();
                c.drawPath(tri, Gd.fill(Gd.blend(col, Color.WHITE, 0.2)));
                RectF body = new RectF(wr);
                body.inset(wr.width() * 0.22f, wr.width() * 0.22f);
                c.drawRect(body, Gd.fill(col));
                break;
            }
            case Gd.BALL: {
                c.drawOval(wr, Gd.fill(col));
                c.drawOval(wr, Gd.stroke(dark, Math.max(2, wr.width() * 0.12f)));
                c.drawRect(new RectF(wr.left, wr.centerY() - wr.height() * 0.1f, wr.right, wr.centerY() + wr.height() * 0.1f),
                        Gd.fill(light));
                break;
            }
            case Gd.UFO: {
                c.drawOval(new RectF(wr.left + wr.width() * 0.18f, wr.top, wr.right - wr.width() * 0.18f, wr.top + wr.height() * 0.62f),
                        Gd.fill(Color.argb(180, Color.red(light), Color.green(light), Color.blue(light))));
                c.drawOval(new RectF(wr.left - wr.width() * 0.15f, wr.top + wr.height() * 0.45f,
                        wr.right + wr.width() * 0.15f, wr.top + wr.height() * 0.9f), Gd.fill(col));
                break;
            }
            case Gd.WAVE: {
                Path w = new Path();
                w.moveTo(wr.left, wr.centerY());
                w.lineTo(wr.centerX(), wr.top);
                w.lineTo(wr.right, wr.centerY());
                w.lineTo(wr.centerX(), wr.bottom);
                w.close();
                c.drawPath(w, Gd.fill(col));
                c.drawPath(w, Gd.stroke(dark, 2));
                break;
            }
            case Gd.ROBOT: {
                c.drawRect(new RectF(wr.left, wr.top, wr.right, wr.top + wr.height() * 0.62f), Gd.fill(col));
                c.drawRect(new RectF(wr.left + wr.width() * 0.12f, wr.top + wr.height() * 0.62f,
                        wr.left + wr.width() * 0.36f, wr.bottom), Gd.fill(dark));
                c.drawRect(new RectF(wr.left + wr.width() * 0.64f, wr.top + wr.height() * 0.62f,
                        wr.left + wr.width() * 0.88f, wr.bottom), Gd.fill(dark));
                break;
            }
            case Gd.SPIDER: {
                RectF body = new RectF(wr); body.inset(wr.width() * 0.1f, wr.width() * 0.1f);
                c.drawRect(body, Gd.fill(col));
                Paint lp = Gd.stroke(dark, Math.max(1.6f, wr.width() * 0.09f));
                for (int s = -1; s <= 1; s += 2)
                    for (int i = 0; i < 3; i++) {
                        float y = wr.top + wr.height() * (0.2f + i * 0.3f);
                        c.drawLine(wr.centerX(), y, wr.centerX() + s * wr.width() * 0.75f, y + wr.height() * 0.25f, lp);
                    }
                break;
            }
            case Gd.WORM: {
                float bw = wr.width() * 0.46f;
                // Segments are drawn from tail to head, so the head ends up on top; each one sits
                // 0.62 body widths further back, shrinks by 16% and bobs on a 90 ms sine.
                for (int i = 3; i >= 0; i--) {
                    float t = 1f - i * 0.16f;
                    float wx = wr.centerX() - i * bw * 0.62f;
                    float wy = wr.centerY() + (float) Math.sin(System.currentTimeMillis() / 90.0 + i) * wr.height() * 0.08f;
                    // The noClipWorm state darkens the rear segments instead of lightening them.
                    int segCol = Gd.blend(col, p.noClipWorm ? Color.BLACK : Color.WHITE, i * 0.12);
                    c.drawCircle(wx, wy, bw * t / 2f,
                            Gd.fill(Color.argb(i == 0 ? 255 : 210, Color.red(segCol), Color.green(segCol), Color.blue(segCol))));
                }
                c.drawCircle(wr.left + wr.width() * 0.68f, wr.top + wr.height() * 0.42f, wr.width() * 0.07f, Gd.fill(Color.WHITE));
                break;
            }
        }
        c.restore();
    }

    /**
     * Boxes under 1 px in either direction draw nothing.
     */
    static void drawLiquid(Canvas c, RectF r, boolean lava, int alpha) {
        if (r.width() < 1 || r.height() < 1) return;
        double t = System.currentTimeMillis() / 1000.0;
        int a = Math.max(0, Math.min(255, alpha));
        int topC = lava ? Color.rgb(255, 150, 40) : Color.rgb(90, 190, 255);
        int botC = lava ? Color.rgb(170, 30, 10) : Color.rgb(20, 70, 180);
        Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient opacities are scaled by the object alpha: water's top at 170 becomes 85
        // when alpha is 128.
        lp.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                Color.argb((lava ? 230 : 170) * a / 255, Color.red(topC), Color.green(topC), Color.blue(topC)),
                Color.argb((lava ? 245 : 205) * a / 255, Color.red(botC), Color.green(botC), Color.blue(botC)),
                Shader.TileMode.CLAMP));
        c.drawRect(r, lp);

        // The surface line waves at most 6 px; its segment count is width/12 held between 4 and
        // 48, so a 240 px pool gets 20 segments.
        float amp = Math.min(6f, r.height() * 0.12f);
        float len = Math.max(4, Math.min(48, r.width() / 12f));
        Path surf = new Path();
        int segs = (int) len;
        for (int i = 0; i <= segs; i++) {
            float x = r.left + r.width() * i / segs;
            float y = r.top + (float) (Math.sin(t * (lava ? 1.6 : 2.4) + i * 0.6) * amp);
            if (i == 0) surf.moveTo(x, y); else surf.lineTo(x, y);
        }
        c.drawPath(surf, Gd.stroke(lava ? Color.rgb(255, 220, 120) : Color.rgb(200, 240, 255), Math.max(2, r.height() * 0.06f)));

        // One bubble per 40 px of width, from 1 to 8; each rises from the bottom over a repeating
        // phase and fades as it climbs.
        int bubbles = (int) Math.max(1, Math.min(8, r.width() / 40));
        for (int i = 0; i < bubbles; i++) {
            double phase = (t * (lava ? 0.35 : 0.6) + i * 0.27) % 1.0;
            // Steps of 0.37 wrapped to 0..1 spread the bubbles across the width.
            float bx = r.left + r.width() * ((i * 0.37f + 0.12f) % 1f);
            float by = r.bottom - (float) (r.height() * phase);
            float br = Math.max(2, r.height() * (lava ? 0.09f : 0.06f));
            c.drawCircle(bx, by, br / 2f, Gd.fill(Color.argb((int) (a * 0.5 * (1 - phase)), Color.red(lava ? Color.rgb(255, 230, 150) : Color.WHITE), Color.green(lava ? Color.rgb(255, 230, 150) : Color.WHITE), Color.blue(lava ? Color.rgb(255, 230, 150) : Color.WHITE))));
        }
    }

    void drawFx(Canvas c, int w, int h) {
        Fx fx = eng.fx;
        for (Fx.Particle p : fx.particles) {
            float px = worldX(p.x), py = worldY(p.y);
            // Particle alpha follows the share of life left: 0.3 of 0.6 gives 127.
            int a = (int) Math.max(0, Math.min(255, p.life / Math.max(0.1, p.maxLife) * 255));
            c.drawCircle(px, py, (float) (p.size * Math.max(0.4f, scale())) / 2f,
                    Gd.fill(Color.argb(a, Color.red(p.color), Color.green(p.color), Color.blue(p.color))));
        }
        if (fx.shock.on()) {
            // k is 0 while shock.k() equals its strength, giving a 40 px ring, and rises toward 1
            // as shock.k() falls, widening the ring toward 900 world units while it thins and
            // fades.
            double k = 1 - fx.shock.k() / Math.max(0.001, fx.shock.str);
            c.drawCircle(worldX(fx.shockX), worldY(fx.shockY), (float) (900 * k * scale() + 40),
                    Gd.stroke(Color.argb((int) Math.max(0, Math.min(200, fx.shock.k() * 200 / Math.max(0.001, fx.shock.str))), 255, 255, 255),
                            (float) (fx.shock.str * 14 * (1 - k) + 2)));
        }
        if (fx.vignette.on()) {
            Paint vp = new Paint();
            // A radial gradient from clear at the centre to black at 0.75 of the larger side, with
            // darkness set by the vignette level.
            vp.setShader(new RadialGradient(w / 2f, h / 2f, Math.max(w, h) * 0.75f,
                    Color.TRANSPARENT, Color.argb((int) (fx.vignette.k() * 220), 0, 0, 0), Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, vp);
        }
        if (fx.flash.on()) {
            c.drawColor(Color.argb((int) Math.max(0, Math.min(255, fx.flash.k() * 255)),
                    Color.red(fx.flashColor), Color.green(fx.flashColor), Color.blue(fx.flashColor)));
        }
    }

    /**
     * Other players are squares of 30 world units, or 22 when mini, centred on their reported
     * position; ones more than 60 px off screen are skipped, and dead ones are drawn fainter.
     */
    void drawOthers(Canvas c) {
        if (mpPlayers == null || mpPlayers.length() == 0) return;
        for (int i = 0; i < mpPlayers.length(); i++) {
            JSONObject o = mpPlayers.optJSONObject(i);
            if (o == null) continue;
            double size = o.optBoolean("mini") ? 22 : 30;
            double wx = o.optDouble("x", 0), wy = o.optDouble("y", 0);
            RectF r = worldRect(wx - size / 2, wy - size / 2, size, size);
            if (r.right < -60 || r.left > getWidth() + 60) continue;
            int col = o.optInt("color", Color.rgb(102, 204, 255));
            boolean dead = o.optBoolean("dead");
            c.drawRect(r, Gd.fill(Color.argb(dead ? 70 : 150, Color.red(col), Color.green(col), Color.blue(col))));
            c.drawRect(r, Gd.stroke(Color.argb(dead ? 90 : 200, 10, 10, 25), 2.5f));
            Gd.outlined(c, o.optString("name"), r.centerX(), r.top - 8, Math.max(10, r.height() * 0.42f),
                    Color.argb(230, 235, 245, 255), Paint.Align.CENTER);
        }
    }

    // =====================================================================
    //  HUD
    // =====================================================================
    void drawHud(Canvas c, int w, int h) {
        // Cleared and refilled while render holds the lock on hit, so touches always see one whole
        // frame's buttons.
        hit.clear();
        // прогресс-бар
        GuiLayout.Item PB = gui.progress;
        // The bar's width is a fraction of the view width; its height is 5% of the view height but
        // at least 14 px.
        double pw = PB.size * w;
        float ph2 = Math.max(14f, 0.05f * h);
        RectF pr = new RectF((float) (PB.x * w) - (float) pw / 2, (float) (PB.y * h) - ph2 / 2,
                (float) (PB.x * w) + (float) pw / 2, (float) (PB.y * h) + ph2 / 2);
        c.drawRoundRect(pr, ph2 / 2, ph2 / 2, Gd.fill(Color.argb(190, 10, 12, 26)));
        // Fill width follows progress inside a 3 px border: a 406 px bar at 0.5 fills 200 px.
        float fillW = (pr.width() - 6) * (float) eng.progress;
        if (fillW > 2) {
            RectF fr = new RectF(pr.left + 3, pr.top + 3, pr.left + 3 + fillW, pr.bottom - 3);
            Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
            fp.setShader(new LinearGradient(0, fr.top, 0, fr.bottom, Color.rgb(140, 255, 170), Color.rgb(20, 170, 110), Shader.TileMode.CLAMP));
            c.drawRoundRect(fr, (pr.height() - 6) / 2, (pr.height() - 6) / 2, fp);
        }
        c.drawRoundRect(pr, ph2 / 2, ph2 / 2, Gd.stroke(Gd.INK, 3));
        Gd.outlined(c, (int) (eng.progress * 100) + "%", pr.centerX(), pr.centerY() + ph2 * 0.22f,
                ph2 * 0.6f, Gd.PAPER, Paint.Align.CENTER);
        // The bar always registers its editor id; outside the editor that id matches no button, so
        // a tap on it acts as a plain press.
        hit.add(new Object[]{pr, "i:" + PB.name});
        // чекпоинты тренировки на прогрессе
        if (practice) {
            for (double[] cp : eng.checkpoints) {
                // Markers sit at the checkpoint's x over the level's right edge, held to 0..1: x
                // 1500 with rightEdge 6000 lands a quarter along the bar.
                float fx2 = pr.left + (float) (pr.width() * Math.max(0, Math.min(1, cp[0] / Math.max(1, eng.rightEdge))));
                c.drawLine(fx2, pr.top, fx2, pr.bottom, Gd.stroke(Color.rgb(120, 255, 160), 2));
            }
        }

        // кнопка меню ≡
        RectF mr = GuiLayout.rect(gui.menu, w, h);
        Gd.buttonPlate(c, mr, Color.rgb(150, 160, 205), Color.rgb(60, 66, 110), mr.height() * 0.26f, false);
        Paint mp = Gd.stroke(Gd.PAPER, Math.max(3, mr.height() * 0.09f));
        c.drawLine(mr.centerX() - mr.width() * 0.26f, mr.centerY() - mr.height() * 0.12f, mr.centerX() + mr.width() * 0.26f, mr.centerY() - mr.height() * 0.12f, mp);
        c.drawLine(mr.centerX() - mr.width() * 0.26f, mr.centerY() + mr.height() * 0.12f, mr.centerX() + mr.width() * 0.26f, mr.centerY() + mr.height() * 0.12f, mp);
        // In the editor the menu button becomes a draggable item instead of opening the pause
        // menu.
        hit.add(new Object[]{mr, guiEdit ? "i:" + gui.menu.name : "menu"});

        // кнопки платформера
        if (eng.platformer || guiEdit) {
            padButton(c, GuiLayout.rect(gui.left, w, h), "◄", "left", gui.left.name, btnLeft);
            padButton(c, GuiLayout.rect(gui.right, w, h), "►", "right", gui.right.name, btnRight);
            padButton(c, GuiLayout.rect(gui.jump, w, h), "▲", "jump", gui.jump.name, hold1);
        }

        // попытка + режим + монеты
        float ts = Math.min(h * 0.045f, 26);
        Gd.outlined(c, "ПОПЫТКА " + attempts, mr.right + 12, mr.centerY() + ts * 0.35f, ts,
                Gd.PAPER, Paint.Align.LEFT);
        String modeTxt = Gd.MODE_NAMES[eng.p1.mode] + " · " + Gd.SPEED_NAMES[eng.p1.speed]
                + (eng.p1.mini ? " · мини" : "") + (eng.dual ? " · дуал" : "") + (practice ? " · тренировка" : "");
        Gd.outlined(c, modeTxt, mr.right + 12, mr.bottom + ts * 0.7f, ts * 0.62f,
                Color.argb(235, 215, 230, 255), Paint.Align.LEFT);
        if (eng.coinsGot > 0) {
            for (int i = 0; i < eng.coinsGot; i++) {
                Gd.coin(c, new RectF(mr.right + 12 + i * ts * 1.1f, mr.bottom + ts, mr.right + 12 + i * ts * 1.1f + ts * 0.9f, mr.bottom + ts * 1.9f), true);
            }
        }
        if (!Api.online)
            Gd.outlined(c, "ОФЛАЙН", w - 16, ts * 1.4f, ts * 0.62f, Gd.GOLD, Paint.Align.RIGHT);
        if (mpRoom != null) {
            int n = mpPlayers == null ? 0 : mpPlayers.length();
            // The count adds one for this player to the others in the last reply.
            Gd.outlined(c, "В КАРТЕ: " + (n + 1) + " / " + mpMax, w - 16, ts * 2.3f, ts * 0.62f,
                    Gd.LIME, Paint.Align.RIGHT);
        }

        // таймер лавы
        if (eng.p1.lavaTime > 0.05) {
            float tw = Math.min(420, w * 0.34f);
            RectF lr = new RectF(w / 2f - tw / 2, h - 150, w / 2f + tw / 2, h - 124);
            double left = Math.max(0, 5.0 - eng.p1.lavaTime);
            c.drawRoundRect(lr, 13, 13, Gd.fill(Color.argb(200, 40, 8, 4)));
            float fw = (float) ((lr.width() - 6) * (left / 5.0));
            if (fw > 2) {
                RectF rr = new RectF(lr.left + 3, lr.top + 3, lr.left + 3 + fw, lr.bottom - 3);
                Paint rp = new Paint(Paint.ANTI_ALIAS_FLAG);
                rp.setShader(new LinearGradient(0, rr.top, 0, rr.bottom, Color.rgb(255, 210, 90), Color.rgb(220, 60, 20), Shader.TileMode.CLAMP));
                c.drawRoundRect(rr, 10, 10, rp);
            }
            c.drawRoundRect(lr, 13, 13, Gd.stroke(Gd.INK, 3));
            Gd.outlined(c, String.format("ЛАВА — %.1f \u0441", left), lr.centerX(), lr.centerY() + lr.height() * 0.22f,
                    lr.height() * 0.58f, Gd.PAPER, Paint.Align.CENTER);
        }

        // сообщения
        if (toastT > 0) Gd.outlined(c, toast, w / 2f, h - 40, ts * 0.9f, Gd.GOLD, Paint.Align.CENTER);

        // The editor takes precedence over the pause menu; either is drawn last, so its buttons
        // join hit last and win in hitId.
        if (guiEdit) drawGuiEditor(c, w, h); else if (paused) drawPause(c, w, h);
    }

    /**
     * The held flag draws the plate pressed, and the hit id switches to the item name while
     * editing.
     */
    void padButton(Canvas c, RectF r, String icon, String action, String guiName, boolean held) {
        Gd.buttonPlate(c, r, Color.rgb(120, 190, 255), Color.rgb(25, 85, 180), r.height() * 0.26f, held);
        Gd.outlined(c, icon, r.centerX(), r.centerY() + r.height() * 0.17f, r.height() * 0.42f,
                Gd.PAPER, Paint.Align.CENTER);
        hit.add(new Object[]{r, guiEdit ? "i:" + guiName : action});
    }

    /**
     * The label size is limited by both height and width, so long labels still fit narrow buttons.
     */
    void gdBtn(Canvas c, RectF r, String label, String id, int fill, int edge) {
        Gd.buttonPlate(c, r, fill, edge, r.height() * 0.26f, false);
        Gd.outlined(c, label, r.centerX(), r.centerY() + r.height() * 0.13f,
                Math.min(r.height() * 0.38f, r.width() * 0.11f), Gd.PAPER, Paint.Align.CENTER);
        hit.add(new Object[]{r, id});
    }

    /**
     * Outlines only mark where items sit; dragging uses the "i:" entries drawDrawHud added, since
     * this method adds hit areas just for the panel buttons.
     */
    void drawGuiEditor(Canvas c, int w, int h) {
        c.drawColor(Color.argb(120, 8, 10, 24));
        for (GuiLayout.Item it : gui.items()) {
            RectF r;
            if (it == gui.progress) {
                double pw = it.size * w;
                r = new RectF((float) (it.x * w) - (float) pw / 2, (float) (it.y * h) - 18,
                        (float) (it.x * w) + (float) pw / 2, (float) (it.y * h) + 18);
            } else r = GuiLayout.rect(it, w, h);
            Paint bc = Gd.stroke(Gd.NEON, 3);
            bc.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
            c.drawRect(r, bc);
            Gd.outlined(c, it.name, r.centerX(), r.top - 10, Math.min(h * 0.035f, 20),
                    Gd.NEON, Paint.Align.CENTER);
        }
        // панель редактора
        float bw = w * 0.17f, bh = h * 0.12f;
        // The panel is centred: two wide buttons, two square ones and three 8 px gaps; w 1000 and
        // h 500 give a total of 484 px starting at x 258.
        RectF done = new RectF(w / 2f - (bw * 2 + bh * 2 + 24) / 2, h - bh - 14,
                w / 2f - (bw * 2 + bh * 2 + 24) / 2 + bw, h - 14);
        gdBtn(c, done, "ГОТОВО", "g:done", Color.rgb(120, 255, 170), Color.rgb(20, 150, 100));
        RectF reset = new RectF(done.right + 8, done.top, done.right + 8 + bw, done.bottom);
        gdBtn(c, reset, "СБРОС", "g:reset", Color.rgb(255, 180, 90), Color.rgb(170, 95, 10));
        RectF plus = new RectF(reset.right + 8, reset.top, reset.right + 8 + bh, reset.bottom);
        gdBtn(c, plus, "+", "g:plus", Color.rgb(150, 160, 205), Color.rgb(60, 66, 110));
        RectF minus = new RectF(plus.right + 8, plus.top, plus.right + 8 + bh, plus.bottom);
        gdBtn(c, minus, "−", "g:minus", Color.rgb(150, 160, 205), Color.rgb(60, 66, 110));
        Gd.outlined(c, "тащи кнопки пальцем · + и − меняют размер · ГОТОВО — сохранить",
                w / 2f, done.top - 16, Math.min(h * 0.04f, 22), Gd.PAPER, Paint.Align.CENTER);
    }

    /**
     * Five buttons are stacked from 28% of the height, each gap being the button height plus 2.5%
     * of the view height.
     */
    void drawPause(Canvas c, int w, int h) {
        c.drawColor(Color.argb(185, 10, 12, 26));
        Gd.outlined(c, "ПАУЗА", w / 2f, h * 0.16f, Math.min(54, w * 0.055f), Gd.PAPER, Paint.Align.CENTER);
        // Best is shown as a whole percent, truncated: 0.837 shows 83.
        Gd.outlined(c, level.settings.name + "   ·   лучший " + (int) (best * 100) + "%   ·   попыток " + attempts,
                w / 2f, h * 0.23f, Math.min(22, w * 0.022f), Color.argb(235, 215, 230, 255), Paint.Align.CENTER);
        float bw = Math.min(w * 0.34f, 420), bh = h * 0.115f, x0 = w / 2f - bw / 2;
        float y0 = h * 0.28f;
        float gap = h * 0.025f + bh;
        gdBtn(c, new RectF(x0, y0, x0 + bw, y0 + bh), "ПРОДОЛЖИТЬ", "p:resume", Color.rgb(120, 255, 170), Color.rgb(20, 150, 100));
        float y1 = y0 + gap;
        gdBtn(c, new RectF(x0, y1, x0 + bw, y1 + bh), "ЗАНОВО", "p:restart", Color.rgb(255, 190, 90), Color.rgb(175, 100, 10));
        float y2 = y1 + gap;
        gdBtn(c, new RectF(x0, y2, x0 + bw, y2 + bh), "НАСТРОИТЬ GUI", "p:gui", Color.rgb(140, 200, 255), Color.rgb(30, 95, 190));
        float y3 = y2 + gap;
        gdBtn(c, new RectF(x0, y3, x0 + bw, y3 + bh), practice ? "ТРЕНИРОВКА: ВКЛ" : "ТРЕНИРОВКА: ВЫКЛ", "p:practice", Color.rgb(200, 170, 255), Color.rgb(100, 60, 180));
        float y4 = y3 + gap;
        gdBtn(c, new RectF(x0, y4, x0 + bw, y4 + bh), "ВЫХОД", "p:exit", Color.rgb(240, 120, 120), Color.rgb(150, 40, 50));
    }

    /**
     * The title sits at 30% of the height, and the lines follow from 42% at 30 px spacing; render
     * calls it for the finished screen.
     */
    void drawOverlay(Canvas c, int w, int h, String title, String[] lines) {
        c.drawColor(Color.argb(205, 12, 14, 26));
        Gd.outlined(c, title, w / 2f, h * 0.3f, Math.min(54, w * 0.055f), Gd.PAPER, Paint.Align.CENTER);
        float y = h * 0.42f;
        for (String s : lines) { Gd.outlined(c, s, w / 2f, y, 20, Gd.DIM, Paint.Align.CENTER); y += 30; }
    }
}
