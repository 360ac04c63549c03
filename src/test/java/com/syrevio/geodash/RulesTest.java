/*
 * Checks, mostly through Store, Api and the engine directly, the rules the screens rely on: how
 * runs add up into progress, how the offline queue recovers and keeps one entry per tag, how
 * offline answers fall back on the cache and on saved copies, and how versions, practice, level
 * parsing and the soundtrack behave. Each test builds its own data, and tests that need to be
 * offline point Store at port 9.
 */
package com.syrevio.geodash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;

/** The rules and error paths the jobs rest on: progress, the queue, caches, versions, practice. */
public class RulesTest extends GameTest {

    @Test public void runsMergeIntoProgressAndTheQueueKeepsOneEntryPerTag() throws Exception {
        Level l = Official.easy();
        // For three runs, the best percentage 40 is kept, p[1] of 6 matches the sum 3+2+1 of the
        // second arguments, and p[2] of 2 is the largest of the third ones (1, 2, 0).
        Store.recordRun(l, 40, 3, 1, false);
        Store.recordRun(l, 25, 2, 2, true);
        Store.recordRun(l, 10, 1, 0, false);
        double[] p = Store.progress(l);
        assertEquals(40, p[0], 0);
        assertEquals(6, (int) p[1]);
        assertEquals(2, (int) p[2]);
        assertTrue(p[3] > 0.5);

        Store.setServer("127.0.0.1", 9, Store.site());
        Store.writeFile(new File(Store.assets(), "queue.json"), "[{\"path\":");   // cut off mid-write
        // Two likes for level 4 share the tag "like:4" and keep a single entry; with the complete,
        // the damaged file's content gives way to exactly 2 entries, and flushQueue sends none
        // while offline.
        Api.like(4);
        Api.like(4);
        Api.complete(4, 50, 2, 0);
        assertEquals(0, Store.flushQueue());
        JSONArray q = new JSONArray(Store.readFile(new File(Store.assets(), "queue.json")));
        assertEquals(2, q.length());
        assertEquals("complete:4", q.getJSONObject(1).getString("tag"));
    }

    @Test public void offlineAnswersComeFromTheCacheAndSavedCopies() throws Exception {
        signUp("Bob", "pass1");
        int id = Api.uploadLevel(Official.hard());
        assertEquals(1, Api.levels("", "recent", -1).length());
        Api.downloadLevel(id);
        new File(serverData, "music").mkdirs();
        Files.write(new File(serverData, "music/9.mp3").toPath(), new byte[100]);

        assertNull(Music.ensureSong(9));                  // a file of 8 KB or less is no song
        Store.setServer("127.0.0.1", 9, Store.site());
        // Offline, the listing asked for earlier is answered from the cache and Api.online turns
        // false.
        assertEquals(1, Api.levels("", "recent", -1).length());
        assertFalse(Api.online);
        // The downloaded level comes back from its saved copy, while an id never downloaded gives
        // null.
        assertEquals("Static Rush", Api.downloadLevel(id).settings.name);
        assertNull(Api.downloadLevel(id + 1));
        assertNull(Api.rawGet("/api/me"));
    }

    @Test public void updateCheckComparesVersionsAndSaysWhenOffline() {
        assertTrue(Updater.isNewer("1.6.1", "1.6.0"));
        // The leading "v" is ignored and parts compare as numbers, so 10 beats 9; "1.6" is not
        // newer than "1.6.0", and an empty version never is.
        assertTrue(Updater.isNewer("v1.10.0", "1.9.9"));
        assertFalse(Updater.isNewer("1.6", "1.6.0"));
        assertFalse(Updater.isNewer("", "1.6.0"));
        Store.setServer("127.0.0.1", 9, Store.site());
        SettingsActivity s = open(SettingsActivity.class);
        click(s, "ОБНОВЛЕНИЕ");
        assertTrue(shows(s, "Нет связи с интернетом."));
    }

    @Test public void practiceRespawnsAtTheLastCheckpointAndNormalPlayAtTheStart() {
        Official.LevelBuilder b = GameplayTest.level();
        b.spike(20);
        Engine e = new Engine();
        e.init(b.build(), true);
        GameplayTest.run(e, 1.0);
        // The checkpoint is taken one second in, before the spike at 20 kills the player.
        e.addCheckpoint(e.p1);
        double cx = e.p1.x;
        GameplayTest.run(e, 3.0);
        assertTrue(e.dead);
        e.restart();
        assertEquals(cx, e.p1.x, 0.001);
        e.practice = false;
        // With practice off, restart ignores the checkpoint and returns to x 0.
        e.restart();
        assertEquals(0, e.p1.x, 0.001);
    }

    @Test public void brokenLevelFilesReadAsEmptyLevels() {
        assertNotNull(Level.parse("not json"));
        // A non-object entry in Objects is skipped and an unreadable portal reads as 0; safe turns
        // both "/" and "." into "_".
        assertTrue(Level.parse("{\"Objects\":[1,{\"TypeId\":20,\"Portal\":\"???\"}]}").objects.size() == 1);
        assertEquals(0, Level.parse("{\"Objects\":[{\"Portal\":\"???\"}]}").objects.get(0).portal);
        assertEquals("a_b_c", Store.safe("a/b.c"));
    }

    /** Strength of one frequency in the samples (Goertzel). */
    static double power(float[] x, int midi) {
        // Goertzel: w is the target pitch in radians per sample and c = 2 cos w drives the
        // two-term recurrence below.
        double w = 2 * Math.PI * Soundtrack.freq(midi) / Soundtrack.RATE, c = 2 * Math.cos(w), s1 = 0, s2 = 0;
        for (float v : x) { double s0 = v + c * s1 - s2; s2 = s1; s1 = s0; }
        // The squared magnitude of that frequency over the whole buffer.
        return s1 * s1 + s2 * s2 - c * s1 * s2;
    }

    @Test public void soundtrackPadAndLeadPlayTheChordInKey() {
        // C major on its fourth degree (F): the pad's F4 and the lead's F5, no B flat (70, 82)
        Soundtrack.Track t = new Soundtrack.Track(-9, "F", 120, 8, 60, new int[]{0, 2, 4, 5, 7, 9, 11},
                new int[]{3}, new int[]{0}, 0.5, false, 0, 1);
        float[] m = Soundtrack.render(t);
        // Below a tenth of the chord tone's strength counts as absent.
        assertTrue(power(m, 70) < power(m, 65) / 10);
        assertTrue(power(m, 82) < power(m, 77) / 10);
    }
}
