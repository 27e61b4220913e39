import com.boragame.utils.j2me.ResourceArchive;
import com.nokia.mid.ui.FullCanvas;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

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

    // Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft key, -7 right soft key
    private void handleKey(int keyCode) {
        // Key code -500 is dropped before any state is read.
        if (keyCode == -500) {
            return;
        }
        try {
            // && binds tighter than ||, so the last test is gameOver == 0 && screenState == 8.
            // Screen 8 therefore passes keys on only once gameOver is 1. runFlag 1 and sceneState 5
            // drop every key.
            if (Armor.runFlag == 1 || Armor.sceneState == 5 || this.gameOver == 0 && this.screenState == 8) {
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
                            this.data.armorMax = null;
                            this.data.armorDamage = null;
                            this.data.weaponStats = null;
                            this.data.ammo = null;
                            this.data.timerRange = null;
                            this.data.viewSize = null;
                            this.data.flags = null;
                            this.data.enemyDrop = null;
                            this.data.enemyExtra = null;
                            this.data.enemyMoney = null;
                            this.data.enemyDamage = null;
                            this.data.enemySpeed = null;
                            this.data.enemyHp = null;
                            this.data.itemCounts = null;
                            this.data.stageEvents = null;
                            this.data.armorRates = null;
                            this.data.armorSlots = null;
                            this.data.weaponActive = null;
                            this.data.weaponCost = null;
                            this.data.weaponUnlock = null;
                            this.data.weaponLevel = null;
                            this.data.weaponCount = null;
                            this.data.slotOrder = null;
                            this.data.tileCodes = null;
                            this.data.enemyTypes = null;
                            this.data = null;
                            return;
                        }
                        if (this.menuCursor == 2) {
                            this.menuPage = this.menuCursor;
                            this.stateManager.play(13);
                            return;
                        }
                        // Only item 1 gets this far, since the other items returned above. Text 11
                        // is loaded before page 1 shows, from its first page: actionFlags[1] may
                        // still hold the page of the briefing underneath.
                        if (this.menuCursor == 1) {
                            this.loadLevelText((byte) 11);
                            this.actionFlags[1] = 0;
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
                            if (Armor.sysFlagC == 0) {
                                Armor.sysFlagC = 1;
                                this.stateManager.setEnabled(true);
                                this.stateManager.play(13);
                            } else {
                                Armor.sysFlagC = 0;
                                this.stateManager.setEnabled(false);
                            }
                            new SaveManager(this).saveOrLoad(0, 1);
                            return;
                        }
                        if (keyCode == 50) {
                            // sysLevel cycles 0 to 4 and then wraps: 3 goes to 4, then 4 goes to 0.
                            Armor.sysLevel = Armor.sysLevel < 4 ? (byte) (Armor.sysLevel + 1) : (byte) 0;
                            this.stateManager.play(13);
                            new SaveManager(this).saveOrLoad(0, 1);
                            return;
                        }
                        if (keyCode == 51) {
                            // Vibration toggles between 0 and 1.
                            Armor.sysFlagD = Armor.sysFlagD == 0 ? (byte) 1 : (byte) 0;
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
                        Armor.sceneState = 5;
                        this.data.armorMax = null;
                        this.data.armorDamage = null;
                        this.data.weaponStats = null;
                        this.data.ammo = null;
                        this.data.timerRange = null;
                        this.data.viewSize = null;
                        this.data.flags = null;
                        this.data.enemyDrop = null;
                        this.data.enemyExtra = null;
                        this.data.enemyMoney = null;
                        this.data.enemyDamage = null;
                        this.data.enemySpeed = null;
                        this.data.enemyHp = null;
                        this.data.itemCounts = null;
                        this.data.stageEvents = null;
                        this.data.armorRates = null;
                        this.data.armorSlots = null;
                        this.data.weaponActive = null;
                        this.data.weaponCost = null;
                        this.data.weaponUnlock = null;
                        this.data.weaponLevel = null;
                        this.data.weaponCount = null;
                        this.data.slotOrder = null;
                        this.data.tileCodes = null;
                        this.data.enemyTypes = null;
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
                            // difficulty must change before updateWeapon and before the count is copied
                            // into ammo[3], since both read it.
                            this.data.difficulty = this.pendingEvent;
                            this.updateWeapon();
                            this.loadAt((byte) 1);
                            this.moveDirection = 0;
                            this.pendingEvent = 0;
                            this.data.ammo[3] = this.data.weaponStats[this.data.difficulty + 7];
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
                        // Only fire dismisses the stageClearState overlay; it resets data.bonus and
                        // frees sprites 28 to 31.
                        if (keyCode == -5) {
                            this.stageClearState = 0;
                            this.data.bonus = 0;
                            this.pendingAction = 0;
                            this.screenImages[31] = null;
                            this.screenImages[28] = null;
                            this.screenImages[29] = null;
                            this.screenImages[30] = null;
                        }
                        return;
                    }
                    // Input is taken only while alive[0] is not 1 and itemCounts[0] is 0. While
                    // unitStates[0] is 1, input is also limited to difficulty 2 or 5.
                    if (this.alive[0] != 1 && this.data.itemCounts[0] == 0
                            && (this.data.difficulty == 2 || this.data.difficulty == 5 || this.unitStates[0] != 1)) {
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
                                this.tryMoveActor(this.data.weaponCount[0], this.data.weaponLevel[0], (byte) 0, this.data.difficulty);
                                break;
                            case -3:
                            case 52:
                                this.data.weaponUnlock[0] = 5;
                                this.alive[0] = 1;
                                this.tryMoveActor(this.data.weaponCount[0], this.data.weaponLevel[0], (byte) 0, this.data.difficulty);
                                break;
                            case -2:
                            case 56:
                                this.data.weaponUnlock[0] = 3;
                                this.alive[0] = 1;
                                this.tryMoveActor(this.data.weaponCount[0], this.data.weaponLevel[0], (byte) 0, this.data.difficulty);
                                break;
                            case -1:
                            case 50:
                                this.data.weaponUnlock[0] = 1;
                                this.alive[0] = 1;
                                this.tryMoveActor(this.data.weaponCount[0], this.data.weaponLevel[0], (byte) 0, this.data.difficulty);
                                break;
                            case 51:
                                this.loadAt((byte) 0);
                                this.moveDirection = 1;
                                break;
                            default:
                                break;
                        }
                        // This copy runs for every key, including ones not handled above.
                        this.data.weaponCost[0] = this.data.weaponUnlock[0];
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
                    // Setting runFlag makes the guard at the top drop later keys until runFlag is
                    // reset, so each shop key acts once.
                    if (this.animDelay != 1 && this.menu.screenState != 5) {
                        Armor.runFlag = 1;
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
                                        // raised. The prerequisite is tested before purchase(),
                                        // so a locked item is never charged.
                                        if (this.animDelay == 0 && (this.menu.cursorCol + this.menu.cursorRow * 4 == 0
                                                || this.data.weaponStats[this.menu.cursorCol + this.menu.cursorRow * 4 - 1] == 2) && this.menu.purchase() == 1) {
                                            this.showMessage((byte) 14);
                                            this.animDelay = 1;
                                            this.stateManager.play(13);
                                        } else if ((this.menu.cursorCol + this.menu.cursorRow * 4 == 0
                                                || this.data.weaponStats[this.menu.cursorCol + this.menu.cursorRow * 4 - 1] == 2) && this.menu.purchase() == 0) {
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
                                        // Costs are itemEffects * 100 taken from delayMs, so
                                        // itemEffects 3 needs at least 300. A failed check leaves
                                        // phase at 1.
                                        if (this.data.delayMs < this.menu.itemEffects[this.menu.cursorRow][this.menu.cursorCol] * 100) {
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
                                                this.data.delayMs -= this.menu.itemEffects[this.menu.cursorRow][this.menu.cursorCol] * 100;
                                                this.menu.redrawn = 0;
                                            }
                                        } else if (this.menu.cursorCol + this.menu.cursorRow * 4 == 1) {
                                            if (this.data.timerRange[2] < this.data.timerRange[3]) {
                                                this.data.timerRange[2] += this.menu.itemPrices[this.menu.cursorRow][this.menu.cursorCol];
                                                if (this.data.timerRange[2] > this.data.timerRange[3]) {
                                                    this.data.timerRange[2] = this.data.timerRange[3];
                                                }
                                                this.data.delayMs -= this.menu.itemEffects[this.menu.cursorRow][this.menu.cursorCol] * 100;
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
                                            this.data.delayMs -= this.menu.itemEffects[this.menu.cursorRow][this.menu.cursorCol] * 100;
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
                                        // The product is cast to short, so levelCounts must stay at
                                        // most 54. 600 * 54 = 32400 fits, but 600 * 55 = 33000
                                        // wraps negative. Example: levelCounts 3 gives 1800.
                                        this.touchRects[3] = (short) (600 * this.menu.levelCounts[this.menu.cursorRow][this.menu.cursorCol]);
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
                                Armor.runFlag = 1;
                                this.menu.mode = (byte) (this.menu.gaugeLevel + 1);
                                if (this.menu.mode == 2) {
                                    this.levelPhase = 1;
                                }
                                this.stateManager.play(13);
                            }
                            if (this.menu.mode == 3) {
                                Armor.runFlag = 1;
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
                                Armor.runFlag = 1;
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
                                Armor.runFlag = 1;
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
                                Armor.runFlag = 1;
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
                            this.hud.resetUnits();
                            // The 6 x 6 board is filled with 15. Each per-stage array is zeroed
                            // over its own length: 7 entries of enemyExtra, 8 of flags, 6 of
                            // unitStates and 5 of each of the five box arrays.
                            for (byte row = 0; row < 6; row++) {
                                for (byte col = 0; col < 6; col++) {
                                    this.worldGrid[row][col] = 15;
                                }
                            }
                            this.stateManager.play(13);
                            for (byte index = 0; index < 7; index++) {
                                this.data.enemyExtra[index] = 0;
                                this.data.flags[index] = 0;
                                if (index < 6) {
                                    this.unitStates[index] = 0;
                                }
                                if (index < 5) {
                                    this.data.enemyHp[index] = 0;
                                    this.data.enemySpeed[index] = 0;
                                    this.data.enemyDamage[index] = 0;
                                    this.data.enemyMoney[index] = 0;
                                    this.data.enemyDrop[index] = 0;
                                }
                            }
                            this.data.flags[7] = 0;
                            if (this.data.mode < 4) {
                                this.data.mode++;
                            } else {
                                // Past level 4 the level stays put and gameOver becomes 1.
                                // Combined with screenState 8 set below, keys are then passed on
                                // to the game-over handling instead of being dropped.
                                this.gameOver = 1;
                            }
                            this.data.shield = 0;
                            this.hud.releaseResources();
                            this.animState = 0;
                            this.hud = null;
                            this.data.weaponCount[0] = 4;
                            this.data.weaponLevel[0] = 3;
                            // These are read after the level step, so the view starts at the new
                            // level's start. stageEvents holds an (x, y) pair per level; level
                            // 2 uses entries 4 and 5.
                            this.worldCol = this.data.stageEvents[this.data.mode * 2];
                            this.worldRow = this.data.stageEvents[this.data.mode * 2 + 1];
                            this.pendingAction = 0;
                            for (byte index = 0; index < 6; index++) {
                                this.data.cooldown[index] = 4;
                                this.data.reloadTime[index] = 12;
                            }
                            // Screen 8 with runFlag set takes no keys until gameOver or runFlag
                            // changes.
                            this.screenState = 8;
                            Armor.runFlag = 1;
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
                            // This is half of playTime * 100, cast to short. playTime 7 gives
                            // 350. Above 655 the result wraps (656 * 50 = 32800).
                            this.data.bonus = (short) (this.data.playTime * 100 / 2);
                            this.stageId = 0;
                            this.counterFlag = 0;
                            this.unitStates[0] = 0;
                            this.worldRow = this.data.stageEvents[this.data.mode * 2 + 1];
                            this.worldCol = this.data.stageEvents[this.data.mode * 2];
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
                                        this.hud.releaseResources();
                                        this.counterFlag = 0;
                                        this.unitStates[0] = 0;
                                        this.hud = null;
                                        this.data.weaponCount[0] = 4;
                                        this.data.weaponLevel[0] = 3;
                                        this.data.itemCounts[0] = 0;
                                        this.alive[0] = 0;
                                        this.data.armorDamage[0] = 0;
                                        this.data.armorMax[0] = 0;
                                        this.stageId = 0;
                                        this.pendingAction = 0;
                                        for (byte index = 0; index < 6; index++) {
                                            this.data.cooldown[index] = 4;
                                            this.data.reloadTime[index] = 12;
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
                                        Armor.sceneState = 5;
                                        Armor.runFlag = 1;
                                        this.data.armorMax = null;
                                        this.data.armorDamage = null;
                                        this.data.weaponStats = null;
                                        this.data.ammo = null;
                                        this.data.timerRange = null;
                                        this.data.viewSize = null;
                                        this.data.flags = null;
                                        this.data.enemyDrop = null;
                                        this.data.enemyExtra = null;
                                        this.data.enemyMoney = null;
                                        this.data.enemyDamage = null;
                                        this.data.enemySpeed = null;
                                        this.data.enemyHp = null;
                                        this.data.itemCounts = null;
                                        this.data.stageEvents = null;
                                        this.data.armorRates = null;
                                        this.data.armorSlots = null;
                                        this.data.weaponActive = null;
                                        this.data.weaponCost = null;
                                        this.data.weaponUnlock = null;
                                        this.data.weaponLevel = null;
                                        this.data.weaponCount = null;
                                        this.data.slotOrder = null;
                                        this.data.tileCodes = null;
                                        this.data.enemyTypes = null;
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
                        this.data.bossFlags[0] = 0;
                        this.data.bossFlags[1] = 0;
                        this.data.bossFlags[2] = 0;
                        return;
                    }
                    if (this.eventState != 0) {
                        return;
                    }
                    // This is the same guard as screen 0, and input is also refused while
                    // unitStates[0] is 3, which fire sets below.
                    if (this.alive[0] != 1 && this.data.itemCounts[0] == 0
                            && (this.data.difficulty == 2 || this.data.difficulty == 5 || this.unitStates[0] != 1)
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
                                    this.hud.stunned[0] = 1;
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
                                if (this.unitStates[0] == 1 && this.data.difficulty == 5) {
                                    this.hud.cursorState = 1;
                                    return;
                                }
                                if (this.data.difficulty != 6 && this.data.weaponStats[this.data.difficulty] == 2
                                        && this.data.weaponStats[this.data.difficulty + 7] > 0) {
                                    // Slots 1 and 2 need a count of at least 26 and empty it in
                                    // one use; a count of 30 drops to 0, while 25 is refused with
                                    // no sound. Other slots use one per press, only from
                                    // unitStates[0] 0, and lower timerRange[0] by the slot's
                                    // weight.
                                    if (this.data.difficulty != 1 && this.data.difficulty != 2 || this.data.weaponStats[this.data.difficulty + 7] >= 26) {
                                        if (this.data.difficulty != 1 && this.data.difficulty != 2) {
                                            if (this.unitStates[0] == 0 && this.data.weaponStats[this.data.difficulty + 7] > 0) {
                                                this.data.weaponStats[this.data.difficulty + 7]--;
                                                this.data.ammo[3]--;
                                                this.data.timerRange[0] = (short) (this.data.timerRange[0] - this.data.enemyTypes[this.data.difficulty]);
                                                this.pendingAction = 5;
                                            }
                                        } else {
                                            if (this.data.difficulty == 2) {
                                                this.stateManager.play(12);
                                            }
                                            this.data.weaponStats[this.data.difficulty + 7] = 0;
                                            this.data.ammo[3] = 0;
                                            this.pendingAction = 5;
                                        }
                                        // Starting an action sets unitStates[0] to 1. Slot 5 also
                                        // records its target from data.weaponCount[0] and
                                        // weaponLevel[0].
                                        if (this.unitStates[0] == 0) {
                                            this.hud.stunned[0] = 2;
                                            this.unitStates[0] = 1;
                                            if (this.data.difficulty == 5) {
                                                this.hud.cursorX = this.data.weaponCount[0];
                                                this.hud.cursorY = this.data.weaponLevel[0];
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
                            this.data.weaponCost[0] = this.data.weaponUnlock[0];
                            return;
                        }
                        short mapIndex;
                        if (this.counterFlag != 0) {
                            mapIndex = 13;
                        } else {
                            mapIndex = this.data.mode;
                        }
                        this.hud.loadMap(mapIndex);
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

    private void drawOverlay(Graphics g) {
        byte shift = 0;
        // On screens 128 pixels wide or less, the count is drawn 4 pixels further left.
        if (this.screenWidth2 <= 128) {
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
        this.drawNumber(g, this.data.weaponStats[this.pendingEvent + 7], (short)(131 + shift), (short)(55 + this.pendingEvent * 14));
    }

    private void drawUnit(Graphics g, byte entityIdx) {
        if(this.data.itemCounts[entityIdx] != 0) { // Entity is moving
            // Every non-player entity in this phase repaints the 2x2 block at entity 1's row and
            // column, whatever entityIdx is. Once entity 1's armorDamage and armorMax both reach zero,
            // the block is shifted one cell, on the axis and side chosen by its direction pair.
            if(this.stageId == 2 && entityIdx != 0) {
                // Redraw the 2x2 tiles covered by entity 1
                for(byte row = 0; row < 2; ++row) {
                    for(byte col = 0; col < 2; ++col) {
                        if(Math.abs(this.data.armorDamage[entityIdx]) == 0 && Math.abs(this.data.armorMax[entityIdx]) == 0) {
                            switch(this.data.weaponUnlock[entityIdx]) {
                            case 1:
                            case 2:
                                this.drawCell(g, (short)(this.data.weaponCount[1] + col), (short)(this.data.weaponLevel[1] + row + 1), this.tileMap[this.data.weaponLevel[1] + row + 1][this.data.weaponCount[1] + col]);
                                break;
                            case 3:
                            case 4:
                                this.drawCell(g, (short)(this.data.weaponCount[1] + col), (short)(this.data.weaponLevel[1] + row - 1), this.tileMap[this.data.weaponLevel[1] + row - 1][this.data.weaponCount[1] + col]);
                                break;
                            case 5:
                            case 6:
                                this.drawCell(g, (short)(this.data.weaponCount[1] + col + 1), (short)(this.data.weaponLevel[1] + row), this.tileMap[this.data.weaponLevel[1] + row][this.data.weaponCount[1] + col + 1]);
                                break;
                            case 7:
                            case 8:
                                this.drawCell(g, (short)(this.data.weaponCount[1] + col - 1), (short)(this.data.weaponLevel[1] + row), this.tileMap[this.data.weaponLevel[1] + row][this.data.weaponCount[1] + col - 1]);
                                break;
                            default:
                                break;
                            }
                        } else {
                            this.drawCell(g, (short)(this.data.weaponCount[1] + col), (short)(this.data.weaponLevel[1] + row), this.tileMap[this.data.weaponLevel[1] + row][this.data.weaponCount[1] + col]);
                        }
                    }
                }
            } else {
                this.drawActor(g, entityIdx);
                this.drawMoveStep(g, this.data.itemCounts[entityIdx], this.data.armorSlots[entityIdx], this.data.armorRates[entityIdx], (short)0);
            }

            if(this.data.armorDamage[entityIdx] == 0 && this.data.armorMax[entityIdx] == 0) { // Movement finished
                this.data.itemCounts[entityIdx] = 0;

                // Boxes on the player's cell: tile values 50..79, five of each kind
                if(entityIdx == 0 && this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] >= 50 && this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] < 80) {
                    // The tile value encodes two things: (tile - 50) / 5 is the box kind and (tile
                    // - 50) % 5 is which box of that kind. For example, tile 63 is kind 2 (money)
                    // and box 3.
                    switch((this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] - 50) / 5) {
                    case 0:
                        this.data.timerRange[2] = this.data.timerRange[3];
                        // Marks the box as opened so it can only be used once
                        this.data.enemySpeed[(this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] - 50) % 5] = 1;
                        this.pendingAction = 5;
                        this.attackFlag = 10;
                        break;
                    case 1:
                        if(this.data.difficulty != 6 && this.data.weaponStats[0] == 2) {
                            if(this.data.difficulty != 1 && this.data.difficulty != 2) {
                                // Refill the current weapon, limited by the free capacity
                                if(this.data.timerRange[0] + this.data.tileCodes[this.data.difficulty] * this.data.enemyTypes[this.data.difficulty] <= this.data.timerRange[1]) {
                                    this.data.timerRange[0] += (short)(this.data.tileCodes[this.data.difficulty] * this.data.enemyTypes[this.data.difficulty]);
                                    this.data.weaponStats[this.data.difficulty + 7] = (short)(this.data.weaponStats[this.data.difficulty + 7] + this.data.tileCodes[this.data.difficulty]);
                                } else {
                                    int freeCapacity = this.data.timerRange[1] - this.data.timerRange[0];
                                    int count = freeCapacity / this.data.enemyTypes[this.data.difficulty];
                                    this.data.timerRange[0] += (short)(count * this.data.enemyTypes[this.data.difficulty]);
                                    this.data.weaponStats[this.data.difficulty + 7] = (short)(this.data.weaponStats[this.data.difficulty + 7] + count);
                                }
                            } else {
                                // Weapons 1 and 2 are set to 26 and ignore the load and cap.
                                this.data.weaponStats[this.data.difficulty + 7] = 26;
                            }

                            this.itemName = this.hud.weaponNames[this.data.difficulty];
                            this.data.enemyDamage[(this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] - 50) % 5] = 1;
                            this.pendingAction = 5;
                            this.attackFlag = 11;
                            break;
                        }

                        // With weapon 6 selected, or weaponStats[0] not equal to 2, the box is not used:
                        // pendingAction stays as it was and the tile is not replaced.
                        this.gasFlag = 1;
                        break;
                    case 2:
                        this.data.delayMs += 1000;
                        // Money stays within eight digits.
                        if(this.data.delayMs > 99999999) {
                            this.data.delayMs = 99999999;
                        }

                        this.data.enemyMoney[(this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] - 50) % 5] = 1;
                        this.pendingAction = 5;
                        this.attackFlag = 12;
                        break;
                    case 3:
                        this.data.viewSize[0] = this.data.viewSize[1];
                        this.data.enemyHp[(this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] - 50) % 5] = 1;
                        this.pendingAction = 5;
                        this.attackFlag = 13;
                        break;
                    case 4:
                        // This kind does not set pendingAction, so the tile is replaced here
                        // instead of in the pendingAction == 5 block below.
                        this.attackFlag = 14;
                        // Unlock the first queued weapon
                        for(byte slot = 0; slot < 7; ++slot) {
                            if(this.data.slotOrder[slot] != 0) {
                                this.data.weaponStats[this.data.slotOrder[slot] - 1] = 1;
                                this.itemName = this.hud.weaponNames[this.data.slotOrder[slot] - 1];
                                this.data.slotOrder[slot] = 0;
                                break;
                            }
                        }

                        this.data.enemyDrop[(this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] - 50) % 5] = 1;
                        this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] = 4;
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
                        this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] = 4;
                    }
                } else if(this.counterFlag == 0 && entityIdx == 0 && this.acquiredItem == 0 && this.checkItemPickup() != 0) {
                    try {
                        this.buttonImages[15] = null;
                        this.buttonImages[15] = this.imageLoader.loadImage(258);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if(this.counterFlag != 0 && this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] >= 80 && this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] != 99) {
                    this.data.enemyExtra[this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] % 80] = 1;
                    if(!(this.data.mode == 1 && this.worldRow == 0 && this.worldCol == 3)) {
                        this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] = 4;
                    }
                } else if(this.counterFlag == 2 && this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] == 22) {
                    this.data.enemyExtra[5] = 1;
                    this.tileMap[this.data.weaponLevel[0]][this.data.weaponCount[0]] = 4;
                }
            }
        } else {
            if(this.screenState == 5) {
            }

            // An entity that is not moving repaints only its own cell and records its direction
            // for the next step.
            this.drawCell(g, (short)this.data.weaponCount[entityIdx], (short)this.data.weaponLevel[entityIdx], this.tileMap[this.data.weaponLevel[entityIdx]][this.data.weaponCount[entityIdx]]);
            this.data.weaponCost[entityIdx] = this.data.weaponUnlock[entityIdx];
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
            if(this.data.levelMatrix[i][0] == this.data.mode + 1 && this.data.levelMatrix[i][1] == this.worldCol && this.data.levelMatrix[i][2] == this.worldRow && this.data.levelMatrix[i][4] == this.data.weaponLevel[0] && this.data.levelMatrix[i][3] == this.data.weaponCount[0]) {
                if(this.data.spawnRates[this.data.levelMatrix[i][5]] == 0) {
                    this.acquiredItem = 1;
                    this.data.spawnRates[this.data.levelMatrix[i][5]] = 1;
                    this.data.bossFlags[0] = 1;
                    this.data.bossFlags[1] = this.data.levelMatrix[i][5];
                    // The new maximum depends on how many rewards came before. For example, with
                    // viewSize[2] at 2, viewSize[1] becomes 24 and viewSize[2] becomes 3.
                    this.data.viewSize[1] = (short)(16 + 4 * this.data.viewSize[2]);
                    ++this.data.viewSize[2];
                    return 1;
                }
            } else if(i < 5 && this.data.upgradeMatrix[i][0] == this.data.mode + 1 && this.data.upgradeMatrix[i][1] == this.worldCol && this.data.upgradeMatrix[i][2] == this.worldRow && this.data.upgradeMatrix[i][4] == this.data.weaponLevel[0] && this.data.upgradeMatrix[i][3] == this.data.weaponCount[0]) {
                if(this.data.spawnLimits[this.data.upgradeMatrix[i][5]] == 0) {
                    this.acquiredItem = 2;
                    this.data.spawnLimits[this.data.upgradeMatrix[i][5]] = 1;
                    this.data.bossFlags[0] = 2;
                    this.data.bossFlags[1] = this.data.upgradeMatrix[i][5];
                    // For example, with timerRange[4] at 1, timerRange[3] becomes 20, the cap timerRange[1] grows
                    // by 150 and timerRange[4] becomes 2.
                    this.data.timerRange[3] = (short)(15 + 5 * this.data.timerRange[4]);
                    this.data.timerRange[1] = (short)(this.data.timerRange[1] + 150);
                    ++this.data.timerRange[4];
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
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream("/" + levelId + ".dat"));
            byte[] bytes = new byte[dis.available()];
            dis.readFully(bytes);
            String desc = new String(bytes);
            short end = (short)desc.indexOf("&");
            this.label = desc.substring(0, end);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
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
                stateManager.pause();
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
        menu.phase = 0;
        menu.timer = 5;
        menu.infoShown = 0;
        menu.gaugeLevel = 0;
        menu.cursorCol = 0;
        menu.cursorRow = 0;
        menu.coinState = 0;
        menu.animFrame = 0;
        menu.mode = 0;
        menu.redrawn = 0;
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
        // beginTurn runs while menu is still set; by the time loadTable runs, menu is
        // null.
        beginTurn();
        // Makes drawProgress draw its 17-pixel bar on the next frame.
        loadingProgress = 1;
        menu.images = null;
        menu.arrowImages = null;
        menu.smallImages = null;
        menu.smallImages = null;
        menu.images = null;
        menu.images = null;
        menu.levelFees = null;
        menu.levelCosts = null;
        menu.itemGains = null;
        menu.maxLevels = null;
        menu.itemPrices = null;
        menu.levelCounts = null;
        menu.itemSlots = null;
        menu.itemDescriptions = null;
        menu.shopLabels = null;
        menu.weaponNames = null;
        menu.altItemDescriptions = null;
        menu.itemNames = null;
        menu = null;
        loadTable();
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
// painted. gridFlagJ 2 draws the screen once and is turned into 1 further down.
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
data.armorSlots[0] = data.weaponCount[0];
data.armorRates[0] = data.weaponLevel[0];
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
// Reward is 100 per playTime less bonus, so 3 units with a repair cost of 120 add 180.
// Only the upper bound of 99999999 is enforced.
data.delayMs += data.playTime * 100 - data.bonus;
if (data.delayMs > 99999999)
{
data.delayMs = 99999999;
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
drawNumber(graphics, data.playTime, (short) 123, (short) 78);
drawNumber(graphics, data.playTime * 100, (short) 123, (short) 85);
drawNumber(graphics, data.bonus, (short) 123, (short) 92);
Armor.runFlag = 0;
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
graphics.drawImage(this.directionImages[data.weaponUnlock[0] - 1], data.weaponCount[0] * 20 + 8 + 10 + data.armorDamage[0] + mapOffsetX,
data.weaponLevel[0] * 20 + 6 + 10 + data.armorMax[0] + offsetY, 3);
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
graphics.drawString(data.weaponNames[this.missionIndex - 1], 71 + offsetX, 75 + offsetY, 20);
}
mapDrawn = 1;
Armor.runFlag = 0;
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
menu.paintMenu(graphics, (short) screenWidth2, (short) (screenHeight + 16));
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
menu.screenState = 0;
Armor.runFlag = 0;
break;
}
case 2:
if (bgCleared == 0)
{
graphics.setColor(0, 0, 0);
graphics.fillRect(0 + offsetX, 0 + offsetY, 176, 240);
bgCleared = 1;
}
// The shop text is skipped only when menu.screenState is 1, menu.phase is 0, animDelay is not 1, gasFlag is
// 0 and buildState is not 1.
if (menu.screenState != 1 || menu.phase != 0 || animDelay == 1 || gasFlag != 0 || buildState == 1)
{
if (pendingAction == 0 && (menu.phase == 0 || showAll == 1))
{
menu.paintMenu(graphics, (short) screenWidth2, (short) (screenHeight + 16));
// pendingAction 1 keeps the background from being redrawn on each paint.
pendingAction = 1;
}
if (menu.mode != 0)
{
menu.paintShop(graphics);
showAll = 0;
}
else
{
drawRect(graphics, 0, 0, 0, 18, 128, 127, 45, (byte) 0);
graphics.setColor(255, 255, 255);
switch (menu.gaugeLevel)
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
Armor.runFlag = 0;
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
menu.paintMenu(graphics, (short) screenWidth2, (short) (screenHeight + 16));
pendingAction = 1;
}
if (menu.mode == 1)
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
switch (menu.gaugeLevel)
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
menu.paintSlots(graphics, (short) screenWidth2, (short) (screenHeight + 16));
showAll = 0;
}
Armor.runFlag = 0;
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
// Both 0 and 5 redraw the status bar and the whole board: 0 draws the whole bar, 5 (a hit, a
// weapon use, a pickup or the gas countdown) only the gauges that changed. drawStatusBar then sets
// pendingAction to 1, so a 5 redraws once.
if (pendingAction == 0 || pendingAction == 5)
{
if (pendingAction == 0)
{
hud.mapRequested = 0;
}
drawStatusBar(graphics);
graphics.setColor(255, 255, 255);
drawBoard(graphics);
// In screenState 5 with weapon type 1 or 2, each board redraw adds one to ammo[3], up to 26,
// and to weaponStats[difficulty + 7]. pendingAction 5 keeps this redraw path running on later frames.
if ((data.difficulty == 1 || data.difficulty == 2) && screenState == 5 && data.ammo[3] < 26)
{
data.ammo[3]++;
data.weaponStats[data.difficulty + 7]++;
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
if (hud.fogGrid[row][col] != 0 || stageId == 2 && row == 0 || stageId == 4 && row == 0)
{
drawCell(graphics, col, row, tileMap[row][col]);
hud.fogGrid[row][col] = 0;
}
}
}
}
if (battleStats == 0 && gasFlag == 0 && acquiredItem == 0 && eventState == 0)
{
if (panelState == 0 && failState == 0 && attackFlag == 0 && reviveState == 0)
{
// Unit 0 is always drawn; units 1 to 5 only when their tileCodes entry is nonzero. The tens digit
// of that entry picks the behaviour and the units digit goes to tryMoveActor, so 83 means code 8 with
// 3. Code 8 units don't move, and they turn to a random facing while their unitStates entry is 0.
for (byte unit = 0; unit < 6; unit++)
{
if (unit == 0 || hud.tileCodes[unit] != 0)
{
if (unit != 0 && hud.tileCodes[unit] / 10 != 8)
{
tryMoveActor(data.weaponCount[unit], data.weaponLevel[unit], unit, (byte) (hud.tileCodes[unit] % 10));
}
else if (hud.tileCodes[unit] / 10 == 8 && unitStates[unit] == 0)
{
// nextInt() % 8 lies in -7..7, so abs gives 0..7 and the facing lands in 1..8. It is 1-based
// because unit 0's facing indexes directionImages[facing - 1].
data.weaponUnlock[unit] = (byte) (Math.abs(random.nextInt() % 8) + 1);
}
drawUnit(graphics, unit);
}
}
// Spot rows hold mode + 1, worldCol, worldRow, tile column, tile row and an index into the found
// array. The first spot in this stage and sector ends the search, and its marker shows only if
// that part is not yet found. Each non-matching slot sets markerState to 1, and a pass left at 1
// stops this search on later frames.
if (stageId == 0 && counterFlag == 0 && markerState != 1)
{
for (int i = 0; i < 6; i++)
{
if (data.levelMatrix[i][0] == data.mode + 1 && data.levelMatrix[i][1] == worldCol && data.levelMatrix[i][2] == worldRow)
{
if (data.spawnRates[data.levelMatrix[i][5]] == 0)
{
graphics.drawImage(hud.extraImages[5], data.levelMatrix[i][3] * 20 + 8 + mapOffsetX,
data.levelMatrix[i][4] * 20 + 6 + offsetY, 20);
markerState = 2;
}
break;
}
// Engine spots are checked only for indices 0 to 4.
if (i < 5 && data.upgradeMatrix[i][0] == data.mode + 1 && data.upgradeMatrix[i][1] == worldCol && data.upgradeMatrix[i][2] == worldRow)
{
if (data.spawnLimits[data.upgradeMatrix[i][5]] == 0)
{
graphics.drawImage(hud.extraImages[5], data.upgradeMatrix[i][3] * 20 + 8 + mapOffsetX,
data.upgradeMatrix[i][4] * 20 + 6 + offsetY, 20);
markerState = 2;
}
break;
}
markerState = 1;
}
}
// deadFlags 0 draws the live unit. 1 shows effectImages[6] and then [7] over two paints, then
// becomes 2, which ends the player's action and raises failState.
if (hud.deadFlags[0] == 0)
{
graphics.drawImage(this.directionImages[data.weaponUnlock[0] - 1], data.weaponCount[0] * 20 + 8 + 10 + data.armorDamage[0] + mapOffsetX,
data.weaponLevel[0] * 20 + 6 + 10 + data.armorMax[0] + offsetY, 3);
if (data.difficulty != 5 && data.weaponStats[data.difficulty] == 2)
{
hud.drawIcon(graphics, data.weaponUnlock[0], data.difficulty, (short) (data.weaponCount[0] * 20 + 8 + data.armorDamage[0] + mapOffsetX),
(short) (data.weaponLevel[0] * 20 + 6 + data.armorMax[0] + offsetY), (byte) 0);
}
}
else if (hud.deadFlags[0] != 2)
{
graphics.drawImage(hud.effectImages[6 + hud.blastFrame[0]], data.weaponCount[0] * 20 + 8 + 10 + mapOffsetX,
data.weaponLevel[0] * 20 + 6 + 10 + offsetY, 3);
if (hud.blastFrame[0] == 0)
{
hud.blastFrame[0] = 1;
}
else
{
hud.deadFlags[0] = 2;
hud.blastFrame[0] = 0;
unitStates[0] = 0;
moveDirection = 0;
failState = 1;
}
}
hud.drawUnits(graphics);
// Actions 1 and 3 are drawn below; any other nonzero action draws only the projectile. When
// stunned[0] is 2, weapon type 0 uses the plain shot, types 1, 3 and 4 the heavy shot, and
// other types nothing.
if (unitStates[0] != 1 && unitStates[0] != 3)
{
if (unitStates[0] != 0)
{
if (hud.stunned[0] == 2)
{
switch (data.difficulty + 1)
{
case 1:
hud.drawAttack(graphics, data.lives, (byte) 0, data.score, (short) (data.timeLeft + offsetY));
break;
case 2:
case 4:
case 5:
hud.drawProjectile(graphics, data.lives, (byte) (data.difficulty + 1), (byte) 0, data.score,
(short) (data.timeLeft + offsetY));
break;
default:
break;
}
}
else
{
hud.drawAttack(graphics, data.lives, (byte) 0, data.score, (short) (data.timeLeft + offsetY));
}
}
}
else if (data.difficulty != 2 && data.difficulty != 6)
{
}
if (unitStates[0] == 1)
{
if (data.difficulty == 5)
{
hud.drawCursor(graphics);
}
else if (data.difficulty == 2)
{
hud.drawIntro(graphics);
}
else
{
hud.drawUnit(graphics, data.weaponUnlock[0], (byte) (data.difficulty + 1), (byte) 0,
(short) (data.weaponCount[0] * 20 + 8 + data.armorDamage[0] + mapOffsetX),
(short) (data.weaponLevel[0] * 20 + 6 + data.armorMax[0] + offsetY), (byte) 0);
if (data.difficulty == 0)
{
hud.drawAttack(graphics, data.lives, (byte) 0, data.score, (short) (data.timeLeft + offsetY));
}
}
}
else if (unitStates[0] == 3)
{
hud.drawUnit(graphics, data.weaponUnlock[0], (byte) 0, (byte) 0,
(short) (data.weaponCount[0] * 20 + 8 + data.armorDamage[0] + mapOffsetX),
(short) (data.weaponLevel[0] * 20 + 6 + data.armorMax[0] + offsetY), (byte) 0);
hud.drawAttack(graphics, data.lives, (byte) 0, data.score, (short) (data.timeLeft + offsetY));
}
updateUnits((byte) 0);
if (moveDirection == 1)
{
drawOverlay(graphics);
}
Armor.runFlag = 0;
break;
}
// Only one of these is drawn, in this priority. Retreat also clears the overlay and stageId on
// every frame it shows.
if (attackFlag != 0)
{
hud.drawMessage(graphics);
}
else if (panelState != 0)
{
hud.drawStatusPanel(graphics, (short) (screenWidth2 / 2), (short) ((screenHeight + 16) / 2));
}
else if (reviveState != 0)
{
moveDirection = 0;
stageId = 0;
hud.drawTransferScreen(graphics);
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
.append(new Integer(data.mode + 1).toString()).toString(), 98 + offsetX, 75 + offsetY, 20);
graphics.drawString("map taked:", 38 + offsetX, 111 + offsetY - 2, 20);
graphics.drawString("destroy unit:", 38 + offsetX, 126 + offsetY - 2, 20);
graphics.drawString("battle time:", 38 + offsetX, 141 + offsetY - 2, 20);
initCharacter();
drawBorder(graphics, 20);
// Percentage of 36 tiles, truncated: 27 taken tiles show 75%, 10 show 27%.
graphics.drawString(new StringBuffer().append(new Integer(100 * clearedCount / 36).toString())
.append("%").toString(), 98 + offsetX + 5, 110 + offsetY - 2, 20);
graphics.drawString(new Integer(data.experience).toString(), 98 + offsetX + 5, 125 + offsetY - 2, 20);
graphics.drawString(new StringBuffer().append(new Integer(data.money).toString()).append("date")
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
// Runs only while pendingAction is 0. The stage intro loads the picture at 307 + mode.
if (gameOver == 0)
{
buttonImages[0] = null;
buttonImages[1] = null;
buttonImages[0] = imageLoader.loadImage(307 + data.mode);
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
Armor.runFlag = 0;
}
else
{
if (pendingAction == 1)
{
switch (data.mode)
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
graphics.drawString(new Integer(data.mode + 1).toString(), 60 + offsetX, 6 + offsetY, 20);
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
menu.loadConfig();
menu.loadStageImages(1);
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
switch (data.bossFlags[0])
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
drawNumber(graphics, data.viewSize[2], (short) 124, (short) 89);
drawNumber(graphics, 7, (short) 134, (short) 89);
drawClip(graphics, dialogImages[0], 104, 98, 12, 5, -36, -160);
drawClip(graphics, dialogImages[0], 125, 98, 4, 5, -42, -132);
drawNumber(graphics, data.timerRange[4], (short) 124, (short) 98);
drawNumber(graphics, 6, (short) 134, (short) 98);
}
// armor parts found so far
for (int i = 0; i < 6; i++)
{
if (data.spawnRates[i] != 0)
{
if (acquiredItem != 0 && (acquiredItem == 0 || data.bossFlags[0] == 1)
&& (acquiredItem == 0 || data.bossFlags[0] != 1 || data.bossFlags[1] == i)
&& (acquiredItem == 0 || data.bossFlags[0] != 1 || data.bossFlags[1] != i || data.bossFlags[2] != 0))
{
if (data.bossFlags[0] != 1 || data.bossFlags[1] != i)
{
continue;
}
data.bossFlags[2] = 0;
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
// The part named by bossFlags (kind 1 in this loop, index in [1]) gets bossFlags[2] set once
// it is drawn.
if (data.bossFlags[0] != 1 || data.bossFlags[1] != i)
{
continue;
}
data.bossFlags[2] = 1;
}
}
}
// engine parts found so far
for (int i = 0; i < 5; i++)
{
if (data.spawnLimits[i] != 0)
{
if (acquiredItem != 0 && (acquiredItem == 0 || data.bossFlags[0] == 2)
&& (acquiredItem == 0 || data.bossFlags[0] != 2 || data.bossFlags[1] == i)
&& (acquiredItem == 0 || data.bossFlags[0] != 2 || data.bossFlags[1] != i || data.bossFlags[2] != 0))
{
if (data.bossFlags[0] != 2 || data.bossFlags[1] != i)
{
continue;
}
data.bossFlags[2] = 0;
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
if (data.bossFlags[0] != 2 || data.bossFlags[1] != i)
{
continue;
}
data.bossFlags[2] = 1;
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
Armor.runFlag = 0;
return;
}
break;
}
default:
break;
}
needsRepaint = 0;
Armor.runFlag = 0;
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
Armor.runFlag = 0;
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
graphics.drawString(label.substring(line * 16), 88, 32 + (line - actionFlags[1] * 8) * 13 + offsetY, 17);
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
if (Armor.sysFlagC == 0)
{
soundText = "OFF";
}
else
{
soundText = "ON";
}
graphics.drawString(soundText, 99 + offsetX + 10, 15 + offsetY, 20);
// one bar per speed step
for (byte bar = 0; bar <= Armor.sysLevel; bar++)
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
     * stateManager.stop() is printed and ignored so the rebuild still runs.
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
            this.stageClearState = 1;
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
        // only while pendingAction is set. In screen 5 the player waits while hud.mapRequested is
        // 1. Other actors stay put once zoneFlags or knockback is set.
        if ((this.screenState == 0 || this.screenState == 5)
                && (actorIdx != 0 || this.screenState != 5 || this.hud.mapRequested != 1)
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
                                    // These steps start the move. The facing and its base
                                    // (weaponCost, which the walk animation alternates from) are
                                    // normalised to 1, and the vertical offset starts at
                                    // -cooldown. itemCounts 4 marks an upward move, and armorRates
                                    // becomes the destination row. While itemCounts is nonzero the
                                    // guard refuses new moves for this actor.
                                    this.data.weaponUnlock[actorIdx] = 1;
                                    this.data.weaponCost[actorIdx] = 1;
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
                                                // A sortie starts with no repair cost and no
                                                // units destroyed yet; the settlement pays both.
                                                this.data.bonus = 0;
                                                this.data.playTime = 0;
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
                                this.data.weaponCost[actorIdx] = 3;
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
                                this.data.weaponCost[actorIdx] = 5;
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
                                this.data.weaponCost[actorIdx] = 7;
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

	// Slides an actor one step toward its next tile and toggles its walk frame.
	final void updateUnits(byte index)
	{
		// Only actors that are mid-slide move. reloadTime must be an exact multiple of cooldown,
		// or the equality tests below never match and the tile index never changes.
		if(data.armorDamage[index] != 0 || data.armorMax[index] != 0)
		{
			// Frames 1-2 slide up, 3-4 down, 5-6 left, 7-8 right. Reaching the limit resets the
			// pixel offset and commits the move to rows or columns.
			switch(data.weaponUnlock[index])
			{
			case 1:
			case 2:
				if(data.armorMax[index] == -data.reloadTime[index])
				{
					data.armorMax[index] = 0;
					data.weaponLevel[index]--;
				} else
					data.armorMax[index] = (short)(data.armorMax[index] - data.cooldown[index]);
				break;

			case 3:
			case 4:
				if(data.armorMax[index] == data.reloadTime[index])
				{
					data.armorMax[index] = 0;
					data.weaponLevel[index]++;
				} else
					data.armorMax[index] = (short)(data.armorMax[index] + data.cooldown[index]);
				break;

			case 5:
			case 6:
				if(data.armorDamage[index] == -data.reloadTime[index])
				{
					data.armorDamage[index] = 0;
					data.weaponCount[index]--;
				} else
					data.armorDamage[index] = (short)(data.armorDamage[index] - data.cooldown[index]);
				break;

			case 7:
			case 8:
				if(data.armorDamage[index] == data.reloadTime[index])
				{
					data.armorDamage[index] = 0;
					data.weaponCount[index]++;
				} else
					data.armorDamage[index] = (short)(data.armorDamage[index] + data.cooldown[index]);
				break;

			default:
				break;
			}
			// Alternates between weaponCost and weaponCost + 1 on each step to animate walking.
			if(data.weaponCost[index] == data.weaponUnlock[index])
				data.weaponUnlock[index]++;
			else
				data.weaponUnlock[index]--;
			// The rest position is updated only once both offsets are back at zero, so it always
			// holds a whole tile.
			if(data.armorDamage[index] == 0 && data.armorMax[index] == 0)
			{
				data.armorSlots[index] = data.weaponCount[index];
				data.armorRates[index] = data.weaponLevel[index];
			}
		}
	}

	/**
	 * Clears sprites 0-32 and only the first 8 board images, then asks for collection so the
	 * memory can be reused before new images load.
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

	private void drawBoard(Graphics g)
	{
		// tileMap is indexed [row][column], the reverse of drawCell's argument order.
		for(short column = 0; column < 8; column += 1)
            for(short row = 0; row < 7; row += 1)
                drawCell(g, column, row, tileMap[row][column]);

	}

	private void drawCell(Graphics g, short column, short row, short tile)
	{
		switch(screenState)
		{
		// Modes other than 5 and 0 draw no cells.
		default:
			break;

		case 5: // '\005'
			if(stageId == 0 && (tile >= 0 && tile <= 4 || tile == 17 || tile == 18))
			{
				g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile >= 22 && tile <= 28 || tile == 35)
			{
				// Tiles 22 and 23 in tile sets 4 and 5 get sprite 4 underneath, because they are
				// overlays.
				if((stageId == 5 || stageId == 4) && (tile == 23 || tile == 22))
					g.drawImage(screenImages[4], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				if(tile == 35)
					g.drawImage(buttonImages[16], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				else
					g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile >= 39 && tile <= 49)
			{
				// Sprite 26 is the base of tiles 39-49. Edge pieces are then added per tile, with
				// the right edge at +26 px and the bottom edge at +25 px.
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
				if(counterFlag == 3 || counterFlag == 2)
				{
					g.drawImage(screenImages[22], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				} else
				{
					g.drawImage(screenImages[4], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					g.drawImage(buttonImages[16], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				}
			} else
			if(counterFlag == 2 && tile == 13)
			{
				g.setColor(0, 0, 0);
				g.fillRect(column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20, 20);
				g.drawImage(screenImages[10], column * 20 + 8 + 19 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(counterFlag == 2 && tile == 14)
			{
				g.setColor(0, 0, 0);
				g.fillRect(column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20, 20);
				g.drawImage(screenImages[10], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if((counterFlag == 2 || counterFlag == 3) && tile == 21)
			{
				g.setColor(0, 0, 0);
				g.fillRect(column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20, 20);
			} else
			if(stageId == 3 && (tile == 4 || tile == 12))
			{
				if(tile == 4)
				{
					g.drawImage(screenImages[0], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					g.drawImage(screenImages[11], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				} else
				if(hud.deadFlags[5] != 0)
					g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile >= 50 && tile != 99)
			{
				g.drawImage(screenImages[4], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				// Tiles from 50 up (but not 99) pick one extra image per 5 values, e.g. tile 62
				// uses extraImages[2].
				g.drawImage(hud.extraImages[(tile - 50) / 5], column * 20 + 8 + 2 + mapOffsetX, row * 20 + 3 + 6 + offsetY, 20);
			} else
			{
				if(tile == 29 || tile == 99)
					g.drawImage(screenImages[8], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				if(stageId == 4 && tile == 10)
				{
					// Draws the sprite of the cell above, clipped to this cell, so this case needs
					// row >= 1. The clip is then restored to the full screen plus the 16 px panel
					// strip.
					g.setClip(column * 20 + 8 + offsetX, row * 20 + 6 + offsetY, 20, 20);
					g.drawImage(screenImages[tileMap[row - 1][column]], column * 20 + 8 + mapOffsetX, (row - 1) * 20 + 6 + offsetY, 20);
					g.setClip(0, 0, screenWidth2, screenHeight + 16);
				} else
				{
					if(tile == 99)
					{
						g.drawImage(screenImages[29], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
						if(animState == 0)
							g.drawImage(grounds[8], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					} else
					{
						g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					}
					if(counterFlag == 0 && (tile == 33 || tile == 20 || tile == 21))
						g.drawImage(cursorImages2[10], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					// In tile set 4 the four hit-point icons sit at fixed positions near the top,
					// independent of this cell.
					if(stageId == 4)
					{
						if(hud.hitPoints[0] != 0)
							g.drawImage(hud.boardImages[8], 37 + mapOffsetX, 13 + offsetY, 20);
						if(hud.hitPoints[1] != 0)
							g.drawImage(hud.boardImages[8], 75 + mapOffsetX, 13 + offsetY, 20);
						if(hud.hitPoints[2] != 0)
							g.drawImage(hud.boardImages[8], 95 + mapOffsetX, 13 + offsetY, 20);
						if(hud.hitPoints[3] != 0)
							g.drawImage(hud.boardImages[8], 134 + mapOffsetX, 13 + offsetY, 20);
					}
				}
			}
			break;

		case 0: // '\0'
			// Composite values stack an overlay sprite on top of a base sprite.
			if(tile < 0)
			{
				// Negative values encode base = |tile| / 50 - 1 and overlay = |tile| % 50, e.g.
				// -153 draws sprite 2, then sprite 3.
				g.drawImage(screenImages[Math.abs(tile) / 50 - 1], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				g.drawImage(screenImages[Math.abs(tile) % 50], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile > 0 && tile <= 50)
			{
				g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile > 50 && tile < 2000)
			{
				// Same split for 51-1999: 153 draws sprite 2, then sprite 3 on top.
				g.drawImage(screenImages[tile / 50 - 1], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				g.drawImage(screenImages[tile % 50], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			{
				// From 2000 up the base is tile / 2000 - 1, so 2001 through 2109 all use sprite 0.
				// The case then adds small sprite 6 or 7 pieces at +1/+9/+10 px offsets.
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

	private void drawStatusBar(Graphics g)
	{
		// pendingAction 0 forces a full redraw. It is set to 1 at the end, so later calls repaint
		// only the gauges whose cached value changed.
		if(pendingAction == 0)
		{
			g.drawImage(frameImages[0], 0 + offsetX, 0 + offsetY - 22, 20);
			// Header mode 1 blacks out the top 12 px, over the part of frameImages[0] that was
			// drawn 22 px above offsetY.
			if(stat == 1)
			{
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth2, 12);
			}
			g.drawImage(frameImages[2], 0 + offsetX, 6 + offsetY, 20);
			g.drawImage(frameImages[1], 168 + offsetX, 6 + offsetY, 20);
			g.drawImage(frameImages[4], 0 + offsetX, 146 + offsetY, 20);
			g.drawImage(frameImages[3], 152 + offsetX, 146 + offsetY, 20);
			g.drawImage(otherSet, 24 + offsetX, 146 + offsetY, 20);
		}
		// evtTriggerID caches the last drawn values: [0] health, [1] timerRange[2], [2] weapon, [3]
		// ammo[3], [4] ammo[0], [6] timerRange[0], [7] timerRange[1]. oldScore caches the
		// cash.
		if(pendingAction == 0 || evtTriggerID[0] != data.viewSize[0])
		{
			// Layers run from the 39-wide grey track to the maximum value to the current value.
			// The current value has to be drawn last to stay visible.
			drawRect(g, 82, 82, 82, 45, 151, 39, 2, (byte)0);
			drawRect(g, 182, 182, 170, 45, 151, data.viewSize[1], 2, (byte)0);
			drawRect(g, 255, 0, 0, 45, 151, data.viewSize[0], 2, (byte)0);
			evtTriggerID[0] = data.viewSize[0];
		}
		if(pendingAction == 0 || evtTriggerID[1] != data.timerRange[2])
		{
			drawRect(g, 82, 82, 82, 45, 160, 39, 2, (byte)0);
			drawRect(g, 182, 182, 170, 45, 160, data.timerRange[3], 2, (byte)0);
			drawRect(g, 73, 182, 0, 45, 160, data.timerRange[2], 2, (byte)0);
			evtTriggerID[1] = data.timerRange[2];
		}
		if(pendingAction == 0 || evtTriggerID[2] != data.difficulty || evtTriggerID[3] != data.ammo[3])
		{
			drawRect(g, 82, 66, 0, 97, 150, 32, 6, (byte)0);
			drawRect(g, 115, 107, 90, 97, 156, 32, 7, (byte)0);
			if(data.weaponStats[data.difficulty] == 2)
				g.drawImage(buttonImages[10], mapOffsetX + 73 + 24, 150 + offsetY, 20);
			// Weapons 1 and 2 show an energy bar. Other weapons show a count from
			// weaponStats[weapon + 7], but only when weaponStats[weapon] is 2.
			if(data.difficulty != 1 && data.difficulty != 2)
			{
				if(data.weaponStats[data.difficulty] == 2)
				{
					g.drawImage(buttonImages[5], mapOffsetX + 80 + 24, 158 + offsetY, 20);
					drawNumber(g, data.weaponStats[data.difficulty + 7], (short)124, (short)158);
				}
			} else
			{
				drawRect(g, 0, 0, 0, 99, 158, 28, 4, (byte)0);
				drawRect(g, 82, 82, 82, 100, 159, 26, 2, (byte)0);
				drawRect(g, 0, 255, 255, 100, 159, data.ammo[3], 2, (byte)0);
			}
			evtTriggerID[2] = (short)data.difficulty;
			evtTriggerID[3] = data.ammo[3];
		}
		if(pendingAction == 0 || evtTriggerID[4] != data.ammo[0])
		{
			if(data.weaponStats[data.difficulty] == 2)
				g.drawImage(buttonImages[12], mapOffsetX + 109 + 5 + 24, 156 + offsetY, 3);
			evtTriggerID[4] = data.ammo[0];
		}
		// The bottom row of counters and the cash is drawn only when the visible height reaches
		// 143 px.
		if(screenHeight + 16 >= 143)
		{
			if(pendingAction == 0 || evtTriggerID[6] != data.timerRange[0])
			{
				drawRect(g, 182, 182, 170, 53, 170, 17, 5, (byte)0);
				drawNumber(g, data.timerRange[0], (short)70, (short)170);
				evtTriggerID[6] = data.timerRange[0];
			}
			if(pendingAction == 0 || evtTriggerID[7] != data.timerRange[1])
			{
				drawRect(g, 182, 182, 170, 76, 170, 17, 5, (byte)0);
				drawNumber(g, data.timerRange[1], (short)93, (short)170);
				evtTriggerID[7] = data.timerRange[1];
			}
			if(pendingAction == 0 || oldScore != data.delayMs)
			{
				drawRect(g, 182, 182, 170, 104, 170, 46, 5, (byte)0);
				drawNumber(g, data.delayMs, (short)147, (short)170);
				oldScore = data.delayMs;
			}
		}
		pendingAction = 1;
	}

    /**
     * Loads the resources of one loading step.
     */
    private void loadStage(int step)
    {
        try
        {
            // Steps 1 to 3 and any other unlisted step load nothing.
            switch (step)
            {
                case 0:
                {
                    // Slots 3 to 5 are never written in this loop. Ids run 6→342, 7→343 and 8→374
                    // through 14→380.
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
                    // Slots 15 to 25 load ids 73 to 83.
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
                    screenImages[27] = imageLoader.loadImage(260 + missionIndex);
                    break;
                // loadLevel clears screenImages 0 to 33 and every direction image, so the
                // images loaded by steps 0 and 5 are replaced here.
                case 6:
                    loadLevel((byte) 0);
                    data.cooldown[0] = 8;
                    data.reloadTime[0] = 8;
                    hud = new StageView(this);
                    loadingProgress = 6;
                    updateLoadingBar();
                    hud.loadMap(data.mode);
                    loadingProgress = 7;
                    updateLoadingBar();
                    // Level images 0 are loaded last, after the current area's map.
                    hud.loadLevelImages(0);
                    loadingProgress = 10;
                    updateLoadingBar();
                    screenState = 5;
                    data.armorRates[0] = 2;
                    data.armorSlots[0] = 3;
                    pendingAction = 0;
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
            directionImages[0] = this.imageLoader.loadImage(299);
            int width = directionImages[0].getWidth();
            int height = directionImages[0].getHeight();
            // Slots 0 and 1 are the two upward walk frames (facing 1 and 2). The others turn them
            // with Sprite transforms: 3 (TRANS_ROT180) faces down, 6 (TRANS_ROT270) left and
            // 5 (TRANS_ROT90) right, matching facings 3-4, 5-6 and 7-8.
            directionImages[2] = Image.createImage(directionImages[0], 0, 0, width, height, 3);
            directionImages[4] = Image.createImage(directionImages[0], 0, 0, width, height, 6);
            directionImages[7] = Image.createImage(directionImages[0], 0, 0, width, height, 5);
            directionImages[1] = this.imageLoader.loadImage(300);
            int width1 = directionImages[1].getWidth();
            int height1 = directionImages[1].getHeight();
            directionImages[3] = Image.createImage(directionImages[1], 0, 0, width1, height1, 3);
            directionImages[5] = Image.createImage(directionImages[1], 0, 0, width1, height1, 6);
            directionImages[6] = Image.createImage(directionImages[1], 0, 0, width1, height1, 5);
            grounds[8] = this.imageLoader.loadImage(128);
            loadingProgress = 1;
            updateLoadingBar();
            switch (screen)
            {
                case 0:
                    if (data.mode != 0 && data.mode != 3)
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
                            this.screenImages[index] = this.imageLoader.loadImage(
                                    data.mode != 2 && data.mode != 4 || index != 17 ? 392 + index - 4 : 353);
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
                        // Slots 35 to 37 load 411 to 413 (35 + 411 - 31 - 4 = 411), so
                        // screenImages needs at least 38 entries.
                        for (byte index = 35; index < 38; index++)
                        {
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
                                    data.mode == 3 && index - 19 == 6 ? 346 : 363 + index - 19);
                        }
                        this.screenImages[24] = null;
                        loadingProgress = 3;
                        updateLoadingBar();
                        // Slots 30 to 32 load 171 to 173, except that area 3 loads 345 into slot
                        // 32.
                        for (byte index = 30; index <= 32; index++)
                        {
                            int imageId;
                            if (data.mode == 3 && index - 30 == 2)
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
                    hud.mapLoaded = 0;
                    hud.loadMap((short) 13);
                    loadingProgress = 10;
                    updateLoadingBar();
                    counterFlag = 2;
                    break;
                }
                case 6:
                {
                    for (byte index = 4; index <= 16; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(421 + index - 4);
                    }
                    loadingProgress = 5;
                    repaint();
                    this.screenImages[19] = this.imageLoader.loadImage(434);
                    this.screenImages[22] = this.imageLoader.loadImage(122);
                    this.screenImages[20] = this.imageLoader.loadImage(435);
                    this.screenImages[29] = this.imageLoader.loadImage(373);
                    loadingProgress = 6;
                    updateLoadingBar();
                    loadingProgress = 8;
                    updateLoadingBar();
                    hud.mapLoaded = 0;
                    hud.loadMap((short) 12);
                    loadingProgress = 10;
                    updateLoadingBar();
                    counterFlag = 3;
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
        // text must not be empty, because the first loop pass reads charAt(lineStart) before any
        // length check; an empty string throws StringIndexOutOfBoundsException.
        int length = text.length();
        int lineStart = 0;
        int position = 0;
        int lineY = y;
        // position never becomes -1. The loop ends only through the break at the end of the text
        // or the return at bottom.
        while (position != -1)
        {
            // A space at the start of a line is skipped by moving both lineStart and position past
            // it.
            if (text.charAt(lineStart) == ' ')
            {
                lineStart++;
                position++;
            }
            char previous = text.charAt(position == 0 ? position : position - 1);
            char current = text.charAt(position);
            if (previous != '\n')
            {
                // The 16 pixel margin is subtracted so the line, plus a possible hyphen, stays
                // inside width. The break is placed before the character at position.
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
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    graphics.drawString(line, x, lineY, 20);
                    lineStart = position;
                    lineY += lineHeight;
                }
            }
            else
            {
                graphics.drawString(text.substring(lineStart, position), x, lineY, 20);
                lineStart = position;
                lineY += lineHeight;
            }
            // Once lineY reaches bottom, drawing stops and the rest of the text is dropped. With y
            // 30, lineHeight 12 and bottom 60, lines are drawn at 30, 42 and 54, and the method
            // returns when lineY reaches 66.
            if (bottom <= lineY)
            {
                return;
            }
            position++;
            if (position >= length - 1)
            {
                break;
            }
        }
        // Draws the unbroken tail. This line is reached only when the loop ends by the break.
        graphics.drawString(text.substring(lineStart, length), x, lineY, 20);
    }

    private void updateWeapon()
    {
        try
        {
            // The slots are cleared before reloading, so a failed load leaves them null. The
            // exception is swallowed.
            buttonImages[10] = null;
            buttonImages[12] = null;
            // With difficulty 2, this loads 440 here and 263 on the next line.
            buttonImages[10] = imageLoader.loadImage(438 + data.difficulty);
            buttonImages[12] = imageLoader.loadImage(260 + (data.difficulty + 1));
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
    private void drawBorder(Graphics graphics, int offset)
    {
        // Clears the cell at the current area's start position. stageEvents holds pairs with the
        // column at mode * 2 and the row at mode * 2 + 1.
        worldGrid[data.stageEvents[data.mode * 2 + 1]][data.stageEvents[data.mode * 2]] = 0;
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
                // The cursor cell is drawn in red whatever it holds.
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
        // Row numbers sit at 70 + row * 6, matching the cell rows above.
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
        // number must not be negative: a '-' character makes Integer.parseInt throw
        // NumberFormatException.
        String text = new Integer(number).toString();
        int length = text.length();
        // Each digit is 5 pixels wide and the last digit ends at x. For 42 at x = 100, '4' is
        // drawn at 90 and '2' at 95.
        for (byte index = 0; index < length; index++)
        {
            graphics.drawImage(cursorImages2[Integer.parseInt(text.substring(index, index + 1))],
                    x - (length - index) * 5 + offsetX, y + offsetY, 20);
        }
    }

    /**
     * Draws a framed box with a marker image in each corner.
     */
    final void drawPanel(Graphics graphics, short x, short y, short width, short height)
    {
        // The +8 and +28 offsets are the same ones the mini map adds to its coordinates.
        drawRect(graphics, 0, 0, 0, x + 8, y + 28, width, height, (byte) 1);
        // The inner rectangles are 3 pixels smaller than the outer border so they stay inside it.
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
        graphics.setColor(red, green, blue);
        // Type 2 and unknown types only set the colour and draw nothing.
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
