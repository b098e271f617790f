import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in sound card for Java Sound (the test JVM has none), so that MicroEmulator's Manager.createPlayer
 * makes real Players for the game's WAV sounds. Each Clip records what MicroEmulator's Player does to it.
 * With present = false the host has no sound device, as on CI: createPlayer then throws.
 */
public class SoundDevice extends MixerProvider {
    /**
     * Volatile, so a value the test thread sets is seen by whichever thread asks Java Sound for
     * mixers.
     */
    public static volatile boolean present = true;
    /** Every clip opened so far, oldest first. */
    public static final List<Line> clips = new ArrayList<Line>();

    private static final Mixer.Info INFO = new Mixer.Info("test", "test", "stand-in sound card", "1") { };
    private static final Line.Info CLIP = new DataLine.Info(Clip.class, null);

    public Mixer.Info[] getMixerInfo() {
        // With no mixer listed, Java Sound finds no device and createPlayer fails.
        return present ? new Mixer.Info[] { INFO } : new Mixer.Info[0];
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] { Mixer.class }, (p, m, a) -> {
            switch (m.getName()) {
                case "getMixerInfo": return INFO;
                case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == Clip.class;
                // -1 is AudioSystem.NOT_SPECIFIED: no limit on the number of lines.
                case "getMaxLines": return -1;
                // With no argument every supported line is listed; with a Line.Info the same info
                // is given back.
                case "getSourceLineInfo": return a == null ? new Line.Info[] { CLIP } : new Line.Info[] { (Line.Info) a[0] };
                case "getTargetLineInfo": case "getSourceLines": case "getTargetLines": return a == null ? new Line[0] : new Line.Info[0];
                // Each getLine makes a new clip and records it in clips.
                case "getLine": return clip();
                default: return null;
            }
        });
    }

    /** A clip whose state is "running" (start or loop until stop or close) and "loops" (the last loop count). */
    private static Clip clip() {
        final int[] state = { 0, 0 }; // running, loop count
        Clip c = (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] { Clip.class }, (p, m, a) -> {
            switch (m.getName()) {
                case "start": state[0] = 1; return null;
                case "loop": state[0] = 1; state[1] = (Integer) a[0]; return null;
                case "stop": case "close": state[0] = 0; return null;
                case "isRunning": case "isActive": return state[0] == 1;
                case "getLoopCount": return state[1];
                case "getMicrosecondPosition": case "getLongFramePosition": return 0L;
                case "getLineInfo": return CLIP;
                // Identity hash and equality keep every clip distinct in lists and maps.
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                case "toString": return "clip" + (state[0] == 1 ? " running" : "") + " loop " + state[1];
                // Primitive returns cannot be null, so boolean and int methods answer false and 0.
                default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
            }
        });
        // Lines may be opened from the emulator's threads while the test reads the list, so adding
        // is done under its lock.
        synchronized (clips) { clips.add(c); }
        return c;
    }
}
