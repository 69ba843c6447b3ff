import static org.junit.Assert.*;

import org.junit.Test;

/** Job 33: each level's track, stopped by the pause menu and played again on resume, and the music option. */
public class SoundTest extends GameTestBase {
    @Test
    public void levelMusicStopsInPauseResumesAndFollowsTheOption() throws Throwable {
        g = GameDriver.playLevel(5);
        assertEquals("track 9 for levels 5, 6 and 8", 9, g.i("currentMusicId"));
        assertNotNull(g.get("musicPlayer"));
        g.set("lastSoundCheckMs", 0L); // the status is sampled at most every 4 s
        // The track status array starts at track 8, so track 9 sits at index 1.
        GameDriver.waitFor("the playing track reads as active", () -> ((int[]) g.get("musicTrackPlaying"))[9 - 8] == 1);
        g.pause();
        assertNull("stopped in the pause menu", g.get("musicPlayer"));
        assertEquals("remembered", 9, g.i("pausedMusicId"));
        g.press(GameDriver.BACK);
        assertNotNull("played again on resume", g.get("musicPlayer"));
        assertEquals(9, g.i("currentMusicId"));
        g.pause();
        // Two rows down is the entry that opens the options screen, where RIGHT turns music off
        // and FIRE keeps it.
        g.press(GameDriver.DOWN);
        g.press(GameDriver.DOWN);
        g.press(GameDriver.FIRE);
        g.press(GameDriver.RIGHT);
        assertFalse(g.b("musicEnabled"));
        g.press(GameDriver.FIRE);
        // This Back leaves the pause menu; mode 2 is play.
        g.press(GameDriver.BACK);
        assertEquals(2, g.i("gameMode"));
        assertNull("music off: silent after resume", g.get("musicPlayer"));
    }
}
