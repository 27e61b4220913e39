import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The field (screen 5): sortie, sectors and status bar, combat, special weapons, item boxes, hidden
 * parts, the parts dialog and the battle stats panel (jobs J31-J38). One MIDlet plays them in name
 * order, each test going on from where the one before left the player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    /**
     * One game is shared by all tests, and each test starts from the player state the one before
     * it left.
     */
    static GameState game;
    /** The lengths of the vibrations the game asked the device for. */
    static final List<Integer> vibrations = new Vector<Integer>();

    /** Paints the game once more from the test and returns what it draws. */
    static String shown() {
        return Screen.paint(null, false).drawn.toString();
    }

    /**
     * A full paint, as after a sector change: the game's own repaints are held off so that this
     * paint is the one that sees redrawState 0.
     */
    static String shownInFull() {
        // Paints are held before redrawState is cleared. Otherwise one of the game's own repaints
        // could use up the full redraw before shown() paints.
        holdPaints();
        game.redrawState = 0;
        return shown();
    }

    /** Holds off the game's own paints (and so the units, which act in paint) until the next paint. */
    static void holdPaints() {
        game.repaintPending = 1;
        // Gives a paint already under way time to end before the test paints.
        Emulator.sleep(300);
    }

    static boolean waitFor(Emulator.Condition condition) {
        return Emulator.waitFor(condition, 20000);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            Emulator.press(key);
        }
    }

    /** The player's and the overlays' state, for failure messages. */
    static String state() {
        GameData d = game.data;
        return "scr=" + game.screenState + " pa=" + game.redrawState + " pos=" + d.unitColumns[0] + "," + d.unitRows[0]
                + " w=" + game.worldCol + "," + game.worldRow + " alive=" + game.moveRequested[0] + " ic=" + d.unitMoveDirections[0] + " us0="
                + game.unitStates[0] + " kb=" + game.stageView.freezeTimers[0] + " mr=" + game.stageView.mapRedrawPending + " menu=" + game.pauseMenuState
                + "/" + game.menuPage + " hint=" + game.hintShown + " gas=" + game.noticeState + " ev=" + game.partsDialogState + " bs="
                + game.statsPanelState + " af=" + game.itemBoxMessage + " list=" + game.weaponListOpen + " codes="
                + java.util.Arrays.toString(game.stageView.unitCodes);
    }

    static int col() {
        return game.data.unitColumns[0];
    }

    static int row() {
        return game.data.unitRows[0];
    }

    /** Selects a weapon through the '3' list: the cursor starts on slot 0 and moves down. */
    static void select(int slot) {
        // The '3' list is only opened with no action of the player running.
        assertTrue("no action running", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.unitStates[0] == 0;
            }
        }));
        Emulator.press('3');
        // slot presses of DOWN from slot 0, so slot 6 takes six.
        press(Emulator.DOWN, slot);
        Emulator.press(Emulator.FIRE);
        assertEquals("weapon list closed on the selected slot", slot, game.data.selectedWeapon);
    }

    /** Owns a weapon with the given count, the load growing by its weight (precondition). */
    static void own(int slot, int count) {
        // Sets the slot's state to 2, as in the tests that make a weapon usable; 1 is what a box
        // leaves on finding it. The count is kept at slot + 7.
        game.data.weaponStats[slot] = 2;
        game.data.weaponStats[slot + 7] = (short) count;
        // The load grows by count times weight. For example, own(3, 2) with a grenade weight of 4
        // adds 8.
        game.data.engineStats[0] += (short) (count * game.data.ammoWeights[slot]);
    }

    /** Puts the player on a cell at rest (precondition: next to a spot or an edge). */
    static void place(int c, int r) {
        // Destination equal to position leaves the player at rest. redrawState 0 asks for a full
        // redraw at the new cell.
        game.data.unitColumns[0] = game.data.unitDestinationColumns[0] = (byte) c;
        game.data.unitRows[0] = game.data.unitDestinationRows[0] = (byte) r;
        game.redrawState = 0;
    }

    /**
     * One step. An EMP cloud from the map's units pins the player for up to 5 s (knockback), so
     * the step waits for that to wear off.
     */
    static void step(int key) {
        assertTrue("free to move", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.stageView.freezeTimers[0] == 0;
            }
        }));
        Emulator.press(key);
    }

    /** Puts unit u at rest on a cell with a facing, free to walk on (paints held off). */
    static void unitAt(int u, int c, int r, int facing) {
        GameData d = game.data;
        // Position, destination, facing and base facing are set alike and the slide offsets
        // cleared, so the unit starts from rest on that cell.
        d.unitColumns[u] = d.unitDestinationColumns[u] = (byte) c;
        d.unitRows[u] = d.unitDestinationRows[u] = (byte) r;
        d.unitFacings[u] = d.unitBaseFacings[u] = (byte) facing;
        d.unitMoveDirections[u] = 0;
        d.unitSlideOffsetsX[u] = d.unitSlideOffsetsY[u] = 0;
        game.unitStates[u] = 0;
        game.stageView.moveModes[u] = 0;
        game.stageView.freezeTimers[u] = 0;
    }

    /** Fires the main gun until the units of the sector are gone. */
    static void fightUntilClear() {
        // At most 60 shots. Slots 1 and 2 of unitCodes hold the sector's two units, and 0 means
        // gone.
        for (int i = 0; i < 60 && (game.stageView.unitCodes[1] != 0 || game.stageView.unitCodes[2] != 0); i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals("all units destroyed", 0, game.stageView.unitCodes[1] + game.stageView.unitCodes[2]);
    }

    @BeforeClass
    public static void toTheBase() {
        game = Emulator.newGame();
        Emulator.soundOn();
        // Records the vibrations the game asks the device for.
        final Device device = DeviceFactory.getDevice();
        // Every Device call is passed on to the device the emulator had. Only vibrate is also
        // recorded, with its length in milliseconds.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations.add((Integer) args[0]);
                        }
                        return method.invoke(device, args);
                    }
                }));
    }

    @Test
    public void j31a_withNoGasTheSortieShowsEmptyGasAndThePlayerStays() {
        // No gas at all, so every press of UP from the base is refused.
        game.data.engineStats[2] = 0;
        press(Emulator.UP, 3);
        assertEquals("notice raised", 1, game.noticeState);
        assertTrue(shown().contains("Empty Gas"));
        assertEquals("still in the base", 0, game.screenState);
        // Row 1 is the cell below the base exit, where the three presses leave the player.
        assertEquals("below the exit", 1, row());
        assertTrue("the notice clears by itself", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.noticeState == 0;
            }
        }));
    }

    @Test
    public void j31b_sortieLoadsTheAreaStartSectorWithItsStatusBar() {
        // 12 of a maximum of 15, the figures the gas bar is checked against below.
        game.data.engineStats[2] = 12;
        Emulator.press(Emulator.UP);
        assertTrue("field reached", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.screenState == 5 && game.stageView != null && game.redrawState != 0;
            }
        }));
        assertEquals("area 1 start column", game.data.stageStartCells[0], game.worldCol);
        assertEquals("area 1 start row", game.data.stageStartCells[1], game.worldRow);
        assertEquals("entered at column 4", 4, col());
        assertEquals("entered at row 1", 1, row());
        assertTrue("hint counter raised", game.data.hintProgress >= 5);
        assertEquals("the field hint", 1, game.hintShown);
        // The field hint is closed before painting, so the bar is checked without the hint over
        // it.
        Emulator.press(Emulator.RIGHT_SOFT);
        String bar = shownInFull();
        // One pixel per point: the red bar is 16 wide for 16 HP over a grey bar for the maximum of
        // 16. Gas is 12 green over 15 grey.
        assertTrue("HP bar 16 of 16", bar.contains("rect ff0000 16x2\n") && bar.contains("rect b6b6aa 16x2\n"));
        assertTrue("gas bar 12 of 15", bar.contains("rect 49b600 12x2\n") && bar.contains("rect b6b6aa 15x2\n"));
    }

    @Test
    public void j32a_wallsStopThePlayerAndRiversNeedTheBooster() {
        // From column 4, the cell to the left is a wall, so the column stays 4.
        step(Emulator.LEFT);
        assertEquals("wall (tile 5) to the left", 4, col());
        // A river tile (39-49); 49 is the one drawn from area 1's images alone.
        game.tileMap[2][4] = 49;
        step(Emulator.DOWN);
        assertEquals("river below without the booster", 1, row());
        // Slot 6 holds the booster; state 2 makes it selectable.
        game.data.weaponStats[6] = 2;
        select(6);
        step(Emulator.DOWN);
        assertEquals("the H-Booster crosses the river", 2, row());
    }

    @Test
    public void j32b_walkingOffAnEdgeLoadsTheNeighbourSectorAndRegrowsClearedOnes() {
        // Sector (1,1), cleared earlier, borders uncleared ones; (5,5) borders cleared ones only.
        game.worldGrid[1][1] = 0;
        game.worldGrid[5][5] = 0;
        // A non-zero regrowth counter lets the next sector change regrow cleared sectors. The
        // change is expected to use it up.
        game.timers[6] = 5;
        // Four steps from column 4: three reach column 7, and the fourth walks off the right edge.
        step(Emulator.RIGHT);
        step(Emulator.RIGHT);
        step(Emulator.RIGHT);
        assertEquals(7, col());
        step(Emulator.RIGHT);
        assertEquals("one sector right", 1, game.worldCol);
        assertEquals("same sector row", 5, game.worldRow);
        assertEquals("entered on the left edge", 0, col());
        assertEquals("a unit with the main gun", 10, game.stageView.unitCodes[1]);
        assertEquals("a unit with the EMP gun", 11, game.stageView.unitCodes[2]);
        assertEquals("regrown to one unit", 15, game.worldGrid[1][1]);
        assertEquals("nothing uncleared next to it", 0, game.worldGrid[5][5]);
        assertEquals("the start sector stays clear next to (1,5)", 0, game.worldGrid[5][0]);
        assertEquals("the regrowth counter is used up", 0, game.timers[6]);
    }

    @Test
    public void j33a_unitsWalkOnFromTheSecondWalkFrame() {
        // Unit 1 stopped on the second frame of an upward walk (facing 2) and walks on up; unit 2
        // is moved out of its way.
        holdPaints();
        // Both units are placed while paints are held, since units act in paint. Releasing the
        // hold lets unit 1 walk from a known cell.
        unitAt(1, 3, 4, 2);
        unitAt(2, 7, 6, 1);
        game.repaintPending = 0;
        assertTrue("one cell up", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.data.unitRows[1] == 3;
            }
        }));
        Emulator.sleep(300);
        // The unit then chooses its next way partly at random; its facing stays a walk frame.
        assertTrue("a walk frame (facing 1 to 8)", game.data.unitFacings[1] >= 1 && game.data.unitFacings[1] <= 8);
    }

    @Test
    public void j33b_enemyShotsLowerHpAndTheHpBarFollows() {
        // Unit 1 (code 10) carries the main gun; it is made to fire.
        game.stageView.attackModes[1] = 2;
        assertTrue("hit", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.data.armorStats[0] < 16;
            }
        }));
        game.stageView.attackModes[1] = 0;
        assertTrue("the HP bar shows the new HP", waitFor(new Emulator.Condition() {
            public boolean holds() {
                // drawnStatusValues[0] is the HP the bar last drew, so this waits for a repaint of
                // the bar.
                return game.drawnStatusValues[0] == game.data.armorStats[0];
            }
        }));
    }

    @Test
    public void j33c_killsCountClearTheSectorAndVibrate() {
        vibrations.clear();
        int kills = game.data.unitsDestroyed;
        fightUntilClear();
        assertEquals("two kills", kills + 2, game.data.unitsDestroyed);
        assertEquals("sector cleared", 0, game.worldGrid[5][1]);
        // Both units die, so at least two vibrations; the first kill asks for 400 ms.
        assertTrue("a long vibration per kill", vibrations.size() >= 2 && vibrations.get(0).intValue() == 400);
    }

    @Test
    public void j33d_noVibrationWithTheSettingOff() {
        // Pause menu, options, '3' for the vibration row, right soft back. '1' then continues,
        // closing the pause menu.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press('3');
        Emulator.press('3');
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press('1');
        assertEquals("vibration off", 0, Armor.vibrationOn);
        assertEquals("pause menu closed", 0, game.pauseMenuState);
        // Sector (1,1) holds one unit: walking off the left edge with worldCol set to 2 loads it.
        game.worldCol = 2;
        game.worldRow = 1;
        // The player stands on column 0 after the last fight, so LEFT walks off the left edge into
        // column 7 of the sector to the left.
        step(Emulator.LEFT);
        assertEquals(state(), 1, game.worldCol);
        assertEquals(7, col());
        vibrations.clear();
        fightUntilClear();
        assertEquals("sector cleared", 0, game.worldGrid[1][1]);
        assertTrue("no vibration", vibrations.isEmpty());
    }

    @Test
    public void j34a_grenadeAndTBombUseOneShotAndLowerTheLoad() {
        own(3, 2);
        own(5, 1);
        select(3);
        // The load after both weapons were added (8 for the grenades and 40 for the T-Bomb),
        // before any is used.
        int load = game.data.engineStats[0];
        Emulator.press('1');
        // The grenade count is kept in slot 3 + 7 = 10; 2 became 1.
        assertEquals("one grenade used", 1, game.data.weaponStats[10]);
        assertEquals("load down by its weight 4", load - 4, game.data.engineStats[0]);
        assertTrue("the count on the bar follows", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.drawnStatusValues[3] == 1;
            }
        }));
        select(5);
        Emulator.press('1');
        assertEquals("T-Bomb set", 0, game.data.weaponStats[12]);
        // Grenade 4 plus T-Bomb 40 gives 44 below the starting load.
        assertEquals("load down by 40", load - 44, game.data.engineStats[0]);
        // Setting the T-Bomb leaves the player's action running until '1' is pressed again.
        assertEquals("waiting for the second press", 1, game.unitStates[0]);
        Emulator.press('1');
        assertTrue("the second press detonates", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.unitStates[0] == 0;
            }
        }));
        // With no T-Bomb left, '1' must neither start an action nor change the load.
        Emulator.press('1');
        assertEquals("no bomb left: nothing happens", 0, game.unitStates[0]);
        assertEquals(load - 44, game.data.engineStats[0]);
    }

    @Test
    public void j34b_empNeedsFullEnergyAndRefills() {
        // EMP energy is kept in slot 1 + 7 = 8, filled to 26.
        own(1, 26);
        select(1);
        Emulator.press('1');
        assertTrue("energy spent on the bar", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.drawnStatusValues[3] < 26;
            }
        }));
        assertTrue("and refilled", waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.data.weaponStats[8] == 26 && game.drawnStatusValues[3] == 26;
            }
        }));
        // One below the 26 the refill reached. A press must now be refused and start no action.
        game.data.weaponStats[8] = 25;
        game.data.ammo[3] = 25;
        Emulator.press('1');
        assertTrue("below 26 it is refused", game.data.weaponStats[8] >= 25 && game.unitStates[0] == 0);
    }

    @Test
    public void j35_boxesGiveAWeaponHpMoneyAmmoAndGasAndStayTaken() {
        // Back to the start sector (0,5), through its right edge on row 5.
        place(0, 5);
        // worldCol is set to the sector right of the start one, so LEFT from column 0 loads sector
        // (0,5) at column 7.
        game.worldCol = 1;
        game.worldRow = 5;
        step(Emulator.LEFT);
        assertEquals(state(), 0, game.worldCol);
        assertEquals(7, col());
        // Boxes lie on row 5 at columns 5 down to 1, one each step left: weapon, HP, money, ammo,
        // gas.
        step(Emulator.LEFT);
        step(Emulator.LEFT);
        assertEquals(state(), 14, game.itemBoxMessage);
        assertTrue(shown().contains("ShotGunacquired"));
        assertEquals("ShotGun found", 1, game.data.weaponStats[0]);
        Emulator.press(Emulator.FIRE);
        assertEquals("panel closed", 0, game.itemBoxMessage);
        step(Emulator.LEFT);
        assertTrue(shown().contains("HP up!"));
        assertEquals("HP to max", game.data.armorStats[1], game.data.armorStats[0]);
        Emulator.press(Emulator.FIRE);
        int cash = game.data.cash;
        step(Emulator.LEFT);
        assertTrue(shown().contains("1000$"));
        assertEquals(cash + 1000, game.data.cash);
        Emulator.press(Emulator.FIRE);
        step(Emulator.LEFT);
        assertEquals("an ammo box needs the ShotGun researched", 1, game.noticeState);
        // 55 is the tile the refused box keeps; taken boxes become tile 4 below.
        assertEquals("and stays", 55, game.tileMap[5][2]);
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.noticeState == 0;
            }
        }));
        game.data.weaponStats[0] = 2;
        select(0);
        int load = game.data.engineStats[0];
        // Off the ammo box and back on, so it is tried again now that the ShotGun has state 2.
        step(Emulator.RIGHT);
        step(Emulator.LEFT);
        assertTrue(shown().contains("ShotGun"));
        assertEquals("ten shells", 10, game.data.weaponStats[7]);
        assertEquals("weighing 1 each", load + 10, game.data.engineStats[0]);
        Emulator.press(Emulator.FIRE);
        // Gas lowered below its maximum so the gas box has something to fill.
        game.data.engineStats[2] = 5;
        step(Emulator.LEFT);
        assertTrue(shown().contains("Gas up!"));
        assertEquals("gas to max", game.data.engineStats[3], game.data.engineStats[2]);
        Emulator.press(Emulator.FIRE);
        // Out through the left edge and back: the boxes are floor now.
        game.worldCol = 1;
        step(Emulator.LEFT);
        step(Emulator.LEFT);
        assertEquals(0, game.worldCol);
        for (int c = 1; c <= 5; c++) {
            assertEquals("box " + c + " taken", 4, game.tileMap[5][c]);
        }
        // The flags go into the game record (bytes 47-51: HP, gas, ammo, money and weapon box 0).
        new SaveManager(game).saveOrLoad(0, 0);
        byte[] record = Emulator.record("Armor");
        for (int b = 47; b <= 51; b++) {
            // Each of the five bytes reads 1, one per taken box.
            assertEquals("record byte " + b, 1, record[b]);
        }
    }

    @Test
    public void j36_hiddenPartsRaiseTheLimitsAndOpenThePartsDialog() {
        // The engine spot of area 1: sector (0,1), cell (1,3); its marker shows before it is found.
        place(4, 0);
        game.worldRow = 2;
        step(Emulator.UP);
        // UP from row 0 with worldRow 2 lands in sector row 1.
        assertEquals(state(), 1, game.worldRow);
        place(2, 3);
        // Screen.paint with an image counts how often that image is drawn; the marker is drawn
        // once.
        assertEquals("marker on the spot", 1, Screen.paint(game.stageView.extraImages[5], false).count);
        step(Emulator.LEFT);
        assertTrue(shown().contains("engine acquired"));
        // Gas maximum 15 + 5 = 20; capacity 100 + 150 = 250.
        assertEquals("gas max 15 + 5", 20, game.data.engineStats[3]);
        assertEquals("capacity + 150", 250, game.data.engineStats[1]);
        Emulator.press(Emulator.FIRE);
        assertEquals("parts dialog", 2, game.partsDialogState);
        // The parts dialog draws its scan line in colour 499200.
        assertTrue(shown().contains("line 499200"));
        Emulator.press(Emulator.FIRE);
        assertEquals("closed", 0, game.partsDialogState);
        // The first armour spot: sector (4,4), cell (3,3).
        place(3, 0);
        game.worldCol = 4;
        game.worldRow = 5;
        // From row 0 of sector (4,5), UP reaches sector (4,4). The player is then placed below the
        // spot at (3,3).
        step(Emulator.UP);
        place(3, 4);
        step(Emulator.UP);
        assertTrue(shown().contains("armor acquired"));
        assertEquals("max HP 16 + 4", 20, game.data.armorStats[1]);
        // Two presses: the first closes the message, the second the parts dialog it opens.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, game.partsDialogState);
        // The full paint redraws the bar, now 20 pixels for the maximum HP of 20.
        assertTrue("the grey max-HP bar is longer", shownInFull().contains("rect b6b6aa 20x2\n"));
    }

    @Test
    public void j37_zeroOpensThePartsDialogAndFireClosesIt() {
        Emulator.press('0');
        assertEquals(2, game.partsDialogState);
        String dialog = shown();
        assertTrue("framed scanner view", dialog.contains("round 6d6d55 37x33") && dialog.contains("round 0 35x26"));
        assertTrue("green scan line", dialog.contains("line 499200"));
        Emulator.press(Emulator.LEFT);
        assertEquals("other keys are swallowed", 2, game.partsDialogState);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, game.partsDialogState);
    }

    @Test
    public void j38_starShowsTheBattleStats() {
        Emulator.press('*');
        assertFalse("panel open", game.statsPanelState == 0);
        String stats = shown();
        int cleared = 0;
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                // Sector values 0 to 9 count as cleared; a regrown 15 gives 15 / 10 = 1 and does
                // not count.
                cleared += game.worldGrid[r][c] / 10 == 0 ? 1 : 0;
            }
        }
        assertTrue(stats, stats.contains("STAGE 1\nmap taked:\ndestroy unit:\nbattle time:\n"));
        assertTrue("minimap columns", stats.contains("A\nB\nC\nD\nE\nF\n"));
        assertTrue("red current sector", stats.contains("rect ff0000 6x5\n"));
        // 100 is multiplied first so the integer division keeps small shares. For example, 9
        // cleared of 36 gives 900 / 36 = 25%.
        assertTrue("figures", stats.contains((100 * cleared / 36) + "%\n" + game.data.unitsDestroyed + "\n0date\n"));
        assertTrue("hint counter raised", game.data.hintProgress >= 7);
        // The first '*' also brings up its hint; right soft closes both.
        assertTrue(waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.hintShown == 1;
            }
        }));
        Emulator.press(Emulator.RIGHT_SOFT);
        // One right soft closes both the panel and its hint.
        assertEquals(state(), 0, game.statsPanelState);
        Emulator.press('*');
        assertFalse(game.statsPanelState == 0);
        Emulator.press('*');
        // With the panel open, a second '*' closes it.
        assertEquals("'*' closes it", 0, game.statsPanelState);
    }
}
