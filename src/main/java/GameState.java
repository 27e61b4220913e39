/*
 * Runs the game's one full-screen canvas. It holds nearly all game state, turns buffered key codes
 * into state changes, advances wall-clock timers, moves actors on a 7 by 8 tile screen and paints
 * whichever screen screenState selects. keyPressed and keyReleased only store a code; update
 * performs one frame by draining those codes through handleKey and handleKeyRelease, then running
 * the once-per-second block, retrying the player's move with tryMoveActor, requesting a repaint
 * and sleeping by Armor.gameSpeed. paint reads the same fields (screenState, redrawState and
 * overlay flags such as noticeState, failState and pauseMenuState) and draws only what they mark
 * as stale. Scene changes keep one order: beginSceneChange switches to loading screen 7 and frees
 * images, loadStage or loadLevel loads new ones while updateLoadingBar forces visible progress,
 * and the caller then sets the real screenState.
 */
import com.boragame.utils.j2me.ResourceArchive;
import com.nokia.mid.ui.FullCanvas;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The canvas covers the whole display. Almost every drawing call therefore adds offsetX and
 * offsetY, or mapOffsetX for board cells, to place a fixed 176-pixel-wide layout on wider or
 * narrower screens. GameData holds progress and actor positions, while StageView and
 * SlotShopScreen are created and dropped as scenes change.
 */
public final class GameState
extends FullCanvas {
   /**
    * Left edge of the 176-pixel layout, (screenWidth - 176) / 2 from doInit. drawRect types 0, 1
    * and 5, drawNumber, drawPanel and most text add it, so it is negative on screens narrower than
    * 176.
    */
   short offsetX;
   /**
    * Top of the layout, 20 with the fixed screenHeight of 202; nearly every y coordinate adds it,
    * board cells included.
    */
   short offsetY;
   short viewWidth = 176;
   /**
    * Horizontal origin for board cells, unit sprites, the weapon list and drawRect types 3 and 4.
    * It is -4 at width 120, equals offsetX above width 128 and stays 0 otherwise, so on narrow
    * screens the board and the text layout are placed differently.
    */
   short mapOffsetX;
   /**
    * Read from getWidth once in doInit; it decides offsetX, mapOffsetX, largeScreen and the
    * centring of the title and game-over picture.
    */
   int screenWidth;
   /**
    * Fixed at 202 in doInit instead of being read from the canvas; code that needs the visible
    * height uses screenHeight + 16.
    */
   int screenHeight;
   SoundPlayer soundPlayer;
   /**
    * Per-actor action state, index 0 the player. Fire sets 3 and a weapon use sets 1, both only
    * from 0, and in screen 5 both hold off new player moves. Code-8 units turn at random only
    * while their entry is 0.
    */
   short[] unitStates;
   /**
    * Per-actor move gate read by tryMoveActor. Entry 0 is set by a direction key and cleared by
    * any key release, so the player keeps stepping while a key is held. Entries 1 to 5 start at 1,
    * and only entry 0 is written in this class.
    */
   byte[] moveRequested;

   /**
    * Drawing mode: 0 asks for a full redraw, 1 means drawn, 5 asks the stage screen for a status
    * and board refresh. drawStatusBar and several screens set it back to 1; on screen 8 it also
    * sequences the title from clear (0) to typing (1).
    */
   byte redrawState;
   /**
    * Selects what update, handleKey and paint do: 0 base map, 1 level text, 2 shop, 3 save and
    * slot machine, 4 and 7 loading, 5 and 6 stage (drawn alike), 8 title and ending. Starts at 8.
    */
   byte screenState;
   /**
    * Nonzero shows a notice panel and blocks most input. update clears it after two counted
    * seconds, and screen 3 also clears it on fire or right soft; 2 is raised when a bet cannot be
    * placed.
    */
   byte noticeState;
   /**
    * Save dialog inside screen 3: 0 closed, 1 and 2 the two choices, 3 saved. A nonzero value also
    * keeps left soft from opening the pause menu.
    */
   byte saveConfirmState;
   /**
    * Research progress: 0 none, 1 running while timers[2] counts seconds toward timers[3], 2
    * finished and waiting for fire on the base map.
    */
   byte researchState;
   /**
    * 1-based grid index of the research in progress, cursorCol + cursorRow * 4 + 1; loadStage(5),
    * the finish panel and the finishing key all subtract one or add it to an id.
    */
   byte researchItem;
   /**
    * Current sector on the 6 by 6 world grid, 0 to 5 on each axis. Edge scrolls, view-mode keys
    * and stage starts change it, and part spots are matched against it.
    */
   byte worldCol;
   byte worldRow;
   /**
    * 1 while the weapon list is open; handleKey then routes every key to the list and paint draws
    * it over the board.
    */
   byte weaponListOpen;
   /**
    * Highlighted weapon slot, 0 to 6, wrapping in both directions.
    */
   byte weaponListCursor;
   /**
    * stageIndex + 1 once the boss tile is entered, 0 otherwise. While it is nonzero, edge scrolls
    * are off and drawCell changes several tiles, and the values 2 and 4 force row 0 of the board
    * to repaint.
    */
   byte bossStage;
   /**
    * Nonzero while the stage clear panel is shown. handleKey acts on it only at 10, and update
    * skips its clock block while it is set.
    */
   byte panelState;
   /**
    * Set to 1 when the player's blast animation ends. drawGameOver counts it up to 10 and only
    * then shows the continue choice and accepts keys.
    */
   byte failState;
   /**
    * Cursor shift in the game-over choice, 0 or 39 pixels: 0 continues from the save and 39 quits.
    */
   byte choiceOffset;
   /**
    * Which box message is shown, 10 to 14 by box kind; only fire clears it in screen 5.
    */
   byte itemBoxMessage;
   /**
    * Settlement after a sortie: 1 makes paint load its images and pay once, 2 keeps the panel
    * until fire.
    */
   byte settlementState;
   /**
    * Nonzero when fuel runs out in the stage; fire then sends the player back to base.
    */
   byte transferPromptState;
   /**
    * Loading bar step. drawProgress draws loadingProgress * 17 pixels, so 10 fills 170 of 176;
    * screen 1 also reuses it as a one-shot flag for clearing its background.
    */
   byte loadingProgress;
   /**
    * 0 makes the loading screen clear to black once; set to 1 after that clear and back to 0 by
    * scene changes and full redraws.
    */
   byte screenCleared;
   /**
    * Stats panel: 1 requested by '*', 2 drawn. paint draws it once and it stays until fire or '*'.
    */
   byte statsPanelState;
   /**
    * Loaded area of the stage: 0 the main map, 2 the area of map 13 from loadLevel(5), 3 the area
    * of map 12 from loadLevel(6). Passability in tryMoveActor and drawing in drawCell depend on
    * it.
    */
   byte subArea;
   /**
    * Number of title characters shown on screen 8, growing by one per paint.
    */
   byte titleLength;
   /**
    * Result of countTakenCells, shown as a percentage of the 36 cells on the stats panel.
    */
   byte clearedCount;
   /**
    * 1 once the stage objectives are met. Tile 99 then starts the boss, and drawCell stops drawing
    * the marker over it; continue and stage clear reset it.
    */
   byte objectivesMet;
   /**
    * 1 after the last stage is cleared; screen 8 then plays the ending text instead of the title,
    * and handleKey passes keys there.
    */
   byte gameCompleted;
   /**
    * Which of the three ending pictures shows; each text reload after the last page raises it.
    */
   byte endingPicture;
   /**
    * Pause menu: 0 closed, 1 open with the screen below frozen, 2 redraw the screen once and then
    * return to 1.
    */
   byte pauseMenuState;
   /**
    * Main menu item, 0 to 4, in the order the items are drawn.
    */
   byte menuCursor;
   /**
    * Menu page: 0 main, 1 help text, 2 options.
    */
   byte menuPage;
   /**
    * Copied into shopScreen.screenState whenever the menu is closed or left.
    */
   byte prevScreen;
   /**
    * 1 after a shop purchase succeeds; it blocks shop keys and the pause menu until it is reset.
    */
   byte purchaseAnimating;
   /**
    * Makes screen 2 repaint its menu background while a confirmation is up; cleared after
    * paintShop runs.
    */
   byte showAll;
   /**
    * 1 while the slot machine is shown on screen 3; paint then calls paintSlots and skips the list
    * text.
    */
   byte slotMachineOpen;
   /**
    * Last values drawn by drawStatusBar, so a partial call can skip unchanged gauges. Slot 5 is
    * not used there.
    */
   short[] drawnStatusValues;
   /**
    * Added to cash when a stage is cleared, with the same 99,999,999 cap as other cash gains.
    */
   int clearBonus;
   /**
    * Cash value last drawn in the status bar.
    */
   int drawnCash;
   /**
    * Paging shared by hints, level text, help and the ending: [0] is the last page index,
    * recomputed at paint time, and [1] the page shown.
    */
   byte[] pageIndexes;
   /**
    * 0 makes direction keys in the stage set the player's facing. Any other value makes them move
    * worldCol and worldRow and reload the map.
    */
   byte viewMode;
   /**
    * 1 while a hint text is up; keys then page it and paint draws the hint box.
    */
   byte hintShown;
   /**
    * Deferred scene change for update: 1 runs closeMenu, 2 runs returnToBase, and each resets it
    * to 0.
    */
   byte pendingSceneChange;
   /**
    * Set by the base map paint and cleared by screen 3; hints wait for it to be 1.
    */
   byte mapDrawn;
   /**
    * 1 between update's repaint request and the end of paint, so update never queues a second
    * repaint before the first is drawn.
    */
   byte repaintPending;
   /**
    * 0 until loadImages has run once. Later title exits reload only the portrait and the base
    * images.
    */
   byte imagesLoaded;
   /**
    * 0 makes screens 2 and 3 clear to black once; the tile triggers that open those screens reset
    * it.
    */
   byte bgCleared;
   /**
    * Parts dialog: 0 closed, 1 load its sheets on the next paint, 2 shown.
    */
   byte partsDialogState;
   /**
    * Paint counter in the parts dialog, 0 to 10. 10 draws the long blink and then resets, and
    * every third count draws the short one.
    */
   byte blinkCounter;
   /**
    * Scan line position in the parts dialog, 0 to 80 in steps of 5; scanDirection 0 moves it down
    * and 1 up.
    */
   byte scanOffset;
   byte scanDirection;
   /**
    * Part just picked up: 1 armor, 2 engine, 0 none. While it is set, the parts dialog opens and
    * shows the new part blinking.
    */
   byte acquiredItem;
   /**
    * Frames the new-part dialog has run; fire closes it only at 15.
    */
   byte itemFrame;
   /**
    * Set on the first stage paint with a boss and cleared on loading screens.
    */
   byte animStarted;
   /**
    * Part marker search result: 2 after a marker was drawn in this sector. 1 stops the search in
    * paint and also turns checkItemPickup off.
    */
   byte markerState;
   /**
    * Counters: [0] notice seconds, [1] last wall-clock second seen, [2] research seconds done, [3]
    * research seconds needed, [4] a 0..600 counter, [5] a 0..300 counter, [6] its overflow count.
    */
   short[] timers;
   /**
    * Archive every image is loaded from by numeric id; taken from Armor in doInit.
    */
   ResourceArchive imageLoader;
   /**
    * Text for hints, level text, help and the ending. loadText fills it and paint slices it into
    * pages.
    */
   String pagedText;
   /**
    * Name of the weapon last refilled or unlocked by a box, for the box message.
    */
   String itemName;
   Random random;
   Image portraitImage;
   Image statusBarImage;
   /**
    * Parts dialog sheets; drawClip cuts every piece of the dialog out of these two images.
    */
   Image[] dialogImages;
   Image emptyGasImage;
   /**
    * Tile and message images. loadLevel clears slots 0 to 33 and releaseImages 0 to 32; 26 and 27
    * hold the research panel and 28 to 31 the settlement panel, with 31 also holding message
    * images.
    */
   Image[] screenImages;
   /**
    * Weapon list icons in slots 0 to 6, loaded and freed with the list, and the exit marker in
    * slot 8.
    */
   Image[] iconImages;
   /**
    * Shared button and panel images: 0 to 9 from loadImages (0 and 1 are swapped for the title
    * pictures on screen 8), 10 and 12 the selected weapon, 11 panel corners, 13 and 14 drawn at
    * the foot of panels, 15 the current overlay picture, 16 and 17 area tiles.
    */
   Image[] buttonImages;
   /**
    * Player sprites, indexed by facing - 1; the ending reuses slots 0 to 2 for its pictures.
    */
   Image[] directionImages;
   Image[] arrowImages;
   /**
    * Digits 0 to 9 for drawNumber, 10 the overlay drawn on exit tiles, 11 the menu cursor.
    */
   Image[] digitImages;
   /**
    * Status frame pieces; [2] is a mirrored copy of [1] made in loadImages.
    */
   Image[] frameImages;
   /**
    * Side tiles and bottom bar, loaded only on screens wider than 200.
    */
   Image[] borderImages;
   /**
    * Reused every frame to read the wall-clock second.
    */
   Calendar calendar;
   /**
    * 6 by 6 world grid indexed [row][column]. A value whose tens digit is 0 is counted by
    * countTakenCells and drawn green on the mini map; every cell starts at 15, and stage clear
    * refills it.
    */
   byte[][] worldGrid;
   /**
    * Tiles of the current screen, 7 rows by 8 columns, indexed [row][column]; drawCell and
    * tryMoveActor read its values differently on screens 0 and 5.
    */
   short[][] tileMap;
   /**
    * Progress and actor positions. Quitting nulls its arrays and then the field.
    */
   GameData data;
   /**
    * Shop, level text and slot machine view, built on each title exit and on returning to base,
    * and dropped by closeMenu.
    */
   SlotShopScreen shopScreen;
   /**
    * Stage drawing and actor data, created by loadStage(6) and dropped when the stage ends.
    */
   StageView stageView;
   /**
    * Held only while a save or load runs, or while screen 3 is open.
    */
   SaveManager saveManager;

   /**
    * 1 on screens wider than 200: border images are drawn, and drawProgress covers the bands above
    * and below the layout.
    */
   int largeScreen;
   int tallScreen;
   /**
    * Last key pressed or released since the previous update; -500 means none.
    */
   private int pressedKey;
   private int releasedKey;

   /**
    * Allocates the fixed-size arrays before doInit, which reads tileMap and the image arrays.
    */
   public GameState() {
      // Only the construction matters; the new object is not kept.
      new ArmorCanvas();
      this.unitStates = new short[6];
      // Actor 0 starts at 0, so the player does not move until a direction key is pressed; actors
      // 1 to 5 start able to move.
      this.moveRequested = new byte[]{0, 1, 1, 1, 1, 1};
      // The game starts on the title screen.
      this.screenState = 8;
      this.noticeState = 0;
      this.worldCol = 0;
      this.worldRow = 5;
      this.titleLength = 1;
      this.drawnStatusValues = new short[]{1, 2, 3, 4, 5, 6, 7, 8};
      this.pageIndexes = new byte[]{0, 0};
      this.timers = new short[]{0, 0, 0, 0, 0, 0, 0};
      this.random = new Random();
      this.dialogImages = new Image[2];
      this.screenImages = new Image[38];
      this.iconImages = new Image[9];
      this.buttonImages = new Image[18];
      this.directionImages = new Image[8];
      this.arrowImages = new Image[2];
      this.digitImages = new Image[12];
      this.frameImages = new Image[5];
      this.borderImages = new Image[2];
      this.calendar = Calendar.getInstance();
      this.worldGrid = new byte[][]{{15, 15, 15, 15, 15, 15}, {15, 15, 15, 15, 15, 15}, {15, 15, 15, 15, 15, 15},
              {15, 15, 15, 15, 15, 15}, {15, 15, 15, 15, 15, 15}, {15, 15, 15, 15, 15, 15}};
      this.tileMap = new short[7][8];
      this.data = new GameData();
      this.largeScreen = 0;
      this.tallScreen = 0;
      // -500 marks both key slots empty for handlePendingKeys.
      this.pressedKey = -500;
      this.releasedKey = -500;
      // Runs last, because it needs every array created above.
      this.doInit();
   }

   /**
    * Reads the screen size, loads the saved game and the base map, then computes the layout
    * origins. The save call comes first, so loadBaseMap and the origins are set up afterward.
    */
   private void doInit() {
      this.screenWidth = this.getWidth();
      this.screenHeight = 202;
      this.imageLoader = Armor.imageArchive;
      this.soundPlayer = Armor.soundPlayer;
      // A save manager is made for this one call and dropped; its first argument comes from
      // Armor.loadSavedGame.
      this.saveManager = new SaveManager(this);
      this.saveManager.saveOrLoad(Armor.loadSavedGame, 0);
      this.saveManager = null;
      this.loadBaseMap();
      // Example: width 176 gives 0, width 240 gives 32, width 128 gives -24.
      this.offsetX = (short)((this.screenWidth - 176) / 2);
      // Only width 120 and widths above 128 change mapOffsetX from its default 0.
      if(this.screenWidth == 120) {
         // Widths 121 to 128 leave mapOffsetX at 0.
         this.mapOffsetX = -4;
      } else if(this.screenWidth > 128) {
         this.mapOffsetX = this.offsetX;
      }

      // screenHeight is fixed at 202, so 218 takes the second branch: (218 - 178) / 2 = 20.
      this.offsetY = (short)((this.screenHeight + 16 < 144?this.screenHeight + 16 - 133:this.screenHeight + 16 - 178) / 2);
      // Screens wider than 200 get border images. Otherwise the tall-screen test runs, and since
      // 202 + 16 is 218, every width up to 200 ends with tallScreen 1.
      if(this.screenWidth > 200) {
         this.largeScreen = 1;

         try {
            // A failed border load is printed, and largeScreen stays 1.
            this.borderImages[0] = this.imageLoader.loadImage(118);
            this.borderImages[1] = this.imageLoader.loadImage(174);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      } else if(this.screenHeight + 16 > 200) {
         this.tallScreen = 1;
      }

   }

   /**
    * Loads the HUD and digit images on the first title exit, reports two loading steps, then loads
    * the base images with loadStage(0) and marks the work done. An exception stops the rest of the
    * try, but loadStage and the flag still run.
    */
   private void loadImages() {
      try {
         this.statusBarImage = this.imageLoader.loadImage(312);
         this.portraitImage = this.imageLoader.loadImage(112);
         this.frameImages[0] = this.imageLoader.loadImage(174);
         this.frameImages[1] = this.imageLoader.loadImage(175);
         // Size of the frame that is mirrored into frameImages[2].
         int panelWidth = this.frameImages[1].getWidth();
         int panelHeight = this.frameImages[1].getHeight();
         // Transform 2 is Sprite.TRANS_MIRROR, giving a mirrored copy of frameImages[1].
         this.frameImages[2] = Image.createImage(this.frameImages[1], 0, 0, panelWidth, panelHeight, Sprite.TRANS_MIRROR);
         this.frameImages[3] = this.imageLoader.loadImage(179);
         this.frameImages[4] = this.imageLoader.loadImage(180);

         byte j;
         for(j = 0; j <= 9; ++j) {
            // The arithmetic gives ids 84 to 93 for button images 0 to 9.
            this.buttonImages[j] = this.imageLoader.loadImage(82 + j + 2);
         }

         for(j = 0; j <= 9; ++j) {
            this.digitImages[j] = this.imageLoader.loadImage(320 + j);
         }

         // Each loadingProgress change is flushed at once, so the bar advances during the long
         // load.
         this.loadingProgress = 1;
         this.updateLoadingBar();
         // loadWeaponImages reads data.selectedWeapon, so the saved game must already be loaded
         // here.
         this.loadWeaponImages();
         this.buttonImages[11] = this.imageLoader.loadImage(104 + 2);
         this.buttonImages[13] = this.imageLoader.loadImage(0);
         this.buttonImages[14] = this.imageLoader.loadImage(6);
         this.digitImages[10] = this.imageLoader.loadImage(283);
         this.emptyGasImage = this.imageLoader.loadImage(339);
         this.loadingProgress = 2;
         this.updateLoadingBar();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      // Runs even if a load above threw.
      this.loadStage(0);
      this.imagesLoaded = 1;
   }

   /**
    * Copies the base map layout into tileMap. It runs wherever the game goes back to screen 0,
    * because stage loads replace tileMap contents.
    */
   private void loadBaseMap() {
      MapLayout mapLayout = new MapLayout();

      for(int row = 0; row < 7; ++row) {
         for(int col = 0; col < 8; ++col) {
            this.tileMap[row][col] = mapLayout.layout[row][col];
         }
      }

      // The table has been copied into tileMap, so the source can be collected.
      mapLayout.layout = null;
   }

   /**
    * Counts each nonzero freeze timer down by one per second. An entry reaching 0 counts as
    * expired only on the next call, so freezeActive clears one second after the last timer ends:
    * timers {1,0,0,0,0,0} give 5 expired now and 6 on the next call.
    */
   private void updateFreezeTimers() {
      byte expiredCount = 0;

      for(int i = 0; i < 6; ++i) {
         if(this.stageView.freezeTimers[i] != 0) {
            --this.stageView.freezeTimers[i];
         } else {
            ++expiredCount;
         }
      }

      if(expiredCount == 6) {
         this.stageView.freezeActive = (byte)0;
      }

   }

   /**
    * One frame of game logic, in this order: buffered keys, parts dialog timing, once-per-second
    * timers, the player's retried move, deferred scene changes, the repaint request, hint triggers
    * and the frame delay.
    */
   final void update() {
      this.handlePendingKeys();
      // A picked-up part first opens the dialog; once it is shown (state 2), itemFrame counts
      // frames for the fire check in handleKey.
      if(this.acquiredItem != 0 && this.partsDialogState == 0) {
         this.partsDialogState = 1;
      } else if(this.acquiredItem != 0 && this.partsDialogState == 2) {
         // itemFrame is capped at 15.
         if(this.itemFrame < 15) {
            this.itemFrame++;
         }
      }

      // The clock, player moves and deferred scene changes pause on screen 8, on the game-over
      // screen and on the stage clear panel.
      if(this.screenState != 8 && this.failState == 0 && this.panelState == 0) {
         // The calendar is refreshed every frame but compared only by second.
         this.calendar.setTime(new Date());
         if(this.calendar.get(Calendar.SECOND) != this.timers[1]) {
            this.timers[1] = (short)this.calendar.get(Calendar.SECOND);
            // Runs once per wall-clock second: timers[1] holds the last second seen, so repeated
            // frames within one second skip this block.
            if(this.screenState == 5 && this.timers[4] != 0 && this.timers[4] % 40 == 0 && this.redrawState != 0 && this.transferPromptState == 0 && this.data.engineStats[2] > 0) {
               // timers[4] is nonzero and a multiple of 40 here, so this countdown falls at
               // most once every 40 seconds.
               --this.data.engineStats[2];
               // Running dry raises the transfer prompt, whose fire handler in handleKey sends the
               // player back to base with fuel 3.
               if(this.data.engineStats[2] == 0) {
                  this.transferPromptState = 1;
               }

               // Makes the stage repaint the fuel gauge on the next paint.
               this.redrawState = 5;
            }

            // Units with a code and a running reveal timer count down once per second. For
            // example, code 23 whose timer reaches 0 becomes 63.
            if(this.screenState == 5) {
               for(short unit = 1; unit < 6; ++unit) {
                  if(this.stageView.unitCodes[unit] != 0 && this.stageView.revealTimers[unit] != 0) {
                     --this.stageView.revealTimers[unit];
                     if(this.stageView.revealTimers[unit] == 0) {
                        // raise the tens digit of the tile code by four, keeping the units digit
                        this.stageView.unitCodes[unit] = (byte)((this.stageView.unitCodes[unit] / 10 + 4) * 10 + this.stageView.unitCodes[unit] % 10);
                     }
                  }
               }
            }

            // The counter runs 0..600 and pays on the tick after 600, so one unit of money every
            // 601 seconds; timers[5] below likewise bumps timers[6] every 301 seconds.
            if(this.timers[4] == 600) {
               ++this.data.battleDays;
               this.timers[4] = 0;
            } else {
               ++this.timers[4];
            }

            if(this.timers[5] == 300) {
               ++this.timers[6];
               this.timers[5] = 0;
            } else {
               ++this.timers[5];
            }

            // Freeze timers only tick in the stage while freezeActive is 1.
            if(this.screenState == 5 && this.stageView.freezeActive == 1) {
               this.updateFreezeTimers();
            }

            if(this.noticeState != 0) {
               // timers[0] goes 0 to 1 on the first second, and pad is cleared on the second
               // one.
               if(this.timers[0] == 1) {
                  this.timers[0] = 0;
                  if(this.screenState == 5) {
                     this.redrawState = 0;
                  }

                  this.noticeState = 0;
                  // Clearing the notice also restores the screen under it: screen 2 asks the shop
                  // for state 5 with showAll set, screen 3 for state 6.
                  switch(this.screenState) {
                  case 0:
                     this.redrawState = 0;
                     break;
                  case 2:
                     this.shopScreen.screenState = 5;
                     this.redrawState = 0;
                     this.showAll = 1;
                     break;
                  case 3:
                     this.shopScreen.screenState = 6;
                     this.redrawState = 0;
                  }
               } else {
                  ++this.timers[0];
               }
            }

            // Research completes only on the base map. If timers[2] reaches timers[3] on another
            // screen, the count stops and waits.
            if(this.researchState == 1) {
               if(this.timers[2] == this.timers[3] && this.screenState == 0) {
                  // Loads the researched item's picture before the finish panel is drawn.
                  this.loadStage(5);
                  this.timers[2] = 0;
                  this.researchState = 2;
               } else if(this.timers[2] < this.timers[3]) {
                  ++this.timers[2];
               }
            }
         }

         // The player's move is retried every frame, so a held direction key keeps stepping after
         // each slide ends, until a release clears moveRequested[0].
         if(this.data != null) {
            this.tryMoveActor(this.data.unitColumns[0], this.data.unitRows[0], (byte)0, this.data.selectedWeapon);
         }

         // Deferred scene changes run here, after the keys that requested them have been handled.
         if(this.pendingSceneChange == 1) {
            this.closeMenu();
         } else if(this.pendingSceneChange == 2) {
            this.returnToBase();
         }
      }

      // Loading screens 4 and 7 are painted through updateLoadingBar, so update does not request
      // them; repaintPending stops a second request while one is waiting.
      if(this.screenState != 7 && this.screenState != 4 && this.repaintPending == 0) {
         this.repaintPending = 1;
         this.repaint();
      }

      // A hint shows only on screens 0 and 5, after the map has been drawn and with nothing else
      // open. hintProgress 0, 3, 5, 7 and 9 each show text 20 and step to the next value; 1, 2, 4,
      // 6 and 8 wait until an event raises the value, such as '*' raising it to 7.
      if(this.mapDrawn == 1 && this.pauseMenuState == 0 && this.data.hintProgress < 10 && this.settlementState == 0 && this.hintShown == 0 && (this.screenState == 0 || this.screenState == 5) && this.redrawState != 0) {
         switch(this.data.hintProgress) {
         case 0:
            this.loadText((byte)20);
            this.data.hintProgress = 1;
            this.hintShown = 1;
            break;
         case 3:
            this.loadText((byte)20);
            this.data.hintProgress = 4;
            this.hintShown = 1;
            break;
         case 5:
            this.loadText((byte)20);
            this.data.hintProgress = 6;
            this.hintShown = 1;
            break;
         case 7:
            this.loadText((byte)20);
            this.data.hintProgress = 8;
            this.hintShown = 1;
            break;
         case 9:
            this.loadText((byte)20);
            this.data.hintProgress = 10;
            this.hintShown = 1;
         }

         // Runs on every frame the guard passes, even when no case matched, so a hint always opens
         // on its first page.
         this.pageIndexes[1] = 0;
      }

      // Frame delay: gameSpeed 0 sleeps 275 ms and gameSpeed 4 sleeps 75 ms.
      try {
         Thread.sleep((long)(275 - Armor.gameSpeed * 50));
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * repaint alone only queues a paint; serviceRepaints makes it run before returning, so progress
    * set during a long load appears between loads.
    */
   final void updateLoadingBar() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Action 0 loads the seven weapon list icons and action 1 frees them; both end with a
    * collection request.
    */
   private void loadOrFreeWeaponIcons(byte action) {
      for(int i = 1; i < 8; ++i) {
         switch(action) {
         case 0:
            // Each failure is caught per image, so the other grounds still load; iconImages[0..6]
            // come from resources 261 to 267.
            try {
               this.iconImages[i - 1] = this.imageLoader.loadImage(256 + i + 4);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            break;
         case 1:
            this.iconImages[i - 1] = null;
         }
      }

      System.gc();
   }

    // Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft key, -7 right soft key
    private void handleKey(int keyCode) {
        // Applies one key code. Guards are tested in priority order (locks, hint text, part
        // pickup, pause menu, ending, weapon list, then the per-screen handler), and each handler
        // returns, so a key acts once.
        if (keyCode == -500) {
            return;
        }
        // An exception from any handler is printed and the key is dropped.
        try {
            // && binds tighter than ||, so the last test is gameCompleted == 0 && screenState == 8.
            // Screen 8 therefore passes keys on only once gameCompleted is 1. inputLocked 1 and sceneState 5
            // drop every key.
            if (Armor.inputLocked == 1 || Armor.sceneState == 5 || this.gameCompleted == 0 && this.screenState == 8) {
                return;
            }
            // Loading screens take no keys.
            if (this.screenState == 4 || this.screenState == 7) {
                return;
            }
            // paged text: scroll through pages, close after the last one
            if (this.hintShown == 1 && (this.screenState == 0 || this.screenState == 5)) {
                // pageIndexes[0] is the last page index and pageIndexes[1] the current one. Up
                // stops at page 0.
                if (keyCode == -1 && this.pageIndexes[1] > 0) {
                    this.pageIndexes[1]--;
                    return;
                }
                // Down or fire with pages left advances. Otherwise right soft, down or fire closes
                // the hint: with pageIndexes[0] at 2, fire shows pages 1 and 2 and closes on the
                // third press.
                if (keyCode != -2 && keyCode != -5 || this.pageIndexes[0] <= this.pageIndexes[1]) {
                    if (keyCode != -7 && keyCode != -2 && keyCode != -5) {
                        return;
                    }
                    // The portrait is no longer needed after the last hint.
                    if (this.data.hintProgress == 10) {
                        this.portraitImage = null;
                    }
                    // Resetting pageIndexes[1] makes the next text start on its first page.
                    this.hintShown = 0;
                    this.redrawState = 0;
                    this.statsPanelState = 0;
                    this.pageIndexes[1] = 0;
                    this.pagedText = null;
                    return;
                }
                this.pageIndexes[1]++;
                return;
            }
            // Fire on a picked-up item loads the two dialog images and moves partsDialogState to 2. A
            // load failure is printed, and partsDialogState still advances. The partsDialogState 2 handling of
            // screen 5 closes the dialog.
            if (this.pauseMenuState == 0 && this.acquiredItem != 0 && keyCode == -5) {
                this.acquiredItem = 0;
                try {
                    this.dialogImages[0] = this.imageLoader.loadImage(70);
                    this.dialogImages[1] = this.imageLoader.loadImage(71);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.partsDialogState = 2;
                return;
            }
            // in-game menu
            if (this.noticeState == 0 && this.saveConfirmState == 0 && this.partsDialogState == 0 && this.acquiredItem == 0 && this.purchaseAnimating == 0
                    && (keyCode == -6 || this.pauseMenuState == 1)) {
                // The pause menu opens on left soft and, once open, takes every key, but only with
                // no notice, save dialog, parts dialog, pickup or purchase pending. Opening loads
                // the cursor and arrow images the menu draws; load failures are printed and the
                // menu still opens.
                if (this.pauseMenuState == 0) {
                    try {
                        this.digitImages[11] = this.imageLoader.loadImage(1);
                        this.arrowImages[0] = this.imageLoader.loadImage(335);
                        this.arrowImages[1] = this.imageLoader.loadImage(336);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.pauseMenuState = 1;
                    return;
                }
                switch (this.menuPage) {
                    case 0:
                        // The main page cursor wraps between items 0 and 4.
                        if (keyCode == -1) {
                            if (this.menuCursor == 0) {
                                this.menuCursor = 4;
                            } else {
                                --this.menuCursor;
                            }
                            this.soundPlayer.play(9);
                            return;
                        }
                        if (keyCode == -2) {
                            if (this.menuCursor == 4) {
                                this.menuCursor = 0;
                            } else {
                                ++this.menuCursor;
                            }
                            this.soundPlayer.play(9);
                            return;
                        }
                        if (keyCode != -5 && keyCode != -6 && keyCode != KEY_NUM1 && keyCode != KEY_NUM2 && keyCode != KEY_NUM3 && keyCode != KEY_NUM4 && keyCode != KEY_NUM5) {
                            // Closing restores the screen under the menu: shopScreen.screenState goes
                            // back to prevScreen, and then the screen 2 and 3 cases override it.
                            // The same sequence recurs for resume and for leaving pages 1 and 2,
                            // so keep the copies in step.
                            if (keyCode == -7) {
                                this.digitImages[11] = null;
                                this.pauseMenuState = 0;
                                if (this.shopScreen != null) {
                                    this.shopScreen.screenState = this.prevScreen;
                                    if (this.screenState == 1) {
                                        this.shopScreen.loadLevelText();
                                        this.pageIndexes[1] = 0;
                                    }
                                }
                                if (this.shopScreen != null && this.screenState == 2 && (this.shopScreen.confirmChoice != 0 || this.shopScreen.submenu != 0)) {
                                    this.showAll = 1;
                                    this.shopScreen.screenState = 5;
                                }
                                if (this.shopScreen != null && this.screenState == 3) {
                                    this.shopScreen.screenState = 0;
                                }
                                this.redrawState = 0;
                                return;
                            }
                            return;
                        }
                        // A digit both moves the cursor and selects, so '4' acts at once like
                        // moving to item 3 and pressing fire.
                        switch (keyCode) {
                            case KEY_NUM1:
                                this.menuCursor = 0;
                                break;
                            case KEY_NUM2:
                                this.menuCursor = 1;
                                break;
                            case KEY_NUM3:
                                this.menuCursor = 2;
                                break;
                            case KEY_NUM4:
                                this.menuCursor = 3;
                                break;
                            case KEY_NUM5:
                                this.menuCursor = 4;
                                break;
                            default:
                                break;
                        }
                        // Resume releases all three images loaded when the menu opened; closing
                        // with right soft releases only digitImages[11].
                        if (this.menuCursor == 0) {
                            this.digitImages[11] = null;
                            this.arrowImages[0] = null;
                            this.arrowImages[1] = null;
                            if (this.shopScreen != null) {
                                this.shopScreen.screenState = this.prevScreen;
                                if (this.screenState == 1) {
                                    this.shopScreen.loadLevelText();
                                    this.pageIndexes[1] = 0;
                                }
                            }
                            if (this.shopScreen != null && this.screenState == 2 && (this.shopScreen.confirmChoice != 0 || this.shopScreen.submenu != 0)) {
                                this.showAll = 1;
                                this.shopScreen.screenState = 5;
                            }
                            if (this.shopScreen != null && this.screenState == 3) {
                                this.shopScreen.screenState = 0;
                            }
                            this.pauseMenuState = 0;
                            this.redrawState = 0;
                            return;
                        }
                        // Item 4 only sets sceneState to 6.
                        if (this.menuCursor == 4) {
                            Armor.sceneState = 6;
                            return;
                        }
                        // Quit releases every GameData array and data itself. sceneState 5 then
                        // makes the guard at the top drop all keys, so no later key reads the
                        // cleared data while sceneState stays 5. The same teardown recurs at game
                        // over and when quitting after a failed stage.
                        if (this.menuCursor == 3) {
                            Armor.sceneState = 5;
                            this.data.unitSlideOffsetsY = null;
                            this.data.unitSlideOffsetsX = null;
                            this.data.weaponStats = null;
                            this.data.ammo = null;
                            this.data.engineStats = null;
                            this.data.armorStats = null;
                            this.data.objectiveFlags = null;
                            this.data.weaponBoxesOpened = null;
                            this.data.eventTilesTriggered = null;
                            this.data.moneyBoxesOpened = null;
                            this.data.ammoBoxesOpened = null;
                            this.data.gasBoxesOpened = null;
                            this.data.healthBoxesOpened = null;
                            this.data.unitMoveDirections = null;
                            this.data.stageStartCells = null;
                            this.data.unitDestinationRows = null;
                            this.data.unitDestinationColumns = null;
                            this.data.weaponActive = null;
                            this.data.unitBaseFacings = null;
                            this.data.unitFacings = null;
                            this.data.unitRows = null;
                            this.data.unitColumns = null;
                            this.data.weaponUnlockQueue = null;
                            this.data.ammoRefills = null;
                            this.data.ammoWeights = null;
                            this.data = null;
                            return;
                        }
                        // Item 2 opens the options page.
                        if (this.menuCursor == 2) {
                            this.menuPage = this.menuCursor;
                            this.soundPlayer.play(13);
                            return;
                        }
                        // Only item 1 gets this far, since the other items returned above. Text 11
                        // is loaded before page 1 shows, from its first page: pageIndexes[1] may
                        // still hold the page of the briefing underneath.
                        if (this.menuCursor == 1) {
                            this.loadText((byte) 11);
                            this.pageIndexes[1] = 0;
                        }
                        this.menuPage = this.menuCursor;
                        return;
                    case 1:
                        // Page 1 scrolls like paged text: pageIndexes[1] stays within 0 to
                        // pageIndexes[0].
                        if (keyCode == -2 && this.pageIndexes[0] > this.pageIndexes[1]) {
                            this.pageIndexes[1]++;
                            this.soundPlayer.play(9);
                            return;
                        }
                        if (keyCode == -1 && this.pageIndexes[1] > 0) {
                            this.pageIndexes[1]--;
                            this.soundPlayer.play(9);
                            return;
                        }
                        // Right soft returns to the main page with pauseMenuState 2, not 0. The menu
                        // then takes keys again only on left soft, which skips the image loading
                        // and acts as select on the main page.
                        if (keyCode == -7) {
                            this.pauseMenuState = 2;
                            this.menuPage = 0;
                            if (this.shopScreen != null) {
                                this.shopScreen.screenState = this.prevScreen;
                                if (this.screenState == 1) {
                                    this.shopScreen.loadLevelText();
                                    this.pageIndexes[1] = 0;
                                }
                            }
                            if (this.shopScreen != null && this.screenState == 2 && (this.shopScreen.confirmChoice != 0 || this.shopScreen.submenu != 0)) {
                                this.showAll = 1;
                                this.shopScreen.screenState = 5;
                            }
                            if (this.shopScreen != null && this.screenState == 3) {
                                this.shopScreen.screenState = 0;
                            }
                            this.redrawState = 0;
                            return;
                        }
                        return;
                    case 2:
                        // Each setting change is written at once with saveOrLoad(0, 1) through a
                        // new save manager.
                        if (keyCode == KEY_NUM1) {
                            if (Armor.soundOn == 0) {
                                Armor.soundOn = 1;
                                this.soundPlayer.setEnabled(true);
                                this.soundPlayer.play(13);
                            } else {
                                Armor.soundOn = 0;
                                this.soundPlayer.setEnabled(false);
                            }
                            new SaveManager(this).saveOrLoad(0, 1);
                            return;
                        }
                        if (keyCode == KEY_NUM2) {
                            // gameSpeed cycles 0 to 4 and then wraps: 3 goes to 4, then 4 goes to 0.
                            Armor.gameSpeed = Armor.gameSpeed < 4 ? (byte) (Armor.gameSpeed + 1) : (byte) 0;
                            this.soundPlayer.play(13);
                            new SaveManager(this).saveOrLoad(0, 1);
                            return;
                        }
                        if (keyCode == KEY_NUM3) {
                            // Vibration toggles between 0 and 1.
                            Armor.vibrationOn = Armor.vibrationOn == 0 ? (byte) 1 : (byte) 0;
                            this.soundPlayer.play(13);
                            new SaveManager(this).saveOrLoad(0, 1);
                            return;
                        }
                        // Only fire or right soft leaves the options page.
                        if (keyCode != -5 && keyCode != -7) {
                            return;
                        }
                        // Leaving settings sets pauseMenuState to 2, the same as leaving page 1.
                        this.pauseMenuState = 2;
                        this.menuPage = 0;
                        if (this.shopScreen != null) {
                            this.shopScreen.screenState = this.prevScreen;
                            if (this.screenState == 1) {
                                this.shopScreen.loadLevelText();
                                this.pageIndexes[1] = 0;
                            }
                        }
                        if (this.shopScreen != null && this.screenState == 2 && (this.shopScreen.confirmChoice != 0 || this.shopScreen.submenu != 0)) {
                            this.showAll = 1;
                            this.shopScreen.screenState = 5;
                        }
                        if (this.shopScreen != null && this.screenState == 3) {
                            this.shopScreen.screenState = 0;
                        }
                        this.redrawState = 0;
                        return;
                    default:
                        return;
                }
            }
            // Fire pages through the text, then reloads text 5 while endingPicture is below 3. That is
            // three more loads (endingPicture 0 to 1 to 2 to 3) before the next fire leaves and
            // releases data.
            if (this.gameCompleted == 1) {
                switch (keyCode) {
                    case -5:
                        if (this.pageIndexes[0] > this.pageIndexes[1]) {
                            this.pageIndexes[1]++;
                            return;
                        }
                        if (this.endingPicture < 3) {
                            // Cleared before reloading, so the page split sees the new text; if
                            // loadText fails, the text stays empty.
                            this.pagedText = "";
                            this.endingPicture++;
                            this.pageIndexes[1] = 0;
                            this.loadText((byte) 5);
                            return;
                        }
                        // After the last picture the ending closes like quitting from the menu.
                        this.soundPlayer.play(13);
                        this.pagedText = "";
                        Armor.sceneState = 5;
                        this.data.unitSlideOffsetsY = null;
                        this.data.unitSlideOffsetsX = null;
                        this.data.weaponStats = null;
                        this.data.ammo = null;
                        this.data.engineStats = null;
                        this.data.armorStats = null;
                        this.data.objectiveFlags = null;
                        this.data.weaponBoxesOpened = null;
                        this.data.eventTilesTriggered = null;
                        this.data.moneyBoxesOpened = null;
                        this.data.ammoBoxesOpened = null;
                        this.data.gasBoxesOpened = null;
                        this.data.healthBoxesOpened = null;
                        this.data.unitMoveDirections = null;
                        this.data.stageStartCells = null;
                        this.data.unitDestinationRows = null;
                        this.data.unitDestinationColumns = null;
                        this.data.weaponActive = null;
                        this.data.unitBaseFacings = null;
                        this.data.unitFacings = null;
                        this.data.unitRows = null;
                        this.data.unitColumns = null;
                        this.data.weaponUnlockQueue = null;
                        this.data.ammoRefills = null;
                        this.data.ammoWeights = null;
                        this.data = null;
                        return;
                    default:
                        return;
                }
            }
            // weapon selection list
            if (this.weaponListOpen == 1) {
                // The highlighted slot weaponListCursor wraps over 0 to 6. Every key here, handled or
                // not, clears redrawState.
                switch (keyCode) {
                    case -7:
                    case KEY_NUM3:
                        // Right soft or '3' closes the list without choosing and frees the icons.
                        this.loadOrFreeWeaponIcons((byte) 1);
                        this.weaponListOpen = 0;
                        this.weaponListCursor = 0;
                        this.soundPlayer.play(13);
                        break;
                    case -5:
                        // Only a slot at state 2 can be chosen; fire on any other slot does
                        // nothing.
                        if (this.data.weaponStats[this.weaponListCursor] == 2) {
                            // selectedWeapon must change before loadWeaponImages and before the count is copied
                            // into ammo[3], since both read it.
                            this.data.selectedWeapon = this.weaponListCursor;
                            this.loadWeaponImages();
                            this.loadOrFreeWeaponIcons((byte) 1);
                            this.weaponListOpen = 0;
                            this.weaponListCursor = 0;
                            // ammo[3] mirrors the chosen slot's count for the status bar.
                            this.data.ammo[3] = this.data.weaponStats[this.data.selectedWeapon + 7];
                            this.soundPlayer.play(13);
                        }
                        break;
                    case -2:
                        this.weaponListCursor = this.weaponListCursor < 6 ? (byte) (this.weaponListCursor + 1) : (byte) 0;
                        this.soundPlayer.play(9);
                        break;
                    case -1:
                        this.weaponListCursor = this.weaponListCursor > 0 ? (byte) (this.weaponListCursor - 1) : (byte) 6;
                        this.soundPlayer.play(9);
                        break;
                    default:
                        break;
                }
                this.redrawState = 0;
                return;
            }
            // Per-screen handling, reached once no overlay above took the key.
            switch (this.screenState) {
                case 0:
                    if (this.settlementState != 0) {
                        // Only fire dismisses the settlementState overlay; it resets data.repairCost and
                        // frees sprites 28 to 31.
                        if (keyCode == -5) {
                            this.settlementState = 0;
                            this.data.repairCost = 0;
                            this.redrawState = 0;
                            this.screenImages[31] = null;
                            this.screenImages[28] = null;
                            this.screenImages[29] = null;
                            this.screenImages[30] = null;
                        }
                        return;
                    }
                    // Input is taken only while moveRequested[0] is not 1 and unitMoveDirections[0] is 0. While
                    // unitStates[0] is 1, input is also limited to selectedWeapon 2 or 5.
                    if (this.moveRequested[0] != 1 && this.data.unitMoveDirections[0] == 0
                            && (this.data.selectedWeapon == 2 || this.data.selectedWeapon == 5 || this.unitStates[0] != 1)) {
                        // The finish panel takes only fire or '5', which sets
                        // weaponStats[researchItem - 1] to 2 and frees the panel picture.
                        if (this.researchState == 2) {
                            if (keyCode != -5 && keyCode != KEY_NUM5) {
                                return;
                            }
                            this.researchState = 0;
                            this.data.weaponStats[this.researchItem - 1] = 2;
                            this.screenImages[27] = null;
                            this.redrawState = 0;
                            return;
                        }
                        // The arrows and keypad digits 6, 4, 8, 2 write codes 7, 5, 3, 1 into
                        // unitFacings[0] and set moveRequested[0] to 1, which blocks further moves until
                        // it is cleared. '3' opens the weapon list.
                        switch (keyCode) {
                            case -4:
                            case KEY_NUM6:
                                this.data.unitFacings[0] = 7;
                                this.moveRequested[0] = 1;
                                this.tryMoveActor(this.data.unitColumns[0], this.data.unitRows[0], (byte) 0, this.data.selectedWeapon);
                                break;
                            case -3:
                            case KEY_NUM4:
                                this.data.unitFacings[0] = 5;
                                this.moveRequested[0] = 1;
                                this.tryMoveActor(this.data.unitColumns[0], this.data.unitRows[0], (byte) 0, this.data.selectedWeapon);
                                break;
                            case -2:
                            case KEY_NUM8:
                                this.data.unitFacings[0] = 3;
                                this.moveRequested[0] = 1;
                                this.tryMoveActor(this.data.unitColumns[0], this.data.unitRows[0], (byte) 0, this.data.selectedWeapon);
                                break;
                            case -1:
                            case KEY_NUM2:
                                this.data.unitFacings[0] = 1;
                                this.moveRequested[0] = 1;
                                this.tryMoveActor(this.data.unitColumns[0], this.data.unitRows[0], (byte) 0, this.data.selectedWeapon);
                                break;
                            case KEY_NUM3:
                                this.loadOrFreeWeaponIcons((byte) 0);
                                this.weaponListOpen = 1;
                                break;
                            default:
                                break;
                        }
                        // The walk animation alternates from unitBaseFacings, so it must follow
                        // the new facing.
                        this.data.unitBaseFacings[0] = this.data.unitFacings[0];
                        return;
                    }
                    return;
                // Level text: right soft leaves at once and fire pages through. Both reload the
                // base layout and return to screen 0 with a full redraw.
                case 1:
                    if (keyCode == -7) {
                        this.pagedText = null;
                        this.soundPlayer.play(13);
                        this.loadBaseMap();
                        this.pageIndexes[1] = 0;
                        this.screenState = 0;
                        this.redrawState = 0;
                        return;
                    }
                    if (keyCode == -5) {
                        this.soundPlayer.play(13);
                        if (this.pageIndexes[0] > this.pageIndexes[1]) {
                            this.pageIndexes[1]++;
                            return;
                        }
                        this.pagedText = null;
                        this.loadBaseMap();
                        this.pageIndexes[1] = 0;
                        this.screenState = 0;
                        this.redrawState = 0;
                        return;
                    }
                    return;
                case 2:
                    // shop
                    if (this.noticeState != 0) {
                        return;
                    }
                    // Setting inputLocked makes the guard at the top drop later keys until inputLocked is
                    // reset, so each shop key acts once.
                    if (this.purchaseAnimating != 1 && this.shopScreen.screenState != 5) {
                        Armor.inputLocked = 1;
                        switch (keyCode) {
                            // Right soft backs out one level: from the top list it leaves the
                            // shop, from a confirmation it cancels the amount, and from a grid it
                            // returns to the top list.
                            case -7:
                                this.soundPlayer.play(13);
                                this.shopScreen.descriptionShown = 0;
                                if (this.shopScreen.submenu == 0) {
                                    this.screenState = 0;
                                    this.redrawState = 0;
                                    this.shopScreen.screenState = 0;
                                    this.resetMenuState();
                                    return;
                                }
                                if (this.shopScreen.confirmChoice != 0) {
                                    this.shopScreen.confirmChoice = 0;
                                    this.shopScreen.screenState = 5;
                                    this.shopScreen.purchasedAmount = 0;
                                    this.redrawState = 0;
                                } else {
                                    this.redrawState = 0;
                                    if (this.shopScreen.submenu == 3) {
                                        this.shopScreen.loadPanelImages((byte) 2);
                                    }
                                    this.shopScreen.screenState = 0;
                                    this.shopScreen.submenu = 0;
                                    this.shopScreen.cursorRow = 0;
                                    this.shopScreen.cursorCol = 0;
                                }
                                this.shopScreen.panelDrawn = 0;
                                return;
                            case -5:
                                // Fire on row 1, column 3 leaves the grid the same way as right
                                // soft.
                                if (this.shopScreen.cursorRow == 1 && this.shopScreen.cursorCol == 3) {
                                    if (this.shopScreen.submenu == 3) {
                                        this.shopScreen.loadPanelImages((byte) 2);
                                    }
                                    this.shopScreen.screenState = 0;
                                    this.shopScreen.submenu = 0;
                                    this.shopScreen.cursorRow = 0;
                                    this.shopScreen.cursorCol = 0;
                                    this.redrawState = 0;
                                    this.soundPlayer.play(13);
                                    return;
                                }
                                // Grid 2 buys through shopScreen.purchase.
                                if (this.shopScreen.submenu == 2) {
                                    if (this.purchaseAnimating != 1 && this.shopScreen.screenState != 5) {
                                        // Item 0 has no prerequisite. Every other item needs the
                                        // item before it at state 2, e.g. item 5 needs
                                        // weaponStats[4] == 2. When purchase() returns 1, message
                                        // 14 shows and purchaseAnimating becomes 1, which holds off shop
                                        // keys. When it returns 0, message 15 shows and noticeState is
                                        // raised. The prerequisite is tested before purchase(),
                                        // so a locked item is never charged.
                                        if (this.purchaseAnimating == 0 && (this.shopScreen.cursorCol + this.shopScreen.cursorRow * 4 == 0
                                                || this.data.weaponStats[this.shopScreen.cursorCol + this.shopScreen.cursorRow * 4 - 1] == 2) && this.shopScreen.purchase() == 1) {
                                            this.loadMessageImage((byte) 14);
                                            this.purchaseAnimating = 1;
                                            this.soundPlayer.play(13);
                                        } else if ((this.shopScreen.cursorCol + this.shopScreen.cursorRow * 4 == 0
                                                || this.data.weaponStats[this.shopScreen.cursorCol + this.shopScreen.cursorRow * 4 - 1] == 2) && this.shopScreen.purchase() == 0) {
                                            this.loadMessageImage((byte) 15);
                                            this.noticeState = 1;
                                            this.soundPlayer.play(13);
                                        }
                                        this.redrawState = 0;
                                        return;
                                    }
                                    return;
                                }
                                if (this.shopScreen.submenu == 1) {
                                    // confirmChoice 2 cancels the confirmation and clears the
                                    // pending amount.
                                    if (this.shopScreen.confirmChoice == 2) {
                                        this.shopScreen.confirmChoice = 0;
                                        this.shopScreen.screenState = 5;
                                        this.shopScreen.purchasedAmount = 0;
                                        this.redrawState = 0;
                                        this.shopScreen.panelDrawn = 0;
                                        this.soundPlayer.play(13);
                                        return;
                                    }
                                    if (this.shopScreen.confirmChoice == 1) {
                                        // Costs are itemCosts * 100 taken from cash, so
                                        // itemCosts 3 needs at least 300. A failed check leaves
                                        // phase at 1.
                                        if (this.data.cash < this.shopScreen.itemCosts[this.shopScreen.cursorRow][this.shopScreen.cursorCol] * 100) {
                                            this.loadMessageImage((byte) 15);
                                            this.noticeState = 1;
                                            return;
                                        }
                                        // Items past index 1 add gain * price to engineStats[0],
                                        // which must stay within engineStats[1]. Example: gain 2,
                                        // price 5, used 40 and limit 48 give 50 > 48, so message
                                        // 16 shows.
                                        if (this.shopScreen.cursorCol + this.shopScreen.cursorRow * 4 > 1 && this.data.engineStats[1] < this.data.engineStats[0]
                                                + this.shopScreen.itemWeights[this.shopScreen.cursorRow][this.shopScreen.cursorCol] * this.shopScreen.itemAmounts[this.shopScreen.cursorRow][this.shopScreen.cursorCol]) {
                                            this.loadMessageImage((byte) 16);
                                            this.noticeState = 1;
                                            return;
                                        }
                                        // Items 0 and 1 top up armorStats[0] and engineStats[2] by
                                        // the price, clamped to the limits in [1] and [3]. At the
                                        // limit nothing is charged and no message shows.
                                        if (this.shopScreen.cursorCol + this.shopScreen.cursorRow * 4 == 0) {
                                            if (this.data.armorStats[0] < this.data.armorStats[1]) {
                                                this.data.armorStats[0] += this.shopScreen.itemAmounts[this.shopScreen.cursorRow][this.shopScreen.cursorCol];
                                                if (this.data.armorStats[0] > this.data.armorStats[1]) {
                                                    this.data.armorStats[0] = this.data.armorStats[1];
                                                }
                                                this.data.cash -= this.shopScreen.itemCosts[this.shopScreen.cursorRow][this.shopScreen.cursorCol] * 100;
                                                this.shopScreen.panelDrawn = 0;
                                            }
                                        } else if (this.shopScreen.cursorCol + this.shopScreen.cursorRow * 4 == 1) {
                                            if (this.data.engineStats[2] < this.data.engineStats[3]) {
                                                this.data.engineStats[2] += this.shopScreen.itemAmounts[this.shopScreen.cursorRow][this.shopScreen.cursorCol];
                                                if (this.data.engineStats[2] > this.data.engineStats[3]) {
                                                    this.data.engineStats[2] = this.data.engineStats[3];
                                                }
                                                this.data.cash -= this.shopScreen.itemCosts[this.shopScreen.cursorRow][this.shopScreen.cursorCol] * 100;
                                                this.shopScreen.panelDrawn = 0;
                                            }
                                        } else {
                                            // Ammunition items raise a slot count: item 2 adds to
                                            // weaponStats[7], and item n from 3 up adds to
                                            // weaponStats[n + 7]; item 4 therefore raises
                                            // weaponStats[11].
                                            this.shopScreen.purchasedAmount += this.shopScreen.itemAmounts[this.shopScreen.cursorRow][this.shopScreen.cursorCol];
                                            if (this.shopScreen.cursorCol + this.shopScreen.cursorRow * 4 == 2) {
                                                this.data.weaponStats[7] += this.shopScreen.itemAmounts[this.shopScreen.cursorRow][this.shopScreen.cursorCol];
                                            } else {
                                                this.data.weaponStats[this.shopScreen.cursorCol + this.shopScreen.cursorRow * 4 + 7] += this.shopScreen.itemAmounts[this.shopScreen.cursorRow][this.shopScreen.cursorCol];
                                            }
                                            this.data.engineStats[0] += this.shopScreen.itemWeights[this.shopScreen.cursorRow][this.shopScreen.cursorCol]
                                                    * this.shopScreen.itemAmounts[this.shopScreen.cursorRow][this.shopScreen.cursorCol];
                                            this.shopScreen.panelDrawn = 0;
                                            this.data.cash -= this.shopScreen.itemCosts[this.shopScreen.cursorRow][this.shopScreen.cursorCol] * 100;
                                        }
                                        this.soundPlayer.play(13);
                                    }
                                    // A first fire opens the confirmation at 1. After a purchase
                                    // it stays 1, so each further fire buys again.
                                    this.shopScreen.confirmChoice = 1;
                                    return;
                                }
                                // Top list: entry 3 leaves, and entries 0 to 2 open grids 1 to 3;
                                // grid 3 loads its panel images.
                                if (this.shopScreen.submenu == 0) {
                                    if (this.shopScreen.selectedEntry == 3) {
                                        this.screenState = 0;
                                        this.redrawState = 0;
                                        this.shopScreen.screenState = 0;
                                        this.resetMenuState();
                                        this.soundPlayer.play(13);
                                        return;
                                    }
                                    this.shopScreen.submenu = (byte) (this.shopScreen.selectedEntry + 1);
                                    this.shopScreen.screenState = 5;
                                    this.shopScreen.descriptionShown = 0;
                                    this.redrawState = 0;
                                    if (this.shopScreen.submenu == 3) {
                                        this.shopScreen.loadPanelImages((byte) 1);
                                    }
                                    this.soundPlayer.play(13);
                                    return;
                                }
                                // From here on the grid is 3, research.
                                if (this.shopScreen.confirmChoice == 2) {
                                    this.shopScreen.confirmChoice = 0;
                                    this.shopScreen.screenState = 5;
                                    this.redrawState = 0;
                                    this.shopScreen.panelDrawn = 0;
                                    this.soundPlayer.play(13);
                                    return;
                                }
                                // Builds start only when no build is running. They cost researchCosts
                                // * 1000, so researchCosts 2 needs 2000.
                                if (this.researchState == 0) {
                                    if (this.shopScreen.confirmChoice == 1) {
                                        if (this.shopScreen.researchCosts[this.shopScreen.cursorRow][this.shopScreen.cursorCol] * 1000 > this.data.cash) {
                                            this.loadMessageImage((byte) 15);
                                            this.noticeState = 1;
                                            return;
                                        }
                                        this.data.cash -= this.shopScreen.researchCosts[this.shopScreen.cursorRow][this.shopScreen.cursorCol] * 1000;
                                        this.researchState = 1;
                                        this.researchItem = (byte) (this.shopScreen.cursorCol + this.shopScreen.cursorRow * 4 + 1);
                                        this.shopScreen.confirmChoice = 0;
                                        this.shopScreen.screenState = 5;
                                        this.redrawState = 0;
                                        // The product is cast to short, so researchDurations must stay at
                                        // most 54. 600 * 54 = 32400 fits, but 600 * 55 = 33000
                                        // wraps negative. Example: researchDurations 3 gives 1800.
                                        this.timers[3] = (short) (600 * this.shopScreen.researchDurations[this.shopScreen.cursorRow][this.shopScreen.cursorCol]);
                                    } else if (this.data.weaponStats[this.shopScreen.cursorCol + this.shopScreen.cursorRow * 4] == 1) {
                                        this.shopScreen.confirmChoice = 1;
                                    }
                                    this.soundPlayer.play(13);
                                    return;
                                }
                                return;
                            case -4:
                                // Right moves a confirmation to choice 2. In a grid it steps
                                // through the eight cells in reading order, wrapping from row 1,
                                // column 3 to row 0, column 0.
                                if (this.shopScreen.confirmChoice != 0) {
                                    this.shopScreen.confirmChoice = 2;
                                    this.soundPlayer.play(9);
                                    return;
                                }
                                if (this.shopScreen.submenu != 0) {
                                    // While a build runs (researchState 1), the mode 3 cursor stays
                                    // fixed.
                                    if (this.shopScreen.submenu == 3 && this.researchState == 1) {
                                        return;
                                    }
                                    if (this.shopScreen.cursorCol == 3 && this.shopScreen.cursorRow == 1) {
                                        this.shopScreen.cursorCol = 0;
                                        this.shopScreen.cursorRow = 0;
                                    } else if (this.shopScreen.cursorCol == 3 && this.shopScreen.cursorRow == 0) {
                                        this.shopScreen.cursorCol = 0;
                                        this.shopScreen.cursorRow = 1;
                                    } else {
                                        this.shopScreen.cursorCol++;
                                    }
                                    this.shopScreen.screenState = 6;
                                    this.shopScreen.descriptionShown = 0;
                                    this.soundPlayer.play(9);
                                    return;
                                }
                                return;
                            case -3:
                                // Left mirrors right: choice 1 in a confirmation and a backward
                                // step through the cells.
                                if (this.shopScreen.confirmChoice != 0) {
                                    this.shopScreen.confirmChoice = 1;
                                    this.soundPlayer.play(9);
                                    return;
                                }
                                if (this.shopScreen.submenu != 0) {
                                    if (this.shopScreen.submenu == 3 && this.researchState == 1) {
                                        return;
                                    }
                                    if (this.shopScreen.cursorCol == 0 && this.shopScreen.cursorRow == 1) {
                                        this.shopScreen.cursorCol = 3;
                                        this.shopScreen.cursorRow = 0;
                                    } else if (this.shopScreen.cursorCol == 0 && this.shopScreen.cursorRow == 0) {
                                        this.shopScreen.cursorCol = 3;
                                        this.shopScreen.cursorRow = 1;
                                    } else {
                                        this.shopScreen.cursorCol--;
                                    }
                                    this.shopScreen.screenState = 6;
                                    this.shopScreen.descriptionShown = 0;
                                    this.soundPlayer.play(9);
                                    return;
                                }
                                return;
                            case -2:
                                // Down is ignored during a confirmation.
                                if (this.shopScreen.confirmChoice != 1 && this.shopScreen.confirmChoice != 2) {
                                    if (this.shopScreen.submenu == 0) {
                                        // The shop list cycles selectedEntry over 0 to 3, and entry 3
                                        // leaves the shop on fire.
                                        this.shopScreen.selectedEntry = this.shopScreen.selectedEntry == 3 ? (byte) 0 : (byte) (this.shopScreen.selectedEntry + 1);
                                        this.shopScreen.screenState = 3;
                                        this.redrawState = 0;
                                        this.soundPlayer.play(9);
                                        return;
                                    }
                                    if (this.shopScreen.confirmChoice == 0 && this.shopScreen.submenu != 0) {
                                        if (this.shopScreen.submenu == 3 && this.researchState == 1) {
                                            return;
                                        }
                                        // With two rows, both up and down toggle the row.
                                        this.shopScreen.cursorRow = this.shopScreen.cursorRow == 0 ? (byte) 1 : (byte) 0;
                                        this.shopScreen.screenState = 6;
                                        this.shopScreen.descriptionShown = 0;
                                        this.soundPlayer.play(9);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case -1:
                                if (this.shopScreen.confirmChoice != 1 && this.shopScreen.confirmChoice != 2) {
                                    if (this.shopScreen.submenu == 0) {
                                        this.shopScreen.selectedEntry = this.shopScreen.selectedEntry == 0 ? (byte) 3 : (byte) (this.shopScreen.selectedEntry - 1);
                                        this.shopScreen.screenState = 3;
                                        this.redrawState = 0;
                                        this.soundPlayer.play(9);
                                        return;
                                    }
                                    if (this.shopScreen.confirmChoice == 0 && this.shopScreen.submenu != 0) {
                                        if (this.shopScreen.submenu == 3 && this.researchState == 1) {
                                            return;
                                        }
                                        this.shopScreen.cursorRow = this.shopScreen.cursorRow == 0 ? (byte) 1 : (byte) 0;
                                        this.shopScreen.screenState = 6;
                                        this.shopScreen.descriptionShown = 0;
                                        this.soundPlayer.play(9);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case KEY_STAR:
                                // '*' toggles the item description.
                                this.shopScreen.descriptionShown = this.shopScreen.descriptionShown == 0 ? (byte) 1 : (byte) 0;
                                this.shopScreen.screenState = 6;
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case 3:
                    // slot machine / save screen
                    if (this.noticeState != 0) {
                        return;
                    }
                    switch (keyCode) {
                        case -7:
                            // While spinning (reelState 2) or with winnings unpaid, right soft
                            // does not leave; unpaid winnings are paid out instead.
                            if (this.shopScreen.reelState != 2 && this.shopScreen.winnings <= 0 && this.noticeState == 0) {
                                if (this.shopScreen.submenu == 0) {
                                    this.soundPlayer.play(13);
                                    this.slotMachineOpen = 0;
                                    this.screenState = 0;
                                    this.redrawState = 0;
                                    this.shopScreen.screenState = 0;
                                    this.resetMenuState();
                                    this.saveManager = null;
                                    return;
                                }
                                // With no bet placed, leaving a submenu writes the game with
                                // saveOrLoad(0, 0), the same call the save confirmation makes;
                                // with a bet placed, right soft does nothing here.
                                if (this.shopScreen.bet == 0) {
                                    this.redrawState = 0;
                                    this.shopScreen.screenState = 0;
                                    this.slotMachineOpen = 0;
                                    this.shopScreen.submenu = 0;
                                    this.saveConfirmState = 0;
                                    this.saveManager = new SaveManager(this);
                                    this.saveManager.saveOrLoad(0, 0);
                                    this.saveManager = null;
                                    this.soundPlayer.play(13);
                                }
                                return;
                            }
                            // Unpaid winnings are added to cash, capped at 99,999,999, and the bet
                            // is cleared.
                            if (this.shopScreen.winnings > 0) {
                                this.data.cash = this.data.cash + this.shopScreen.winnings;
                                if (this.data.cash > 99999999) {
                                    this.data.cash = 99999999;
                                }
                                this.shopScreen.bet = 0;
                                this.shopScreen.winnings = 0;
                                this.shopScreen.screenState = 6;
                                this.shopScreen.winPanelDelay = 0;
                            }
                            if (this.noticeState != 0) {
                                this.noticeState = 0;
                                this.shopScreen.screenState = 6;
                                return;
                            }
                            this.soundPlayer.play(13);
                            return;
                        case -5:
                            if (this.noticeState != 0) {
                                this.noticeState = 0;
                                this.shopScreen.screenState = 6;
                                return;
                            }
                            // In betting with no spin running, fire collects winnings first. If no
                            // bet is placed it raises noticeState 1; otherwise it starts a spin.
                            if (this.shopScreen.reelState == 0 && this.shopScreen.submenu == 2) {
                                if (this.shopScreen.winnings > 0) {
                                    this.data.cash = this.data.cash + this.shopScreen.winnings;
                                    if (this.data.cash > 99999999) {
                                        this.data.cash = 99999999;
                                    }
                                    this.shopScreen.bet = 0;
                                    this.shopScreen.winnings = 0;
                                    this.shopScreen.screenState = 6;
                                } else if (this.shopScreen.bet == 0) {
                                    this.noticeState = 1;
                                } else {
                                    this.shopScreen.reelState = 1;
                                    this.shopScreen.leverFrame = 3;
                                    this.shopScreen.screenState = 6;
                                }
                            } else {
                                // This is reached in mode 0 and whenever the betting test above
                                // fails. mode is rebuilt from selectedEntry, which only changes in
                                // mode 0, so this picks the entry there and keeps the current mode
                                // elsewhere. Choosing 3 leaves the screen, and choosing 1 advances
                                // saveConfirmState on this same press.
                                Armor.inputLocked = 1;
                                this.shopScreen.submenu = (byte) (this.shopScreen.selectedEntry + 1);
                                if (this.shopScreen.submenu == 2) {
                                    this.slotMachineOpen = 1;
                                }
                                this.soundPlayer.play(13);
                            }
                            if (this.shopScreen.submenu == 3) {
                                Armor.inputLocked = 1;
                                this.soundPlayer.play(13);
                                this.screenState = 0;
                                this.redrawState = 0;
                                this.shopScreen.screenState = 0;
                                this.resetMenuState();
                                return;
                            }
                            // Entering sets saveConfirmState to 1, and left and right toggle it between 1
                            // and 2. Fire at 1 runs saveOrLoad(0, 0) and moves to 3; fire at 2 or
                            // 3 returns to the list. A nonzero saveConfirmState also keeps left soft from
                            // opening the in-game menu.
                            if (this.shopScreen.submenu == 1) {
                                Armor.inputLocked = 1;
                                if (this.saveConfirmState == 0) {
                                    this.saveConfirmState = 1;
                                } else if (this.saveConfirmState == 1) {
                                    this.saveManager = new SaveManager(this);
                                    this.saveManager.saveOrLoad(0, 0);
                                    this.saveManager = null;
                                    this.saveConfirmState = 3;
                                } else {
                                    this.shopScreen.screenState = 0;
                                    this.shopScreen.submenu = 0;
                                    this.slotMachineOpen = 0;
                                    this.saveConfirmState = 0;
                                    this.redrawState = 0;
                                }
                                this.soundPlayer.play(13);
                                return;
                            }
                            return;
                        case -4:
                            // A bet moves in steps of 100 between 0 and 1000. Each step moves the
                            // same amount out of or back into cash, so bet plus cash stays
                            // constant while betting. Example: bet 900 and cash 150 become 1000
                            // and 50. With less than 100 left, noticeState 2 is raised instead.
                            if (this.shopScreen.submenu == 2 && this.shopScreen.reelState == 0 && this.data.cash >= 100) {
                                if (this.shopScreen.bet < 1000) {
                                    this.shopScreen.bet += 100;
                                    this.data.cash -= 100;
                                    this.shopScreen.screenState = 7;
                                    this.soundPlayer.play(9);
                                    return;
                                }
                                return;
                            }
                            // With less than 100 cash, right raises notice 2 instead of betting.
                            if (this.shopScreen.submenu == 2 && this.shopScreen.reelState == 0) {
                                this.noticeState = 2;
                                return;
                            }
                            // In the save dialog, left and right both toggle the choice between 1
                            // and 2.
                            if (this.shopScreen.submenu == 1 && this.saveConfirmState != 0) {
                                if (this.saveConfirmState == 1) {
                                    this.saveConfirmState = 2;
                                    return;
                                }
                                this.saveConfirmState = 1;
                                return;
                            }
                            return;
                        case -3:
                            // Left moves 100 from the bet back into cash while at least 100 is
                            // bet.
                            if (this.shopScreen.submenu == 2 && this.shopScreen.reelState == 0 && this.shopScreen.bet >= 100) {
                                this.shopScreen.bet -= 100;
                                this.data.cash += 100;
                                this.shopScreen.screenState = 7;
                                this.soundPlayer.play(9);
                                return;
                            }
                            if (this.shopScreen.submenu == 1 && this.saveConfirmState != 0) {
                                if (this.saveConfirmState == 1) {
                                    this.saveConfirmState = 2;
                                    return;
                                }
                                this.saveConfirmState = 1;
                                return;
                            }
                            return;
                        case -2:
                            // This list has three entries, 0 to 2, which fire maps to submenus 1
                            // to 3, so entry 2 is the one that leaves.
                            if (this.shopScreen.submenu == 0) {
                                Armor.inputLocked = 1;
                                this.shopScreen.selectedEntry = this.shopScreen.selectedEntry == 2 ? (byte) 0 : (byte) (this.shopScreen.selectedEntry + 1);
                                this.shopScreen.screenState = 3;
                                this.redrawState = 0;
                                this.soundPlayer.play(9);
                                return;
                            }
                            return;
                        case -1:
                            if (this.shopScreen.submenu == 0) {
                                Armor.inputLocked = 1;
                                this.shopScreen.selectedEntry = this.shopScreen.selectedEntry == 0 ? (byte) 2 : (byte) (this.shopScreen.selectedEntry - 1);
                                this.shopScreen.screenState = 3;
                                this.redrawState = 0;
                                this.soundPlayer.play(9);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 5:
                    // action stage
                    if (this.noticeState != 0) {
                        return;
                    }
                    if (this.panelState != 0) {
                        // stage cleared: reset the board and advance to the next level
                        if (keyCode == -5 && this.panelState == 10) {
                            // Clearing the stage resets the units, the world grid and every
                            // per-stage array before the stage index moves on.
                            this.stageView.resetUnits();
                            // The 6 x 6 board is filled with 15. Each per-stage array is zeroed
                            // over its own length: 7 entries of eventTilesTriggered, 8 of flags, 6 of
                            // unitStates and 5 of each of the five box arrays.
                            for (byte row = 0; row < 6; row++) {
                                for (byte col = 0; col < 6; col++) {
                                    this.worldGrid[row][col] = 15;
                                }
                            }
                            this.soundPlayer.play(13);
                            for (byte index = 0; index < 7; index++) {
                                this.data.eventTilesTriggered[index] = 0;
                                this.data.objectiveFlags[index] = 0;
                                if (index < 6) {
                                    this.unitStates[index] = 0;
                                }
                                if (index < 5) {
                                    this.data.healthBoxesOpened[index] = 0;
                                    this.data.gasBoxesOpened[index] = 0;
                                    this.data.ammoBoxesOpened[index] = 0;
                                    this.data.moneyBoxesOpened[index] = 0;
                                    this.data.weaponBoxesOpened[index] = 0;
                                }
                            }
                            // objectiveFlags has an eighth entry, cleared here outside the loop.
                            this.data.objectiveFlags[7] = 0;
                            if (this.data.stageIndex < 4) {
                                this.data.stageIndex++;
                            } else {
                                // Past level 4 the level stays put and gameCompleted becomes 1.
                                // Combined with screenState 8 set below, keys are then passed on
                                // to the game-over handling instead of being dropped.
                                this.gameCompleted = 1;
                            }
                            // Marks the world grid for rebuilding on the next stage.
                            this.data.worldGridBuilt = 0;
                            // Stage resources are released before the view is dropped.
                            this.stageView.releaseResources();
                            this.objectivesMet = 0;
                            this.stageView = null;
                            // The player starts each stage at column 4, row 3.
                            this.data.unitColumns[0] = 4;
                            this.data.unitRows[0] = 3;
                            // These are read after the level step, so the view starts at the new
                            // level's start. stageStartCells holds an (x, y) pair per level; level
                            // 2 uses entries 4 and 5.
                            this.worldCol = this.data.stageStartCells[this.data.stageIndex * 2];
                            this.worldRow = this.data.stageStartCells[this.data.stageIndex * 2 + 1];
                            this.redrawState = 0;
                            // Slides return to 4-pixel steps with a 12-pixel limit, which is three
                            // advanceMove calls per cell: 4 to 8, 8 to 12, then 12 to 0 as the
                            // cell changes.
                            for (byte index = 0; index < 6; index++) {
                                this.data.unitSlideSteps[index] = 4;
                                this.data.unitSlideLimits[index] = 12;
                            }
                            // Screen 8 with inputLocked set takes no keys until gameCompleted or inputLocked
                            // changes.
                            this.screenState = 8;
                            Armor.inputLocked = 1;
                            this.data.cash = this.data.cash + this.clearBonus;
                            if (this.data.cash > 99999999) {
                                this.data.cash = 99999999;
                            }
                            this.bossStage = 0;
                            this.panelState = 0;
                            // The collection is requested only after hud has been disposed
                            // and dropped.
                            System.gc();
                            return;
                        }
                        return;
                    }
                    if (this.transferPromptState != 0) {
                        // Only fire accepts the prompt. The scene change waits for update, which
                        // sees pendingSceneChange 2 and calls returnToBase.
                        if (keyCode == -5) {
                            this.pendingSceneChange = 2;
                            // This is half of sortieUnitsDestroyed * 100, cast to short. sortieUnitsDestroyed 7 gives
                            // 350. Above 655 the result wraps (656 * 50 = 32800).
                            this.data.repairCost = (short) (this.data.sortieUnitsDestroyed * 100 / 2);
                            this.bossStage = 0;
                            this.subArea = 0;
                            this.unitStates[0] = 0;
                            this.worldRow = this.data.stageStartCells[this.data.stageIndex * 2 + 1];
                            this.worldCol = this.data.stageStartCells[this.data.stageIndex * 2];
                            // Fuel is restored to 3 for the way back.
                            this.data.engineStats[2] = 3;
                            this.transferPromptState = 0;
                            this.redrawState = 0;
                        }
                        return;
                    }
                    if (this.itemBoxMessage != 0) {
                        // Only fire dismisses a box message.
                        if (keyCode == -5) {
                            this.itemBoxMessage = 0;
                            this.redrawState = 0;
                            this.soundPlayer.play(13);
                        }
                        return;
                    }
                    if (this.failState != 0) {
                        // stage failed: choose between continuing and quitting
                        if (this.failState == 10) {
                            // Left and right toggle choiceOffset between 0 and 39. Fire with 0
                            // calls saveOrLoad(1, 0) and loadWeaponImages and stays on screen 8 with
                            // retried set. Any other value quits in the same way as the menu's
                            // quit.
                            switch (keyCode) {
                                case -5:
                                    if (this.failState == 10) {
                                        // Continue and quit both release the stage and reset the
                                        // player before choiceOffset is checked.
                                        this.stageView.releaseResources();
                                        this.subArea = 0;
                                        this.unitStates[0] = 0;
                                        this.stageView = null;
                                        this.data.unitColumns[0] = 4;
                                        this.data.unitRows[0] = 3;
                                        this.data.unitMoveDirections[0] = 0;
                                        this.moveRequested[0] = 0;
                                        this.data.unitSlideOffsetsX[0] = 0;
                                        this.data.unitSlideOffsetsY[0] = 0;
                                        this.bossStage = 0;
                                        this.redrawState = 0;
                                        for (byte index = 0; index < 6; index++) {
                                            this.data.unitSlideSteps[index] = 4;
                                            this.data.unitSlideLimits[index] = 12;
                                        }
                                        this.soundPlayer.play(13);
                                        // The title restarts its typing from one character.
                                        this.titleLength = 1;
                                        this.screenState = 8;
                                        this.loadBaseMap();
                                        this.failState = 0;
                                        this.researchState = 0;
                                        this.objectivesMet = 0;
                                        if (this.choiceOffset == 0) {
                                            this.saveManager = new SaveManager(this);
                                            this.saveManager.saveOrLoad(1, 0);
                                            this.saveManager = null;
                                            this.loadWeaponImages();
                                            this.objectivesMet = 0;
                                            return;
                                        }
                                        Armor.sceneState = 5;
                                        Armor.inputLocked = 1;
                                        this.data.unitSlideOffsetsY = null;
                                        this.data.unitSlideOffsetsX = null;
                                        this.data.weaponStats = null;
                                        this.data.ammo = null;
                                        this.data.engineStats = null;
                                        this.data.armorStats = null;
                                        this.data.objectiveFlags = null;
                                        this.data.weaponBoxesOpened = null;
                                        this.data.eventTilesTriggered = null;
                                        this.data.moneyBoxesOpened = null;
                                        this.data.ammoBoxesOpened = null;
                                        this.data.gasBoxesOpened = null;
                                        this.data.healthBoxesOpened = null;
                                        this.data.unitMoveDirections = null;
                                        this.data.stageStartCells = null;
                                        this.data.unitDestinationRows = null;
                                        this.data.unitDestinationColumns = null;
                                        this.data.weaponActive = null;
                                        this.data.unitBaseFacings = null;
                                        this.data.unitFacings = null;
                                        this.data.unitRows = null;
                                        this.data.unitColumns = null;
                                        this.data.weaponUnlockQueue = null;
                                        this.data.ammoRefills = null;
                                        this.data.ammoWeights = null;
                                        this.data = null;
                                        return;
                                    }
                                    return;
                                case -4:
                                    // Left and right make the same toggle.
                                    this.choiceOffset = this.choiceOffset == 0 ? (byte) 39 : (byte) 0;
                                    this.soundPlayer.play(9);
                                    return;
                                case -3:
                                    this.choiceOffset = this.choiceOffset == 0 ? (byte) 39 : (byte) 0;
                                    this.soundPlayer.play(9);
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    }
                    if (this.statsPanelState != 0) {
                        // Fire or '*' closes the stats panel and frees its picture.
                        switch (keyCode) {
                            case -5:
                            case KEY_STAR:
                                if (this.statsPanelState != 0) {
                                    this.buttonImages[15] = null;
                                    this.statsPanelState = 0;
                                    this.redrawState = 0;
                                    this.soundPlayer.play(13);
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    // '0' (48) raises partsDialogState to 1 only when no event is open. A nonzero
                    // partsDialogState swallows the remaining keys.
                    if (keyCode == KEY_NUM0 && this.partsDialogState == 0) {
                        this.partsDialogState = 1;
                        return;
                    }
                    // With a new part pending, fire waits until itemFrame reaches 15; the
                    // condition reduces to acquiredItem != 0 && itemFrame != 15.
                    if (this.partsDialogState == 2 && keyCode == -5) {
                        if (this.acquiredItem != 0 && (this.acquiredItem == 0 || this.itemFrame != 15)) {
                            return;
                        }
                        this.soundPlayer.play(13);
                        this.dialogImages[0] = null;
                        // Closing frees both dialog sheets and clears the pickup record used for
                        // blinking.
                        this.dialogImages[1] = null;
                        this.partsDialogState = 0;
                        this.acquiredItem = 0;
                        this.itemFrame = 0;
                        this.redrawState = 0;
                        this.data.lastPartPickup[0] = 0;
                        this.data.lastPartPickup[1] = 0;
                        this.data.lastPartPickup[2] = 0;
                        return;
                    }
                    // An open parts dialog takes no other key.
                    if (this.partsDialogState != 0) {
                        return;
                    }
                    // This is the same guard as screen 0, and input is also refused while
                    // unitStates[0] is 3, which fire sets below.
                    if (this.moveRequested[0] != 1 && this.data.unitMoveDirections[0] == 0
                            && (this.data.selectedWeapon == 2 || this.data.selectedWeapon == 5 || this.unitStates[0] != 1)
                            && this.unitStates[0] != 3) {
                        switch (keyCode) {
                            // Left soft opens the pause menu here in the same way as the menu
                            // branch above.
                            case -6:
                                if (this.partsDialogState == 0) {
                                    try {
                                        this.digitImages[11] = this.imageLoader.loadImage(1);
                                        this.arrowImages[0] = this.imageLoader.loadImage(335);
                                        this.arrowImages[1] = this.imageLoader.loadImage(336);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    this.pauseMenuState = 1;
                                }
                                break;
                            case -5:
                            case KEY_NUM5:
                                // Fire or '5' starts only from unitStates[0] 0 and sets it to 3,
                                // which shuts this block until it is reset.
                                if (this.unitStates[0] == 0) {
                                    // Fire starts an attack only from rest.
                                    this.stageView.attackModes[0] = 1;
                                    this.unitStates[0] = 3;
                                }
                                break;
                            // In the stage, direction keys only set the facing and the move flag;
                            // update's per-frame tryMoveActor takes the step.
                            case -4:
                            case KEY_NUM6:
                                if (this.viewMode == 0) {
                                    this.data.unitFacings[0] = 7;
                                    this.moveRequested[0] = 1;
                                    break;
                                }
                                // With viewMode set, the keys move the sector within 0 to 5
                                // instead.
                                if (this.worldCol < 5) {
                                    this.worldCol++;
                                }
                                break;
                            case -3:
                            case KEY_NUM4:
                                if (this.viewMode == 0) {
                                    this.data.unitFacings[0] = 5;
                                    this.moveRequested[0] = 1;
                                    break;
                                }
                                if (this.worldCol > 0) {
                                    this.worldCol--;
                                }
                                break;
                            case -2:
                            case KEY_NUM8:
                                if (this.viewMode == 0) {
                                    this.data.unitFacings[0] = 3;
                                    this.moveRequested[0] = 1;
                                    break;
                                }
                                if (this.worldRow < 5) {
                                    this.worldRow++;
                                }
                                break;
                            case -1:
                            case KEY_NUM2:
                                if (this.viewMode == 0) {
                                    this.data.unitFacings[0] = 1;
                                    this.moveRequested[0] = 1;
                                    break;
                                }
                                if (this.worldRow > 0) {
                                    this.worldRow--;
                                }
                                break;
                            case KEY_STAR:
                                // The stats panel opens only when no other stage panel is up, and
                                // its picture is reloaded each time.
                                if (this.panelState == 0 && this.transferPromptState == 0 && this.failState == 0 && this.itemBoxMessage == 0) {
                                    this.buttonImages[15] = null;
                                    try {
                                        this.buttonImages[15] = this.imageLoader.loadImage(167);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    this.statsPanelState = 1;
                                }
                                // '*' also raises data.hintProgress to at least 7.
                                if (this.data.hintProgress < 7) {
                                    this.data.hintProgress = 7;
                                }
                                break;
                            case KEY_NUM1:
                                // use the selected weapon
                                if (this.unitStates[0] == 1 && this.data.selectedWeapon == 5) {
                                    this.stageView.bombState = 1;
                                    return;
                                }
                                // Weapon 6, a weapon not at state 2, or a count of 0 does nothing.
                                if (this.data.selectedWeapon != 6 && this.data.weaponStats[this.data.selectedWeapon] == 2
                                        && this.data.weaponStats[this.data.selectedWeapon + 7] > 0) {
                                    // Slots 1 and 2 need a count of at least 26 and empty it in
                                    // one use; a count of 30 drops to 0, while 25 is refused with
                                    // no sound. Other slots use one per press, only from
                                    // unitStates[0] 0, and lower engineStats[0] by the slot's
                                    // weight.
                                    if (this.data.selectedWeapon != 1 && this.data.selectedWeapon != 2 || this.data.weaponStats[this.data.selectedWeapon + 7] >= 26) {
                                        if (this.data.selectedWeapon != 1 && this.data.selectedWeapon != 2) {
                                            if (this.unitStates[0] == 0 && this.data.weaponStats[this.data.selectedWeapon + 7] > 0) {
                                                this.data.weaponStats[this.data.selectedWeapon + 7]--;
                                                this.data.ammo[3]--;
                                                this.data.engineStats[0] = (short) (this.data.engineStats[0] - this.data.ammoWeights[this.data.selectedWeapon]);
                                                this.redrawState = 5;
                                            }
                                        } else {
                                            if (this.data.selectedWeapon == 2) {
                                                this.soundPlayer.play(12);
                                            }
                                            this.data.weaponStats[this.data.selectedWeapon + 7] = 0;
                                            this.data.ammo[3] = 0;
                                            this.redrawState = 5;
                                        }
                                        // Starting an action sets unitStates[0] to 1. Slot 5 also
                                        // records its target from data.unitColumns[0] and
                                        // weaponLevel[0].
                                        if (this.unitStates[0] == 0) {
                                            this.stageView.attackModes[0] = 2;
                                            this.unitStates[0] = 1;
                                            if (this.data.selectedWeapon == 5) {
                                                this.stageView.bombColumn = this.data.unitColumns[0];
                                                this.stageView.bombRow = this.data.unitRows[0];
                                            }
                                        }
                                        break;
                                    }
                                    return;
                                }
                                break;
                            case KEY_NUM3:
                                // The weapon list opens only from unitStates[0] 0.
                                if (this.unitStates[0] == 0) {
                                    this.loadOrFreeWeaponIcons((byte) 0);
                                    this.weaponListOpen = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        // Returning here keeps redrawState as set above, e.g. 5 after a weapon
                        // use. The view path below clears it after redrawing map 13 for a bonus
                        // stage or the current level's map otherwise.
                        if (this.viewMode == 0) {
                            this.data.unitBaseFacings[0] = this.data.unitFacings[0];
                            return;
                        }
                        // The view path reloads the map for the sector the keys above chose.
                        short mapIndex;
                        if (this.subArea != 0) {
                            mapIndex = 13;
                        } else {
                            mapIndex = this.data.stageIndex;
                        }
                        this.stageView.loadMap(mapIndex);
                        this.redrawState = 0;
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

    /**
     * Draws the seven-slot weapon list at the right of the board with the highlighted slot's count
     * below it.
     */
    private void drawWeaponList(Graphics g) {
        byte shift = 0;
        // Narrow screens move the count 4 pixels left.
        if (this.screenWidth <= 128) {
            shift = -4;
        }

        byte slot;
        // Seven slots, 14 pixels apart from y 49. A slot shows its icon only when weaponStats[slot] is
        // 2; its count is kept in weaponStats[slot + 7].
        for(slot = 0; slot < 7; ++slot) {
            this.drawRect(g, 239, 239, 189, 131, 49 + slot * 14, 14, 14, (byte)4);
            this.drawRect(g, 33, 24, 0, 132, 50 + slot * 14, 12, 12, (byte)3);
            this.drawRect(g, 0, 0, 0, 132, 50 + slot * 14, 12, 12, (byte)4);
            if (this.data.weaponStats[slot] == 2) {
                g.drawImage(this.iconImages[slot], 133 + this.mapOffsetX, 51 + slot * 14 + this.offsetY, 20);
            }
        }

        // Four frame lines around the column of slots.
        this.drawRect(g, 0, 0, 0, 131, 47, 13, 1, (byte)4);
        this.drawRect(g, 0, 0, 0, 129, 49, 1, 112, (byte)4);
        this.drawRect(g, 0, 0, 0, 146, 49, 1, 112, (byte)4);
        this.drawRect(g, 0, 0, 0, 131, 162, 13, 1, (byte)4);
        // The header image and the two cursor pieces follow weaponListCursor at 14 pixels per
        // slot.
        g.drawImage(this.buttonImages[7], 130 + this.mapOffsetX, 42 + this.offsetY, 20);
        g.drawImage(this.buttonImages[6], 130 + this.mapOffsetX, 47 + this.weaponListCursor * 14 + this.offsetY, 20);
        g.drawImage(this.buttonImages[8], 113 + this.mapOffsetX, 47 + this.weaponListCursor * 14 + this.offsetY, 20);
        // Shows the count stored at weaponStats[cursor + 7]; slot 3 reads weaponStats[10].
        this.drawNumber(g, this.data.weaponStats[this.weaponListCursor + 7], (short)(131 + shift), (short)(55 + this.weaponListCursor * 14));
    }

    /**
     * Repaints the board under one actor before it is drawn. When a slide finishes, it also clears
     * the move and applies the tile the player stopped on.
     */
    private void redrawUnitCells(Graphics g, byte entityIdx) {
        if(this.data.unitMoveDirections[entityIdx] != 0) { // Entity is moving
            // Every non-player entity in this phase repaints the 2x2 block at entity 1's row and
            // column, whatever entityIdx is. Once entity 1's unitSlideOffsetsX and unitSlideOffsetsY both reach zero,
            // the block is shifted one cell, on the axis and side chosen by its direction pair.
            if(this.bossStage == 2 && entityIdx != 0) {
                // Redraw the 2x2 tiles covered by entity 1
                for(byte row = 0; row < 2; ++row) {
                    for(byte col = 0; col < 2; ++col) {
                        if(Math.abs(this.data.unitSlideOffsetsX[entityIdx]) == 0 && Math.abs(this.data.unitSlideOffsetsY[entityIdx]) == 0) {
                            switch(this.data.unitFacings[entityIdx]) {
                            case 1:
                            case 2:
                                this.drawCell(g, (short)(this.data.unitColumns[1] + col), (short)(this.data.unitRows[1] + row + 1), this.tileMap[this.data.unitRows[1] + row + 1][this.data.unitColumns[1] + col]);
                                break;
                            case 3:
                            case 4:
                                this.drawCell(g, (short)(this.data.unitColumns[1] + col), (short)(this.data.unitRows[1] + row - 1), this.tileMap[this.data.unitRows[1] + row - 1][this.data.unitColumns[1] + col]);
                                break;
                            case 5:
                            case 6:
                                this.drawCell(g, (short)(this.data.unitColumns[1] + col + 1), (short)(this.data.unitRows[1] + row), this.tileMap[this.data.unitRows[1] + row][this.data.unitColumns[1] + col + 1]);
                                break;
                            case 7:
                            case 8:
                                this.drawCell(g, (short)(this.data.unitColumns[1] + col - 1), (short)(this.data.unitRows[1] + row), this.tileMap[this.data.unitRows[1] + row][this.data.unitColumns[1] + col - 1]);
                                break;
                            default:
                                break;
                            }
                        } else {
                            this.drawCell(g, (short)(this.data.unitColumns[1] + col), (short)(this.data.unitRows[1] + row), this.tileMap[this.data.unitRows[1] + row][this.data.unitColumns[1] + col]);
                        }
                    }
                }
            } else {
                // Repaints the destination cell and the cell being left.
                this.redrawMoveTarget(g, entityIdx);
                this.redrawCellBehind(g, this.data.unitMoveDirections[entityIdx], this.data.unitDestinationColumns[entityIdx], this.data.unitDestinationRows[entityIdx], (short)0);
            }

            if(this.data.unitSlideOffsetsX[entityIdx] == 0 && this.data.unitSlideOffsetsY[entityIdx] == 0) { // Movement finished
                this.data.unitMoveDirections[entityIdx] = 0;

                // Boxes on the player's cell: tile values 50..79, five of each kind
                if(entityIdx == 0 && this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] >= 50 && this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] < 80) {
                    // Box kind is (tile - 50) / 5 and box number is (tile - 50) % 5: tile 63 is
                    // kind 2, number 3.
                    switch((this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] - 50) / 5) {
                    case 0:
                        // A fuel box fills engineStats[2] up to engineStats[3].
                        this.data.engineStats[2] = this.data.engineStats[3];
                        // Marks the box as opened so it can only be used once
                        this.data.gasBoxesOpened[(this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] - 50) % 5] = 1;
                        this.redrawState = 5;
                        this.itemBoxMessage = 10;
                        break;
                    case 1:
                        if(this.data.selectedWeapon != 6 && this.data.weaponStats[0] == 2) {
                            if(this.data.selectedWeapon != 1 && this.data.selectedWeapon != 2) {
                                // Refill the current weapon, limited by the free capacity
                                if(this.data.engineStats[0] + this.data.ammoRefills[this.data.selectedWeapon] * this.data.ammoWeights[this.data.selectedWeapon] <= this.data.engineStats[1]) {
                                    this.data.engineStats[0] += (short)(this.data.ammoRefills[this.data.selectedWeapon] * this.data.ammoWeights[this.data.selectedWeapon]);
                                    this.data.weaponStats[this.data.selectedWeapon + 7] = (short)(this.data.weaponStats[this.data.selectedWeapon + 7] + this.data.ammoRefills[this.data.selectedWeapon]);
                                } else {
                                    // Refills only what fits: limit 100, used 90 and weight 3 add
                                    // 3 rounds for 9 units of capacity.
                                    int freeCapacity = this.data.engineStats[1] - this.data.engineStats[0];
                                    int count = freeCapacity / this.data.ammoWeights[this.data.selectedWeapon];
                                    this.data.engineStats[0] += (short)(count * this.data.ammoWeights[this.data.selectedWeapon]);
                                    this.data.weaponStats[this.data.selectedWeapon + 7] = (short)(this.data.weaponStats[this.data.selectedWeapon + 7] + count);
                                }
                            } else {
                                // Weapons 1 and 2 are set to 26, the ceiling the stage redraw
                                // counts toward.
                                this.data.weaponStats[this.data.selectedWeapon + 7] = 26;
                            }

                            this.itemName = this.stageView.weaponNames[this.data.selectedWeapon];
                            this.data.ammoBoxesOpened[(this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] - 50) % 5] = 1;
                            this.redrawState = 5;
                            this.itemBoxMessage = 11;
                            break;
                        }

                        // With weapon 6 selected, or weaponStats[0] not equal to 2, the box is not used:
                        // redrawState stays as it was and the tile is not replaced.
                        this.noticeState = 1;
                        break;
                    case 2:
                        // A money box adds 1000, capped.
                        this.data.cash += 1000;
                        if(this.data.cash > 99999999) {
                            this.data.cash = 99999999;
                        }

                        this.data.moneyBoxesOpened[(this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] - 50) % 5] = 1;
                        this.redrawState = 5;
                        this.itemBoxMessage = 12;
                        break;
                    case 3:
                        // A health box fills armorStats[0] up to armorStats[1].
                        this.data.armorStats[0] = this.data.armorStats[1];
                        this.data.healthBoxesOpened[(this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] - 50) % 5] = 1;
                        this.redrawState = 5;
                        this.itemBoxMessage = 13;
                        break;
                    case 4:
                        // This kind does not set redrawState, so the tile is replaced here
                        // instead of in the redrawState == 5 block below.
                        this.itemBoxMessage = 14;
                        // Unlock the first queued weapon
                        for(byte slot = 0; slot < 7; ++slot) {
                            // Only the first nonzero queue entry is used. Queue values are 1-based
                            // weapon numbers, set to state 1, which the research grid accepts.
                            if(this.data.weaponUnlockQueue[slot] != 0) {
                                this.data.weaponStats[this.data.weaponUnlockQueue[slot] - 1] = 1;
                                this.itemName = this.stageView.weaponNames[this.data.weaponUnlockQueue[slot] - 1];
                                this.data.weaponUnlockQueue[slot] = 0;
                                break;
                            }
                        }

                        this.data.weaponBoxesOpened[(this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] - 50) % 5] = 1;
                        this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] = 4;
                        // Objectives are rechecked after a weapon box.
                        this.stageView.updateObjectives();
                        break;
                    default:
                        break;
                    }

                    // Every box message shows picture 258 in buttonImages[15].
                    if(this.itemBoxMessage != 0) {
                        try {
                            buttonImages[15] = null;
                            buttonImages[15] = imageLoader.loadImage(258);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // The redrawState == 5 value set above turns the box tile into tile 4, so it
                    // cannot be picked up again.
                    if(this.redrawState == 5) {
                        this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] = 4;
                    }
                } else if(this.subArea == 0 && entityIdx == 0 && this.acquiredItem == 0 && this.checkItemPickup() != 0) {
                    // Outside sub-areas the player may find a part. checkItemPickup sets
                    // acquiredItem itself, and picture 258 is loaded for the dialog.
                    try {
                        this.buttonImages[15] = null;
                        this.buttonImages[15] = this.imageLoader.loadImage(258);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if(this.subArea != 0 && this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] >= 80 && this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] != 99) {
                    // In a sub-area, a tile from 80 up (except 99) marks event tile % 80 as
                    // triggered, so tile 82 marks event 2; it then becomes tile 4, except at stage
                    // 1, sector (3, 0).
                    this.data.eventTilesTriggered[this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] % 80] = 1;
                    if(!(this.data.stageIndex == 1 && this.worldRow == 0 && this.worldCol == 3)) {
                        this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] = 4;
                    }
                } else if(this.subArea == 2 && this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] == 22) {
                    // Tile 22 in subArea 2 marks event 5.
                    this.data.eventTilesTriggered[5] = 1;
                    this.tileMap[this.data.unitRows[0]][this.data.unitColumns[0]] = 4;
                }
            }
        } else {
            if(this.screenState == 5) {
            }

            // A still actor repaints only its own cell and syncs its base facing.
            this.drawCell(g, (short)this.data.unitColumns[entityIdx], (short)this.data.unitRows[entityIdx], this.tileMap[this.data.unitRows[entityIdx]][this.data.unitColumns[entityIdx]]);
            this.data.unitBaseFacings[entityIdx] = this.data.unitFacings[entityIdx];
        }
    }

    /**
     * Returns 1 for a reward, 2 for a bonus and 0 otherwise. It returns 0 while markerState is 1,
     * and also when the matching entry was already taken, so each entry pays out only once.
     */
    private byte checkItemPickup() {
        // markerState 1 means the marker search in paint found no open spot in this sector, so no
        // pickup is possible.
        if(this.markerState == 1) {
            return 0;
        }

        for(int i = 0; i < 6; i++) {
            // Matrix columns are [0] stage + 1, [1] worldCol, [2] worldRow, [3] player col, [4]
            // player row, [5] index into the taken array. The bonus row with the same i is tested
            // only when this reward row does not match.
            if(this.data.armorPartSpots[i][0] == this.data.stageIndex + 1 && this.data.armorPartSpots[i][1] == this.worldCol && this.data.armorPartSpots[i][2] == this.worldRow && this.data.armorPartSpots[i][4] == this.data.unitRows[0] && this.data.armorPartSpots[i][3] == this.data.unitColumns[0]) {
                // armorPartSpots[i][5] indexes armorPartsFound. An entry already found falls
                // through to the next i.
                if(this.data.armorPartsFound[this.data.armorPartSpots[i][5]] == 0) {
                    this.acquiredItem = 1;
                    this.data.armorPartsFound[this.data.armorPartSpots[i][5]] = 1;
                    this.data.lastPartPickup[0] = 1;
                    this.data.lastPartPickup[1] = this.data.armorPartSpots[i][5];
                    // The new maximum depends on how many rewards came before. For example, with
                    // armorStats[2] at 2, armorStats[1] becomes 24 and armorStats[2] becomes 3.
                    this.data.armorStats[1] = (short)(16 + 4 * this.data.armorStats[2]);
                    ++this.data.armorStats[2];
                    return 1;
                }
            } else if(i < 5 && this.data.enginePartSpots[i][0] == this.data.stageIndex + 1 && this.data.enginePartSpots[i][1] == this.worldCol && this.data.enginePartSpots[i][2] == this.worldRow && this.data.enginePartSpots[i][4] == this.data.unitRows[0] && this.data.enginePartSpots[i][3] == this.data.unitColumns[0]) {
                if(this.data.enginePartsFound[this.data.enginePartSpots[i][5]] == 0) {
                    this.acquiredItem = 2;
                    this.data.enginePartsFound[this.data.enginePartSpots[i][5]] = 1;
                    this.data.lastPartPickup[0] = 2;
                    this.data.lastPartPickup[1] = this.data.enginePartSpots[i][5];
                    // For example, with engineStats[4] at 1, engineStats[3] becomes 20, the cap engineStats[1] grows
                    // by 150 and engineStats[4] becomes 2.
                    this.data.engineStats[3] = (short)(15 + 5 * this.data.engineStats[4]);
                    this.data.engineStats[1] = (short)(this.data.engineStats[1] + 150);
                    ++this.data.engineStats[4];
                    return 2;
                }
            }
        }

        return 0;
    }

    /**
     * Draws only the width by height window at layout position (x, y), with the image shifted by
     * (dx, dy), so one part of a sheet appears there; dy -174 shows image rows from 174 on. The
     * clip is then reset to the 176 by 178 play area.
     */
    private void drawClip(Graphics g, Image image, int x, int y, int width, int height, int dx, int dy) {
        g.setClip(x + (this.offsetX), y + (this.offsetY), width, height);
        g.drawImage(image, x + dx + (this.offsetX), y + dy + this.offsetY, 20);
        g.setClip(0 + (this.offsetX), 0 + (this.offsetY), 176, 178);
    }

    /**
     * Draws the loading bar. On large screens it first blacks out the bands above and below the
     * layout.
     */
    private void drawProgress(Graphics g) {
        if(this.largeScreen == 1) {
            g.setColor(0, 0, 0);
            g.fillRect(this.offsetX, 180 + this.offsetY, 176, 25);
            g.fillRect(this.offsetX, 0, 176, 25);
        }

        // Input stays locked while loading is drawn; screens unlock it when they paint.
        Armor.inputLocked = 1;

        // Two grey lines form the bar's track.
        this.drawRect(g, 181, 181, 181, 0, 168, 176, 3, (byte)0);
        this.drawRect(g, 82, 82, 82, 0, 169, 176, 3, (byte)0);
        // The green bar is loadingProgress * 17 pixels wide. Since loadingProgress is zeroed right after, it
        // shows only on the frame after closeMenu sets it to 1.
        this.drawRect(g, 73, 219, 0, 0, 168, loadingProgress * 17, 4, (byte)0);
        loadingProgress = 0;
    }

    /** Counts the free cells of the 6x6 board grid */
    final void countTakenCells() {
        // Visits all 36 cells. The stats panel shows 100 * clearedCount / 36, so 9 cells read 25%.
        this.clearedCount = 0;

        short y;
        for(y = 0; y < 6; ++y) {
            for(short x = 0; x < 6; ++x) {
                if(this.worldGrid[x][y] / 10 == 0) { // If tile is free
                    clearedCount++;
                }
            }
        }
    }

    /** Load description for the selected level */
    private void loadText(byte textId) {
        // Reads resource /<textId>.dat in full and keeps the part before the first '&'. Without an
        // '&', substring throws, the error is printed and pagedText keeps its old value. The bytes
        // are decoded with the default encoding.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream("/" + textId + ".dat"));
            // available() sizes the buffer, and readFully fills it.
            byte[] bytes = new byte[dis.available()];
            dis.readFully(bytes);
            String desc = new String(bytes);
            short end = (short)desc.indexOf("&");
            this.pagedText = desc.substring(0, end);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The stream is closed on both paths.
            try {
                if (dis != null) dis.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * On failState 1 it loads the panel images and plays sound 10. Each later paint counts
     * failState up, so the choice appears on the tenth paint with its cursor at 52 or 91 plus
     * offsetX.
     */
    private void drawGameOver(Graphics g, short centerX) {
        if(this.failState == 1) {
            this.stageView.loadPanelImages((byte)1);

            try {
                this.soundPlayer.play(10);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The game-over picture is drawn on every paint, centred at centerX.
        g.drawImage(this.stageView.boardImages[0], centerX, 50 + this.offsetY, 3);
        if(this.failState == 10) {
            this.drawPanel(g, (short)26, (short)45, (short)95, (short)23);
            // The choice pieces are placed relative to the panel at (26, 45).
            g.drawImage(this.stageView.boardImages[1], 84 - 26 + this.offsetX, 122 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.stageView.boardImages[2], 75 - 26 + this.offsetX, 129 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.stageView.boardImages[2], 114 - 26 + this.offsetX, 129 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.stageView.boardImages[3], 86 - 26 + this.offsetX, 132 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.stageView.boardImages[5], 124 - 26 + this.offsetX, 132 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.stageView.boardImages[4], 78 + this.choiceOffset - 26 + this.offsetX, 131 - 45 + this.offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            ++this.failState;
        }
    }

    public final void hideNotify() {
        // If pauseMenuState is 0, the player is stopped and a key -6 is queued; otherwise the player is
        // released.
        if(pauseMenuState == 0) {
            try {
                soundPlayer.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The buffered left soft key is handled on the next update and opens the pause menu if
            // the guards in handleKey let it through.
            keyPressed(-6);
        } else {
            try {
                soundPlayer.pause();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Only the latest release is kept until update drains it.
     */
    protected final void keyReleased(int key) {
        this.releasedKey = key;
    }

    /**
     * Only the latest press is kept, so two presses before one update lose the first.
     */
    protected final void keyPressed(int key) {
        this.pressedKey = key;
    }

    /**
     * Any real release stops the player's continuous movement, whatever key it was.
     */
    private void handleKeyRelease(int key) {
        if(key != -500) {
            this.moveRequested[0] = 0;
        }
    }

    /** Process buffered key events and clear them */
    private void handlePendingKeys() {
        int key = this.pressedKey;
        // Each slot is cleared before handling, so a key arriving during handling waits for the
        // next frame.
        this.pressedKey = -500;
        handleKey(key);
        key = this.releasedKey;
        this.releasedKey = -500;
        handleKeyRelease(key);
    }

    /**
     * Returns the shop to its top list with cursors at zero. winPanelDelay is set to 5 here, while
     * paying winnings on right soft sets it to 0.
     */
    private void resetMenuState() {
        shopScreen.confirmChoice = 0;
        shopScreen.winPanelDelay = 5;
        shopScreen.descriptionShown = 0;
        shopScreen.selectedEntry = 0;
        shopScreen.cursorCol = 0;
        shopScreen.cursorRow = 0;
        shopScreen.leverPulled = 0;
        shopScreen.animFrame = 0;
        shopScreen.submenu = 0;
        shopScreen.panelDrawn = 0;
    }

    /** Load the sprite image for the given index into slot 31 */
    private void loadMessageImage(byte messageId) {
        try {
            // Slot 31 is shared with the settlement panel, which clears and reloads it.
            screenImages[31] = null;
            screenImages[31] = imageLoader.loadImage(94 + messageId);
            // This condition is the same as messageId <= 2. Indexes 11..16 map to 97..102 and 28..37
            // map to 105..114; for example, 30 loads 107. Any index not listed keeps the 94 +
            // index image loaded above.
            if (messageId <= 0 || messageId <= 2) {
                screenImages[31] = imageLoader.loadImage(94 + messageId);
                return;
            }
            if (messageId >= 11 && messageId <= 16) {
                screenImages[31] = imageLoader.loadImage(97 + messageId - 11);
                return;
            }
            if (messageId == 20) {
                screenImages[31] = imageLoader.loadImage(103);
                return;
            }
            if (messageId == 24) {
                screenImages[31] = imageLoader.loadImage(104);
                return;
            }
            if (messageId >= 28 && messageId <= 37) {
                screenImages[31] = imageLoader.loadImage(105 + messageId - 28);
                return;
            }
            if (messageId == 39) {
                screenImages[31] = imageLoader.loadImage(115);
                return;
            }
            if (messageId == 40) {
                screenImages[31] = imageLoader.loadImage(116);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Release the menu's resources and return to screen 0 */
    private void closeMenu() {
        // beginSceneChange runs while menu is still set; by the time loadBaseMap runs, menu is
        // null.
        beginSceneChange();
        // Makes drawProgress draw its 17-pixel bar on the next frame.
        loadingProgress = 1;
        // The shop's tables and images are dropped before the base images are rebuilt, so memory
        // is free for loadStage(0).
        shopScreen.images = null;
        shopScreen.arrowImages = null;
        shopScreen.smallImages = null;
        shopScreen.smallImages = null;
        shopScreen.images = null;
        shopScreen.images = null;
        shopScreen.levelFees = null;
        shopScreen.researchCosts = null;
        shopScreen.itemWeights = null;
        shopScreen.maxLevels = null;
        shopScreen.itemAmounts = null;
        shopScreen.researchDurations = null;
        shopScreen.requiredWeapons = null;
        shopScreen.itemDescriptions = null;
        shopScreen.shopLabels = null;
        shopScreen.weaponNames = null;
        shopScreen.researchDescriptions = null;
        shopScreen.researchNames = null;
        shopScreen = null;
        // loadBaseMap restores the layout, and loadStage(0) reloads the base images that
        // beginSceneChange released.
        loadBaseMap();
        loadStage(0);
        screenState = 0;
        pendingSceneChange = 0;
        System.gc();
        // Screen 0 does a full redraw on the next paint.
        redrawState = 0;
    }

    public final void showNotify() {
    }

/**
 * Draws screenState's screen unless the pause menu froze it, then the overlays in priority order.
 * Partial redraws paint only what changed and leave the rest as last painted, so flags such as
 * redrawState, bgCleared, screenCleared and statsPanelState mark what is already on screen. Most
 * paths clear repaintPending and Armor.inputLocked at the end.
 */
public final void paint(Graphics graphics)
{
try
{
// On wide screens, 11 rows of four 20-pixel border tiles fill each side, and the bottom image goes
// under the layout.
if (largeScreen == 1)
{
// border tiles on both sides of the 176-pixel play area
for (int row = 0; row < 11; row++)
{
for (int col = 0; col < 4; col++)
{
graphics.drawImage(borderImages[0], -72 + col * 20 + offsetX, -11 + offsetY + row * 20, 3);
// The right column of tiles starts 260 pixels further right.
graphics.drawImage(borderImages[0], -72 + col * 20 + offsetX + 260, -11 + offsetY + row * 20, 3);
}
}
graphics.drawImage(borderImages[1], 0 + offsetX, 180 + offsetY, 20);
}
else if (tallScreen == 1)
{
// Tall screens black out a 12-pixel header band.
graphics.setColor(0, 0, 0);
graphics.fillRect(0, 0, screenWidth, 12);
}
// pauseMenuState 1 skips all screen drawing, so the frame under the pause menu stays as it was
// painted. pauseMenuState 2 draws the screen once and is turned into 1 further down.
if (pauseMenuState != 1)
{
switch (screenState)
{
case 0:
// The fuel notice on the base map replaces the whole frame until it clears.
if (noticeState != 0)
{
drawPanel(graphics, (short) 16, (short) 35, (short) 95, (short) 23);
graphics.setColor(0, 0, 0);
graphics.drawString("Empty Gas", 38 + offsetX, 40 + offsetY, 20);
repaintPending = 0;
return;
}
if (redrawState == 0)
{
// Full redraw: the board, the status bar and the player's destination reset to where it stands.
drawRect(graphics, 0, 0, 0, 0, 0, 128, 112, (byte) 0);
screenCleared = 0;
drawBoard(graphics);
drawStatusBar(graphics);
data.unitDestinationColumns[0] = data.unitColumns[0];
data.unitDestinationRows[0] = data.unitRows[0];
graphics.setColor(255, 255, 255);
}
if (settlementState != 0)
{
if (settlementState == 1)
{
try
{
screenImages[31] = null;
screenImages[28] = null;
screenImages[29] = null;
screenImages[30] = null;
screenImages[31] = imageLoader.loadImage(181);
screenImages[28] = imageLoader.loadImage(284);
screenImages[29] = imageLoader.loadImage(381);
screenImages[30] = imageLoader.loadImage(388);
// Moving to 2 before paying makes the payout happen once.
settlementState = 2;
// Reward is 100 per sortieUnitsDestroyed less bonus, so 3 units with a repair cost of 120 add 180.
// Only the upper bound of 99999999 is enforced.
data.cash += data.sortieUnitsDestroyed * 100 - data.repairCost;
if (data.cash > 99999999)
{
data.cash = 99999999;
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
// The three figures are units destroyed, their value and the repair cost.
drawNumber(graphics, data.sortieUnitsDestroyed, (short) 123, (short) 78);
drawNumber(graphics, data.sortieUnitsDestroyed * 100, (short) 123, (short) 85);
drawNumber(graphics, data.repairCost, (short) 123, (short) 92);
// Input is released once the settlement is on screen.
Armor.inputLocked = 0;
repaintPending = 0;
return;
}
if (weaponListOpen == 1)
{
drawWeaponList(graphics);
}
// The board cells under the player are repainted before the player sprite.
redrawUnitCells(graphics, (byte) 0);
// The sprite is centred in its 20-pixel cell at column * 20 + 8 + 10, plus the slide offset.
graphics.drawImage(this.directionImages[data.unitFacings[0] - 1], data.unitColumns[0] * 20 + 8 + 10 + data.unitSlideOffsetsX[0] + mapOffsetX,
data.unitRows[0] * 20 + 6 + 10 + data.unitSlideOffsetsY[0] + offsetY, 3);
// The slide advances once per paint, so movement speed follows the repaint rate.
advanceMove((byte) 0);
// Research finish panel with the researched weapon's name.
if (researchState == 2)
{
drawPanel(graphics, (short) 27, (short) 42, (short) 95, (short) 35);
graphics.drawImage(screenImages[26], 45 + offsetX, 72 + offsetY, 20);
graphics.setColor(0, 0, 0);
graphics.drawString("Research finish", 44 + offsetX, 91 + offsetY - 3, 20);
// The large-screen layout shifts the name frame 72 pixels left and 20 up.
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
// researchItem is 1-based here; 0 would index -1.
graphics.drawString(data.weaponNames[this.researchItem - 1], 71 + offsetX, 75 + offsetY, 20);
}
// Hints may trigger from now on.
mapDrawn = 1;
Armor.inputLocked = 0;
break;
case 1:
{
if (pagedText == null)
{
repaintPending = 0;
return;
}
// Pages hold 50 characters, and pageIndexes[0] gets the last page index. A page takes a full
// 50-character slice only while more than 50 characters remain from its start. With 120
// characters, page 1 is 50-99 and page 2 runs from 100 to the end.
int pageCount = pagedText.length() / 50;
// loadingProgress doubles as a one-shot background clear here.
if (loadingProgress == 0)
{
graphics.setColor(0, 0, 0);
graphics.fillRect(0 + offsetX, 0 + offsetY, 176, 240);
loadingProgress = 1;
}
// Recomputed on every paint from the current text.
pageIndexes[0] = (byte) pageCount;
String pageText = pageIndexes[1] * 50 < pagedText.length() - 50 ? pagedText.substring(0 + pageIndexes[1] * 50, 50 + pageIndexes[1] * 50)
: pagedText.substring(pageIndexes[1] * 50);
// The menu and mini map are drawn only on a full redraw.
if (redrawState == 0)
{
shopScreen.paintMenu(graphics, (short) screenWidth, (short) (screenHeight + 16));
drawMiniMap(graphics, 0);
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
repaintPending = 0;
return;
}
// The shop view is held idle while the text shows.
shopScreen.screenState = 0;
Armor.inputLocked = 0;
break;
}
case 2:
// One black clear per visit.
if (bgCleared == 0)
{
graphics.setColor(0, 0, 0);
graphics.fillRect(0 + offsetX, 0 + offsetY, 176, 240);
bgCleared = 1;
}
// The shop text is skipped only when shopScreen.screenState is 1, shopScreen.confirmChoice is 0, purchaseAnimating is not 1, noticeState is
// 0 and researchState is not 1.
if (shopScreen.screenState != 1 || shopScreen.confirmChoice != 0 || purchaseAnimating == 1 || noticeState != 0 || researchState == 1)
{
// The menu background is repainted on a full redraw, and during a confirmation only when showAll
// asks.
if (redrawState == 0 && (shopScreen.confirmChoice == 0 || showAll == 1))
{
shopScreen.paintMenu(graphics, (short) screenWidth, (short) (screenHeight + 16));
// redrawState 1 keeps the background from being redrawn on each paint.
redrawState = 1;
}
if (shopScreen.submenu != 0)
{
shopScreen.paintShop(graphics);
showAll = 0;
}
else
{
drawRect(graphics, 0, 0, 0, 18, 128, 127, 45, (byte) 0);
graphics.setColor(255, 255, 255);
// Description for the highlighted top-list entry; entry 3 shows none.
switch (shopScreen.selectedEntry)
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
Armor.inputLocked = 0;
break;
case 3:
{
// Hints cannot start while this screen is open.
mapDrawn = 0;
if (bgCleared == 0)
{
graphics.setColor(0, 0, 0);
graphics.fillRect(0 + offsetX, 0 + offsetY, 176, 240);
bgCleared = 1;
}
if (redrawState == 0)
{
shopScreen.paintMenu(graphics, (short) screenWidth, (short) (screenHeight + 16));
redrawState = 1;
}
if (shopScreen.submenu == 1)
{
drawPanel(graphics, (short) 26, (short) 61, (short) 102, (short) 19);
// saveConfirmState 3 shows the saved message. Otherwise two choices are drawn, with the cursor on the
// left for 1 and on the right for any other value.
if (saveConfirmState != 3)
{
// Two choice frames and their labels, with the cursor in the left frame for 1.
graphics.drawImage(shopScreen.images[29], 50 + offsetX, 93 + offsetY, 20);
graphics.drawImage(shopScreen.images[29], 91 + offsetX, 93 + offsetY, 20);
graphics.drawImage(shopScreen.images[30], 62 + offsetX, 96 + offsetY, 20);
graphics.drawImage(shopScreen.images[32], 102 + offsetX, 96 + offsetY, 20);
if (saveConfirmState == 1)
{
graphics.drawImage(shopScreen.images[10], 53 + offsetX, 95 + offsetY, 20);
}
else
{
graphics.drawImage(shopScreen.images[10], 94 + offsetX, 95 + offsetY, 20);
}
}
else
{
graphics.setColor(0, 0, 0);
// SAVED is centred at x 88 with anchor HCENTER | TOP, without offsetX.
graphics.drawString("SAVED", 88, 91 + offsetY - 1, 17);
}
}
else if (slotMachineOpen == 0)
{
// List description; entry 2 shows none.
drawRect(graphics, 0, 0, 0, 18, 128, 122, 30, (byte) 0);
graphics.setColor(255, 255, 255);
switch (shopScreen.selectedEntry)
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
if (slotMachineOpen == 1)
{
// The slot machine is drawn over the list.
shopScreen.paintSlots(graphics, (short) screenWidth, (short) (screenHeight + 16));
showAll = 0;
}
Armor.inputLocked = 0;
break;
}
case 4:
case 7:
// Cleared to black once per loading screen.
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
// Records that a boss stage has started drawing.
if (bossStage != 0 && animStarted == 0)
{
animStarted = 1;
}
// Both 0 and 5 redraw the status bar and the whole board: 0 draws the whole bar, 5 (a hit, a
// weapon use, a pickup or the gas countdown) only the gauges that changed. drawStatusBar then sets
// redrawState to 1, so a 5 redraws once.
if (redrawState == 0 || redrawState == 5)
{
if (redrawState == 0)
{
// A full redraw also clears the stage view's pending map redraw flag.
stageView.mapRedrawPending = 0;
}
drawStatusBar(graphics);
graphics.setColor(255, 255, 255);
drawBoard(graphics);
// In screenState 5 with weapon type 1 or 2, each board redraw adds one to ammo[3], up to 26,
// and to weaponStats[selectedWeapon + 7]. redrawState 5 keeps this redraw path running on later frames.
if ((data.selectedWeapon == 1 || data.selectedWeapon == 2) && screenState == 5 && data.ammo[3] < 26)
{
data.ammo[3]++;
data.weaponStats[data.selectedWeapon + 7]++;
redrawState = 5;
}
}
// Any nonzero redrawState repaints the dirty cells on top of the board.
if (redrawState != 0)
{
// redraw only the tiles marked dirty
for (short col = 0; col < 8; col++)
{
for (short row = 0; row < 7; row++)
{
// && binds tighter than ||, so a tile is redrawn when it is marked dirty, or when it is in row 0
// while bossStage is 2 or 4. The flag is cleared once the tile is drawn, so each dirty tile is
// painted once.
if (stageView.dirtyCells[row][col] != 0 || bossStage == 2 && row == 0 || bossStage == 4 && row == 0)
{
drawCell(graphics, col, row, tileMap[row][col]);
stageView.dirtyCells[row][col] = 0;
}
}
}
}
// Units, markers and the player are drawn only when no stage panel, notice, pickup or parts dialog
// is up.
if (statsPanelState == 0 && noticeState == 0 && acquiredItem == 0 && partsDialogState == 0)
{
if (panelState == 0 && failState == 0 && itemBoxMessage == 0 && transferPromptState == 0)
{
// Unit 0 is always drawn; units 1 to 5 only when their tileCodes entry is nonzero. The tens digit
// of that entry picks the behaviour and the units digit goes to tryMoveActor, so 83 means code 8 with
// 3. Code 8 units don't move, and they turn to a random facing while their unitStates entry is 0.
for (byte unit = 0; unit < 6; unit++)
{
if (unit == 0 || stageView.unitCodes[unit] != 0)
{
if (unit != 0 && stageView.unitCodes[unit] / 10 != 8)
{
// Moving units retry their step on each paint, with the units digit of their code as weapon kind.
tryMoveActor(data.unitColumns[unit], data.unitRows[unit], unit, (byte) (stageView.unitCodes[unit] % 10));
}
else if (stageView.unitCodes[unit] / 10 == 8 && unitStates[unit] == 0)
{
// nextInt() % 8 lies in -7..7, so abs gives 0..7 and the facing lands in 1..8. It is 1-based
// because unit 0's facing indexes directionImages[facing - 1].
data.unitFacings[unit] = (byte) (Math.abs(random.nextInt() % 8) + 1);
}
// Each drawn unit has the cells under it repainted.
redrawUnitCells(graphics, unit);
}
}
// Spot rows hold mode + 1, worldCol, worldRow, tile column, tile row and an index into the found
// array. The first spot in this stage and sector ends the search, and its marker shows only if
// that part is not yet found. Each non-matching slot sets markerState to 1, and a pass left at 1
// stops this search on later frames.
if (bossStage == 0 && subArea == 0 && markerState != 1)
{
for (int i = 0; i < 6; i++)
{
if (data.armorPartSpots[i][0] == data.stageIndex + 1 && data.armorPartSpots[i][1] == worldCol && data.armorPartSpots[i][2] == worldRow)
{
if (data.armorPartsFound[data.armorPartSpots[i][5]] == 0)
{
graphics.drawImage(stageView.extraImages[5], data.armorPartSpots[i][3] * 20 + 8 + mapOffsetX,
data.armorPartSpots[i][4] * 20 + 6 + offsetY, 20);
markerState = 2;
}
break;
}
if (i < 5 && data.enginePartSpots[i][0] == data.stageIndex + 1 && data.enginePartSpots[i][1] == worldCol && data.enginePartSpots[i][2] == worldRow)
{
if (data.enginePartsFound[data.enginePartSpots[i][5]] == 0)
{
graphics.drawImage(stageView.extraImages[5], data.enginePartSpots[i][3] * 20 + 8 + mapOffsetX,
data.enginePartSpots[i][4] * 20 + 6 + offsetY, 20);
markerState = 2;
}
break;
}
markerState = 1;
}
}
// deadFlags 0 draws the live unit. 1 shows effectImages[6] and then [7] over two paints, then
// becomes 2, which ends the player's action and raises failState.
if (stageView.deadFlags[0] == 0)
{
// Live player: the sprite, then the selected weapon unless it is weapon 5 or not at state 2.
graphics.drawImage(this.directionImages[data.unitFacings[0] - 1], data.unitColumns[0] * 20 + 8 + 10 + data.unitSlideOffsetsX[0] + mapOffsetX,
data.unitRows[0] * 20 + 6 + 10 + data.unitSlideOffsetsY[0] + offsetY, 3);
if (data.selectedWeapon != 5 && data.weaponStats[data.selectedWeapon] == 2)
{
stageView.drawWeapon(graphics, data.unitFacings[0], data.selectedWeapon, (short) (data.unitColumns[0] * 20 + 8 + data.unitSlideOffsetsX[0] + mapOffsetX),
(short) (data.unitRows[0] * 20 + 6 + data.unitSlideOffsetsY[0] + offsetY), (byte) 0);
}
}
else if (stageView.deadFlags[0] != 2)
{
graphics.drawImage(stageView.effectImages[6 + stageView.blastFrame[0]], data.unitColumns[0] * 20 + 8 + 10 + mapOffsetX,
data.unitRows[0] * 20 + 6 + 10 + offsetY, 3);
if (stageView.blastFrame[0] == 0)
{
stageView.blastFrame[0] = 1;
}
else
{
stageView.deadFlags[0] = 2;
stageView.blastFrame[0] = 0;
unitStates[0] = 0;
weaponListOpen = 0;
failState = 1;
}
}
// Enemy units are drawn after the player.
stageView.drawUnits(graphics);
// Actions 1 and 3 are drawn below; any other nonzero action draws only the projectile. When
// stunned[0] is 2, weapon type 0 uses the plain shot, types 1, 3 and 4 the heavy shot, and
// other types nothing.
if (unitStates[0] != 1 && unitStates[0] != 3)
{
if (unitStates[0] != 0)
{
if (stageView.attackModes[0] == 2)
{
switch (data.selectedWeapon + 1)
{
case 1:
stageView.drawAttack(graphics, data.shotFacing, (byte) 0, data.shotOffsetX, (short) (data.shotOffsetY + offsetY));
break;
case 2:
case 4:
case 5:
stageView.drawProjectile(graphics, data.shotFacing, (byte) (data.selectedWeapon + 1), (byte) 0, data.shotOffsetX,
(short) (data.shotOffsetY + offsetY));
break;
default:
break;
}
}
else
{
stageView.drawAttack(graphics, data.shotFacing, (byte) 0, data.shotOffsetX, (short) (data.shotOffsetY + offsetY));
}
}
}
else if (data.selectedWeapon != 2 && data.selectedWeapon != 6)
{
}
// Weapon actions: weapon 5 draws the time bomb, weapon 2 the scanner, and others the armed sprite,
// with weapon 0 also drawing its shot.
if (unitStates[0] == 1)
{
if (data.selectedWeapon == 5)
{
stageView.drawTimeBomb(graphics);
}
else if (data.selectedWeapon == 2)
{
stageView.drawScanner(graphics);
}
else
{
stageView.drawUnit(graphics, data.unitFacings[0], (byte) (data.selectedWeapon + 1), (byte) 0,
(short) (data.unitColumns[0] * 20 + 8 + data.unitSlideOffsetsX[0] + mapOffsetX),
(short) (data.unitRows[0] * 20 + 6 + data.unitSlideOffsetsY[0] + offsetY), (byte) 0);
if (data.selectedWeapon == 0)
{
stageView.drawAttack(graphics, data.shotFacing, (byte) 0, data.shotOffsetX, (short) (data.shotOffsetY + offsetY));
}
}
}
else if (unitStates[0] == 3)
{
// An attack draws the plain sprite and its shot.
stageView.drawUnit(graphics, data.unitFacings[0], (byte) 0, (byte) 0,
(short) (data.unitColumns[0] * 20 + 8 + data.unitSlideOffsetsX[0] + mapOffsetX),
(short) (data.unitRows[0] * 20 + 6 + data.unitSlideOffsetsY[0] + offsetY), (byte) 0);
stageView.drawAttack(graphics, data.shotFacing, (byte) 0, data.shotOffsetX, (short) (data.shotOffsetY + offsetY));
}
// The player's slide advances after drawing.
advanceMove((byte) 0);
if (weaponListOpen == 1)
{
drawWeaponList(graphics);
}
// Input is released at the end of each stage frame.
Armor.inputLocked = 0;
break;
}
// Only one of these is drawn, in this priority. Retreat also clears the overlay and bossStage on
// every frame it shows.
if (itemBoxMessage != 0)
{
stageView.drawMessage(graphics);
}
else if (panelState != 0)
{
stageView.drawStageClearPanel(graphics, (short) (screenWidth / 2), (short) ((screenHeight + 16) / 2));
}
else if (transferPromptState != 0)
{
weaponListOpen = 0;
bossStage = 0;
stageView.drawTransferScreen(graphics);
}
else if (failState != 0)
{
drawGameOver(graphics, (short) (screenWidth / 2));
}
// Stage frames with an open panel return here after drawing it.
repaintPending = 0;
return;
}
if (statsPanelState != 0)
{
// The stats panel is drawn once; statsPanelState 2 keeps it from being redrawn.
drawPanel(graphics, (short) 24, (short) 6, (short) 112, (short) 133);
drawRect(graphics, 0, 0, 0, 35, 46, 106, 108, (byte) 0);
graphics.drawImage(buttonImages[15], 63 + offsetX, 38 + offsetY, 20);
graphics.drawImage(buttonImages[13], 77 + offsetX, 155 + offsetY, 20);
graphics.drawImage(buttonImages[14], 89 + offsetX, 158 + offsetY, 20);
graphics.setColor(255, 255, 255);
graphics.drawString(new StringBuffer().append("STAGE ")
.append(new Integer(data.stageIndex + 1).toString()).toString(), 98 + offsetX, 75 + offsetY, 20);
graphics.drawString("map taked:", 38 + offsetX, 111 + offsetY - 2, 20);
graphics.drawString("destroy unit:", 38 + offsetX, 126 + offsetY - 2, 20);
graphics.drawString("battle time:", 38 + offsetX, 141 + offsetY - 2, 20);
// Counts the cells before the mini map draws the grid with a 20-pixel shift.
countTakenCells();
drawMiniMap(graphics, 20);
// Percentage of the 36 cells.
graphics.drawString(new StringBuffer().append(new Integer(100 * clearedCount / 36).toString())
.append("%").toString(), 98 + offsetX + 5, 110 + offsetY - 2, 20);
graphics.drawString(new Integer(data.unitsDestroyed).toString(), 98 + offsetX + 5, 125 + offsetY - 2, 20);
graphics.drawString(new StringBuffer().append(new Integer(data.battleDays).toString()).append("date")
.toString(), 98 + offsetX, 140 + offsetY - 2, 20);
statsPanelState = 2;
}
repaintPending = 0;
break;
case 8:
{
// The title stays empty unless this paint types it, so the typing test below runs only in phase 1.
String title = "";
// Phase 0: clear the screen and load the pictures, then go to phase 1.
if (redrawState == 0)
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
// Runs only while redrawState is 0. The stage intro loads the picture at 307 + mode.
if (gameCompleted == 0)
{
buttonImages[0] = null;
buttonImages[1] = null;
buttonImages[0] = imageLoader.loadImage(307 + data.stageIndex);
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
loadText((byte) 5);
for (int i = 0; i < 3; i++)
{
this.directionImages[i] = imageLoader.loadImage(206 + i);
}
soundPlayer.play(11);
}
}
catch (Exception ex)
{
ex.printStackTrace();
}
redrawState = 1;
}
// Ending: the picture, then text in 16-character lines, 7 lines per page.
if (gameCompleted != 0)
{
drawRect(graphics, 0, 0, 0, 0, -20, 176, 240, (byte) 0);
if (endingPicture < 3)
{
graphics.drawImage(this.directionImages[endingPicture], getWidth() / 2, 30 + offsetY - 20, 17);
}
// pageIndexes[0] gets the last page index; pageIndexes[1] is the page shown.
byte lineCount = (byte) (pagedText.length() / 16);
pageIndexes[0] = (byte) (lineCount / 7);
graphics.setColor(255, 255, 255);
// The loop ends at 7 + pageIndexes[1] * 92 / 13, which gives 7, 14 and 21 for pages 0 to 2 and
// matches pageIndexes[1] * 7 + 7 up to page 12.
for (byte line = (byte) (pageIndexes[1] * 7); line < (byte) (7 + pageIndexes[1] * 92 / 13); line++)
{
// Past the last full line, the rest is drawn and the page ends.
if (line >= lineCount)
{
graphics.drawString(pagedText.substring(line * 16), 13 + offsetX + 20,
80 + (line - pageIndexes[1] * 7) * 13 + offsetY, 20);
break;
}
graphics.drawString(pagedText.substring(0 + line * 16, 16 + line * 16), 13 + offsetX + 20,
80 + (line - pageIndexes[1] * 7) * 13 + offsetY, 20);
}
// Input is released while the ending shows.
Armor.inputLocked = 0;
}
else
{
if (redrawState == 1)
{
// Title text by stage index; any other value leaves it empty.
switch (data.stageIndex)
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
graphics.drawString(new Integer(data.stageIndex + 1).toString(), 60 + offsetX, 6 + offsetY, 20);
graphics.drawImage(buttonImages[1], 10 + offsetX, 10 + offsetY, 20);
// The stage picture is centred one third of the way down the visible height.
graphics.drawImage(buttonImages[0], screenWidth / 2, (screenHeight + 16) / 3, 3);
// The title is centred assuming 6 pixels per character, so 16 characters start 48 pixels left of
// centre.
graphics.drawString(title.substring(0, titleLength), screenWidth / 2 - title.length() * 6 / 2,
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
// The typing sound plays once, at the first character, when sound is on.
if (titleLength == 1 && Armor.soundPlayer.isEnabled())
{
soundPlayer.play(16);
}
titleLength++;
}
else if (redrawState == 1)
{
// Typing done: swap the button pictures back, load or reload the base images, build a new shop and
// open the level text screen.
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
redrawState = 2;
// The HUD images are loaded only on the first title exit.
if (imagesLoaded == 0)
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
// A new shop view is built on every title exit.
shopScreen = new SlotShopScreen(this);
shopScreen.loadLevelText();
shopScreen.loadStageImages(1);
screenState = 1;
redrawState = 0;
titleLength = 0;
}
else
{
// Any other phase shows the loading bar.
drawProgress(graphics);
}
}
repaintPending = 0;
break;
}
default:
break;
}
}
// These overlays are drawn whether or not the pause menu froze the screen. Each returns early, so
// neither the hint nor the menu is drawn while one is up.
if (failState != 0)
{
drawGameOver(graphics, (short) (screenWidth / 2));
repaintPending = 0;
return;
}
// Stage fuel notice.
if (noticeState != 0 && screenState == 5)
{
drawPanel(graphics, (short) 29, (short) 56, (short) 102, (short) 15);
graphics.drawImage(emptyGasImage, 55 + offsetX, 90 + offsetY, 20);
repaintPending = 0;
return;
}
// Part-acquired box, with its text chosen by acquiredItem.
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
repaintPending = 0;
return;
}
if (partsDialogState != 0)
{
switch (partsDialogState)
{
// State 1 loads the sheets and moves to 2 without drawing; the next paint shows the dialog.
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
partsDialogState = 2;
break;
case 2:
{
// Dialog frame, two side boxes and the prompt images.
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
// Body picture, top and bottom edges and the right box, all cut from sheet 0.
drawClip(graphics, dialogImages[0], 40, 46, 53, 68, 0, 0);
drawClip(graphics, dialogImages[0], 49, 35, 34, 2, 0, -174);
drawClip(graphics, dialogImages[0], 49, 123, 34, 2, 0, -174);
drawClip(graphics, dialogImages[0], 102, 43, 35, 30, 0, -142);
// Every tenth count shows the long blink, and every third count the short one.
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
// With a new part, the right box shows its kind with pieces cut from the sheet.
if (acquiredItem != 0)
{
switch (data.lastPartPickup[0])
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
// Otherwise it shows armorStats[2] beside the constant 7 and engineStats[4] beside 6.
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
if (data.armorPartsFound[i] != 0)
{
// The three terms reduce to acquiredItem != 0 && lastPartPickup[0] == 1 && lastPartPickup[1] == i
// && lastPartPickup[2] != 0. The new part is then skipped and lastPartPickup[2] reset, while the
// else branch draws it and sets the flag, so the new part blinks on alternate paints.
if (acquiredItem != 0 && (acquiredItem == 0 || data.lastPartPickup[0] == 1)
&& (acquiredItem == 0 || data.lastPartPickup[0] != 1 || data.lastPartPickup[1] == i)
&& (acquiredItem == 0 || data.lastPartPickup[0] != 1 || data.lastPartPickup[1] != i || data.lastPartPickup[2] != 0))
{
if (data.lastPartPickup[0] != 1 || data.lastPartPickup[1] != i)
{
continue;
}
data.lastPartPickup[2] = 0;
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
// The part named by lastPartPickup (kind 1 in this loop, index in [1]) gets lastPartPickup[2] set once
// it is drawn.
if (data.lastPartPickup[0] != 1 || data.lastPartPickup[1] != i)
{
continue;
}
data.lastPartPickup[2] = 1;
}
}
}
// engine parts found so far
for (int i = 0; i < 5; i++)
{
if (data.enginePartsFound[i] != 0)
{
// The same blinking rule for engine parts, with kind 2.
if (acquiredItem != 0 && (acquiredItem == 0 || data.lastPartPickup[0] == 2)
&& (acquiredItem == 0 || data.lastPartPickup[0] != 2 || data.lastPartPickup[1] == i)
&& (acquiredItem == 0 || data.lastPartPickup[0] != 2 || data.lastPartPickup[1] != i || data.lastPartPickup[2] != 0))
{
if (data.lastPartPickup[0] != 2 || data.lastPartPickup[1] != i)
{
continue;
}
data.lastPartPickup[2] = 0;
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
if (data.lastPartPickup[0] != 2 || data.lastPartPickup[1] != i)
{
continue;
}
data.lastPartPickup[2] = 1;
}
}
}
// The scan line and its two side ticks move together with scanOffset.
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
repaintPending = 0;
Armor.inputLocked = 0;
return;
}
break;
}
default:
break;
}
repaintPending = 0;
Armor.inputLocked = 0;
return;
}
// Hint box over the stage or the base map, with the portrait.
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
// Hints use 50-character pages, the same split as the level text.
byte pageCount = (byte) (pagedText.length() / 50);
pageIndexes[0] = pageCount;
drawWrappedText(graphics,
pageIndexes[1] * 50 < pagedText.length() - 50 ? pagedText.substring(0 + pageIndexes[1] * 50, 50 + pageIndexes[1] * 50)
: pagedText.substring(pageIndexes[1] * 50), 13 + offsetX, 120 + offsetY, 150, 160, 14);
}
catch (Exception ex)
{
ex.printStackTrace();
}
Armor.inputLocked = 0;
repaintPending = 0;
}
if (pauseMenuState != 0)
{
// State 2 means the screen below was just redrawn once; the menu goes back to freezing it.
if (pauseMenuState == 2)
{
pauseMenuState = 1;
}
switch (menuPage)
{
case 0:
// Menu box and five items, with the cursor stepping 13 pixels per item.
drawRect(graphics, 0, 191, 191, 0, 100, 85, 76, (byte) 0);
drawRect(graphics, 0, 0, 160, 2, 102, 81, 72, (byte) 0);
graphics.setColor(255, 255, 255);
graphics.drawString("1.continue", 11 + offsetX, 104 + offsetY, 20);
graphics.drawString("2.help", 11 + offsetX, 117 + offsetY, 20);
graphics.drawString("3.option", 11 + offsetX, 130 + offsetY, 20);
graphics.drawString("4.mainmenu", 11 + offsetX, 143 + offsetY, 20);
graphics.drawString("5.exit", 11 + offsetX, 156 + offsetY, 20);
graphics.drawImage(digitImages[11], 4 + offsetX, 108 + menuCursor * 13 + offsetY, 20);
break;
case 1:
{
// Help covers the whole layout.
graphics.setColor(0, 0, 0);
graphics.fillRect(0 + offsetX, 0 + offsetY, 176, 240);
// Help uses 16-character lines, 8 per page; pageIndexes[0] is the last page index.
byte lineCount = (byte) (pagedText.length() / 16);
pageIndexes[0] = (byte) (lineCount / 8);
graphics.setColor(255, 255, 255);
graphics.drawString("[help]", 88, 3 + offsetY, 17);
byte line = (byte) (0 + pageIndexes[1] * 8);
while (line < (byte) (8 + pageIndexes[1] * 8))
{
if (line < lineCount)
{
if (pagedText == null)
{
return;
}
graphics.drawString(pagedText.substring(0 + line * 16, 16 + line * 16), 88,
32 + (line - pageIndexes[1] * 8) * 13 + offsetY, 17);
line++;
continue;
}
if (pagedText == null)
{
return;
}
graphics.drawString(pagedText.substring(line * 16), 88, 32 + (line - pageIndexes[1] * 8) * 13 + offsetY, 17);
break;
}
graphics.drawString("cancel", 120, 170, 20);
// Up arrow when not on the first page, down arrow when not on the last.
if (pageIndexes[1] != 0)
{
graphics.drawImage(arrowImages[0], 162 + offsetX - 15, 48 + offsetY - 15, 20);
}
if (pageIndexes[0] != pageIndexes[1])
{
graphics.drawImage(arrowImages[1], 162 + offsetX - 15, 148 + offsetY - 15, 20);
}
break;
}
case 2:
{
// The options page draws over the main page, with the settings box at the top.
drawRect(graphics, 0, 191, 191, 0, 100, 85, 76, (byte) 0);
drawRect(graphics, 0, 0, 160, 2, 102, 81, 72, (byte) 0);
graphics.setColor(255, 255, 255);
graphics.drawString("1.continue", 11 + offsetX, 104 + offsetY, 20);
graphics.drawString("2.help", 11 + offsetX, 117 + offsetY, 20);
graphics.drawString("3.option", 11 + offsetX, 130 + offsetY, 20);
graphics.drawString("4.mainmenu", 11 + offsetX, 143 + offsetY, 20);
graphics.drawString("5.exit", 11 + offsetX, 156 + offsetY, 20);
graphics.drawImage(digitImages[11], 4 + offsetX, 108 + menuCursor * 13 + offsetY, 20);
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
for (byte bar = 0; bar <= Armor.gameSpeed; bar++)
{
// Bars are 3 pixels apart: gameSpeed 0 shows 1 bar and gameSpeed 4 shows 5.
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
// Any drawing exception is printed, and repaintPending is still cleared below.
ex.printStackTrace();
}
// Cleared even after a caught exception.
repaintPending = 0;
}

    // Redraws the cell an actor is moving into once it is far enough off its cell or standing still.
    private void redrawMoveTarget(Graphics g, byte index) {
        // Every case redraws the destination cell (unitDestinationColumns, unitDestinationRows). The +1 or -1 passed
        // here is undone by redrawCellBehind: case 1 with unitDestinationColumns 3 passes 4, and step 1 draws
        // column 3. Offsets of magnitude 8 or less redraw nothing unless both offsets are 0. A
        // move starts at plus or minus unitSlideSteps, so with the unitSlideSteps of 4 from returnToBase
        // nothing is drawn until the offset's magnitude exceeds 8.
        if (Math.abs(this.data.unitSlideOffsetsX[index]) > 8
                || Math.abs(this.data.unitSlideOffsetsY[index]) > 8
                || (this.data.unitSlideOffsetsX[index] == 0 && this.data.unitSlideOffsetsY[index] == 0)) {
            // unitMoveDirections is the move in progress as set by tryMoveActor: 1 right, 2 left, 3 down,
            // 4 up. At 0 no case matches.
            switch (this.data.unitMoveDirections[index]) {
                case 1:
                    redrawCellBehind(g, this.data.unitMoveDirections[index],
                            (byte) (this.data.unitDestinationColumns[index] + 1), this.data.unitDestinationRows[index], (short) index);
                    break;
                case 2:
                    redrawCellBehind(g, this.data.unitMoveDirections[index],
                            (byte) (this.data.unitDestinationColumns[index] - 1), this.data.unitDestinationRows[index], (short) index);
                    break;
                case 3:
                    redrawCellBehind(g, this.data.unitMoveDirections[index],
                            this.data.unitDestinationColumns[index], (byte) (this.data.unitDestinationRows[index] + 1), (short) index);
                    break;
                case 4:
                    redrawCellBehind(g, this.data.unitMoveDirections[index],
                            this.data.unitDestinationColumns[index], (byte) (this.data.unitDestinationRows[index] - 1), (short) index);
                    break;
            }
        }
    }

    // Redraws every 16-pixel map cell covered by the image placed at the given cell.
    private void drawTileArea(Graphics g, byte startColumn, byte startRow, Image image) {
        // tileMap is indexed [row][column]. The area spans width/16 + 1 columns and height/16 + 1
        // rows.
        short endColumn = (short) (startColumn + (image.getWidth() / 16));
        short endRow = (short) (startRow + (image.getHeight() / 16));

        // A 16-pixel-wide image covers a single column, while a 20-pixel one covers two.
        if (image.getWidth() == 16) {
            endColumn--;
        }

        for (short column = startColumn; column <= endColumn; column++) {
            for (short row = startRow; row <= endRow; row++) {
                drawCell(g, column, row, this.tileMap[row][column]);
            }
        }
    }

    /**
     * Finds the cell one step against the move code and repaints the tiles under a player-sized
     * image there. Codes 1 and 6 step left, 2 and 5 right, 3 and 8 up, 4 and 7 down; any other
     * code repaints nothing. Left and up steps stop at column or row 0.
     */
    private void redrawCellBehind(Graphics g, byte moveCode, byte column, byte row, short actorIndex) {
        byte nextX;
        byte nextY;
        if (moveCode == 1 || moveCode == 6) {
            if (column <= 0) {
                return;
            }
            nextX = (byte) (column - 1);
            nextY = row;
        } else if (moveCode == 2 || moveCode == 5) {
            nextX = (byte) (column + 1);
            nextY = row;
        } else {
            if (moveCode != 3 && moveCode != 8) {
                if (moveCode != 4 && moveCode != 7) {
                    return;
                }
                nextY = (byte) (row + 1);
                nextX = column;
            } else {
                if (row <= 0) {
                    return;
                }
                nextY = (byte) (row - 1);
                nextX = column;
            }
        }

        // directionImages[0] sets the area size.
        drawTileArea(g, nextX, nextY, this.directionImages[0]);
    }

    /**
     * Tears down the current scene and rebuilds stage 0 with a new SlotShopScreen. A failure in
     * soundPlayer.stop() is printed and ignored so the rebuild still runs.
     */
    private void returnToBase() {
        try {
            this.soundPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        beginSceneChange();
        // The player is placed at column 4, row 3 before the stage is torn down.
        this.data.unitColumns[0] = 4;
        this.data.unitRows[0] = 3;
        // The stage map is dropped first to free memory.
        this.stageView.mapData = null;
        releaseImages();
        // loadingProgress is set before each flush, so each flush sees the new step value (1 from
        // beginSceneChange, then 2, 3, 9, 10). Keep each assignment ahead of its flush.
        this.loadingProgress = 2;
        updateLoadingBar();
        this.stageView.releaseResources();
        this.loadingProgress = 3;
        updateLoadingBar();
        this.stageView = null;
        // Base images are loaded before the new shop and layout.
        loadStage(0);
        this.shopScreen = new SlotShopScreen(this);
        loadBaseMap();
        this.loadingProgress = 9;
        updateLoadingBar();
        this.loadingProgress = 10;
        updateLoadingBar();

        // Settlement runs only when bossStage is 0.
        if (this.bossStage == 0) {
            this.settlementState = 1;
        }

        this.screenState = 0;
        // Clearing moveRequested[0] makes tryMoveActor refuse player moves until the entry is nonzero
        // again.
        this.moveRequested[0] = 0;
        this.screenCleared = 0;
        this.redrawState = 0;

        // Six actors are reset here, so unitSlideSteps and unitSlideLimits need at least 6 entries. A
        // unitSlideSteps of 4 also sets the starting offset of the next move.
        for (byte i = 0; i < 6; i++) {
            this.data.unitSlideSteps[i] = 4;
            this.data.unitSlideLimits[i] = 12;
        }

        this.pendingSceneChange = 0;
    }

    /**
     * This is the first step of every scene change. screenState 7 and loadingProgress 1 hold while
     * images are released and flushed, and callers set the real screenState afterwards.
     */
    private void beginSceneChange() {
        this.screenCleared = 0;
        this.screenState = 7;
        releaseImages();
        this.loadingProgress = 1;
        updateLoadingBar();
    }

    /**
     * Starts one move for actor actorIdx from (column, row) toward its facing, or triggers the
     * scene the target tile stands for (scroll, area change, base, shop, sortie, boss). A
     * weaponKind of 6 widens the passable tile set.
     */
    private void tryMoveActor(byte column, byte row, byte actorIdx, byte weaponKind) {

        // Moves happen only in screenState 0 or 5, for a live actor with no move in progress, and
        // only while redrawState is set. In screen 5 the player waits while stageView.mapRedrawPending is
        // 1. Other actors stay put once moveModes or knockback is set.
        if ((this.screenState == 0 || this.screenState == 5)
                && (actorIdx != 0 || this.screenState != 5 || this.stageView.mapRedrawPending != 1)
                && this.moveRequested[actorIdx] != 0
                && this.data.unitMoveDirections[actorIdx] == 0
                && (this.data.selectedWeapon == 5 || actorIdx == 0 || this.unitStates[actorIdx] == 0)
                && (this.screenState != 5 || actorIdx == 0 || this.stageView.moveModes[actorIdx] == 0)
                && this.redrawState != 0
                && (this.screenState != 5 || this.stageView.freezeTimers[actorIdx] == 0)) {
            // Any exception is printed, and no move starts.
            try {
                // unitFacings is the facing: 1-2 up, 3-4 down, 5-6 left, 7-8 right. A screen has
                // rows 0..6 and columns 0..7. Edge scrolls keep worldRow and worldCol within
                // 0..5.
                switch (this.data.unitFacings[actorIdx]) {
                    case 1:
                    case 2:
                        // Stepping off the top edge scrolls to the neighbouring screen.
                        if (actorIdx == 0 && this.bossStage == 0 && row == 0 && this.worldRow > 0) {
                            this.worldRow--;
                            if (this.subArea == 0) {
                                // subArea picks the map: 0 loads the current mode's map, 2
                                // loads map 13, and any other value loads map 12. All four
                                // directions use the same rule.
                                this.stageView.loadMap(this.data.stageIndex);
                            } else if (this.subArea == 2) {
                                this.stageView.loadMap((short) 13);
                            } else {
                                this.stageView.loadMap((short) 12);
                            }

                            this.redrawState = 0;
                            // The player enters the new sector at row 6, the bottom edge.
                            this.data.unitRows[0] = 6;
                            this.data.unitDestinationRows[0] = 6;
                            this.data.unitSlideOffsetsY[0] = 0;
                            break;
                        } else if (row != 0) {
                            // A destination tile is passable if it is 0..4, 17 or 18. Tiles 39..49
                            // pass only when weaponKind is 6, and 26 also passes then in modes 2 and
                            // 4. In screenState 5, 50..79 pass when subArea is 0, anything
                            // from 50 up passes when it is 2 or 3, and 22 passes when it is 2.
                            if (row >= 1
                                    && (((weaponKind == 6
                                    && ((this.tileMap[row - 1][column] >= 39 && this.tileMap[row - 1][column] <= 49)
                                    || ((this.data.stageIndex == 4 || this.data.stageIndex == 2) && this.tileMap[row - 1][column] == 26)))
                                    || (this.tileMap[row - 1][column] >= 0 && this.tileMap[row - 1][column] <= 4))
                                    || (this.screenState == 5
                                    && (((this.subArea == 0 && this.tileMap[row - 1][column] < 80 && this.tileMap[row - 1][column] >= 50)
                                    || ((this.subArea == 2 || this.subArea == 3) && this.tileMap[row - 1][column] >= 50))
                                    || (this.subArea == 2 && this.tileMap[row - 1][column] == 22)))
                                    || this.tileMap[row - 1][column] == 17
                                    || this.tileMap[row - 1][column] == 18)) {
                                // In screen 5, stageView.isBlocked returning 1 vetoes the move.
                                if (this.screenState != 5
                                        || this.stageView.isBlocked((short) this.data.unitColumns[actorIdx],
                                        (short) this.data.unitRows[actorIdx],
                                        this.data.unitFacings[actorIdx],
                                        actorIdx) != 1) {
                                    // These steps start the move. The facing and its base
                                    // (unitBaseFacings, which the walk animation alternates from) are
                                    // normalised to 1, and the vertical offset starts at
                                    // -unitSlideSteps. unitMoveDirections 4 marks an upward move, and unitDestinationRows
                                    // becomes the destination row. While unitMoveDirections is nonzero the
                                    // guard refuses new moves for this actor.
                                    this.data.unitFacings[actorIdx] = 1;
                                    this.data.unitBaseFacings[actorIdx] = 1;
                                    this.data.unitSlideOffsetsY[actorIdx] = (short) (-this.data.unitSlideSteps[actorIdx]);
                                    this.data.unitMoveDirections[actorIdx] = 4;
                                    this.data.unitDestinationRows[actorIdx] = (byte) (row - 1);
                                }
                            } else if (this.screenState == 5 && actorIdx == 0 && this.tileMap[row - 1][column] == 29) {
                                // Tile 29 ahead switches areas: from subArea 3 back to the main
                                // map, otherwise into the area loadLevel(6) loads.
                                beginSceneChange();
                                if (this.subArea == 3) {
                                    loadLevel((byte) 0);
                                    this.stageView.mapLoaded = 0;
                                    this.stageView.loadMap((short) (byte) this.data.stageIndex);
                                    this.subArea = 0;
                                } else {
                                    loadLevel((byte) 6);
                                }

                                this.screenState = 5;
                                this.redrawState = 0;
                            } else if (this.bossStage != 0
                                    || this.screenState != 5
                                    || actorIdx != 0
                                    || this.objectivesMet != 1
                                    || this.tileMap[row - 1][column] != 99) {
                                // Reached in every case except the player stepping onto tile 99 in
                                // screen 5 with objectivesMet 1 and bossStage 0. That case is
                                // handled by the final else.
                                if (this.subArea == 2 && actorIdx == 0 && row >= 1 && this.tileMap[row - 1][column] == 12) {
                                    beginSceneChange();
                                    loadLevel((byte) 0);
                                    this.stageView.mapLoaded = 0;
                                    this.stageView.loadMap((short) (byte) this.data.stageIndex);
                                    this.screenState = 5;
                                    this.subArea = 0;
                                    this.redrawState = 0;
                                } else if (actorIdx != 0
                                        || this.subArea != 0
                                        || row < 1
                                        || this.tileMap[row - 1][column] != 21
                                        && this.tileMap[row - 1][column] != 20) {
                                    // Reached unless the player, with subArea 0, steps onto
                                    // tile 20 or 21; the final else then loads level 5. && binds
                                    // tighter than ||, so the two tile tests form one condition.
                                    if (actorIdx == 0 && row >= 1 && this.tileMap[row - 1][column] == 33) {
                                        returnToBase();
                                        if (this.data.hintProgress < 9) {
                                            this.data.hintProgress = 9;
                                        }
                                    } else if (row < 1 || this.tileMap[row - 1][column] != -67
                                            && this.tileMap[row - 1][column] != -68) {
                                        if (this.screenState == 0 && this.tileMap[row - 1][column] == 58) {
                                            // With engineStats[2] at 0, only noticeState is set and the
                                            // actor stays put. Otherwise the scene switches to
                                            // screenState 4 on stage 6.
                                            if (this.data.engineStats[2] == 0) {
                                                this.noticeState = 1;
                                            } else {
                                                if (this.data.hintProgress < 5) {
                                                    this.data.hintProgress = 5;
                                                }

                                                this.soundPlayer.stop();
                                                // A sortie starts with no repair cost and no
                                                // units destroyed yet; the settlement pays both.
                                                this.data.repairCost = 0;
                                                this.data.sortieUnitsDestroyed = 0;
                                                beginSceneChange();
                                                this.data.unitDestinationColumns[0] = 3;
                                                this.screenState = 4;
                                                this.shopScreen.images = null;
                                                this.shopScreen.smallImages = null;
                                                this.shopScreen.shopLabels = this.shopScreen.weaponNames =
                                                        this.shopScreen.researchNames = this.shopScreen.itemDescriptions =
                                                        this.shopScreen.researchDescriptions = null;
                                                releaseImages();
                                                loadStage(6);
                                                this.data.unitDestinationRows[0] = 2;
                                                updateLoadingBar();
                                                this.redrawState = 0;
                                            }
                                        } else if (actorIdx != 0 && this.stageView.moveModes[actorIdx] == 0) {
                                            // A blocked enemy switches to move mode 1.
                                            this.stageView.moveModes[actorIdx] = 1;
                                        }
                                    } else {
                                        // Tiles -67 and -68 ahead land here and open the level
                                        // text screen.
                                        this.shopScreen.loadLevelText();
                                        this.shopScreen.screenState = 0;
                                        this.shopScreen.loadStageImages(1);
                                        this.screenState = 1;
                                        this.bgCleared = 0;
                                        this.redrawState = 0;
                                        this.soundPlayer.stop();
                                    }
                                } else {
                                    beginSceneChange();
                                    loadLevel((byte) 5);
                                    this.screenState = 5;
                                    this.redrawState = 0;
                                }
                            } else {
                                beginSceneChange();
                                this.stageView.mapLoaded = 0;
                                // A nonzero bossStage disables every edge scroll, and the value 2
                                // narrows how far actor 1 may go down or right. For example, mode
                                // 1 gives bossStage 2 and loads level images 11.
                                this.bossStage = (byte) (this.data.stageIndex + 1);
                                this.stageView.loadLevelImages(this.data.stageIndex + 10);
                                this.screenState = 5;
                            }
                        }
                        break;
                    case 3:
                    case 4:
                        // Stepping off the bottom edge scrolls to the neighbouring screen.
                        if (actorIdx == 0 && this.bossStage == 0 && row == 6 && this.worldRow < 5) {
                            this.worldRow++;
                            if (this.subArea == 0) {
                                this.stageView.loadMap(this.data.stageIndex);
                            } else if (this.subArea == 2) {
                                this.stageView.loadMap((short) 13);
                            } else {
                                this.stageView.loadMap((short) 12);
                            }

                            this.redrawState = 0;
                            // The player enters the new sector at row 0.
                            this.data.unitRows[0] = 0;
                            this.data.unitDestinationRows[0] = 0;
                            this.data.unitSlideOffsetsY[0] = 0;
                            break;
                        } else if (((this.bossStage != 2 && row <= 5)
                                || (this.bossStage == 2 && actorIdx == 1 && row < 5)
                                || (this.bossStage == 2 && actorIdx != 1 && row <= 5))
                                && (weaponKind == 6
                                && ((this.tileMap[row + 1][column] >= 39 && this.tileMap[row + 1][column] <= 49)
                                || ((this.data.stageIndex == 4 || this.data.stageIndex == 2) && this.tileMap[row + 1][column] == 26))
                                || (this.tileMap[row + 1][column] >= 0 && this.tileMap[row + 1][column] <= 4)
                                || (this.screenState == 5
                                && (((this.subArea == 0 && this.tileMap[row + 1][column] < 80 && this.tileMap[row + 1][column] >= 50)
                                || ((this.subArea == 2 || this.subArea == 3) && this.tileMap[row + 1][column] >= 50))
                                || (this.subArea == 2 && this.tileMap[row + 1][column] == 22)))
                                || this.tileMap[row + 1][column] == 17
                                || this.tileMap[row + 1][column] == 18)) {
                            // Reached only from row 5 or above. While bossStage is 2, actor 1 is
                            // limited to row 4 or above. In screen 5, stageView.isBlocked returning 1
                            // still vetoes the move.
                            if (this.screenState != 5
                                    || this.stageView.isBlocked((short) this.data.unitColumns[actorIdx],
                                    (short) this.data.unitRows[actorIdx],
                                    this.data.unitFacings[actorIdx],
                                    actorIdx) != 1) {
                                this.data.unitFacings[actorIdx] = 3;
                                this.data.unitBaseFacings[actorIdx] = 3;
                                this.data.unitSlideOffsetsY[actorIdx] = this.data.unitSlideSteps[actorIdx];
                                this.data.unitMoveDirections[actorIdx] = 3;
                                this.data.unitDestinationRows[actorIdx] = (byte) (row + 1);
                            }
                        } else if (this.subArea == 2 && actorIdx == 0 && row <= 5 && this.tileMap[row + 1][column] == 12) {
                            beginSceneChange();
                            loadLevel((byte) 0);
                            this.stageView.mapLoaded = 0;
                            this.stageView.loadMap((short) (byte) this.data.stageIndex);
                            this.screenState = 5;
                            this.subArea = 0;
                            this.redrawState = 0;
                        } else if (actorIdx != 0
                                || this.subArea != 0
                                || row > 5
                                || this.tileMap[row + 1][column] != 21
                                && this.tileMap[row + 1][column] != 20) {
                            if (actorIdx == 0 && row <= 5 && this.tileMap[row + 1][column] == 33) {
                                returnToBase();
                                if (this.data.hintProgress < 9) {
                                    this.data.hintProgress = 9;
                                }
                            } else if (row <= 5 && this.tileMap[row + 1][column] == -75) {
                                // Tile -75 below opens screen 3 with a new save manager and raises
                                // hintProgress to at least 3.
                                if (this.data.hintProgress < 3) {
                                    this.data.hintProgress = 3;
                                }

                                this.bgCleared = 0;
                                this.saveManager = new SaveManager(this);
                                this.shopScreen.loadStageImages(3);
                                this.screenState = 3;
                                this.redrawState = 0;
                                this.shopScreen.screenState = 0;
                                this.soundPlayer.stop();
                                Armor.inputLocked = 1;
                            } else if (actorIdx != 0 && this.stageView.moveModes[actorIdx] == 0) {
                                this.stageView.moveModes[actorIdx] = 1;
                            }
                        } else {
                            beginSceneChange();
                            loadLevel((byte) 5);
                            this.screenState = 5;
                            this.redrawState = 0;
                        }
                        break;
                    case 5:
                    case 6:
                        // Stepping off the left edge scrolls to the neighbouring screen.
                        if (actorIdx == 0 && this.bossStage == 0 && column == 0 && this.worldCol > 0) {
                            this.worldCol--;
                            if (this.subArea == 0) {
                                this.stageView.loadMap(this.data.stageIndex);
                            } else if (this.subArea == 2) {
                                this.stageView.loadMap((short) 13);
                            } else {
                                this.stageView.loadMap((short) 12);
                            }

                            this.redrawState = 0;
                            // The player enters the new sector at column 7.
                            this.data.unitColumns[0] = 7;
                            this.data.unitDestinationColumns[0] = 7;
                            this.data.unitSlideOffsetsX[0] = 0;
                        } else if (column >= 1
                                && (((weaponKind == 6
                                && ((this.tileMap[row][column - 1] >= 39 && this.tileMap[row][column - 1] <= 49)
                                || ((this.data.stageIndex == 4 || this.data.stageIndex == 2) && this.tileMap[row][column - 1] == 26)))
                                || (this.tileMap[row][column - 1] >= 0 && this.tileMap[row][column - 1] <= 4))
                                || (this.screenState == 5 && (this.tileMap[row][column - 1] >= 50
                                || (this.subArea == 2 && this.tileMap[row][column - 1] == 22)))
                                || this.tileMap[row][column - 1] == 17
                                || this.tileMap[row][column - 1] == 18)) {
                            if (this.screenState != 5
                                    || this.stageView.isBlocked((short) this.data.unitColumns[actorIdx],
                                    (short) this.data.unitRows[actorIdx],
                                    this.data.unitFacings[actorIdx],
                                    actorIdx) != 1) {
                                // This left step was admitted with any tile from 50 up in
                                // screenState 5, whatever subArea is. Vertical moves cap that
                                // range at 79 when subArea is 0.
                                this.data.unitFacings[actorIdx] = 5;
                                this.data.unitBaseFacings[actorIdx] = 5;
                                this.data.unitSlideOffsetsX[actorIdx] = (short) (-this.data.unitSlideSteps[actorIdx]);
                                this.data.unitMoveDirections[actorIdx] = 2;
                                this.data.unitDestinationColumns[actorIdx] = (byte) (column - 1);
                            }
                        } else if (this.subArea == 2 && actorIdx == 0 && column >= 1 && this.tileMap[row][column - 1] == 12) {
                            beginSceneChange();
                            loadLevel((byte) 0);
                            this.stageView.mapLoaded = 0;
                            this.stageView.loadMap((short) (byte) this.data.stageIndex);
                            this.screenState = 5;
                            this.subArea = 0;
                            this.redrawState = 0;
                        } else if (actorIdx != 0
                                || this.subArea != 0
                                || column < 1
                                || this.tileMap[row][column - 1] != 21
                                && this.tileMap[row][column - 1] != 20) {
                            if (actorIdx == 0 && column >= 1 && this.tileMap[row][column - 1] == 33) {
                                returnToBase();
                                if (this.data.hintProgress < 9) {
                                    this.data.hintProgress = 9;
                                }
                            } else if (actorIdx != 0 && this.stageView.moveModes[actorIdx] == 0) {
                                this.stageView.moveModes[actorIdx] = 1;
                            }
                        } else {
                            beginSceneChange();
                            loadLevel((byte) 5);
                            this.screenState = 5;
                            this.redrawState = 0;
                        }
                        break;
                    case 7:
                    case 8:
                        // Stepping off the right edge scrolls to the neighbouring screen.
                        if (actorIdx == 0 && this.bossStage == 0 && column == 7 && this.worldCol < 5) {
                            this.worldCol++;
                            if (this.subArea == 0) {
                                this.stageView.loadMap(this.data.stageIndex);
                            } else if (this.subArea == 2) {
                                this.stageView.loadMap((short) 13);
                            } else {
                                this.stageView.loadMap((short) 12);
                            }

                            this.redrawState = 0;
                            // The player enters the new sector at column 0.
                            this.data.unitColumns[0] = 0;
                            this.data.unitDestinationColumns[0] = 0;
                            this.data.unitSlideOffsetsX[0] = 0;
                        } else if (((this.bossStage != 2 && column <= 6)
                                || (this.bossStage == 2 && actorIdx == 1 && column < 6)
                                || (this.bossStage == 2 && actorIdx != 1 && column <= 6))
                                && (weaponKind == 6
                                && ((this.tileMap[row][column + 1] >= 39 && this.tileMap[row][column + 1] <= 49)
                                || ((this.data.stageIndex == 4 || this.data.stageIndex == 2) && this.tileMap[row][column + 1] == 26))
                                || (this.tileMap[row][column + 1] >= 0 && this.tileMap[row][column + 1] <= 4)
                                || (this.screenState == 5 && (this.tileMap[row][column + 1] >= 50
                                || (this.subArea == 2 && this.tileMap[row][column + 1] == 22)))
                                || this.tileMap[row][column + 1] == 17
                                || this.tileMap[row][column + 1] == 18)) {
                            if (this.screenState != 5
                                    || this.stageView.isBlocked((short) this.data.unitColumns[actorIdx],
                                    (short) this.data.unitRows[actorIdx],
                                    this.data.unitFacings[actorIdx],
                                    actorIdx) != 1) {
                                this.data.unitFacings[actorIdx] = 7;
                                this.data.unitBaseFacings[actorIdx] = 7;
                                this.data.unitSlideOffsetsX[actorIdx] = this.data.unitSlideSteps[actorIdx];
                                this.data.unitMoveDirections[actorIdx] = 1;
                                this.data.unitDestinationColumns[actorIdx] = (byte) (column + 1);
                            }
                        } else if (this.subArea == 2 && actorIdx == 0 && column <= 6 && this.tileMap[row][column + 1] == 12) {
                            beginSceneChange();
                            loadLevel((byte) 0);
                            this.stageView.mapLoaded = 0;
                            this.stageView.loadMap((short) (byte) this.data.stageIndex);
                            this.screenState = 5;
                            this.subArea = 0;
                            this.redrawState = 0;
                        } else if (actorIdx != 0
                                || this.subArea != 0
                                || column > 6
                                || this.tileMap[row][column + 1] != 21
                                && this.tileMap[row][column + 1] != 20) {
                            // Tile -71 to the right opens the shop. hintProgress below 3 becomes
                            // 2, so the hint at 3 waits for screen 3.
                            if (column <= 6 && this.tileMap[row][column + 1] == -71) {
                                if (this.data.hintProgress < 3) {
                                    this.data.hintProgress = 2;
                                }

                                this.bgCleared = 0;
                                this.shopScreen.loadStageImages(2);
                                this.screenState = 2;
                                Armor.inputLocked = 1;
                                this.redrawState = 0;
                                this.shopScreen.screenState = 0;
                                this.soundPlayer.stop();
                            } else if (actorIdx == 0 && column <= 6 && this.tileMap[row][column + 1] == 33) {
                                returnToBase();
                                if (this.data.hintProgress < 9) {
                                    this.data.hintProgress = 9;
                                }
                            } else if (actorIdx != 0 && this.stageView.moveModes[actorIdx] == 0) {
                                this.stageView.moveModes[actorIdx] = 1;
                            }
                        } else {
                            beginSceneChange();
                            loadLevel((byte) 5);
                            this.screenState = 5;
                            this.redrawState = 0;
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	// Slides an actor one step toward its next tile and toggles its walk frame.
	final void advanceMove(byte index)
	{
		// Only actors that are mid-slide move. unitSlideLimits must be an exact multiple of unitSlideSteps,
		// or the equality tests below never match and the tile index never changes.
		if(data.unitSlideOffsetsX[index] != 0 || data.unitSlideOffsetsY[index] != 0)
		{
			switch(data.unitFacings[index])
			{
			case 1:
			case 2:
				// With step 4 and limit 12 moving up, -4 becomes -8, then -12, then 0 with the row
				// one lower.
				if(data.unitSlideOffsetsY[index] == -data.unitSlideLimits[index])
				{
					data.unitSlideOffsetsY[index] = 0;
					data.unitRows[index]--;
				} else
					data.unitSlideOffsetsY[index] = (short)(data.unitSlideOffsetsY[index] - data.unitSlideSteps[index]);
				break;

			case 3:
			case 4:
				if(data.unitSlideOffsetsY[index] == data.unitSlideLimits[index])
				{
					data.unitSlideOffsetsY[index] = 0;
					data.unitRows[index]++;
				} else
					data.unitSlideOffsetsY[index] = (short)(data.unitSlideOffsetsY[index] + data.unitSlideSteps[index]);
				break;

			case 5:
			case 6:
				if(data.unitSlideOffsetsX[index] == -data.unitSlideLimits[index])
				{
					data.unitSlideOffsetsX[index] = 0;
					data.unitColumns[index]--;
				} else
					data.unitSlideOffsetsX[index] = (short)(data.unitSlideOffsetsX[index] - data.unitSlideSteps[index]);
				break;

			case 7:
			case 8:
				if(data.unitSlideOffsetsX[index] == data.unitSlideLimits[index])
				{
					data.unitSlideOffsetsX[index] = 0;
					data.unitColumns[index]++;
				} else
					data.unitSlideOffsetsX[index] = (short)(data.unitSlideOffsetsX[index] + data.unitSlideSteps[index]);
				break;

			default:
				break;
			}
			// Alternates between unitBaseFacings and unitBaseFacings + 1 on each step to animate walking.
			if(data.unitBaseFacings[index] == data.unitFacings[index])
				data.unitFacings[index]++;
			else
				data.unitFacings[index]--;
			// Once the slide ends, the destination is the current cell again.
			if(data.unitSlideOffsetsX[index] == 0 && data.unitSlideOffsetsY[index] == 0)
			{
				data.unitDestinationColumns[index] = data.unitColumns[index];
				data.unitDestinationRows[index] = data.unitRows[index];
			}
		}
	}

	/**
	 * Frees tile images 0 to 32 and all eight player sprites, then asks for collection; slots 33
	 * to 37 are kept.
	 */
	private void releaseImages()
	{
		for(byte index = 0; index < 33; index ++)
		{
			if(index <= 7)
				directionImages[index] = null;
			screenImages[index] = null;
		}

		System.gc();
	}

	/**
	 * Full board redraw, 8 columns by 7 rows of 20-pixel cells.
	 */
	private void drawBoard(Graphics g)
	{
		// tileMap is indexed [row][column], the reverse of drawCell's argument order.
		for(short column = 0; column < 8; column += 1)
            for(short row = 0; row < 7; row += 1)
                drawCell(g, column, row, tileMap[row][column]);

	}

	/**
	 * Draws one board cell at (column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY) by rules that
	 * differ between stage screen 5 and base screen 0; other screens draw nothing.
	 */
	private void drawCell(Graphics g, short column, short row, short tile)
	{
		switch(screenState)
		{
		default:
			break;

		case 5: // '\005'
			// In the stage, tiles 0 to 4, 17 and 18 draw as plain images only outside boss stages;
			// inside one they fall through to the later rules.
			if(bossStage == 0 && (tile >= 0 && tile <= 4 || tile == 17 || tile == 18))
			{
				g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile >= 22 && tile <= 28 || tile == 35)
			{
				// Tiles 22 and 23 in boss stages 4 and 5 get tile 4 drawn under them.
				if((bossStage == 5 || bossStage == 4) && (tile == 23 || tile == 22))
					g.drawImage(screenImages[4], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				// Tile 35 uses buttonImages[16].
				if(tile == 35)
					g.drawImage(buttonImages[16], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				else
					g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile >= 39 && tile <= 49)
			{
				// Tiles 39 to 49 draw image 26 with edge pieces 35, 36 and 37 chosen per value;
				// tile 40, for example, gets image 35 at both sides.
				g.drawImage(screenImages[26], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				if(tile == 39 || tile == 44 || tile == 45 || tile == 46)
					g.drawImage(screenImages[37], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				if(tile == 40 || tile == 41 || tile == 45 || tile == 47)
					g.drawImage(screenImages[35], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				if(tile == 40 || tile == 42 || tile == 46 || tile == 48)
					g.drawImage(screenImages[35], column * 20 + 14 + 12 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				if(tile == 39 || tile == 43 || tile == 47 || tile == 48)
					g.drawImage(screenImages[36], column * 20 + 8 + mapOffsetX, row * 20 + 15 + 10 + offsetY, 20);
			} else
			if(tile >= 80 && tile <= 83)
			{
				// Event tiles 80 to 83 look like tile 22 in sub-areas and like tile 4 with an
				// overlay on the main map.
				if(subArea == 3 || subArea == 2)
				{
					g.drawImage(screenImages[22], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				} else
				{
					g.drawImage(screenImages[4], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					g.drawImage(buttonImages[16], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				}
			} else
			if(subArea == 2 && tile == 13)
			{
				// Tiles 13 and 14 in subArea 2 are black cells with image 10 at the right or the
				// left.
				g.setColor(0, 0, 0);
				g.fillRect(column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20, 20);
				g.drawImage(screenImages[10], column * 20 + 8 + 19 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(subArea == 2 && tile == 14)
			{
				g.setColor(0, 0, 0);
				g.fillRect(column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20, 20);
				g.drawImage(screenImages[10], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if((subArea == 2 || subArea == 3) && tile == 21)
			{
				// Tile 21 in sub-areas is a plain black cell.
				g.setColor(0, 0, 0);
				g.fillRect(column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20, 20);
			} else
			if(bossStage == 3 && (tile == 4 || tile == 12))
			{
				// Boss stage 3: tile 4 gets image 11 over image 0, and tile 12 shows only once
				// deadFlags[5] is set.
				if(tile == 4)
				{
					g.drawImage(screenImages[0], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					g.drawImage(screenImages[11], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				} else
				if(stageView.deadFlags[5] != 0)
					g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile >= 50 && tile != 99)
			{
				// Box tiles: floor tile 4 plus the box picture of kind (tile - 50) / 5, inset 2
				// pixels right and 3 down; tile 67 uses extraImages[3].
				g.drawImage(screenImages[4], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				g.drawImage(stageView.extraImages[(tile - 50) / 5], column * 20 + 8 + 2 + mapOffsetX, row * 20 + 3 + 6 + offsetY, 20);
			} else
			{
				if(tile == 29 || tile == 99)
					g.drawImage(screenImages[8], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				// Boss stage 4, tile 10: shows whatever of the tile above's image reaches into
				// this cell by clipping to it, then resets the clip to the whole screen.
				if(bossStage == 4 && tile == 10)
				{
					g.setClip(column * 20 + 8 + offsetX, row * 20 + 6 + offsetY, 20, 20);
					g.drawImage(screenImages[tileMap[row - 1][column]], column * 20 + 8 + mapOffsetX, (row - 1) * 20 + 6 + offsetY, 20);
					g.setClip(0, 0, screenWidth, screenHeight + 16);
				} else
				{
					if(tile == 99)
					{
						// Tile 99 shows image 29, with the iconImages[8] marker until
						// objectivesMet is set.
						g.drawImage(screenImages[29], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
						if(objectivesMet == 0)
							g.drawImage(iconImages[8], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					} else
					{
						g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					}
					// On the main map, tiles 33, 20 and 21 get the digitImages[10] overlay.
					if(subArea == 0 && (tile == 33 || tile == 20 || tile == 21))
						g.drawImage(digitImages[10], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					if(bossStage == 4)
					{
						// Each boss part with health left draws its picture at a fixed position.
						if(stageView.bossPartHealth[0] != 0)
							g.drawImage(stageView.boardImages[8], 37 + mapOffsetX, 13 + offsetY, 20);
						if(stageView.bossPartHealth[1] != 0)
							g.drawImage(stageView.boardImages[8], 75 + mapOffsetX, 13 + offsetY, 20);
						if(stageView.bossPartHealth[2] != 0)
							g.drawImage(stageView.boardImages[8], 95 + mapOffsetX, 13 + offsetY, 20);
						if(stageView.bossPartHealth[3] != 0)
							g.drawImage(stageView.boardImages[8], 134 + mapOffsetX, 13 + offsetY, 20);
					}
				}
			}
			break;

		case 0: // '\0'
			// Composite values stack an overlay sprite on top of a base sprite.
			if(tile < 0)
			{
				// Example: -71 draws image 0 (71 / 50 - 1) and then image 21 (71 % 50).
				g.drawImage(screenImages[Math.abs(tile) / 50 - 1], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				g.drawImage(screenImages[Math.abs(tile) % 50], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile > 0 && tile <= 50)
			{
				g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile > 50 && tile < 2000)
			{
				// 51 to 1999 use the same two-layer rule as negative values: 104 draws image 1 and
				// then image 4.
				g.drawImage(screenImages[tile / 50 - 1], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				g.drawImage(screenImages[tile % 50], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			{
				// Values from 2000 draw base image tile / 2000 - 1 and then pieces 6 or 7 at fixed
				// quarter-cell offsets listed per value; other values draw only the base.
				g.drawImage(screenImages[tile / 2000 - 1], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				switch(tile)
				{
				case 2001:
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX + 9, row * 20 + 1 + 6 + offsetY, 20);
					break;

				case 2002:
				case 2003:
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX, row * 20 + 10 + 6 + offsetY, 20);
					break;

				case 2010:
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX + 9, row * 20 + 10 + 6 + offsetY, 20);
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX, row * 20 + 1 + 6 + offsetY, 20);
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX, row * 20 + 10 + 6 + offsetY, 20);
					break;

				case 2012:
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX + 9, row * 20 + 10 + 6 + offsetY, 20);
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX, row * 20 + 1 + 6 + offsetY, 20);
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX, row * 20 + 10 + 6 + offsetY, 20);
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX + 9, row * 20 + 1 + 6 + offsetY, 20);
					break;

				case 2015:
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 1, row * 20 + 1 + 6 + offsetY, 20);
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 9, row * 20 + 1 + 6 + offsetY, 20);
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 1, row * 20 + 10 + 6 + offsetY, 20);
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX + 9, row * 20 + 10 + 6 + offsetY, 20);
					break;

				case 2016:
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX, row * 20 + 1 + 6 + offsetY, 20);
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 10, row * 20 + 1 + 6 + offsetY, 20);
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 9, row * 20 + 10 + 6 + offsetY, 20);
					break;

				case 2103:
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 9, row * 20 + 10 + 6 + offsetY, 20);
					break;

				case 2109:
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 1, row * 20 + 10 + 6 + offsetY, 20);
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 9, row * 20 + 10 + 6 + offsetY, 20);
					break;

				default:
					break;
				}
			}
			break;
		}
	}

	/**
	 * Draws the status frame and gauges. A partial call redraws only gauges whose cached value
	 * differs.
	 */
	private void drawStatusBar(Graphics g)
	{
		// redrawState 0 forces a full redraw. It is set to 1 at the end, so later calls repaint
		// only the gauges whose cached value changed.
		if(redrawState == 0)
		{
			g.drawImage(frameImages[0], 0 + offsetX, 0 + offsetY - 22, 20);
			// Header mode 1 blacks out the top 12 px, over the part of frameImages[0] that was
			// drawn 22 px above offsetY.
			if(tallScreen == 1)
			{
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, 12);
			}
			g.drawImage(frameImages[2], 0 + offsetX, 6 + offsetY, 20);
			g.drawImage(frameImages[1], 168 + offsetX, 6 + offsetY, 20);
			g.drawImage(frameImages[4], 0 + offsetX, 146 + offsetY, 20);
			g.drawImage(frameImages[3], 152 + offsetX, 146 + offsetY, 20);
			g.drawImage(statusBarImage, 24 + offsetX, 146 + offsetY, 20);
		}
		// drawnStatusValues caches the last drawn values: [0] health, [1] engineStats[2], [2] weapon, [3]
		// ammo[3], [4] ammo[0], [6] engineStats[0], [7] engineStats[1]. drawnCash caches the
		// cash.
		if(redrawState == 0 || drawnStatusValues[0] != data.armorStats[0])
		{
			// Each gauge draws a 39-pixel dark track, a light bar as long as the limit and a
			// coloured bar as long as the current value: armor 20 of limit 24 draws 20 red pixels
			// over 24 light ones.
			drawRect(g, 82, 82, 82, 45, 151, 39, 2, (byte)0);
			drawRect(g, 182, 182, 170, 45, 151, data.armorStats[1], 2, (byte)0);
			drawRect(g, 255, 0, 0, 45, 151, data.armorStats[0], 2, (byte)0);
			drawnStatusValues[0] = data.armorStats[0];
		}
		if(redrawState == 0 || drawnStatusValues[1] != data.engineStats[2])
		{
			drawRect(g, 82, 82, 82, 45, 160, 39, 2, (byte)0);
			drawRect(g, 182, 182, 170, 45, 160, data.engineStats[3], 2, (byte)0);
			drawRect(g, 73, 182, 0, 45, 160, data.engineStats[2], 2, (byte)0);
			drawnStatusValues[1] = data.engineStats[2];
		}
		// The weapon box is redrawn when the weapon or ammo[3] changes.
		if(redrawState == 0 || drawnStatusValues[2] != data.selectedWeapon || drawnStatusValues[3] != data.ammo[3])
		{
			drawRect(g, 82, 66, 0, 97, 150, 32, 6, (byte)0);
			drawRect(g, 115, 107, 90, 97, 156, 32, 7, (byte)0);
			if(data.weaponStats[data.selectedWeapon] == 2)
				g.drawImage(buttonImages[10], mapOffsetX + 73 + 24, 150 + offsetY, 20);
			// Weapons 1 and 2 show an energy bar. Other weapons show a count from
			// weaponStats[weapon + 7], but only when weaponStats[weapon] is 2.
			if(data.selectedWeapon != 1 && data.selectedWeapon != 2)
			{
				if(data.weaponStats[data.selectedWeapon] == 2)
				{
					g.drawImage(buttonImages[5], mapOffsetX + 80 + 24, 158 + offsetY, 20);
					drawNumber(g, data.weaponStats[data.selectedWeapon + 7], (short)124, (short)158);
				}
			} else
			{
				drawRect(g, 0, 0, 0, 99, 158, 28, 4, (byte)0);
				drawRect(g, 82, 82, 82, 100, 159, 26, 2, (byte)0);
				// The energy bar is ammo[3] pixels long, 26 at most.
				drawRect(g, 0, 255, 255, 100, 159, data.ammo[3], 2, (byte)0);
			}
			drawnStatusValues[2] = (short)data.selectedWeapon;
			drawnStatusValues[3] = data.ammo[3];
		}
		if(redrawState == 0 || drawnStatusValues[4] != data.ammo[0])
		{
			if(data.weaponStats[data.selectedWeapon] == 2)
				g.drawImage(buttonImages[12], mapOffsetX + 109 + 5 + 24, 156 + offsetY, 3);
			drawnStatusValues[4] = data.ammo[0];
		}
		// The bottom row of counters and the cash is drawn only when the visible height reaches
		// 143 px.
		if(screenHeight + 16 >= 143)
		{
			// Each field is blanked before drawNumber right-aligns the new value in it.
			if(redrawState == 0 || drawnStatusValues[6] != data.engineStats[0])
			{
				drawRect(g, 182, 182, 170, 53, 170, 17, 5, (byte)0);
				drawNumber(g, data.engineStats[0], (short)70, (short)170);
				drawnStatusValues[6] = data.engineStats[0];
			}
			if(redrawState == 0 || drawnStatusValues[7] != data.engineStats[1])
			{
				drawRect(g, 182, 182, 170, 76, 170, 17, 5, (byte)0);
				drawNumber(g, data.engineStats[1], (short)93, (short)170);
				drawnStatusValues[7] = data.engineStats[1];
			}
			if(redrawState == 0 || drawnCash != data.cash)
			{
				drawRect(g, 182, 182, 170, 104, 170, 46, 5, (byte)0);
				drawNumber(g, data.cash, (short)147, (short)170);
				drawnCash = data.cash;
			}
		}
		redrawState = 1;
	}

    /**
     * Loads the resources of one loading step.
     */
    private void loadStage(int step)
    {
        try
        {
            switch (step)
            {
                case 0:
                {
                    // Step 0 loads tile images 0 to 2 from 408, 6 and 7 from 342, 8 to 14 from 374
                    // and 15 to 25 from 73, then the eight player sprites and image 26; slots 3 to
                    // 5 are not loaded here. Progress steps 3 to 6 are flushed along the way.
                    for (byte index = 0; index < 15; index++)
                    {
                        if (index < 3)
                        {
                            screenImages[index] = imageLoader.loadImage(408 + index);
                            if (index == 2)
                            {
                                loadingProgress = 3;
                                updateLoadingBar();
                            }
                        }
                        else if (index >= 6 && index < 8)
                        {
                            screenImages[index] = imageLoader.loadImage(342 + index - 6);
                            if (index == 7)
                            {
                                loadingProgress = 4;
                                updateLoadingBar();
                            }
                        }
                        else if (index >= 8)
                        {
                            screenImages[index] = imageLoader.loadImage(374 + index - 8);
                        }
                    }
                    for (byte index = 15; index < 26; index++)
                    {
                        screenImages[index] = imageLoader.loadImage(73 + index - 15);
                        if (index == 25)
                        {
                            loadingProgress = 5;
                            updateLoadingBar();
                        }
                    }
                    for (byte index = 0; index <= 7; index++)
                    {
                        directionImages[index] = imageLoader.loadImage(157 + index);
                    }
                    screenImages[26] = imageLoader.loadImage(105);
                    loadingProgress = 6;
                    updateLoadingBar();
                    break;
                }
                case 4:
                    // The tunes are loaded once, in ArmorCanvas (SoundPlayer has no load()).
                    break;
                case 5:
                    // Step 5 loads the research item's picture by its 1-based index.
                    screenImages[27] = imageLoader.loadImage(260 + researchItem);
                    break;
                // loadLevel clears screenImages 0 to 33 and every direction image, so the
                // images loaded by steps 0 and 5 are replaced here.
                case 6:
                    loadLevel((byte) 0);
                    // The stage player slides 8 pixels with limit 8, one advanceMove per cell.
                    data.unitSlideSteps[0] = 8;
                    data.unitSlideLimits[0] = 8;
                    // The stage view is created before its map is loaded.
                    stageView = new StageView(this);
                    loadingProgress = 6;
                    updateLoadingBar();
                    stageView.loadMap(data.stageIndex);
                    loadingProgress = 7;
                    updateLoadingBar();
                    // Level images 0 are loaded last, after the current area's map.
                    stageView.loadLevelImages(0);
                    loadingProgress = 10;
                    updateLoadingBar();
                    screenState = 5;
                    // The player's destination starts at column 3, row 2.
                    data.unitDestinationRows[0] = 2;
                    data.unitDestinationColumns[0] = 3;
                    redrawState = 0;
                    return;
                default:
                    return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Releases the previous images and loads the ones needed by the given screen.
     */
    final void loadLevel(byte screen)
    {
        // Only slots 0 to 33 are cleared. Slots 34 to 37, grounds and buttonImages keep their
        // previous images until a case below overwrites them.
        for (byte index = 0; index < 34; index++)
        {
            this.screenImages[index] = null;
            if (index < 8)
            {
                directionImages[index] = null;
            }
        }
        try
        {
            // Player sprites come from two frames, 299 and 300, each turned three ways.
            directionImages[0] = this.imageLoader.loadImage(299);
            int firstFrameWidth = directionImages[0].getWidth();
            int firstFrameHeight = directionImages[0].getHeight();
            // Slots 0 and 1 are the two upward walk frames (facing 1 and 2). The others turn them
            // with Sprite transforms: 3 (TRANS_ROT180) faces down, 6 (TRANS_ROT270) left and
            // 5 (TRANS_ROT90) right, matching facings 3-4, 5-6 and 7-8.
            directionImages[2] = Image.createImage(directionImages[0], 0, 0, firstFrameWidth, firstFrameHeight, Sprite.TRANS_ROT180);
            directionImages[4] = Image.createImage(directionImages[0], 0, 0, firstFrameWidth, firstFrameHeight, Sprite.TRANS_ROT270);
            directionImages[7] = Image.createImage(directionImages[0], 0, 0, firstFrameWidth, firstFrameHeight, Sprite.TRANS_ROT90);
            directionImages[1] = this.imageLoader.loadImage(300);
            int secondFrameWidth = directionImages[1].getWidth();
            int secondFrameHeight = directionImages[1].getHeight();
            directionImages[3] = Image.createImage(directionImages[1], 0, 0, secondFrameWidth, secondFrameHeight, Sprite.TRANS_ROT180);
            directionImages[5] = Image.createImage(directionImages[1], 0, 0, secondFrameWidth, secondFrameHeight, Sprite.TRANS_ROT270);
            directionImages[6] = Image.createImage(directionImages[1], 0, 0, secondFrameWidth, secondFrameHeight, Sprite.TRANS_ROT90);
            // The exit marker drawn on tile 99.
            iconImages[8] = this.imageLoader.loadImage(128);
            loadingProgress = 1;
            updateLoadingBar();
            switch (screen)
            {
                case 0:
                    // Stages 1, 2 and 4 share one image set; stages 0 and 3 use the other.
                    if (data.stageIndex != 0 && data.stageIndex != 3)
                    {
                        loadingProgress = 1;
                        updateLoadingBar();
                        for (byte index = 0; index < 4; index++)
                        {
                            this.screenImages[index] = this.imageLoader.loadImage(211 + index);
                        }
                        loadingProgress = 2;
                        updateLoadingBar();
                        for (byte index = 4; index < 19; index++)
                        {
                            // Slot 17 loads 353 on stages 2 and 4 and 392 + index - 4 otherwise.
                            this.screenImages[index] = this.imageLoader.loadImage(
                                    data.stageIndex != 2 && data.stageIndex != 4 || index != 17 ? 392 + index - 4 : 353);
                        }
                        loadingProgress = 3;
                        updateLoadingBar();
                        this.screenImages[19] = this.imageLoader.loadImage(363);
                        this.screenImages[20] = this.imageLoader.loadImage(364);
                        this.screenImages[21] = this.imageLoader.loadImage(365);
                        this.screenImages[22] = this.imageLoader.loadImage(356);
                        this.screenImages[23] = this.imageLoader.loadImage(360);
                        this.screenImages[24] = this.imageLoader.loadImage(407);
                        this.screenImages[25] = this.imageLoader.loadImage(346);
                        this.screenImages[26] = this.imageLoader.loadImage(437);
                        this.screenImages[27] = this.imageLoader.loadImage(360);
                        this.screenImages[28] = this.imageLoader.loadImage(351);
                        this.screenImages[29] = this.imageLoader.loadImage(373);
                        this.screenImages[30] = this.imageLoader.loadImage(344);
                        this.screenImages[31] = this.imageLoader.loadImage(354);
                        this.screenImages[32] = this.imageLoader.loadImage(352);
                        for (byte index = 35; index < 38; index++)
                        {
                            // The arithmetic gives ids 411 to 413 for slots 35 to 37.
                            this.screenImages[index] = this.imageLoader.loadImage(411 + index - 31 - 4);
                        }
                    }
                    else
                    {
                        for (byte index = 0; index < 19; index++)
                        {
                            this.screenImages[index] = this.imageLoader.loadImage(211 + index);
                        }
                        loadingProgress = 2;
                        updateLoadingBar();
                        // Slots 19 to 29 load 363 to 373, except that area 3 loads 346 into slot
                        // 25.
                        for (byte index = 19; index < 30; index++)
                        {
                            this.screenImages[index] = this.imageLoader.loadImage(
                                    data.stageIndex == 3 && index - 19 == 6 ? 346 : 363 + index - 19);
                        }
                        // On this path slot 24 is loaded by the loop and then dropped.
                        this.screenImages[24] = null;
                        loadingProgress = 3;
                        updateLoadingBar();
                        // Slots 30 to 32 load 171 to 173, except that area 3 loads 345 into slot
                        // 32.
                        for (byte index = 30; index <= 32; index++)
                        {
                            int imageId;
                            if (data.stageIndex == 3 && index - 30 == 2)
                            {
                                if (index - 30 == 0)
                                {
                                    imageId = 344;
                                }
                                else
                                {
                                    imageId = 345;
                                }
                            }
                            else
                            {
                                imageId = 171 + index - 30;
                            }
                            this.screenImages[index] = this.imageLoader.loadImage(imageId);
                        }
                    }
                    loadingProgress = 4;
                    updateLoadingBar();
                    // Both paths then load slots 33 and 34 and the area tiles in buttonImages[16]
                    // and [17].
                    this.screenImages[33] = this.imageLoader.loadImage(355);
                    this.screenImages[34] = this.imageLoader.loadImage(350);
                    buttonImages[16] = null;
                    buttonImages[17] = null;
                    buttonImages[16] = this.imageLoader.loadImage(357);
                    buttonImages[17] = this.imageLoader.loadImage(358);
                    loadingProgress = 5;
                    updateLoadingBar();
                    break;
                case 1:
                {
                    // Screen 1 loads images 421 to 433 into slots 0 to 12.
                    for (byte index = 0; index < 13; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(421 + index);
                    }
                    loadingProgress = 5;
                    updateLoadingBar();
                    this.screenImages[30] = this.imageLoader.loadImage(434);
                    this.screenImages[31] = this.imageLoader.loadImage(435);
                    loadingProgress = 10;
                    updateLoadingBar();
                    break;
                }
                case 2:
                {
                    for (byte index = 0; index <= 3; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(117 + index);
                    }
                    loadingProgress = 5;
                    updateLoadingBar();
                    for (byte index = 5; index <= 11; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(116 + index);
                    }
                    this.screenImages[12] = this.imageLoader.loadImage(437);
                    loadingProgress = 10;
                    updateLoadingBar();
                    break;
                }
                case 3:
                {
                    this.screenImages[15] = this.imageLoader.loadImage(226);
                    this.screenImages[16] = this.imageLoader.loadImage(227);
                    this.screenImages[4] = this.imageLoader.loadImage(215);
                    this.screenImages[18] = this.imageLoader.loadImage(228);
                    this.screenImages[23] = this.imageLoader.loadImage(367);
                    this.screenImages[31] = this.imageLoader.loadImage(172);
                    loadingProgress = 5;
                    loadingProgress = 5;
                    updateLoadingBar();
                    for (byte index = 5; index <= 9; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(415 + index - 5);
                    }
                    loadingProgress = 10;
                    updateLoadingBar();
                    break;
                }
                case 4:
                    this.screenImages[1] = this.imageLoader.loadImage(118);
                    this.screenImages[4] = this.imageLoader.loadImage(117);
                    this.screenImages[5] = this.imageLoader.loadImage(146);
                    this.screenImages[6] = this.imageLoader.loadImage(147);
                    loadingProgress = 5;
                    updateLoadingBar();
                    this.screenImages[7] = this.imageLoader.loadImage(148);
                    this.screenImages[22] = this.imageLoader.loadImage(149);
                    this.screenImages[23] = this.imageLoader.loadImage(150);
                    loadingProgress = 10;
                    updateLoadingBar();
                    return;
                case 5:
                {
                    for (byte index = 0; index < 4; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(117 + index);
                    }
                    loadingProgress = 3;
                    updateLoadingBar();
                    this.screenImages[4] = this.imageLoader.loadImage(117);
                    this.screenImages[5] = this.imageLoader.loadImage(121);
                    for (byte index = 7; index <= 12; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(116 + index);
                    }
                    loadingProgress = 5;
                    updateLoadingBar();
                    this.screenImages[22] = this.imageLoader.loadImage(122);
                    loadingProgress = 9;
                    updateLoadingBar();
                    // hud is created only by loading step 6, so that step has to run before
                    // screens 5 and 6 are loaded; otherwise the exception lands in the catch
                    // below.
                    stageView.mapLoaded = 0;
                    stageView.loadMap((short) 13);
                    loadingProgress = 10;
                    updateLoadingBar();
                    // subArea 2 is set only after its map has loaded.
                    subArea = 2;
                    break;
                }
                case 6:
                {
                    for (byte index = 4; index <= 16; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(421 + index - 4);
                    }
                    loadingProgress = 5;
                    // This only queues a paint; the next updateLoadingBar flushes it.
                    repaint();
                    this.screenImages[19] = this.imageLoader.loadImage(434);
                    this.screenImages[22] = this.imageLoader.loadImage(122);
                    this.screenImages[20] = this.imageLoader.loadImage(435);
                    this.screenImages[29] = this.imageLoader.loadImage(373);
                    loadingProgress = 6;
                    updateLoadingBar();
                    loadingProgress = 8;
                    updateLoadingBar();
                    stageView.mapLoaded = 0;
                    stageView.loadMap((short) 12);
                    loadingProgress = 10;
                    updateLoadingBar();
                    subArea = 3;
                    break;
                }
                default:
                    return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws a text wrapped to the given width, stopping at the given bottom.
     */
    private static void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int bottom, int lineHeight)
    {
        // Walks the text one character at a time, measuring from lineStart. A line is drawn when
        // its width passes width - 16 or after a newline, so with width 150 a line breaks once it
        // is wider than 134 pixels.
        int length = text.length();
        int lineStart = 0;
        int position = 0;
        int lineY = y;
        while (position != -1)
        {
            // A line never starts with a space; a leading one is skipped.
            if (text.charAt(lineStart) == ' ')
            {
                lineStart++;
                position++;
            }
            char previous = text.charAt(position == 0 ? position : position - 1);
            char current = text.charAt(position);
            if (previous != '\n')
            {
                if (graphics.getFont().substringWidth(text, lineStart, position - lineStart) > width - 16)
                {
                    String line;
                    // Hyphenate when the break falls inside a word
                    if ((previous >= 'A' && previous <= 'Z' || previous >= 'a' && previous <= 'z')
                            && (current >= 'A' && current <= 'Z' || current >= 'a' && current <= 'z'))
                    {
                        line = new StringBuffer().append(text.substring(lineStart, position)).append("-").toString();
                    }
                    else
                    {
                        line = text.substring(lineStart, position);
                    }
                    graphics.drawString(line, x, lineY, 20);
                    lineStart = position;
                    lineY += lineHeight;
                }
            }
            else
            {
                // After a newline, the line up to the current position is drawn.
                graphics.drawString(text.substring(lineStart, position), x, lineY, 20);
                lineStart = position;
                lineY += lineHeight;
            }
            // Drawing stops once the next line would start at or below bottom.
            if (bottom <= lineY)
            {
                return;
            }
            position++;
            // The loop stops before the last character; the rest of the text is drawn after it.
            if (position >= length - 1)
            {
                break;
            }
        }
        graphics.drawString(text.substring(lineStart, length), x, lineY, 20);
    }

    /**
     * Loads the status bar pictures for data.selectedWeapon. A failure returns without printing.
     */
    private void loadWeaponImages()
    {
        try
        {
            buttonImages[10] = null;
            buttonImages[12] = null;
            // With selectedWeapon 2, this loads 440 here and 263 on the next line.
            buttonImages[10] = imageLoader.loadImage(438 + data.selectedWeapon);
            buttonImages[12] = imageLoader.loadImage(260 + (data.selectedWeapon + 1));
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Draws the 6x6 mini map with its column letters and row numbers.
     */
    private void drawMiniMap(Graphics graphics, int offset)
    {
        // Clears the cell at the current area's start position. stageStartCells holds pairs with the
        // column at mode * 2 and the row at mode * 2 + 1.
        worldGrid[data.stageStartCells[data.stageIndex * 2 + 1]][data.stageStartCells[data.stageIndex * 2]] = 0;
        // Framed box for the map.
        drawRect(graphics, 0, 0, 0, 17 + offset, 55, 53, 53, (byte) 1);
        drawRect(graphics, 239, 239, 189, 18 + offset, 56, 51, 51, (byte) 1);
        drawRect(graphics, 115, 115, 99, 19 + offset, 57, 50, 50, (byte) 1);
        drawRect(graphics, 148, 165, 148, 19 + offset, 57, 50, 50, (byte) 0);
        drawRect(graphics, 0, 0, 0, 24 + offset, 69, 43, 37, (byte) 0);
        // worldGrid must be at least 6 by 6. Cells step 7 pixels across and 6 down, so column 2, row 3
        // is at x = 39 + offset and y = 88 before the origin is added.
        for (byte column = 0; column < 6; column++)
        {
            for (byte row = 0; row < 6; row++)
            {
                // The current sector is red, a cell whose tens digit is nonzero is dark, and the
                // others are green with a lighter centre.
                if (row == worldRow && column == worldCol)
                {
                    drawRect(graphics, 255, 0, 0, 17 + offset + column * 7 + 8, 42 + row * 6 + 28, 6, 5, (byte) 0);
                }
                else if (worldGrid[row][column] / 10 != 0)
                {
                    drawRect(graphics, 66, 57, 33, 17 + offset + column * 7 + 8, 42 + row * 6 + 28, 6, 5, (byte) 0);
                }
                else
                {
                    drawRect(graphics, 36, 146, 0, 17 + offset + column * 7 + 8, 42 + row * 6 + 28, 6, 5, (byte) 0);
                    drawRect(graphics, 36, 182, 0, 18 + offset + column * 7 + 8, 43 + row * 6 + 28, 4, 3, (byte) 0);
                }
            }
        }
        // The letters add the origin here because drawString bypasses drawRect. Their x steps by
        // 7 to line up with the columns.
        graphics.setColor(255, 255, 255);
        graphics.drawString("A", 18 + offset + 8 + offsetX, 56 + offsetY - 2, 20);
        graphics.drawString("B", 25 + offset + 8 + offsetX, 56 + offsetY - 2, 20);
        graphics.drawString("C", 32 + offset + 8 + offsetX, 56 + offsetY - 2, 20);
        graphics.drawString("D", 39 + offset + 8 + offsetX, 56 + offsetY - 2, 20);
        graphics.drawString("E", 46 + offset + 8 + offsetX, 56 + offsetY - 2, 20);
        graphics.drawString("F", 53 + offset + 8 + offsetX, 56 + offsetY - 2, 20);
        // Row numbers 0 to 5, six pixels apart, right-aligned by drawNumber.
        drawNumber(graphics, 0, (short) (16 + offset + 8), (short) 70);
        drawNumber(graphics, 1, (short) (16 + offset + 8), (short) 76);
        drawNumber(graphics, 2, (short) (16 + offset + 8), (short) 82);
        drawNumber(graphics, 3, (short) (16 + offset + 8), (short) 88);
        drawNumber(graphics, 4, (short) (16 + offset + 8), (short) 94);
        drawNumber(graphics, 5, (short) (16 + offset + 8), (short) 100);
    }

    /**
     * Draws a number with the digit images, right aligned at x.
     */
    final void drawNumber(Graphics graphics, int number, short x, short y)
    {
        // Each character is drawn as a 5-pixel-wide digit image, ending at x: 305 at x 124 puts
        // its digits at 109, 114 and 119, plus offsetX.
        String text = new Integer(number).toString();
        int length = text.length();
        for (byte index = 0; index < length; index++)
        {
            graphics.drawImage(digitImages[Integer.parseInt(text.substring(index, index + 1))],
                    x - (length - index) * 5 + offsetX, y + offsetY, 20);
        }
    }

    /**
     * Draws a framed box with a marker image in each corner.
     */
    final void drawPanel(Graphics graphics, short x, short y, short width, short height)
    {
        // The panel sits 8 pixels right of and 28 below the given position, so drawPanel(16, 35,
        // ...) frames from (24, 63) plus the origin. An outline, a white inner outline and a brown
        // shade come before the light fill.
        drawRect(graphics, 0, 0, 0, x + 8, y + 28, width, height, (byte) 1);
        drawRect(graphics, 255, 255, 255, x + 1 + 8, y + 1 + 28, width - 3, height - 3, (byte) 1);
        drawRect(graphics, 90, 74, 8, x + 2 + 8, y + 2 + 28, width - 3, height - 3, (byte) 1);
        drawRect(graphics, 182, 182, 170, x + 2 + 8, y + 2 + 28, width - 3, height - 3, (byte) 0);
        // buttonImages[11] must be loaded before a frame is drawn.
        graphics.drawImage(buttonImages[11], x + 4 + 8 + offsetX, y + 5 + offsetY + 28, 20);
        graphics.drawImage(buttonImages[11], x + 8 + width - 5 + offsetX, y + 5 + offsetY + 28, 20);
        graphics.drawImage(buttonImages[11], x + 8 + 4 + offsetX, y + height - 6 + offsetY + 28, 20);
        graphics.drawImage(buttonImages[11], x + 8 + width - 5 + offsetX, y + height - 6 + offsetY + 28, 20);
    }

    /**
     * Draws a filled or outlined rectangle, or a line, in the given colour.
     * Types 3 and 4 use the alternative horizontal origin.
     */
    final void drawRect(Graphics graphics, int red, int green, int blue, int x, int y, int width, int height, byte type)
    {
        // Only types 0, 1, 3, 4 and 5 draw; any other type just sets the colour.
        graphics.setColor(red, green, blue);
        switch (type)
        {
            case 0:
                graphics.fillRect(x + offsetX, y + offsetY, width, height);
                return;
            case 1:
                graphics.drawRect(x + offsetX, y + offsetY, width, height);
                return;
            case 3:
                graphics.fillRect(x + mapOffsetX, y + offsetY, width, height);
                return;
            case 4:
                graphics.drawRect(x + mapOffsetX, y + offsetY, width, height);
                return;
            case 5:
                // For a line, width and height are the end point coordinates, not a size. Both
                // ends use offsetX.
                graphics.drawLine(x + offsetX, y + offsetY, width + offsetX, height + offsetY);
                break;
            default:
                break;
        }
    }
}
