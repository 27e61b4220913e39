/**
 * Holds the mutable campaign state that the rest of the game reads and changes. It keeps armour
 * and engine stat arrays, per-slot ammo and weapon tables, positions, facings, destinations and
 * slide offsets for six units, and one opened flag per box kind, with five slots each. It also
 * keeps objective and event flags, part-found flags with their spot tables, cash, bombs, keys and
 * running counters. SaveManager writes many of these fields in a fixed order. The eight weapon
 * names end with an EXIT entry. The field initialisers are the values a new game starts from, so
 * changing one changes every fresh start.
 */
public final class GameData
{
  short[] armorStats = { 16, 16, 1 };
  short stageIndex = 0;
  short[] engineStats = { 0, 100, 15, 15, 1 };
  byte machineGunLevel = 1;
  short[] ammo = { 0, 0, 0, 0, 0, 0 };
  short[] weaponStats = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, -1, -1, -1, -1 };
  byte[] ammoWeights = { 1, 0, 0, 4, 30, 40, 0 };
  byte[] ammoRefills = { 10, 0, 0, 5, 1, 1, 0, 0 };
  byte[] weaponUnlockQueue = { 1, 3, 4, 7, 5, 6, 2 };
  byte[] unitColumns = { 4, 0, 0, 0, 0, 0 };
  byte[] unitRows = { 3, 0, 0, 0, 0, 0 };
  byte[] unitFacings = { 1, 1, 1, 1, 1, 1 };
  byte[] weaponActive = { 1, 1, 1, 1, 1, 1 };
  byte[] unitBaseFacings = { 10, 1, 1, 1, 1, 1 };
  byte[] unitDestinationColumns = new byte[6];
  byte[] unitDestinationRows = new byte[6];
  short[] unitSlideOffsetsX = new short[6];
  short[] unitSlideOffsetsY = new short[6];
  short shotOffsetX;
  short shotOffsetY;
  byte shotFacing;
  byte[] stageStartCells = { 0, 5, 0, 4, 5, 1, 1, 0, 3, 0 };
  int cash = 500;
  byte selectedWeapon;
  byte[] unitMoveDirections = new byte[6];
  byte[] healthBoxesOpened = new byte[5];
  byte[] gasBoxesOpened = new byte[5];
  byte[] ammoBoxesOpened = new byte[5];
  byte[] moneyBoxesOpened = new byte[5];
  byte[] eventTilesTriggered = new byte[7];
  byte[] weaponBoxesOpened = new byte[5];
  int battleDays;
  int unitsDestroyed;
  int sortieUnitsDestroyed;
  short repairCost;
  byte worldGridBuilt = 0;
  byte[] objectiveFlags = { 0, 0, 0, 0, 0, 0, 0, 0 };
  byte hintProgress;
  short[] unitSlideSteps = { 4, 4, 4, 4, 4, 4 };
  short[] unitSlideLimits = { 12, 12, 12, 12, 12, 12 };
  byte[] lastPartPickup = { 0, 0, 0 };
  byte[] armorPartsFound = { 0, 0, 0, 0, 0, 0 };
  byte[] enginePartsFound = { 0, 0, 0, 0, 0 };
  byte[][] armorPartSpots = { { 1, 4, 4, 3, 3, 0 }, { 1, 3, 0, 2, 5, 1 }, { 2, 2, 0, 6, 5, 2 }, { 2, 1, 3, 4, 3, 3 }, { 3, 3, 2, 4, 1, 4 }, { 3, 1, 5, 6, 3, 5 } };
  byte[][] enginePartSpots = { { 1, 0, 1, 1, 3, 0 }, { 2, 5, 3, 6, 2, 1 }, { 3, 1, 3, 5, 2, 2 }, { 3, 4, 4, 2, 5, 3 }, { 4, 2, 1, 6, 1, 4 } };
  byte bombs;
  byte keys;
  String[] weaponNames = { "ShotGun", "EmpGun", "Scanner", "Grenade", "Missle", "T-Bomb", "H-Booster", "EXIT" };
}
