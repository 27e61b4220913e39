/*
 * Draws and runs the combat board, an 8-column by 7-row grid of 20-pixel cells, where slot 0 is
 * the player and slots 1 to 5 are other units, each described by parallel per-slot arrays here and
 * in game.data. The constructor loads the weapon, unit and effect images and makes turned copies
 * of them; loadLevelImages and loadPanelImages swap the per-stage boardImages, and several layouts
 * then call loadLevel and initStage, which empty the slots through resetUnits and fill tileMap and
 * the slots through loadMap. Each frame drawUnits draws every unit, advances the boss and turret
 * patterns, and picks new moves and attacks through scanForPlayer, updateEnemyMove and isBlocked.
 * drawAttack, drawProjectile, drawTimeBomb and drawScanner run attacks that last several frames
 * and settle hits through tryHit, and every drawing step sets dirtyCells to 1 where it painted.
 * releaseResources nulls every table, so it has to be the last call made on an instance.
 */
import com.boragame.utils.j2me.ResourceArchive;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StageView
{
    /**
     * Shared game state: positions, facings and slide offsets live in game.data, per-slot action
     * states in game.unitStates, the 7-row by 8-column tiles in game.tileMap and the 6x6 world
     * cells in game.worldGrid; most methods here read or write these directly.
     */
    GameState game;
    /**
     * Copied from Armor.soundPlayer in the constructor. sound.play calls go through this copy,
     * while the isEnabled checks and the vibrate calls read Armor.soundPlayer again.
     */
    SoundPlayer sound;

    /**
     * Index 2 holds the two-step frame of the area blast drawn by drawTimeBomb. It is reset to 0
     * after the second frame.
     */
    byte[] blastFrame = {0, 0, 0};
    /**
     * Raw bytes of the map text file, two ASCII digit bytes per entry, so entry n sits at bytes 2n
     * and 2n+1. loadMap fills it once and reads from it on every later call.
     */
    byte[] mapData;

    /**
     * attackModes per slot: 1 selects the single-image line shot in drawAttack, with range from
     * machineGunLevel and damage from damageTable row 0; any other value takes the weaponStats[14]
     * range and row 1, and 2 draws the three-image spread. loadMap sets 2 for codes ending in 0
     * and 1 for codes ending in 9, and in boss stage 2 attackModes[1] == 1 marks the claw attack.
     * The other arrays on this declaration are per-slot two-step counters: animFrames for
     * drawWeapon, burstFrames for drawProjectile, poseFrames for drawUnit and the claw,
     * lineShotFrames for drawAttack, and deathSteps for the death sequence in drawUnits.
     */
    byte[] attackModes = new byte[6],
           animFrames = new byte[6],
           burstFrames = new byte[6], poseFrames = new byte[6], lineShotFrames = new byte[6], deathSteps = new byte[6];

    /**
     * Health of up to six boss parts, filled by initStage. drawUnits draws a part only while its
     * entry is non-zero and ends the boss once the stage's parts are all 0; in the turret stage
     * the value 1 means the turret is exploding, not alive.
     */
    short[] bossPartHealth = new short[6];

    /**
     * imageOffsetX and imageOffsetY hold 4 per-direction pixel offsets for each of the 6 slots, so
     * 24 entries, indexed slot*4 + direction. imageIndexTable holds pairs (first image, frames per
     * direction) for each pose in drawUnit, read at pose*2 and pose*2+1.
     */
    byte[] imageOffsetX = new byte[24], imageOffsetY = new byte[24], imageIndexTable = {9, 2, 0, 1, 7, 2, 0, 0, 4, 2, 4, 1};
    short moveDeltas[] = {0, 0, 2, -2, 2, -2, 0, 0};
    /**
     * unitCodes per slot, 0 meaning an empty slot. The tens digit picks the body (sprite block,
     * health formula, chasing and hiding) and the units digit the weapon kind and attack pose, so
     * 23 is body 2 with weapon 3. Tens 5 to 7 are hidden bodies that drawScanner turns into tens 1
     * to 3, and tens 8 is drawn with boardImages[24].
     */
    byte[] unitCodes = new byte[6];
    /**
     * 1 starts the death sequence in drawUnits for slots 1 to 5; for slot 0 it marks the player as
     * destroyed. drawUnits clears it when it frees the slot.
     */
    byte[] deadFlags = new byte[6];
    /**
     * Set to 5 by a hitMode 2 hit in tryHit. While a slot's entry is non-zero, drawUnits gives
     * that slot no new move or attack.
     */
    byte[] freezeTimers = new byte[6];
    /**
     * Health of slots 1 to 5, set by loadMap, spawnAtGates and initStage and lowered by player
     * hits in tryHit.
     */
    byte[] unitHealth = new byte[6];
    /**
     * 1 marks a code-43 unit that began its attack through the state-1 wind-up; drawUnits then
     * bypasses drawAttack and fires it through drawProjectile. It is reset to 0 when the unit
     * instead starts a state-3 attack.
     */
    byte[] projectileFlags = new byte[6];
    /**
     * Damage of the shot being settled, per slot, written by drawAttack, drawProjectile and
     * drawTimeBomb just before they call tryHit. tryHit charges the player with the shooter's own
     * entry, but charges enemies and boss parts with damageValues[0] only.
     */
    byte[] damageValues = new byte[6];
    /**
     * Alternates between 0 and 1 for units whose tens digit is 1, 4 or 5; each time it comes round
     * to 1, updateEnemyMove switches the unit to chasing.
     */
    byte[] chaseCounters = new byte[6];
    /**
     * Set by drawScanner when it makes a hidden unit visible, to 30 plus twice weaponStats[16];
     * resetUnits clears it.
     */
    byte[] revealTimers = new byte[6];
    /**
     * Indexed [row][column] over the 7 by 8 board. The code here only ever writes 1 into it, at
     * cells it has drawn over or changed.
     */
    byte[][] dirtyCells = new byte[7][8];
    /**
     * Turret cells for the turret stage (bossStage 5) as (column, row): turrets 0 and 1 start on
     * row 0 at columns 2 and 5, turrets 2 and 3 on column 0 at rows 2 and 5, and turrets 4 and 5
     * on column 7 at rows 3 and 6. drawUnits moves them along their edge, and tryHit matches
     * player shots against them.
     */
    byte[][] enemyPositions = { new byte[] {
        2, 0
    }, new byte[] {
        5, 0
    }, new byte[] {
        0, 2
    }, new byte[] {
        0, 5
    }, new byte[] {
        7, 3
    }, new byte[] {
        7, 6
    }
};

    /**
     * Pixel offset of each turret while it slides toward its next cell; drawUnits moves one axis
     * by 8 per frame up to 16 and resets it to 0 when the turret's cell changes.
     */
    short[][] enemyOffsets = {new short[] {
        0, 0
    }, new short[] {
        0, 0
    }, new short[] {
        0, 0
    }, new short[] {
        0, 0
    }, new short[] {
        0, 0
    }, new short[] {
        0, 0
    }
    };

    String weaponNames[] = {"ShotGun", "EMPGun", "Scanner", "Grenade", "Missle", "T-Bomb", "Booster"};

    /**
     * shotCells holds a working (column, row) pair per slot at slot*2 and slot*2+1. This is the
     * shot or target position, not the unit itself.
     */
    byte[] projectileSteps = {
        0, 0, 0, 0, 0, 0
    },
    shotCells = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0
    },
    bossPartColumns = {
        1, 3, 4, 6, 6
    };
    /**
     * Row 0 feeds the line-shot damage of non-player units and row 1 the spread damage, both
     * indexed by data.stageIndex. Damage is (value-1)/2 + 1 or + 2. For example, mode 4 in row 0 gives
     * (4-1)/2+1 = 2.
     */
    byte[][] damageTable = { {
        1, 2, 3, 4, 4
    }, {
        1, 2, 3, 4, 4
    }, {
        1, 1, 1, 1, 3
    }
};
    /**
     * These are (dx, dy) pairs. Pair 0 is the centre, pairs 1 to 4 are the orthogonal neighbours,
     * and pairs 5 to 8 are the diagonals. cloudOffsets and blastOffsets are identical. Loops over 5
     * pairs cover a plus shape, and loops over 9 pairs cover a 3x3 square.
     */
    short[] cloudOffsets = {
        0, 0, 1, 0, -1, 0, 0, 1, 0, -1,
        1, 1, 1, -1, -1, 1, -1, -1
    },
    blastOffsets = {
        0, 0, 1, 0, -1, 0, 0, 1, 0, -1,
        1, 1, 1, -1, -1, 1, -1, -1
    },
    blastPixelOffsets = {
        0, 0, -6, 0, 6, 0, 0, -6, 0, 6,
        -6, -6, -6, 6, 6, -6, 6, 6
    };
    /**
     * Four volley patterns of five columns each. drawUnits picks one row at random and gives its
     * column [slot-1] to slots 1 to 5, each shot starting at row 0.
     */
    byte[][] volleyColumns = { {
        0, 1, 3, 4, 6
    }, {
        1, 2, 4, 5, 7
    }, {
        0, 1, 2, 5, 7
    }, {
        1, 2, 3, 5, 6
    }
};
    /**
     * Row the scanner bar is on; drawScanner counts it from 0 up to 7.
     */
    byte scanRow;
    /**
     * 1 during the extra scanner frame after the bar has passed row 6, when no bar is drawn but
     * row 6 is still probed.
     */
    byte scanEnding;
    /**
     * Column of the time bomb. With bombRow it is the centre of the 3x3 blast in drawTimeBomb, and
     * resetUnits puts both back to 0.
     */
    byte bombColumn;
    byte bombRow;
    /**
     * Flips on every armed frame, so the blink overlay appears on every second frame.
     */
    byte bombBlink;
    /**
     * Bomb phase: 0 armed, 2 finishing, and any other value exploding over two frames.
     */
    byte bombState;
    /**
     * Set to 1 by tryHit whenever a hitMode 2 hit freezes a slot; no method here clears it.
     */
    byte freezeActive;
    /**
     * Two-step toggle shared by the stage-2 boss body animation and the turret explosion.
     */
    byte effectPhase;
    /**
     * Frame counter shared by the boss charge-ups in stages 2 and 3, the stage-3 blast and the
     * turret firing cycle. Starting at 10 puts the turret stage in its move phase first.
     */
    byte phaseCounter = 10;
    /**
     * Claw picked by the stage-2 boss: 0 and 1 strike straight down under its left and right
     * halves, 2 to the lower left and 3 to the lower right.
     */
    byte targetSide;
    /**
     * Picks the gate for the next spawn, even for the left gate and odd for the right; it runs
     * from 0 to 10 and then wraps.
     */
    byte spawnCounter;
    /**
     * Frames since the last spawn. Gates show from 30 in the stage 3 and 4 code of drawUnits, and
     * spawnAtGates shows its gate at 31 and spawns at 32.
     */
    byte spawnTimer;
    /**
     * Player cell captured when the stage-3 strike locks on; the warning marks and the blast are
     * drawn around it.
     */
    byte strikeX;
    byte strikeY;
    /**
     * 1 once mapData holds a file; while it stays 1, loadMap reuses mapData whatever mapNumber it
     * is given.
     */
    byte mapLoaded;
    /**
     * Set to 1 on every loadMap call.
     */
    byte mapRedrawPending;
    /**
     * Move behaviour per slot: 0 idle, 1 random wandering, 2 chasing the player. isBlocked sets 1,
     * tryHit sets 2 when damage lands, and updateEnemyMove sets 0 once a step begins.
     */
    byte moveModes[] = new byte[6];
    /**
     * 1 while a slot's attack is being drawn or settled; drawAttack and drawProjectile set it back
     * to 0 when the attack ends.
     */
    byte shotActive[] = new byte[6];
    /**
     * Stream for the map resource, opened and closed inside loadMap.
     */
    InputStream mapStream;
    /**
     * weaponImages holds groups of 4 orientations per weapon icon (base, 180, 90 and 270 degrees)
     * so drawWeapon can index byte1*4 + direction.
     */
    Image weaponImages[] = new Image[28], unitImages[] = new Image[17], effectImages[] = new Image[8], bigImages[] = new Image[10], boardImages[] = new Image[25], extraImages[] = new Image[6];
    /**
     * Image archive shared through Armor.imageArchive; loadImage(n) returns the image stored under
     * index n.
     */
    ResourceArchive imageLoader;

    /**
     * Builds the image tables once. Weapon kinds 0 to 4 each get four icons at kind*4 to kind*4+3:
     * the loaded image, then copies turned 180, 90 and 270 degrees; slots 20 to 27 hold the
     * two-frame icons read for kind 6, partly loaded and partly turned. Then 17 unit images, 8
     * effect images and 10 large images are loaded. A failure is printed, and every slot after it
     * stays null.
     */
    StageView(GameState gamestate)
    {
        super();
        game = gamestate;
        try
        {
            // Both come from static fields of Armor, which therefore have to be set before a
            // StageView is constructed.
            imageLoader = Armor.imageArchive;
            sound = Armor.soundPlayer;
            weaponImages[0] = imageLoader.loadImage(7);
            int width = weaponImages[0].getWidth();
            int height = weaponImages[0].getHeight();
            // DirectUtils.createImage with ARGB colour 0 gives a fully transparent image of the
            // given size; drawing the source into it through DirectGraphics with anchor 20
            // (TOP|LEFT) at 0,0 copies it with the rotation applied.
            weaponImages[1] = DirectUtils.createImage(width, height, 0);
            DirectUtils.getDirectGraphics(weaponImages[1].getGraphics()).drawImage(weaponImages[0], 0, 0, 20, DirectGraphics.ROTATE_180);
            // A quarter turn swaps the sides, so the target for ROTATE_90 and ROTATE_270 is
            // created height by width.
            weaponImages[2] = DirectUtils.createImage(height, width, 0);
            DirectUtils.getDirectGraphics(weaponImages[2].getGraphics()).drawImage(weaponImages[0], 0, 0, 20, DirectGraphics.ROTATE_90);
            weaponImages[3] = DirectUtils.createImage(height, width, 0);
            DirectUtils.getDirectGraphics(weaponImages[3].getGraphics()).drawImage(weaponImages[0], 0, 0, 20, DirectGraphics.ROTATE_270);
            weaponImages[4] = imageLoader.loadImage(11);
            width = weaponImages[4].getWidth();
            height = weaponImages[4].getHeight();
            weaponImages[5] = DirectUtils.createImage(width, height, 0);
            DirectUtils.getDirectGraphics(weaponImages[5].getGraphics()).drawImage(weaponImages[4], 0, 0, 20, DirectGraphics.ROTATE_180);
            weaponImages[6] = DirectUtils.createImage(height, width, 0);
            DirectUtils.getDirectGraphics(weaponImages[6].getGraphics()).drawImage(weaponImages[4], 0, 0, 20, DirectGraphics.ROTATE_90);
            weaponImages[7] = DirectUtils.createImage(height, width, 0);
            DirectUtils.getDirectGraphics(weaponImages[7].getGraphics()).drawImage(weaponImages[4], 0, 0, 20, DirectGraphics.ROTATE_270);
            weaponImages[8] = imageLoader.loadImage(15);
            width = weaponImages[8].getWidth();
            height = weaponImages[8].getHeight();
            weaponImages[9] = DirectUtils.createImage(width, height, 0);
            DirectUtils.getDirectGraphics(weaponImages[9].getGraphics()).drawImage(weaponImages[8], 0, 0, 20, DirectGraphics.ROTATE_180);
            weaponImages[10] = DirectUtils.createImage(height, width, 0);
            DirectUtils.getDirectGraphics(weaponImages[10].getGraphics()).drawImage(weaponImages[8], 0, 0, 20, DirectGraphics.ROTATE_90);
            weaponImages[11] = DirectUtils.createImage(height, width, 0);
            DirectUtils.getDirectGraphics(weaponImages[11].getGraphics()).drawImage(weaponImages[8], 0, 0, 20, DirectGraphics.ROTATE_270);
            weaponImages[12] = imageLoader.loadImage(19);
            width = weaponImages[12].getWidth();
            height = weaponImages[12].getHeight();
            weaponImages[13] = DirectUtils.createImage(width, height, 0);
            DirectUtils.getDirectGraphics(weaponImages[13].getGraphics()).drawImage(weaponImages[12], 0, 0, 20, DirectGraphics.ROTATE_180);
            weaponImages[14] = DirectUtils.createImage(height, width, 0);
            DirectUtils.getDirectGraphics(weaponImages[14].getGraphics()).drawImage(weaponImages[12], 0, 0, 20, DirectGraphics.ROTATE_90);
            weaponImages[15] = DirectUtils.createImage(height, width, 0);
            DirectUtils.getDirectGraphics(weaponImages[15].getGraphics()).drawImage(weaponImages[12], 0, 0, 20, DirectGraphics.ROTATE_270);
            weaponImages[16] = imageLoader.loadImage(23);
            width = weaponImages[16].getWidth();
            height = weaponImages[16].getHeight();
            weaponImages[17] = DirectUtils.createImage(width, height, 0);
            DirectUtils.getDirectGraphics(weaponImages[17].getGraphics()).drawImage(weaponImages[16], 0, 0, 20, DirectGraphics.ROTATE_180);
            weaponImages[18] = DirectUtils.createImage(height, width, 0);
            DirectUtils.getDirectGraphics(weaponImages[18].getGraphics()).drawImage(weaponImages[16], 0, 0, 20, DirectGraphics.ROTATE_90);
            weaponImages[19] = DirectUtils.createImage(height, width, 0);
            DirectUtils.getDirectGraphics(weaponImages[19].getGraphics()).drawImage(weaponImages[16], 0, 0, 20, DirectGraphics.ROTATE_270);
            weaponImages[20] = imageLoader.loadImage(27);
            width = weaponImages[20].getWidth();
            height = weaponImages[20].getHeight();
            // For the two-frame icons only two slots are made by turning: slot 23 is slot 20
            // turned 180 degrees and slot 27 is slot 25 turned. drawWeapon reads kind 6 as 20-21
            // facing up, 22-23 down, 24-25 left and 26-27 right.
            weaponImages[23] = DirectUtils.createImage(width, height, 0);
            DirectUtils.getDirectGraphics(weaponImages[23].getGraphics()).drawImage(weaponImages[20], 0, 0, 20, DirectGraphics.ROTATE_180);
            weaponImages[25] = imageLoader.loadImage(32);
            width = weaponImages[25].getWidth();
            height = weaponImages[25].getHeight();
            weaponImages[27] = DirectUtils.createImage(width, height, 0);
            DirectUtils.getDirectGraphics(weaponImages[27].getGraphics()).drawImage(weaponImages[25], 0, 0, 20, DirectGraphics.ROTATE_180);
            // Slots 21, 22, 24 and 26 are loaded without turning.
            weaponImages[21] = imageLoader.loadImage(28);
            weaponImages[22] = imageLoader.loadImage(29);
            weaponImages[24] = imageLoader.loadImage(31);
            weaponImages[26] = imageLoader.loadImage(33);
            // One loop fills the three tables, whose sizes 17, 8 and 10 are enforced by the index
            // guards; the upper bound 27 is past all of them.
            for(byte imageIndex = 0; imageIndex <= 27; imageIndex++)
            {
                if(imageIndex < 17)
                    unitImages[imageIndex] = imageLoader.loadImage(53 + imageIndex);
                if(imageIndex < 8)
                    effectImages[imageIndex] = imageLoader.loadImage(35 + imageIndex);
                if(imageIndex < 10)
                    bigImages[imageIndex] = imageLoader.loadImage(43 + imageIndex);
            }
        }
        catch(Exception exception) { exception.printStackTrace(); }
    }

    /**
     * Drops every array and image table and requests a collection. Any later draw or update call
     * would dereference a null table, so nothing may use the instance afterwards.
     */
    final void releaseResources()
    {
        shotActive = null;
        moveModes = null;
        bossPartColumns = null;
        shotCells = null;
        projectileSteps = null;
        revealTimers = null;
        chaseCounters = null;
        damageValues = null;
        projectileFlags = null;
        unitHealth = null;
        freezeTimers = null;
        deadFlags = null;
        unitCodes = null;
        imageIndexTable = null;
        imageOffsetY = null;
        imageOffsetX = null;
        deathSteps = null;
        lineShotFrames = null;
        burstFrames = null;
        animFrames = null;
        poseFrames = null;
        attackModes = null;
        blastFrame = null;
        bossPartHealth = null;
        // Chained assignment: the four two-dimensional byte tables are nulled in one statement,
        // with the cast for the null.
        dirtyCells = enemyPositions = damageTable = volleyColumns = (byte[][])null;
        blastPixelOffsets = null;
        blastOffsets = null;
        cloudOffsets = null;
        moveDeltas = null;
        extraImages = null;
        boardImages = null;
        bigImages = null;
        effectImages = null;
        unitImages = null;
        weaponImages = null;
        weaponNames = null;
        System.gc();
    }

    /**
     * Loads the board sprite set for one layout. Layouts 0, 12, 13 and 14 share slots 0 to 7
     * (loaded images plus mirrored or 180-degree copies); layout 0 adds the normal-area sprites
     * and reports loading progress, while layouts 10 to 14 load boss or gate sprites and then call
     * loadLevel and initStage. Exceptions are printed, so a failed load leaves later slots null,
     * and a collection is requested at the end in every case.
     */
    final void loadLevelImages(int layout)
    {
        try
        {
            // Frees the previous set first so its images can be collected before the new ones are
            // allocated.
            clearSprites();
            switch(layout)
            {
            // Normal areas: slots 8 to 15 and 16 to 23 hold eight orientations each of two loaded
            // sprites. drawUnits reads (facing-1) + (tens-1)*8, so tens digit 1 uses slots 0 to 7,
            // 2 uses 8 to 15 and 3 uses 16 to 23.
            case 0:
                boardImages[0] = imageLoader.loadImage(182);
                boardImages[1] = DirectUtils.createImage(boardImages[0].getWidth(), boardImages[0].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[1].getGraphics()).drawImage(boardImages[0], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                boardImages[2] = imageLoader.loadImage(184);
                boardImages[3] = imageLoader.loadImage(185);
                boardImages[4] = imageLoader.loadImage(186);
                boardImages[6] = DirectUtils.createImage(boardImages[4].getWidth(), boardImages[4].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[6].getGraphics()).drawImage(boardImages[4], 0, 0, 20, DirectGraphics.ROTATE_180);
                boardImages[5] = imageLoader.loadImage(187);
                boardImages[7] = DirectUtils.createImage(boardImages[5].getWidth(), boardImages[5].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[7].getGraphics()).drawImage(boardImages[5], 0, 0, 20, DirectGraphics.ROTATE_180);
                boardImages[8] = imageLoader.loadImage(190);
                boardImages[9] = DirectUtils.createImage(boardImages[8].getWidth(), boardImages[8].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[9].getGraphics()).drawImage(boardImages[8], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                // Slots 9 to 15 are the seven other orientations of sprite 190. Together with
                // slot 8 this forms a full set of 8, which drawUnits indexes in blocks of 8.
                boardImages[10] = DirectUtils.createImage(boardImages[8].getWidth(), boardImages[8].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[10].getGraphics()).drawImage(boardImages[8], 0, 0, 20, DirectGraphics.ROTATE_180);
                boardImages[11] = DirectUtils.createImage(boardImages[8].getWidth(), boardImages[8].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[11].getGraphics()).drawImage(boardImages[8], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180);
                boardImages[12] = DirectUtils.createImage(boardImages[8].getWidth(), boardImages[8].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[12].getGraphics()).drawImage(boardImages[8], 0, 0, 20, DirectGraphics.ROTATE_90);
                boardImages[13] = DirectUtils.createImage(boardImages[8].getWidth(), boardImages[8].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[13].getGraphics()).drawImage(boardImages[8], 0, 0, 20, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90);
                boardImages[14] = DirectUtils.createImage(boardImages[8].getWidth(), boardImages[8].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[14].getGraphics()).drawImage(boardImages[8], 0, 0, 20, DirectGraphics.ROTATE_270);
                boardImages[15] = DirectUtils.createImage(boardImages[8].getWidth(), boardImages[8].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[15].getGraphics()).drawImage(boardImages[8], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
                boardImages[16] = imageLoader.loadImage(198);
                boardImages[17] = DirectUtils.createImage(boardImages[16].getWidth(), boardImages[16].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[17].getGraphics()).drawImage(boardImages[16], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                boardImages[18] = DirectUtils.createImage(boardImages[16].getWidth(), boardImages[16].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[18].getGraphics()).drawImage(boardImages[16], 0, 0, 20, DirectGraphics.ROTATE_180);
                boardImages[19] = DirectUtils.createImage(boardImages[16].getWidth(), boardImages[16].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[19].getGraphics()).drawImage(boardImages[16], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180);
                boardImages[20] = DirectUtils.createImage(boardImages[16].getWidth(), boardImages[16].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[20].getGraphics()).drawImage(boardImages[16], 0, 0, 20, DirectGraphics.ROTATE_90);
                boardImages[21] = DirectUtils.createImage(boardImages[16].getWidth(), boardImages[16].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[21].getGraphics()).drawImage(boardImages[16], 0, 0, 20, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90);
                boardImages[22] = DirectUtils.createImage(boardImages[16].getWidth(), boardImages[16].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[22].getGraphics()).drawImage(boardImages[16], 0, 0, 20, DirectGraphics.ROTATE_270);
                boardImages[23] = DirectUtils.createImage(boardImages[16].getWidth(), boardImages[16].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[23].getGraphics()).drawImage(boardImages[16], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
                // The loop only paces loading: extraImages 0 to 5 load on steps 0 to 5, progress 8
                // is reported at step 12, and at step 24 slot 24 loads and progress 9 is reported.
                for(byte step = 0; step <= 27; step++)
                {
                    // Only true when step is 24. data.stageIndex below 3 selects the earlier image
                    // variant.
                    if(step >= 24 && step == 24)
                    {
                        if(game.data.stageIndex < 3)
                            boardImages[24] = imageLoader.loadImage(368);
                        else
                            boardImages[24] = imageLoader.loadImage(349);
                    }
                    if(step == 12)
                    {
                        // updateLoadingBar is called right after each progress value so the bar
                        // moves while images are still loading.
                        game.loadingProgress = 8;
                        game.updateLoadingBar();
                    }
                    if(step < 6)
                        extraImages[step] = imageLoader.loadImage(445 + step);
                    if(step == 24)
                    {
                        game.loadingProgress = 9;
                        game.updateLoadingBar();
                    }
                }

                break;

            // Same shared slots and orientation sets as layout 0, but with one extra image in
            // extraImages[0] and the boss setup in place of the loading-bar steps.
            case 14:
                boardImages[0] = imageLoader.loadImage(182);
                boardImages[1] = DirectUtils.createImage(boardImages[0].getWidth(), boardImages[0].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[1].getGraphics()).drawImage(boardImages[0], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                boardImages[2] = imageLoader.loadImage(184);
                boardImages[3] = imageLoader.loadImage(185);
                boardImages[4] = imageLoader.loadImage(186);
                boardImages[6] = DirectUtils.createImage(boardImages[4].getWidth(), boardImages[4].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[6].getGraphics()).drawImage(boardImages[4], 0, 0, 20, DirectGraphics.ROTATE_180);
                boardImages[5] = imageLoader.loadImage(187);
                boardImages[7] = DirectUtils.createImage(boardImages[5].getWidth(), boardImages[5].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[7].getGraphics()).drawImage(boardImages[5], 0, 0, 20, DirectGraphics.ROTATE_180);
                boardImages[8] = imageLoader.loadImage(190);
                boardImages[9] = DirectUtils.createImage(boardImages[8].getWidth(), boardImages[8].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[9].getGraphics()).drawImage(boardImages[8], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                boardImages[10] = DirectUtils.createImage(boardImages[8].getWidth(), boardImages[8].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[10].getGraphics()).drawImage(boardImages[8], 0, 0, 20, DirectGraphics.ROTATE_180);
                boardImages[11] = DirectUtils.createImage(boardImages[8].getWidth(), boardImages[8].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[11].getGraphics()).drawImage(boardImages[8], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180);
                boardImages[12] = DirectUtils.createImage(boardImages[8].getWidth(), boardImages[8].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[12].getGraphics()).drawImage(boardImages[8], 0, 0, 20, DirectGraphics.ROTATE_90);
                boardImages[13] = DirectUtils.createImage(boardImages[8].getWidth(), boardImages[8].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[13].getGraphics()).drawImage(boardImages[8], 0, 0, 20, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90);
                boardImages[14] = DirectUtils.createImage(boardImages[8].getWidth(), boardImages[8].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[14].getGraphics()).drawImage(boardImages[8], 0, 0, 20, DirectGraphics.ROTATE_270);
                boardImages[15] = DirectUtils.createImage(boardImages[8].getWidth(), boardImages[8].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[15].getGraphics()).drawImage(boardImages[8], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
                boardImages[16] = imageLoader.loadImage(198);
                boardImages[17] = DirectUtils.createImage(boardImages[16].getWidth(), boardImages[16].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[17].getGraphics()).drawImage(boardImages[16], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                boardImages[18] = DirectUtils.createImage(boardImages[16].getWidth(), boardImages[16].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[18].getGraphics()).drawImage(boardImages[16], 0, 0, 20, DirectGraphics.ROTATE_180);
                boardImages[19] = DirectUtils.createImage(boardImages[16].getWidth(), boardImages[16].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[19].getGraphics()).drawImage(boardImages[16], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180);
                boardImages[20] = DirectUtils.createImage(boardImages[16].getWidth(), boardImages[16].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[20].getGraphics()).drawImage(boardImages[16], 0, 0, 20, DirectGraphics.ROTATE_90);
                boardImages[21] = DirectUtils.createImage(boardImages[16].getWidth(), boardImages[16].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[21].getGraphics()).drawImage(boardImages[16], 0, 0, 20, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90);
                boardImages[22] = DirectUtils.createImage(boardImages[16].getWidth(), boardImages[16].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[22].getGraphics()).drawImage(boardImages[16], 0, 0, 20, DirectGraphics.ROTATE_270);
                boardImages[23] = DirectUtils.createImage(boardImages[16].getWidth(), boardImages[16].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[23].getGraphics()).drawImage(boardImages[16], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
                // Exits on the first pass with step reaching 24. Stage id 4 is set before
                // initStage runs here, and the order is reversed in case 10.
                for(byte step = 0; step <= 27; step++)
                    if(step >= 24)
                    {
                        extraImages[0] = imageLoader.loadImage(145);
                        step = 28;
                        game.loadLevel((byte)4);
                        initStage();
                    }

                break;

            // Slots 0 to 7 take two loaded images with mirrored copies and four more loaded
            // images; the loop skips straight to step 8, where initStage runs before loadLevel(1).
            case 10:
                for(byte slot = 0; slot < 8; slot++)
                    boardImages[slot] = null;

                boardImages[0] = imageLoader.loadImage(129);
                boardImages[1] = DirectUtils.createImage(boardImages[0].getWidth(), boardImages[0].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[1].getGraphics()).drawImage(boardImages[0], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                boardImages[2] = imageLoader.loadImage(131);
                boardImages[3] = DirectUtils.createImage(boardImages[2].getWidth(), boardImages[2].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[3].getGraphics()).drawImage(boardImages[2], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                boardImages[4] = imageLoader.loadImage(133);
                boardImages[5] = imageLoader.loadImage(134);
                boardImages[6] = imageLoader.loadImage(135);
                boardImages[7] = imageLoader.loadImage(136);
                for(byte step = 0; step <= 27; step++)
                    if(step >= 8)
                    {
                        step = 28;
                        initStage();
                        game.loadLevel((byte)1);
                    }

                break;

            // Slots 0 to 7 come from eight consecutive archive entries starting at 138; step 8
            // calls initStage and loadLevel(2) and ends the loop by moving the counter past 27.
            case 11:
                for(byte slot = 0; slot <= 27; slot++)
                    if(slot < 8)
                    {
                        boardImages[slot] = null;
                        boardImages[slot] = imageLoader.loadImage(138 + slot);
                    } else
                    {
                        slot = 28;
                        initStage();
                        game.loadLevel((byte)2);
                    }

                break;

            // Shared slots 0 to 7, then slots 8 to 13 from six consecutive entries starting at
            // 151; at step 14 slots 14 to 17 load, then loadLevel(2) and initStage run.
            case 12:
                boardImages[0] = imageLoader.loadImage(182);
                boardImages[1] = DirectUtils.createImage(boardImages[0].getWidth(), boardImages[0].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[1].getGraphics()).drawImage(boardImages[0], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                boardImages[2] = imageLoader.loadImage(184);
                boardImages[3] = imageLoader.loadImage(185);
                boardImages[4] = imageLoader.loadImage(186);
                boardImages[6] = DirectUtils.createImage(boardImages[4].getWidth(), boardImages[4].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[6].getGraphics()).drawImage(boardImages[4], 0, 0, 20, DirectGraphics.ROTATE_180);
                boardImages[5] = imageLoader.loadImage(187);
                boardImages[7] = DirectUtils.createImage(boardImages[5].getWidth(), boardImages[5].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[7].getGraphics()).drawImage(boardImages[5], 0, 0, 20, DirectGraphics.ROTATE_180);
                for(byte slot = 0; slot <= 27; slot++)
                    if(slot >= 8)
                    {
                        if(slot < 14)
                            boardImages[slot] = imageLoader.loadImage(151 + (slot - 8));
                        else
                        if(slot == 14)
                        {
                            boardImages[slot] = imageLoader.loadImage(141);
                            boardImages[15] = imageLoader.loadImage(389);
                            boardImages[16] = imageLoader.loadImage(143);
                            boardImages[17] = imageLoader.loadImage(144);
                            slot = 28;
                            game.loadLevel((byte)2);
                            initStage();
                        }
                    }

                break;

            // Shared slots 0 to 7 plus slots 8 and 9, followed by loadLevel(3) and initStage.
            case 13:
                boardImages[0] = imageLoader.loadImage(182);
                boardImages[1] = DirectUtils.createImage(boardImages[0].getWidth(), boardImages[0].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[1].getGraphics()).drawImage(boardImages[0], 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
                boardImages[2] = imageLoader.loadImage(184);
                boardImages[3] = imageLoader.loadImage(185);
                boardImages[4] = imageLoader.loadImage(186);
                boardImages[6] = DirectUtils.createImage(boardImages[4].getWidth(), boardImages[4].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[6].getGraphics()).drawImage(boardImages[4], 0, 0, 20, DirectGraphics.ROTATE_180);
                boardImages[5] = imageLoader.loadImage(187);
                boardImages[7] = DirectUtils.createImage(boardImages[5].getWidth(), boardImages[5].getHeight(), 0);
                DirectUtils.getDirectGraphics(boardImages[7].getGraphics()).drawImage(boardImages[5], 0, 0, 20, DirectGraphics.ROTATE_180);
                for(byte step = 0; step <= 27; step++)
                    if(step >= 8)
                    {
                        boardImages[8] = imageLoader.loadImage(142);
                        boardImages[9] = imageLoader.loadImage(152);
                        step = 28;
                        game.loadLevel((byte)3);
                        initStage();
                    }

                break;

            }
        }
        catch(Exception exception) { exception.printStackTrace(); }
        // Outside the try, so the collection request also follows a failed load.
        System.gc();
    }

    /**
     * Loads the result panel images. panel 0 is the result panel; panel 1 adds two more slots.
     */
    final void loadPanelImages(byte panel)
    {
        // Frees boardImages 0 to 23 first; the panel images reuse the low slots, and
        // drawStageClearPanel reads panel 0 from slots 0 to 3.
        clearSprites();
        try
        {
            switch(panel)
            {
            case 0:
                boardImages[0] = imageLoader.loadImage(165);
                boardImages[1] = imageLoader.loadImage(166);
                boardImages[2] = imageLoader.loadImage(0);
                boardImages[3] = imageLoader.loadImage(6);
                break;

            case 1:
                boardImages[0] = imageLoader.loadImage(362);
                boardImages[1] = imageLoader.loadImage(168);
                boardImages[2] = imageLoader.loadImage(0);
                boardImages[3] = imageLoader.loadImage(6);
                boardImages[4] = imageLoader.loadImage(1);
                boardImages[5] = imageLoader.loadImage(4);
                break;
            }
        }
        catch(Exception exception) { exception.printStackTrace(); }
    }

    /**
     * Releases boardImages 0 to 23 and extraImages 0 to 4 and requests a collection;
     * boardImages[24] and extraImages[5] are kept.
     */
    private void clearSprites()
    {
        for(byte slot = 0; slot < 24; slot++)
        {
            boardImages[slot] = null;
            if(slot < 5)
                extraImages[slot] = null;
        }

        System.gc();
    }

    /**
     * Draws the transfer prompt. State 1 means its icon still has to be loaded: the archive image
     * replaces buttonImages[15] and the state moves to 2, so the load happens on one frame only.
     * Every position is shifted by offsetX and offsetY.
     */
    final void drawTransferScreen(Graphics g)
    {
        if(game.transferPromptState == 1)
            try
            {
                game.buttonImages[15] = null;
                game.buttonImages[15] = imageLoader.loadImage(257);
                game.transferPromptState = 2;
            }
            catch(Exception exception) { exception.printStackTrace(); }
        game.drawPanel(g, (short)31, (short)35, (short)95, (short)53);
        g.drawImage(game.buttonImages[15], 59 + game.offsetX, 68 + game.offsetY, 20);
        g.drawImage(game.buttonImages[13], 72 + game.offsetX, 103 + game.offsetY, 20);
        game.drawRect(g, 0, 0, 0, 45, 75, 84, 27, (byte)0);
        g.drawImage(game.buttonImages[14], 84 + game.offsetX, 106 + game.offsetY, 20);
        g.setColor(255, 255, 255);
        // Text uses anchor 20 (TOP|LEFT); the -2 raises each line by two pixels.
        g.drawString("transfer to", 46 + game.offsetX, 76 + game.offsetY - 2, 20);
        g.drawString("base camp.", 46 + game.offsetX, 89 + game.offsetY - 2, 20);
    }

    /**
     * Draws the item-box message panel. The text is centred with anchor 17 (TOP|HCENTER) at x 88
     * without offsetX, while the panel and icons use offsetX and offsetY. A message code outside
     * 10 to 14 returns after drawing only the panel and icons.
     */
    final void drawMessage(Graphics g)
    {
        game.drawPanel(g, (short)31, (short)45, (short)95, (short)43);
        g.drawImage(game.buttonImages[15], 69 + game.offsetX, 78 + game.offsetY, 20);
        g.drawImage(game.buttonImages[13], 72 + game.offsetX, 103 + game.offsetY, 20);
        game.drawRect(g, 0, 0, 0, 45, 85, 84, 15, (byte)0);
        g.drawImage(game.buttonImages[14], 84 + game.offsetX, 106 + game.offsetY, 20);
        g.setColor(255, 255, 255);
        // 10 is gas, 11 the item's name alone, 12 money, 13 health, and 14 the item name with
        // "acquired" appended directly after it.
        switch(game.itemBoxMessage)
        {
        case 13:
            g.drawString("HP up!", 88, 86 + game.offsetY - 2, 17);
            break;

        case 12:
            g.drawString("1000$", 88, 86 + game.offsetY - 2, 17);
            break;

        case 11:
            g.drawString(game.itemName, 88, 86 + game.offsetY - 2, 17);
            break;

        case 10:
            g.drawString("Gas up!", 88, 86 + game.offsetY - 2, 17);
            break;

        case 14:
            g.drawString(game.itemName + "acquired", 88, 86 + game.offsetY - 2, 17);
            break;

        default:
            return;
        }
    }

    /**
     * Stage-clear panel driven by panelState. State 1 loads the panel images and plays sound 3;
     * states below 10 draw the banner in boardImages[0] centred (anchor 3) 15 pixels above
     * (centerX, centerY); from 10 the results table is drawn. The state rises by one per call
     * until it reaches 10 and then stays there.
     */
    final void drawStageClearPanel(Graphics g, short centerX, short centerY)
    {
        if(game.panelState == 1)
        {
            loadPanelImages((byte)0);
            try
            {
                sound.play(3);
            }
            catch(Exception exception) { exception.printStackTrace(); }
        }
        // The cleared share counts world cells whose tens digit, the enemies left, is 0, over all
        // 36 cells; the shown percentage is 100*cleared/36 in integer arithmetic, so 27 cleared
        // cells show 75%.
        if(game.panelState >= 10)
        {
            byte clearedCells = 0;
            game.drawPanel(g, (short)33, (short)10, (short)95, (short)95);
            game.drawRect(g, 0, 0, 0, 47, 52, 84, 68, (byte)0);
            g.drawImage(boardImages[1], 55 + game.offsetX, 44 + game.offsetY, 20);
            g.drawImage(boardImages[2], 74 + game.offsetX, 121 + game.offsetY, 20);
            g.drawImage(boardImages[3], 86 + game.offsetX, 124 + game.offsetY, 20);
            g.setColor(255, 255, 255);
            g.drawString("map", 48 + game.offsetX, 59 + game.offsetY, 20);
            g.drawString("destroy", 48 + game.offsetX, 74 + game.offsetY, 20);
            g.drawString("time", 48 + game.offsetX, 89 + game.offsetY, 20);
            g.drawString("bonus", 48 + game.offsetX, 104 + game.offsetY, 20);
            for(short column = 0; column < 6; column++)
            {
                for(short row = 0; row < 6; row++)
                    if(game.worldGrid[row][column] / 10 == 0)
                        clearedCells++;

            }

            // Percentage, units destroyed and battle days are drawn five pixels right of x 99,
            // forming the value column.
            g.drawString((new StringBuffer()).append(new Integer(100 * clearedCells / 36).toString()).append("%").toString(), 99 + game.offsetX + 5, 59 + game.offsetY, 20);
            g.drawString(new Integer(game.data.unitsDestroyed).toString(), 99 + game.offsetX + 5, 74 + game.offsetY, 20);
            g.drawString(new Integer(game.data.battleDays).toString(), 99 + game.offsetX + 5, 89 + game.offsetY, 20);
            // The bonus only starts at 50%. It is 1000 plus 1000 per full 10% above 50. For
            // example, 55% gives 1000 + (5-5)*1000 = 1000, and 100% gives 1000 + (10-5)*1000 =
            // 6000. clearBonus is rewritten on every frame the panel is shown.
            if(100 * clearedCells / 36 >= 50)
            {
                game.clearBonus = 1000 + (100 * clearedCells / 36 / 10 - 5) * 1000;
                g.drawString(new Integer(1000 + (100 * clearedCells / 36 / 10 - 5) * 1000).toString(), 99 + game.offsetX + 5, 104 + game.offsetY, 20);
            } else
            {
                g.drawString("0", 99 + game.offsetX + 10, 102 + game.offsetY + 5, 20);
            }
        } else
        {
            // Also drawn on the frame that loads the images, since loadPanelImages has already run
            // above.
            g.drawImage(boardImages[0], centerX, centerY - 15, 3);
        }
        if(game.panelState < 10)
            game.panelState++;
    }

    /**
     * Wandering movement for one non-player unit at column and row. moveModes 1 picks
     * a random direction. moveModes 2 heads toward the player's row first, then the column. Other
     * values do nothing. A successful step clears the flag, so another trigger is needed before
     * the next move.
     */
    private void updateEnemyMove(byte column, byte row, byte slot)
    {
        // Units with tens digit 1, 4 or 5 raise chaseCounters from 0 to 1 on one call; on the next
        // call it is reset and the unit switches to chasing, so these units re-aim at the player
        // every second call. Other units never change mode here.
        if(chaseCounters[slot] == 1 && (unitCodes[slot] / 10 == 1 || unitCodes[slot] / 10 == 4 || unitCodes[slot] / 10 == 5))
        {
            chaseCounters[slot] = 0;
            moveModes[slot] = 2;
        } else
        if(unitCodes[slot] / 10 == 1 || unitCodes[slot] / 10 == 4 || unitCodes[slot] / 10 == 5)
            chaseCounters[slot]++;
        byte direction;
        if(moveModes[slot] == 1)
        {
            // nextInt() % 6 lies between -5 and 5, so the absolute value is 0 to 5. Only 0 to 3
            // name a direction; 4 and 5 reach the default case and return, leaving moveModes at 1
            // so the next call tries again.
            direction = (byte)Math.abs(game.random.nextInt() % 6);
        } else
        {
            // Any moveModes value other than 1 or 2 leaves the unit standing.
            if(moveModes[slot] != 2)
                return;
            // Chasing prefers closing the row gap, then moving right; left is the fallback and is
            // checked only in its own case. Walkable tiles are 0 to 4, 17 and 18. row+1 is read
            // only when this unit is above the player and so on row 5 or higher up, and row-1 only
            // when it is below, which keeps every read on the board.
            if(game.data.unitRows[slot] < game.data.unitRows[0] && (game.tileMap[row + 1][column] >= 0 && game.tileMap[row + 1][column] <= 4 || game.tileMap[row + 1][column] == 17 || game.tileMap[row + 1][column] == 18))
                direction = 0;
            else
            if(game.data.unitRows[slot] > game.data.unitRows[0] && (game.tileMap[row - 1][column] >= 0 && game.tileMap[row - 1][column] <= 4 || game.tileMap[row - 1][column] == 17 || game.tileMap[row - 1][column] == 18))
                direction = 1;
            else
            if(game.data.unitColumns[slot] < game.data.unitColumns[0] && (game.tileMap[row][column + 1] >= 0 && game.tileMap[row][column + 1] <= 4 || game.tileMap[row][column + 1] == 17 || game.tileMap[row][column + 1] == 18))
                direction = 2;
            else
                direction = 3;
        }
        switch(direction)
        {
        case 0:
            // Downward bound: in stage 2 a unit on row 5 or lower cannot step down, in other
            // stages only row 6 blocks, so row+1 stays within the 7 rows. Then the cell below must
            // be walkable.
            if((game.bossStage == 2 || row > 5) && (game.bossStage != 2 || row >= 5) || game.tileMap[row + 1][column] < 0 || game.tileMap[row + 1][column] > 4 && game.tileMap[row + 1][column] != 17 && game.tileMap[row + 1][column] != 18)
                return;
            // Facing codes are 1 up, 3 down, 5 left and 7 right, and (facing-1)/2 turns them into
            // the direction indexes 0 to 3 used throughout this class. The unit turns even when
            // the step is then refused below.
            game.data.unitFacings[slot] = 3;
            game.data.unitBaseFacings[slot] = 3;
            // The move is cancelled if another unit is already at or moving into the cell ahead
            // (isBlocked returns 1), or on a random 1-in-2 chance.
            if(isBlocked((short)game.data.unitColumns[slot], (short)game.data.unitRows[slot], game.data.unitFacings[slot], slot) == 1 || Math.abs(game.random.nextInt() % 100) % 2 == 0)
                return;
            // unitDestinationRows and unitDestinationColumns receive the destination row or column. unitMoveDirections is set
            // to a move code (3 down, 4 up, 1 right, 2 left). unitSlideOffsetsY and unitSlideOffsetsX start as a
            // signed pixel offset equal to unitSlideSteps, which advanceMove in GameState presumably steps
            // toward zero.
            game.data.unitDestinationRows[slot] = (byte)(row + 1);
            game.data.unitMoveDirections[slot] = 3;
            game.data.unitSlideOffsetsY[slot] = game.data.unitSlideSteps[slot];
            break;

        case 1:
            // row < 1 keeps row-1 on the board before tileMap is read; the left case uses column <
            // 1 the same way.
            if(row < 1 || game.tileMap[row - 1][column] < 0 || game.tileMap[row - 1][column] > 4 && game.tileMap[row - 1][column] != 17 && game.tileMap[row - 1][column] != 18)
                return;
            game.data.unitFacings[slot] = 1;
            game.data.unitBaseFacings[slot] = 1;
            if(isBlocked((short)game.data.unitColumns[slot], (short)game.data.unitRows[slot], game.data.unitFacings[slot], slot) == 1 || Math.abs(game.random.nextInt() % 100) % 2 == 0)
                return;
            game.data.unitDestinationRows[slot] = (byte)(row - 1);
            game.data.unitSlideOffsetsY[slot] = (short)-game.data.unitSlideSteps[slot];
            game.data.unitMoveDirections[slot] = 4;
            break;

        case 2:
            // Same bound pattern for columns: column 6 for stage 2 and 7 otherwise, so column+1
            // stays inside the 8 columns.
            if((game.bossStage == 2 || column > 6) && (game.bossStage != 2 || column >= 6) || game.tileMap[row][column + 1] < 0 || game.tileMap[row][column + 1] > 4 && game.tileMap[row][column + 1] != 17 && game.tileMap[row][column + 1] != 18)
                return;
            game.data.unitFacings[slot] = 7;
            game.data.unitBaseFacings[slot] = 7;
            if(isBlocked((short)game.data.unitColumns[slot], (short)game.data.unitRows[slot], game.data.unitFacings[slot], slot) == 1 || Math.abs(game.random.nextInt() % 100) % 2 == 0)
                return;
            game.data.unitDestinationColumns[slot] = (byte)(column + 1);
            game.data.unitMoveDirections[slot] = 1;
            game.data.unitSlideOffsetsX[slot] = game.data.unitSlideSteps[slot];
            break;

        case 3:
            if(column < 1 || game.tileMap[row][column - 1] < 0 || game.tileMap[row][column - 1] > 4 && game.tileMap[row][column - 1] != 17 && game.tileMap[row][column - 1] != 18)
                return;
            game.data.unitFacings[slot] = 5;
            game.data.unitBaseFacings[slot] = 5;
            if(isBlocked((short)game.data.unitColumns[slot], (short)game.data.unitRows[slot], game.data.unitFacings[slot], slot) == 1 || Math.abs(game.random.nextInt() % 100) % 2 == 0)
                return;
            game.data.unitDestinationColumns[slot] = (byte)(column - 1);
            game.data.unitMoveDirections[slot] = 2;
            game.data.unitSlideOffsetsX[slot] = (short)-game.data.unitSlideSteps[slot];
            break;

        default:
            return;
        }
        // Reached only once a step has started, so a blocked or refused unit keeps its mode and
        // tries again on a later call.
        moveModes[slot] = 0;
    }

    /**
     * Returns 1 if some unit stands on, or is moving into, the cell one step from (column,
     * row) in facing. In that case moveModes[slot] is also set to 1, so the blocked
     * unit turns to random wandering. Slot 0, the player, is always checked. In stage 2 only slot
     * 0 is checked, because the first non-zero slot makes the method return 0.
     */
    final byte isBlocked(short column, short row, byte facing, byte slot)
    {
        // The asking unit's own slot is included, but its cell is the start cell, not the target,
        // so none of the tests can match it.
        for(byte unit = 0; unit <= 5; unit++)
            if(unit == 0 || game.bossStage != 2 && unitCodes[unit] != 0 || game.bossStage == 2 && unit < 5)
            {
                if(game.bossStage == 2 && unit != 0)
                    return 0;
                // Each direction has four tests: a unit standing on the target cell, and units
                // sliding into it from the far side or from either flank. A sliding unit's
                // unitRows and unitColumns still hold the cell it left, and a positive X or Y
                // slide offset means it moves right or down, as updateEnemyMove sets them up.
                switch((facing - 1) / 2)
                {
                case 0:
                    if(game.data.unitRows[unit] == row - 1 && game.data.unitColumns[unit] == column
                        || game.data.unitSlideOffsetsY[unit] > 0 && game.data.unitColumns[unit] == column && game.data.unitRows[unit] == row - 2
                        || game.data.unitSlideOffsetsX[unit] > 0 && game.data.unitColumns[unit] == column - 1 && game.data.unitRows[unit] == row - 1
                        || game.data.unitSlideOffsetsX[unit] < 0 && game.data.unitColumns[unit] == column + 1 && game.data.unitRows[unit] == row - 1)
                    {
                        moveModes[slot] = 1;
                        return 1;
                    }
                    break;

                case 1:
                    if(game.data.unitRows[unit] == row + 1 && game.data.unitColumns[unit] == column
                        || game.data.unitSlideOffsetsY[unit] < 0 && game.data.unitColumns[unit] == column && game.data.unitRows[unit] == row + 2
                        || game.data.unitSlideOffsetsX[unit] > 0 && game.data.unitColumns[unit] == column - 1 && game.data.unitRows[unit] == row + 1
                        || game.data.unitSlideOffsetsX[unit] < 0 && game.data.unitColumns[unit] == column + 1 && game.data.unitRows[unit] == row + 1)
                    {
                        moveModes[slot] = 1;
                        return 1;
                    }
                    break;

                case 2:
                    if(game.data.unitRows[unit] == row && game.data.unitColumns[unit] == column - 1
                        || game.data.unitSlideOffsetsX[unit] > 0 && game.data.unitColumns[unit] == column - 2 && game.data.unitRows[unit] == row
                        || game.data.unitSlideOffsetsY[unit] > 0 && game.data.unitColumns[unit] == column - 1 && game.data.unitRows[unit] == row - 1
                        || game.data.unitSlideOffsetsY[unit] < 0 && game.data.unitColumns[unit] == column - 1 && game.data.unitRows[unit] == row + 1)
                    {
                        moveModes[slot] = 1;
                        return 1;
                    }
                    break;

                case 3:
                    if(game.data.unitRows[unit] == row && game.data.unitColumns[unit] == column + 1
                        || game.data.unitSlideOffsetsY[unit] < 0 && game.data.unitColumns[unit] == column + 1 && game.data.unitRows[unit] == row + 1
                        || game.data.unitSlideOffsetsY[unit] > 0 && game.data.unitColumns[unit] == column + 1 && game.data.unitRows[unit] == row - 1
                        || game.data.unitSlideOffsetsX[unit] < 0 && game.data.unitColumns[unit] == column + 2 && game.data.unitRows[unit] == row)
                    {
                        moveModes[slot] = 1;
                        return 1;
                    }
                    break;
                }
            }

        return 0;
    }

    /**
     * Two gates at the top of the board alternate with spawnCounter parity: even is the left gate
     * at column 2 and odd is the right gate at column 5. From timer 31 the gate sprite is shown.
     * From 32 one empty slot up to lastSlot is filled and the timer resets. If both gate cells are
     * occupied, nothing spawns and the timer stays at 32, so the spawn is retried every frame.
     */
    private void spawnAtGates(Graphics g, byte lastSlot)
    {
        // Gate pixels: x 52 and 112 sit four pixels inside the left edges of columns 2 and 5
        // (2*20+8 = 48 and 5*20+8 = 108). The gates follow slot 5's slide offsets and use offsetX
        // rather than mapOffsetX.
        if(spawnTimer >= 31)
        {
            if(spawnCounter % 2 == 0)
            {
                if(game.bossStage == 5)
                {
                    // The turret stage uses boardImages[9] for the open gate, other stages
                    // boardImages[2].
                    g.drawImage(boardImages[9], 52 + game.data.unitSlideOffsetsX[5] + game.offsetX, 36 + game.data.unitSlideOffsetsY[5] + game.offsetY, 20);
                    // The open gate cell is also marked in dirtyCells.
                    dirtyCells[1][2] = 1;
                } else
                {
                    g.drawImage(boardImages[2], 52 + game.data.unitSlideOffsetsX[5] + game.offsetX, 36 + game.data.unitSlideOffsetsY[5] + game.offsetY, 20);
                }
            } else
            if(game.bossStage == 5)
            {
                dirtyCells[1][5] = 1;
                g.drawImage(boardImages[9], 112 + game.data.unitSlideOffsetsX[5] + game.offsetX, 36 + game.data.unitSlideOffsetsY[5] + game.offsetY, 20);
            } else
            {
                g.drawImage(boardImages[2], 112 + game.data.unitSlideOffsetsX[5] + game.offsetX, 36 + game.data.unitSlideOffsetsY[5] + game.offsetY, 20);
            }
        }
        if(spawnTimer >= 32)
        {
            // spawn one reinforcement at the free gate
            for(byte unit = 1; unit <= lastSlot; unit++)
                if(unitCodes[unit] == 0 && (spawnCounter % 2 == 0 && isOccupied((byte)2, (byte)2) == 0 || spawnCounter % 2 == 1 && isOccupied((byte)5, (byte)2) == 0))
                {
                    // Spawned unit: code 23 with health 60 in the turret stage, code 14 with
                    // health 10 elsewhere. Both slide 8 pixels per step, face down and start on
                    // row 2 under their gate, with destination equal to position so no move is
                    // pending.
                    if(game.bossStage == 5)
                    {
                        unitCodes[unit] = 23;
                        unitHealth[unit] = 60;
                    } else
                    {
                        unitCodes[unit] = 14;
                        unitHealth[unit] = 10;
                    }
                    game.data.unitSlideSteps[unit] = 8;
                    game.data.unitSlideLimits[unit] = 8;
                    game.data.unitFacings[unit] = 3;
                    game.data.unitBaseFacings[unit] = 3;
                    if(spawnCounter % 2 == 0)
                    {
                        game.data.unitColumns[unit] = 2;
                        game.data.unitDestinationColumns[unit] = 2;
                    } else
                    {
                        game.data.unitColumns[unit] = 5;
                        game.data.unitDestinationColumns[unit] = 5;
                    }
                    game.data.unitRows[unit] = 2;
                    game.data.unitDestinationRows[unit] = 2;
                    // 0 to 10 is eleven values, so after the wrap from 10 to 0 the left gate
                    // (even) is used twice running.
                    if(spawnCounter == 10)
                        spawnCounter = 0;
                    else
                        spawnCounter++;
                    spawnTimer = 0;
                    return;
                }

        } else
        {
            spawnTimer++;
        }
    }

    /**
     * Per-frame drawing and behaviour for all non-player units and the stage bosses. Stage ids: 0
     * and 1 are normal areas, 2 to 4 are multi-cell bosses with part health in bossPartHealth[0..3],
     * and 5 is the turret stage. The calls inside advance game state, so this must run exactly
     * once per frame.
     */
    final void drawUnits(Graphics g)
    {
        // Stage-3 strike warning: while unitStates[5] is 2 to 15, marks are drawn on the cells
        // beside strikeX and strikeY, and the state rises each frame, so the warning lasts 14
        // frames before state 16 starts the blast handled in the second loop.
        if(game.bossStage == 3 && game.unitStates[5] >= 2 && game.unitStates[5] <= 15)
        {
            // Cell centre is column*20 + 10 + 8 and row*20 + 10 + 6 with anchor 3
            // (HCENTER|VCENTER), the board starting 8 pixels in and 6 down; column 2 gives x 58
            // before mapOffsetX.
            g.drawImage(boardImages[15], (strikeX + 1) * 20 + 10 + 8 + game.mapOffsetX, strikeY * 20 + 10 + 6 + game.offsetY, 3);
            g.drawImage(boardImages[15], (strikeX - 1) * 20 + 10 + 8 + game.mapOffsetX, strikeY * 20 + 10 + 6 + game.offsetY, 3);
            if(strikeY < 6)
                g.drawImage(boardImages[15], strikeX * 20 + 10 + 8 + game.mapOffsetX, (strikeY + 1) * 20 + 10 + 6 + game.offsetY, 3);
            if(strikeY > 2)
                g.drawImage(boardImages[15], strikeX * 20 + 10 + 8 + game.mapOffsetX, (strikeY - 1) * 20 + 10 + 6 + game.offsetY, 3);
            game.unitStates[5]++;
        }
        // First pass over slots 1 to 5 (index enemy+1, since slot 0 is the player): bodies, boss
        // sprites and death sequences. The behaviour loop below draws attack poses and shots after
        // this, so they appear over the bodies.
        for(byte enemy = 0; enemy < 5; enemy++)
        {
            if(unitCodes[enemy + 1] != 0 && deadFlags[enemy + 1] != 1)
            {
                // The stage-2 boss covers a 2x2 block from its top-left cell; while it stands
                // still all four cells are marked every frame.
                if(game.data.unitMoveDirections[enemy + 1] == 0 && game.bossStage == 2)
                {
                    for(byte rowOffset = 0; rowOffset < 2; rowOffset++)
                    {
                        for(byte columnOffset = 0; columnOffset < 2; columnOffset++)
                            dirtyCells[game.data.unitRows[enemy + 1] + rowOffset][game.data.unitColumns[enemy + 1] + columnOffset] = 1;

                    }

                }
                // Boss drawing: in stages 1 and 2 every live slot is drawn this way, in stages 3
                // and 4 only slot 5 (enemy 4), and in stages 0 and 5 none. Slots 1 to 4 in stages
                // 3 and 4 fall to the ordinary body drawing in the else branch.
                if(game.bossStage != 0 && (game.bossStage != 3 || enemy == 4) && (game.bossStage != 4 || enemy == 4) && game.bossStage != 5)
                {
                    switch(game.bossStage)
                    {
                    case 1:
                        // Stage-1 boss sprites are boardImages 0 to 7, indexed by facing 1 to 8.
                        g.drawImage(boardImages[game.data.unitFacings[enemy + 1] - 1], game.data.unitColumns[enemy + 1] * 20 + 10 + 8 + game.data.unitSlideOffsetsX[enemy + 1] + game.mapOffsetX, game.data.unitRows[enemy + 1] * 20 + 10 + 6 + game.data.unitSlideOffsetsY[enemy + 1] + game.offsetY, 3);
                        break;

                    case 2:
                        // effectPhase switches between two body frames each frame. The sprites
                        // with bossPartHealth checks are the four boss parts, drawn only while each
                        // part has health left.
                        g.drawImage(boardImages[effectPhase + 1], game.data.unitColumns[1] * 20 + 10 + 8 + game.data.unitSlideOffsetsX[1] + game.mapOffsetX, game.data.unitRows[1] * 20 + 6 + game.data.unitSlideOffsetsY[1] + game.offsetY, 20);
                        // The parts are drawn at fixed pixel offsets from slot 1's top-left cell
                        // plus its slide offsets, so they follow the body as it moves.
                        g.drawImage(boardImages[0], game.data.unitColumns[1] * 20 + 8 + game.data.unitSlideOffsetsX[1] + game.mapOffsetX, game.data.unitRows[1] * 20 + 6 + game.data.unitSlideOffsetsY[1] + game.offsetY, 20);
                        if(bossPartHealth[0] != 0)
                            g.drawImage(boardImages[7], game.data.unitColumns[1] * 20 + 16 + game.data.unitSlideOffsetsX[1] + game.mapOffsetX, game.data.unitRows[1] * 20 + 28 + game.data.unitSlideOffsetsY[1] + game.offsetY, 20);
                        if(bossPartHealth[1] != 0)
                            g.drawImage(boardImages[7], game.data.unitColumns[1] * 20 + 31 + game.data.unitSlideOffsetsX[1] + game.mapOffsetX, game.data.unitRows[1] * 20 + 28 + game.data.unitSlideOffsetsY[1] + game.offsetY, 20);
                        if(bossPartHealth[2] != 0)
                            g.drawImage(boardImages[3], game.data.unitColumns[1] * 20 + 17 + game.data.unitSlideOffsetsX[1] + game.mapOffsetX, game.data.unitRows[1] * 20 + 12 + game.data.unitSlideOffsetsY[1] + game.offsetY, 20);
                        if(bossPartHealth[3] != 0)
                            g.drawImage(boardImages[3], game.data.unitColumns[1] * 20 + 32 + game.data.unitSlideOffsetsX[1] + game.mapOffsetX, game.data.unitRows[1] * 20 + 12 + game.data.unitSlideOffsetsY[1] + game.offsetY, 20);
                        // A new volley starts only when the boss is in state 2, none of the slots
                        // 2 to 5 are busy, and the boss is not already aiming. All five slots then
                        // fire downward from one random volleyColumns row.
                        if(game.unitStates[1] == 2 && game.unitStates[2] != 2 && game.unitStates[3] != 2 && game.unitStates[4] != 2 && game.unitStates[5] != 2 && attackModes[1] != 1)
                        {
                            // pathRow 0 to 3 selects the volleyColumns row. Each slot gets state 2
                            // and a shot cell on row 0, and the behaviour loop then fires each one
                            // downward through drawProjectile.
                            byte pathRow = (byte)Math.abs(game.random.nextInt() % 4);
                            for(byte unit = 1; unit <= 5; unit++)
                            {
                                game.unitStates[unit] = 2;
                                shotCells[unit * 2] = volleyColumns[pathRow][unit - 1];
                                shotCells[unit * 2 + 1] = 0;
                            }

                        }
                        // Flipped inside this case, so the body frame changes once for each slot
                        // that reaches it.
                        if(effectPhase == 0)
                            effectPhase = 1;
                        else
                            effectPhase = 0;
                        break;

                    case 3:
                        if(enemy == 4)
                        {
                            // Random 1-in-8 chance per frame to start the stage-3 strike (state
                            // 1), but only while viewMode is 0 and at least one of the
                            // first two parts is alive.
                            if(game.viewMode == 0 && (bossPartHealth[0] != 0 || bossPartHealth[1] != 0) && freezeTimers[5] == 0 && game.unitStates[5] == 0 && Math.abs(game.random.nextInt() % 100) % 8 == 0)
                                game.unitStates[5] = 1;
                            // Body at slot 5's cell; side parts at columns +1 and +4 and the core
                            // at +3, each drawn while its health is non-zero. With slot 5 at
                            // column 1 these are columns 2, 5 and 4, the cells tryHit checks in
                            // stage 3.
                            g.drawImage(boardImages[8], game.data.unitColumns[5] * 20 + 8 + game.data.unitSlideOffsetsX[5] + game.mapOffsetX, game.data.unitRows[5] * 20 + 6 + game.data.unitSlideOffsetsY[5] + game.offsetY, 20);
                            if(bossPartHealth[2] != 0)
                                g.drawImage(boardImages[10], (game.data.unitColumns[5] + 3) * 20 + 8 + game.data.unitSlideOffsetsX[5] + game.mapOffsetX, game.data.unitRows[5] * 20 + 6 + game.data.unitSlideOffsetsY[5] + game.offsetY, 20);
                            if(bossPartHealth[0] != 0)
                                g.drawImage(boardImages[14], (game.data.unitColumns[5] + 1) * 20 + 6 + 8 + game.data.unitSlideOffsetsX[5] + game.mapOffsetX, game.data.unitRows[5] * 20 + 13 + 1 + game.data.unitSlideOffsetsY[5] + game.offsetY, 20);
                            if(bossPartHealth[1] != 0)
                                g.drawImage(boardImages[14], (game.data.unitColumns[5] + 4) * 20 + 6 + 8 + game.data.unitSlideOffsetsX[5] + game.mapOffsetX, game.data.unitRows[5] * 20 + 13 + 1 + game.data.unitSlideOffsetsY[5] + game.offsetY, 20);
                        }
                        // While slots 1 to 4 are all filled, the closed gate row is drawn across
                        // columns +1 to +4 and spawnTimer is held at 0, so no reinforcements come.
                        if(unitCodes[1] != 0 && unitCodes[2] != 0 && unitCodes[3] != 0 && unitCodes[4] != 0 && enemy == 4)
                        {
                            g.drawImage(boardImages[12], game.data.unitColumns[5] * 20 + 8 + game.data.unitSlideOffsetsX[5] + game.offsetX, 21 + game.data.unitSlideOffsetsY[5] + game.offsetY + 5, 20);
                            g.drawImage(boardImages[13], 128 + game.data.unitSlideOffsetsX[5] + game.offsetX, 21 + game.data.unitSlideOffsetsY[5] + game.offsetY + 5, 20);
                            for(byte columnOffset = 1; columnOffset <= 4; columnOffset++)
                                g.drawImage(boardImages[11], (game.data.unitColumns[5] + columnOffset) * 20 + 8 + game.data.unitSlideOffsetsX[5] + game.mapOffsetX, 21 + game.data.unitSlideOffsetsY[5] + game.offsetY + 5, 20);

                            spawnTimer = 0;
                            break;
                        }
                        // With a slot free the timer rises once per frame; from 30 the open gates
                        // show and spawnAtGates, limited to slots 1 and 2, takes over.
                        if(spawnTimer >= 30)
                        {
                            if(enemy == 4)
                            {
                                g.drawImage(boardImages[9], 48 + game.data.unitSlideOffsetsX[5] + game.mapOffsetX, 21 + game.data.unitSlideOffsetsY[5] + game.offsetY, 20);
                                g.drawImage(boardImages[9], 108 + game.data.unitSlideOffsetsX[5] + game.mapOffsetX, 21 + game.data.unitSlideOffsetsY[5] + game.offsetY, 20);
                            }
                            spawnAtGates(g, (byte)2);
                            break;
                        }
                        if(enemy == 4)
                            spawnTimer++;
                        break;

                    // Stage 4 draws its gates every frame and uses the same timer and spawn rules,
                    // without a closed gate row.
                    case 4:
                        if(enemy == 4)
                        {
                            g.drawImage(boardImages[9], 48 + game.data.unitSlideOffsetsX[5] + game.mapOffsetX, 25 + game.data.unitSlideOffsetsY[5] + game.offsetY, 20);
                            g.drawImage(boardImages[9], 108 + game.data.unitSlideOffsetsX[5] + game.mapOffsetX, 25 + game.data.unitSlideOffsetsY[5] + game.offsetY, 20);
                        }
                        if(unitCodes[1] != 0 && unitCodes[2] != 0 && unitCodes[3] != 0 && unitCodes[4] != 0)
                            break;
                        if(spawnTimer >= 30)
                        {
                            spawnAtGates(g, (byte)2);
                            break;
                        }
                        if(enemy == 4)
                            spawnTimer++;
                        break;
                    }
                } else
                if(unitCodes[enemy + 1] / 10 <= 4)
                    g.drawImage(boardImages[(game.data.unitFacings[enemy + 1] - 1) + (unitCodes[enemy + 1] / 10 - 1) * 8], game.data.unitColumns[enemy + 1] * 20 + 10 + 8 + game.data.unitSlideOffsetsX[enemy + 1] + game.mapOffsetX, game.data.unitRows[enemy + 1] * 20 + 10 + 6 + game.data.unitSlideOffsetsY[enemy + 1] + game.offsetY, 3);
                else
                if(unitCodes[enemy + 1] / 10 == 8)
                    g.drawImage(boardImages[24], game.data.unitColumns[enemy + 1] * 20 + 10 + 8 + game.data.unitSlideOffsetsX[enemy + 1] + game.mapOffsetX, game.data.unitRows[enemy + 1] * 20 + 10 + 6 + game.data.unitSlideOffsetsY[enemy + 1] + game.offsetY, 3);
                // Weapon icon only for tens 4 or less with units digit other than 9, and outside
                // stage 0 not for tens 4. drawWeapon takes the cell's top-left pixel, not its
                // centre.
                if((game.bossStage == 0 && unitCodes[enemy + 1] % 10 != 9 || game.bossStage != 0 && unitCodes[enemy + 1] / 10 != 4) && unitCodes[enemy + 1] / 10 <= 4 && unitCodes[enemy + 1] % 10 != 9)
                    drawWeapon(g, game.data.unitFacings[enemy + 1], (byte)(unitCodes[enemy + 1] % 10), (short)(game.data.unitColumns[enemy + 1] * 20 + 8 + game.data.unitSlideOffsetsX[enemy + 1] + game.mapOffsetX), (short)(game.data.unitRows[enemy + 1] * 20 + 6 + game.data.unitSlideOffsetsY[enemy + 1] + game.offsetY), (byte)(enemy + 1));
            }
            // Death sequence stored in deathSteps: 0 and 1 are two explosion frames, 2 is the
            // clean-up frame, and 3 waits for the slot's action to finish before the slot is
            // freed. deathSteps then increases by one each frame up to 2.
            if(deadFlags[enemy + 1] != 0)
            {
                // Column width of a boss death blast: 2 for the 2x2 stage-2 boss, and set to 6
                // below for the stage 3 and 4 bosses.
                int span = 2;
                switch(deathSteps[enemy + 1])
                {
                case 0:
                case 1:
                    // Ordinary death: two frames of effectImages 6 and 7 on the unit's cell. Boss
                    // deaths (stage 2, or slot 5 in stages 3 and 4) cover span by 2 cells instead.
                    if(game.bossStage != 2 && (game.bossStage != 3 && game.bossStage != 4 || enemy != 4))
                    {
                        g.drawImage(effectImages[6 + deathSteps[enemy + 1]], game.data.unitColumns[enemy + 1] * 20 + 10 + 8 + game.mapOffsetX, game.data.unitRows[enemy + 1] * 20 + 10 + 6 + game.offsetY, 3);
                        // Bookkeeping happens once, on step 0. In sub-area 0 the world cell loses
                        // one enemy from its tens digit, so 35 becomes 25, and a cell at 15 loses
                        // its last enemy and becomes 0, which counts as cleared.
                        if(deathSteps[enemy + 1] == 0)
                        {
                            game.data.sortieUnitsDestroyed++;
                            game.data.unitsDestroyed++;
                            if(game.subArea == 0 && game.worldGrid[game.worldRow][game.worldCol] / 10 > 1)
                                game.worldGrid[game.worldRow][game.worldCol] -= 10;
                            else
                            if(game.subArea == 0 && game.worldGrid[game.worldRow][game.worldCol] == 15)
                                game.worldGrid[game.worldRow][game.worldCol] = 0;
                        }
                    } else
                    {
                        if(game.bossStage == 3 || game.bossStage == 4)
                            span = 6;
                        if(game.bossStage >= 2)
                        {
                            for(byte columnOffset = 0; columnOffset < span; columnOffset++)
                            {
                                for(byte rowOffset = 0; rowOffset < 2; rowOffset++)
                                {
                                    g.drawImage(effectImages[6 + deathSteps[enemy + 1]], (game.data.unitColumns[enemy + 1] + columnOffset) * 20 + 10 + 8 + game.mapOffsetX, (game.data.unitRows[enemy + 1] + rowOffset) * 20 + 10 + 6 + game.offsetY, 3);
                                    // The stage-4 boss rewrites the tiles it stood on: its top row
                                    // becomes tile 4 and the row below tile 9.
                                    if(game.bossStage == 4)
                                    {
                                        if(rowOffset == 0)
                                            game.tileMap[game.data.unitRows[enemy + 1]][game.data.unitColumns[enemy + 1] + columnOffset] = 4;
                                        else
                                            game.tileMap[game.data.unitRows[enemy + 1] + 1][game.data.unitColumns[enemy + 1] + columnOffset] = 9;
                                    }
                                }

                            }

                        }
                    }
                    // The vibration is requested on both explosion frames when sound is enabled.
                    if(Armor.soundPlayer.isEnabled())
                        try
                        {
                            Armor.soundPlayer.vibrate(true);
                        }
                        catch(Exception exception) { exception.printStackTrace(); }
                    break;

                // Step 2 clears the slide and moves to step 3. Ordinary units only mark their
                // cell; a boss death sets panelState to 1, which starts drawStageClearPanel, and
                // marks every cell the boss covered.
                case 2:
                    game.data.unitSlideOffsetsX[enemy + 1] = 0;
                    game.data.unitSlideOffsetsY[enemy + 1] = 0;
                    deathSteps[enemy + 1] = 3;
                    if(game.bossStage != 1 && game.bossStage != 2 && (game.bossStage != 3 && game.bossStage != 4 || enemy != 4))
                    {
                        dirtyCells[game.data.unitRows[enemy + 1]][game.data.unitColumns[enemy + 1]] = 1;
                        break;
                    }
                    game.panelState = 1;
                    if(Armor.soundPlayer.isEnabled())
                        try
                        {
                            Armor.soundPlayer.vibrate(true);
                        }
                        catch(Exception exception1) { exception1.printStackTrace(); }
                    if(game.bossStage == 3 || game.bossStage == 4)
                        span = 6;
                    if(game.bossStage >= 2)
                    {
                        for(byte columnOffset = 0; columnOffset < span; columnOffset++)
                        {
                            for(byte rowOffset = 0; rowOffset < 2; rowOffset++)
                                dirtyCells[game.data.unitRows[enemy + 1] + rowOffset][game.data.unitColumns[enemy + 1] + columnOffset] = 1;

                        }

                    }
                    break;

                case 3:
                    // Step 3 frees the slot only once the slot's action state is back at 0, so a
                    // shot still in flight finishes first.
                    if(game.unitStates[enemy + 1] == 0)
                    {
                        game.data.unitRows[enemy + 1] = 0;
                        game.data.unitColumns[enemy + 1] = 0;
                        deathSteps[enemy + 1] = 0;
                        unitCodes[enemy + 1] = 0;
                        deadFlags[enemy + 1] = 0;
                        game.data.unitSlideOffsetsY[enemy + 1] = 0;
                        game.data.unitSlideOffsetsX[enemy + 1] = 0;
                        game.data.unitMoveDirections[enemy + 1] = 0;
                    }
                    break;
                }
                if(deathSteps[enemy + 1] < 2)
                    deathSteps[enemy + 1]++;
            }
            // Boss defeat: stage 2 needs all four parts at 0, stage 3 its three parts, stage 4 all
            // four; the flag starts the death sequence on a later pass.
            if(game.bossStage == 2 && unitCodes[1] != 0 && bossPartHealth[0] == 0 && bossPartHealth[1] == 0 && bossPartHealth[2] == 0 && bossPartHealth[3] == 0)
                deadFlags[1] = 1;
            if(game.bossStage == 3 && unitCodes[5] != 0 && bossPartHealth[0] == 0 && bossPartHealth[1] == 0 && bossPartHealth[2] == 0)
                deadFlags[5] = 1;
            if(game.bossStage == 4 && unitCodes[5] != 0 && bossPartHealth[0] == 0 && bossPartHealth[1] == 0 && bossPartHealth[2] == 0 && bossPartHealth[3] == 0)
                deadFlags[5] = 1;
        }

        // Behaviour pass. Empty slots are skipped, except in stage 2, where code-0 slots in a
        // state other than 0 or 1 still run so that their volley missiles are drawn.
        for(byte enemy = 0; enemy < 5; enemy++)
        {
            if(unitCodes[enemy + 1] == 0 && (game.bossStage != 2 || game.unitStates[enemy + 1] == 1 || game.unitStates[enemy + 1] == 0))
                continue;
            // Stage-4 boss: while slot 5 is idle and freezeTimers[4] is 0, a 1-in-2 roll picks a
            // random part 0 to 3; if that part is alive, slot 5 fires from the part's column in
            // bossPartColumns, starting at row 0.
            if(game.bossStage == 4 && enemy == 4 && game.unitStates[5] == 0)
            {
                if(freezeTimers[4] == 0 && Math.abs(game.random.nextInt() % 100) % 2 == 0)
                {
                    byte part = (byte)Math.abs(game.random.nextInt() % 4);
                    if(bossPartHealth[part] != 0)
                    {
                        game.unitStates[5] = 2;
                        shotCells[10] = bossPartColumns[part];
                        shotCells[11] = 0;
                    }
                }
            } else
            if(game.bossStage == 3 && enemy == 4 && game.unitStates[5] != 0)
            {
                // phaseCounter rises once per frame. The charge sprites show while it is 4 or
                // less, and when it would pass 8 it resets and the strike locks onto the player's
                // cell in state 2, for the warning drawn at the top of drawUnits.
                if(game.unitStates[5] == 1)
                {
                    if(phaseCounter <= 4)
                    {
                        if(bossPartHealth[0] != 0)
                            g.drawImage(boardImages[16 + phaseCounter % 2], game.data.unitColumns[enemy + 1] * 20 + 8 + 19 + 8 + (phaseCounter % 2) * 2 + game.data.unitSlideOffsetsX[enemy + 1] + game.mapOffsetX, game.data.unitRows[enemy + 1] * 20 + 6 + 9 + (phaseCounter % 2) * 3 + game.data.unitSlideOffsetsY[enemy + 1] + 1 + game.offsetY, 3);
                        if(bossPartHealth[1] != 0)
                            g.drawImage(boardImages[16 + phaseCounter % 2], game.data.unitColumns[enemy + 1] * 20 + 8 + 79 + 8 + (phaseCounter % 2) * 2 + game.data.unitSlideOffsetsX[enemy + 1] + game.mapOffsetX, game.data.unitRows[enemy + 1] * 20 + 6 + 9 + (phaseCounter % 2) * 3 + game.data.unitSlideOffsetsY[enemy + 1] + 1 + game.offsetY, 3);
                    }
                    if(phaseCounter <= 8)
                    {
                        phaseCounter++;
                    } else
                    {
                        // lock the strike onto the player's current cell
                        phaseCounter = 0;
                        game.unitStates[5] = 2;
                        strikeX = game.data.unitColumns[0];
                        strikeY = game.data.unitRows[0];
                    }
                } else
                if(game.unitStates[5] == 16)
                    if(phaseCounter == 2)
                    {
                        // State 16 with phaseCounter 2: the plus-shaped area is marked and the
                        // strike returns to state 0.
                        dirtyCells[strikeY][strikeX] = 1;
                        if(strikeX < 7)
                            dirtyCells[strikeY][strikeX + 1] = 1;
                        if(strikeX > 0)
                            dirtyCells[strikeY][strikeX - 1] = 1;
                        if(strikeY < 6)
                            dirtyCells[strikeY + 1][strikeX] = 1;
                        if(strikeY > 2)
                            dirtyCells[strikeY - 1][strikeX] = 1;
                        game.unitStates[5] = 0;
                    } else
                    {
                        // Blast frames 0 and 1 draw effectImages 2 and 3 over the plus shape; the
                        // cell below is drawn only when strikeY is under 6, and the cell above
                        // only when strikeY is over 2.
                        g.drawImage(effectImages[2 + phaseCounter], strikeX * 20 + 10 + 8 + game.mapOffsetX, strikeY * 20 + 10 + 6 + game.offsetY, 3);
                        if(strikeX < 7)
                            g.drawImage(effectImages[2 + phaseCounter], (strikeX + 1) * 20 + 10 + 8 + game.mapOffsetX, strikeY * 20 + 10 + 6 + game.offsetY, 3);
                        if(strikeX > 0)
                            g.drawImage(effectImages[2 + phaseCounter], (strikeX - 1) * 20 + 10 + 8 + game.mapOffsetX, strikeY * 20 + 10 + 6 + game.offsetY, 3);
                        if(strikeY < 6)
                            g.drawImage(effectImages[2 + phaseCounter], strikeX * 20 + 10 + 8 + game.mapOffsetX, (strikeY + 1) * 20 + 10 + 6 + game.offsetY, 3);
                        if(strikeY > 2)
                            g.drawImage(effectImages[2 + phaseCounter], strikeX * 20 + 10 + 8 + game.mapOffsetX, (strikeY - 1) * 20 + 10 + 6 + game.offsetY, 3);
                        if(phaseCounter == 0)
                        {
                            // On the first blast frame a player standing in the plus loses 8
                            // armour; at 0 or below the player is marked dead and armour is
                            // clamped to 0, so 5 armour gives -3 and then 0.
                            if(game.data.unitColumns[0] == strikeX && game.data.unitRows[0] == strikeY || game.data.unitColumns[0] == strikeX + 1 && game.data.unitRows[0] == strikeY || game.data.unitColumns[0] == strikeX - 1 && game.data.unitRows[0] == strikeY || game.data.unitColumns[0] == strikeX && game.data.unitRows[0] == strikeY + 1 || game.data.unitColumns[0] == strikeX && game.data.unitRows[0] == strikeY - 1)
                            {
                                game.data.armorStats[0] -= 8;
                                game.redrawState = 5;
                            }
                            if(game.data.armorStats[0] <= 0)
                            {
                                deadFlags[0] = 1;
                                game.data.armorStats[0] = 0;
                            }
                        }
                        if(phaseCounter < 2)
                            phaseCounter++;
                    }
            } else
            {
                // The claw replaces all other behaviour: break leaves this loop, so the rest of
                // the pass, including slot 1's own advanceMove, is skipped on this frame.
                if(game.bossStage == 2 && enemy + 1 == 1 && attackModes[enemy + 1] == 1)
                {
                    drawClawAttack(g);
                    break;
                }
                // Stage-2 charge before a volley: the lower parts glow while alive, and when
                // phaseCounter would pass 8 slot 1 moves to state 2. With slots 2 to 5 still in
                // state 1, that lets the volley code above start. Code-0 slots in state 1 are
                // skipped at the loop head and never reach this.
                if(game.bossStage == 2 && game.unitStates[enemy + 1] == 1)
                {
                    if(bossPartHealth[2] != 0)
                        g.drawImage(boardImages[5 + phaseCounter % 2], game.data.unitColumns[enemy + 1] * 20 + 8 + 9 + (phaseCounter % 2) * 2 + game.data.unitSlideOffsetsX[enemy + 1] + game.mapOffsetX, game.data.unitRows[enemy + 1] * 20 + 6 + 6 + (phaseCounter % 2) * 3 + game.data.unitSlideOffsetsY[enemy + 1] + game.offsetY, 3);
                    if(bossPartHealth[3] != 0)
                        g.drawImage(boardImages[5 + phaseCounter % 2], game.data.unitColumns[enemy + 1] * 20 + 8 + 25 + (phaseCounter % 2) * 2 + game.data.unitSlideOffsetsX[enemy + 1] + game.mapOffsetX, game.data.unitRows[enemy + 1] * 20 + 6 + 6 + (phaseCounter % 2) * 3 + game.data.unitSlideOffsetsY[enemy + 1] + game.offsetY, 3);
                    if(phaseCounter <= 8)
                    {
                        phaseCounter++;
                    } else
                    {
                        phaseCounter = 0;
                        game.unitStates[1] = 2;
                    }
                } else
                if(game.unitStates[enemy + 1] != 3 && (game.unitStates[enemy + 1] != 1 || attackModes[enemy + 1] != 2))
                {
                    // The pose is the weapon kind plus 1, so weapon 3 uses pose 4, whose
                    // imageIndexTable entry (4, 2) gives two frames from unitImages[4].
                    if(game.unitStates[enemy + 1] == 1)
                        drawUnit(g, game.data.unitFacings[enemy + 1], (byte)(unitCodes[enemy + 1] % 10 + 1), (byte)(enemy + 1), (short)(game.data.unitColumns[enemy + 1] * 20 + 8 + game.mapOffsetX), (short)(game.data.unitRows[enemy + 1] * 20 + 6 + game.offsetY), (byte)(enemy + 1));
                    else
                    if(game.unitStates[enemy + 1] != 0)
                        if(game.bossStage != 2 && game.bossStage != 3 && game.bossStage != 4 && projectileFlags[enemy + 1] != 1 && (unitCodes[enemy + 1] % 10 == 9 || attackModes[enemy + 1] != 0))
                            drawAttack(g, game.data.unitFacings[enemy + 1], (byte)(enemy + 1), (short)0, game.offsetY);
                        else
                        if(game.bossStage == 2 && attackModes[1] != 1)
                            drawProjectile(g, (byte)3, (byte)5, (byte)(enemy + 1), (short)0, game.offsetY);
                        else
                        if(game.bossStage != 2)
                            drawProjectile(g, game.data.unitFacings[enemy + 1], (byte)(unitCodes[enemy + 1] % 10 + 1), (byte)(enemy + 1), (short)0, game.offsetY);
                } else
                if(attackModes[enemy + 1] == 2)
                    drawUnit(g, game.data.unitFacings[enemy + 1], (byte)1, (byte)(enemy + 1), (short)(game.data.unitColumns[enemy + 1] * 20 + 8 + game.mapOffsetX), (short)(game.data.unitRows[enemy + 1] * 20 + 6 + game.offsetY), (byte)(enemy + 1));
                else
                    drawUnit(g, game.data.unitFacings[enemy + 1], (byte)0, (byte)(enemy + 1), (short)(game.data.unitColumns[enemy + 1] * 20 + 8 + game.mapOffsetX), (short)(game.data.unitRows[enemy + 1] * 20 + 6 + game.offsetY), (byte)(enemy + 1));
            }
            // advanceMove, a GameState method, runs for every live slot on each frame, after this
            // frame's drawing.
            if(deadFlags[enemy + 1] == 0)
                game.advanceMove((byte)(enemy + 1));
            // A new decision needs the slot stopped, unfrozen, idle and not finishing its death,
            // slots 2 to 5 all idle, and a 1-in-2 roll; a stopped, unfrozen, idle unit that misses
            // the rest tries to move instead.
            if(game.data.unitMoveDirections[enemy + 1] == 0 && freezeTimers[enemy + 1] == 0)
                if(game.unitStates[enemy + 1] == 0 && game.unitStates[2] == 0 && game.unitStates[3] == 0 && game.unitStates[4] == 0 && game.unitStates[5] == 0 && deathSteps[enemy + 1] != 3 && Math.abs(game.random.nextInt() % 100) % 2 == 0)
                {
                    // Code 43 passes only on a second 1-in-2 roll, and codes ending in 9 never
                    // pass. Both go to the else branch below, which starts a state-3 attack when
                    // the player is in reach.
                    if(unitCodes[enemy + 1] == 43 && Math.abs(game.random.nextInt() % 100) % 2 == 0 || unitCodes[enemy + 1] != 43 && unitCodes[enemy + 1] % 10 != 9)
                    {
                        if(game.bossStage == 2)
                        {
                            // Stage-2 boss: once both lower parts are gone, and otherwise on four
                            // rolls in five, it tries the claw; with a lower part alive, one roll
                            // in five starts the charge for a volley.
                            if(bossPartHealth[2] == 0 && bossPartHealth[3] == 0 || Math.abs(game.random.nextInt() % 100) % 5 != 0)
                            {
                                // The claw needs part 0 or 1 alive and slot 5 idle. Player in the
                                // boss's left column gives side 0 (needs part 0), right column
                                // side 1 (part 1), further right on the row below side 3, further
                                // left on the row below side 2.
                                if((bossPartHealth[0] != 0 || bossPartHealth[1] != 0) && game.unitStates[5] == 0)
                                    if(game.data.unitColumns[0] == game.data.unitColumns[1] && bossPartHealth[0] != 0)
                                    {
                                        targetSide = 0;
                                        game.unitStates[1] = 3;
                                        attackModes[1] = 1;
                                    } else
                                    if(game.data.unitColumns[0] == game.data.unitColumns[1] + 1 && bossPartHealth[1] != 0)
                                    {
                                        targetSide = 1;
                                        game.unitStates[1] = 3;
                                        attackModes[1] = 1;
                                    } else
                                    if(game.data.unitColumns[0] > game.data.unitColumns[1] + 1 && game.data.unitRows[0] == game.data.unitRows[1] + 1 && bossPartHealth[1] != 0)
                                    {
                                        targetSide = 3;
                                        game.unitStates[1] = 3;
                                        attackModes[1] = 1;
                                    } else
                                    if(game.data.unitColumns[0] < game.data.unitColumns[1] && game.data.unitRows[0] == game.data.unitRows[1] + 1 && bossPartHealth[0] != 0)
                                    {
                                        targetSide = 2;
                                        game.unitStates[1] = 3;
                                        attackModes[1] = 1;
                                    }
                            } else
                            {
                                // Every slot enters state 1, the charge handled above for slot 1.
                                game.unitStates[1] = 1;
                                game.unitStates[2] = 1;
                                game.unitStates[3] = 1;
                                game.unitStates[4] = 1;
                                game.unitStates[5] = 1;
                            }
                        } else
                        if(scanForPlayer(game.data.unitFacings[enemy + 1], game.data.unitColumns[enemy + 1], game.data.unitRows[enemy + 1], (byte)(enemy + 1)) == 0)
                        {
                            // In reach: the unit starts its state-1 wind-up; a code-43 unit
                            // outside stage 4 is flagged to fire a projectile.
                            game.unitStates[enemy + 1] = 1;
                            if(game.bossStage != 4 && unitCodes[enemy + 1] == 43)
                                projectileFlags[enemy + 1] = 1;
                        }
                    } else
                    if(scanForPlayer(game.data.unitFacings[enemy + 1], game.data.unitColumns[enemy + 1], game.data.unitRows[enemy + 1], (byte)(enemy + 1)) == 0)
                    {
                        // Direct attack: state 3 draws pose 0, or 1 for attack mode 2, before
                        // drawUnit moves it to 7 and the shot; the projectile flag is cleared.
                        projectileFlags[enemy + 1] = 0;
                        game.unitStates[enemy + 1] = 3;
                    }
                } else
                if(game.unitStates[enemy + 1] == 0)
                    updateEnemyMove(game.data.unitColumns[enemy + 1], game.data.unitRows[enemy + 1], (byte)(enemy + 1));
        }

        // Turret stage: six turrets on the board edges, each with health in bossPartHealth, fire
        // along their line during a 10-frame firing phase and creep along their edge during the
        // move phase.
        if(game.bossStage == 5)
        {
            // Reinforcements come while any turret lives and slot 1 or 2 is empty.
            if((bossPartHealth[0] != 0 || bossPartHealth[1] != 0 || bossPartHealth[2] != 0 || bossPartHealth[3] != 0 || bossPartHealth[4] != 0 || bossPartHealth[5] != 0) && (unitCodes[1] == 0 || unitCodes[2] == 0))
                spawnAtGates(g, (byte)2);
            for(byte turret = 0; turret < 6; turret++)
            {
                // bossPartHealth above 1 means alive. tryHit clamps turret health to 1, which plays the
                // two-frame destruction here and then sets it to 0.
                if(bossPartHealth[turret] > 1)
                {
                    // Turret sprite at its cell centre plus its slide offset.
                    g.drawImage(extraImages[0], enemyPositions[turret][0] * 20 + 10 + 8 + enemyOffsets[turret][0] + game.mapOffsetX, enemyPositions[turret][1] * 20 + 10 + 6 + enemyOffsets[turret][1] + game.offsetY, 3);
                    // phaseCounter 0 to 9 is the firing phase; 10 is the move phase.
                    if(phaseCounter < 10)
                    {
                        // laser beam along the turret's row or column
                        switch(enemyPositions[turret][0])
                        {
                        // Turrets 2 and 3 sit on column 0 and fire right along their row. Turrets
                        // 0 and 1 only move between columns 1 and 6, so the switch picks turrets
                        // by their edge.
                        case 0:
                            // On phaseCounter 0 only the thin aim line is drawn; from 1 the thick
                            // beam is drawn and can hurt.
                            if(phaseCounter != 0)
                            {
                                game.drawRect(g, 146, 255, 0, enemyPositions[turret][0] * 20 + 6 + 8 + 6, enemyPositions[turret][1] * 20 + 6 + 8, 147, 3, (byte)3);
                                // Beam damage is one armour point and only while redrawState is 1;
                                // setting it to 5 stops further beam hits until it is 1 again. At
                                // 0 armour the player is marked dead.
                                if(game.data.unitRows[0] == enemyPositions[turret][1] && game.data.armorStats[0] > 0 && game.redrawState == 1)
                                {
                                    game.data.armorStats[0]--;
                                    game.redrawState = 5;
                                } else
                                if(game.data.armorStats[0] == 0)
                                {
                                    deadFlags[0] = 1;
                                    game.redrawState = 5;
                                }
                                // Marks the whole row, columns 0 to 7, since the turret is on
                                // column 0.
                                for(byte columnOffset = 0; columnOffset < 8; columnOffset++)
                                    dirtyCells[enemyPositions[turret][1]][enemyPositions[turret][0] + columnOffset] = 1;

                            }
                            game.drawRect(g, 255, 255, 255, enemyPositions[turret][0] * 20 + 6 + 8 + 6, enemyPositions[turret][1] * 20 + 6 + 9, 147, 1, (byte)3);
                            break;

                        case 7:
                            if(phaseCounter != 0)
                            {
                                game.drawRect(g, 146, 255, 0, 9, enemyPositions[turret][1] * 20 + 10 + 5, 146, 3, (byte)3);
                                if(game.data.unitRows[0] == enemyPositions[turret][1] && game.data.armorStats[0] > 0 && game.redrawState == 1)
                                {
                                    game.data.armorStats[0]--;
                                    game.redrawState = 5;
                                } else
                                if(game.data.armorStats[0] == 0)
                                {
                                    deadFlags[0] = 1;
                                    game.redrawState = 5;
                                }
                                // Walks from column 0 to column 7 as columnOffset falls from 7 to 0,
                                // because this turret sits on column 7.
                                for(byte columnOffset = 7; columnOffset >= 0; columnOffset--)
                                    dirtyCells[enemyPositions[turret][1]][enemyPositions[turret][0] - columnOffset] = 1;

                            }
                            game.drawRect(g, 255, 255, 255, 9, enemyPositions[turret][1] * 20 + 10 + 6, 146, 1, (byte)3);
                            break;

                        // Turrets 0 and 1 on row 0 fire down their column, marking rows 0 to 6.
                        default:
                            if(phaseCounter != 0)
                            {
                                game.drawRect(g, 146, 255, 0, enemyPositions[turret][0] * 20 + 10 + 6, enemyPositions[turret][1] * 20 + 7 + 11, 3, 127, (byte)3);
                                if(game.data.unitColumns[0] == enemyPositions[turret][0] && game.data.armorStats[0] > 0 && game.redrawState == 1)
                                {
                                    game.data.armorStats[0]--;
                                    game.redrawState = 5;
                                } else
                                if(game.data.armorStats[0] == 0)
                                {
                                    deadFlags[0] = 1;
                                    game.redrawState = 5;
                                }
                                for(byte rowOffset = 0; rowOffset < 7; rowOffset++)
                                    dirtyCells[enemyPositions[turret][1] + rowOffset][enemyPositions[turret][0]] = 1;

                            }
                            game.drawRect(g, 255, 255, 255, enemyPositions[turret][0] * 20 + 10 + 7, enemyPositions[turret][1] * 20 + 7 + 11, 1, 127, (byte)3);
                            break;
                        }
                    } else
                    {
                        // Move phase: the turret's current cell is marked every frame.
                        dirtyCells[enemyPositions[turret][1]][enemyPositions[turret][0]] = 1;
                        switch(turret)
                        {
                        case 0:
                        case 1:
                            // Turrets 0 and 1 creep left: offset 0, then -8, then -16 (the next
                            // cell is marked), then the column drops by one and the offset resets,
                            // three frames per cell. On column 1 they wait until both offsets are
                            // 0 and then jump back to column 6.
                            if(enemyPositions[turret][0] == 1)
                            {
                                if(enemyOffsets[0][0] == 0 && enemyOffsets[1][0] == 0)
                                    enemyPositions[turret][0] = 6;
                                break;
                            }
                            if(enemyOffsets[turret][0] > -16)
                            {
                                enemyOffsets[turret][0] -= 8;
                                if(enemyOffsets[turret][0] == -16)
                                    dirtyCells[enemyPositions[turret][1]][enemyPositions[turret][0] - 1] = 1;
                                break;
                            }
                            enemyPositions[turret][0]--;
                            enemyOffsets[turret][0] = 0;
                            break;

                        case 2:
                        case 3:
                            // Turrets 2 and 3 creep down column 0 the same way and jump back to
                            // row 1 after row 6.
                            if(enemyPositions[turret][1] == 6)
                            {
                                if(enemyOffsets[2][0] == 0 && enemyOffsets[3][0] == 0)
                                    enemyPositions[turret][1] = 1;
                                break;
                            }
                            if(enemyOffsets[turret][1] < 16)
                            {
                                enemyOffsets[turret][1] += 8;
                                if(enemyOffsets[turret][1] == 16)
                                    dirtyCells[enemyPositions[turret][1] + 1][enemyPositions[turret][0]] = 1;
                                break;
                            }
                            enemyPositions[turret][1]++;
                            enemyOffsets[turret][1] = 0;
                            break;

                        case 4:
                        case 5:
                            // Turrets 4 and 5 creep up column 7 and jump back to row 6 after row
                            // 1.
                            if(enemyPositions[turret][1] == 1)
                            {
                                if(enemyOffsets[4][1] == 0 && enemyOffsets[5][1] == 0)
                                    enemyPositions[turret][1] = 6;
                                break;
                            }
                            if(enemyOffsets[turret][1] > -16)
                            {
                                enemyOffsets[turret][1] -= 8;
                                if(enemyOffsets[turret][1] == -16)
                                    dirtyCells[enemyPositions[turret][1] - 1][enemyPositions[turret][0]] = 1;
                                break;
                            }
                            enemyPositions[turret][1]--;
                            enemyOffsets[turret][1] = 0;
                            break;
                        }
                    }
                } else
                if(bossPartHealth[turret] == 1)
                {
                    // Value 1: the turret explodes over two frames of effectImages 6 and 7; then
                    // its health becomes 0, its cell and the cell it was sliding into are marked,
                    // and its position and offsets are zeroed.
                    g.drawImage(effectImages[6 + effectPhase], enemyPositions[turret][0] * 20 + 8 + 8 + enemyOffsets[turret][0] + game.mapOffsetX, enemyPositions[turret][1] * 20 + 6 + 8 + enemyOffsets[turret][1] + game.offsetY, 3);
                    if(effectPhase == 0)
                    {
                        effectPhase = 1;
                    } else
                    {
                        effectPhase = 0;
                        bossPartHealth[turret] = 0;
                        switch(turret)
                        {
                        case 0:
                        case 1:
                            dirtyCells[enemyPositions[turret][1]][enemyPositions[turret][0]] = 1;
                            if(enemyPositions[turret][0] > 0)
                                dirtyCells[enemyPositions[turret][1]][enemyPositions[turret][0] - 1] = 1;
                            break;

                        case 2:
                        case 3:
                            dirtyCells[enemyPositions[turret][1]][enemyPositions[turret][0]] = 1;
                            if(enemyPositions[turret][1] + 1 < 7)
                                dirtyCells[enemyPositions[turret][1] + 1][enemyPositions[turret][0]] = 1;
                            break;

                        case 4:
                        case 5:
                            dirtyCells[enemyPositions[turret][1]][enemyPositions[turret][0]] = 1;
                            dirtyCells[enemyPositions[turret][1] - 1][enemyPositions[turret][0]] = 1;
                            break;
                        }
                        enemyPositions[turret][1] = 0;
                        enemyPositions[turret][0] = 0;
                        enemyOffsets[turret][0] = 0;
                        enemyOffsets[turret][1] = 0;
                    }
                }
            }

            // The stage ends when all six turrets are at 0 and slots 1 and 2 are empty.
            if(bossPartHealth[0] == 0 && bossPartHealth[1] == 0 && bossPartHealth[2] == 0 && bossPartHealth[3] == 0 && bossPartHealth[4] == 0 && bossPartHealth[5] == 0 && unitCodes[1] == 0 && unitCodes[2] == 0)
                game.panelState = 1;
            // From 10, phaseCounter holds while any turret is mid-slide, slot 4 is frozen or a
            // 4-in-5 roll says wait; otherwise it restarts the firing phase at 0.
            if(phaseCounter < 10)
            {
                phaseCounter++;
            } else
            {
                if(enemyOffsets[0][0] != 0 || enemyOffsets[1][0] != 0 || enemyOffsets[2][0] != 0 || enemyOffsets[3][0] != 0 || enemyOffsets[4][1] != 0 || enemyOffsets[5][1] != 0 || enemyOffsets[0][1] != 0 || enemyOffsets[1][1] != 0 || enemyOffsets[2][1] != 0 || enemyOffsets[3][1] != 0 || enemyOffsets[4][0] != 0 || enemyOffsets[5][0] != 0 || freezeTimers[4] != 0 || Math.abs(game.random.nextInt() % 100) % 5 != 0)
                    return;
                phaseCounter = 0;
            }
        }
    }

    /**
     * Returns 1 if any of slots 0 to 4 is at (column, row). Slot 5 is not checked.
     */
    private byte isOccupied(byte column, byte row)
    {
        for(byte unit = 0; unit < 5; unit++)
            if(game.data.unitColumns[unit] == column && game.data.unitRows[unit] == row)
                return 1;

        return 0;
    }

    /**
     * Stage-2 claw attack. State 3 draws two reach frames and records the hit cell in
     * shotCells[2..3], then moves to state 2. Any other state fires the line attack from that cell
     * with facing 3 (down), 5 or 7.
     */
    private void drawClawAttack(Graphics g)
    {
        byte facing = 0;
        if(game.unitStates[1] == 3)
        {
            switch(targetSide)
            {
            case 0:
                // Two frames per claw, picked by poseFrames[1]: unitImages 11-12 for sides 0 and
                // 1, 13-14 for side 2 and 15-16 for side 3. The hit cell is the row below the
                // boss, in its own column for sides 0 and 2 and in column+1 for sides 1 and 3;
                // shotCells[2..3] is slot 1's pair, which drawAttack reads.
                g.drawImage(unitImages[11 + poseFrames[1]], game.data.unitColumns[1] * 20 + 20 + game.mapOffsetX, game.data.unitRows[1] * 20 + 37 + game.offsetY, 3);
                shotCells[2] = game.data.unitColumns[1];
                shotCells[3] = (byte)(game.data.unitRows[1] + 1);
                break;

            case 1:
                g.drawImage(unitImages[11 + poseFrames[1]], game.data.unitColumns[1] * 20 + 35 + game.mapOffsetX, game.data.unitRows[1] * 20 + 37 + game.offsetY, 3);
                shotCells[2] = (byte)(game.data.unitColumns[1] + 1);
                shotCells[3] = (byte)(game.data.unitRows[1] + 1);
                break;

            case 2:
                g.drawImage(unitImages[13 + poseFrames[1]], game.data.unitColumns[1] * 20 + 16 + game.mapOffsetX, game.data.unitRows[1] * 20 + 32 + game.offsetY, 3);
                shotCells[2] = game.data.unitColumns[1];
                shotCells[3] = (byte)(game.data.unitRows[1] + 1);
                break;

            case 3:
                g.drawImage(unitImages[15 + poseFrames[1]], game.data.unitColumns[1] * 20 + 39 + game.mapOffsetX, game.data.unitRows[1] * 20 + 32 + game.offsetY, 3);
                shotCells[2] = (byte)(game.data.unitColumns[1] + 1);
                shotCells[3] = (byte)(game.data.unitRows[1] + 1);
                break;
            }
            // After the second frame the claw moves to state 2 and the line attack.
            if(poseFrames[1] == 0)
            {
                poseFrames[1] = 1;
            } else
            {
                poseFrames[1] = 0;
                game.unitStates[1] = 2;
            }
        } else
        {
            // The line continues downward from the hit cell for sides 0 and 1, left (5) for side 2
            // and right (7) for side 3.
            switch(targetSide)
            {
            case 0:
            case 1:
                facing = 3;
                break;

            case 2:
                facing = 5;
                break;

            case 3:
                facing = 7;
                break;
            }
            // State 0 means drawAttack has finished, so the claw flag is cleared and drawUnits
            // returns to normal decisions.
            if(game.unitStates[1] == 0)
                attackModes[1] = 0;
            else
                drawAttack(g, facing, (byte)1, (short)0, game.offsetY);
        }
    }

    /**
     * Returns 0 when the player is in reach of the unit in slot at column and
     * row, facing. Codes not ending in 0 or 9 use unlimited range along the facing line,
     * through walls. Codes ending in 0 or 9 look at most level+2 cells and stop at the first
     * blocking tile.
     */
    private byte scanForPlayer(byte facing, byte column, byte row, byte slot)
    {
        // Direct line: any distance on the same column or row in the facing direction counts, and
        // nothing blocks; facing 1 at row 5 sees the player anywhere above in the same column.
        if(unitCodes[slot] % 10 != 9 && unitCodes[slot] % 10 != 0)
        {
            switch((facing - 1) / 2)
            {
            case 0:
                if(column == game.data.unitColumns[0] && row > game.data.unitRows[0])
                    return 0;
                break;

            case 1:
                if(column == game.data.unitColumns[0] && row < game.data.unitRows[0])
                    return 0;
                break;

            case 2:
                if(column > game.data.unitColumns[0] && row == game.data.unitRows[0])
                    return 0;
                break;

            case 3:
                if(column < game.data.unitColumns[0] && row == game.data.unitRows[0])
                    return 0;
                break;
            }
            return 1;
        }
        // ranged units look along their facing until a wall blocks the view
        switch((facing - 1) / 2)
        {
        case 0:
            // Walks distance 1 up to machineGunLevel+2 (level 3 gives 5 cells) and stops at the
            // board edge or a blocking tile: any tile from 5 to 38 except 17 and 18.
            for(byte distance = 1; distance < game.data.machineGunLevel + 3; distance++)
            {
                if(row - distance < 0 || (game.tileMap[row - distance][column] < 39 || game.tileMap[row - distance][column] > 49) && game.tileMap[row - distance][column] > 4 && game.tileMap[row - distance][column] < 50 && game.tileMap[row - distance][column] != 17 && game.tileMap[row - distance][column] != 18)
                    break;
                if(column == game.data.unitColumns[0] && row - distance == game.data.unitRows[0])
                    return 0;
            }

            break;

        case 1:
            for(byte distance = 1; distance < game.data.machineGunLevel + 3; distance++)
            {
                if(row + distance > 6 || (game.tileMap[row + distance][column] < 39 || game.tileMap[row + distance][column] > 49) && game.tileMap[row + distance][column] > 4 && game.tileMap[row + distance][column] < 50 && game.tileMap[row + distance][column] != 17 && game.tileMap[row + distance][column] != 18)
                    break;
                if(column == game.data.unitColumns[0] && row + distance == game.data.unitRows[0])
                    return 0;
            }

            break;

        case 2:
            for(byte distance = 1; distance < game.data.machineGunLevel + 3; distance++)
            {
                if(column - distance < 0 || (game.tileMap[row][column - distance] < 39 || game.tileMap[row][column - distance] > 49) && game.tileMap[row][column - distance] > 4 && game.tileMap[row][column - distance] < 50 && game.tileMap[row][column - distance] != 17 && game.tileMap[row][column - distance] != 18)
                    break;
                if(column - distance == game.data.unitColumns[0] && row == game.data.unitRows[0])
                    return 0;
            }

            break;

        case 3:
            for(byte distance = 1; distance < game.data.machineGunLevel + 3; distance++)
            {
                if(column + distance > 7 || (game.tileMap[row][column + distance] < 39 || game.tileMap[row][column + distance] > 49) && game.tileMap[row][column + distance] > 4 && game.tileMap[row][column + distance] < 50 && game.tileMap[row][column + distance] != 17 && game.tileMap[row][column + distance] != 18)
                    break;
                if(column + distance == game.data.unitColumns[0] && row == game.data.unitRows[0])
                    return 0;
            }

            break;
        }
        // Nothing found in reach.
        return 1;
    }

    /**
     * Applies an effect at column and row from slot sourceSlot. hitMode is the mode: 0 probes
     * only, 1 deals damageValues, and 2 pushes back. Returns 1 when something was hit, 2 when the
     * cell holds a target that this mode or source does not affect, and 0 otherwise. The special
     * boss branches only react to shots from the player (sourceSlot 0).
     */
    private byte tryHit(byte column, byte row, byte sourceSlot, byte hitMode)
    {
        // Walks the five non-player slots (index enemy+1). The boss branches act on the slot-5
        // pass; ordinary targets are matched on every pass, so the first matching slot decides the
        // result.
        for(byte enemy = 0; enemy < 5; enemy++)
        {
            if(game.bossStage == 5 && enemy == 4 && sourceSlot == 0)
            {
                if(hitMode == 1)
                {
                    // Turrets 0 and 1 are matched by column on row 0, turrets 2 and 3 by row on
                    // column 0, and turrets 4 and 5 by row on column 7. Health never goes below 1,
                    // which hands the turret to the explosion in drawUnits: 30 with damage 5
                    // becomes 25, and 3 becomes 1.
                    if(row == 0)
                    {
                        if(column == enemyPositions[0][0])
                        {
                            bossPartHealth[0] -= damageValues[0];
                            if(bossPartHealth[0] < 1)
                                bossPartHealth[0] = 1;
                            return 1;
                        }
                        if(column == enemyPositions[1][0])
                        {
                            bossPartHealth[1] -= damageValues[0];
                            if(bossPartHealth[1] < 1)
                                bossPartHealth[1] = 1;
                            return 1;
                        }
                    } else
                    if(column == 0)
                    {
                        if(row == enemyPositions[2][1])
                        {
                            bossPartHealth[2] -= damageValues[0];
                            if(bossPartHealth[2] < 1)
                                bossPartHealth[2] = 1;
                            return 1;
                        }
                        if(row == enemyPositions[3][1])
                        {
                            bossPartHealth[3] -= damageValues[0];
                            if(bossPartHealth[3] < 1)
                                bossPartHealth[3] = 1;
                            return 1;
                        }
                    } else
                    if(column == 7)
                    {
                        if(row == enemyPositions[4][1])
                        {
                            bossPartHealth[4] -= damageValues[0];
                            if(bossPartHealth[4] < 1)
                                bossPartHealth[4] = 1;
                            return 1;
                        }
                        if(row == enemyPositions[5][1])
                        {
                            bossPartHealth[5] -= damageValues[0];
                            if(bossPartHealth[5] < 1)
                                bossPartHealth[5] = 1;
                            return 1;
                        }
                    }
                } else
                if(hitMode == 2)
                    return 1;
                // A miss or a probe (mode 0) moves on, so probes do not stop on turrets.
                continue;
            }
            if(game.bossStage == 4 && enemy == 4 && sourceSlot == 0)
            {
                // Stage-4 parts sit on row 0 at columns 1, 3, 4 and 6 (parts 0 to 3), and their
                // health stops at 0. Any other cell, or a probe, returns 0 here and ends the
                // search.
                if(hitMode == 1 && row == 0 && (column == 1 || column == 3 || column == 4 || column == 6))
                {
                    switch(column)
                    {
                    case 1:
                        bossPartHealth[0] -= damageValues[0];
                        if(bossPartHealth[0] < 0)
                            bossPartHealth[0] = 0;
                        break;

                    case 3:
                        bossPartHealth[1] -= damageValues[0];
                        if(bossPartHealth[1] < 0)
                            bossPartHealth[1] = 0;
                        break;

                    case 4:
                        bossPartHealth[2] -= damageValues[0];
                        if(bossPartHealth[2] < 0)
                            bossPartHealth[2] = 0;
                        break;

                    case 6:
                        bossPartHealth[3] -= damageValues[0];
                        if(bossPartHealth[3] < 0)
                            bossPartHealth[3] = 0;
                        break;
                    }
                    return 1;
                }
                return 0;
            }
            if(game.bossStage == 3 && enemy == 4 && sourceSlot == 0)
            {
                // The stage-3 boss parts sit in row 0 at columns 2, 5 and 4. Column 4 is the core,
                // tracked in bossPartHealth[2].
                if(hitMode == 1 && row == 0 && (column == 2 || column == 4 || column == 5))
                {
                    switch(column)
                    {
                    case 2:
                        bossPartHealth[0] -= damageValues[0];
                        if(bossPartHealth[0] < 0)
                            bossPartHealth[0] = 0;
                        break;

                    case 4:
                        bossPartHealth[2] -= damageValues[0];
                        if(bossPartHealth[2] < 0)
                            bossPartHealth[2] = 0;
                        break;

                    case 5:
                        bossPartHealth[1] -= damageValues[0];
                        if(bossPartHealth[1] < 0)
                            bossPartHealth[1] = 0;
                        break;
                    }
                    return 1;
                }
                return 0;
            }
            // The stage-2 body covers the slot's cell and the cells to the right, below and
            // below-right.
            if(game.bossStage == 2 && unitCodes[enemy + 1] != 0 && deadFlags[enemy + 1] == 0 && (column == game.data.unitColumns[enemy + 1] && row == game.data.unitRows[enemy + 1] || column == game.data.unitColumns[enemy + 1] + 1 && row == game.data.unitRows[enemy + 1] || column == game.data.unitColumns[enemy + 1] && row == game.data.unitRows[enemy + 1] + 1 || column == game.data.unitColumns[enemy + 1] + 1 && row == game.data.unitRows[enemy + 1] + 1))
            {
                if(sourceSlot == 0)
                {
                    // Player shots harm parts only while the player stands outside the 2x2 block.
                    // Top-left maps to part 2, top-right to 3, bottom-left to 0 and bottom-right
                    // to 1. Any player shot, probe included, returns 1, so line shots stop on the
                    // body.
                    if(hitMode == 1 && (game.data.unitColumns[0] < game.data.unitColumns[enemy + 1] || game.data.unitColumns[0] > game.data.unitColumns[enemy + 1] + 1 || game.data.unitRows[0] < game.data.unitRows[enemy + 1] || game.data.unitRows[0] > game.data.unitRows[enemy + 1] + 1))
                        if(column == game.data.unitColumns[enemy + 1] && row == game.data.unitRows[enemy + 1])
                        {
                            bossPartHealth[2] -= damageValues[0];
                            if(bossPartHealth[2] < 0)
                                bossPartHealth[2] = 0;
                        } else
                        if(column == game.data.unitColumns[enemy + 1] + 1 && row == game.data.unitRows[enemy + 1])
                        {
                            bossPartHealth[3] -= damageValues[0];
                            if(bossPartHealth[3] < 0)
                                bossPartHealth[3] = 0;
                        } else
                        if(column == game.data.unitColumns[enemy + 1] && row == game.data.unitRows[enemy + 1] + 1)
                        {
                            bossPartHealth[0] -= damageValues[0];
                            if(bossPartHealth[0] < 0)
                                bossPartHealth[0] = 0;
                        } else
                        if(column == game.data.unitColumns[enemy + 1] + 1 && row == game.data.unitRows[enemy + 1] + 1)
                        {
                            bossPartHealth[1] -= damageValues[0];
                            if(bossPartHealth[1] < 0)
                                bossPartHealth[1] = 0;
                        }
                    return 1;
                }
                // The boss's own shots pass through its body with result 2.
                return 2;
            }
            if(sourceSlot == 0 && unitCodes[enemy + 1] != 0 && deadFlags[enemy + 1] == 0 && column == game.data.unitColumns[enemy + 1] && row == game.data.unitRows[enemy + 1])
            {
                // Health 10 with damage 5 leaves 5; health 3 with damage 5 kills and sets 0; a
                // unit already at 0 health is killed outright.
                if(hitMode == 1)
                {
                    // unitHealth serves as health here. Damage that would drop it below 0 kills
                    // the unit and clamps the value to 0.
                    if(unitHealth[enemy + 1] <= 0)
                    {
                        deadFlags[enemy + 1] = 1;
                    } else
                    if(unitHealth[enemy + 1] - damageValues[0] >= 0)
                    {
                        unitHealth[enemy + 1] -= damageValues[0];
                        // A unit that survives a hit starts chasing, except tens-8 units.
                        if(unitCodes[enemy + 1] / 10 != 8)
                            moveModes[enemy + 1] = 2;
                    } else
                    {
                        deadFlags[enemy + 1] = 1;
                        unitHealth[enemy + 1] = 0;
                    }
                } else
                if(hitMode == 2)
                {
                    // Freeze: 5 on the counter and freezeActive set. A probe (mode 0) just reports
                    // 1.
                    freezeTimers[enemy + 1] = 5;
                    freezeActive = 1;
                }
                return 1;
            }
            // Shots from non-player slots hurt the player. Only the first loop pass (enemy 0)
            // damages, so one shot hits once. Later passes return 2.
            if(sourceSlot != 0 && game.data.armorStats[0] >= 0 && deadFlags[0] == 0 && column == game.data.unitColumns[0] && row == game.data.unitRows[0])
            {
                if(enemy == 0)
                {
                    if(hitMode == 1)
                    {
                        // Armour 10 with damage 3 leaves 7; armour 2 with damage 3 kills and sets
                        // 0. redrawState 5 is set whenever armour changes.
                        if(game.data.armorStats[0] <= 0)
                        {
                            deadFlags[0] = 1;
                        } else
                        if(game.data.armorStats[0] - damageValues[sourceSlot] >= 0)
                        {
                            game.data.armorStats[0] -= damageValues[sourceSlot];
                            game.redrawState = 5;
                        } else
                        {
                            deadFlags[0] = 1;
                            game.data.armorStats[0] = 0;
                            game.redrawState = 5;
                        }
                    } else
                    if(hitMode == 2)
                    {
                        // Freezes the player instead of hurting.
                        freezeTimers[0] = 5;
                        freezeActive = 1;
                    }
                    return 1;
                }
                return 2;
            }
        }

        // Nothing in the cell.
        return 0;
    }

    /**
     * Returns slots 1 to 5 to empty and clears the player's movement, shot and action state. The
     * player's position and armour, boss part health, turret positions, phaseCounter and
     * spawnTimer are left as they were.
     */
    final void resetUnits()
    {
        for(byte enemy = 0; enemy < 5; enemy++)
        {
            game.unitStates[enemy + 1] = 0;
            poseFrames[enemy + 1] = 0;
            animFrames[enemy + 1] = 0;
            burstFrames[enemy + 1] = 0;
            lineShotFrames[enemy + 1] = 0;
            deathSteps[enemy + 1] = 0;
            revealTimers[enemy + 1] = 0;
            attackModes[enemy + 1] = 0;
            unitCodes[enemy + 1] = 0;
            deadFlags[enemy + 1] = 0;
            freezeTimers[enemy + 1] = 0;
            unitHealth[enemy + 1] = 0;
            damageValues[enemy + 1] = 0;
            projectileSteps[enemy + 1] = 0;
            // This clears shotCells[1..5] and [7..11], which are not aligned with the slot*2
            // layout. Some pair entries are left as they were.
            shotCells[enemy + 1] = 0;
            shotCells[enemy + 1 + 6] = 0;
            moveModes[enemy + 1] = 0;
            shotActive[enemy + 1] = 0;
            game.data.unitDestinationColumns[enemy + 1] = 0;
            game.data.unitDestinationRows[enemy + 1] = 0;
            game.data.unitColumns[enemy + 1] = 0;
            game.data.unitRows[enemy + 1] = 0;
            // Cleared slots face up (1) and get weaponActive 1.
            game.data.unitFacings[enemy + 1] = 1;
            game.data.weaponActive[enemy + 1] = 1;
            game.data.unitSlideOffsetsX[enemy + 1] = 0;
            game.data.unitSlideOffsetsY[enemy + 1] = 0;
            game.data.unitBaseFacings[enemy + 1] = 1;
            game.data.unitMoveDirections[enemy + 1] = 0;
        }

        // Scanner row, bomb cell, shot facing, the player's slide and action state and markerState
        // are reset too.
        scanRow = 0;
        scanEnding = 0;
        game.data.shotFacing = 0;
        game.data.unitSlideOffsetsX[0] = 0;
        game.data.unitSlideOffsetsY[0] = 0;
        game.data.unitMoveDirections[0] = 0;
        game.moveRequested[0] = 0;
        bombColumn = 0;
        bombRow = 0;
        game.unitStates[0] = 0;
        projectileSteps[0] = 0;
        shotActive[0] = 0;
        game.markerState = 0;
    }

    /**
     * Sets up one boss stage by data.stageIndex. Every mode places the player at column 4, row 5 and
     * puts player state to 0.
     */
    private void initStage()
    {
        try
        {
            // resetUnits sits in its own try, so a failure there is printed and the setup still
            // goes on.
            resetUnits();
        }
        catch(Exception exception) { exception.printStackTrace(); }
        // Only stageIndex 0 to 4 is handled; any other value keeps what resetUnits left and only
        // places the player.
        switch(game.data.stageIndex)
        {
        // No map file: an empty board of tile 0 with four tile-30 cells. Tile 30 is outside the
        // walkable set of updateEnemyMove and inside the 5-to-38 blocking range of scanForPlayer
        // and drawAttack.
        case 0:
            for(byte column = 0; column < 8; column++)
            {
                for(byte row = 0; row < 7; row++)
                    game.tileMap[row][column] = 0;

            }

            game.tileMap[2][2] = 30;
            game.tileMap[2][5] = 30;
            game.tileMap[5][1] = 30;
            game.tileMap[5][6] = 30;
            // One code-43 unit with health 50 and the line attack at column 4, row 1.
            unitCodes[1] = 43;
            unitHealth[1] = 50;
            attackModes[1] = 1;
            game.data.unitColumns[1] = 4;
            game.data.unitDestinationColumns[1] = 4;
            game.data.unitRows[1] = 1;
            game.data.unitDestinationRows[1] = 1;
            break;

        case 1:
            // Boss stages read their layout from map7, at bossStage-2 times 56 entries. bossStage must
            // therefore already be set, which is why loadLevelImages calls loadLevel first in
            // most cases.
            loadMap((short)7);
            // A 2x2 boss in slot 1 at (2, 1) with parts 30, 30, 20 and 20; slots 2 to 4 get
            // positions at the other three cells of its block.
            unitCodes[1] = 44;
            unitHealth[1] = 50;
            game.data.unitColumns[1] = 2;
            game.data.unitDestinationColumns[1] = 2;
            game.data.unitRows[1] = 1;
            game.data.unitDestinationRows[1] = 1;
            bossPartHealth[0] = 30;
            bossPartHealth[1] = 30;
            bossPartHealth[2] = 20;
            bossPartHealth[3] = 20;
            game.data.unitColumns[2] = 3;
            game.data.unitRows[2] = 1;
            game.data.unitColumns[3] = 2;
            game.data.unitRows[3] = 2;
            game.data.unitColumns[4] = 3;
            game.data.unitRows[4] = 2;
            break;

        case 2:
            // loadMap runs first because it calls resetUnits, which would clear the attack modes
            // and slot values set after it.
            loadMap((short)7);
            // spawnAtGates does not touch attackModes, so units it places in slots 1 and 2 keep
            // mode 1, the line shot.
            attackModes[1] = 1;
            attackModes[2] = 1;
            attackModes[3] = 1;
            attackModes[4] = 1;
            // Slot 5 at column 1, row 0 with three parts (30, 30 and 50 in index 2); the stage-3
            // drawing in drawUnits places them at columns 2, 5 and 4.
            unitCodes[5] = 45;
            bossPartHealth[0] = 30;
            bossPartHealth[1] = 30;
            bossPartHealth[2] = 50;
            game.data.unitColumns[5] = 1;
            game.data.unitRows[5] = 0;
            break;

        case 3:
            loadMap((short)7);
            // Four parts at 30, and slot 5 faces down at column 1, row 0.
            unitCodes[5] = 44;
            unitHealth[5] = 50;
            attackModes[1] = 1;
            attackModes[2] = 1;
            attackModes[3] = 1;
            attackModes[4] = 1;
            bossPartHealth[0] = 30;
            bossPartHealth[1] = 30;
            bossPartHealth[2] = 30;
            bossPartHealth[3] = 30;
            game.data.unitFacings[5] = 3;
            game.data.unitColumns[5] = 1;
            game.data.unitRows[5] = 0;
            break;

        case 4:
            loadMap((short)7);
            // Six parts at 30, one per turret.
            for(byte i = 0; i < 6; i++)
                bossPartHealth[i] = 30;

            game.data.unitColumns[0] = 4;
            game.data.unitRows[0] = 5;
            game.redrawState = 0;
            // Returns early with the same player placement used below.
            return;
        }
        game.data.unitColumns[0] = 4;
        game.data.unitRows[0] = 5;
        game.redrawState = 0;
    }

    /**
     * Loads map file mapNumber (cached in mapData after the first read) and builds tileMap. Files 7
     * and above, except 12 and 13, are boss layouts of 56 entries each. Other files hold one
     * 71-entry record per world cell (36 cells in a 6x6 grid). Each record has 56 tiles, 10
     * position values for slots 1 to 5, and 5 unit codes. Every entry is two ASCII digits. For
     * example, the characters "4" and "3" give (52-48)*10 + (51-48) = 43.
     */
    final void loadMap(short mapNumber)
    {
        // row and column follow the 7x8 tile grid as entries are read; the column wraps at 8 and
        // moves to the next row.
        byte row = 0;
        byte column = 0;
        // Slots are emptied first, so only units listed for the new cell appear.
        resetUnits();
        mapRedrawPending = 1;
        try
        {
            int entry;
            if(mapLoaded == 0)
            {
                mapData = null;
                // Resource path built as "/map" plus the number plus ".txt", so file 7 is
                // /map7.txt.
                mapStream = getClass().getResourceAsStream((new StringBuffer()).append("/map").append(mapNumber).append(".txt").toString());
                // available() is taken as the full size of the resource, and the buffer is read
                // whole; the stream is closed once it is read.
                mapData = new byte[mapStream.available()];
                new DataInputStream(mapStream).readFully(mapData);
                mapStream.close();
                mapLoaded = 1;
            }
            // Boss layouts are blocks of 56 entries, 8 columns by 7 rows; files 12 and 13 use the
            // world-cell layout instead.
            if(mapNumber >= 7 && mapNumber != 12 && mapNumber != 13)
            {
                // Block bossStage-2: stage 3 starts at entry 56, which is byte 112.
                entry = (game.bossStage - 2) * 56;
                int endEntry = entry + 56;
                do
                {
                    if(entry >= endEntry)
                        break;
                    int tile = (mapData[entry * 2] - 48) * 10 + (mapData[entry * 2 + 1] - 48);
                    // Two digits give 0 to 99, so narrowing through byte keeps every value.
                    game.tileMap[row][(entry - (game.bossStage - 2) * 56) % 8] = (short)(byte)tile;
                    entry++;
                    if(++column == 8)
                    {
                        row++;
                        column = 0;
                    }
                } while(true);
            } else
            {
                try
                {
                    // First build of the world grid. It is marked built only for files 4 or below,
                    // so other files rebuild it on each call.
                    if(game.data.worldGridBuilt == 0)
                    {
                        if(mapNumber <= 4)
                            game.data.worldGridBuilt = 1;
                        // The world grid is a 36-byte table at byte 5112: one digit per cell,
                        // stored as digit*10 + 5. The tens digit is the enemy count and 5 marks
                        // the cell as uncleared. The start cell from stageStartCells is cleared to 0.
                        // For example, digit 3 gives 35.
                        for(int byteIndex = 5112; byteIndex < 5148; byteIndex++)
                        {
                            // stageStartCells holds a (column, row) pair per stageIndex; the cell
                            // number is row*6 + column, so (2, 3) gives 20.
                            int startCell = game.data.stageStartCells[game.data.stageIndex * 2 + 1] * 6 + game.data.stageStartCells[game.data.stageIndex * 2];
                            if(startCell == byteIndex - 5112)
                                game.worldGrid[(byteIndex - 5112) / 6][(byteIndex - 5112) % 6] = 0;
                            else
                                game.worldGrid[(byteIndex - 5112) / 6][(byteIndex - 5112) % 6] = (byte)((mapData[byteIndex] - 48) * 10 + 5);
                        }

                    } else
                    if(mapNumber <= 4 && game.data.worldGridBuilt == 1)
                    {
                        // regrow cleared areas that border uncleared ones
                        for(byte gridColumn = 0; gridColumn < 6; gridColumn++)
                        {
                            // Regrowth on returning to files 4 or below: each cleared cell other
                            // than the start cell that touches an uncleared neighbour gains
                            // timers[6]. 0 plus 3 gives 3, still cleared; a later 2 more gives 5,
                            // and the cell is refilled from the file, digit 2 giving 25. Cells are
                            // visited column by column, so a cell refilled early can make a later
                            // neighbour eligible in the same pass.
                            for(byte gridRow = 0; gridRow < 6; gridRow++)
                                if((game.data.stageStartCells[game.data.stageIndex * 2 + 1] != gridRow || game.data.stageStartCells[game.data.stageIndex * 2] != gridColumn) && game.worldGrid[gridRow][gridColumn] / 10 == 0 && (gridRow > 0 && game.worldGrid[gridRow - 1][gridColumn] / 10 > 0 || gridRow < 5 && game.worldGrid[gridRow + 1][gridColumn] / 10 > 0 || gridColumn > 0 && game.worldGrid[gridRow][gridColumn - 1] / 10 > 0 || gridColumn < 5 && game.worldGrid[gridRow][gridColumn + 1] / 10 > 0))
                                {
                                    game.worldGrid[gridRow][gridColumn] = (byte)(game.worldGrid[gridRow][gridColumn] + game.timers[6]);
                                    if(game.worldGrid[gridRow][gridColumn] >= 5)
                                        game.worldGrid[gridRow][gridColumn] = (byte)((mapData[5112 + (gridRow * 6 + gridColumn)] - 48) * 10 + 5);
                                }

                        }

                        // Cleared so the elapsed amount is added only once.
                        game.timers[6] = 0;
                    }
                    // Objectives are checked before the cell is read, against the grid as refilled
                    // above.
                    updateObjectives();
                    // Cell record start is (worldRow*6 + worldCol)*71 entries: row 1, column 2
                    // gives entry 568, byte 1136. Its first 56 entries are tiles.
                    entry = (game.worldRow * 6 + game.worldCol) * 71;
                    int endEntry = entry + 56;
                    do
                    {
                        if(entry >= endEntry)
                            break;
                        int tile = (mapData[entry * 2] - 48) * 10 + (mapData[entry * 2 + 1] - 48);
                        // Mode 1 with eventTilesTriggered[5] set turns tile 22 into floor 4 and opens one
                        // tile at row 2, column 3 in world cell (0,3).
                        if(game.data.stageIndex == 1 && game.data.eventTilesTriggered[5] == 1 && tile == 22)
                            tile = 4;
                        else
                        if(game.data.stageIndex == 1 && game.worldRow == 0 && game.worldCol == 3 && game.data.eventTilesTriggered[5] == 1)
                        {
                            // In this cell the tile at row 2, column 3 becomes 1, and tile 56
                            // becomes 4 once ammo box 1 is opened; the usual box and event checks
                            // are skipped for this cell.
                            if(row == 2 && (entry - (game.worldRow * 6 + game.worldCol) * 71) % 8 == 3)
                                tile = 1;
                            else
                            if(tile == 56 && game.data.ammoBoxesOpened[(tile - 50) % 5] == 1)
                                tile = 4;
                        } else
                        if(tile >= 50 && tile < 80)
                            switch((tile - 50) / 5)
                            {
                            // Box tiles come in groups of five: (tile-50)/5 picks gas, ammo,
                            // money, health or weapon boxes and (tile-50)%5 the box, so tile 62 is
                            // money box 2, and an opened box becomes tile 4. Tiles 75 to 79 match
                            // no case and stay.
                            case 0:
                                if(game.data.gasBoxesOpened[(tile - 50) % 5] == 1)
                                    tile = 4;
                                break;

                            case 1:
                                if(game.data.ammoBoxesOpened[(tile - 50) % 5] == 1)
                                    tile = 4;
                                break;

                            case 2:
                                if(game.data.moneyBoxesOpened[(tile - 50) % 5] == 1)
                                    tile = 4;
                                break;

                            case 3:
                                if(game.data.healthBoxesOpened[(tile - 50) % 5] == 1)
                                    tile = 4;
                                break;

                            case 4:
                                if(game.data.weaponBoxesOpened[(tile - 50) % 5] == 1)
                                    tile = 4;
                                break;
                            }
                        else
                        if(tile >= 80 && tile != 99 && game.data.eventTilesTriggered[tile % 80] != 0)
                            tile = 4;
                        // Tiles from 80 up, except 99, were checked above against
                        // eventTilesTriggered[tile % 80], so 85 checks entry 5 and becomes 4 once
                        // set. The column is the entry's offset within the record mod 8.
                        game.tileMap[row][(entry - (game.worldRow * 6 + game.worldCol) * 71) % 8] = (short)(byte)tile;
                        entry++;
                        if(++column == 8)
                        {
                            row++;
                            column = 0;
                        }
                    } while(true);
                }
                catch(Exception exception1) { exception1.printStackTrace(); }
                // Entries 56 to 65 are five (column, row) pairs: an even offset is a column, odd a
                // row, and the slot is offset/2 - 27, so 56 is slot 1 and 65 slot 5. For files 4
                // or below only twice the cell's enemy count is read: 35 means 3 enemies, 6 values
                // and slots 1 to 3.
                entry = (game.worldRow * 6 + game.worldCol) * 71 + 56;
                byte valuesRead = 0;
                do
                {
                    if(entry >= (game.worldRow * 6 + game.worldCol) * 71 + 66 || mapNumber <= 4 && valuesRead == game.worldGrid[game.worldRow][game.worldCol] / 10 * 2)
                        break;
                    int coordinate = (mapData[entry * 2] - 48) * 10 + (mapData[entry * 2 + 1] - 48);
                    // Destination and position get the same value, so the unit starts with no move
                    // pending.
                    if((entry - (game.worldRow * 6 + game.worldCol) * 71) % 2 == 0)
                        game.data.unitDestinationColumns[(entry - (game.worldRow * 6 + game.worldCol) * 71) / 2 - 27] = game.data.unitColumns[(entry - (game.worldRow * 6 + game.worldCol) * 71) / 2 - 27] = (byte)coordinate;
                    else
                        game.data.unitDestinationRows[(entry - (game.worldRow * 6 + game.worldCol) * 71) / 2 - 27] = game.data.unitRows[(entry - (game.worldRow * 6 + game.worldCol) * 71) / 2 - 27] = (byte)coordinate;
                    entry++;
                    valuesRead++;
                } while(true);
                // Entries 66 to 70 are the unit codes for slots 1 to 5 (slot = offset - 65),
                // limited to the cell's enemy count for files 4 or below.
                entry = (game.worldRow * 6 + game.worldCol) * 71 + 66;
                byte codesRead = 0;
                do
                {
                    if(entry >= (game.worldRow * 6 + game.worldCol) * 71 + 71 || mapNumber <= 4 && codesRead == game.worldGrid[game.worldRow][game.worldCol] / 10)
                        break;
                    int unitCode = (mapData[entry * 2] - 48) * 10 + (mapData[entry * 2 + 1] - 48);
                    unitCodes[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = (byte)unitCode;
                    // Tens-3 units slide 4 pixels per step with limit 12, all others 8 and 8.
                    if(unitCode / 10 != 3)
                    {
                        game.data.unitSlideSteps[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = 8;
                        game.data.unitSlideLimits[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = 8;
                    } else
                    {
                        game.data.unitSlideSteps[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = 4;
                        game.data.unitSlideLimits[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = 12;
                    }
                    // Action state and death step are cleared for every slot read, even one with
                    // code 0.
                    game.unitStates[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = 0;
                    deathSteps[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = 0;
                    if(unitCode != 0)
                    {
                        // Attack mode defaults to 0; codes ending in 0 get the spread (2) and
                        // codes ending in 9 the line shot (1) below.
                        attackModes[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = 0;
                        // unitHealth is the unit's health, taken from its code. Ending 0 or 3
                        // gives 4 times the tens digit. Ending 1 or 4 gives 6 + (tens-1)*4. Ending
                        // 9 gives 4 times tens, or 12 for tens 8. For example, 23 gives 8 and 41
                        // gives 18. Tens 5 to 7 override this with 8 + (tens-5)*3, so 61 gives 11.
                        switch(unitCodes[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] % 10)
                        {
                        case 0:
                            attackModes[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = 2;
                            unitHealth[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = (byte)(4 * (unitCodes[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] / 10));
                            break;

                        case 1:
                            unitHealth[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = (byte)(6 + (unitCodes[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] / 10 - 1) * 4);
                            break;

                        case 3:
                            unitHealth[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = (byte)(4 * (unitCodes[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] / 10));
                            break;

                        case 4:
                            unitHealth[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = (byte)(6 + (unitCodes[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] / 10 - 1) * 4);
                            break;

                        case 9:
                            if(unitCodes[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] / 10 != 8)
                                unitHealth[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = (byte)(4 * (unitCodes[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] / 10));
                            else
                                unitHealth[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = 12;
                            attackModes[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = 1;
                            break;
                        }
                        if(unitCodes[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] / 10 >= 5 && unitCodes[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] / 10 <= 7)
                            unitHealth[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] = (byte)(8 + (unitCodes[entry - (game.worldRow * 6 + game.worldCol) * 71 - 65] / 10 - 5) * 3);
                    }
                    entry++;
                    codesRead++;
                } while(true);
            }
        }
        catch(Exception exception) { exception.printStackTrace(); }
    }

    /**
     * Sets state.objectivesMet when the current mode's goals are met. Each call flags at most one newly
     * collected weapon and returns, so completion is seen on a later call. The cleared area needed
     * grows by mode: 50%, 60%, 70%, 80% and 90% of 36 cells. For example, 18 cells give 100*18/36
     * = 50.
     */
    final void updateObjectives()
    {
        // countTakenCells refreshes clearedCount before the percentage tests.
        game.countTakenCells();
        switch(game.data.stageIndex)
        {
        case 0:
            // Stage 0 first needs weapon 0 collected, then a cleared share of at least 50%.
            if(game.data.objectiveFlags[1] == 0 && game.data.weaponStats[0] != 0)
            {
                game.data.objectiveFlags[1] = 1;
                return;
            }
            // 18 cells give exactly 50 and pass; 17 give 47.
            if(game.data.objectiveFlags[1] == 0 || 100 * game.clearedCount / 36 < 50)
                return;
            break;

        case 1:
            if(game.data.objectiveFlags[1] == 0 && game.data.weaponStats[3] != 0)
            {
                game.data.objectiveFlags[1] = 1;
                return;
            }
            if(game.data.objectiveFlags[2] == 0 && game.data.weaponStats[2] != 0)
            {
                game.data.objectiveFlags[2] = 1;
                return;
            }
            if(game.data.objectiveFlags[1] == 0 || game.data.objectiveFlags[2] == 0 || 100 * game.clearedCount / 36 < 60)
                return;
            break;

        case 2:
            if(game.data.objectiveFlags[1] == 0 && game.data.weaponStats[4] != 0)
            {
                game.data.objectiveFlags[1] = 1;
                return;
            }
            if(game.data.objectiveFlags[2] == 0 && game.data.weaponStats[6] != 0)
            {
                game.data.objectiveFlags[2] = 1;
                return;
            }
            if(game.data.objectiveFlags[1] == 0 || game.data.objectiveFlags[2] == 0 || 100 * game.clearedCount / 36 < 70)
                return;
            break;

        case 3:
            if(game.data.objectiveFlags[1] == 0 && game.data.weaponStats[5] != 0)
            {
                game.data.objectiveFlags[1] = 1;
                return;
            }
            if(game.data.objectiveFlags[2] == 0 && game.data.weaponStats[1] != 0)
            {
                game.data.objectiveFlags[2] = 1;
                return;
            }
            if(game.data.objectiveFlags[1] == 0 || game.data.objectiveFlags[2] == 0 || 100 * game.clearedCount / 36 < 80)
                return;
            break;

        case 4:
            // Stage 4 needs only area: 33 cells give 91 and pass, 32 give 88.
            if(100 * game.clearedCount / 36 < 90)
                return;
            break;

        default:
            return;
        }
        // Set here and not cleared by this method.
        game.objectivesMet = 1;
    }

    /**
     * Draws the unit in its pose and facing at pixel (x, y), with animationSlot as the slot
     * for animation state. It also advances the attack state: after the last frame, state 1
     * becomes 2 (fire), and any other state becomes 7. Units in the last death step reset their
     * state instead.
     */
    final void drawUnit(Graphics g, byte facing, byte pose, byte unit, short x, short y, byte animationSlot)
    {
        // A slot in its last death step only resets its action state; nothing is drawn.
        if(deathSteps[animationSlot] == 3)
        {
            game.unitStates[animationSlot] = 0;
            return;
        }
        // Per-slot offsets for the four directions are rewritten on every call: pose 5 gets one
        // set, pose 0 another, and every other pose a third.
        if(pose == 0 || pose == 5)
        {
            if(pose == 5)
            {
                imageOffsetX[animationSlot * 4 + 0] = 2;
                imageOffsetX[animationSlot * 4 + 1] = 13;
                imageOffsetX[animationSlot * 4 + 2] = 8;
                imageOffsetX[animationSlot * 4 + 3] = 8;
                imageOffsetY[animationSlot * 4 + 0] = 8;
                imageOffsetY[animationSlot * 4 + 1] = 8;
                imageOffsetY[animationSlot * 4 + 2] = 11;
                imageOffsetY[animationSlot * 4 + 3] = 2;
            } else
            {
                // Tens-8 bodies use 7 for the up and down entries of X and the left and right
                // entries of Y, where other bodies use 12, 3, 2 and 14.
                imageOffsetX[animationSlot * 4 + 0] = (byte)(unitCodes[animationSlot] / 10 != 8 ? 12 : 7);
                imageOffsetX[animationSlot * 4 + 1] = (byte)(unitCodes[animationSlot] / 10 != 8 ? 3 : 7);
                imageOffsetX[animationSlot * 4 + 2] = 3;
                imageOffsetX[animationSlot * 4 + 3] = 12;
                imageOffsetY[animationSlot * 4 + 0] = 3;
                imageOffsetY[animationSlot * 4 + 1] = 13;
                imageOffsetY[animationSlot * 4 + 2] = (byte)(unitCodes[animationSlot] / 10 != 8 ? 2 : 7);
                imageOffsetY[animationSlot * 4 + 3] = (byte)(unitCodes[animationSlot] / 10 != 8 ? 14 : 7);
            }
        } else
        {
            imageOffsetX[animationSlot * 4 + 0] = 3;
            imageOffsetX[animationSlot * 4 + 1] = 13;
            imageOffsetX[animationSlot * 4 + 2] = 2;
            imageOffsetX[animationSlot * 4 + 3] = 11;
            imageOffsetY[animationSlot * 4 + 0] = 3;
            imageOffsetY[animationSlot * 4 + 1] = 12;
            imageOffsetY[animationSlot * 4 + 2] = 11;
            imageOffsetY[animationSlot * 4 + 3] = 3;
        }
        // Only bodies with tens 4 or less, or tens 8, are drawn. Pose 5 reads bigImages[4 +
        // direction]; poses 2 and 4 read unitImages[first + frame] whatever the facing; the rest
        // pick a block per direction below.
        if(unitCodes[unit] / 10 <= 4 || unitCodes[unit] / 10 == 8)
            if(pose == 5)
                g.drawImage(bigImages[imageIndexTable[pose * 2] + (facing - 1) / 2], x + imageOffsetX[animationSlot * 4 + (facing - 1) / 2], y + imageOffsetY[animationSlot * 4 + (facing - 1) / 2], 3);
            else
            if(pose == 2 || pose == 4)
                g.drawImage(unitImages[imageIndexTable[pose * 2] + poseFrames[animationSlot]], x + imageOffsetX[animationSlot * 4 + (facing - 1) / 2], y + imageOffsetY[animationSlot * 4 + (facing - 1) / 2], 3);
            else
            switch((facing - 1) / 2)
            {
            // Each direction owns imageIndexTable[pose*2+1] frames after imageIndexTable[pose*2];
            // pose 0 facing 5 (direction 2) reads unitImages[9 + 2*2 + frame], so 13 or 14.
            case 0:
                g.drawImage(unitImages[imageIndexTable[pose * 2] + poseFrames[animationSlot]], x + imageOffsetX[animationSlot * 4 + 0], y + imageOffsetY[animationSlot * 4], 3);
                break;

            case 1:
                g.drawImage(unitImages[imageIndexTable[pose * 2] + imageIndexTable[1 + pose * 2] + poseFrames[animationSlot]], x + imageOffsetX[animationSlot * 4 + 1], y + imageOffsetY[animationSlot * 4 + 1], 3);
                break;

            case 2:
                g.drawImage(unitImages[imageIndexTable[pose * 2] + imageIndexTable[1 + pose * 2] * 2 + poseFrames[animationSlot]], x + imageOffsetX[animationSlot * 4 + 2], y + imageOffsetY[animationSlot * 4 + 2], 3);
                break;

            case 3:
                g.drawImage(unitImages[imageIndexTable[pose * 2] + imageIndexTable[1 + pose * 2] * 3 + poseFrames[animationSlot]], x + imageOffsetX[animationSlot * 4 + 3], y + imageOffsetY[animationSlot * 4 + 3], 3);
                break;
            }
        // Shot origin: for the player the cell, slide offsets and facing are copied only while
        // shotFacing is 0, so they are fixed once per shot; for other slots the pair is refreshed
        // on every call.
        if(animationSlot == 0)
        {
            if(game.data.shotFacing == 0)
            {
                shotCells[unit * 2] = game.data.unitColumns[0];
                shotCells[unit * 2 + 1] = game.data.unitRows[0];
                game.data.shotOffsetX = game.data.unitSlideOffsetsX[0];
                game.data.shotOffsetY = game.data.unitSlideOffsetsY[0];
                game.data.shotFacing = facing;
            }
        } else
        {
            shotCells[unit * 2] = game.data.unitColumns[animationSlot];
            shotCells[unit * 2 + 1] = game.data.unitRows[animationSlot];
        }
        // Poses 0, 2 and 4 have two frames: the first call shows frame 0 and sets the frame to 1,
        // and only the next call reaches the state change below.
        if(poseFrames[animationSlot] == 0 && imageIndexTable[1 + pose * 2] == 2)
        {
            poseFrames[animationSlot] = 1;
            if(animationSlot == 0)
            {
                switch(pose)
                {
                case 0:
                    if(Armor.soundPlayer.isEnabled())
                        try
                        {
                            sound.play(7);
                        }
                        catch(Exception exception) { exception.printStackTrace(); }
                    // The player's pose 0 goes back to frame 0 after sound 7, so this path never
                    // advances unitStates[0].
                    poseFrames[animationSlot] = 0;
                    return;

                case 4:
                    if(Armor.soundPlayer.isEnabled())
                        try
                        {
                            sound.play(4);
                            return;
                        }
                        catch(Exception exception1) { exception1.printStackTrace(); }
                    break;
                }
                return;
            }
        } else
        {
            // Last frame, or a single-frame pose: the frame resets and the action state advances.
            poseFrames[animationSlot] = 0;
            if(game.unitStates[animationSlot] == 1)
            {
                game.unitStates[animationSlot] = 2;
                if(animationSlot == 0)
                {
                    switch(pose)
                    {
                    case 1:
                        if(Armor.soundPlayer.isEnabled())
                            try
                            {
                                sound.play(14);
                                return;
                            }
                            catch(Exception exception2)
                            {
                                exception2.printStackTrace();
                                return;
                            }
                        break;

                    case 5:
                        if(Armor.soundPlayer.isEnabled())
                            try
                            {
                                sound.play(8);
                                return;
                            }
                            catch(Exception exception3) { exception3.printStackTrace(); }
                        break;
                    }
                    return;
                }
            } else
            {
                // Any state other than 1 becomes 7, the shot state handled by drawUnits.
                game.unitStates[animationSlot] = 7;
            }
        }
    }

    final void drawTimeBomb(Graphics g)
    {
        // Armed: the bomb image is drawn every frame and the overlay on every second frame.
        if(bombState == 0)
        {
            g.drawImage(bigImages[9], bombColumn * 20 + 12 + 7 + game.mapOffsetX, bombRow * 20 + 9 + 6 + game.offsetY, 3);
            if(bombBlink == 0)
            {
                g.drawImage(unitImages[6], bombColumn * 20 + 9 + 7 + game.mapOffsetX, bombRow * 20 + 9 + 6 + game.offsetY, 3);
                bombBlink = 1;
            } else
            {
                bombBlink = 0;
            }
            return;
        }
        if(bombState != 2)
        {
            for(byte cell = 0; cell < 9; cell++)
            {
                // Cells off the 8x7 board are not drawn.
                if(bombColumn + blastOffsets[cell * 2] < 0 || bombColumn + blastOffsets[cell * 2] > 7 || bombRow + blastOffsets[cell * 2 + 1] < 0 || bombRow + blastOffsets[cell * 2 + 1] > 6)
                    continue;
                // blastPixelOffsets pull each outer image 6 pixels toward the centre, so the right
                // neighbour sits 14 pixels from the centre image instead of 20. The player's slide
                // offsets are added as well.
                g.drawImage(effectImages[2 + blastFrame[2]], (bombColumn + blastOffsets[cell * 2]) * 20 + 16 + 7 + blastPixelOffsets[cell * 2] + game.data.unitSlideOffsetsX[0] + game.mapOffsetX, (bombRow + blastOffsets[cell * 2 + 1]) * 20 + 8 + 6 + blastPixelOffsets[cell * 2 + 1] + game.data.unitSlideOffsetsY[0] + game.offsetY, 3);
            }

            // The first blast frame moves to image 1; the second ends the blast by setting
            // bombState to 2.
            if(blastFrame[2] == 0)
            {
                blastFrame[2] = 1;
            } else
            {
                bombState = 2;
                blastFrame[2] = 0;
            }
            // the centre cell takes double damage
            for(byte cell = 0; cell < 9; cell++)
            {
                if(cell == 0)
                    damageValues[0] = 16;
                else
                    damageValues[0] = 8;
                // Runs on both blast frames, with 16 damage at the centre and 8 around it. Cells
                // where tryHit returns 2, or that lie off the board, are not marked.
                if(tryHit((byte)(bombColumn + blastOffsets[cell * 2]), (byte)(bombRow + blastOffsets[cell * 2 + 1]), (byte)0, (byte)1) != 2 && bombColumn + blastOffsets[cell * 2] >= 0 && bombColumn + blastOffsets[cell * 2] <= 7 && bombRow + blastOffsets[cell * 2 + 1] >= 0 && bombRow + blastOffsets[cell * 2 + 1] <= 6)
                    dirtyCells[bombRow + blastOffsets[cell * 2 + 1]][bombColumn + blastOffsets[cell * 2]] = 1;
            }

        } else
        {
            // One frame after the blast the bomb is disarmed and the player's action state is
            // freed.
            bombState = 0;
            game.unitStates[0] = 0;
        }
    }

    /**
     * Row-by-row scan effect. Each frame draws a bar on row scanRow and the next frame probes that
     * row. After 8 frames the state returns to idle.
     */
    final void drawScanner(Graphics g)
    {
        if(scanEnding == 0)
        {
            // Four stacked bands 160 pixels wide from x 8, covering the 8 columns, drawn 13 pixels
            // into the band for scanRow.
            game.drawRect(g, 255, 219, 0, 8, 0 + scanRow * 20 + 13, 160, 1, (byte)3);
            game.drawRect(g, 255, 255, 0, 8, 2 + scanRow * 20 + 13, 160, 4, (byte)3);
            game.drawRect(g, 255, 255, 255, 8, 3 + scanRow * 20 + 13, 160, 2, (byte)3);
            game.drawRect(g, 255, 219, 0, 8, 7 + scanRow * 20 + 13, 160, 1, (byte)3);
        }
        // scanRow rises after the bar is drawn, so the loop below probes the row just drawn. At
        // row 6 it rises to 7 and scanEnding is set; the next frame draws no bar and resets to row
        // 0, giving 8 frames in all.
        if(scanRow < 6)
        {
            scanRow++;
        } else
        if(scanEnding == 0)
        {
            scanRow++;
            scanEnding = 1;
        } else
        {
            scanEnding = 0;
            scanRow = 0;
            game.unitStates[0] = 0;
        }
        for(byte column = 0; column < 8; column++)
        {
            // scanRow is 0 only just after the reset, so nothing is probed on the closing frame.
            if(scanRow == 0)
                return;
            // Any hit in the scanned row reveals every hidden unit on the board, not only that
            // row's: tens 5 to 7 become 1 to 3, so 62 becomes 22. Cells without a hit, other than
            // the player's own cell, are marked.
            if(tryHit(column, (byte)(scanRow - 1), (byte)0, (byte)0) != 0)
            {
                for(byte unit = 1; unit < 6; unit++)
                    if(unitCodes[unit] != 0 && unitCodes[unit] / 10 >= 5 && unitCodes[unit] / 10 <= 7)
                    {
                        unitCodes[unit] = (byte)((unitCodes[unit] / 10 - 4) * 10 + unitCodes[unit] % 10);
                        revealTimers[unit] = (byte)(30 + game.data.weaponStats[16] * 2);
                    }

            } else
            if(game.data.unitColumns[0] != column || game.data.unitRows[0] != scanRow - 1)
                dirtyCells[scanRow - 1][column] = 1;
        }

    }

    /**
     * Line attack from the cell in shotCells for slot, facing. The shot walks up to
     * 3+extraRange cells and stops at the first unit hit or blocking tile. It is shown on frame 1 and
     * resolved on frame 2. At the board edge, the shot ends at once if it started there.
     */
    final void drawAttack(Graphics g, byte facing, byte slot, short pixelOffsetX, short pixelOffsetY)
    {
        // Starts from the slot's shotCells pair, filled by drawUnit or the claw attack.
        short column = (short)shotCells[slot * 2];
        short row = (short)shotCells[slot * 2 + 1];
        // Horizontal pixels add mapOffsetX; vertical pixels use pixelOffsetY as given.
        short drawOffsetX = (short)(pixelOffsetX + game.mapOffsetX);
        short extraRange;
        if(attackModes[slot] == 1)
        {
            if(slot == 0)
            {
                // Player line range grows with level: level 5 gives extraRange = 4, so 7 cells and
                // (4/2)+3 = 5 damage.
                extraRange = (short)(game.data.machineGunLevel - 1);
                damageValues[0] = (byte)((game.data.machineGunLevel - 1) / 2 + 3);
            } else
            {
                // Code 43 has a fixed range extraRange of 3, so 6 cells.
                extraRange = unitCodes[slot] != 43 ? (short)(game.data.machineGunLevel - 1) : 3;
                damageValues[slot] = (byte)((damageTable[0][game.data.stageIndex] - 1) / 2 + 1);
            }
        } else
        if(slot == 0)
        {
            // Other weapons: range from weaponStats[14], so 3 gives extraRange 2 and 5 cells, and
            // player damage (3-1)/2 + 5 = 6. An enemy's damage comes from damageTable row 1: value
            // 4 gives (4-1)/2 + 2 = 3.
            extraRange = (short)(game.data.weaponStats[14] - 1);
            damageValues[0] = (byte)((game.data.weaponStats[14] - 1) / 2 + 5);
        } else
        {
            extraRange = (short)(game.data.weaponStats[14] - 1);
            damageValues[slot] = (byte)((damageTable[1][game.data.stageIndex] - 1) / 2 + 2);
        }
        // walk the shot along its direction until it hits something or runs out of range
        lineScan:
        switch((facing - 1) / 2)
        {
        case 0:
        {
            byte step;
            // Steps -1 down to -3-extraRange, 3+extraRange cells in all. Leaving the board from
            // row 0 ends the attack at once; from elsewhere the target clamps to row 0 and break
            // lineScan skips the landing logic.
            for(step = -1; step > -4 - extraRange; step--)
            {
                if(row + step < 0)
                {
                    if(row == 0)
                    {
                        game.unitStates[slot] = 0;
                        if(slot == 0)
                            game.data.shotFacing = 0;
                        shotActive[slot] = 0;
                        return;
                    }
                    row = 0;
                    break lineScan;
                }
                // Stops on a unit hit or a blocking tile (5 to 38, except 17 and 18). A full-range
                // walk sets the far cell on its last step, before the loop ends.
                if(tryHit((byte)column, (byte)(row + step), slot, (byte)0) == 1 || (game.tileMap[row + step][column] < 39 || game.tileMap[row + step][column] > 49) && game.tileMap[row + step][column] > 4 && game.tileMap[row + step][column] < 50 && game.tileMap[row + step][column] != 17 && game.tileMap[row + step][column] != 18)
                    break;
                if(step == -3 - extraRange)
                    row = (short)(shotCells[slot * 2 + 1] - 3 - extraRange);
            }

            // Full range already set the target row inside the loop, so the landing logic is
            // skipped.
            if(step <= -4 - extraRange)
                break;
            // For the player's upward shots, reaching tile 12 in boss stage 3, tile 10 in stage 4
            // or tiles 22 and 23 in stage 5 carries the shot to row 0, where tryHit's boss checks
            // sit. Tile 26 in stage index 4 lets the shot run to full range. Otherwise it lands on
            // the cell where it stopped: start row 5, blocked at row 3, lands on row 3.
            if(game.bossStage == 3 && slot == 0 && game.tileMap[row + step][column] == 12 || game.bossStage == 4 && slot == 0 && game.tileMap[row + step][column] == 10 || game.bossStage == 5 && slot == 0 && (game.tileMap[row + step][column] == 22 || game.tileMap[row + step][column] == 23))
                row = 0;
            else
            if(game.data.stageIndex == 4 && game.tileMap[row + step][column] == 26)
                row = (short)(shotCells[slot * 2 + 1] - 3 - extraRange);
            else
                row = (short)(shotCells[slot * 2 + 1] + step);
            break;
        }

        case 1:
        {
            byte step;
            // Downward walk: the same rules as upward, with row 6 as the edge.
            for(step = 1; step < 4 + extraRange; step++)
            {
                if(row + step > 6)
                {
                    if(row == 6)
                    {
                        game.unitStates[slot] = 0;
                        if(slot == 0)
                            game.data.shotFacing = 0;
                        shotActive[slot] = 0;
                        return;
                    }
                    row = 6;
                    break lineScan;
                }
                if(tryHit((byte)column, (byte)(row + step), slot, (byte)0) == 1 || (game.tileMap[row + step][column] < 39 || game.tileMap[row + step][column] > 49) && game.tileMap[row + step][column] > 4 && game.tileMap[row + step][column] < 50 && game.tileMap[row + step][column] != 17 && game.tileMap[row + step][column] != 18)
                    break;
                if(step == 3 + extraRange)
                    row = (short)(shotCells[slot * 2 + 1] + 3 + extraRange);
            }

            if(step >= 4 + extraRange)
                break;
            if(game.data.stageIndex == 4 && game.tileMap[row + step][column] == 26)
                row = (short)(shotCells[slot * 2 + 1] + 3 + extraRange);
            else
                row = (short)(shotCells[slot * 2 + 1] + step);
            break;
        }

        case 2:
        {
            byte step;
            // Leftward walk along the row, with column 0 as the edge.
            for(step = -1; step > -4 - extraRange; step--)
            {
                if(column + step < 0)
                {
                    if(column == 0)
                    {
                        game.unitStates[slot] = 0;
                        if(slot == 0)
                            game.data.shotFacing = 0;
                        shotActive[slot] = 0;
                        return;
                    }
                    column = 0;
                    break lineScan;
                }
                if(tryHit((byte)(column + step), (byte)row, slot, (byte)0) == 1 || (game.tileMap[row][column + step] < 39 || game.tileMap[row][column + step] > 49) && game.tileMap[row][column + step] > 4 && game.tileMap[row][column + step] < 50 && game.tileMap[row][column + step] != 17 && game.tileMap[row][column + step] != 18)
                    break;
                if(step == -3 - extraRange)
                    column = (short)(shotCells[slot * 2] - 3 - extraRange);
            }

            if(step <= -4 - extraRange)
                break;
            if(game.data.stageIndex == 4 && game.tileMap[row][column + step] == 26)
                column = (short)(shotCells[slot * 2] - 3 - extraRange);
            else
                column = (short)(shotCells[slot * 2] + step);
            break;
        }

        case 3:
        {
            byte step;
            // Rightward walk along the row, with column 7 as the edge.
            for(step = 1; step < 4 + extraRange; step++)
            {
                if(column + step > 7)
                {
                    if(column == 7)
                    {
                        game.unitStates[slot] = 0;
                        if(slot == 0)
                            game.data.shotFacing = 0;
                        shotActive[slot] = 0;
                        return;
                    }
                    column = 7;
                    break lineScan;
                }
                if(tryHit((byte)(column + step), (byte)row, slot, (byte)0) == 1 || (game.tileMap[row][column + step] < 39 || game.tileMap[row][column + step] > 49) && game.tileMap[row][column + step] > 4 && game.tileMap[row][column + step] < 50 && game.tileMap[row][column + step] != 17 && game.tileMap[row][column + step] != 18)
                    break;
                if(step == 3 + extraRange)
                    column = (short)(shotCells[slot * 2] + 3 + extraRange);
            }

            if(step >= 4 + extraRange)
                break;
            if(game.data.stageIndex == 4 && game.tileMap[row][column + step] == 26)
                column = (short)(shotCells[slot * 2] + 3 + extraRange);
            else
                column = (short)(shotCells[slot * 2] + step);
            break;
        }
        }
        // Damage (mode 1) applies only in state 5; the earlier calls only probe the target cell.
        int hitMode = 0;
        if(game.unitStates[slot] == 5)
            hitMode = 1;
        if(tryHit((byte)column, (byte)row, slot, (byte)hitMode) == 0)
        {
            // A miss marks the target cell, except in boss stage 3 on rows 0 and 1 between columns
            // 1 and 6; row 7 is pulled back to 6 before marking.
            if(game.bossStage != 3 || column <= 0 || column >= 7 || row >= 2)
            {
                if(row == 7)
                    row = 6;
                dirtyCells[row][column] = 1;
            }
        } else
        if(game.bossStage == 4 && slot == 0 && row == 0)
            dirtyCells[row][column] = 1;
        // Over three calls: the first draws image frame 0 and sets state 4, the second draws frame
        // 1 and sets state 5, and the third applies damage and returns the slot to state 0.
        if(game.unitStates[slot] != 5)
        {
            switch(attackModes[slot])
            {
            case 1:
                // The line shot's image moves 4 pixels right on its second frame.
                g.drawImage(effectImages[0], column * 20 + 8 + 10 + lineShotFrames[slot] * 4 + drawOffsetX, row * 20 + 4 + 12 + pixelOffsetY, 3);
                dirtyCells[row][column] = 1;
                break;

            case 2:
                // The spread shows three images arranged differently on each of its two frames.
                switch(lineShotFrames[slot])
                {
                case 0:
                    g.drawImage(effectImages[0], column * 20 + 8 + 10 + 2 + drawOffsetX, row * 20 + 16 - 4 + pixelOffsetY, 3);
                    g.drawImage(effectImages[0], column * 20 + 8 + 10 + drawOffsetX, row * 20 + 16 + pixelOffsetY, 3);
                    g.drawImage(effectImages[0], column * 20 + 8 + 10 + 4 + drawOffsetX, row * 20 + 16 + pixelOffsetY, 3);
                    dirtyCells[row][column] = 1;
                    break;

                case 1:
                    g.drawImage(effectImages[0], column * 20 + 8 + 10 + drawOffsetX, row * 20 + 16 - 4 + pixelOffsetY, 3);
                    g.drawImage(effectImages[0], column * 20 + 8 + 10 + drawOffsetX, row * 20 + 16 + pixelOffsetY, 3);
                    g.drawImage(effectImages[0], column * 20 + 8 + 10 + 4 + drawOffsetX, row * 20 + 16 - 2 + pixelOffsetY, 3);
                    dirtyCells[row][column] = 1;
                    break;
                }
                break;
            }
            if(lineShotFrames[slot] == 0)
            {
                lineShotFrames[slot] = 1;
                game.unitStates[slot] = 4;
                shotActive[slot] = 1;
                return;
            }
            game.unitStates[slot] = 5;
            lineShotFrames[slot] = 0;
            return;
        }
        game.unitStates[slot] = 0;
        shotActive[slot] = 0;
        if(slot == 0)
            game.data.shotFacing = 0;
    }

    /**
     * Travelling projectile for slot, facing, type projectileType: 2 is a gas cloud, 4 a
     * grenade that moves for 4 steps, and 5 a missile. While it flies, the missile stops at the
     * edge or on a hit. Then the burst is drawn over two frames and resolved. The player's shot is
     * ignored once lives is 0.
     */
    final void drawProjectile(Graphics g, byte facing, byte projectileType, byte slot, short pixelOffsetX, short pixelOffsetY)
    {
        // Nothing for an idle slot, or for the player once shotFacing has been cleared.
        if(game.unitStates[slot] == 0 || slot == 0 && game.data.shotFacing == 0)
            return;
        short drawOffsetX = (short)(pixelOffsetX + game.mapOffsetX);
        // While a shot is out, each call settles hits at its cell. The missile deals 12 (player)
        // or 8 (others) only in state 5; before that damageValues is 0, so in-flight contact does
        // no damage.
        if(shotActive[slot] != 0)
        {
            if(projectileType == 5 && game.unitStates[slot] == 5)
            {
                if(slot == 0)
                    damageValues[slot] = 12;
                else
                    damageValues[slot] = 8;
            } else
            {
                damageValues[slot] = 0;
            }
            if(projectileType == 4)
            {
                int hitMode = 0;
                if(game.unitStates[slot] == 5)
                    hitMode = 1;
                // Grenade: plus-shaped area with 8 at the centre and 4 on the arms; damage applies
                // only in state 5.
                for(byte cell = 0; cell < 5; cell++)
                {
                    if(cell == 0)
                        damageValues[slot] = 8;
                    else
                        damageValues[slot] = 4;
                    if(tryHit((byte)(shotCells[slot * 2] + blastOffsets[cell * 2]), (byte)(shotCells[slot * 2 + 1] + blastOffsets[cell * 2 + 1]), slot, (byte)hitMode) != 2 && shotCells[slot * 2] + blastOffsets[cell * 2] >= 0 && shotCells[slot * 2] + blastOffsets[cell * 2] <= 7 && shotCells[slot * 2 + 1] + blastOffsets[cell * 2 + 1] >= 0 && shotCells[slot * 2 + 1] + blastOffsets[cell * 2 + 1] <= 6)
                        dirtyCells[shotCells[slot * 2 + 1] + blastOffsets[cell * 2 + 1]][shotCells[slot * 2] + blastOffsets[cell * 2]] = 1;
                }

            } else
            if(projectileType == 2 && game.unitStates[slot] == 5)
            {
                // Gas cloud in state 5: weaponStats[15] of 1, 2 or 3 covers 1, 5 or 9 cloudOffsets
                // pairs (centre, plus shape, 3x3 square), each cell hit with mode 2, which
                // freezes.
                int cloudCells = 0;
                switch(game.data.weaponStats[15])
                {
                case 1:
                    cloudCells = 1;
                    break;

                case 2:
                    cloudCells = 5;
                    break;

                case 3:
                    cloudCells = 9;
                    break;
                }
                for(byte cell = 0; cell < cloudCells; cell++)
                    if(tryHit((byte)(shotCells[slot * 2] + cloudOffsets[cell * 2]), (byte)(shotCells[slot * 2 + 1] + cloudOffsets[cell * 2 + 1]), slot, (byte)2) != 2 && shotCells[slot * 2] + cloudOffsets[cell * 2] >= 0 && shotCells[slot * 2] + cloudOffsets[cell * 2] <= 7 && shotCells[slot * 2 + 1] + cloudOffsets[cell * 2 + 1] >= 0 && shotCells[slot * 2 + 1] + cloudOffsets[cell * 2 + 1] <= 6)
                        dirtyCells[shotCells[slot * 2 + 1] + cloudOffsets[cell * 2 + 1]][shotCells[slot * 2] + cloudOffsets[cell * 2]] = 1;

            } else
            if(tryHit(shotCells[slot * 2], shotCells[slot * 2 + 1], slot, (byte)1) == 0)
                dirtyCells[shotCells[slot * 2 + 1]][shotCells[slot * 2]] = 1;
        }
        // The grenade flies for exactly 4 steps. Other shots fly until projectileSteps is set to 4
        // by a hit or the edge.
        if(projectileType == 4 && projectileSteps[slot] < 4 || projectileType != 4 && projectileSteps[slot] != 4)
        {
            // Flight frame: draw the shot, then move it one cell unless it is on the edge or
            // tryHit reports a target in its cell, which sets projectileSteps to 4 and ends the
            // flight.
            switch(projectileType)
            {
            case 2:
                g.drawImage(bigImages[8], shotCells[slot * 2] * 20 + 8 + 10 + drawOffsetX, shotCells[slot * 2 + 1] * 20 + 16 + pixelOffsetY, 3);
                break;

            case 4:
                g.drawImage(bigImages[0 + (facing - 1) / 2], shotCells[slot * 2] * 20 + 8 + 10 + drawOffsetX, shotCells[slot * 2 + 1] * 20 + 16 + pixelOffsetY, 3);
                break;

            case 5:
                // imageIndexTable[10] is 4, so the missile reads bigImages[4 + direction].
                g.drawImage(bigImages[imageIndexTable[projectileType * 2] + (facing - 1) / 2], shotCells[slot * 2] * 20 + 8 + 10 + drawOffsetX, shotCells[slot * 2 + 1] * 20 + 16 + pixelOffsetY, 3);
                break;
            }
            switch((facing - 1) / 2)
            {
            case 0:
                if(shotCells[slot * 2 + 1] != 0 && tryHit(shotCells[slot * 2], shotCells[slot * 2 + 1], slot, (byte)0) != 1)
                    shotCells[slot * 2 + 1]--;
                else
                    projectileSteps[slot] = 4;
                break;

            case 1:
                if(shotCells[slot * 2 + 1] != 6 && tryHit(shotCells[slot * 2], shotCells[slot * 2 + 1], slot, (byte)0) != 1)
                    shotCells[slot * 2 + 1]++;
                else
                    projectileSteps[slot] = 4;
                break;

            case 2:
                if(shotCells[slot * 2] != 0 && tryHit(shotCells[slot * 2], shotCells[slot * 2 + 1], slot, (byte)0) != 1)
                    shotCells[slot * 2]--;
                else
                    projectileSteps[slot] = 4;
                break;

            case 3:
                if(shotCells[slot * 2] != 7 && tryHit(shotCells[slot * 2], shotCells[slot * 2 + 1], slot, (byte)0) != 1)
                    shotCells[slot * 2]++;
                else
                    projectileSteps[slot] = 4;
                break;
            }
            // In boss stage 4 the cell above the shot is marked as well.
            if(game.bossStage == 4 && shotCells[slot * 2 + 1] - 1 >= 0)
                dirtyCells[shotCells[slot * 2 + 1] - 1][shotCells[slot * 2]] = 1;
            if(projectileType == 4)
                projectileSteps[slot]++;
            // Set so the next call settles hits at the new cell.
            shotActive[slot] = 1;
            return;
        }
        // Burst frames: the first call draws image 0, sets state 4 and plays the sound; the second
        // draws image 1 and sets state 5. The call after that settles full damage above and lands
        // in the clean-up below.
        if(game.unitStates[slot] != 5)
        {
            switch(projectileType)
            {
            case 2:
                int cloudCells = 0;
                switch(game.data.weaponStats[15])
                {
                case 1:
                    cloudCells = 1;
                    break;

                case 2:
                    cloudCells = 5;
                    break;

                case 3:
                    cloudCells = 9;
                    break;
                }
                // Cloud images are drawn only on board cells.
                for(byte cell = 0; cell < cloudCells; cell++)
                    if(shotCells[slot * 2] + cloudOffsets[cell * 2] >= 0 && shotCells[slot * 2] + cloudOffsets[cell * 2] <= 7 && shotCells[slot * 2 + 1] + cloudOffsets[cell * 2 + 1] >= 0 && shotCells[slot * 2 + 1] + cloudOffsets[cell * 2 + 1] <= 6)
                        g.drawImage(effectImages[4 + burstFrames[slot]], (shotCells[slot * 2] + cloudOffsets[cell * 2]) * 20 + 8 + 10 + drawOffsetX, (shotCells[slot * 2 + 1] + cloudOffsets[cell * 2 + 1]) * 20 + 16 + pixelOffsetY, 3);

                break;

            case 4:
                for(byte cell = 0; cell < 5; cell++)
                    if(shotCells[slot * 2] + blastOffsets[cell * 2] >= 0 && shotCells[slot * 2] + blastOffsets[cell * 2] <= 7 && shotCells[slot * 2 + 1] + blastOffsets[cell * 2 + 1] >= 0 && shotCells[slot * 2 + 1] + blastOffsets[cell * 2 + 1] <= 6)
                        g.drawImage(effectImages[2 + burstFrames[slot]], (shotCells[slot * 2] + blastOffsets[cell * 2]) * 20 + 8 + 10 + blastPixelOffsets[cell * 2] + drawOffsetX, (shotCells[slot * 2 + 1] + blastOffsets[cell * 2 + 1]) * 20 + 16 + blastPixelOffsets[cell * 2 + 1] + pixelOffsetY, 3);

                break;

            case 5:
                g.drawImage(effectImages[2 + burstFrames[slot]], shotCells[slot * 2] * 20 + 8 + 10 + drawOffsetX, shotCells[slot * 2 + 1] * 20 + 16 + pixelOffsetY, 3);
                break;
            }
            // Same two-frame burst as drawAttack. burstFrames here is a per-slot frame counter
            // that selects the burst image.
            if(burstFrames[slot] == 0)
            {
                burstFrames[slot] = 1;
                game.unitStates[slot] = 4;
                shotActive[slot] = 1;
                switch(projectileType)
                {
                case 2:
                    if(Armor.soundPlayer.isEnabled())
                        try
                        {
                            sound.play(5);
                            return;
                        }
                        catch(Exception exception) { exception.printStackTrace(); }
                    break;

                case 4:
                case 5:
                    if(Armor.soundPlayer.isEnabled())
                    {
                        try
                        {
                            sound.play(2);
                        }
                        catch(Exception exception1) { exception1.printStackTrace(); }
                        try
                        {
                            Armor.soundPlayer.vibrate(false);
                            return;
                        }
                        catch(Exception exception2)
                        {
                            exception2.printStackTrace();
                            return;
                        }
                    }
                    break;
                }
                return;
            }
            game.unitStates[slot] = 5;
            burstFrames[slot] = 0;
            shotActive[slot] = 1;
        } else
        {
            // Clean-up: shot cell, state, shot facing, active flag and step count all return to 0
            // for the next shot.
            shotCells[slot * 2] = 0;
            shotCells[slot * 2 + 1] = 0;
            game.unitStates[slot] = 0;
            if(slot == 0)
                game.data.shotFacing = 0;
            shotActive[slot] = 0;
            projectileSteps[slot] = 0;
        }
    }

    /**
     * Draws the weapon icon on a unit at pixel (x, y) for facing and weapon kind
     * weaponKind, with a per-kind pixel nudge so the barrel lines up with the body. Kind 6 has two
     * animated frames per facing (slots 20 to 27), so it flips animFrames for slot on every
     * call.
     */
    final void drawWeapon(Graphics g, byte facing, byte weaponKind, short x, short y, byte slot)
    {
        // Index kind*4 + direction for kinds other than 6, so kind 2 facing 7 reads 2*4 + 3 = 11.
        // Kind 6 reads 20 + 2*direction + animFrames.
        switch((facing - 1) / 2)
        {
        case 0:
            if(weaponKind == 6)
                g.drawImage(weaponImages[(weaponKind - 1) * 4 + animFrames[slot]], x + 11, y + 17, 3);
            else
                switch(weaponKind)
                {
                case 3:
                    g.drawImage(weaponImages[weaponKind * 4], x + 3, y + 7, 3);
                    break;

                case 0:
                    g.drawImage(weaponImages[weaponKind * 4], x + 2, y + 7, 3);
                    break;

                default:
                    g.drawImage(weaponImages[weaponKind * 4], x + 4, y + 7, 3);
                    break;
                }
            break;

        case 1:
            if(weaponKind == 6)
                g.drawImage(weaponImages[(weaponKind - 1) * 4 + 2 + animFrames[slot]], x + 10, y + 2, 3);
            else
                switch(weaponKind)
                {
                case 0:
                    g.drawImage(weaponImages[weaponKind * 4 + 1], x + 16, y + 13, 3);
                    break;

                default:
                    g.drawImage(weaponImages[weaponKind * 4 + 1], x + 15, y + 13, 3);
                    break;
                }
            break;

        case 2:
            if(weaponKind == 6)
                g.drawImage(weaponImages[(weaponKind - 1) * 4 + 4 + animFrames[slot]], x + 18, y + 10, 3);
            else
                switch(weaponKind)
                {
                case 1:
                    g.drawImage(weaponImages[weaponKind * 4 + 2], x + 7, y + 15, 3);
                    break;

                default:
                    g.drawImage(weaponImages[weaponKind * 4 + 2], x + 7, y + 15, 3);
                    break;
                }
            break;

        case 3:
            if(weaponKind == 6)
                g.drawImage(weaponImages[(weaponKind - 1) * 4 + 6 + animFrames[slot]], x + 2, y + 9, 3);
            else
                switch(weaponKind)
                {
                case 0:
                    g.drawImage(weaponImages[weaponKind * 4 + 3], x + 12, y + 2, 3);
                    break;

                case 3:
                    g.drawImage(weaponImages[weaponKind * 4 + 3], x + 12, y + 3, 3);
                    break;

                default:
                    g.drawImage(weaponImages[weaponKind * 4 + 3], x + 12, y + 4, 3);
                    break;
                }
            break;
        }
        // Flipped on every call whatever the kind, so a slot's kind-6 frame changes once per draw.
        if(animFrames[slot] == 0)
            animFrames[slot] = 1;
        else
            animFrames[slot] = 0;
    }
}
