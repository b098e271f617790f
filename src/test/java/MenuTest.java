/*
 * JUnit tests drive the game through Emulator. Each one boots a fresh game in its own record-store
 * folder and presses keys that Emulator.keys applies one at a time, after the game thread has
 * taken the previous one. Each then checks menu and item numbers from Emulator.menu() and
 * focusedItem(), or GameScreen statics read by reflection. The @After method ends the game thread,
 * so the next test can start its own game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/** Menus and screens: the title leads to the main menu, the focus moves, items open submenus and go back. */
public class MenuTest {

    /**
     * True while the Yes/No box is open; answer() waits for this same field to turn false.
     */
    private static boolean pending() throws Exception {
        return (Boolean) Emulator.get("confirmOpen");
    }

    /** Waits until the text scroll position (textScroll, 1024 per pixel) passes the test, or fails after 3 s. */
    private static void waitForScroll(boolean down) throws Exception {
        // The loop ends once (textScroll > 0) equals the argument: with true it waits for any
        // downward scroll, with false for a return to 0 or below.
        for (long end = System.currentTimeMillis() + 3000; ((Integer) Emulator.get("textScroll") > 0) != down; Emulator.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("text did not scroll " + (down ? "down" : "up"));
        }
    }

    @After
    public void stop() throws Exception {
        // Runs after failed tests too, so a stuck game thread never blocks the next start. It
        // skips destroyApp when the MIDlet has already ended, as in the exit test.
        Emulator.stop();
    }

    @Test
    public void titleLeadsToTheMainMenuWithTheFocusOnItsFirstItem() throws Exception {
        // rms() empties the folder first, so no saved options or scores carry over; false answers
        // No to the sound question.
        Emulator.boot(Emulator.rms("title"), false);
        assertEquals(0, Emulator.menu());
        assertEquals(1, Emulator.focusedItem());
    }

    @Test
    public void arrowsMoveTheFocusAndSelectOpensASubmenuThatBackLeaves() throws Exception {
        Emulator.boot(Emulator.rms("submenu"), false);
        Emulator.keys(Emulator.DOWN);
        assertEquals(2, Emulator.focusedItem());
        // The focused item 2 opens menu 1; the reset test below reaches the same menu with the
        // same keys.
        Emulator.keys(Emulator.SELECT);
        assertEquals(1, Emulator.menu());
        Emulator.keys(Emulator.SOFT2);
        assertEquals(0, Emulator.menu());
        Emulator.keys(Emulator.SOFT1); // the left soft key selects the focused item (Play) too
        assertEquals(18, Emulator.menu());
    }

    @Test
    public void exitGameAsksFirstNoStaysAndYesEndsTheGame() throws Exception {
        Emulator.boot(Emulator.rms("exit"), false);
        Emulator.keys(Emulator.UP, Emulator.SELECT); // the focus wraps to the last item, Exit game
        assertTrue(pending());
        // answer() returns only once confirmOpen is false, so the asserts below see the box
        // closed.
        Emulator.answer(Emulator.SOFT2);
        assertFalse(pending());
        assertEquals(0, Emulator.menu());
        assertFalse(Emulator.destroyed());
        Emulator.keys(Emulator.UP, Emulator.SELECT);
        Emulator.answer(Emulator.SOFT1);
        // With Yes, answer() stops waiting as soon as the MIDlet context is gone.
        assertTrue(Emulator.destroyed());
    }

    @Test
    public void resetHighScoresYesClosesTheBoxAndStaysInOptions() throws Exception {
        Emulator.boot(Emulator.rms("reset"), false);
        Emulator.keys(Emulator.DOWN, Emulator.SELECT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        assertEquals(6, Emulator.focusedItem());
        Emulator.keys(Emulator.SELECT);
        assertTrue(pending());
        Emulator.answer(Emulator.SOFT1);
        assertFalse(pending());
        assertEquals(1, Emulator.menu());
    }

    @Test
    public void helpPagesTurnWithLeftRightAndLongTextScrollsWithUpDown() throws Exception {
        Emulator.boot(Emulator.rms("help"), false);
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
        assertEquals(8, Emulator.menu());
        // Remembers the first page's row, so the RIGHT wait below can see a change and LEFT can be
        // checked to restore it.
        Object first = Emulator.get("sliderRow");
        Emulator.keys(Emulator.DOWN);
        waitForScroll(true);
        Emulator.keys(Emulator.UP);
        waitForScroll(false);
        Emulator.keys(Emulator.RIGHT);
        for (long end = System.currentTimeMillis() + 3000; first.equals(Emulator.get("sliderRow")); Emulator.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("RIGHT did not turn the page");
        }
        Emulator.keys(Emulator.LEFT);
        Emulator.waitFor("sliderRow", first, 3000);
    }

    @Test
    public void trophiesAboutAndMoreGamesOpenAndTheGameStaysWhenTheLinkIsRefused() throws Exception {
        Emulator.boot(Emulator.rms("pages"), false);
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
        assertEquals(17, Emulator.menu());
        Emulator.keys(Emulator.SOFT2, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.SELECT); // Play, Exit, More games, About
        assertEquals(7, Emulator.menu());
        Emulator.keys(Emulator.SOFT2, Emulator.UP, Emulator.UP);
        assertEquals(14, Emulator.focusedItem());
        Emulator.keys(Emulator.SELECT); // platformRequest answers false in the harness
        assertFalse(Emulator.destroyed());
        // Because the refused link leaves the MIDlet running, the game goes back to the main menu.
        assertEquals(0, Emulator.menu());
    }
}
