import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.boragame.utils.j2me.ResourceArchive;

public class Armor
  extends MIDlet
  implements Runnable
{
  GameState gameState;
  ArmorCanvas menuCanvas;
  static Display display;
  static SoundPlayer soundPlayer;
  static byte loadSavedGame = 0;
  // below 3 a scene runs (1: menu, 2: game); 5 returns to the menu, 6 exits, anything else starts the game
  static byte sceneState = 1;
  static byte gameSpeed = 4;
  static byte soundOn = 0;
  static byte vibrationOn = 1;

  static byte inputLocked;
  public Thread thread;
  public static ResourceArchive imageArchive = null; 
  public Armor()
  {
    this.thread = null;
    display = Display.getDisplay(this);
    this.menuCanvas = new ArmorCanvas();
  }
  
  public void startApp()
  {
    display.setCurrent(this.menuCanvas);
    if (this.thread == null)
    {
      this.thread = new Thread(this);
      this.thread.start();
    }
  }
  
  /**
   * Drives the scene loop on its own thread, running frames while sceneState stays below 3 and
   * swapping the menu and game screens when it leaves that range.
   */
  public void run()
  {
    try
    {
      for (;;)
      {
        inputLocked = 0;
        // Frames run back to back with no sleep, so any pacing has to come from update itself.
        while (sceneState < 3) {
          try
          {
            if (sceneState == 1)
            {
            	System.out.println("---------------ac==1");
              if (this.menuCanvas != null) {
                this.menuCanvas.update();
              }
            }
            else
            {
              if (this.gameState != null) {
                this.gameState.update();
              }
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        if (sceneState == 6)
        {
          shutdown();
          return;
        }
        if (sceneState == 5)
        {
          // The game's assets are dropped before the menu is built so that both sets are never
          // held in memory at once.
          this.gameState.iconImages = null;
          this.gameState.digitImages = null;
          this.gameState.directionImages = null;
          this.gameState.buttonImages = null;
          this.gameState.screenImages = null;
          this.gameState.dialogImages = null;
          this.gameState.worldGrid = null;
          this.gameState.tileMap = null;
          this.gameState.timers = null;
          this.gameState.data = null;
          this.gameState.stageView = null;
          this.gameState = null;
          System.gc();
    	  // A new menu canvas is needed here because entering the game cleared the old one.
    	  this.menuCanvas = new ArmorCanvas();
    	  sceneState = 1;
    	  display.setCurrent(this.menuCanvas);
        }
        else
        {
          // Any state other than 5 or 6 starts the game, so the menu images are freed first to
          // make room for it.
          this.menuCanvas.logos = null;
          this.menuCanvas.images = null;
          this.menuCanvas.sprites = null;
          this.menuCanvas.borders = null;
          this.menuCanvas = null;
          System.gc();
          sceneState = 2;
          this.gameState = new GameState();
          display.setCurrent(this.gameState);
        }
      }
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    }
  }
  
  /**
   * The loop keeps running through a pause, so the thread reference is kept; startApp makes a new
   * thread only when this field is null, and a resume therefore starts no second loop.
   */
  public void pauseApp()
  {
    // The loop thread may drop either screen meanwhile, so each is read once.
    GameState gameState = this.gameState;
    ArmorCanvas menuCanvas = this.menuCanvas;
    if (gameState != null)
    {
      gameState.redrawState = 0;
      if (gameState.shopScreen != null)
      {
        gameState.shopScreen.screenState = gameState.prevScreen;
        if (gameState.screenState == 1) {
          gameState.shopScreen.loadLevelText();
        }
      }
      // On screen 2 with a shop phase or mode in progress, the menu is put in screenState 5 and showAll
      // is set.
      if ((gameState.shopScreen != null) && (gameState.screenState == 2)) {
        if ((gameState.shopScreen.confirmChoice != 0) || (gameState.shopScreen.submenu != 0))
        {
          gameState.showAll = 1;
          gameState.shopScreen.screenState = 5;
        }
      }
      if ((gameState.shopScreen != null) && (gameState.screenState == 3)) {
        gameState.shopScreen.screenState = 0;
      }
      if (gameState.pauseMenuState == 1) {
        gameState.pauseMenuState = 2;
      }
    }
    else if (menuCanvas != null)
    {
      menuCanvas.repaint();
    }
  }
  
  public void destroyApp(boolean unconditional)
  {
    // utils must be set before this runs, because a null value would throw here.
    imageArchive.release();
    imageArchive = null;
    System.gc();
  }
  
  public final void shutdown()
  {
    try
    {
      soundPlayer.stop();
      destroyApp(false);
      notifyDestroyed();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
