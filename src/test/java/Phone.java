import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Runs Game in MicroEmulator's headless host, as the phone runs it, and
 * presses the keys of its PipelineCanvas.
 */
class Phone {
    static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Menu item ids, as PipelineCanvas numbers them. */
    static final int NEW_LEVEL = 1, HELP = 2, RECORDS = 3,
            DIFFICULTY = 4, SOUND = 5, LEVEL_SELECT = 6, INFO = 7;

    /**
     * One level (0-based) of each difficulty, and the keys that join all its
     * pairs from the cursor's start.
     */
    static final int[] KNOWN_LEVELS = {21, 209, 397, 640, 862};
    static final String[] SOLUTIONS = {
        "5666868225688844244265448866",
        "88665668625244448866866622522444444888866",
        "56668866256888444422266526668888844444422286666544422448888",
        "6666658884442245888866666622225884844442226524448888886666666622222244882244588442",
        "86666666665444488842222665666688488844222444445888666622624444524488888666666662222444566882665888844444444442222222666688848",
    };

    static PipelineCanvas canvas;

    static {
        // The host keeps its files under user.home: keep them out of the real one.
        File home = new File(System.getProperty("java.io.tmpdir"), "pipelines-test-" + System.nanoTime());
        // A fresh folder per run, so no record store from an earlier run is read.
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
    }

    /** Starts the MIDlet and waits for its canvas. */
    static PipelineCanvas launch(String... hostArgs) throws Exception {
        PipelineCanvas old = canvas;
        // The flag is static and outlives a launch in the same JVM, so a test that turned sound
        // off must not silence the next.
        Game.soundEnabled = true; // as on a phone that starts afresh
        String[] args = new String[hostArgs.length + 2];
        System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
        // The system class loader makes the test and the MIDlet share one Game class and its
        // static fields.
        args[hostArgs.length] = "--usesystemclassloader";
        args[hostArgs.length + 1] = "Game";
        Headless.main(args);
        // Waiting for a canvas other than the old one skips the one of the ended run.
        await(() -> current() != null && current() != old, "the canvas is shown");
        return canvas = current();
    }

    /** Starts the MIDlet, skips the splash with a key and waits for the menu. */
    static PipelineCanvas start(String... hostArgs) throws Exception {
        launch(hostArgs);
        await(() -> (Boolean) field(canvas, "running"), "the game has loaded");
        // Presses again on each poll until the menu shows, within the time limit of await.
        await(() -> {
            press(Canvas.KEY_STAR);
            return PipelineCanvas.screen == 1;
        }, "a key skips to the menu");
        return canvas;
    }

    static PipelineCanvas current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Object shown = midlet instanceof Game ? Display.getDisplay(midlet).getCurrent() : null;
        return shown instanceof PipelineCanvas ? (PipelineCanvas) shown : null;
    }

    /** Ends the MIDlet the way the exit dialog does, unless it has ended. */
    static void stop() {
        if (MIDletBridge.getCurrentMIDlet() instanceof Game) {
            Game.quit();
        }
    }

    /** Presses the keys one by one, each followed by its repaint. */
    static void press(int... keys) {
        for (int key : keys) {
            assertSame("the game is running", canvas, current());
            canvas.keyPressed(key);
            // A key that ends the MIDlet leaves the canvas unshown, so there is nothing to
            // repaint.
            if (current() == canvas) {
                canvas.serviceRepaints();
            }
        }
    }

    /** Presses digit keys; '*' and '#' stand for themselves. */
    static void dial(String keys) {
        for (char c : keys.toCharArray()) {
            press(c == '*' ? Canvas.KEY_STAR : c == '#' ? Canvas.KEY_POUND : Canvas.KEY_NUM0 + c - '0');
        }
    }

    /** Selects a main menu item by its digit key and runs it with Ок. */
    static void menu(int item) {
        dial(String.valueOf(item));
        press(LEFT_SOFT);
    }

    /** From the menu, plays the known level of a difficulty as a new level. */
    static void newKnownLevel(int difficulty) {
        // NEW_LEVEL loads the level after the saved one: a saved 20 gives 21.
        canvas.board.groupLevels[difficulty] = KNOWN_LEVELS[difficulty] - 1;
        menu(NEW_LEVEL);
    }

    static void await(BooleanSupplier condition, String what) {
        // Gives up after 15 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Reads a field the game keeps to itself; target is a Class for a static one. */
    static Object field(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The pipe bits of every cell of the board, row by row. */
    static int[] pipes(PipeGame board) {
        int[] bits = new int[board.rows * board.cols];
        for (int i = 0; i < bits.length; i++) {
            // Cells are read row by row: with 6 columns, i = 8 is row 1, column 2.
            bits[i] = board.cells[i / board.cols][i % board.cols].pipeBits;
        }
        return bits;
    }
}
