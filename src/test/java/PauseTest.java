/*
 * Opens the pause menu during play and works through its rows. The first test shows the world
 * frozen, a trip to options and back, and both ways to resume. The second restarts level 8 through
 * dialog 81 after its first checkpoint, then quits through dialog 80 to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 28 and 31: the pause menu (left soft key in play), restart and quit through their dialogs. */
public class PauseTest extends GameTestBase {
    /**
     * Moves the cursor down one row at a time until it reaches the wanted row, then selects it; it
     * relies on that row being reachable by DOWN.
     */
    private void row(int row) throws Throwable {
        while (g.i("menuRow") != row) {
            g.press(GameDriver.DOWN);
        }
        g.press(GameDriver.FIRE);
    }

    @Test
    public void pauseMenuOpensOptionsAndBackResumesPlay() throws Throwable {
        g = GameDriver.playLevel(1);
        g.pause();
        assertEquals("cursor on Resume", 0, g.i("menuRow"));
        int x = g.pos()[0];
        Thread.sleep(200);
        assertEquals("the world stands still", x, g.pos()[0]);
        row(2);
        assertEquals("options", 7, g.i("menuScreen"));
        g.press(GameDriver.BACK);
        assertEquals("back to the pause menu", 3, g.i("menuScreen"));
        assertEquals(7, g.i("gameMode"));
        g.press(GameDriver.BACK);
        assertEquals("Back resumes", 2, g.i("gameMode"));
        // 256 is one grid cell, so this shows the ball covers a full cell after play resumes.
        g.holdUntil('9', "rolling again", () -> g.pos()[0] > x + 256);
        g.pause();
        row(0);
        assertEquals("Resume row", 2, g.i("gameMode"));
    }

    @Test
    public void restartStartsTheLevelOverAndMainMenuQuits() throws Throwable {
        g = GameDriver.playLevel(8);
        int[] start = g.pos();
        g.holdUntil('9', "checkpoint", () -> g.bi("checkpointIndex") == 1);
        g.pause();
        row(3);
        assertEquals("restart dialog", 81, g.i("scriptId"));
        assertEquals(8, g.i("menuScreen"));
        g.press(GameDriver.BACK);
        assertEquals("Back: the pause menu", 3, g.i("menuScreen"));
        row(3);
        g.press(GameDriver.FIRE);
        GameDriver.waitFor("level restarted", () -> g.i("gameMode") == 2 && g.modesSeen.contains(15));
        // Restart goes back to the level start rather than to the checkpoint just reached, and it
        // does not count as a restart for scoring.
        assertEquals("from the first checkpoint", 0, g.bi("checkpointIndex"));
        assertEquals(start[0], g.pos()[0]);
        assertEquals(0, g.bi("restartCount"));
        g.holdUntil('9', "keys work after the restart", () -> g.pos()[0] > start[0] + 256);
        g.pause();
        row(4);
        assertEquals("quit dialog", 80, g.i("scriptId"));
        g.press(GameDriver.FIRE);
        GameDriver.waitFor("main menu", () -> g.i("gameMode") == 6 && g.i("menuScreen") == 0);
        assertEquals("cursor on Continue", 1, g.i("menuRow"));
    }
}
