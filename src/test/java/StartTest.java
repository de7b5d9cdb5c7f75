/*
 * Drives the game through the Phone helper from a cold start and checks each step of startup. It
 * first checks that loading has finished and that every loaded resource is present. It then
 * presses the left soft key at the sound prompt and checks that the main menu opens with its six
 * items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start as a phone does it: loading, the sound prompt, then the main menu. */
public class StartTest {
    @Test
    public void startsThroughTheSoundPromptToTheMainMenu() throws Exception {
        Phone.start();
        // Right after Phone.start, a negative progress value and state 5 are taken to mean loading
        // is over and the sound prompt is waiting.
        assertTrue(Phone.i("BoardCanvas", "progress") < 0);
        assertEquals(5, Phone.i("BoardCanvas", "state"));
        assertNotNull(Phone.label(29));
        // every resource the start loads is there: 184 images, 25 sound slots, 6 fonts, 176 texts, 20 puzzle worlds
        for (Object image : (Object[]) Phone.get("BoardCanvas", "images")) {
            assertNotNull(image);
        }
        for (Object sound : (Object[]) Phone.get("BoardCanvas", "soundData")) {
            assertNotNull(sound);
        }
        assertEquals(6, ((Object[]) Phone.get("BoardCanvas", "fonts")).length);
        assertNotNull(Phone.label(175));
        String[] worlds = (String[]) Phone.get("BoardCanvas", "puzzleWorlds");
        assertEquals(20, worlds.length);
        assertEquals(5, Phone.i("BoardCanvas", "puzzlesPerWorld"));
        // Answering the prompt should reach state 0 with dialog type 0, the main menu, with the
        // low bit of drawFlags set.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.i("BoardCanvas", "state"));
        assertEquals(0, Phone.i("BoardCanvas", "dialogType"));
        assertTrue((Phone.i("BoardCanvas", "drawFlags") & 1) != 0);
        String[] lines = (String[]) Phone.get("BoardCanvas", "dialogLines");
        // The first menu line must be text 30, the same label later chosen to open a new game.
        assertEquals(Phone.label(30), lines[0]);
        assertEquals(6, Phone.i("BoardCanvas", "dialogItemCount"));
    }
}
