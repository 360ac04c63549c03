/*
 * Builds the editable settings sheet for a level and writes the results back into its Settings
 * object. The text fields, pickers and on/off flags are held in local arrays: f, p and flags. The
 * save Runnable given to GdDialog.custom reads those arrays. The arrays are filled after the
 * container box exists, in layout order rather than index order. The song chooser fetches the song
 * list off the UI thread, then fills the song id and name fields back on it.
 */
package com.syrevio.geodash;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The level's “game settings” sheet – what the level starts WITH and who may
 *  copy it. Pure fields + toggle buttons, no rendering tricks. */
public class LevelSettingsDialog {

    /**
     * Within this method, lvl.settings is written only inside the save Runnable. Edits made while
     * the sheet is open live in f, p and flags until then.
     */
    public static void show(final Activity a, final Level lvl, final Runnable done) {
        final Level.Settings s = lvl.settings;
        // Slots are 0 name, 1 description, 2 song id, 3 song name, 4 copy password and 5 max
        // players. They are assigned further down in screen order, not index order.
        final EditText[] f = new EditText[6];
        // Slots are 0 difficulty, 1 start mode, 2 start speed and 3 copy mode.
        final Picker[] p = new Picker[4];
        // The settings booleans are copied here, so a toggle only flips this copy. The save block
        // copies them back by the same indices 0–6 that the toggle calls use.
        final boolean[] flags = {
            s.startMini, s.startDual, s.startMirror, s.startGravityUp,
            s.twoPlayer, s.platformerFreeMove, s.multiplayer};
        // The Runnable captures f and p while they are still empty. It depends on show() having
        // filled every slot before save can run.
        final LinearLayout box = GdDialog.custom(a, "НАСТРОЙКИ УРОВНЯ", "СОХРАНИТЬ", new Runnable() {
            public void run() {
                s.name = f[0].getText().toString().trim();
                s.desc = f[1].getText().toString();
                // Empty or non-numeric text throws, so the previous songId is kept.
                try { s.songId = Integer.parseInt(f[2].getText().toString().trim()); } catch (Exception e) {}
                s.songName = f[3].getText().toString().trim();
                s.copyPassword = f[4].getText().toString().trim();
                s.difficulty = p[0].value;
                s.startMode = p[1].value;
                s.startSpeed = p[2].value;
                s.copyMode = p[3].value;
                s.startMini = flags[0];
                s.startDual = flags[1];
                s.startMirror = flags[2];
                s.startGravityUp = flags[3];
                s.twoPlayer = flags[4];
                s.platformerFreeMove = flags[5];
                s.multiplayer = flags[6];
                // The entry is clamped to 2..50, so "1" saves as 2 and "99" saves as 50.
                // Unparsable text keeps the old value.
                try { s.maxPlayers = Math.max(2, Math.min(50, Integer.parseInt(f[5].getText().toString().trim()))); } catch (Exception e) {}
                // A nonzero song id starts a background Music.ensureSong. done runs right away
                // without waiting for it.
                if (s.songId != 0) Api.async(new Runnable() { public void run() { Music.ensureSong(s.songId); } });
                if (done != null) done.run();
            }
        });
        f[0] = field(a, box, "название", s.name, false);
        f[1] = field(a, box, "описание", s.desc, false);
        p[0] = picker(a, box, "Сложность", Gd.DIFFS, s.difficulty);
        p[1] = picker(a, box, "Режим на старте", Gd.MODE_NAMES, s.startMode);
        p[2] = picker(a, box, "Скорость на старте", Gd.SPEED_NAMES, s.startSpeed);
        toggle(a, box, "мини-размер", flags, 0);
        toggle(a, box, "дуал", flags, 1);
        toggle(a, box, "зеркально", flags, 2);
        toggle(a, box, "гравитация вверх", flags, 3);
        toggle(a, box, "на двоих", flags, 4);
        toggle(a, box, "платформер (ходишь сам)", flags, 5);
        toggle(a, box, "тип уровня: мультиплеер", flags, 6);
        // The field shows at least 2, so a stored 0 appears as 2.
        f[5] = field(a, box, "максимум игроков в карте", String.valueOf(Math.max(2, s.maxPlayers)), true);
        // The numeric field allows a sign, so a negative id can be typed.
        f[2] = field(a, box, "ID трека (минус — встроенный)", String.valueOf(s.songId), true);
        f[3] = field(a, box, "название трека", s.songName, false);
        final EditText songIdField = f[2];
        final EditText songNameField = f[3];
        Ui.GdBtn pick = new Ui.GdBtn(a).set("ТРЕК С САЙТА", Ui.I_MUSIC,
            Color.rgb(255, 150, 215), Color.rgb(160, 40, 120));
        pick.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                // The network call runs off the UI thread. Every view change is sent back through
                // runOnUiThread.
                Api.async(new Runnable() { public void run() {
                    final org.json.JSONArray arr = Api.songs();
                    if (arr == null || arr.length() == 0) {
                        a.runOnUiThread(new Runnable() { public void run() {
                            GdDialog.info(a, "МУЗЫКА", "На сайте пока нет треков. Залей свой на странице «Музыка».");
                        }});
                        return;
                    }
                    final String[] labels = new String[arr.length()];
                    final int[] ids = new int[arr.length()];
                    for (int i = 0; i < arr.length(); i++) {
                        org.json.JSONObject st = arr.optJSONObject(i);
                        // A missing entry yields id 0 and an empty name.
                        ids[i] = st == null ? 0 : st.optInt("id");
                        // Labels look like "#12  Song". The two spaces separate the id from the
                        // name.
                        labels[i] = "#" + ids[i] + "  " + (st == null ? "" : st.optString("name"));
                    }
                    a.runOnUiThread(new Runnable() { public void run() {
                        GdDialog.items(a, "ТРЕКИ С САЙТА", labels, i -> {
                            // Any index outside the list leaves both fields as they are.
                            if (i < 0 || i >= ids.length) return;
                            songIdField.setText(String.valueOf(ids[i]));
                            String l = labels[i];
                            // This recovers the name from the label. For "#12  Song", indexOf("
                            // ") is 3, so substring(5) gives "Song".
                            songNameField.setText(l.substring(l.indexOf("  ") + 2));
                            final int id = ids[i];
                            Api.async(new Runnable() { public void run() { Music.ensureSong(id); } });
                        });
                    }});
                }});
            }
        });
        // The button spans the full width and is 48 dp tall, converted to pixels through the
        // display density.
        box.addView(pick, new LinearLayout.LayoutParams(
            -1, (int) (48 * a.getResources().getDisplayMetrics().density)));
        p[3] = picker(a, box, "Копирование уровня",
            new String[]{"Запрещено", "По паролю", "Свободно"},
            Math.max(0, Math.min(2, s.copyMode)));
        f[4] = field(a, box, "пароль для копирования", s.copyPassword, false);
    }

    /**
     * Adds a bold neon caption to box and returns it. field and picker use it as their heading.
     */
    static TextView caption(Activity a, LinearLayout box, String text) {
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextColor(Gd.NEON);
        tv.setTextSize(14);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0, 14, 0, 4);
        box.addView(tv);
        return tv;
    }

    /**
     * Adds a caption and a single-line EditText to box. A null value shows as empty text. The
     * numeric flag also allows a minus sign.
     */
    static EditText field(Activity a, LinearLayout box, String label, String value, boolean numeric) {
        caption(a, box, label);
        EditText e = new EditText(a);
        e.setText(value == null ? "" : value);
        e.setTextColor(Gd.PAPER);
        e.setBackgroundColor(Color.rgb(20, 18, 48));
        e.setPadding(18, 12, 18, 12);
        e.setSingleLine(true);
        if (numeric) e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
        box.addView(e, new LinearLayout.LayoutParams(-1, -2));
        return e;
    }

    /**
     * Steps cyclically through options and shows the current one in label. value is what the save
     * block copies back.
     */
    static class Picker {
        final String[] options;
        int value;
        final TextView label;
        Picker(String[] options, int value, TextView label) {
            this.options = options;
            this.value = value;
            this.label = label;
            update();
        }
        void move(int dir) {
            // The index wraps in both directions. With 3 options, value 0 and dir -1, (0-1+3)%3
            // gives 2.
            value = (value + dir + options.length) % options.length;
            update();
        }
        void update() {
            // The clamp applies only to the text shown. An initial value of 7 with 4 options
            // displays the last option while value stays 7 until moved.
            label.setText(options[Math.max(0, Math.min(options.length - 1, value))]);
        }
    }

    /**
     * Builds a row with fixed 110 px back and forward buttons around a label that takes the
     * remaining width (weight 1). Each button moves the Picker by one.
     */
    static Picker picker(Activity a, LinearLayout box, String label, String[] options, int value) {
        caption(a, box, label);
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        box.addView(row, new LinearLayout.LayoutParams(-1, -2));
        TextView label2 = new TextView(a);
        label2.setTextColor(Gd.PAPER);
        label2.setTextSize(16);
        label2.setTypeface(Typeface.DEFAULT_BOLD);
        label2.setGravity(android.view.Gravity.CENTER);
        label2.setBackgroundColor(Color.rgb(20, 18, 48));
        label2.setPadding(12, 14, 12, 14);
        final Picker p = new Picker(options, value, label2);
        Ui.GdBtn left = new Ui.GdBtn(a).set("", Ui.I_BACK, Color.rgb(150, 160, 200), Color.rgb(60, 66, 110));
        left.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) { p.move(-1); }
        });
        Ui.GdBtn right = new Ui.GdBtn(a).set("", Ui.I_PLAY, Color.rgb(150, 160, 200), Color.rgb(60, 66, 110));
        right.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) { p.move(1); }
        });
        row.addView(left, new LinearLayout.LayoutParams(110, 110));
        row.addView(label2, new LinearLayout.LayoutParams(0, 110, 1));
        row.addView(right, new LinearLayout.LayoutParams(110, 110));
        return p;
    }

    /**
     * Adds a full-width button showing the state of flags[i]. Because the array is shared with
     * show(), a click changes what save writes.
     */
    static void toggle(Activity a, LinearLayout box, final String label,
                       final boolean[] flags, final int i) {
        final Ui.GdBtn b = new Ui.GdBtn(a);
        final Runnable refresh = new Runnable() { public void run() {
            b.set((flags[i] ? "✔  " : "✕  ") + label, flags[i] ? Ui.I_CHECK : Ui.I_CROSS,
                flags[i] ? Color.rgb(120, 255, 170) : Color.rgb(150, 150, 180),
                flags[i] ? Color.rgb(20, 150, 100) : Color.rgb(60, 62, 100));
        }};
        refresh.run();
        b.setOnClickListener(new android.view.View.OnClickListener() {
            // XOR with true flips the flag. refresh then rebuilds the text, icon and colours, and
            // invalidate redraws the button.
            public void onClick(android.view.View v) { flags[i] ^= true; refresh.run(); b.invalidate(); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 110);
        lp.setMargins(0, 10, 0, 0);
        box.addView(b, lp);
    }
}
