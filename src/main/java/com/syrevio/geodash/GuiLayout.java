/*
 * Holds five on-screen game controls, each a centre point given as fractions of screen width and
 * height plus a square side given as a fraction of height. load() reads overrides from the JSON
 * string under "gui" in Store.prefs, and save() writes all five back. Item names are the JSON
 * keys, so renaming an item loses its saved position.
 */
package com.syrevio.geodash;

import android.graphics.RectF;

import org.json.JSONObject;

/** Перетаскиваемое UI: позиции кнопок и полосы, сохраняемые в Store.
 *  Координаты — доли экрана; размер — доля высоты экрана. */
public final class GuiLayout {
  public static class Item {
    /**
     * x is a fraction of the width, y a fraction of the height, and size the square's side as a
     * fraction of the height.
     */
    public String name; public double x, y, size;
    public Item(String n, double x, double y, double s) { name=n; this.x=x; this.y=y; size=s; }
  }
  public final Item menu     = new Item("Кнопка =", 0.035, 0.085, 0.11);
  public final Item progress = new Item("Полоса прогресса", 0.50, 0.060, 0.46);
  public final Item left     = new Item("Влево", 0.09, 0.82, 0.19);
  public final Item right    = new Item("Вправо", 0.25, 0.82, 0.19);
  public final Item jump     = new Item("Прыжок", 0.90, 0.82, 0.21);

  /**
   * Builds a new array each call but holds the same Item objects, so edits made through it change
   * this layout.
   */
  public Item[] items() { return new Item[]{menu, progress, left, right, jump}; }

  /**
   * Repeats the field initializers; both must stay identical for reset to mean "defaults".
   */
  public void reset() {
    set(menu, 0.035, 0.085, 0.11);
    set(progress, 0.50, 0.060, 0.46);
    set(left, 0.09, 0.82, 0.19);
    set(right, 0.25, 0.82, 0.19);
    set(jump, 0.90, 0.82, 0.21);
  }
  static void set(Item i, double x, double y, double s) { i.x=x; i.y=y; i.size=s; }

  /** Прямоугольник элемента в пикселях экрана (квадрат по центру). */
  public static RectF rect(Item it, int W, int H) {
    // For jump at W = 1280, H = 720: side 0.21 * 720 = 151.2 px, centred at (1152, 590.4).
    float px = (float)(it.size * H); // сторона квадрата — доля высоты экрана
    float cx = (float)(it.x * W), cy = (float)(it.y * H);
    return new RectF(cx - px/2, cy - px/2, cx + px/2, cy + px/2);
  }

  public static GuiLayout load() {
    GuiLayout g = new GuiLayout();
    try {
      String s = Store.prefs.getString("gui", "");
      // No saved string leaves all defaults.
      if (s == null || s.isEmpty()) return g;
      JSONObject o = new JSONObject(s);
      for (Item it : g.items()) {
        JSONObject c = o.optJSONObject(it.name);
        if (c != null) {
          // A missing key keeps that item's default; malformed JSON is caught, keeping the
          // defaults and any values read before the failure.
          it.x = c.optDouble("x", it.x);
          it.y = c.optDouble("y", it.y);
          it.size = c.optDouble("s", it.size);
        }
      }
    } catch (Exception ignore) {}
    return g;
  }

  public void save() {
    try {
      JSONObject o = new JSONObject();
      for (Item it : items()) {
        JSONObject c = new JSONObject();
        c.put("x", it.x); c.put("y", it.y); c.put("s", it.size);
        o.put(it.name, c);
      }
      // apply() writes asynchronously without reporting errors.
      Store.prefs.edit().putString("gui", o.toString()).apply();
    } catch (Exception ignore) {}
  }
}
