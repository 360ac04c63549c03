package com.syrevio.geodash;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the launcher, AuthActivity, under Robolectric against the stand-in server,
 * its screen saved as a PNG (-Dpng=..., target/start.png by default). Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends GameTest {
    @Test public void start() throws Exception {
        Activity a = open(AuthActivity.class);
        save(a, new File(System.getProperty("png", "target/start.png")));
    }

    static void save(Activity a, File png) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen saved: " + png.getAbsolutePath());
    }
}
