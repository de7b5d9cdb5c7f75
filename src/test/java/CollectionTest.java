import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 9: the collection lists unlocked items first; an item unlocked in play stays unlocked after a restart. */
public class CollectionTest {
    private static final int HUNDRED_CLEARED = 10;

    private static boolean[] unlocked() throws Exception {
        return (boolean[]) Phone.get("BoardCanvas", "collectionUnlocked");
    }

    private static int shown() throws Exception {
        return ((int[]) Phone.get("BoardCanvas", "collectionOrder"))[Phone.i("BoardCanvas", "collectionPosition")];
    }

    /** Opens the collection from the main menu and checks that its unlocked items come first. */
    private static void openCollection() throws Exception {
        Phone.choose(31);
        assertEquals(4, Phone.i("BoardCanvas", "state"));
        int count = (Integer) Phone.call("Game", "countUnlocked");
        int[] order = (int[]) Phone.get("BoardCanvas", "collectionOrder");
        for (int i = 0; i < order.length; i++) {
            assertEquals("position " + i, i < count, unlocked()[order[i]]);
        }
    }

    @Test
    public void itemUnlockedInPlayShowsUnlockedAlsoAfterARestart() throws Exception {
        Phone.start();
        Phone.set("Game", "tipsEnabled", false);
        Phone.press(Phone.SOFT_LEFT);
        openCollection();
        assertEquals(0, (int) (Integer) Phone.call("Game", "countUnlocked"));
        // LEFT and RIGHT browse all 22, wrapping
        int first = shown();
        Phone.press(Phone.LEFT);
        assertEquals(21, Phone.i("BoardCanvas", "collectionPosition"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.i("BoardCanvas", "collectionPosition"));
        Phone.press(Phone.LEFT);
        assertEquals(first, shown());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.i("BoardCanvas", "state"));

        // a Classic game, 99 pieces cleared so far; a slide clears a group of three
        Phone.newGame(0);
        Phone.arrangeOneMatch();
        Phone.set("BoardCanvas", "totalGemsCleared", 99L);
        Phone.slideRowZeroRight();
        Phone.waitFor(() -> Phone.i("Game", "state") == 5, 10000);
        assertTrue(((Number) Phone.get("BoardCanvas", "totalGemsCleared")).longValue() >= 102);
        assertTrue(unlocked()[HUNDRED_CLEARED]);

        // the collection, reached through the pause menu, lists it first
        Phone.press(Phone.SOFT_LEFT);
        openCollection();
        int count = (Integer) Phone.call("Game", "countUnlocked");
        assertTrue(count >= 1);

        Phone.restart();
        assertEquals(count, (int) (Integer) Phone.call("Game", "countUnlocked"));
        assertTrue(unlocked()[HUNDRED_CLEARED]);
        Phone.press(Phone.SOFT_LEFT);
        openCollection();
        assertFalse(unlocked()[((int[]) Phone.get("BoardCanvas", "collectionOrder"))[count]]);
    }
}
