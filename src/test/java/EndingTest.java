/*
 * Level 12 is played from a save, and the game modes are followed from its goal through the ending
 * level's cutscene, the credits and the closing text. Then the emulator is restarted on the same
 * profile to check that completion was saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 30: level 12's goal starts the ending (mode 32, then level 14's cutscene), credits, more games. */
public class EndingTest extends GameTestBase {
    @Test
    public void lastGoalPlaysTheEndingThenCreditsThenMoreGames() throws Throwable {
        g = GameDriver.playLevel(12);
        assertTrue("level 12's cutscene before play", g.modesSeen.contains(33));
        assertFalse(g.b("gameCompleted"));
        // Holding '9' drives the ball into level 12's goal, which switches to mode 32.
        g.holdUntil('9', "ending sequence", () -> g.i("gameMode") == 32);
        GameDriver.waitFor("ending level", () -> g.i("levelNumber") == 14);
        g.waitMode(33);
        assertEquals("the ending cutscene", 2, g.i("cutsceneId"));
        GameDriver.waitFor("game completed", () -> g.b("gameCompleted"));
        g.press(GameDriver.FIRE);
        assertEquals("credits", 14, g.i("gameMode"));
        g.press(GameDriver.BACK);
        assertEquals("closing text", 34, g.i("gameMode"));
        g.press('7');
        GameDriver.waitFor("more games after the menu reload", () -> g.i("gameMode") == 30);
        assertTrue(g.modesSeen.contains(21));
        g.stop();
        // start(false) keeps the file-backed record stores, so the new start reads the profile the
        // ending wrote.
        g = GameDriver.start(false);
        g.toMainMenu(true);
        assertTrue("completion saved: the harder setting opens", g.b("gameCompleted"));
    }
}
