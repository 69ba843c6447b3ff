/*
 * Checks main menu navigation, About and Exit. The first test runs the game twice, the second time
 * with a copy of the descriptor whose URL- entries are blanked, to show that the More games row
 * depends on those links. The About test cycles the scroll speed and watches animFrame to tell
 * moving text from stopped text. The Exit test cancels the confirmation once, then confirms it and
 * waits for the MIDlet to be destroyed.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Jobs 4, 12, 13: browsing the main menu, About and its scroll speed, Exit. */
public class MainMenuTest extends GameTestBase {
    @Test
    public void rowsWrapAndSkipRowsThatAreNotAvailable() throws Throwable {
        g = GameDriver.start(true);
        g.toMainMenu(true);
        assertEquals(0, g.i("menuRow"));
        g.press(GameDriver.UP);
        assertEquals("wraps to Exit", 8, g.i("menuRow"));
        g.press(GameDriver.DOWN);
        assertEquals("wraps to New game", 0, g.i("menuRow"));
        // Without a save, Continue (row 1) is skipped, so one DOWN from row 0 lands on row 2.
        g.press(GameDriver.DOWN);
        assertEquals("Continue skipped without a save", 2, g.i("menuRow"));
        g.press(GameDriver.DOWN);
        g.press(GameDriver.DOWN);
        assertEquals("More games shown: the JAD has links", 4, g.i("menuRow"));
        g.press(GameDriver.BACK);
        assertEquals("Back does nothing here", 0, g.i("menuScreen"));
        assertEquals(4, g.i("menuRow"));
        // The first game is stopped before a second one is started with the altered descriptor.
        g.stop();

        File jad = new File("target/deleted-links.jad");
        List<String> lines = new ArrayList<>();
        // Each URL- line keeps its key, and everything from its first colon on is replaced; for
        // example "URL-A: x" becomes "URL-A: DEL".
        for (String l : Files.readAllLines(new File("GloftTRMA.jad").toPath())) {
            lines.add(l.startsWith("URL-") ? l.replaceAll(":.*", ": DEL") : l); // DEL removes a page
        }
        Files.write(jad.toPath(), lines);
        g = GameDriver.start(true, jad.getPath());
        g.toMainMenu(true);
        g.press(GameDriver.DOWN);
        g.press(GameDriver.DOWN);
        assertEquals(3, g.i("menuRow"));
        g.press(GameDriver.DOWN);
        // The cursor goes from row 3 to row 5: row 4 is passed over once its links are gone.
        assertEquals("More games skipped without links", 5, g.i("menuRow"));
    }

    @Test
    public void aboutScrollSpeedFollowsUpAndDown() throws Throwable {
        g = GameDriver.start(true);
        g.toMainMenu(true);
        g.choose(7);
        assertEquals(14, g.i("gameMode"));
        assertEquals(1, g.i("scrollSpeed"));
        // Each DOWN raises the speed by one, wrapping from 4 back to 1.
        int[] expectDown = {2, 3, 4, 1};
        for (int speed : expectDown) {
            g.press(GameDriver.DOWN);
            assertEquals(speed, g.i("scrollSpeed"));
        }
        g.press(GameDriver.UP);
        assertEquals("up from 1 stops the text", 0, g.i("scrollSpeed"));
        Thread.sleep(100); // a frame already under way may still move the text
        int frame = g.i("animFrame");
        Thread.sleep(300);
        assertEquals("stopped", frame, g.i("animFrame"));
        // UP on a stopped text jumps the speed to 3.
        g.press(GameDriver.UP);
        assertEquals(3, g.i("scrollSpeed"));
        GameDriver.waitFor("text scrolling", () -> g.i("animFrame") > frame);
        g.press(GameDriver.BACK);
        assertEquals(6, g.i("gameMode"));
        assertEquals(0, g.i("menuScreen"));
        assertEquals(7, g.i("menuRow"));
    }

    @Test
    public void exitAsksToConfirmThenQuits() throws Throwable {
        g = GameDriver.start(true);
        g.toMainMenu(true);
        g.choose(8);
        assertEquals("confirm dialog", 8, g.i("menuScreen"));
        assertEquals(79, g.i("scriptId"));
        g.press(GameDriver.BACK);
        assertEquals(0, g.i("menuScreen"));
        assertEquals(8, g.i("menuRow"));
        assertNotNull(org.microemu.MIDletBridge.getCurrentMIDlet());
        g.press(GameDriver.FIRE);
        assertEquals(79, g.i("scriptId"));
        g.press(GameDriver.FIRE);
        GameDriver.waitFor("MIDlet destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() == null);
    }
}
