/*
 * Walks the New game and difficulty screens of the main menu. Without a save, New game goes
 * straight to difficulty and then to the yes/no tutorial prompt. With a save, it first shows an
 * overwrite dialog whose confirmation erases progress in memory and on disk, which the test proves
 * by starting a second game. The last test shows that the hard row is refused until gameCompleted
 * is set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 5, 6 and 35: new game (overwrite warning, erase, difficulty, yes/no prompt), the difficulty lock. */
public class NewGameTest extends GameTestBase {
    @Test
    public void newGameWithoutSaveGoesToDifficultyThenTutorialPrompt() throws Throwable {
        g = GameDriver.start(true);
        g.toMainMenu(true);
        g.choose(0);
        assertEquals("no warning without a save: difficulty", 4, g.i("menuScreen"));
        assertEquals(0, g.i("menuRow"));
        g.press(GameDriver.FIRE);
        assertEquals("yes/no prompt", 24, g.i("gameMode"));
        assertEquals(0, g.i("difficulty"));
        assertEquals(1, g.i("levelNumber"));
        // FIRE answers Yes, which switches from level 1 to level 13.
        g.press(GameDriver.FIRE);
        assertEquals("Yes plays the tutorial", 13, g.i("levelNumber"));
        assertNotEquals(24, g.i("gameMode"));
    }

    @Test
    public void newGameOverSaveWarnsThenErasesProgress() throws Throwable {
        g = GameDriver.start(true);
        g.saveProfile("bestLevel", 5, "lastStoryLevel", 5);
        g.toMainMenu(true);
        // A save moves the opening cursor to Continue, so UP is needed to reach New game.
        assertEquals("save: cursor on Continue", 1, g.i("menuRow"));
        g.press(GameDriver.UP);
        g.press(GameDriver.FIRE);
        assertEquals("overwrite warning", 8, g.i("menuScreen"));
        assertEquals(82, g.i("scriptId"));
        g.press(GameDriver.BACK);
        assertEquals(0, g.i("menuScreen"));
        assertEquals(0, g.i("menuRow"));
        assertEquals("Back keeps the save", 5, g.i("bestLevel"));
        // The first FIRE reopens the warning and the second confirms it.
        g.press(GameDriver.FIRE);
        g.press(GameDriver.FIRE);
        assertEquals("erased, then difficulty", 4, g.i("menuScreen"));
        assertEquals(1, g.i("bestLevel"));
        assertTrue("no save any more", g.b("noSavedGame"));
        g.press(GameDriver.FIRE);
        assertEquals(24, g.i("gameMode"));
        g.press(GameDriver.BACK);
        assertEquals("No starts level 1", 1, g.i("levelNumber"));
        assertNotEquals(24, g.i("gameMode"));
        g.stop();
        // This second game is started with false, as ProfileTest does to read back a previous
        // run's save, so the assertions below check the erase as stored.
        g = GameDriver.start(false);
        g.toMainMenu(true);
        assertTrue("erased on disk too", g.b("noSavedGame"));
        assertEquals(1, g.i("bestLevel"));
    }

    @Test
    public void hardDifficultyLockedUntilGameCompleted() throws Throwable {
        g = GameDriver.start(true);
        g.toMainMenu(true);
        g.choose(6);
        assertEquals(4, g.i("menuScreen"));
        assertEquals("cursor on the current choice", 0, g.i("menuRow"));
        g.press(GameDriver.DOWN);
        g.press(GameDriver.FIRE);
        assertEquals("locked row refused", 4, g.i("menuScreen"));
        assertEquals(0, g.i("difficulty"));
        g.press(GameDriver.BACK);
        assertEquals(0, g.i("menuScreen"));
        assertEquals(6, g.i("menuRow"));
        g.set("gameCompleted", true); // what the ending sets once the game is completed
        // FIRE on row 6 reopens the difficulty screen, where the hard row is now accepted.
        g.press(GameDriver.FIRE);
        g.press(GameDriver.DOWN);
        g.press(GameDriver.FIRE);
        assertEquals(1, g.i("difficulty"));
        assertEquals(0, g.i("menuScreen"));
        assertEquals(6, g.i("menuRow"));
    }
}
