/*
 * Drives the online features end to end through their screens: each test signs accounts up or in,
 * taps labelled buttons and cards, answers prompts, then checks both what the screen shows and
 * what the server holds through direct Api calls. The signed-in account is shared state, so every
 * signUp or signIn changes who the following taps and Api calls act as. Several tests point Store
 * at port 9 to lose the connection and then restore server.port() before the next online step, so
 * the order of steps inside a test matters. slowServer gives one test a reply it can hold back, to
 * check a late answer against a tab opened meanwhile.
 */
package com.syrevio.geodash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The online jobs, each from its own screen, against the stand-in server. */
public class OnlineTest extends GameTest {

    /**
     * Builds the Intent that opens screen c with one string extra; the tests use it for extras
     * such as mode, user and tab, which choose what the screen lists.
     */
    static Intent mode(Class<?> c, String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), c).putExtra(key, value);
    }

    /**
     * Bob publishes, then Alice finds the level, saves it offline, plays the saved copy, likes it
     * from the online list and comments on it; the server must then count exactly one like.
     */
    @Test public void publishedLevelIsFoundSavedPlayedLikedAndCommented() {
        signUp("Bob", "pass1");
        // publish returns the level's server id, which every card title below embeds.
        int id = publish("Рывок", 3);
        assertTrue(id > 0);

        signUp("Alice", "pass2");
        SearchActivity search = open(SearchActivity.class, mode(SearchActivity.class, "mode", "levels"));
        // The lower-case fragment "рыв" must find "Рывок", so search matches part of the name
        // regardless of case.
        search.query.setText("рыв");
        click(search, "ИСКАТЬ");
        assertNotNull(card(search, "#" + id + "  Рывок"));
        // Searching for "#" plus the id must narrow the result to exactly one card.
        search.query.setText("#" + id);
        click(search, "ИСКАТЬ");
        assertEquals(1, cardTitles(search).size());
        clickCard(search, "#" + id + "  Рывок");
        click(search, "Сохранить офлайн");
        assertTrue(Store.isSaved(id));

        LevelListActivity saved = open(LevelListActivity.class, mode(LevelListActivity.class, "mode", "saved"));
        // Saved cards put the name first and then the id, the reverse of search and online cards.
        clickCard(saved, "Рывок  #" + id);
        click(saved, "Играть");
        // The game started from the saved copy must carry the server id, which links the offline
        // file back to the online level.
        assertEquals(id, next(saved, GameActivity.class).view.level.settings.serverId);

        LevelListActivity online = open(LevelListActivity.class, mode(LevelListActivity.class, "mode", "online"));
        clickCard(online, "#" + id);
        click(online, "Лайк");
        clickCard(saved, "Рывок");
        click(saved, "Комментарии");
        click(saved, "НАПИСАТЬ");
        answer(saved, "огонь");
        // The card is opened again to read back the comment just posted, which is shown as the
        // author's name, a colon and the text.
        clickCard(saved, "Рывок");
        click(saved, "Комментарии");
        assertTrue(shows(saved, "Alice: огонь"));
        assertEquals(1, Api.level(id).optInt("likes"));
    }

    /**
     * A level uploaded with copyMode 1 and copyPassword "777" can only be copied with that
     * password: "000" leaves my levels empty, while "777" adds a copy whose name gains " (копия)".
     */
    @Test public void copyToMineAsksForTheAuthorsPassword() {
        signUp("Bob", "pass1");
        Level l = Official.easy();
        l.settings.copyMode = 1; l.settings.copyPassword = "777";
        int id = Api.uploadLevel(l);
        LevelListActivity online = open(LevelListActivity.class, mode(LevelListActivity.class, "mode", "online"));
        clickCard(online, "#" + id);
        click(online, "Копировать в мои");
        answer(online, "000");
        assertTrue(Store.myLevels().isEmpty());
        clickCard(online, "#" + id);
        click(online, "Копировать в мои");
        answer(online, "777");
        assertEquals("Neon Start (копия)", Store.myLevels().get(0).settings.name);
    }

    /**
     * Alice sends a request from Bob's profile, Bob accepts it as himself, and each then sees the
     * other; Alice finally removes Bob after confirming with "ДА".
     */
    @Test public void friendRequestAcceptedShowsBothInFriends() {
        signUp("Bob", "pass1");
        signUp("Alice", "pass2");
        ProfileActivity bob = open(ProfileActivity.class, mode(ProfileActivity.class, "user", "Bob"));
        click(bob, "В ДРУЗЬЯ");

        signIn("Bob", "pass1");
        FriendsActivity friends = open(FriendsActivity.class);
        // A pending request is titled with the name plus "  [заявка]"; after accepting, only the
        // plain name card may remain.
        clickCard(friends, "Alice  [заявка]");
        click(friends, "Принять");
        assertNotNull(card(friends, "Alice"));
        assertNull(card(friends, "Alice  [заявка]"));

        signIn("Alice", "pass2");
        friends = open(FriendsActivity.class);
        assertNotNull(card(friends, "Bob"));
        clickCard(friends, "Bob");
        click(friends, "Удалить из друзей");
        click(friends, "ДА");
        assertNull(card(friends, "Bob"));
    }

    @Test public void searchFindsPlayersAndTheTop() {
        signUp("Bob", "pass1");
        signUp("Alice", "pass2");
        SearchActivity users = open(SearchActivity.class, mode(SearchActivity.class, "mode", "users"));
        users.query.setText("bo");
        click(users, "ИСКАТЬ");
        // "bo" must match Bob only, not Alice.
        assertEquals(1, cardTitles(users).size());
        clickCard(users, "Bob");
        click(users, "Его уровни");
        assertEquals("user:Bob", next(users, LevelListActivity.class).mode);
        // With the server unreachable, a new search for "ali" must not leave Bob's earlier result
        // on screen.
        Store.setServer("127.0.0.1", 9, Store.site());      // offline, another name
        users.query.setText("ali");
        click(users, "ИСКАТЬ");
        assertNull(card(users, "Bob"));
        Store.setServer("127.0.0.1", server.port(), Store.site());
        SearchActivity top = open(SearchActivity.class, mode(SearchActivity.class, "mode", "top"));
        // Both signed-up players appear in the top list.
        assertEquals(2, cardTitles(top).size());
        assertEquals(15, top.bg.bgId);                      // in the players' colours
        // The tabs switch the same screen between level search and player search without opening a
        // new activity.
        click(top, "УРОВНИ");
        assertEquals("ПОИСК УРОВНЕЙ", top.headTitle());
        click(top, "ИГРОКИ");
        assertEquals("users", top.mode);
    }

    @Test public void adminMakesALevelDailyAndDailyShowsIt() {
        signUp("Bob", "pass1");
        int id = publish("Дневной", 2);
        // signUp returns the AuthActivity it used; only the DemoAdmin account gets the "АДМИНКА"
        // button, as the next test checks for the others.
        AuthActivity auth = signUp("DemoAdmin", "admin");
        MainActivity main = next(auth, MainActivity.class);
        click(main, "АДМИНКА");
        AdminActivity admin = next(main, AdminActivity.class);
        click(admin, "УРОВНИ");
        clickCard(admin, "#" + id);
        click(admin, "Сделать DAILY");

        DailyActivity daily = open(DailyActivity.class);
        assertEquals("Дневной", daily.curLevel().optString("name"));
        // A positive secondsLeft shows the daily came with a running countdown.
        assertTrue(daily.cur().optLong("secondsLeft") > 0);
        // Saving with the server gone must store nothing and explain why in a toast.
        Store.setServer("127.0.0.1", 9, Store.site());
        click(daily, "СОХРАНИТЬ");
        assertFalse(Store.isSaved(id));
        assertEquals("Нет сети и уровень не сохранён", ShadowToast.getTextOfLatestToast());
        Store.setServer("127.0.0.1", server.port(), Store.site());
        click(daily, "СОХРАНИТЬ");
        assertTrue(Store.isSaved(id));
        click(daily, "ИГРАТЬ");
        assertEquals(id, next(daily, GameActivity.class).view.level.settings.serverId);
    }

    @Test public void adminBansAndOthersAreNotAdmins() throws Exception {
        signUp("Bob", "pass1");
        AuthActivity auth = signUp("Carl", "pass3");
        assertNull(button(next(auth, MainActivity.class), "АДМИНКА"));
        // The admin endpoint refuses a non-admin token, which rawGet reports as null.
        assertNull(Api.rawGet("/api/admin/stats"));
        Store.setAccount(Store.token(), "demoadmin", false);    // the name alone, with the server's flag unset
        assertNull(button(open(MainActivity.class), "АДМИНКА"));
        signUp("DemoAdmin", "admin");
        AdminActivity admin = open(AdminActivity.class);
        // The stats must mention 3, the number of accounts signed up so far.
        assertTrue(admin.stats.contains("3"));

        // a players' list that comes late does not land on the levels tab opened meanwhile
        CountDownLatch asked = new CountDownLatch(1), go = new CountDownLatch(1);
        // The first request to this server is answered with "{}" at once, the second with the
        // one-player list only after go opens.
        ServerSocket slow = slowServer("[{\"name\":\"Zed\"}]", asked, go);
        Store.setServer("127.0.0.1", slow.getLocalPort(), Store.site());
        // reload sends its requests to the slow server; asked opens once the second of them has
        // arrived and is being held.
        admin.reload();
        assertTrue(asked.await(20, TimeUnit.SECONDS));
        // Pointing back at the test server before tapping "УРОВНИ" makes the levels tab load
        // normally while the players' reply is still held.
        Store.setServer("127.0.0.1", server.port(), Store.site());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Api.POOL;
        long done = pool.getCompletedTaskCount();
        button(admin, "УРОВНИ").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        while (pool.getCompletedTaskCount() == done || pool.getActiveCount() > 1 || !pool.getQueue().isEmpty()) Thread.sleep(5);
        // Releases the held players' list only now, so it arrives after the levels tab took over.
        go.countDown();
        idle();
        slow.close();
        assertNull(card(admin, "#"));
        click(admin, "ИГРОКИ");

        // The ban is checked through Bob's next sign-in, which must fail with the blocked message
        // and leave nobody logged in.
        clickCard(admin, "Bob");
        click(admin, "Забанить");
        AuthActivity bob = signIn("Bob", "pass1");
        assertFalse(Store.loggedIn());
        assertEquals("Аккаунт заблокирован", bob.text);
    }

    /** Answers its first request at once, and its second with `second` once `go` opens. */
    static ServerSocket slowServer(String second, CountDownLatch asked, CountDownLatch go) throws Exception {
        // Port 0 takes any free port on the loopback address; callers read it back with
        // getLocalPort.
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Accepts exactly two connections, one after another, closing each socket after its
            // reply.
            for (int n = 0; n < 2; n++) try (Socket s = ss.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                // Skips the request line and headers up to the blank line that ends them; any body
                // is left unread.
                while (!in.readLine().isEmpty()) { }
                // Only the second request signals asked and then blocks on go, which is what lets
                // the test hold that reply.
                if (n == 1) { asked.countDown(); go.await(); }
                byte[] b = (n == 0 ? "{}" : second).getBytes(StandardCharsets.UTF_8);
                // The exact Content-Length and "Connection: close" let the client read the whole
                // body and stop.
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().write(b);
            } catch (Exception ignored) { }
        }).start();
        return ss;
    }

    @Test public void songDownloadsByIdWithTheServersName() throws Exception {
        File music = new File(serverData, "music");
        music.mkdirs();
        // 9000 bytes is above the 8 KB floor that RulesTest checks, so the file counts as a song;
        // 7.json supplies the title shown on the card.
        Files.write(new File(music, "7.mp3").toPath(), new byte[9000]);
        Files.writeString(new File(music, "7.json").toPath(), "{\"name\":\"Ночной драйв\",\"artist\":\"Сова\"}");
        SongsActivity songs = open(SongsActivity.class);
        click(songs, "СКАЧАТЬ ПО ID");
        answer(songs, "7");
        assertTrue(Music.isCached(7));
        assertNotNull(card(songs, "Ночной драйв"));
        clickCard(songs, "Ночной драйв");
        click(songs, "Удалить");
        click(songs, "ДА");
        assertFalse(Music.isCached(7));
    }

    /**
     * A like made while offline is written to queue.json and sent by the next sync, which empties
     * the queue to "[]".
     */
    @Test public void likeMadeOfflineGoesOutOnTheNextSync() {
        signUp("Bob", "pass1");
        int id = Api.uploadLevel(Official.easy());
        LevelListActivity online = open(LevelListActivity.class, mode(LevelListActivity.class, "mode", "online"));
        int port = Store.port();
        Store.setServer("127.0.0.1", 9, Store.site());       // the server goes away
        clickCard(online, "#" + id);
        click(online, "Лайк");
        // The queued entry is recognised by its tag, "like:" followed by the level id.
        assertTrue(Store.readFile(new File(Store.assets(), "queue.json")).contains("like:" + id));
        Store.setServer("127.0.0.1", port, Store.site());
        MainActivity main = open(MainActivity.class);
        click(main, "СИНХРО");
        assertEquals("Синхронизировано", main.status);
        assertEquals(1, Api.level(id).optInt("likes"));
        assertEquals("[]", Store.readFile(new File(Store.assets(), "queue.json")));
    }

    @Test public void updateCheckSaysCurrentThenOffersANewerVersion() throws Exception {
        // Offering 1.6.0 gets the "already latest" message naming that version, so 1.6.0 is not
        // treated as newer.
        Files.writeString(new File(serverData, "version.json").toPath(), "{\"version\":\"1.6.0\"}");
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, "ОБНОВЛЕНИЕ");
        assertTrue(shows(settings, "У тебя последняя версия (1.6.0)"));
        click(settings, "OK");

        // A 250,000-byte package with notes; after "ОБНОВИТЬ" the file under updates/GEO_DASH.apk
        // must have exactly that length.
        Files.write(new File(serverData, "next.apk").toPath(), new byte[250_000]);
        Files.writeString(new File(serverData, "version.json").toPath(),
                "{\"version\":\"1.7.0\",\"apk\":\"next.apk\",\"notes\":\"новые уровни\"}");
        click(settings, "ОБНОВЛЕНИЕ");
        assertTrue(shows(settings, "новые уровни"));
        click(settings, "ОБНОВИТЬ");
        File apk = new File(Store.assets(), "updates/GEO_DASH.apk");
        assertEquals(250_000, apk.length());
        click(settings, "ОТКРЫТЬ НАСТРОЙКИ");                // allow installs from the game, come back
        // Granting install permission and then resuming the screen makes it start the install,
        // pointed at the downloaded file through a content URI.
        org.robolectric.Shadows.shadowOf(settings.getPackageManager()).setCanRequestPackageInstalls(true);
        settings.onResume();
        Intent install = org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals("content://com.syrevio.geodash.files/updates/GEO_DASH.apk", install.getData().toString());
    }

    /**
     * The admin rewards and resets Bob, rates and moves his levels, then deletes him, checked from
     * both the lists and Bob's own account.
     */
    @Test public void adminRatesMovesRewardsAndRemoves() {
        signUp("Bob", "pass1");
        int first = publish("Первый", 2), second = publish("Второй", 2);
        signUp("DemoAdmin", "admin");
        AdminActivity admin = open(AdminActivity.class);
        clickCard(admin, "Bob");
        click(admin, "Выдать награды");
        // The first answer is the stars, later read back as 15 on Bob's account.
        answer(admin, "15"); answer(admin, "2"); answer(admin, "1");
        clickCard(admin, "Bob");
        click(admin, "Сбросить пароль");
        answer(admin, "newpass");
        click(admin, "УРОВНИ");
        clickCard(admin, "#" + first);
        click(admin, "EPIC");
        // Toggling twice takes the offline-pack count from 1 back to 0.
        for (int packs = 1; packs >= 0; packs--) {             // into the offline pack and out again
            clickCard(admin, "#" + first);
            click(admin, "Офлайн-пак вкл/выкл");
            assertEquals(packs, Api.offlinePacks().length());
        }
        clickCard(admin, "#" + second);
        click(admin, "Сделать DAILY");
        // Moving the daily to weekly leaves the daily with no level, which is checked below.
        click(admin, "DAILY → WEEKLY");
        click(admin, "ДА");

        LevelListActivity epic = open(LevelListActivity.class, mode(LevelListActivity.class, "mode", "epic"));
        assertEquals(1, cardTitles(epic).size());
        assertNotNull(card(epic, "#" + first + "  Первый [EPIC]"));
        // The level rated EPIC also appears in the featured list.
        assertNotNull(card(open(LevelListActivity.class, mode(LevelListActivity.class, "mode", "featured")), "#" + first));
        DailyActivity week = open(DailyActivity.class, mode(DailyActivity.class, "tab", "weekly"));
        assertEquals("Второй", week.curLevel().optString("name"));
        assertNull(week.daily.optJSONObject("level"));

        signIn("Bob", "newpass");
        assertEquals(15, Api.me().optInt("stars"));
        signIn("DemoAdmin", "admin");
        admin = open(AdminActivity.class);
        clickCard(admin, "Bob");
        click(admin, "Удалить игрока");
        click(admin, "ДА");
        assertNull(card(admin, "Bob"));
        // Deleting Bob also removes his levels, so the recent list comes back empty.
        assertEquals(0, Api.levels("", "recent", -1).length());
    }
}
