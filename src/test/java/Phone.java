import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs the Game MIDlet in MicroEmulator (headless, record stores in memory) as the
 * phone would, presses keys on its canvas and reads the game's state. The emulator loads the
 * MIDlet's classes in its own class loader, so their statics are reached by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    /** Starts the MIDlet once and waits for the sound prompt (screen 5). */
    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            new Thread(() -> Headless.main(new String[] {"--rms", "memory", "Game", "--propertiesjad", "target/Board.jad"})).start();
        }
        waitFor(() -> initialized(), 30000);
        frames(2);
    }

    /** Ends the running MIDlet and starts it again with the same record stores. */
    static void restart() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        Thread.sleep(300);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> initialized(), 30000);
        frames(2);
    }

    private static boolean initialized() {
        try {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            return midlet != null && midlet.getClass().getName().equals("Game")
                    && Boolean.TRUE.equals(get("Game", "initialized"));
        } catch (Exception e) {
            return false;
        }
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    private static Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static int i(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** Calls a static method by name (the first declared one with that many arguments). */
    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object target = cls.equals("Game") ? MIDletBridge.getCurrentMIDlet() : get("BoardCanvas", "instance");
                return m.invoke(m.getModifiers() % 16 >= 8 ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key on the canvas, then lets the game run a few frames. */
    static void press(int keyCode) throws Exception {
        Class<?> game = type("Game");
        Object canvas = get("BoardCanvas", "instance");
        Method down = type("BoardCanvas").getDeclaredMethod("keyPressed", int.class);
        Method up = type("BoardCanvas").getDeclaredMethod("keyReleased", int.class);
        down.setAccessible(true);
        up.setAccessible(true);
        down.invoke(canvas, keyCode);
        // released as soon as the game has taken it, so that a held key does not repeat
        waitFor(() -> i("BoardCanvas", "keysPressed") == 0, 5000);
        up.invoke(canvas, keyCode);
        Field quit = game.getDeclaredField("quit");
        quit.setAccessible(true);
        if (!quit.getBoolean(null)) {
            frames(2);
        }
    }

    /** Waits until the game thread has run n more frames. */
    static void frames(int n) throws Exception {
        int target = i("Game", "frameCounter") + n;
        long end = System.currentTimeMillis() + 5000;
        while (i("Game", "frameCounter") < target) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game thread stopped");
            }
            Thread.sleep(10);
        }
    }

    /** Draws one game frame (drawFrame) off screen; returns the text drawn and each arc as "(x,y,width)". */
    static String drawFrame() throws Exception {
        StringBuilder out = new StringBuilder();
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        Graphics2D awt = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
        awt.setClip(0, 0, 240, 320);
        call("BoardCanvas", "drawFrame", new J2SEDisplayGraphics(awt, image) {
            public void drawChar(char c, int x, int y, int anchor) {
                out.append(c);
            }

            public void drawSubstring(String text, int offset, int length, int x, int y, int anchor) {
                out.append(text, offset, offset + length);
            }

            public void drawString(String text, int x, int y, int anchor) {
                out.append(text);
            }

            public void drawArc(int x, int y, int width, int height, int start, int angle) {
                out.append("(" + x + "," + y + "," + width + ")");
            }
        });
        return out.toString();
    }

    /** The label text of the given id, in the current language. */
    static String label(int id) throws Exception {
        return ((String[]) get("BoardCanvas", "labels"))[id];
    }

    /** From the sound prompt, starts a game of the given mode item (0 Classic .. 3 Endless), tips off. */
    static void newGame(int modeItem) throws Exception {
        set("Game", "tipsEnabled", false);
        set("Game", "introSeen", true);
        press(SOFT_LEFT);
        press(FIRE);
        for (int i = 0; i < modeItem; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(() -> i("Game", "state") == (modeItem == 1 ? 4 : 5), 15000);
    }

    /** Lays out the board: kinds[cell] for every cell, nothing else on it (no block, locks or bonus). */
    static void arrange(int... kinds) throws Exception {
        long[] board = (long[]) get("BoardCanvas", "boardMasks");
        for (int cell = 0; cell < 36; cell++) {
            call("BoardCanvas", "placePiece", board, kinds[cell], 1L << cell);
        }
        set("BoardCanvas", "blockTopLeftCell", -1);
    }

    /** A board with no two like neighbours but kind 7 on cells 5, 6 and 12: sliding row 0 right joins them. */
    static void arrangeOneMatch() throws Exception {
        int[] kinds = new int[36];
        for (int cell = 0; cell < 36; cell++) {
            kinds[cell] = cell == 5 || cell == 6 || cell == 12 ? 7 : (cell / 6 * 3 + cell % 6) % 7;
        }
        arrange(kinds);
    }

    static int kindAt(int cell) throws Exception {
        return (Integer) call("BoardCanvas", "indexOfPiece", 1L << cell, get("BoardCanvas", "boardMasks"));
    }

    /** Moves the cursor onto row 0, grabs it and slides it right by one cell. */
    static void slideRowZeroRight() throws Exception {
        if (i("BoardCanvas", "activeRow") < 0) {
            press(UP);
        }
        while (i("BoardCanvas", "activeRow") != 0) {
            press(UP);
        }
        press(FIRE);
        press(RIGHT);
    }

    /** The label of the selected item of the open dialog. */
    static String selected() throws Exception {
        return ((String[]) get("BoardCanvas", "dialogLines"))[i("BoardCanvas", "dialogSelection")];
    }

    /** Moves down the open dialog to the item with the given label and presses FIRE on it. */
    static void choose(int label) throws Exception {
        for (int n = 0; n < 8 && !label(label).equals(selected()); n++) {
            press(DOWN);
        }
        if (!label(label).equals(selected())) {
            throw new AssertionError("no item " + label);
        }
        press(FIRE);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
