/*
 * These tests work the control-scheme and options screens of the main menu with simulated key
 * presses, then read game fields by name after each step. A scheme picked with FIRE takes effect
 * and survives a later Back. Option toggles are undone by Back and kept by FIRE. Each test starts
 * a fresh driver and reaches the main menu first.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 9 and 10 from the main menu: control scheme, options (Back reverts). */
public class SettingsTest extends GameTestBase {
    @Test
    public void controlSchemeOkAppliesBackKeeps() throws Throwable {
        g = GameDriver.start(true);
        g.toMainMenu(true);
        // Entry 3 opens screen 1 with the cursor on row 0. UP from row 0 lands on row 2, which
        // shows there are three rows and that the cursor wraps.
        g.choose(3);
        assertEquals(1, g.i("menuScreen"));
        assertEquals(0, g.i("menuRow"));
        g.press(GameDriver.UP);
        assertEquals("three schemes, wrapping", 2, g.i("menuRow"));
        // FIRE stores row 2 as the scheme and returns to the main menu with the cursor on row 3,
        // the entry that opened the screen.
        g.press(GameDriver.FIRE);
        assertEquals(2, g.i("controlScheme"));
        assertEquals(0, g.i("menuScreen"));
        assertEquals(3, g.i("menuRow"));
        // On reopening, the cursor starts on the stored scheme. So the DOWN and Back that follow
        // must leave scheme 2 in place.
        g.press(GameDriver.FIRE);
        assertEquals("cursor on the current scheme", 2, g.i("menuRow"));
        g.press(GameDriver.DOWN);
        g.press(GameDriver.BACK);
        assertEquals(2, g.i("controlScheme"));
        assertEquals(0, g.i("menuScreen"));
        assertEquals(3, g.i("menuRow"));
    }

    @Test
    public void optionsToggleWithLeftRightAndBackReverts() throws Throwable {
        g = GameDriver.start(true);
        g.toMainMenu(true);
        // Options is screen 7, with music on row 0, sound effects on row 1 and hints on row 2.
        // Both LEFT and RIGHT turn each of them off from its starting on state.
        g.choose(5);
        assertEquals(7, g.i("menuScreen"));
        g.press(GameDriver.RIGHT);
        assertFalse("music", g.b("musicEnabled"));
        g.press(GameDriver.DOWN);
        g.press(GameDriver.LEFT);
        assertFalse("sound effects", g.b("soundEffectsEnabled"));
        g.press(GameDriver.DOWN);
        g.press(GameDriver.RIGHT);
        assertFalse("hints", g.b("hintsEnabled"));
        g.press(GameDriver.BACK);
        assertTrue(g.b("musicEnabled") && g.b("soundEffectsEnabled") && g.b("hintsEnabled"));
        assertEquals(0, g.i("menuScreen"));
        assertEquals(5, g.i("menuRow"));
        // FIRE reopens options from main-menu row 5, LEFT turns music off, and a second FIRE
        // confirms the change.
        g.press(GameDriver.FIRE);
        g.press(GameDriver.LEFT);
        g.press(GameDriver.FIRE);
        assertFalse("OK keeps the change", g.b("musicEnabled"));
        assertEquals(0, g.i("menuScreen"));
        assertEquals(5, g.i("menuRow"));
    }
}
