/*
 * Runs one level's real-time simulation. init allocates per-object state, indexes the level's
 * objects and calls restart; after that, each update call advances time, trigger animations, both
 * players' physics and collisions, x-ordered triggers, color fades and the camera. Runtime object
 * state lives in st, which is parallel to level.objects; animators write it, and collision reads
 * it through objHit. Triggers flow through fire, fireGroup and execute, which start animations,
 * delayed spawns, timers, item counters and screen effects. The Listener hears of deaths,
 * finishes, sounds and song requests synchronously from inside these calls.
 */
package com.syrevio.geodash;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Игровой движок: симуляция уровня в реальном времени.
 *
 *  Земля y=0, игрок стартует с центром y=15.
 *  Камера плавно следует за игроком, триггеры срабатывают по оси x. */
public class Engine {

    /** события движка — UI вешает реакции (звук, музыка и проч.). */
    public interface Listener {
        /**
         * Every call site checks listener for null first, so an engine with no listener runs
         * silently. Callbacks arrive in the middle of update, before the step finishes.
         */
        void onDeath();
        void onFinish();
        void sfx(String name);
        void song(int id, double vol, double start, boolean loop);
    }

    /**
     * Color channel ids for background, ground, line and the two players. restart seeds these plus
     * user channels 1 and 2, and color returns opaque white for any channel never set.
     */
    public static final int CH_BG = 1000, CH_GROUND = 1001, CH_LINE = 1002, CH_P1 = 1005, CH_P2 = 1006;

    // параметры физики режимов
    static final double CUBE_G = 2800, CUBE_JUMP = 661;
    /**
     * Accelerations are in units per second squared and speeds in units per second, applied with
     * dt in seconds. Jump, orb and pad values are magnitudes that Player.jump multiplies by
     * gravityDir.
     */
    static final double SHIP_G = 1500, SHIP_THRUST = 3000, SHIP_MAX = 520;
    static final double BALL_G = 2500, BALL_MAX = 1100;
    static final double UFO_G = 2300, UFO_JUMP = 520;
    static final double ROBOT_G = 2800, ROBOT_JUMP = 430, ROBOT_THRUST = 3400, ROBOT_HOLD = 0.28;
    /**
     * SWIM_G is a multiplier on the mode's normal gravity inside liquid, not an acceleration.
     * SWIM_PUSH is the hold push there and SWIM_MAX the vertical speed limit.
     */
    static final double SWIM_G = 0.34, SWIM_PUSH = 1750, SWIM_MAX = 340;
    static final double ORB_YELLOW = 661, ORB_PINK = 460, ORB_RED = 900;
    static final double PAD_YELLOW = 700, PAD_PINK = 500, PAD_RED = 1000;
    /**
     * Total seconds in lava before death. The counter drains at 0.8 of real time outside lava, so
     * separate short dips add up.
     */
    static final double LAVA_SECONDS = 5.0;

    /** множитель наклона волны (обычная / мини) */
    static final double WAVE_SLOPE = 1.0, WAVE_SLOPE_MINI = 2.0;

    // червь: своя гравитация и предел скорости
    static final double WORM_G = 2600, WORM_MAX = 1200;

    /** игрок: x,y — центр; vy — вертикальная скорость */
    public static class Player {
        /**
         * Coordinates are y-up: gravityDir 1 gives a negative acceleration in integrate, and a
         * positive vy moves the centre upward.
         */
        public double x, y, vy;
        public int gravityDir = 1;     // 1 вниз, -1 вверх
        public int mode = Gd.CUBE;     // 0 куб 1 корабль 2 шар 3 нло 4 волна 5 робот 6 паук 7 червь
        public int speed = 1;          // 0..6
        public boolean mini;
        public boolean mirror;
        public boolean trailOn = true;
        public double rotation;        // градусы
        public boolean onGround, onCeiling;
        public double spiderFlash;     // таймер вспышки после телепорта паука
        /**
         * A point is appended each step in wave mode while the trail is on. step trims it past 900
         * points, and reset and the wave portal clear it.
         */
        public final java.util.List<float[]> waveTrail = new java.util.ArrayList<>();

        /**
         * Set from settings.gravityScale on reset, where a non-positive value means 1. The gravity
         * trigger changes it, but only for p1.
         */
        public double gravityMul = 1.0;       // множитель гравитации
        public boolean inLiquid;
        /**
         * Seconds of extra robot thrust used by the current jump, compared against ROBOT_HOLD.
         */
        public double robotHold;
        public boolean robotJumping;
        public boolean hidden;
        public boolean inLava;
        public double lavaTime;
        /**
         * Recomputed by overlapSolid at the start of each step and also set by resolveSolids while
         * overlapping a wormPhase block. It freezes vertical speed in integrate and zeroes the
         * tilt target.
         */
        public boolean noClipWorm;
        public double wormBurrow;
        /**
         * 0 for p1; restart and the dual portal set p2's to 1.
         */
        public int index;

        /**
         * 30 units, or 18 when mini. The box, the inner box and every half-size collision offset
         * derive from it.
         */
        public double size() { return 30 * (mini ? 0.6 : 1.0); }
        public double speedUnits() { return Gd.speedUnits(speed); }

        /**
         * Square centred on (x, y). A new RectF is built on each call, so callers may inset or
         * keep it.
         */
        public RectF box() {
            float s = (float) size();
            return new RectF((float) x - s / 2, (float) y - s / 2, (float) x + s / 2, (float) y + s / 2);
        }
        /** уменьшенный бокс (шипы, жидкость) */
        public RectF inner() {
            // 62% of the size: 18.6 units normally, 11.16 when mini. Hazards and liquids test
            // against this box, so grazing a spike corner does not kill.
            float s = (float) (size() * 0.62);
            return new RectF((float) x - s / 2, (float) y - s / 2, (float) x + s / 2, (float) y + s / 2);
        }

        /**
         * Returns a magnitude; integrate applies the sign. Spider, wave and cube fall to the
         * default CUBE_G. Example: a mini ship with gravityMul 1 gets 1500 × 1.15 = 1725.
         */
        public double gravity() {
            double base = switch (mode) {
                case Gd.SHIP -> SHIP_G; case Gd.BALL -> BALL_G; case Gd.UFO -> UFO_G;
                case Gd.ROBOT -> ROBOT_G;
                case Gd.WORM -> WORM_G;
                default -> CUBE_G;
            };
            return base * gravityMul * (mini ? 1.15 : 1.0);
        }

        /**
         * Clearing the contact flags stops later checks in the same step from treating the player
         * as still resting.
         */
        public void jump(double speed) { vy = speed * gravityDir; onGround = onCeiling = false; }
        public void flip() { gravityDir = -gravityDir; onGround = onCeiling = false; }

        /**
         * Restores start-of-level settings but leaves trailOn, inLiquid, inLava, lavaTime,
         * spiderFlash, noClipWorm and index untouched. Callers adjust position, gravityDir and
         * index afterwards where needed.
         */
        public void reset(double x, double y, Level.Settings s) {
            this.x = x; this.y = y; vy = 0; mode = s.startMode; speed = s.startSpeed;
            mini = s.startMini; mirror = s.startMirror; gravityDir = s.startGravityUp ? -1 : 1;
            gravityMul = (s.gravityScale > 0) ? s.gravityScale : 1.0;
            rotation = 0; onCeiling = onGround = false; robotHold = 0; robotJumping = false;
            wormBurrow = 0; hidden = false;
            waveTrail.clear();
        }
    }

    /**
     * One running animation, created by execute or area and advanced by updateActs until t reaches
     * dur. kind selects which ObjState fields it drives.
     */
    static class Act {
        int kind;            // 0 move 1 rot 2 scale 3 alpha 4 follow 5 AREA
        int areaType, easing;
        /**
         * Object indices. fromA, fromB and power are parallel arrays in the same order, captured
         * when the animation starts.
         */
        List<Integer> targets;
        /**
         * Group id that a stop trigger matches; area animations use 0.
         */
        int group; int tint;
        double dur, t, amountX, amountY, deg, sx = 1, sy = 1, alpha = 1;
        /**
         * Follow animations keep p1's previous position so each step applies only the change since
         * then.
         */
        double lastPx, lastPy, maxSpeed;
        boolean playerY;
        double[] fromA, fromB, power;
    }

    /**
     * Runtime overlay on one level object: dx, dy and rot offset it, and sx and sy multiply its
     * scale. restart resets most fields but not dynamic, pulseColor or pulseScale.
     */
    public static class ObjState {
        public double dx, dy, rot, sx = 1, sy = 1, alpha = 1, pulseT;
        public boolean enabled = true, fired, hasPulse, collected;
        public int pulseColor;
        public boolean dynamic;
        public double pulseScale = 1;
    }
    /**
     * Pending delayed firing. With selfIdx >= 0 it re-executes that object's own trigger;
     * otherwise it fires the whole group.
     */
    static class Spawn { double delay; int group; int selfIdx = -1; }
    /**
     * Countdown in seconds that fires group once it reaches zero or less.
     */
    static class TimerAct { double t; int group; }
    /**
     * Width of the x-only buckets in grid. An object is listed in every cell that its width ×
     * abs(scaleX) span touches.
     */
    static final int CELL = 120; // px

    //  состояние (часто публичное — читает рендер)
    public Level level;
    public Listener listener;
    /**
     * Parallel to level.objects. init replaces it before buildIndex writes st[i].dynamic.
     */
    public ObjState[] st = new ObjState[0];
    public final Player p1 = new Player(), p2 = new Player();
    public boolean dual, reverse;
    /**
     * Floor and ceiling of the play area in y-up units; resolveBounds clamps players between them.
     * rightEdge is the level length used for progress.
     */
    public double time, groundY = 0, roofY = 900, rightEdge = 1200;
    /**
     * Item counters by id, raised by pickup and item-edit triggers and by non-secret coins.
     * Cleared on every restart.
     */
    public final java.util.Map<Integer, Integer> items = new java.util.HashMap<>();
    /**
     * Not cleared by restart, so practice attempts resume from the last entry; addCheckpoint
     * writes the layout.
     */
    public final java.util.List<double[]> checkpoints = new java.util.ArrayList<>();
    public int attempts = 1;
    public double progress;        // 0..1 (процент по оси x)
    public boolean dead, finished;
    /**
     * Grows by the scaled dt while dead; update does nothing else in that state.
     */
    public double deathTimer;
    public double camX, camY, camZoom = 1.0;
    public double camOffY, camOffX;      // сдвиг камеры от триггера
    /**
     * When true, updateCamera stops following the player but the shake still runs.
     */
    boolean camStatic;
    public boolean practice;
    public int coinsGot;
    // тряска камеры
    double shakeT;
    public double shakeX, shakeY;
    // поворот и сдвиг игрового поля от триггеров
    public double gameplayAngle, gameplayOffX, gameplayOffY;
    /**
     * When true, horizontal speed comes from moveX instead of the reverse flag.
     */
    public boolean platformer;     // уровень со свободным управлением по x
    /** направление движения в платформере: -1..1 */
    public int moveX;
    /** без смерти */
    public boolean noclip;
    public final Fx fx = new Fx();
    /** активные события (триггеры 60/61) */
    public final java.util.Set<Integer> events = new java.util.HashSet<>();
    public final java.util.Set<Integer> persistentItems = new java.util.HashSet<>();

    //  ПРЕД-ИНДЕКСАЦИЯ //

    final Map<Integer, List<Integer>> grid = new HashMap<>();
    /**
     * These objects skip the grid and are returned by every candidates call. st[i].dynamic mirrors
     * membership, so area moves add each object only once.
     */
    final List<Integer> dynamic = new ArrayList<>();      // объекты, которые двигают триггеры
    /**
     * Maps a group id to object indices in level order; an object in several groups appears in
     * each list.
     */
    final Map<Integer, List<Integer>> groups = new HashMap<>();
    /**
     * Trigger indices sorted by x; trigPtr walks the list once per attempt.
     */
    final List<Integer> trigOrder = new ArrayList<>();

    /**
     * Next position in trigOrder. It only advances; restart sets it to 0, or past the checkpoint
     * in practice.
     */
    int trigPtr;

    /**
     * Must run after st is allocated, because the second pass writes st[i].dynamic. Grid example:
     * an object at x 250 with width 30 at scale 1 covers floor(250/120)=2 to floor(280/120)=2, so
     * only cell 2; at x 230 it covers cells 1 and 2.
     */
    void buildIndex() {
        grid.clear(); dynamic.clear(); groups.clear(); trigOrder.clear();
        Set<Integer> moved = new HashSet<>();
        for (int i = 0; i < level.objects.size(); i++) {
            Level.Obj o = level.objects.get(i);
            for (int g : o.groups) groups.computeIfAbsent(g, k -> new ArrayList<>()).add(i);
            if (Catalog.get(o.typeId).kind == Catalog.TRIGGER) trigOrder.add(i);
            if (o.trig != null) {
                int t = o.trig.type;
                if (t == Level.T_MOVE || t == Level.T_ROTATE || t == Level.T_SCALE || t == Level.T_FOLLOW
                        || t == Level.T_FOLLOWY || t == Level.T_KEYFRAME || t == Level.T_ADVFOLLOW)
                    if (o.trig.targetGroup != 0) moved.add(o.trig.targetGroup);
            }
        }
        // This second pass needs the complete `moved` set from the first pass. An object with any
        // group targeted by trigger types 0, 1, 2, 12, 13, 36 or 55 goes to `dynamic` and never
        // enters the grid, so it is found wherever it moves. Objects an area move reaches join
        // `dynamic` when it fires (area).
        for (int i = 0; i < level.objects.size(); i++) {
            Level.Obj o = level.objects.get(i);
            boolean dyn = false;
            for (int g : o.groups) if (moved.contains(g)) { dyn = true; break; }
            if (dyn) { dynamic.add(i); st[i].dynamic = true; continue; }
            Catalog.Def df = Catalog.get(o.typeId);
            int c0 = (int) Math.floor(o.x / CELL), c1 = (int) Math.floor((o.x + df.w * Math.abs(o.scaleX)) / CELL);
            for (int c = c0; c <= c1; c++) grid.computeIfAbsent(c, k -> new ArrayList<>()).add(i);
        }
        // List.sort is stable, so triggers at equal x keep their level order.
        trigOrder.sort((a, b) -> Double.compare(level.objects.get(a).x, level.objects.get(b).x));
    }

    /**
     * Entry point for a level, and it must run before update, which reads level. Calling it again
     * rebuilds the state and indexes but keeps checkpoints.
     */
    public void init(Level lv, boolean practice) {
        this.level = lv; this.practice = practice;
        st = new ObjState[lv.objects.size()];
        for (int i = 0; i < st.length; i++) st[i] = new ObjState();
        buildIndex();
        rightEdge = lv.rightEdge();
        reverse = lv.settings.reverse;
        platformer = lv.settings.platformerFreeMove;
        restart();
    }

    /** перезапуск текущей попытки (practice берёт с последней чекпоинт-точки) */
    public void restart() {
        // Runs for each new attempt. reverse is reloaded here because a reverse trigger may have
        // changed it during the last attempt.
        dead = finished = false; time = 0; progress = 0; deathTimer = 0; reverse = level.settings.reverse;
        for (ObjState s : st) {
            s.dx = s.dy = s.rot = 0; s.sx = s.sy = s.alpha = 1; s.enabled = true;
            s.fired = false; s.collected = false; s.hasPulse = false; s.pulseT = 0;
        }
        // Drops pending animations, spawns, timers, on-death and count triggers so none of them
        // fire into the new attempt.
        items.clear(); acts.clear(); spawns.clear(); timers.clear(); onDeathTrigs.clear();
        counts.clear(); trigPtr = 0;
        coinsGot = 0;
        dual = level.settings.startDual;
        // Fades are cleared as well; setColor then stores cur, from and to as the same value.
        colors.clear(); colorFade.clear();
        setColor(CH_BG, level.settings.bgColor);
        setColor(CH_GROUND, level.settings.groundColor);
        setColor(CH_LINE, level.settings.lineColor);
        setColor(1, level.settings.objColor);
        setColor(2, level.settings.obj2Color);
        // Player colors are fixed values, not taken from settings.
        setColor(CH_P1, 0xFF46DCFF); setColor(CH_P2, 0xFFFFDC46);

        // practice: старт с последней чекпоинт-точки
        if (practice && !checkpoints.isEmpty()) {
            // Reads fields in the order addCheckpoint wrote them. reset runs first, so mirror,
            // gravity scale and other unsaved fields come from settings.
            double[] c = checkpoints.get(checkpoints.size() - 1);
            p1.reset(c[0], c[1], level.settings);
            p1.vy = c[2]; p1.gravityDir = (int) c[3]; p1.mode = (int) c[4];
            p1.speed = (int) c[5]; p1.mini = c[6] > 0.5; time = c[7];
            // триггеры до точки пропускаем
            while (trigPtr < trigOrder.size() && level.objects.get(trigOrder.get(trigPtr)).x < c[0]) trigPtr++;
        } else {
            // Fresh start: centre at x 0, y 15, which puts a 30-unit cube resting on the ground at
            // y 0.
            p1.reset(0, 15, level.settings);
        }
        // p2 starts 240 above p1 when dual is on, otherwise at the same spot, and always with
        // opposite gravity.
        p2.reset(p1.x, p1.y + (dual ? 240 : 0), level.settings); p2.gravityDir = -p1.gravityDir;
        p2.index = 1;
        // The camera starts 180 ahead of the player, the same lead updateCamera keeps.
        camX = p1.x + 180; camY = p1.y; camZoom = 1; camOffY = camOffX = 0; shakeTimer = shakeX = shakeY = 0; camStatic = false;
        fx.reset();
        events.clear();
        gameplayAngle = gameplayOffX = gameplayOffY = 0;
    }

    /**
     * Overwrites cur, from and to. An unfinished fade on the channel then blends between two equal
     * values, so the new color holds.
     */
    void setColor(int ch, int rgb) { colors.put(ch, new int[]{rgb, rgb, rgb}); }
    public int color(int ch) {
        int[] c = colors.get(ch);
        return c == null ? 0xFFFFFFFF : c[0];
    }

    //  ШАГ СИМУЛЯЦИИ //

    /** dt — шаг времени; p1Hold/p1Press — удержание/нажатие первого игрока; p2Hold/p2Press — второго */
    public void update(double dt, boolean p1Hold, boolean p1Press, boolean p2Hold, boolean p2Press) {
        // Effects advance with real dt, while the simulation below uses sdt. Example: timeScale
        // 0.5 at dt 0.016 gives sdt 0.008; scales outside 0.1..4 are clamped.
        fx.update(dt);
        // масштаб времени из эффектов
        double sdt = dt * Math.max(0.1, Math.min(4.0, fx.timeScale));
        // Once dead, only deathTimer advances until restart clears the state.
        if (dead) { deathTimer += sdt; return; }
        if (finished) { time += sdt; return; }
        time += sdt;
        // Colors and animations run before the players move, so collisions see objects at this
        // step's positions.
        updateColors(sdt);
        updateActs(sdt);
        step(p1, sdt, p1Hold, p1Press);
        // Without twoPlayer, p2 receives p1's input.
        if (dual) step(p2, sdt, level.settings.twoPlayer ? p2Hold : p1Hold,
                level.settings.twoPlayer ? p2Press : p1Press);
        // триггеры по x
        fireTriggersByX(p1.x);
        // Only p1 drives triggers and progress; x 600 with rightEdge 2400 gives 0.25. Math.max(1,
        // ...) guards a zero-length level, and progress is left at 1 after finish.
        if (!finished) progress = Math.max(0.0, Math.min(1.0, p1.x / Math.max(1, rightEdge)));
        updateCamera(sdt);
        // затухание пульса объектов
        for (ObjState s : st)
            if (s.pulseT > 0) { s.pulseT -= sdt; if (s.pulseT <= 0) { s.hasPulse = false; s.pulseScale = 1; } }
    }

    /**
     * Order matters: x moves first, then vy is integrated and applied, and resolveSolids compares
     * against the y before the step to tell a landing from a side hit. Touch checks run after
     * resolution, so they see the corrected position.
     */
    void step(Player p, double dt, boolean hold, boolean press) {
        // горизонталь: в платформере по moveX, иначе по направлению reverse
        double vx;
        if (platformer) { vx = p.speedUnits() * Math.max(-1, Math.min(1, moveX)); }
        else {
            vx = p.speedUnits() * (reverse ? -1 : 1);
        }
        double oldY = p.y;
        p.x += vx * dt;

        // червь внутри solid с wormPhase проходит сквозь
        p.noClipWorm = (p.mode == Gd.WORM) && overlapSolid(p);
        // noClipWorm is settled before integrate because integrate uses it to freeze a burrowed
        // worm's vertical speed.
        integrate(p, dt, hold, press);
        p.y += p.vy * dt;
        resolveSolids(p, oldY);
        resolveBounds(p);
        touchObjects(p, press);

        // Example: 3 s in lava and then out takes 3 / 0.8 = 3.75 s to drain. The 'orb' sound plays
        // on entry only when the counter is empty.
        if (p.inLava) {
            if (p.lavaTime <= 0) sfx("orb");
            p.lavaTime += dt;
            if (p.lavaTime >= LAVA_SECONDS) { die(); return; }
        } else if (p.lavaTime > 0) p.lavaTime = Math.max(0, p.lavaTime - dt * 0.8);
        updateRotation(p, dt);
        // след волны
        if (p.mode == Gd.WAVE && p.trailOn) {
            p.waveTrail.add(new float[]{(float) p.x, (float) p.y});
            // Trimming happens in batches: passing 900 points drops the oldest 200, leaving 701.
            if (p.waveTrail.size() > 900) p.waveTrail.subList(0, 200).clear();
        }
    }

    /**
     * g carries its sign; with gravityDir 1 it is negative and pulls y down. press is the tap on
     * this step, hold the continuous press.
     */
    void integrate(Player p, double dt, boolean hold, boolean press) {
        double g = p.gravity() * (-p.gravityDir);   // ускорение гравитации
        // Liquid replaces all mode physics for this step: gravity at 34%, taps flip a worm or a
        // grounded ball, holding pushes against gravity, and speed is capped at 340 (272 for the
        // wave) before the early return.
        if (p.inLiquid) {
            p.vy += g * SWIM_G * dt;
            // в жидкости: переворот гравитации
            if (p.mode == Gd.WORM && press) { p.gravityDir = -p.gravityDir; p.vy = 0; }
            else if (p.mode == Gd.BALL && press && (p.onGround || p.onCeiling))
            { p.gravityDir = -p.gravityDir; p.vy = 0; p.onGround = p.onCeiling = false; }
            else if (hold) p.vy += p.gravityDir * SWIM_PUSH * dt;
            double vmax = (p.mode == Gd.WAVE ? 272.0 : SWIM_MAX);
            p.vy = clamp(p.vy, -vmax, vmax);
            return;
        }
        switch (p.mode) {
            case Gd.CUBE -> {
                p.vy += g * dt;
                if (press && p.onGround) { p.jump(CUBE_JUMP); sfx("jump"); }
            }
            // Holding replaces gravity with 3000 of thrust away from it rather than adding to it.
            // Both directions cap at 520.
            case Gd.SHIP -> {
                p.vy += ((hold ? p.gravityDir * SHIP_THRUST : g)) * dt;
                p.vy = clamp(p.vy, -SHIP_MAX, SHIP_MAX);
            }
            case Gd.BALL -> {
                p.vy += g * dt;
                p.vy = clamp(p.vy, -BALL_MAX, BALL_MAX);
                if (press && (p.onGround || p.onCeiling)) { p.flip(); p.vy = 0; sfx("jump"); }
            }
            case Gd.UFO -> { p.vy += g * dt; if (press) { p.jump(UFO_JUMP); sfx("jump"); } }
            // The wave's vy is set, not integrated: ± forward speed × slope. A normal wave
            // therefore climbs at its forward speed and a mini one twice as steeply, and holding
            // climbs against gravity.
            case Gd.WAVE -> {
                double m = p.mini ? WAVE_SLOPE_MINI : WAVE_SLOPE;
                double s = (hold ? 1 : -1) * p.gravityDir * p.speedUnits() * m;
                p.vy = s;
            }
            // A grounded tap gives 430, then each held step adds 3400 × dt until 0.28 s of hold is
            // used, about 952 extra in total. Releasing ends the extension for that jump.
            case Gd.ROBOT -> {
                p.vy += g * dt;
                if (press && p.onGround) { p.robotJumping = true; p.robotHold = 0; p.vy = p.gravityDir * ROBOT_JUMP; p.onGround = false; sfx("jump"); }
                // удержание продлевает прыжок робота
                if (p.robotJumping) {
                    if (hold && p.robotHold < ROBOT_HOLD) { p.robotHold += dt; p.vy += p.gravityDir * ROBOT_THRUST * dt; }
                    else p.robotJumping = false;
                }
            }
            case Gd.SPIDER -> {
                p.vy += g * dt;
                if (press) spiderTeleport(p);
            }
            // червь: нажатие переворачивает гравитацию; внутри solid с wormPhase зарывается
            case Gd.WORM -> {
                // Each tap flips gravity and zeroes vy, even in mid-air.
                if (press) { p.gravityDir = -p.gravityDir; p.vy = 0; p.onGround = p.onCeiling = false; sfx("jump"); }
                // While burrowed the worm keeps vy at 0 and wormBurrow ramps to 1 in about 1/6 s.
                // Outside blocks it falls, capped at 1200, and the ramp reverses.
                if (p.noClipWorm) { p.vy = 0; p.wormBurrow = Math.min(1, p.wormBurrow + dt * 6); }
                else { p.vy += g * dt; p.vy = clamp(p.vy, -WORM_MAX, WORM_MAX); p.wormBurrow = Math.max(0, p.wormBurrow - dt * 6); }
            }
        }
    }

    /**
     * Cube, robot and spider spin 418 degrees per second while airborne and snap to the nearest
     * multiple of 90 on contact, e.g. 130 becomes 90. Ship and UFO ease toward a tilt of vy ×
     * 0.045, capped at 32: vy 400 gives 18 degrees.
     */
    void updateRotation(Player p, double dt) {
        switch (p.mode) {
            case Gd.CUBE, Gd.ROBOT, Gd.SPIDER -> {
                if (!p.onGround && !p.onCeiling) {
                    p.rotation += 418.0 * dt * p.gravityDir * (p.mirror ? -1 : 1);
                } else p.rotation = Math.round(p.rotation / 90.0) * 90;
            }
            case Gd.SHIP, Gd.UFO -> {
                double target = -clamp(p.vy * 0.045, -32, 32) * p.gravityDir;
                p.rotation += (target - p.rotation) * Math.min(1, dt * 14);
            }
            // The ball rolls in proportion to forward speed whether or not it touches a surface.
            case Gd.BALL -> p.rotation += p.speedUnits() * dt * 1.6 * p.gravityDir * (p.mirror ? -1 : 1);
            case Gd.WAVE -> p.rotation = 0;
            case Gd.WORM -> {
                // червь наклоняется по скорости, если не зарылся
                double target = p.noClipWorm ? 0 : -clamp(p.vy * 0.03, -24, 24) * p.gravityDir;
                p.rotation += (target - p.rotation) * Math.min(1, dt * 12);
            }
        }
        // %= keeps the sign, so -3700 becomes -100.
        if (p.rotation > 3600 || p.rotation < -3600) p.rotation %= 360;
    }

    //  КОЛЛИЗИИ //

    /** хитбокс объекта с учётом масштаба и смещения */
    public RectF objHit(int i) {
        Level.Obj o = level.objects.get(i); ObjState s = st[i]; Catalog.Def df = Catalog.get(o.typeId);
        double sx = o.scaleX * s.sx, sy = o.scaleY * s.sy;
        // A flipped (negatively scaled) object keeps its box and mirrors its hitbox inside it. The
        // size uses the absolute scale.
        float x0 = (float) (o.x + s.dx + (sx < 0 ? df.w - df.hx - df.hw : df.hx) * Math.abs(sx));
        // Vertical mirroring works the same way with h, hy and hh. Horizontal example: w 30, hx 5,
        // hw 10 and scale -1 give an offset of 30 - 5 - 10 = 15, so the hitbox spans 15..25
        // instead of 5..15.
        float y0 = (float) (o.y + s.dy + (sy < 0 ? df.h - df.hy - df.hh : df.hy) * Math.abs(sy));
        return new RectF(x0, y0, x0 + (float) (df.hw * Math.abs(sx)), y0 + (float) (df.hh * Math.abs(sy)));
    }
    /**
     * The visual box from the object's corner with signed scales and no hitbox offsets.
     */
    public RectF objBounds(int i) {
        Level.Obj o = level.objects.get(i); ObjState s = st[i]; Catalog.Def df = Catalog.get(o.typeId);
        float x0 = (float) (o.x + s.dx), y0 = (float) (o.y + s.dy);
        return new RectF(x0, y0, x0 + (float) (df.w * o.scaleX * s.sx), y0 + (float) (df.h * o.scaleY * s.sy));
    }

    /**
     * Shared result buffer for candidates. Callers copy it before looping because nested calls,
     * such as touchObjects → applyOrb → spiderTeleport, call candidates again and clear it.
     */
    final List<Integer> scratch = new ArrayList<>();
    /** объекты из соседних ячеек сетки и динамические (только включённые) */
    List<Integer> candidates(RectF region) {
        scratch.clear();
        // One extra cell on each side covers hitboxes that reach past the object's indexed span.
        // Example: region 250..280 reads cells 1..3, covering x 120 to 480.
        int c0 = (int) Math.floor(region.left / CELL) - 1, c1 = (int) Math.floor(region.right / CELL) + 1;
        for (int c = c0; c <= c1; c++) {
            List<Integer> l = grid.get(c);
            if (l != null) for (int i : l) if (st[i].enabled) scratch.add(i);
        }
        for (int i : dynamic) if (st[i].enabled) scratch.add(i);
        return scratch;
    }

    /**
     * The inequalities are strict, so boxes that only share an edge do not touch.
     */
    static boolean hit(RectF a, RectF b) { return a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom; }

    /** червь внутри solid с wormPhase */
    boolean overlapSolid(Player p) {
        // The box is shrunk by 2 on each side so that resting against a wormPhase block's face
        // does not count as being inside it.
        RectF box = p.box(); box.inset(2, 2);
        for (int i : new ArrayList<>(candidates(box))) {
            Catalog.Def df = Catalog.get(level.objects.get(i).typeId);
            if (!df.solid || !df.wormPhase) continue;
            if (hit(objHit(i), box)) return true;
        }
        return false;
    }

    void resolveSolids(Player p, double oldY) {
        // червь проходит сквозь solid с wormPhase
        boolean worm = p.mode == Gd.WORM;
        // This method and resolveBounds rebuild the contact flags on every step.
        p.onGround = p.onCeiling = false;
        for (int i : new ArrayList<>(candidates(p.box()))) {
            Catalog.Def df = Catalog.get(level.objects.get(i).typeId);
            if (!df.solid) continue;
            RectF b = objHit(i);
            if (!hit(b, p.box())) continue;
            // A worm overlapping a wormPhase solid is marked burrowed and not pushed out.
            if (worm && df.wormPhase) { p.noClipWorm = true; continue; }
            double half = p.size() / 2;
            // objHit builds rects whose top is the smaller y. In this y-up world that is the
            // block's underside, so max gives the upper surface.
            double blockTopY = Math.max(b.top, b.bottom), blockBotY = Math.min(b.top, b.bottom);
            // до шага игрок был над блоком / под блоком
            boolean landTop = oldY - half >= blockTopY - 0.6;
            boolean landBot = oldY + half <= blockBotY + 0.6;
            double centerX = p.x;
            // горизонтальное перекрытие с блоком
            double overlapX = Math.min(centerX + half - leftX(b), rightX(b) - (centerX - half));
            boolean spiky = p.mode == Gd.CUBE || p.mode == Gd.BALL
                    || p.mode == Gd.ROBOT || p.mode == Gd.SPIDER;
            // A landing needs both conditions: the player was above before this step and is not
            // moving up. With gravity up, a spiky mode coming down faster than 40 onto a top
            // surface dies instead of landing.
            if (landTop && p.vy <= 0.0001) {                        // сверху блока
                if (p.gravityDir < 0 && spiky && p.vy * -1 > 40) { die(); return; }
                p.y = blockTopY + half; p.vy = 0;
                if (p.gravityDir > 0) { p.onGround = true; p.robotJumping = false; }
                else p.onCeiling = true;
            } else if (landBot && p.vy >= -0.0001) {                // снизу блока
                // Top-only platforms can only be landed on from above; from below and from the
                // side they are ignored.
                if (df.topOnly) continue;
                if (p.gravityDir > 0 && spiky && p.vy > 40) { die(); return; }
                p.y = blockBotY - half; p.vy = 0;
                if (p.gravityDir < 0) { p.onGround = true; p.robotJumping = false; }
                else p.onCeiling = true;
            } else if (!df.topOnly && overlapX > 1.5) {
                die();                                            // удар боком
                return;
            }
        }
    }
    static double rightX(RectF r) { return r.right; }
    static double leftX(RectF r) { return r.left; }

    /**
     * Runs after solids, so the floor and roof override block pushes. The wave dies on the floor
     * after being clamped; reaching the roof only clamps it.
     */
    void resolveBounds(Player p) {
        double half = p.size() / 2;
        if (p.y - half < groundY) {
            p.y = groundY + half; p.vy = 0;
            if (p.gravityDir > 0) { p.onGround = true; p.robotJumping = false; }
            else p.onCeiling = true;
            if (p.mode == Gd.WAVE) die();             // волна погибает о землю
        }
        if (p.y + half > roofY) {
            p.y = roofY - half; p.vy = 0;
            if (p.gravityDir < 0) { p.onGround = true; p.robotJumping = false; }
            else p.onCeiling = true;
        }
    }

    /** телепорт паука к ближайшей поверхности в сторону новой гравитации */
    void spiderTeleport(Player p) {
        // Y points up and gravityDir 1 pulls down, so the flip sends a spider with gravityDir 1 up
        // (dir 1) and one with -1 down.
        int dir = p.gravityDir;
        double half = p.size() / 2;
        // The default target is the play-area bound; dir 1, half 15 and roof 900 give 885.
        double startTarget = dir > 0 ? roofY - half : groundY + half;
        double my0 = p.y;
        // Covers the column between the current centre and that bound, narrowed by 2 on each side.
        RectF swept = new RectF((float) (p.x - half + 2), (float) Math.min(my0, startTarget) - 2,
                (float) (p.x + half - 2), (float) Math.max(my0, startTarget) + 2);
        double target = startTarget;
        for (int i : new ArrayList<>(candidates(swept))) {
            if (!Catalog.get(level.objects.get(i).typeId).solid) continue;
            RectF b = objHit(i);
            // только блоки, перекрывающие игрока по x
            if (b.right <= p.x - half + 1 || b.left >= p.x + half - 1) continue;
            double blockBot = Math.min(b.top, b.bottom), blockTop = Math.max(b.top, b.bottom);
            if (dir > 0) {       // вверх: низ ближайшего блока
                double cand = blockBot - half;
                // A candidate must lie more than 1 unit beyond the current centre, so the block
                // the spider stands on is not picked; the nearest one wins. Example: start 15,
                // block underside at 200 → 185 beats 885.
                if (cand > my0 + 1 && cand < target) target = cand;
            } else {             // вниз: верх ближайшего блока
                double cand = blockTop + half;
                if (cand < my0 - 1 && cand > target) target = cand;
            }
        }
        // Gravity flips after the move, so the spider ends resting against the new surface.
        p.y = target; p.vy = 0; p.gravityDir = -p.gravityDir;
        p.spiderFlash = 0.18;
        sfx("orb");
    }

    //  ОБЪЕКТЫ //

    void touchObjects(Player p, boolean press) {
        // The liquid and lava flags are cleared and then rebuilt by this pass, so leaving a liquid
        // takes effect at once.
        RectF box = p.box(), inner = p.inner();
        p.inLiquid = false; p.inLava = false;
        for (int i : new ArrayList<>(candidates(box))) {
            Level.Obj o = level.objects.get(i); ObjState s = st[i];
            // candidates already drops disabled objects, but triggers fired earlier in this loop
            // can disable objects, so the check repeats here.
            if (!s.enabled || s.collected) continue;
            Catalog.Def df = Catalog.get(o.typeId);
            RectF hb = objHit(i);
            switch (df.kind) {
                case Catalog.HAZARD -> {
                    // Hazards use the inner box, and the first hit ends the pass.
                    if (hit(hb, inner)) { die(); return; }
                }
                case Catalog.PORTAL -> {
                    if (hit(hb, box)) applyPortal(p, o, i);
                }
                case Catalog.ORB -> {
                    // Orbs act only on the step of a tap, so holding through an orb does nothing.
                    if (press && hit(hb, box)) applyOrb(p, o, i);
                }
                case Catalog.PAD -> {
                    if (hit(hb, box)) applyPad(p, o, i);
                }
                case Catalog.TRIGGER -> {
                    // Touch triggers fire once per attempt unless multiTrigger is set; restart
                    // clears fired.
                    if (o.trig != null && o.trig.touchTriggered && hit(hb, box) && (!s.fired || o.trig.multiTrigger)) {
                        s.fired = true; fire(o.trig, i);
                    }
                }
                case Catalog.FINISH -> { if (hit(hb, box)) { finish(); return; } }
                // Type 80 counts toward coinsGot. Any other coin adds 1 to item coinIndex, with 0
                // mapped to item 1.
                case Catalog.COIN -> { if (hit(hb, box)) { s.collected = true; if (o.typeId == 80) coinsGot++; else addItem(o.coinIndex == 0 ? 1 : o.coinIndex, 1);
                    sfx("coin");
                } }
                case Catalog.DECO -> {
                    // Checkpoint decorations store a checkpoint only in practice, and
                    // addCheckpoint ignores repeats within 40 units.
                    if (df.style == Catalog.ST_CHECKPOINT && practice && hit(hb, box)) addCheckpoint(p);
                }
                case Catalog.LIQUID -> {
                    if (hit(hb, inner)) { p.inLiquid = true; if (df.style == Catalog.ST_LAVA) p.inLava = true; }
                }
            }
        }
    }

    void applyPortal(Player p, Level.Obj o, int i) {
        // Portal effects are applied on every step of overlap, except the gravity toggle, which
        // flips once per pass. The sound is limited to the first touch.
        boolean first = !st[i].fired;
        switch (o.portal) {
            case Level.P_CUBE -> p.mode = Gd.CUBE;
            case Level.P_SHIP -> p.mode = Gd.SHIP;
            case Level.P_BALL -> p.mode = Gd.BALL;
            case Level.P_UFO -> p.mode = Gd.UFO;
            case Level.P_WAVE -> { p.mode = Gd.WAVE; p.waveTrail.clear(); }
            case Level.P_ROBOT -> p.mode = Gd.ROBOT;
            case Level.P_SPIDER -> p.mode = Gd.SPIDER;
            case Level.P_WORM -> { p.mode = Gd.WORM; p.wormBurrow = 0; }
            case Level.P_GUP -> { if (p.gravityDir != -1) p.flip(); }
            case Level.P_GDOWN -> { if (p.gravityDir != 1) p.flip(); }
            // fired is cleared only by restart, so a toggle portal flips once per attempt.
            case Level.P_GTOG -> { if (first) p.flip(); }
            case Level.P_MINI -> p.mini = true;
            case Level.P_BIG -> p.mini = false;
            case Level.P_DUAL -> {
                // p2 is placed 150 above p1, copying its mode, speed and size with opposite
                // gravity. Another dual portal does nothing while dual is on.
                if (!dual) { dual = true; p2.reset(p1.x, p1.y + 150, level.settings); p2.mode = p1.mode;
                    p2.speed = p1.speed; p2.mini = p1.mini; p2.gravityDir = -p1.gravityDir; p2.index = 1; }
            }
            case Level.P_SINGLE -> dual = false;
            case Level.P_MIRROR -> p.mirror = true;
            case Level.P_UNMIRROR -> p.mirror = false;
            case Level.P_S05 -> p.speed = 0; case Level.P_S1 -> p.speed = 1; case Level.P_S2 -> p.speed = 2;
            case Level.P_S3 -> p.speed = 3; case Level.P_S4 -> p.speed = 4; case Level.P_S5 -> p.speed = 5; case Level.P_S6 -> p.speed = 6;
            // A target of 0 means no teleport.
            case Level.P_TP -> { if (o.teleportTargetY != 0) { p.y = o.teleportTargetY; p.vy = 0; } }
            // Unknown portal types leave fired unset and make no sound.
            default -> { return; }
        }
        st[i].fired = true;
        if (first) sfx("portal");
    }

    /**
     * Orbs 0, 1 and 4 jump away from gravity at 661, 460 and 900, and 5 drives the player toward
     * gravity at 900. 2 and 3 flip first, so their jumps of 240 and 661 go away from the new
     * gravity. 6 stops, 7 flips from rest, 8 teleports like a spider, and any other value only
     * flips.
     */
    void applyOrb(Player p, Level.Obj e, int i) {
        switch (e.orb) {
            case 0 -> p.jump(ORB_YELLOW);
            case 1 -> p.jump(ORB_PINK);
            case 2 -> { p.flip(); p.vy = 0; p.jump(240.0); }
            case 3 -> { p.flip(); p.jump(ORB_YELLOW); }
            case 4 -> p.jump(ORB_RED);
            case 5 -> p.vy = -p.gravityDir * ORB_RED;
            case 6 -> p.vy = 0;
            case 7 -> { p.flip(); p.vy = 0; }
            case 8 -> spiderTeleport(p);
            default -> p.flip();
        }
        sfx("orb");
        // The pulse decays in update. Orbs need no cooldown because they need a fresh tap.
        st[i].pulseT = 0.25; st[i].pulseScale = 1.3;
    }

    void applyPad(Player p, Level.Obj g, int i) {
        // pulseT starts at 0.3 and update counts it down, so a pad re-arms 0.2 s later instead of
        // firing on every step of overlap.
        if (st[i].pulseT > 0.1) return;  // пад недавно сработал
        switch (g.pad) {
            case 0 -> p.jump(PAD_YELLOW);
            case 1 -> p.jump(PAD_PINK);
            // Pad 2 flips gravity and then launches 200 away from the new gravity.
            case 2 -> { p.flip(); p.jump(200.0); }
            case 3 -> p.jump(PAD_RED);
            default -> spiderTeleport(p);
        }
        st[i].pulseT = 0.3; st[i].pulseScale = 1.25;
        sfx("orb");
    }

    //  ТРИГГЕРЫ //

    void fireTriggersByX(double px) {
        // Fires every trigger whose x has been reached since the last call, in x order. Touch and
        // spawn triggers are skipped but consumed, and so are disabled ones, so none of them fire
        // from here later in the attempt.
        while (trigPtr < trigOrder.size()) {
            int i = trigOrder.get(trigPtr);
            Level.Obj o = level.objects.get(i);
            if (o.x > px) break;
            trigPtr++;
            if (o.trig == null || o.trig.touchTriggered || o.trig.spawnTriggered) continue;
            if (!st[i].enabled) continue;
            st[i].fired = true;
            fire(o.trig, i);
        }
    }

    /** запуск триггеров группы */
    void fireGroup(int gid) {
        // Runs every trigger in the group regardless of its touch or spawn flags; non-trigger
        // members are skipped. Delayed ones are queued with their own index so they re-run their
        // own trigger later.
        List<Integer> list = groups.get(gid);
        if (list == null) return;
        for (int i : list) {
            Level.Obj o = level.objects.get(i);
            if (o.trig == null || !st[i].enabled) continue;
            st[i].fired = true;
            if (o.trig.spawnDelay > 1e-4) {
                Spawn s = new Spawn(); s.selfIdx = i; s.delay = o.trig.spawnDelay; spawns.add(s);
            }
            else execute(o.trig, o);
        }
    }

    /**
     * Used for x and touch activation. Spawn triggers are not deferred here because execute
     * already uses spawnDelay as the delay for their group.
     */
    void fire(Level.Trig t, int selfIdx) {
        // кроме spawn-триггера — откладываем
        if (t.spawnDelay > 1e-4 && t.type != Level.T_SPAWN) {
            Spawn s = new Spawn(); s.selfIdx = selfIdx; s.delay = t.spawnDelay; spawns.add(s);
        }
        else execute(t, selfIdx >= 0 && selfIdx < level.objects.size() ? level.objects.get(selfIdx) : null);
    }

    void execute(Level.Trig t) { execute(t, null); }

    /**
     * Dispatches one trigger. group is looked up once and is null when no object carries
     * targetGroup. self, when given, positions particles, shock and area effects.
     */
    void execute(Level.Trig t, Level.Obj self) {
        List<Integer> group = groups.get(t.targetGroup);
        switch (t.type) {
            case Level.T_MOVE, Level.T_KEYFRAME -> {
                if (group == null) break;
                // Moves are relative: the start offsets are captured so that updateActs sets dx =
                // start + amount × eased fraction. A zero duration applies the full amount at
                // once.
                Act a = act(0, group, t.targetGroup, t.duration, t.easing);
                a.amountX = t.moveX; a.amountY = t.moveY;
                a.fromA = new double[group.size()]; a.fromB = new double[group.size()];
                for (int k = 0; k < group.size(); k++) { a.fromA[k] = st[group.get(k)].dx; a.fromB[k] = st[group.get(k)].dy; }
                if (a.dur <= 0) for (int i : group) { st[i].dx += a.amountX; st[i].dy += a.amountY; }
                else acts.add(a);
            }
            case Level.T_ROTATE -> {
                if (group == null) break;
                Act a = act(1, group, t.targetGroup, t.duration, t.easing);
                a.amountX = t.degrees;
                a.fromA = new double[group.size()];
                for (int k = 0; k < group.size(); k++) a.fromA[k] = st[group.get(k)].rot;
                if (a.dur <= 0) for (int i : group) st[i].rot += a.amountX;
                else acts.add(a);
            }
            case Level.T_SCALE -> {
                if (group == null) break;
                Act a = act(2, group, t.targetGroup, t.duration, t.easing);
                a.amountX = t.scaleX; a.amountY = t.scaleY;
                a.fromA = new double[group.size()]; a.fromB = new double[group.size()];
                for (int k = 0; k < group.size(); k++) { a.fromA[k] = st[group.get(k)].sx; a.fromB[k] = st[group.get(k)].sy; }
                // Scale and alpha animate toward absolute targets, not by amounts.
                if (a.dur <= 0) for (int i : group) { st[i].sx = a.amountX; st[i].sy = a.amountY; }
                else acts.add(a);
            }
            case Level.T_ALPHA -> {
                if (group == null) break;
                Act a = act(3, group, t.targetGroup, t.duration, 0);
                a.amountX = t.opacity;
                a.fromA = new double[group.size()];
                for (int k = 0; k < group.size(); k++) a.fromA[k] = st[group.get(k)].alpha;
                if (a.dur <= 0) for (int i : group) st[i].alpha = a.amountX;
                else acts.add(a);
            }
            case Level.T_TOGGLE -> { if (group != null) for (int i : group) st[i].enabled = t.activate; }
            case Level.T_SPAWN -> { Spawn s = new Spawn(); s.group = t.targetGroup; s.delay = t.spawnDelay; spawns.add(s); }
            // Cancels running animations, pending spawns and timers whose group equals
            // targetGroup. Offsets already applied stay in place.
            case Level.T_STOP -> {                        // STOP
                for (int i = acts.size() - 1; i >= 0; i--) if (acts.get(i).group == t.targetGroup) acts.remove(i);
                for (int i = spawns.size() - 1; i >= 0; i--) if (spawns.get(i).group == t.targetGroup) spawns.remove(i);
                for (int i = timers.size() - 1; i >= 0; i--)  if (timers.get(i).group == t.targetGroup) timers.remove(i);
            }
            case Level.T_PULSE -> {
                if (t.pulseToGroup) {
                    if (group != null) for (int i : group) {            // пульс цвета объектов группы
                        st[i].hasPulse = true; st[i].pulseColor = t.color;
                        // The pulse lasts in + hold + out seconds; update counts pulseT down and
                        // clears hasPulse at zero.
                        st[i].pulseT = t.pulseIn + t.pulseHold + t.pulseOut;
                    }
                } else setColor(t.colorChannel, t.color);
            }
            case Level.T_COLOR -> fadeColor(t.colorChannel, t.color, t.fadeTime);
            case Level.T_BG -> fadeColor(CH_BG, t.color, t.fadeTime);
            case Level.T_GROUND -> fadeColor(CH_GROUND, t.color, t.fadeTime);
            // The timer lasts at least 0.05 s and the interval at least 0.01 s; updateCamera picks
            // a new random offset each interval.
            case Level.T_SHAKE -> { shakeStrength = t.shakeStrength; shakeInterval = Math.max(0.01, t.shakeInterval);
                shakeTimer = Math.max(0.05, t.duration); shakeT = 0; }
            case Level.T_FOLLOW, Level.T_FOLLOWY -> {     // FOLLOW
                if (group == null) break;
                // A zero or negative duration makes it run for 999 s, so in practice until it is
                // stopped or the attempt restarts.
                Act a = act(4, group, t.targetGroup, t.duration <= 0 ? 999 : t.duration, 0);
                a.amountX = t.followX; a.amountY = t.followY;
                a.playerY = t.type == Level.T_FOLLOWY;
                // Starts from p1's current position, so only later movement is followed.
                a.maxSpeed = t.followMax; a.lastPx = p1.x; a.lastPy = p1.y;
                acts.add(a);
            }
            case Level.T_TOUCH -> { if (t.targetGroup != 0) fireGroup(t.targetGroup); }
            case Level.T_COUNT -> counts.add(t);
            // With countMulti the item must be at least targetCount, otherwise exactly equal to
            // it; when the test fails, groupB fires if set. Example: item 4 with target 3 fires
            // targetGroup only with countMulti.
            case Level.T_ICOUNT -> {                      // сравнение item
                int amt = getItem(t.itemId);
                if (t.countMulti ? amt >= t.targetCount : amt == t.targetCount)
                    fireGroup(t.targetGroup);
                else if (t.groupB != 0) fireGroup(t.groupB);
            }
            case Level.T_PICKUP -> addItem(t.itemId, t.count);
            // Only p1's box is tested against the hitboxes of group blockA, and the first overlap
            // decides.
            case Level.T_COLLISION, Level.T_ICOLLISION -> { // COLLISION
                List<Integer> blocks = groups.get(t.blockA);
                boolean coll = false;
                if (blocks != null) {
                    RectF pb = p1.box();
                    for (int b : blocks) if (hit(objHit(b), pb)) { coll = true; break; }
                }
                if (coll) { if (t.targetGroup != 0) fireGroup(t.targetGroup); }
                else if (t.groupB != 0) fireGroup(t.groupB);
            }
            case Level.T_RANDOM -> {                      // RNG
                // chance is a percentage: 25 fires targetGroup on about a quarter of firings and
                // groupB otherwise.
                boolean yes = rnd.nextDouble() * 100 < t.chance;
                int g = yes ? t.targetGroup : t.groupB;
                if (g != 0) fireGroup(g);
            }
            case Level.T_TIMER -> { TimerAct ta = new TimerAct(); ta.t = Math.max(0, t.timerSeconds); ta.group = t.targetGroup; timers.add(ta); }
            case Level.T_CAMERA -> { camStatic = t.camStatic; camOffX = t.camOffX; camOffY = t.camOffY; }
            case Level.T_ZOOM -> camZoom = Math.max(0.3, Math.min(3.0, t.camZoom));
            case Level.T_SONG -> { if (listener != null) listener.song(t.songId, t.songVolume, t.songStart, t.songLoop); }
            // A non-positive multiplier resets to 1. Direction 0 always flips; otherwise p1 flips
            // only when its direction differs, so 1 or -1 set the direction.
            case Level.T_GRAVITY -> { p1.gravityMul = t.gravityMul <= 0 ? 1.0 : t.gravityMul;
                if (t.gravityDir == 0 || p1.gravityDir != t.gravityDir) p1.flip(); }
            case Level.T_TELEPORT -> { p1.y = t.teleportY; p1.vy = 0; }
            case Level.T_ONDEATH -> onDeathTrigs.add(t);
            case Level.T_TRAIL -> p1.trailOn = t.activate;
            case Level.T_HIDE -> { p1.hidden = true; p2.hidden = true; }
            case Level.T_SHOW -> { p1.hidden = false; p2.hidden = false; }
            case Level.T_OPTIONS -> {
                // Mini, mirror and dual are always overwritten; mode changes only when
                // optChangeMode is set.
                if (t.optChangeMode) p1.mode = t.optMode;
                p1.mini = t.optMini; p1.mirror = t.optMirror; dual = t.optDual;
            }
            case Level.T_CHECKPOINT -> addCheckpoint(p1); // CHECKPOINT
            case Level.T_END -> finish();                // FINISH
            case Level.T_REVERSE -> reverse = t.activate;
            case Level.T_SPEED -> { p1.speed = t.speed; if (dual) p2.speed = t.speed; } // CHANGE SPEED
            case Level.T_GRADIENT -> { fx.gradientOn = t.activate; fx.gradTop = t.color; fx.gradBottom = t.color2; }
            // The count is clamped to 1..120. The burst centres on self's corner + 15 or, without
            // self, on p1.
            case Level.T_PARTICLES -> fx.burst(self != null ? self.x + 15 : p1.x, self != null ? self.y + 15 : p1.y,
                    Math.max(1, Math.min(120, t.count)), t.color, 120 + t.fxStrength * 400);
            case Level.T_SHOCK -> { fx.shock.set(Math.max(0.15, t.duration), t.fxStrength);
                fx.shockX = self != null ? self.x + 15 : p1.x; fx.shockY = self != null ? self.y + 15 : p1.y; }
            case Level.T_CHROMATIC -> fx.chromatic.set(t.duration, t.fxStrength);
            case Level.T_PIXELATE -> fx.pixelate.set(t.duration, t.fxStrength);
            case Level.T_GLITCH -> fx.glitch.set(t.duration, t.fxStrength);
            case Level.T_INVERT -> fx.invert.set(t.duration, t.fxStrength);
            case Level.T_GRAY -> fx.gray.set(t.duration, t.fxStrength);
            case Level.T_BLUR -> fx.blur.set(t.duration, t.fxStrength);
            case Level.T_VIGNETTE -> fx.vignette.set(t.duration, t.fxStrength);
            case Level.T_TIMEWARP -> fx.timeScale = Math.max(0.1, Math.min(4.0, t.timeScale > 0 ? t.timeScale : 1.0));
            case Level.T_AREAMOVE, Level.T_AREAROT, Level.T_AREASCALE, Level.T_AREAFADE, Level.T_AREATINT -> area(t, self); // AREA: move/rotate/scale/fade/pulse по радиусу
            case Level.T_SEQUENCE -> {                   // последовательный запуск групп с шагом stepDelay
                // Queues up to three nonzero groups in order as delayed spawns, with a step of at
                // least 0.02. Example: stepDelay 0.5 with all three set gives delays 0, 0.5 and
                // 1.0; a zero group is skipped without using a slot.
                int[] gs = {t.targetGroup, t.groupB, t.centerGroup, 0};
                double dd = 0;
                for (int g : gs) if (g != 0) {
                    Spawn s = new Spawn(); s.selfIdx = -1; s.group = g; s.delay = dd; spawns.add(s);
                    dd += Math.max(0.02, t.stepDelay);
                }
            }
            case Level.T_ADVFOLLOW -> {                   // FOLLOW с длительностью и easing
                if (group == null) break;
                // Unlike follow, this sets no speed cap and follows both axes.
                Act a = act(4, group, t.targetGroup, t.duration <= 0 ? 9999 : t.duration, t.easing);
                a.amountX = t.followX; a.amountY = t.followY;
                a.lastPx = p1.x; a.lastPy = p1.y; acts.add(a);
            }
            case Level.T_CAMEDGE, Level.T_CAMGUIDE -> { camOffX = t.camOffX; camOffY = t.camOffY; }
            case Level.T_CAMSTATIC -> camStatic = t.camStatic;
            case Level.T_CAMROTATE -> gameplayAngle = t.degrees;
            case Level.T_ROTGAMEPLAY -> gameplayAngle = t.degrees;
            case Level.T_EVENT -> { events.add(t.eventId); if (t.targetGroup != 0) fireGroup(t.targetGroup); } // ЭВЕНТ
            case Level.T_RESET -> events.remove(t.eventId);
            case Level.T_ITEMEDIT -> addItem(t.itemId, t.count);
            case Level.T_ITEMCMP -> {                     // сравнение item
                // compare 1 to 5 selects >, <, >=, <= and !=; any other value tests equality.
                // Example: compare 3 with item 5 and target 5 fires trueGroup.
                int cur = items.getOrDefault(t.itemId, 0);
                boolean cond;
                switch (t.compare) {
                    case 1 -> cond = cur > t.targetCount;
                    case 2 -> cond = cur < t.targetCount;
                    case 3 -> cond = cur >= t.targetCount;
                    case 4 -> cond = cur <= t.targetCount;
                    case 5 -> cond = cur != t.targetCount;
                    default -> cond = cur == t.targetCount;
                }
                int g = cond ? t.trueGroup : t.falseGroup;
                if (g != 0) fireGroup(g);
            }
            case Level.T_PERSIST -> persistentItems.add(t.itemId);
            case Level.T_TOGGLEBLOCK -> { if (group != null) for (int i : group) st[i].enabled = !st[i].enabled; } // TOGGLE
            case Level.T_LINKVIS -> { if (group != null) for (int i : group) st[i].alpha = t.activate ? 1 : 0; } // VISIBLE
            case Level.T_SFX -> sfx(t.sfxName != null && !t.sfxName.isEmpty() ? t.sfxName : "click");
            case Level.T_EDITSONG -> { if (listener != null) listener.song(t.songId != 0 ? t.songId
                    : level.settings.songId, t.songVolume, t.songStart, t.songLoop); }
            case Level.T_GPOFFSET -> { gameplayOffX = t.moveX; gameplayOffY = t.moveY; }
            case Level.T_ENTER -> {                       // alpha → opacity
                if (group != null) for (int i : group) st[i].alpha = Math.max(0, Math.min(1, t.opacity));
            }
            case Level.T_FLASH -> { fx.flash.set(Math.max(0.1, t.duration), t.fxStrength); fx.flashColor = t.color; }
            // Combines a shake of at least 0.12 s with a half-strength shock centred on p1.
            case Level.T_BUMP -> { shakeStrength = t.shakeStrength; shakeInterval = Math.max(0.01, t.shakeInterval);
                shakeTimer = Math.max(0.12, t.duration); shakeT = 0;
                fx.shock.set(Math.max(0.2, t.duration), 0.5); fx.shockX = p1.x; fx.shockY = p1.y; }
            default -> {}
        }
    }

    /**
     * Selects every non-trigger object whose corner + 15 lies within the radius (at least 30) of
     * self's corner + 15, with strength falling linearly with distance. Example: radius 100 and
     * distance 25 give power 0.75.
     */
    void area(Level.Trig t, Level.Obj self) {
        if (self == null) return;
        double sx = self.x + 15, sy = self.y + 15, r = Math.max(30, t.areaRadius);
        List<Integer> targets = new ArrayList<>(); List<Double> power = new ArrayList<>();
        for (int i = 0; i < level.objects.size(); i++) {
            Level.Obj o = level.objects.get(i);
            if (o.trig != null) continue;
            double dx = o.x + 15 - sx, dy = o.y + 15 - sy;
            double dist = Math.sqrt(dx * dx + dy * dy);
            if (dist > r) continue;
            targets.add(i); power.add(1.0 - dist / r);          // ближе = сильнее
        }
        if (targets.isEmpty()) return;
        // Area moves mark their targets dynamic so they are found after moving; they stay listed
        // in the grid as well.
        if (t.type == Level.T_AREAMOVE) for (int i : targets) if (!st[i].dynamic) { st[i].dynamic = true; dynamic.add(i); }
        // Uses group 0, so only a stop trigger whose targetGroup is 0 cancels it.
        Act a = act(5, targets, 0, Math.max(0.05, t.duration), t.easing);
        a.areaType = t.type; a.amountX = t.moveX; a.amountY = t.moveY; a.deg = t.degrees;
        a.sx = t.scaleX; a.sy = t.scaleY; a.alpha = t.opacity; a.tint = t.color;
        a.fromA = new double[targets.size()]; a.fromB = new double[targets.size()]; a.power = new double[targets.size()];
        for (int k = 0; k < targets.size(); k++) {
            a.fromA[k] = st[targets.get(k)].dx; a.fromB[k] = st[targets.get(k)].dy; a.power[k] = power.get(k);
        }
        acts.add(a);
    }

    /**
     * Clamps the duration to non-negative; execute then checks dur <= 0 to apply the change at
     * once.
     */
    Act act(int kind, List<Integer> targets, int group, double dur, int easing) {
        Act a = new Act(); a.kind = kind; a.targets = targets; a.group = group;
        a.dur = Math.max(0, dur); a.easing = easing; return a;
    }

    //  АНИМАТОРЫ //

    final List<Act> acts = new ArrayList<>();
    final List<Spawn> spawns = new ArrayList<>();
    final List<TimerAct> timers = new ArrayList<>();
    /**
     * Groups fired from die. Cleared on restart, so on-death triggers must be reached again in
     * each attempt.
     */
    final List<Level.Trig> onDeathTrigs = new ArrayList<>();
    /**
     * Item counters waiting for a value, checked by addItem on each change.
     */
    final List<Level.Trig> counts = new ArrayList<>();
    public final Map<Integer, int[]> colors = new HashMap<>();          // [cur, from, to]

    final Map<Integer, double[]> colorFade = new HashMap<>();  // [t, dur]

    /**
     * Walks backwards so finished animations can be removed by index. Values are recomputed from
     * the captured start and the eased fraction, except for follow, which adds per-step deltas.
     * Example: a linear move of 60 over 0.5 s at t 0.25 gives dx = start + 30.
     */
    void updateActs(double dt) {
        for (int ai = acts.size() - 1; ai >= 0; ai--) {
            Act a = acts.get(ai);
            a.t += dt;
            double f = a.dur <= 0 ? 1 : Math.max(0, Math.min(1, a.t / a.dur));
            double k = ease(f, a.easing);
            switch (a.kind) {
                case 0 -> { for (int m = 0; m < a.targets.size(); m++) { ObjState s = st[a.targets.get(m)];
                    s.dx = a.fromA[m] + a.amountX * k; s.dy = a.fromB[m] + a.amountY * k; } }
                case 1 -> { for (int m = 0; m < a.targets.size(); m++)
                    st[a.targets.get(m)].rot = a.fromA[m] + a.amountX * k; }
                case 2 -> { for (int m = 0; m < a.targets.size(); m++) { ObjState s = st[a.targets.get(m)];
                    s.sx = a.fromA[m] + (a.amountX - a.fromA[m]) * k; s.sy = a.fromB[m] + (a.amountY - a.fromB[m]) * k; } }
                case 3 -> { for (int m = 0; m < a.targets.size(); m++)
                    st[a.targets.get(m)].alpha = a.fromA[m] + (a.amountX - a.fromA[m]) * k; }
                case 4 -> {                               // follow: сдвиг вслед за игроком
                    // Player displacement since the last step, times the follow factors. maxSpeed
                    // caps each axis at maxSpeed × dt; 120 at dt 0.016 allows 1.92 per step.
                    double ddx = (p1.x - a.lastPx) * a.amountX, ddy = (p1.y - a.lastPy) * a.amountY;
                    if (a.maxSpeed > 0) {                 // предел скорости в секунду
                        double cap = a.maxSpeed * dt;
                        ddx = clamp(ddx, -cap, cap); ddy = clamp(ddy, -cap, cap);
                    }
                    for (int i : a.targets) { ObjState s = st[i];
                        // x is skipped for the y-only follow, and y is added in both cases.
                        if (!a.playerY) s.dx += ddx; s.dy += ddy; }
                    a.lastPx = p1.x; a.lastPy = p1.y;
                }
                case 5 -> {                               // AREA: эффект с учётом силы по расстоянию
                    for (int m = 0; m < a.targets.size(); m++) {
                        ObjState s = st[a.targets.get(m)];
                        double pw = a.power[m];
                        switch (a.areaType) {
                            case Level.T_AREAMOVE -> { s.dx = a.fromA[m] + a.amountX * k * pw; s.dy = a.fromB[m] + a.amountY * k * pw; }
                            // Area rotation, scale and fade are written from fixed bases of 0 or 1
                            // rather than from captured starts; only area move uses fromA and
                            // fromB.
                            case Level.T_AREAROT -> s.rot = a.deg * k * pw;
                            case Level.T_AREASCALE -> { s.sx = 1 + (a.sx - 1) * k * pw; s.sy = 1 + (a.sy - 1) * k * pw; }
                            case Level.T_AREAFADE -> s.alpha = 1 + (a.alpha - 1) * k * pw;
                            case Level.T_AREATINT -> { s.hasPulse = true; s.pulseColor = a.tint;
                                // Keeps the tint pulse alive until 0.1 s past the animation's end.
                                s.pulseT = Math.max(s.pulseT, a.dur - a.t + 0.1); }
                        }
                    }
                    // continue skips the shared removal below, which would otherwise remove at
                    // this index a second time.
                    if (a.t >= a.dur) acts.remove(ai);
                    continue;
                }
                default -> {}
            }
            if (a.t >= a.dur) acts.remove(ai);
        }
        // Spawns added during this loop are appended past si, so they first count down on the next
        // update.
        // A copy is walked, because a stop trigger fired here can remove other spawns and timers.
        List<Spawn> due = new ArrayList<>(spawns);
        for (int si = due.size() - 1; si >= 0; si--) {
            // The contains check skips spawns that a stop trigger fired earlier in this loop has
            // removed.
            Spawn s = due.get(si); if (!spawns.contains(s)) continue; s.delay -= dt;
            if (s.delay <= 0) {
                spawns.remove(s);
                // spawnDelay is zeroed during the call so that a spawn trigger reached this way
                // queues its group with no second wait. It is restored afterwards so later firings
                // wait again.
                if (s.selfIdx >= 0) { Level.Obj o = level.objects.get(s.selfIdx); if (o.trig != null) { double dly = o.trig.spawnDelay; o.trig.spawnDelay = 0; execute(o.trig, o); o.trig.spawnDelay = dly; } }
                else fireGroup(s.group);
            }
        }
        List<TimerAct> ticking = new ArrayList<>(timers);
        for (int ti = ticking.size() - 1; ti >= 0; ti--) {
            TimerAct ta = ticking.get(ti); if (!timers.contains(ta)) continue; ta.t -= dt;
            if (ta.t <= 0) { timers.remove(ta); if (ta.group != 0) fireGroup(ta.group); }
        }
    }

    /**
     * Blends from → to by elapsed time over duration. On completion dur is set to 0, which stops
     * further updates while the entry stays in the map.
     */
    void updateColors(double dt) {
        for (var e : new ArrayList<>(colorFade.entrySet())) {
            double[] tt = e.getValue();
            if (tt[1] <= 0) continue;
            tt[0] += dt;
            double f = Math.max(0, Math.min(1, tt[0] / tt[1]));
            int[] c = colors.get(e.getKey());
            if (c != null) c[0] = Gd.blend(c[1], c[2], f);
            if (f >= 1) tt[1] = 0;
        }
    }
    /**
     * A channel never set is assigned at once without a fade. Otherwise the fade starts from the
     * current color, which may be mid-fade, and a zero time sets the target immediately.
     */
    void fadeColor(int ch, int color, double time) {
        int[] c = colors.get(ch);
        if (c == null) { setColor(ch, color); return; }
        c[1] = c[0]; c[2] = color; colorFade.put(ch, new double[]{0, Math.max(0, time)});
        if (time <= 0) c[0] = color;
    }

    /**
     * Maps linear progress 0..1 to eased progress: 1 quadratic in-out, 2 quadratic in, 3 quadratic
     * out, 9 cubic out, 11 sine in-out, anything else linear. Example: 0.25 gives 0.125 with 1,
     * 0.0625 with 2 and 0.4375 with 3.
     */
    static double ease(double f, int e) {
        return switch (e) {
            case 1 -> f < 0.5 ? 2 * f * f : 1 - Math.pow(-2 * f + 2, 2) / 2;
            case 2 -> f * f;
            case 3 -> 1 - (1 - f) * (1 - f);
            case 9 -> 1 - Math.pow(1 - f, 3);
            case 11 -> -(Math.cos(Math.PI * f) - 1) / 2;
            default -> f;
        };
    }

    //  КАМЕРА //

    void updateCamera(double dt) {
        // camX eases toward 180 ahead of p1, closing min(1, 12 × dt) of the gap per step: 20% at
        // dt 1/60.
        if (!camStatic) {
            double lead = p1.x + 180;
            camX += (lead - camX) * Math.min(1, 12.0 * dt);
            // viewH is 240 at zoom 1, so camY only moves once p1 leaves a band of ±108 around it.
            double viewH = 240.0 / camZoom;
            double tgtY = camY;
            // камера догоняет игрока, когда он выходит из центральной полосы
            if (p1.y > camY + viewH * 0.45) tgtY = p1.y - viewH * 0.45;
            else if (p1.y < camY - viewH * 0.45) tgtY = p1.y + viewH * 0.45;
            boolean airy = p1.mode == Gd.SHIP || p1.mode == Gd.WAVE || p1.mode == Gd.UFO;
            // Flying modes track faster, at rate 7 instead of 4.5.
            camY += (tgtY - camY) * Math.min(1, (airy ? 7.0 : 4.5) * dt);
            // камера не опускается ниже земли
            double minCamY = groundY + viewH - 30;
            // At zoom 1, camY never goes below 210.
            if (camY < minCamY) camY = minCamY;
        }
        // Each shakeInterval a new random offset within ±shakeStrength is picked, and the offsets
        // return to zero once the timer runs out.
        if (shakeTimer > 0) {
            shakeTimer -= dt; shakeT -= dt;
            if (shakeT <= 0) { shakeT = shakeInterval;
                shakeX = (rnd.nextDouble() * 2 - 1) * shakeStrength;
                shakeY = (rnd.nextDouble() * 2 - 1) * shakeStrength; }
        } else shakeX = shakeY = 0;
    }
    double shakeStrength, shakeInterval;
    double shakeTimer;
    /**
     * Shared by the random trigger and the camera shake.
     */
    final Random rnd = new Random();

    //  ПРОЧЕЕ //

    public void addItem(int id, int n) {
        // Counters are checked after the new value is stored. Example: a target of 3 without
        // countMulti, with the item at 2 plus 1, fires once and drops the counter; with countMulti
        // it fires again on every later add while the item is at least 3. A copy is iterated
        // because fireGroup can add counters.
        int val = getItem(id) + n;
        items.put(id, val);
        // счётчики, ждущие этот item
        for (var t : new ArrayList<>(counts)) {
            if (t.itemId != id) continue;
            if (val == t.targetCount || (t.countMulti && val >= t.targetCount)) {
                fireGroup(t.targetGroup);
                if (!t.countMulti) counts.remove(t);
            }
        }
    }
    public int getItem(int id) { Integer v = items.get(id); return v == null ? 0 : v; }

    public void addCheckpoint(Player p) {
        // Ignores a checkpoint within 40 units in x of the previous one. The layout is x, y, vy,
        // gravityDir, mode, speed, mini as 1 or 0, and time; restart reads the same indices.
        if (!checkpoints.isEmpty() && Math.abs(checkpoints.get(checkpoints.size() - 1)[0] - p.x) < 40) return;
        checkpoints.add(new double[]{p.x, p.y, p.vy, p.gravityDir, p.mode, p.speed, p.mini ? 1 : 0, time});
    }
    public void removeCheckpoint() { if (!checkpoints.isEmpty()) checkpoints.remove(checkpoints.size() - 1); }

    void die() {
        // Has no effect once dead or finished, or with noclip on. The lava state of both players
        // is cleared, and on-death groups fire before the listener hears of the death.
        if (dead || finished || noclip) return;
        dead = true; deathTimer = 0; p1.lavaTime = 0; p1.inLava = p1.inLiquid = false;
        p2.lavaTime = 0; p2.inLava = p2.inLiquid = false;
        sfx("death");
        for (var t : new ArrayList<>(onDeathTrigs)) if (t.targetGroup != 0) fireGroup(t.targetGroup);
        if (listener != null) listener.onDeath();
    }

    void finish() {
        if (finished) return; finished = true; progress = 1; sfx("win");
        if (listener != null) listener.onFinish();
    }

    void sfx(String n) { if (listener != null) listener.sfx(n); }
    /**
     * Checks a first, so a value below a returns a; assumes a <= b.
     */
    static double clamp(double v, double a, double b) { return v < a ? a : (v > b ? b : v); }
}
