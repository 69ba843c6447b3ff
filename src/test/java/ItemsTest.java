/*
 * Rolls through levels 2 and 3 and reads the HUD counters. Level 2 checks that all its pickups
 * register without the ball reaching the goal. Level 3 checks how many gems a hit removes at each
 * difficulty, and that a flashing ball cannot be hit a second time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 20-21: pickups and the HUD counters (level 2), hits and their gem cost (level 3's hazard). */
public class ItemsTest extends GameTestBase {
    private int vx() {
        return ((int[]) g.ball("velocity"))[0];
    }

    @Test
    public void rollingOverItemsCountsGemsSpecialsAndBonus() throws Throwable {
        g = GameDriver.playLevel(2);
        g.holdUntil('9', "past the bonus item", () -> g.pos()[0] > 1960);
        g.holdUntil('1', "stopped before the goal", () -> vx() <= 0);
        GameDriver.waitFor("items landed on the HUD",
                () -> g.bi("gemCount") == 3 && g.bi("specialCount") == 2 && g.bi("bonusCount") == 1);
        assertEquals("no goal yet", 2, g.i("gameMode"));
    }

    /** Rolls along level 3's second row to the hazard with the given gems; returns the gems left. */
    private int hitWith(int difficulty, int gems) throws Throwable {
        g = GameDriver.playLevel(3, "difficulty", difficulty);
        g.holdUntil('7', "second row", () -> g.pos()[1] > 300);
        g.holdUntil('9', "past its gems", () -> g.pos()[0] > 950);
        g.holdUntil('1', "stopped before the hazard", () -> vx() <= 0);
        GameDriver.waitFor("both gems counted", () -> g.bi("gemCount") == 2);
        // The two gems picked up are overwritten with the requested count, so the hit cost is
        // measured from a known total: 12 - 8 = 4 on normal and 12 - 4 = 8 on easy.
        g.setBall("gemCount", gems);
        g.holdUntil('9', "hit", () -> g.bi("flashTimer") > 0);
        return g.bi("gemCount");
    }

    @Test
    public void hitCostsEightGemsOrFourOnEasyThenShortInvulnerability() throws Throwable {
        assertEquals("normal: 8 of 12", 4, hitWith(1, 12));
        assertEquals(30, g.bi("flashTimer"));
        g.holdUntil('9', "past the hazard", () -> g.pos()[0] > 1750);
        assertEquals("no second hit while flashing", 4, g.bi("gemCount"));
        assertEquals(2, g.i("gameMode"));
        GameDriver.waitFor("flashing ends", () -> g.bi("flashTimer") == 0);
        // hitWith assigns a new game to g, so the first game is stopped here; the @After hook only
        // stops the last one.
        g.stop();
        assertEquals("easy: 4 of 12", 8, hitWith(0, 12));
    }
}
