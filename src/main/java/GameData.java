public final class GameData
{
  /**
   * Every field written by SaveManager must keep its array length, or the save and load loops will
   * go out of bounds.
   */
  short[] viewSize = { 16, 16, 1 };
  short mode = 0;
  short[] timerRange = { 0, 100, 15, 15, 1 };
  byte level = 1;
  short[] ammo = { 0, 0, 0, 0, 0, 0 };
  /**
   * Holds 21 entries to match the 21-slot save loop.
   */
  short[] weaponStats = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, -1, -1, -1, -1 };
  byte[] enemyTypes = { 1, 0, 0, 4, 30, 40, 0 };
  byte[] tileCodes = { 10, 0, 0, 5, 1, 1, 0, 0 };
  /**
   * Holds 7 entries, matching the slot < 7 block in SaveManager.
   */
  byte[] slotOrder = { 1, 3, 4, 7, 5, 6, 2 };
  byte[] weaponCount = { 4, 0, 0, 0, 0, 0 };
  byte[] weaponLevel = { 3, 0, 0, 0, 0, 0 };
  byte[] weaponUnlock = { 1, 1, 1, 1, 1, 1 };
  byte[] weaponActive = { 1, 1, 1, 1, 1, 1 };
  byte[] weaponCost = { 10, 1, 1, 1, 1, 1 };
  byte[] armorSlots = new byte[6];
  byte[] armorRates = new byte[6];
  short[] armorDamage = new short[6];
  short[] armorMax = new short[6];
  short score;
  short timeLeft;
  byte lives;
  byte[] stageEvents = { 0, 5, 0, 4, 5, 1, 1, 0, 3, 0 };
  int delayMs = 500;
  byte difficulty;
  byte[] itemCounts = new byte[6];
  byte[] enemyHp = new byte[5];
  byte[] enemySpeed = new byte[5];
  byte[] enemyDamage = new byte[5];
  byte[] enemyMoney = new byte[5];
  byte[] enemyExtra = new byte[7];
  byte[] enemyDrop = new byte[5];
  int money;
  int experience;
  int playTime;
  short bonus;
  byte shield = 0;
  /**
   * Has 8 entries, but only the first 7 are saved.
   */
  byte[] flags = { 0, 0, 0, 0, 0, 0, 0, 0 };
  byte stage;
  short[] cooldown = { 4, 4, 4, 4, 4, 4 };
  short[] reloadTime = { 12, 12, 12, 12, 12, 12 };
  byte[] bossFlags = { 0, 0, 0 };
  byte[] spawnRates = { 0, 0, 0, 0, 0, 0 };
  byte[] spawnLimits = { 0, 0, 0, 0, 0 };
  byte[][] levelMatrix = { { 1, 4, 4, 3, 3, 0 }, { 1, 3, 0, 2, 5, 1 }, { 2, 2, 0, 6, 5, 2 }, { 2, 1, 3, 4, 3, 3 }, { 3, 3, 2, 4, 1, 4 }, { 3, 1, 5, 6, 3, 5 } };
  byte[][] upgradeMatrix = { { 1, 0, 1, 1, 3, 0 }, { 2, 5, 3, 6, 2, 1 }, { 3, 1, 3, 5, 2, 2 }, { 3, 4, 4, 2, 5, 3 }, { 4, 2, 1, 6, 1, 4 } };
  byte bombs;
  byte keys;
  String[] weaponNames = { "ShotGun", "EmpGun", "Scanner", "Grenade", "Missle", "T-Bomb", "H-Booster", "EXIT" };
}
