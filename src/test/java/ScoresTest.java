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
    private static File rms(String name) {
        File dir = new File("target/rms/" + name);
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
        return dir;
    }

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    static void until(String what, Callable<Boolean> c) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !c.call(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
    }

    static String name(int rank) throws Exception {
        return ((String[]) Emulator.get("hudLabels"))[rank];
    }

    static int score(int rank) throws Exception {
        return ((int[]) Emulator.get("hudValues"))[rank];
    }

    /** Main menu -> High scores (item 7): the slider starts on screen 24 (journey, category 3). */
    static void openHighScores() throws Exception {
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
        until("journey table", () -> (Integer) Emulator.get("currentLevel") == 3 && Emulator.get("hudLabels") != null);
    }

    @Test
    public void theHighScoreScreensShowTheFourDefaultTablesPageByPage() throws Exception {
        Emulator.boot(rms("scores-pages"), false);
        openHighScores();
        assertEquals(10000, score(0));
        assertEquals(1000, score(9));
        Emulator.keys(Emulator.RIGHT);
        until("easy table", () -> (Integer) Emulator.get("currentLevel") == 0);
        assertEquals(5000, score(0));
    }

    @Test
    public void aRoundThatBeatsAnEntryAsksANameTypedWithDigitsThatStaysAfterARestartUntilReset() throws Exception {
        File dir = rms("scores-name");
        Emulator.boot(dir, false);
        Emulator.keys(Emulator.DOWN, Emulator.SELECT, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT); // tutorial off
        until("tutorial off", () -> Emulator.option(14) == 1);
        Emulator.keys(Emulator.SOFT2, Emulator.SELECT, Emulator.SELECT); // Play, Journey
        until("round", () -> Boolean.TRUE.equals(Emulator.get("gameRunning")) && (Integer) Emulator.get("fogDensity") >= 3
                && (Integer) Emulator.get("fogDensity") <= 7);
        // No drop reaches the exits in this build, so the score is set and the round's end is called directly.
        Object player = Emulator.get("player");
        Field f = player.getClass().getDeclaredField("score");
        f.setAccessible(true);
        f.setInt(player, 3200);
        Thread end = new Thread(() -> {
            try { Emulator.call("showLevelIntro"); } catch (Exception e) { throw new RuntimeException(e); }
        });
        end.start();
        Emulator.waitFor("aboutVisible", Boolean.TRUE, 5000);
        // The dialog runs on this helper thread while the game thread also polls the key queue, so one press may be
        // taken twice (one more multi-tap step): key 2 gives A or B, key 5 J or K.
        Emulator.keys('2');
        Thread.sleep(1100);
        Emulator.keys('5');
        String typed = (String) Emulator.get("helpText");
        assertTrue(typed, typed.matches("[AB][JK]"));
        Emulator.keys(Emulator.SOFT1);
        end.join(5000);
        assertEquals(typed, name(7)); // 4000 > score > 3000
        assertTrue(score(7) >= 3200 && score(7) < 4000);
        Emulator.stop();

        Emulator.boot(dir, false);
        openHighScores();
        assertEquals(typed, name(7));
        Emulator.keys(Emulator.SOFT2, Emulator.DOWN, Emulator.SELECT); // Options
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT, Emulator.SOFT1); // Reset, Yes
        until("reset", () -> "".equals(name(7)) && score(7) == 3000);
    }
}
