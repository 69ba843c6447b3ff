/*
 * Drives level 3 until the ball hits the hazard with no gems, then checks both answers to the
 * dialog that opens: FIRE restarts the level from its start position with its counters cleared,
 * and BACK leaves through mode 21 to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 27: a hit with no gems (level 3's hazard, reached from the first row) opens dialog 102. */
public class GameOverTest extends GameTestBase {
    private void hitWithoutGems() throws Throwable {
        g.holdUntil('9', "beside the hazard", () -> g.pos()[0] > 1250);
        // Holding '1' until the x velocity is zero or below brings the ball to a standstill, so
        // the '7' push that follows is what reaches the hazard; the same helper runs twice, once
        // for each dialog answer.
        g.holdUntil('1', "stopped", () -> ((int[]) g.ball("velocity"))[0] <= 0);
        g.holdUntil('7', "game over", () -> g.i("gameMode") == 7);
        assertEquals(0, g.bi("gemCount"));
        assertEquals(8, g.i("menuScreen"));
        assertEquals(102, g.i("scriptId"));
    }

    @Test
    public void noGemsLeftOkRetriesTheLevelBackQuitsToTheMenu() throws Throwable {
        g = GameDriver.playLevel(3);
        int[] start = g.pos();
        hitWithoutGems();
        g.press(GameDriver.FIRE);
        GameDriver.waitFor("retry: the level starts over", () -> g.i("gameMode") == 2 && g.modesSeen.contains(15));
        assertEquals(3, g.i("levelNumber"));
        assertEquals(start[0], g.pos()[0]);
        assertEquals(start[1], g.pos()[1]);
        assertEquals(0, g.bi("restartCount"));
        assertEquals(0, g.bi("specialCount"));
        hitWithoutGems();
        g.press(GameDriver.BACK);
        GameDriver.waitFor("main menu", () -> g.i("gameMode") == 6 && g.i("menuScreen") == 0);
        assertTrue("through the menu reload", g.modesSeen.contains(21));
    }
}
