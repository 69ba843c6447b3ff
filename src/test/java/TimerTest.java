/*
 * These tests play level 5 and watch timeLeftMs. They check that the countdown moves only during
 * play and that finishing turns the whole seconds left into timeScore. Once time is up, each
 * second of overtime costs a gem until the game ends. holdUntil keeps a key down until its
 * condition holds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 23 on level 5 (a 30 s countdown, two gems): the clock, the score for time left, the overtime loss. */
public class TimerTest extends GameTestBase {
    /**
     * timeLeftMs is read as a boxed Long, and the cast unboxes it.
     */
    private long timeLeft() {
        return (Long) g.get("timeLeftMs");
    }

    @Test
    public void countdownRunsOnlyInPlayAndTimeLeftScoresTenPerSecond() throws Throwable {
        g = GameDriver.playLevel(5);
        long t0 = timeLeft();
        assertTrue("30 s allowance", t0 <= 30000 && t0 > 28000);
        Thread.sleep(500);
        // After a 500 ms sleep, at least 300 ms must have passed on the clock, which leaves 200 ms
        // of slack for frame timing.
        assertTrue("counting down in play: " + t0 + " -> " + timeLeft(), timeLeft() <= t0 - 300);
        g.pause();
        long paused = timeLeft();
        Thread.sleep(300);
        assertEquals("stopped while paused", paused, timeLeft());
        g.press(GameDriver.BACK);
        assertEquals(2, g.i("gameMode"));
        g.holdUntil('9', "goal", () -> g.i("gameMode") == 3);
        g.waitMode(12);
        // For example, 27,400 ms left gives 27 whole seconds, so 270 points. Some time always
        // passes before the goal, so the score stays under 300.
        assertEquals("10 points per whole second left", (int) (timeLeft() / 1000) * 10, g.i("timeScore"));
        assertTrue(g.i("timeScore") < 300);
    }

    @Test
    public void overtimeCostsOneGemPerSecondThenEndsTheGame() throws Throwable {
        g = GameDriver.playLevel(5);
        // Holding '9' carries the ball past x 1500 and both gems. Holding '1' then runs until the
        // horizontal velocity is no longer positive, which leaves it short of the goal.
        g.holdUntil('9', "past both gems", () -> g.pos()[0] > 1500);
        g.holdUntil('1', "stopped before the goal", () -> ((int[]) g.ball("velocity"))[0] <= 0);
        GameDriver.waitFor("gems counted", () -> g.bi("gemCount") == 2);
        // Forcing zero starts overtime.
        g.set("timeLeftMs", 0L); // time is up
        GameDriver.waitFor("a second of overtime costs a gem", () -> g.bi("gemCount") == 1);
        long first = System.currentTimeMillis();
        assertEquals(2, g.i("gameMode"));
        // After the first gem is lost, the value is above -1000, so the overtime count restarted
        // from zero instead of running on.
        assertTrue("overtime counts again from zero", timeLeft() > -1000);
        GameDriver.waitFor("the last gem", () -> g.i("gameMode") == 7);
        // More than 800 ms must pass between the two gem losses, which allows for polling delay
        // around the one-second step.
        assertTrue("a second later", System.currentTimeMillis() - first > 800);
        assertEquals(0, g.bi("gemCount"));
        assertEquals("out of gems: the game-over dialog", 8, g.i("menuScreen"));
        assertEquals(102, g.i("scriptId"));
    }
}
