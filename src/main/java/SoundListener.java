import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// The listener given to every sound Player; the game keeps all sound state itself, so events need no answer.
final class SoundListener implements PlayerListener {
    public void playerUpdate(Player player, String event, Object eventData) {
    }
}
