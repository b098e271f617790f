import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Data: every screen and menu loads and draws without an exception, and every string the code shows has a text. */
public class DataTest {
    /**
     * YES and BACK are the soft keys Emulator.answer takes as Yes and No.
     */
    static final int D = Emulator.DOWN, U = Emulator.UP, L = Emulator.LEFT, R = Emulator.RIGHT,
            S = Emulator.SELECT, YES = Emulator.SOFT1, BACK = Emulator.SOFT2;

    /** String ids the code names directly (strings[N]) plus the soft-key labels getOkLabelId/getBackLabelId return. */
    static final int[] USED = {1, 2, 3, 4, 5, 7, 8, 11, 18, 26, 27, 28, 29, 30, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44,
            45, 46, 47, 49, 54, 55, 56, 57, 58, 59, 61, 62, 63, 65, 66, 67, 68, 171, 180, 181, 184, 187, 188, 189, 190,
            192, 193, 195, 203, 204, 205, 206, 209, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223,
            225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 238, 239, 240, 241, 242, 243, 244, 245, 246,
            247, 248, 249};

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    /** After the keys, the game thread still runs and its screen paints to the end (paint sets paintReady last). */
    private static void see(int... keys) throws Exception {
        Emulator.keys(keys);
        // Gives an exception from the keys time to end the thread before the check.
        Emulator.sleep(200);
        assertTrue("game thread died", ((Thread) Emulator.get("gameThread")).isAlive());
        Emulator.waitFor("paintReady", Boolean.TRUE, 3000);
    }

    private static void no() throws Exception {
        Emulator.answer(BACK);
        see();
    }

    @Test
    public void everyStringTheCodeShowsHasAText() throws Exception {
        Emulator.boot(Emulator.rms("strings"), false);
        short[] table = (short[]) Emulator.get("codeTable");
        StringBuilder empty = new StringBuilder();
        String[] strings = (String[]) Emulator.get("strings"); // groups 0 and 1 (menus)
        for (int screen = 0; screen <= 24; screen++) { // every item label of every list screen
            int at = 2577 + table[2707 + screen];
            // Only list screens, kinds 0 and 5 with the high bit masked, carry item labels.
            if ((table[at] & 0x7fff) != 0 && (table[at] & 0x7fff) != 5) continue;
            for (int k = 0; k < table[at + 2]; k++) {
                // Item ids follow the count at offset 2; a negative id is skipped.
                int item = table[at + 3 + k];
                if (item >= 0 && (strings[table[2732 + item * 4 + 3]] == null || strings[table[2732 + item * 4 + 3]].isEmpty()))
                    empty.append(" item").append(item);
            }
        }
        // Before a round the array holds groups 0 and 1, ids below 199.
        for (int id : USED) if (id < 199 && (strings[id] == null || strings[id].trim().isEmpty())) empty.append(" ").append(id);
        Emulator.keys(S, D, D, D, S); // Play -> Free play: a round loads the in-game strings (group 2)
        Emulator.begun();
        strings = (String[]) Emulator.get("strings");
        // The round's array is checked for groups 0 and 2; group 1 was checked above.
        for (int id : USED) if (id < 172 || id >= 199) if (strings[id] == null || strings[id].trim().isEmpty()) empty.append(" ").append(id);
        assertEquals("empty strings:", "", empty.toString());
    }

    @Test
    public void everyScreenAndMenuLoadsAndDraws() throws Exception {
        Emulator.boot(Emulator.rms("screens"), false);
        see(S); see(D, S); see(BACK); see(BACK);                      // Play, Arcade
        see(D, S); see(D, R); see(D, D, S); no(); see(BACK);         // Options, volume, Reset high scores? No
        see(D, D, S); for (int i = 0; i < 5; i++) see(R, D);          // help pages 1..6
        see(BACK, D, D, D, S); see(R); see(BACK);                     // trophies
        see(D, D, D, D, S); see(R); see(R); see(R); see(BACK);        // high scores, 4 tables
        see(U, U, U, S); see(D); see(BACK);                           // About
        see(U, S); no();                                              // Exit game? No
        see(D, S, D, D, S, BACK);                                     // Options: tutorial off, back
        see(S, D, S, S);                                              // Arcade -> Easy: a round with its HUD
        Emulator.begun();                                             // countdown banners, then play
        // Up to 20 s for phase 7 or an active banner.
        for (long end = System.currentTimeMillis() + 20000; !Emulator.get("gamePhase").equals(7) && !(Boolean) Emulator.get("bannerActive"); Emulator.sleep(20)) {
            assertTrue("play did not begin", System.currentTimeMillis() < end);
        }
        see(R, S, U, S);
        see(BACK); assertEquals(2, Emulator.menu());                  // pause menu
        see(D, S); see(BACK); see(U, S); no();                        // its Options; Exit game? No
        see(U, U, S);                                                 // Save and quit
        // Up to 10 s for menu 0, the main menu.
        for (long end = System.currentTimeMillis() + 10000; Emulator.menu() != 0; Emulator.sleep(20)) {
            assertTrue("no main menu after Save and quit", System.currentTimeMillis() < end);
        }
        assertFalse(Emulator.destroyed());
    }
}
