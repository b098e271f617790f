import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/** Start: GameMidlet loads the data, asks about sound, shows the title, reaches the main menu; Exit saves the options. */
public class StartTest {
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void startLoadsTheDataAsksAboutSoundShowsTheTitleAndReachesTheMainMenu() throws Exception {
        Emulator.start(Emulator.rms("start"));
        // start stops at the sound question, so the data is already loaded when the dialog opens.
        Emulator.waitFor("confirmOpen", Boolean.TRUE, 5000);
        assertEquals("Enable sound?", Emulator.get("dialogText"));
        assertTrue(((short[]) Emulator.get("codeTable")).length > 2732);
        Emulator.stop();
        // A new run on the same directory, this time answering the question with Yes.
        Emulator.boot(Emulator.rms("start"), true); // Yes: sound on at the default volume, then title -> main menu
        assertEquals(1, Emulator.option(0));
        assertEquals(40, Emulator.option(1));
        assertEquals(0, Emulator.menu());
    }

    @Test
    public void exitItemClosesTheGameWithTheOptionsSaved() throws Exception {
        File rms = Emulator.rms("saved");
        Emulator.boot(rms, true);
        Emulator.keys(Emulator.UP, Emulator.SELECT); // Exit game
        // SOFT1 confirms the exit.
        Emulator.answer(Emulator.SOFT1);
        assertTrue(Emulator.destroyed());
        // Exit writes the options record ropt.rs into the record store directory.
        assertTrue(new File(rms, "ropt.rs").isFile());
        // A new start reads that record before asking about sound.
        Emulator.start(rms);
        Emulator.waitFor("confirmOpen", Boolean.TRUE, 5000);
        assertEquals((byte) 40, Emulator.get("savedVolume")); // the saved volume, kept aside for the sound question
    }
}
