/*
 * Drives the main menu with key presses through the Phone helper and checks each screen by reading
 * BoardCanvas and Game statics: the open dialog's type and selection, labels, settings and the
 * quit flag. Phone.choose moves down to an item by its label id and presses FIRE, so each step
 * relies on the previous one leaving the expected dialog open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu, Options, More (help, about, credits) and Exit, on the keys a user presses. */
public class MenuTest {
    /**
     * Returns the open dialog's type only while bit 0 of drawFlags is set, and -1 otherwise, so
     * asserts on it also fail when no dialog is drawn.
     */
    static int dialog() throws Exception {
        return (Phone.i("BoardCanvas", "drawFlags") & 1) != 0 ? Phone.i("BoardCanvas", "dialogType") : -1;
    }

    static int selected() throws Exception {
        return Phone.i("BoardCanvas", "dialogSelection");
    }


    @Test
    public void menusOptionsMoreAndExit() throws Exception {
        Phone.start();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, dialog());
        String[] lines = (String[]) Phone.get("BoardCanvas", "dialogLines");
        assertEquals(Phone.label(72), lines[6]);
        // The selection wraps: UP from the first item lands on selection 5, and DOWN from there
        // returns to 0.
        Phone.press(Phone.UP);
        assertEquals(5, selected());
        Phone.press(Phone.DOWN);
        assertEquals(0, selected());

        // Options: sound, language, the two switches, and reset progress asks first
        Phone.choose(34);
        assertEquals(3, dialog());
        boolean sound = (Boolean) Phone.call("BoardCanvas", "isSoundEnabled");
        Phone.press(Phone.RIGHT);
        assertEquals(!sound, Phone.call("BoardCanvas", "isSoundEnabled"));
        // Label 30 is read before the language changes, so the asserts can see the label table
        // switch to language 1 and switch back on LEFT.
        String newGame = Phone.label(30);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.i("Game", "language"));
        assertNotEquals(newGame, Phone.label(30));
        assertEquals(Phone.label(11), ((String[]) Phone.get("BoardCanvas", "actionNames"))[1]);
        Phone.press(Phone.LEFT);
        assertEquals(newGame, Phone.label(30));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.i("Game", "vibrationSetting"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertFalse((Boolean) Phone.get("Game", "tipsEnabled"));
        // Reset progress opens confirmation dialog 7; item 44, the same item that answers No on
        // Exit, returns to Options.
        Phone.choose(70);
        assertEquals(7, dialog());
        Phone.choose(44);
        assertEquals(3, dialog());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, dialog());

        // More: help scrolls, about shows the version, credits; Back returns to More
        Phone.choose(35);
        assertEquals(4, dialog());
        Phone.choose(92);
        assertEquals(8, Phone.i("BoardCanvas", "state"));
        // Each DOWN on the help screen moves the top wrapped line down by one.
        int top = Phone.i("BoardCanvas", "wrapTopLine");
        Phone.press(Phone.DOWN);
        assertEquals(top + 1, Phone.i("BoardCanvas", "wrapTopLine"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, dialog());
        Phone.choose(94);
        assertEquals(10, Phone.i("BoardCanvas", "state"));
        assertEquals("1.0.0", Phone.get("Game", "versionText"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(93);
        assertEquals(11, Phone.i("BoardCanvas", "state"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, dialog());
        Phone.press(Phone.SOFT_RIGHT);

        // Exit: No goes back to the menu, Yes ends the MIDlet
        Phone.choose(36);
        assertEquals(5, dialog());
        Phone.choose(44);
        assertEquals(0, dialog());
        Phone.choose(36);
        // The quit field is looked up before Yes, so the check afterwards needs no further lookup
        // through the current MIDlet.
        java.lang.reflect.Field quit = Phone.type("Game").getDeclaredField("quit");
        quit.setAccessible(true);
        Phone.choose(43);
        assertTrue((Boolean) quit.get(null));
    }
}
