/*
 * Drives the base camp's shop and save room with emulated key presses on one GameState from a new
 * game. The tests run in name order and share that game, so each one sets the cash and stats it
 * needs, enters by walking from the start cell, and must end back in base camp (screen 0) for the
 * next test. shown() repaints the whole screen on the display thread and returns the text a
 * DigitScreen collected; the expected strings end each drawn piece with '|' and mark drawn numbers
 * with '#'. Saves are checked by reading the "Armor" record and decoding big-endian fields at
 * fixed offsets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;



import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shop (screen 2) and the save room (screen 3) of the base camp: jobs J24-J30. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * Key aliases for the emulator. BACK is the right soft key, which leaves the current menu.
     */
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, BACK = Emulator.RIGHT_SOFT;
    static GameState game;

    /** One paint of the game screen in the display's own thread (so no other paint comes between),
     * after raising the redraw flags the game itself raises when a notice closes (the shop and the
     * slot machine draw only what changed). */
    static String shown() {
        // The digit images are passed in so that the drawn numbers can be read back as text.
        final DigitScreen screen = new DigitScreen(game.digitImages);
        Screen.serially(new Runnable() {
            public void run() {
                // The shop and slot machine repaint only what changed, so these flags force a full
                // frame. The shop's inner state becomes 3 on the main list (submenu 0) and 5 in a
                // submenu, and showAll is set.
                if (game.screenState == 2) {
                    game.shopScreen.screenState = game.shopScreen.submenu == 0 ? (byte) 3 : (byte) 5;
                    game.showAll = 1;
                    game.redrawState = 0;
                } else if (game.screenState == 3 && game.slotMachineOpen == 1) {
                    game.shopScreen.screenState = 6;
                }
                game.paint(screen);
                screen.flush();
            }
        });
        // Read after serially returns, which waits at most 3 s for the paint to finish.
        return screen.text.toString();
    }

    /**
     * Presses each key in order, waiting for each press to finish.
     */
    static void keys(int... keys) {
        for (int key : keys) {
            Emulator.press(key);
        }
    }

    /**
     * In the shop, inner state 5 must also be gone before the wait ends. Fails the test if this
     * takes longer than 4 s.
     */
    static void waitNoticeGone() {
        assertTrue("the notice closes by itself", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.noticeState == 0 && (game.screenState != 2 || game.shopScreen.screenState != 5);
            }
        }, 4000));
    }

    /** Walks right from the start cell into the shop door (-71). */
    static void enterShop() {
        // At most three RIGHT presses, stopping as soon as the shop opens, so the walk does not
        // overshoot.
        for (int i = 0; i < 3 && game.screenState != 2; i++) {
            Emulator.press(RIGHT);
        }
        assertEquals("in the shop", 2, game.screenState);
    }

    /** Walks down from the start cell's row into the save room door (-75) below columns 2-3. */
    static void enterSaveRoom() {
        // From a column right of 3, one step left first so that the DOWN press lands on the door.
        if (game.data.unitColumns[0] > 3) {
            Emulator.press(LEFT);
        }
        Emulator.press(DOWN);
        assertEquals("in the save room", 3, game.screenState);
    }

    static byte[] saved() {
        return Emulator.record("Armor");
    }

    /**
     * Big-endian unsigned bytes into an int. For example, 0, 0, 48, 57 gives 12345.
     */
    static int int32(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }

    /**
     * The cast to short makes the value signed, so 0xff 0xff reads as -1, not 65535.
     */
    static int int16(byte[] b, int at) {
        return (short) ((b[at] & 255) << 8 | b[at + 1] & 255);
    }

    @BeforeClass
    public static void startInBase() {
        game = Emulator.newGame();
        assertEquals("base camp", 0, game.screenState);
        // The tutorial hints are done, so none opens over the base between the jobs.
        game.data.hintProgress = 10;
    }

    @Test
    public void j24_shopListDescribesEachRowAndLeavesToBase() {
        enterShop();
        assertTrue(shown().contains("what's you need?"));
        Emulator.press(DOWN);
        assertTrue(shown().contains("improved your |equipment|add performance|"));
        Emulator.press(DOWN);
        assertTrue(shown().contains("develop new  |equipment|"));
        Emulator.press(DOWN);
        // The list has four rows (0-3), and row 3 is the exit.
        assertEquals("row 3 (exit) has no text", 3, game.shopScreen.selectedEntry);
        assertFalse(shown().contains("equipment"));
        // DOWN from row 3 wraps to row 0, and UP from row 0 wraps back to row 3.
        keys(DOWN, UP);
        assertEquals("the list wraps both ways", 3, game.shopScreen.selectedEntry);
        Emulator.press(FIRE);
        assertEquals("fire on the exit row leaves", 0, game.screenState);
        enterShop();
        Emulator.press(BACK);
        assertEquals("right soft leaves", 0, game.screenState);
    }

    @Test
    public void j25_buyingRepairAndGasFillsUpAndTakesCash() {
        game.data.cash = 1000;
        game.data.armorStats[0] = 3;
        game.data.engineStats[2] = 2;
        enterShop();
        Emulator.press(FIRE);
        assertEquals("supplies", 1, game.shopScreen.submenu);
        assertTrue(shown().startsWith("Repair     |COST:100$  |amount:|"));
        Emulator.press(FIRE);
        assertTrue("YES/NO panel with the cash", shown().contains("#1000| |Repair|"));
        // Two confirms buy twice: 3 HP becomes 11, then is capped at 16, and each buy costs 100,
        // so 1000 becomes 800.
        keys(FIRE, FIRE);
        assertEquals("8 HP a buy, up to the maximum", 16, game.data.armorStats[0]);
        assertEquals(800, game.data.cash);
        Emulator.press(FIRE);
        assertEquals("at the maximum nothing is charged", 800, game.data.cash);
        assertEquals("and no notice shows", 0, game.noticeState);
        keys(RIGHT, FIRE);
        assertEquals("NO closes the panel", 0, game.shopScreen.confirmChoice);
        // RIGHT moves to the gas cell. One buy from 2 passes the cap and stops at 15, costing 200
        // (800 down to 600).
        keys(RIGHT, FIRE, FIRE);
        assertTrue(shown().contains("GAS|"));
        assertEquals("15 gas a buy, up to the maximum", 15, game.data.engineStats[2]);
        assertEquals(600, game.data.cash);
        keys(BACK, BACK, BACK);
        assertEquals(0, game.screenState);
    }

    @Test
    public void j25_ammoAddsCountAndLoad_tooLittleCashOrOverweightBuysNothing() {
        game.data.cash = 500;
        game.data.weaponStats[0] = 2;
        game.data.weaponStats[7] = 0;
        game.data.engineStats[0] = 0;
        enterShop();
        keys(FIRE, RIGHT, RIGHT);
        assertTrue("the owned ShotGun's cell shows its count", shown().startsWith("ShotGun    |COST:400$  |amount:|0|"));
        // A 400 buy of 10 shells adds 10 to the load, so 500 cash leaves 100.
        keys(FIRE, FIRE);
        assertEquals("10 shells", 10, game.data.weaponStats[7]);
        assertEquals("weigh 1 each", 10, game.data.engineStats[0]);
        assertEquals(100, game.data.cash);
        Emulator.press(FIRE);
        assertEquals("too little cash: message 15 as a notice", 1, game.noticeState);
        assertEquals(10, game.data.weaponStats[7]);
        assertEquals(100, game.data.cash);
        waitNoticeGone();
        game.data.cash = 5000;
        // With plenty of cash, a load of 95 plus 10 shells is refused, and neither cash nor shells
        // change.
        game.data.engineStats[0] = 95;
        Emulator.press(FIRE);
        assertEquals("overweight: message 16 as a notice", 1, game.noticeState);
        assertEquals(10, game.data.weaponStats[7]);
        assertEquals(5000, game.data.cash);
        waitNoticeGone();
        // Three presses back out of the panel, the submenu and the shop.
        keys(BACK, BACK, BACK);
        assertEquals(0, game.screenState);
    }

    @Test
    public void j26_upgradingTheMachineGunTakesTheFee_tooLittleCashShowsANotice() {
        game.data.cash = 2500;
        game.data.machineGunLevel = 1;
        enterShop();
        keys(DOWN, FIRE);
        assertEquals("upgrades", 2, game.shopScreen.submenu);
        assertEquals(" Machine Gun| Lv:| fee:2000|", shown());
        Emulator.press(FIRE);
        assertEquals(2, game.data.machineGunLevel);
        assertEquals(500, game.data.cash);
        // The fee is read again only after the purchase animation ends and the shop's inner state
        // is back to 1. Otherwise the new fee might not be drawn yet.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.purchaseAnimating == 0 && game.shopScreen.screenState == 1;
            }
        }, 3000);
        // The fee rises with the level, from 2000 to 3000, so 500 cash is too little for the next
        // one.
        assertEquals(" Machine Gun| Lv:| fee:3000|", shown());
        Emulator.press(FIRE);
        assertEquals("message 15 as a notice", 1, game.noticeState);
        assertEquals(2, game.data.machineGunLevel);
        waitNoticeGone();
        keys(BACK, BACK);
        assertEquals(0, game.screenState);
    }

    @Test
    public void j26_aLockedUpgradeChargesNothing_anOwnedOneBuysOneLevel() {
        game.data.cash = 20000;
        game.data.weaponStats[0] = 0;
        game.data.weaponStats[14] = 1;
        enterShop();
        keys(DOWN, FIRE, RIGHT);
        // weaponStats[0] at 0 means the ShotGun is not owned, so its upgrade cell draws nothing.
        assertEquals("the Shot Gun's cell is blank while the gun is not owned", "", shown());
        Emulator.press(FIRE);
        assertEquals(20000, game.data.cash);
        assertEquals(1, game.data.weaponStats[14]);
        game.data.weaponStats[0] = 2;
        Emulator.press(FIRE);
        assertEquals("one fire buys one level", 2, game.data.weaponStats[14]);
        // Once the gun is owned, level 1 becomes level 2 for 3000 (20000 down to 17000).
        assertEquals(17000, game.data.cash);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.purchaseAnimating == 0 && game.shopScreen.screenState == 1;
            }
        }, 3000);
        keys(BACK, BACK);
        assertEquals(0, game.screenState);
    }

    @Test
    public void j27_researchTakesCashRunsItsTimerAndFinishesInBase() {
        game.data.cash = 1500;
        game.data.weaponStats[0] = 1;
        game.data.weaponStats[1] = 1;
        enterShop();
        keys(DOWN, DOWN, FIRE, RIGHT);
        assertEquals("research", 3, game.shopScreen.submenu);
        assertTrue(shown().startsWith("Emp Gun|"));
        keys(FIRE, FIRE);
        assertEquals("2000 is more than the cash: message 15", 1, game.noticeState);
        assertEquals(0, game.researchState);
        waitNoticeGone();
        // After the refused Emp Gun, the cursor ends on column 0 with the Shot Gun's confirm panel
        // open.
        keys(RIGHT, FIRE, LEFT, FIRE);
        assertEquals(0, game.shopScreen.cursorCol);
        assertTrue("cost 1000, 1 unit, cash", shown().contains("Shot Gun|#1000|#1|#1500|"));
        Emulator.press(FIRE);
        assertEquals(500, game.data.cash);
        assertEquals(1, game.researchState);
        // One unit at 600 s per unit gives 600 on timer 3.
        assertEquals("600 s per unit", 600, game.timers[3]);
        assertTrue(shown().startsWith("Researching...|"));
        // Timer 2 is preset so the research completes within the 5 s wait instead of after 600 s.
        game.timers[2] = 598;
        keys(BACK, BACK);
        assertTrue("it finishes in base", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.researchState == 2;
            }
        }, 5000));
        assertTrue(shown().contains("Research finish|ShotGun|"));
        Emulator.press(FIRE);
        // The finished research sets weaponStats[0] to 2, the value that j26 treats as owned.
        assertEquals("owned", 2, game.data.weaponStats[0]);
        assertEquals(0, game.researchState);
    }

    @Test
    public void j28_saveRoomListDescribesEachRowAndLeavesToBase() {
        enterSaveRoom();
        assertTrue(shown().contains("save the game|"));
        Emulator.press(DOWN);
        assertTrue(shown().contains("use slot machine|pay some money|"));
        Emulator.press(DOWN);
        assertEquals("row 2 (exit) has no text", "", shown());
        Emulator.press(FIRE);
        assertEquals("fire on the exit row leaves", 0, game.screenState);
        enterSaveRoom();
        Emulator.press(BACK);
        assertEquals("right soft leaves", 0, game.screenState);
    }

    @Test
    public void j29_yesSavesRecordOne_noSavesNothing_leavingSavesOverIt() throws Exception {
        game.data.cash = 12345;
        game.data.armorStats[0] = 9;
        game.data.engineStats[2] = 7;
        game.data.weaponStats[7] = 20;
        game.data.machineGunLevel = 3;
        enterSaveRoom();
        // RIGHT then LEFT moves to NO and back to YES before confirming, so the save comes from
        // YES.
        keys(FIRE, RIGHT, LEFT, FIRE);
        assertEquals("SAVED|", shown());
        byte[] record = saved();
        assertEquals(199, record.length);
        // Record layout: 32-bit cash at 176, machine gun level byte at 175, then 16-bit HP at 61,
        // gas at 88 and ShotGun shells at 145.
        assertEquals("cash", 12345, int32(record, 176));
        assertEquals("machine gun level", 3, record[175]);
        assertEquals("HP", 9, int16(record, 61));
        assertEquals("gas", 7, int16(record, 88));
        assertEquals("ShotGun shells", 20, int16(record, 145));
        Emulator.press(FIRE);
        assertEquals("back to the list", 0, game.shopScreen.submenu);
        game.data.cash = 222;
        keys(FIRE, RIGHT, FIRE);
        assertEquals("NO saves nothing", 12345, int32(saved(), 176));
        // Choosing NO and then leaving with the right soft key still saves, so the cash of 222
        // lands in the record.
        keys(FIRE, RIGHT, BACK);
        assertEquals("right soft saves, even after NO", 222, int32(saved(), 176));
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("Armor", false);
        // Each save overwrites the single record instead of adding a new one.
        assertEquals("the store keeps one record", 1, store.getNumRecords());
        store.closeRecordStore();
        Emulator.press(BACK);
        assertEquals(0, game.screenState);
    }

    @Test
    public void j30_slotMachineBetsSpinsAndPaysOut_leavingSaves() {
        game.data.cash = 500;
        enterSaveRoom();
        keys(DOWN, FIRE);
        assertEquals("slot machine", 1, game.slotMachineOpen);
        // Spinning with no bet only shows the "Insert Coin" notice.
        Emulator.press(FIRE);
        assertTrue("no bet", shown().contains("Insert Coin|"));
        waitNoticeGone();
        // RIGHT raises the bet by 100 taken from cash and LEFT gives 100 back: 500 cash leads to a
        // bet of 200, then 100, leaving 400.
        keys(RIGHT, RIGHT, LEFT);
        assertEquals(100, game.shopScreen.bet);
        assertEquals(400, game.data.cash);
        // The five payout multipliers, then the bet and the cash.
        assertTrue("payouts, bet and cash", shown().contains("#100|#12|#10|#8|#4|#2|#100|#400|"));
        Emulator.press(FIRE);
        // Waits for the reels to start (state 2) so that the next wait sees them stop, not the
        // moment before the spin.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.shopScreen.reelState == 2;
            }
        }, 2000);
        assertTrue("the reels spin for about 4 s", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.shopScreen.reelState == 0;
            }
        }, 8000));
        if (game.shopScreen.winnings > 0) {
            assertEquals("a win pays the bet times the symbol's payout",
                    100 * game.shopScreen.payouts[game.shopScreen.reels[0] - 34], game.shopScreen.winnings);
            int winnings = game.shopScreen.winnings;
            Emulator.press(FIRE);
            assertEquals(400 + winnings, game.data.cash);
        } else {
            assertEquals("a loss loses the bet", 0, game.shopScreen.bet);
            assertEquals(400, game.data.cash);
        }
        game.data.cash = 50;
        Emulator.press(RIGHT);
        assertEquals("under 100 cash: notice 2", 2, game.noticeState);
        waitNoticeGone();
        game.data.cash = 99999950;
        game.shopScreen.winnings = 100;
        Emulator.press(BACK);
        // 99999950 plus 100 would be 100000050, but cash stops at 99999999.
        assertEquals("winnings are paid, capped", 99999999, game.data.cash);
        Emulator.press(BACK);
        assertEquals("back to the list", 0, game.shopScreen.submenu);
        assertEquals("leaving saves", 99999999, int32(saved(), 176));
        Emulator.press(BACK);
        assertEquals(0, game.screenState);
    }
}
