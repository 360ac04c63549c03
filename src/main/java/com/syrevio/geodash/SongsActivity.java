/*
 * Lists the songs from SongLib.scan() as cards in a scroll box. Each card opens a menu to play or
 * delete that file, and a button downloads a track by numeric id. reload() rebuilds the whole list
 * from disk; it runs at the end of build(), after a delete, after a download and from the refresh
 * button. Playback stops when the screen pauses and before a file is deleted.
 */
package com.syrevio.geodash;

import android.graphics.Color;
import android.widget.LinearLayout;

import java.io.File;
import java.util.List;

public class SongsActivity extends GdActivity {

    LinearLayout box;
    /**
     * The snapshot from the last reload(); each card's handler captures its own Entry from it.
     */
    List<SongLib.Entry> data;

    @Override protected int bgId() { return 12; }
    @Override protected int groundId() { return 6; }
    @Override protected int bgA() { return Color.rgb(200, 60, 170); }
    @Override protected String headTitle() { return "МОИ ПЕСНИ"; }
    @Override protected String headSub() { return "скачанное лежит в assets/songs"; }

    @Override protected void build() {
        box = scrollBox(0.06f, 0.20f, 0.88f, 0.58f);
        btn("СКАЧАТЬ ПО ID", Ui.I_DOWNLOAD, Color.rgb(120, 200, 255), Color.rgb(25, 95, 185),
                0.06f, 0.80f, 0.26f, 0.11f, this::download);
        btn("СТОП", Ui.I_CROSS, Color.rgb(180, 150, 210), Color.rgb(90, 60, 145),
                0.34f, 0.80f, 0.18f, 0.11f, Music::stop);
        btn("ОБНОВИТЬ", Ui.I_REFRESH, Color.rgb(150, 170, 220), Color.rgb(60, 70, 140),
                0.54f, 0.80f, 0.22f, 0.11f, this::reload);
        back(0.78f, 0.80f);
        reload();
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops any preview started from this screen so it does not keep playing after the user
        // leaves.
        Music.stop();
    }

    void reload() {
        // box exists only after build() has run, so an earlier call does nothing.
        if (box == null) return;
        box.removeAllViews();
        data = SongLib.scan();
        long total = 0;
        for (SongLib.Entry e : data) total += e.size;
        // An empty list shows only a hint card, with no total card.
        if (data.isEmpty()) {
            card(box, "Пока ничего не скачано", "выбери музыку в настройках уровня или кнопкой ниже",
                    "", -1, null);
            return;
        }
        for (SongLib.Entry e : data) {
            String sub = (e.artist.isEmpty() ? "" : e.artist + "   ·   ") + e.sizeText()
                    + (e.builtIn ? "   ·   встроенная" : "   ·   Newgrounds");
            // The badge shows a built-in track's negative id as is, such as "-3", and a downloaded
            // one with a prefix, such as "#123".
            card(box, e.name, sub, e.builtIn ? String.valueOf(e.id) : ("#" + e.id),
                    -1, () -> actions(e));
        }
        card(box, "Всего: " + data.size(),
                String.format("%.1f МБ", total / 1024.0 / 1024.0), "", -1, null);
    }

    void actions(SongLib.Entry e) {
        GdDialog.items(this, e.name, new String[]{"Прослушать", "Удалить", "Отмена"}, i -> {
            if (i == 0) { toast("Играет: " + e.name); Music.playFileAsync(e.file, e.id); }
            else if (i == 1) {
                // Built-in tracks cannot be deleted here, and playback is not stopped in this
                // case.
                if (e.builtIn) { toast("Встроенные треки нужны основным уровням"); return; }
                confirm("Удалить «" + e.name + "»?", () -> {
                    // Stops playback before deleting the file, then reloads so its card
                    // disappears.
                    Music.stop(); e.file.delete(); reload();
                });
            }
        });
    }

    void download() {
        ask("ID трека на Newgrounds", "", v -> {
            // Non-numeric input returns without a message. id must be final so that the lambdas
            // below can capture it.
            final int id; try { id = Integer.parseInt(v.trim()); } catch (Exception e) { return; }
            // Zero and negative ids are rejected, which matches remember() ignoring id 0.
            if (id <= 0) return;
            toast("Скачиваю трек #" + id + "…");
            Api.async(() -> {
                // The download and the info lookup both run inside Api.async. Metadata is saved
                // whenever songInfo returns data, even if the download failed.
                File got = Music.ensureSong(id);
                String[] info = Api.songInfo(id);
                if (info != null) SongLib.remember(id, info[0], info[1]);
                // The toast and reload() are posted through ui after the background work finishes.
                // A failure shows Music.lastError.
                ui.post(() -> {
                    toast(got != null ? ("Трек #" + id + " скачан")
                            : ("Не вышло: " + Music.lastError));
                    reload();
                });
            });
        });
    }
}
