package com.syrevio.geodash;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.GameServer;

/** Shared set-up: the stand-in server on a free port, Store pointed at it, and screen helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public abstract class GameTest {
    GameServer server;
    File serverData;

    @Before public void pointAtStandIn() throws Exception {
        serverData = Files.createTempDirectory("gd-server").toFile();
        server = new GameServer(0, serverData).start();
        RuntimeEnvironment.getApplication().getSharedPreferences("geodash", 0).edit()
                .putString("host", "127.0.0.1").putInt("port", server.port())
                .putString("site", "https://127.0.0.1:9").commit();
        Store.init(RuntimeEnvironment.getApplication());
        MainActivity.started = true;      // the first-start work has its own test
        Api.online = false;
    }

    @After public void stopStandIn() { idle(); server.stop(); }

    /** Waits for Api.POOL to drain, running what it posts to the main looper. */
    static void idle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Api.POOL;
        long end = System.currentTimeMillis() + 180_000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            try { Thread.sleep(5); } catch (InterruptedException ignored) { }
        }
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i).setup().get();
        idle();
        return a;
    }
    static <T extends Activity> T open(Class<T> c) { return open(c, new Intent(RuntimeEnvironment.getApplication(), c)); }

    /** The activity that `from` started last, brought up. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", i);
        org.junit.Assert.assertEquals(expected.getName(), i.getComponent().getClassName());
        return open(expected, i);
    }

    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }
    static <T extends View> List<T> views(Activity a, Class<T> type) {
        return views(a.getWindow().getDecorView(), type, new ArrayList<>());
    }

    /** A visible button by its text or caption; the topmost when several match. */
    static Ui.GdBtn button(Activity a, String text) {
        Ui.GdBtn found = null;
        for (Ui.GdBtn b : views(a, Ui.GdBtn.class)) if (text.equals(b.text) || text.equals(b.caption)) found = b;
        return found;
    }
    static void click(Activity a, String text) { tap(button(a, text), "button " + text); }
    static void tap(View v, String what) {
        assertNotNull("no " + what, v);
        v.performClick();
        idle();
    }
    /** A card whose title starts with the given text. */
    static Ui.CardView card(Activity a, String title) {
        for (Ui.CardView c : views(a, Ui.CardView.class)) if (c.title.startsWith(title)) return c;
        return null;
    }
    static void clickCard(Activity a, String title) { tap(card(a, title), "card " + title); }
    /** Types into the open input dialog and presses OK. */
    static void answer(Activity a, String text) {
        List<EditText> edits = views(a, EditText.class);
        edits.get(edits.size() - 1).setText(text);
        click(a, "OK");
    }
    static List<String> cardTitles(Activity a) {
        List<String> out = new ArrayList<>();
        for (Ui.CardView c : views(a, Ui.CardView.class)) out.add(c.title);
        return out;
    }

    /** Whether any visible text view (dialog bodies among them) holds the text. */
    static boolean shows(Activity a, String text) {
        for (android.widget.TextView t : views(a, android.widget.TextView.class))
            if (t.getText().toString().contains(text)) return true;
        return false;
    }

    /** Signs in through AuthActivity as the user does. */
    AuthActivity signIn(String name, String pass) { return auth(name, pass, "ВОЙТИ"); }

    /** A level of the player's own, published from МОИ УРОВНИ; returns its server id. */
    int publish(String name, int difficulty) {
        Level l = Official.easy();
        l.settings.name = name; l.settings.localId = "loc_" + name; l.settings.difficulty = difficulty;
        l.settings.author = Store.user();
        Store.writeFile(new File(Store.levels(), l.settings.localId + ".gdl"), l.toJson());
        MyLevelsActivity my = open(MyLevelsActivity.class);
        while (!my.cur().settings.name.equals(name)) my.move(1);
        click(my, "ОПУБЛИКОВАТЬ");
        return my.cur().settings.serverId;
    }

    /** Registers through AuthActivity as the user does; leaves the token in Store. */
    AuthActivity signUp(String name, String pass) { return auth(name, pass, "РЕГИСТРАЦИЯ"); }

    static AuthActivity auth(String name, String pass, String button) {
        Store.setAccount("", "", false);
        AuthActivity auth = open(AuthActivity.class);
        auth.name.setText(name);
        auth.pass.setText(pass);
        click(auth, button);
        return auth;
    }
}
