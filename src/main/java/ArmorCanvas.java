/*
 * Runs the menu front end on a full-screen canvas: a logo and intro animation, the main menu, the
 * options, credits and text pages, a yes/no prompt, and a portrait reader shown before a new game.
 * The key callbacks only record the latest key code. update(), called repeatedly from outside,
 * passes those codes through handleInput to handleKey, which changes screenState, menuIndex and
 * promptShown, and then repaints. paint draws the current state and, in the intro states, also
 * advances the frame counters, so each repaint is one animation step. Control passes to the game
 * through Armor's static fields (sceneState, inputLocked, loadSavedGame) and the settings fields
 * it shares with SaveManager and the "Armor" and "Armor_config" record stores.
 */
import com.boragame.utils.j2me.ResourceArchive;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class ArmorCanvas extends FullCanvas {
  int screenWidth;
  int screenHeight;
  /**
   * Word-wrap cursor for drawWrappedText. Because it is static, it survives between calls and is
   * shared by all instances. It is reset to 0 only when the wrap reaches the last character of the
   * text.
   */
  static int lineEnd = 0;
  static int lineStart = 0;
  SoundPlayer soundPlayer;
  /**
   * Slot contents depend on which set was loaded last: the intro images, menu set 0, or the four
   * reader portraits of set 1.
   */
  Image[] images = new Image[9];
  Image[] sprites = new Image[12];
  Image promptImage;
  /**
   * Frame pieces drawn around the 176-pixel layout. Slots 2 and 4 are built at load time rather
   * than read from the archive.
   */
  Image[] borders = new Image[5];
  Image[] logos = new Image[2];
  Image[] dotImage = new Image[1];
  String text;
  ResourceArchive resources;
  /**
   * frame, phase and pauseFrames are animation counters that only paint advances, one step per
   * repaint.
   */
  byte frame;
  byte phase;
  byte pauseFrames;
  /**
   * Horizontal slide distances of the two side pieces in the intro. They grow by 20 per tick until
   * they reach 100, the fully slid-in position.
   */
  byte slideOffset = 20;
  byte slideInset = 20;
  byte blink;
  /**
   * Highlighted main-menu entry. Up and down wrap it within 0 to 5. It also chooses which sub page
   * state 4 shows.
   */
  byte menuIndex;
  byte portraitIndex;
  byte promptShown;
  /**
   * Horizontal offset of the prompt cursor: 0 is YES and 33 is NO. It starts on NO.
   */
  byte cursorOffset = 33;
  /**
   * Vertical offset of the options cursor. Up and down toggle it between 0 (sound row) and 20
   * (speed row).
   */
  byte optionOffset = 20;
  byte subIndex;
  /**
   * -1 logo, 0 slide reveal, 1 flash, 2 character intro, 3 main menu, 4 sub page, 5 reader, 6
   * after hand-off to the game. Neither paint nor handleKey has a case for 6.
   */
  short screenState;
  /**
   * Top-left of the centered 176-pixel layout. Nearly every draw call adds it.
   */
  short originX;
  short originY;
  /**
   * [0] is the last page index, computed by drawTextPage during paint. [1] is the page currently
   * shown.
   */
  byte pageInfo[] = new byte[2];
  SaveManager saveManager;
  Font font;
  int tallScreen = 0;
  int wideScreen = 0;
  /**
   * -500 means no key is waiting. Only the last code is kept, so several presses between two
   * updates collapse into one.
   */
  private int pressedKey;
  private int releasedKey;

  /**
   * Starts in the logo state (-1). The shared archive and sound player live in Armor's static
   * fields, so they are created only by the first canvas and reused by later ones. Both must be
   * assigned before loadImages, which reads them.
   */
  public ArmorCanvas(){
    screenState = -1;
    saveManager = new SaveManager(this);
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    pressedKey = -500;
    releasedKey = -500;
    screenWidth = getWidth();
    // The height is fixed rather than read from the display. Full-screen fills use screenHeight +
    // 16, which is 218.
    screenHeight = 202;
    try{
      if(Armor.imageArchive == null){
        Armor.imageArchive = new ResourceArchive("/all", false);
        Armor.imageArchive.open();
      }
      if(Armor.soundPlayer == null){
        // One slot for each of the 17 clips loaded below, indices 0 to 16.
        Armor.soundPlayer = new SoundPlayer(17);
        try{
          Armor.soundPlayer.loadResource(0, "/sound/1.mid");
          Armor.soundPlayer.loadResource(1, "/sound/bingo.mid");
          Armor.soundPlayer.loadResource(2, "/sound/bomb.mid");
          Armor.soundPlayer.loadResource(3, "/sound/clear.mid");
          Armor.soundPlayer.loadResource(4, "/sound/gr.mid");
          Armor.soundPlayer.loadResource(5, "/sound/light.mid");
          Armor.soundPlayer.loadResource(6, "/sound/ma2_logo.mid");
          Armor.soundPlayer.loadResource(7, "/sound/machine.mid");
          Armor.soundPlayer.loadResource(8, "/sound/missile.mid");
          Armor.soundPlayer.loadResource(9, "/sound/move.mid");
          Armor.soundPlayer.loadResource(10, "/sound/over.mid");
          Armor.soundPlayer.loadResource(11, "/sound/pro.mid");
          Armor.soundPlayer.loadResource(12, "/sound/raida.mid");
          Armor.soundPlayer.loadResource(13, "/sound/select.mid");
          Armor.soundPlayer.loadResource(14, "/sound/shotgun.mid");
          Armor.soundPlayer.loadResource(15, "/sound/slot.mid");
          Armor.soundPlayer.loadResource(16, "/sound/typing.mid");
        }catch(Exception ex){
          ex.printStackTrace();
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    resources = Armor.imageArchive;
    soundPlayer = Armor.soundPlayer;
    loadImages();
  }

  /**
   * Reads the settings of "ArmorSys", hands the sound byte to the player, and loads the images
   * for the current Armor.sceneState. Mode 1 plays the logo and intro sequence. Any
   * other mode jumps straight to the main menu (state 3) with the side panels already fully slid
   * in (100). It also picks the 176-pixel-wide layout origin and the wide or tall screen flags.
   */
  private void loadImages(){
    saveManager.saveOrLoad((byte)1, (byte)1);
    try{
      soundPlayer.setEnabled(Armor.soundOn != 0);
      if(Armor.sceneState == 1){
        // Loads sprites 0 to 10 and, for the first six passes, images 0 to 5 for the intro states.
        for(byte i = 0; i < 11; i++){
          sprites[i] = resources.loadImage(285 + i);
          if(i < 6) images[i] = resources.loadImage(276 + i);
        }
        images[7] = resources.loadImage(298);
        images[8] = resources.loadImage(391);
        logos[0] = resources.loadImage(313);
        logos[1] = resources.loadImage(169);
        soundPlayer.play(6);
      } else{
        screenState = 3;
        loadImageSet((byte)0);
        // Menu set 0 does not fill sprites 5 to 7, which the menu still draws, so they are loaded
        // here from the same entries the intro uses.
        for(byte i = 5; i < 8; i++) sprites[i] = resources.loadImage(285 + i);
        slideOffset = slideInset = 100;
      }
      borders[0] = resources.loadImage(174);
      borders[1] = resources.loadImage(175);
      int upperEdgeWidth = borders[1].getWidth();
      int upperEdgeHeight = borders[1].getHeight();
      // borders[2] and borders[4] are mirrored copies of borders[1] and borders[3]. They give the
      // left-hand versions of the right-hand edge pieces.
      borders[2] = Image.createImage(borders[1], 0, 0, upperEdgeWidth, upperEdgeHeight, Sprite.TRANS_MIRROR);
      borders[3] = resources.loadImage(177);
      int lowerEdgeWidth = borders[3].getWidth();
      int lowerEdgeHeight = borders[3].getHeight();
      borders[4] = Image.createImage(borders[3], 0, 0, lowerEdgeWidth, lowerEdgeHeight, Sprite.TRANS_MIRROR);
      // Centers the 176-pixel layout horizontally. For example, a width of 176 gives 0 and a width
      // of 240 gives 32.
      originX = (short)((screenWidth - 176) / 2);
      // (218 - 178) / 2 = 20. Most draws subtract 20 again, so with this default a layout y of 0
      // lands at screen y 0.
      originY = (short)((screenHeight + 16 - 178) / 2);
      // Wider screens shift the layout up 20 and load the tile used for the side background
      // pattern in paint.
      if(screenWidth > 200){
        wideScreen = 1;
        originY -= 20;
        dotImage[0] = resources.loadImage(118);
      } else if(screenHeight + 16 > 200) tallScreen = 1;
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Releases the old stage images before loading new ones, and calls gc in between so both sets
   * are never held at once. Set 0 is the menu set. Set 1 is the reader set, which only fills
   * images[0..3] for the four portraits shown by portraitIndex.
   */
  private void loadImageSet(byte imageSet){
    // Drop the references first so that the gc call below can reclaim the old images before the
    // new ones are decoded.
    promptImage = null;
    for(byte i = 0; i < 11; i++){
      // Set 1 clears sprites 0 to 10. Set 0 clears 0 to 4 and 8 to 10 but keeps 5 to 7, which the
      // menu goes on drawing. images 0 to 6 are always cleared, while images 7 and 8 are left for
      // the menu paint to release.
      if(imageSet == 1 || imageSet == 0 && i < 5 || i > 7) sprites[i] = null;
      if(i < 7) images[i] = null;
    }
    System.gc();
    try{
      // Loaded for both sets, though only the menu prompt draws it.
      promptImage = resources.loadImage(382);
      if(imageSet == 0){
        images[6] = resources.loadImage(2);
        for(byte i = 0; i < 9; i++){
          // Slot 3 comes from a different archive entry than its neighbours. The menu uses
          // images[3] as both the yes/no cursor and the options cursor.
          if(i < 6) images[i] = i == 3 ? resources.loadImage(1) : resources.loadImage(314 + i);
          // Passes 5 to 7 are redirected to sprites 9 to 11 so that the kept sprites 5 to 7 are
          // not overwritten. For example, pass 6 stores entry 336 in sprites[10].
          sprites[i >= 5 && i <= 7 ? 4 + i : i] = resources.loadImage(330 + i);
        }
        // The result is discarded, so this load only matters for any side effect of loadImage.
        resources.loadImage(436);
      } else{
        for(byte i = 0; i < 4; i++) images[i] = resources.loadImage(383 + i);
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * One tick of the menu loop. Input is handled first so the repaint shows its effect. States
   * below 3 repaint every tick because paint drives their animation. Menu states repaint only on
   * key release, through refreshIfReady. serviceRepaints makes the paint finish before the 100 ms
   * sleep, which gives about ten ticks a second.
   */
  final void update(){
    handleInput();
    if(screenState < 3){
      repaint();
      serviceRepaints();
    }
    try{
      Thread.sleep(100L);
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  protected final void keyReleased(int keyCode){
    releasedKey = keyCode;
  }

  /**
   * Each stored code is read and reset to -500 before it is handled, so each key event acts once.
   * The press is handled before the release-driven repaint.
   */
  private void handleInput(){
    int pressed = pressedKey;
    pressedKey = -500;
    handleKey(pressed);
    int released = releasedKey;
    releasedKey = -500;
    refreshIfReady(released);
  }

  /**
   * Only menu states (3 and above) repaint here. The intro states already repaint on every update.
   */
  private void refreshIfReady(int key){
    if(key == -500) return;
    // While inputLocked is 1, a hand-off to the game is pending, and menu repaints are suppressed.
    if(Armor.inputLocked == 1) return;
    if(screenState >= 3){
      repaint();
      Armor.inputLocked = 0;
    }
  }

  protected final void keyPressed(int keyCode){
    pressedKey = keyCode;
  }

  /**
   * Key codes used: -1 up, -2 down, -3 left, -4 right, -5 select, -6 left soft key, -7 right soft
   * key, and the digit characters '1' to '3'. Any exception is printed and the key is dropped.
   */
  private void handleKey(int key){
    if(key == -500) return;
    try{
      // While the confirmation overlay is open it takes all keys
      if(promptShown == 1){
        switch(key){
          case -4: // Right arrow -> select NO
            cursorOffset = 33;
            soundPlayer.play(9);
            break;
          case -3: // Left arrow -> select YES
            cursorOffset = 0;
            soundPlayer.play(9);
            break;
          case -6: // Left soft key or select -> confirm
          case -5:
            if(cursorOffset == 0){
              // YES selected
              loadText((byte)8);
              loadImageSet((byte)1);
              screenState = 5;
              promptShown = 0;
              soundPlayer.play(11);
            } else{
              // NO selected -> close overlay
              promptShown = 0;
              soundPlayer.play(13);
            }
            break;
          default:
            break;
        }
        // Handle soft keys for overlay
        if(key == -7 || (key == -5 && cursorOffset == 58)){
          try{
            promptShown = 0;
            soundPlayer.play(13);
          }catch(Exception ex){ ex.printStackTrace(); }
        }
        // Returning here keeps overlay keys from also acting on the menu underneath.
        return;
      }
      switch(screenState){
        // Any key during the slide, flash or character intro skips straight to the main menu. The
        // logo state (-1) has no case, so keys are ignored there.
        case 0:
        case 1:
        case 2:
          soundPlayer.stop();
          loadImageSet((byte)0);
          screenState = 3;
          return;
        case 3: // Main menu
          /* Keypad navigation: -1 = up, -2 = down */
          switch(key){
            case -1: // up
              // Wraps at the ends: up from 0 gives 5 and down from 5 gives 0.
              menuIndex = (byte)(menuIndex > 0 ? menuIndex - 1 : 5);
              soundPlayer.play(9);
              return;
            case -2: // down
              menuIndex = (byte)(menuIndex < 5 ? menuIndex + 1 : 0);
              soundPlayer.play(9);
              return;
          }
          // Every key other than up or down acts on the highlighted entry.
          switch(menuIndex){
            case 0:
              if(key == -5 || key == -6 || key == '1'){
                try{
                  // Opened with create set, so the store always exists. With no records it goes
                  // straight to the reader. Otherwise it opens the yes/no overlay, whose YES
                  // branch runs the same new-game steps.
                  RecordStore saveStore = RecordStore.openRecordStore("Armor", true);
                  if(saveStore.getNumRecords() < 1){
                    loadText((byte)8);
                    loadImageSet((byte)1);
                    screenState = 5;
                    soundPlayer.play(11);
                  } else{
                    promptShown = 1;
                    soundPlayer.play(13);
                  }
                  saveStore.closeRecordStore();
                }catch(Exception ex){
                  System.out.println(ex);
                }
              }
              break;
            case 1:
              if(key == -5 || key == -6 || key == '2'){
                try{
                  RecordStore saveStore = RecordStore.openRecordStore("Armor", true);
                  // Continue with no save falls back to starting a new game. With a save, it sets
                  // sceneState 4 and loadSavedGame 1, and inputLocked 1 signals that the game should take over.
                  if(saveStore.getNumRecords() < 1){
                    loadText((byte)8);
                    loadImageSet((byte)1);
                    screenState = 5;
                    soundPlayer.play(11);
                  } else{
                    text = "";
                    Armor.sceneState = 4;
                    Armor.loadSavedGame = 1;
                    Armor.inputLocked = 1;
                    soundPlayer.play(13);
                  }
                  saveStore.closeRecordStore();
                }catch(Exception ex){
                  ex.printStackTrace();
                }
              }
              break;
            case 2:
            case 4:
            case 5:
              // Entries 2, 4 and 5 all load text file 11 before opening the sub page. Of the
              // three, only entry 2 draws that text.
              if(key == -5 || key == -6 || key == '3'){
                loadText((byte)11);
                screenState = 4;
                soundPlayer.play(13);
              }
              break;
            case 6:
              screenState = 4;
              soundPlayer.play(13);
              break;
            case 3:
              // Puts the options cursor on the sound row for any key that is not up or down,
              // before the confirming key is checked.
              optionOffset = 0;
              if(key == -5 || key == -6 || key == '3'){
                screenState = 4;
                soundPlayer.play(13);
              }
              break;
          }
          break;
        case 4: // Options / text view
          // pageInfo[0] comes from the last paint, so the scroll limit matches the page count of
          // the text shown on screen.
          if(menuIndex == 2){
            // Scroll the text page with up/down
            if(key == -2 && pageInfo[0] > pageInfo[1]){
              pageInfo[1]++;
              soundPlayer.play(9);
            } else if(key == -1 && pageInfo[1] > 0){
              pageInfo[1]--;
              soundPlayer.play(9);
            }
          }
          switch(menuIndex){
            case 3: // Options menu navigation
              if(key == -1){ // up
                // Up and down both flip between 0 and 20, so only the two rows are reachable with
                // them.
                optionOffset = (byte)(optionOffset == 0 ? 20 : 0);
                soundPlayer.play(9);
              } else if(key == -2){ // down
                optionOffset = (byte)(optionOffset == 20 ? 0 : 20);
                soundPlayer.play(9);
              } else if(key == -3){                              // left
                if(optionOffset == 40){
                  Armor.vibrationOn = 0;
                  saveManager.saveOrLoad((byte)0, (byte)1);
                } else if(optionOffset == 20 && Armor.gameSpeed > 0){
                  Armor.gameSpeed--;
                  saveManager.saveOrLoad((byte)0, (byte)1);
                } else if(optionOffset == 0){
                  Armor.soundOn = 0;
                  Armor.soundPlayer.setEnabled(false);
                  saveManager.saveOrLoad((byte)0, (byte)1);
                }
                soundPlayer.play(9);
              } else if(key == -4){                              // right
                if(optionOffset == 40){
                  Armor.vibrationOn = 1;
                  saveManager.saveOrLoad((byte)0, (byte)1);
                } else if(optionOffset == 20 && Armor.gameSpeed < 4){
                  Armor.gameSpeed++;
                  saveManager.saveOrLoad((byte)0, (byte)1);
                } else if(optionOffset == 0){
                  Armor.soundOn = 1;
                  soundPlayer.setEnabled(true);
                  saveManager.saveOrLoad((byte)0, (byte)1);
                }
                soundPlayer.play(9);
              }
              break;
            case 4: // Credits page
              // Opened without create, so a missing store throws and is only printed. When record
              // 1 exists, its first byte is read and then discarded.
              if(key == -6 || key == -5){
                try{
                  RecordStore saveStore = RecordStore.openRecordStore("Armor", false);
                  if(saveStore.getNumRecords() >= 1){
                    ByteArrayInputStream ins = new ByteArrayInputStream(saveStore.getRecord(1));
                    DataInputStream din = new DataInputStream(ins);
                    din.readByte();
                  }
                  saveStore.closeRecordStore();
                }catch(Exception ex){
                  ex.printStackTrace();
                }
              }
              break;
            case 5: // Exit game page
              // Setting sceneState 6 is left for the code that polls Armor. The '2' key returns to
              // the main menu.
              if(key == -5 || key == -6 || key == '1'){
                Armor.sceneState = 6;
              } else if(key == '2'){
                screenState = 3;
              }
              break;
            case 6: // Three-way selection
              // Wraps within 0 to 2 in the same way as the main menu.
              if(key == -1){
                subIndex = (byte)(subIndex > 0 ? subIndex - 1 : 2);
                soundPlayer.play(9);
              } else if(key == -2){
                subIndex = (byte)(subIndex < 2 ? subIndex + 1 : 0);
                soundPlayer.play(9);
              }
              break;
          }
          // The right soft key leaves any sub page and resets the page, the portrait and the text
          // before returning to the menu.
          if(key == -7){
            // Persist configuration only for options page (menuIndex 3)
            if(menuIndex == 3){
              RecordStore configStore = null;
              try{
                configStore = RecordStore.openRecordStore("Armor_config", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream configOut = new DataOutputStream(baos);
                // Three bytes in a fixed order: sound, speed, vibration. Any code that reads
                // "Armor_config" must use the same order. Record 1 is replaced, or added when the
                // store is empty.
                configOut.writeByte(Armor.soundOn);
                configOut.writeByte(Armor.gameSpeed);
                configOut.writeByte(Armor.vibrationOn);
                if(configStore.getNumRecords() < 1) configStore.addRecord(baos.toByteArray(), 0, baos.size());
                else configStore.setRecord(1, baos.toByteArray(), 0, baos.size());
                // Both streams are closed before the store is released.
                baos.close();
                configOut.close();
                configStore.closeRecordStore();
              }catch(Exception ex){
                ex.printStackTrace();
                // a failed write still releases the store
                try{
                  if(configStore != null) configStore.closeRecordStore();
                }catch(Exception closed){}
              }
            }
            pageInfo[1] = 0;
            portraitIndex = 0;
            screenState = 3;
            text = "";
            soundPlayer.play(13);
          }
          break;
        case 5: // Reader screen
          // The select key advances the reader page while more pages remain. Any other key, or
          // select on the last page, moves on to the next portrait and reloads the text, up to
          // three times. After that, the key hands off to the game in mode 4 with no saved state.
          // Checking inputLocked makes this happen only once.
          if(key == -5 && pageInfo[0] > pageInfo[1]){
            // Turning a page also moves to the next portrait, up to index 3.
            pageInfo[1]++;
            if(portraitIndex < 3) portraitIndex++;
            soundPlayer.play(13);
          } else if(portraitIndex < 3){
            text = "";
            portraitIndex++;
            loadText((byte)8);
          } else if(Armor.inputLocked == 0){
            text = "";
            // State 6 has no paint or key case, so the canvas stays idle while the game takes
            // over.
            screenState = 6;
            Armor.inputLocked = 1;
            Armor.sceneState = 4;
            Armor.loadSavedGame = 0;
            soundPlayer.play(13);
          }
          break;
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Reads "/<fileNumber>.dat" from the jar and keeps the part before the first '&'. If the file has no
   * '&', substring(0, -1) throws, the exception is only printed, and text keeps its previous
   * value. The available() call is trusted to give the whole length.
   */
  private void loadText(byte fileNumber){
    DataInputStream dis = null;
    try{
      // The name is built from the number, so for example fileNumber 8 reads "/8.dat".
      dis = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append((int)fileNumber).append(".dat").toString()));
      byte data[] = new byte[dis.available()];
      dis.readFully(data);
      // Decoded with the platform default character encoding.
      String content = new String(data);
      String fileText = content;
      short separator = (short)(fileText.indexOf("&"));
      text = fileText.substring(0, separator);
    }catch(Exception ex){
      ex.printStackTrace();
    }finally{
      try{
        if(dis != null) dis.close();
      }catch(Exception ex){
        ex.printStackTrace();
      }
    }
  }

  /**
   * Draws the current page of the text field. With topY == 48 it draws fixed 16-character slices, 8
   * per page, starting at slice pageInfo[1]*8. With any other topY it hands the whole text to
   * drawWrappedText once and stops. It also sets pageInfo[0] to the last page index, which the
   * scroll keys compare against.
   */
  private void drawTextPage(Graphics g1, short topY){
    // Counts full 16-character slices, with 8 per page. For example, 200 characters give 12 full
    // slices and pageInfo[0] = 12 / 8 = 1, which is two pages.
    byte lines = (byte)(text.length() / 16);
    pageInfo[0] = (byte)(lines / 8);
    g1.setColor(255, 255, 255);
    byte start = 0;
    int startIdx = pageInfo[1] * 8;
    // Walks the 8 slices of the current page, from pageInfo[1] * 8 to one less than pageInfo[1] *
    // 8 + 8.
    for(byte i = (byte)(start + startIdx); i < (byte)(start + 8 + pageInfo[1] * 8); i = (byte)(i + 1)){
      if(topY != 48){
        // On the first pass the row offset is 0, so the wrapped text starts at topY - 20 +
        // originY. For the reader (topY 85) that is 65 + originY, with a width of 110, a bottom of
        // 175 and 14-pixel lines.
        drawWrappedText(g1, text, 33 + originX, topY - 20 + (i - pageInfo[1] * 8) * 13 + originY, 110, 175, 14);
        break;
      }
      // Anchor 17 centers each slice horizontally on x = 88 and aligns its top. A slice past the
      // last full one draws whatever remains and ends the page. With 200 characters, slice 12 is
      // characters 192 to 199.
      if(i < lines) g1.drawString(text.substring(0 + i * 16, 16 + i * 16), 88, topY + (i - pageInfo[1] * 8) * 13 + originY, 17);
      else{
        g1.drawString(text.substring(i * 16), 88, topY + (i - pageInfo[1] * 8) * 13 + originY, 17);
        break;
      }
    }
  }

  /**
   * Advances lineEnd one character at a time and draws a line when the character before it is a
   * newline or when the run from lineStart is wider than width - 16. It stops once lineY reaches
   * clipBottom and leaves the saved cursor at the break, so the next call continues from there
   * instead of from the start of text.
   */
  private static void drawWrappedText(Graphics g, String text, int x, int y, int width, int clipBottom, int lineHeight){
    // Wrap position is kept in lineStart/lineEnd across calls
    int lineY = y;
    int maxY = clipBottom;
    final int len = text.length();
    for(;;){
      if(lineEnd == -1) break;
      if(lineEnd == len - 1){
        g.drawString(text.substring(lineStart, len), x, lineY, 20);
        lineEnd = lineStart = 0;
        return;
      }
      // Skips a space at the start of a line so that wrapped lines do not begin with a blank.
      if(text.charAt(lineStart) == ' '){
        lineStart++;
        lineEnd++;
      }
      // charBeforeBreak is the character before the candidate break and charAtBreak the one at it. At lineEnd 0 both
      // read index 0.
      char charBeforeBreak = text.charAt(lineEnd == 0 ? lineEnd : lineEnd - 1);
      char charAtBreak = text.charAt(lineEnd);
      if(charBeforeBreak == '\n'){
        g.drawString(text.substring(lineStart, lineEnd), x, lineY, 20);
        lineY += lineHeight;
        lineStart = lineEnd;
      } else if(g.getFont().substringWidth(text, lineStart, lineEnd - lineStart) > width - 16){
        String line;
        // A hyphen is added only when the break falls between two ASCII letters, that is, inside a
        // word.
        if(((charBeforeBreak >= 'A') && (charBeforeBreak <= 'Z') || ((charBeforeBreak >= 'a') && (charBeforeBreak <= 'z'))) && ((charAtBreak >= 'A') && (charAtBreak <= 'Z') || ((charAtBreak >= 'a') && (charAtBreak <= 'z')))) line = new StringBuffer().append(text.substring(lineStart, lineEnd)).append("-").toString();
        else line = text.substring(lineStart, lineEnd);
        g.drawString(line, x, lineY, 20);
        lineY += lineHeight;
        lineStart = lineEnd;
      }
      // Stops once the next line would start at or below clipBottom, saving the break position for
      // the next call.
      if(maxY <= lineY){
        lineStart = lineEnd;
        break;
      }
      // Moves the candidate break one character forward.
      lineEnd++;
    }
  }

  public final void paint(Graphics g1){
    try{
      g1.setColor(0, 0, 0);
      g1.setFont(font);
      // Clears the whole display, using the fixed full height of 218.
      g1.fillRect(0, 0, screenWidth, screenHeight + 16);
      if(wideScreen == 1){
        // Wide screens get 11 rows by 4 columns of the tile on each side of the layout. The
        // right-hand block is 260 pixels to the right of the left one. Anchor 3 centers each tile
        // on its point.
        for(int i = 0; i < 11; i++) for(int j = 0; j < 4; j++){
          g1.drawImage(dotImage[0], -72 + j * 20 + originX, -11 + originY + 20 + i * 20 - 20, 3);
          g1.drawImage(dotImage[0], -72 + j * 20 + originX + 260, -11 + originY + 20 + i * 20 - 20, 3);
        }
      }
      // Clips drawing to the 176-pixel layout. Wide screens get a taller 240-pixel window.
      if(wideScreen == 1) g1.setClip(originX, -20 + originY - 20, 176, 240);
      else g1.setClip(0 + originX, 0 + originY - 20, 176, 205);
      if(promptShown == 0){
        g1.setColor(0, 0, 0);
        g1.fillRect(originX, -20 + originY - 20, 176, 242);
      }
      switch(screenState){
        case -1: // Logo
          // Frames 0 to 19 draw the logo screen, with sound 6 on frame 19. Frames 20 to 41 draw
          // images[7], adding images[8] after frame 25. Frame 42 moves to state 0 and starts sound
          // 0, about 4.2 seconds in at 100 ms per tick.
          if(frame < 20){
            g1.setColor(194, 21, 133);
            g1.fillRect(originX, -20 + originY - 20, 176, 242);
            g1.setColor(255, 255, 255);
            g1.fillArc(50 + originX, 45 + originY + 20 - 10 - 10, 75, 75, 0, 360);
            g1.setColor(255, 130, 206);
            g1.drawArc(30 + originX, 25 + originY + 20 - 20, 115, 115, 0, 360);
            g1.drawArc(10 + originX, 5 + originY + 20 - 20, 155, 155, 0, 360);
            g1.drawArc(-10 + originX, -15 + originY + 20 - 20, 195, 195, 0, 360);
            g1.drawImage(logos[0], 88 + originX, 86 + originY + 20 - 20, 3);
            g1.drawImage(logos[1], 120 + originX, 165 + originY + 10 - 20, 3);

            if(frame == 19){
              try{
                soundPlayer.play(6);
              }catch(Exception ex){
                ex.printStackTrace();
              }
            }
          } else{
            g1.drawImage(images[7], screenWidth / 2, screenHeight / 2 - 20, 3);
            if(frame > 25) g1.drawImage(images[8], screenWidth / 2 + 45, screenHeight / 2 - 13 - 20, 3);
          }
          frame++;
          if(frame == 42){
            frame = 0;
            screenState = 0;
            try{
              soundPlayer.play(0);
            }catch(Exception ex){
              ex.printStackTrace();
            }
          }
          break;
        case 0: // Intro slide
          // Reveal in two sweeps. While phase is 0, frames 0 to 8 open a 20-pixel column at x =
          // frame * 20. Then frame counts down while phase counts up, and the clip starts at frame
          // * 20 with width 20 * (phase - 1). Traced: phase 1, frame 8 has width 0; phase 2, frame
          // 7 has width 20 at x 140; and so on to phase 9, frame 0 with width 160 at x 0. On the
          // next tick the state moves on.
          if(frame < 9 && phase == 0){
            g1.setClip(0 + frame * 20 + originX, 0 + originY - 20, 20, 146);
            frame++;
          } else if(frame > 0){
            phase++;
            frame--;
            g1.setClip(frame * 20 + originX, 0 + originY - 20, 20 * (phase - 1), 146);
          } else{
            screenState = 1;
            phase = 0;
          }
          g1.drawImage(images[0], screenWidth / 2, (screenHeight + 16) / 2 - 20, 3);
          break;
        case 1: // Intro flash
          // Frame 0 flashes white. Frames 1 to 9 alternate images[3] and images[2], one 10 pixels
          // higher than the other, as phase toggles. Frame 10 draws nothing. Frames 11 to 16 draw
          // images[1], adding images 4 and 5 from frame 13. Frame 17 returns before the increment,
          // so the reset frame stays 0.
          if(frame == 0){
            g1.setColor(255, 255, 255);
            g1.fillRect(0, 0, screenWidth, screenHeight + 16);
          } else if(frame < 10){
            g1.drawImage(images[3 - phase], 0 + originX, 89 - phase * 10 + originY - 20, 6);
            if(phase == 0) phase = 1;
            else phase = 0;
          } else if(frame > 10 && frame < 17){
            g1.drawImage(images[1], 76 + originX, 89 + originY - 20, 6);
            if(frame > 12){
              g1.drawImage(images[4], 114 + originX, 62 + originY - 20, 6);
              g1.drawImage(images[5], 150 + originX, 96 + originY - 20, 6);
            }
          } else if(frame == 17){
            screenState = 2;
            frame = 0;
            phase = 0;
            return;
          }
          frame++;
          break;
        case 2: // Intro character
          // First ticks: while frame is 0, phase steps 0 to 3 and shows sprites 0 to 3 in place.
          // Frames 1 to 4 then move sprites[3] down 20 pixels per tick. After that, sprites[5] is
          // shown for five pause ticks before the side pieces slide in.
          if(frame < 5) g1.drawImage(sprites[phase], 116 + originX, 89 + frame * 20 + originY - 20, 6);
          else if(pauseFrames < 5){
            g1.drawImage(sprites[5], 8 + originX, 130 + originY - 20, 6);
            pauseFrames++;
          } else{
            g1.drawImage(sprites[5], 8 + originX, 130 + originY - 20, 6);
            g1.drawImage(sprites[6], 8 - sprites[6].getWidth() + slideOffset + originX, 30 + originY - 20, 20);
            g1.drawImage(sprites[7], 176 - slideInset + originX, 46 + originY - 20, 20);
          }
          g1.drawImage(sprites[4], 93 + originX, 128 + originY - 20, 6);
          if(phase < 3 && frame == 0) phase++;
          else if(frame < 5){
            phase = 3;
            frame++;
          } else if(pauseFrames == 5 && slideOffset < 100){
            slideOffset += 20;
            slideInset += 20;
          } else if(pauseFrames == 5){
            g1.drawImage(sprites[10], 90 + originX, 70 + originY - 20, 3);
            g1.drawImage(sprites[8], 0 + originX, 82 + originY - 20, 20);
            g1.setColor(31, 124, 16);
            g1.fillRect(0 + originX, 146 + originY - 20, 176, 10);
            if(blink == 0){
              g1.drawImage(sprites[9], 88 - sprites[9].getWidth() / 2 + originX, 148 + originY - 20, 20);
              blink = 1;
            } else blink = 0;
          }
          break;
        case 3: // Main menu
          // Releases the logo images the first time the menu is painted.
          if(images[7] != null) images[7] = null;
          if(images[8] != null) images[8] = null;
          g1.drawImage(sprites[5], 8 + originX, 130 + originY - 20, 6);
          // The cursor moves 12 pixels per entry. For example, menuIndex 2 puts it at y 93 +
          // originY.
          g1.drawImage(images[4], 96 + originX, 65 + menuIndex * 12 + originY + 24 - 20, 20);
          g1.drawImage(images[0], 108 + originX, 68 + originY + 24 - 20, 20);
          // Side pieces are drawn at their fully slid position of 100, matching the end of the
          // intro.
          g1.drawImage(sprites[6], 8 - sprites[6].getWidth() + 100 + originX, 30 + originY - 20, 20);
          g1.drawImage(sprites[7], 76 + originX, 46 + originY - 20, 20);
          // The menu paint clears inputLocked, which re-enables key-release repaints.
          Armor.inputLocked = 0;
          if(promptShown == 1){
            g1.drawImage(promptImage, screenWidth / 2, (screenHeight + 16) / 2 - 20, 3);
            // The cursor sits 26 pixels left of center for YES (offset 0) and 7 pixels right for
            // NO (offset 33).
            g1.drawImage(images[3], screenWidth / 2 - 26 + cursorOffset, (screenHeight + 16) / 2 + 26 - 20, 3);
          }
          break;
        case 4: // Sub-menu (options / text view)
          g1.drawImage(sprites[5], 8 + originX, 130 + originY - 20, 6);
          g1.drawImage(images[1], 8 + originX, 28 + originY - 20, 20);
          g1.setColor(66, 57, 49);
          g1.fillRoundRect(60 + originX, 31 + originY - 20, 62, 11, 8, 8);
          switch(menuIndex){
            case 0:
              break;
            case 1:
              break;
            case 2:
              drawTextPage(g1, (short)48);
              // The up marker appears when the view is past the first page, and the down marker
              // when it is not on the last page.
              if(pageInfo[1] != 0) g1.drawImage(sprites[9], 152 + originX, 60 + originY - 20, 20);
              if(pageInfo[0] != pageInfo[1]) g1.drawImage(sprites[10], 152 + originX, 173 + originY - 20, 20);
              break;
            case 3: // Options menu rendering
              g1.setColor(255, 255, 255);

              g1.drawImage(sprites[9], 30 + originX + 25, 58 + originY + 20 - 20, 20);
              g1.drawImage(sprites[10], 30 + originX + 25, 128 + originY + 20 - 20, 20);

              g1.drawImage(sprites[0], 40 + originX + 25, 72 + originY + 20 - 20, 20);
              g1.drawImage(sprites[1], 40 + originX + 25, 92 + originY + 20 - 20, 20);
              // Cursor y is 72 + optionOffset, so offsets 0 and 20 line up with the rows at 72 and
              // 92.
              g1.drawImage(images[3], 30 + originX + 25, 44 + optionOffset + 28 + originY + 20 - 20, 20);
              g1.drawImage(Armor.soundOn == 0 ? sprites[3] : sprites[4], 74 + originX + 25, 72 + originY + 20 - 20, 20);
              // Draws gameSpeed + 1 bars, 5 pixels apart, so speeds 0 to 4 show 1 to 5 bars.
              for(byte i = 0; i <= Armor.gameSpeed; i++)
                g1.drawImage(sprites[11], 74 + i * 5 + originX + 25, 94 + originY + 20 - 20, 20);
              break;
            case 4:
              g1.setColor(255, 255, 0);
              // Credit lines are fixed strings placed 15 pixels apart.
              g1.drawString("Produced by Demo Studio", 10 + originX + 25, 30 + originY + 40 - 20, 20);
              g1.drawString("SampleWorks", 10 + originX + 25, 45 + originY + 40 - 20, 20);
              g1.drawString("support@studio.example", 10 + originX + 25, 60 + originY + 40 - 20, 20);
              g1.drawString("02)555-0100", 10 + originX + 25, 75 + originY + 40 - 20, 20);
              g1.drawString("plan:planner01", 10 + originX + 25, 90 + originY + 40 - 20, 20);
              g1.drawString("program:coder01", 10 + originX + 25, 105 + originY + 40 - 20, 20);
              g1.drawString("graphic:artist01", 10 + originX + 25, 120 + originY + 40 - 20, 20);
              break;
            case 5:
              break;
          }
          // Clips to the 57 by 11 title strip. images[0] is shifted up 12 pixels per menuIndex, so
          // a different 12-pixel band of it shows for each entry. For example, menuIndex 3 draws
          // it at y 33 - 36.
          g1.setClip(64 + originX, 33 + originY - 20, 57, 11);
          if(menuIndex == 2) g1.drawImage(images[0], 105 + originX, 33 - menuIndex * 12 + originY - 20, 17);
          else if(menuIndex == 3) g1.drawImage(images[0], 99 + originX, 33 - menuIndex * 12 + originY - 20, 17);
          else if(menuIndex == 4) g1.drawImage(images[0], 101 + originX, 33 - menuIndex * 12 + originY - 20, 17);
          else if(menuIndex == 5){
            g1.drawImage(images[0], 66 + originX, 35 - menuIndex * 12 + originY - 20, 20);
            // The exit question uses fixed screen coordinates without originX or originY.
            g1.setClip(70, 90, 100, 100);
            g1.setColor(255, 255, 255);
            g1.drawString("Do you exit", 70, 90, 0);
            g1.drawString("the game?", 70, 120, 0);
            g1.setColor(6, 250, 44);
            g1.drawString("1.YES", 70, 155, 0);
            g1.drawString("2.NO", 110, 155, 0);
          } else if(menuIndex == 6) g1.drawImage(images[0], 66 + originX, 35 - menuIndex * 12 + originY - 20, 20);
          // Restores the layout clip so the frame border below is not cut to the title strip.
          if(wideScreen == 1) g1.setClip(originX, -20 + originY - 20, 176, 240);
          else g1.setClip(0 + originX, 0 + originY - 20, 176, 205);
          break;
        case 5: // Reader screen
          // portraitIndex selects the portrait, 0-3, matching images[0..3] from stage set 1.
          g1.drawImage(images[portraitIndex], 88 + originX, 32 + originY - 20, 17);
          drawTextPage(g1, (short)85);
          break;
        default:
          break;
      }
      // Draws the frame for the menu states, and for the last part of the intro once the pause has
      // finished. Right-hand pieces sit at x 168 and their mirrored copies at x 0.
      if(screenState > 2 || screenState == 2 && pauseFrames == 5){ // Frame border
        g1.drawImage(borders[0], 0 + originX, 0 + originY - 20, 20);
        if(tallScreen == 1){
          // On tall screens a 10-pixel black band is drawn over the top edge of the layout, after
          // the first top piece is drawn.
          g1.setColor(0, 0, 0);
          g1.fillRect(0, originY - 20, screenWidth, 10);
        }
        g1.drawImage(borders[0], 0 + originX, 190 + originY - 20, 20);
        g1.drawImage(borders[2], 0 + originX, 28 + originY - 20, 20);
        g1.drawImage(borders[1], 168 + originX, 28 + originY - 20, 20);
        g1.drawImage(borders[4], 0 + originX, 140 + originY - 20, 20);
        g1.drawImage(borders[3], 168 + originX, 140 + originY - 20, 20);
        g1.drawImage(borders[4], 0 + originX, 200 + originY - 20, 20);
        g1.drawImage(borders[3], 168 + originX, 200 + originY - 20, 20);
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Stops any playing clip when the canvas is hidden.
   */
  public final void hideNotify(){
    try{
      soundPlayer.stop();
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Nothing is resumed when the canvas is shown again.
   */
  public final void showNotify(){}
}
