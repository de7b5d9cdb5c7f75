import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A Classic game: the cursor, sliding a row, a group of three clearing, scoring and refilling. */
public class PlayTest {
    @Test
    public void slidingRowsClearsGroupsScoresAndRefills() throws Exception {
        Phone.start();
        Phone.newGame(0);
        Phone.arrangeOneMatch();
        assertEquals(3, Phone.i("BoardCanvas", "cameraY"));
        Phone.press(Phone.UP);
        assertEquals(2, Phone.i("BoardCanvas", "cameraX"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.i("BoardCanvas", "cameraX"));
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.i("Game", "state"));
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> Phone.i("Game", "state") == 11, 3000);
        Phone.frames(1);
        assertEquals(30, ((int[]) Phone.get("BoardCanvas", "counters"))[0]);
        assertTrue(Phone.i("BoardCanvas", "chainLevel") > 0);
        Phone.waitFor(() -> Phone.i("Game", "state") != 11, 10000);
        assertTrue(Phone.i("Game", "progress") >= 30);
        for (int cell = 0; cell < 36; cell++) {
            assertTrue(Phone.kindAt(cell) >= 0);
        }
        Phone.waitFor(() -> Phone.i("BoardCanvas", "dropCounter") >= 3, 5000);

        // a slide that makes no group only moves the row, and FIRE lets the line go
        Phone.waitFor(() -> Phone.i("Game", "state") == 5, 5000);
        Phone.arrangeOneMatch();
        int score = Phone.i("Game", "progress");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.frames(8);
        assertEquals(9, Phone.i("Game", "state"));
        assertEquals(score, Phone.i("Game", "progress"));
        assertEquals((2 * 3 + 1) % 7, Phone.kindAt(12));
        assertEquals(7, Phone.kindAt(17));
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.i("Game", "state"));
    }
}
