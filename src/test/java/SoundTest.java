import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Menu music, effects for the game's events, sound off, and a hide/show cycle. */
public class SoundTest {
    static int playing() throws Exception {
        return Phone.i("BoardCanvas", "currentSound");
    }

    /** The state of the sound's player (Player.STARTED once it plays), or 0 when it has none. */
    static int player() throws Exception {
        Player player = (Player) Phone.get("BoardCanvas", "soundPlayer");
        return player == null ? 0 : player.getState();
    }

    @Test
    public void musicEffectsSoundOffAndSuspend() throws Exception {
        Phone.start();
        Phone.newGame(0);
        // an effect's MIDI clip gets a player on this phone, and it starts
        Phone.call("Game", "playEffect", 9);
        assertEquals(Player.STARTED, player());

        // the slide plays effect 9, a cleared group queues events that play their effects
        Phone.arrangeOneMatch();
        Phone.slideRowZeroRight();
        Phone.waitFor(() -> Phone.i("Game", "state") == 11, 3000);
        Phone.frames(2);
        assertEquals(1, playing());
        Phone.waitFor(() -> Phone.i("Game", "state") == 5, 10000);

        // hiding the canvas pauses: a running game goes to the menu, and showing it again resumes
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        Phone.waitFor(() -> (Boolean) Phone.get("BoardCanvas", "paused"), 3000);
        Phone.waitFor(() -> Phone.i("BoardCanvas", "pausedLoopSound") == 7, 3000);
        assertEquals(0, Phone.i("BoardCanvas", "dialogType"));
        assertTrue((Phone.i("BoardCanvas", "drawFlags") & 1) != 0);
        display.setCurrent(canvas);
        Phone.waitFor(() -> playing() == 7 && !(Boolean) Phone.get("BoardCanvas", "paused"), 3000);
        assertEquals("the looping menu music plays", Player.STARTED, player());
        Phone.frames(1);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.i("BoardCanvas", "dialogSelection"));

        // sound off in the options stops the music and keeps the effects quiet
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        assertEquals(-1, playing());
        assertEquals(0, player());
        Phone.call("Game", "playEffect", 9);
        assertEquals(-1, playing());
    }
}
