/*
 * Drives the ball on levels 1 and 10 and reads its position and velocity. Positions use 256 units
 * per grid cell, so a cell's corner is the position with its low eight bits cleared. The tests
 * cover the key directions of control scheme 0, the dash, the height lookup at a cell centre, the
 * '#' hint, and level 10's edge, which first bumps the ball back and later lets it fall.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 17-19 on level 1 (control scheme 0): rolling, the dash, the '#' hint; level 10's edge and its hint. */
public class RollTest extends GameTestBase {
    /**
     * Waits until both velocity components are zero so the next move starts from a standstill,
     * then returns the resting position.
     */
    private int[] atRest() {
        GameDriver.waitFor("ball at rest", () -> {
            int[] v = (int[]) g.ball("velocity");
            return v[0] == 0 && v[1] == 0;
        });
        return g.pos();
    }

    @Test
    public void arrowsRollAcrossTheGridDigitsAlongItsAxes() throws Throwable {
        g = GameDriver.playLevel(1);
        int[] p = g.pos();
        g.holdUntil('7', "'7' rolls along +y", () -> g.pos()[1] > p[1] + 100);
        assertEquals("'7' keeps x", p[0], g.pos()[0]);
        int[] q = g.pos();
        g.holdUntil(GameDriver.LEFT, "left arrow rolls -x and +y (scheme 0)",
                () -> g.pos()[0] < q[0] - 60 && g.pos()[1] > q[1] + 60);
        int[] r = atRest();
        g.holdUntil('6', "'6' as the right arrow: +x and -y", () -> g.pos()[0] > r[0] + 60 && g.pos()[1] < r[1] - 60);
        int[] s = atRest();
        g.holdUntil('9', "'9' rolls along +x", () -> g.pos()[0] > s[0] + 300);
        assertTrue("'9' keeps y", Math.abs(g.pos()[1] - s[1]) < 30);
    }

    @Test
    public void fireWhileRollingDashes() throws Throwable {
        g = GameDriver.playLevel(1);
        g.hold('9');
        GameDriver.waitFor("rolling", () -> ((int[]) g.ball("velocity"))[0] > 60);
        assertEquals(0, g.bi("dashFrames"));
        g.holdUntil(GameDriver.FIRE, "dash", () -> g.bi("dashFrames") > 0);
        g.release('9');
        GameDriver.waitFor("faster than rolling allows", () -> ((int[]) g.ball("velocity"))[0] > 200);
    }

    @Test
    public void theGroundAtACellCentreReachesTheCentreHeight() throws Throwable {
        g = GameDriver.playLevel(1);
        int[] p = g.pos();
        // For example, a position of 700 gives 700 & ~0xff = 512, and adding 128 gives 640, the
        // middle of that cell.
        int x = (p[0] & ~0xff) + 128, y = (p[1] & ~0xff) + 128; // the centre of the ball's cell
        int room = g.bi("room");
        int cell = (Integer) g.call("toGridIndex", room, x, y);
        // The cell data's low six bits pick the height profile; that profile array is changed in
        // place, so the finally block restores it.
        int[] floor = ((int[][]) g.get("heightProfiles"))[(Integer) g.call("getCellData", room, cell) & 0x3f];
        floor[4] += 256; // a floor whose centre is raised
        try {
            // With the centre vertex raised, the interpolated height at the exact centre must
            // equal that vertex's height.
            assertEquals(g.call("getVertexHeight", room, cell, 4), g.call("getInterpolatedHeight", room, x, y));
        } finally {
            floor[4] -= 256;
        }
    }

    @Test
    public void hashShowsTheControlHint() throws Throwable {
        g = GameDriver.playLevel(1);
        assertEquals(0, g.bi("hintTimer"));
        g.holdUntil('#', "hint", () -> g.bi("hintTimer") > 0);
        GameDriver.waitFor("hint fades", () -> g.bi("hintTimer") < 30);
    }

    @Test
    public void theEdgeBumpsTheBallOnEasyAndHoldsItForItsHintOnceThenItTipsOff() throws Throwable {
        g = GameDriver.playLevel(10);
        g.holdUntil('7', "bump on the edge row", () -> g.bi("moveMode") == 1);
        // Row 5 means a y position between 1280 and 1535.
        assertEquals("edge row", 5, g.pos()[1] / 256);
        GameDriver.waitFor("edge hint", () -> ((int[]) g.get("dialogTextIds"))[0] == 65);
        Thread.sleep(500);
        assertEquals("held at the edge while its hint shows", 1, g.bi("moveMode"));
        g.holdUntil('3', "pushed back", () -> g.bi("moveMode") == 2);
        assertFalse("the hint is shown once", g.b("teeterHintArmed"));
        g.holdUntil('7', "second bump", () -> g.bi("moveMode") == 1);
        GameDriver.waitFor("tips off the edge", () -> (Boolean) g.ball("dead"));
    }
}
