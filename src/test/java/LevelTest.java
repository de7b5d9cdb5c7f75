import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level goal, bonus and penalty cells, locks, the hint, game over and the high-score table. */
public class LevelTest {
    static long layer(String slot) throws Exception {
        return ((long[]) Phone.get("BoardCanvas", "boardMasks"))[Phone.i("BoardCanvas", slot)];
    }

    static void mark(String slot, int cell) throws Exception {
        ((long[]) Phone.get("BoardCanvas", "boardMasks"))[Phone.i("BoardCanvas", slot)] |= 1L << cell;
    }

    static void waitForCursor() throws Exception {
        Phone.waitFor(() -> Phone.i("Game", "state") == 5, 15000);
    }

    @Test
    public void levelsLocksHintAndHighScores() throws Exception {
        Phone.start();
        Phone.newGame(0);

        // the level ends when the cleared pieces fill the bar; the next level reads its own row
        Phone.set("BoardCanvas", "barFill", Phone.i("BoardCanvas", "barTarget") - 1);
        Phone.arrangeOneMatch();
        Phone.slideRowZeroRight();
        Phone.waitFor(() -> Phone.i("Game", "state") == 3, 10000);
        waitForCursor();
        assertEquals(2, Phone.i("Game", "levelIndex"));
        assertEquals(40, Phone.i("BoardCanvas", "barTarget"));
        assertEquals(1, Phone.i("BoardCanvas", "maxLockedCells"));
        // from here on the refills keep a move open, as they do on level 1
        Phone.set("Game", "levelIndex", 1);

        // a bonus cell adds 250 to its group, a penalty cell costs three gems and the lock chance
        Phone.arrangeOneMatch();
        mark("LAYER_BONUS", 6);
        mark("LAYER_PENALTY", 12);
        Phone.set("Game", "lockChance", 40);
        long gems = (Long) Phone.get("BoardCanvas", "totalGemsCleared");
        Phone.slideRowZeroRight();
        Phone.waitFor(() -> Phone.i("Game", "state") == 11, 3000);
        Phone.frames(1);
        assertEquals(280, ((int[]) Phone.get("BoardCanvas", "matchGroupScores"))[0]);
        assertEquals(1, Phone.i("Game", "bonusCollected"));
        assertEquals(1, Phone.i("Game", "penaltyMatches"));
        assertEquals(gems, ((Long) Phone.get("BoardCanvas", "totalGemsCleared")).longValue());
        waitForCursor();

        // after the next move a lock appears; its row cannot be grabbed
        Phone.set("BoardCanvas", "maxLockChance", 100);
        Phone.set("Game", "lockChance", 100);
        Phone.arrangeOneMatch();
        Phone.slideRowZeroRight();
        waitForCursor();
        long lock = layer("LAYER_LOCKED");
        assertEquals(1, Long.bitCount(lock));
        int row = Long.numberOfTrailingZeros(lock) / 6;
        // its ring shrinks onto the cell and stays there while the piece is locked
        Phone.waitFor(() -> (Long) Phone.get("BoardCanvas", "shrinkingRingCells") == 0L, 3000);
        Phone.frames(20);
        String ring = "(" + (Phone.i("BoardCanvas", "boardX") + Long.numberOfTrailingZeros(lock) % 6 * 36) + ","
                + (Phone.i("BoardCanvas", "boardY") + row * 36) + ",36)";
        assertTrue(Phone.drawFrame().contains(ring));
        while (Phone.i("BoardCanvas", "activeRow") != row) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.i("Game", "state"));
        Phone.press(row == 0 ? Phone.DOWN : Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.i("Game", "state"));
        Phone.press(Phone.FIRE);

        // the hint shows a move (screen 3) until the next move
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.i("BoardCanvas", "state"));

        // no move left: game over, the name entry, then the table, kept across a restart
        int[] none = new int[36];
        for (int cell = 0; cell < 36; cell++) {
            none[cell] = (cell / 6 * 3 + cell % 6) % 8;
        }
        Phone.arrange(none);
        Phone.set("Game", "currentScore", 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.i("BoardCanvas", "state") == 13, 10000);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(9, Phone.i("BoardCanvas", "state"));
        assertEquals(5000, ((int[]) Phone.get("Game", "highScores"))[9]);
        assertEquals("BCA", new String((char[]) Phone.get("Game", "playerInitials"), 27, 3));
        Phone.restart();
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.i("BoardCanvas", "state"));
        assertEquals(5000, ((int[]) Phone.get("Game", "highScores"))[9]);
        assertTrue(Phone.i("Game", "gameMode") == 0);
    }
}
