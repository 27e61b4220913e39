import com.boragame.utils.j2me.ImageLoader;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas holding the game's screen, menu and input state; handleKey routes each key by
 * screenState and the overlays that sit on top of it.
 */
public final class GameState extends FullCanvas {
    // Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft key, -7 right soft key
    private void handleKey(int keyCode) {
        // Key code -500 is dropped before any state is read.
        if (keyCode == -500) {
            return;
        }
        try {
            // && binds tighter than ||, so the last test is gameOver == 0 && screenState == 8.
            // Screen 8 therefore passes keys on only once gameOver is 1. keyLock 1 and appState 5
            // drop every key.
            if (Armor.keyLock == 1 || Armor.appState == 5 || this.gameOver == 0 && this.screenState == 8) {
                return;
            }
            // Screens 4 and 7 never take keys here.
            if (this.screenState == 4 || this.screenState == 7) {
                return;
            }
            // paged text: scroll through pages, close after the last one
            if (this.hintShown == 1 && (this.screenState == 0 || this.screenState == 5)) {
                // actionFlags[0] is the last page index and actionFlags[1] the current one. Up
                // stops at page 0.
                if (keyCode == -1 && this.actionFlags[1] > 0) {
                    this.actionFlags[1]--;
                    return;
                }
                // Down or fire advances while pages remain and closes on the last page. Right soft
                // closes from any page, and other keys are ignored.
                if (keyCode != -2 && keyCode != -5 || this.actionFlags[0] <= this.actionFlags[1]) {
                    if (keyCode != -7 && keyCode != -2 && keyCode != -5) {
                        return;
                    }
                    if (this.data.stage == 10) {
                        this.portraitImage = null;
                    }
                    // Resetting actionFlags[1] makes the next text start on its first page.
                    this.hintShown = 0;
                    this.pendingAction = 0;
                    this.battleStats = 0;
                    this.actionFlags[1] = 0;
                    this.label = null;
                    return;
                }
                this.actionFlags[1]++;
                return;
            }
            // Fire on a picked-up item loads the two dialog images and moves eventState to 2. A
            // load failure is printed, and eventState still advances. The eventState 2 handling of
            // screen 5 closes the dialog.
            if (this.gridFlagJ == 0 && this.acquiredItem != 0 && keyCode == -5) {
                this.acquiredItem = 0;
                try {
                    this.dialogImages[0] = this.imageLoader.loadImage(70);
                    this.dialogImages[1] = this.imageLoader.loadImage(71);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.eventState = 2;
                return;
            }
            // in-game menu
            if (this.gasFlag == 0 && this.menuTimer == 0 && this.eventState == 0 && this.acquiredItem == 0 && this.animDelay == 0
                    && (keyCode == -6 || this.gridFlagJ == 1)) {
                // The opening press only loads the cursor images and never selects an item.
                if (this.gridFlagJ == 0) {
                    try {
                        this.cursorImages2[11] = this.imageLoader.loadImage(1);
                        this.cursorImages[0] = this.imageLoader.loadImage(335);
                        this.cursorImages[1] = this.imageLoader.loadImage(336);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.gridFlagJ = 1;
                    return;
                }
                switch (this.menuPage) {
                    case 0:
                        // The cursor wraps over items 0 to 4.
                        if (keyCode == -1) {
                            if (this.menuCursor == 0) {
                                this.menuCursor = 4;
                            } else {
                                --this.menuCursor;
                            }
                            this.stateManager.play(9);
                            return;
                        }
                        if (keyCode == -2) {
                            if (this.menuCursor == 4) {
                                this.menuCursor = 0;
                            } else {
                                ++this.menuCursor;
                            }
                            this.stateManager.play(9);
                            return;
                        }
                        // Keys '1' to '5' (49 to 53) pick an item directly, fire and left soft
                        // confirm the highlighted one, and right soft closes. Anything else is
                        // ignored.
                        if (keyCode != -5 && keyCode != -6 && keyCode != 49 && keyCode != 50 && keyCode != 51 && keyCode != 52 && keyCode != 53) {
                            // Closing restores the screen under the menu: menu.screenState goes
                            // back to prevScreen, and then the screen 2 and 3 cases override it.
                            // The same sequence recurs for resume and for leaving pages 1 and 2,
                            // so keep the copies in step.
                            if (keyCode == -7) {
                                this.cursorImages2[11] = null;
                                this.gridFlagJ = 0;
                                if (this.menu != null) {
                                    this.menu.screenState = this.prevScreen;
                                    if (this.screenState == 1) {
                                        this.menu.loadConfig();
                                        this.actionFlags[1] = 0;
                                    }
                                }
                                if (this.menu != null && this.screenState == 2 && (this.menu.phase != 0 || this.menu.mode != 0)) {
                                    this.showAll = 1;
                                    this.menu.screenState = 5;
                                }
                                if (this.menu != null && this.screenState == 3) {
                                    this.menu.screenState = 0;
                                }
                                this.pendingAction = 0;
                                return;
                            }
                            return;
                        }
                        switch (keyCode) {
                            case 49:
                                this.menuCursor = 0;
                                break;
                            case 50:
                                this.menuCursor = 1;
                                break;
                            case 51:
                                this.menuCursor = 2;
                                break;
                            case 52:
                                this.menuCursor = 3;
                                break;
                            case 53:
                                this.menuCursor = 4;
                                break;
                            default:
                                break;
                        }
                        // Resume releases all three images loaded when the menu opened; closing
                        // with right soft releases only cursorImages2[11].
                        if (this.menuCursor == 0) {
                            this.cursorImages2[11] = null;
                            this.cursorImages[0] = null;
                            this.cursorImages[1] = null;
                            if (this.menu != null) {
                                this.menu.screenState = this.prevScreen;
                                if (this.screenState == 1) {
                                    this.menu.loadConfig();
                                    this.actionFlags[1] = 0;
                                }
                            }
                            if (this.menu != null && this.screenState == 2 && (this.menu.phase != 0 || this.menu.mode != 0)) {
                                this.showAll = 1;
                                this.menu.screenState = 5;
                            }
                            if (this.menu != null && this.screenState == 3) {
                                this.menu.screenState = 0;
                            }
                            this.gridFlagJ = 0;
                            this.pendingAction = 0;
                            return;
                        }
                        // Item 4 only sets appState to 6.
                        if (this.menuCursor == 4) {
                            Armor.appState = 6;
                            return;
                        }
                        // Quit releases every GameData array and data itself. appState 5 then
                        // makes the guard at the top drop all keys, so no later key reads the
                        // cleared data while appState stays 5. The same teardown recurs at game
                        // over and when quitting after a failed stage.
                        if (this.menuCursor == 3) {
                            Armor.appState = 5;
                            this.data.moveOffsetY = null;
                            this.data.moveOffsetX = null;
                            this.data.weaponStats = null;
                            this.data.ammo = null;
                            this.data.timerRange = null;
                            this.data.viewSize = null;
                            this.data.enemyDrop = null;
                            this.data.enemyHp = null;
                            this.data.enemySpeed = null;
                            this.data.enemyExtra = null;
                            this.data.enemyMoney = null;
                            this.data.enemyDamage = null;
                            this.data.enemyTypes = null;
                            this.data.animState = null;
                            this.data.startPositions = null;
                            this.data.armorMax = null;
                            this.data.armorSlots = null;
                            this.data.weaponActive = null;
                            this.data.weaponCost = null;
                            this.data.weaponUnlock = null;
                            this.data.cursorRow = null;
                            this.data.levelData = null;
                            this.data.weaponCount = null;
                            this.data.weaponLevel = null;
                            this.data.weaponWeights = null;
                            this.data = null;
                            return;
                        }
                        if (this.menuCursor == 2) {
                            this.menuPage = this.menuCursor;
                            this.stateManager.play(13);
                            return;
                        }
                        // Only item 1 gets this far, since the other items returned above. Text 11
                        // is loaded before page 1 shows.
                        if (this.menuCursor == 1) {
                            this.loadLevelText((byte) 11);
                        }
                        this.menuPage = this.menuCursor;
                        return;
                    case 1:
                        // Page 1 scrolls like paged text: actionFlags[1] stays within 0 to
                        // actionFlags[0].
                        if (keyCode == -2 && this.actionFlags[0] > this.actionFlags[1]) {
                            this.actionFlags[1]++;
                            this.stateManager.play(9);
                            return;
                        }
                        if (keyCode == -1 && this.actionFlags[1] > 0) {
                            this.actionFlags[1]--;
                            this.stateManager.play(9);
                            return;
                        }
                        // Right soft returns to the main page with gridFlagJ 2, not 0. The menu
                        // then takes keys again only on left soft, which skips the image loading
                        // and acts as select on the main page.
                        if (keyCode == -7) {
                            this.gridFlagJ = 2;
                            this.menuPage = 0;
                            if (this.menu != null) {
                                this.menu.screenState = this.prevScreen;
                                if (this.screenState == 1) {
                                    this.menu.loadConfig();
                                    this.actionFlags[1] = 0;
                                }
                            }
                            if (this.menu != null && this.screenState == 2 && (this.menu.phase != 0 || this.menu.mode != 0)) {
                                this.showAll = 1;
                                this.menu.screenState = 5;
                            }
                            if (this.menu != null && this.screenState == 3) {
                                this.menu.screenState = 0;
                            }
                            this.pendingAction = 0;
                            return;
                        }
                        return;
                    case 2:
                        if (keyCode == 49) {
                            // Sound is enabled before the cue plays so the cue is heard; disabling
                            // plays none. Each settings change is saved at once.
                            if (Armor.soundEnabled == 0) {
                                Armor.soundEnabled = 1;
                                this.stateManager.setEnabled(true);
                                this.stateManager.play(13);
                            } else {
                                Armor.soundEnabled = 0;
                                this.stateManager.setEnabled(false);
                            }
                            new SaveManager(this).saveOrLoad(0, 1);
                            return;
                        }
                        if (keyCode == 50) {
                            // Volume cycles 0 to 4 and then wraps: 3 goes to 4, then 4 goes to 0.
                            Armor.volumeLevel = Armor.volumeLevel < 4 ? (byte) (Armor.volumeLevel + 1) : (byte) 0;
                            this.stateManager.play(13);
                            new SaveManager(this).saveOrLoad(0, 1);
                            return;
                        }
                        if (keyCode == 51) {
                            // Vibration toggles between 0 and 1.
                            Armor.vibrationEnabled = Armor.vibrationEnabled == 0 ? (byte) 1 : (byte) 0;
                            this.stateManager.play(13);
                            new SaveManager(this).saveOrLoad(0, 1);
                            return;
                        }
                        if (keyCode != -5 && keyCode != -7) {
                            return;
                        }
                        // Leaving settings sets gridFlagJ to 2, the same as leaving page 1.
                        this.gridFlagJ = 2;
                        this.menuPage = 0;
                        if (this.menu != null) {
                            this.menu.screenState = this.prevScreen;
                            if (this.screenState == 1) {
                                this.menu.loadConfig();
                                this.actionFlags[1] = 0;
                            }
                        }
                        if (this.menu != null && this.screenState == 2 && (this.menu.phase != 0 || this.menu.mode != 0)) {
                            this.showAll = 1;
                            this.menu.screenState = 5;
                        }
                        if (this.menu != null && this.screenState == 3) {
                            this.menu.screenState = 0;
                        }
                        this.pendingAction = 0;
                        return;
                    default:
                        return;
                }
            }
            // Fire pages through the text, then reloads text 5 while goldBonus is below 3. That is
            // three more loads (goldBonus 0 to 1 to 2 to 3) before the next fire leaves and
            // releases data.
            if (this.gameOver == 1) {
                switch (keyCode) {
                    case -5:
                        if (this.actionFlags[0] > this.actionFlags[1]) {
                            this.actionFlags[1]++;
                            return;
                        }
                        if (this.goldBonus < 3) {
                            this.label = "";
                            this.goldBonus++;
                            this.actionFlags[1] = 0;
                            this.loadLevelText((byte) 5);
                            return;
                        }
                        this.stateManager.play(13);
                        this.label = "";
                        Armor.appState = 5;
                        this.data.moveOffsetY = null;
                        this.data.moveOffsetX = null;
                        this.data.weaponStats = null;
                        this.data.ammo = null;
                        this.data.timerRange = null;
                        this.data.viewSize = null;
                        this.data.enemyDrop = null;
                        this.data.enemyHp = null;
                        this.data.enemySpeed = null;
                        this.data.enemyExtra = null;
                        this.data.enemyMoney = null;
                        this.data.enemyDamage = null;
                        this.data.enemyTypes = null;
                        this.data.animState = null;
                        this.data.startPositions = null;
                        this.data.armorMax = null;
                        this.data.armorSlots = null;
                        this.data.weaponActive = null;
                        this.data.weaponCost = null;
                        this.data.weaponUnlock = null;
                        this.data.cursorRow = null;
                        this.data.levelData = null;
                        this.data.weaponCount = null;
                        this.data.weaponLevel = null;
                        this.data.weaponWeights = null;
                        this.data = null;
                        return;
                    default:
                        return;
                }
            }
            // weapon selection list
            if (this.moveDirection == 1) {
                // The highlighted slot pendingEvent wraps over 0 to 6. Every key here, handled or
                // not, clears pendingAction.
                switch (keyCode) {
                    case -7:
                    case 51:
                        this.loadAt((byte) 1);
                        this.moveDirection = 0;
                        this.pendingEvent = 0;
                        this.stateManager.play(13);
                        break;
                    case -5:
                        // Only slots at state 2 can be equipped. A slot's count sits at
                        // weaponStats[slot + 7], e.g. slot 3 at weaponStats[10].
                        if (this.data.weaponStats[this.pendingEvent] == 2) {
                            // flags must change before updateWeapon and before the count is copied
                            // into ammo[3], since both read it.
                            this.data.flags = this.pendingEvent;
                            this.updateWeapon();
                            this.loadAt((byte) 1);
                            this.moveDirection = 0;
                            this.pendingEvent = 0;
                            this.data.ammo[3] = this.data.weaponStats[this.data.flags + 7];
                            this.stateManager.play(13);
                        }
                        break;
                    case -2:
                        this.pendingEvent = this.pendingEvent < 6 ? (byte) (this.pendingEvent + 1) : (byte) 0;
                        this.stateManager.play(9);
                        break;
                    case -1:
                        this.pendingEvent = this.pendingEvent > 0 ? (byte) (this.pendingEvent - 1) : (byte) 6;
                        this.stateManager.play(9);
                        break;
                    default:
                        break;
                }
                this.pendingAction = 0;
                return;
            }
            switch (this.screenState) {
                case 0:
                    if (this.stageClearState != 0) {
                        // Only fire dismisses the stageClearState overlay; it resets data.gameOver and
                        // frees sprites 28 to 31.
                        if (keyCode == -5) {
                            this.stageClearState = 0;
                            this.data.gameOver = 0;
                            this.pendingAction = 0;
                            this.screenImages[31] = null;
                            this.screenImages[28] = null;
                            this.screenImages[29] = null;
                            this.screenImages[30] = null;
                        }
                        return;
                    }
                    // Input is taken only while alive[0] is not 1 and animState[0] is 0. While
                    // unitStates[0] is 1, input is also limited to flags 2 or 5.
                    if (this.alive[0] != 1 && this.data.animState[0] == 0
                            && (this.data.flags == 2 || this.data.flags == 5 || this.unitStates[0] != 1)) {
                        // A finished build waits here for fire or '5' before it marks its slot
                        // usable.
                        if (this.buildState == 2) {
                            if (keyCode != -5 && keyCode != 53) {
                                return;
                            }
                            this.buildState = 0;
                            // dirty is the built item index plus one, so subtracting one lands on
                            // the slot the shop charged for.
                            this.data.weaponStats[this.missionIndex - 1] = 2;
                            this.screenImages[27] = null;
                            this.pendingAction = 0;
                            return;
                        }
                        // The arrows and keypad digits 6, 4, 8, 2 write codes 7, 5, 3, 1 into
                        // weaponUnlock[0] and set alive[0] to 1, which blocks further moves until
                        // it is cleared. '3' opens the weapon list.
                        switch (keyCode) {
                            case -4:
                            case 54:
                                this.data.weaponUnlock[0] = 7;
                                this.alive[0] = 1;
                                this.tryMoveActor(this.data.levelData[0], this.data.cursorRow[0], (byte) 0, this.data.flags);
                                break;
                            case -3:
                            case 52:
                                this.data.weaponUnlock[0] = 5;
                                this.alive[0] = 1;
                                this.tryMoveActor(this.data.levelData[0], this.data.cursorRow[0], (byte) 0, this.data.flags);
                                break;
                            case -2:
                            case 56:
                                this.data.weaponUnlock[0] = 3;
                                this.alive[0] = 1;
                                this.tryMoveActor(this.data.levelData[0], this.data.cursorRow[0], (byte) 0, this.data.flags);
                                break;
                            case -1:
                            case 50:
                                this.data.weaponUnlock[0] = 1;
                                this.alive[0] = 1;
                                this.tryMoveActor(this.data.levelData[0], this.data.cursorRow[0], (byte) 0, this.data.flags);
                                break;
                            case 51:
                                this.loadAt((byte) 0);
                                this.moveDirection = 1;
                                break;
                            default:
                                break;
                        }
                        // This copy runs for every key, including ones not handled above.
                        this.data.weaponActive[0] = this.data.weaponUnlock[0];
                        return;
                    }
                    return;
                case 1:
                    // Right soft skips the remaining pages. Fire plays the cue on every page and
                    // closes after the last one.
                    if (keyCode == -7) {
                        this.label = null;
                        this.stateManager.play(13);
                        this.loadTable();
                        this.actionFlags[1] = 0;
                        this.screenState = 0;
                        this.pendingAction = 0;
                        return;
                    }
                    if (keyCode == -5) {
                        this.stateManager.play(13);
                        if (this.actionFlags[0] > this.actionFlags[1]) {
                            this.actionFlags[1]++;
                            return;
                        }
                        this.label = null;
                        this.loadTable();
                        this.actionFlags[1] = 0;
                        this.screenState = 0;
                        this.pendingAction = 0;
                        return;
                    }
                    return;
                case 2:
                    // shop
                    if (this.gasFlag != 0) {
                        return;
                    }
                    // Setting keyLock makes the guard at the top drop later keys until keyLock is
                    // reset, so each shop key acts once.
                    if (this.animDelay != 1 && this.menu.screenState != 5) {
                        Armor.keyLock = 1;
                        switch (keyCode) {
                            case -7:
                                this.stateManager.play(13);
                                this.menu.infoShown = 0;
                                if (this.menu.mode == 0) {
                                    this.screenState = 0;
                                    this.pendingAction = 0;
                                    this.menu.screenState = 0;
                                    this.resetStats();
                                    return;
                                }
                                if (this.menu.phase != 0) {
                                    this.menu.phase = 0;
                                    this.menu.screenState = 5;
                                    this.menu.lastValue = 0;
                                    this.pendingAction = 0;
                                } else {
                                    this.pendingAction = 0;
                                    if (this.menu.mode == 3) {
                                        this.menu.loadPanelImages((byte) 2);
                                    }
                                    this.menu.screenState = 0;
                                    this.menu.mode = 0;
                                    this.menu.cursorRow = 0;
                                    this.menu.cursorCol = 0;
                                }
                                this.menu.redrawn = 0;
                                return;
                            case -5:
                                // Row 1, column 3 is the back item in every mode and never reaches
                                // the purchase code.
                                if (this.menu.cursorRow == 1 && this.menu.cursorCol == 3) {
                                    if (this.menu.mode == 3) {
                                        this.menu.loadPanelImages((byte) 2);
                                    }
                                    this.menu.screenState = 0;
                                    this.menu.mode = 0;
                                    this.menu.cursorRow = 0;
                                    this.menu.cursorCol = 0;
                                    this.pendingAction = 0;
                                    this.stateManager.play(13);
                                    return;
                                }
                                if (this.menu.mode == 2) {
                                    if (this.animDelay != 1 && this.menu.screenState != 5) {
                                        // Item 0 has no prerequisite. Every other item needs the
                                        // item before it at state 2, e.g. item 5 needs
                                        // weaponStats[4] == 2. When purchase() returns 1, message
                                        // 14 shows and animDelay becomes 1, which holds off shop
                                        // keys. When it returns 0, message 15 shows and gasFlag is
                                        // raised.
                                        if (this.animDelay == 0 && this.menu.purchase() == 1 && (this.menu.cursorCol + this.menu.cursorRow * 4 == 0
                                                || this.data.weaponStats[this.menu.cursorCol + this.menu.cursorRow * 4 - 1] == 2)) {
                                            this.showMessage((byte) 14);
                                            this.animDelay = 1;
                                            this.stateManager.play(13);
                                        } else if (this.menu.purchase() == 0 && (this.menu.cursorCol + this.menu.cursorRow * 4 == 0
                                                || this.data.weaponStats[this.menu.cursorCol + this.menu.cursorRow * 4 - 1] == 2)) {
                                            this.showMessage((byte) 15);
                                            this.gasFlag = 1;
                                            this.stateManager.play(13);
                                        }
                                        this.pendingAction = 0;
                                        return;
                                    }
                                    return;
                                }
                                if (this.menu.mode == 1) {
                                    if (this.menu.phase == 2) {
                                        this.menu.phase = 0;
                                        this.menu.screenState = 5;
                                        this.menu.lastValue = 0;
                                        this.pendingAction = 0;
                                        this.menu.redrawn = 0;
                                        this.stateManager.play(13);
                                        return;
                                    }
                                    if (this.menu.phase == 1) {
                                        // Costs are levelCounts * 100 taken from delayMs, so
                                        // levelCounts 3 needs at least 300. A failed check leaves
                                        // phase at 1.
                                        if (this.data.delayMs < this.menu.levelCounts[this.menu.cursorRow][this.menu.cursorCol] * 100) {
                                            this.showMessage((byte) 15);
                                            this.gasFlag = 1;
                                            return;
                                        }
                                        // Items past index 1 add gain * price to timerRange[0],
                                        // which must stay within timerRange[1]. Example: gain 2,
                                        // price 5, used 40 and limit 48 give 50 > 48, so message
                                        // 16 shows.
                                        if (this.menu.cursorCol + this.menu.cursorRow * 4 > 1 && this.data.timerRange[1] < this.data.timerRange[0]
                                                + this.menu.itemGains[this.menu.cursorRow][this.menu.cursorCol] * this.menu.itemPrices[this.menu.cursorRow][this.menu.cursorCol]) {
                                            this.showMessage((byte) 16);
                                            this.gasFlag = 1;
                                            return;
                                        }
                                        // Items 0 and 1 top up viewSize[0] and timerRange[2] by
                                        // the price, clamped to the limits in [1] and [3]. At the
                                        // limit nothing is charged and no message shows.
                                        if (this.menu.cursorCol + this.menu.cursorRow * 4 == 0) {
                                            if (this.data.viewSize[0] < this.data.viewSize[1]) {
                                                this.data.viewSize[0] += this.menu.itemPrices[this.menu.cursorRow][this.menu.cursorCol];
                                                if (this.data.viewSize[0] > this.data.viewSize[1]) {
                                                    this.data.viewSize[0] = this.data.viewSize[1];
                                                }
                                                this.data.delayMs -= this.menu.levelCounts[this.menu.cursorRow][this.menu.cursorCol] * 100;
                                                this.menu.redrawn = 0;
                                            }
                                        } else if (this.menu.cursorCol + this.menu.cursorRow * 4 == 1) {
                                            if (this.data.timerRange[2] < this.data.timerRange[3]) {
                                                this.data.timerRange[2] += this.menu.itemPrices[this.menu.cursorRow][this.menu.cursorCol];
                                                if (this.data.timerRange[2] > this.data.timerRange[3]) {
                                                    this.data.timerRange[2] = this.data.timerRange[3];
                                                }
                                                this.data.delayMs -= this.menu.levelCounts[this.menu.cursorRow][this.menu.cursorCol] * 100;
                                                this.menu.redrawn = 0;
                                            }
                                        } else {
                                            this.menu.lastValue += this.menu.itemPrices[this.menu.cursorRow][this.menu.cursorCol];
                                            if (this.menu.cursorCol + this.menu.cursorRow * 4 == 2) {
                                                // Item 2 feeds the count of slot 0 (weaponStats[7]),
                                                // not index + 7 = 9. Items 3 to 6 feed
                                                // weaponStats[10] to [13]. Slots 1 and 2 get no
                                                // count from this shop.
                                                this.data.weaponStats[7] += this.menu.itemPrices[this.menu.cursorRow][this.menu.cursorCol];
                                            } else {
                                                this.data.weaponStats[this.menu.cursorCol + this.menu.cursorRow * 4 + 7] += this.menu.itemPrices[this.menu.cursorRow][this.menu.cursorCol];
                                            }
                                            this.data.timerRange[0] += this.menu.itemGains[this.menu.cursorRow][this.menu.cursorCol]
                                                    * this.menu.itemPrices[this.menu.cursorRow][this.menu.cursorCol];
                                            this.menu.redrawn = 0;
                                            this.data.delayMs -= this.menu.levelCounts[this.menu.cursorRow][this.menu.cursorCol] * 100;
                                        }
                                        this.stateManager.play(13);
                                    }
                                    // This is reached from phase 0 as well, so the first fire
                                    // opens the confirmation. After a purchase the phase stays 1,
                                    // and each further fire buys again.
                                    this.menu.phase = 1;
                                    return;
                                }
                                if (this.menu.mode == 0) {
                                    if (this.menu.gaugeLevel == 3) {
                                        this.screenState = 0;
                                        this.pendingAction = 0;
                                        this.menu.screenState = 0;
                                        this.resetStats();
                                        this.stateManager.play(13);
                                        return;
                                    }
                                    // mode becomes 1, 2 or 3 here, since entry 3 returned above.
                                    // Entering mode 3 loads panel set 1, and every path out of
                                    // mode 3 loads set 2.
                                    this.menu.mode = (byte) (this.menu.gaugeLevel + 1);
                                    this.menu.screenState = 5;
                                    this.menu.infoShown = 0;
                                    this.pendingAction = 0;
                                    if (this.menu.mode == 3) {
                                        this.menu.loadPanelImages((byte) 1);
                                    }
                                    this.stateManager.play(13);
                                    return;
                                }
                                if (this.menu.phase == 2) {
                                    this.menu.phase = 0;
                                    this.menu.screenState = 5;
                                    this.pendingAction = 0;
                                    this.menu.redrawn = 0;
                                    this.stateManager.play(13);
                                    return;
                                }
                                // Builds start only when no build is running. They cost levelCosts
                                // * 1000, so levelCosts 2 needs 2000.
                                if (this.buildState == 0) {
                                    if (this.menu.phase == 1) {
                                        if (this.menu.levelCosts[this.menu.cursorRow][this.menu.cursorCol] * 1000 > this.data.delayMs) {
                                            this.showMessage((byte) 15);
                                            this.gasFlag = 1;
                                            return;
                                        }
                                        this.data.delayMs -= this.menu.levelCosts[this.menu.cursorRow][this.menu.cursorCol] * 1000;
                                        this.buildState = 1;
                                        // dirty holds the item index plus one, so 0 can stand for
                                        // no build. Row 1, column 2 gives 2 + 4 + 1 = 7, and
                                        // finishing that build later marks weaponStats[6].
                                        this.missionIndex = (byte) (this.menu.cursorCol + this.menu.cursorRow * 4 + 1);
                                        this.menu.phase = 0;
                                        this.menu.screenState = 5;
                                        this.pendingAction = 0;
                                        // The product is cast to short, so buildTimes must stay at
                                        // most 54. 600 * 54 = 32400 fits, but 600 * 55 = 33000
                                        // wraps negative. Example: buildTimes 3 gives 1800.
                                        this.touchRects[3] = (short) (600 * this.menu.buildTimes[this.menu.cursorRow][this.menu.cursorCol]);
                                    } else if (this.data.weaponStats[this.menu.cursorCol + this.menu.cursorRow * 4] == 1) {
                                        this.menu.phase = 1;
                                    }
                                    this.stateManager.play(13);
                                    return;
                                }
                                return;
                            case -4:
                                if (this.menu.phase != 0) {
                                    this.menu.phase = 2;
                                    this.stateManager.play(9);
                                    return;
                                }
                                if (this.menu.mode != 0) {
                                    // While a build runs (buildState 1), the mode 3 cursor stays
                                    // fixed.
                                    if (this.menu.mode == 3 && this.buildState == 1) {
                                        return;
                                    }
                                    // The 8 items form 2 rows of 4, read as index col + row * 4.
                                    // Stepping right wraps row 0 column 3 to row 1 column 0, and
                                    // row 1 column 3 back to row 0 column 0.
                                    if (this.menu.cursorCol == 3 && this.menu.cursorRow == 1) {
                                        this.menu.cursorCol = 0;
                                        this.menu.cursorRow = 0;
                                    } else if (this.menu.cursorCol == 3 && this.menu.cursorRow == 0) {
                                        this.menu.cursorCol = 0;
                                        this.menu.cursorRow = 1;
                                    } else {
                                        this.menu.cursorCol++;
                                    }
                                    this.menu.screenState = 6;
                                    this.menu.infoShown = 0;
                                    this.stateManager.play(9);
                                    return;
                                }
                                return;
                            case -3:
                                if (this.menu.phase != 0) {
                                    this.menu.phase = 1;
                                    this.stateManager.play(9);
                                    return;
                                }
                                if (this.menu.mode != 0) {
                                    if (this.menu.mode == 3 && this.buildState == 1) {
                                        return;
                                    }
                                    // Mirror of the right step: row 1 column 0 goes to row 0
                                    // column 3, and row 0 column 0 goes to row 1 column 3.
                                    if (this.menu.cursorCol == 0 && this.menu.cursorRow == 1) {
                                        this.menu.cursorCol = 3;
                                        this.menu.cursorRow = 0;
                                    } else if (this.menu.cursorCol == 0 && this.menu.cursorRow == 0) {
                                        this.menu.cursorCol = 3;
                                        this.menu.cursorRow = 1;
                                    } else {
                                        this.menu.cursorCol--;
                                    }
                                    this.menu.screenState = 6;
                                    this.menu.infoShown = 0;
                                    this.stateManager.play(9);
                                    return;
                                }
                                return;
                            case -2:
                                if (this.menu.phase != 1 && this.menu.phase != 2) {
                                    if (this.menu.mode == 0) {
                                        // The shop list cycles gaugeLevel over 0 to 3, and entry 3
                                        // leaves the shop on fire.
                                        this.menu.gaugeLevel = this.menu.gaugeLevel == 3 ? (byte) 0 : (byte) (this.menu.gaugeLevel + 1);
                                        this.menu.screenState = 3;
                                        this.pendingAction = 0;
                                        this.stateManager.play(9);
                                        return;
                                    }
                                    if (this.menu.phase == 0 && this.menu.mode != 0) {
                                        if (this.menu.mode == 3 && this.buildState == 1) {
                                            return;
                                        }
                                        this.menu.cursorRow = this.menu.cursorRow == 0 ? (byte) 1 : (byte) 0;
                                        this.menu.screenState = 6;
                                        this.menu.infoShown = 0;
                                        this.stateManager.play(9);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case -1:
                                if (this.menu.phase != 1 && this.menu.phase != 2) {
                                    if (this.menu.mode == 0) {
                                        this.menu.gaugeLevel = this.menu.gaugeLevel == 0 ? (byte) 3 : (byte) (this.menu.gaugeLevel - 1);
                                        this.menu.screenState = 3;
                                        this.pendingAction = 0;
                                        this.stateManager.play(9);
                                        return;
                                    }
                                    if (this.menu.phase == 0 && this.menu.mode != 0) {
                                        if (this.menu.mode == 3 && this.buildState == 1) {
                                            return;
                                        }
                                        this.menu.cursorRow = this.menu.cursorRow == 0 ? (byte) 1 : (byte) 0;
                                        this.menu.screenState = 6;
                                        this.menu.infoShown = 0;
                                        this.stateManager.play(9);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case 42:
                                this.menu.infoShown = this.menu.infoShown == 0 ? (byte) 1 : (byte) 0;
                                this.menu.screenState = 6;
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case 3:
                    // slot machine / save screen
                    if (this.gasFlag != 0) {
                        return;
                    }
                    switch (keyCode) {
                        case -7:
                            // While spinning (resultState 2) or with winnings unpaid, right soft
                            // does not leave; unpaid winnings are paid out instead.
                            if (this.menu.resultState != 2 && this.menu.winnings <= 0 && this.gasFlag == 0) {
                                if (this.menu.mode == 0) {
                                    this.stateManager.play(13);
                                    this.levelPhase = 0;
                                    this.screenState = 0;
                                    this.pendingAction = 0;
                                    this.menu.screenState = 0;
                                    this.resetStats();
                                    this.battle = null;
                                    return;
                                }
                                // Right soft leaves a sub-mode only when no bet is placed, and
                                // every such exit runs saveOrLoad(0, 0).
                                if (this.menu.bet == 0) {
                                    this.pendingAction = 0;
                                    this.menu.screenState = 0;
                                    this.levelPhase = 0;
                                    this.menu.mode = 0;
                                    this.menuTimer = 0;
                                    this.battle = new SaveManager(this);
                                    this.battle.saveOrLoad(0, 0);
                                    this.battle = null;
                                    this.stateManager.play(13);
                                }
                                return;
                            }
                            if (this.menu.winnings > 0) {
                                this.data.delayMs = this.data.delayMs + this.menu.winnings;
                                // Payouts are capped at 99999999; 99999950 + 100 gives 99999999
                                // and the excess is lost.
                                if (this.data.delayMs > 99999999) {
                                    this.data.delayMs = 99999999;
                                }
                                this.menu.bet = 0;
                                this.menu.winnings = 0;
                                this.menu.screenState = 6;
                                this.menu.timer = 0;
                            }
                            if (this.gasFlag != 0) {
                                this.gasFlag = 0;
                                this.menu.screenState = 6;
                                return;
                            }
                            this.stateManager.play(13);
                            return;
                        case -5:
                            if (this.gasFlag != 0) {
                                this.gasFlag = 0;
                                this.menu.screenState = 6;
                                return;
                            }
                            // In betting with no spin running, fire collects winnings first. If no
                            // bet is placed it raises gasFlag 1; otherwise it starts a spin.
                            if (this.menu.resultState == 0 && this.menu.mode == 2) {
                                if (this.menu.winnings > 0) {
                                    this.data.delayMs = this.data.delayMs + this.menu.winnings;
                                    if (this.data.delayMs > 99999999) {
                                        this.data.delayMs = 99999999;
                                    }
                                    this.menu.bet = 0;
                                    this.menu.winnings = 0;
                                    this.menu.screenState = 6;
                                } else if (this.menu.bet == 0) {
                                    this.gasFlag = 1;
                                } else {
                                    this.menu.resultState = 1;
                                    this.menu.spinState = 3;
                                    this.menu.screenState = 6;
                                }
                            } else {
                                // This is reached in mode 0 and whenever the betting test above
                                // fails. mode is rebuilt from gaugeLevel, which only changes in
                                // mode 0, so this picks the entry there and keeps the current mode
                                // elsewhere. Choosing 3 leaves the screen, and choosing 1 advances
                                // menuTimer on this same press.
                                Armor.keyLock = 1;
                                this.menu.mode = (byte) (this.menu.gaugeLevel + 1);
                                if (this.menu.mode == 2) {
                                    this.levelPhase = 1;
                                }
                                this.stateManager.play(13);
                            }
                            if (this.menu.mode == 3) {
                                Armor.keyLock = 1;
                                this.stateManager.play(13);
                                this.screenState = 0;
                                this.pendingAction = 0;
                                this.menu.screenState = 0;
                                this.resetStats();
                                return;
                            }
                            // Entering sets menuTimer to 1, and left and right toggle it between 1
                            // and 2. Fire at 1 runs saveOrLoad(0, 0) and moves to 3; fire at 2 or
                            // 3 returns to the list. A nonzero menuTimer also keeps left soft from
                            // opening the in-game menu.
                            if (this.menu.mode == 1) {
                                Armor.keyLock = 1;
                                if (this.menuTimer == 0) {
                                    this.menuTimer = 1;
                                } else if (this.menuTimer == 1) {
                                    this.battle = new SaveManager(this);
                                    this.battle.saveOrLoad(0, 0);
                                    this.battle = null;
                                    this.menuTimer = 3;
                                } else {
                                    this.menu.screenState = 0;
                                    this.menu.mode = 0;
                                    this.levelPhase = 0;
                                    this.menuTimer = 0;
                                    this.pendingAction = 0;
                                }
                                this.stateManager.play(13);
                                return;
                            }
                            return;
                        case -4:
                            // A bet moves in steps of 100 between 0 and 1000. Each step moves the
                            // same amount out of or back into delayMs, so bet plus delayMs stays
                            // constant while betting. Example: bet 900 and delayMs 150 become 1000
                            // and 50. With less than 100 left, gasFlag 2 is raised instead.
                            if (this.menu.mode == 2 && this.menu.resultState == 0 && this.data.delayMs >= 100) {
                                if (this.menu.bet < 1000) {
                                    this.menu.bet += 100;
                                    this.data.delayMs -= 100;
                                    this.menu.screenState = 7;
                                    this.stateManager.play(9);
                                    return;
                                }
                                return;
                            }
                            if (this.menu.mode == 2 && this.menu.resultState == 0) {
                                this.gasFlag = 2;
                                return;
                            }
                            if (this.menu.mode == 1 && this.menuTimer != 0) {
                                if (this.menuTimer == 1) {
                                    this.menuTimer = 2;
                                    return;
                                }
                                this.menuTimer = 1;
                                return;
                            }
                            return;
                        case -3:
                            if (this.menu.mode == 2 && this.menu.resultState == 0 && this.menu.bet >= 100) {
                                this.menu.bet -= 100;
                                this.data.delayMs += 100;
                                this.menu.screenState = 7;
                                this.stateManager.play(9);
                                return;
                            }
                            if (this.menu.mode == 1 && this.menuTimer != 0) {
                                if (this.menuTimer == 1) {
                                    this.menuTimer = 2;
                                    return;
                                }
                                this.menuTimer = 1;
                                return;
                            }
                            return;
                        case -2:
                            if (this.menu.mode == 0) {
                                Armor.keyLock = 1;
                                // This list has three entries (0 to 2), one fewer than the shop
                                // list.
                                this.menu.gaugeLevel = this.menu.gaugeLevel == 2 ? (byte) 0 : (byte) (this.menu.gaugeLevel + 1);
                                this.menu.screenState = 3;
                                this.pendingAction = 0;
                                this.stateManager.play(9);
                                return;
                            }
                            return;
                        case -1:
                            if (this.menu.mode == 0) {
                                Armor.keyLock = 1;
                                this.menu.gaugeLevel = this.menu.gaugeLevel == 0 ? (byte) 2 : (byte) (this.menu.gaugeLevel - 1);
                                this.menu.screenState = 3;
                                this.pendingAction = 0;
                                this.stateManager.play(9);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 5:
                    // action stage
                    if (this.gasFlag != 0) {
                        return;
                    }
                    if (this.panelState != 0) {
                        // stage cleared: reset the board and advance to the next level
                        if (keyCode == -5 && this.panelState == 10) {
                            this.hud.clearStage();
                            // The 6 x 6 board is filled with 15. Each per-stage array is zeroed
                            // over its own length: 7 entries of enemySpeed, 8 of enemyDrop, 6 of
                            // unitStates and 5 of the other enemy arrays.
                            for (byte row = 0; row < 6; row++) {
                                for (byte col = 0; col < 6; col++) {
                                    this.worldGrid[row][col] = 15;
                                }
                            }
                            this.stateManager.play(13);
                            for (byte index = 0; index < 7; index++) {
                                this.data.enemySpeed[index] = 0;
                                this.data.enemyDrop[index] = 0;
                                if (index < 6) {
                                    this.unitStates[index] = 0;
                                }
                                if (index < 5) {
                                    this.data.enemyTypes[index] = 0;
                                    this.data.enemyDamage[index] = 0;
                                    this.data.enemyMoney[index] = 0;
                                    this.data.enemyHp[index] = 0;
                                }
                            }
                            this.data.enemyDrop[7] = 0;
                            if (this.data.level < 4) {
                                this.data.level++;
                            } else {
                                // Past level 4 the level stays put and gameOver becomes 1.
                                // Combined with screenState 8 set below, keys are then passed on
                                // to the game-over handling instead of being dropped.
                                this.gameOver = 1;
                            }
                            this.data.levelCounter = 0;
                            this.hud.dispose();
                            this.animState = 0;
                            this.hud = null;
                            this.data.levelData[0] = 4;
                            this.data.cursorRow[0] = 3;
                            // These are read after the level step, so the view starts at the new
                            // level's start. startPositions holds an (x, y) pair per level; level
                            // 2 uses entries 4 and 5.
                            this.worldCol = this.data.startPositions[this.data.level * 2];
                            this.worldRow = this.data.startPositions[this.data.level * 2 + 1];
                            this.pendingAction = 0;
                            for (byte index = 0; index < 6; index++) {
                                this.data.spawnX[index] = 4;
                                this.data.spawnY[index] = 12;
                            }
                            // Screen 8 with keyLock set takes no keys until gameOver or keyLock
                            // changes.
                            this.screenState = 8;
                            Armor.keyLock = 1;
                            // The stage reward is capped like the other payouts.
                            this.data.delayMs = this.data.delayMs + this.bonusScore;
                            if (this.data.delayMs > 99999999) {
                                this.data.delayMs = 99999999;
                            }
                            this.stageId = 0;
                            this.panelState = 0;
                            // The collection is requested only after hud has been disposed
                            // and dropped.
                            System.gc();
                            return;
                        }
                        return;
                    }
                    if (this.reviveState != 0) {
                        if (keyCode == -5) {
                            this.frameRateFix = 2;
                            // This is half of levelScore * 100, cast to short. levelScore 7 gives
                            // 350. Above 655 the result wraps (656 * 50 = 32800).
                            this.data.gameOver = (short) (this.data.levelScore * 100 / 2);
                            this.stageId = 0;
                            this.counterFlag = 0;
                            this.unitStates[0] = 0;
                            this.worldRow = this.data.startPositions[this.data.level * 2 + 1];
                            this.worldCol = this.data.startPositions[this.data.level * 2];
                            this.data.timerRange[2] = 3;
                            this.reviveState = 0;
                            this.pendingAction = 0;
                        }
                        return;
                    }
                    if (this.attackFlag != 0) {
                        if (keyCode == -5) {
                            this.attackFlag = 0;
                            this.pendingAction = 0;
                            this.stateManager.play(13);
                        }
                        return;
                    }
                    if (this.failState != 0) {
                        // stage failed: choose between continuing and quitting
                        if (this.failState == 10) {
                            // Left and right toggle choiceOffset between 0 and 39. Fire with 0
                            // calls saveOrLoad(1, 0) and updateWeapon and stays on screen 8 with
                            // retried set. Any other value quits in the same way as the menu's
                            // quit.
                            switch (keyCode) {
                                case -5:
                                    if (this.failState == 10) {
                                        this.hud.dispose();
                                        this.counterFlag = 0;
                                        this.unitStates[0] = 0;
                                        this.hud = null;
                                        this.data.levelData[0] = 4;
                                        this.data.cursorRow[0] = 3;
                                        this.data.animState[0] = 0;
                                        this.alive[0] = 0;
                                        this.data.moveOffsetX[0] = 0;
                                        this.data.moveOffsetY[0] = 0;
                                        this.stageId = 0;
                                        this.pendingAction = 0;
                                        for (byte index = 0; index < 6; index++) {
                                            this.data.spawnX[index] = 4;
                                            this.data.spawnY[index] = 12;
                                        }
                                        this.stateManager.play(13);
                                        this.titleLength = 1;
                                        this.screenState = 8;
                                        this.loadTable();
                                        this.failState = 0;
                                        this.buildState = 0;
                                        this.animState = 0;
                                        if (this.choiceOffset == 0) {
                                            this.battle = new SaveManager(this);
                                            this.battle.saveOrLoad(1, 0);
                                            this.battle = null;
                                            this.updateWeapon();
                                            this.animState = 0;
                                            return;
                                        }
                                        Armor.appState = 5;
                                        Armor.keyLock = 1;
                                        this.data.moveOffsetY = null;
                                        this.data.moveOffsetX = null;
                                        this.data.weaponStats = null;
                                        this.data.ammo = null;
                                        this.data.timerRange = null;
                                        this.data.viewSize = null;
                                        this.data.enemyDrop = null;
                                        this.data.enemyHp = null;
                                        this.data.enemySpeed = null;
                                        this.data.enemyExtra = null;
                                        this.data.enemyMoney = null;
                                        this.data.enemyDamage = null;
                                        this.data.enemyTypes = null;
                                        this.data.animState = null;
                                        this.data.startPositions = null;
                                        this.data.armorMax = null;
                                        this.data.armorSlots = null;
                                        this.data.weaponActive = null;
                                        this.data.weaponCost = null;
                                        this.data.weaponUnlock = null;
                                        this.data.cursorRow = null;
                                        this.data.levelData = null;
                                        this.data.weaponCount = null;
                                        this.data.weaponLevel = null;
                                        this.data.weaponWeights = null;
                                        this.data = null;
                                        return;
                                    }
                                    return;
                                case -4:
                                    this.choiceOffset = this.choiceOffset == 0 ? (byte) 39 : (byte) 0;
                                    this.stateManager.play(9);
                                    return;
                                case -3:
                                    this.choiceOffset = this.choiceOffset == 0 ? (byte) 39 : (byte) 0;
                                    this.stateManager.play(9);
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    }
                    // The stats panel closes on fire or '*', and all other keys are swallowed
                    // while it shows.
                    if (this.battleStats != 0) {
                        switch (keyCode) {
                            case -5:
                            case 42:
                                if (this.battleStats != 0) {
                                    this.buttonImages[15] = null;
                                    this.battleStats = 0;
                                    this.pendingAction = 0;
                                    this.stateManager.play(13);
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    // '0' (48) raises eventState to 1 only when no event is open. A nonzero
                    // eventState swallows the remaining keys.
                    if (keyCode == 48 && this.eventState == 0) {
                        this.eventState = 1;
                        return;
                    }
                    if (this.eventState == 2 && keyCode == -5) {
                        // The test reduces to acquiredItem != 0 && itemFrame != 15. With no item
                        // held, fire closes the dialog at once. With an item held, fire is ignored
                        // until itemFrame reaches 15.
                        if (this.acquiredItem != 0 && (this.acquiredItem == 0 || this.itemFrame != 15)) {
                            return;
                        }
                        this.stateManager.play(13);
                        this.dialogImages[0] = null;
                        this.dialogImages[1] = null;
                        this.eventState = 0;
                        this.acquiredItem = 0;
                        this.itemFrame = 0;
                        this.pendingAction = 0;
                        this.data.eventFlags[0] = 0;
                        this.data.eventFlags[1] = 0;
                        this.data.eventFlags[2] = 0;
                        return;
                    }
                    if (this.eventState != 0) {
                        return;
                    }
                    // This is the same guard as screen 0, and input is also refused while
                    // unitStates[0] is 3, which fire sets below.
                    if (this.alive[0] != 1 && this.data.animState[0] == 0
                            && (this.data.flags == 2 || this.data.flags == 5 || this.unitStates[0] != 1)
                            && this.unitStates[0] != 3) {
                        switch (keyCode) {
                            case -6:
                                if (this.eventState == 0) {
                                    try {
                                        this.cursorImages2[11] = this.imageLoader.loadImage(1);
                                        this.cursorImages[0] = this.imageLoader.loadImage(335);
                                        this.cursorImages[1] = this.imageLoader.loadImage(336);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    this.gridFlagJ = 1;
                                }
                                break;
                            case -5:
                            case 53:
                                // Fire or '5' starts only from unitStates[0] 0 and sets it to 3,
                                // which shuts this block until it is reset.
                                if (this.unitStates[0] == 0) {
                                    this.hud.actionStates[0] = 1;
                                    this.unitStates[0] = 3;
                                }
                                break;
                            case -4:
                            case 54:
                                // In viewMode 0, the arrows steer with the same codes as screen 0.
                                // Otherwise they move the view cursor within 0 to 5, matching the
                                // 6 x 6 board.
                                if (this.viewMode == 0) {
                                    this.data.weaponUnlock[0] = 7;
                                    this.alive[0] = 1;
                                    break;
                                }
                                if (this.worldCol < 5) {
                                    this.worldCol++;
                                }
                                break;
                            case -3:
                            case 52:
                                if (this.viewMode == 0) {
                                    this.data.weaponUnlock[0] = 5;
                                    this.alive[0] = 1;
                                    break;
                                }
                                if (this.worldCol > 0) {
                                    this.worldCol--;
                                }
                                break;
                            case -2:
                            case 56:
                                if (this.viewMode == 0) {
                                    this.data.weaponUnlock[0] = 3;
                                    this.alive[0] = 1;
                                    break;
                                }
                                if (this.worldRow < 5) {
                                    this.worldRow++;
                                }
                                break;
                            case -1:
                            case 50:
                                if (this.viewMode == 0) {
                                    this.data.weaponUnlock[0] = 1;
                                    this.alive[0] = 1;
                                    break;
                                }
                                if (this.worldRow > 0) {
                                    this.worldRow--;
                                }
                                break;
                            case 42:
                                if (this.panelState == 0 && this.reviveState == 0 && this.failState == 0 && this.attackFlag == 0) {
                                    this.buttonImages[15] = null;
                                    try {
                                        this.buttonImages[15] = this.imageLoader.loadImage(167);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    this.battleStats = 1;
                                }
                                // '*' also raises data.stage to at least 7.
                                if (this.data.stage < 7) {
                                    this.data.stage = 7;
                                }
                                break;
                            case 49:
                                // use the selected weapon
                                if (this.unitStates[0] == 1 && this.data.flags == 5) {
                                    this.hud.triggerFlag = 1;
                                    return;
                                }
                                if (this.data.flags != 6 && this.data.weaponStats[this.data.flags] == 2
                                        && this.data.weaponStats[this.data.flags + 7] > 0) {
                                    // Slots 1 and 2 need a count of at least 26 and empty it in
                                    // one use; a count of 30 drops to 0, while 25 is refused with
                                    // no sound. Other slots use one per press, only from
                                    // unitStates[0] 0, and lower timerRange[0] by the slot's
                                    // weight.
                                    if (this.data.flags != 1 && this.data.flags != 2 || this.data.weaponStats[this.data.flags + 7] >= 26) {
                                        if (this.data.flags != 1 && this.data.flags != 2) {
                                            if (this.unitStates[0] == 0 && this.data.weaponStats[this.data.flags + 7] > 0) {
                                                this.data.weaponStats[this.data.flags + 7]--;
                                                this.data.ammo[3]--;
                                                this.data.timerRange[0] = (short) (this.data.timerRange[0] - this.data.weaponWeights[this.data.flags]);
                                                this.pendingAction = 5;
                                            }
                                        } else {
                                            if (this.data.flags == 2) {
                                                this.stateManager.play(12);
                                            }
                                            this.data.weaponStats[this.data.flags + 7] = 0;
                                            this.data.ammo[3] = 0;
                                            this.pendingAction = 5;
                                        }
                                        // Starting an action sets unitStates[0] to 1. Slot 5 also
                                        // records its target from data.levelData[0] and
                                        // cursorRow[0].
                                        if (this.unitStates[0] == 0) {
                                            this.hud.actionStates[0] = 2;
                                            this.unitStates[0] = 1;
                                            if (this.data.flags == 5) {
                                                this.hud.targetX = this.data.levelData[0];
                                                this.hud.targetY = this.data.cursorRow[0];
                                            }
                                        }
                                        break;
                                    }
                                    return;
                                }
                                break;
                            case 51:
                                // The weapon list opens only from unitStates[0] 0.
                                if (this.unitStates[0] == 0) {
                                    this.loadAt((byte) 0);
                                    this.moveDirection = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        // Returning here keeps pendingAction as set above, e.g. 5 after a weapon
                        // use. The view path below clears it after redrawing map 13 for a bonus
                        // stage or the current level's map otherwise.
                        if (this.viewMode == 0) {
                            this.data.weaponActive[0] = this.data.weaponUnlock[0];
                            return;
                        }
                        short mapIndex;
                        if (this.counterFlag != 0) {
                            mapIndex = 13;
                        } else {
                            mapIndex = this.data.level;
                        }
                        this.hud.redrawMap(mapIndex);
                        this.pendingAction = 0;
                        return;
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
