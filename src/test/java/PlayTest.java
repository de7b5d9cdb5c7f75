/*
 * Plays a Classic game by keys on boards from Phone.arrangeOneMatch, checking the cursor, a slide
 * that clears a group and one that does not, scoring, particles and the refill. It then ends three
 * levels in a row and checks by flood fill that each new board starts without a group of three.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A Classic game: the cursor, sliding a row, a group of three clearing, scoring and refilling. */
public class PlayTest {
    @Test
    public void slidingRowsClearsGroupsScoresAndRefills() throws Exception {
        Phone.start();
        Phone.newGame(0);
        assertNoGroups();
        Phone.arrangeOneMatch();
        // The cursor starts in column 3; one UP gives row 2, two more reach row 0, and a fourth
        // wraps to row 5.
        assertEquals(3, Phone.i("BoardCanvas", "activeColumn"));
        Phone.press(Phone.UP);
        assertEquals(2, Phone.i("BoardCanvas", "activeRow"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.i("BoardCanvas", "activeRow"));
        Phone.press(Phone.UP);
        assertEquals("up from row 0 wraps to row 5", 5, Phone.i("BoardCanvas", "activeRow"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.i("Game", "state"));
        // Sliding row 0 right wraps the 7 on cell 5 round to cell 0, above the 7s on cells 6 and
        // 12, so column 0 clears a group of three worth 30.
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> Phone.i("Game", "state") == 11, 3000);
        Phone.frames(1);
        assertEquals(30, ((int[]) Phone.get("BoardCanvas", "matchGroupScores"))[0]);
        assertTrue(Phone.i("BoardCanvas", "particleGroupCount") > 0);
        Phone.waitFor(() -> Phone.i("Game", "state") != 11, 10000);
        assertTrue(Phone.i("Game", "currentScore") >= 30);
        for (int cell = 0; cell < 36; cell++) {
            assertTrue(Phone.kindAt(cell) >= 0);
        }
        Phone.waitFor(() -> Phone.i("BoardCanvas", "barFill") >= 3, 5000);

        // a slide that makes no group only moves the row, and FIRE lets the line go
        Phone.waitFor(() -> Phone.i("Game", "state") == 5, 5000);
        Phone.arrangeOneMatch();
        int score = Phone.i("Game", "currentScore");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.frames(8);
        assertEquals(9, Phone.i("Game", "state"));
        assertEquals(score, Phone.i("Game", "currentScore"));
        // Row 2 slid left: cell 13's kind (2*3+1)%7 = 0 moves to cell 12, and the 7 from cell 12
        // wraps to cell 17, where no neighbour is a 7, so nothing clears.
        assertEquals((2 * 3 + 1) % 7, Phone.kindAt(12));
        assertEquals(7, Phone.kindAt(17));
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.i("Game", "state"));

        // each new level's board lands without standing groups
        for (int level = 2; level <= 4; level++) {
            // A bar one short of its target lets the next group end the level; next copies level
            // because the lambda needs an effectively final value.
            Phone.set("BoardCanvas", "barFill", Phone.i("BoardCanvas", "barTarget") - 1);
            Phone.arrangeOneMatch();
            Phone.slideRowZeroRight();
            int next = level;
            Phone.waitFor(() -> Phone.i("Game", "levelIndex") == next && Phone.i("Game", "state") == 5, 20000);
            assertNoGroups();
        }
    }

    /** No three or more touching pieces of one kind stand on the board. */
    private static void assertNoGroups() throws Exception {
        int[] kinds = new int[36];
        for (int cell = 0; cell < 36; cell++) {
            kinds[cell] = Phone.kindAt(cell);
        }
        boolean[] seen = new boolean[36];
        for (int cell = 0; cell < 36; cell++) {
            assertTrue("group at cell " + cell, seen[cell] || groupSize(kinds, cell, seen) < 3);
        }
    }

    /**
     * Depth-first flood fill with seen shared by the caller, so each group is measured once. The
     * column checks stop left and right from wrapping across rows (cell 6 has no left neighbour);
     * the bounds check drops rows outside 0 to 5.
     */
    private static int groupSize(int[] kinds, int cell, boolean[] seen) {
        seen[cell] = true;
        int size = 1;
        int[] neighbours = {cell % 6 > 0 ? cell - 1 : -1, cell % 6 < 5 ? cell + 1 : -1, cell - 6, cell + 6};
        for (int next : neighbours) {
            if (next >= 0 && next < 36 && !seen[next] && kinds[next] == kinds[cell]) {
                size += groupSize(kinds, next, seen);
            }
        }
        return size;
    }
}
