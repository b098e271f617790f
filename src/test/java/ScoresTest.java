import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;

/**
 * High scores: a round that beats a table entry asks a name (multi-tap digit keys), the table shows it,
 * it survives a restart, and Options - Reset high scores restores the defaults (data/tables.txt).
 */
public class ScoresTest {

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    /**
     * Polls every 20 ms for up to 10 s, because the game runs on its own thread and reaches a
     * state some time after a key; fails with the given text.
     */
    static void until(String what, Callable<Boolean> c) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !c.call(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
    }

    static String name(int rank) throws Exception {
        // Reads the game's array again on each call, so a table reloaded after a restart or reset
        // is the one seen.
        return ((String[]) Emulator.get("highScoreNames"))[rank];
    }

    static int score(int rank) throws Exception {
        return ((int[]) Emulator.get("highScores"))[rank];
    }

    /** Main menu -> High scores (item 7): the slider starts on screen 24 (journey, category 3). */
    static void openHighScores() throws Exception {
        Emulator.pick(7);
        // The names array can still be null when the category already reads 3, so both conditions
        // are waited for.
        until("journey table", () -> (Integer) Emulator.get("scoreCategory") == 3 && Emulator.get("highScoreNames") != null);
    }

    @Test
    public void theHighScoreScreensShowTheFourDefaultTablesPageByPage() throws Exception {
        Emulator.boot(Emulator.rms("scores-pages"), false);
        openHighScores();
        // In the default journey table rank 0 is 10000 and rank 9 is 1000.
        assertEquals(10000, score(0));
        assertEquals(1000, score(9));
        Emulator.keys(Emulator.RIGHT);
        until("easy table", () -> (Integer) Emulator.get("scoreCategory") == 0);
        assertEquals(5000, score(0));
    }

    /** From the main menu: High scores, then right to the Hard table (pages 24, 21, 22, 23). */
    static void openHardTable() throws Exception {
        openHighScores();
        // One RIGHT at a time, each waited out, because a key sent before the slider settles does
        // not turn the page.
        for (int category = 0; category < 3; category++) { // a page turns once the slider has settled
            final int next = category;
            Emulator.keys(Emulator.RIGHT);
            until("table " + next, () -> (Integer) Emulator.get("scoreCategory") == next);
        }
    }

    static void setPlayer(String field, int value) throws Exception {
        Object player = Emulator.get("player");
        // getDeclaredField sees only fields declared on the player's own class, not inherited
        // ones.
        Field f = player.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(player, value);
    }

    /** Waits up to 40 s, dismissing the messages that stop the round (hints, "Round over"). */
    static void playUntil(String what, Callable<Boolean> c) throws Exception {
        // 40 s rather than 10 s, since a whole round has to run.
        for (long end = System.currentTimeMillis() + 40000; !c.call(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
            // SOFT1 goes only while a round runs and a banner shows, so the key closes a message
            // and never acts on a menu.
            if ((Boolean) Emulator.get("gameRunning") && (Boolean) Emulator.get("bannerActive")) Emulator.keys(Emulator.SOFT1);
        }
    }

    @Test
    public void aRoundThatBeatsAnEntryAsksANameTypedWithDigitsThatStaysAfterARestartUntilReset() throws Exception {
        File dir = Emulator.rms("scores-name");
        Emulator.boot(dir, false);
        Emulator.pick(2);
        Emulator.pick(20); // tutorial off
        Emulator.keys(Emulator.SOFT2);
        Emulator.pick(1);
        Emulator.pick(33);
        Emulator.pick(37); // Hard: table 2 (3000 2700 2400 ...)
        Emulator.begun();
        Emulator.layBoard(); // no path: no drop reaches an exit and wins a drop back
        playUntil("play", () -> Emulator.get("gamePhase").equals(7));
        Emulator.pause();
        // 2500 falls between 2700 (second) and 2400 (third), so it takes rank 2 and pushes 2400
        // down to rank 3.
        setPlayer("score", 2500); // beats 2400: third place
        setPlayer("lives", 0); // the row of drops is used up: the round ends once the drops in play are gone
        Emulator.resume();
        playUntil("no name asked", () -> (Boolean) Emulator.get("entryOpen"));
        // Multi-tap: three taps on 2 give C; RIGHT ends that letter, so the next 2 starts a new
        // one, A.
        Emulator.keys('2', '2', '2', Emulator.RIGHT, '2'); // C, RIGHT commits, A
        // A second of game clock since the last tap also ends the letter, so the next two taps
        // give B rather than changing the A.
        until("a pause commits too", () -> (Integer) Emulator.get("gameClock") - (Integer) Emulator.get("lastTapTime") >= 1000);
        // 9 starts a new letter and CLEAR removes it again, leaving CAB.
        Emulator.keys('2', '2', '9', Emulator.CLEAR); // B, a W that the clear key takes back
        assertEquals("CAB", Emulator.get("entryText"));
        Emulator.keys(Emulator.SOFT1);
        until("hard table after the round", () -> Emulator.menu() == 23 && (Integer) Emulator.get("scoreCategory") == 2
                && "CAB".equals(name(2)));
        // Only a range is checked, because drops still in play may change the score after it was
        // set.
        assertTrue(score(2) >= 2500 && score(2) < 2700);
        // The 2400 default moved down keeps its empty name; only the new entry has one.
        assertEquals("", name(3));
        assertEquals(2400, score(3));
        Emulator.stop();

        // Same directory, so the table comes back from the saved records.
        Emulator.boot(dir, false);
        openHardTable();
        assertEquals("CAB", name(2));
        Emulator.keys(Emulator.SOFT2);
        Emulator.pick(2);
        Emulator.pick(6); // Reset high scores
        Emulator.answer(Emulator.SOFT1);
        Emulator.keys(Emulator.SOFT2);
        openHardTable();
        // After the reset rank 2 is again the empty default with 2400.
        until("reset", () -> "".equals(name(2)) && score(2) == 2400);
    }

    @Test
    public void highScoresResetDuringARoundLeaveItsTableItsOwnDefaults() throws Exception {
        Emulator.boot(Emulator.rms("scores-reset"), false);
        Emulator.pick(2);
        Emulator.pick(20); // tutorial off
        Emulator.keys(Emulator.SOFT2);
        Emulator.pick(1);
        Emulator.pick(33);
        Emulator.pick(35); // Easy: table 0 (5000 4500 4000 3500 3000 ...)
        Emulator.begun();
        Emulator.layBoard();
        playUntil("play", () -> Emulator.get("gamePhase").equals(7));
        Emulator.pause();
        Emulator.pick(2); // the pause menu's Options
        Emulator.pick(6); // Reset high scores
        Emulator.answer(Emulator.SOFT1);
        Emulator.keys(Emulator.SOFT2);
        // The score is set after the reset, so the round is compared against the restored
        // defaults: 3200 beats 3000 (rank 4) but not 3500 (rank 3).
        setPlayer("score", 3200); // beats 3000: fifth place
        setPlayer("lives", 0);
        Emulator.resume();
        playUntil("no name asked", () -> (Boolean) Emulator.get("entryOpen"));
        // SOFT1 with nothing typed still ends the entry and shows the table.
        Emulator.keys(Emulator.SOFT1);
        until("easy table after the round", () -> Emulator.menu() == 21 && (Integer) Emulator.get("scoreCategory") == 0);
        assertEquals(5000, score(0));
        assertEquals(3500, score(3));
        assertTrue(score(4) >= 3200 && score(4) < 3500);
    }
}
