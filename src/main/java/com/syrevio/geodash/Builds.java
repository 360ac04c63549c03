package com.syrevio.geodash;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Библиотека сохранённых конструкций (штампов) в builds.json.
 * Объекты хранятся со смещением относительно минимальных x/y выделения.
 */
public final class Builds {
    public static class Piece {
        public String name = "";
        public final List<Level.Obj> objects = new ArrayList<>();
    }

    static File file() {
        return new File(Store.assets(), "builds.json");
    }

    public static List<Piece> all() {
        List<Piece> out = new ArrayList<>();
        String raw = Store.readFile(file());
        // A null read yields an empty list. A parse error keeps the pieces read before it, and the
        // file is moved aside to builds.bad.json, so the next save or delete does not overwrite
        // the pieces in it.
        if (raw == null) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Piece p = new Piece();
                // A missing name falls back to the default.
                p.name = o.optString("Name", "Конструкция");
                JSONArray objs = o.optJSONArray("Objects");
                if (objs != null)
                    for (int j = 0; j < objs.length(); j++) {
                        JSONObject oo = objs.optJSONObject(j);
                        if (oo != null) p.objects.add(Level.parseObj(oo));
                    }
                // Pieces without objects are dropped on load, so they never reach callers.
                if (!p.objects.isEmpty()) out.add(p);
            }
        } catch (Exception e) { file().renameTo(new File(Store.assets(), "builds.bad.json")); }
        return out;
    }

    /** False when the library could not be stored. */
    static boolean write(List<Piece> pieces) {
        try {
            JSONArray arr = new JSONArray();
            for (Piece p : pieces) {
                JSONObject o = new JSONObject();
                o.put("Name", p.name);
                JSONArray objs = new JSONArray();
                for (Level.Obj ob : p.objects) objs.put(Level.objJson(ob, 0));
                o.put("Objects", objs);
                arr.put(o);
            }
            return Store.writeFile(file(), arr.toString());
        } catch (Exception e) { return false; }
    }

    /** Запоминает выделение как штамп. Имя уникальное (одинаковое — заменяет). */
    public static Piece save(String name, List<Level.Obj> selection) {
        // A null or empty selection stores nothing and returns null.
        if (selection == null || selection.isEmpty()) return null;
        // Objects are stored relative to the selection's minimum x and y. For example, objects at
        // x 100 and 140 are saved at 0 and 40.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        for (Level.Obj o : selection) {
            minX = Math.min(minX, o.x);
            minY = Math.min(minY, o.y);
        }
        Piece p = new Piece();
        p.name = name;
        for (Level.Obj o : selection) {
            Level.Obj c = Level.parseObj(Level.objJson(o, 0));
            c.id = 0;
            c.x -= minX;
            c.y -= minY;
            p.objects.add(c);
        }
        List<Piece> all = all();
        // Names match ignoring case, and removal runs backwards so the indices stay valid. The new
        // piece goes last.
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).name.equalsIgnoreCase(name)) all.remove(i);
        all.add(p);
        // Null when nothing was stored.
        return write(all) ? p : null;
    }

    public static void delete(String name) {
        List<Piece> all = all();
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).name.equalsIgnoreCase(name)) all.remove(i);
        write(all);
    }

    /** Готовит копии объектов штампа со смещением; id сбрасываются в 0. */
    public static List<Level.Obj> stamp(Piece p, double dx, double dy) {
        List<Level.Obj> out = new ArrayList<>();
        if (p == null) return out;
        for (Level.Obj o : p.objects) {
            Level.Obj c = Level.parseObj(Level.objJson(o, 0));
            c.id = 0;
            // dx and dy give where the piece's minimum corner lands.
            c.x += dx;
            c.y += dy;
            out.add(c);
        }
        return out;
    }

    private Builds() {}
}
