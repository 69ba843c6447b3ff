/*
 * Cheat codes are typed as key sequences, and their effects are read back from GameCanvas fields
 * by reflection. One code opens levels 1-12 and sets the special-item total to 6, two codes toggle
 * the debug and hue overlays, and one halves the frame rate in play. overlayPixels measures
 * whether an overlay draws by rendering drawDebugInfo into a blank image and counting what
 * changed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 36-37: cheat codes ('#', four digits, '0', on key release) and the debug overlays they turn on. */
public class CheatTest extends GameTestBase {
    /**
     * Each char is sent as its own key code ('#' and the digits), with a press then a release, so
     * every key of a code reaches the canvas in order.
     */
    private void type(String keys) throws Throwable {
        for (char c : keys.toCharArray()) {
            g.hold(c);
            g.release(c);
        }
    }

    /** The pixels the debug overlay (paint's last layer) draws on a white screen. */
    private int overlayPixels() throws Throwable {
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        g.call("drawDebugInfo", screen.getGraphics());
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        // A new mutable MIDP image starts all white, so each pixel whose low 24 bits differ from
        // white was drawn by the overlay; alpha is masked off.
        int n = 0;
        for (int p : rgb) {
            n += (p & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
        }
        return n;
    }

    @Test
    public void codeAppliesItsEffectWrongSequencesAreRefused() throws Throwable {
        g = GameDriver.start(true);
        g.toMainMenu(true);
        // A wrong last digit, an extra digit and a missing '#' must all be refused, leaving the
        // fresh profile's bestLevel of 1 untouched.
        type("#13780");
        type("#137790");
        type("13790");
        assertEquals("refused", 1, g.i("bestLevel"));
        assertEquals(0, g.i("specialItemTotal"));
        type("#13790");
        assertEquals("levels 1-12 open", 12, g.i("bestLevel"));
        assertEquals("special-item total 6", 6, g.i("specialItemTotal"));
        assertFalse("continue offered", g.b("noSavedGame"));
    }

    @Test
    public void cheatsToggleTheFpsAndHueOverlays() throws Throwable {
        g = GameDriver.start(true);
        g.toMainMenu(true);
        type("#13570");
        assertTrue("FPS, memory and trail overlay", g.b("showDebugInfo"));
        assertTrue("the overlay draws", overlayPixels() > 0);
        // hueState[0] only moves while the hue overlay is drawn, so with only the debug overlay on
        // it must not change over 200 ms.
        int hue = ((int[]) g.get("hueState"))[0];
        Thread.sleep(200);
        assertEquals("no hue overlay drawn", hue, ((int[]) g.get("hueState"))[0]);
        type("#39910");
        assertTrue(g.b("showHueStatus"));
        GameDriver.waitFor("hue overlay drawn every frame", () -> ((int[]) g.get("hueState"))[0] != hue);
        // Typing each code a second time toggles its flag back off.
        type("#13570");
        type("#39910");
        assertFalse(g.b("showDebugInfo"));
        assertFalse(g.b("showHueStatus"));
        assertEquals("nothing drawn when off", 0, overlayPixels());
    }

    /** The game's own average fps, once a full 5-frame window has passed at the current speed. */
    private int settledFps() throws Throwable {
        Thread.sleep(1500);
        return g.i("avgFps");
    }

    @Test
    public void slowMotionCodeHalvesTheFrameRateInPlay() throws Throwable {
        g = GameDriver.playLevel(1);
        int normal = settledFps();
        type("#12450");
        assertTrue(g.b("cheatHalfSpeed"));
        // Halving the speed doubles each frame's length; the delta of 0.4 accepts ratios from 1.6
        // to 2.4, e.g. 30 fps normal against 15 slowed gives 2.0.
        assertEquals("each frame twice as long", 2.0, (double) normal / settledFps(), 0.4);
        type("#12450");
        assertEquals("normal speed again", 1.0, (double) normal / settledFps(), 0.2);
    }
}
