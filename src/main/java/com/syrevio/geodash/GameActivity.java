package com.syrevio.geodash;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** Полноэкранная игра: GameView, кнопки чекпоинтов в тренировке, комната мультиплеера. */
public class GameActivity extends Activity implements Runnable {

    static Level playing;
    static boolean practiceStart, testStart;

    public static void play(Activity from, Level l, boolean practice) { start(from, l, practice, false); }
    /** Тест из редактора: попытки и прогресс не записываются. */
    public static void test(Activity from, Level l) { start(from, l, false, true); }

    static void start(Activity from, Level l, boolean practice, boolean test) {
        // The level goes over through a static field, as in EditorCanvasActivity.edit.
        playing = l; practiceStart = practice; testStart = test;
        Intent i = new Intent(from, GameActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        from.startActivity(i);
        from.overridePendingTransition(0, 0);
    }

    FrameLayout root;
    GameView view;
    LinearLayout checkpoints;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Store.init(this);
        if (playing == null) { finish(); return; }
        view = new GameView(this, playing, practiceStart);
        view.testMode = testStart;
        view.onExit = gv -> finish();
        view.onPauseToggle = this;
        setContentView(root = new FrameLayout(this));
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));

        // тренировка: поставить и убрать чекпоинт — справа по центру, где нет ни игрока, ни кнопок игры
        int s = getResources().getDisplayMetrics().heightPixels / 7;
        checkpoints = new LinearLayout(this);
        checkpoints.setOrientation(LinearLayout.VERTICAL);
        Ui.GdBtn add = new Ui.GdBtn(this).set("ЧЕКПОИНТ", Ui.I_CHECK, Color.rgb(120, 255, 170), Color.rgb(20, 150, 100));
        add.setOnClickListener(v -> view.addCheckpoint());
        Ui.GdBtn del = new Ui.GdBtn(this).set("УБРАТЬ", Ui.I_CROSS, Color.rgb(240, 120, 120), Color.rgb(150, 40, 50));
        del.setOnClickListener(v -> view.removeCheckpoint());
        checkpoints.addView(add, new LinearLayout.LayoutParams(s * 5 / 2, s));
        checkpoints.addView(del, new LinearLayout.LayoutParams(s * 5 / 2, s));
        root.addView(checkpoints, new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        run();
        view.mpStart();
    }

    /**
     * Кнопки чекпоинтов видны, пока включена тренировка и нет паузы. GameView зовёт это на каждой
     * паузе и её снятии; тренировку переключает только меню паузы.
     */
    @Override public void run() {
        checkpoints.setVisibility(view.practice && !view.paused ? View.VISIBLE : View.GONE);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (view == null) return;
        view.mpStop();
    }

    @Override public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
