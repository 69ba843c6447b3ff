/*
 * Calls the canvas notifications directly to simulate an interruption, once on the About screen
 * and once in play. On About the game freezes and drops its music, and showing it again lets the
 * credits scroll on. In play, showing it again opens the pause menu instead of resuming, and that
 * menu's Controls entry and Back must still work.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 32: hideNotify / showNotify pause the game and stop the music; the game resumes after. */
public class InterruptTest extends GameTestBase {
    private void hide() throws Throwable {
        // a hide within 800 ms of starting music counts as caused by the music and is ignored
        GameDriver.waitFor("music started long enough", () -> System.currentTimeMillis() - (Long) g.get("musicStartMs") > 900);
        g.call("hideNotify");
    }

    @Test
    public void interruptionFreezesScreenAndStopsMusicUntilShown() throws Throwable {
        g = GameDriver.start(true);
        g.toMainMenu(true);
        g.choose(7);
        assertEquals(14, g.i("gameMode"));
        hide();
        assertTrue(g.b("paused"));
        assertNull("music stopped", g.get("musicPlayer"));
        assertEquals("title music remembered", 11, g.i("pausedMusicId"));
        Thread.sleep(100); // a frame already under way may still move the text
        int frame = g.i("animFrame");
        Thread.sleep(300);
        assertEquals("nothing updated while hidden", frame, g.i("animFrame"));
        g.call("showNotify");
        assertFalse(g.b("paused"));
        GameDriver.waitFor("credits scroll again", () -> g.i("animFrame") > frame);
        assertEquals(14, g.i("gameMode"));
    }

    @Test
    public void interruptionInPlayOpensPauseMenuThenPlayResumes() throws Throwable {
        g = GameDriver.start(true);
        g.toMainMenu(true);
        g.choose(0);
        g.press(GameDriver.FIRE);
        g.press(GameDriver.BACK); // level 1, not the tutorial
        // Gives level 1 up to 20 seconds to reach play mode 2; on a timeout it fails and reports
        // the mode it last saw.
        long end = System.currentTimeMillis() + 20000;
        while (g.i("gameMode") != 2) {
            assertTrue("level 1 reached play, mode " + g.i("gameMode"), System.currentTimeMillis() < end);
            if (g.i("gameMode") == 33) {
                g.press(GameDriver.BACK); // skip the intro
            }
            Thread.sleep(20);
        }
        hide();
        assertTrue(g.b("paused"));
        g.call("showNotify");
        GameDriver.waitFor("pause menu", () -> g.i("gameMode") == 7 && g.i("menuScreen") == 3);
        // The ready intro lets only the soft keys through, so the UP below would be ignored until
        // this mask clears.
        GameDriver.waitFor("intro key mask lifted", () -> !g.b("softKeysOnly"));
        assertFalse(g.b("paused"));
        g.press(GameDriver.UP);
        assertEquals("Controls row", 1, g.i("menuRow"));
        g.press(GameDriver.FIRE);
        assertEquals("controls from the pause menu", 1, g.i("menuScreen"));
        g.press(GameDriver.BACK);
        assertEquals("back to the pause menu", 3, g.i("menuScreen"));
        g.press(GameDriver.BACK);
        // Back pressed on the pause menu itself, rather than on Controls, is what returns to play.
        assertEquals("play resumed", 2, g.i("gameMode"));
    }
}
