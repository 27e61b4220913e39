import com.boragame.utils.j2me.ImageLoader;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas
{
short offsetX;
short offsetY;
short screenWidth = 176;
short mapOffsetX;
int screenWidth2;
int screenHeight;
SoundPlayer config;
short[] unitActions;
byte[] unitFlags;
byte drawPhase;
/**
 * Selects what paint draws: 0 board, 1 paged text, 2 shop menu, 3 save and slot-machine menu, 4
 * and 7 loading, 5 and 6 battle board, 8 stage title or ending.
 */
byte screenState;
byte gasEmpty;
byte saveOption;
byte researchState;
byte researchIndex;
byte sectorX;
byte sectorY;
byte showOverlay;
byte subState;
byte battlePhase;
byte battleAnim;
byte destroyedState;
byte auxFlag;
byte combatState;
byte stageClearState;
byte retreatState;
byte textBgCleared;
byte screenCleared;
byte stageSummary;
byte markersHidden;
byte titleLength;
byte takenTiles;
byte auxCounter;
byte endingMode;
byte endingImage;
byte pauseState;
byte menuCursor;
byte menuPage;
byte shopBusy;
byte shopRedraw;
byte slotActive;
short[] extraValues;
int tickCount;
int tickLimit;
/**
 * [0] holds the last page index and [1] the page shown, for every paged text.
 */
byte[] textPage;
byte messageVisible;
byte mapDrawn;
byte needsRepaint;
byte continueGame;
byte bgCleared;
byte rewardState;
byte blinkCounter;
byte scanOffset;
byte scanDirection;
byte acquiredItem;
byte animStarted;
byte markerState;
ImageLoader imageLoader;
String label;
Random random;
Image portraitImage;
Image[] dialogImages;
Image emptyGasImage;
Image[] spriteImages;
Image[] buttonImages;
Image[] unitImages;
Image[] arrowImages;
Image[] cursorImages2;
Image[] frameImages;
short[][] tileMap;
GameData gameState;
SlotShopScreen menu;
BattleView battleView;
int largeScreen;
int clearTopFlag;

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
graphics.drawImage(frameImages[0], -72 + col * 20 + offsetX, -11 + offsetY + row * 20, 3);
graphics.drawImage(frameImages[0], -72 + col * 20 + offsetX + 260, -11 + offsetY + row * 20, 3);
}
}
graphics.drawImage(frameImages[1], 0 + offsetX, 180 + offsetY, 20);
}
else if (clearTopFlag == 1)
{
graphics.setColor(0, 0, 0);
graphics.fillRect(0, 0, screenWidth2, 12);
}
// pauseState 1 skips all screen drawing, so the frame under the pause menu stays as it was
// painted. pauseState 2 draws the screen once and is turned into 1 further down.
if (pauseState != 1)
{
switch (screenState)
{
case 0:
if (gasEmpty != 0)
{
drawPanel(graphics, (short) 16, (short) 35, (short) 95, (short) 23);
graphics.setColor(0, 0, 0);
graphics.drawString("Empty Gas", 38 + offsetX, 40 + offsetY, 20);
needsRepaint = 0;
return;
}
if (drawPhase == 0)
{
fillBox(graphics, 0, 0, 0, 0, 0, 128, 112, (byte) 0);
screenCleared = 0;
drawBoard(graphics);
drawStatusBar(graphics);
gameState.lastX[0] = gameState.unitX[0];
gameState.lastY[0] = gameState.unitY[0];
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
spriteImages[31] = null;
spriteImages[28] = null;
spriteImages[29] = null;
spriteImages[30] = null;
spriteImages[31] = imageLoader.loadImage(181);
spriteImages[28] = imageLoader.loadImage(284);
spriteImages[29] = imageLoader.loadImage(381);
spriteImages[30] = imageLoader.loadImage(388);
// This is set only after all four loads succeed. A failed load retries on the next paint, and the
// money is credited only once.
stageClearState = 2;
// Reward is 100 per rewardUnits less repairCost, so 3 units with a repair cost of 120 add 180.
// Only the upper bound of 99999999 is enforced.
gameState.money += gameState.rewardUnits * 100 - gameState.repairCost;
if (gameState.money > 99999999)
{
gameState.money = 99999999;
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
graphics.drawImage(spriteImages[30], 69 + offsetX, 68 + offsetY, 20);
graphics.drawImage(buttonImages[13], 72 + offsetX, 103 + offsetY, 20);
fillBox(graphics, 0, 0, 0, 45, 75, 84, 25, (byte) 0);
graphics.drawImage(spriteImages[28], 47 + offsetX, 78 + offsetY, 20);
graphics.drawImage(spriteImages[31], 47 + offsetX, 85 + offsetY, 20);
graphics.drawImage(spriteImages[29], 47 + offsetX, 92 + offsetY, 20);
graphics.drawImage(buttonImages[14], 84 + offsetX, 106 + offsetY, 20);
}
catch (Exception ex)
{
ex.printStackTrace();
}
drawNumber(graphics, gameState.rewardUnits, (short) 123, (short) 78);
drawNumber(graphics, gameState.rewardUnits * 100, (short) 123, (short) 85);
drawNumber(graphics, gameState.repairCost, (short) 123, (short) 92);
Armor.repaintFlag = 0;
needsRepaint = 0;
return;
}
if (showOverlay == 1)
{
drawOverlay(graphics);
}
drawUnit(graphics, (byte) 0);
// Tiles are 20 pixels and anchor 3 centres the image, hence the +10. A unit at column 3 with no
// shift and zero offsets is centred at x 78.
graphics.drawImage(this.unitImages[gameState.unitFacing[0] - 1], gameState.unitX[0] * 20 + 8 + 10 + gameState.unitShiftX[0] + mapOffsetX,
gameState.unitY[0] * 20 + 6 + 10 + gameState.unitShiftY[0] + offsetY, 3);
updateUnits((byte) 0);
if (researchState == 2)
{
drawPanel(graphics, (short) 27, (short) 42, (short) 95, (short) 35);
graphics.drawImage(spriteImages[26], 45 + offsetX, 72 + offsetY, 20);
graphics.setColor(0, 0, 0);
graphics.drawString("Research finish", 44 + offsetX, 91 + offsetY - 3, 20);
if (largeScreen == 1)
{
fillBox(graphics, 109, 109, 85, 68 + offsetX - 72, 73 + offsetY - 20, 53, 13, (byte) 1);
fillBox(graphics, 255, 255, 170, 69 + offsetX - 72, 74 + offsetY - 20, 53, 13, (byte) 1);
fillBox(graphics, 82, 66, 0, 69 + offsetX - 72, 74 + offsetY - 20, 53, 13, (byte) 0);
}
else
{
fillBox(graphics, 109, 109, 85, 68 + offsetX, 55 + offsetY, 53, 13, (byte) 1);
fillBox(graphics, 255, 255, 170, 69 + offsetX, 56 + offsetY, 53, 13, (byte) 1);
fillBox(graphics, 82, 66, 0, 69 + offsetX, 56 + offsetY, 53, 13, (byte) 0);
}
graphics.drawImage(spriteImages[27], 37 + spriteImages[26].getWidth() / 2 + 8 + offsetX,
44 + spriteImages[26].getHeight() / 2 + 28 + offsetY, 3);
graphics.setColor(255, 219, 0);
// researchIndex is 1-based here; 0 would index -1.
graphics.drawString(gameState.researchNames[this.researchIndex - 1], 71 + offsetX, 75 + offsetY, 20);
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
// Pages hold 50 characters, and textPage[0] gets the last page index. A page takes a full
// 50-character slice only while more than 50 characters remain from its start. With 120
// characters, page 1 is 50-99 and page 2 runs from 100 to the end.
int pageCount = label.length() / 50;
if (textBgCleared == 0)
{
graphics.setColor(0, 0, 0);
graphics.fillRect(0 + offsetX, 0 + offsetY, 176, 240);
textBgCleared = 1;
}
textPage[0] = (byte) pageCount;
String pageText = textPage[1] * 50 < label.length() - 50 ? label.substring(0 + textPage[1] * 50, 50 + textPage[1] * 50)
: label.substring(textPage[1] * 50);
if (drawPhase == 0)
{
menu.drawBackground(graphics, (short) screenWidth2, (short) (screenHeight + 16));
drawBorder(graphics, 0);
}
fillBox(graphics, 0, 0, 0, 13, 120, 116, 48, (byte) 0);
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
// The shop text is skipped only when textState is 1, shopMode is 0, shopBusy is not 1, gasEmpty is
// 0 and researchState is not 1.
if (menu.textState != 1 || menu.shopMode != 0 || shopBusy == 1 || gasEmpty != 0 || researchState == 1)
{
if (drawPhase == 0 && (menu.shopMode == 0 || shopRedraw == 1))
{
menu.drawBackground(graphics, (short) screenWidth2, (short) (screenHeight + 16));
// drawPhase 1 keeps the background from being redrawn on each paint.
drawPhase = 1;
}
if (menu.dialogMode != 0)
{
menu.drawDialog(graphics);
shopRedraw = 0;
}
else
{
fillBox(graphics, 0, 0, 0, 18, 128, 127, 45, (byte) 0);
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
if (drawPhase == 0)
{
menu.drawBackground(graphics, (short) screenWidth2, (short) (screenHeight + 16));
drawPhase = 1;
}
if (menu.dialogMode == 1)
{
drawPanel(graphics, (short) 26, (short) 61, (short) 102, (short) 19);
// saveOption 3 shows the saved message. Otherwise two choices are drawn, with the cursor on the
// left for 1 and on the right for any other value.
if (saveOption != 3)
{
graphics.drawImage(menu.images[29], 50 + offsetX, 93 + offsetY, 20);
graphics.drawImage(menu.images[29], 91 + offsetX, 93 + offsetY, 20);
graphics.drawImage(menu.images[30], 62 + offsetX, 96 + offsetY, 20);
graphics.drawImage(menu.images[32], 102 + offsetX, 96 + offsetY, 20);
if (saveOption == 1)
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
else if (slotActive == 0)
{
fillBox(graphics, 0, 0, 0, 18, 128, 122, 30, (byte) 0);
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
if (slotActive == 1)
{
menu.drawSlotMachine(graphics, (short) screenWidth2, (short) (screenHeight + 16));
shopRedraw = 0;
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
if (battlePhase != 0 && animStarted == 0)
{
animStarted = 1;
}
// drawPhase 0 adds the status bar; both 0 and 5 redraw the whole board.
if (drawPhase == 0 || drawPhase == 5)
{
if (drawPhase == 0)
{
drawStatusBar(graphics);
graphics.setColor(255, 255, 255);
battleView.refreshFlag = 0;
}
drawBoard(graphics);
// In screenState 5 with weapon type 1 or 2, each board redraw adds one to itemCounts[3], up to 26,
// and to weaponStates[weaponType + 7]. drawPhase 5 keeps this redraw path running on later frames.
if ((gameState.weaponType == 1 || gameState.weaponType == 2) && screenState == 5 && gameState.itemCounts[3] < 26)
{
gameState.itemCounts[3]++;
gameState.weaponStates[gameState.weaponType + 7]++;
drawPhase = 5;
}
}
if (drawPhase != 0)
{
// redraw only the tiles marked dirty
for (short col = 0; col < 8; col++)
{
for (short row = 0; row < 7; row++)
{
// && binds tighter than ||, so a tile is redrawn when it is marked dirty, or when it is in row 0
// while battlePhase is 2 or 4. The flag is cleared once the tile is drawn, so each dirty tile is
// painted once.
if (battleView.dirtyTiles[row][col] != 0 || battlePhase == 2 && row == 0 || battlePhase == 4 && row == 0)
{
drawTile(graphics, col, row, tileMap[row][col]);
battleView.dirtyTiles[row][col] = 0;
}
}
}
}
if (stageSummary == 0 && gasEmpty == 0 && acquiredItem == 0 && rewardState == 0)
{
if (battleAnim == 0 && destroyedState == 0 && combatState == 0 && retreatState == 0)
{
// Unit 0 is always drawn; units 1 to 5 only when their unitStates entry is nonzero. The tens digit
// of that entry picks the behaviour and the units digit goes to moveUnit, so 83 means code 8 with
// 3. Code 8 units don't move, and they turn to a random facing while their unitActions entry is 0.
for (byte unit = 0; unit < 6; unit++)
{
if (unit == 0 || battleView.unitStates[unit] != 0)
{
if (unit != 0 && battleView.unitStates[unit] / 10 != 8)
{
moveUnit(gameState.unitX[unit], gameState.unitY[unit], unit, (byte) (battleView.unitStates[unit] % 10));
}
else if (battleView.unitStates[unit] / 10 == 8 && unitActions[unit] == 0)
{
// nextInt() % 8 lies in -7..7, so abs gives 0..7 and the facing lands in 1..8. It is 1-based
// because unit 0's facing indexes unitImages[facing - 1].
gameState.unitFacing[unit] = (byte) (Math.abs(random.nextInt() % 8) + 1);
}
drawUnit(graphics, unit);
}
}
// Spot rows hold stage + 1, sectorX, sectorY, tile column, tile row and an index into the found
// array. The first spot in this stage and sector ends the search, and its marker shows only if
// that part is not yet found. Each non-matching slot sets markerState to 1, and a pass left at 1
// stops this search on later frames.
if (battlePhase == 0 && markersHidden == 0 && markerState != 1)
{
for (int i = 0; i < 6; i++)
{
if (gameState.armorSpots[i][0] == gameState.stage + 1 && gameState.armorSpots[i][1] == sectorX && gameState.armorSpots[i][2] == sectorY)
{
if (gameState.armorFound[gameState.armorSpots[i][5]] == 0)
{
graphics.drawImage(battleView.markerImages[5], gameState.armorSpots[i][3] * 20 + 8 + mapOffsetX,
gameState.armorSpots[i][4] * 20 + 6 + offsetY, 20);
markerState = 2;
}
break;
}
// Engine spots are checked only for indices 0 to 4.
if (i < 5 && gameState.engineSpots[i][0] == gameState.stage + 1 && gameState.engineSpots[i][1] == sectorX && gameState.engineSpots[i][2] == sectorY)
{
if (gameState.engineFound[gameState.engineSpots[i][5]] == 0)
{
graphics.drawImage(battleView.markerImages[5], gameState.engineSpots[i][3] * 20 + 8 + mapOffsetX,
gameState.engineSpots[i][4] * 20 + 6 + offsetY, 20);
markerState = 2;
}
break;
}
markerState = 1;
}
}
// unitDeath 0 draws the live unit. 1 shows blastImages[6] and then [7] over two paints, then
// becomes 2, which ends the player's action and raises destroyedState.
if (battleView.unitDeath[0] == 0)
{
graphics.drawImage(this.unitImages[gameState.unitFacing[0] - 1], gameState.unitX[0] * 20 + 8 + 10 + gameState.unitShiftX[0] + mapOffsetX,
gameState.unitY[0] * 20 + 6 + 10 + gameState.unitShiftY[0] + offsetY, 3);
if (gameState.weaponType != 5 && gameState.weaponStates[gameState.weaponType] == 2)
{
battleView.drawWeapon(graphics, gameState.unitFacing[0], gameState.weaponType, (short) (gameState.unitX[0] * 20 + 8 + gameState.unitShiftX[0] + mapOffsetX),
(short) (gameState.unitY[0] * 20 + 6 + gameState.unitShiftY[0] + offsetY), (byte) 0);
}
}
else if (battleView.unitDeath[0] != 2)
{
graphics.drawImage(battleView.blastImages[6 + battleView.blastFrame[0]], gameState.unitX[0] * 20 + 8 + 10 + mapOffsetX,
gameState.unitY[0] * 20 + 6 + 10 + offsetY, 3);
if (battleView.blastFrame[0] == 0)
{
battleView.blastFrame[0] = 1;
}
else
{
battleView.unitDeath[0] = 2;
battleView.blastFrame[0] = 0;
unitActions[0] = 0;
showOverlay = 0;
destroyedState = 1;
}
}
battleView.drawEffects(graphics);
// Actions 1 and 3 are drawn below; any other nonzero action draws only the projectile. When
// attackStates[0] is 2, weapon type 0 uses the plain shot, types 1, 3 and 4 the heavy shot, and
// other types nothing.
if (unitActions[0] != 1 && unitActions[0] != 3)
{
if (unitActions[0] != 0)
{
if (battleView.attackStates[0] == 2)
{
switch (gameState.weaponType + 1)
{
case 1:
battleView.drawShot(graphics, gameState.shotFacing, (byte) 0, gameState.shotX, (short) (gameState.shotY + offsetY));
break;
case 2:
case 4:
case 5:
battleView.drawHeavyShot(graphics, gameState.shotFacing, (byte) (gameState.weaponType + 1), (byte) 0, gameState.shotX,
(short) (gameState.shotY + offsetY));
break;
default:
break;
}
}
else
{
battleView.drawShot(graphics, gameState.shotFacing, (byte) 0, gameState.shotX, (short) (gameState.shotY + offsetY));
}
}
}
else if (gameState.weaponType != 2 && gameState.weaponType != 6)
{
}
if (unitActions[0] == 1)
{
if (gameState.weaponType == 5)
{
battleView.drawLaser(graphics);
}
else if (gameState.weaponType == 2)
{
battleView.drawBeam(graphics);
}
else
{
battleView.drawAttack(graphics, gameState.unitFacing[0], (byte) (gameState.weaponType + 1), (byte) 0,
(short) (gameState.unitX[0] * 20 + 8 + gameState.unitShiftX[0] + mapOffsetX),
(short) (gameState.unitY[0] * 20 + 6 + gameState.unitShiftY[0] + offsetY), (byte) 0);
if (gameState.weaponType == 0)
{
battleView.drawShot(graphics, gameState.shotFacing, (byte) 0, gameState.shotX, (short) (gameState.shotY + offsetY));
}
}
}
else if (unitActions[0] == 3)
{
battleView.drawAttack(graphics, gameState.unitFacing[0], (byte) 0, (byte) 0,
(short) (gameState.unitX[0] * 20 + 8 + gameState.unitShiftX[0] + mapOffsetX),
(short) (gameState.unitY[0] * 20 + 6 + gameState.unitShiftY[0] + offsetY), (byte) 0);
battleView.drawShot(graphics, gameState.shotFacing, (byte) 0, gameState.shotX, (short) (gameState.shotY + offsetY));
}
updateUnits((byte) 0);
if (showOverlay == 1)
{
drawOverlay(graphics);
}
Armor.repaintFlag = 0;
break;
}
// Only one of these is drawn, in this priority. Retreat also clears the overlay and battlePhase on
// every frame it shows.
if (combatState != 0)
{
battleView.drawCombat(graphics);
}
else if (battleAnim != 0)
{
battleView.drawBattleScene(graphics, (short) (screenWidth2 / 2), (short) ((screenHeight + 16) / 2));
}
else if (retreatState != 0)
{
showOverlay = 0;
battlePhase = 0;
battleView.drawRetreat(graphics);
}
else if (destroyedState != 0)
{
drawDestroyed(graphics, (short) (screenWidth2 / 2));
}
// Returns before the overlays and the pause menu further down.
needsRepaint = 0;
return;
}
// Reached when a summary, empty-gas, acquired-item or reward flag suppressed the battle drawing
// above.
if (stageSummary != 0)
{
drawPanel(graphics, (short) 24, (short) 6, (short) 112, (short) 133);
fillBox(graphics, 0, 0, 0, 35, 46, 106, 108, (byte) 0);
graphics.drawImage(buttonImages[15], 63 + offsetX, 38 + offsetY, 20);
graphics.drawImage(buttonImages[13], 77 + offsetX, 155 + offsetY, 20);
graphics.drawImage(buttonImages[14], 89 + offsetX, 158 + offsetY, 20);
graphics.setColor(255, 255, 255);
graphics.drawString(new StringBuffer().append("STAGE ")
.append(new Integer(gameState.stage + 1).toString()).toString(), 98 + offsetX, 75 + offsetY, 20);
graphics.drawString("map taked:", 38 + offsetX, 111 + offsetY - 2, 20);
graphics.drawString("destroy unit:", 38 + offsetX, 126 + offsetY - 2, 20);
graphics.drawString("battle time:", 38 + offsetX, 141 + offsetY - 2, 20);
countTakenTiles();
drawBorder(graphics, 20);
// Percentage of 36 tiles, truncated: 27 taken tiles show 75%, 10 show 27%.
graphics.drawString(new StringBuffer().append(new Integer(100 * takenTiles / 36).toString())
.append("%").toString(), 98 + offsetX + 5, 110 + offsetY - 2, 20);
graphics.drawString(new Integer(gameState.destroyedCount).toString(), 98 + offsetX + 5, 125 + offsetY - 2, 20);
graphics.drawString(new StringBuffer().append(new Integer(gameState.battleDays).toString()).append("date")
.toString(), 98 + offsetX, 140 + offsetY - 2, 20);
stageSummary = 2;
}
needsRepaint = 0;
break;
case 8:
{
String title = "";
if (drawPhase == 0)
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
// Runs only while drawPhase is 0. The stage intro loads the picture at 307 + stage.
if (endingMode == 0)
{
buttonImages[0] = null;
buttonImages[1] = null;
buttonImages[0] = imageLoader.loadImage(307 + gameState.stage);
buttonImages[1] = imageLoader.loadImage(390);
}
else
{
// The ending drops the sprite and button arrays and three unit images. It then requests collection
// before loading images 206 to 208 into unitImages.
spriteImages = null;
buttonImages = null;
this.unitImages[2] = null;
this.unitImages[1] = null;
this.unitImages[0] = null;
System.gc();
releaseImages((byte) 5);
for (int i = 0; i < 3; i++)
{
this.unitImages[i] = imageLoader.loadImage(206 + i);
}
config.play(11);
}
}
catch (Exception ex)
{
ex.printStackTrace();
}
drawPhase = 1;
}
if (endingMode != 0)
{
fillBox(graphics, 0, 0, 0, 0, -20, 176, 240, (byte) 0);
if (endingImage < 3)
{
graphics.drawImage(this.unitImages[endingImage], getWidth() / 2, 30 + offsetY - 20, 17);
}
// textPage[0] gets the last page index; textPage[1] is the page shown.
byte lineCount = (byte) (label.length() / 16);
textPage[0] = (byte) (lineCount / 7);
graphics.setColor(255, 255, 255);
// Seven 16-character lines per page. For pages below 13, page * 92 / 13 equals page * 7, so page 2
// shows lines 14 to 20.
for (byte line = (byte) (textPage[1] * 7); line < (byte) (7 + textPage[1] * 92 / 13); line++)
{
// Reaching lineCount means fewer than 16 characters remain; they are drawn as the last line and
// the loop ends. With 40 characters lineCount is 2, so lines 0 and 1 take 0-31 and line 2 takes
// 32-39.
if (line >= lineCount)
{
graphics.drawString(label.substring(line * 16), 13 + offsetX + 20,
80 + (line - textPage[1] * 7) * 13 + offsetY, 20);
break;
}
graphics.drawString(label.substring(0 + line * 16, 16 + line * 16), 13 + offsetX + 20,
80 + (line - textPage[1] * 7) * 13 + offsetY, 20);
}
Armor.repaintFlag = 0;
}
else
{
if (drawPhase == 1)
{
switch (gameState.stage)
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
graphics.drawString(new Integer(gameState.stage + 1).toString(), 60 + offsetX, 6 + offsetY, 20);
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
config.play(16);
}
titleLength++;
}
else if (drawPhase == 1)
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
drawPhase = 2;
if (continueGame == 0)
{
startStage();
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
loadSavedStage(0);
}
menu = new SlotShopScreen(this);
menu.init();
menu.setPage(1);
// Hands over to the paged text screen with a full redraw, and resets the title counter for the
// next stage.
screenState = 1;
drawPhase = 0;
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
if (destroyedState != 0)
{
drawDestroyed(graphics, (short) (screenWidth2 / 2));
needsRepaint = 0;
return;
}
if (gasEmpty != 0 && screenState == 5)
{
drawPanel(graphics, (short) 29, (short) 56, (short) 102, (short) 15);
graphics.drawImage(emptyGasImage, 55 + offsetX, 90 + offsetY, 20);
needsRepaint = 0;
return;
}
if (acquiredItem != 0)
{
drawPanel(graphics, (short) 36, (short) 45, (short) 95, (short) 40);
fillBox(graphics, 0, 0, 0, 50, 87, 84, 18, (byte) 0);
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
if (rewardState != 0)
{
switch (rewardState)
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
rewardState = 2;
break;
case 2:
{
drawPanel(graphics, (short) 26, (short) 3, (short) 107, (short) 97);
fillBox(graphics, 109, 109, 85, 36, 40, 61, 80, (byte) 1);
fillBox(graphics, 255, 255, 170, 37, 41, 62, 80, (byte) 1);
fillBox(graphics, 0, 0, 0, 37, 41, 61, 80, (byte) 0);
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
switch (gameState.acquireInfo[0])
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
drawNumber(graphics, gameState.armorStats[2], (short) 124, (short) 89);
drawNumber(graphics, 7, (short) 134, (short) 89);
drawClip(graphics, dialogImages[0], 104, 98, 12, 5, -36, -160);
drawClip(graphics, dialogImages[0], 125, 98, 4, 5, -42, -132);
drawNumber(graphics, gameState.engineStats[4], (short) 124, (short) 98);
drawNumber(graphics, 6, (short) 134, (short) 98);
}
// armor parts found so far
for (int i = 0; i < 6; i++)
{
if (gameState.armorFound[i] != 0)
{
if (acquiredItem != 0 && (acquiredItem == 0 || gameState.acquireInfo[0] == 1)
&& (acquiredItem == 0 || gameState.acquireInfo[0] != 1 || gameState.acquireInfo[1] == i)
&& (acquiredItem == 0 || gameState.acquireInfo[0] != 1 || gameState.acquireInfo[1] != i || gameState.acquireInfo[2] != 0))
{
if (gameState.acquireInfo[0] != 1 || gameState.acquireInfo[1] != i)
{
continue;
}
gameState.acquireInfo[2] = 0;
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
if (gameState.acquireInfo[0] != 1 || gameState.acquireInfo[1] != i)
{
continue;
}
gameState.acquireInfo[2] = 1;
}
}
}
// engine parts found so far
for (int i = 0; i < 5; i++)
{
if (gameState.engineFound[i] != 0)
{
if (acquiredItem != 0 && (acquiredItem == 0 || gameState.acquireInfo[0] == 2)
&& (acquiredItem == 0 || gameState.acquireInfo[0] != 2 || gameState.acquireInfo[1] == i)
&& (acquiredItem == 0 || gameState.acquireInfo[0] != 2 || gameState.acquireInfo[1] != i || gameState.acquireInfo[2] != 0))
{
if (gameState.acquireInfo[0] != 2 || gameState.acquireInfo[1] != i)
{
continue;
}
gameState.acquireInfo[2] = 0;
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
if (gameState.acquireInfo[0] != 2 || gameState.acquireInfo[1] != i)
{
continue;
}
gameState.acquireInfo[2] = 1;
}
}
}
drawClip(graphics, dialogImages[0], 41, 13 + scanOffset + 29, 54, 1, 0, -173);
fillBox(graphics, 73, 146, 0, 36, 42 + scanOffset, 41, 13 + scanOffset + 29, (byte) 5);
fillBox(graphics, 73, 146, 0, 92, 42 + scanOffset, 97, 13 + scanOffset + 29, (byte) 5);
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
if (mapDrawn == 1 && messageVisible == 1 && (screenState == 0 || screenState == 5))
{
graphics.drawImage(portraitImage, 109 + offsetX, 58 + offsetY, 20);
fillBox(graphics, 82, 66, 0, 8, 113, 159, 61, (byte) 0);
fillBox(graphics, 255, 255, 255, 9, 114, 160, 58, (byte) 0);
fillBox(graphics, 182, 182, 170, 10, 115, 157, 56, (byte) 0);
fillBox(graphics, 0, 0, 0, 11, 116, 154, 54, (byte) 0);
graphics.setColor(255, 255, 255);
try
{
// Same 50-character paging as the text screen.
byte pageCount = (byte) (label.length() / 50);
textPage[0] = pageCount;
drawWrappedText(graphics,
textPage[1] * 50 < label.length() - 50 ? label.substring(0 + textPage[1] * 50, 50 + textPage[1] * 50)
: label.substring(textPage[1] * 50), 13 + offsetX, 120 + offsetY, 150, 160, 14);
}
catch (Exception ex)
{
ex.printStackTrace();
}
Armor.repaintFlag = 0;
needsRepaint = 0;
}
if (pauseState != 0)
{
// On the first pause frame the screen was drawn above. From here on only the menu is drawn.
if (pauseState == 2)
{
pauseState = 1;
}
switch (menuPage)
{
case 0:
fillBox(graphics, 0, 191, 191, 0, 100, 85, 76, (byte) 0);
fillBox(graphics, 0, 0, 160, 2, 102, 81, 72, (byte) 0);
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
// Help uses 16-character lines, 8 per page; textPage[0] is the last page index.
byte lineCount = (byte) (label.length() / 16);
textPage[0] = (byte) (lineCount / 8);
graphics.setColor(255, 255, 255);
graphics.drawString("[help]", 88, 3 + offsetY, 17);
byte line = (byte) (0 + textPage[1] * 8);
while (line < (byte) (8 + textPage[1] * 8))
{
if (line < lineCount)
{
if (label == null)
{
return;
}
graphics.drawString(label.substring(0 + line * 16, 16 + line * 16), 88,
32 + (line - textPage[1] * 8) * 13 + offsetY, 17);
line++;
continue;
}
if (label == null)
{
return;
}
graphics.drawString(label.substring(line * 16), 88, 32 + (line - textPage[1] * 8) * 13, 17);
break;
}
graphics.drawString("cancel", 120, 170, 20);
// Up arrow on any page but the first, down arrow on any page but the last.
if (textPage[1] != 0)
{
graphics.drawImage(arrowImages[0], 162 + offsetX - 15, 48 + offsetY - 15, 20);
}
if (textPage[0] != textPage[1])
{
graphics.drawImage(arrowImages[1], 162 + offsetX - 15, 148 + offsetY - 15, 20);
}
break;
}
case 2:
{
fillBox(graphics, 0, 191, 191, 0, 100, 85, 76, (byte) 0);
fillBox(graphics, 0, 0, 160, 2, 102, 81, 72, (byte) 0);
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
fillBox(graphics, 255, 0, 0, 97 + bar * 3 + 3 + 10, 33, 2, 7, (byte) 0);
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
