/*
 * Boots the emulator and plays a new game once, in the class setup, while two observers record
 * what is shown. A paint listener measures the green bar on each repaint and gathers the loading
 * screens' text. A polling thread snapshots the area title on the display thread until the new
 * game returns. The tests then check these shared static records in name order (j13, j14, j15,
 * j17), and j14 and j17 also drive the live game into the field through sortie().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/** A fresh MIDlet: the new game's boot and area title, then the sortie's loading screen and the field's gas clock
 * (J13, J14, J15, J17). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameBootTest {
    /**
     * The game returned by Emulator.newGame(), shared by all tests and left in whatever state the
     * previous test ended in.
     */
    static GameState game;
    /**
     * Captured in setup before the new game runs, so j13 can tell that the game itself wrote the
     * record.
     */
    static boolean savedBeforeTheGame;
    /**
     * Written by the setup thread and read by the polling thread, so volatile makes the stop
     * visible to the poller.
     */
    static volatile boolean booting = true;
    /** Widths of the green loading bar, as they change, in the title (8) and in the loading screens (4, 7). */
    static final Vector titleBar = new Vector(), loadingBar = new Vector();
    /**
     * Each title snapshot's strings, one entry per poll, so the same text may appear many times.
     */
    static final Vector titles = new Vector();
    static final StringBuffer loadingText = new StringBuffer();

    /**
     * Keeps only positive widths that differ from the last recorded one. For example, repaints at
     * widths 0, 17, 17, 34 record [17, 34], which gives one entry per visible step of the bar.
     */
    static void barChanged(Vector bar, int width) {
        if (width > 0 && (bar.isEmpty() || !bar.lastElement().equals(new Integer(width)))) {
            bar.addElement(new Integer(width));
        }
    }

    /** Records what the title screen shows, on the event thread, without typing a letter more. */
    static void titleFrame(GameState shown) {
        if (shown.screenState == 8 && shown.redrawState == 1) {
            byte typed = shown.titleLength;
            Screen title = new Screen();
            shown.paint(title);
            titles.addElement(title.strings.toString());
            if (shown.screenState == 8 && shown.redrawState == 1) {
                shown.titleLength = typed;
            }
        }
    }

    @BeforeClass
    public static void playANewGame() throws Exception {
        Emulator.start();
        savedBeforeTheGame = Emulator.record("Armor") != null;
        BaseCampTest.afterEachPaint(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                // Repaints of other displayables, such as the menu canvas, have no bar to measure.
                if (!(Emulator.current() instanceof GameState)) {
                    return;
                }
                GameState shown = (GameState) Emulator.current();
                int[] row = new int[176];
                // Copies the single 176-pixel row at y 168 inside the game's offset, which is the
                // row the bar is read from.
                image.getRGB(row, 0, 176, shown.offsetX, 168 + shown.offsetY, 176, 1);
                int width = 0;
                // Counts the leading pixels of the bar's colour. The mask drops the alpha byte
                // that getRGB returns.
                while (width < 176 && (row[width] & 0xffffff) == 0x49db00) {
                    width++;
                }
                if (shown.screenState == 8) {
                    barChanged(titleBar, width);
                } else if (shown.screenState == 4 || shown.screenState == 7) {
                    barChanged(loadingBar, width);
                    // Paints the loading screen again into a recorder so its strings can be
                    // checked by j17.
                    Screen picture = new Screen();
                    shown.paint(picture);
                    loadingText.append(picture.strings);
                }
            }
        });
        new Thread() {
            public void run() {
                while (booting) {
                    if (Emulator.current() instanceof GameState) {
                        // Queues the snapshot on the display thread so that no system repaint runs
                        // between the paint and the restore in titleFrame.
                        Armor.display.callSerially(new Runnable() {
                            public void run() {
                                titleFrame((GameState) Emulator.current());
                            }
                        });
                    }
                    Emulator.sleep(20);
                }
            }
        }.start();
        game = Emulator.newGame();
        // Stops the poller once the new game has returned.
        booting = false;
    }

    @Test
    public void j13_newGameWritesTheDefaultSaveAndFillsTheLoadingBar() {
        assertFalse("no save before the new game", savedBeforeTheGame);
        byte[] save = Emulator.record("Armor");
        assertEquals(199, save.length);
        assertEquals("area 1", 0, save[174]);
        // Reads a big-endian 32-bit int from bytes 176-179. For 500 the bytes are 0, 0, 1, 244.
        assertEquals("cash 500", 500, (save[176] & 0xff) << 24 | (save[177] & 0xff) << 16 | (save[178] & 0xff) << 8 | save[179] & 0xff);
        // Ten distinct widths, each 17 pixels more than the last, ending at 170.
        assertEquals("17 px a step", "[17, 34, 51, 68, 85, 102, 119, 136, 153, 170]", titleBar.toString());
    }

    @Test
    public void j15_areaTitleShowsTheAreaNumberAndTypesItsName() {
        Vector typed = new Vector();
        for (int i = 0; i < titles.size(); i++) {
            String shown = (String) titles.elementAt(i);
            // Each snapshot is "1\n", then the typed part of the name, then a newline. The
            // substring cuts off both ends, so "1\n  Ob\n" gives "  Ob", which must be a prefix of
            // the full name.
            assertTrue(shown, shown.startsWith("1\n") && "  Oberon Desert ".startsWith(shown.substring(2, shown.length() - 1)));
            if (!typed.contains(shown)) {
                typed.addElement(shown);
            }
        }
        assertTrue("whole name: " + typed, typed.contains("1\n  Oberon Desert\n"));
        // Ten or more distinct snapshots show the name grew a letter at a time and was not drawn
        // whole.
        assertTrue("a letter at a time: " + typed, typed.size() >= 10);
    }

    /** Walks from the base camp's start up into the sortie tile, once, and waits for the field. */
    static void sortie() {
        // Only walks from the base camp screen. Otherwise it just waits, so a later call finds the
        // field already open.
        if (game.screenState == 0) {
            Emulator.press(Emulator.UP);
            Emulator.press(Emulator.UP);
            Emulator.press(Emulator.UP);
        }
        assertTrue("field", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.screenState == 5;
            }
        }, 5000));
        // A tutorial hint may open over the field. The right soft key closes it, and a missing
        // hint is not a failure.
        if (Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.hintShown != 0;
            }
        }, 1000)) {
            Emulator.press(Emulator.RIGHT_SOFT);
        }
    }

    @Test
    public void j14_fieldGasFallsEvery40SecondsAndEmptyGasCallsTheTransfer() {
        sortie();
        final int gas = game.data.engineStats[2];
        // Timer 4 is preset so the next unit of gas is used within the 2.5 s wait, instead of
        // after a full 40 s.
        game.timers[4] = 40;
        assertTrue("a unit of gas used", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.data.engineStats[2] == gas - 1;
            }
        }, 2500));
        // With one unit left and the timer preset again, the next drop empties the tank and must
        // raise the transfer prompt.
        game.data.engineStats[2] = 1;
        game.timers[4] = 80;
        assertTrue("transfer prompt", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.transferPromptState != 0;
            }
        }, 2500));
        assertEquals(0, game.data.engineStats[2]);
        // The paint runs serially so that the prompt's text is read from a whole frame.
        assertTrue(Screen.paint(null, true).shows("transfer to\nbase camp.\n"));
    }

    @Test
    public void j17_sortieDoorShowsTheLoadingScreenAndOpensTheField() {
        sortie();
        assertTrue(loadingText.toString(), loadingText.toString().startsWith("Loading...\n"));
        // The last recorded width must be the full bar, 170 pixels.
        assertEquals("loading bar full", new Integer(170), loadingBar.lastElement());
        assertTrue("hint counter at least 5", game.data.hintProgress >= 5);
    }
}
