import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.boragame.utils.j2me.AppUtils;

public class Armor
  extends MIDlet
  implements Runnable
{
  GameState gameState;
  ArmorCanvas menuCanvas;
  Display display;
  static SoundPlayer soundPlayer;
  static byte sysFlagA = 0;
  // below 3 a scene runs (1: menu, 2: game); 5 returns to the menu, 6 exits, anything else starts the game
  static byte sceneState = 1;
  static byte sysLevel = 4;
  static byte sysFlagC = 0;
  static byte sysFlagD = 1;

  static byte runFlag;
  public Thread thread;
  public static AppUtils utils = null; 
  public Armor()
  {
    Runtime.getRuntime();
    this.thread = null;
    this.display = Display.getDisplay(this);
    this.menuCanvas = new ArmorCanvas();
  }
  
  public void startApp()
  {
    this.display.setCurrent(this.menuCanvas);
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
        runFlag = 0;
        // Frames run back to back with no sleep, so any pacing has to come from runFrame itself.
        while (sceneState < 3) {
          try
          {
            if (sceneState == 1)
            {
            	System.out.println("---------------ac==1");
              if (this.menuCanvas != null) {
                this.menuCanvas.runFrame();
              }
            }
            else
            {
              if (this.gameState != null) {
                this.gameState.runFrame();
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
          this.gameState.mapAssets = null;
          this.gameState.iconAssets = null;
          this.gameState.unitAssets = null;
          this.gameState.panelAssets = null;
          this.gameState.effectAssets = null;
          this.gameState.textAssets = null;
          this.gameState.stageGrid = ((byte[][])null);
          this.gameState.mapTiles = ((short[][])null);
          this.gameState.itemValues = null;
          this.gameState.sceneData = null;
          this.gameState.hudData = null;
          this.gameState = null;
          System.gc();
    	  // A new menu canvas is needed here because entering the game cleared the old one.
    	  this.menuCanvas = new ArmorCanvas();
    	  sceneState = 1;
    	  this.display.setCurrent(this.menuCanvas);
        }
        else
        {
          // Any state other than 5 or 6 starts the game, so the menu images are freed first to
          // make room for it.
          this.menuCanvas.splashImage = null;
          this.menuCanvas.titleImage = null;
          this.menuCanvas.menuImage = null;
          this.menuCanvas.frameImage = null;
          this.menuCanvas = null;
          System.gc();
          sceneState = 2;
          this.gameState = new GameState();
          this.display.setCurrent(this.gameState);
        }
      }
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    }
  }
  
  /**
   * Clears the thread reference, but the running loop keeps going; startApp only makes a new
   * thread when this field is null.
   */
  public void pauseApp()
  {
    this.thread = null;
    if (this.gameState != null)
    {
      this.gameState.inputState = 0;
      if (this.gameState.controller != null)
      {
        this.gameState.controller.mode = this.gameState.savedMode;
        if (this.gameState.phase == 1) {
          this.gameState.controller.pause();
        }
      }
      // During phase 2 with movement in progress, the controller is put in mode 5 and resumeFlag
      // is set.
      if ((this.gameState.controller != null) && (this.gameState.phase == 2)) {
        if ((this.gameState.controller.moveX != 0) || (this.gameState.controller.moveY != 0))
        {
          this.gameState.resumeFlag = 1;
          this.gameState.controller.mode = 5;
        }
      }
      if ((this.gameState.controller != null) && (this.gameState.phase == 3)) {
        this.gameState.controller.mode = 0;
      }
      if (this.gameState.pauseState == 1) {
        this.gameState.pauseState = 2;
      }
    }
    else if (this.menuCanvas != null)
    {
      this.menuCanvas.repaint();
    }
  }
  
  public void destroyApp(boolean unconditional)
  {
    // utils must be set before this runs, because a null value would throw here.
    utils.release();
    utils = null;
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
