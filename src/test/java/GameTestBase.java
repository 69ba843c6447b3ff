import org.junit.After;

/** Base of the game tests: each test starts its game in g, which is stopped after it. */
public abstract class GameTestBase {
    protected GameDriver g;

    @After
    public void stop() throws Throwable {
        // g is still null when a test fails before it starts a game.
        if (g != null) {
            g.stop();
        }
    }
}
