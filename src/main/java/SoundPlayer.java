/*
 * Plays MIDI tunes held in memory and drives the phone's vibration. Each tune slot keeps a byte
 * copy of a jar resource and a stream over it, so the same stream is reset and reused for every
 * start. play restarts a prefetched current tune in place. Otherwise play records a pending
 * request and hands it to a new worker thread. That thread's synchronised run starts the player
 * and then clears the busy flag. stop releases the player and forgets the tune, whereas pause
 * releases it but keeps the index and loop count for a later resume.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
  implements Runnable
{
  /**
   * Slot arrays are sized once by the constructor count, and every index check in this class uses
   * that length.
   */
  private byte[][] musicData = null;
  private ByteArrayInputStream[] streams = null;
  private boolean enabled = true;
  private int currentIndex = -1;
  private int loopCount = 0;
  private int volume = 50;
  private Player player = null;
  private int pendingIndex = -1;
  private int pendingLoops = 0;
  private int pendingAction = 0;
  /**
   * While a worker is running, further requests to runAsync are dropped, not queued.
   */
  private boolean busy = false;
  
  public SoundPlayer(int count)
  {
    this.musicData = new byte[count][];
    this.streams = new ByteArrayInputStream[count];
  }
  
  public final synchronized void run()
  {
    switch (this.pendingAction)
    {
    case 1: 
      startPlayer(this.pendingIndex, this.pendingLoops);
      break;
    case 2: 
      resume();
    }
    this.busy = false;
  }
  
  private void storeData(int index, byte[] data, int offset, int length)
    throws Exception
  {
    if (this.musicData == null) {
      throw new NullPointerException();
    }
    // Validation happens before the null branch, so a null data argument fails the offset check
    // before reaching it.
    if ((index >= this.musicData.length) || (index < 0) || (offset < 0) || (offset >= data.length) || (length <= 0)) {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    if (data == null)
    {
      this.musicData[index] = null;
      this.streams[index] = null;
      System.gc();
      return;
    }
    // The length is clamped to what remains after offset. For example, 1000 bytes at offset 200
    // with a requested length of 900 copy 800 bytes.
    if (length > data.length - offset) {
      length = data.length - offset;
    }
    // The old copy is dropped and garbage-collected before the new array is allocated, so two
    // copies never have to fit in memory together.
    this.musicData[index] = null;
    this.streams[index] = null;
    System.gc();
    this.musicData[index] = new byte[length];
    System.arraycopy(data, offset, this.musicData[index], 0, length);
    this.streams[index] = new ByteArrayInputStream(this.musicData[index]);
  }
  
  public final void loadResource(int index, String path)
    throws Exception
  {
    byte[] data = readResource(path);
    storeData(index, data, 0, data.length);
    System.gc();
  }
  
  private static byte[] resize(byte[] data, int size)
  {
    // A non-positive size returns the input unchanged. Otherwise the first min(size, old length)
    // bytes carry over into the new array.
    if (size <= 0) {
      return data;
    }
    byte[] resized = null;
    if (data != null)
    {
      if (size == data.length) {
        return data;
      }
      resized = new byte[size];
      System.arraycopy(data, 0, resized, 0, size < data.length ? size : data.length);
    }
    else
    {
      resized = new byte[size];
    }
    return resized;
  }
  
  private static int lengthOf(byte[] data)
  {
    return data == null ? 0 : data.length;
  }
  
  private byte[] readResource(String path)
    throws Exception
  {
    byte[] buffer = new byte[512];
    byte[] result = null;
    InputStream in = getClass().getResourceAsStream(path);
    int read;
    // The result grows by each chunk read. A 1300-byte resource read as 512, 512 and 276 bytes is
    // resized to 512, 1024 and then 1300. An empty resource leaves result null.
    while ((read = in.read(buffer)) > 0)
    {
      int offset = lengthOf(result);
      result = resize(result, lengthOf(result) + read);
      System.arraycopy(buffer, 0, result, offset, read);
    }
    in.close();
    System.gc();
    return result;
  }
  
  public final void setEnabled(boolean enabled)
    throws Exception
  {
    if (!enabled) {
      stop();
    }
    // stop runs before the flag is cleared, because stop returns at once while sound is disabled.
    this.enabled = enabled;
  }
  
  public final boolean isEnabled()
  {
    return this.enabled;
  }
  
  // vibrates the phone only while the vibration setting is on: longer for true (kills), short for false (blasts)
  public final void vibrate(boolean strong)
  {
    if (Armor.vibrationOn != 0) {
      Armor.display.vibrate(strong ? 400 : 150);
    }
  }
  
  public final void play(int index)
    throws Exception
  {
    if (!this.enabled) {
      return;
    }
    if ((index < 0) || (index >= this.musicData.length)) {
      throw new ArrayIndexOutOfBoundsException();
    }
    if (index == this.currentIndex) {
      if (this.player != null) {
        // the same tune is loaded: restart it only when it is prefetched
        if (this.player.getState() == 300)
        {
          this.player.setLoopCount(1);
          setVolume(this.volume);
          this.player.start();
          this.loopCount = 1;
        }
        return;
      }
    }
    // Any other tune, or the current tune without a player, starts once on a worker thread.
    runAsync(1, index, 1);
  }
  
  private void startPlayer(int index, int loops)
  {
    if (!this.enabled) {
      return;
    }
    // A loop count of zero or an unloaded slot starts nothing and leaves the current state
    // unchanged.
    if ((index < 0) || (index >= this.musicData.length) || (loops == 0) || (this.musicData[index] == null)) {
      return;
    }
    if (this.player != null) {
      try
      {
        stop();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    try
    {
      // The stream is rewound because an earlier player on this slot read it to the end.
      this.streams[index].reset();
      this.player = Manager.createPlayer(this.streams[index], "audio/midi");
      if (this.player != null)
      {
        // Prefetching first makes the player ready to be started before its volume control is
        // looked up and set.
        this.player.prefetch();
        VolumeControl volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
        volumeControl.setLevel(this.volume);
        this.player.setLoopCount(loops);
        this.player.start();
        this.currentIndex = index;
        this.loopCount = loops;
      }
    }
    catch (Exception e)
    {
      // After a failed start no tune counts as current, so both resume and stop do nothing; a
      // player made before the failure is closed here.
      this.currentIndex = -1;
      this.loopCount = 0;
      if (this.player != null)
      {
        this.player.close();
        this.player = null;
      }
      e.printStackTrace();
    }
  }
  
  public final synchronized void stop()
    throws Exception
  {
    // A start still waiting for the worker thread is dropped; one under way finishes first, since
    // both hold this player's lock, and is then stopped.
    this.pendingAction = 0;
    // The pending action is cleared even when this early return is taken.
    if ((this.currentIndex == -1) || (!this.enabled)) {
      return;
    }
    this.currentIndex = -1;
    this.loopCount = 0;
    if (this.player != null)
    {
      this.player.stop();
      this.player.deallocate();
      this.player.close();
      this.player = null;
    }
  }
  
  // releases the player but keeps the current tune so it can be resumed
  public final void pause()
    throws Exception
  {
    if ((this.currentIndex == -1) || (!this.enabled)) {
      return;
    }
    if (this.player != null)
    {
      this.player.stop();
      this.player.deallocate();
      this.player.close();
      this.player = null;
    }
  }
  
  private void resume()
  {
    if ((this.currentIndex == -1) || (!this.enabled)) {
      return;
    }
    // Restarts the remembered tune from its beginning with the loop count it was started with.
    startPlayer(this.currentIndex, this.loopCount);
  }
  
  private void runAsync(int action, int index, int loops)
  {
    if (this.busy) {
      return;
    }
    this.busy = true;
    this.pendingAction = action;
    this.pendingIndex = index;
    this.pendingLoops = loops;
    Thread worker = new Thread(this);
    worker.start();
  }
  
  private void setVolume(int level)
  {
    // The level is clamped to the range 0 to 100, so 130 becomes 100 and -5 becomes 0. The clamped
    // value is kept for later players.
    if (level < 0) {
      level = 0;
    }
    if (level > 100) {
      level = 100;
    }
    this.volume = level;
    if ((this.player == null) || (!this.enabled)) {
      return;
    }
    int state = this.player.getState();
    // The volume is applied only in the REALIZED (200), PREFETCHED (300) and STARTED (400) player
    // states.
    if ((state == 300) || (state == 200) || (state == 400))
    {
      VolumeControl volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
      volumeControl.setLevel(this.volume);
    }
  }
}
