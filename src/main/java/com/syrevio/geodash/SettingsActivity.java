/*
 * Builds a settings screen that loads server host, port, site and two volume levels from Store
 * into input fields and seek bars, and writes them back only when the save button runs save(). The
 * other buttons start a background sync through Api, delete the files in the cache directory after
 * a confirmation, and ask Updater for an update check. build() creates every widget that save()
 * reads, so save() can only run after build().
 */
package com.syrevio.geodash;

import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;

public class SettingsActivity extends GdActivity {

    /**
     * Assigned in build() and read back by save(); nothing is written to Store while the user
     * edits them.
     */
    EditText host, port, site;
    SeekBar music, sfx;

    @Override protected int bgId() { return 14; }
    @Override protected int groundId() { return 8; }
    @Override protected int bgA() { return Color.rgb(70, 75, 205); }
    @Override protected String headTitle() { return "НАСТРОЙКИ"; }
    @Override protected String headSub() { return Store.assets().getAbsolutePath(); }

    @Override protected void build() {
        text("Сервер (IP)", 0.06f, 0.20f, 0.22f, 0.06f, Gd.NEON, 15);
        host = input("IP", Store.host(), 0.28f, 0.19f, 0.30f, 0.08f);
        text("Порт", 0.06f, 0.30f, 0.22f, 0.06f, Gd.NEON, 15);
        port = input("порт", String.valueOf(Store.port()), 0.28f, 0.29f, 0.18f, 0.08f);
        // Limits the keyboard to digits, but save() still handles text that fails to parse.
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        text("Сайт", 0.06f, 0.40f, 0.22f, 0.06f, Gd.NEON, 15);
        site = input("сайт", Store.site(), 0.28f, 0.39f, 0.46f, 0.08f);

        text("Громкость музыки", 0.06f, 0.50f, 0.22f, 0.06f, Gd.NEON, 15);
        music = new SeekBar(this);
        music.setMax(100);
        // Store keeps volumes as 0..1 fractions and the bar holds 0..100. Rounding shows a saved
        // 0.59f as 59, the value that was set.
        music.setProgress(Math.round(Store.musicVolume() * 100));
        root.addView(music, Ui.lp(W, H, 0.28f, 0.49f, 0.40f, 0.08f));

        text("Громкость звуков", 0.06f, 0.60f, 0.22f, 0.06f, Gd.NEON, 15);
        sfx = new SeekBar(this);
        sfx.setMax(100);
        sfx.setProgress(Math.round(Store.sfxVolume() * 100));
        root.addView(sfx, Ui.lp(W, H, 0.28f, 0.59f, 0.40f, 0.08f));

        btn("СОХРАНИТЬ", Ui.I_SAVE, Color.rgb(120, 255, 170), Color.rgb(20, 150, 100),
                0.06f, 0.72f, 0.22f, 0.12f, this::save);
        btn("СИНХРОНИЗАЦИЯ", Ui.I_REFRESH, Color.rgb(120, 220, 255), Color.rgb(20, 110, 180),
                0.30f, 0.72f, 0.24f, 0.12f, () -> {
                    toast("Синхронизация…");
                    // The sync runs inside Api.async, and the message is picked from Api.online
                    // only after Api.sync returns.
                    Api.async(() -> { Api.sync(null); toast(Api.online ? "Готово" : "Нет сети"); });
                });
        btn("ОЧИСТИТЬ КЭШ", Ui.I_TRASH, Color.rgb(230, 140, 110), Color.rgb(150, 60, 30),
                0.56f, 0.72f, 0.22f, 0.12f, () -> confirm("Очистить кэш списков?", () -> {
                    // listFiles returns null when the directory is missing or unreadable, and the
                    // loop is then skipped. Failed deletes are not reported, and the toast shows
                    // in every case.
                    File[] cached = Store.cache().listFiles();
                    if (cached != null) for (File f : cached) f.delete();
                    toast("Кэш очищен");
                }));
        btn("ОБНОВЛЕНИЕ", Ui.I_DOWNLOAD, Color.rgb(140, 200, 255), Color.rgb(30, 95, 190),
                0.06f, 0.86f, 0.24f, 0.12f, () -> {
                    toast("Проверяю обновление…");
                    Updater.check(this, true);
                });

        back(0.80f, 0.86f);
        text("Песни и уровни лежат в assets: songs, levels, saved, official",
                0.06f, 0.87f, 0.70f, 0.07f, Gd.DIM, 13);
    }

    void save() {
        int p;
        // An empty or non-numeric port, such as "abc", saves 37534. The range is not checked, so
        // "70000" is stored as typed.
        try { p = Integer.parseInt(port.getText().toString().trim()); }
        catch (Exception x) { p = 37534; }
        Store.setServer(host.getText().toString().trim(), p, site.getText().toString().trim());
        // Reverses the scaling in build(): a progress of 59 is stored as 0.59f.
        Store.setVolumes(music.getProgress() / 100f, sfx.getProgress() / 100f);
        toast("Сохранено");
    }
}
