import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Puzzle mode by keys: pick a puzzle, solve it by sliding, three solved open the next world, kept after a restart. */
public class PuzzleTest {
    // the first three puzzles of world 0 and one solution each (tools/res/puzzles.txt): row/col, line, key
    private static final int[][][] SOLUTIONS = {
        {{1, 2, Phone.RIGHT}, {0, 1, Phone.DOWN}},
        {{0, 5, Phone.DOWN}, {1, 3, Phone.LEFT}, {1, 4, Phone.RIGHT}},
        {{0, 4, Phone.UP}, {1, 3, Phone.RIGHT}, {0, 2, Phone.DOWN}, {1, 4, Phone.LEFT}},
    };

    @Test
    public void choosesSolvesAndKeepsPuzzlesAndOpensTheNextWorld() throws Exception {
        Phone.start();
        Phone.press(Phone.SOFT_LEFT);
        openPuzzles();
        assertEquals(61, Phone.i("Game", "titleText"));
        dismissTips();
        assertEquals(4, Phone.i("Game", "state"));
        assertEquals(0, Phone.i("Game", "levelIndex"));
        // the choice stops at the first and the last puzzle of the world
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.i("Game", "selectedStage"));
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(4, Phone.i("Game", "selectedStage"));
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.UP);
        assertEquals("world 1 is closed while world 0 has no solved puzzle", 0, Phone.i("Game", "levelIndex"));

        for (int p = 0; p < SOLUTIONS.length; p++) {
            assertEquals(p, Phone.i("Game", "selectedStage"));
            Phone.frames(6);
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> Phone.i("Game", "state") != 4, 3000);
            assertEquals(p, Phone.i("Game", "stage"));
            for (int[] move : SOLUTIONS[p]) {
                assertFalse(marked(0, p));
                slide(move[0] == 1, move[1], move[2]);
            }
            Phone.waitFor(() -> Phone.i("Game", "state") == 3, 3000);
            Phone.frames(1);
            assertEquals(173, Phone.i("Game", "titleText"));
            assertTrue(marked(0, p));
            assertEquals(p == 2, Phone.call("BoardCanvas", "isWorldPassed", 0));
            Phone.frames(45);
            Phone.press(Phone.FIRE);
            assertEquals(4, Phone.i("Game", "state"));
        }
        Phone.press(Phone.UP);
        assertEquals("three solved open world 1", 1, Phone.i("Game", "levelIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.i("Game", "levelIndex"));

        Phone.restart();
        Phone.press(Phone.SOFT_LEFT);
        openPuzzles();
        dismissTips();
        for (int p = 0; p < 5; p++) {
            assertEquals(p < 3, marked(0, p));
        }
        assertEquals("the first unsolved puzzle loads", 3, Phone.i("Game", "stage"));
        assertEquals(0, Phone.i("Game", "levelIndex"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.i("Game", "levelIndex"));
        // the HUD numbers the puzzle being previewed
        Phone.press(Phone.LEFT);
        assertTrue(Phone.drawFrame().contains(Phone.label(24) + "8"));

        // each progress word holds 25 puzzles: with the first two full and puzzle 50 solved, puzzle 51 loads
        Phone.set("BoardCanvas", "solvedPuzzles0to24", (1 << 25) - 1);
        Phone.set("BoardCanvas", "solvedPuzzles25to49", (1 << 25) - 1);
        Phone.set("BoardCanvas", "solvedPuzzles50to74", 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(30);
        Phone.choose(38);
        dismissTips();
        assertEquals(51, Phone.i("Game", "levelIndex") * 5 + Phone.i("Game", "stage"));

        // another game started from the puzzle choice leaves the choice
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(30);
        Phone.choose(37);
        // the first Classic game shows the intro first
        Phone.frames(12);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.i("Game", "gameMode"));
        assertFalse((Boolean) Phone.get("Game", "selecting"));
    }

    // main menu: New game (first item without a running game) -> Puzzles (second mode)
    private static void openPuzzles() throws Exception {
        assertEquals(Phone.label(30), ((String[]) Phone.get("BoardCanvas", "dialogLines"))[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        assertEquals(Phone.label(38), ((String[]) Phone.get("BoardCanvas", "dialogLines"))[Phone.i("BoardCanvas", "dialogSelection")]);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.i("Game", "gameMode"));
        assertEquals(1, Phone.i("BoardCanvas", "state"));
    }

    private static boolean marked(int world, int puzzle) throws Exception {
        return (Boolean) Phone.call("BoardCanvas", "isPuzzleSolved", world, puzzle);
    }

    private static void dismissTips() throws Exception {
        while (Phone.i("Game", "state") == 12) {
            Phone.frames(12);
            Phone.press(Phone.FIRE);
        }
    }

    /** Moves the cursor to the row or column, grabs it, slides it one cell with the key and lets it go. */
    private static void slide(boolean row, int line, int key) throws Exception {
        for (int tries = 0; tries < 12; tries++) {
            dismissTips();
            int rowAt = Phone.i("BoardCanvas", "activeRow");
            int columnAt = Phone.i("BoardCanvas", "activeColumn");
            if ((row ? rowAt : columnAt) == line) {
                break;
            }
            Phone.press(row ? (rowAt < 0 ? Phone.UP : Phone.DOWN) : (columnAt < 0 ? Phone.LEFT : Phone.RIGHT));
        }
        assertEquals(line, Phone.i("BoardCanvas", row ? "activeRow" : "activeColumn"));
        Phone.press(Phone.FIRE);
        dismissTips();
        assertEquals(9, Phone.i("Game", "state"));
        Phone.press(key);
        Phone.frames(8);
        if (Phone.i("Game", "state") == 9) {
            Phone.press(Phone.FIRE);
            assertEquals(5, Phone.i("Game", "state"));
        }
    }
}
