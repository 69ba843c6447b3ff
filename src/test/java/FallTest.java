/*
 * The ball is driven with number keys, and its fields are read by reflection: state 1 on the
 * floor, 0 falling, 100 on the beam. Positions are world units at 256 per cell, so x >= 6*256
 * means cell 6 or beyond. fallAndRespawn waits first for the loss (input locked, ball dead) and
 * then for restartCount to reach the given number with the ball alive, so each call must pass the
 * running total of restarts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 22 on level 8 (holes in the second row from x = 6, a checkpoint at (5, 0)): edges, falls, respawns; level 11's
 * balance beam over the holes of cells 3-14.
 */
public class FallTest extends GameTestBase {
    private void fallAndRespawn(int restarts) {
        GameDriver.waitFor("ball lost", () -> g.b("inputLocked") && (Boolean) g.ball("dead"));
        GameDriver.waitFor("respawn", () -> g.bi("restartCount") == restarts && !(Boolean) g.ball("dead"));
        assertEquals("respawned on the floor", 1, g.bi("state"));
    }

    @Test
    public void edgesHoldTheBallHolesDropItAndItRespawnsAtTheLastCheckpoint() throws Throwable {
        g = GameDriver.playLevel(8);
        int[] start = g.pos();
        // 400 ms of pushing toward -y must leave y at or above 0, the grid's edge, and the height
        // unchanged.
        g.hold('3'); // -y: into the grid's edge
        Thread.sleep(400);
        g.release('3');
        assertTrue("held in by the edge", g.pos()[1] >= 0);
        assertEquals("still on the floor", start[2], g.pos()[2]);
        assertEquals(1, g.bi("state"));

        // y > 300 means the ball has left row 0 (0..255) for the second row.
        g.holdUntil('7', "second row", () -> g.pos()[1] > 300);
        g.holdUntil('9', "falling through a hole", () -> g.bi("state") == 0);
        assertTrue("over the holes", g.pos()[0] >= 6 * 256);
        fallAndRespawn(1);
        assertEquals("no checkpoint yet: back at the start", 0, g.bi("checkpointIndex"));
        assertArrayEquals(new int[] {start[0], start[1]}, new int[] {g.pos()[0], g.pos()[1]});

        g.holdUntil('9', "checkpoint touched", () -> g.bi("checkpointIndex") == 1);
        g.holdUntil('9', "beyond it", () -> g.pos()[0] > 6 * 256);
        g.holdUntil('7', "falling again", () -> g.bi("state") == 0);
        fallAndRespawn(2);
        // The respawn lands in the checkpoint's cell, e.g. x = 1408 gives 1408 / 256 = 5.
        assertEquals("respawned in the checkpoint's cell", 5, g.pos()[0] / 256);
        assertEquals(0, g.pos()[1] / 256);
        assertEquals(2, g.i("gameMode"));
    }

    @Test
    public void leaningTipsTheBallOffTheBeamSteeringGetsItAcross() throws Throwable {
        g = GameDriver.playLevel(11);
        int[] start = g.pos();
        g.holdUntil('9', "on the beam", () -> g.bi("state") == 100);
        // Holding '6' without countering tips the needle until the ball is lost.
        g.press('5'); // closes the balance hint
        g.holdUntil('6', "needle past 80", () -> (Boolean) g.ball("dead"));
        assertTrue("still over the holes", g.pos()[0] < 15 * 256);
        fallAndRespawn(1);
        assertArrayEquals(new int[] {start[0], start[1]}, new int[] {g.pos()[0], g.pos()[1]});

        g.holdUntil('9', "on the beam again", () -> g.bi("state") == 100);
        // Leaning against the needle: a positive balanceOffset holds '4', a negative one '6', zero
        // none. Keys are swapped only when that choice changes, so at most one is held. The loop
        // stops when the ball leaves the beam or after 10 s.
        int held = 0;
        long end = System.currentTimeMillis() + 10000;
        while (g.bi("state") == 100 && System.currentTimeMillis() < end) {
            int needle = g.bi("balanceOffset");
            int key = needle > 0 ? '4' : needle < 0 ? '6' : 0; // lean against the needle
            if (key != held) {
                if (held != 0) {
                    g.release(held);
                }
                if (key != 0) {
                    g.hold(key);
                }
                held = key;
            }
            Thread.sleep(5);
        }
        // The last held key is released so it does not keep steering the ball after the loop.
        if (held != 0) {
            g.release(held);
        }
        assertFalse("steered across", (Boolean) g.ball("dead"));
        assertTrue("past the beam", g.pos()[0] >= 15 * 256);
    }
}
