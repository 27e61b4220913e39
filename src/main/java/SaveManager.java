import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveManager
{
  GameState gameState;
  
  public SaveManager(GameState gameState)
  {
    this.gameState = gameState;
  }
  
  /**
   * This constructor leaves gameState null, so it can only be used for the system store (storeKind
   * not 0).
   */
  public SaveManager(ArmorCanvas canvas) {}
  
  // action 0 saves, anything else loads; storeKind 0 is the game save, anything else the system settings
  final void saveOrLoad(int action, int storeKind)
  {
    new StringBuffer();
    String storeName = storeKind == 0 ? "Armor" : "ArmorSys";
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore(storeName, true);
      // When the store is empty, the call always saves, even if a load was requested.
      if (recordStore.getNumRecords() < 1) {
        action = 0;
      }
      if (action == 0)
      {
        // The store is closed here and reopened by name after the bytes are built.
        recordStore.closeRecordStore();
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        String targetName;
        if (storeKind == 0)
        {
          // The byte order here must match the load branch field for field; adding or moving a
          // field makes older saves read as misaligned data.
          out.writeByte(this.gameState.data.stage);
          out.writeInt(this.gameState.data.money);
          out.writeInt(this.gameState.data.experience);
          // stageGrid is written as 6x6 and read back the same way, so it needs at least 6 rows of
          // 6.
          for (byte row = 0; row < 6; row = (byte)(row + 1)) {
            for (byte col = 0; col < 6; col = (byte)(col + 1)) {
              out.writeByte(this.gameState.worldGrid[row][col]);
            }
          }
          // One pass of 21 slots interleaves the arrays: every slot writes weaponStats, the first
          // 5 add the enemy fields, the first 7 add the slot fields, and the first 3 add viewSize.
          for (byte slot = 0; slot < 21; slot = (byte)(slot + 1))
          {
            out.writeShort(this.gameState.data.weaponStats[slot]);
            if (slot < 5)
            {
              out.writeByte(this.gameState.data.enemyHp[slot]);
              out.writeByte(this.gameState.data.enemySpeed[slot]);
              out.writeByte(this.gameState.data.enemyDamage[slot]);
              out.writeByte(this.gameState.data.enemyMoney[slot]);
              out.writeByte(this.gameState.data.enemyDrop[slot]);
              out.writeShort(this.gameState.data.timerRange[slot]);
              out.writeShort(this.gameState.data.ammo[slot]);
            }
            if (slot < 7)
            {
              out.writeByte(this.gameState.data.slotOrder[slot]);
              out.writeByte(this.gameState.data.flags[slot]);
              out.writeByte(this.gameState.data.enemyExtra[slot]);
              out.writeShort(this.gameState.touchRects[slot]);
            }
            if (slot < 3) {
              out.writeShort(this.gameState.data.viewSize[slot]);
            }
          }
          // ammo[5] is written as a single byte while ammo[0..4] use shorts, so its value is
          // truncated to 8 bits.
          out.writeByte(this.gameState.data.ammo[5]);
          out.writeByte(this.gameState.data.mode);
          out.writeByte(this.gameState.data.level);
          // delayMs is the only int among the trailing fields.
          out.writeInt(this.gameState.data.delayMs);
          out.writeByte(this.gameState.worldCol);
          out.writeByte(this.gameState.worldRow);
          out.writeByte(this.gameState.data.shield);
          out.writeByte(this.gameState.missionIndex);
          out.writeByte(this.gameState.buildState);
          out.writeByte(this.gameState.data.difficulty);
          for (byte slot = 0; slot < 6; slot = (byte)(slot + 1))
          {
            out.writeByte(this.gameState.data.spawnRates[slot]);
            if (slot < 5) {
              out.writeByte(this.gameState.data.spawnLimits[slot]);
            }
          }
          out.writeByte(this.gameState.data.bombs);
          out.writeByte(this.gameState.data.keys);
          targetName = "Armor";
        }
        else
        {
          out.writeByte(Armor.sysFlagC);
          out.writeByte(Armor.sysLevel);
          out.writeByte(Armor.sysFlagD);
          targetName = "ArmorSys";
        }
        recordStore = RecordStore.openRecordStore(targetName, true);
        if (recordStore.getNumRecords() < 1) {
          recordStore.addRecord(byteOut.toByteArray(), 0, byteOut.size());
        } else {
          // Only record 1 is used, and it is overwritten on every later save.
          recordStore.setRecord(1, byteOut.toByteArray(), 0, byteOut.size());
        }
        byteOut.close();
        out.close();
      }
      else
      {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(recordStore.getRecord(1));
        DataInputStream in = new DataInputStream(byteIn);
        if (storeKind == 0)
        {
          this.gameState.data.stage = in.readByte();
          this.gameState.data.money = in.readInt();
          this.gameState.data.experience = in.readInt();
          for (byte row = 0; row < 6; row = (byte)(row + 1)) {
            for (byte col = 0; col < 6; col = (byte)(col + 1)) {
              this.gameState.worldGrid[row][col] = in.readByte();
            }
          }
          for (byte slot = 0; slot < 21; slot = (byte)(slot + 1))
          {
            this.gameState.data.weaponStats[slot] = in.readShort();
            if (slot < 5)
            {
              this.gameState.data.enemyHp[slot] = in.readByte();
              this.gameState.data.enemySpeed[slot] = in.readByte();
              this.gameState.data.enemyDamage[slot] = in.readByte();
              this.gameState.data.enemyMoney[slot] = in.readByte();
              this.gameState.data.enemyDrop[slot] = in.readByte();
              this.gameState.data.timerRange[slot] = in.readShort();
              this.gameState.data.ammo[slot] = in.readShort();
            }
            if (slot < 7)
            {
              this.gameState.data.slotOrder[slot] = in.readByte();
              this.gameState.data.flags[slot] = in.readByte();
              this.gameState.data.enemyExtra[slot] = in.readByte();
              this.gameState.touchRects[slot] = in.readShort();
            }
            if (slot < 3) {
              this.gameState.data.viewSize[slot] = in.readShort();
            }
          }
          this.gameState.data.ammo[5] = in.readByte();
          this.gameState.data.mode = in.readByte();
          this.gameState.data.level = in.readByte();
          this.gameState.data.delayMs = in.readInt();
          this.gameState.worldCol = in.readByte();
          this.gameState.worldRow = in.readByte();
          this.gameState.data.shield = in.readByte();
          this.gameState.missionIndex = in.readByte();
          this.gameState.buildState = in.readByte();
          this.gameState.data.difficulty = in.readByte();
          for (byte slot = 0; slot < 6; slot = (byte)(slot + 1))
          {
            this.gameState.data.spawnRates[slot] = in.readByte();
            if (slot < 5) {
              this.gameState.data.spawnLimits[slot] = in.readByte();
            }
          }
          this.gameState.data.bombs = in.readByte();
          this.gameState.data.keys = in.readByte();
        }
        else
        {
          // A short or older system record only logs the error, so settings read before the
          // failure stay applied.
          try
          {
            Armor.sysFlagC = in.readByte();
            Armor.sysLevel = in.readByte();
            Armor.sysFlagD = in.readByte();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        byteIn.close();
        in.close();
      }
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      System.out.println(e);
      // A failed read or write still releases the store; one closed before the failure throws
      // here, and that is ignored.
      try
      {
        if (recordStore != null) {
          recordStore.closeRecordStore();
        }
      }
      catch (Exception closed) {}
    }
  }
}
