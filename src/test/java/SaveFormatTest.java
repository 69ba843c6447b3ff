/*
 * Fills every saved field with a distinct value, saves, wipes progress, flips each flag to its
 * opposite and loads again. Each field can then only match if the loader restores it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The save format under job 34: every field written to record "m" is read back by the loader. */
public class SaveFormatTest extends GameTestBase {
    /** Scores and gem counts are stored as 4 bytes, ranks and special items as 1. */
    private static int value(int slot, int i) {
        // Slots 0 and 2 get values above 65535, such as 70003 for bestScores[3] and 210003 for
        // bestGems[3], which two bytes could not hold; slots 1 and 3 get values from 0 to 4.
        return slot % 2 == 0 ? 70000 * (slot + 1) + i : i % 5;
    }

    @Test
    public void everySavedFieldIsReadBack() throws Throwable {
        g = GameDriver.start(true);
        g.call("resetProgress");
        String[] flags = {"soundEffectsEnabled", "musicEnabled", "hintsEnabled", "introSeen", "moreGamesVisited", "gameCompleted"};
        for (int k = 0; k < flags.length; k++) {
            // Flags at odd positions are set to true: music, introSeen and gameCompleted.
            g.set(flags[k], k % 2 == 1);
        }
        g.set("controlScheme", 2);
        g.set("difficulty", 1);
        g.set("bestLevel", 13);
        g.set("lastStoryLevel", 11);
        String[] slots = {"bestScores", "bestRanks", "bestGems", "bestSpecials"};
        for (int s = 0; s < slots.length; s++) {
            int[] a = (int[]) g.get(slots[s]);
            for (int i = 0; i < a.length; i++) {
                a[i] = value(s, i);
            }
        }
        g.call("saveGame");
        g.call("resetProgress");
        for (int k = 0; k < flags.length; k++) {
            // Each flag is set to the opposite of its saved value before loading.
            g.set(flags[k], k % 2 == 0);
        }
        g.call("loadGame");
        for (int k = 0; k < flags.length; k++) {
            assertEquals(flags[k], k % 2 == 1, g.b(flags[k]));
        }
        assertEquals(2, g.i("controlScheme"));
        assertEquals(1, g.i("difficulty"));
        assertEquals(13, g.i("bestLevel"));
        assertEquals(11, g.i("lastStoryLevel"));
        for (int s = 0; s < slots.length; s++) {
            int[] a = (int[]) g.get(slots[s]);
            for (int i = 0; i < a.length; i++) {
                assertEquals(slots[s] + "[" + i + "]", value(s, i), a[i]);
            }
        }
        // Reading the record must also clear noSavedGame.
        assertFalse("a save exists", g.b("noSavedGame"));
    }
}
