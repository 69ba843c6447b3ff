/*
 * Checks that the profile survives a restart of the game. The first test saves progress, changes
 * the control scheme and hints through the menus, stops, and starts a second game with false to
 * read it all back. The second test starts with no profile and checks the defaults.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 34: progress and settings in record store "m", read back at the next start; a missing profile. */
public class ProfileTest extends GameTestBase {
    @Test
    public void progressAndSettingsReadBackAtNextStart() throws Throwable {
        g = GameDriver.start(true);
        // The profile is saved first so the reload can show that menu changes made afterwards did
        // not lose these progress fields.
        g.saveProfile("bestLevel", 6, "lastStoryLevel", 5, "gameCompleted", true);
        g.toMainMenu(true);
        g.choose(3);
        g.press(GameDriver.UP);
        g.press(GameDriver.FIRE); // control scheme 2
        g.choose(5);
        g.press(GameDriver.DOWN);
        g.press(GameDriver.DOWN);
        g.press(GameDriver.RIGHT);
        g.press(GameDriver.FIRE); // hints off
        g.stop();
        g = GameDriver.start(false);
        g.toMainMenu(true);
        assertFalse("a saved game exists", g.b("noSavedGame"));
        assertEquals("cursor on Continue", 1, g.i("menuRow"));
        assertEquals(6, g.i("bestLevel"));
        assertEquals(5, g.i("lastStoryLevel"));
        assertTrue("game completed", g.b("gameCompleted"));
        assertEquals("control scheme", 2, g.i("controlScheme"));
        assertFalse("hints", g.b("hintsEnabled"));
    }

    @Test
    public void missingProfileStartsFreshWithDefaults() throws Throwable {
        g = GameDriver.start(true);
        g.toMainMenu(false);
        assertTrue("no saved game", g.b("noSavedGame"));
        assertEquals("level 1 open", 1, g.i("bestLevel"));
        assertEquals(1, g.i("lastStoryLevel"));
        // A fresh profile holds -1, not 0, in the first best-score slot.
        assertEquals(-1, ((int[]) g.get("bestScores"))[0]);
        assertTrue("hints on", g.b("hintsEnabled"));
        assertEquals("cursor on New game", 0, g.i("menuRow"));
    }
}
