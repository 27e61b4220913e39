import com.boragame.utils.j2me.ResourceLoader;
import com.nokia.mid.ui.FullCanvas;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameState
extends FullCanvas {
   short altWidth;
   short altHeight;
   short widthBox = 176;
   short widthBox2;
   int widthScreen;
   int heightScreen;
   GameSettings settings;
   short[] LevelsData;
   byte[] alive;

   byte tileClickedX;
   byte state;
   byte pad;
   byte paint;
   byte blink;
   byte dialogNewItem;
   byte pencil;
   byte item;
   byte unitCursor;
   byte scrollCursor;
   byte touchtmp;
   byte lastKey;
   byte lockToolButton;
   byte dynamics2;
   byte storeCursor;
   byte inputLocked;
   byte blink2;
   byte menuCursor;
   byte stopInput;
   byte dynamics;
   byte storePeople;
   byte badgeGot2;
   byte freeze;
   byte invCursor;
   byte offsetCamera;
   byte promoteID;
   byte overlay;
   byte autoJump;
   byte autoDoor;
   byte invello2;
   byte autoJumpIndex;
   byte padState;
   byte dyingTile;
   short[] evtTriggerID;
   int R;
   int S;
   byte[] invcust;
   byte checkBuyButton;
   byte hintShown;
   byte frameRateFix;
   byte touchData;
   byte repaintContainer;
   byte progressTmp;
   byte _touchRectIndex;
   byte dialogState;
   byte _pageNumber;
   byte evtStartResID;
   byte _ladderInfo;
   byte animSpriteButton;
   byte cursorRow;
   byte _cloudIndex;
   byte _tileStatus;
   short[] touchRects;
   ResourceLoader loader;
   String caption;
   String message;
   Random r;
   Image jungle2;
   Image otherSet;
   Image[] questText;
   Image questText2;
   Image[] heroes;
   Image[] grounds;
   Image[] bricks;
   Image[] enemies;
   Image[] obstacles;
   Image[] textures;
   Image[] photoTimes;
   Image[] photos;
   Calendar cal;
   byte[][] TouchData;
   short[][] EventData;
   GameData name2;
   SlotShopScreen store2;
   StageView map;
   SaveManager sms;

   int frame;
   int stat;
   private int markerX;
   private int markerY;

   public GameState() {
      new ArmorCanvas();
      this.LevelsData = new short[6];
      this.alive = new byte[]{0, 1, 1, 1, 1, 1};
      this.state = 8;
      this.pad = 0;
      this.pencil = 0;
      this.item = 5;
      this.badgeGot2 = 1;
      this.evtTriggerID = new short[]{1, 2, 3, 4, 5, 6, 7, 8};
      this.invcust = new byte[]{0, 0};
      this.touchRects = new short[]{0, 0, 0, 0, 0, 0, 0};
      Runtime.getRuntime();
      this.r = new Random();
      this.questText = new Image[2];
      this.heroes = new Image[38];
      this.grounds = new Image[9];
      this.bricks = new Image[18];
      this.enemies = new Image[8];
      this.obstacles = new Image[2];
      this.textures = new Image[12];
      this.photoTimes = new Image[5];
      this.photos = new Image[2];
      this.cal = Calendar.getInstance();
      this.TouchData = new byte[][]{{15, 15, 15, 15, 15, 15}, {15, 15, 15, 15, 15, 15}, {15, 15, 15, 15, 15, 15},
              {15, 15, 15, 15, 15, 15}, {15, 15, 15, 15, 15, 15}, {15, 15, 15, 15, 15, 15}};
      this.EventData = new short[7][8];
      this.name2 = new GameData();
      this.frame = 0;
      this.stat = 0;
      this.markerX = -500;
      this.markerY = -500;
      this.doInit();
   }

   private void doInit() {
      this.widthScreen = this.getWidth();
      this.heightScreen = 202;
      this.loader = Armor.utils;
      this.settings = Armor.settings;
      this.sms = new SaveManager(this);
      this.sms.saveOrLoad(Armor.sysFlagA, 0);
      // The manager is needed only for this one load, so the reference is dropped.
      this.sms = null;
      this.loadTable();
      // Centers a 176-pixel layout; a 240-wide screen gives (240 - 176) / 2 = 32.
      this.altWidth = (short)((this.widthScreen - 176) / 2);
      if(this.widthScreen == 120) {
         // Widths 121 to 128 leave widthBox2 at 0.
         this.widthBox2 = -4;
      } else if(this.widthScreen > 128) {
         this.widthBox2 = this.altWidth;
      }

      // heightScreen is fixed at 202, so 218 takes the second branch: (218 - 178) / 2 = 20.
      this.altHeight = (short)((this.heightScreen + 16 < 144?this.heightScreen + 16 - 133:this.heightScreen + 16 - 178) / 2);
      if(this.widthScreen > 200) {
         this.frame = 1;

         try {
            this.photos[0] = this.loader.loadImage(118);
            this.photos[1] = this.loader.loadImage(174);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      } else if(this.heightScreen + 16 > 200) {
         this.stat = 1;
      }

   }

   private void loadImages() {
      try {
         this.otherSet = this.loader.loadImage(312);
         this.jungle2 = this.loader.loadImage(112);
         this.photoTimes[0] = this.loader.loadImage(174);
         this.photoTimes[1] = this.loader.loadImage(175);
         int panelWidth = this.photoTimes[1].getWidth();
         int panelHeight = this.photoTimes[1].getHeight();
         // Transform 2 is Sprite.TRANS_MIRROR, giving a mirrored copy of photoTimes[1].
         this.photoTimes[2] = Image.createImage(this.photoTimes[1], 0, 0, panelWidth, panelHeight, 2);
         this.photoTimes[3] = this.loader.loadImage(179);
         this.photoTimes[4] = this.loader.loadImage(180);

         byte j;
         for(j = 0; j <= 9; ++j) {
            // Fills bricks[0..9] from resources 84 to 93.
            this.bricks[j] = this.loader.loadImage(82 + j + 2);
         }

         for(j = 0; j <= 9; ++j) {
            this.textures[j] = this.loader.loadImage(320 + j);
         }

         // Set before flush so the forced repaint shows this loading step.
         this.menuCursor = 1;
         this.flush();
         this.loadCursorImages();
         this.bricks[11] = this.loader.loadImage(104 + 2);
         this.bricks[13] = this.loader.loadImage(0);
         this.bricks[14] = this.loader.loadImage(6);
         this.textures[10] = this.loader.loadImage(283);
         this.questText2 = this.loader.loadImage(339);
         this.menuCursor = 2;
         this.flush();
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
            this.EventData[row][col] = foo.layout[row][col];
         }
      }

      // The table has been copied into EventData, so the source can be collected.
      foo.layout = null;
   }

   /**
    * An entry that reaches zero during this call is not counted until the next call, so
    * pendingAttack clears only once all six were already zero on entry.
    */
   private void updateRecharge() {
      byte itemcounter = 0;

      for(int i = 0; i < 6; ++i) {
         if(this.map.knockback[i] != 0) {
            --this.map.knockback[i];
         } else {
            ++itemcounter;
         }
      }

      if(itemcounter == 6) {
         this.map.pendingAttack = (byte)0;
      }

   }

   final void update() {
      this.updateInput();
      if(this.animSpriteButton != 0 && this.dialogState == 0) {
         this.dialogState = 1;
      } else if(this.animSpriteButton != 0 && this.dialogState == 2) {
         // cursorRow is capped at 15.
         if(this.cursorRow < 15) {
            this.cursorRow++;
         }
      }

      if(this.state != 8 && this.lockToolButton == 0 && this.lastKey == 0) {
         this.cal.setTime(new Date());
         if(this.cal.get(13) != this.touchRects[1]) {
            this.touchRects[1] = (short)this.cal.get(13);
            // Runs once per wall-clock second: Calendar field 13 is SECOND, and touchRects[1]
            // holds the last second seen, so repeated frames within one second skip this block.
            if(this.state == 5 && this.touchRects[4] != 0 && this.touchRects[4] % 40 == 0 && this.tileClickedX != 0 && this.blink2 == 0 && this.name2.timerRange[2] > 0) {
               // touchRects[4] is nonzero and a multiple of 40 here, so this countdown falls at
               // most once every 40 seconds.
               --this.name2.timerRange[2];
               if(this.name2.timerRange[2] == 0) {
                  this.blink2 = 1;
               }

               this.tileClickedX = 5;
            }

            if(this.state == 5) {
               for(short t = 1; t < 6; ++t) {
                  if(this.map.tileCodes[t] != 0 && this.map.waitTimers[t] != 0) {
                     --this.map.waitTimers[t];
                     if(this.map.waitTimers[t] == 0) {
                        // raise the tens digit of the tile code by four, keeping the units digit
                        this.map.tileCodes[t] = (byte)((this.map.tileCodes[t] / 10 + 4) * 10 + this.map.tileCodes[t] % 10);
                     }
                  }
               }
            }

            // The counter runs 0..600 and pays on the tick after 600, so one unit of money every
            // 601 seconds; touchRects[5] below likewise bumps touchRects[6] every 301 seconds.
            if(this.touchRects[4] == 600) {
               ++this.name2.money;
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

            if(this.state == 5 && this.map.pendingAttack == 1) {
               this.updateRecharge();
            }

            if(this.pad != 0) {
               // touchRects[0] goes 0 to 1 on the first second, and pad is cleared on the second
               // one.
               if(this.touchRects[0] == 1) {
                  this.touchRects[0] = 0;
                  if(this.state == 5) {
                     this.tileClickedX = 0;
                  }

                  this.pad = 0;
                  switch(this.state) {
                  case 0:
                     this.tileClickedX = 0;
                     break;
                  case 2:
                     this.store2.state = 5;
                     this.tileClickedX = 0;
                     this.padState = 1;
                     break;
                  case 3:
                     this.store2.state = 6;
                     this.tileClickedX = 0;
                  }
               } else {
                  ++this.touchRects[0];
               }
            }

            if(this.blink == 1) {
               // When the count has reached its target but state is not 0, nothing changes until
               // state becomes 0.
               if(this.touchRects[2] == this.touchRects[3] && this.state == 0) {
                  this.loadStage(5);
                  this.touchRects[2] = 0;
                  this.blink = 2;
               } else if(this.touchRects[2] < this.touchRects[3]) {
                  ++this.touchRects[2];
               }
            }
         }

         if(this.name2 != null) {
            this.tryMoveActor(this.name2.weaponCount[0], this.name2.weaponLevel[0], (byte)0, this.name2.difficulty);
         }

         if(this.frameRateFix == 1) {
            this.clearState();
         } else if(this.frameRateFix == 2) {
            this.restartGame();
         }
      }

      if(this.state != 7 && this.state != 4 && this.repaintContainer == 0) {
         // Set before repaint so no further repaint is requested while it stays 1.
         this.repaintContainer = 1;
         this.repaint();
      }

      // Only stages 0, 3, 5, 7 and 9 advance and show hint text 20; other stages below 10 just
      // clear invcust[1]. hintShown stops this from firing again.
      if(this.touchData == 1 && this.overlay == 0 && this.name2.stage < 10 && this.inputLocked == 0 && this.hintShown == 0 && (this.state == 0 || this.state == 5) && this.tileClickedX != 0) {
         switch(this.name2.stage) {
         case 0:
            this.loadLevelText((byte)20);
            this.name2.stage = 1;
            this.hintShown = 1;
            break;
         case 3:
            this.loadLevelText((byte)20);
            this.name2.stage = 4;
            this.hintShown = 1;
            break;
         case 5:
            this.loadLevelText((byte)20);
            this.name2.stage = 6;
            this.hintShown = 1;
            break;
         case 7:
            this.loadLevelText((byte)20);
            this.name2.stage = 8;
            this.hintShown = 1;
            break;
         case 9:
            this.loadLevelText((byte)20);
            this.name2.stage = 10;
            this.hintShown = 1;
         }

         this.invcust[1] = 0;
      }

      try {
         Thread.sleep((long)(275 - Armor.sysLevel * 50));
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   final void flush() {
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
               this.grounds[i - 1] = this.loader.loadImage(256 + i + 4);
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
