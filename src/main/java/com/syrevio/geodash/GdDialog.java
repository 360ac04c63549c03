/*
 * Builds modal dialogs as ordinary views inside the activity's content frame rather than as system
 * dialogs. open() adds a full-screen, touch-absorbing shade, centres a panel at 56% of the root
 * width holding a title and optional body, and stores the panel's vertical column in the shade's
 * tag. Each factory fetches that column with boxOf(), appends its own controls, and has its
 * buttons remove the shade with close() before any callback runs. Progress wraps a dialog whose
 * bar and message can be updated from any thread through runOnUiThread. Heights are fractions of
 * the content frame's height at call time.
 */
package com.syrevio.geodash;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Единый диалог — один стиль для всего приложения: затемнение
 *  подложки и закруглённая панель по центру. Шрифты НЕ меняем (системные). */
public class GdDialog {

  /**
   * The window's content frame; a dialog added here draws over whatever was passed to
   * setContentView, including GdActivity's root.
   */
  static ViewGroup rootOf(Activity a) {
    return (ViewGroup) a.getWindow().getDecorView()
        .findViewById(android.R.id.content);
  }

  // ── общий каркас: затемнение + панель с тенью ────────────
  static FrameLayout open(Activity a, String title, String body) {
    ViewGroup root = rootOf(a);

    FrameLayout shade = new FrameLayout(a);        // затемнение, перехватывает касания
    // Added as the last child of the content frame, so it covers the current screen and, being
    // clickable, stops touches from reaching the views underneath.
    shade.setBackgroundColor(Color.argb(190, 6, 5, 18));
    shade.setClickable(true);
    root.addView(shade, new FrameLayout.LayoutParams(-1, -1));

    // панель — доля ширины; высота подстраивается под содержимое
    int panelW = (int)(((root.getWidth() > 0 ? root.getWidth() : 1280)) * 0.56f);

    FrameLayout panel = new FrameLayout(a);
    // Plate fills the panel behind the column, while the panel's own height wraps the column, so
    // the drawn plate always matches the content height.
    panel.addView(new Plate(a), new FrameLayout.LayoutParams(-1, -1));
    LinearLayout box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(36, 28, 36, 26);
    panel.addView(box, new FrameLayout.LayoutParams(-1, -2));

    TextView t = new TextView(a);
    t.setText(title); t.setTextColor(Gd.PAPER); t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setTextSize(20); t.setShadowLayer(4, 2, 2, Gd.INK);
    t.setGravity(Gravity.CENTER);
    box.addView(t);
    // A null or empty body adds no body text; progress() passes "" and shows its own message view
    // instead.
    if (body != null && !body.isEmpty()) {
      TextView s = new TextView(a);
      s.setText(body); s.setTextColor(Color.argb(235, 220, 230, 255));
      s.setTextSize(15); s.setGravity(Gravity.CENTER);
      s.setPadding(0, 16, 0, 6);
      box.addView(s);
    }
    // панель встаёт по центру экрана
    shade.addView(panel, new FrameLayout.LayoutParams(panelW, -2, Gravity.CENTER));
    // boxOf() depends on this tag holding the column, so nothing else may replace the shade's tag.
    shade.setTag(box);                 // сюда кладём содержимое
    return shade;
  }

  static LinearLayout boxOf(FrameLayout shade) { return (LinearLayout) shade.getTag(); }

  static void close(Activity a, FrameLayout shade) {
    // Removes the shade together with the panel and every control inside it.
    rootOf(a).removeView(shade);
  }

  // ── кнопка во всю ширину колонки ──────────────
  static Ui.GdBtn button(Activity a, LinearLayout box, String t, int icon,
                         int fill, int rim, int h, Runnable click) {
    Ui.GdBtn b = new Ui.GdBtn(a).set(t, icon, fill, rim);
    // click is invoked without a null check, so callers of this helper must pass a non-null
    // Runnable.
    b.setOnClickListener(v -> click.run());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, h);
    lp.setMargins(0, 10, 0, 0);
    box.addView(b, lp);
    return b;
  }

  // ── публичные фабрики ──────────────────────────────────────────

  /** Диалог с полосой прогресса. */
  public static Progress progress(Activity a, String title, String initText) {
    // An empty body means the only text below the title is the updatable message added next.
    FrameLayout shade = open(a, title, "");
    LinearLayout box = boxOf(shade);
    TextView msg = new TextView(a);
    msg.setText(initText); msg.setTextColor(Color.argb(235, 220, 230, 255));
    msg.setTextSize(15); msg.setGravity(Gravity.CENTER);
    msg.setPadding(0, 14, 0, 10);
    box.addView(msg);
    BarView bar = new BarView(a);
    // The bar has a fixed height of 44 px whatever the screen size.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 44);
    lp.setMargins(0, 8, 0, 6);
    box.addView(bar, lp);
    // The dialog stays open until the caller calls close() on the returned Progress; no button is
    // provided.
    return new Progress(a, shade, msg, bar);
  }

  /** Диалог сообщения с кнопками. */
  public static void message(Activity a, String title, String body,
                             String[] buttons, OnPick cb) {
    FrameLayout shade = open(a, title, body);
    LinearLayout box = boxOf(shade);
    LinearLayout row = new LinearLayout(a);
    row.setOrientation(LinearLayout.HORIZONTAL);
    box.addView(row, new LinearLayout.LayoutParams(-1, -2));
    // Buttons are 13% of the frame height, for example 93 px at 720.
    int btnH = (int)(rootOf(a).getHeight() * 0.13f);
    for (int i = 0; i < buttons.length; i++) {
      final int idx = i;
      // Index 0 is drawn in the green "primary" style, and confirm() relies on index 0 being the
      // yes answer.
      boolean primary = (i == 0);
      Ui.GdBtn b = new Ui.GdBtn(a).set(buttons[i], Ui.I_NONE,
          primary ? Color.rgb(120,255,170) : Color.rgb(170,170,200),
          primary ? Color.rgb(20,150,100) : Color.rgb(70,70,110));
      // The dialog is removed before the callback runs, so a callback that opens another dialog
      // finds this one already gone.
      b.setOnClickListener(v -> { close(a, shade); if (cb != null) cb.pick(idx); });
      // A width of 0 with weight 1 splits the row equally, giving each of two buttons half the
      // width.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, btnH, 1);
      lp.setMargins(6, 16, 6, 0);
      row.addView(b, lp);
    }
  }

  /** Информационный диалог «OK». */
  public static void info(Activity a, String title, String body) {
    // With a null callback, OK only closes the dialog.
    message(a, title, body, new String[]{"OK"}, null);
  }

  /** Диалог подтверждения «да/нет». */
  public static void confirm(Activity a, String title, String body, Runnable yes) {
    // Only index 0 ("ДА") runs yes; "НЕТ" just closes. yes is called without a null check.
    message(a, title, body, new String[]{"ДА", "НЕТ"},
            i -> { if (i == 0) yes.run(); });
  }

  /** Диалог ввода текста. */
  public static void input(Activity a, String title, String hint, String val,
                           boolean password, OnText cb) {
    FrameLayout shade = open(a, title, null);
    LinearLayout box = boxOf(shade);
    EditText e = new EditText(a);
    e.setHint(hint); e.setText(val != null ? val : "");
    e.setTextColor(Gd.PAPER); e.setHintTextColor(Gd.DIM);
    e.setBackgroundColor(Color.rgb(20, 18, 48));
    e.setPadding(20, 14, 20, 14); e.setSingleLine(true);
    if (password)                       // скрытый ввод текста
      e.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                   | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
    LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(-1, -2);
    elp.setMargins(0, 18, 0, 0);
    box.addView(e, elp);
    LinearLayout row = new LinearLayout(a);
    row.setOrientation(LinearLayout.HORIZONTAL);
    box.addView(row);
    int btnH = (int)(rootOf(a).getHeight() * 0.13f);
    Ui.GdBtn ok = new Ui.GdBtn(a).set("OK", Ui.I_CHECK, Color.rgb(120,255,170), Color.rgb(20,150,100));
    // Cancel closes without calling cb, so callers receive no notice of cancellation; OK passes
    // the trimmed text, which may be empty.
    ok.setOnClickListener(v -> { close(a, shade); if (cb != null) cb.text(e.getText().toString().trim()); });
    Ui.GdBtn cancel = new Ui.GdBtn(a).set("ОТМЕНА", Ui.I_CROSS, Color.rgb(170,170,200), Color.rgb(70,70,110));
    cancel.setOnClickListener(v -> close(a, shade));
    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, btnH, 1); lp1.setMargins(6,16,6,0);
    row.addView(ok, lp1);
    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, btnH, 1); lp2.setMargins(6,16,6,0);
    row.addView(cancel, lp2);
  }

  /** Диалог со списком пунктов:
   *  общая прокрутка, большие строки под касание. */
  public static void items(Activity a, String title, String[] names, OnPick cb) {
    FrameLayout shade = open(a, title, null);
    LinearLayout box = boxOf(shade);
    // Despite its name, panelH holds the height of the content frame, not of the panel.
    int panelH = rootOf(a).getHeight();
    int rowH = (int)(panelH * 0.12f);
    ScrollView sc = new ScrollView(a);
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    sc.addView(col);
    // The list is as tall as its rows plus 30 px, capped at 52% of the frame: at 720 px rowH = 86,
    // so 3 items give 288 px and 10 items hit the 374 px cap and scroll; no items still reserve
    // one row (116 px).
    int listH = Math.min((int)(panelH * 0.52f), Math.max(1, names.length) * rowH + 30);
    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, listH);
    slp.setMargins(0, 14, 0, 0);
    box.addView(sc, slp);
    for (int i = 0; i < names.length; i++) {
      final int idx = i;
      // Each item is a full-width button of rowH height with a 10 px top margin from button(); its
      // index is the position in names.
      button(a, col, names[i], Ui.I_NONE,
             Color.rgb(96,150,240), Color.rgb(32,62,150), rowH,
             () -> { close(a, shade); if (cb != null) cb.pick(idx); });
    }
    // Added to the panel column rather than the scrolled list, so the close button stays visible
    // however long the list is.
    button(a, box, "ЗАКРЫТЬ", Ui.I_CROSS, Color.rgb(170,170,200), Color.rgb(70,70,110),
        rowH, () -> close(a, shade));
  }

  /** Произвольный диалог: тело заполняется вызывающим через контейнер.
   *  Возвращает контейнер (LinearLayout) для добавления своих views. */
  public static LinearLayout custom(Activity a, String title, String okText,
                                    Runnable ok) {
    FrameLayout shade = open(a, title, null);
    LinearLayout box = boxOf(shade);
    // скролл-контейнер для тела
    ScrollView sc = new ScrollView(a);
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    sc.addView(col);
    // The body area is always 50% of the frame height, however little the caller puts in it.
    int listH = (int)(rootOf(a).getHeight() * 0.50f);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, listH);
    lp.setMargins(0, 12, 0, 0);
    box.addView(sc, lp);
    LinearLayout row = new LinearLayout(a);
    row.setOrientation(LinearLayout.HORIZONTAL);
    box.addView(row);
    int btnH = (int)(rootOf(a).getHeight() * 0.13f);
    Ui.GdBtn yes = new Ui.GdBtn(a).set(okText, Ui.I_CHECK, Color.rgb(120,255,170), Color.rgb(20,150,100));
    // ok runs after the dialog is removed and may be null; cancel closes without running anything.
    yes.setOnClickListener(v -> { close(a, shade); if (ok != null) ok.run(); });
    Ui.GdBtn no = new Ui.GdBtn(a).set("ОТМЕНА", Ui.I_CROSS, Color.rgb(170,170,200), Color.rgb(70,70,110));
    no.setOnClickListener(v -> close(a, shade));
    LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(0, btnH, 1); l1.setMargins(6,14,6,0);
    row.addView(yes, l1);
    LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(0, btnH, 1); l2.setMargins(6,14,6,0);
    row.addView(no, l2);
    // The shade is already attached, so views the caller adds to this column after return appear
    // in the open dialog.
    return col;
  }

  // ── интерфейсы колбэков ────────────────────────────────────────
  public interface OnPick { void pick(int index); }
  public interface OnText { void text(String s); }

  // ── Progress: обновление из любого потока ─────────────────────────
  public static class Progress {
    final Activity a; final FrameLayout shade;
    final TextView msg; final BarView bar;
    /**
     * Only read and written inside runOnUiThread tasks, so it is confined to the UI thread.
     */
    boolean closed;
    Progress(Activity a, FrameLayout shade, TextView msg, BarView bar) {
      this.a = a; this.shade = shade; this.msg = msg; this.bar = bar;
    }
    public void update(double p, String text) {
      a.runOnUiThread(() -> {
        if (closed) return;
        // p is clamped to [0, 1]: 1.3 shows as full and -0.2 as empty. A null text keeps the
        // previous message.
        bar.value = (float) Math.max(0, Math.min(1, p));
        bar.invalidate();
        if (text != null) msg.setText(text);
      });
    }
    public void close() {
      // Repeated calls are ignored once closed is set, and later update() calls are dropped too.
      a.runOnUiThread(() -> { if (!closed) { closed = true; GdDialog.close(a, shade); } });
    }
  }

  // ── views ───────────────────────────────────────────────────────
  static class Plate extends View {
    Plate(Context c) { super(c); }
    @Override protected void onDraw(Canvas c) {
      RectF r = new RectF(6, 6, getWidth() - 6, getHeight() - 6);
      // The shadow is drawn first, offset 3 px right and 6 px down from the 6 px inset rectangle,
      // and the plate is drawn over it with a 22 px corner radius.
      c.drawRoundRect(new RectF(r.left + 3, r.top + 6, r.right + 3, r.bottom + 6),
                      22, 22, Gd.fill(Color.argb(120, 0, 0, 0)));
      Gd.plate(c, r, Color.rgb(52,54,108), Color.rgb(24,22,58), 22);
    }
  }

  static class BarView extends View {
    float value;
    BarView(Context c) { super(c); }
    @Override protected void onDraw(Canvas c) {
      RectF r = new RectF(0, 0, getWidth(), getHeight());
      // A corner radius of half the height gives pill-shaped ends.
      float rx = r.height() / 2;
      c.drawRoundRect(r, rx, rx, Gd.fill(Color.argb(190, 10, 12, 26)));
      // The fill spans the inner width less 3 px on each side: at 512 px wide and value 0.5 that
      // is 253 px.
      float w = (r.width() - 6) * value;
      // The fill is drawn only when wider than 2 px, so a value near zero shows an empty track.
      if (w > 2) {
        RectF fill = new RectF(r.left + 3, r.top + 3, r.left + 3 + w, r.bottom - 3);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, fill.top, 0, fill.bottom,
            Color.rgb(140,255,170), Color.rgb(20,170,110), Shader.TileMode.CLAMP));
        c.drawRoundRect(fill, (r.height()-6)/2, (r.height()-6)/2, p);
      }
      c.drawRoundRect(r, rx, rx, Gd.stroke(Gd.INK, 3));
      // The percentage is truncated, so 0.999 shows 99%; the baseline sits 22% of the height below
      // the centre, with text at 60% of the height.
      Gd.outlined(c, (int)(value * 100) + "%", r.centerX(),
          r.centerY() + r.height() * 0.22f, r.height() * 0.6f,
          Gd.PAPER, Paint.Align.CENTER);
    }
  }
}
