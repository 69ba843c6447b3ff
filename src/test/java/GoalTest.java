/*
 * Plays levels 2 and 8 to their goals and checks the score arithmetic on the results screen. The
 * first test watches the tally drain the pickup counters, sees them restored for the results, and
 * moves on with '5'; the second adds one fall, so the restart penalty shows up in the score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 25-26: the goal's tally (mode 3), the results (mode 12) and their score, the next level. */
public class GoalTest extends GameTestBase {
    /**
     * True only when all three HUD counters match at the same moment, so the tally wait cannot
     * pass while some counters are still draining.
     */
    private boolean counters(int gems, int specials, int bonus) {
        return g.bi("gemCount") == gems && g.bi("specialCount") == specials && g.bi("bonusCount") == bonus;
    }

    @Test
    public void goalTallyThenResultsScoreAndFireGoesToTheNextLevel() throws Throwable {
        // bestLevel starts at 2 so that clearing level 2 can be seen to raise it to 3.
        g = GameDriver.playLevel(2, "bestLevel", 2);
        g.holdUntil('9', "goal", () -> g.i("gameMode") == 3);
        GameDriver.waitFor("tally drains the counters into the goal", () -> counters(0, 0, 0));
        assertEquals(3, g.i("gameMode"));
        g.waitMode(12);
        assertTrue("counters back for the results", counters(3, 2, 1));
        assertEquals("99 s untimed allowance", 990, g.i("timeScore"));
        assertEquals("3 gems", 300, g.i("gemScore"));
        assertEquals("1 bonus item", 300, g.i("bonusItemScore"));
        // The time, gem and bonus item scores are added together: 990 + 300 + 300 = 1590.
        assertEquals(1590, g.i("levelScore"));
        assertEquals("3 of 3 gems: best rank", 4, g.i("levelRank"));
        assertEquals(1590, ((int[]) g.get("bestScores"))[1]);
        assertEquals("level 3 unlocked", 3, g.i("bestLevel"));
        g.press(GameDriver.BACK);
        assertEquals("soft keys do not leave the results", 12, g.i("gameMode"));
        g.hold('5');
        GameDriver.waitFor("next level loading", () -> g.i("gameMode") == 10 || g.i("gameMode") == 9);
        g.release('5');
        assertEquals(3, g.i("levelNumber"));
    }

    @Test
    public void scoreTakesFiveHundredPerRestart() throws Throwable {
        g = GameDriver.playLevel(8);
        g.holdUntil('7', "second row", () -> g.pos()[1] > 300);
        g.holdUntil('9', "fall", () -> (Boolean) g.ball("dead"));
        GameDriver.waitFor("respawn", () -> g.bi("restartCount") == 1 && !(Boolean) g.ball("dead"));
        g.holdUntil('9', "goal", () -> g.i("gameMode") == 3);
        g.waitMode(12);
        assertEquals(990, g.i("timeScore"));
        assertEquals(0, g.i("gemScore"));
        assertEquals("one restart", -500, g.i("restartPenalty"));
        // One restart is subtracted from the time score: 990 - 500 = 490, with no gems to add.
        assertEquals(490, g.i("levelScore"));
        assertEquals("no gems: lowest rank", 1, g.i("levelRank"));
    }
}
