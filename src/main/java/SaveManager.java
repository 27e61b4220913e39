/*
 * Writes game progress or the three system settings to one record of a record store, or reads that
 * record back into the same fields. A single method picks the direction and the store. Saving
 * serialises fields from GameState and its data object into a byte array and stores it as record
 * 1. Loading reads record 1 in exactly the same order. Any field added to one half must be added
 * at the same position in the other.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveManager
{
  /**
   * Supplies the world grid, timers, research fields, position and data object that a game save
   * reads and a game load overwrites.
   */
  GameState gameState;
  
  public SaveManager(GameState gameState)
  {
    this.gameState = gameState;
  }
  
  /**
   * Leaves gameState null, so an instance built this way only suits the settings store, whose
   * branches touch only Armor's static fields.
   */
  public SaveManager(ArmorCanvas canvas) {}
  
  // action 0 saves, anything else loads; storeKind 0 is the game save, anything else the system settings
  final void saveOrLoad(int action, int storeKind)
  {
    new StringBuffer();
    // The game save and the settings live in separate stores, and each is opened with create set
    // to true.
    String storeName = storeKind == 0 ? "Armor" : "ArmorSys";
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore(storeName, true);
      // An empty store has nothing to load, so a load request on it writes the current values
      // instead, creating record 1.
      if (recordStore.getNumRecords() < 1) {
        action = 0;
      }
      if (action == 0)
      {
        // The store is closed here and reopened below under the same name, after the bytes are
        // built.
        recordStore.closeRecordStore();
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        String targetName;
        if (storeKind == 0)
        {
          out.writeByte(this.gameState.data.hintProgress);
          out.writeInt(this.gameState.data.battleDays);
          out.writeInt(this.gameState.data.unitsDestroyed);
          // The world grid is written as 36 bytes, row by row. The load loop must use the same
          // 6-by-6 bounds.
          for (byte row = 0; row < 6; row = (byte)(row + 1)) {
            for (byte col = 0; col < 6; col = (byte)(col + 1)) {
              out.writeByte(this.gameState.worldGrid[row][col]);
            }
          }
          // One pass of 21 slots interleaves the arrays: every slot writes weaponStats, the first
          // 5 add the enemy fields, the first 7 add the slot fields, and the first 3 add armorStats.
          for (byte slot = 0; slot < 21; slot = (byte)(slot + 1))
          {
            out.writeShort(this.gameState.data.weaponStats[slot]);
            if (slot < 5)
            {
              out.writeByte(this.gameState.data.healthBoxesOpened[slot]);
              out.writeByte(this.gameState.data.gasBoxesOpened[slot]);
              out.writeByte(this.gameState.data.ammoBoxesOpened[slot]);
              out.writeByte(this.gameState.data.moneyBoxesOpened[slot]);
              out.writeByte(this.gameState.data.weaponBoxesOpened[slot]);
              out.writeShort(this.gameState.data.engineStats[slot]);
              out.writeShort(this.gameState.data.ammo[slot]);
            }
            if (slot < 7)
            {
              out.writeByte(this.gameState.data.weaponUnlockQueue[slot]);
              out.writeByte(this.gameState.data.objectiveFlags[slot]);
              out.writeByte(this.gameState.data.eventTilesTriggered[slot]);
              out.writeShort(this.gameState.timers[slot]);
            }
            if (slot < 3) {
              out.writeShort(this.gameState.data.armorStats[slot]);
            }
          }
          // The finished game record is 199 bytes. That is 45 bytes before the slot loop, 128 from
          // the slot loop, 13 trailing fields, 11 part flags, then bombs and keys.
          out.writeByte(this.gameState.data.ammo[5]);
          out.writeByte(this.gameState.data.stageIndex);
          out.writeByte(this.gameState.data.machineGunLevel);
          // cash is the only int among the trailing fields.
          out.writeInt(this.gameState.data.cash);
          out.writeByte(this.gameState.worldCol);
          out.writeByte(this.gameState.worldRow);
          out.writeByte(this.gameState.data.worldGridBuilt);
          out.writeByte(this.gameState.researchItem);
          out.writeByte(this.gameState.researchState);
          out.writeByte(this.gameState.data.selectedWeapon);
          // Each armour part flag is followed by the engine part flag of the same index while one
          // exists, giving 11 bytes in all.
          for (byte slot = 0; slot < 6; slot = (byte)(slot + 1))
          {
            out.writeByte(this.gameState.data.armorPartsFound[slot]);
            if (slot < 5) {
              out.writeByte(this.gameState.data.enginePartsFound[slot]);
            }
          }
          out.writeByte(this.gameState.data.bombs);
          out.writeByte(this.gameState.data.keys);
          targetName = "Armor";
        }
        else
        {
          out.writeByte(Armor.soundOn);
          out.writeByte(Armor.gameSpeed);
          out.writeByte(Armor.vibrationOn);
          targetName = "ArmorSys";
        }
        recordStore = RecordStore.openRecordStore(targetName, true);
        // In an empty store the first added record gets id 1, which matches the id that setRecord
        // and getRecord use.
        if (recordStore.getNumRecords() < 1) {
          recordStore.addRecord(byteOut.toByteArray(), 0, byteOut.size());
        } else {
          recordStore.setRecord(1, byteOut.toByteArray(), 0, byteOut.size());
        }
        byteOut.close();
        out.close();
      }
      else
      {
        // Reached only when the store has at least one record, so record 1 is read.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(recordStore.getRecord(1));
        DataInputStream in = new DataInputStream(byteIn);
        if (storeKind == 0)
        {
          // If the record is shorter than expected, a read throws and the outer catch runs. Fields
          // assigned before that point keep their loaded values.
          this.gameState.data.hintProgress = in.readByte();
          this.gameState.data.battleDays = in.readInt();
          this.gameState.data.unitsDestroyed = in.readInt();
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
              this.gameState.data.healthBoxesOpened[slot] = in.readByte();
              this.gameState.data.gasBoxesOpened[slot] = in.readByte();
              this.gameState.data.ammoBoxesOpened[slot] = in.readByte();
              this.gameState.data.moneyBoxesOpened[slot] = in.readByte();
              this.gameState.data.weaponBoxesOpened[slot] = in.readByte();
              this.gameState.data.engineStats[slot] = in.readShort();
              this.gameState.data.ammo[slot] = in.readShort();
            }
            if (slot < 7)
            {
              this.gameState.data.weaponUnlockQueue[slot] = in.readByte();
              this.gameState.data.objectiveFlags[slot] = in.readByte();
              this.gameState.data.eventTilesTriggered[slot] = in.readByte();
              this.gameState.timers[slot] = in.readShort();
            }
            if (slot < 3) {
              this.gameState.data.armorStats[slot] = in.readShort();
            }
          }
          this.gameState.data.ammo[5] = in.readByte();
          this.gameState.data.stageIndex = in.readByte();
          this.gameState.data.machineGunLevel = in.readByte();
          this.gameState.data.cash = in.readInt();
          this.gameState.worldCol = in.readByte();
          this.gameState.worldRow = in.readByte();
          this.gameState.data.worldGridBuilt = in.readByte();
          this.gameState.researchItem = in.readByte();
          this.gameState.researchState = in.readByte();
          this.gameState.data.selectedWeapon = in.readByte();
          for (byte slot = 0; slot < 6; slot = (byte)(slot + 1))
          {
            this.gameState.data.armorPartsFound[slot] = in.readByte();
            if (slot < 5) {
              this.gameState.data.enginePartsFound[slot] = in.readByte();
            }
          }
          this.gameState.data.bombs = in.readByte();
          this.gameState.data.keys = in.readByte();
        }
        else
        {
          // A settings read has its own catch, so a short record keeps whichever settings were
          // read, and the store is still closed below.
          try
          {
            Armor.soundOn = in.readByte();
            Armor.gameSpeed = in.readByte();
            Armor.vibrationOn = in.readByte();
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
