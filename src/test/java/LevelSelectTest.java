/*
 * Opens level select on a profile whose special items total 3, then checks that a level needing
 * more is refused and that a level needing exactly 3 starts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: continue / level select; levels 4 and 7 need 3 and 6 special items. */
public class LevelSelectTest extends GameTestBase {
    @Test
    public void lockedLevelRefusedUnlockedLevelStarts() throws Throwable {
        g = GameDriver.start(true);
        // Only the first two of the 13 slots hold special items: 1 + 2 = 3 in all.
        int[] specials = new int[13];
        specials[0] = 1;
        specials[1] = 2;
        g.saveProfile("bestLevel", 7, "lastStoryLevel", 7, "bestSpecials", specials);
        g.toMainMenu(true);
        g.choose(1);
        assertEquals("level select", 2, g.i("menuScreen"));
        assertEquals("page of the last level played", 1, g.i("levelPage"));
        assertEquals(2, g.i("menuRow"));
        g.press(GameDriver.FIRE);
        assertEquals("level 7 locked with 3 special items", 2, g.i("menuScreen"));
        assertEquals(6, g.i("gameMode"));
        // Paging left from page 1 goes to page 0, where row 3 is level 4.
        g.press(GameDriver.LEFT);
        assertEquals(0, g.i("levelPage"));
        g.press(GameDriver.UP);
        assertEquals("rows wrap", 3, g.i("menuRow"));
        g.press(GameDriver.FIRE);
        assertEquals("level 4 open with 3", 4, g.i("levelNumber"));
        assertTrue("level loading", g.i("gameMode") == 10 || g.i("gameMode") == 9);
    }
}
