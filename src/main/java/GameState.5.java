import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas {
    // Redraws the cell an actor is moving into once it is far enough off its cell or standing still.
    private void drawActor(Graphics g, byte index) {
        // Every case redraws the destination cell (armorSlots, armorRates). The +1 or -1 passed
        // here is undone by drawMoveStep: case 1 with armorSlots 3 passes 4, and step 1 draws
        // column 3. Offsets of magnitude 8 or less redraw nothing unless both offsets are 0. A
        // move starts at plus or minus cooldown, so with the cooldown of 4 from restartGame
        // nothing is drawn until the offset's magnitude exceeds 8.
        if (Math.abs(this.data.armorDamage[index]) > 8
                || Math.abs(this.data.armorMax[index]) > 8
                || (this.data.armorDamage[index] == 0 && this.data.armorMax[index] == 0)) {
            // itemCounts is the move in progress as set by tryMoveActor: 1 right, 2 left, 3 down,
            // 4 up. At 0 no case matches.
            switch (this.data.itemCounts[index]) {
                case 1:
                    drawMoveStep(g, this.data.itemCounts[index],
                            (byte) (this.data.armorSlots[index] + 1), this.data.armorRates[index], (short) index);
                    break;
                case 2:
                    drawMoveStep(g, this.data.itemCounts[index],
                            (byte) (this.data.armorSlots[index] - 1), this.data.armorRates[index], (short) index);
                    break;
                case 3:
                    drawMoveStep(g, this.data.itemCounts[index],
                            this.data.armorSlots[index], (byte) (this.data.armorRates[index] + 1), (short) index);
                    break;
                case 4:
                    drawMoveStep(g, this.data.itemCounts[index],
                            this.data.armorSlots[index], (byte) (this.data.armorRates[index] - 1), (short) index);
                    break;
            }
        }
    }

    // Redraws every 16-pixel map cell covered by the image placed at the given cell.
    private void drawTileArea(Graphics g, byte row, byte col, Image image) {
        // "row" is the x cell and "col" the y cell, matching tileMap[c][r] = tileMap[y][x]. The
        // area spans width/16 + 1 columns and height/16 + 1 rows.
        short endRow = (short) (row + (image.getWidth() / 16));
        short endCol = (short) (col + (image.getHeight() / 16));

        // Only the width is trimmed, so a 16x16 image at (3, 2) redraws (3, 2) and (3, 3).
        if (image.getWidth() == 16) {
            endRow--;
        }

        // There is no bounds check, so the whole area must lie inside tileMap or the lookup
        // throws.
        for (short r = row; r <= endRow; r++) {
            for (short c = col; c <= endCol; c++) {
                drawCell(g, r, c, this.tileMap[c][r]);
            }
        }
    }

    /**
     * Steps 1 and 6 draw one cell left, 2 and 5 one right, 3 and 8 one up, and 4 and 7 one down.
     * Any other code draws nothing. Only the low edge is checked: a step that would leave column
     * or row 0 returns, but a step past the high edge is passed on.
     */
    private void drawMoveStep(Graphics g, byte stepId, byte offsetX, byte offsetY, short layer) {
        byte nextX;
        byte nextY;
        if (stepId == 1 || stepId == 6) {
            if (offsetX <= 0) {
                return;
            }
            nextX = (byte) (offsetX - 1);
            nextY = offsetY;
        } else if (stepId == 2 || stepId == 5) {
            nextX = (byte) (offsetX + 1);
            nextY = offsetY;
        } else {
            if (stepId != 3 && stepId != 8) {
                if (stepId != 4 && stepId != 7) {
                    return;
                }
                nextY = (byte) (offsetY + 1);
                nextX = offsetX;
            } else {
                if (offsetY <= 0) {
                    return;
                }
                nextY = (byte) (offsetY - 1);
                nextX = offsetX;
            }
        }

        drawTileArea(g, nextX, nextY, this.directionImages[0]);
    }

    /**
     * Tears down the current scene and rebuilds stage 0 with a new SlotShopScreen. A failure in
     * config.stop() is printed and ignored so the rebuild still runs.
     */
    private void restartGame() {
        try {
            this.stateManager.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        beginTurn();
        this.data.weaponCount[0] = 4;
        this.data.weaponLevel[0] = 3;
        this.hud.mapData = null;
        releaseImages();
        // loadingProgress is set before each flush, so each flush sees the new step value (1 from
        // beginTurn, then 2, 3, 9, 10). Keep each assignment ahead of its flush.
        this.loadingProgress = 2;
        updateLoadingBar();
        // hud is released before the reference is dropped, and loadStage(0) then runs with hud
        // null.
        this.hud.releaseResources();
        this.loadingProgress = 3;
        updateLoadingBar();
        this.hud = null;
        loadStage(0);
        this.menu = new SlotShopScreen(this);
        loadTable();
        this.loadingProgress = 9;
        updateLoadingBar();
        this.loadingProgress = 10;
        updateLoadingBar();

        if (this.stageId == 0) {
            this.attackFlag = 1;
        }

        this.screenState = 0;
        // Clearing alive[0] makes tryMoveActor refuse player moves until the entry is nonzero
        // again.
        this.alive[0] = 0;
        this.screenCleared = 0;
        this.pendingAction = 0;

        // Six actors are reset here, so cooldown and reloadTime need at least 6 entries. A
        // cooldown of 4 also sets the starting offset of the next move.
        for (byte i = 0; i < 6; i++) {
            this.data.cooldown[i] = 4;
            this.data.reloadTime[i] = 12;
        }

        this.frameRateFix = 0;
    }

    /**
     * This is the first step of every scene change. screenState 7 and loadingProgress 1 hold while
     * images are released and flushed, and callers set the real screenState afterwards.
     */
    private void beginTurn() {
        this.screenCleared = 0;
        this.screenState = 7;
        releaseImages();
        this.loadingProgress = 1;
        updateLoadingBar();
    }

    private void tryMoveActor(byte targetX, byte targetY, byte actorIdx, byte dirType) {

        // Moves happen only in screenState 0 or 5, for a live actor with no move in progress, and
        // only while pendingAction is set. In screen 5 the player waits while hud.loadingFlag is
        // 1. Other actors stay put once zoneFlags or knockback is set.
        if ((this.screenState == 0 || this.screenState == 5)
                && (actorIdx != 0 || this.screenState != 5 || this.hud.loadingFlag != 1)
                && this.alive[actorIdx] != 0
                && this.data.itemCounts[actorIdx] == 0
                && (this.data.difficulty == 5 || actorIdx == 0 || this.unitStates[actorIdx] == 0)
                && (this.screenState != 5 || actorIdx == 0 || this.hud.zoneFlags[actorIdx] == 0)
                && this.pendingAction != 0
                && (this.screenState != 5 || this.hud.knockback[actorIdx] == 0)) {
            // Any exception, such as a tileMap index past an edge, is printed. The move is then
            // abandoned with whatever state was already changed.
            try {
                // weaponUnlock is the facing: 1-2 up, 3-4 down, 5-6 left, 7-8 right. A screen has
                // rows 0..6 and columns 0..7. Edge scrolls keep worldRow and worldCol within
                // 0..5.
                switch (this.data.weaponUnlock[actorIdx]) {
                    case 1:
                    case 2:
                        // Stepping off the top edge scrolls to the neighbouring screen.
                        if (actorIdx == 0 && this.stageId == 0 && targetY == 0 && this.worldRow > 0) {
                            this.worldRow--;
                            if (this.counterFlag == 0) {
                                // counterFlag picks the map: 0 loads the current mode's map, 2
                                // loads map 13, and any other value loads map 12. All four
                                // directions use the same rule.
                                this.hud.loadMap(this.data.mode);
                            } else if (this.counterFlag == 2) {
                                this.hud.loadMap((short) 13);
                            } else {
                                this.hud.loadMap((short) 12);
                            }

                            // The player lands on row 6, the bottom of the new screen, with its
                            // vertical offset cleared.
                            this.pendingAction = 0;
                            this.data.weaponLevel[0] = 6;
                            this.data.armorRates[0] = 6;
                            this.data.armorMax[0] = 0;
                            break;
                        } else if (targetY != 0) {
                            // A destination tile is passable if it is 0..4, 17 or 18. Tiles 39..49
                            // pass only when dirType is 6, and 26 also passes then in modes 2 and
                            // 4. In screenState 5, 50..79 pass when counterFlag is 0, anything
                            // from 50 up passes when it is 2 or 3, and 22 passes when it is 2.
                            if (targetY >= 1
                                    && (((dirType == 6
                                    && ((this.tileMap[targetY - 1][targetX] >= 39 && this.tileMap[targetY - 1][targetX] <= 49)
                                    || ((this.data.mode == 4 || this.data.mode == 2) && this.tileMap[targetY - 1][targetX] == 26)))
                                    || (this.tileMap[targetY - 1][targetX] >= 0 && this.tileMap[targetY - 1][targetX] <= 4))
                                    || (this.screenState == 5
                                    && (((this.counterFlag == 0 && this.tileMap[targetY - 1][targetX] < 80 && this.tileMap[targetY - 1][targetX] >= 50)
                                    || ((this.counterFlag == 2 || this.counterFlag == 3) && this.tileMap[targetY - 1][targetX] >= 50))
                                    || (this.counterFlag == 2 && this.tileMap[targetY - 1][targetX] == 22)))
                                    || this.tileMap[targetY - 1][targetX] == 17
                                    || this.tileMap[targetY - 1][targetX] == 18)) {
                                // In screen 5, hud.canReach returning 1 vetoes the move.
                                if (this.screenState != 5
                                        || this.hud.canReach((short) this.data.weaponCount[actorIdx],
                                        (short) this.data.weaponLevel[actorIdx],
                                        this.data.weaponUnlock[actorIdx],
                                        actorIdx) != 1) {
                                    // These steps start the move. The facing is normalised to 1,
                                    // and the vertical offset starts at -cooldown. itemCounts 4
                                    // marks an upward move, and armorRates becomes the destination
                                    // row. While itemCounts is nonzero the guard refuses new moves
                                    // for this actor.
                                    this.data.weaponUnlock[actorIdx] = 1;
                                    this.data.armorMax[actorIdx] = (short) (-this.data.cooldown[actorIdx]);
                                    this.data.itemCounts[actorIdx] = 4;
                                    this.data.armorRates[actorIdx] = (byte) (targetY - 1);
                                }
                            } else if (this.screenState == 5 && actorIdx == 0 && this.tileMap[targetY - 1][targetX] == 29) {
                                beginTurn();
                                if (this.counterFlag == 3) {
                                    loadLevel((byte) 0);
                                    this.hud.mapLoaded = 0;
                                    this.hud.loadMap((short) (byte) this.data.mode);
                                    this.counterFlag = 0;
                                } else {
                                    loadLevel((byte) 6);
                                }

                                this.screenState = 5;
                                this.pendingAction = 0;
                            } else if (this.stageId != 0
                                    || this.screenState != 5
                                    || actorIdx != 0
                                    || this.animState != 1
                                    || this.tileMap[targetY - 1][targetX] != 99) {
                                // Reached in every case except the player stepping onto tile 99 in
                                // screen 5 with animState 1 and stageId 0. That case is
                                // handled by the final else.
                                if (this.counterFlag == 2 && actorIdx == 0 && targetY >= 1 && this.tileMap[targetY - 1][targetX] == 12) {
                                    beginTurn();
                                    loadLevel((byte) 0);
                                    this.hud.mapLoaded = 0;
                                    this.hud.loadMap((short) (byte) this.data.mode);
                                    this.screenState = 5;
                                    this.counterFlag = 0;
                                    this.pendingAction = 0;
                                } else if (actorIdx != 0
                                        || this.counterFlag != 0
                                        || targetY < 1
                                        || this.tileMap[targetY - 1][targetX] != 21
                                        && this.tileMap[targetY - 1][targetX] != 20) {
                                    // Reached unless the player, with counterFlag 0, steps onto
                                    // tile 20 or 21; the final else then loads level 5. && binds
                                    // tighter than ||, so the two tile tests form one condition.
                                    if (actorIdx == 0 && targetY >= 1 && this.tileMap[targetY - 1][targetX] == 33) {
                                        restartGame();
                                        // Stage is only raised here; a stage of 9 or more is kept.
                                        if (this.data.stage < 9) {
                                            this.data.stage = 9;
                                        }
                                    } else if (targetY < 1 || this.tileMap[targetY - 1][targetX] != -67
                                            && this.tileMap[targetY - 1][targetX] != -68) {
                                        // Reached unless the tile is -67 or -68, which open screen
                                        // 1 in the else branch further down.
                                        if (this.screenState == 0 && this.tileMap[targetY - 1][targetX] == 58) {
                                            // With timerRange[2] at 0, only gasFlag is set and the
                                            // actor stays put. Otherwise the scene switches to
                                            // screenState 4 on stage 6.
                                            if (this.data.timerRange[2] == 0) {
                                                this.gasFlag = 1;
                                            } else {
                                                if (this.data.stage < 5) {
                                                    this.data.stage = 5;
                                                }

                                                this.stateManager.stop();
                                                this.data.bonus = 0;
                                                beginTurn();
                                                this.data.armorSlots[0] = 3;
                                                this.screenState = 4;
                                                // Menu images and text are dropped before
                                                // releaseImages and loadStage(6) run.
                                                this.menu.images = null;
                                                this.menu.smallImages = null;
                                                this.menu.shopLabels = this.menu.weaponNames =
                                                        this.menu.itemNames = this.menu.itemDescriptions =
                                                        this.menu.altItemDescriptions = null;
                                                releaseImages();
                                                loadStage(6);
                                                this.data.armorRates[0] = 2;
                                                updateLoadingBar();
                                                this.pendingAction = 0;
                                            }
                                        } else if (actorIdx != 0 && this.hud.zoneFlags[actorIdx] == 0) {
                                            // In screen 5 the guard then keeps this actor from
                                            // moving.
                                            this.hud.zoneFlags[actorIdx] = 1;
                                        }
                                    } else {
                                        this.menu.loadConfig();
                                        this.menu.screenState = 0;
                                        this.menu.loadStageImages(1);
                                        this.screenState = 1;
                                        this.bgCleared = 0;
                                        this.pendingAction = 0;
                                        this.stateManager.stop();
                                    }
                                } else {
                                    beginTurn();
                                    loadLevel((byte) 5);
                                    this.screenState = 5;
                                    this.pendingAction = 0;
                                }
                            } else {
                                beginTurn();
                                this.hud.mapLoaded = 0;
                                // A nonzero stageId disables every edge scroll, and the value 2
                                // narrows how far actor 1 may go down or right. For example, mode
                                // 1 gives stageId 2 and loads level images 11.
                                this.stageId = (byte) (this.data.mode + 1);
                                this.hud.loadLevelImages(this.data.mode + 10);
                                this.screenState = 5;
                            }
                        }
                        break;
                    case 3:
                    case 4:
                        // Stepping off the bottom edge scrolls to the neighbouring screen.
                        if (actorIdx == 0 && this.stageId == 0 && targetY == 6 && this.worldRow < 5) {
                            this.worldRow++;
                            if (this.counterFlag == 0) {
                                this.hud.loadMap(this.data.mode);
                            } else if (this.counterFlag == 2) {
                                this.hud.loadMap((short) 13);
                            } else {
                                this.hud.loadMap((short) 12);
                            }

                            this.pendingAction = 0;
                            // The player lands on row 0, the top of the new screen, with its
                            // vertical offset cleared.
                            this.data.weaponLevel[0] = 0;
                            this.data.armorRates[0] = 0;
                            this.data.armorMax[0] = 0;
                            break;
                        } else if (((this.stageId != 2 && targetY <= 5)
                                || (this.stageId == 2 && actorIdx == 1 && targetY < 5)
                                || (this.stageId == 2 && actorIdx != 1 && targetY <= 5))
                                && (dirType == 6
                                && ((this.tileMap[targetY + 1][targetX] >= 39 && this.tileMap[targetY + 1][targetX] <= 49)
                                || ((this.data.mode == 4 || this.data.mode == 2) && this.tileMap[targetY + 1][targetX] == 26))
                                || (this.tileMap[targetY + 1][targetX] >= 0 && this.tileMap[targetY + 1][targetX] <= 4)
                                || (this.screenState == 5
                                && (((this.counterFlag == 0 && this.tileMap[targetY + 1][targetX] < 80 && this.tileMap[targetY + 1][targetX] >= 50)
                                || ((this.counterFlag == 2 || this.counterFlag == 3) && this.tileMap[targetY + 1][targetX] >= 50))
                                || (this.counterFlag == 2 && this.tileMap[targetY + 1][targetX] == 22)))
                                || this.tileMap[targetY + 1][targetX] == 17
                                || this.tileMap[targetY + 1][targetX] == 18)) {
                            // Reached only from row 5 or above. While stageId is 2, actor 1 is
                            // limited to row 4 or above. In screen 5, hud.canReach returning 1
                            // still vetoes the move.
                            if (this.screenState != 5
                                    || this.hud.canReach((short) this.data.weaponCount[actorIdx],
                                    (short) this.data.weaponLevel[actorIdx],
                                    this.data.weaponUnlock[actorIdx],
                                    actorIdx) != 1) {
                                this.data.weaponUnlock[actorIdx] = 3;
                                this.data.armorMax[actorIdx] = this.data.cooldown[actorIdx];
                                this.data.itemCounts[actorIdx] = 3;
                                this.data.armorRates[actorIdx] = (byte) (targetY + 1);
                            }
                        } else if (this.counterFlag == 2 && actorIdx == 0 && targetY <= 5 && this.tileMap[targetY + 1][targetX] == 12) {
                            beginTurn();
                            loadLevel((byte) 0);
                            this.hud.mapLoaded = 0;
                            this.hud.loadMap((short) (byte) this.data.mode);
                            this.screenState = 5;
                            this.counterFlag = 0;
                            this.pendingAction = 0;
                        } else if (actorIdx != 0
                                || this.counterFlag != 0
                                || targetY > 5
                                || this.tileMap[targetY + 1][targetX] != 21
                                && this.tileMap[targetY + 1][targetX] != 20) {
                            if (actorIdx == 0 && targetY <= 5 && this.tileMap[targetY + 1][targetX] == 33) {
                                restartGame();
                                if (this.data.stage < 9) {
                                    this.data.stage = 9;
                                }
                            } else if (targetY <= 5 && this.tileMap[targetY + 1][targetX] == -75) {
                                // Tile -75 creates a new SaveManager and opens screen 3, raising
                                // stage to at least 3.
                                if (this.data.stage < 3) {
                                    this.data.stage = 3;
                                }

                                this.bgCleared = 0;
                                this.battle = new SaveManager(this);
                                this.menu.loadStageImages(3);
                                this.screenState = 3;
                                this.pendingAction = 0;
                                this.menu.screenState = 0;
                                this.stateManager.stop();
                                Armor.runFlag = 1;
                            } else if (actorIdx != 0 && this.hud.zoneFlags[actorIdx] == 0) {
                                this.hud.zoneFlags[actorIdx] = 1;
                            }
                        } else {
                            beginTurn();
                            loadLevel((byte) 5);
                            this.screenState = 5;
                            this.pendingAction = 0;
                        }
                        break;
                    case 5:
                    case 6:
                        // Stepping off the left edge scrolls to the neighbouring screen.
                        if (actorIdx == 0 && this.stageId == 0 && targetX == 0 && this.worldCol > 0) {
                            this.worldCol--;
                            if (this.counterFlag == 0) {
                                this.hud.loadMap(this.data.mode);
                            } else if (this.counterFlag == 2) {
                                this.hud.loadMap((short) 13);
                            } else {
                                this.hud.loadMap((short) 12);
                            }

                            this.pendingAction = 0;
                            // The player lands in column 7, the right edge of the new screen, with
                            // its horizontal offset cleared.
                            this.data.weaponCount[0] = 7;
                            this.data.armorSlots[0] = 7;
                            this.data.armorDamage[0] = 0;
                        } else if (targetX >= 1
                                && (((dirType == 6
                                && ((this.tileMap[targetY][targetX - 1] >= 39 && this.tileMap[targetY][targetX - 1] <= 49)
                                || ((this.data.mode == 4 || this.data.mode == 2) && this.tileMap[targetY][targetX - 1] == 26)))
                                || (this.tileMap[targetY][targetX - 1] >= 0 && this.tileMap[targetY][targetX - 1] <= 4))
                                || (this.screenState == 5 && (this.tileMap[targetY][targetX - 1] >= 50
                                || (this.counterFlag == 2 && this.tileMap[targetY][targetX - 1] == 22)))
                                || this.tileMap[targetY][targetX - 1] == 17
                                || this.tileMap[targetY][targetX - 1] == 18)) {
                            if (this.screenState != 5
                                    || this.hud.canReach((short) this.data.weaponCount[actorIdx],
                                    (short) this.data.weaponLevel[actorIdx],
                                    this.data.weaponUnlock[actorIdx],
                                    actorIdx) != 1) {
                                // This left step was admitted with any tile from 50 up in
                                // screenState 5, whatever counterFlag is. Vertical moves cap that
                                // range at 79 when counterFlag is 0.
                                this.data.weaponUnlock[actorIdx] = 5;
                                this.data.armorDamage[actorIdx] = (short) (-this.data.cooldown[actorIdx]);
                                this.data.itemCounts[actorIdx] = 2;
                                this.data.armorSlots[actorIdx] = (byte) (targetX - 1);
                            }
                        } else if (this.counterFlag == 2 && actorIdx == 0 && targetX >= 1 && this.tileMap[targetY][targetX - 1] == 12) {
                            beginTurn();
                            loadLevel((byte) 0);
                            this.hud.mapLoaded = 0;
                            this.hud.loadMap((short) (byte) this.data.mode);
                            this.screenState = 5;
                            this.counterFlag = 0;
                            this.pendingAction = 0;
                        } else if (actorIdx != 0
                                || this.counterFlag != 0
                                || targetX < 1
                                || this.tileMap[targetY][targetX - 1] != 21
                                && this.tileMap[targetY][targetX - 1] != 20) {
                            if (actorIdx == 0 && targetX >= 1 && this.tileMap[targetY][targetX - 1] == 33) {
                                restartGame();
                                if (this.data.stage < 9) {
                                    this.data.stage = 9;
                                }
                            } else if (actorIdx != 0 && this.hud.zoneFlags[actorIdx] == 0) {
                                this.hud.zoneFlags[actorIdx] = 1;
                            }
                        } else {
                            beginTurn();
                            loadLevel((byte) 5);
                            this.screenState = 5;
                            this.pendingAction = 0;
                        }
                        break;
                    case 7:
                    case 8:
                        // Stepping off the right edge scrolls to the neighbouring screen.
                        if (actorIdx == 0 && this.stageId == 0 && targetX == 7 && this.worldCol < 5) {
                            this.worldCol++;
                            if (this.counterFlag == 0) {
                                this.hud.loadMap(this.data.mode);
                            } else if (this.counterFlag == 2) {
                                this.hud.loadMap((short) 13);
                            } else {
                                this.hud.loadMap((short) 12);
                            }

                            this.pendingAction = 0;
                            // The player lands in column 0, the left edge of the new screen, with
                            // its horizontal offset cleared.
                            this.data.weaponCount[0] = 0;
                            this.data.armorSlots[0] = 0;
                            this.data.armorDamage[0] = 0;
                        } else if (((this.stageId != 2 && targetX <= 6)
                                || (this.stageId == 2 && actorIdx == 1 && targetX < 6)
                                || (this.stageId == 2 && actorIdx != 1 && targetX <= 6))
                                && (dirType == 6
                                && ((this.tileMap[targetY][targetX + 1] >= 39 && this.tileMap[targetY][targetX + 1] <= 49)
                                || ((this.data.mode == 4 || this.data.mode == 2) && this.tileMap[targetY][targetX + 1] == 26))
                                || (this.tileMap[targetY][targetX + 1] >= 0 && this.tileMap[targetY][targetX + 1] <= 4)
                                || (this.screenState == 5 && (this.tileMap[targetY][targetX + 1] >= 50
                                || (this.counterFlag == 2 && this.tileMap[targetY][targetX + 1] == 22)))
                                || this.tileMap[targetY][targetX + 1] == 17
                                || this.tileMap[targetY][targetX + 1] == 18)) {
                            if (this.screenState != 5
                                    || this.hud.canReach((short) this.data.weaponCount[actorIdx],
                                    (short) this.data.weaponLevel[actorIdx],
                                    this.data.weaponUnlock[actorIdx],
                                    actorIdx) != 1) {
                                this.data.weaponUnlock[actorIdx] = 7;
                                this.data.armorDamage[actorIdx] = this.data.cooldown[actorIdx];
                                this.data.itemCounts[actorIdx] = 1;
                                this.data.armorSlots[actorIdx] = (byte) (targetX + 1);
                            }
                        } else if (this.counterFlag == 2 && actorIdx == 0 && targetX <= 6 && this.tileMap[targetY][targetX + 1] == 12) {
                            beginTurn();
                            loadLevel((byte) 0);
                            this.hud.mapLoaded = 0;
                            this.hud.loadMap((short) (byte) this.data.mode);
                            this.screenState = 5;
                            this.counterFlag = 0;
                            this.pendingAction = 0;
                        } else if (actorIdx != 0
                                || this.counterFlag != 0
                                || targetX > 6
                                || this.tileMap[targetY][targetX + 1] != 21
                                && this.tileMap[targetY][targetX + 1] != 20) {
                            if (targetX <= 6 && this.tileMap[targetY][targetX + 1] == -71) {
                                // Stage is raised to at least 2 before screen 2 opens.
                                if (this.data.stage < 3) {
                                    this.data.stage = 2;
                                }

                                this.bgCleared = 0;
                                this.menu.loadStageImages(2);
                                this.screenState = 2;
                                Armor.runFlag = 1;
                                this.pendingAction = 0;
                                this.menu.screenState = 0;
                                this.stateManager.stop();
                            } else if (actorIdx == 0 && targetX <= 6 && this.tileMap[targetY][targetX + 1] == 33) {
                                restartGame();
                                if (this.data.stage < 9) {
                                    this.data.stage = 9;
                                }
                            } else if (actorIdx != 0 && this.hud.zoneFlags[actorIdx] == 0) {
                                this.hud.zoneFlags[actorIdx] = 1;
                            }
                        } else {
                            beginTurn();
                            loadLevel((byte) 5);
                            this.screenState = 5;
                            this.pendingAction = 0;
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
