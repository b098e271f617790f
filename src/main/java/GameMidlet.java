/*
 * Runs the game's MIDlet lifecycle: the first startApp builds and shows GameScreen and starts its
 * shared thread, pauseApp and later resumes toggle GameScreen.busyFlag, and destroyApp shuts
 * GameScreen down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private GameScreen screen;

    public void startApp() {
        // A resume reuses the existing screen, so the thread is started only once.
        if (screen != null) {
            GameScreen.busyFlag = false;
            return;
        }
        screen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(screen);
        GameScreen.gameThread.start();
    }

    public void pauseApp() {
        GameScreen.busyFlag = true;
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
        notifyDestroyed();
    }
}
