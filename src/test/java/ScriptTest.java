/*
 * Rolls into level 6's path event and checks the modes it produces in order: a walk, a script that
 * waits at its key step, then play again with the script cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 24 on level 6: its path cell's event walks the ball (mode 26) and runs its script (mode 25). */
public class ScriptTest extends GameTestBase {
    @Test
    public void pathEventWalksTheBallThenItsScriptWaitsForFire() throws Throwable {
        g = GameDriver.playLevel(6);
        g.holdUntil('9', "path event", () -> g.i("gameMode") != 2);
        // The index of the last play sample before the event marks where the expected sequence 2,
        // 26, 25, 2 begins.
        int from = g.modesSeen.lastIndexOf(2);
        g.waitMode(25);
        assertEquals("the event's script: hint 73, 8 frames, hint 74, wait for FIRE or 5", 2, g.i("scriptIndex"));
        GameDriver.waitFor("waiting for the key", () -> g.i("scriptLine") == 6);
        // The pause shows that the script stays in mode 25 until a key is pressed.
        Thread.sleep(200);
        assertEquals(25, g.i("gameMode"));
        g.press('5');
        GameDriver.waitFor("play sampled", () -> g.modesSeen.get(g.modesSeen.size() - 1) == 2);
        java.util.List<Integer> modes = new java.util.ArrayList<>(g.modesSeen);
        assertEquals("walk to the trigger, script, play", java.util.Arrays.asList(2, 26, 25, 2),
                modes.subList(from, modes.size()));
        assertEquals("script ended", -1, g.i("scriptIndex"));
        int x = g.pos()[0];
        g.holdUntil('9', "rolling on", () -> g.pos()[0] > x + 256);
    }
}
