/*
 * These tests seed bestSpecials and play a level. They check that specialItemTotal sums each
 * level's best count, and that levelNumber, the level reached after finishing, skips any level the
 * total does not yet open. finishAndGoOn drives the level from the finish to the results screen
 * and on to the next level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 29: the best special-item counts of all levels, summed, open level 4 at 3 and level 7 at 6. */
public class UnlockTest extends GameTestBase {
    /**
     * The index is the level number minus one, so slots 1 and 2 hold levels 2 and 3 out of 13
     * levels.
     */
    private static int[] specials(int level2, int level3) {
        int[] best = new int[13];
        best[1] = level2;
        best[2] = level3;
        return best;
    }

    /**
     * '9' is held until results (mode 12), then FIRE is held until mode 10 or 9 appears.
     */
    private void finishAndGoOn() throws Throwable {
        g.hold('9');
        GameDriver.waitFor("results", () -> g.i("gameMode") == 12);
        g.release('9');
        g.hold(GameDriver.FIRE);
        GameDriver.waitFor("next level", () -> g.i("gameMode") == 10 || g.i("gameMode") == 9);
        g.release(GameDriver.FIRE);
    }

    @Test
    public void sixSpecialItemsOpenLevel7() throws Throwable {
        g = GameDriver.playLevel(6, "bestSpecials", specials(2, 1));
        assertEquals(3, g.i("specialItemTotal"));
        g.holdUntil('9', "the path event", () -> g.i("gameMode") != 2);
        GameDriver.waitFor("its script waits for FIRE or 5", () -> g.i("gameMode") == 25 && g.i("scriptLine") == 6);
        g.press('5');
        finishAndGoOn();
        assertEquals("3 more from level 6", 6, g.i("specialItemTotal"));
        assertEquals("level 7 open", 7, g.i("levelNumber"));
    }

    @Test
    public void twoSpecialItemsSkipLevel4AndReplaysDoNotCountTwice() throws Throwable {
        // Levels 2 and 3 are seeded with 1 each, so the total is 2, below the 3 that opens level
        // 4. Replaying level 3 keeps its best at 1, so the total stays 2 and play moves on to
        // level 5.
        g = GameDriver.playLevel(3, "bestSpecials", specials(1, 1));
        finishAndGoOn();
        assertEquals("level 3's best stays 1", 2, g.i("specialItemTotal"));
        assertEquals("level 4 skipped", 5, g.i("levelNumber"));
    }
}
