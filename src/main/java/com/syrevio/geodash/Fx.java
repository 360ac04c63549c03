/*
 * Holds the state of the screen effects: nine fading Effect objects, a top and bottom gradient, a
 * flash colour, a shock point, a time scale and a particle list. update advances everything by a
 * frame's time, counting each effect down and moving or dropping particles. burst appends
 * particles, and reset returns to a neutral state.
 */
package com.syrevio.geodash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/** Экранные эффекты от триггеров: частицы, градиент, замедление времени и эффекты с затуханием. */
public class Fx {

    /** Эффект на время: k() начинается с силы str и к концу длительности спадает до нуля. */
    public static class Effect {
        public double str, dur, left;
        /**
         * A negative duration is clamped to 0, which makes k() 0 and on() false at once. For
         * example, set(1.0, 0.8) gives k 0.8, and after update(0.5) k is 0.4.
         */
        public void set(double duration, double strength) { dur = Math.max(0, duration); left = dur; str = strength; }
        public boolean on() { return left > 0; }
        public double k() { return dur <= 0 ? 0 : str * left / dur; }
    }

    public static class Particle {
        public double x, y, vx, vy, size, life, maxLife;
        public int color;
    }

    public final List<Particle> particles = new ArrayList<>();
    public final Effect shock = new Effect(), chromatic = new Effect(), pixelate = new Effect(),
            glitch = new Effect(), invert = new Effect(), gray = new Effect(), blur = new Effect(),
            vignette = new Effect(), flash = new Effect();
    public boolean gradientOn;
    public int gradTop, gradBottom, flashColor;
    public double timeScale = 1.0;
    public double shockX, shockY;
    final Random rnd = new Random();

    /**
     * These are the same objects as the fields, gathered so reset and update can loop over all
     * nine. An effect left out of this array would never count down.
     */
    final Effect[] effects = {shock, chromatic, pixelate, glitch, invert, gray, blur, vignette, flash};

    public void reset() {
        particles.clear();
        // reset clears gradientOn and timeScale but leaves the gradient colours, flashColor and
        // the shock point as they were.
        for (Effect e : effects) e.set(0, 0);
        gradientOn = false;
        timeScale = 1.0;
    }

    public void update(double dt) {
        for (Effect e : effects) if (e.left > 0) e.left = Math.max(0, e.left - dt);
        for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
            Particle p = it.next();
            p.life -= dt;
            // Removal goes through the iterator so the list can shrink while it is walked. A
            // particle whose life runs out is dropped without its last move.
            if (p.life <= 0) { it.remove(); continue; }
            p.x += p.vx * dt; p.y += p.vy * dt;
        }
    }

    /** Взрыв частиц во все стороны; speed — в единицах мира в секунду. */
    public void burst(double x, double y, int count, int color, double speed) {
        for (int i = 0; i < count; i++) {
            Particle p = new Particle();
            // Each particle gets a random angle and 40 to 100 percent of speed, a size from 4 to
            // 10, and a life from 0.5 to 1 s.
            double a = rnd.nextDouble() * Math.PI * 2, v = speed * (0.4 + rnd.nextDouble() * 0.6);
            p.x = x; p.y = y; p.vx = Math.cos(a) * v; p.vy = Math.sin(a) * v;
            p.size = 4 + rnd.nextDouble() * 6;
            p.maxLife = p.life = 0.5 + rnd.nextDouble() * 0.5;
            p.color = color;
            particles.add(p);
        }
    }
}
