/*
 * Follows a level from the level select into play, and also plays the first-time intro cutscene of
 * level 1. The first test checks that loading swallows held keys, that the ready intro keeps the
 * ball still while a digit is held, and the exact order of modes. The second test steps through
 * the cutscene and then skips it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 14-16: level loading (modes 10, 9), the story cutscene (mode 33), the "ready" intro (mode 15). */
public class LevelStartTest extends GameTestBase {
    @Test
    public void levelLoadsWithKeysIgnoredThenReadyIntroHoldsTheBallThenPlay() throws Throwable {
        g = GameDriver.start(true);
        // introSeen is saved as true so the level starts without the cutscene, which keeps the
        // mode list at 6, 9, 15, 2.
        g.saveProfile("bestLevel", 12, "lastStoryLevel", 2, "introSeen", true);
        g.toMainMenu(true);
        g.choose(1);
        g.press(GameDriver.FIRE);
        g.waitMode(9);
        assertTrue("keys ignored while loading", g.b("inputBlocked"));
        g.hold('9');
        assertEquals(0, g.i("keysHeld"));
        g.release('9');
        g.waitMode(15);
        int[] start = g.pos();
        GameDriver.waitFor("ready intro running", () -> g.b("softKeysOnly"));
        g.hold('9'); // the intro lets only the soft keys through
        g.waitMode(2);
        Thread.sleep(200);
        g.release('9');
        java.util.List<Integer> modes = new java.util.ArrayList<>(g.modesSeen);
        modes = modes.subList(modes.lastIndexOf(6), modes.size());
        // The cast to Integer selects List.remove(Object); an int argument would remove by index
        // instead.
        modes.remove((Integer) 10); // mode 10 (read the level file) may last less than a sample
        assertEquals("modes from the level select", java.util.Arrays.asList(6, 9, 15, 2), modes);
        assertEquals("the ball waited at the start", start[0], g.pos()[0]);
        assertTrue("play clock zeroed at the start of play", (Long) g.get("elapsedMs") < 1000);
    }

    @Test
    public void introCutsceneAdvancesByItselfOrOnOkAndBackSkipsIt() throws Throwable {
        g = GameDriver.start(true);
        g.toMainMenu(true);
        g.choose(0);
        g.press(GameDriver.FIRE);
        g.press(GameDriver.BACK); // level 1, first time: the intro
        g.waitMode(33);
        assertEquals("intro cutscene", 0, g.i("cutsceneId"));
        assertEquals(0, g.i("cutsceneShot"));
        assertTrue("intro marked seen", g.b("introSeen"));
        g.press(GameDriver.FIRE);
        assertEquals("OK: next caption", 1, g.i("cutsceneShot"));
        // This second caption arrives without any key press, from the 45-frame timer alone.
        GameDriver.waitFor("next caption after 45 frames", () -> g.i("cutsceneShot") == 2);
        g.press(GameDriver.BACK);
        assertEquals("Back skips the rest", 15, g.i("gameMode"));
        g.waitMode(2);
        assertEquals(1, g.i("levelNumber"));
    }
}
