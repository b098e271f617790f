import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import javax.sound.sampled.Clip;
import org.junit.After;
import org.junit.Test;

/**
 * Sound: MicroEmulator 2.0.4 plays the WAV sounds through Java Sound; the test JVM has no sound card, so
 * SoundDevice stands in for one and the tests look at the game's Players (players[slot], slot 0 = title music 4,
 * 1..7 = the round's effects) and their clips. MicroEmulator's Players have no VolumeControl (getControl gives
 * null), so the volume is only seen in flags[1] and the "ropt" record.
 */
public class SoundTest {

    @After
    public void stop() throws Exception {
        Emulator.stop();
        // The flag is static, so it is set back for the tests that follow.
        SoundDevice.present = true;
    }

    /** The clip behind the game's Player in the slot; null when the game holds no Player there. */
    static Clip clip(int slot) throws Exception {
        Object player = ((Object[]) Emulator.get("players"))[slot];
        if (player == null) return null;
        // MicroEmulator's Player keeps its clip in a private field, read here by reflection.
        Field f = player.getClass().getDeclaredField("clip");
        f.setAccessible(true);
        return (Clip) f.get(player);
    }

    static boolean playing(int slot) throws Exception {
        Clip c = clip(slot);
        return c != null && c.isRunning();
    }

    static void until(String what, Callable<Boolean> c) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !c.call(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError(what + ": sound " + Emulator.option(0) + ", volume " + Emulator.option(1));
    }

    @Test
    public void startUpYesPlaysTheTitleMusicAtTheSavedVolumeAndNoLeavesSoundOff() throws Exception {
        Emulator.boot(Emulator.rms("sound-yes"), true);
        assertEquals(1, Emulator.option(0));
        // Yes turns sound on at the default volume, 40.
        assertEquals(40, Emulator.option(1));
        until("title music plays", () -> playing(0));
        Emulator.stop();
        Emulator.boot(Emulator.rms("sound-no"), false);
        assertEquals(0, Emulator.option(0));
        // With No the game creates no players array at all.
        assertNull(Emulator.get("players"));
    }

    @Test
    public void soundToggleStopsAndReleasesTheMusicAndRestartsIt() throws Exception {
        Emulator.boot(Emulator.rms("sound-toggle"), true);
        Emulator.keys(Emulator.DOWN, Emulator.SELECT); // Options, focus on item 18
        Emulator.keys(Emulator.SELECT);
        // Sound off releases the Player, so the slot becomes null instead of holding a stopped
        // clip.
        until("sound off", () -> Emulator.option(0) == 0 && clip(0) == null);
        Emulator.keys(Emulator.SELECT);
        until("sound on, music again", () -> Emulator.option(0) == 1 && playing(0));
    }

    @Test
    public void volumeSliderStepsTheVolumeAndAtZeroTurnsSoundOff() throws Exception {
        Emulator.boot(Emulator.rms("sound-volume"), true);
        Emulator.keys(Emulator.DOWN, Emulator.SELECT, Emulator.DOWN); // Options, focus on the slider (item 19)
        Emulator.keys(Emulator.LEFT);
        // One step left takes 40 to 32: a step is 8.
        until("volume 32", () -> Emulator.option(1) == 32 && Emulator.option(0) == 1 && playing(0));
        // Each step is waited out before the next key, going 24, 16, 8.
        for (int volume = 24; volume > 0; volume -= 8) { // a step counts from the value the slider has taken (a 16 ms step)
            Emulator.keys(Emulator.LEFT);
            final int v = volume;
            until("volume " + v, () -> Emulator.option(1) == v);
        }
        Emulator.keys(Emulator.LEFT);
        // The step from 8 reaches 0, which also turns sound off and releases the music.
        until("volume 0, sound off", () -> Emulator.option(1) == 0 && Emulator.option(0) == 0 && clip(0) == null);
        Emulator.keys(Emulator.RIGHT);
        // Right from 0 gives 8 and turns sound and music back on.
        until("volume 8, music again", () -> Emulator.option(1) == 8 && Emulator.option(0) == 1 && playing(0));
    }

    @Test
    public void aRoundStopsTheMusicLoadsTheEffectsAndPauseStopsThem() throws Exception {
        Emulator.boot(Emulator.rms("sound-round"), true);
        Emulator.keys(Emulator.DOWN, Emulator.SELECT, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT); // tutorial off
        // Option 14 reads 1 once the tutorial is off.
        until("tutorial off", () -> Emulator.option(14) == 1);
        Emulator.keys(Emulator.SOFT2, Emulator.SELECT, Emulator.SELECT); // Play, Journey
        until("countdown", () -> Boolean.TRUE.equals(Emulator.get("gameRunning")) && (Integer) Emulator.get("gamePhase") >= 3
                && (Integer) Emulator.get("gamePhase") <= 7);
        assertFalse(playing(0));
        // The round holds a Player in every effect slot, 1 to 7.
        for (int slot = 1; slot < 8; slot++) assertNotNull(clip(slot));
        Emulator.keys(Emulator.SOFT2);
        // currentSound is -1 once the pause has stopped every sound; then no slot, music included,
        // may be running.
        until("paused, all quiet", () -> (Integer) Emulator.get("currentSound") == -1);
        for (int slot = 0; slot < 8; slot++) assertFalse(playing(slot));
    }

    @Test
    public void theVolumeAndSoundChoiceAreStillThereAfterARestart() throws Exception {
        File dir = Emulator.rms("sound-restart");
        Emulator.boot(dir, true);
        Emulator.keys(Emulator.DOWN, Emulator.SELECT, Emulator.DOWN, Emulator.LEFT);
        until("volume 32", () -> Emulator.option(1) == 32);
        Emulator.keys(Emulator.LEFT);
        until("volume 24", () -> Emulator.option(1) == 24);
        Emulator.stop();
        Emulator.boot(dir, true);
        // The volume comes back from the saved record, and the music starts again at once.
        assertEquals(24, Emulator.option(1));
        assertTrue(playing(0));
    }

    @Test
    public void withoutASoundDeviceTheGameRunsSilentlyWithTheSameOptions() throws Exception {
        SoundDevice.present = false; // as on CI: Manager.createPlayer throws, the game keeps no Player
        Emulator.boot(Emulator.rms("sound-none"), true);
        assertEquals(1, Emulator.option(0));
        // No slot holds a Player, yet option 0 still reads 1 and the option can be toggled.
        for (int slot = 0; slot < 8; slot++) assertNull(clip(slot));
        Emulator.keys(Emulator.DOWN, Emulator.SELECT, Emulator.SELECT);
        until("sound off", () -> Emulator.option(0) == 0);
    }
}
