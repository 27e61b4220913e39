import com.boragame.utils.j2me.ImageLoader;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas
{
/**
 * Draws one frame: the screen chosen by screenState, then at most one dialog overlay, then the
 * message box and pause menu. Early returns skip everything after them.
 */
public final void paint(Graphics graphics)
{
try
{
// Large screens get four columns of 20-pixel frame tiles left of the play area and four more 260
// pixels further right. Anchor 3 centres each tile on its point.
if (largeScreen == 1)
{
// border tiles on both sides of the 176-pixel play area
for (int row = 0; row < 11; row++)
{
for (int col = 0; col < 4; col++)
{
graphics.drawImage(photos[0], -72 + col * 20 + offsetX, -11 + offsetY + row * 20, 3);
graphics.drawImage(photos[0], -72 + col * 20 + offsetX + 260, -11 + offsetY + row * 20, 3);
}
}
graphics.drawImage(photos[1], 0 + offsetX, 180 + offsetY, 20);
}
else if (stat == 1)
{
graphics.setColor(0, 0, 0);
graphics.fillRect(0, 0, screenWidth2, 12);
}
// gridFlagJ 1 skips all screen drawing, so the frame under the pause menu stays as it was
// painted. pauseState 2 draws the screen once and is turned into 1 further down.
if (gridFlagJ != 1)
{
switch (screenState)
{
case 0:
if (gasFlag != 0)
{
drawPanel(graphics, (short) 16, (short) 35, (short) 95, (short) 23);
graphics.setColor(0, 0, 0);
graphics.drawString("Empty Gas", 38 + offsetX, 40 + offsetY, 20);
needsRepaint = 0;
return;
}
if (pendingAction == 0)
{
drawRect(graphics, 0, 0, 0, 0, 0, 128, 112, (byte) 0);
screenCleared = 0;
drawBoard(graphics);
drawStatusBar(graphics);
data.lastX[0] = data.unitX[0];
data.lastY[0] = data.unitY[0];
graphics.setColor(255, 255, 255);
}
if (stageClearState != 0)
{
if (stageClearState == 1)
{
try
{
// Dropping the old images before loading means they are no longer referenced while the
// replacements are allocated.
screenImages[31] = null;
screenImages[28] = null;
screenImages[29] = null;
screenImages[30] = null;
screenImages[31] = imageLoader.loadImage(181);
screenImages[28] = imageLoader.loadImage(284);
screenImages[29] = imageLoader.loadImage(381);
screenImages[30] = imageLoader.loadImage(388);
// This is set only after all four loads succeed. A failed load retries on the next paint, and the
// money is credited only once.
stageClearState = 2;
// Reward is 100 per rewardUnits less repairCost, so 3 units with a repair cost of 120 add 180.
// Only the upper bound of 99999999 is enforced.
data.money += data.rewardUnits * 100 - data.repairCost;
if (data.money > 99999999)
{
data.money = 99999999;
}
}
catch (Exception ex)
{
ex.printStackTrace();
}
}
try
{
drawPanel(graphics, (short) 31, (short) 35, (short) 95, (short) 53);
graphics.drawImage(screenImages[30], 69 + offsetX, 68 + offsetY, 20);
graphics.drawImage(buttonImages[13], 72 + offsetX, 103 + offsetY, 20);
drawRect(graphics, 0, 0, 0, 45, 75, 84, 25, (byte) 0);
graphics.drawImage(screenImages[28], 47 + offsetX, 78 + offsetY, 20);
graphics.drawImage(screenImages[31], 47 + offsetX, 85 + offsetY, 20);
graphics.drawImage(screenImages[29], 47 + offsetX, 92 + offsetY, 20);
graphics.drawImage(buttonImages[14], 84 + offsetX, 106 + offsetY, 20);
}
catch (Exception ex)
{
ex.printStackTrace();
}
drawNumber(graphics, data.rewardUnits, (short) 123, (short) 78);
drawNumber(graphics, data.rewardUnits * 100, (short) 123, (short) 85);
drawNumber(graphics, data.repairCost, (short) 123, (short) 92);
Armor.repaintFlag = 0;
needsRepaint = 0;
return;
}
if (moveDirection == 1)
{
drawOverlay(graphics);
}
drawUnit(graphics, (byte) 0);
// Tiles are 20 pixels and anchor 3 centres the image, hence the +10. A unit at column 3 with no
// shift and zero offsets is centred at x 78.
graphics.drawImage(this.directionImages[data.unitFacing[0] - 1], data.unitX[0] * 20 + 8 + 10 + data.unitShiftX[0] + mapOffsetX,
data.unitY[0] * 20 + 6 + 10 + data.unitShiftY[0] + offsetY, 3);
updateUnits((byte) 0);
if (buildState == 2)
{
drawPanel(graphics, (short) 27, (short) 42, (short) 95, (short) 35);
graphics.drawImage(screenImages[26], 45 + offsetX, 72 + offsetY, 20);
graphics.setColor(0, 0, 0);
graphics.drawString("Research finish", 44 + offsetX, 91 + offsetY - 3, 20);
if (largeScreen == 1)
{
drawRect(graphics, 109, 109, 85, 68 + offsetX - 72, 73 + offsetY - 20, 53, 13, (byte) 1);
drawRect(graphics, 255, 255, 170, 69 + offsetX - 72, 74 + offsetY - 20, 53, 13, (byte) 1);
drawRect(graphics, 82, 66, 0, 69 + offsetX - 72, 74 + offsetY - 20, 53, 13, (byte) 0);
}
else
{
drawRect(graphics, 109, 109, 85, 68 + offsetX, 55 + offsetY, 53, 13, (byte) 1);
drawRect(graphics, 255, 255, 170, 69 + offsetX, 56 + offsetY, 53, 13, (byte) 1);
drawRect(graphics, 82, 66, 0, 69 + offsetX, 56 + offsetY, 53, 13, (byte) 0);
}
graphics.drawImage(screenImages[27], 37 + screenImages[26].getWidth() / 2 + 8 + offsetX,
44 + screenImages[26].getHeight() / 2 + 28 + offsetY, 3);
graphics.setColor(255, 219, 0);
// missionIndex is 1-based here; 0 would index -1.
graphics.drawString(data.researchNames[this.missionIndex - 1], 71 + offsetX, 75 + offsetY, 20);
}
mapDrawn = 1;
Armor.repaintFlag = 0;
break;
case 1:
{
// With no label there is nothing to page, so the frame ends before the background is cleared.
if (label == null)
{
needsRepaint = 0;
return;
}
// Pages hold 50 characters, and actionFlags[0] gets the last page index. A page takes a full
// 50-character slice only while more than 50 characters remain from its start. With 120
// characters, page 1 is 50-99 and page 2 runs from 100 to the end.
int pageCount = label.length() / 50;
if (loadingProgress == 0)
{
graphics.setColor(0, 0, 0);
graphics.fillRect(0 + offsetX, 0 + offsetY, 176, 240);
loadingProgress = 1;
}
actionFlags[0] = (byte) pageCount;
String pageText = actionFlags[1] * 50 < label.length() - 50 ? label.substring(0 + actionFlags[1] * 50, 50 + actionFlags[1] * 50)
: label.substring(actionFlags[1] * 50);
if (pendingAction == 0)
{
menu.drawBackground(graphics, (short) screenWidth2, (short) (screenHeight + 16));
drawBorder(graphics, 0);
}
drawRect(graphics, 0, 0, 0, 13, 120, 116, 48, (byte) 0);
graphics.setColor(255, 255, 255);
try
{
drawWrappedText(graphics, pageText, 13 + offsetX, 120 + offsetY, 150, 160, 14);
}
catch (Exception ex)
{
ex.printStackTrace();
needsRepaint = 0;
return;
}
menu.textState = 0;
Armor.repaintFlag = 0;
break;
}
case 2:
if (bgCleared == 0)
{
graphics.setColor(0, 0, 0);
graphics.fillRect(0 + offsetX, 0 + offsetY, 176, 240);
bgCleared = 1;
}
// The shop text is skipped only when textState is 1, shopMode is 0, animDelay is not 1, gasFlag is
// 0 and buildState is not 1.
if (menu.textState != 1 || menu.shopMode != 0 || animDelay == 1 || gasFlag != 0 || buildState == 1)
{
if (pendingAction == 0 && (menu.shopMode == 0 || showAll == 1))
{
menu.drawBackground(graphics, (short) screenWidth2, (short) (screenHeight + 16));
// pendingAction 1 keeps the background from being redrawn on each paint.
pendingAction = 1;
}
if (menu.dialogMode != 0)
{
menu.drawDialog(graphics);
showAll = 0;
}
else
{
drawRect(graphics, 0, 0, 0, 18, 128, 127, 45, (byte) 0);
graphics.setColor(255, 255, 255);
switch (menu.selection)
{
case 0:
graphics.drawString("what's you need?", 18 + offsetX, 128 + offsetY, 20);
break;
case 1:
graphics.drawString("improved your ", 18 + offsetX, 128 + offsetY, 20);
graphics.drawString("equipment", 18 + offsetX, 142 + offsetY, 20);
graphics.drawString("add performance", 18 + offsetX, 142 + offsetY + 15, 20);
break;
case 2:
graphics.drawString("develop new  ", 18 + offsetX, 128 + offsetY, 20);
graphics.drawString("equipment", 18 + offsetX, 142 + offsetY, 20);
break;
default:
break;
}
}
}
Armor.repaintFlag = 0;
break;
case 3:
{
mapDrawn = 0;
if (bgCleared == 0)
{
graphics.setColor(0, 0, 0);
graphics.fillRect(0 + offsetX, 0 + offsetY, 176, 240);
bgCleared = 1;
}
if (pendingAction == 0)
{
menu.drawBackground(graphics, (short) screenWidth2, (short) (screenHeight + 16));
pendingAction = 1;
}
if (menu.dialogMode == 1)
{
drawPanel(graphics, (short) 26, (short) 61, (short) 102, (short) 19);
// menuTimer 3 shows the saved message. Otherwise two choices are drawn, with the cursor on the
// left for 1 and on the right for any other value.
if (menuTimer != 3)
{
graphics.drawImage(menu.images[29], 50 + offsetX, 93 + offsetY, 20);
graphics.drawImage(menu.images[29], 91 + offsetX, 93 + offsetY, 20);
graphics.drawImage(menu.images[30], 62 + offsetX, 96 + offsetY, 20);
graphics.drawImage(menu.images[32], 102 + offsetX, 96 + offsetY, 20);
if (menuTimer == 1)
{
graphics.drawImage(menu.images[10], 53 + offsetX, 95 + offsetY, 20);
}
else
{
graphics.drawImage(menu.images[10], 94 + offsetX, 95 + offsetY, 20);
}
}
else
{
graphics.setColor(0, 0, 0);
// Anchor 17 centres the text horizontally on x 88, the middle of the 176-pixel width.
graphics.drawString("SAVED", 88, 91 + offsetY - 1, 17);
}
}
else if (levelPhase == 0)
{
drawRect(graphics, 0, 0, 0, 18, 128, 122, 30, (byte) 0);
graphics.setColor(255, 255, 255);
switch (menu.selection)
{
case 0:
graphics.drawString("save the game", 18 + offsetX, 128 + offsetY, 20);
break;
case 1:
graphics.drawString("use slot machine", 18 + offsetX, 128 + offsetY, 20);
graphics.drawString("pay some money", 18 + offsetX, 142 + offsetY, 20);
break;
default:
break;
}
}
if (levelPhase == 1)
{
menu.drawSlotMachine(graphics, (short) screenWidth2, (short) (screenHeight + 16));
showAll = 0;
}
Armor.repaintFlag = 0;
break;
}
case 4:
case 7:
// The loading screen clears once and resets animStarted for the battle screens.
if (screenCleared == 0)
{
graphics.setColor(0, 0, 0);
graphics.fillRect(0 + offsetX, 0, 176, 240);
screenCleared = 1;
}
graphics.setColor(255, 255, 255);
graphics.drawString("Loading...", 0 + offsetX, 148 + offsetY, 20);
drawProgress(graphics);
animStarted = 0;
break;
case 5:
case 6:
if (stageId != 0 && animStarted == 0)
{
animStarted = 1;
}
// pendingAction 0 adds the status bar; both 0 and 5 redraw the whole board.
if (pendingAction == 0 || pendingAction == 5)
{
if (pendingAction == 0)
{
drawStatusBar(graphics);
graphics.setColor(255, 255, 255);
hud.refreshFlag = 0;
}
drawBoard(graphics);
// In screenState 5 with weapon type 1 or 2, each board redraw adds one to itemCounts[3], up to 26,
// and to weaponStates[weaponType + 7]. drawPhase 5 keeps this redraw path running on later frames.
if ((data.weaponType == 1 || data.weaponType == 2) && screenState == 5 && data.itemCounts[3] < 26)
{
data.itemCounts[3]++;
data.weaponStates[data.weaponType + 7]++;
pendingAction = 5;
}
}
if (pendingAction != 0)
{
// redraw only the tiles marked dirty
for (short col = 0; col < 8; col++)
{
for (short row = 0; row < 7; row++)
{
// && binds tighter than ||, so a tile is redrawn when it is marked dirty, or when it is in row 0
// while stageId is 2 or 4. The flag is cleared once the tile is drawn, so each dirty tile is
// painted once.
if (hud.dirtyTiles[row][col] != 0 || stageId == 2 && row == 0 || stageId == 4 && row == 0)
{
drawCell(graphics, col, row, tileMap[row][col]);
hud.dirtyTiles[row][col] = 0;
}
}
}
}
if (battleStats == 0 && gasFlag == 0 && acquiredItem == 0 && eventState == 0)
{
if (panelState == 0 && failState == 0 && attackFlag == 0 && reviveState == 0)
{
// Unit 0 is always drawn; units 1 to 5 only when their unitStates entry is nonzero. The tens digit
// of that entry picks the behaviour and the units digit goes to moveUnit, so 83 means code 8 with
// 3. Code 8 units don't move, and they turn to a random facing while their unitStates entry is 0.
for (byte unit = 0; unit < 6; unit++)
{
if (unit == 0 || hud.unitStates[unit] != 0)
{
if (unit != 0 && hud.unitStates[unit] / 10 != 8)
{
tryMoveActor(data.unitX[unit], data.unitY[unit], unit, (byte) (hud.unitStates[unit] % 10));
}
else if (hud.unitStates[unit] / 10 == 8 && unitStates[unit] == 0)
{
// nextInt() % 8 lies in -7..7, so abs gives 0..7 and the facing lands in 1..8. It is 1-based
// because unit 0's facing indexes directionImages[facing - 1].
data.unitFacing[unit] = (byte) (Math.abs(random.nextInt() % 8) + 1);
}
drawUnit(graphics, unit);
}
}
// Spot rows hold stage + 1, worldCol, worldRow, tile column, tile row and an index into the found
// array. The first spot in this stage and sector ends the search, and its marker shows only if
// that part is not yet found. Each non-matching slot sets markerState to 1, and a pass left at 1
// stops this search on later frames.
if (stageId == 0 && counterFlag == 0 && markerState != 1)
{
for (int i = 0; i < 6; i++)
{
if (data.armorSpots[i][0] == data.stage + 1 && data.armorSpots[i][1] == worldCol && data.armorSpots[i][2] == worldRow)
{
if (data.armorFound[data.armorSpots[i][5]] == 0)
{
graphics.drawImage(hud.markerImages[5], data.armorSpots[i][3] * 20 + 8 + mapOffsetX,
data.armorSpots[i][4] * 20 + 6 + offsetY, 20);
markerState = 2;
}
break;
}
// Engine spots are checked only for indices 0 to 4.
if (i < 5 && data.engineSpots[i][0] == data.stage + 1 && data.engineSpots[i][1] == worldCol && data.engineSpots[i][2] == worldRow)
{
if (data.engineFound[data.engineSpots[i][5]] == 0)
{
graphics.drawImage(hud.markerImages[5], data.engineSpots[i][3] * 20 + 8 + mapOffsetX,
data.engineSpots[i][4] * 20 + 6 + offsetY, 20);
markerState = 2;
}
break;
}
markerState = 1;
}
}
// unitDeath 0 draws the live unit. 1 shows blastImages[6] and then [7] over two paints, then
// becomes 2, which ends the player's action and raises failState.
if (hud.unitDeath[0] == 0)
{
graphics.drawImage(this.directionImages[data.unitFacing[0] - 1], data.unitX[0] * 20 + 8 + 10 + data.unitShiftX[0] + mapOffsetX,
data.unitY[0] * 20 + 6 + 10 + data.unitShiftY[0] + offsetY, 3);
if (data.weaponType != 5 && data.weaponStates[data.weaponType] == 2)
{
hud.drawWeapon(graphics, data.unitFacing[0], data.weaponType, (short) (data.unitX[0] * 20 + 8 + data.unitShiftX[0] + mapOffsetX),
(short) (data.unitY[0] * 20 + 6 + data.unitShiftY[0] + offsetY), (byte) 0);
}
}
else if (hud.unitDeath[0] != 2)
{
graphics.drawImage(hud.blastImages[6 + hud.blastFrame[0]], data.unitX[0] * 20 + 8 + 10 + mapOffsetX,
data.unitY[0] * 20 + 6 + 10 + offsetY, 3);
if (hud.blastFrame[0] == 0)
{
hud.blastFrame[0] = 1;
}
else
{
hud.unitDeath[0] = 2;
hud.blastFrame[0] = 0;
unitStates[0] = 0;
moveDirection = 0;
failState = 1;
}
}
hud.drawEffects(graphics);
// Actions 1 and 3 are drawn below; any other nonzero action draws only the projectile. When
// attackStates[0] is 2, weapon type 0 uses the plain shot, types 1, 3 and 4 the heavy shot, and
// other types nothing.
if (unitStates[0] != 1 && unitStates[0] != 3)
{
if (unitStates[0] != 0)
{
if (hud.attackStates[0] == 2)
{
switch (data.weaponType + 1)
{
case 1:
hud.drawShot(graphics, data.shotFacing, (byte) 0, data.shotX, (short) (data.shotY + offsetY));
break;
case 2:
case 4:
case 5:
hud.drawHeavyShot(graphics, data.shotFacing, (byte) (data.weaponType + 1), (byte) 0, data.shotX,
(short) (data.shotY + offsetY));
break;
default:
break;
}
}
else
{
hud.drawShot(graphics, data.shotFacing, (byte) 0, data.shotX, (short) (data.shotY + offsetY));
}
}
}
else if (data.weaponType != 2 && data.weaponType != 6)
{
}
if (unitStates[0] == 1)
{
if (data.weaponType == 5)
{
hud.drawLaser(graphics);
}
else if (data.weaponType == 2)
{
hud.drawBeam(graphics);
}
else
{
hud.drawAttack(graphics, data.unitFacing[0], (byte) (data.weaponType + 1), (byte) 0,
(short) (data.unitX[0] * 20 + 8 + data.unitShiftX[0] + mapOffsetX),
(short) (data.unitY[0] * 20 + 6 + data.unitShiftY[0] + offsetY), (byte) 0);
if (data.weaponType == 0)
{
hud.drawShot(graphics, data.shotFacing, (byte) 0, data.shotX, (short) (data.shotY + offsetY));
}
}
}
else if (unitStates[0] == 3)
{
hud.drawAttack(graphics, data.unitFacing[0], (byte) 0, (byte) 0,
(short) (data.unitX[0] * 20 + 8 + data.unitShiftX[0] + mapOffsetX),
(short) (data.unitY[0] * 20 + 6 + data.unitShiftY[0] + offsetY), (byte) 0);
hud.drawShot(graphics, data.shotFacing, (byte) 0, data.shotX, (short) (data.shotY + offsetY));
}
updateUnits((byte) 0);
if (moveDirection == 1)
{
drawOverlay(graphics);
}
Armor.repaintFlag = 0;
break;
}
// Only one of these is drawn, in this priority. Retreat also clears the overlay and stageId on
// every frame it shows.
if (attackFlag != 0)
{
hud.drawCombat(graphics);
}
else if (panelState != 0)
{
hud.drawBattleScene(graphics, (short) (screenWidth2 / 2), (short) ((screenHeight + 16) / 2));
}
else if (reviveState != 0)
{
moveDirection = 0;
stageId = 0;
hud.drawRetreat(graphics);
}
else if (failState != 0)
{
drawDestroyed(graphics, (short) (screenWidth2 / 2));
}
// Returns before the overlays and the pause menu further down.
needsRepaint = 0;
return;
}
// Reached when a summary, empty-gas, acquired-item or reward flag suppressed the battle drawing
// above.
if (battleStats != 0)
{
drawPanel(graphics, (short) 24, (short) 6, (short) 112, (short) 133);
drawRect(graphics, 0, 0, 0, 35, 46, 106, 108, (byte) 0);
graphics.drawImage(buttonImages[15], 63 + offsetX, 38 + offsetY, 20);
graphics.drawImage(buttonImages[13], 77 + offsetX, 155 + offsetY, 20);
graphics.drawImage(buttonImages[14], 89 + offsetX, 158 + offsetY, 20);
graphics.setColor(255, 255, 255);
graphics.drawString(new StringBuffer().append("STAGE ")
.append(new Integer(data.stage + 1).toString()).toString(), 98 + offsetX, 75 + offsetY, 20);
graphics.drawString("map taked:", 38 + offsetX, 111 + offsetY - 2, 20);
graphics.drawString("destroy unit:", 38 + offsetX, 126 + offsetY - 2, 20);
graphics.drawString("battle time:", 38 + offsetX, 141 + offsetY - 2, 20);
initCharacter();
drawBorder(graphics, 20);
// Percentage of 36 tiles, truncated: 27 taken tiles show 75%, 10 show 27%.
graphics.drawString(new StringBuffer().append(new Integer(100 * clearedCount / 36).toString())
.append("%").toString(), 98 + offsetX + 5, 110 + offsetY - 2, 20);
graphics.drawString(new Integer(data.destroyedCount).toString(), 98 + offsetX + 5, 125 + offsetY - 2, 20);
graphics.drawString(new StringBuffer().append(new Integer(data.battleDays).toString()).append("date")
.toString(), 98 + offsetX, 140 + offsetY - 2, 20);
battleStats = 2;
}
needsRepaint = 0;
break;
case 8:
{
String title = "";
if (pendingAction == 0)
{
graphics.setColor(0, 0, 0);
if (largeScreen == 1)
{
graphics.fillRect(-2 + offsetX, 0, 180, 240);
}
else
{
graphics.fillRect(0 + offsetX, 0, 176, 240);
}
try
{
// Runs only while pendingAction is 0. The stage intro loads the picture at 307 + stage.
if (gameOver == 0)
{
buttonImages[0] = null;
buttonImages[1] = null;
buttonImages[0] = imageLoader.loadImage(307 + data.stage);
buttonImages[1] = imageLoader.loadImage(390);
}
else
{
// The ending drops the sprite and button arrays and three unit images. It then requests collection
// before loading images 206 to 208 into directionImages.
screenImages = null;
buttonImages = null;
this.directionImages[2] = null;
this.directionImages[1] = null;
this.directionImages[0] = null;
System.gc();
loadLevelText((byte) 5);
for (int i = 0; i < 3; i++)
{
this.directionImages[i] = imageLoader.loadImage(206 + i);
}
stateManager.play(11);
}
}
catch (Exception ex)
{
ex.printStackTrace();
}
pendingAction = 1;
}
if (gameOver != 0)
{
drawRect(graphics, 0, 0, 0, 0, -20, 176, 240, (byte) 0);
if (goldBonus < 3)
{
graphics.drawImage(this.directionImages[goldBonus], getWidth() / 2, 30 + offsetY - 20, 17);
}
// actionFlags[0] gets the last page index; actionFlags[1] is the page shown.
byte lineCount = (byte) (label.length() / 16);
actionFlags[0] = (byte) (lineCount / 7);
graphics.setColor(255, 255, 255);
// Seven 16-character lines per page. For pages below 13, page * 92 / 13 equals page * 7, so page 2
// shows lines 14 to 20.
for (byte line = (byte) (actionFlags[1] * 7); line < (byte) (7 + actionFlags[1] * 92 / 13); line++)
{
// Reaching lineCount means fewer than 16 characters remain; they are drawn as the last line and
// the loop ends. With 40 characters lineCount is 2, so lines 0 and 1 take 0-31 and line 2 takes
// 32-39.
if (line >= lineCount)
{
graphics.drawString(label.substring(line * 16), 13 + offsetX + 20,
80 + (line - actionFlags[1] * 7) * 13 + offsetY, 20);
break;
}
graphics.drawString(label.substring(0 + line * 16, 16 + line * 16), 13 + offsetX + 20,
80 + (line - actionFlags[1] * 7) * 13 + offsetY, 20);
}
Armor.repaintFlag = 0;
}
else
{
if (pendingAction == 1)
{
switch (data.stage)
{
case 0:
title = "  Oberon Desert ";
break;
case 1:
title = "  Reata Plain ";
break;
case 2:
title = "  AZIS City ";
break;
case 3:
title = "  Croa Oil Field ";
break;
case 4:
title = "  Kovnica Kingdom ";
break;
default:
break;
}
graphics.setColor(255, 255, 255);
graphics.drawString(new Integer(data.stage + 1).toString(), 60 + offsetX, 6 + offsetY, 20);
graphics.drawImage(buttonImages[1], 10 + offsetX, 10 + offsetY, 20);
graphics.drawImage(buttonImages[0], screenWidth2 / 2, (screenHeight + 16) / 3, 3);
// Centred on 6 pixels per character: a 12-character title on a 176-pixel width starts at 88 - 36 =
// 52.
graphics.drawString(title.substring(0, titleLength), screenWidth2 / 2 - title.length() * 6 / 2,
(screenHeight + 16) / 3 + 30, 20);
if (largeScreen == 1)
{
graphics.setColor(0, 0, 0);
graphics.fillRect(offsetX, 180 + offsetY, 176, 25);
}
}
// the stage title is typed out one character per frame
if (title.length() > titleLength)
{
// The sound plays on the second typing frame, when titleLength is 1.
if (titleLength == 1 && Armor.soundPlayer.isEnabled())
{
stateManager.play(16);
}
titleLength++;
}
else if (pendingAction == 1)
{
try
{
buttonImages[0] = null;
buttonImages[1] = null;
buttonImages[0] = imageLoader.loadImage(84);
buttonImages[1] = imageLoader.loadImage(85);
}
catch (Exception ex)
{
ex.printStackTrace();
}
pendingAction = 2;
if (progressTmp == 0)
{
loadImages();
}
else
{
portraitImage = null;
try
{
portraitImage = imageLoader.loadImage(112);
}
catch (Exception ex)
{
ex.printStackTrace();
}
loadStage(0);
}
menu = new SlotShopScreen(this);
menu.init();
menu.setPage(1);
// Hands over to the paged text screen with a full redraw, and resets the title counter for the
// next stage.
screenState = 1;
pendingAction = 0;
titleLength = 0;
}
else
{
drawProgress(graphics);
}
}
needsRepaint = 0;
break;
}
default:
break;
}
}
if (failState != 0)
{
drawDestroyed(graphics, (short) (screenWidth2 / 2));
needsRepaint = 0;
return;
}
if (gasFlag != 0 && screenState == 5)
{
drawPanel(graphics, (short) 29, (short) 56, (short) 102, (short) 15);
graphics.drawImage(emptyGasImage, 55 + offsetX, 90 + offsetY, 20);
needsRepaint = 0;
return;
}
if (acquiredItem != 0)
{
drawPanel(graphics, (short) 36, (short) 45, (short) 95, (short) 40);
drawRect(graphics, 0, 0, 0, 50, 87, 84, 18, (byte) 0);
graphics.drawImage(buttonImages[15], 74 + offsetX, 80 + offsetY, 20);
graphics.setColor(255, 255, 255);
String message;
if (acquiredItem == 1)
{
message = "armor acquired";
}
else
{
message = "engine acquired";
}
graphics.drawString(message, 66 + offsetX - 12, 89 + offsetY, 20);
needsRepaint = 0;
return;
}
if (eventState != 0)
{
switch (eventState)
{
// The first reward paint only loads the two dialog images; the panel appears from the next paint.
case 1:
try
{
dialogImages[0] = imageLoader.loadImage(70);
dialogImages[1] = imageLoader.loadImage(71);
}
catch (Exception ex)
{
ex.printStackTrace();
}
eventState = 2;
break;
case 2:
{
drawPanel(graphics, (short) 26, (short) 3, (short) 107, (short) 97);
drawRect(graphics, 109, 109, 85, 36, 40, 61, 80, (byte) 1);
drawRect(graphics, 255, 255, 170, 37, 41, 62, 80, (byte) 1);
drawRect(graphics, 0, 0, 0, 37, 41, 61, 80, (byte) 0);
graphics.setColor(109, 109, 85);
graphics.fillRoundRect(101 + offsetX, 42 + offsetY, 37, 33, 3, 3);
graphics.setColor(255, 255, 170);
graphics.fillRoundRect(102 + offsetX, 43 + offsetY, 36, 32, 3, 3);
graphics.setColor(0, 0, 0);
graphics.fillRoundRect(102 + offsetX, 43 + offsetY, 35, 31, 3, 3);
graphics.setColor(109, 109, 85);
graphics.fillRoundRect(101 + offsetX, 79 + offsetY, 37, 26, 3, 3);
graphics.setColor(255, 255, 170);
graphics.fillRoundRect(102 + offsetX, 80 + offsetY, 36, 27, 3, 3);
graphics.setColor(0, 0, 0);
graphics.fillRoundRect(102 + offsetX, 80 + offsetY, 35, 26, 3, 3);
graphics.drawImage(buttonImages[13], 105 + offsetX, 110 + offsetY, 20);
graphics.drawImage(buttonImages[14], 117 + offsetX, 113 + offsetY, 20);
drawClip(graphics, dialogImages[0], 40, 46, 53, 68, 0, 0);
drawClip(graphics, dialogImages[0], 49, 35, 34, 2, 0, -174);
drawClip(graphics, dialogImages[0], 49, 123, 34, 2, 0, -174);
drawClip(graphics, dialogImages[0], 102, 43, 35, 30, 0, -142);
// An 11-paint cycle: counts 3, 6 and 9 draw the small clip, and the paint that finds 10 draws the
// larger one and restarts at 0.
if (blinkCounter == 10)
{
drawClip(graphics, dialogImages[0], 116, 58, 11, 3, -36, -142);
blinkCounter = 0;
}
else
{
blinkCounter++;
if (blinkCounter % 3 == 0)
{
drawClip(graphics, dialogImages[0], 122, 67, 3, 1, -36, -147);
}
}
if (acquiredItem != 0)
{
switch (data.acquireInfo[0])
{
case 1:
drawClip(graphics, dialogImages[0], 107, 87, 14, 4, -36, -149);
drawClip(graphics, dialogImages[0], 107, 93, 7, 5, -36, -165);
drawClip(graphics, dialogImages[0], 125, 87, 6, 7, -36, -153);
break;
case 2:
drawClip(graphics, dialogImages[0], 104, 87, 14, 4, -36, -149);
drawClip(graphics, dialogImages[0], 104, 93, 12, 5, -36, -160);
drawClip(graphics, dialogImages[0], 128, 88, 6, 7, -36, -153);
break;
default:
break;
}
}
else
{
drawClip(graphics, dialogImages[1], 113, 82, 15, 5, 0, 0);
drawClip(graphics, dialogImages[0], 107, 89, 7, 5, -36, -165);
drawClip(graphics, dialogImages[0], 125, 89, 4, 5, -42, -132);
drawNumber(graphics, data.armorStats[2], (short) 124, (short) 89);
drawNumber(graphics, 7, (short) 134, (short) 89);
drawClip(graphics, dialogImages[0], 104, 98, 12, 5, -36, -160);
drawClip(graphics, dialogImages[0], 125, 98, 4, 5, -42, -132);
drawNumber(graphics, data.engineStats[4], (short) 124, (short) 98);
drawNumber(graphics, 6, (short) 134, (short) 98);
}
// armor parts found so far
for (int i = 0; i < 6; i++)
{
if (data.armorFound[i] != 0)
{
if (acquiredItem != 0 && (acquiredItem == 0 || data.acquireInfo[0] == 1)
&& (acquiredItem == 0 || data.acquireInfo[0] != 1 || data.acquireInfo[1] == i)
&& (acquiredItem == 0 || data.acquireInfo[0] != 1 || data.acquireInfo[1] != i || data.acquireInfo[2] != 0))
{
if (data.acquireInfo[0] != 1 || data.acquireInfo[1] != i)
{
continue;
}
data.acquireInfo[2] = 0;
}
else
{
switch (i)
{
case 0:
drawClip(graphics, dialogImages[0], 60, 48, 13, 12, 0, -69);
break;
case 1:
drawClip(graphics, dialogImages[0], 56, 59, 21, 9, -14, -69);
break;
case 2:
drawClip(graphics, dialogImages[0], 60, 70, 13, 16, -29, -84);
break;
case 3:
drawClip(graphics, dialogImages[0], 83, 63, 11, 17, -17, -79);
drawClip(graphics, dialogImages[0], 40, 63, 11, 17, 0, -96);
break;
case 4:
drawClip(graphics, dialogImages[0], 71, 89, 20, 26, -12, -101);
drawClip(graphics, dialogImages[0], 43, 89, 20, 26, -33, -101);
break;
case 5:
drawClip(graphics, dialogImages[0], 78, 52, 16, 14, -36, -69);
drawClip(graphics, dialogImages[0], 40, 52, 16, 14, -81, -17);
break;
default:
break;
}
// The part named by acquireInfo (kind 1 in this loop, index in [1]) gets acquireInfo[2] set once
// it is drawn.
if (data.acquireInfo[0] != 1 || data.acquireInfo[1] != i)
{
continue;
}
data.acquireInfo[2] = 1;
}
}
}
// engine parts found so far
for (int i = 0; i < 5; i++)
{
if (data.engineFound[i] != 0)
{
if (acquiredItem != 0 && (acquiredItem == 0 || data.acquireInfo[0] == 2)
&& (acquiredItem == 0 || data.acquireInfo[0] != 2 || data.acquireInfo[1] == i)
&& (acquiredItem == 0 || data.acquireInfo[0] != 2 || data.acquireInfo[1] != i || data.acquireInfo[2] != 0))
{
if (data.acquireInfo[0] != 2 || data.acquireInfo[1] != i)
{
continue;
}
data.acquireInfo[2] = 0;
}
else
{
switch (i)
{
case 0:
drawClip(graphics, dialogImages[0], 58, 59, 8, 13, 0, -128);
break;
case 1:
drawClip(graphics, dialogImages[0], 66, 59, 8, 13, 0, -114);
break;
case 2:
drawClip(graphics, dialogImages[0], 60, 74, 13, 11, -26, -128);
break;
case 3:
drawClip(graphics, dialogImages[0], 83, 71, 9, 9, -44, -84);
drawClip(graphics, dialogImages[0], 44, 71, 9, 9, -44, -84);
break;
case 4:
drawClip(graphics, dialogImages[0], 73, 92, 16, 12, -9, -125);
drawClip(graphics, dialogImages[0], 44, 92, 16, 12, -9, -125);
break;
default:
break;
}
if (data.acquireInfo[0] != 2 || data.acquireInfo[1] != i)
{
continue;
}
data.acquireInfo[2] = 1;
}
}
}
drawClip(graphics, dialogImages[0], 41, 13 + scanOffset + 29, 54, 1, 0, -173);
drawRect(graphics, 73, 146, 0, 36, 42 + scanOffset, 41, 13 + scanOffset + 29, (byte) 5);
drawRect(graphics, 73, 146, 0, 92, 42 + scanOffset, 97, 13 + scanOffset + 29, (byte) 5);
// scan line sweeps down to 80 and back up to 0
switch (scanDirection)
{
case 0:
if (scanOffset < 80)
{
scanOffset = (byte) (scanOffset + 5);
break;
}
scanDirection = 1;
scanOffset = (byte) (scanOffset - 5);
break;
case 1:
if (scanOffset > 0)
{
scanOffset = (byte) (scanOffset - 5);
break;
}
scanDirection = 0;
scanOffset = (byte) (scanOffset + 5);
break;
default:
needsRepaint = 0;
Armor.repaintFlag = 0;
return;
}
break;
}
default:
break;
}
needsRepaint = 0;
Armor.repaintFlag = 0;
return;
}
// The message box shows only on board screens, once the board has been drawn. A null label throws
// inside the try and is only printed.
if (mapDrawn == 1 && hintShown == 1 && (screenState == 0 || screenState == 5))
{
graphics.drawImage(portraitImage, 109 + offsetX, 58 + offsetY, 20);
drawRect(graphics, 82, 66, 0, 8, 113, 159, 61, (byte) 0);
drawRect(graphics, 255, 255, 255, 9, 114, 160, 58, (byte) 0);
drawRect(graphics, 182, 182, 170, 10, 115, 157, 56, (byte) 0);
drawRect(graphics, 0, 0, 0, 11, 116, 154, 54, (byte) 0);
graphics.setColor(255, 255, 255);
try
{
// Same 50-character paging as the text screen.
byte pageCount = (byte) (label.length() / 50);
actionFlags[0] = pageCount;
drawWrappedText(graphics,
actionFlags[1] * 50 < label.length() - 50 ? label.substring(0 + actionFlags[1] * 50, 50 + actionFlags[1] * 50)
: label.substring(actionFlags[1] * 50), 13 + offsetX, 120 + offsetY, 150, 160, 14);
}
catch (Exception ex)
{
ex.printStackTrace();
}
Armor.repaintFlag = 0;
needsRepaint = 0;
}
if (gridFlagJ != 0)
{
// On the first pause frame the screen was drawn above. From here on only the menu is drawn.
if (gridFlagJ == 2)
{
gridFlagJ = 1;
}
switch (menuPage)
{
case 0:
drawRect(graphics, 0, 191, 191, 0, 100, 85, 76, (byte) 0);
drawRect(graphics, 0, 0, 160, 2, 102, 81, 72, (byte) 0);
graphics.setColor(255, 255, 255);
graphics.drawString("1.continue", 11 + offsetX, 104 + offsetY, 20);
graphics.drawString("2.help", 11 + offsetX, 117 + offsetY, 20);
graphics.drawString("3.option", 11 + offsetX, 130 + offsetY, 20);
graphics.drawString("4.mainmenu", 11 + offsetX, 143 + offsetY, 20);
graphics.drawString("5.exit", 11 + offsetX, 156 + offsetY, 20);
// Cursor rows match the 13-pixel line spacing, so menuCursor 0 to 4 points at items 1 to 5.
graphics.drawImage(cursorImages2[11], 4 + offsetX, 108 + menuCursor * 13 + offsetY, 20);
break;
case 1:
{
graphics.setColor(0, 0, 0);
graphics.fillRect(0 + offsetX, 0 + offsetY, 176, 240);
// Help uses 16-character lines, 8 per page; actionFlags[0] is the last page index.
byte lineCount = (byte) (label.length() / 16);
actionFlags[0] = (byte) (lineCount / 8);
graphics.setColor(255, 255, 255);
graphics.drawString("[help]", 88, 3 + offsetY, 17);
byte line = (byte) (0 + actionFlags[1] * 8);
while (line < (byte) (8 + actionFlags[1] * 8))
{
if (line < lineCount)
{
if (label == null)
{
return;
}
graphics.drawString(label.substring(0 + line * 16, 16 + line * 16), 88,
32 + (line - actionFlags[1] * 8) * 13 + offsetY, 17);
line++;
continue;
}
if (label == null)
{
return;
}
graphics.drawString(label.substring(line * 16), 88, 32 + (line - actionFlags[1] * 8) * 13, 17);
break;
}
graphics.drawString("cancel", 120, 170, 20);
// Up arrow on any page but the first, down arrow on any page but the last.
if (actionFlags[1] != 0)
{
graphics.drawImage(cursorImages[0], 162 + offsetX - 15, 48 + offsetY - 15, 20);
}
if (actionFlags[0] != actionFlags[1])
{
graphics.drawImage(cursorImages[1], 162 + offsetX - 15, 148 + offsetY - 15, 20);
}
break;
}
case 2:
{
drawRect(graphics, 0, 191, 191, 0, 100, 85, 76, (byte) 0);
drawRect(graphics, 0, 0, 160, 2, 102, 81, 72, (byte) 0);
graphics.setColor(255, 255, 255);
graphics.drawString("1.continue", 11 + offsetX, 104 + offsetY, 20);
graphics.drawString("2.help", 11 + offsetX, 117 + offsetY, 20);
graphics.drawString("3.option", 11 + offsetX, 130 + offsetY, 20);
graphics.drawString("4.mainmenu", 11 + offsetX, 143 + offsetY, 20);
graphics.drawString("5.exit", 11 + offsetX, 156 + offsetY, 20);
graphics.drawImage(cursorImages2[11], 4 + offsetX, 108 + menuCursor * 13 + offsetY, 20);
graphics.setColor(0, 191, 191);
graphics.fillRoundRect(38 + offsetX, 10 + offsetY, 100, 39, 5, 5);
graphics.setColor(0, 0, 160);
graphics.fillRoundRect(40 + offsetX, 13 + offsetY, 96, 33, 5, 5);
graphics.setColor(255, 255, 0);
graphics.drawString("1.sound:", 45 + offsetX, 15 + offsetY, 20);
graphics.drawString("2.speed:", 45 + offsetX, 29 + offsetY, 20);
graphics.setColor(255, 0, 0);
String soundText;
if (Armor.soundOn == 0)
{
soundText = "OFF";
}
else
{
soundText = "ON";
}
graphics.drawString(soundText, 99 + offsetX + 10, 15 + offsetY, 20);
// one bar per speed step
for (byte bar = 0; bar <= Armor.speedLevel; bar++)
{
drawRect(graphics, 255, 0, 0, 97 + bar * 3 + 3 + 10, 33, 2, 7, (byte) 0);
}
break;
}
default:
break;
}
}
}
catch (Exception ex)
{
// Any drawing exception is printed, and needsRepaint is still cleared below.
ex.printStackTrace();
}
needsRepaint = 0;
}
}
