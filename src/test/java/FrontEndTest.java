/*
 * Plays one MIDlet through the front end, each test starting where the one before left the screen.
 * It covers logo and intro, menu navigation, the story reader, continue, help, options, credits,
 * pause and resume, and the in-game way back to the menu and out. Helpers read the current
 * Displayable as an ArmorCanvas or a GameState, repaint it through Screen to capture the drawn
 * strings, and edit record stores directly to set up saves. The last test ends the MIDlet, so no
 * test can come after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The front end: logo and intro, main menu and its entries, the hand-over to the game and back, and
 * pause and resume (jobs J01-J10, J12, J13, J22). One MIDlet plays them in name order; the last
 * test ends it through the in-game exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * j04 compares the reader's text with this exactly, line breaks included.
     */
    static final String STORY = "New game: take\nyour armor out\nof the base,\nclear the areas\nand beat each\nboss. Press 5.";

    /**
     * Throws ClassCastException when the game, not the front end, is current.
     */
    static ArmorCanvas menu() {
        return (ArmorCanvas) Emulator.current();
    }

    static GameState game() {
        return (GameState) Emulator.current();
    }

    /** Paints the current screen once more and returns what it draws. */
    static String shown() {
        // Returns only the strings of the capture, so assertions match text lines, not shapes.
        return Screen.paint(null, false).strings.toString();
    }

    static boolean waitFor(Emulator.Condition condition) {
        return Emulator.waitFor(condition, 20000);
    }

    static boolean inGame() {
        return Emulator.current() instanceof GameState;
    }

    static boolean onMenu() {
        return Emulator.current() instanceof ArmorCanvas && menu().screenState == 3;
    }

    /** From the story reader, keys until the game has taken over and shows its briefing. */
    static GameState readStoryIntoGame() {
        // At most ten presses, so a stuck screen fails in the wait below instead of looping;
        // screenState 1 is the game's briefing.
        for (int i = 0; i < 10 && !inGame(); i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertTrue("the game takes over", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return inGame() && game().screenState == 1;
            }
        }));
        return game();
    }

    /** In the game, left soft and a digit of the pause menu ('4' main menu, '5' exit). */
    static void pauseMenu(int digit) {
        Emulator.press(Emulator.LEFT_SOFT);
        // If the menu did not open, the assertion stops here before the digit can reach the game.
        assertEquals("pause menu open", 1, game().pauseMenuState);
        pressToEnd(digit);
    }

    /** Presses a key that may end the MIDlet, whose display can then be gone for the release. */
    static void pressToEnd(int key) {
        // Emulator.press looks up the display again for the release; after '5' or the prompt's '1'
        // has ended the MIDlet there is no MIDlet access left, and that lookup throws
        // NullPointerException.
        try {
            Emulator.press(key);
        } catch (NullPointerException ended) {
            // the MIDlet is ending; the callers check that it ends
        }
    }

    /** From the game back to the main menu through the pause menu's "4.mainmenu". */
    static void backToMenu() {
        pauseMenu('4');
        assertTrue("the front end comes back", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return onMenu();
            }
        }));
    }

    /** From the main menu, moves the cursor down to a row and selects it. */
    static void select(int row) {
        // At most six steps, one per row, so an unreachable row fails at the assertion instead of
        // hanging.
        for (int i = 0; i < 6 && menu().menuIndex != row; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals("menu row", row, menu().menuIndex);
        Emulator.press(Emulator.FIRE);
    }

    /** What the area title screen shows once nine characters of the name are typed. */
    static String typedTitle() {
        // Polls every millisecond because the name keeps typing and titleLength must be caught at
        // exactly 9; after 20 s the empty string makes the caller's contains check fail.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Emulator.sleep(1)) {
            if (inGame() && game().screenState == 8 && game().titleLength == 9) {
                return shown();
            }
        }
        return "";
    }

    /**
     * Counts threads with Armor.run anywhere on their stack, each thread once thanks to the break,
     * so a second loop started by a resume shows as 2.
     */
    static int loopThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("Armor") && e.getMethodName().equals("run")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    /**
     * setRecord needs an existing record 1, so callers only use stores the game has already
     * filled.
     */
    static void writeRecord(String store, byte[] bytes) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.setRecord(1, bytes, 0, bytes.length);
        rs.closeRecordStore();
    }

    /**
     * Big-endian int from bytes 176-179; masking with 255 stops negative bytes from
     * sign-extending. For 0, 0, 48, 57: 48*256+57 = 12345.
     */
    static int cashOf(byte[] record) {
        return ((record[176] & 255) << 24) | ((record[177] & 255) << 16) | ((record[178] & 255) << 8) | (record[179] & 255);
    }

    @BeforeClass
    public static void startMidlet() {
        Emulator.start();
    }

    @Test
    public void j01_logoIgnoresKeysThenTheIntroReachesItsTitle() {
        // The first test sees the MIDlet straight after start(), still on the logo at state -1.
        assertEquals("the logo runs first", -1, menu().screenState);
        String logo = Screen.paint(null, false).drawn.toString();
        assertTrue("pink screen", logo.contains("rect c21585 176x242"));
        assertTrue("white circle", logo.contains("arc ffffff 75x75"));
        Emulator.press(Emulator.FIRE);
        // Any state below the menu (3) passes, since the logo may hand over to the intro
        // meanwhile.
        assertTrue("a key during the logo is ignored", menu().screenState < 3);
        assertTrue("the intro reaches its title", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Intro state 2 with slideOffset 100 is taken as the title having arrived; only
                // then is the green strip checked.
                return menu().screenState == 2 && menu().slideOffset == 100;
            }
        }, 15000));
        assertTrue("the title's green strip", Screen.paint(null, false).drawn.toString().contains("rect 1f7c10 176x10"));
    }

    @Test
    public void j02_aKeyOnTheIntroOpensTheMainMenu() {
        Emulator.press(Emulator.FIRE);
        assertEquals("main menu", 3, menu().screenState);
        assertEquals("on New game", 0, menu().menuIndex);
    }

    @Test
    public void j02b_theSoundByteOfArmorSysIsHandedToThePlayerAtStart() throws Exception {
        // A first start stores sound 0 in byte 0 of ArmorSys, so the player stays off and tune()
        // gives -1.
        assertEquals("a first start keeps sound 0", 0, Emulator.record("ArmorSys")[0]);
        assertFalse("the player is off", Armor.soundPlayer.isEnabled());
        assertEquals("no tune from the start to the menu", -1, BossTest.tune());
        // Writing sound 1 and building a new canvas repeats what a restart does without restarting
        // the MIDlet; the new canvas turns the player on and starts tune 6.
        writeRecord("ArmorSys", new byte[] {1, 4, 1});
        new ArmorCanvas(); // the canvas a restart builds first
        assertTrue("the player is on", Armor.soundPlayer.isEnabled());
        assertEquals("the logo tune", 6, BossTest.tune());
    }

    @Test
    public void j03_upAndDownWrapOverSixRowsAndADigitActsOnlyOnItsRow() {
        // Six rows, 0 New game to 5 Exit, wrap both ways; a digit acts only when the cursor is on
        // its own row, so both digits here leave the menu at state 3.
        Emulator.press(Emulator.UP);
        assertEquals("up from New game wraps to Exit", 5, menu().menuIndex);
        Emulator.press('1');
        assertEquals("'1' belongs to New game only", 3, menu().screenState);
        Emulator.press(Emulator.DOWN);
        assertEquals("down from Exit wraps to New game", 0, menu().menuIndex);
        Emulator.press('2');
        assertEquals("'2' belongs to Continue only", 3, menu().screenState);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals("Help", 2, menu().menuIndex);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(0, menu().menuIndex);
    }

    @Test
    public void j04_newGameWithNoSaveOpensTheStoryReader() throws Exception {
        // No save exists yet, so FIRE on New game skips the yes/no prompt.
        Emulator.press(Emulator.FIRE);
        assertEquals("story reader", 5, menu().screenState);
        assertEquals("the story of /8.dat", STORY, menu().text);
        assertTrue(shown().contains("New game: take"));
        // Opening without creating throws if the store is missing, so this also proves the store
        // was created, with no record yet.
        RecordStore rs = RecordStore.openRecordStore("Armor", false);
        assertEquals("the save store exists and is still empty", 0, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void j05_newGameOverASaveAsksYesOrNo() {
        // Entering the game writes a save (see j13), so the next New game has one to ask about.
        readStoryIntoGame();
        backToMenu();
        Emulator.press(Emulator.FIRE);
        assertEquals("the prompt opens on NO", 1, menu().promptShown);
        // cursorOffset 33 is NO and 0 is YES; opening on NO means a stray FIRE keeps the save.
        assertEquals(33, menu().cursorOffset);
        Emulator.press(Emulator.FIRE);
        assertEquals("fire on NO closes it", 0, menu().promptShown);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("right soft closes it", 0, menu().promptShown);
        assertEquals(3, menu().screenState);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        assertEquals("left picks YES", 0, menu().cursorOffset);
        Emulator.press(Emulator.FIRE);
        assertEquals("YES opens the story reader", 5, menu().screenState);
        assertEquals(0, menu().promptShown);
    }

    @Test
    public void j06_storyReaderTurnsPortraitsThenHandsOverToTheGame() {
        assertEquals(5, menu().screenState);
        // Each FIRE turns one portrait while the story stays; the fourth press hands over to the
        // game.
        for (int portrait = 1; portrait <= 3; portrait++) {
            Emulator.press(Emulator.FIRE);
            assertEquals("next portrait", portrait, menu().portraitIndex);
            assertTrue("the story again", shown().contains("your armor out"));
        }
        Emulator.press(Emulator.FIRE);
        assertEquals("a new game, not a loaded one", 0, Armor.loadSavedGame);
        assertTrue("the first area's title", typedTitle().contains("1\n  Oberon "));
        readStoryIntoGame();
    }

    @Test
    public void j07_continueLoadsTheSavedAreaAndCash() throws Exception {
        // Byte 174 is the area index (0-based: index 2 shows area 3's title) and bytes 176-179 the
        // cash, set here to 12345 as cashOf reads it.
        byte[] saved = Emulator.record("Armor");
        saved[174] = 2;
        saved[176] = 0;
        saved[177] = 0;
        saved[178] = 48;
        saved[179] = 57;
        writeRecord("Armor", saved);
        backToMenu();
        select(1);
        assertTrue("the saved area's title", typedTitle().contains("3\n  AZIS Ci"));
        readStoryIntoGame();
        assertEquals("loaded, not new", 1, Armor.loadSavedGame);
        assertEquals("the saved area", 2, game().data.stageIndex);
        assertEquals("the saved cash", 12345, game().data.cash);
    }

    @Test
    public void j08_helpShowsSixteenCharacterLinesPageByPage() {
        backToMenu();
        select(2);
        assertEquals(4, menu().screenState);
        String page = shown();
        // Each help line is padded to sixteen characters, hence the spaces after Help; pageInfo[0]
        // holds the last page index and pageInfo[1] the current one.
        assertTrue(page.contains("Help            \nArrows, 2 4 6 8:\n"));
        assertEquals("three pages", 2, menu().pageInfo[0]);
        // Three presses from page 0 try to pass the last page, index 2.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals("down stops at the last page", 2, menu().pageInfo[1]);
        assertTrue(shown().contains("to open the boss\ngate."));
        Emulator.press(Emulator.UP);
        assertEquals(1, menu().pageInfo[1]);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("back to the menu", 3, menu().screenState);
        // Leaving resets the current page, so the next visit starts on page 0.
        assertEquals(0, menu().pageInfo[1]);
    }

    @Test
    public void j09_optionsSwitchSoundAndSpeedAndKeepThem() {
        select(3);
        assertEquals(4, menu().screenState);
        // RIGHT and LEFT change the focused line's value, sound first and speed below it; DOWN and
        // UP move between lines.
        Emulator.press(Emulator.RIGHT);
        assertEquals("sound on", 1, Armor.soundOn);
        Emulator.press(Emulator.LEFT);
        assertEquals("sound off", 0, Armor.soundOn);
        assertFalse(Armor.soundPlayer.isEnabled());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals("speed 4 down to 2", 2, Armor.gameSpeed);
        // ArmorSys (sound, speed, vibration) is written on each change; Armor_config only when the
        // page is left.
        assertArrayEquals("kept at once", new byte[] {0, 2, 1}, Emulator.record("ArmorSys"));
        assertEquals("one bar per speed step", 3, Screen.paint(menu().sprites[11], false).count);
        // Three presses from 2 would reach 5, but the speed stops at 4.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals("speed stops at 4", 4, Armor.gameSpeed);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.RIGHT);
        assertTrue("sound back on", Armor.soundPlayer.isEnabled());
        assertNull("nothing in Armor_config before leaving", Emulator.record("Armor_config"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(3, menu().screenState);
        assertArrayEquals(new byte[] {1, 4, 1}, Emulator.record("ArmorSys"));
        assertArrayEquals("leaving writes Armor_config", new byte[] {1, 4, 1}, Emulator.record("Armor_config"));
    }

    @Test
    public void j09b_aStopRightAfterACueLeavesNoTunePlaying() throws Exception {
        // Holds once the sound player no longer reports itself busy.
        Emulator.Condition idle = new Emulator.Condition() {
            public boolean holds() {
                return !((Boolean) BossTest.sound("busy")).booleanValue();
            }
        };
        assertTrue("sound on since J09", Armor.soundPlayer.isEnabled());
        assertTrue(waitFor(idle));
        // Play then stop with no pause between: the stop must still leave no current tune and no
        // player once the worker is done.
        Armor.soundPlayer.play(3);
        Armor.soundPlayer.stop();
        assertTrue("the worker thread is done", waitFor(idle));
        assertEquals("no tune is current", -1, BossTest.sound("currentIndex"));
        assertNull("no player is left", BossTest.sound("player"));
    }

    @Test
    public void j10_creditsShowTheSevenLines() {
        select(4);
        assertEquals("Produced by Demo Studio\nSampleWorks\nsupport@studio.example\n02)555-0100\n"
                + "plan:planner01\nprogram:coder01\ngraphic:artist01\n", shown());
        // FIRE does nothing on the credits; only right soft goes back.
        Emulator.press(Emulator.FIRE);
        assertEquals("fire stays", 4, menu().screenState);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(3, menu().screenState);
    }

    @Test
    public void j12_pauseAndResumeKeepOneLoopAndTheGameOpensItsPauseMenu() throws Exception {
        // pauseApp then startApp mimic an interruption; a second Armor.run thread would mean the
        // resume started another loop.
        assertEquals("one loop", 1, loopThreads());
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.sleep(300);
        assertTrue(onMenu());
        assertEquals("resume starts no second loop", 1, loopThreads());
        select(1);
        final GameState game = readStoryIntoGame();
        // A Form over the game stands for an incoming call; showing the game again must open its
        // pause menu, not resume play.
        Armor.display.setCurrent(new Form("incoming call"));
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Armor.display.setCurrent(game);
        assertTrue("hiding the game opens its pause menu", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.pauseMenuState == 1;
            }
        }));
        assertTrue(shown().contains("1.continue\n2.help\n3.option\n4.mainmenu\n5.exit\n"));
        assertEquals("resume starts no second loop", 1, loopThreads());
        Emulator.press('1');
        // '1' continues, and the game returns to its briefing state.
        assertEquals("continue closes it", 0, game.pauseMenuState);
        assertEquals(1, game.screenState);
    }

    @Test
    public void j13_newGameWritesTheDefaultSave() {
        // Still j07's cash, because loading and playing the saved game wrote nothing new.
        assertEquals("the save holds the changed cash", 12345, cashOf(Emulator.record("Armor")));
        backToMenu();
        // FIRE opens the prompt on NO, LEFT picks YES, FIRE starts a new game, which overwrites
        // the save with the 199 default bytes.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        readStoryIntoGame();
        byte[] saved = Emulator.record("Armor");
        assertEquals("199 bytes", 199, saved.length);
        assertEquals("first area", 0, saved[174]);
        assertEquals("cash 500", 500, cashOf(saved));
        assertEquals(500, game().data.cash);
    }

    @Test
    public void j22_inGameMainMenuSavesNothingAndExitEndsTheMidlet() {
        // Kept before exiting, because MIDletBridge no longer returns this MIDlet once it has
        // ended.
        final Armor armor = (Armor) MIDletBridge.getCurrentMIDlet();
        byte[] saved = Emulator.record("Armor");
        // The cash changes in memory only; the stored record must stay byte for byte the same
        // after going back to the menu.
        game().data.cash = 777;
        backToMenu();
        // The front end comes back at the menu directly, without the logo (state -1).
        assertEquals("straight to the menu, no logo", 3, menu().screenState);
        assertArrayEquals("nothing saved", saved, Emulator.record("Armor"));
        select(1);
        readStoryIntoGame();
        pauseMenu('5');
        assertTrue("the MIDlet ends", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof Armor);
            }
        }));
        assertTrue("its loop has ended", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !armor.thread.isAlive();
            }
        }));
        // Last in name order: after this the MIDlet is gone, so no later test could run against
        // it.
        assertNull("destroyApp released the archive", Armor.imageArchive);
    }
}
