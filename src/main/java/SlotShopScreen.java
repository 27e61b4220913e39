/*
 * Draws a menu with a 2x4 shop grid and runs a three-reel slot machine, all onto a shared
 * GameState that supplies drawing helpers, screen offsets and player data such as cash,
 * weaponStats and levels. The constructor and the load methods fill the images, smallImages and
 * arrowImages arrays from the archive held by Armor, and the paint methods only index into them.
 * paintMenu draws the frame and tab list, paintShop draws the grid for submenu 1, 2 or 3, and
 * paintSlots animates the lever and reels and calls spin(). Each paint method rewrites screenState
 * at its end, so later frames skip the static parts until something sets it back to 0, 5 or 6.
 * purchase() applies a weapon level upgrade for the cursor slot.
 */
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.boragame.utils.j2me.ResourceArchive;

public final class SlotShopScreen {

	/**
	 * Shared game object: every drawn coordinate is shifted by its offsetX and offsetY, and cash,
	 * weaponStats and levels are read and changed through its data.
	 */
	GameState game;
	SoundPlayer sound;
	ResourceArchive imageLoader;
	/**
	 * Selects the shop mode in paintShop: 1 is the item grid with shopLabels, 2 the weapon level
	 * view and 3 the research view; 0 makes paintMenu draw the tab list instead.
	 */
	byte submenu;
	/**
	 * Frames left before the win panel appears. spin() sets it to 0 on a win and paintSlots adds 1
	 * per frame, so the panel shows once it is back at 5; 5 is also the start value, so nothing
	 * waits before the first spin.
	 */
	byte winPanelDelay;
	/**
	 * 0 hides the confirmation panel; any other value shows it, with 1 putting the marker on the
	 * left button (x 67) and other values on the right one (x 100).
	 */
	byte confirmChoice;
	/**
	 * In submenu 1, 0 shows the slot's label with its stock or gauges, and any other value shows
	 * the itemDescriptions text instead.
	 */
	byte descriptionShown;
	/**
	 * Counts purchase animation frames 1 to 4; the red bar grows 20 px per frame, so it fills the
	 * 80 px track on the fourth.
	 */
	byte animFrame;
	/**
	 * Highlighted row of the tab list, drawn 8 px per row; in tab 2 it also picks the gauge
	 * picture.
	 */
	byte selectedEntry;
	/**
	 * The cursor moves over a 4-column, 2-row grid, and every table lookup uses slot = cursorCol +
	 * cursorRow * 4, so slot 6 is column 2 of row 1.
	 */
	byte cursorCol;
	byte cursorRow;
	/**
	 * Set to 1 once the pulled lever has been drawn; the next frame with the lever at rest starts
	 * the reels, and a finished spin clears it.
	 */
	byte leverPulled;
	/**
	 * Set to 1 after the static parts of a confirmation panel are drawn, so later frames only
	 * redraw the buttons unless game.showAll is nonzero.
	 */
	byte panelDrawn;
	/**
	 * Row count of the tab list, indexed by game.screenState (the tab), not by this class's
	 * screenState.
	 */
	byte[] entryCounts;
	/**
	 * Image index shown on each reel: 34 to 39 are result symbols, and 40 and 41 are the two
	 * frames swapped while spinning.
	 */
	byte[] reels;
	/**
	 * Redraw state for the paint methods. 0 and 5 make paintMenu draw the full background, 1 and 6
	 * make paintSlots draw the machine and payout table, 7 follows a losing spin and skips the
	 * reel drawing, and 2 is set once paintSlots has drawn a steady frame.
	 */
	byte screenState;
	/**
	 * 2 is the resting lever, drawn as smallImages[10]; any other value is treated as a pulled
	 * lever for one frame and drawn from smallImages[leverFrame + 8].
	 */
	byte leverFrame;
	/**
	 * 2 while the reels spin; the end of a spin sets it back to 0.
	 */
	byte reelState;
	byte[] spinTimer;
	/**
	 * Divisors tried in order by spin() against a random value in 0..9999; the first one that
	 * divides it forces a triple of the matching entry in symbols.
	 */
	int[] jackpotOdds;
	/**
	 * Symbol image index for each jackpotOdds entry; the same index minus 34 selects the payout.
	 */
	byte[] symbols;
	/**
	 * Multiplier for a triple, indexed by symbol image minus 34: three of image 36 pay 10 times
	 * the bet.
	 */
	byte[] payouts;
	/**
	 * This table and the ones after it up to requiredWeapons share the [cursorRow][cursorCol]
	 * layout of the grid.
	 */
	byte[][] researchCosts;
	byte[][] researchDurations;
	byte[][] itemCosts;
	byte[][] itemAmounts;
	byte[][] itemWeights;
	byte[][] maxLevels;
	byte[][] levelFees;
	/**
	 * Index into data.weaponStats that must equal 2 before shop slots 2 to 5 are shown; slot 3
	 * holds 3, so it needs weaponStats[3] == 2.
	 */
	byte[][] requiredWeapons;
	/**
	 * Coin count on the machine; a win pays payouts times bet and a loss resets it to 0.
	 */
	short bet;
	/**
	 * Last win amount; the win panel shows while it is above 0.
	 */
	int winnings;
	/**
	 * Main art: 34 to 48 come from archive entries 234 to 248, 16 to 23 are the grid icons of
	 * submenus 2 and 3, and other slots are filled per stage or panel type by the load methods.
	 */
	Image[] images;
	/**
	 * 0 to 7 are the shop icons, 8 the slot machine background, 9 the picture beside the cash, 10
	 * and up the lever frames chosen by leverFrame + 8, and 12 the win panel picture.
	 */
	Image[] smallImages;
	Image[] arrowImages;
	String[][] shopLabels;
	String[][] weaponNames;
	String[][] researchNames;
	String[][] itemDescriptions;
	String[][] researchDescriptions;
	/**
	 * Number shown in the confirmation panel for shop slots above 1; nothing in this class sets
	 * it.
	 */
	short purchasedAmount;

	/**
	 * Loads all screen images in groups and reports progress after each group through loadingProgress
	 * 7..10 and updateLoadingBar(). An exception stops loading part way, and any later slots stay null.
	 */
	SlotShopScreen(GameState gameState) {
		winPanelDelay = 5;
		entryCounts = new byte[]{0, 2, 4, 3};
		reels = new byte[]{34, 34, 34};
		leverFrame = 2;
		spinTimer = new byte[]{0, 0};
		jackpotOdds = new int[]{9999, 4999, 100, 50, 10, 5};
		symbols = new byte[]{34, 35, 36, 37, 38, 39};
		payouts = new byte[]{100, 12, 10, 8, 4, 2};
		researchCosts = new byte[][]{{1, 2, 2, 2}, {3, 3, 4, 0}};
		researchDurations = new byte[][]{{1, 1, 1, 1}, {1, 1, 1, 0}};
		itemCosts = new byte[][]{{1, 2, 4, 5}, {4, 5, 0, 0}};
		itemAmounts = new byte[][]{{8, 15, 10, 5}, {1, 1, 0, 0}};
		itemWeights = new byte[][]{{0, 0, 1, 4}, {30, 40, 0, 0}};
		maxLevels = new byte[][]{{4, 4, 3, 5}, {0, 0, 0, 0}};
		levelFees = new byte[][]{{10, 15, 15, 20}, {0, 0, 0, 0}};
		requiredWeapons = new byte[][]{{0, 0, 0, 3}, {4, 5, 0, 0}};
		bet = 0;
		images = new Image[49];
		smallImages = new Image[13];
		arrowImages = new Image[2];
		shopLabels = new String[][]{{"Repair     COST:100$  amount:", "GAS        COST:200$  amount:", "ShotGun    COST:400$  amount:", "Grenade    COST:500$  amount:"}, {"MISSLE     COST:1000$  amount:", "T-BOMB     COST:600$  amount:", " ", "EXIT"}};
		weaponNames = new String[][]{{" Machine Gun", " Shot Gun", " Emp Gun", " Scanner"}, {"", "", "", " EXIT"}};
		researchNames = new String[][]{{"Shot Gun", "Emp Gun", "Scanner", "Grenade"}, {"Missle", "T-Bomb", "H-Booster", "EXIT"}};
		itemDescriptions = new String[][]{{"Add 2 HP.", "Add 50 gas.", "Bullet for shot", "Bullet for long"}, {"Long blow is feasible", "Establish (1) fire (1)", "", ""}};
		researchDescriptions = new String[][]{{"Speed of double power dartle is slow", "freeze enemy's activit", "find stealth's enemy", "distance stray bullet"}, {"Missle launcher which equipped", "control bomb", "Through the river", ""}};
		this.game = gameState;
		try {
			this.imageLoader = Armor.imageArchive;
			this.sound = Armor.soundPlayer;
			// smallImages 8 to 11 come from archive entries 230 to 233.
			for (byte index = 8; index < 12; ++index) {
				this.smallImages[index] = this.imageLoader.loadImage(230 + (index - 8));
			}

			// Image index i loads archive entry 230 + i - 30, so 34 loads 234 and 48 loads 248.
			for (byte index = 34; index < 49; ++index) {
				this.images[index] = this.imageLoader.loadImage(230 + (index - 30));
			}

			gameState.loadingProgress = 7;
			gameState.updateLoadingBar();

			for (byte index = 0; index < 8; ++index) {
				// Only indices 1, 2 and 3 load here, into images 2..4. The other menu images come
				// from loadImageSet and loadPanelImages.
				if (index != 0 && index != 4 && index != 5 && index != 6 && index != 7) {
					this.images[index + 1] = this.imageLoader.loadImage(249 + index);
				}
			}

			this.arrowImages[0] = this.imageLoader.loadImage(209);
			this.arrowImages[1] = this.imageLoader.loadImage(210);

			// Archive entries 268 to 275 go into smallImages 0 to 7, the shop icons drawn at their
			// grid slot index.
			for (byte index = 8; index < 16; ++index) {
				this.smallImages[index - 8] = this.imageLoader.loadImage(260 + index);
			}

			// smallImages[12] is drawn on the slot machine's win panel.
			this.smallImages[12] = this.imageLoader.loadImage(248);
			gameState.loadingProgress = 8;
			gameState.updateLoadingBar();

			// images 16 to 23 take archive entries 260 to 267.
			for (byte index = 16; index < 24; ++index) {
				this.images[index] = this.imageLoader.loadImage(260 + index - 16);
			}

			// images[14] is the empty grid cell drawn for every slot, images[26] the cursor frame,
			// images[28] the cash icon, and images[27] and [33] are confirmation panel pieces that
			// loadPanelImages later swaps.
			this.images[14] = this.imageLoader.loadImage(105);
			this.images[15] = this.imageLoader.loadImage(107);
			this.images[26] = this.imageLoader.loadImage(115);
			this.images[27] = this.imageLoader.loadImage(3);
			this.images[28] = this.imageLoader.loadImage(110);
			this.images[33] = this.imageLoader.loadImage(104);
			gameState.loadingProgress = 9;
			gameState.updateLoadingBar();
			// images[10] marks the current choice in both the tab list and the confirmation
			// buttons, images[11] is drawn on every list row, and images 29 to 32 are button
			// pieces.
			this.images[10] = this.imageLoader.loadImage(1);
			this.images[11] = this.imageLoader.loadImage(2);
			this.images[12] = this.imageLoader.loadImage(106);
			this.images[9] = this.imageLoader.loadImage(103);
			this.images[29] = this.imageLoader.loadImage(0);
			this.images[30] = this.imageLoader.loadImage(6);
			this.images[31] = this.imageLoader.loadImage(101);
			this.images[32] = this.imageLoader.loadImage(4);
			gameState.loadingProgress = 10;
			gameState.updateLoadingBar();
		} catch (Exception exception) {
			exception.printStackTrace();
			System.out.println(exception);
		}

	}

	/**
	 * Reads "/<mode>.dat" and keeps the text before the first "&" as label. With no "&", the
	 * substring throws and the exception handler leaves label unchanged.
	 */
	final void loadLevelText() {
		DataInputStream inputStream = null;
		try {
			// The resource name is built from data.stageIndex, so each stage reads its own text
			// file.
			inputStream = new DataInputStream(this.getClass().getResourceAsStream(
					new StringBuffer().append("/").append(this.game.data.stageIndex).append(".dat").toString()));
			// available() sizes the buffer, and readFully then fills exactly that many bytes.
			byte[] dat = new byte[inputStream.available()];
			inputStream.readFully(dat);
			// The bytes are decoded with the platform's default encoding.
			String text = new String(dat);
			short separator = (short) text.indexOf("&");
			this.game.pagedText = text.substring(0, separator);
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			// Closing sits in finally so the stream is released on the failure paths too, and its
			// own exception is caught so it cannot escape.
			try {
				if (inputStream != null) inputStream.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Swaps in the menu art for the given stage. Stages other than 1..3 load nothing but still set
	 * loadingProgress to 10.
	 */
	final void loadStageImages(int stage) {
		try {
			// images[1] and images[13] are the two large pictures paintMenu draws, and images 5 to
			// 8 are the tab list rows. Only stage 1 refreshes the loading bar; stages 2 and 3 also
			// replace the row images, and stage 3 leaves images[8] as it was.
			switch (stage) {
				case 1:
					images[13] = imageLoader.loadImage(112);
					images[1] = imageLoader.loadImage(96);
					game.loadingProgress = 10;
					game.updateLoadingBar();
					break;
				case 2:
					images[13] = imageLoader.loadImage(113);
					images[1] = imageLoader.loadImage(249);
					images[5] = imageLoader.loadImage(253);
					images[6] = imageLoader.loadImage(254);
					images[7] = imageLoader.loadImage(255);
					images[8] = imageLoader.loadImage(256);
					break;
				case 3:
					images[1] = imageLoader.loadImage(95);
					images[13] = imageLoader.loadImage(114);
					images[5] = imageLoader.loadImage(97);
					images[6] = imageLoader.loadImage(98);
					images[7] = imageLoader.loadImage(256);
					break;
			}
			// Progress is set here for every stage, but without calling updateLoadingBar.
			game.loadingProgress = 10;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	final void loadPanelImages(byte panelType) {
		// These four slots hold the confirmation panel art used by paintShop; clearing them first
		// means no art from an earlier panel type remains.
		try {
			images[33] = null;
			images[27] = null;
			images[2] = null;
			images[3] = null;
			switch (panelType) {
				case 1:
					images[33] = imageLoader.loadImage(108);
					images[27] = imageLoader.loadImage(109);
					images[2] = imageLoader.loadImage(111);
					images[3] = imageLoader.loadImage(116);
					break;
				// Type 2 reloads the same entries the constructor uses for these slots (104, 3,
				// 250 and 251), restoring the initial art.
				case 2:
					images[33] = imageLoader.loadImage(104);
					images[27] = imageLoader.loadImage(3);
					images[2] = imageLoader.loadImage(250);
					images[3] = imageLoader.loadImage(251);
					break;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Draws one frame of the submenu screen. The order of checks matters: a notice and the
	 * purchase animation each return early, so the grid is drawn only when neither is active.
	 */
	final void paintShop(Graphics graphics) {
		byte levelIndex;
		// A pending notice covers the grid with a panel and skips all other drawing.
		if (game.noticeState != 0) {
			game.drawPanel(graphics, (short) 29, (short) 56, (short) 102, (short) 15);
			graphics.drawImage(game.screenImages[31], 66 + game.offsetX, 90 + game.offsetY, 20);
			return;
		}

		// Each call advances the purchase bar one step; the fifth call ends the animation in the
		// next block.
		if (game.purchaseAnimating == 1 && animFrame < 4) {
			++animFrame;
			game.drawPanel(graphics, (short) 32, (short) 57, (short) 101, (short) 18);
			game.drawRect(graphics, 0, 0, 0, 51, 94, 81, 4, (byte) 1);
			game.drawRect(graphics, 255, 255, 170, 52, 95, 80, 3, (byte) 1);
			game.drawRect(graphics, 255, 0, 0, 52, 95, 20 * animFrame, 3, (byte) 0);
			graphics.drawImage(images[31], 71 + game.offsetX, 88 + game.offsetY, 20);
			return;
		}

		// The animation ends by setting screenState 5, which makes paintMenu redraw the whole
		// background, and by clearing redrawState.
		if (game.purchaseAnimating == 1) {
			animFrame = 0;
			game.purchaseAnimating = 0;
			screenState = 5;
			game.redrawState = 0;
			return;
		}

		// The content area is cleared only when no confirmation panel is open, or when showAll
		// forces a full redraw.
		if (confirmChoice == 0 || game.showAll != 0) {
			game.drawRect(graphics, 0, 0, 0, 11, 118, 114, 56, (byte) 0);
		}

		graphics.setColor(255, 255, 255);
		byte slotIndex = 0;

		if (confirmChoice == 0 || game.showAll != 0) {
			// Cells are 31 px apart across and 24 px down from (32, 63); icons use anchor 3
			// (centred) at the middle of the images[14] cell, while most other drawing uses 20
			// (top-left).
			for (byte shopRow = 0; shopRow < 2; ++shopRow) {
				for (byte shopCol = 0; shopCol < 4; ++shopCol) {
					graphics.drawImage(images[14], 32 + shopCol * 31 + game.offsetX, 63 + shopRow * 24 + game.offsetY, 20);
					switch (submenu) {
						case 1:
							// Shop mode: slots 0 and 1 are always shown, and the others only when
							// the weapon named in requiredWeapons has status 2. Slots 6 and 7 never get
							// an icon.
							if (slotIndex < 6 && (slotIndex <= 1 || game.data.weaponStats[requiredWeapons[shopRow][shopCol]] == 2)) {
								graphics.drawImage(smallImages[slotIndex], 32 + shopCol * 31 + images[14].getWidth() / 2 + game.offsetX, 63 + shopRow * 24 + images[14].getHeight() / 2 + game.offsetY, 3);
							}
							break;
						// Weapon mode shows slot 0 always and slots 1 to 3 only when the previous
						// slot's weaponStats entry is 2, e.g. slot 2 needs weaponStats[1] == 2;
						// slots 4 to 7 stay empty.
						case 2:
							if (slotIndex < 4 && (slotIndex == 0 || game.data.weaponStats[shopCol + shopRow * 4 - 1] == 2)) {
								graphics.drawImage(images[16 + slotIndex], 32 + shopCol * 31 + images[14].getWidth() / 2 + game.offsetX, 63 + shopRow * 24 + images[14].getHeight() / 2 + game.offsetY, 3);
							}
							break;
						// Research mode shows slots 0 to 6 whose weaponStats entry is not 0, using
						// icons images[17 + slot].
						case 3:
							if (slotIndex < 7 && game.data.weaponStats[shopCol + shopRow * 4] != 0) {
								graphics.drawImage(images[17 + slotIndex], 32 + shopCol * 31 + images[14].getWidth() / 2 + game.offsetX, 63 + shopRow * 24 + images[14].getHeight() / 2 + game.offsetY, 3);
							}
					}
					++slotIndex;
				}
			}

			graphics.drawImage(images[15], 129 + game.offsetX, 91 + game.offsetY, 20);
			// The cursor frame is inset 2 px from the cell corner, at (34, 65) instead of (32,
			// 63).
			graphics.drawImage(images[26], 34 + cursorCol * 31 + game.offsetX, 65 + cursorRow * 24 + game.offsetY, 20);
			graphics.drawImage(arrowImages[0], 112 + game.offsetX - 6, 120 + game.offsetY, 20);
			graphics.drawImage(arrowImages[1], 132 + game.offsetX, 120 + game.offsetY, 20);
		}

		switch (submenu) {
			case 0x01:
				// Uses the same visibility rule as the grid, so a hidden slot shows no text or
				// panel.
				if (cursorCol + cursorRow * 4 > 1 && game.data.weaponStats[requiredWeapons[cursorRow][cursorCol]] != 2) {
					break;
				}

				if (confirmChoice == 0 || game.showAll != 0) {
					if (descriptionShown == 0 && shopLabels[cursorRow][cursorCol] != "") {
						this.drawWrappedText(graphics, shopLabels[cursorRow][cursorCol], (short) 137, (byte) 11);
						// Slots 0 and 1 draw two gauges, slot 2 the count in weaponStats[7], and
						// later slots weaponStats[slot + 7], so slot 4 reads weaponStats[11]; slot
						// 7 draws nothing.
						switch (cursorCol + cursorRow * 4) {
							case 0:
								game.drawRect(graphics, 0, 0, 0, 68, 166, 41, 4, (byte) 1);
								game.drawRect(graphics, 82, 82, 82, 69, 165, 40, 3, (byte) 0);
								// The two bars share one 40 px track, and each is filled to the
								// raw value from GameData, with no scaling.
								game.drawRect(graphics, 182, 182, 170, 69, 165, game.data.armorStats[1], 3, (byte) 0);
								game.drawRect(graphics, 255, 0, 0, 69, 165, game.data.armorStats[0], 3, (byte) 0);
								break;
							case 1:
								game.drawRect(graphics, 0, 0, 0, 68, 166, 41, 4, (byte) 1);
								game.drawRect(graphics, 82, 82, 82, 69, 165, 40, 3, (byte) 0);
								game.drawRect(graphics, 182, 182, 170, 69, 165, game.data.engineStats[3], 3, (byte) 0);
								game.drawRect(graphics, 73, 182, 0, 69, 165, game.data.engineStats[2], 3, (byte) 0);
								break;
							case 2:
								graphics.drawString(new Integer(game.data.weaponStats[7]).toString(), 69 + game.offsetX, 160 + game.offsetY, 20);
								break;
							case 7:
								break;
							default:
								graphics.drawString(new Integer(game.data.weaponStats[cursorCol + cursorRow * 4 + 7]).toString(), 69 + game.offsetX, 160 + game.offsetY, 20);
						}
					} else {
						this.drawWrappedText(graphics, itemDescriptions[cursorRow][cursorCol], (short) 137, (byte) 9);
					}
				}

				// The panel backdrop is drawn once per opening through panelDrawn, but the buttons
				// and marker below are drawn on every frame.
				if (confirmChoice != 0) {
					if (panelDrawn == 0 || game.showAll != 0) {
						this.drawPanelFrame(graphics);
						graphics.drawImage(smallImages[cursorCol + cursorRow * 4], 53 + images[14].getWidth() / 2 + game.offsetX, 72 + images[14].getHeight() / 2 + game.offsetY, 3);
						game.drawRect(graphics, 109, 109, 85, 52, 118, 78, 11, (byte) 1);
						game.drawRect(graphics, 255, 255, 170, 53, 119, 78, 11, (byte) 1);
						game.drawRect(graphics, 0, 0, 0, 53, 119, 78, 11, (byte) 0);
						graphics.drawImage(images[28], 55 + game.offsetX, 122 + game.offsetY, 20);
						game.drawNumber(graphics, game.data.cash, (short) 123, (short) 122);
						graphics.setColor(255, 219, 0);
						graphics.drawString(" ", 124 + game.offsetX, 119 + game.offsetY, 20);
						// The item name is the label up to its first space, so "Repair
						// COST..." becomes "Repair".
						graphics.drawString(shopLabels[cursorRow][cursorCol].substring(0, shopLabels[cursorRow][cursorCol].indexOf(" ")), 79 + game.offsetX, 75 + game.offsetY - 3, 20);
						// Slots above 1 also show engineStats[0] over engineStats[1] and
						// purchasedAmount.
						if (cursorCol + cursorRow * 4 > 1) {
							game.drawRect(graphics, 109, 109, 85, 52, 104, 78, 11, (byte) 1);
							game.drawRect(graphics, 255, 255, 170, 53, 105, 78, 11, (byte) 1);
							game.drawRect(graphics, 0, 0, 0, 53, 105, 78, 11, (byte) 0);
							graphics.drawImage(images[33], 55 + game.offsetX, 108 + game.offsetY, 20);
							graphics.setColor(255, 219, 0);
							graphics.drawString("/", 104 + game.offsetX, 105 + game.offsetY, 20);
							game.drawNumber(graphics, game.data.engineStats[0], (short) 103, (short) 107);
							game.drawNumber(graphics, game.data.engineStats[1], (short) 124, (short) 107);
							game.drawRect(graphics, 109, 109, 85, 82, 90, 19, 9, (byte) 1);
							game.drawRect(graphics, 255, 255, 170, 83, 91, 19, 9, (byte) 1);
							game.drawRect(graphics, 0, 0, 0, 83, 91, 19, 9, (byte) 0);
							graphics.setColor(219, 36, 0);
							game.drawNumber(graphics, purchasedAmount, (short) 101, (short) 93);
						}

						graphics.setColor(82, 66, 0);
						// Slots 0 and 1 repeat their gauges inside the panel.
						switch (cursorCol + cursorRow * 4) {
							case 0:
								graphics.drawImage(game.buttonImages[0], 75 + game.offsetX, 93 + game.offsetY, 20);
								game.drawRect(graphics, 0, 0, 0, 84, 93, 41, 4, (byte) 1);
								game.drawRect(graphics, 82, 82, 82, 85, 94, 40, 3, (byte) 0);
								game.drawRect(graphics, 182, 182, 170, 85, 94, game.data.armorStats[1], 3, (byte) 0);
								game.drawRect(graphics, 255, 0, 0, 85, 94, game.data.armorStats[0], 3, (byte) 0);
								break;
							case 1:
								graphics.drawImage(game.buttonImages[1], 69 + game.offsetX, 93 + game.offsetY, 20);
								game.drawRect(graphics, 0, 0, 0, 84, 93, 41, 4, (byte) 1);
								game.drawRect(graphics, 82, 82, 82, 85, 94, 40, 3, (byte) 0);
								game.drawRect(graphics, 182, 182, 170, 85, 94, game.data.engineStats[3], 3, (byte) 0);
								game.drawRect(graphics, 73, 182, 0, 85, 94, game.data.engineStats[2], 3, (byte) 0);
								break;
						}

						panelDrawn = 1;
					}

					graphics.drawImage(images[29], 64 + game.offsetX, 132 + game.offsetY, 20);
					graphics.drawImage(images[29], 97 + game.offsetX, 132 + game.offsetY, 20);
					graphics.drawImage(images[32], 108 + game.offsetX, 135 + game.offsetY, 20);
					if (confirmChoice == 1) {
						graphics.drawImage(images[10], 67 + game.offsetX, 134 + game.offsetY, 20);
					} else {
						graphics.drawImage(images[10], 100 + game.offsetX, 134 + game.offsetY, 20);
					}

					graphics.drawImage(images[27], 75 + game.offsetX, 135 + game.offsetY, 20);
				}
				break;
			case 0x02:
				// Text appears only for slots visible in the weapon grid: slot 0, or slots 1 to 3
				// whose previous weaponStats entry is 2.
				if (cursorCol + cursorRow * 4 != 0 && (cursorCol + cursorRow * 4 >= 4 || game.data.weaponStats[cursorCol + cursorRow * 4 - 1] != 2)) {
					break;
				}

				graphics.drawString(weaponNames[cursorRow][cursorCol], 14 + game.offsetX, 135 + game.offsetY, 20);
				graphics.drawString(" Lv:", 14 + game.offsetX, 147 + game.offsetY, 20);

				// Every level up to maxLevels is drawn as a grey box, 10 px apart from x 44, then
				// the owned levels are overdrawn in red.
				for (levelIndex = 0; levelIndex < maxLevels[cursorRow][cursorCol]; ++levelIndex) {
					game.drawRect(graphics, 132, 132, 115, 44 + 10 * levelIndex, 152, 9, 4, (byte) 0);
				}

				graphics.setColor(255, 255, 255);

				// Each branch returns after setting screenState, so this case never falls into
				// case 3.
				switch (cursorCol + cursorRow * 4) {
					case 0:
						// The fee line is hidden at max level; below it, it matches what
						// purchase() charges, e.g. fee 10 at level 1 shows 2000.
						if (maxLevels[cursorRow][cursorCol] != game.data.machineGunLevel) {
							graphics.drawString(new StringBuffer().append(" fee:").append(new Integer(levelFees[cursorRow][cursorCol] * 100 * (game.data.machineGunLevel + 1)).toString()).toString(), 14 + game.offsetX, 159 + game.offsetY, 20);
						}

						for (levelIndex = 0; levelIndex < game.data.machineGunLevel; ++levelIndex) {
							game.drawRect(graphics, 255, 0, 0, 44 + 10 * levelIndex, 152, 9, 4, (byte) 0);
						}

						game.prevScreen = screenState;
						screenState = 1;
						return;
					case 4:
					case 5:
					case 6:
					case 7:
						game.prevScreen = screenState;
						screenState = 1;
						return;
					default:
						// Slots 1 to 3 keep their level in weaponStats[slot + 13], so slot 1 uses
						// weaponStats[14] and slot 3 weaponStats[16].
						if (maxLevels[cursorRow][cursorCol] != game.data.weaponStats[cursorCol + cursorRow * 4 - 1 + 14]) {
							graphics.drawString(new StringBuffer().append(" fee:").append(new Integer(levelFees[cursorRow][cursorCol] * 100 * (game.data.weaponStats[cursorCol + cursorRow * 4 - 1 + 14] + 1)).toString()).toString(), 14 + game.offsetX, 159 + game.offsetY, 20);
						}

						for (levelIndex = 0; levelIndex < game.data.weaponStats[cursorCol + cursorRow * 4 - 1 + 14]; ++levelIndex) {
							game.drawRect(graphics, 255, 0, 0, 44 + 10 * levelIndex, 152, 9, 4, (byte) 0);
						}

						game.prevScreen = screenState;
						screenState = 1;
						return;
				}
			case 0x03:
				if (confirmChoice == 0 || game.showAll != 0) {
					// While research runs, the progress bar replaces the description; timers[3]
					// must be nonzero for the division.
					if (game.researchState == 1) {
						game.drawRect(graphics, 0, 0, 0, 11, 118, 114, 20, (byte) 0);
						graphics.setColor(181, 181, 181);
						graphics.drawString("Researching...", 17 + game.offsetX, 138 + game.offsetY, 20);
						graphics.fillRect(23 + game.offsetX, 155 + game.offsetY, 90, 4);
						// The bar width scales the research progress timers[2] out of
						// timers[3] to 90 px.
						game.drawRect(graphics, 255, 0, 0, 23, 155, 90 * game.timers[2] / game.timers[3], 4, (byte) 0);
					} else if (game.data.weaponStats[cursorCol + cursorRow * 4] != 0) {
						graphics.drawString(researchNames[cursorRow][cursorCol], 14 + game.offsetX, 132 + game.offsetY - 3, 20);
						if (game.data.weaponStats[cursorCol + cursorRow * 4] == 2) {
							graphics.drawString("(finish)", researchNames[cursorRow][cursorCol].length() * 9 + 8 + game.offsetX, 132 + game.offsetY, 20);
							this.drawWrappedText(graphics, researchDescriptions[cursorRow][cursorCol], (short) 146, (byte) 25);
						}
					}

					graphics.drawImage(arrowImages[0], 112 + game.offsetX - 6, 120 + game.offsetY, 20);
					graphics.drawImage(arrowImages[1], 132 + game.offsetX, 120 + game.offsetY, 20);
				}

				if (confirmChoice != 0) {
					if (panelDrawn == 0 || game.showAll != 0) {
						this.drawPanelFrame(graphics);
						// The icon is images[slot + 17]. The cost shown is researchCosts times
						// 1000, so slot 4 (row 1, column 0) shows 3000, and the duration comes
						// from researchDurations.
						graphics.drawImage(images[cursorCol + cursorRow * 4 + 17], 53 + images[14].getWidth() / 2 + game.offsetX, 72 + images[14].getHeight() / 2 + game.offsetY, 3);
						game.drawRect(graphics, 109, 109, 85, 48, 92, 86, 19, (byte) 1);
						game.drawRect(graphics, 255, 255, 170, 49, 93, 86, 19, (byte) 1);
						game.drawRect(graphics, 0, 0, 0, 49, 93, 86, 19, (byte) 0);
						game.drawRect(graphics, 109, 109, 85, 48, 115, 86, 11, (byte) 1);
						game.drawRect(graphics, 255, 255, 170, 49, 116, 86, 11, (byte) 1);
						game.drawRect(graphics, 0, 0, 0, 49, 116, 86, 11, (byte) 0);
						graphics.drawImage(images[3], 51 + game.offsetX, 96 + game.offsetY, 20);
						graphics.drawImage(images[33], 51 + game.offsetX, 104 + game.offsetY, 20);
						graphics.drawImage(images[28], 50 + game.offsetX, 119 + game.offsetY, 20);
						graphics.drawImage(images[2], 127 + game.offsetX, 96 + game.offsetY, 20);
						graphics.drawImage(images[27], 112 + game.offsetX, 104 + game.offsetY, 20);
						graphics.drawImage(images[2], 127 + game.offsetX, 119 + game.offsetY, 20);
						graphics.setColor(255, 219, 0);
						graphics.drawString(researchNames[cursorRow][cursorCol], 79 + game.offsetX, 75 + game.offsetY, 20);
						game.drawNumber(graphics, researchCosts[cursorRow][cursorCol] * 1000, (short) 125, (short) 96);
						game.drawNumber(graphics, researchDurations[cursorRow][cursorCol], (short) 111, (short) 104);
						game.drawNumber(graphics, game.data.cash, (short) 124, (short) 119);
						panelDrawn = 1;
					}

					graphics.drawImage(images[29], 64 + game.offsetX, 132 + game.offsetY, 20);
					graphics.drawImage(images[29], 97 + game.offsetX, 132 + game.offsetY, 20);
					graphics.drawImage(images[30], 75 + game.offsetX, 135 + game.offsetY, 20);
					graphics.drawImage(images[32], 108 + game.offsetX, 135 + game.offsetY, 20);
					if (confirmChoice == 1) {
						graphics.drawImage(images[10], 67 + game.offsetX, 134 + game.offsetY, 20);
					} else {
						graphics.drawImage(images[10], 100 + game.offsetX, 134 + game.offsetY, 20);
					}
				}
		}

		// Marks the screen as drawn so later frames skip unchanged parts; prevScreen keeps the
		// state it had on entry.
		game.prevScreen = screenState;
		screenState = 1;
	}

	/**
	 * Draws the common backdrop of both confirmation panels: the panel, an empty cell at (53, 72)
	 * that the item icon is centred on, and the box at (77, 74) behind the name.
	 */
	private void drawPanelFrame(Graphics graphics) {
		game.drawPanel(graphics, (short) 36, (short) 40, (short) 95, (short) 78);
		graphics.drawImage(images[14], 53 + game.offsetX, 72 + game.offsetY, 20);
		game.drawRect(graphics, 109, 109, 85, 76, 73, 53, 13, (byte) 1);
		game.drawRect(graphics, 255, 255, 170, 77, 74, 53, 13, (byte) 1);
		game.drawRect(graphics, 82, 66, 0, 77, 74, 53, 13, (byte) 0);
	}

	/**
	 * Buys the next weapon level for the cursor slot and returns 0 when cash is short, 2 when no
	 * upgrade applies, and 1 after charging cash and raising the level. Cash is checked before the
	 * level cap, so a maxed slot with too little cash returns 0.
	 */
	final byte purchase() {
		switch (cursorCol + cursorRow * 4) {
			// Slot 0 keeps its level in data.machineGunLevel. The fee is levelFees * 100 * (level + 1).
			// With fee 10, level 0 costs 1000 and level 2 costs 3000.
			case 0:
				if (levelFees[cursorRow][cursorCol] * 100 * (game.data.machineGunLevel + 1) > game.data.cash) {
					return 0;
				}

				if (maxLevels[cursorRow][cursorCol] == game.data.machineGunLevel) {
					return 2;
				}

				game.data.cash -= levelFees[cursorRow][cursorCol] * 100 * (game.data.machineGunLevel + 1);
				++game.data.machineGunLevel;
				return 1;
			case 4:
			case 5:
			case 6:
			case 7:
				return 2;
			// Slots 1 to 3 use weaponStats[slot + 13] as their level; slot 2 at level 1 with fee
			// 15 costs 15 * 100 * 2 = 3000.
			default:
				if (levelFees[cursorRow][cursorCol] * 100 * (game.data.weaponStats[cursorCol + cursorRow * 4 - 1 + 14] + 1) > game.data.cash) {
					return 0;
				}

				if (maxLevels[cursorRow][cursorCol] == game.data.weaponStats[cursorCol + cursorRow * 4 - 1 + 14]) {
					return 2;
				}

				game.data.cash -= levelFees[cursorRow][cursorCol] * 100 * (game.data.weaponStats[cursorCol + cursorRow * 4 - 1 + 14] + 1);
				++game.data.weaponStats[cursorCol + cursorRow * 4 - 1 + 14];
				return 1;
		}
	}

	/**
	 * Splits text into fixed chunks of lineWidth characters, 13 px apart, with no regard for
	 * words: "Bullet for shot" at width 9 gives "Bullet fo" and "r shot". Line n is drawn at y
	 * startY - 4 + 13 * n.
	 */
	private void drawWrappedText(Graphics graphics, String text, short startY, byte lineWidth) {
		graphics.setColor(255, 255, 255);
		// Integer division counts only full lines; the remainder, even when empty, goes on the
		// next line through the last call.
		byte lines = (byte) (text.length() / lineWidth);
		byte lineIndex = 0;

		for (; lineIndex < lines; ++lineIndex) {
			graphics.drawString(text.substring(lineIndex * lineWidth, (lineIndex + 1) * lineWidth), 14 + game.offsetX, startY - 29 + 28 + lineIndex * 13 + game.offsetY - 3, 20);
		}

		graphics.drawString(text.substring(lineIndex * lineWidth), 14 + game.offsetX, startY - 29 + 28 + lineIndex * 13 + game.offsetY - 3, 20);
	}

	/**
	 * Draws one frame of the slot machine. clipWidth and clipHeight restore the full clip after
	 * the lever area is repainted.
	 */
	final void paintSlots(Graphics graphics, short clipWidth, short clipHeight) {
		byte payoutIndex;
		// The payout table: the left column shows images 42 to 44 with payouts[0..2] (100, 12,
		// 10), the right column images 45 to 47 with payouts[3..5] (8, 4, 2), 9 px per row.
		if (screenState == 1 || screenState == 6) {
			graphics.drawImage(smallImages[8], 35 + game.offsetX, 57 + game.offsetY, 20);

			for (payoutIndex = 42; payoutIndex < 45; ++payoutIndex) {
				graphics.drawImage(images[payoutIndex], 41 + game.offsetX, 62 + (payoutIndex - 42) * 9 + game.offsetY, 20);
				graphics.drawImage(images[payoutIndex], 49 + game.offsetX, 62 + (payoutIndex - 42) * 9 + game.offsetY, 20);
				graphics.drawImage(images[payoutIndex], 57 + game.offsetX, 62 + (payoutIndex - 42) * 9 + game.offsetY, 20);
				graphics.drawImage(game.buttonImages[5], 66 + game.offsetX, 62 + (payoutIndex - 42) * 9 + game.offsetY, 20);
				game.drawNumber(graphics, payouts[payoutIndex - 42], (short) 86, (short) (63 + (payoutIndex - 42) * 9));
			}

			for (payoutIndex = 45; payoutIndex < 48; ++payoutIndex) {
				graphics.drawImage(images[payoutIndex], 90 + game.offsetX, 62 + (payoutIndex - 45) * 9 + game.offsetY, 20);
				graphics.drawImage(images[payoutIndex], 97 + game.offsetX, 62 + (payoutIndex - 45) * 9 + game.offsetY, 20);
				graphics.drawImage(images[payoutIndex], 104 + game.offsetX, 62 + (payoutIndex - 45) * 9 + game.offsetY, 20);
				graphics.drawImage(game.buttonImages[5], 113 + game.offsetX, 62 + (payoutIndex - 45) * 9 + game.offsetY, 20);
				game.drawNumber(graphics, payouts[payoutIndex - 42], (short) 133, (short) (63 + (payoutIndex - 45) * 9));
			}
		}

		if (screenState == 1 || reelState == 1 || game.noticeState == 0) {
			if (leverFrame == 2) {
				// The lever is back at rest after a pull, so the reels start cycling (reelState
				// 2).
				if (leverPulled == 1) {
					reelState = 2;
				}

				// Clips to the 20x20 lever area and redraws the background there to erase the
				// pulled lever, then restores the full clip.
				graphics.setClip(35 + game.offsetX + 85, 57 + game.offsetY + 52, 20, 20);
				graphics.drawImage(smallImages[8], 35 + game.offsetX, 57 + game.offsetY, 20);
				graphics.setClip(0, 0, clipWidth, clipHeight);
				// The resting lever sits 10 px higher (y 102) than the pulled one (y 112).
				graphics.drawImage(smallImages[leverFrame + 8], 125 + game.offsetX, 102 + game.offsetY, 20);
			} else {
				// Any state other than 2 means the lever was pulled this frame. The click plays,
				// the pulled lever is drawn once, and leverFrame goes back to rest.
				try {
					this.sound.play(15);
				} catch (Exception exception) {
					exception.printStackTrace();
				}

				graphics.drawImage(smallImages[leverFrame + 8], 125 + game.offsetX, 112 + game.offsetY, 20);
				leverFrame = 2;
				if (leverPulled == 0) {
					leverPulled = 1;
				}
			}
		}

		if (screenState != 7) {
			// While spinning, all three reels swap between images 40 and 41 on each frame;
			// otherwise they show the stored results. State 7 skips them.
			for (payoutIndex = 0; payoutIndex < 3; ++payoutIndex) {
				if (reelState == 2) {
					if (reels[payoutIndex] == 41) {
						reels[payoutIndex] = 40;
					} else {
						reels[payoutIndex] = 41;
					}
				}

				graphics.drawImage(images[reels[payoutIndex]], 53 + payoutIndex * 25 + game.offsetX, 95 + game.offsetY, 20);
			}
		}

		if (reelState == 2) {
			// spinTimer[1] holds the last second seen.
			// spinTimer[0] counts changes of the second: after 3 it resets, and on the next change
			// spin() runs. That takes about four seconds of wall time, whatever the frame rate.
			game.calendar.setTime(new Date());
			if (game.calendar.get(Calendar.SECOND) != spinTimer[1]) {
				spinTimer[1] = (byte) game.calendar.get(Calendar.SECOND);
				if (spinTimer[0] == 3) {
					reelState = 0;
					leverPulled = 0;
					if (spin() == 1) {
						screenState = 7;
					}

					spinTimer[0] = 0;
				} else {
					++spinTimer[0];
				}
			}
		}

		// Bet and cash are redrawn in the states that show the machine.
		if (screenState == 1 || screenState == 6 || screenState == 7) {
			game.drawRect(graphics, 0, 0, 0, 74, 118, 31, 7, (byte) 0);
			game.drawNumber(graphics, bet, (short) 103, (short) 120);
			graphics.drawImage(smallImages[9], 28 + game.offsetX, 130 + game.offsetY, 20);
			game.drawNumber(graphics, game.data.cash, (short) 130, (short) 134);
		}

		if (game.noticeState == 1) {
			game.drawPanel(graphics, (short) 29, (short) 56, (short) 102, (short) 15);
			graphics.setColor(0, 0, 0);
			graphics.drawString("Insert Coin", 60 + game.offsetX, 86 + game.offsetY - 2, 20);
		} else if (game.noticeState == 2) {
			game.drawPanel(graphics, (short) 29, (short) 56, (short) 102, (short) 15);
			graphics.drawImage(images[31], 66 + game.offsetX, 90 + game.offsetY, 20);
		} else if (winnings > 0) {
			if (winPanelDelay == 5) {
				game.drawPanel(graphics, (short) 45, (short) 43, (short) 67, (short) 37);
				graphics.drawImage(smallImages[12], 78 + game.offsetX, 76 + game.offsetY, 20);
				game.drawRect(graphics, 0, 0, 0, 66, 84, 41, 7, (byte) 0);
				game.drawNumber(graphics, winnings, (short) 102, (short) 85);
				graphics.drawImage(game.buttonImages[9], 109 + game.offsetX, 84 + game.offsetY, 20);
				graphics.drawImage(images[29], 73 + game.offsetX, 95 + game.offsetY, 20);
				graphics.drawImage(images[30], 89 + game.offsetX, 98 + game.offsetY, 20);
				graphics.drawImage(images[10], 76 + game.offsetX, 96 + game.offsetY, 20);
			} else {
				++winPanelDelay;
			}
		}

		// Unless the lever is in frame 3 or the win delay is running, the frame is marked steady
		// (2), which stops the payout table being redrawn.
		if (leverFrame != 3 && winPanelDelay == 5) {
			game.prevScreen = screenState;
			screenState = 2;
		}
	}

	/**
	 * Decides one spin and returns 0 on a win, 1 on a loss.
	 */
	private byte spin() {
		Random random = new Random();
		// abs of nextInt() % 10000 gives 0 to 9999; 0 is excluded from the forced triples.
		int spinValue = Math.abs(random.nextInt() % 10000);

		byte symbolIndex;
		// Larger divisors are tried first, since any multiple of 10, 50 or 100 is also a multiple
		// of 5. For 5000, 9999 and 4999 fail and 100 divides it, so three of image 36 pay 10 times
		// the bet.
		for (byte jackpotIndex = 0; jackpotIndex < 6; ++jackpotIndex) {
			if (spinValue != 0 && spinValue % jackpotOdds[jackpotIndex] == 0) {
				try {
					this.sound.play(1);
				} catch (Exception exception) {
					exception.printStackTrace();
				}

				reels[0] = symbols[jackpotIndex];
				reels[1] = symbols[jackpotIndex];
				reels[2] = symbols[jackpotIndex];
				winnings = payouts[reels[0] - 34] * bet;
				winPanelDelay = 0;
				return 0;
			}
		}

		// Without a forced triple, each reel gets a random image from 34 to 39, and three equal
		// ones still win.
		for (symbolIndex = 0; symbolIndex < 3; ++symbolIndex) {
			reels[symbolIndex] = (byte) (Math.abs(random.nextInt() % 6) + 34);
		}

		if (reels[0] == reels[1] && reels[0] == reels[2]) {
			try {
				this.sound.play(1);
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			winnings = payouts[reels[0] - 34] * bet;
			winPanelDelay = 0;
			return 0;
		} else {
			// A loss clears the bet; a win keeps it.
			bet = 0;
			return 1;
		}
	}

	/**
	 * Draws the menu frame and tab list. The frame layout assumes a 176x178 design, centred in
	 * screenWidth by screenHeight.
	 */
	final void paintMenu(Graphics graphics, short screenWidth, short screenHeight) {
		if (screenState == 0 || screenState == 5) {
			game.drawRect(graphics, 182, 182, 170, 8, 8, game.viewWidth - 16, 150, (byte) 0);
			game.drawRect(graphics, 115, 107, 90, 8, 11, game.viewWidth - 17, 19, (byte) 1);
			game.drawRect(graphics, 255, 255, 255, 9, 12, game.viewWidth - 18, 1, (byte) 0);
			game.drawRect(graphics, 148, 148, 99, 10, 26, 70, 1, (byte) 0);
			game.drawRect(graphics, 148, 148, 99, 89, 16, 78, 1, (byte) 0);
			game.drawRect(graphics, 239, 239, 189, 10, 27, 70, 1, (byte) 0);
			game.drawRect(graphics, 239, 239, 189, 89, 17, 78, 1, (byte) 0);
			graphics.setColor(148, 148, 99);
			graphics.drawLine(80 + game.offsetX, 46 + game.offsetY - 20, 89 + game.offsetX, 36 + game.offsetY - 20);
			graphics.setColor(239, 239, 189);
			graphics.drawLine(80 + game.offsetX, 47 + game.offsetY - 20, 89 + game.offsetX, 37 + game.offsetY - 20);
			graphics.drawImage(images[1], 10 + game.offsetX, 36 + game.offsetY, 20);
			graphics.drawImage(images[12], 10 + game.offsetX, 29 + game.offsetY, 20);
			graphics.drawImage(images[12], 83 + game.offsetX, 29 + game.offsetY, 20);
			graphics.drawImage(images[12], 164 + game.offsetX, 29 + game.offsetY, 20);
			game.drawRect(graphics, 239, 239, 189, 8, 61, game.viewWidth - 16, 1, (byte) 0);
			graphics.drawImage(images[12], 10 + game.offsetX, 53 + game.offsetY, 20);
			graphics.drawImage(images[12], 164 + game.offsetX, 53 + game.offsetY, 20);
			game.drawRect(graphics, 33, 24, 0, 32, 110, 130, 1, (byte) 0);
			game.drawRect(graphics, 239, 239, 189, 33, 111, 130, 1, (byte) 0);
			game.drawRect(graphics, 115, 107, 90, 9, 59, 1, 49, (byte) 0);
			game.drawRect(graphics, 33, 24, 0, 10, 59, 1, 49, (byte) 0);
			game.drawRect(graphics, 66, 57, 33, 11, 59, 1, 49, (byte) 0);
			game.drawRect(graphics, 239, 239, 189, 166, 59, 1, 49, (byte) 0);
			game.drawRect(graphics, 33, 24, 0, 165, 59, 1, 49, (byte) 0);
			game.drawRect(graphics, 66, 57, 33, 164, 59, 1, 49, (byte) 0);
			game.drawRect(graphics, 82, 66, 0, 8, 108, 1, 70, (byte) 0);
			game.drawRect(graphics, 82, 66, 0, 8, 178, game.viewWidth - 16, 1, (byte) 0);
			game.drawRect(graphics, 82, 66, 0, 167, 115, 1, 63, (byte) 0);
			game.drawRect(graphics, 82, 66, 0, 32, 114, 135, 1, (byte) 0);
			game.drawRect(graphics, 255, 255, 255, 32, 115, 134, 1, (byte) 0);
			graphics.setColor(82, 66, 0);
			graphics.drawLine(30 + game.offsetX, 110 + game.offsetY, 32 + game.offsetX, 114 + game.offsetY);
			graphics.setColor(255, 255, 255);
			graphics.drawLine(29 + game.offsetX, 110 + game.offsetY, 31 + game.offsetX, 115 + game.offsetY);
			game.drawRect(graphics, 115, 107, 90, 10, 118, 155, 58, (byte) 1);
			game.drawRect(graphics, 255, 255, 255, 11, 119, 154, 57, (byte) 1);
			graphics.drawImage(images[9], 12 + game.offsetX, 111 + game.offsetY, 20);
			int frameOffset = 0;
			if (game.tallScreen == 1) {
				frameOffset = 22;
			}

			// The artwork is laid out for 176x178 and centred on the real screen. The top pieces
			// move up 22 px when stat is 1.
			graphics.drawImage(game.frameImages[0], 0 + (screenWidth - 176) / 2, 0 + (screenHeight - 178) / 2 - frameOffset, 20);
			graphics.drawImage(game.frameImages[2], 0 + (screenWidth - 176) / 2, 28 + (screenHeight - 178) / 2 - frameOffset, 20);
			graphics.drawImage(game.frameImages[1], 168 + (screenWidth - 176) / 2, 28 + (screenHeight - 178) / 2 - frameOffset, 20);
			// On a 240x320 screen the offsets are (240 - 176) / 2 = 32 across and (320 - 178) / 2
			// = 71 down.
			graphics.drawImage(game.frameImages[4], 0 + (screenWidth - 176) / 2, 148 + (screenHeight - 178) / 2, 20);
			graphics.drawImage(game.frameImages[3], 152 + (screenWidth - 176) / 2, 148 + (screenHeight - 178) / 2, 20);
		}

		// The next two blocks repeat the 0-or-5 test: the text area is cleared, then the grid
		// backing and cell borders are drawn.
		if (screenState == 0 || screenState == 5) {
			game.drawRect(graphics, 0, 0, 0, 11, 118, 154, 58, (byte) 0);
			graphics.setColor(255, 255, 255);
		}

		if (screenState == 0 || screenState == 5) {
			game.drawRect(graphics, 115, 115, 99, 12, 57, 152, 53, (byte) 0);
			game.drawRect(graphics, 115, 107, 90, 14, 54, 148, 1, (byte) 0);
			game.drawRect(graphics, 33, 24, 0, 14, 55, 148, 1, (byte) 0);
			game.drawRect(graphics, 66, 57, 33, 14, 56, 148, 1, (byte) 0);
			graphics.setColor(115, 107, 90);
			graphics.drawLine(9 + game.offsetX, 59 + game.offsetY, 14 + game.offsetX, 54 + game.offsetY);
			graphics.setColor(0, 0, 0);
			graphics.drawLine(10 + game.offsetX, 59 + game.offsetY, 14 + game.offsetX, 55 + game.offsetY);
			graphics.setColor(115, 107, 90);
			graphics.drawLine(161 + game.offsetX, 54 + game.offsetY, 165 + game.offsetX, 58 + game.offsetY);
			graphics.setColor(0, 0, 0);
			graphics.drawLine(161 + game.offsetX, 55 + game.offsetY, 164 + game.offsetX, 58 + game.offsetY);
			graphics.setColor(0, 0, 0);
			graphics.drawLine(163 + game.offsetX, 109 + game.offsetY, 165 + game.offsetX, 107 + game.offsetY);
			graphics.setColor(239, 239, 189);
			graphics.drawLine(163 + game.offsetX, 110 + game.offsetY, 165 + game.offsetX, 108 + game.offsetY);

			byte row;
			for (row = 0; row < 3; ++row) {
				for (byte column = 0; column < 3; ++column) {
					game.drawRect(graphics, 0, 0, 0, 52 + column * 31, 29 + row * 24 + 28, 4, 2, (byte) 0);
					game.drawRect(graphics, 148, 165, 148, 52 + column * 31, 31 + row * 24 + 28, 4, 1, (byte) 0);
				}
			}

			// Cell borders use the same 31 by 24 px spacing from (32, 63) as the paintShop grid,
			// since 35 + 28 = 63.
			for (row = 0; row < 2; ++row) {
				for (byte column = 0; column < 4; ++column) {
					game.drawRect(graphics, 66, 57, 33, 33 + column * 31, 35 + row * 24 + 28, 16, 1, (byte) 0);
					game.drawRect(graphics, 66, 57, 33, 32 + column * 31, 36 + row * 24 + 28, 1, 16, (byte) 0);
					game.drawRect(graphics, 66, 57, 33, 49 + column * 31, 36 + row * 24 + 28, 1, 16, (byte) 0);
					game.drawRect(graphics, 66, 57, 33, 33 + column * 31, 52 + row * 24 + 28, 16, 1, (byte) 0);
					game.drawRect(graphics, 0, 0, 0, 40 + column * 31, 33 + row * 24 + 28, 1, 2, (byte) 0);
					game.drawRect(graphics, 148, 165, 148, 41 + column * 31, 33 + row * 24 + 28, 1, 2, (byte) 0);
					game.drawRect(graphics, 0, 0, 0, 40 + column * 31, 53 + row * 24 + 28, 1, 2, (byte) 0);
					game.drawRect(graphics, 148, 165, 148, 41 + column * 31, 53 + row * 24 + 28, 1, 2, (byte) 0);
					game.drawRect(graphics, 0, 0, 0, 30 + column * 31, 43 + row * 24 + 28, 2, 1, (byte) 0);
					game.drawRect(graphics, 148, 165, 148, 30 + column * 31, 44 + row * 24 + 28, 2, 1, (byte) 0);
					game.drawRect(graphics, 0, 0, 0, 50 + column * 31, 43 + row * 24 + 28, 2, 1, (byte) 0);
					game.drawRect(graphics, 148, 165, 148, 50 + column * 31, 44 + row * 24 + 28, 2, 1, (byte) 0);
				}
			}

			game.drawRect(graphics, 82, 66, 0, 8, 108, 22, 1, (byte) 0);
			game.drawRect(graphics, 255, 255, 255, 9, 109, 20, 1, (byte) 0);
		}

		// images[13] is anchored to the right edge of viewWidth, with its bottom at y 114.
		if (screenState == 0) {
			game.prevScreen = screenState;
			graphics.drawImage(images[13], game.viewWidth - images[13].getWidth() - 8 + game.offsetX, 114 - images[13].getHeight() + game.offsetY, 20);
		}

		if (screenState == 0 || screenState == 3 || screenState == 5) {
			// game.screenState is the tab, separate from this class's screenState. With submenu 0,
			// the list is skipped only in tab 1 with redrawState 0.
			if (submenu == 0) {
				if (game.screenState != 1 || game.redrawState != 0) {
					game.drawRect(graphics, 182, 182, 170, 89, 39, 38, 9, (byte) 0);
					game.drawRect(graphics, 66, 16, 0, 9, 51, 88, 37, (byte) 1);
					game.drawRect(graphics, 247, 255, 247, 10, 52, 86, 35, (byte) 1);
					game.drawRect(graphics, 123, 123, 123, 11, 53, 85, 34, (byte) 1);
					game.drawRect(graphics, 0, 0, 0, 11, 53, 85, 34, (byte) 0);

					// entryCounts gives the number of rows for each menu tab: 0, 2, 4 and 3. Rows
					// are 8 px apart, and selectedEntry picks the highlighted row.
					for (byte menuIndex = 0; menuIndex < entryCounts[game.screenState]; ++menuIndex) {
						graphics.drawImage(images[5 + menuIndex], 23 + game.offsetX, 27 + menuIndex * 8 + 28 + game.offsetY, 20);
						graphics.drawImage(images[11], 13 + game.offsetX, 25 + menuIndex * 8 + 30 + game.offsetY, 20);
					}

					graphics.drawImage(images[10], 13 + game.offsetX, 25 + selectedEntry * 8 + 30 + game.offsetY, 20);
				}
			} else if (game.screenState == 3) {
				game.drawRect(graphics, 182, 182, 170, 89, 39, 38, 9, (byte) 0);
				game.drawRect(graphics, 66, 16, 0, 9, 51, 88, 37, (byte) 1);
				game.drawRect(graphics, 247, 255, 247, 10, 52, 86, 35, (byte) 1);
				game.drawRect(graphics, 123, 123, 123, 11, 53, 85, 34, (byte) 1);
				game.drawRect(graphics, 0, 0, 0, 11, 53, 85, 34, (byte) 0);

				for (byte menuIndex = 0; menuIndex < entryCounts[game.screenState]; ++menuIndex) {
					graphics.drawImage(images[5 + menuIndex], 23 + game.offsetX, 27 + menuIndex * 8 + 28 + game.offsetY, 20);
					graphics.drawImage(images[11], 13 + game.offsetX, 25 + menuIndex * 8 + 30 + game.offsetY, 20);
				}

				graphics.drawImage(images[10], 13 + game.offsetX, 25 + selectedEntry * 8 + 30 + game.offsetY, 20);
			} else if (game.screenState == 2) {
				game.drawRect(graphics, 0, 0, 0, 90, 39, 36, 9, (byte) 0);
				game.drawRect(graphics, 0, 0, 0, 89, 40, 1, 7, (byte) 0);
				game.drawRect(graphics, 0, 0, 0, 126, 40, 1, 7, (byte) 0);
				// In tab 2, selectedEntry selects images 2 onward for the gauge picture.
				graphics.drawImage(images[2 + selectedEntry], 108 + game.offsetX, 43 + game.offsetY, 3);
			}
		}

		// State 5 is kept so the full menu keeps redrawing until another method changes it; every
		// other state becomes 1.
		if (screenState != 5) {
			screenState = 1;
		}

	}
}
