/*
 * Checks the jobs that report to or pull from the server during play and editing: run reports and
 * their stars, the multiplayer room, the sync that stores daily, weekly and offline-pack levels
 * with their songs, and the editor's server track, upload, saved pieces and server images. Levels
 * come from shortLevel or the editor helpers, files for the server go under serverData, and
 * results are read back through Api, Store or the editor's level.
 */
package com.syrevio.geodash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Run reports, the multiplayer room, sync and the editor's online parts. */
public class ServerJobsTest extends GameTest {

    /**
     * A difficulty-3 level with its finish at 8, whose localId is its name so that each built
     * level has its own id.
     */
    static Level shortLevel(String name) {
        Official.LevelBuilder b = new Official.LevelBuilder(name, 3, 0, "");
        b.finish(8);
        b.level.settings.localId = name;
        return b.build();
    }

    @Test public void finishedRunIsReportedAndEarnsStars() {
        signUp("Bob", "pass1");
        int id = Api.uploadLevel(shortLevel("Спринт"));
        signUp("Alice", "pass2");
        Level l = Api.downloadLevel(id);
        GameView gv = GameplayTest.play(l, false);
        // Steps at most 480 frames, stopping as soon as the run finishes; idle then lets the
        // report reach the server.
        for (int i = 0; i < 480 && !gv.eng.finished; i++) gv.stepOnce(GameplayTest.STEP);
        idle();
        JSONObject me = Api.me();
        // Difficulty 3 earns Gd.DIFF_STARS[3], and a second report of the same level must not add
        // more.
        assertEquals(Gd.DIFF_STARS[3], me.optInt("stars"));
        assertEquals(1, me.optInt("attempts"));
        Api.complete(id, 100, 1, 0);                 // a second report of the same run
        assertEquals(Gd.DIFF_STARS[3], Api.me().optInt("stars"));
    }

    @Test public void multiplayerLevelJoinsARoomAndSeesTheOthers() {
        signUp("Bob", "pass1");
        Level l = shortLevel("Толпа");
        l.settings.multiplayer = true; l.settings.maxPlayers = 4;
        int id = Api.uploadLevel(l);
        String room = Api.mpJoin(id, 4);
        // Bob joins and posts a state, so the room has a player before Alice arrives.
        Api.mpState(room, 100, 15, 0, 1, false, false, 10, 0);

        String bob = Store.token();
        signUp("Alice", "pass2");
        GameActivity game = (GameActivity) GameplayTest.play(Api.downloadLevel(id), false).getContext();
        // Opening the same multiplayer level puts Alice in Bob's room, and one tick fetches its
        // players.
        assertEquals(room, game.view.mpRoom);
        game.view.mpTick();
        idle();
        assertEquals("Bob", game.view.mpPlayers.optJSONObject(0).optString("name"));
        // Closing the game leaves the room, which clears mpRoom; Bob's next state call then
        // returns an empty players list.
        game.onDestroy();
        idle();
        assertNull(game.view.mpRoom);
        Store.setAccount(bob, "Bob", false);
        assertEquals(0, Api.mpState(room, 0, 0, 0, 1, false, false, 0, 0).optJSONArray("players").length());
    }

    @Test public void syncSavesDailyWeeklyAndOfflinePacksWithTheirSongs() throws Exception {
        File music = new File(serverData, "music");
        music.mkdirs();
        // 9000 bytes, above the 8 KB that RulesTest requires of a song.
        Files.write(new File(music, "5.mp3").toPath(), new byte[9000]);
        signUp("DemoAdmin", "admin");
        Level withSong = shortLevel("Пак");
        withSong.settings.songId = 5;
        int pack = Api.uploadLevel(withSong), day = Api.uploadLevel(shortLevel("День")),
                week = Api.uploadLevel(shortLevel("Неделя"));
        Api.rawPost("/api/admin/offline", "{\"id\":" + pack + ",\"offline\":true}");
        Api.rawPost("/api/admin/daily", "{\"id\":" + day + "}");
        Api.rawPost("/api/admin/weekly", "{\"id\":" + week + "}");

        signUp("Bob", "pass1");
        Store.setServer("127.0.0.1", 9, Store.site());
        Api.friendAction("request", "DemoAdmin");               // made offline: queued
        Store.setServer("127.0.0.1", server.port(), Store.site());
        SettingsActivity s = open(SettingsActivity.class);
        // Sync must save the three marked levels, cache song 5 used by the pack level, and send
        // the friend request queued offline, which DemoAdmin then sees.
        click(s, "СИНХРОНИЗАЦИЯ");
        assertTrue(Store.isSaved(pack) && Store.isSaved(day) && Store.isSaved(week));
        assertTrue(Music.isCached(5));
        assertEquals(day, Store.loadSaved(day).settings.serverId);
        signIn("DemoAdmin", "admin");
        assertEquals("Bob", Api.friendRequests().optJSONObject(0).optString("name"));
    }

    @Test public void editorPicksAServerTrackAndUploads() throws Exception {
        File music = new File(serverData, "music");
        music.mkdirs();
        Files.write(new File(music, "12.mp3").toPath(), new byte[9000]);
        Files.writeString(new File(music, "12.json").toPath(), "{\"name\":\"Гроза\"}");
        signUp("Bob", "pass1");
        Level l = new Level();
        l.settings.localId = "mine";
        EditorCanvasActivity ed = EditorTest.editor(l);
        click(ed, "НАСТР.");
        click(ed, "ТРЕК С САЙТА");
        click(ed, "#12  Гроза");
        click(ed, "СОХРАНИТЬ");
        // Picking track 12 takes both its id and the name from 12.json into the level's settings.
        assertEquals(12, ed.level.settings.songId);
        assertEquals("Гроза", ed.level.settings.songName);
        click(ed, "СЕРВЕР");
        int id = ed.level.settings.serverId;
        assertTrue(id > 0);
        assertEquals(12, Api.level(id).optInt("songId"));
        // Uploading writes the new server id into the level, and the data stored on the server
        // carries it too.
        assertEquals(id, Level.parse(Api.level(id).optString("data")).settings.serverId);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)        // image files decoded as a device does
    @Test public void savedPiecesAndServerImagesArePlaced() throws Exception {
        File images = new File(serverData, "images");
        images.mkdirs();
        // An 8 by 8 PNG served as image 3, whose width is checked at the end.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", new File(images, "3.png"));
        Level l = new Level();
        l.settings.localId = "mine";
        EditorTest.obj(l, 1, 0, 0);
        EditorTest.obj(l, 20, 30, 0);
        EditorCanvasActivity ed = EditorTest.editor(l);
        click(ed, "EDIT");
        // Both objects are selected, so the saved piece holds the two of them.
        ed.sel.add(0); ed.sel.add(1);
        Store.writeFile(Builds.file(), "[{\"Name\":\"Арка\"");        // a library cut off mid-write
        click(ed, "СОХР. КОНСТР.");
        answer(ed, "Ступень");
        // The damaged library is set aside unchanged as builds.bad.json before the new piece is
        // saved.
        assertEquals("[{\"Name\":\"Арка\"", Store.readFile(new File(Store.assets(), "builds.bad.json")));
        click(ed, "BUILD");
        click(ed, "Конструкции");
        assertNotNull(ed.piece);
        ed.view.place(305, 5);
        // Placing the two-object piece at (305, 5) brings the level to 4 objects, the first new
        // one at x 300.
        assertEquals(4, ed.level.objects.size());
        assertEquals(300, ed.level.objects.get(2).x, 0);

        click(ed, "Картинки");
        click(ed, "С САЙТА");
        click(ed, "#3  #3");
        ed.view.place(605, 5);
        // The picked server image becomes the fifth object, index 4, with imageId 3.
        assertEquals(3, ed.level.objects.get(4).imageId);
        assertEquals(8, Images.get(3).getWidth());        // drawn from its file, not as "IMG"
    }
}
