import com.boragame.utils.j2me.ResourceArchive;
import com.nokia.mid.ui.FullCanvas;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameState
extends FullCanvas {
   short offsetX;
   short offsetY;
   short viewWidth = 176;
   short mapOffsetX;
   int screenWidth2;
   int screenHeight;
   SoundPlayer stateManager;
   short[] unitStates;
   byte[] alive;

   byte pendingAction;
   byte screenState;
   byte gasFlag;
   byte menuTimer;
   byte buildState;
   byte missionIndex;
   byte worldCol;
   byte worldRow;
   byte moveDirection;
   byte pendingEvent;
   byte stageId;
   byte panelState;
   byte failState;
   byte choiceOffset;
   byte attackFlag;
   byte stageClearState;
   byte reviveState;
   byte loadingProgress;
   byte screenCleared;
   byte battleStats;
   byte counterFlag;
   byte titleLength;
   byte clearedCount;
   byte animState;
   byte gameOver;
   byte goldBonus;
   byte gridFlagJ;
   byte menuCursor;
   byte menuPage;
   byte prevScreen;
   byte animDelay;
   byte showAll;
   byte levelPhase;
   short[] evtTriggerID;
   int bonusScore;
   int oldScore;
   byte[] actionFlags;
   byte viewMode;
   byte hintShown;
   byte frameRateFix;
   byte mapDrawn;
   byte needsRepaint;
   byte progressTmp;
   byte bgCleared;
   byte eventState;
   byte blinkCounter;
   byte scanOffset;
   byte scanDirection;
   byte acquiredItem;
   byte itemFrame;
   byte animStarted;
   byte markerState;
   short[] touchRects;
   ResourceArchive imageLoader;
   String label;
   String itemName;
   Random random;
   Image portraitImage;
   Image otherSet;
   Image[] dialogImages;
   Image emptyGasImage;
   Image[] screenImages;
   Image[] grounds;
   Image[] buttonImages;
   Image[] directionImages;
   Image[] cursorImages;
   Image[] cursorImages2;
   Image[] frameImages;
   Image[] photos;
   Calendar cal;
   byte[][] worldGrid;
   short[][] tileMap;
   GameData data;
   SlotShopScreen menu;
   StageView hud;
   SaveManager battle;

   int largeScreen;
   int stat;
   private int lastPointerX;
   private int lastPointerY;

   public GameState() {
      new ArmorCanvas();
      this.unitStates = new short[6];
      this.alive = new byte[]{0, 1, 1, 1, 1, 1};
      this.screenState = 8;
      this.gasFlag = 0;
      this.worldCol = 0;
      this.worldRow = 5;
      this.titleLength = 1;
      this.evtTriggerID = new short[]{1, 2, 3, 4, 5, 6, 7, 8};
      this.actionFlags = new byte[]{0, 0};
      this.touchRects = new short[]{0, 0, 0, 0, 0, 0, 0};
      Runtime.getRuntime();
      this.random = new Random();
      this.dialogImages = new Image[2];
      this.screenImages = new Image[38];
      this.grounds = new Image[9];
      this.buttonImages = new Image[18];
      this.directionImages = new Image[8];
      this.cursorImages = new Image[2];
      this.cursorImages2 = new Image[12];
      this.frameImages = new Image[5];
      this.photos = new Image[2];
      this.cal = Calendar.getInstance();
      this.worldGrid = new byte[][]{{15, 15, 15, 15, 15, 15}, {15, 15, 15, 15, 15, 15}, {15, 15, 15, 15, 15, 15},
              {15, 15, 15, 15, 15, 15}, {15, 15, 15, 15, 15, 15}, {15, 15, 15, 15, 15, 15}};
      this.tileMap = new short[7][8];
      this.data = new GameData();
      this.largeScreen = 0;
      this.stat = 0;
      this.lastPointerX = -500;
      this.lastPointerY = -500;
      this.doInit();
   }

   private void doInit() {
      this.screenWidth2 = this.getWidth();
      this.screenHeight = 202;
      this.imageLoader = Armor.utils;
      this.stateManager = Armor.soundPlayer;
      this.battle = new SaveManager(this);
      this.battle.saveOrLoad(Armor.sysFlagA, 0);
      // The manager is needed only for this one load, so the reference is dropped.
      this.battle = null;
      this.loadTable();
      // Centers a 176-pixel layout; a 240-wide screen gives (240 - 176) / 2 = 32.
      this.offsetX = (short)((this.screenWidth2 - 176) / 2);
      if(this.screenWidth2 == 120) {
         // Widths 121 to 128 leave mapOffsetX at 0.
         this.mapOffsetX = -4;
      } else if(this.screenWidth2 > 128) {
         this.mapOffsetX = this.offsetX;
      }

      // screenHeight is fixed at 202, so 218 takes the second branch: (218 - 178) / 2 = 20.
      this.offsetY = (short)((this.screenHeight + 16 < 144?this.screenHeight + 16 - 133:this.screenHeight + 16 - 178) / 2);
      if(this.screenWidth2 > 200) {
         this.largeScreen = 1;

         try {
            this.photos[0] = this.imageLoader.loadImage(118);
            this.photos[1] = this.imageLoader.loadImage(174);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      } else if(this.screenHeight + 16 > 200) {
         this.stat = 1;
      }

   }

   private void loadImages() {
      try {
         this.otherSet = this.imageLoader.loadImage(312);
         this.portraitImage = this.imageLoader.loadImage(112);
         this.frameImages[0] = this.imageLoader.loadImage(174);
         this.frameImages[1] = this.imageLoader.loadImage(175);
         int panelWidth = this.frameImages[1].getWidth();
         int panelHeight = this.frameImages[1].getHeight();
         // Transform 2 is Sprite.TRANS_MIRROR, giving a mirrored copy of frameImages[1].
         this.frameImages[2] = Image.createImage(this.frameImages[1], 0, 0, panelWidth, panelHeight, 2);
         this.frameImages[3] = this.imageLoader.loadImage(179);
         this.frameImages[4] = this.imageLoader.loadImage(180);

         byte j;
         for(j = 0; j <= 9; ++j) {
            // Fills bricks[0..9] from resources 84 to 93.
            this.buttonImages[j] = this.imageLoader.loadImage(82 + j + 2);
         }

         for(j = 0; j <= 9; ++j) {
            this.cursorImages2[j] = this.imageLoader.loadImage(320 + j);
         }

         // Set before flush so the forced repaint shows this loading step.
         this.loadingProgress = 1;
         this.updateLoadingBar();
         this.updateWeapon();
         this.buttonImages[11] = this.imageLoader.loadImage(104 + 2);
         this.buttonImages[13] = this.imageLoader.loadImage(0);
         this.buttonImages[14] = this.imageLoader.loadImage(6);
         this.cursorImages2[10] = this.imageLoader.loadImage(283);
         this.emptyGasImage = this.imageLoader.loadImage(339);
         this.loadingProgress = 2;
         this.updateLoadingBar();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      this.loadStage(0);
      this.progressTmp = 1;
   }

   private void loadTable() {
      MapLayout foo = new MapLayout();

      for(int row = 0; row < 7; ++row) {
         for(int col = 0; col < 8; ++col) {
            this.tileMap[row][col] = foo.layout[row][col];
         }
      }

      // The table has been copied into tileMap, so the source can be collected.
      foo.layout = null;
   }

   /**
    * An entry that reaches zero during this call is not counted until the next call, so
    * pendingAttack clears only once all six were already zero on entry.
    */
   private void updateRecharge() {
      byte itemcounter = 0;

      for(int i = 0; i < 6; ++i) {
         if(this.hud.knockback[i] != 0) {
            --this.hud.knockback[i];
         } else {
            ++itemcounter;
         }
      }

      if(itemcounter == 6) {
         this.hud.pushFlag = (byte)0;
      }

   }

   final void update() {
      this.handlePendingKeys();
      if(this.acquiredItem != 0 && this.eventState == 0) {
         this.eventState = 1;
      } else if(this.acquiredItem != 0 && this.eventState == 2) {
         // itemFrame is capped at 15.
         if(this.itemFrame < 15) {
            this.itemFrame++;
         }
      }

      if(this.screenState != 8 && this.failState == 0 && this.panelState == 0) {
         this.cal.setTime(new Date());
         if(this.cal.get(13) != this.touchRects[1]) {
            this.touchRects[1] = (short)this.cal.get(13);
            // Runs once per wall-clock second: Calendar field 13 is SECOND, and touchRects[1]
            // holds the last second seen, so repeated frames within one second skip this block.
            if(this.screenState == 5 && this.touchRects[4] != 0 && this.touchRects[4] % 40 == 0 && this.pendingAction != 0 && this.reviveState == 0 && this.data.timerRange[2] > 0) {
               // touchRects[4] is nonzero and a multiple of 40 here, so this countdown falls at
               // most once every 40 seconds.
               --this.data.timerRange[2];
               if(this.data.timerRange[2] == 0) {
                  this.reviveState = 1;
               }

               this.pendingAction = 5;
            }

            if(this.screenState == 5) {
               for(short t = 1; t < 6; ++t) {
                  if(this.hud.tileCodes[t] != 0 && this.hud.waitTimers[t] != 0) {
                     --this.hud.waitTimers[t];
                     if(this.hud.waitTimers[t] == 0) {
                        // raise the tens digit of the tile code by four, keeping the units digit
                        this.hud.tileCodes[t] = (byte)((this.hud.tileCodes[t] / 10 + 4) * 10 + this.hud.tileCodes[t] % 10);
                     }
                  }
               }
            }

            // The counter runs 0..600 and pays on the tick after 600, so one unit of money every
            // 601 seconds; touchRects[5] below likewise bumps touchRects[6] every 301 seconds.
            if(this.touchRects[4] == 600) {
               ++this.data.money;
               this.touchRects[4] = 0;
            } else {
               ++this.touchRects[4];
            }

            if(this.touchRects[5] == 300) {
               ++this.touchRects[6];
               this.touchRects[5] = 0;
            } else {
               ++this.touchRects[5];
            }

            if(this.screenState == 5 && this.hud.pushFlag == 1) {
               this.updateRecharge();
            }

            if(this.gasFlag != 0) {
               // touchRects[0] goes 0 to 1 on the first second, and pad is cleared on the second
               // one.
               if(this.touchRects[0] == 1) {
                  this.touchRects[0] = 0;
                  if(this.screenState == 5) {
                     this.pendingAction = 0;
                  }

                  this.gasFlag = 0;
                  switch(this.screenState) {
                  case 0:
                     this.pendingAction = 0;
                     break;
                  case 2:
                     this.menu.screenState = 5;
                     this.pendingAction = 0;
                     this.showAll = 1;
                     break;
                  case 3:
                     this.menu.screenState = 6;
                     this.pendingAction = 0;
                  }
               } else {
                  ++this.touchRects[0];
               }
            }

            if(this.buildState == 1) {
               // When the count has reached its target but state is not 0, nothing changes until
               // state becomes 0.
               if(this.touchRects[2] == this.touchRects[3] && this.screenState == 0) {
                  this.loadStage(5);
                  this.touchRects[2] = 0;
                  this.buildState = 2;
               } else if(this.touchRects[2] < this.touchRects[3]) {
                  ++this.touchRects[2];
               }
            }
         }

         if(this.data != null) {
            this.tryMoveActor(this.data.weaponCount[0], this.data.weaponLevel[0], (byte)0, this.data.difficulty);
         }

         if(this.frameRateFix == 1) {
            this.closeMenu();
         } else if(this.frameRateFix == 2) {
            this.restartGame();
         }
      }

      if(this.screenState != 7 && this.screenState != 4 && this.needsRepaint == 0) {
         // Set before repaint so no further repaint is requested while it stays 1.
         this.needsRepaint = 1;
         this.repaint();
      }

      // Only stages 0, 3, 5, 7 and 9 advance and show hint text 20; other stages below 10 just
      // clear invcust[1]. hintShown stops this from firing again.
      if(this.mapDrawn == 1 && this.gridFlagJ == 0 && this.data.stage < 10 && this.stageClearState == 0 && this.hintShown == 0 && (this.screenState == 0 || this.screenState == 5) && this.pendingAction != 0) {
         switch(this.data.stage) {
         case 0:
            this.loadLevelText((byte)20);
            this.data.stage = 1;
            this.hintShown = 1;
            break;
         case 3:
            this.loadLevelText((byte)20);
            this.data.stage = 4;
            this.hintShown = 1;
            break;
         case 5:
            this.loadLevelText((byte)20);
            this.data.stage = 6;
            this.hintShown = 1;
            break;
         case 7:
            this.loadLevelText((byte)20);
            this.data.stage = 8;
            this.hintShown = 1;
            break;
         case 9:
            this.loadLevelText((byte)20);
            this.data.stage = 10;
            this.hintShown = 1;
         }

         this.actionFlags[1] = 0;
      }

      try {
         Thread.sleep((long)(275 - Armor.sysLevel * 50));
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   final void updateLoadingBar() {
      this.repaint();
      // Blocks until the pending paint has finished.
      this.serviceRepaints();
   }

   private void loadAt(byte index) {
      for(int i = 1; i < 8; ++i) {
         // Any index other than 0 or 1 changes nothing before the gc call.
         switch(index) {
         case 0:
            // Each failure is caught per image, so the other grounds still load; grounds[0..6]
            // come from resources 261 to 267.
            try {
               this.grounds[i - 1] = this.imageLoader.loadImage(256 + i + 4);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            break;
         case 1:
            this.grounds[i - 1] = null;
         }
      }

      System.gc();
   }

}
