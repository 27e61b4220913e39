import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas {
    short offsetX;                  // Screen offset X
    short offsetY;                  // Screen offset Y
    short screenWidth = 176;
    short scrollOffset;
    int screenWidth2;
    int frameCounter;
    SoundPlayer config;
    short[] levelData;
    byte[] alive;
    byte pendingAction;
    byte screenState;
    byte gasFlag;
    byte animPhase;
    byte moveDirection;
    byte gridFlagD;
    byte cursorRow;
    byte cursorCol;
    byte animState;
    byte pendingEvent;              // Selected inventory slot
    byte animPhase2;
    byte attackMode;                // Banner animation step
    byte dirty;
    byte attackFlag;                // Kind of box picked up (10..14), 0 if none
    byte confirmOpen;
    byte dialogState;
    byte bgInitDone;
    byte cursorY;
    byte blinkState;
    byte counterFlag;
    byte battleStats;
    byte capturedCount;             // Free cells counted in boardGrid
    byte gridFlagJ;
    byte menuTimer;
    byte acquiredItem;              // Item acquired flag (0/1/2)
    byte animFrame;
    byte hintState;
    com.boragame.utils.j2me.ImageLoader imageLoader;
    String label;                   // Level label
    String hint;
    Image[] spriteImages;
    Image[] alternateImages;
    Image[] buttonImages;
    byte[][] boardGrid;
    short[][] tileMap;              // Tile map [row][col]
    GameData gameState;
    SlotShopScreen menu;
    StageView hud;
    int largeScreen;                // Large screen mode flag
    private int lastPointerX;       // Last pressed key
    private int lastPointerY;       // Last released key

    private void drawInventory(Graphics g) {
        byte shift = 0;
        // On screens 128 pixels wide or less, the count is drawn 4 pixels further left.
        if (this.screenWidth2 <= 128) {
            shift = -4;
        }

        byte slot;
        // Seven slots, 14 pixels apart from y 49. A slot shows its icon only when items[slot] is
        // 2; its count is kept in items[slot + 7].
        for(slot = 0; slot < 7; ++slot) {
            this.drawShape(g, 239, 239, 189, 131, 49 + slot * 14, 14, 14, (byte)4);
            this.drawShape(g, 33, 24, 0, 132, 50 + slot * 14, 12, 12, (byte)3);
            this.drawShape(g, 0, 0, 0, 132, 50 + slot * 14, 12, 12, (byte)4);
            if (this.gameState.items[slot] == 2) {
                g.drawImage(this.alternateImages[slot], 133 + this.scrollOffset, 51 + slot * 14 + this.offsetY, 20);
            }
        }

        this.drawShape(g, 0, 0, 0, 131, 47, 13, 1, (byte)4);
        this.drawShape(g, 0, 0, 0, 129, 49, 1, 112, (byte)4);
        this.drawShape(g, 0, 0, 0, 146, 49, 1, 112, (byte)4);
        this.drawShape(g, 0, 0, 0, 131, 162, 13, 1, (byte)4);
        g.drawImage(this.buttonImages[7], 130 + this.scrollOffset, 42 + this.offsetY, 20);
        g.drawImage(this.buttonImages[6], 130 + this.scrollOffset, 47 + this.pendingEvent * 14 + this.offsetY, 20);
        g.drawImage(this.buttonImages[8], 113 + this.scrollOffset, 47 + this.pendingEvent * 14 + this.offsetY, 20);
        this.drawNumber(g, this.gameState.items[this.pendingEvent + 7], (short)(131 + shift), (short)(55 + this.pendingEvent * 14));
    }

    private void drawEntity(Graphics g, byte entityIdx) {
        if(this.gameState.moveState[entityIdx] != 0) { // Entity is moving
            // Every non-player entity in this phase repaints the 2x2 block at entity 1's row and
            // column, whatever entityIdx is. Once entity 1's moveDx and moveDy both reach zero,
            // the block is shifted one cell, on the axis and side chosen by its direction pair.
            if(this.animPhase2 == 2 && entityIdx != 0) {
                // Redraw the 2x2 tiles covered by entity 1
                for(byte row = 0; row < 2; ++row) {
                    for(byte col = 0; col < 2; ++col) {
                        if(Math.abs(this.gameState.moveDx[entityIdx]) == 0 && Math.abs(this.gameState.moveDy[entityIdx]) == 0) {
                            switch(this.gameState.direction[entityIdx]) {
                            case 1:
                            case 2:
                                this.drawCell(g, (short)(this.gameState.col[1] + col), (short)(this.gameState.row[1] + row + 1), this.tileMap[this.gameState.row[1] + row + 1][this.gameState.col[1] + col]);
                                break;
                            case 3:
                            case 4:
                                this.drawCell(g, (short)(this.gameState.col[1] + col), (short)(this.gameState.row[1] + row - 1), this.tileMap[this.gameState.row[1] + row - 1][this.gameState.col[1] + col]);
                                break;
                            case 5:
                            case 6:
                                this.drawCell(g, (short)(this.gameState.col[1] + col + 1), (short)(this.gameState.row[1] + row), this.tileMap[this.gameState.row[1] + row][this.gameState.col[1] + col + 1]);
                                break;
                            case 7:
                            case 8:
                                this.drawCell(g, (short)(this.gameState.col[1] + col - 1), (short)(this.gameState.row[1] + row), this.tileMap[this.gameState.row[1] + row][this.gameState.col[1] + col - 1]);
                                break;
                            default:
                                break;
                            }
                        } else {
                            this.drawCell(g, (short)(this.gameState.col[1] + col), (short)(this.gameState.row[1] + row), this.tileMap[this.gameState.row[1] + row][this.gameState.col[1] + col]);
                        }
                    }
                }
            } else {
                this.drawActor(g, entityIdx);
                this.drawMoveStep(g, this.gameState.moveState[entityIdx], this.gameState.posX[entityIdx], this.gameState.posY[entityIdx], (short)0);
            }

            if(this.gameState.moveDx[entityIdx] == 0 && this.gameState.moveDy[entityIdx] == 0) { // Movement finished
                this.gameState.moveState[entityIdx] = 0;

                // Boxes on the player's cell: tile values 50..79, five of each kind
                if(entityIdx == 0 && this.tileMap[this.gameState.row[0]][this.gameState.col[0]] >= 50 && this.tileMap[this.gameState.row[0]][this.gameState.col[0]] < 80) {
                    // The tile value encodes two things: (tile - 50) / 5 is the box kind and (tile
                    // - 50) % 5 is which box of that kind. For example, tile 63 is kind 2 (money)
                    // and box 3.
                    switch((this.tileMap[this.gameState.row[0]][this.gameState.col[0]] - 50) / 5) {
                    case 0:
                        this.gameState.stats[2] = this.gameState.stats[3];
                        // Marks the box as opened so it can only be used once
                        this.gameState.shieldBoxes[(this.tileMap[this.gameState.row[0]][this.gameState.col[0]] - 50) % 5] = 1;
                        this.pendingAction = 5;
                        this.attackFlag = 10;
                        break;
                    case 1:
                        if(this.gameState.currentWeapon != 6 && this.gameState.items[0] == 2) {
                            if(this.gameState.currentWeapon != 1 && this.gameState.currentWeapon != 2) {
                                // Refill the current weapon, limited by the free capacity
                                if(this.gameState.stats[0] + this.gameState.refillAmount[this.gameState.currentWeapon] * this.gameState.unitWeight[this.gameState.currentWeapon] <= this.gameState.stats[1]) {
                                    this.gameState.stats[0] += (short)(this.gameState.refillAmount[this.gameState.currentWeapon] * this.gameState.unitWeight[this.gameState.currentWeapon]);
                                    this.gameState.items[this.gameState.currentWeapon + 7] = (short)(this.gameState.items[this.gameState.currentWeapon + 7] + this.gameState.refillAmount[this.gameState.currentWeapon]);
                                } else {
                                    int freeCapacity = this.gameState.stats[1] - this.gameState.stats[0];
                                    int count = freeCapacity / this.gameState.unitWeight[this.gameState.currentWeapon];
                                    this.gameState.stats[0] += (short)(count * this.gameState.unitWeight[this.gameState.currentWeapon]);
                                    this.gameState.items[this.gameState.currentWeapon + 7] = (short)(this.gameState.items[this.gameState.currentWeapon + 7] + count);
                                }
                            } else {
                                // Weapons 1 and 2 are set to 26 and ignore the load and cap.
                                this.gameState.items[this.gameState.currentWeapon + 7] = 26;
                            }

                            this.hint = this.hud.weaponNames[this.gameState.currentWeapon];
                            this.gameState.ammoBoxes[(this.tileMap[this.gameState.row[0]][this.gameState.col[0]] - 50) % 5] = 1;
                            this.pendingAction = 5;
                            this.attackFlag = 11;
                            break;
                        }

                        // With weapon 6 selected, or items[0] not equal to 2, the box is not used:
                        // pendingAction stays as it was and the tile is not replaced.
                        this.gasFlag = 1;
                        break;
                    case 2:
                        this.gameState.money += 1000;
                        // Money stays within eight digits.
                        if(this.gameState.money > 99999999) {
                            this.gameState.money = 99999999;
                        }

                        this.gameState.moneyBoxes[(this.tileMap[this.gameState.row[0]][this.gameState.col[0]] - 50) % 5] = 1;
                        this.pendingAction = 5;
                        this.attackFlag = 12;
                        break;
                    case 3:
                        this.gameState.health[0] = this.gameState.health[1];
                        this.gameState.healthBoxes[(this.tileMap[this.gameState.row[0]][this.gameState.col[0]] - 50) % 5] = 1;
                        this.pendingAction = 5;
                        this.attackFlag = 13;
                        break;
                    case 4:
                        // This kind does not set pendingAction, so the tile is replaced here
                        // instead of in the pendingAction == 5 block below.
                        this.attackFlag = 14;
                        // Unlock the first queued weapon
                        for(byte slot = 0; slot < 7; ++slot) {
                            if(this.gameState.weaponQueue[slot] != 0) {
                                this.gameState.items[this.gameState.weaponQueue[slot] - 1] = 1;
                                this.hint = this.hud.weaponNames[this.gameState.weaponQueue[slot] - 1];
                                this.gameState.weaponQueue[slot] = 0;
                                break;
                            }
                        }

                        this.gameState.weaponBoxes[(this.tileMap[this.gameState.row[0]][this.gameState.col[0]] - 50) % 5] = 1;
                        this.tileMap[this.gameState.row[0]][this.gameState.col[0]] = 4;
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
                        this.tileMap[this.gameState.row[0]][this.gameState.col[0]] = 4;
                    }
                } else if(this.counterFlag == 0 && entityIdx == 0 && this.acquiredItem == 0 && this.checkItemPickup() != 0) {
                    try {
                        this.buttonImages[15] = null;
                        this.buttonImages[15] = this.imageLoader.loadImage(258);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if(this.counterFlag != 0 && this.tileMap[this.gameState.row[0]][this.gameState.col[0]] >= 80 && this.tileMap[this.gameState.row[0]][this.gameState.col[0]] != 99) {
                    this.gameState.eventFlags[this.tileMap[this.gameState.row[0]][this.gameState.col[0]] % 80] = 1;
                    if(!(this.gameState.stage == 1 && this.cursorCol == 0 && this.cursorRow == 3)) {
                        this.tileMap[this.gameState.row[0]][this.gameState.col[0]] = 4;
                    }
                } else if(this.counterFlag == 2 && this.tileMap[this.gameState.row[0]][this.gameState.col[0]] == 22) {
                    this.gameState.eventFlags[5] = 1;
                    this.tileMap[this.gameState.row[0]][this.gameState.col[0]] = 4;
                }
            }
        } else {
            if(this.screenState == 5) {
            }

            // An entity that is not moving repaints only its own cell and records its direction
            // for the next step.
            this.drawCell(g, (short)this.gameState.col[entityIdx], (short)this.gameState.row[entityIdx], this.tileMap[this.gameState.row[entityIdx]][this.gameState.col[entityIdx]]);
            this.gameState.lastDirection[entityIdx] = this.gameState.direction[entityIdx];
        }
    }

    /**
     * Returns 1 for a reward, 2 for a bonus and 0 otherwise. It returns 0 while hintState is 1,
     * and also when the matching entry was already taken, so each entry pays out only once.
     */
    private byte checkItemPickup() {
        if(this.hintState == 1) {
            return 0;
        }

        for(int i = 0; i < 6; i++) {
            // Matrix columns are [0] stage + 1, [1] cursorRow, [2] cursorCol, [3] player col, [4]
            // player row, [5] index into the taken array. The bonus row with the same i is tested
            // only when this reward row does not match.
            if(this.gameState.rewardMatrix[i][0] == this.gameState.stage + 1 && this.gameState.rewardMatrix[i][1] == this.cursorRow && this.gameState.rewardMatrix[i][2] == this.cursorCol && this.gameState.rewardMatrix[i][4] == this.gameState.row[0] && this.gameState.rewardMatrix[i][3] == this.gameState.col[0]) {
                if(this.gameState.rewardTaken[this.gameState.rewardMatrix[i][5]] == 0) {
                    this.acquiredItem = 1;
                    this.gameState.rewardTaken[this.gameState.rewardMatrix[i][5]] = 1;
                    this.gameState.lastPickup[0] = 1;
                    this.gameState.lastPickup[1] = this.gameState.rewardMatrix[i][5];
                    // The new maximum depends on how many rewards came before. For example, with
                    // health[2] at 2, health[1] becomes 24 and health[2] becomes 3.
                    this.gameState.health[1] = (short)(16 + 4 * this.gameState.health[2]);
                    ++this.gameState.health[2];
                    return 1;
                }
            } else if(i < 5 && this.gameState.bonusMatrix[i][0] == this.gameState.stage + 1 && this.gameState.bonusMatrix[i][1] == this.cursorRow && this.gameState.bonusMatrix[i][2] == this.cursorCol && this.gameState.bonusMatrix[i][4] == this.gameState.row[0] && this.gameState.bonusMatrix[i][3] == this.gameState.col[0]) {
                if(this.gameState.bonusTaken[this.gameState.bonusMatrix[i][5]] == 0) {
                    this.acquiredItem = 2;
                    this.gameState.bonusTaken[this.gameState.bonusMatrix[i][5]] = 1;
                    this.gameState.lastPickup[0] = 2;
                    this.gameState.lastPickup[1] = this.gameState.bonusMatrix[i][5];
                    // For example, with stats[4] at 1, stats[3] becomes 20, the cap stats[1] grows
                    // by 150 and stats[4] becomes 2.
                    this.gameState.stats[3] = (short)(15 + 5 * this.gameState.stats[4]);
                    this.gameState.stats[1] = (short)(this.gameState.stats[1] + 150);
                    ++this.gameState.stats[4];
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
    private void drawClippedImage(Graphics g, Image image, int x, int y, int width, int height, int dx, int dy) {
        g.setClip(x + (this.offsetX), y + (this.offsetY), width, height);
        g.drawImage(image, x + dx + (this.offsetX), y + dy + (short)this.offsetY, 20);
        g.setClip(0 + (this.offsetX), 0 + (this.offsetY), 176, 178);
    }

    private void drawHud(Graphics g) {
        // In large-screen mode, black bars cover the 25 pixels above and below the play area.
        if(this.largeScreen == 1) {
            g.setColor(0, 0, 0);
            g.fillRect(this.offsetX, 180 + this.offsetY, 176, 25);
            g.fillRect(this.offsetX, 0, 176, 25);
        }

        Armor.runFlag = 1;

        this.drawShape(g, 181, 181, 181, 0, 168, 176, 3, (byte)0);
        this.drawShape(g, 82, 82, 82, 0, 169, 176, 3, (byte)0);
        // The green bar is bgInitDone * 17 pixels wide. Since bgInitDone is zeroed right after, it
        // shows only on the frame after closeMenu sets it to 1.
        this.drawShape(g, 73, 219, 0, 0, 168, bgInitDone * 17, 4, (byte)0);
        bgInitDone = 0;
    }

    /** Counts the free cells of the 6x6 board grid */
    final void initCharacter() {
        this.capturedCount = 0;

        short y;
        for(y = 0; y < 6; ++y) {
            for(short x = 0; x < 6; ++x) {
                // Integer division makes this true for every value from -9 to 9.
                if(this.boardGrid[x][y] / 10 == 0) { // If tile is free
                    capturedCount++;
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

    private void drawBanner(Graphics g, short x) {
        // Step 1 loads the HUD images and plays sound 10 once. The step then counts up on each
        // call and stops at 10, where the panel is drawn.
        if(this.attackMode == 1) {
            this.hud.loadHudImages((byte)1);

            try {
                this.config.play(10);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        g.drawImage(this.hud.boardImages[0], x, 50 + this.offsetY, 3);
        if(this.attackMode == 10) {
            // The image positions below are absolute coordinates minus the panel's 26, 45 origin.
            this.drawPanel(g, (short)26, (short)45, (short)95, (short)23);
            g.drawImage(this.hud.boardImages[1], 84 - 26 + this.offsetX, 122 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.hud.boardImages[2], 75 - 26 + this.offsetX, 129 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.hud.boardImages[2], 114 - 26 + this.offsetX, 129 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.hud.boardImages[3], 86 - 26 + this.offsetX, 132 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.hud.boardImages[5], 124 - 26 + this.offsetX, 132 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.hud.boardImages[4], 78 + this.dirty - 26 + this.offsetX, 131 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            ++this.attackMode;
        }
    }

    public final void hideNotify() {
        // If gridFlagJ is 0, the player is stopped and a key -6 is queued; otherwise the player is
        // released.
        if(gridFlagJ == 0) {
            try {
                config.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Injects key -6 as a press, so the next frame handles it like a real key.
            keyPressed(-6);
        } else {
            try {
                config.release();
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

    private void resetShopState() {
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
    private void loadSpriteImage(byte index) {
        try {
            spriteImages[31] = null;
            spriteImages[31] = imageLoader.loadImage(94 + index);
            // This condition is the same as index <= 2. Indexes 11..16 map to 97..102 and 28..37
            // map to 105..114; for example, 30 loads 107. Any index not listed keeps the 94 +
            // index image loaded above.
            if (index <= 0 || index <= 2) {
                spriteImages[31] = imageLoader.loadImage(94 + index);
                return;
            }
            if (index >= 11 && index <= 16) {
                spriteImages[31] = imageLoader.loadImage(97 + index - 11);
                return;
            }
            if (index == 20) {
                spriteImages[31] = imageLoader.loadImage(103);
                return;
            }
            if (index == 24) {
                spriteImages[31] = imageLoader.loadImage(104);
                return;
            }
            if (index >= 28 && index <= 37) {
                spriteImages[31] = imageLoader.loadImage(105 + index - 28);
                return;
            }
            if (index == 39) {
                spriteImages[31] = imageLoader.loadImage(115);
                return;
            }
            if (index == 40) {
                spriteImages[31] = imageLoader.loadImage(116);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Release the menu's resources and return to screen 0 */
    private void closeMenu() {
        // beforeMenuClose runs while menu is still set; by the time afterMenuClose runs, menu is
        // null.
        beforeMenuClose();
        // Makes drawHud draw its 17-pixel bar on the next frame.
        bgInitDone = 1;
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
        setScreen(0);
        screenState = 0;
        menuTimer = 0;
        // All menu references have been dropped, so this collection can reclaim the menu's images
        // and tables.
        System.gc();
        pendingAction = 0;
    }

    public final void showNotify() {
    }
}
