import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    /**
     * getDeclaredField finds only fields declared by the object's own class, not inherited ones;
     * setAccessible opens private fields.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int player(String name) throws Exception {
        // Read through Number, so byte, short, int and long fields all come back as an int.
        return ((Number) field(Emulator.get("player"), name)).intValue();
    }

    private static void setPlayer(String name, int value) throws Exception {
        Field f = Emulator.get("player").getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Field.setInt takes int fields and also long, float or double ones by widening; byte and
        // short fields throw IllegalArgumentException.
        f.setInt(Emulator.get("player"), value);
    }

    private static String board() throws Exception {
        StringBuilder b = new StringBuilder();
        // Cells 5 to 24 are the board, four rows of five. The type/rotation pairs are compared as
        // text before a save and after it is restored.
        for (int i = 5; i < 25; i++) b.append(cell(i, "type")).append('/').append(cell(i, "rotation")).append(' ');
        return b.toString();
    }

    private static int cell(int index, String name) throws Exception {
        return ((Number) field(((Object[]) Emulator.get("actors"))[index], name)).intValue();
    }

    private static boolean linked(int index) throws Exception {
        return (Boolean) field(((Object[]) Emulator.get("actors"))[index], "connected");
    }

    /** Marks the cell's tile as the journey's level-up tile (Actor.levelUpTile), as a refill does once the score has earned one. */
    private static void arm(int index) throws Exception {
        Field f = ((Object[]) Emulator.get("actors"))[index].getClass().getDeclaredField("levelUpTile");
        f.setAccessible(true);
        f.setBoolean(((Object[]) Emulator.get("actors"))[index], true);
    }

    /** The cells that hold a level-up tile. */
    private static String levelUpCells() throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 5; i < 25; i++) if ((Boolean) field(((Object[]) Emulator.get("actors"))[i], "levelUpTile")) b.append(i).append(' ');
        return b.toString().trim();
    }

    private static int cursorCell() throws Exception {
        // The cursor counts from the centre, so column c and row r map to c + 2 + (r + 2) * 5; for
        // example, column 1 and row 1 give 3 + 15 = 18.
        return (Integer) Emulator.get("cursorColumn") + 2 + ((Integer) Emulator.get("cursorRow") + 2) * 5;
    }

    /** Moves the cursor to the cell with the arrow keys (a few keys at most: the caller checks what they did). */
    private static void moveTo(int cell) throws Exception {
        // Inverse of cursorCell: cell 21 gives column 21 % 5 - 2 = -1 and row 21 / 5 - 2 = 2.
        int column = cell % 5 - 2, row = cell / 5 - 2;
        // Each direction is capped at five presses, so a cursor held at an edge (three columns on
        // a narrow board) cannot loop forever.
        for (int i = 0; i < 5 && (Integer) Emulator.get("cursorColumn") < column; i++) Emulator.keys(Emulator.RIGHT);
        for (int i = 0; i < 5 && (Integer) Emulator.get("cursorColumn") > column; i++) Emulator.keys(Emulator.LEFT);
        for (int i = 0; i < 5 && (Integer) Emulator.get("cursorRow") < row; i++) Emulator.keys(Emulator.DOWN);
        for (int i = 0; i < 5 && (Integer) Emulator.get("cursorRow") > row; i++) Emulator.keys(Emulator.UP);
    }

    /** Waits until every cell of the board holds a tile again (none empty), dismissing messages meanwhile. */
    private static void waitFilled() throws Exception {
        for (long end = System.currentTimeMillis() + 15000; ; Emulator.sleep(100)) {
            int empty = 0;
            // A cell of type 9 counts as empty.
            for (int i = 5; i < 25; i++) if (cell(i, "type") == 9) empty++;
            if (empty == 0) return;
            assertTrue(empty + " cells stay empty", System.currentTimeMillis() < end);
            // Messages can hold the board back, so they are cleared while waiting.
            dismiss();
        }
    }

    /**
     * Follows the tutorial as its messages say: the left soft key dismisses each message, and each marked tile
     * (tutorialTileA, tutorialTileB) is turned until it links; until the stage is reached or the tutorial has ended.
     */
    private static void followTutorial(int untilStage) throws Exception {
        // The loop ends when the stage is reached or tutorialMode turns false. It fails after 90
        // s.
        for (long end = System.currentTimeMillis() + 90000;
                (Boolean) Emulator.get("tutorialMode") && (Integer) Emulator.get("tutorialStep") < untilStage; Emulator.sleep(100)) {
            assertTrue("the tutorial stopped at stage " + Emulator.get("tutorialStep"), System.currentTimeMillis() < end);
            int target = (Integer) Emulator.get("tutorialTileA");
            // -1 means no tile is marked; tile A is served before tile B.
            if (target == -1) target = (Integer) Emulator.get("tutorialTileB");
            if ((Boolean) Emulator.get("bannerActive")) {
                // A key pressed while bannerTimer is still above 0 is not taken, so the message is
                // left until it reaches 0.
                if ((Integer) Emulator.get("bannerTimer") <= 0) Emulator.keys(Emulator.SOFT1);
            } else if (target != -1 && Emulator.get("gamePhase").equals(7)) {
                moveTo(target);
                Emulator.keys(Emulator.SELECT);
            }
        }
    }

    /** Boots, turns the tutorial off in Options unless wanted, and starts the mode of the Play menu items. */
    private static void start(String rms, boolean tutorial, int... items) throws Exception {
        Emulator.boot(Emulator.rms(rms), false);
        if (!tutorial) {
            // Main-menu item 2 is Options, 20 is its tutorial item, and the right soft key goes
            // back to the main menu. This leaves the tutorial toggled, so it relies on it being on
            // at boot.
            Emulator.pick(2);
            Emulator.pick(20);
            Emulator.keys(Emulator.SOFT2);
        }
        // Item 1 opens the Play menu; the items then pick the mode, such as 33 and then a
        // difficulty.
        Emulator.pick(1);
        for (int item : items) Emulator.pick(item);
        Emulator.begun();
    }

    /** Save and quit (pause-menu item 10): the round ends and the main menu comes. */
    private static void saveAndQuit() throws Exception {
        Emulator.pick(10);
        // The main menu counts only once an item has focus; focusedItem is -1 before that.
        for (long end = System.currentTimeMillis() + 10000; Emulator.menu() != 0 || Emulator.focusedItem() == -1; Emulator.sleep(20)) {
            assertTrue("no main menu after Save and quit", System.currentTimeMillis() < end);
        }
    }

    /** Dismisses the messages (trophies, hints) that stop the round, each once it takes keys (after its first second). */
    private static void dismiss() throws Exception {
        // At most ten messages are cleared. The loop stops early when the round is no longer
        // running or no message is showing.
        for (int i = 0; i < 10 && (Boolean) Emulator.get("gameRunning") && (Boolean) Emulator.get("bannerActive"); i++) {
            for (long end = System.currentTimeMillis() + 5000; (Integer) Emulator.get("bannerTimer") > 0; Emulator.sleep(20)) {
                assertTrue("the message takes no key", System.currentTimeMillis() < end);
            }
            Emulator.keys(Emulator.SOFT1);
        }
    }

    /** Waits for the play phase (7) and clears the messages of its first frames. */
    private static void play() throws Exception {
        // Fails if phase 7 has not come within 15 s.
        for (long end = System.currentTimeMillis() + 15000; !Emulator.get("gamePhase").equals(7); Emulator.sleep(100)) {
            assertTrue("play did not begin", System.currentTimeMillis() < end);
            dismiss(); // a hint ("No path can be made") stops the countdown
        }
        // Messages can also appear in the first frames of phase 7, so the method waits 300 ms and
        // clears them again.
        Emulator.sleep(300);
        dismiss();
    }

    @Test
    public void aModeFromTheMenusStartsARoundOnTheFiveColumnBoardAndMiniOnThree() throws Exception {
        start("start", false, 33, 35);
        assertEquals(187, Emulator.get("levelId"));
        assertEquals(5, ((Number) Emulator.get("columnCount")).intValue());
        assertEquals(Boolean.FALSE, Emulator.get("narrowBoard"));
        assertEquals(Boolean.FALSE, Emulator.get("tutorialMode"));
        Emulator.stop();
        start("mini", false, 38);
        assertEquals(186, Emulator.get("levelId"));
        play();
        Emulator.keys(Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(0, Emulator.get("cursorColumn")); // the middle column is the last of three
    }

    @Test
    public void theCountdownShowsEachLabelThenPlayBegins() throws Exception {
        start("countdown", false, 33, 35);
        List<Integer> seen = new ArrayList<Integer>();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Emulator.sleep(50)) {
            int phase = (Integer) Emulator.get("gamePhase");
            // Each phase is recorded only when it differs from the last one seen, so the list
            // keeps the order of the countdown and not how long each phase lasted.
            if (phase >= 3 && phase <= 7 && (seen.isEmpty() || seen.get(seen.size() - 1) != phase)) seen.add(phase);
            if (phase == 7) break;
        }
        assertEquals("[3, 4, 5, 6, 7]", seen.toString());
    }

    /** Turns the tile with the select key until it has the rotation. */
    private static void turn(int cell, int rotation) throws Exception {
        moveTo(cell);
        // Rotations run 0 to 5, so six presses cover every rotation; the assertion reports a tile
        // that never reached the one asked for.
        for (int k = 0; k < 6 && cell(cell, "rotation") != rotation; k++) Emulator.keys(Emulator.SELECT);
        assertEquals("tile " + cell, rotation, cell(cell, "rotation"));
    }

    /** Waits until the cell is linked (or no longer linked). */
    private static void waitLinked(int cell, boolean linked, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; linked(cell) != linked; Emulator.sleep(50)) {
            assertTrue("cell " + cell + (linked ? " is not linked" : " stays linked"), System.currentTimeMillis() < end);
        }
    }

    @Test
    public void cursorKeysMoveTheCursor() throws Exception {
        start("cursor", false, 33, 35);
        Emulator.layBoard();
        play();
        Emulator.keys(Emulator.RIGHT, Emulator.DOWN);
        assertEquals(1, Emulator.get("cursorColumn"));
        assertEquals(1, Emulator.get("cursorRow"));
        Emulator.keys(Emulator.LEFT, Emulator.LEFT, Emulator.UP, Emulator.UP);
        assertEquals(-1, Emulator.get("cursorColumn"));
        assertEquals(-1, Emulator.get("cursorRow"));
    }

    @Test
    public void selectAndFiveTurnTheTileAndTheLeftSoftKeyReversesTheTurn() throws Exception {
        start("rotate", false, 33, 35);
        Emulator.layBoard();
        play();
        // With turnDirection 1 a turn adds 5: rotation 2 becomes (2 + 5) % 6 = 1.
        int tile = cursorCell(), before = cell(tile, "rotation"), turn = 6 - player("turnDirection"); // a turn takes the turn direction off
        Emulator.keys(Emulator.SELECT);
        assertEquals((before + turn) % 6, cell(tile, "rotation"));
        Emulator.keys('5');
        assertEquals((before + 2 * turn) % 6, cell(tile, "rotation"));
        // The left soft key undoes the turn made by '5', and SELECT turns the tile once more, so
        // the tile ends one turn past where it started.
        Emulator.keys(Emulator.SOFT1, Emulator.SELECT);
        assertEquals((before + turn) % 6, cell(tile, "rotation"));
    }

    @Test
    public void aLinkedPathCarriesADropToTheExitScoresAndClears() throws Exception {
        start("flow", false, 33, 35);
        Emulator.layBoard(21, 2, 0, 20, 2, 0); // dropper 1, 6, 11, 16, 21, 20, exit 25, once the bends in 21 and 20 are turned
        play();
        int score = player("score");
        turn(21, 4);
        turn(20, 1);
        waitLinked(20, true, 5000);
        waitLinked(20, false, 30000); // the drop has run through and the path has cleared
        // The score must rise above its value from before the path was linked.
        for (long end = System.currentTimeMillis() + 10000; player("score") <= score; Emulator.sleep(100)) {
            assertTrue("no score for the path", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void tilesThatFallInAndLinkAPathMakeAChainAndTheThirdInARowGivesThreeChains() throws Exception {
        start("chain", false, 33, 35);
        Emulator.layBoard(23, 2, 3, // path 1: dropper 3, 8, 13, 18, 23, 22, exit 27, once 23 is turned
                22, 2, 1,
                21, 2, 0, // path 2: dropper 1, 6, 11, 16, 21, 22, exit 27, once the bend in 17 falls into 22
                17, 2, 3);
        play();
        assertEquals(0, Emulator.option(6) & 2); // not given at the round's start
        turn(23, 4);
        waitLinked(23, true, 5000);
        setPlayer("chainCount", 2); // two chains came before, with no turn since
        for (long end = System.currentTimeMillis() + 20000; player("chainCount") == 2; Emulator.sleep(50)) {
            assertTrue("no chain", System.currentTimeMillis() < end);
        }
        // The third chain in a row sets this alert, and tile 21 is already linked by the tile that
        // fell into 22.
        assertEquals(201, player("alertType")); // "Chain!"
        assertEquals(3, player("chainCount"));
        assertTrue(linked(21));
        for (long end = System.currentTimeMillis() + 5000; (Emulator.option(6) & 2) == 0; Emulator.sleep(50)) {
            assertTrue("no Three chains trophy", System.currentTimeMillis() < end);
        }
        Emulator.waitFor("bannerActive", Boolean.TRUE, 5000); // its message
    }

    @Test
    public void anArcadeScoreTrophyComesWhenTheScorePassesItsMarkAndNoChainTrophyAtTheStart() throws Exception {
        start("trophy", false, 33, 35);
        play();
        Emulator.sleep(1000);
        // None of these trophy bits is set in the first second of a round, Easy 2500 (option 5,
        // bit 4) and Three chains (option 6, bit 2) among them.
        assertEquals(0, Emulator.option(5) & 4);
        assertEquals(0, Emulator.option(6) & 2);
        assertEquals(0, Emulator.option(7) & 64);
        assertEquals(0, Emulator.option(9) & 128);
        Emulator.pause();
        // 2501 is one point past the Easy 2500 mark. The field is set while the round is paused
        // and takes effect on resume.
        setPlayer("pendingScore", 2501); // points won, banked once the board is still
        Emulator.resume();
        for (long end = System.currentTimeMillis() + 10000; (Emulator.option(5) & 4) == 0; Emulator.sleep(100)) {
            assertTrue("no Easy 2500 trophy at " + player("score"), System.currentTimeMillis() < end);
            dismiss(); // a message holds the points back
        }
        // The trophy comes only once the banked score passes 2500, not while the points are
        // pending.
        assertTrue(player("score") > 2500);
    }

    @Test
    public void theRightSoftKeyPausesAndResumeGoesOn() throws Exception {
        start("pause", false, 33, 35);
        play();
        Emulator.keys(Emulator.SOFT2);
        assertEquals(Boolean.FALSE, Emulator.get("gameRunning"));
        assertEquals(2, Emulator.menu());
        // The pause menu opens with Resume (item 9) focused, so SELECT resumes.
        assertEquals(9, Emulator.focusedItem());
        Emulator.keys(Emulator.SELECT);
        Emulator.waitFor("gameRunning", Boolean.TRUE, 10000);
        assertEquals(7, Emulator.get("gamePhase"));
    }

    @Test
    public void theRightSoftKeySkipsTheTutorialThePickedModeFollowsAndEasyAfterTheTutorialItem() throws Exception {
        start("tutorial", true, 29); // Journey with the tutorial on: the tutorial comes first
        Emulator.waitFor("bannerActive", Boolean.TRUE, 10000); // the welcome message
        assertEquals(Boolean.TRUE, Emulator.get("tutorialMode"));
        Emulator.keys(Emulator.SOFT2);
        assertEquals(Boolean.FALSE, Emulator.get("tutorialMode"));
        // Skipping the tutorial sets option 14 to 1.
        assertEquals(1, Emulator.option(14));
        assertEquals(181, Emulator.get("levelId"));
        assertEquals(Boolean.TRUE, Emulator.get("narrowBoard")); // level 1 of the journey: 3 columns
        waitFilled(); // the tutorial's board is cleared and fills again
        Emulator.pause();
        saveAndQuit();
        Emulator.pick(1);
        Emulator.pick(34); // the Tutorial item
        Emulator.begun();
        Emulator.waitFor("bannerActive", Boolean.TRUE, 10000);
        Emulator.keys(Emulator.SOFT2);
        dismiss();
        play();
        assertEquals(187, Emulator.get("levelId"));
    }

    @Test
    public void saveAndQuitInTheTutorialOffersNoContinue() throws Exception {
        start("tutorial-save", true, 34);
        Emulator.waitFor("bannerActive", Boolean.TRUE, 10000); // the welcome message
        Emulator.interrupt(); // a call: the pause menu
        saveAndQuit();
        assertEquals(1, Emulator.focusedItem()); // Play: no Continue, as nothing was saved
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
        Emulator.pick(15);
        Emulator.waitFor("gameRunning", Boolean.TRUE, 10000);
        assertEquals(Boolean.FALSE, Emulator.get("tutorialMode"));
        assertEquals(0, Emulator.option(5) & 1);
        waitFilled();
        play();
        assertEquals(187, Emulator.get("levelId"));
    }

    @Test
    public void whenTheDropsRunOutTheRoundEndsAndTheHighScoresFollow() throws Exception {
        start("end", false, 33, 37);
        runOut(23, "Hard");
        Emulator.stop();
        start("end-mini", false, 38);
        runOut(21, "Easy"); // Mini's scores go into the Easy table
    }

    /** Ends the round by using up its drops and waits for the high-score screen of its table. */
    private static void runOut(int table, String name) throws Exception {
        Emulator.layBoard(); // no path: no drop reaches an exit and wins a drop back
        play();
        Emulator.pause();
        setPlayer("lives", 0); // the row of drops is used up: the round ends once the drops in play are gone
        Emulator.resume();
        for (long end = System.currentTimeMillis() + 40000; (Boolean) Emulator.get("gameRunning"); Emulator.sleep(200)) {
            assertTrue("the round did not end", System.currentTimeMillis() < end);
            dismiss(); // "Round over" and hints
        }
        // Phase 8 is the phase after a round ends; the high-score table of the mode comes after
        // it.
        assertEquals(8, Emulator.get("gamePhase"));
        for (long end = System.currentTimeMillis() + 10000; Emulator.menu() != table; Emulator.sleep(20)) {
            assertTrue("no high scores of " + name + ": menu " + Emulator.menu(), System.currentTimeMillis() < end);
        }
        // Ending a round leaves the game running.
        assertFalse(Emulator.destroyed());
    }

    @Test
    public void aJourneyPlaysOnThreeColumnsBelowLevelFiveAndContinueJourneyStartsAtTheSavedLevel() throws Exception {
        start("journey", false, 29);
        assertEquals(Boolean.TRUE, Emulator.get("narrowBoard"));
        ((byte[]) Emulator.get("flags"))[3] = 6; // level 5 done: completeLevel keeps the next level in flags[3]
        // Save and quit keeps the level set in flags[3], so Continue journey starts at level 6.
        Emulator.pause();
        saveAndQuit(); // the Play menu now offers Continue journey and New journey
        Emulator.pick(1);
        Emulator.pick(30);
        Emulator.begun();
        play();
        assertEquals(6, player("level"));
        assertEquals(Boolean.FALSE, Emulator.get("narrowBoard"));
        // fireInterval stays at 10000 until the first drop falls.
        for (long end = System.currentTimeMillis() + 15000; player("fireInterval") == 10000; Emulator.sleep(50)) {
            assertTrue("no drop falls", System.currentTimeMillis() < end); // a falling drop sets the journey's pace
        }
        assertEquals(10000 - 100 - 40, player("fireInterval")); // level 6: one step of five levels, speed tier 1
        Emulator.pause();
        setPlayer("pendingScore", 5);
        Emulator.resume();
        for (long end = System.currentTimeMillis() + 10000; player("score") < 5; Emulator.sleep(50)) {
            assertTrue("the points are not banked", System.currentTimeMillis() < end);
            dismiss(); // a message holds the points back
        }
        // Five points are banked but are far below level 5's target of 1320.
        assertEquals(Boolean.FALSE, field(Emulator.get("player"), "bonusAwarded")); // the banner waits for level 5's target
        Emulator.pause();
        setPlayer("pendingScore", 1400); // passing level 5's target (1320) brings the banner, then the Journey message
        Emulator.resume();
        Emulator.waitFor("bannerActive", Boolean.TRUE, 10000);
        assertEquals(Boolean.FALSE, Emulator.get("narrowBoard"));
        dismiss();
        assertEquals(5, player("levelIndex")); // five score marks passed, each level-up tile given
        Emulator.pause();
        saveAndQuit();
        Emulator.pick(0); // Continue the saved journey
        Emulator.begun();
        play();
        Emulator.frames(5);
        assertEquals(5, player("levelIndex")); // the marks passed come back with the save, and bring no new tiles
        assertEquals(0, player("levelUpTiles"));
        Emulator.pause();
        saveAndQuit();
        Emulator.pick(1);
        Emulator.pick(31);
        // A saved journey makes New journey ask first, and Yes clears it; option 3 is back to 0
        // afterwards.
        Emulator.answer(Emulator.SOFT1); // "New journey?" Yes
        Emulator.begun();
        assertEquals(0, Emulator.option(3));
        assertEquals(Boolean.TRUE, Emulator.get("narrowBoard"));
        play();
        assertEquals(1, player("level"));
    }

    @Test
    public void freePlayKeepsItsDropsAndSaveAndQuitLetsContinueRestoreItAfterARestart() throws Exception {
        start("save", false, 39);
        play();
        assertEquals(14, player("lives")); // free play uses up no drops: it ends only through the pause menu
        Emulator.pause();
        setPlayer("score", 37);
        String board = board();
        Emulator.pick(10); // Save and quit
        // Focus on item 0 means Continue is offered; a round ended through the pause menu goes to
        // the main menu with no high-score screen.
        for (long end = System.currentTimeMillis() + 10000; Emulator.menu() != 0 || Emulator.focusedItem() != 0; Emulator.sleep(20)) {
            assertTrue("no Continue on the main menu", System.currentTimeMillis() < end); // and no high scores
        }
        Emulator.stop();
        // A restart from the same record-store directory, so only what was saved there can bring
        // the round back.
        Emulator.start(new File("target/rms/save"));
        Emulator.answer(Emulator.SOFT2);
        Emulator.waitFor("menuInitialized", Boolean.TRUE, 10000);
        // The left soft key goes on from the title to the main menu.
        Emulator.keys(Emulator.SOFT1);
        for (long end = System.currentTimeMillis() + 10000; Emulator.menu() != 0 || Emulator.focusedItem() != 0; Emulator.sleep(20)) {
            assertTrue("no Continue after a restart", System.currentTimeMillis() < end);
        }
        Emulator.keys(Emulator.SELECT);
        Emulator.begun();
        Emulator.waitFor("bannerActive", Boolean.TRUE, 10000); // "Your saved Free play game goes on."
        assertEquals(190, Emulator.get("levelId"));
        assertEquals(37, player("score"));
        assertEquals(board, board());
        assertEquals(6000, player("fireInterval")); // free play's pace, set up for the saved mode
    }

    @Test
    public void aModePickedWithTheTutorialOnKeepsItsPaceWhenTheTutorialIsSkipped() throws Exception {
        start("tutorial-hard", true, 33, 37);
        Emulator.waitFor("bannerActive", Boolean.TRUE, 10000); // the welcome message
        Emulator.keys(Emulator.SOFT2);
        assertEquals(189, Emulator.get("levelId"));
        assertEquals(6000, player("fireInterval"));
    }

    @Test
    public void aLevelUpTileThatFallsLeavesNoOtherBehind() throws Exception {
        start("special-falls", false, 29); // level 1 of the journey: 3 columns
        arm(5); // the top tile of the first column, above cells 10, 15 and 20
        Emulator.layBoard(21, 2, 0, 20, 2, 0); // the flow test's path, through 20
        play();
        turn(21, 4);
        turn(20, 1);
        waitLinked(20, true, 5000);
        waitLinked(20, false, 30000);
        waitFilled(); // 15, 10 and 5 have fallen a cell and 5 is filled anew
        // The level-up tile fell one cell from 5 to 10, and the new tile filled in at 5 is not
        // marked.
        assertEquals("10", levelUpCells());
    }

    @Test
    public void theLastLevelsTileEndsTheJourneyWithItsNotice() throws Exception {
        start("journey-end", false, 29);
        ((byte[]) Emulator.get("flags"))[3] = 40;
        Emulator.pause();
        saveAndQuit();
        Emulator.pick(1);
        Emulator.pick(30); // Continue journey: level 40
        Emulator.begun();
        arm(11);
        Emulator.layBoard(21, 2, 0, 20, 2, 0); // the flow test's path, through 11
        play();
        turn(21, 4);
        turn(20, 1);
        // Clearing the marked tile on level 40 moves the player past level 40, which ends the
        // journey.
        for (long end = System.currentTimeMillis() + 30000; player("level") <= 40; Emulator.sleep(50)) {
            assertTrue("the level-up tile was not cleared", System.currentTimeMillis() < end);
        }
        Emulator.frames(3); // the board and its progress bar are still drawn past level 40
        // The notice's text is read once from the string table and compared with the message that
        // is showing.
        String notice = ((String[]) Emulator.get("strings"))[212];
        for (long end = System.currentTimeMillis() + 20000; !notice.equals(Emulator.get("bannerText")); Emulator.sleep(50)) {
            assertTrue("no end-of-journey notice", System.currentTimeMillis() < end);
            // Other messages are dismissed once they take keys, until the notice is the one
            // showing.
            if ((Boolean) Emulator.get("bannerActive") && (Integer) Emulator.get("bannerTimer") <= 0) {
                Emulator.keys(Emulator.SOFT1); // the journey's trophy comes first
            }
        }
        assertEquals(Boolean.TRUE, Emulator.get("bannerActive"));
        // Option 3 is back to 0 once the journey has ended.
        assertEquals(0, Emulator.option(3));
        assertFalse(notice, notice.contains("saved")); // the save has been deleted
    }
}
