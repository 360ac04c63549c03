/*
 * Editor hub screen built on the shared GdActivity frame. It supplies the background, ground,
 * accent colour and heading, and build lays out three buttons plus a back button. Two buttons open
 * MyLevelsActivity, with the boolean telling own levels from copied ones, and the third opens the
 * songs screen.
 */
package com.syrevio.geodash;

import android.graphics.Color;

/** Хаб редактора: мои уровни, скопированные, мои песни. */
public class EditorActivity extends GdActivity {
    @Override protected int bgId() { return 5; }
    @Override protected int groundId() { return 4; }
    @Override protected int bgA() { return Color.rgb(235, 130, 20); }
    @Override protected String headTitle() { return "EDITOR"; }
    @Override protected String headSub() { return "свои уровни, копии и музыка"; }

    @Override protected void build() {
        // The last four numbers are 0.30, y, 0.40 and 0.14 on every button, so only y changes,
        // stepping 0.18 down the column.
        btn("МОИ УРОВНИ", "создать и править", Ui.I_EDIT, Color.rgb(255, 180, 70), Color.rgb(175, 95, 10),
                0.30f, 0.24f, 0.40f, 0.14f, () -> MyLevelsActivity.open(this, false));
        btn("СКОПИРОВАННЫЕ", "копии чужих уровней", Ui.I_COPY, Color.rgb(200, 170, 255), Color.rgb(100, 60, 180),
                0.30f, 0.42f, 0.40f, 0.14f, () -> MyLevelsActivity.open(this, true));
        btn("МОИ ПЕСНИ", "скачанная музыка", Ui.I_MUSIC, Color.rgb(255, 150, 200), Color.rgb(160, 50, 110),
                0.30f, 0.60f, 0.40f, 0.14f, () -> go(SongsActivity.class));
        back(0.02f, 0.86f);
    }
}
