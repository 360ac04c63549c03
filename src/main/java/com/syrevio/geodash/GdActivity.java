/*
 * Base activity for every screen. onCreate makes the window fullscreen and keeps the screen on,
 * initializes Store, and installs a FrameLayout root, then rebuild() clears that root. rebuild()
 * adds the background and header views and posts a task that records the root's pixel size in W/H
 * before calling the subclass's build(). A configuration change runs rebuild() again, so build()
 * must recreate all content from the current W/H. The helper methods place buttons, text, inputs,
 * scroll columns and cards on root using fractions of W/H, so they are only meaningful from
 * build() onward. Navigation starts and finishes activities without transition animations, and the
 * dialog helpers pass through to GdDialog.
 */
package com.syrevio.geodash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

/** Базовое окружение всех экранов: фон/земля, заголовок, кнопки, навигация.
 *  Экраны просто описывают содержимое в build(). */
public abstract class GdActivity extends Activity {
  /**
   * Container for all screen content; rebuild() removes every child, so views made by the helpers
   * are discarded and must be recreated by build().
   */
  protected FrameLayout root;
  protected Ui.BgView bg;
  protected HeaderView header;
  /**
   * Pixel size of root, captured in rebuild()'s posted task; zero before the first layout, and the
   * helpers multiply their fractional coordinates by these.
   */
  protected int W, H;
  /**
   * Main-looper handler so that toast() can be called from any thread and still show on the UI
   * thread.
   */
  protected final Handler ui = new Handler(Looper.getMainLooper());

  // ── настройка экрана (переопределяют дочерние) ─────────────────
  protected int bgA() { return Gd.BG_BLUE; }
  protected int bgB() { return 0; }
  protected int bgId() { return 1; }
  protected int groundId() { return 1; }
  protected String headTitle() { return ""; }
  protected String headSub() { return ""; }
  /** Построить содержимое под текущие W/H. Вызывается при создании и повороте. */
  protected abstract void build();

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    Store.init(this);
    root = new FrameLayout(this);
    root.setBackgroundColor(Gd.BG_BLUE);
    setContentView(root);
    // Runs after setContentView so root is attached and its posted task executes once the first
    // layout has given it a size.
    rebuild();
  }

  protected void rebuild() {
    // Background first, header second: FrameLayout draws later children on top, so the header sits
    // over the background and everything build() adds sits over both.
    root.removeAllViews();
    bg = new Ui.BgView(this, bgA(), bgB()).ids(bgId(), groundId());
    root.addView(bg, new FrameLayout.LayoutParams(-1, -1));
    header = new HeaderView(this);
    root.addView(header, new FrameLayout.LayoutParams(-1, -1));
    // Deferred with post because root has no measured size until it has been laid out; reading it
    // directly in onCreate would give 0.
    root.post(() -> {
      W = root.getWidth(); H = root.getHeight();
      // Retries every 60 ms until both dimensions are nonzero, so build() never runs with W or H
      // at 0.
      if (W == 0 || H == 0) { root.postDelayed(this::rebuild, 60); return; }
      build();
    });
  }

  @Override public void onConfigurationChanged(Configuration c) {
    super.onConfigurationChanged(c);   // поворот: пересобираем под новые размеры
    // Recomputes W/H for the new orientation, for example 1280x720 becoming 720x1280, and rebuilds
    // all content at that size.
    rebuild();
  }

  /** Базовый заголовок (рисуется поверх фона). */
  public class HeaderView extends View {
    public HeaderView(Context c) { super(c); }
    /**
     * Title is centred at 9% of the height with size min(46, 4.5% of width): at 1280 px wide that
     * is min(46, 57.6) = 46, and at 720 px it is 32.4; the subtitle uses 14.5% and min(20, 1.9% of
     * width).
     */
    @Override protected void onDraw(Canvas c) {
      String t = headTitle();
      String s = headSub();
      // An empty title or subtitle, the default, is simply not drawn.
      if (!t.isEmpty())
        Gd.outlined(c, t, getWidth() / 2f, getHeight() * 0.09f,
          Math.min(46, getWidth() * 0.045f), Gd.PAPER, Paint.Align.CENTER);
      if (!s.isEmpty())
        Gd.outlined(c, s, getWidth() / 2f, getHeight() * 0.145f,
          Math.min(20, getWidth() * 0.019f), Color.argb(230, 190, 210, 255),
          Paint.Align.CENTER);
    }
  }

  // ── помощники для дочерних экранов ────────────────────────────
  protected Ui.GdBtn btn(String t, int icon, int fill, int rim,
                         float x, float y, float w, float h, Runnable click) {
    Ui.GdBtn b = new Ui.GdBtn(this).set(t, icon, fill, rim);
    // A null click is allowed; the button then does nothing when pressed.
    b.setOnClickListener(v -> { if (click != null) click.run(); });
    root.addView(b, Ui.lp(W, H, x, y, w, h));
    return b;
  }
  /** Кнопка с подписью под надписью. */
  protected Ui.GdBtn btn(String t, String sub, int icon, int fill, int rim,
                         float x, float y, float w, float h, Runnable click) {
    // Builds the plain button first, then adds the small caption line under its label.
    Ui.GdBtn b = btn(t, icon, fill, rim, x, y, w, h, click);
    b.sub(sub);
    return b;
  }
  protected void back(float x, float y) {
    // Back button is 14% of the width by 11% of the height and finishes this activity, returning
    // to the one below it.
    btn("НАЗАД", Ui.I_BACK, Color.rgb(160, 160, 190), Color.rgb(70, 70, 110),
        x, y, 0.14f, 0.11f, this::finish);
  }
  /** Вертикальный скролл в заданной доле экрана; возвращает колонку для содержимого. */
  protected LinearLayout scrollBox(float x, float y, float w, float h) {
    ScrollView sv = new ScrollView(this);
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.VERTICAL);
    // Column width is MATCH_PARENT (-1) and height is WRAP_CONTENT (-2), so it grows with its
    // cards and the ScrollView scrolls it.
    sv.addView(row, new FrameLayout.LayoutParams(-1, -2));
    root.addView(sv, Ui.lp(W, H, x, y, w, h));
    return row;
  }
  /** Карточка уровня: обычная карточка с привязанным уровнем. */
  protected Ui.CardView levelCard(LinearLayout box, Level lv, String title,
                                  String info, String best, int diff,
                                  Runnable click) {
    Ui.CardView cv = card(box, title, info, best, diff, click);
    // The level is attached after card() has already added the view, so invalidate() forces a
    // redraw that includes it.
    cv.level = lv;
    cv.invalidate();
    return cv;
  }
  /** Карточка высотой 0.17*H со звуком нажатия. */
  protected Ui.CardView card(LinearLayout box, String title, String info,
                             String best, int diff, Runnable click) {
    Ui.CardView cv = new Ui.CardView(this);
    // Null info or best become empty strings, so the card never receives null text lines.
    cv.title = title; cv.line1 = info != null ? info : ""; cv.line2 = best != null ? best : "";
    cv.diff = diff;
    // The click sound plays on every press, even when click is null.
    cv.setOnClickListener(v -> { Music.sfx("click"); if (click != null) click.run(); });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        -1, (int) (H * 0.17f));
    lp.setMargins(0, (int)(H*0.012f), 0, 0);
    box.addView(cv, lp);
    return cv;
  }
  protected EditText input(String hint, String val, float x, float y, float w, float h) {
    EditText e = new EditText(this);
    // A null initial value becomes an empty field.
    e.setHint(hint); e.setText(val != null ? val : "");
    e.setTextColor(Gd.PAPER); e.setHintTextColor(Gd.DIM);
    e.setBackgroundColor(Color.rgb(20, 18, 48));
    e.setPadding(20, 10, 20, 10); e.setSingleLine(true);
    root.addView(e, Ui.lp(W, H, x, y, w, h));
    return e;
  }
  protected TextView text(String t, float x, float y, float w, float h,
                          int color, float sp) {
    TextView v = new TextView(this);
    v.setText(t); v.setTextColor(color); v.setTextSize(sp);
    root.addView(v, Ui.lp(W, H, x, y, w, h));
    return v;
  }
  protected void toast(String s) {
    // Posted through the main handler, so worker threads may call this too.
    ui.post(() -> Toast.makeText(this, s, Toast.LENGTH_SHORT).show());
  }
  protected void go(Class<?> c) { go(c, null, null); }
  protected void go(Class<?> c, String k, String v) {
    Intent i = new Intent(this, c);
    i.addFlags(0x00010000);     // FLAG_ACTIVITY_NO_ANIMATION
    // The extra is added only when a key is given; the value itself may be null.
    if (k != null) i.putExtra(k, v);
    startActivity(i);
    // Called right after startActivity, which together with the no-animation flag makes the new
    // screen appear instantly.
    overridePendingTransition(0, 0);
  }
  @Override public void finish() {
    super.finish();
    overridePendingTransition(0, 0);   // все переходы мгновенные
  }

  /**
   * Music follows the visible screen: it pauses when the screen is left and resumes when it
   * returns. An update waiting for the install permission starts on whichever screen it returns to.
   */
  @Override protected void onPause() { super.onPause(); Music.pause(); }
  @Override protected void onResume() { super.onResume(); Music.resume(); Updater.resumeInstall(this); }

  // ── диалоги: тот же стиль, что в игре ──
  protected void ask(String title, String val, Consumer<String> cb) {
    // The hint is empty and the input is plain text; GdDialog.input calls cb only on OK, with the
    // text trimmed, and cancelling never calls it.
    GdDialog.input(this, title, "", val, false, cb::accept);
  }
  protected void askPassword(String title, Consumer<String> cb) {
    // The field starts empty and hides its text as a password.
    GdDialog.input(this, title, "пароль", "", true, cb::accept);
  }
  protected void confirm(String msg, Runnable yes) {
    // The title is always "GEO DASH", and yes runs only for the first button ("ДА").
    GdDialog.confirm(this, "GEO DASH", msg, yes);
  }
  protected void menu(String title, String[] items, GdDialog.OnPick cb) {
    GdDialog.items(this, title, items, cb);
  }
}
