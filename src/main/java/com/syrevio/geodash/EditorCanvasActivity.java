/*
 * Full-screen Android level editor. A static hand-off field passes the Level in, and once layout
 * has given the root a size, buildUi assembles a top toolbar, a bottom bar with mode buttons and a
 * mode-specific panel, and a custom EditorView canvas. Single-finger touches on the canvas place,
 * select, drag or erase objects in world coordinates, while two-finger gestures pan and zoom the
 * camera. Mutating actions call pushUndo first, which stores the whole level as JSON, and
 * undo/redo replace the level by reparsing those snapshots. The selection holds indices into
 * level.objects, so actions that remove objects, and undo/redo, clear it.
 */
package com.syrevio.geodash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Редактор уровня с тремя режимами: BUILD / EDIT / DELETE.
 *  • BUILD — тапом ставит объекты.
 *  • EDIT  — СВАЙП (настраивается) выделяет объекты: всё, что задел
 *            палец. Кнопки снизу: двигать клетками, вращать, зеркалить,
 *            копировать, вставить, редактировать, удалить — по выделению.
 *  • DELETE — отдельный режим для удаления (тап по объекту удаляет).
 *  Зум и панорамирование — ДВА ПАЛЬЦА, отдельно от выделения/рисования.
 */
public class EditorCanvasActivity extends Activity {

    /**
     * Mode codes kept in the mode field. setMode uses them to pick the panel, and onTouchEvent
     * uses them to pick what a tap does.
     */
    static final int BUILD = 0;
    static final int EDIT = 1;
    static final int DELETE = 2;

    /**
     * Static hand-off slot. edit() stores the level here before starting the activity, and
     * onCreate reads it. Undo and redo reassign it so it follows the currently parsed Level
     * object.
     */
    static Level editing;
    /**
     * Opens the editor on level l without a transition animation. The pending-transition override
     * is applied only when the caller is an Activity.
     */
    public static void edit(Context c, Level l) {
        editing = l;
        Intent i = new Intent(c, EditorCanvasActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        c.startActivity(i);
        if (c instanceof Activity) ((Activity) c).overridePendingTransition(0, 0);
    }

    /**
     * The level being edited. doUndo and doRedo replace it with a freshly parsed object, so a
     * reference held across those calls points at a stale level.
     */
    Level level;
    FrameLayout root;
    EditorView view;
    LinearLayout panel;
    LinearLayout modes;
    TextView info;
    /**
     * Palette item that a tap places in BUILD. It starts as the first palette entry and is also
     * shown in the info line.
     */
    Palette.Item brush;
    /**
     * place uses this only while the current category is "Конструкции". Picking an ordinary
     * palette item or an image sets it back to null.
     */
    Builds.Piece piece;          // выбранная конструкция (режим BUILD)
    /**
     * Name of the palette tab shown in BUILD. It must equal a catList entry, and for ordinary tabs
     * also the category of the Palette items to show.
     */
    String category = "Блоки";
    int mode = BUILD;
    /**
     * Copied into the view's swiping flag on each touch-down on empty space in EDIT, so toggling
     * it affects the next touch.
     */
    boolean swipe = true;        // свайп = выделение, двумя пальцами камера
    /**
     * Image ids picked in this session, in pick order and without duplicates. They fill the
     * "Картинки" tab.
     */
    final List<Integer> imageIds = new ArrayList<>();
    /**
     * Root size in pixels, captured in buildUi. Panel and tile sizes are fractions of these
     * values.
     */
    int screenW, screenH;
    /**
     * Measured in world units, where one grid cell is 30 units. The default of 30 moves one cell,
     * and updateInfo shows step/30.
     */
    double step = 30;            // шаг передвижения в режиме EDIT

    /**
     * Indices into level.objects, not object references. Removing objects shifts later indices, so
     * code that removes objects clears this list. editObject treats the first entry as the object
     * whose values prefill its dialog.
     */
    final java.util.List<Integer> sel = new java.util.ArrayList<>();
    /**
     * Holds copies made by copyObj, so later edits to the originals do not change what gets
     * pasted.
     */
    final java.util.List<Level.Obj> clipboard = new java.util.ArrayList<>();
    /**
     * JSON snapshots of the whole level, oldest first. pushUndo caps the list at 60 entries.
     */
    final java.util.List<String> undo = new java.util.ArrayList<>();
    /**
     * Snapshots pushed by doUndo. Every pushUndo clears this list, so a new edit drops the redo
     * history.
     */
    final java.util.List<String> redo = new java.util.ArrayList<>();

    /**
     * Sets up a full-screen window that keeps the screen on. If no level was handed in through
     * edit(), the activity finishes at once.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Store.init(this);
        level = editing;
        if (level == null) { finish(); return; }
        brush = Palette.ITEMS.get(0);
        setContentView(root = new FrameLayout(this));
        // buildUi needs the root's measured size, which exists only after the first layout pass,
        // so the call is posted instead of made directly.
        root.post(this::buildUi);
    }

    /**
     * Reads the root's size and retries every 60 ms while either dimension is still zero. The
     * whole view tree is rebuilt, which is why removeAllViews runs first. The canvas fills the
     * root, the toolbar takes the top 12% of the height, the bottom bar takes 40%, and the info
     * strip sits just above the bar.
     */
    void buildUi() {
        screenW = root.getWidth();
        screenH = root.getHeight();
        if (screenW == 0 || screenH == 0) { root.postDelayed(this::buildUi, 60); return; }
        root.removeAllViews();

        view = new EditorView(this);
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));

        // верхняя панель
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setBackgroundColor(Color.argb(210, 14, 12, 36));
        // The toolbar height is 12% of the screen height; on a 1080-pixel-tall screen that is
        // (int) 129.6 = 129 pixels.
        root.addView(top, new FrameLayout.LayoutParams(-1, (int) (screenH * 0.12f)));
        // The exit button saves before finishing.
        topBtn(top, "ВЫХОД", Ui.I_BACK, Color.rgb(160, 160, 190), Color.rgb(70, 70, 110), () -> { save(); finish(); });
        topBtn(top, "СОХР.", Ui.I_SAVE, Color.rgb(120, 255, 170), Color.rgb(20, 150, 100), () -> { save(); toast("Сохранено"); });
        topBtn(top, "ОТМЕНА", Ui.I_BACK, Color.rgb(170, 175, 210), Color.rgb(70, 76, 125), this::doUndo);
        topBtn(top, "ВЕРНУТЬ", Ui.I_REFRESH, Color.rgb(170, 175, 210), Color.rgb(70, 76, 125), this::doRedo);
        topBtn(top, "ТЕСТ", Ui.I_PLAY, Color.rgb(120, 220, 255), Color.rgb(20, 110, 180), this::test);
        // The settings dialog receives save as its callback.
        topBtn(top, "НАСТР.", Ui.I_SETTINGS, Color.rgb(200, 170, 255), Color.rgb(100, 60, 180), () -> LevelSettingsDialog.show(this, level, this::save));
        topBtn(top, "СЕРВЕР", Ui.I_UPLOAD, Color.rgb(255, 210, 90), Color.rgb(170, 120, 10), this::upload);
        // The zoom buttons multiply or divide by 1.25 and clamp to the 0.25..3 range that the
        // pinch gesture also uses. From zoom 1.0, four presses of + give 1.25, 1.5625, 1.953 and
        // 2.441, and a fifth press is clamped to 3.0.
        topBtn(top, "+", Ui.I_NONE, Color.rgb(140, 150, 190), Color.rgb(60, 66, 105), () -> { view.zoom = Math.min(3.0f, view.zoom * 1.25f); view.invalidate(); });
        topBtn(top, "−", Ui.I_NONE, Color.rgb(140, 150, 190), Color.rgb(60, 66, 105), () -> { view.zoom = Math.max(0.25f, view.zoom / 1.25f); view.invalidate(); });

        // нижняя панель: СЛЕВА вертикально кнопки режимов,
        // справа — содержимое текущего режима
        FrameLayout bar = new FrameLayout(this);
        bar.setBackgroundColor(Color.argb(235, 18, 16, 44));
        // The bottom bar takes 40% of the height. The mode column is its left 11% of the width,
        // and the panel fills the rest.
        root.addView(bar, new FrameLayout.LayoutParams(-1, (int) (screenH * 0.40f), Gravity.BOTTOM));

        modes = new LinearLayout(this);
        modes.setOrientation(LinearLayout.VERTICAL);
        modes.setBackgroundColor(Color.rgb(22, 20, 52));
        bar.addView(modes, new FrameLayout.LayoutParams((int) (screenW * 0.11f), -1, Gravity.START));

        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(-1, -1);
        // The left margin uses the same 11% as the mode column width, so the panel starts exactly
        // where the column ends.
        pl.leftMargin = (int) (screenW * 0.11f);
        bar.addView(panel, pl);

        info = new TextView(this);
        info.setTextColor(Gd.DIM);
        info.setTextSize(11);
        info.setBackgroundColor(Color.argb(170, 10, 8, 26));
        info.setPadding(14, 4, 14, 4);
        FrameLayout.LayoutParams il = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        // A bottom margin equal to the bar's height keeps the info strip resting on top of the
        // bar.
        il.bottomMargin = (int) (screenH * 0.40f);
        root.addView(info, il);

        // Builds the first panel. This must come after panel is assigned, because setMode returns
        // early while panel is null.
        setMode(BUILD);
        // Baseline snapshot of the freshly opened level.
        pushUndo();
    }

    /**
     * Adds a toolbar button with weight 1, so the nine buttons share the width equally apart from
     * their margins.
     */
    void topBtn(LinearLayout box, String t, int icon, int fill, int edge, Runnable act) {
        Ui.GdBtn b = new Ui.GdBtn(this).set(t, icon, fill, edge);
        b.setOnClickListener(v -> act.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        lp.setMargins(4, 6, 4, 6);
        box.addView(b, lp);
    }

    /**
     * Rebuilt on every setMode call, so the active mode shows its own colours and the other modes
     * show grey.
     */
    void modeButtons() {
        modes.removeAllViews();
        modeBtn("BUILD", Ui.I_PLUS, BUILD, Color.rgb(120, 255, 170), Color.rgb(20, 150, 100));
        modeBtn("EDIT", Ui.I_EDIT, EDIT, Color.rgb(255, 190, 80), Color.rgb(170, 100, 10));
        modeBtn("DELETE", Ui.I_TRASH, DELETE, Color.rgb(240, 120, 120), Color.rgb(150, 40, 50));
    }

    /**
     * The fill and edge arguments are used only when m is the current mode; otherwise a shared
     * grey pair is used.
     */
    void modeBtn(String t, int icon, int m, int fill, int edge) {
        Ui.GdBtn b = new Ui.GdBtn(this).set(t, icon, mode == m ? fill : Color.rgb(90, 95, 135), mode == m ? edge : Color.rgb(44, 48, 82));
        b.setOnClickListener(v -> setMode(m));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1);
        lp.setMargins(6, 6, 6, 6);
        modes.addView(b, lp);
    }

    /**
     * Sets the mode, then rebuilds the right-hand panel, the mode column and the info line.
     * Palette, step and swipe handlers also call it with the mode already active, just to refresh
     * the panel. Each call plays the click sound. Before buildUi has run, panel is null and only
     * the mode field changes.
     */
    void setMode(int m) {
        mode = m;
        Music.sfx("click");
        if (panel == null) return;
        panel.removeAllViews();
        // Any mode value other than BUILD or EDIT falls through to the delete panel.
        if (m == BUILD) buildPalette();
        else if (m == EDIT) buildEditPanel();
        else buildDeletePanel();
        modeButtons();
        updateInfo();
        if (view != null) view.invalidate();
    }

    /**
     * Builds two horizontal scroll rows: category tabs 10% of the screen height tall, and the
     * selected category's items in the remaining space. Item tiles are 17% of the screen height.
     * Images come from imageIds, constructions from Builds.all(), and every other tab from
     * Palette.byCategory.
     */
    void buildPalette() {
        HorizontalScrollView catsScroll = new HorizontalScrollView(this);
        LinearLayout cats = new LinearLayout(this);
        cats.setOrientation(LinearLayout.HORIZONTAL);
        catsScroll.addView(cats);
        panel.addView(catsScroll, new LinearLayout.LayoutParams(-1, (int) (screenH * 0.10f)));
        // byCategory compares with equals, so these names must match the Palette item categories
        // exactly. "Картинки" and "Конструкции" are handled by the branches below instead.
        String[] catList = {"Блоки", "Шипы", "Порталы", "Шары и пады", "Декор", "Жидкости", "Картинки", "Сбор", "Триггеры", "Служебное", "Конструкции"};
        for (String c : catList) {
            Ui.GdBtn b = new Ui.GdBtn(this).set(c, Ui.I_NONE,
                    c.equals(category) ? Color.rgb(120, 220, 255) : Color.rgb(70, 76, 125),
                    c.equals(category) ? Color.rgb(20, 110, 180) : Color.rgb(34, 38, 70));
            // Selecting a tab stores it and rebuilds the BUILD panel, so the highlight and the
            // item row follow the choice.
            b.setOnClickListener(v -> { category = c; setMode(BUILD); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (screenW * 0.14f), -1);
            lp.setMargins(5, 6, 5, 4);
            cats.addView(b, lp);
        }
        HorizontalScrollView itemsScroll = new HorizontalScrollView(this);
        LinearLayout items = new LinearLayout(this);
        items.setOrientation(LinearLayout.HORIZONTAL);
        itemsScroll.addView(items);
        panel.addView(itemsScroll, new LinearLayout.LayoutParams(-1, -1));
        int sz = (int) (screenH * 0.17f);
        // The image tab shows a picker button first, then one tile for each image id picked in
        // this session.
        if (category.equals("Картинки")) {
            Ui.GdBtn pick = new Ui.GdBtn(this).set("С САЙТА", Ui.I_DOWNLOAD, Color.rgb(255, 150, 215), Color.rgb(160, 40, 120));
            pick.setOnClickListener(v -> pickImage());
            LinearLayout.LayoutParams pk = new LinearLayout.LayoutParams((int) (sz * 1.6f), sz);
            pk.setMargins(6, 8, 6, 8);
            items.addView(pick, pk);
            for (final int iid : imageIds) {
                // Built with the same typeId, label and category as in useImage, so a tile and a
                // freshly picked image produce the same object.
                Palette.Item it = new Palette.Item(98, "#" + iid, "Картинки"); it.imageId = iid;
                ObjBtn ob = new ObjBtn(this, it);
                // Choosing an ordinary brush drops any selected construction, so place uses the
                // brush.
                ob.setOnClickListener(v -> { brush = it; piece = null; setMode(BUILD); });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
                lp.setMargins(6, 8, 6, 8);
                items.addView(ob, lp);
            }
        } else if (category.equals("Конструкции")) {
            for (final Builds.Piece pc : Builds.all()) {
                PieceBtn pb = new PieceBtn(this, pc);
                // Choosing a construction leaves category at "Конструкции", which place requires
                // before it stamps the piece.
                pb.setOnClickListener(v -> { piece = pc; toast("Конструкция «" + pc.name + "» — коснись поля"); setMode(BUILD); });
                // A long press asks for confirmation, deletes the saved construction by name, and
                // clears piece if that construction was active. Returning true keeps the press
                // from also counting as a click.
                pb.setOnLongClickListener(v -> { GdDialog.confirm(this, "Конструкции", "Удалить «" + pc.name + "»?", () -> { Builds.delete(pc.name); if (piece != null && piece.name.equals(pc.name)) piece = null; setMode(BUILD); }); return true; });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (sz * 1.3f), sz);
                lp.setMargins(6, 8, 6, 8);
                items.addView(pb, lp);
            }
        } else {
            for (Palette.Item it : Palette.byCategory(category)) {
                ObjBtn ob = new ObjBtn(this, it);
                ob.setOnClickListener(v -> { brush = it; piece = null; setMode(BUILD); });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
                lp.setMargins(6, 8, 6, 8);
                items.addView(ob, lp);
            }
        }
    }

    /** Эскиз объекта по стилю из каталога, чтобы блоки
     *  и шипы выглядели по-разному в палитре. */
    static void drawPreview(Canvas c, Level.Obj o, Catalog.Def d, RectF r) {
        // Draws each catalog style as a simple shape filling r in screen coordinates; unknown
        // styles get a light box with an outline. The caller sizes r, and rotation is not applied
        // here.
        switch (d.style) {
            case Catalog.ST_SLAB: case Catalog.ST_PLATFORM:
                // Slabs and platforms fill only the lower half of r.
                c.drawRect(new RectF(r.left, r.centerY(), r.right, r.bottom), Gd.fill(Color.rgb(225, 228, 248)));
                break;
            case Catalog.ST_SLOPE_UP: case Catalog.ST_SLOPE_DOWN: {
                Path p = new Path();
                // The up slope's high corner is at the top right, and the down slope's high corner
                // is at the top left.
                if (d.style == Catalog.ST_SLOPE_UP) { p.moveTo(r.left, r.bottom); p.lineTo(r.right, r.bottom); p.lineTo(r.right, r.top); }
                else { p.moveTo(r.left, r.bottom); p.lineTo(r.right, r.bottom); p.lineTo(r.left, r.top); }
                p.close();
                c.drawPath(p, Gd.fill(Color.rgb(225, 228, 248)));
                break;
            }
            case Catalog.ST_SPIKE: case Catalog.ST_SPIKE_SMALL: case Catalog.ST_SPIKE_HALF: {
                Path p = new Path();
                // Type 22, the palette item labelled "потолок", is drawn with its tip at the
                // bottom edge. All other spike styles point up.
                if (o.typeId == 22) { p.moveTo(r.left, r.top); p.lineTo(r.right, r.top); p.lineTo(r.centerX(), r.bottom); }
                else { p.moveTo(r.left, r.bottom); p.lineTo(r.right, r.bottom); p.lineTo(r.centerX(), r.top); }
                p.close();
                c.drawPath(p, Gd.fill(Color.rgb(255, 120, 120)));
                break;
            }
            case Catalog.ST_SAW: case Catalog.ST_SAW_BIG:
                c.drawOval(r, Gd.fill(Color.rgb(200, 205, 225)));
                // The saw hub is a dark circle whose radius is 14% of the width; for a 60-pixel
                // box that is 8.4 pixels.
                c.drawCircle(r.centerX(), r.centerY(), r.width() * 0.14f, Gd.fill(Color.rgb(50, 52, 74)));
                break;
            case Catalog.ST_SPIKE_ROW: {
                // Draws three teeth, each a third of the width. In a 90-pixel-wide box the tips
                // sit 15, 45 and 75 pixels from the left edge.
                float cw = r.width() / 3f;
                for (int i = 0; i < 3; i++) {
                    Path p = new Path();
                    p.moveTo(r.left + i * cw, r.bottom);
                    p.lineTo(r.left + (i + 1) * cw, r.bottom);
                    p.lineTo(r.left + (i + 0.5f) * cw, r.top);
                    p.close();
                    c.drawPath(p, Gd.fill(Color.rgb(255, 120, 120)));
                }
                break;
            }
            case Catalog.ST_HAZARD_BLOCK:
                c.drawRect(r, Gd.fill(Color.rgb(200, 60, 70)));
                break;
            case Catalog.ST_ORB:
                // The orb ring's stroke width is 16% of the box width, but at least 3 pixels.
                c.drawOval(r, Gd.stroke(GameView.orbColor(o.orb), Math.max(3, r.width() * 0.16f)));
                break;
            case Catalog.ST_PAD:
                // The pad fills the bottom 30% of r.
                c.drawRect(new RectF(r.left, r.bottom - r.height() * 0.3f, r.right, r.bottom), Gd.fill(GameView.padColor(o.pad)));
                break;
            case Catalog.ST_PORTAL: {
                // The colour is the first entry of portalLook. The oval is inset by 20% on each
                // side, leaving 60% of the width.
                int col = GameView.portalLook(o.portal)[0];
                RectF pr = new RectF(r.left + r.width() * 0.2f, r.top, r.right - r.width() * 0.2f, r.bottom);
                c.drawOval(pr, Gd.fill(col));
                Gd.outlined(c, GameView.portalLabel(o.portal), pr.centerX(), pr.centerY() + pr.height() * 0.1f,
                        Math.max(8, pr.width() * 0.5f), 0xFFFFFFFF, Paint.Align.CENTER);
                break;
            }
            case Catalog.ST_CIRCLE:
                c.drawOval(r, Gd.fill(Color.rgb(150, 160, 230)));
                break;
            case Catalog.ST_TRI: {
                Path p = new Path();
                p.moveTo(r.left, r.bottom); p.lineTo(r.right, r.bottom); p.lineTo(r.centerX(), r.top); p.close();
                c.drawPath(p, Gd.fill(Color.rgb(150, 160, 230)));
                break;
            }
            case Catalog.ST_GLOW:
                c.drawOval(r, Gd.fill(Color.argb(120, 160, 200, 255)));
                break;
            case Catalog.ST_TEXT:
                Gd.outlined(c, "Aa", r.centerX(), r.centerY() + r.height() * 0.2f, r.height() * 0.7f, Gd.PAPER, Paint.Align.CENTER);
                break;
            case Catalog.ST_COIN:
                Gd.coin(c, r, true);
                break;
            case Catalog.ST_PICKUP: {
                Path p = new Path();
                p.moveTo(r.centerX(), r.top); p.lineTo(r.right, r.centerY());
                p.lineTo(r.centerX(), r.bottom); p.lineTo(r.left, r.centerY()); p.close();
                c.drawPath(p, Gd.fill(Color.rgb(120, 255, 180)));
                break;
            }
            case Catalog.ST_FINISH:
                c.drawRect(r, Gd.fill(0xFFFFFFFF));
                c.drawRect(new RectF(r.left, r.centerY(), r.centerX(), r.bottom), Gd.fill(Color.rgb(30, 30, 45)));
                break;
            case Catalog.ST_CHECKPOINT:
                c.drawRect(r, Gd.stroke(Color.rgb(120, 255, 160), 2));
                break;
            case Catalog.ST_TRIGGER: {
                c.drawRect(r, Gd.fill(Color.rgb(70, 130, 255)));
                // A trigger with no Trig object reads "T"; otherwise it shows the shortTrig code
                // for its type.
                String tt = o.trig == null ? "T" : shortTrig(o.trig.type);
                Gd.outlined(c, tt, r.centerX(), r.centerY() + r.height() * 0.15f, Math.max(8, r.width() * 0.42f), 0xFFFFFFFF, Paint.Align.CENTER);
                break;
            }
            case Catalog.ST_WATER: case Catalog.ST_LAVA: {
                boolean up = (d.style == Catalog.ST_LAVA);
                Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
                gp.setShader(new LinearGradient(0, r.top, 0, r.bottom, up ? Color.rgb(255, 150, 40) : Color.rgb(90, 190, 255), up ? Color.rgb(170, 30, 10) : Color.rgb(20, 70, 180), Shader.TileMode.CLAMP));
                c.drawRect(r, gp);
                c.drawLine(r.left, r.top + 3, r.right, r.top + 3, Gd.stroke(up ? Color.rgb(255, 220, 120) : Color.rgb(200, 240, 255), 2.4f));
                break;
            }
            case Catalog.ST_IMAGE: {
                // When Images.get returns null, a blue placeholder labelled "IMG" is drawn instead
                // of the bitmap.
                Bitmap bm = Images.get(o.imageId);
                if (bm != null) {
                    Paint pp = new Paint(Paint.FILTER_BITMAP_FLAG);
                    c.drawBitmap(bm, null, r, pp);
                } else {
                    c.drawRect(r, Gd.fill(Color.rgb(90, 110, 200)));
                    Gd.outlined(c, "IMG", r.centerX(), r.centerY() + r.height() * 0.1f, r.height() * 0.4f, Gd.PAPER, Paint.Align.CENTER);
                }
                break;
            }
            default:
                c.drawRect(r, Gd.fill(Color.rgb(225, 228, 248)));
                c.drawRect(r, Gd.stroke(Color.rgb(120, 125, 170), 2));
                break;
        }
    }

    /**
     * Maps trigger type constants to short tile labels: three letters, except "BG". Any other
     * value gives "TRG". The palette builds its trigger labels from this same method.
     */
    static String shortTrig(int t) {
        switch (t) {
            case Level.T_MOVE: return "MOV"; case Level.T_ROTATE: return "ROT"; case Level.T_SCALE: return "SCL";
            case Level.T_ALPHA: return "ALP"; case Level.T_TOGGLE: return "TGL"; case Level.T_SPAWN: return "SPW";
            case Level.T_STOP: return "STP"; case Level.T_PULSE: return "PLS"; case Level.T_COLOR: return "COL";
            case Level.T_BG: return "BG"; case Level.T_GROUND: return "GRD"; case Level.T_SHAKE: return "SHK";
            case Level.T_FOLLOW: return "FLW"; case Level.T_COUNT: return "CNT"; case Level.T_PICKUP: return "PCK";
            case Level.T_RANDOM: return "RND"; case Level.T_TIMER: return "TMR"; case Level.T_CAMERA: return "CAM";
            case Level.T_ZOOM: return "ZOM"; case Level.T_SONG: return "SNG"; case Level.T_GRAVITY: return "GRV";
            case Level.T_TELEPORT: return "TPT"; case Level.T_SPEED: return "SPD"; case Level.T_END: return "END";
        }
        return "TRG";
    }

    /**
     * Builds two rows of buttons. The first row moves the selection by step, rotates it by 90
     * degrees and flips it. The second row picks the step size and runs copy, paste, delete,
     * object edit, deselect, save-as-construction and the swipe toggle.
     */
    void buildEditPanel() {
        // двигать выделение на шаг клеток
        LinearLayout row = row();
        pBtn(row, "", Ui.I_BACK, () -> moveSel(-step, 0));
        // World y grows upward, because sy flips the axis, so the up-arrow button adds step to y.
        pBtn(row, "", Ui.I_UPLOAD, () -> moveSel(0, step));
        pBtn(row, "", Ui.I_DOWNLOAD, () -> moveSel(0, -step));
        pBtn(row, "", Ui.I_PLAY, () -> moveSel(step, 0));
        pBtn(row, "↺", Ui.I_NONE, () -> rotateSel(-90));
        pBtn(row, "↻", Ui.I_NONE, () -> rotateSel(90));
        pBtn(row, "⇄", Ui.I_NONE, () -> flipSel(true));
        pBtn(row, "⇅", Ui.I_NONE, () -> flipSel(false));
        row = row();
        // Step sizes in world units: 15, 30 and 150 are half a cell, one cell and five cells,
        // matching the labels "0.5", "1" and "5".
        double[] steps = {15, 30, 150};
        for (final double s : steps) {
            // Compares with a small tolerance to find which step button to highlight.
            boolean on = Math.abs(step - s) < 0.01;
            Ui.GdBtn b = new Ui.GdBtn(this).set(s == 15 ? "0.5" : s == 30 ? "1" : "5", Ui.I_NONE,
                    on ? Color.rgb(120, 220, 255) : Color.rgb(150, 158, 200),
                    on ? Color.rgb(20, 110, 180) : Color.rgb(60, 66, 110));
            // Rebuilding the EDIT panel moves the highlight to the newly chosen step.
            b.setOnClickListener(v -> { step = s; setMode(EDIT); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
            lp.setMargins(5, 6, 5, 6);
            row.addView(b, lp);
        }
        pBtn(row, "КОПИЯ", Ui.I_COPY, this::copySel);
        pBtn(row, "ВСТАВИТЬ", Ui.I_PLUS, this::pasteSel);
        pBtn(row, "УДАЛИТЬ", Ui.I_TRASH, this::deleteSel);
        pBtn(row, "ОБЪЕКТ", Ui.I_SETTINGS, this::editObject);
        // Passes sel.clear directly; pBtn's wrapper then redraws the canvas and updates the
        // selected count.
        pBtn(row, "СНЯТЬ", Ui.I_CROSS, sel::clear);
        pBtn(row, "СОХР. КОНСТР.", Ui.I_SAVE, this::savePiece);
        // The label reflects the swipe flag at build time, so the toggle rebuilds the panel with
        // setMode(EDIT) to refresh it.
        pBtn(row, swipe ? "СВАЙП: ВКЛ" : "СВАЙП: ВЫКЛ", Ui.I_EDIT, () -> {
            swipe = !swipe;
            toast(swipe ? "Свайп: веди пальцем — выделяется всё под ним" : "Свайп выключен");
            setMode(EDIT);
        });
    }

    /**
     * Builds the DELETE panel. Its buttons delete the selection, delete every object of the same
     * type as the first selected object, or clear the whole level after confirmation. Single taps
     * on the canvas erase through EditorView.erase.
     */
    void buildDeletePanel() {
        LinearLayout row = row();
        pBtn(row, "УДАЛИТЬ ВЫДЕЛЕННОЕ", Ui.I_TRASH, this::deleteSel);
        pBtn(row, "УДАЛИТЬ ТАКИЕ ЖЕ", Ui.I_TRASH, () -> {
            if (sel.isEmpty()) return;
            int tid = level.objects.get(sel.get(0)).typeId;
            pushUndo();
            // Walks backwards so each removal does not shift indices still to be visited. With
            // types [1, 20, 1] and tid 1, index 2 is removed, index 1 is kept and index 0 is
            // removed, leaving [20].
            for (int k = level.objects.size() - 1; k >= 0; k--)
                if (level.objects.get(k).typeId == tid) level.objects.remove(k);
            // The stored indices no longer match after the removals, so the selection is dropped.
            sel.clear();
        });
        pBtn(row, "ОЧИСТИТЬ", Ui.I_CROSS, () -> GdDialog.confirm(this, "Очистка", "Удалить все объекты уровня?", () -> {
            // This runs from the dialog callback rather than through pBtn, so it redraws the
            // canvas and updates the info line itself.
            pushUndo(); level.objects.clear(); sel.clear(); view.invalidate(); updateInfo();
        }));
        TextView t = new TextView(this);
        t.setText("В режиме DELETE касание по объекту удаляет его.\nСтирания свайпом нет — объекты удаляются по одному.");
        t.setTextColor(Gd.DIM);
        t.setPadding(20, 10, 20, 10);
        panel.addView(t);
    }

    /**
     * Each row has zero height and weight 1, so the rows share the panel's height equally.
     */
    LinearLayout row() {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(r, new LinearLayout.LayoutParams(-1, 0, 1));
        return r;
    }

    /**
     * Wraps the action so the canvas redraws and the info line refreshes after every press,
     * whether or not the action changed anything.
     */
    void pBtn(LinearLayout row, String t, int icon, Runnable act) {
        Ui.GdBtn b = new Ui.GdBtn(this).set(t, icon, Color.rgb(150, 158, 200), Color.rgb(60, 66, 110));
        b.setOnClickListener(v -> { act.run(); if (view != null) view.invalidate(); updateInfo(); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        lp.setMargins(5, 6, 5, 6);
        row.addView(b, lp);
    }

    /**
     * Does nothing on an empty selection. Otherwise it records one undo snapshot and shifts every
     * selected object by (dx, dy) world units.
     */
    void moveSel(double dx, double dy) {
        if (sel.isEmpty()) return;
        pushUndo();
        for (int i : sel) { level.objects.get(i).x += dx; level.objects.get(i).y += dy; }
    }

    void rotateSel(double deg) {
        if (sel.isEmpty()) return; pushUndo();
        // Java's % keeps the sign of the left operand, so rotating 0 by -90 gives -90, not 270.
        // After this step each rotation lies strictly between -360 and 360.
        for (int i : sel) level.objects.get(i).rotation = (level.objects.get(i).rotation + deg) % 360;
    }

    /**
     * Toggles the flip flag and negates the matching scale together, so the two stay in step.
     * Drawing and hit tests use the absolute scale, so the object's box keeps its size.
     */
    void flipSel(boolean horizontal) {
        if (sel.isEmpty()) return; pushUndo();
        for (int i : sel) {
            Level.Obj o = level.objects.get(i);
            if (horizontal) { o.flipX = !o.flipX; o.scaleX = -o.scaleX; }
            else { o.flipY = !o.flipY; o.scaleY = -o.scaleY; }
        }
    }

    /** Берёт список картинок с сайта, показывает с ID, и можно выбрать
     *  любую. Если список пуст, ID вводится руками. */
    void pickImage() {
        // The list is fetched inside Api.async, and each dialog is posted back with runOnUiThread
        // because Android views must be used on the UI thread.
        toast("Беру список картинок…");
        Api.async(() -> {
            org.json.JSONArray arr = Api.images();
            // If there is no list, or it is empty, the user types an id instead. Text that does
            // not parse as an integer, and ids of 0 or below, are ignored.
            if (arr == null || arr.length() == 0) {
                runOnUiThread(() -> GdDialog.input(this, "ID картинки с сайта", "", "1", false, s -> {
                    int id;
                    try { id = Integer.parseInt(s.trim()); } catch (Exception e) { return; }
                    if (id > 0) useImage(id);
                }));
                return;
            }
            final String[] items = new String[arr.length()];
            final int[] ids = new int[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.optJSONObject(i);
                // A row whose entry is not a JSON object gets id 0 and an empty name; optInt also
                // gives 0 when "id" is missing. Each row reads "#id  name".
                ids[i] = o == null ? 0 : o.optInt("id");
                items[i] = "#" + ids[i] + "  " + (o == null ? "" : o.optString("name"));
            }
            runOnUiThread(() -> GdDialog.items(this, "КАРТИНКИ С САЙТА", items, which -> {
                // The index is checked against ids before use.
                if (which >= 0 && which < ids.length) useImage(ids[which]);
            }));
        });
    }

    /**
     * Remembers the id for the image tab without duplicates, starts Images.download, makes the
     * image the brush, clears any construction, and switches the palette to the image tab.
     */
    void useImage(int id) {
        if (!imageIds.contains(id)) imageIds.add(id);
        Images.download(id);
        Palette.Item it = new Palette.Item(98, "#" + id, "Картинки");
        it.imageId = id;
        brush = it;
        piece = null;
        category = "Картинки";
        setMode(BUILD);
        toast("Картинка #" + id + " выбрана — коснись поля");
    }

    /** Сохранить выделенное как конструкцию — она появится
     *  во вкладке «Конструкции» режима BUILD. */
    void savePiece() {
        // A construction needs a selection first.
        if (sel.isEmpty()) { toast("Сначала выдели объекты — свайпом"); return; }
        List<Level.Obj> objs = new ArrayList<>();
        // Collects the selected objects themselves, not copies, at the moment of the press.
        // Indices outside the object list are skipped.
        for (int i : sel) if (i >= 0 && i < level.objects.size()) objs.add(level.objects.get(i));
        // The default name is numbered one past the count of saved constructions; with two saved,
        // the field shows "Конструкция 3". A null or blank name cancels.
        GdDialog.input(this, "Название конструкции", "", "Конструкция " + (Builds.all().size() + 1), false, name -> {
            if (name == null || name.trim().isEmpty()) return;
            Builds.Piece pc = Builds.save(name.trim(), objs);
            if (pc == null) { toast("Не вышло сохранить"); return; }
            // A successful save also makes the new construction the active piece. A null result
            // from Builds.save shows the failure toast instead.
            piece = pc;
            toast("Сохранено — вкладка «Конструкции» в BUILD");
        });
    }

    /**
     * Replaces the clipboard with copies of the selected objects. An empty selection leaves the
     * clipboard empty.
     */
    void copySel() {
        clipboard.clear();
        for (int i : sel) clipboard.add(copyObj(level.objects.get(i)));
        toast("Скопировано: " + clipboard.size());
    }

    /**
     * Appends copies of the clipboard one cell to the right and makes them the new selection. Each
     * paste copies again, so pasting twice gives two independent sets, both at the same +30 offset
     * from the copied objects.
     */
    void pasteSel() {
        if (clipboard.isEmpty()) return;
        pushUndo();
        sel.clear();
        for (Level.Obj c : clipboard) {
            Level.Obj n = copyObj(c);
            n.x += 30; // чуть в сторону, чтобы не лег точно сверху
            level.objects.add(n);
            // The new object was appended at the end of the list, so its index is the last one.
            sel.add(level.objects.size() - 1);
        }
    }

    /**
     * Copies field by field. The groups array is cloned, so the copy can change its groups without
     * touching the source.
     */
    static Level.Obj copyObj(Level.Obj o) {
        Level.Obj n = new Level.Obj();
        n.typeId = o.typeId; n.x = o.x; n.y = o.y; n.rotation = o.rotation;
        n.scaleX = o.scaleX; n.scaleY = o.scaleY; n.flipX = o.flipX; n.flipY = o.flipY; n.zOrder = o.zOrder;
        n.baseColor = o.baseColor; n.detailColor = o.detailColor; n.opacity = o.opacity;
        n.portal = o.portal; n.orb = o.orb; n.pad = o.pad; n.coinIndex = o.coinIndex;
        n.imageId = o.imageId; n.teleportTargetY = o.teleportTargetY;
        n.text = o.text; n.groups = o.groups.clone();
        // The trigger goes through its JSON form, so the copy gets a trigger of its own.
        n.trig = o.trig == null ? null : Level.parseObj(Level.objJson(o, 0)).trig;
        return n;
    }

    /**
     * Removes indices in descending order from a copy of sel, so each removal leaves the lower
     * indices still to be removed valid. For sel [2, 5, 3] it removes 5, then 3, then 2.
     * Out-of-range indices are skipped.
     */
    void deleteSel() {
        if (sel.isEmpty()) return;
        pushUndo();
        java.util.List<Integer> s = new java.util.ArrayList<>(sel);
        java.util.Collections.sort(s, java.util.Collections.reverseOrder());
        for (int i : s) if (i >= 0 && i < level.objects.size()) level.objects.remove(i);
        sel.clear();
    }

    /**
     * Opens a dialog prefilled from the first selected object. On apply, the parsed groups and
     * rotation are written to every selected object. For groups, "3, x, -1,7" gives [3, 7]:
     * entries that are not integers, or are not positive, are dropped. A rotation that does not
     * parse becomes 0.
     */
    void editObject() {
        if (sel.isEmpty()) { toast("Сначала выдели объект"); return; }
        final Level.Obj o = level.objects.get(sel.get(0));
        // The fields are created after the dialog box exists, so the apply callback reaches them
        // through this array, which is filled just below.
        final EditText[] fG = new EditText[2];
        LinearLayout box = GdDialog.custom(this, "ПРАВКА ОБЪЕКТА", "ПРИМЕНИТЬ", () -> {
            pushUndo();
            List<Integer> gs = new ArrayList<>();
            for (String gp : fG[0].getText().toString().split(",")) {
                try { int v = Integer.parseInt(gp.trim()); if (v > 0) gs.add(v); } catch (Exception e) {}
            }
            int[] g = new int[gs.size()];
            for (int j = 0; j < g.length; j++) g[j] = gs.get(j);
            double rot;
            try { rot = Double.parseDouble(fG[1].getText().toString().trim()); } catch (Exception e) { rot = 0; }
            for (int i : sel) {
                Level.Obj t = level.objects.get(i);
                // Each object gets its own clone of the array, so objects do not share one groups
                // array.
                t.groups = g.clone();
                t.rotation = rot;
            }
            view.invalidate(); updateInfo();
        });
        fG[0] = LevelSettingsDialog.field(this, box, "группы (через запятую)", join(o.groups), false);
        // The rotation is shown truncated to whole degrees, so applying the dialog unchanged turns
        // 45.7 into 45.
        fG[1] = LevelSettingsDialog.field(this, box, "поворот, градусы", String.valueOf((int) o.rotation), true);
        // The trigger-type button appears only when the first selected object has a trigger. Its
        // choice is applied to each selected object that has one.
        if (o.trig != null) {
            Ui.GdBtn tb = new Ui.GdBtn(this).set("ТИП ТРИГГЕРА", Ui.I_ADMIN, Color.rgb(120, 190, 255), Color.rgb(30, 90, 190));
            // which is the index in Level.TRIGS and is stored directly as the trigger type.
            tb.setOnClickListener(v -> GdDialog.items(this, "ТРИГГЕР", Level.TRIGS, which -> {
                pushUndo();
                for (int i : sel) { Level.Obj t = level.objects.get(i); if (t.trig != null) t.trig.type = which; }
                view.invalidate();
            }));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, 110); tp.setMargins(0, 14, 0, 0);
            box.addView(tb, tp);
        }
    }

    /**
     * Joins the numbers with commas and no spaces: {3, 7} gives "3,7", and an empty array gives
     * "".
     */
    static String join(int[] a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.length; i++) { if (i > 0) s.append(','); s.append(a[i]); }
        return s.toString();
    }

    /**
     * Must be called before a mutation. It stores the current level JSON, drops the oldest
     * snapshot once there are more than 60, and clears redo.
     */
    void pushUndo() {
        undo.add(level.toJson());
        if (undo.size() > 60) undo.remove(0);
        redo.clear();
    }

    void doUndo() {
        // Every edit pushes the state before it, so the top snapshot is the one to restore. The
        // current state goes to redo first so it can be reapplied.
        if (undo.isEmpty()) return;
        redo.add(level.toJson());
        // Parsing creates a new Level object, so the static editing field is updated too.
        // Selection indices referred to the old list, so they are cleared.
        level = Level.parse(undo.remove(undo.size() - 1));
        editing = level;
        sel.clear();
        view.invalidate(); updateInfo();
    }

    /**
     * Mirror of doUndo. The current state is added to undo without clearing redo, unlike pushUndo,
     * so a chain of redos stays available.
     */
    void doRedo() {
        if (redo.isEmpty()) return;
        undo.add(level.toJson());
        level = Level.parse(redo.remove(redo.size() - 1));
        editing = level;
        sel.clear();
        view.invalidate(); updateInfo();
    }

    /**
     * Stores rightEdge in lengthUnits before writing, so the saved length matches the content. The
     * file is named from the sanitised local id plus ".gdl" inside Store.levels().
     */
    void save() {
        level.settings.lengthUnits = level.rightEdge();
        Store.writeFile(new java.io.File(Store.levels(), Store.safe(level.settings.localId) + ".gdl"), level.toJson());
    }

    /**
     * Saves, then hands the game a reparsed copy, so playing the level does not change the object
     * being edited.
     */
    void test() {
        save();
        GameActivity.test(this, Level.parse(level.toJson()));
    }

    /**
     * Saves locally before the login check, so the level is on disk even if login or the upload
     * fails.
     */
    void upload() {
        save();
        if (!Store.loggedIn()) { toast("Сначала войди в аккаунт"); return; }
        toast("Заливаю…");
        // The level is serialized here, so edits made while the upload runs do not reach it.
        Level sent = Level.parse(level.toJson());
        Api.async(() -> {
            int id = Api.uploadLevel(sent);
            runOnUiThread(() -> {
                // Only a positive id counts as success. On success, the id is written to the level
                // current at that moment and the level is saved again.
                if (id > 0) { level.settings.serverId = id; save(); toast("Готово, ID #" + id); }
                else toast("Нет сети — уедет позже");
            });
        });
    }

    /**
     * Builds the status line. The length is rightEdge divided by 30 and truncated, so 455 shows as
     * 15 cells; a step of 15 shows as 0.5.
     */
    void updateInfo() {
        if (info == null) return;
        String m = mode == BUILD ? "ставить" : mode == EDIT ? "правка" : "удалять";
        info.setText("режим: " + m + "   объект: " + brush.label + "   выделено: " + sel.size()
                + "   объектов: " + level.objects.size() + "   длина: "
                + (int) (level.rightEdge() / 30.0) + " клеток   шаг: " + (step / 30.0) + "   (два пальца — зум и прокрутка)");
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * The back button saves and closes, like the exit button.
     */
    @Override public void onBackPressed() { save(); finish(); }
    /**
     * Overridden so that every close, including the toolbar button and back, skips the exit
     * animation.
     */
    @Override public void finish() { super.finish(); overridePendingTransition(0, 0); }

    // ─────────────────────────── область рисования ───────────────────────────
    class EditorView extends View {
        /**
         * The camera centre is in world units. The view shows 480/zoom world units of height.
         */
        float camX = 300, camY = 240, zoom = 1;
        /**
         * The previous finger position or pinch midpoint, in pixels, used for panning.
         */
        float lastX, lastY;
        /**
         * The finger distance from the last pinch step, and whether a pinch began with a second
         * finger down.
         */
        float startDist; boolean pinching;
        /**
         * movingSel and swiping choose what a single-finger move does in EDIT. dragged records
         * that the current drag has already pushed its undo snapshot.
         */
        boolean movingSel, swiping, dragged;
        /**
         * The world point from which drag offsets are measured. It advances by each applied cell
         * step.
         */
        double dragX, dragY;

        EditorView(Context c) { super(c); }
        /**
         * Pixels per world unit. On a view 960 pixels tall at zoom 1 this is 2, so a 30-unit cell
         * is 60 pixels.
         */
        float scale() { return (float) ((getHeight()) / (480.0 / zoom)); }
        /**
         * Maps world x to screen x, with the camera's x centred in the view.
         */
        float sx(double x) { return (float) ((x - camX) * scale() + getWidth() / 2.0); }
        /**
         * Flips the y axis, so larger world y appears higher on screen.
         */
        float sy(double y) { return (float) (getHeight() / 2.0 - (y - camY) * scale()); }
        /**
         * Inverse of sx: turns a pixel column back into world x.
         */
        float wx(float px) { return (px - getWidth() / 2f) / scale() + camX; }
        /**
         * Inverse of sy. With scale 2, camY 240 and a 960-pixel-tall view, pixel row 480 maps to y
         * 240 and row 960 maps to y 0.
         */
        float wy(float py) { return (getHeight() / 2f - py) / scale() + camY; }

        /**
         * Draws in order: background, ground below world y 0, grid, visible objects with selection
         * outlines, then the start marker, so later layers paint over earlier ones.
         */
        @Override protected void onDraw(Canvas c) {
            c.drawColor(Color.rgb(16, 14, 40));
            float gy = sy(0);
            // When sy(0) is below the view, no ground fill is drawn.
            if (gy < getHeight()) c.drawRect(0, gy, getWidth(), getHeight(), Gd.fill(Color.rgb(24, 20, 56)));
            c.drawLine(0, gy, getWidth(), gy, Gd.stroke(Gd.NEON, 3));
            // сетка
            float cell = scale() * 30;
            // Cell size in pixels; it is 60 on a 960-pixel-tall view at zoom 1. The grid is
            // skipped when a cell is 5 pixels or less.
            if (cell > 5) {
                Paint g = Gd.stroke(Color.argb(38, 255, 255, 255), 1);
                Paint gb = Gd.stroke(Color.argb(85, 255, 255, 255), 1);
                // Starts at the grid line at or left of the left edge; x = -45 floors to -60.
                // Multiples of 240, including negative ones, are drawn brighter, which is every
                // eighth line.
                for (double x = Math.floor(wx(0) / 30) * 30; x < wx(getWidth()); x += 30) {
                    float xx = sx(x);
                    c.drawLine(xx, 0, xx, getHeight(), ((int) x % 240 == 0) ? gb : g);
                }
                for (double y = Math.floor(wy(getHeight()) / 30) * 30; y < wy(0); y += 30) {
                    float yy = sy(y);
                    c.drawLine(0, yy, getWidth(), yy, ((int) y % 240 == 0) ? gb : g);
                }
            }
            // объекты в видимой полосе
            float l = wx(0) - 60, r2 = wx(getWidth()) + 60;
            for (int i = 0; i < level.objects.size(); i++) {
                Level.Obj o = level.objects.get(i);
                Catalog.Def d = Catalog.get(o.typeId);
                if (o.x + d.w < l || o.x > r2) continue;
                // The top edge comes from y plus the scaled height, because sy flips the axis.
                // Absolute scales keep the box the right way round for flipped objects.
                RectF rr = new RectF(sx(o.x), sy(o.y + d.h * Math.abs(o.scaleY)),
                        sx(o.x + d.w * Math.abs(o.scaleX)), sy(o.y));
                drawPreview(c, o, d, rr);
                // Selected objects get a gold outline over their preview.
                if (sel.contains(i)) c.drawRect(rr, Gd.stroke(Gd.GOLD, 3));
            }
            // метка старта
            RectF start = new RectF(sx(0), sy(30), sx(0) + cell, sy(0));
            c.drawRect(start, Gd.stroke(Gd.LIME, 2));
            Gd.outlined(c, "СТАРТ", start.centerX(), start.top - 8, Math.max(10, cell * 0.3f), Gd.LIME, Paint.Align.CENTER);
        }

        /**
         * When two or more pointers are down, the event is used only for camera pinch and pan and
         * returns true. Single-pointer events go on to the mode-specific logic.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            int action = e.getActionMasked();
            if (e.getPointerCount() >= 2) {
                float d = dist(e);
                float mx = (e.getX(0) + e.getX(1)) / 2, my = (e.getY(0) + e.getY(1)) / 2;
                // A pinch starts when a second finger goes down: it records the finger distance
                // and the midpoint.
                if (action == MotionEvent.ACTION_POINTER_DOWN) { startDist = d; pinching = true; lastX = mx; lastY = my; }
                else if (action == MotionEvent.ACTION_MOVE && pinching && startDist > 10) {
                    // Zoom is scaled by the ratio to the previous distance, and then the distance
                    // is reset, so each move applies only its own change. Fingers moving from 200
                    // to 220 pixels apart multiply zoom by 1.1.
                    zoom = Math.max(0.25f, Math.min(3, zoom * (d / startDist)));
                    startDist = d;
                    // Moving the midpoint pans the camera. Dividing by scale converts pixels to
                    // world units, and y is added because screen y runs downward.
                    camX -= (mx - lastX) / scale();
                    camY += (my - lastY) / scale();
                    lastX = mx; lastY = my;
                    invalidate();
                }
                return true;
            }
            float cx = wx(e.getX()), cy = wy(e.getY());
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Resets the per-gesture flags on each first contact.
                    pinching = false; movingSel = false; dragged = false;
                    lastX = e.getX(); lastY = e.getY(); dragX = cx; dragY = cy;
                    // BUILD places and DELETE erases on first contact only. Later moves of that
                    // finger pan the camera.
                    if (mode == BUILD) place(cx, cy);
                    else if (mode == DELETE) erase(cx, cy);
                    else {
                        int hit = hitTest(cx, cy);
                        if (hit >= 0) {
                            // тап по объекту — выделить его и тянуть выделение пальцем
                            if (!sel.contains(hit)) { sel.clear(); sel.add(hit); }
                            movingSel = true;
                        } else { sel.clear(); swiping = swipe; } // по пустому месту — свайп выделяет задетое
                        invalidate(); updateInfo();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // While swiping, each object under the finger is added once; objects already
                    // selected are skipped.
                    if (mode == EDIT && swiping) {
                        // свайпом выделяем всё, что пальцем задел
                        int hit = hitTest(cx, cy);
                        if (hit >= 0 && !sel.contains(hit)) { sel.add(hit); updateInfo(); }
                        invalidate();
                    } else if (mode == EDIT && movingSel && !sel.isEmpty()) {
                        // двигаем выделение пальцем шагами по клетке
                        double dx = cx - dragX, dy = cy - dragY;
                        // прилипание к клеткам
                        double nx = Math.round(dx / 30) * 30, ny = Math.round(dy / 30) * 30;
                        // Rounds the offset from the anchor to whole cells. A finger 44 units
                        // right of the anchor rounds to 30, so objects move one cell and the
                        // anchor moves 30, leaving 14 units that carry into later moves.
                        if (nx != 0 || ny != 0) {
                            // The snapshot is taken before the first step of a drag, so a whole
                            // drag adds a single undo entry.
                            if (!dragged) { pushUndo(); dragged = true; }
                            for (int i : sel) { level.objects.get(i).x += nx; level.objects.get(i).y += ny; }
                            dragX += nx; dragY += ny;
                            invalidate();
                        }
                    } else {
                        // Every other single-finger move pans: in BUILD, in DELETE, and in EDIT
                        // when not swiping or dragging a selection.
                        camX -= (e.getX() - lastX) / scale();
                        camY += (e.getY() - lastY) / scale();
                        lastX = e.getX(); lastY = e.getY();
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger ends the swipe and the selection drag; dragged is reset
                    // on the next touch-down.
                    movingSel = false; swiping = false;
                    break;
            }
            return true;
        }

        /**
         * Pixel distance between the first two pointers.
         */
        float dist(MotionEvent e) {
            float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        /** Находит индекс самого верхнего объекта под точкой, -1 если пусто. */
        int hitTest(float cx, float cy) {
            // Scans from last to first, so the object drawn last, which is on top, wins. Boxes use
            // absolute scales and ignore rotation.
            for (int i = level.objects.size() - 1; i >= 0; i--) {
                Level.Obj ob = level.objects.get(i);
                Catalog.Def d = Catalog.get(ob.typeId);
                if (cx >= ob.x && cx <= ob.x + d.w * Math.abs(ob.scaleX)
                        && cy >= ob.y && cy <= ob.y + d.h * Math.abs(ob.scaleY)) return i;
            }
            return -1;
        }

        void place(float cx, float cy) {
            // Snaps the tap to the lower-left corner of its cell: world (47, 61) becomes (30, 60),
            // and x = -5 becomes -30.
            double gx = Math.floor(cx / 30) * 30;
            double gy = Math.floor(cy / 30) * 30;
            // Stamping needs both the constructions tab and a chosen piece. The stamped objects
            // become the selection.
            if (category.equals("Конструкции") && piece != null) {
                pushUndo();
                sel.clear();
                for (Level.Obj ob : Builds.stamp(piece, gx, gy)) {
                    level.objects.add(ob);
                    sel.add(level.objects.size() - 1);
                }
                Music.sfx("click");
                invalidate(); updateInfo();
                return;
            }
            // If an object of the same type already sits at this cell, within 1 unit, the tap is
            // ignored and no undo entry is added. Objects of different types can stack.
            for (Level.Obj o : level.objects) if (Math.abs(o.x - gx) < 1 && Math.abs(o.y - gy) < 1 && o.typeId == brush.typeId) return;
            pushUndo();
            Level.Obj ob = brush.make();
            ob.x = gx; ob.y = gy;
            level.objects.add(ob);
            Music.sfx("click");
            invalidate(); updateInfo();
        }

        /**
         * Removes the topmost object under the point with one undo entry, and clears the selection
         * because the indices shift.
         */
        void erase(float cx, float cy) {
            int i = hitTest(cx, cy);
            if (i >= 0) { pushUndo(); level.objects.remove(i); sel.clear(); invalidate(); updateInfo(); }
        }
    }

    /**
     * A palette tile that is highlighted when its item is the current brush object. It draws a
     * preview of a freshly made object and the label along the bottom.
     */
    class ObjBtn extends View {
        final Palette.Item item;
        ObjBtn(Context c, Palette.Item it) { super(c); item = it; setClickable(true); }
        @Override protected void onDraw(Canvas c) {
            RectF r = new RectF(3, 3, getWidth() - 3, getHeight() - 3);
            boolean on = (item == brush);
            Gd.plate(c, r, on ? Color.rgb(70, 110, 220) : Color.rgb(40, 42, 86),
                    on ? Color.rgb(30, 60, 150) : Color.rgb(22, 22, 52), 14);
            Level.Obj o = item.make();
            Catalog.Def d = Catalog.get(o.typeId);
            // The preview square is half the tile's shorter side, placed 14% down from the top.
            float pr = Math.min(r.width(), r.height()) * 0.5f;
            RectF pr2 = new RectF(r.centerX() - pr / 2, r.top + r.height() * 0.14f, r.centerX() + pr / 2, r.top + r.height() * 0.14f + pr);
            drawPreview(c, o, d, pr2);
            Gd.outlined(c, item.label, r.centerX(), r.bottom - r.height() * 0.08f, Math.min(r.height() * 0.15f, r.width() * 0.17f), Gd.PAPER, Paint.Align.CENTER);
        }
    }

    /** Кнопка-конструкция: рисует мини-схему того, что она ставит на поле. */
    class PieceBtn extends View {
        final Builds.Piece p;
        PieceBtn(Context c, Builds.Piece pc) { super(c); p = pc; setClickable(true); }
        /**
         * Finds the construction's world bounding box from unscaled catalog sizes. It then fits
         * the box, keeping its aspect ratio, into the area between 10% from the top and 26% from
         * the bottom, centred. Bounds of 90×30 in a 180×60 area give sc = min(2, 2) = 2.
         */
        @Override protected void onDraw(Canvas c) {
            RectF r = new RectF(3, 3, getWidth() - 3, getHeight() - 3);
            boolean on = piece != null && piece.name.equals(p.name);
            Gd.plate(c, r, on ? Color.rgb(70, 110, 220) : Color.rgb(40, 42, 86),
                    on ? Color.rgb(30, 60, 150) : Color.rgb(22, 22, 52), 14);
            // границы конструкции в мире, потом уменьшенная проекция
            double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
            for (Level.Obj o : p.objects) {
                Catalog.Def d = Catalog.get(o.typeId);
                minx = Math.min(minx, o.x); miny = Math.min(miny, o.y);
                maxx = Math.max(maxx, o.x + d.w); maxy = Math.max(maxy, o.y + d.h);
            }
            // Clamping width and height to at least 1 keeps sc finite when the construction has
            // zero width or height.
            double ww = Math.max(1, maxx - minx), hh = Math.max(1, maxy - miny);
            RectF area = new RectF(r.left + 8, r.top + r.height() * 0.10f, r.right - 8, r.bottom - r.height() * 0.26f);
            float sc = (float) Math.min(area.width() / ww, area.height() / hh);
            float ox = area.left + (area.width() - (float) (ww * sc)) / 2;
            float oy = area.top + (area.height() - (float) (hh * sc)) / 2;
            for (Level.Obj o : p.objects) {
                Catalog.Def d = Catalog.get(o.typeId);
                RectF pr = new RectF(ox + (float) ((o.x - minx) * sc),
                        oy + (float) ((maxy - (o.y + d.h)) * sc),
                        ox + (float) ((o.x - minx + d.w) * sc),
                        oy + (float) ((maxy - o.y) * sc));
                drawPreview(c, o, d, pr);
            }
            Gd.outlined(c, p.name, r.centerX(), r.bottom - r.height() * 0.07f,
                    Math.min(r.height() * 0.14f, r.width() * 0.13f), Gd.PAPER, Paint.Align.CENTER);
        }
    }

    // ─────────────────────────── палитра ───────────────────────────
    static class Palette {
        /**
         * Built once in this order, which is also the order tiles appear within each category.
         * ITEMS.get(0) is the editor's starting brush.
         */
        static final java.util.List<Item> ITEMS = new java.util.ArrayList<>();
        static {
            ITEMS.add(new Item(1, "блок", "Блоки"));
            ITEMS.add(new Item(8, "кирпич", "Блоки"));
            ITEMS.add(new Item(9, "стекло", "Блоки"));
            ITEMS.add(new Item(2, "плита н", "Блоки"));
            ITEMS.add(new Item(3, "плита в", "Блоки"));
            ITEMS.add(new Item(4, "тонкая", "Блоки"));
            ITEMS.add(new Item(7, "платформа", "Блоки"));
            ITEMS.add(new Item(5, "склон ↗", "Блоки"));
            ITEMS.add(new Item(6, "склон ↘", "Блоки"));

            // жидкости
            ITEMS.add(new Item(94, "вода", "Жидкости"));
            ITEMS.add(new Item(95, "вода XL", "Жидкости"));
            ITEMS.add(new Item(96, "лава", "Жидкости"));
            ITEMS.add(new Item(97, "лава XL", "Жидкости"));

            ITEMS.add(new Item(20, "шип", "Шипы"));
            ITEMS.add(new Item(21, "малый", "Шипы"));
            ITEMS.add(new Item(22, "потолок", "Шипы"));
            ITEMS.add(new Item(27, "половина", "Шипы"));
            ITEMS.add(new Item(23, "пила", "Шипы"));
            ITEMS.add(new Item(24, "пила XL", "Шипы"));
            ITEMS.add(new Item(25, "три шипа", "Шипы"));
            ITEMS.add(new Item(26, "опасный", "Шипы"));

            String[] orbN = {"жёлтый", "розовый", "синий", "зелёный", "красный", "чёрный", "рывок", "гр-рывок", "паук", "переключ."};
            // Ten orb items share one typeId and differ by orb index 0..9.
            for (int i = 0; i < 10; i++) ITEMS.add(new Item(40, orbN[i], "Шары и пады").orb(i));
            String[] padN = {"пад жёлт", "пад роз", "пад син", "пад красн", "пад паук"};
            // Five pad items share one typeId and differ by pad index 0..4.
            for (int i = 0; i < 5; i++) ITEMS.add(new Item(50, padN[i], "Шары и пады").pad(i));

            String[] pN = {"", "куб", "корабль", "шар", "НЛО", "волна", "робот", "паук", "червяк",
                "грав ↑", "грав ↓", "грав ⇅", "мини", "обычный", "дуал", "один", "зеркало", "норм",
                "0.5x", "1x", "2x", "3x", "4x", "5x", "6x", "телепорт"};
            // The loop starts at 1, so the empty first name is skipped and the portal values run
            // from 1 to 25.
            for (int i = 1; i < 26; i++) ITEMS.add(new Item(60, pN[i], "Порталы").portal(i));

            ITEMS.add(new Item(70, "квадрат", "Декор"));
            ITEMS.add(new Item(71, "круг", "Декор"));
            ITEMS.add(new Item(72, "треуг.", "Декор"));
            ITEMS.add(new Item(73, "свечение", "Декор"));
            ITEMS.add(new Item(75, "текст", "Декор"));

            ITEMS.add(new Item(80, "монета", "Сбор"));
            ITEMS.add(new Item(82, "пикап", "Сбор"));

            ITEMS.add(new Item(90, "ФИНИШ", "Служебное"));
            ITEMS.add(new Item(92, "чекпоинт", "Служебное"));

            int[] trigs = {Level.T_MOVE, Level.T_ROTATE, Level.T_SCALE, Level.T_ALPHA, Level.T_TOGGLE, Level.T_SPAWN,
                    Level.T_STOP, Level.T_PULSE, Level.T_COLOR, Level.T_BG, Level.T_GROUND, Level.T_SHAKE, Level.T_FOLLOW,
                    Level.T_COUNT, Level.T_PICKUP, Level.T_RANDOM, Level.T_TIMER, Level.T_CAMERA, Level.T_ZOOM, Level.T_SONG,
                    Level.T_GRAVITY, Level.T_TELEPORT, Level.T_SPEED, Level.T_END};
            // Labels come from shortTrig, so the palette tiles match the trigger labels drawn on
            // the canvas.
            for (int t : trigs) ITEMS.add(new Item(100, shortTrig(t), "Триггеры").trig(t));
        }

        /**
         * Returns a new list in ITEMS order; an unknown category gives an empty list.
         */
        static java.util.List<Item> byCategory(String c) {
            java.util.List<Item> r = new java.util.ArrayList<>();
            for (Item i : ITEMS) if (i.category.equals(c)) r.add(i);
            return r;
        }

        /**
         * Template for palette objects. Its setters return this so they can be chained.
         */
        static class Item {
            int typeId;
            String label, category;
            /**
             * trigType -1 means no trigger. imageId is set only on image tiles.
             */
            int portal, orb, pad, trigType = -1, imageId;
            Item(int t, String l, String c) { typeId = t; label = l; category = c; }
            Item portal(int p) { portal = p; return this; }
            Item orb(int o) { orb = o; return this; }
            Item pad(int p) { pad = p; return this; }
            Item trig(int t) { trigType = t; return this; }
            /**
             * Returns a new Obj on each call, with the template's type and variant fields. Type 75
             * gets the default text "Текст", and a Trig is attached only when trigType is 0 or
             * more. The position is left at its defaults for place to set.
             */
            Level.Obj make() {
                Level.Obj o = new Level.Obj();
                o.typeId = typeId; o.portal = portal; o.orb = orb; o.pad = pad; o.imageId = imageId;
                if (typeId == 75) o.text = "Текст";
                if (trigType >= 0) { o.trig = new Level.Trig(); o.trig.type = trigType; }
                return o;
            }
        }
    }
}
