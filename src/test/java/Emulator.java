import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet Armor in MicroEmulator's headless launcher inside this JVM (one MIDlet per
 * JVM; the build forks a JVM per test class) and plays it by keys, as a player would.
 */
final class Emulator {
    /**
     * The arrow keys and soft keys are negative device key codes. Digit keys are pressed by their
     * character codes, so '3' is key 51.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    private Emulator() {
    }

    static Armor start() {
        // Only one MIDlet runs per JVM, so the launcher runs only when none is current. Later
        // calls return the MIDlet already running.
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[] {"--appclassloader", "system", "Armor"});
            waitFor(new Condition() {
                public boolean holds() {
                    // current() goes through getMIDletAccess(), so both must exist before anything
                    // else asks for the display.
                    return MIDletBridge.getMIDletAccess() != null && current() != null;
                }
            }, 10000);
        }
        return (Armor) MIDletBridge.getCurrentMIDlet();
    }

    /** From the start of the MIDlet: skips the intro, picks New game, reads the story and the
     * briefing and closes the first hint; returns the game standing in its base camp. */
    static GameState newGame() {
        start();
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof ArmorCanvas && ((ArmorCanvas) current()).screenState == 2;
            }
        }, 15000);
        // The first press leaves the intro title for the main menu on New game. The bounded
        // presses that follow read through until the game is the current displayable; if it never
        // is, the cast below fails.
        press(FIRE);
        for (int i = 0; i < 10 && !(current() instanceof GameState); i++) {
            press(FIRE);
        }
        final GameState game = (GameState) current();
        waitFor(new Condition() {
            public boolean holds() {
                return game.screenState == 1;
            }
        }, 20000);
        // Presses through the briefing until screenState 0, the base camp, giving up after ten
        // presses.
        for (int i = 0; i < 10 && game.screenState != 0; i++) {
            press(FIRE);
        }
        if (game.hintShown != 0) {
            press(RIGHT_SOFT);
        }
        return game;
    }

    /** Switches the sound on through the pause menu's options page, as a player does; the game
     * starts with the sound that "ArmorSys" keeps, off on a first start. */
    static void soundOn() {
        press(LEFT_SOFT);
        press('3');
        press('1');
        press(RIGHT_SOFT);
        press('1');
    }

    static Displayable current() {
        return display().getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, leaving the game loop time to take it. */
    static void press(int key) {
        display().keyPressed(key);
        // The key stays down 150 ms so the game loop sees it pressed. The 350 ms after the release
        // lets the game act on it before the next key.
        sleep(150);
        display().keyReleased(key);
        sleep(350);
    }

    /** Holds a key for the given time. */
    static void hold(int key, int millis) {
        display().keyPressed(key);
        sleep(millis);
        display().keyReleased(key);
        sleep(300);
    }

    static boolean waitFor(Condition condition, int millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; sleep(50)) {
            if (condition.holds()) {
                return true;
            }
        }
        // One more check after the deadline, so a condition that came true during the last sleep
        // still counts.
        return condition.holds();
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt becomes unchecked so that Condition bodies and callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    /** Record 1 of a record store, or null when the store or the record is missing. */
    static byte[] record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                // Record ids start at 1. An empty store gives null rather than an exception, and
                // any failure, a missing store included, also gives null.
                return rs.getNumRecords() < 1 ? null : rs.getRecord(1);
            } finally {
                // The store is closed in finally, so each open is paired with a close even when
                // reading fails.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
