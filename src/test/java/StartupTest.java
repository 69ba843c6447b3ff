/*
 * These tests check the path from launch to the sound question, the title and the main menu, plus
 * one direct read of an animation record. modesSeen lists the game modes visited; mode 5 must come
 * before mode 13, the sound question. Only OK or Back answers that question, and each sets both
 * audio flags. Any key then leaves the title for the main menu, and with no save the cursor starts
 * on row 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1-3: launch, the sound question (where the profile is loaded), the title screen. */
public class StartupTest extends GameTestBase {
    @Test
    public void launchLoadsMenuAssetsAndLinksThenAsksForSound() throws Throwable {
        g = GameDriver.start(true);
        // indexOf gives -1 for a mode that never appeared, so the next check fails both when mode
        // 5 is missing and when it comes after mode 13.
        int loading = g.modesSeen.indexOf(5);
        assertTrue("modes " + g.modesSeen, loading >= 0 && loading < g.modesSeen.indexOf(13));
        assertNotNull("menu graphics", ((Object[]) g.get("tileImages"))[0]);
        assertNotNull("sound bank", g.get("soundClips"));
        assertTrue("More games links read from the JAD", g.b("hasIGP"));
    }

    @Test
    public void animationRecordsReadWholeFromAStreamThatHandsOutOneByteARead() throws Throwable {
        g = GameDriver.start(true);
        // glyph, 4 offsets, 1 block, 1 frame (2 skipped bytes, 1 command), 1 rect (2 tiles), then the next record
        byte[] rec = {0, 7, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 0, 1, 0, 0, 1, 5, 6, 7, 8, 0, 1, 0, 2, 9, 10, 11, 12, 99};
        // This stream returns at most one byte per bulk read. readAnimation therefore passes only
        // if it keeps reading until each array is full, instead of relying on a single read call.
        java.io.InputStream trickle = new java.io.ByteArrayInputStream(rec) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        java.io.DataInputStream in = new java.io.DataInputStream(trickle);
        // The record is loaded at the last index of imageSetIndex, and the three tables below are
        // checked at that same index.
        int last = ((short[]) g.get("imageSetIndex")).length - 1;
        g.call("readAnimation", in, last);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, ((byte[][]) g.get("imageRegions"))[last]);
        assertArrayEquals(new byte[] {5, 6, 7, 8}, ((byte[][][]) g.get("frameCommands"))[last][0]);
        assertArrayEquals(new byte[] {9, 10, 11, 12}, ((byte[][][]) g.get("animFrameSteps"))[last][0]);
        // Reading 99 next shows that exactly the 29 bytes before it were consumed, no more and no
        // fewer.
        assertEquals("the next record starts in step", 99, in.read());
    }

    @Test
    public void soundQuestionOkTurnsSoundOnBackTurnsItOff() throws Throwable {
        g = GameDriver.start(true);
        // UP is not an answer, so the mode stays at 13.
        g.press(GameDriver.UP);
        assertEquals("only OK or Back answer", 13, g.i("gameMode"));
        g.press(GameDriver.BACK);
        assertEquals(6, g.i("gameMode"));
        assertEquals("title screen", 5, g.i("menuScreen"));
        assertFalse(g.b("musicEnabled"));
        assertFalse(g.b("soundEffectsEnabled"));
        // A restart brings back the unanswered prompt, so the FIRE case begins from the same state
        // as the Back case.
        g.stop();
        g = GameDriver.start(true);
        g.press(GameDriver.FIRE);
        assertEquals(5, g.i("menuScreen"));
        assertTrue(g.b("musicEnabled"));
        assertTrue(g.b("soundEffectsEnabled"));
    }

    @Test
    public void anyKeyLeavesTheTitleForTheMainMenu() throws Throwable {
        g = GameDriver.start(true);
        g.press(GameDriver.FIRE);
        assertEquals(5, g.i("menuScreen"));
        // '7' stands for any key here.
        g.press('7');
        assertEquals(6, g.i("gameMode"));
        assertEquals("main menu", 0, g.i("menuScreen"));
        assertEquals("no save: cursor on New game", 0, g.i("menuRow"));
    }
}
