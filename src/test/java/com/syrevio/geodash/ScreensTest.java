/*
 * Drives the local screens through taps and checks either the next activity each one starts or
 * what Store saved: the menus and editor hub, first start, sign-in with a saved, stale or doubled
 * attempt, the profile, my levels and settings. Screens are started with open and stepped with
 * click and answer; tests that need no connection point Store at port 9.
 */
package com.syrevio.geodash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Sign-in, the menus and hubs, my levels, profile and settings. */
public class ScreensTest extends GameTest {

    @Test public void editorHubOpensMyLevelsCopiedAndSongs() {
        signUp("Bob", "pass1");
        MainActivity main = open(MainActivity.class);
        click(main, "EDITOR");
        EditorActivity hub = next(main, EditorActivity.class);
        click(hub, "МОИ УРОВНИ");
        // The same MyLevelsActivity serves both buttons, and its copied flag tells which list it
        // shows.
        assertFalse(next(hub, MyLevelsActivity.class).copied);
        click(hub, "СКОПИРОВАННЫЕ");
        assertTrue(next(hub, MyLevelsActivity.class).copied);
        click(hub, "МОИ ПЕСНИ");
        next(hub, SongsActivity.class);
        click(hub, "НАЗАД");
        assertTrue(hub.isFinishing());
    }

    @Test public void friendsSaysSoWhenThereIsNoConnection() {
        Store.setServer("127.0.0.1", 9, Store.site());
        MainActivity main = open(MainActivity.class);
        click(main, "ДРУЗЬЯ");
        FriendsActivity friends = next(main, FriendsActivity.class);
        // With no connection the friends list shows a single "Нет сети" card instead of friends.
        assertNotNull(card(friends, "Нет сети"));
    }

    @Test public void creatorOpensEveryOnlineScreen() {
        CreatorActivity creator = open(CreatorActivity.class);
        // Each tile's label is paired with the class it must start.
        String[][] tiles = {{"SAVED", "LevelListActivity"}, {"SEARCH", "SearchActivity"},
            {"DAILY", "DailyActivity"}, {"WEEKLY", "DailyActivity"}, {"FEATURED", "LevelListActivity"},
            {"EPIC", "LevelListActivity"}, {"USERS", "SearchActivity"}, {"TOP", "SearchActivity"},
            {"MY LEVELS", "EditorActivity"}, {"ONLINE", "LevelListActivity"},
            {"FRIENDS", "FriendsActivity"}, {"ACCOUNT", "ProfileActivity"}};
        for (String[] t : tiles) {
            click(creator, t[0]);
            // The label is the failure message, and each getNextStartedActivity call takes the
            // intent this tap started.
            assertEquals(t[0], "com.syrevio.geodash." + t[1],
                    org.robolectric.Shadows.shadowOf(creator).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test public void firstStartRendersTheSoundtrackSyncsAndShowsOnline() {
        signUp("Bob", "pass1");
        // started is static, so clearing it makes this MainActivity do the first-start work again:
        // render the soundtrack, sync, then report "Готово".
        MainActivity.started = false;
        MainActivity main = open(MainActivity.class);
        assertEquals("Готово", main.status);
        assertTrue(Api.online);
        assertEquals("Bob", main.account.optString("name"));
        // Every official level's song must be in the music cache afterwards.
        for (Level l : Official.all()) assertTrue(Music.isCached(l.settings.songId));
        click(main, "SAVED");
        next(main, LevelListActivity.class);
    }

    @Test public void savedTokenSignsInByItselfAndOfflinePlayWhenTheServerIsDown() {
        signUp("Bob", "pass1");
        // A saved token skips the form and goes straight to the main menu.
        AuthActivity again = open(AuthActivity.class);
        next(again, MainActivity.class);

        Store.setServer("127.0.0.1", 9, Store.site());
        AuthActivity down = open(AuthActivity.class);         // no answer: straight in, as it is
        next(down, MainActivity.class);
    }

    @Test public void aSecondTapWhileSigningInDoesNothing() {
        Api.register("Bob", "pass1");
        AuthActivity auth = open(AuthActivity.class);
        auth.name.setText("Bob"); auth.pass.setText("pass1");
        Ui.GdBtn login = button(auth, "ВОЙТИ");
        login.performClick();
        // Runs only what is already posted on the main looper, so the first tap has begun signing
        // in but not finished when the second tap lands.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();   // "Вхожу…"
        login.performClick();
        idle();
        next(auth, MainActivity.class);
        // next took the one MainActivity started; no second start may follow.
        assertNull(org.robolectric.Shadows.shadowOf(auth).getNextStartedActivity());
    }

    @Test public void staleTokenAsksToSignInAgain() {
        Store.setAccount("not-a-token", "Ghost", false);
        Store.putCache("me", "{\"name\":\"Ghost\"}");          // from an earlier session
        AuthActivity auth = open(AuthActivity.class);
        // The stale token is dropped with this message and no screen is opened.
        assertEquals("Сохранённый вход больше не подходит — войди заново", auth.text);
        assertFalse(Store.loggedIn());
        assertNull(org.robolectric.Shadows.shadowOf(auth).getNextStartedActivity());
    }

    @Test public void ownProfileShowsServerAndLocalStatsAndLogsOut() {
        signUp("Bob", "pass1");
        ProfileActivity me = open(ProfileActivity.class);
        assertNotNull(card(me, "Bob"));
        assertNotNull(card(me, "Локально"));
        click(me, "ВЫЙТИ");
        assertFalse(Store.loggedIn());
        click(me, "ВОЙТИ");
        // After logout the last two text fields on the screen are the name and password of the
        // sign-in form.
        java.util.List<android.widget.EditText> f = views(me, android.widget.EditText.class);
        f.get(f.size() - 2).setText("Eve");
        f.get(f.size() - 1).setText("pass5");
        click(me, "РЕГИСТРАЦИЯ");
        assertEquals("Eve", Store.user());
        assertNotNull(card(me, "Eve"));
    }

    @Test public void myLevelsCreateCopyAndDelete() {
        MyLevelsActivity my = open(MyLevelsActivity.class);
        click(my, "СОЗДАТЬ");
        EditorCanvasActivity ed = next(my, EditorCanvasActivity.class);
        // One block placed at (45, 15); leaving the editor saves it, and onResume is called by
        // hand to reload the list.
        ed.view.place(45, 15);
        click(ed, "ВЫХОД");
        my.onResume();
        assertEquals(1, my.cur().objects.size());
        click(my, "КОПИЯ");
        // myLevels(true) is the copied list, where the copy carries " (копия)" after the original
        // name.
        assertEquals(1, Store.myLevels(true).size());
        assertEquals(my.cur().settings.name + " (копия)", Store.myLevels(true).get(0).settings.name);
        click(my, "УДАЛИТЬ");
        click(my, "ДА");
        assertTrue(Store.myLevels(false).isEmpty());
    }

    @Test public void settingsSaveServerAndVolumesAndClearTheCache() {
        Store.putCache("levels", "[]");
        SettingsActivity s = open(SettingsActivity.class);
        s.port.setText("4040");
        s.music.setProgress(59);
        click(s, "СОХРАНИТЬ");
        assertEquals(4040, Store.port());
        // The slider's 59 is saved as a volume of 0.59, and a fresh settings screen shows 59
        // again.
        assertEquals(0.59f, Store.musicVolume(), 1e-6);
        assertEquals(59, open(SettingsActivity.class).music.getProgress());
        click(s, "ОЧИСТИТЬ КЭШ");
        click(s, "ДА");
        // Clearing after confirmation leaves the cache folder empty.
        assertEquals(0, Store.cache().listFiles().length);
    }
}
