import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Issue 8: pause and Continue, the running game saved and continued across a restart, settings kept. */
public class SaveTest {

    private static long[] board() throws Exception {
        return ((long[]) Phone.get("BoardCanvas", "boardMasks")).clone();
    }

    @Test
    public void pausedGameContinuesAndIsKeptWithTheSettingsAcrossARestart() throws Exception {
        Phone.start();
        Phone.press(Phone.SOFT_LEFT);
        String newGameInFirstLanguage = Phone.label(30);
        // settings: sound off, the next language, options 64 and 67 (67 off also hides the tips)
        Phone.choose(34);
        assertEquals(3, Phone.i("BoardCanvas", "dialogType"));
        Phone.press(Phone.LEFT);
        assertFalse((Boolean) Phone.call("BoardCanvas", "isSoundEnabled"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.i("Game", "language"));
        String newGame = Phone.label(30);
        assertNotEquals(newGameInFirstLanguage, newGame);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.i("Game", "vibrationSetting"));
        assertFalse((Boolean) Phone.get("Game", "tipsEnabled"));
        Phone.press(Phone.SOFT_RIGHT);

        // a Classic game: the intro first, then play
        Phone.choose(30);
        Phone.choose(37);
        assertEquals(12, Phone.i("BoardCanvas", "state"));
        Phone.frames(12);
        Phone.press(Phone.FIRE);
        // pausing while the board scrolls in ends the scroll-in first
        assertEquals(1, Phone.i("Game", "state"));
        Phone.press(Phone.SOFT_LEFT);
        assertFalse((Boolean) Phone.get("BoardCanvas", "boardResetting"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.i("Game", "state") == 5, 20000);
        Phone.set("Game", "currentScore", 470);
        long[] board = board();

        // the pause soft key opens the menu with Continue first; Continue returns to the same game
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.i("BoardCanvas", "state"));
        assertEquals(0, Phone.i("BoardCanvas", "dialogType"));
        assertEquals(Phone.label(33), Phone.selected());
        assertEquals(7, Phone.i("BoardCanvas", "dialogItemCount"));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.i("BoardCanvas", "state"));
        assertEquals(5, Phone.i("Game", "state"));
        assertEquals(470, Phone.i("Game", "currentScore"));
        assertArrayEquals(board, board());

        // leaving it through New game saves it
        Phone.press(Phone.SOFT_LEFT);
        assertNull(Phone.call("BoardCanvas", "loadRecord", "g1"));
        Phone.choose(30);
        assertNotNull(Phone.call("BoardCanvas", "loadRecord", "g1"));
        Phone.press(Phone.SOFT_RIGHT);

        Phone.restart();
        assertFalse((Boolean) Phone.call("BoardCanvas", "isSoundEnabled"));
        assertEquals(1, Phone.i("Game", "language"));
        assertEquals(newGame, Phone.label(30));
        assertEquals(1, Phone.i("Game", "vibrationSetting"));
        assertFalse((Boolean) Phone.get("Game", "tipsEnabled"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, Phone.i("BoardCanvas", "dialogItemCount"));

        // Classic asks Continue or New; Continue restores the saved game
        Phone.choose(30);
        Phone.choose(37);
        assertEquals(2, Phone.i("BoardCanvas", "dialogType"));
        Phone.choose(41);
        assertEquals(1, Phone.i("BoardCanvas", "state"));
        assertEquals(1, Phone.i("Game", "gameMode"));
        assertEquals(5, Phone.i("Game", "state"));
        assertEquals(470, Phone.i("Game", "currentScore"));
        assertArrayEquals(board, board());

        // New asks to overwrite: No goes back to the question, Yes starts afresh
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(30);
        Phone.choose(37);
        Phone.choose(42);
        assertEquals(6, Phone.i("BoardCanvas", "dialogType"));
        Phone.choose(44);
        assertEquals(2, Phone.i("BoardCanvas", "dialogType"));
        Phone.choose(42);
        Phone.choose(43);
        assertEquals(1, Phone.i("BoardCanvas", "state"));
        assertEquals(0, Phone.i("Game", "currentScore"));
        assertEquals(1, Phone.i("Game", "levelIndex"));
        assertFalse(java.util.Arrays.equals(board, board()));
    }
}
