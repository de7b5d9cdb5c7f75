/*
 * Checks that the intro and tip 0 appear once for a new player. It runs the same path three times:
 * a first game, a game after Phone.restart, and a game after Reset progress. The restart must come
 * after the first pass, because only then can introSeen be read back as saved. Menu entries are
 * picked by text index through Phone.choose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first game's intro and tip 0: shown once, not again after a restart, again after Reset progress. */
public class TutorialTest {
    @Test
    public void introAndFirstTipShowOnceUntilProgressIsReset() throws Exception {
        Phone.start();
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(30);
        Phone.choose(37);
        assertEquals("a new player's first game opens the intro", 12, Phone.i("BoardCanvas", "state"));
        // While the intro (state 12) is shown, pendingMode holds the mode picked through text 37.
        assertEquals(1, Phone.i("Game", "pendingMode"));
        assertFalse((Boolean) Phone.get("Game", "introSeen"));
        leaveIntroAndSeeTipZero();

        Phone.restart();
        Phone.press(Phone.SOFT_LEFT);
        assertTrue((Boolean) Phone.get("Game", "introSeen"));
        Phone.choose(30);
        // Text 40 picks a different mode, and with introSeen already set the board opens at once.
        Phone.choose(40);
        assertEquals("no intro once seen", 1, Phone.i("BoardCanvas", "state"));
        Phone.waitFor(() -> Phone.i("Game", "state") == 5, 20000);
        Phone.frames(20);
        assertEquals("tip 0 does not come back", 5, Phone.i("Game", "state"));
        // A titleText of -1 means no tip is showing after twenty frames of play.
        assertEquals(-1, Phone.i("Game", "titleText"));

        Phone.press(Phone.SOFT_LEFT);
        // Options (34), then entry 70 confirmed with 43, performs Reset progress and returns to
        // dialog type 3.
        Phone.choose(34);
        Phone.choose(70);
        Phone.choose(43);
        assertEquals(3, Phone.i("BoardCanvas", "dialogType"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(30);
        Phone.choose(39);
        assertEquals("the intro again after Reset progress", 12, Phone.i("BoardCanvas", "state"));
        // Text 39 leaves pendingMode at 3 behind the intro.
        assertEquals(3, Phone.i("Game", "pendingMode"));
        leaveIntroAndSeeTipZero();
    }

    /**
     * Called with the intro open: FIRE closes it and marks it seen, then the game must stop in
     * state 12 showing tip 45. From there, FIRE must return to state 5.
     */
    private static void leaveIntroAndSeeTipZero() throws Exception {
        Phone.frames(12);
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("Game", "introSeen"));
        assertEquals(1, Phone.i("BoardCanvas", "state"));
        Phone.waitFor(() -> Phone.i("Game", "state") == 12, 20000);
        assertEquals(45, Phone.i("Game", "titleText"));
        // previousState 5 is the play state the tip goes back to once it is dismissed.
        assertEquals(5, Phone.i("Game", "previousState"));
        Phone.frames(12);
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.i("Game", "state"));
        assertFalse((Boolean) Phone.get("Game", "hintMove"));
    }
}
