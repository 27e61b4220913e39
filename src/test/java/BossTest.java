/*
 * Plays one game through the ways out of the field and the ends of an area, mostly by key presses,
 * while setting game fields directly to skip play that is not under test, such as gas, armor,
 * cleared sectors or the saved record. The tests run in name order on the same game, and each
 * picks up where the previous one left the player. The key helper go waits until the player stands
 * still, closes an open hint, presses the key and presses it once more if none of the watched
 * state changed. attack and fight build unit and boss fights from those presses. shown paints the
 * game on the display's thread into a DigitScreen to read the drawn text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Leaving the field and the ends of an area: sub-areas, return to base, gas running out, the boss
 * door and fights, the stage result, game over with its two choices, the ending, and cues with the
 * sound off (jobs J39-J46). One MIDlet runs through the tests in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
    /**
     * Short names for the emulator keys; the left and right soft keys serve as pause and back.
     */
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, PAUSE = Emulator.LEFT_SOFT, BACK = Emulator.RIGHT_SOFT;
    /**
     * Set once from a new game. j45 replaces it with the game that the menu's continue starts.
     */
    static GameState game;

    @BeforeClass
    public static void startGame() {
        game = Emulator.newGame();
        // Starts with the sound on; j44b checks that the options key then turns it off.
        Emulator.soundOn();
    }

    /** Paints the game screen in the display's thread, as often as the condition holds (at least
     * once, at most 40 times), and returns what was drawn. */
    static String shown(final Emulator.Condition again) {
        // A fresh DigitScreen on each call, so the returned text holds only this call's paints.
        final DigitScreen screen = new DigitScreen(game.digitImages);
        final boolean[] done = {false};
        // callSerially runs the painting on the display's thread between the game's own events.
        // The one-element array lets the anonymous Runnable signal the test thread, which waits up
        // to five seconds for it.
        Display.getDisplay(Emulator.start()).callSerially(new Runnable() {
            public void run() {
                // The first pass always paints; further passes need the condition, up to 40 paints
                // in all.
                for (int i = 0; i < 40 && (i == 0 || again != null && again.holds()); i++) {
                    game.paint(screen);
                    screen.flush();
                }
                done[0] = true;
            }
        });
        assertTrue("painted", until(new Emulator.Condition() {
            public boolean holds() {
                return done[0];
            }
        }, 5000));
        return screen.text.toString();
    }

    static String shown() {
        return shown(null);
    }

    /** The whole title of an area as it is typed, one character per paint. */
    static String title() {
        // Screen state 8 is the title; painting until the state changes collects every character.
        return shown(new Emulator.Condition() {
            public boolean holds() {
                return game.screenState == 8;
            }
        });
    }

    /** A field of the shared SoundPlayer. */
    static Object sound(String name) {
        try {
            // pendingIndex is private, so it is read by reflection. A missing field or an access
            // failure is rethrown unchecked so callers need not declare it.
            Field field = SoundPlayer.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(Armor.soundPlayer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The tune the last cue that SoundPlayer took asked for. */
    static int tune() {
        return ((Integer) sound("pendingIndex")).intValue();
    }

    static boolean until(Emulator.Condition condition, int millis) {
        return Emulator.waitFor(condition, millis);
    }

    static void waitIdle() {
        until(new Emulator.Condition() {
            public boolean holds() {
                // Idle means no game data, or a screen other than 4 and 7 with the player's move
                // direction at 0. After 15 s it gives up without failing, so the caller's next
                // assertion reports the stuck state.
                return game.data == null || game.screenState != 4 && game.screenState != 7 && game.data.unitMoveDirections[0] == 0;
            }
        }, 15000);
    }

    /** What a key can change; a key that arrives while the game is busy is dropped. */
    static String state() {
        // Joins every field a key might change into one string, so go can tell whether a press
        // took effect. With no game data the string is empty.
        GameData d = game.data;
        return d == null ? "" : d.unitColumns[0] + "," + d.unitRows[0] + "," + d.unitFacings[0] + "," + game.screenState
                + "," + game.subArea + "," + game.worldCol + "," + game.worldRow + "," + game.bossStage + "," + game.itemBoxMessage
                + "," + game.unitStates[0] + "," + game.settlementState + "," + game.choiceOffset + "," + game.pauseMenuState + ","
                + game.menuPage + "," + game.panelState + "," + game.transferPromptState + "," + game.weaponListOpen + "," + game.weaponListCursor
                + "," + Armor.soundOn + Armor.vibrationOn;
    }

    /** Presses the keys one by one, each once the player stands still, closing any hint box first;
     * a key that changed nothing is pressed once more. */
    static void go(int... keys) {
        for (int key : keys) {
            // At most two tries per key: the second press comes only when the first changed
            // nothing within 300 ms, which covers a key dropped while the game was busy. Key 0,
            // which attack passes as a filler, changes nothing and so is always pressed twice.
            for (int i = 0; i < 2; i++) {
                waitIdle();
                // An open hint box takes the key, so back closes it first.
                if (game.hintShown == 1) {
                    Emulator.press(BACK);
                }
                final String before = state();
                // Logs each key with the state before it, which helps when reading a failed run.
                System.out.println("KEY " + key + " before " + before + " hint=" + game.hintShown);
                Emulator.press(key);
                if (until(new Emulator.Condition() {
                    public boolean holds() {
                        return !state().equals(before);
                    }
                }, 300)) {
                    break;
                }
            }
        }
    }

    /** Lets a new screen show its hint box, and closes it. */
    static void settle() {
        waitIdle();
        Emulator.sleep(800);
        go();
    }

    /** Walks up from the base camp's start cell through the sortie gate into the field. */
    static void sortie() {
        // Up to six steps up while still in the base camp; screen 5 is the field.
        for (int i = 0; i < 6 && game.screenState == 0; i++) {
            go(UP);
        }
        waitIdle();
        assertEquals("in the field", 5, game.screenState);
        settle();
    }

    /** Closes the text pages (briefing) until the base camp shows. */
    static void toBase() {
        // Waits up to 20 s for the briefing (screen 1), then fires through at most ten pages until
        // the base camp shows.
        assertTrue("the briefing", until(new Emulator.Condition() {
            public boolean holds() {
                return game.screenState == 1;
            }
        }, 20000));
        for (int i = 0; i < 10 && game.screenState != 0; i++) {
            Emulator.press(FIRE);
        }
        settle();
    }

    /** Sets the area's goals as met: enough cleared sectors, the listed weapons found. The objectives
     * code then opens the door when the map is loaded again: in and out of sub-area 13 (tile 20). */
    static void meetGoals(int percent, int... weapons) {
        // Walks cells 0 to 35 in row order (row cell/6, column cell%6). It clears and counts each
        // cell whose value is below 10, and any other cell while cleared*100 is below percent*36.
        // For 90 the limit is 3240: with 32 cleared, 3200 is below it, so a 33rd cell is cleared,
        // and clearing then stops at 33.
        int cleared = 0;
        for (int cell = 0; cell < 36; cell++) {
            if (game.worldGrid[cell / 6][cell % 6] / 10 == 0 || cleared * 100 < percent * 36) {
                game.worldGrid[cell / 6][cell % 6] = 0;
                cleared++;
            }
        }
        for (int weapon : weapons) {
            game.data.weaponStats[weapon] = 1;
        }
        // Steps onto tile 20 and back out, then keeps stepping right, at most eight times, until
        // the goals flag is set with the player back in sub-area 0.
        go(DOWN, DOWN, RIGHT);
        for (int i = 0; i < 8 && (game.objectivesMet == 0 || game.subArea != 0); i++) {
            go(RIGHT);
        }
        assertEquals("the goals are met", 1, game.objectivesMet);
    }

    /** From the cell left of tile 20 up into the boss door. */
    static void enterBossDoor() {
        // stageIndex counts from 0 and the boss stage from 1, so area index 0 has arena 1.
        go(UP, LEFT, LEFT, LEFT, UP);
        waitIdle();
        assertEquals("in the boss arena", game.data.stageIndex + 1, game.bossStage);
    }

    /** One step of a fight, by the keys: line up with the target (the first unit, or a boss part
     * of areas 3 and 4 in its column), turn to it and fire; when a wall of the arena stops the
     * shot, step aside and line up along the other axis. */
    static String lastAttack = "";
    /**
     * Set when a shot in line with the target changed nothing. When true and the player is not
     * lined up, the next step moves up or down toward the target's row instead of left or right
     * toward its column.
     */
    static boolean rowsFirst;

    static void attack() {
        StageView hud = game.stageView;
        GameData data = game.data;
        int x = data.unitColumns[0], y = data.unitRows[0];
        // Boss part columns for arenas 3 and 4, matched by index to bossPartHealth. The first part
        // still alive is approached by walking into its column; once there, the player faces up
        // and fires, otherwise key 0 fills the second press.
        int[] parts = game.bossStage == 3 ? new int[] {2, 5, 4} : game.bossStage == 4 ? new int[] {1, 3, 4, 6} : new int[0];
        for (int part = 0; part < parts.length; part++) {
            if (hud.bossPartHealth[part] > 0) {
                go(parts[part] < x ? LEFT : parts[part] > x ? RIGHT : UP, parts[part] == x ? FIRE : 0);
                return;
            }
        }
        // Without live parts, the target is the first slot from 1 with a nonzero unit code.
        int slot = 1;
        while (slot < 5 && hud.unitCodes[slot] == 0) {
            slot++;
        }
        // The arena 2 boss is two cells wide and high, so with the target at column 3 the player
        // lines up from column 3 or 4.
        int tx = data.unitColumns[slot], ty = data.unitRows[slot], width = game.bossStage == 2 ? 2 : 1;
        boolean column = x >= tx && x < tx + width, row = y >= ty && y < ty + width;
        // Positions and target health after this step. If they equal the last step's while the
        // player is lined up, the shot did nothing, so the player steps one cell across the line
        // of fire toward column 4 or row 3.
        String now = x + "," + y + "," + tx + "," + ty + "," + hud.unitHealth[slot];
        if (now.equals(lastAttack) && (column || row)) {
            lastAttack = "";
            rowsFirst = column;
            go(column ? (x < 4 ? RIGHT : LEFT) : (y < 3 ? DOWN : UP));
            return;
        }
        lastAttack = now;
        // When lined up, the player turns toward the target and fires. Otherwise it moves one cell
        // toward the target, and if a sideways step leaves the column unchanged, it tries a step
        // toward row 3 instead.
        if (column) {
            go(ty < y ? UP : DOWN, FIRE);
        } else if (row) {
            go(tx < x ? LEFT : RIGHT, FIRE);
        } else if (rowsFirst) {
            go(ty < y ? UP : DOWN);
        } else {
            go(tx < x ? LEFT : RIGHT);
            if (data.unitColumns[0] == x) {
                go(y < 3 ? DOWN : UP);
            }
        }
    }

    /** Walks to a cell of an open sector, first along the column, then along the row. */
    static void walk(int x, int y) {
        // Matches the row first and then the column, with at most 14 steps each.
        for (int i = 0; i < 14 && game.data.unitRows[0] != y; i++) {
            go(game.data.unitRows[0] < y ? DOWN : UP);
        }
        for (int i = 0; i < 14 && game.data.unitColumns[0] != x; i++) {
            go(game.data.unitColumns[0] < x ? RIGHT : LEFT);
        }
    }

    static void fight(Emulator.Condition over) {
        // Up to 200 attack steps; the assertion fails if the condition still does not hold.
        for (int i = 0; i < 200 && !over.holds(); i++) {
            attack();
        }
        assertTrue("the fight is over", over.holds());
    }

    static final Emulator.Condition MENU = new Emulator.Condition() {
        public boolean holds() {
            return FrontEndTest.onMenu();
        }
    };

    static final Emulator.Condition RESULT = new Emulator.Condition() {
        public boolean holds() {
            // Any nonzero panel state ends a fight; j43 then waits for value 10.
            return game.panelState != 0;
        }
    };

    @Test
    public void j39_subAreasOfMap13AndMap12SetEventFlagsAndLeadBack() {
        // Tile 20 enters sub-area 2 and tile 29 enters sub-area 3. Each holds an event tile that
        // sets its flag and turns into floor tile 4. Leaving restores the world tile at the exit
        // cell, and on re-entry the event tile stays gone.
        sortie();
        go(DOWN, DOWN, RIGHT, RIGHT);
        assertEquals("tile 20 leads into map 13", 2, game.subArea);
        assertEquals("its way back", 12, game.tileMap[3][6]);
        go(LEFT, LEFT);
        assertEquals("event tile 80 sets flag 0", 1, game.data.eventTilesTriggered[0]);
        assertEquals("and turns to floor", 4, game.tileMap[3][3]);
        go(RIGHT, RIGHT, RIGHT);
        assertEquals("tile 12 leads back", 0, game.subArea);
        assertEquals("to the entrance", 20, game.tileMap[3][6]);
        go(RIGHT);
        assertEquals("the event tile stays gone", 4, game.tileMap[3][3]);
        go(RIGHT, UP, RIGHT, UP);
        assertEquals("tile 29 leads into map 12", 3, game.subArea);
        go(DOWN, LEFT, LEFT, LEFT);
        assertEquals("event tile 81 sets flag 1", 1, game.data.eventTilesTriggered[1]);
        go(RIGHT, RIGHT, RIGHT, UP, UP);
        assertEquals("tile 29 leads back", 0, game.subArea);
        assertEquals("to the world map", 29, game.tileMap[1][6]);
    }

    @Test
    public void j40_returnByTile33ShowsTheSettlementThatPaysTheUnitsDestroyed() {
        // Three units destroyed this sortie pay 100 each: the panel lists 3, 300 and a repair cost
        // of 0, and cash rises by 300.
        game.data.sortieUnitsDestroyed = 3;
        int cash = game.data.cash;
        go(LEFT, LEFT, LEFT, LEFT, DOWN, LEFT);
        assertEquals("base camp", 0, game.screenState);
        assertTrue("the settlement panel", until(new Emulator.Condition() {
            public boolean holds() {
                return game.settlementState == 2;
            }
        }, 5000));
        String panel = shown();
        assertTrue(panel, panel.contains("#3|#300|#0|"));
        assertEquals("3 units pay 300", cash + 300, game.data.cash);
        Emulator.press(FIRE);
        assertEquals("fire closes it", 0, game.settlementState);
        assertTrue("hint counter", game.data.hintProgress >= 9);
    }

    @Test
    public void j40_settlementPaysOnlyTheUnitsOfItsOwnSortie() {
        // A new sortie with nothing destroyed must pay nothing, so the earlier count is not paid a
        // second time.
        settle();
        int cash = game.data.cash;
        sortie();
        go(DOWN, DOWN, LEFT, LEFT, LEFT);
        assertTrue("the settlement panel", until(new Emulator.Condition() {
            public boolean holds() {
                return game.settlementState == 2;
            }
        }, 5000));
        assertTrue(shown().contains("#0|#0|#0|"));
        assertEquals("no units, no pay", cash, game.data.cash);
        Emulator.press(FIRE);
    }

    @Test
    public void j41_gasRunningOutTransfersToBaseForARepairCost() {
        sortie();
        // With gas at 1 and timer 4 at 39, the gas runs out within the wait and transfer prompt
        // state 2 shows. Fire sends the player to the base camp with gas at 3. The settlement pays
        // 4 units × 100 = 400, less the repair cost of 200, so cash rises by 200.
        int cash = game.data.cash;
        game.data.sortieUnitsDestroyed = 4;
        game.data.engineStats[2] = 1;
        game.timers[4] = 39;
        assertTrue("the transfer prompt", until(new Emulator.Condition() {
            public boolean holds() {
                return game.transferPromptState == 2;
            }
        }, 5000));
        assertTrue(shown().contains("transfer to|base camp.|"));
        Emulator.press(FIRE);
        waitIdle();
        assertEquals("base camp", 0, game.screenState);
        assertEquals("gas 3", 3, game.data.engineStats[2]);
        assertEquals("the area's start sector", 5, game.worldRow);
        assertTrue("the settlement", until(new Emulator.Condition() {
            public boolean holds() {
                return game.settlementState == 2;
            }
        }, 5000));
        assertTrue(shown().contains("#4|#400|#200|"));
        assertEquals("400 less the repair cost 200", cash + 200, game.data.cash);
        Emulator.press(FIRE);
        assertEquals("fire clears the repair cost", 0, game.data.repairCost);
    }

    @Test
    public void j42_bossDoorOpensOnceTheAreaGoalsAreMetAndTheBossFightEndsInTheResult() {
        sortie();
        // Full gas and 900 armor carry the player through the fights. The door is tried before any
        // goal is met, then the ShotGun weapon box (flag 1) and two more boxes are opened. Of 36
        // sectors, one more cleared takes 47% to 50%, and fighting at row 5, column 1 clears it.
        game.data.engineStats[2] = game.data.engineStats[3];
        game.data.armorStats[0] = game.data.armorStats[1] = 900;
        go(DOWN, LEFT, LEFT, UP);
        assertEquals("the door stays shut", 0, game.bossStage);
        go(DOWN, DOWN, RIGHT, RIGHT, RIGHT, DOWN, FIRE);
        assertEquals("weapon box: ShotGun found, a goal of area 1", 1, game.data.objectiveFlags[1]);
        go(LEFT, FIRE, LEFT, FIRE);
        assertEquals("47% of the sectors cleared are too few", 0, game.objectivesMet);
        go(UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        fight(new Emulator.Condition() {
            public boolean holds() {
                return game.worldGrid[5][1] == 0;
            }
        });
        // Stepping left out of world column 1 loads the map again, where the goals are checked as
        // meetGoals relies on.
        for (int i = 0; i < 12 && game.worldCol == 1; i++) {
            go(LEFT);
        }
        assertEquals("50% cleared: the goals are met", 1, game.objectivesMet);
        walk(2, 2);
        go(UP);
        assertEquals("area 1's arena", 1, game.bossStage);
        assertEquals("built in code", 30, game.tileMap[2][2] + game.tileMap[2][5] + game.tileMap[5][1] + game.tileMap[5][6] - 90);
        assertEquals("the boss", 43, game.stageView.unitCodes[1]);
        fight(RESULT);
        assertTrue("the clear cue", until(new Emulator.Condition() {
            public boolean holds() {
                return tune() == 3;
            }
        }, 3000));
    }

    @Test
    public void j43_stageClearResultAddsTheBonusAndOpensTheNextAreaWithItsBoxesBack() {
        // The panel shows 50% cleared, 3 destroyed, time 0 and a bonus of 1000. Fire pays the
        // bonus and moves to area index 1, whose title is then typed.
        assertTrue("the result panel", until(new Emulator.Condition() {
            public boolean holds() {
                return game.panelState == 10;
            }
        }, 5000));
        String result = shown();
        assertTrue(result, result.contains("map|destroy|time|bonus|50%|3|0|1000|"));
        int cash = game.data.cash;
        Emulator.press(FIRE);
        assertEquals("the next area", 1, game.data.stageIndex);
        String title = title();
        assertTrue(title, title.contains("2|") && title.contains("  Reata Plain |"));
        assertEquals("the bonus is paid", cash + 1000, game.data.cash);
        // Cell 0 is not checked; every other cell must be back to 15.
        for (int cell = 1; cell < 36; cell++) {
            // the briefing's minimap clears the start sector (column 0, row 4) again
            assertEquals("the board is refilled", cell == 24 ? 0 : 15, game.worldGrid[cell / 6][cell % 6]);
        }
        GameData d = game.data;
        // concat joins the seven flag arrays in order into 40 bytes, all of which must be zero.
        assertArrayEquals("box, event and goal flags reset", new byte[40],
                concat(d.gasBoxesOpened, d.ammoBoxesOpened, d.moneyBoxesOpened, d.healthBoxesOpened, d.weaponBoxesOpened, d.eventTilesTriggered, d.objectiveFlags));
        toBase();
        sortie();
        // The next area brings the money box back as tile 60.
        assertEquals("the money box is back", 60, game.tileMap[5][3]);
    }

    /** Walks into the fight next to the start sector and lets its main gun unit fire at a player
     * with 1 HP, until the game-over panel offers its two choices. */
    static void destroyed(int... keys) {
        go(keys);
        assertEquals("the fight", 10, game.stageView.unitCodes[1]);
        // Armor at 1 and attack mode 2 for the unit in slot 1 (code 10) let that unit destroy the
        // player. Fail state 10 is the game-over panel.
        game.data.armorStats[0] = 1;
        game.stageView.attackModes[1] = 2;
        assertTrue("the game-over panel", until(new Emulator.Condition() {
            public boolean holds() {
                return game.failState == 10;
            }
        }, 15000));
    }

    @Test
    public void j44a_gameOverContinueLoadsTheLastSaveAndItsArea() {
        byte[] saved = Emulator.record("Armor");
        destroyed(DOWN, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN);
        // Right moves the choice cursor to quit (offset 39). Left and fire take continue, which
        // reloads area index 0 and the saved cash, and the record stays unchanged.
        go(RIGHT);
        assertEquals("the cursor on quit", 39, game.choiceOffset);
        go(LEFT, FIRE);
        String title = title();
        assertTrue(title, title.contains("1|") && title.contains("  Oberon Desert |"));
        assertEquals("the saved area", 0, game.data.stageIndex);
        assertEquals("the saved cash", FrontEndTest.cashOf(saved), game.data.cash);
        assertArrayEquals("nothing saved", saved, Emulator.record("Armor"));
        toBase();
    }

    @Test
    public void j44b_gameOverQuitSavesNothingAndWithSoundOffNoCuePlays() {
        byte[] saved = Emulator.record("Armor");
        // Pause, options and '1' turn the sound off; back and '1' continue play. The cue index
        // read now must be unchanged after the game-over, and quit returns to the menu without
        // writing the record.
        go(PAUSE, '3', '1');
        assertFalse("sound off", Armor.soundPlayer.isEnabled());
        go(BACK, '1');
        int cue = tune();
        sortie();
        destroyed(DOWN, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals("no cue, the game-over tune neither", cue, tune());
        go(RIGHT, FIRE);
        assertTrue("the main menu", until(MENU, 15000));
        assertArrayEquals("nothing saved", saved, Emulator.record("Armor"));
    }

    @Test
    public void j45_theLastAreasBossLeadsToTheEndingPagesAndBackToTheMenu() throws Exception {
        byte[] saved = Emulator.record("Armor");
        // a save made in area 5's start sector (column 3, row 0): area, sector, its grid cell
        saved[174] = 4;
        saved[180] = 3;
        saved[181] = 0;
        saved[9 + 3] = 0;
        // Writes the edited record and picks option 1 on the main menu. The test then switches to
        // the game that continue starts.
        FrontEndTest.writeRecord("Armor", saved);
        FrontEndTest.select(1);
        assertTrue("continue", until(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof GameState;
            }
        }, 5000));
        game = (GameState) Emulator.current();
        toBase();
        sortie();
        game.data.armorStats[0] = game.data.armorStats[1] = 900;
        // Area 5 needs 90% cleared and no weapons. Each of the six turrets is left at 1 health to
        // shorten the fight.
        meetGoals(90);
        enterBossDoor();
        for (int turret = 0; turret < 6; turret++) {
            game.stageView.bossPartHealth[turret] = 1;
        }
        fight(RESULT);
        assertTrue("the result panel", until(new Emulator.Condition() {
            public boolean holds() {
                return game.panelState == 10;
            }
        }, 5000));
        Emulator.press(FIRE);
        assertEquals("the ending", 1, game.gameCompleted);
        // Each of the three pictures opens with the same text and fire advances the picture; one
        // more fire after the third returns to the main menu.
        for (int picture = 0; picture < 3; picture++) {
            String page = shown();
            assertTrue(page, page.startsWith("Ending.         |The last boss is|down and every  |"));
            assertEquals("picture", picture, game.endingPicture);
            Emulator.press(FIRE);
        }
        assertEquals("the three pictures shown", 3, game.endingPicture);
        Emulator.press(FIRE);
        assertTrue("the main menu", until(MENU, 15000));
    }

    static byte[] concat(byte[]... arrays) {
        // Copies the arrays end to end into a fixed 40-byte buffer; input shorter than 40 bytes
        // leaves trailing zeros.
        byte[] all = new byte[40];
        int n = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, all, n, array.length);
            n += array.length;
        }
        return all;
    }
}
