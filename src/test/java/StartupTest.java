import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1-3: launch, the sound question (where the profile is loaded), the title screen. */
public class StartupTest extends GameTestBase {
    @Test
    public void launchLoadsMenuAssetsAndLinksThenAsksForSound() throws Throwable {
        g = GameDriver.start(true);
        int loading = g.modesSeen.indexOf(5);
        assertTrue("modes " + g.modesSeen, loading >= 0 && loading < g.modesSeen.indexOf(13));
        assertNotNull("menu graphics", ((Object[]) g.get("tileImages"))[0]);
        assertNotNull("sound bank", g.get("cachedBitmaps"));
        assertTrue("More games links read from the JAD", g.b("hasIGP"));
    }

    @Test
    public void soundQuestionOkTurnsSoundOnBackTurnsItOff() throws Throwable {
        g = GameDriver.start(true);
        g.press(GameDriver.UP);
        assertEquals("only OK or Back answer", 13, g.i("gameMode"));
        g.press(GameDriver.BACK);
        assertEquals(6, g.i("gameMode"));
        assertEquals("title screen", 5, g.i("menuDepth"));
        assertFalse(g.b("musicEnabled"));
        assertFalse(g.b("doubleJump"));
        g.stop();
        g = GameDriver.start(true);
        g.press(GameDriver.FIRE);
        assertEquals(5, g.i("menuDepth"));
        assertTrue(g.b("musicEnabled"));
        assertTrue(g.b("doubleJump"));
    }

    @Test
    public void anyKeyLeavesTheTitleForTheMainMenu() throws Throwable {
        g = GameDriver.start(true);
        g.press(GameDriver.FIRE);
        assertEquals(5, g.i("menuDepth"));
        g.press('7');
        assertEquals(6, g.i("gameMode"));
        assertEquals("main menu", 0, g.i("menuDepth"));
        assertEquals("no save: cursor on New game", 0, g.i("hitCount"));
    }
}
