import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** Playing a round: a mode starts from the menus, the cursor moves, tiles turn, drops score, the round ends. */
public class PlayTest {

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int player(String name) throws Exception {
        return ((Number) field(Emulator.get("player"), name)).intValue();
    }

    private static void setPlayer(String name, int value) throws Exception {
        Field f = Emulator.get("player").getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(Emulator.get("player"), value);
    }

    private static String board() throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 5; i < 25; i++) b.append(cell(i, "type")).append('/').append(cell(i, "rotation")).append(' ');
        return b.toString();
    }

    private static int cell(int index, String name) throws Exception {
        return ((Number) field(((Object[]) Emulator.get("actors"))[index], name)).intValue();
    }

    private static boolean linked(int index) throws Exception {
        return (Boolean) field(((Object[]) Emulator.get("actors"))[index], "connected");
    }

    private static int cursorCell() throws Exception {
        return (Integer) Emulator.get("cursorY") + 2 + ((Integer) Emulator.get("cursorRow") + 2) * 5;
    }

    /** Moves the cursor to the cell with the arrow keys. */
    private static void moveTo(int cell) throws Exception {
        int column = cell % 5 - 2, row = cell / 5 - 2;
        while ((Integer) Emulator.get("cursorY") < column) Emulator.keys(Emulator.RIGHT);
        while ((Integer) Emulator.get("cursorY") > column) Emulator.keys(Emulator.LEFT);
        while ((Integer) Emulator.get("cursorRow") < row) Emulator.keys(Emulator.DOWN);
        while ((Integer) Emulator.get("cursorRow") > row) Emulator.keys(Emulator.UP);
    }

    /** Waits until every cell of the board holds a tile again (none empty), dismissing messages meanwhile. */
    private static void waitFilled() throws Exception {
        for (long end = System.currentTimeMillis() + 15000; ; Emulator.sleep(100)) {
            int empty = 0;
            for (int i = 5; i < 25; i++) if (cell(i, "type") == 9) empty++;
            if (empty == 0) return;
            assertTrue(empty + " cells stay empty", System.currentTimeMillis() < end);
            dismiss();
        }
    }

    /**
     * Follows the tutorial as its messages say: the left soft key dismisses each message, and each marked tile
     * (cursorRow2, cursorCol) is turned until it links; until the stage is reached or the tutorial has ended.
     */
    private static void followTutorial(int untilStage) throws Exception {
        for (long end = System.currentTimeMillis() + 90000;
                (Boolean) Emulator.get("hardMode") && (Integer) Emulator.get("stage") < untilStage; Emulator.sleep(100)) {
            assertTrue("the tutorial stopped at stage " + Emulator.get("stage"), System.currentTimeMillis() < end);
            int target = (Integer) Emulator.get("cursorRow2");
            if (target == -1) target = (Integer) Emulator.get("cursorCol");
            if ((Boolean) Emulator.get("bossDefeated")) {
                Emulator.sleep(300);
                Emulator.keys(Emulator.SOFT1);
            } else if (target != -1 && Emulator.get("fogDensity").equals(7)) {
                moveTo(target);
                Emulator.keys(Emulator.SELECT);
                Emulator.sleep(300);
            }
        }
    }

    /** Moves the focus down to the menu item and selects it. */
    private static void pick(int item) throws Exception {
        for (int i = 0; i < 12 && Emulator.focusedItem() != item; i++) Emulator.keys(Emulator.DOWN);
        assertEquals(item, Emulator.focusedItem());
        Emulator.keys(Emulator.SELECT);
    }

    /** Boots, turns the tutorial off in Options unless wanted, and starts the mode of the Play menu items. */
    private static void start(String rms, boolean tutorial, int... items) throws Exception {
        Emulator.boot(Emulator.rms(rms), false);
        if (!tutorial) {
            pick(2);
            pick(20);
            Emulator.keys(Emulator.SOFT2);
        }
        pick(1);
        for (int item : items) pick(item);
        Emulator.waitFor("gameRunning", Boolean.TRUE, 5000);
    }

    /** Dismisses the messages (trophies, hints) that stop the round. */
    private static void dismiss() throws Exception {
        for (int i = 0; i < 10 && (Boolean) Emulator.get("gameRunning") && (Boolean) Emulator.get("bossDefeated"); i++) {
            Emulator.keys(Emulator.SOFT1);
        }
    }

    /** Waits for the play phase (7) and clears the messages of its first frames. */
    private static void play() throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !Emulator.get("fogDensity").equals(7); Emulator.sleep(100)) {
            assertTrue("play did not begin", System.currentTimeMillis() < end);
            dismiss(); // a hint ("No path can be made") stops the countdown
        }
        Emulator.sleep(300);
        dismiss();
    }

    @Test
    public void aModeFromTheMenusStartsARoundOnTheFiveColumnBoardAndMiniOnThree() throws Exception {
        start("start", false, 33, 35);
        assertEquals(187, Emulator.get("levelId"));
        assertEquals(5, ((Number) Emulator.get("columnCount")).intValue());
        assertEquals(Boolean.FALSE, Emulator.get("blockPlacing"));
        assertEquals(Boolean.FALSE, Emulator.get("hardMode"));
        Emulator.stop();
        start("mini", false, 38);
        assertEquals(186, Emulator.get("levelId"));
        play();
        Emulator.keys(Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(0, Emulator.get("cursorY")); // the middle column is the last of three
    }

    @Test
    public void theCountdownShowsEachLabelThenPlayBegins() throws Exception {
        start("countdown", false, 33, 35);
        List<Integer> seen = new ArrayList<Integer>();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Emulator.sleep(50)) {
            int phase = (Integer) Emulator.get("fogDensity");
            if (phase >= 3 && phase <= 7 && (seen.isEmpty() || seen.get(seen.size() - 1) != phase)) seen.add(phase);
            if (phase == 7) break;
        }
        assertEquals("[3, 4, 5, 6, 7]", seen.toString());
    }

    @Test
    public void cursorKeysMoveTheCursor() throws Exception {
        start("cursor", false, 33, 35);
        play();
        Emulator.keys(Emulator.RIGHT, Emulator.DOWN);
        assertEquals(1, Emulator.get("cursorY"));
        assertEquals(1, Emulator.get("cursorRow"));
        Emulator.keys(Emulator.LEFT, Emulator.LEFT, Emulator.UP, Emulator.UP);
        assertEquals(-1, Emulator.get("cursorY"));
        assertEquals(-1, Emulator.get("cursorRow"));
    }

    @Test
    public void selectAndFiveTurnTheTileAndTheLeftSoftKeyReversesTheTurn() throws Exception {
        start("rotate", false, 33, 35);
        play();
        int tile = cursorCell(), before = cell(tile, "rotation");
        Emulator.keys(Emulator.SELECT);
        assertEquals((before + 1) % 6, cell(tile, "rotation"));
        Emulator.keys('5');
        assertEquals((before + 2) % 6, cell(tile, "rotation"));
        Emulator.keys(Emulator.SOFT1, Emulator.SELECT);
        assertEquals((before + 1) % 6, cell(tile, "rotation"));
    }

    // Openings of the pipe pieces (types 0..4) at rotation 0; a piece at rotation r opens each side + r.
    private static final int[][] SHAPES = {{0, 3}, {0, 2, 3, 5}, {0, 2}, {0}, {0, 2, 4}};

    /** A path of {cell, rotation} pairs from the cell entered on side `in` down to an exit, or null. */
    private static List<Integer> path(int cell, int in, List<Integer> acc) throws Exception {
        int type = cell(cell, "type"), column = cell(cell, "column");
        if (type == 7) return in == 0 ? acc : null;
        int[] next = (int[]) Emulator.get("cellData");
        for (int out : new int[] {3, 2, 4}) {
            if (type > 4 || next[cell * 6 + out] < 0 || column == 2 && out == 2 || column == -2 && out == 4) continue;
            for (int r = 0; r < 6; r++) {
                int open = 0;
                for (int side : SHAPES[type]) open |= 1 << (side + r) % 6;
                if ((open >> in & 1) == 0 || (open >> out & 1) == 0) continue;
                acc.add(cell);
                acc.add(r);
                if (path(next[cell * 6 + out], (out + 3) % 6, acc) != null) return acc;
                acc.remove(acc.size() - 1);
                acc.remove(acc.size() - 1);
                break;
            }
        }
        return null;
    }

    @Test
    public void aLinkedPathCarriesADropToTheExitScoresAndClears() throws Exception {
        start("flow", false, 33, 35);
        play();
        List<Integer> p = path(6, 0, new ArrayList<Integer>()); // below the left dropper (cell 1)
        if (p == null) p = path(8, 0, new ArrayList<Integer>()); // below the right dropper (cell 3)
        assertNotNull("no path can be made on this board", p);
        int score = player("score");
        for (int i = 0; i < p.size(); i += 2) {
            moveTo(p.get(i));
            for (int k = 0; k < 6 && cell(p.get(i), "rotation") != p.get(i + 1); k++) Emulator.keys(Emulator.SELECT);
        }
        int last = p.get(p.size() - 2);
        for (long end = System.currentTimeMillis() + 30000; linked(last); Emulator.sleep(100)) {
            assertTrue("the path was not cleared", System.currentTimeMillis() < end);
            dismiss();
        }
        for (long end = System.currentTimeMillis() + 5000; player("score") <= score; Emulator.sleep(100)) {
            assertTrue("no score for the path", System.currentTimeMillis() < end);
        }
    }

    /** Lays a tile (type, rotation) in a cell, as setupGrid does. */
    private static void lay(int index, int type, int rotation) throws Exception {
        Object tile = ((Object[]) Emulator.get("actors"))[index];
        for (String[] f : new String[][] {{"type", "" + type}, {"rotation", "" + rotation}, {"frame", "" + (type * 18 + rotation * 3)}}) {
            Field field = tile.getClass().getDeclaredField(f[0]);
            field.setAccessible(true);
            field.setInt(tile, Integer.parseInt(f[1]));
        }
    }

    @Test
    public void tilesThatFallInAndLinkAPathMakeAChainAndTheThirdInARowGivesThreeChains() throws Exception {
        start("chain", false, 33, 35);
        play();
        assertEquals(0, Emulator.option(6) & 2); // not given at the round's start
        for (int i = 5; i < 25; i++) lay(i, 0, 0); // upright straight pipes link no dropper to an exit
        lay(23, 2, 3); // path 1: dropper 3, 8, 13, 18, 23, 22, exit 27, once 23 is turned
        lay(22, 2, 1);
        lay(21, 2, 0); // path 2: dropper 1, 6, 11, 16, 21, 22, exit 27, once the bend in 17 falls into 22
        lay(17, 2, 3);
        moveTo(23);
        Emulator.keys(Emulator.SELECT);
        assertEquals(4, cell(23, "rotation"));
        for (long end = System.currentTimeMillis() + 5000; !linked(23); Emulator.sleep(50)) {
            assertTrue("path 1 is not linked", System.currentTimeMillis() < end);
        }
        setPlayer("chainCount", 2); // two chains came before, with no turn since
        for (long end = System.currentTimeMillis() + 20000; player("chainCount") == 2; Emulator.sleep(50)) {
            dismiss(); // the mode message that follows the first points
            assertTrue("no chain", System.currentTimeMillis() < end);
        }
        assertEquals(201, player("alertType")); // "Chain!"
        assertEquals(3, player("chainCount"));
        assertTrue(linked(21));
        Emulator.sleep(300);
        assertEquals(2, Emulator.option(6) & 2); // Three chains
        assertEquals(Boolean.TRUE, Emulator.get("bossDefeated")); // its message
    }

    @Test
    public void anArcadeScoreTrophyComesWhenTheScorePassesItsMarkAndNoChainTrophyAtTheStart() throws Exception {
        start("trophy", false, 33, 35);
        play();
        Emulator.sleep(1000);
        assertEquals(0, Emulator.option(5) & 4);
        assertEquals(0, Emulator.option(6) & 2);
        assertEquals(0, Emulator.option(7) & 64);
        assertEquals(0, Emulator.option(9) & 128);
        setPlayer("pendingScore", 2501); // points won, banked once the board is still
        for (long end = System.currentTimeMillis() + 10000; (Emulator.option(5) & 4) == 0; Emulator.sleep(100)) {
            assertTrue("no Easy 2500 trophy at " + player("score"), System.currentTimeMillis() < end);
        }
        assertTrue(player("score") > 2500);
    }

    @Test
    public void theRightSoftKeyPausesAndResumeGoesOn() throws Exception {
        start("pause", false, 33, 35);
        play();
        Emulator.keys(Emulator.SOFT2);
        assertEquals(Boolean.FALSE, Emulator.get("gameRunning"));
        assertEquals(2, Emulator.menu());
        assertEquals(9, Emulator.focusedItem());
        Emulator.keys(Emulator.SELECT);
        Emulator.waitFor("gameRunning", Boolean.TRUE, 3000);
        assertEquals(7, Emulator.get("fogDensity"));
    }

    @Test
    public void theRightSoftKeySkipsTheTutorialThePickedModeFollowsAndEasyAfterTheTutorialItem() throws Exception {
        start("tutorial", true, 29); // Journey with the tutorial on: the tutorial comes first
        Emulator.waitFor("bossDefeated", Boolean.TRUE, 10000); // the welcome message
        assertEquals(Boolean.TRUE, Emulator.get("hardMode"));
        Emulator.keys(Emulator.SOFT2);
        assertEquals(Boolean.FALSE, Emulator.get("hardMode"));
        assertEquals(1, Emulator.option(14));
        assertEquals(181, Emulator.get("levelId"));
        assertEquals(Boolean.TRUE, Emulator.get("blockPlacing")); // level 1 of the journey: 3 columns
        waitFilled(); // the tutorial's board is cleared and fills again
        Emulator.keys(Emulator.SOFT2);
        pick(10); // Save and quit
        pick(1);
        pick(34); // the Tutorial item
        Emulator.waitFor("bossDefeated", Boolean.TRUE, 10000);
        Emulator.keys(Emulator.SOFT2);
        dismiss();
        play();
        assertEquals(187, Emulator.get("levelId"));
    }

    @Test
    public void theTutorialFollowedToItsEndGivesTheGraduateTrophyAndEasyFollowsOnAFilledBoard() throws Exception {
        start("tutorial-end", true, 34);
        followTutorial(Integer.MAX_VALUE);
        assertEquals(1, Emulator.option(5) & 1); // Graduate: given only by the tutorial's last message
        assertEquals(187, Emulator.get("levelId"));
        waitFilled();
        play();
    }

    @Test
    public void skippingTheTutorialMidwayFromThePauseMenuStartsEasyOnAFilledBoard() throws Exception {
        start("tutorial-skip", true, 34);
        followTutorial(11); // the first path has run and cleared; two tiles are marked to turn
        Emulator.interrupt(); // a call: the game comes back in the pause menu, with Skip tutorial
        assertEquals(2, Emulator.menu());
        pick(15);
        Emulator.waitFor("gameRunning", Boolean.TRUE, 5000);
        assertEquals(Boolean.FALSE, Emulator.get("hardMode"));
        assertEquals(0, Emulator.option(5) & 1);
        waitFilled();
        play();
        assertEquals(187, Emulator.get("levelId"));
    }

    @Test
    public void whenTheDropsRunOutTheRoundEndsAndTheHighScoresFollow() throws Exception {
        start("end", false, 33, 37);
        play();
        Field lives = Emulator.get("player").getClass().getDeclaredField("lives");
        lives.setAccessible(true);
        lives.setInt(Emulator.get("player"), 0); // the row of drops is used up: the round ends once the drops in play are gone
        for (long end = System.currentTimeMillis() + 40000; (Boolean) Emulator.get("gameRunning"); Emulator.sleep(200)) {
            assertTrue("the round did not end", System.currentTimeMillis() < end);
            dismiss(); // "Round over" and hints
        }
        assertEquals(8, Emulator.get("fogDensity"));
        Emulator.sleep(300);
        assertEquals(23, Emulator.menu()); // high scores of Hard
        assertFalse(Emulator.destroyed());
    }

    @Test
    public void aJourneyPlaysOnThreeColumnsBelowLevelFiveAndContinueJourneyStartsAtTheSavedLevel() throws Exception {
        start("journey", false, 29);
        assertEquals(Boolean.TRUE, Emulator.get("blockPlacing"));
        ((byte[]) Emulator.get("flags"))[3] = 6; // level 5 done: finishRound keeps the next level in flags[3]
        Emulator.keys(Emulator.SOFT2);
        pick(10); // Save and quit: the Play menu now offers Continue journey and New journey
        pick(1);
        pick(30);
        Emulator.waitFor("gameRunning", Boolean.TRUE, 5000);
        play();
        assertEquals(6, player("level"));
        assertEquals(Boolean.FALSE, Emulator.get("blockPlacing"));
        setPlayer("pendingScore", 5);
        for (long end = System.currentTimeMillis() + 5000; player("score") < 5; Emulator.sleep(50)) {
            assertTrue("the points are not banked", System.currentTimeMillis() < end);
        }
        assertEquals(Boolean.FALSE, field(Emulator.get("player"), "bonusAwarded")); // the banner waits for level 5's target
        setPlayer("pendingScore", 1400); // passing level 5's target (1320) brings the banner, then the Journey message
        Emulator.waitFor("bossDefeated", Boolean.TRUE, 6000);
        assertEquals(Boolean.FALSE, Emulator.get("blockPlacing"));
        Emulator.keys(Emulator.SOFT1, Emulator.SOFT2);
        pick(10);
        pick(1);
        pick(31);
        Emulator.answer(Emulator.SOFT1); // "New journey?" Yes
        Emulator.waitFor("gameRunning", Boolean.TRUE, 5000);
        assertEquals(0, Emulator.option(3));
        assertEquals(Boolean.TRUE, Emulator.get("blockPlacing"));
        play();
        assertEquals(1, player("level"));
    }

    @Test
    public void freePlayKeepsItsDropsAndSaveAndQuitLetsContinueRestoreItAfterARestart() throws Exception {
        start("save", false, 39);
        play();
        assertEquals(14, player("lives")); // free play uses up no drops: it ends only through the pause menu
        Emulator.keys(Emulator.SOFT2);
        setPlayer("score", 37);
        String board = board();
        pick(10); // Save and quit
        for (long end = System.currentTimeMillis() + 5000; Emulator.menu() != 0 || Emulator.focusedItem() != 0; Emulator.sleep(20)) {
            assertTrue("no Continue on the main menu", System.currentTimeMillis() < end); // and no high scores
        }
        Emulator.stop();
        Emulator.start(new File("target/rms/save"));
        Emulator.answer(Emulator.SOFT2);
        Emulator.waitFor("menuInitialized", Boolean.TRUE, 5000);
        Emulator.sleep(300);
        Emulator.key(Emulator.SOFT1);
        for (long end = System.currentTimeMillis() + 5000; Emulator.menu() != 0 || Emulator.focusedItem() != 0; Emulator.sleep(20)) {
            assertTrue("no Continue after a restart", System.currentTimeMillis() < end);
        }
        Emulator.sleep(300);
        Emulator.keys(Emulator.SELECT);
        Emulator.waitFor("bossDefeated", Boolean.TRUE, 5000); // "Your saved Free play game goes on."
        assertEquals(190, Emulator.get("levelId"));
        assertEquals(37, player("score"));
        assertEquals(board, board());
    }
}
