import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas {
    private void drawOverlay(Graphics g) {
        byte shift = 0;
        // On screens 128 pixels wide or less, the count is drawn 4 pixels further left.
        if (this.screenWidth2 <= 128) {
            shift = -4;
        }

        byte slot;
        // Seven slots, 14 pixels apart from y 49. A slot shows its icon only when items[slot] is
        // 2; its count is kept in items[slot + 7].
        for(slot = 0; slot < 7; ++slot) {
            this.drawRect(g, 239, 239, 189, 131, 49 + slot * 14, 14, 14, (byte)4);
            this.drawRect(g, 33, 24, 0, 132, 50 + slot * 14, 12, 12, (byte)3);
            this.drawRect(g, 0, 0, 0, 132, 50 + slot * 14, 12, 12, (byte)4);
            if (this.data.items[slot] == 2) {
                g.drawImage(this.grounds[slot], 133 + this.mapOffsetX, 51 + slot * 14 + this.offsetY, 20);
            }
        }

        this.drawRect(g, 0, 0, 0, 131, 47, 13, 1, (byte)4);
        this.drawRect(g, 0, 0, 0, 129, 49, 1, 112, (byte)4);
        this.drawRect(g, 0, 0, 0, 146, 49, 1, 112, (byte)4);
        this.drawRect(g, 0, 0, 0, 131, 162, 13, 1, (byte)4);
        g.drawImage(this.buttonImages[7], 130 + this.mapOffsetX, 42 + this.offsetY, 20);
        g.drawImage(this.buttonImages[6], 130 + this.mapOffsetX, 47 + this.pendingEvent * 14 + this.offsetY, 20);
        g.drawImage(this.buttonImages[8], 113 + this.mapOffsetX, 47 + this.pendingEvent * 14 + this.offsetY, 20);
        this.drawNumber(g, this.data.items[this.pendingEvent + 7], (short)(131 + shift), (short)(55 + this.pendingEvent * 14));
    }

    private void drawUnit(Graphics g, byte entityIdx) {
        if(this.data.moveState[entityIdx] != 0) { // Entity is moving
            // Every non-player entity in this phase repaints the 2x2 block at entity 1's row and
            // column, whatever entityIdx is. Once entity 1's moveDx and moveDy both reach zero,
            // the block is shifted one cell, on the axis and side chosen by its direction pair.
            if(this.stageId == 2 && entityIdx != 0) {
                // Redraw the 2x2 tiles covered by entity 1
                for(byte row = 0; row < 2; ++row) {
                    for(byte col = 0; col < 2; ++col) {
                        if(Math.abs(this.data.moveDx[entityIdx]) == 0 && Math.abs(this.data.moveDy[entityIdx]) == 0) {
                            switch(this.data.direction[entityIdx]) {
                            case 1:
                            case 2:
                                this.drawCell(g, (short)(this.data.col[1] + col), (short)(this.data.row[1] + row + 1), this.tileMap[this.data.row[1] + row + 1][this.data.col[1] + col]);
                                break;
                            case 3:
                            case 4:
                                this.drawCell(g, (short)(this.data.col[1] + col), (short)(this.data.row[1] + row - 1), this.tileMap[this.data.row[1] + row - 1][this.data.col[1] + col]);
                                break;
                            case 5:
                            case 6:
                                this.drawCell(g, (short)(this.data.col[1] + col + 1), (short)(this.data.row[1] + row), this.tileMap[this.data.row[1] + row][this.data.col[1] + col + 1]);
                                break;
                            case 7:
                            case 8:
                                this.drawCell(g, (short)(this.data.col[1] + col - 1), (short)(this.data.row[1] + row), this.tileMap[this.data.row[1] + row][this.data.col[1] + col - 1]);
                                break;
                            default:
                                break;
                            }
                        } else {
                            this.drawCell(g, (short)(this.data.col[1] + col), (short)(this.data.row[1] + row), this.tileMap[this.data.row[1] + row][this.data.col[1] + col]);
                        }
                    }
                }
            } else {
                this.drawActor(g, entityIdx);
                this.drawMoveStep(g, this.data.moveState[entityIdx], this.data.posX[entityIdx], this.data.posY[entityIdx], (short)0);
            }

            if(this.data.moveDx[entityIdx] == 0 && this.data.moveDy[entityIdx] == 0) { // Movement finished
                this.data.moveState[entityIdx] = 0;

                // Boxes on the player's cell: tile values 50..79, five of each kind
                if(entityIdx == 0 && this.tileMap[this.data.row[0]][this.data.col[0]] >= 50 && this.tileMap[this.data.row[0]][this.data.col[0]] < 80) {
                    // The tile value encodes two things: (tile - 50) / 5 is the box kind and (tile
                    // - 50) % 5 is which box of that kind. For example, tile 63 is kind 2 (money)
                    // and box 3.
                    switch((this.tileMap[this.data.row[0]][this.data.col[0]] - 50) / 5) {
                    case 0:
                        this.data.stats[2] = this.data.stats[3];
                        // Marks the box as opened so it can only be used once
                        this.data.shieldBoxes[(this.tileMap[this.data.row[0]][this.data.col[0]] - 50) % 5] = 1;
                        this.pendingAction = 5;
                        this.attackFlag = 10;
                        break;
                    case 1:
                        if(this.data.currentWeapon != 6 && this.data.items[0] == 2) {
                            if(this.data.currentWeapon != 1 && this.data.currentWeapon != 2) {
                                // Refill the current weapon, limited by the free capacity
                                if(this.data.stats[0] + this.data.refillAmount[this.data.currentWeapon] * this.data.unitWeight[this.data.currentWeapon] <= this.data.stats[1]) {
                                    this.data.stats[0] += (short)(this.data.refillAmount[this.data.currentWeapon] * this.data.unitWeight[this.data.currentWeapon]);
                                    this.data.items[this.data.currentWeapon + 7] = (short)(this.data.items[this.data.currentWeapon + 7] + this.data.refillAmount[this.data.currentWeapon]);
                                } else {
                                    int freeCapacity = this.data.stats[1] - this.data.stats[0];
                                    int count = freeCapacity / this.data.unitWeight[this.data.currentWeapon];
                                    this.data.stats[0] += (short)(count * this.data.unitWeight[this.data.currentWeapon]);
                                    this.data.items[this.data.currentWeapon + 7] = (short)(this.data.items[this.data.currentWeapon + 7] + count);
                                }
                            } else {
                                // Weapons 1 and 2 are set to 26 and ignore the load and cap.
                                this.data.items[this.data.currentWeapon + 7] = 26;
                            }

                            this.itemName = this.hud.weaponNames[this.data.currentWeapon];
                            this.data.ammoBoxes[(this.tileMap[this.data.row[0]][this.data.col[0]] - 50) % 5] = 1;
                            this.pendingAction = 5;
                            this.attackFlag = 11;
                            break;
                        }

                        // With weapon 6 selected, or items[0] not equal to 2, the box is not used:
                        // pendingAction stays as it was and the tile is not replaced.
                        this.gasFlag = 1;
                        break;
                    case 2:
                        this.data.money += 1000;
                        // Money stays within eight digits.
                        if(this.data.money > 99999999) {
                            this.data.money = 99999999;
                        }

                        this.data.moneyBoxes[(this.tileMap[this.data.row[0]][this.data.col[0]] - 50) % 5] = 1;
                        this.pendingAction = 5;
                        this.attackFlag = 12;
                        break;
                    case 3:
                        this.data.health[0] = this.data.health[1];
                        this.data.healthBoxes[(this.tileMap[this.data.row[0]][this.data.col[0]] - 50) % 5] = 1;
                        this.pendingAction = 5;
                        this.attackFlag = 13;
                        break;
                    case 4:
                        // This kind does not set pendingAction, so the tile is replaced here
                        // instead of in the pendingAction == 5 block below.
                        this.attackFlag = 14;
                        // Unlock the first queued weapon
                        for(byte slot = 0; slot < 7; ++slot) {
                            if(this.data.weaponQueue[slot] != 0) {
                                this.data.items[this.data.weaponQueue[slot] - 1] = 1;
                                this.itemName = this.hud.weaponNames[this.data.weaponQueue[slot] - 1];
                                this.data.weaponQueue[slot] = 0;
                                break;
                            }
                        }

                        this.data.weaponBoxes[(this.tileMap[this.data.row[0]][this.data.col[0]] - 50) % 5] = 1;
                        this.tileMap[this.data.row[0]][this.data.col[0]] = 4;
                        this.hud.updateObjectives();
                        break;
                    default:
                        break;
                    }

                    // If loadImage throws, slot 15 stays null because it was cleared first.
                    if(this.attackFlag != 0) {
                        try {
                            buttonImages[15] = null;
                            buttonImages[15] = imageLoader.loadImage(258);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // The pendingAction == 5 value set above turns the box tile into tile 4, so it
                    // cannot be picked up again.
                    if(this.pendingAction == 5) {
                        this.tileMap[this.data.row[0]][this.data.col[0]] = 4;
                    }
                } else if(this.counterFlag == 0 && entityIdx == 0 && this.acquiredItem == 0 && this.checkItemPickup() != 0) {
                    try {
                        this.buttonImages[15] = null;
                        this.buttonImages[15] = this.imageLoader.loadImage(258);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if(this.counterFlag != 0 && this.tileMap[this.data.row[0]][this.data.col[0]] >= 80 && this.tileMap[this.data.row[0]][this.data.col[0]] != 99) {
                    this.data.eventFlags[this.tileMap[this.data.row[0]][this.data.col[0]] % 80] = 1;
                    if(!(this.data.stage == 1 && this.worldRow == 0 && this.worldCol == 3)) {
                        this.tileMap[this.data.row[0]][this.data.col[0]] = 4;
                    }
                } else if(this.counterFlag == 2 && this.tileMap[this.data.row[0]][this.data.col[0]] == 22) {
                    this.data.eventFlags[5] = 1;
                    this.tileMap[this.data.row[0]][this.data.col[0]] = 4;
                }
            }
        } else {
            if(this.screenState == 5) {
            }

            // An entity that is not moving repaints only its own cell and records its direction
            // for the next step.
            this.drawCell(g, (short)this.data.col[entityIdx], (short)this.data.row[entityIdx], this.tileMap[this.data.row[entityIdx]][this.data.col[entityIdx]]);
            this.data.lastDirection[entityIdx] = this.data.direction[entityIdx];
        }
    }

    /**
     * Returns 1 for a reward, 2 for a bonus and 0 otherwise. It returns 0 while markerState is 1,
     * and also when the matching entry was already taken, so each entry pays out only once.
     */
    private byte checkItemPickup() {
        if(this.markerState == 1) {
            return 0;
        }

        for(int i = 0; i < 6; i++) {
            // Matrix columns are [0] stage + 1, [1] worldCol, [2] worldRow, [3] player col, [4]
            // player row, [5] index into the taken array. The bonus row with the same i is tested
            // only when this reward row does not match.
            if(this.data.rewardMatrix[i][0] == this.data.stage + 1 && this.data.rewardMatrix[i][1] == this.worldCol && this.data.rewardMatrix[i][2] == this.worldRow && this.data.rewardMatrix[i][4] == this.data.row[0] && this.data.rewardMatrix[i][3] == this.data.col[0]) {
                if(this.data.rewardTaken[this.data.rewardMatrix[i][5]] == 0) {
                    this.acquiredItem = 1;
                    this.data.rewardTaken[this.data.rewardMatrix[i][5]] = 1;
                    this.data.lastPickup[0] = 1;
                    this.data.lastPickup[1] = this.data.rewardMatrix[i][5];
                    // The new maximum depends on how many rewards came before. For example, with
                    // health[2] at 2, health[1] becomes 24 and health[2] becomes 3.
                    this.data.health[1] = (short)(16 + 4 * this.data.health[2]);
                    ++this.data.health[2];
                    return 1;
                }
            } else if(i < 5 && this.data.bonusMatrix[i][0] == this.data.stage + 1 && this.data.bonusMatrix[i][1] == this.worldCol && this.data.bonusMatrix[i][2] == this.worldRow && this.data.bonusMatrix[i][4] == this.data.row[0] && this.data.bonusMatrix[i][3] == this.data.col[0]) {
                if(this.data.bonusTaken[this.data.bonusMatrix[i][5]] == 0) {
                    this.acquiredItem = 2;
                    this.data.bonusTaken[this.data.bonusMatrix[i][5]] = 1;
                    this.data.lastPickup[0] = 2;
                    this.data.lastPickup[1] = this.data.bonusMatrix[i][5];
                    // For example, with stats[4] at 1, stats[3] becomes 20, the cap stats[1] grows
                    // by 150 and stats[4] becomes 2.
                    this.data.stats[3] = (short)(15 + 5 * this.data.stats[4]);
                    this.data.stats[1] = (short)(this.data.stats[1] + 150);
                    ++this.data.stats[4];
                    return 2;
                }
            }
        }

        return 0;
    }

    /**
     * dx and dy move the image inside the clip window, so only that part of it is drawn.
     * Afterwards the clip goes back to the full 176x178 play area. Anchor 20 is TOP | LEFT.
     */
    private void drawClip(Graphics g, Image image, int x, int y, int width, int height, int dx, int dy) {
        g.setClip(x + (this.offsetX), y + (this.offsetY), width, height);
        g.drawImage(image, x + dx + (this.offsetX), y + dy + (short)this.offsetY, 20);
        g.setClip(0 + (this.offsetX), 0 + (this.offsetY), 176, 178);
    }

    private void drawProgress(Graphics g) {
        // In large-screen mode, black bars cover the 25 pixels above and below the play area.
        if(this.largeScreen == 1) {
            g.setColor(0, 0, 0);
            g.fillRect(this.offsetX, 180 + this.offsetY, 176, 25);
            g.fillRect(this.offsetX, 0, 176, 25);
        }

        Armor.runFlag = 1;

        this.drawRect(g, 181, 181, 181, 0, 168, 176, 3, (byte)0);
        this.drawRect(g, 82, 82, 82, 0, 169, 176, 3, (byte)0);
        // The green bar is loadingProgress * 17 pixels wide. Since loadingProgress is zeroed right after, it
        // shows only on the frame after closeMenu sets it to 1.
        this.drawRect(g, 73, 219, 0, 0, 168, loadingProgress * 17, 4, (byte)0);
        loadingProgress = 0;
    }

    /** Counts the free cells of the 6x6 board grid */
    final void initCharacter() {
        this.clearedCount = 0;

        short y;
        for(y = 0; y < 6; ++y) {
            for(short x = 0; x < 6; ++x) {
                // Integer division makes this true for every value from -9 to 9.
                if(this.worldGrid[x][y] / 10 == 0) { // If tile is free
                    clearedCount++;
                }
            }
        }
    }

    /** Load description for the selected level */
    private void loadLevelText(byte levelId) {
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/" + levelId + ".dat"));
            byte[] bytes = new byte[dis.available()];
            dis.read(bytes);
            String desc = new String(bytes);
            short end = (short)desc.indexOf("&");
            this.label = desc.substring(0, end);
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawDestroyed(Graphics g, short x) {
        // Step 1 loads the HUD images and plays sound 10 once. The step then counts up on each
        // call and stops at 10, where the panel is drawn.
        if(this.failState == 1) {
            this.hud.loadHudImages((byte)1);

            try {
                this.stateManager.play(10);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        g.drawImage(this.hud.boardImages[0], x, 50 + this.offsetY, 3);
        if(this.failState == 10) {
            // The image positions below are absolute coordinates minus the panel's 26, 45 origin.
            this.drawPanel(g, (short)26, (short)45, (short)95, (short)23);
            g.drawImage(this.hud.boardImages[1], 84 - 26 + this.offsetX, 122 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.hud.boardImages[2], 75 - 26 + this.offsetX, 129 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.hud.boardImages[2], 114 - 26 + this.offsetX, 129 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.hud.boardImages[3], 86 - 26 + this.offsetX, 132 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.hud.boardImages[5], 124 - 26 + this.offsetX, 132 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.hud.boardImages[4], 78 + this.choiceOffset - 26 + this.offsetX, 131 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            ++this.failState;
        }
    }

    public final void hideNotify() {
        // If gridFlagJ is 0, the player is stopped and a key -6 is queued; otherwise the player is
        // released.
        if(gridFlagJ == 0) {
            try {
                stateManager.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Injects key -6 as a press, so the next frame handles it like a real key.
            keyPressed(-6);
        } else {
            try {
                stateManager.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only the latest release since the last frame is kept; earlier ones are overwritten.
     */
    protected final void keyReleased(int key) {
        this.lastPointerY = key;
    }

    /**
     * Only the latest press since the last frame is kept; earlier ones are overwritten.
     */
    protected final void keyPressed(int key) {
        this.lastPointerX = key;
    }

    private void clearFlags(int key) {
        if(key != -500) {
            this.alive[0] = 0;
        }
    }

    /** Process buffered key events and clear them */
    private void handlePendingKeys() {
        int key = this.lastPointerX;
        this.lastPointerX = -500;
        handleKey(key);
        key = this.lastPointerY;
        this.lastPointerY = -500;
        clearFlags(key);
    }

    private void resetStats() {
        menu.cursorIndex = 0;
        menu.rowCount = 5;
        menu.scrollTop = 0;
        menu.pageIndex = 0;
        menu.tabIndex = 0;
        menu.itemIndex = 0;
        menu.animTimer = 0;
        menu.animFrame = 0;
        menu.dialogMode = 0;
        menu.confirmStep = 0;
    }

    /** Load the sprite image for the given index into slot 31 */
    private void showMessage(byte index) {
        try {
            screenImages[31] = null;
            screenImages[31] = imageLoader.loadImage(94 + index);
            // This condition is the same as index <= 2. Indexes 11..16 map to 97..102 and 28..37
            // map to 105..114; for example, 30 loads 107. Any index not listed keeps the 94 +
            // index image loaded above.
            if (index <= 0 || index <= 2) {
                screenImages[31] = imageLoader.loadImage(94 + index);
                return;
            }
            if (index >= 11 && index <= 16) {
                screenImages[31] = imageLoader.loadImage(97 + index - 11);
                return;
            }
            if (index == 20) {
                screenImages[31] = imageLoader.loadImage(103);
                return;
            }
            if (index == 24) {
                screenImages[31] = imageLoader.loadImage(104);
                return;
            }
            if (index >= 28 && index <= 37) {
                screenImages[31] = imageLoader.loadImage(105 + index - 28);
                return;
            }
            if (index == 39) {
                screenImages[31] = imageLoader.loadImage(115);
                return;
            }
            if (index == 40) {
                screenImages[31] = imageLoader.loadImage(116);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Release the menu's resources and return to screen 0 */
    private void closeMenu() {
        // beforeMenuClose runs while menu is still set; by the time afterMenuClose runs, menu is
        // null.
        beginTurn();
        // Makes drawHud draw its 17-pixel bar on the next frame.
        loadingProgress = 1;
        menu.previewImage = null;
        menu.cursorImages = null;
        menu.slotImages = null;
        menu.iconImages = null;
        menu.frameImage = null;
        menu.backgroundImage = null;
        menu.flagTable = null;
        menu.costTable = null;
        menu.typeTable = null;
        menu.levelTable = null;
        menu.stockTable = null;
        menu.priceTable = null;
        menu.slotTable = null;
        menu.helpTexts = null;
        menu.menuTexts = null;
        menu.categoryNames = null;
        menu.itemTexts = null;
        menu.itemNames = null;
        menu = null;
        afterMenuClose();
        loadStage(0);
        screenState = 0;
        frameRateFix = 0;
        // All menu references have been dropped, so this collection can reclaim the menu's images
        // and tables.
        System.gc();
        pendingAction = 0;
    }

    public final void showNotify() {
    }
}
