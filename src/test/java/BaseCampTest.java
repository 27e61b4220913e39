/*
 * Drives one shared game through the base camp by pressing keys through the emulator, then checks
 * the game's public fields, the painted text and the stored records. The class setup starts the
 * game, hooks a counter onto every display repaint and checks that the player starts at column 4,
 * row 3. The tests then run in name order against that same game, so state carries over from one
 * to the next: the hint counter raised by the shop visit, for example, decides when later hints
 * appear. Tests that move the player walk back to column 4, row 3 and close what they opened.
 * Waits poll a condition for up to three seconds instead of sleeping a fixed time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** The base camp and what runs over it: timers, briefing, doors, hints, pause menu, weapon list (J14-J23). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BaseCampTest {
    /**
     * The one game every test acts on. It is set once in the class setup and never replaced.
     */
    static GameState game;
    /**
     * Written by the repaint listener and read by the tests, which sample it before and after a
     * sleep. It is volatile so the test thread sees the listener's updates.
     */
    static volatile int paints;

    /** One extra paint of the current screen, run on the event thread like a system repaint. */
    static Screen paint() {
        return Screen.paint(null, true);
    }

    /** Calls the listener after every paint of the (headless) display. */
    static void afterEachPaint(DisplayRepaintListener listener) throws Exception {
        // The display's emulator context is a private field, read by reflection to reach the
        // display component that accepts repaint listeners.
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
                .addDisplayRepaintListener(listener);
    }

    static boolean await(Emulator.Condition condition) {
        // Polls the condition for up to 3000 ms and returns false on timeout, so callers wrap the
        // call in assertTrue.
        return Emulator.waitFor(condition, 3000);
    }

    static void press(int... keys) {
        // Presses the keys one after another in the order given; an empty list presses nothing.
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
    }

    static void assertAt(int col, int row) {
        // Slot 0 of the unit position arrays is the player.
        assertEquals("column", col, game.data.unitColumns[0]);
        assertEquals("row", row, game.data.unitRows[0]);
    }

    @BeforeClass
    public static void playToTheBaseCamp() throws Exception {
        game = Emulator.newGame();
        afterEachPaint(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                paints++;
            }
        });
        // Screen state 0 is the base camp, and column 4, row 3 is the home cell that the later
        // tests return to.
        assertEquals("base camp", 0, game.screenState);
        assertAt(4, 3);
    }

    @Test
    public void j14_battleTimeGainsADayWhenTheSecondCounterPasses600() {
        // With the second counter at 599, one tick short of the rollover at 600, the day count
        // must rise by exactly one within the wait. Afterwards the counter has restarted and is
        // only a tick or two along.
        final int days = game.data.battleDays;
        game.timers[4] = 599;
        assertTrue("a day of battle time is added", await(new Emulator.Condition() {
            public boolean holds() {
                return game.data.battleDays == days + 1;
            }
        }));
        assertTrue("the second counter starts again", game.timers[4] < 3);
    }

    @Test
    public void j14_emptyGasNoticeShowsAtTheSortieDoorAndClearsAfterOneToTwoSeconds() {
        // Two steps up from home reach column 4, row 1, below the sortie door. With gas (engine
        // stat 2) at 0, the third step is refused and the notice shows instead.
        press(Emulator.UP, Emulator.UP);
        assertAt(4, 1);
        game.data.engineStats[2] = 0;
        // Timing starts before the refused step, so the measured span covers the whole notice. The
        // range 900 to 2600 ms leaves room for key and polling delays around one to two seconds.
        long start = System.currentTimeMillis();
        press(Emulator.UP);
        assertEquals("no sortie without gas", 0, game.screenState);
        assertTrue("notice shown", game.noticeState != 0 && paint().shows("Empty Gas"));
        assertTrue("notice cleared", await(new Emulator.Condition() {
            public boolean holds() {
                return game.noticeState == 0;
            }
        }));
        long shown = System.currentTimeMillis() - start;
        assertTrue("shown for 1-2 s, was " + shown + " ms", shown > 900 && shown < 2600);
        // Gas is put back to 15 and the player walked home so the later tests start as before.
        game.data.engineStats[2] = 15;
        press(Emulator.DOWN, Emulator.DOWN);
        assertAt(4, 3);
    }

    @Test
    public void j14_frameDelayFollowsTheSpeedSetting() {
        // Counts repaints over one second at speed 4, then over one second at speed 0. Speed 4
        // must give more than 1.5 times as many frames, and speed 0 must still paint.
        int before = paints;
        Emulator.sleep(1000);
        int fast = paints - before;
        Armor.gameSpeed = 0;
        before = paints;
        Emulator.sleep(1000);
        int slow = paints - before;
        // Restores speed 4 for the tests that follow.
        Armor.gameSpeed = 4;
        assertTrue("frames per second at speed 4 (" + fast + ") and 0 (" + slow + ")", 2 * fast > 3 * slow && slow > 0);
    }

    @Test
    public void j14_researchFinishesOnlyInTheBaseCampAndFireMakesTheWeaponOwned() {
        // Sets up a research job one step from done: item 4, with weapon slot 3 unowned and
        // progress 0 against a target of 1 in timers 2 and 3. Entering the shop (screen 2) then
        // shows that progress stops at its target but does not finish away from the base camp.
        game.data.weaponStats[3] = 0;
        game.researchItem = 4;
        game.timers[2] = 0;
        game.timers[3] = 1;
        game.researchState = 1;
        press(Emulator.RIGHT);
        assertEquals("shop", 2, game.screenState);
        Emulator.sleep(2500);
        assertEquals("research waits outside the base camp", 1, game.researchState);
        assertEquals("at its target", 1, game.timers[2]);
        // Right soft leaves the shop. Research state 2 is the finished panel, which the next paint
        // shows with the weapon's name.
        press(Emulator.RIGHT_SOFT);
        assertTrue("finished in the base camp", await(new Emulator.Condition() {
            public boolean holds() {
                return game.researchState == 2;
            }
        }));
        Screen panel = paint();
        assertTrue(panel.strings.toString(), panel.shows("Research finish") && panel.shows("Grenade"));
        // A direction key neither closes the panel nor moves the player. Fire closes it and sets
        // weapon stat 3 to 2, the owned value.
        press(Emulator.LEFT);
        assertEquals("only fire or '5' closes the panel", 2, game.researchState);
        assertAt(4, 3);
        press(Emulator.FIRE);
        assertEquals(0, game.researchState);
        assertEquals("owned", 2, game.data.weaponStats[3]);
    }

    @Test
    public void j16_briefingDoorShowsTheAreaTextAndMiniMapAndFireClosesToTheBase() {
        // Left from home and then up enters the briefing door. Tile 0,0 is overwritten first so
        // the later check proves that leaving the briefing reloads the layout from a fresh
        // MapLayout.
        press(Emulator.LEFT);
        game.tileMap[0][0] = 0;
        press(Emulator.UP);
        assertEquals("briefing", 1, game.screenState);
        Screen page = paint();
        assertTrue(page.strings.toString(), page.shows("Area 1 briefing:") && page.shows("A\nB\nC\nD\nE\nF\n"));
        // Four fires reach page index 4 in slot 1 of the page indexes, the last page; one more
        // fire returns to the base camp.
        press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        assertEquals("last page", 4, game.pageIndexes[1]);
        assertTrue(paint().shows("takes you home."));
        press(Emulator.FIRE);
        assertEquals("base camp", 0, game.screenState);
        assertEquals("layout reloaded", new MapLayout().layout[0][0], game.tileMap[0][0]);
        press(Emulator.RIGHT);
        assertAt(4, 3);
    }

    @Test
    public void j16_rightSoftSkipsTheRemainingBriefingPages() {
        // One fire shows the second page. Right soft then skips the rest and resets the page index
        // to 0, so the next briefing opens on its first page.
        press(Emulator.LEFT, Emulator.UP, Emulator.FIRE);
        assertEquals("second page", 1, game.pageIndexes[1]);
        press(Emulator.RIGHT_SOFT);
        assertEquals("base camp", 0, game.screenState);
        assertEquals("next briefing starts on page 1", 0, game.pageIndexes[1]);
        press(Emulator.RIGHT);
        assertAt(4, 3);
    }

    @Test
    public void j17_doorsOpenTheShopAndTheSaveRoom() {
        // Entering the shop raises the hint counter to at least 2. After the save room, returning
        // to the base camp brings up the hint for counter 3, and showing it raises the counter to
        // 4.
        press(Emulator.RIGHT);
        assertEquals("shop", 2, game.screenState);
        assertTrue("hint counter at least 2", game.data.hintProgress >= 2);
        press(Emulator.RIGHT_SOFT, Emulator.LEFT, Emulator.DOWN);
        assertEquals("save room", 3, game.screenState);
        assertTrue(paint().shows("save the game"));
        press(Emulator.RIGHT_SOFT);
        assertEquals("base camp", 0, game.screenState);
        assertTrue("the hint of counter 3 follows", await(new Emulator.Condition() {
            public boolean holds() {
                return game.hintShown == 1;
            }
        }));
        assertEquals(4, game.data.hintProgress);
        // Right soft closes the hint before the player walks home.
        press(Emulator.RIGHT_SOFT, Emulator.RIGHT);
        assertAt(4, 3);
    }

    @Test
    public void j17_holdingAKeyWalksUntilAWallOrABuildingStopsIt() {
        // Holding left for two seconds walks three cells and stops at column 1. A step down from
        // there is refused, and three rights lead back home.
        Emulator.hold(Emulator.LEFT, 2000);
        assertAt(1, 3);
        press(Emulator.DOWN);
        assertAt(1, 3);
        press(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
        assertAt(4, 3);
    }

    @Test
    public void j18_hintBoxPagesWithUpDownAndFireAndIgnoresOtherKeys() {
        // Setting the counter to 3 makes the hint appear within the wait. While it is open, left
        // does not move the player and left soft does not open the pause menu.
        game.data.hintProgress = 3;
        assertTrue(await(new Emulator.Condition() {
            public boolean holds() {
                return game.hintShown == 1;
            }
        }));
        assertTrue(paint().shows("Hint: * shows the"));
        press(Emulator.LEFT, Emulator.LEFT_SOFT);
        assertAt(4, 3);
        assertEquals("no pause menu over the hint", 0, game.pauseMenuState);
        // Down pages forward and up pages back to index 0. Two fires step past the last page and
        // close the box, leaving the counter at 4.
        press(Emulator.DOWN);
        assertTrue(paint().shows("1 uses a weapon."));
        press(Emulator.UP);
        assertEquals(0, game.pageIndexes[1]);
        press(Emulator.FIRE, Emulator.FIRE);
        assertEquals("closed after the last page", 0, game.hintShown);
        assertEquals(4, game.data.hintProgress);
    }

    @Test
    public void j18_hintShowsOnceAtCounters0_3_5_7_9AndRightSoftClosesIt() {
        // Sets each counter from 0 to 9 and waits 400 ms each time. A hint must appear exactly at
        // 0, 3, 5, 7 and 9, and each shown hint raises the counter by one. Right soft then closes
        // it, so every check starts with no box.
        for (byte counter = 0; counter <= 9; counter++) {
            game.data.hintProgress = counter;
            boolean milestone = counter == 0 || counter == 3 || counter == 5 || counter == 7 || counter == 9;
            Emulator.sleep(400);
            assertEquals("hint at counter " + counter, milestone, game.hintShown == 1);
            if (milestone) {
                assertEquals("counter raised", counter + 1, game.data.hintProgress);
                press(Emulator.RIGHT_SOFT);
                assertEquals(0, game.hintShown);
            }
        }
    }

    @Test
    public void j19_pauseMenuListsFiveRowsWrapsAndClosesOnRightSoft() {
        // The cursor wraps over five rows: up from row r goes to (r+4) mod 5, for example from 0
        // to 4, and two downs then land on (r+1) mod 5. Left moves neither the cursor nor the
        // player while the menu is open.
        press(Emulator.LEFT_SOFT);
        assertEquals("open", 1, game.pauseMenuState);
        assertTrue(paint().shows("1.continue\n2.help\n3.option\n4.mainmenu\n5.exit\n"));
        int row = game.menuCursor;
        press(Emulator.UP);
        assertEquals((row + 4) % 5, game.menuCursor);
        press(Emulator.DOWN, Emulator.DOWN);
        assertEquals((row + 1) % 5, game.menuCursor);
        press(Emulator.LEFT);
        assertAt(4, 3);
        press(Emulator.RIGHT_SOFT);
        assertEquals("closed", 0, game.pauseMenuState);
        assertEquals(0, game.screenState);
        assertFalse("base camp drawn again", paint().shows("1.continue"));
    }

    @Test
    public void j20_helpShowsTheHelpTextInPagesAndRightSoftReturnsToTheList() {
        // '2' in the pause menu opens help on menu page 1. Three downs stop at page index 2, the
        // last page, and up goes back one.
        press(Emulator.LEFT_SOFT, '2');
        assertEquals("help", 1, game.menuPage);
        Screen help = paint();
        assertTrue(help.strings.toString(), help.shows("[help]\nHelp") && help.shows("cancel"));
        press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        assertEquals("stops on the last page", 2, game.pageIndexes[1]);
        assertTrue(paint().shows("gate."));
        press(Emulator.UP);
        assertEquals(1, game.pageIndexes[1]);
        // Right soft from help returns to the list (page 0), and a second right soft closes the
        // menu.
        press(Emulator.RIGHT_SOFT);
        assertEquals("list", 0, game.menuPage);
        assertTrue(paint().shows("1.continue"));
        press(Emulator.RIGHT_SOFT);
        assertEquals(0, game.pauseMenuState);
    }

    @Test
    public void j20_helpOverALaterBriefingPageStartsOnItsFirstPageAndLeavingRestartsTheBriefing() {
        // Enters the briefing and advances to page index 3, then opens help over it. Leaving help
        // and choosing continue ('1') brings the briefing back on its first page, not page 3.
        press(Emulator.LEFT, Emulator.UP, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE, Emulator.LEFT_SOFT, '2');
        Screen help = paint();
        assertTrue(help.strings.toString(), help.shows("[help]\nHelp") && help.shows("cancel"));
        press(Emulator.RIGHT_SOFT, '1');
        assertEquals("closed", 0, game.pauseMenuState);
        assertEquals("briefing", 1, game.screenState);
        assertEquals("first page", 0, game.pageIndexes[1]);
        assertTrue(paint().shows("Area 1 briefing:"));
        press(Emulator.RIGHT_SOFT, Emulator.RIGHT);
        assertAt(4, 3);
    }

    static void assertSettings(int sound, int speed, int vibration) {
        // The ArmorSys record holds sound, speed and vibration in its first three bytes. Comparing
        // them as one string shows all three values in a failure message.
        byte[] sys = Emulator.record("ArmorSys");
        assertEquals("ArmorSys [sound, speed, vibration]", sound + "," + speed + "," + vibration,
                sys[0] + "," + sys[1] + "," + sys[2]);
    }

    @Test
    public void j21_optionsToggleSoundCycleSpeedToggleVibrationAndSaveArmorSys() {
        // '3' opens options with sound OFF and speed 4, drawn as five red bars (speed plus one).
        // '1' turns sound on, '2' wraps speed from 4 to 0 (one bar) and '3' turns vibration off.
        // Each change is written to ArmorSys at once.
        press(Emulator.LEFT_SOFT, '3');
        assertEquals("options", 2, game.menuPage);
        Screen page = paint();
        assertTrue(page.strings.toString(), page.shows("1.sound:\n2.speed:\nOFF\n"));
        assertEquals("a bar per speed step", 5, page.count("rect ff0000 2x7"));
        assertFalse("the player is off as shown", Armor.soundPlayer.isEnabled());
        press('1');
        assertTrue(paint().shows("ON"));
        assertTrue("the first press switches the sound on", Armor.soundPlayer.isEnabled());
        assertSettings(1, 4, 1);
        press('2');
        assertEquals("speed wraps to 0", 1, paint().count("rect ff0000 2x7"));
        assertSettings(1, 0, 1);
        press('3');
        assertSettings(1, 0, 0);
        // Turning sound off, pressing speed four times (0 to 4) and turning vibration on restores
        // the starting settings.
        press('1', '2', '2', '2', '2', '3');
        assertSettings(0, 4, 1);
        assertFalse("and off", Armor.soundPlayer.isEnabled());
        press(Emulator.FIRE);
        assertEquals("list", 0, game.menuPage);
        press(Emulator.RIGHT_SOFT);
        assertEquals(0, game.pauseMenuState);
    }

    @Test
    public void j23_weaponListEquipsAnOwnedWeaponAndTheSaveKeepsIt() {
        // Marks weapon 3 as owned and sets weapon stat 10 to 5. That value shows up as ammo 3 once
        // slot 3 is equipped from the seven-slot list.
        game.data.weaponStats[3] = 2;
        game.data.weaponStats[10] = 5;
        press('3');
        assertEquals("open", 1, game.weaponListOpen);
        assertEquals("seven slots", 7, paint().count("rect 211800 12x12"));
        press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals("closed", 0, game.weaponListOpen);
        assertEquals("selected", 3, game.data.selectedWeapon);
        assertEquals("its count", 5, game.data.ammo[3]);
        // Left and then down enter the save room, where two fires save. Byte 185 of the Armor
        // record then holds the selected weapon 3.
        press(Emulator.LEFT, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
        assertTrue(paint().shows("SAVED"));
        assertEquals("saved weapon", 3, Emulator.record("Armor")[185]);
        press(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT, Emulator.RIGHT);
        assertAt(4, 3);
    }

    @Test
    public void j23_weaponListWrapsAndRefusesAnUnownedSlot() {
        // Makes weapon 1 unowned. In the list, up wraps from slot 0 to slot 6, and two downs wrap
        // on to slot 1. Fire on that unowned slot leaves the list open and the selection
        // unchanged, and '3' closes the list.
        game.data.weaponStats[1] = 0;
        byte weapon = game.data.selectedWeapon;
        press('3', Emulator.UP);
        assertEquals("wraps to the last slot", 6, game.weaponListCursor);
        press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals("still open", 1, game.weaponListOpen);
        assertEquals("unchanged", weapon, game.data.selectedWeapon);
        press('3');
        assertEquals("closed", 0, game.weaponListOpen);
        assertEquals(weapon, game.data.selectedWeapon);
    }
}
