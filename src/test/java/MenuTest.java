import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Test;

/** Menus and screens: the title leads to the main menu, the focus moves, items open submenus and go back. */
public class MenuTest {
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

    @Test
    public void titleLeadsToTheMainMenuWithTheFocusOnItsFirstItem() throws Exception {
        Emulator.boot(rms("title"), false);
        assertEquals(0, Emulator.menu());
        assertEquals(1, Emulator.focusedItem());
    }

    @Test
    public void arrowsMoveTheFocusAndSelectOpensASubmenuThatBackLeaves() throws Exception {
        Emulator.boot(rms("submenu"), false);
        Emulator.keys(Emulator.DOWN);
        assertEquals(2, Emulator.focusedItem());
        Emulator.keys(Emulator.SELECT);
        assertEquals(1, Emulator.menu());
        Emulator.keys(Emulator.SOFT2);
        assertEquals(0, Emulator.menu());
    }
}
