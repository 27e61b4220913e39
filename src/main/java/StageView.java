import com.boragame.utils.j2me.ResourceArchive;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-stage renderer and rules for the 8-column by 7-row board. The 6-slot arrays are indexed by
 * unit slot: slot 0 is the player and slots 1 to 5 are the units placed by the stage or map. Board
 * cells are 20 px, drawn from a margin of 8 px horizontally and 6 px vertically.
 */
final class StageView
{
    GameState state;
    SoundPlayer sound;

    /**
     * Index 2 holds the two-step frame of the area blast drawn by drawCursor. It is reset to 0
     * after the second frame.
     */
    byte[] blastFrame = {0, 0, 0};
    byte[] mapData;

    /**
     * stunned selects the attack style per slot. 1 is a line shot (drawAttack), 2 is a spread
     * shot, and 0 is a projectile weapon. loadMap sets it from the last digit of the unit code (0
     * gives 2, 9 gives 1).
     */
    byte[] stunned = new byte[6],
           animFrames = new byte[6],
           weaponLevel = new byte[6], actionState = new byte[6], actionStep = new byte[6], unitKind = new byte[6];

    short[] hitPoints = new short[6];

    /**
     * imageOffsetX and imageOffsetY hold 4 per-direction pixel offsets for each of the 6 slots, so
     * 24 entries, indexed slot*4 + direction. imageIndexTable holds pairs (first image, frames per
     * direction) for each pose byte1 in drawUnit, read at byte1*2 and byte1*2+1.
     */
    byte[] imageOffsetX = new byte[24], imageOffsetY = new byte[24], imageIndexTable = {9, 2, 0, 1, 7, 2, 0, 0, 4, 2, 4, 1};
    /**
     * The entries are not read in this class, but releaseResources clears the array.
     */
    short moveDeltas[] = {0, 0, 2, -2, 2, -2, 0, 0};
    byte[] tileCodes = new byte[6];
    byte[] deadFlags = new byte[6];
    byte[] knockback = new byte[6];
    byte[] stepTimers = new byte[6];
    byte[] blockedFlags = new byte[6];
    byte[] damageValues = new byte[6];
    byte[] hitCounters = new byte[6];
    byte[] waitTimers = new byte[6];
    /**
     * Indexed [row][column] like tileMap. Every hit, blast or beam marks its cell with 1 here. No
     * other reads of these marks appear in this class.
     */
    byte[][] fogGrid = new byte[7][8];
    /**
     * Stage 5 turrets as {column, row}. Slots 0 and 1 sit on row 0 and fire down their column.
     * Slots 2 and 3 sit on column 0 and slots 4 and 5 on column 7; both fire along their row.
     * drawUnits moves them in place and zeroes them when a turret is destroyed.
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
     * Sub-cell pixel offsets {x, y} of each turret while it slides between cells. They move in
     * steps of 8 up to 16, and then the cell position moves and the offset returns to 0.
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

    /**
     * Index matches the weapon order used by weaponStats in updateObjectives only where the code
     * shows it. The strings are display text.
     */
    String weaponNames[] = {"ShotGun", "EMPGun", "Scanner", "Grenade", "Missle", "T-Bomb", "Booster"};

    /**
     * unitCells holds a working (column, row) pair per slot at slot*2 and slot*2+1. This is the
     * shot or target position, not the unit itself.
     */
    byte[] actionCounters = {
        0, 0, 0, 0, 0, 0
    },
    unitCells = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0
    },
    unitTypes = {
        1, 3, 4, 6, 6
    };
    /**
     * Row 0 feeds the line-shot damage of non-player units and row 1 the spread damage, both
     * indexed by data.mode. Damage is (value-1)/2 + 1 or + 2. For example, mode 4 in row 0 gives
     * (4-1)/2+1 = 2.
     */
    byte[][] spawnTable = { {
        1, 2, 3, 4, 4
    }, {
        1, 2, 3, 4, 4
    }, {
        1, 1, 1, 1, 3
    }
};
    /**
     * These are (dx, dy) pairs. Pair 0 is the centre, pairs 1 to 4 are the orthogonal neighbours,
     * and pairs 5 to 8 are the diagonals. dirOffsetsX and dirOffsetsY are identical. Loops over 5
     * pairs cover a plus shape, and loops over 9 pairs cover a 3x3 square.
     */
    short[] dirOffsetsX = {
        0, 0, 1, 0, -1, 0, 0, 1, 0, -1,
        1, 1, 1, -1, -1, 1, -1, -1
    },
    dirOffsetsY = {
        0, 0, 1, 0, -1, 0, 0, 1, 0, -1,
        1, 1, 1, -1, -1, 1, -1, -1
    },
    dirPixelOffsets = {
        0, 0, -6, 0, 6, 0, 0, -6, 0, 6,
        -6, -6, -6, 6, 6, -6, 6, 6
    };
    /**
     * Four alternative column layouts for the five stage-2 slots. One row is picked at random when
     * the boss starts a volley.
     */
    byte[][] pathTable = { {
        0, 1, 3, 4, 6
    }, {
        1, 2, 4, 5, 7
    }, {
        0, 1, 2, 5, 7
    }, {
        1, 2, 3, 5, 6
    }
};
    byte sweepX;
    byte sweepY;
    byte cursorX;
    byte cursorY;
    byte cursorBlink;
    byte cursorState;
    byte pushFlag;
    byte effectPhase;
    /**
     * Starts at 10 so that stage-5 turrets begin idle (beam phase runs while below 10).
     */
    byte phaseCounter = 10;
    byte targetSide;
    byte turnCounter;
    byte turnTimer;
    byte strikeX;
    byte strikeY;
    byte mapLoaded;
    byte mapRequested;
    byte zoneFlags[] = new byte[6];
    byte shotActive[] = new byte[6];
    InputStream mapStream;
    /**
     * stageImages holds groups of 4 orientations per weapon icon (base, 180, 90 and 270 degrees)
     * so drawIcon can index byte1*4 + direction.
     */
    Image stageImages[] = new Image[28], unitImages[] = new Image[17], effectImages[] = new Image[8], bigImages[] = new Image[10], boardImages[] = new Image[25], extraImages[] = new Image[6];
    ResourceArchive imageLoader;

    /**
     * Loads and pre-rotates every sprite used during a stage. Any failure is only printed, leaving
     * later slots null, and a later drawImage on them would throw.
     */
    StageView(GameState gamestate)
    {
        super();
        // The return value is discarded.
        Runtime.getRuntime();
        state = gamestate;
        try
        {
            imageLoader = Armor.utils;
            sound = Armor.soundPlayer;
            stageImages[0] = imageLoader.getImage(7);
            int i = stageImages[0].getWidth();
            int i2 = stageImages[0].getHeight();
            // DirectUtils.createImage with ARGB 0 gives a fully transparent canvas, so only the
            // rotated sprite's pixels end up in the copy.
            stageImages[1] = DirectUtils.createImage(i, i2, 0);
            DirectGraphics g;
            (g = DirectUtils.getDirectGraphics(stageImages[1].getGraphics())).drawImage(stageImages[0], 0, 0, 20, 180);
            // A quarter-turn copy needs width and height swapped, otherwise the rotated sprite
            // would be clipped.
            stageImages[2] = DirectUtils.createImage(i2, i, 0);
            DirectGraphics g2;
            (g2 = DirectUtils.getDirectGraphics(stageImages[2].getGraphics())).drawImage(stageImages[0], 0, 0, 20, 90);
            stageImages[3] = DirectUtils.createImage(i2, i, 0);
            DirectGraphics g3;
            (g3 = DirectUtils.getDirectGraphics(stageImages[3].getGraphics())).drawImage(stageImages[0], 0, 0, 20, 270);
            stageImages[4] = imageLoader.getImage(11);
            i = stageImages[4].getWidth();
            i2 = stageImages[4].getHeight();
            stageImages[5] = DirectUtils.createImage(i, i2, 0);
            DirectGraphics g4;
            (g4 = DirectUtils.getDirectGraphics(stageImages[5].getGraphics())).drawImage(stageImages[4], 0, 0, 20, 180);
            stageImages[6] = DirectUtils.createImage(i2, i, 0);
            DirectGraphics g5;
            (g5 = DirectUtils.getDirectGraphics(stageImages[6].getGraphics())).drawImage(stageImages[4], 0, 0, 20, 90);
            stageImages[7] = DirectUtils.createImage(i2, i, 0);
            DirectGraphics g6;
            (g6 = DirectUtils.getDirectGraphics(stageImages[7].getGraphics())).drawImage(stageImages[4], 0, 0, 20, 270);
            stageImages[8] = imageLoader.getImage(15);
            i = stageImages[8].getWidth();
            i2 = stageImages[8].getHeight();
            stageImages[9] = DirectUtils.createImage(i, i2, 0);
            DirectGraphics g7;
            (g7 = DirectUtils.getDirectGraphics(stageImages[9].getGraphics())).drawImage(stageImages[8], 0, 0, 20, 180);
            stageImages[10] = DirectUtils.createImage(i2, i, 0);
            DirectGraphics g8;
            (g8 = DirectUtils.getDirectGraphics(stageImages[10].getGraphics())).drawImage(stageImages[8], 0, 0, 20, 90);
            stageImages[11] = DirectUtils.createImage(i2, i, 0);
            DirectGraphics g9;
            (g9 = DirectUtils.getDirectGraphics(stageImages[11].getGraphics())).drawImage(stageImages[8], 0, 0, 20, 270);
            stageImages[12] = imageLoader.getImage(19);
            i = stageImages[12].getWidth();
            i2 = stageImages[12].getHeight();
            stageImages[13] = DirectUtils.createImage(i, i2, 0);
            DirectGraphics g10;
            (g10 = DirectUtils.getDirectGraphics(stageImages[13].getGraphics())).drawImage(stageImages[12], 0, 0, 20, 180);
            stageImages[14] = DirectUtils.createImage(i2, i, 0);
            DirectGraphics g11;
            (g11 = DirectUtils.getDirectGraphics(stageImages[14].getGraphics())).drawImage(stageImages[12], 0, 0, 20, 90);
            stageImages[15] = DirectUtils.createImage(i2, i, 0);
            DirectGraphics g12;
            (g12 = DirectUtils.getDirectGraphics(stageImages[15].getGraphics())).drawImage(stageImages[12], 0, 0, 20, 270);
            stageImages[16] = imageLoader.getImage(23);
            i = stageImages[16].getWidth();
            i2 = stageImages[16].getHeight();
            stageImages[17] = DirectUtils.createImage(i, i2, 0);
            DirectGraphics g13;
            (g13 = DirectUtils.getDirectGraphics(stageImages[17].getGraphics())).drawImage(stageImages[16], 0, 0, 20, 180);
            stageImages[18] = DirectUtils.createImage(i2, i, 0);
            DirectGraphics g14;
            (g14 = DirectUtils.getDirectGraphics(stageImages[18].getGraphics())).drawImage(stageImages[16], 0, 0, 20, 90);
            stageImages[19] = DirectUtils.createImage(i2, i, 0);
            DirectGraphics g15;
            (g15 = DirectUtils.getDirectGraphics(stageImages[19].getGraphics())).drawImage(stageImages[16], 0, 0, 20, 270);
            // Only a 180-degree copy is made for this sprite and for sprite 32, so slots 21, 22,
            // 24 and 26 are filled with separate loaded images below.
            stageImages[20] = imageLoader.getImage(27);
            i = stageImages[20].getWidth();
            i2 = stageImages[20].getHeight();
            stageImages[23] = DirectUtils.createImage(i, i2, 0);
            DirectGraphics g16;
            (g16 = DirectUtils.getDirectGraphics(stageImages[23].getGraphics())).drawImage(stageImages[20], 0, 0, 20, 180);
            stageImages[25] = imageLoader.getImage(32);
            i = stageImages[25].getWidth();
            i2 = stageImages[25].getHeight();
            stageImages[27] = DirectUtils.createImage(i, i2, 0);
            DirectGraphics g17;
            (g17 = DirectUtils.getDirectGraphics(stageImages[27].getGraphics())).drawImage(stageImages[25], 0, 0, 20, 180);
            stageImages[21] = imageLoader.getImage(28);
            stageImages[22] = imageLoader.getImage(29);
            stageImages[24] = imageLoader.getImage(31);
            stageImages[26] = imageLoader.getImage(33);
            // One loop fills three arrays of different sizes: 17 unit frames from 53, 8 effects
            // from 35 and 10 large frames from 43. Bounds are checked per array.
            for(byte byte0 = 0; byte0 <= 27; byte0++)
            {
                if(byte0 < 17)
                    unitImages[byte0] = imageLoader.getImage(53 + byte0);
                if(byte0 < 8)
                    effectImages[byte0] = imageLoader.getImage(35 + byte0);
                if(byte0 < 10)
                    bigImages[byte0] = imageLoader.getImage(43 + byte0);
            }
        }
        catch(Exception exception) { exception.printStackTrace(); }
    }

    /**
     * Drops every array reference so the garbage collector can reclaim the stage memory. Any draw
     * or update method called afterwards would throw a NullPointerException on the nulled arrays.
     */
    final void releaseResources()
    {
        shotActive = null;
        zoneFlags = null;
        unitTypes = null;
        unitCells = null;
        actionCounters = null;
        waitTimers = null;
        hitCounters = null;
        damageValues = null;
        blockedFlags = null;
        stepTimers = null;
        knockback = null;
        deadFlags = null;
        tileCodes = null;
        imageIndexTable = null;
        imageOffsetY = null;
        imageOffsetX = null;
        unitKind = null;
        actionStep = null;
        weaponLevel = null;
        animFrames = null;
        actionState = null;
        stunned = null;
        blastFrame = null;
        hitPoints = null;
        fogGrid = enemyPositions = spawnTable = pathTable = (byte[][])null;
        dirPixelOffsets = null;
        dirOffsetsY = null;
        dirOffsetsX = null;
        moveDeltas = null;
        extraImages = null;
        boardImages = null;
        bigImages = null;
        effectImages = null;
        unitImages = null;
        stageImages = null;
        weaponNames = null;
        System.gc();
    }

    /**
     * Builds the board sprite set for one stage layout and then starts the stage. Only cases 0 and
     * 10 to 14 are handled, and any other value only clears the sprites. The loops counting to 27
     * act as progress steps: setting the counter to 28 ends them right after the stage is started.
     */
    final void loadLevelImages(int i)
    {
        try
        {
            clearSprites();
            switch(i)
            {
            case 0:
                boardImages[0] = imageLoader.getImage(182);
                int i2 = boardImages[0].getWidth();
                int i3 = boardImages[0].getHeight();
                boardImages[1] = DirectUtils.createImage(i2, i3, 0);
                DirectGraphics g;
                (g = DirectUtils.getDirectGraphics(boardImages[1].getGraphics())).drawImage(boardImages[0], 0, 0, 20, 8192);
                boardImages[2] = imageLoader.getImage(184);
                boardImages[3] = imageLoader.getImage(185);
                boardImages[4] = imageLoader.getImage(186);
                int x1 = boardImages[4].getWidth();
                int y1 = boardImages[4].getHeight();
                boardImages[6] = DirectUtils.createImage(x1, y1, 0);
                DirectGraphics g1;
                (g1 = DirectUtils.getDirectGraphics(boardImages[6].getGraphics())).drawImage(boardImages[4], 0, 0, 20, 180);
                boardImages[5] = imageLoader.getImage(187);
                int x2 = boardImages[5].getWidth();
                int y2 = boardImages[5].getHeight();
                boardImages[7] = DirectUtils.createImage(x2, y2, 0);
                DirectGraphics g2;
                (g2 = DirectUtils.getDirectGraphics(boardImages[7].getGraphics())).drawImage(boardImages[5], 0, 0, 20, 180);
                boardImages[8] = imageLoader.getImage(190);
                int x3 = boardImages[8].getWidth();
                int y3 = boardImages[8].getHeight();
                boardImages[9] = DirectUtils.createImage(x3, y3, 0);
                DirectGraphics g3;
                (g3 = DirectUtils.getDirectGraphics(boardImages[9].getGraphics())).drawImage(boardImages[8], 0, 0, 20, 8192);
                // Slots 9 to 15 are the seven other orientations of sprite 190. 8372 is flip plus
                // 180, 16474 is FLIP_VERTICAL plus 90, and 8462 is flip plus 270. Together with
                // slot 8 this forms a full set of 8, which drawUnits indexes in blocks of 8.
                boardImages[10] = DirectUtils.createImage(x3, y3, 0);
                DirectGraphics g4;
                (g4 = DirectUtils.getDirectGraphics(boardImages[10].getGraphics())).drawImage(boardImages[8], 0, 0, 20, 180);
                boardImages[11] = DirectUtils.createImage(x3, y3, 0);
                DirectGraphics g5;
                (g5 = DirectUtils.getDirectGraphics(boardImages[11].getGraphics())).drawImage(boardImages[8], 0, 0, 20, 8372);
                boardImages[12] = DirectUtils.createImage(x3, y3, 0);
                DirectGraphics g6;
                (g6 = DirectUtils.getDirectGraphics(boardImages[12].getGraphics())).drawImage(boardImages[8], 0, 0, 20, 90);
                boardImages[13] = DirectUtils.createImage(x3, y3, 0);
                DirectGraphics g7;
                (g7 = DirectUtils.getDirectGraphics(boardImages[13].getGraphics())).drawImage(boardImages[8], 0, 0, 20, 16474);
                boardImages[14] = DirectUtils.createImage(x3, y3, 0);
                DirectGraphics g8;
                (g8 = DirectUtils.getDirectGraphics(boardImages[14].getGraphics())).drawImage(boardImages[8], 0, 0, 20, 270);
                boardImages[15] = DirectUtils.createImage(x3, y3, 0);
                DirectGraphics g9;
                (g9 = DirectUtils.getDirectGraphics(boardImages[15].getGraphics())).drawImage(boardImages[8], 0, 0, 20, 8462);
                boardImages[16] = imageLoader.getImage(198);
                int x4 = boardImages[16].getWidth();
                int y4 = boardImages[16].getHeight();
                boardImages[17] = DirectUtils.createImage(x4, y4, 0);
                DirectGraphics g10;
                (g10 = DirectUtils.getDirectGraphics(boardImages[17].getGraphics())).drawImage(boardImages[16], 0, 0, 20, 8192);
                boardImages[18] = DirectUtils.createImage(x4, y4, 0);
                DirectGraphics g11;
                (g11 = DirectUtils.getDirectGraphics(boardImages[18].getGraphics())).drawImage(boardImages[16], 0, 0, 20, 180);
                boardImages[19] = DirectUtils.createImage(x4, y4, 0);
                DirectGraphics g12;
                (g12 = DirectUtils.getDirectGraphics(boardImages[19].getGraphics())).drawImage(boardImages[16], 0, 0, 20, 8372);
                boardImages[20] = DirectUtils.createImage(x4, y4, 0);
                DirectGraphics g13;
                (g13 = DirectUtils.getDirectGraphics(boardImages[20].getGraphics())).drawImage(boardImages[16], 0, 0, 20, 90);
                boardImages[21] = DirectUtils.createImage(x4, y4, 0);
                DirectGraphics g14;
                (g14 = DirectUtils.getDirectGraphics(boardImages[21].getGraphics())).drawImage(boardImages[16], 0, 0, 20, 16474);
                boardImages[22] = DirectUtils.createImage(x4, y4, 0);
                DirectGraphics g15;
                (g15 = DirectUtils.getDirectGraphics(boardImages[22].getGraphics())).drawImage(boardImages[16], 0, 0, 20, 270);
                boardImages[23] = DirectUtils.createImage(x4, y4, 0);
                DirectGraphics g16;
                (g16 = DirectUtils.getDirectGraphics(boardImages[23].getGraphics())).drawImage(boardImages[16], 0, 0, 20, 8462);
                // The counter is checked at 12 and 24 to advance the loading screen through scenes
                // 8 and 9 while images load.
                for(byte byte0 = 0; byte0 <= 27; byte0++)
                {
                    // Only true when byte0 is 24. data.mode below 3 selects the earlier image
                    // variant.
                    if(byte0 >= 24 && byte0 == 24)
                    {
                        if(state.data.mode < 3)
                            boardImages[24] = imageLoader.getImage(368);
                        else
                            boardImages[24] = imageLoader.getImage(349);
                    }
                    if(byte0 == 12)
                    {
                        state.loadingProgress = 8;
                        state.updateLoadingBar();
                    }
                    if(byte0 < 6)
                        extraImages[byte0] = imageLoader.getImage(445 + byte0);
                    if(byte0 == 24)
                    {
                        state.loadingProgress = 9;
                        state.updateLoadingBar();
                    }
                }

                break;

            case 14:
                boardImages[0] = imageLoader.getImage(182);
                int i4 = boardImages[0].getWidth();
                int i5 = boardImages[0].getHeight();
                boardImages[1] = DirectUtils.createImage(i4, i5, 0);
                DirectGraphics g17;
                (g17 = DirectUtils.getDirectGraphics(boardImages[1].getGraphics())).drawImage(boardImages[0], 0, 0, 20, 8192);
                boardImages[2] = imageLoader.getImage(184);
                boardImages[3] = imageLoader.getImage(185);
                boardImages[4] = imageLoader.getImage(186);
                int x5 = boardImages[4].getWidth();
                int y5 = boardImages[4].getHeight();
                boardImages[6] = DirectUtils.createImage(x5, y5, 0);
                DirectGraphics g18;
                (g18 = DirectUtils.getDirectGraphics(boardImages[6].getGraphics())).drawImage(boardImages[4], 0, 0, 20, 180);
                boardImages[5] = imageLoader.getImage(187);
                int x6 = boardImages[5].getWidth();
                int y6 = boardImages[5].getHeight();
                boardImages[7] = DirectUtils.createImage(x6, y6, 0);
                DirectGraphics g19;
                (g19 = DirectUtils.getDirectGraphics(boardImages[7].getGraphics())).drawImage(boardImages[5], 0, 0, 20, 180);
                boardImages[8] = imageLoader.getImage(190);
                int x7 = boardImages[8].getWidth();
                int y7 = boardImages[8].getHeight();
                boardImages[9] = DirectUtils.createImage(x7, y7, 0);
                DirectGraphics g20;
                (g20 = DirectUtils.getDirectGraphics(boardImages[9].getGraphics())).drawImage(boardImages[8], 0, 0, 20, 8192);
                boardImages[10] = DirectUtils.createImage(x7, y7, 0);
                DirectGraphics g21;
                (g21 = DirectUtils.getDirectGraphics(boardImages[10].getGraphics())).drawImage(boardImages[8], 0, 0, 20, 180);
                boardImages[11] = DirectUtils.createImage(x7, y7, 0);
                DirectGraphics g22;
                (g22 = DirectUtils.getDirectGraphics(boardImages[11].getGraphics())).drawImage(boardImages[8], 0, 0, 20, 8372);
                boardImages[12] = DirectUtils.createImage(x7, y7, 0);
                DirectGraphics g23;
                (g23 = DirectUtils.getDirectGraphics(boardImages[12].getGraphics())).drawImage(boardImages[8], 0, 0, 20, 90);
                boardImages[13] = DirectUtils.createImage(x7, y7, 0);
                DirectGraphics g24;
                (g24 = DirectUtils.getDirectGraphics(boardImages[13].getGraphics())).drawImage(boardImages[8], 0, 0, 20, 16474);
                boardImages[14] = DirectUtils.createImage(x7, y7, 0);
                DirectGraphics g25;
                (g25 = DirectUtils.getDirectGraphics(boardImages[14].getGraphics())).drawImage(boardImages[8], 0, 0, 20, 270);
                boardImages[15] = DirectUtils.createImage(x7, y7, 0);
                DirectGraphics g26;
                (g26 = DirectUtils.getDirectGraphics(boardImages[15].getGraphics())).drawImage(boardImages[8], 0, 0, 20, 8462);
                boardImages[16] = imageLoader.getImage(198);
                int x8 = boardImages[16].getWidth();
                int y8 = boardImages[16].getHeight();
                boardImages[17] = DirectUtils.createImage(x8, y8, 0);
                DirectGraphics g27;
                (g27 = DirectUtils.getDirectGraphics(boardImages[17].getGraphics())).drawImage(boardImages[16], 0, 0, 20, 8192);
                boardImages[18] = DirectUtils.createImage(x8, y8, 0);
                DirectGraphics g28;
                (g28 = DirectUtils.getDirectGraphics(boardImages[18].getGraphics())).drawImage(boardImages[16], 0, 0, 20, 180);
                boardImages[19] = DirectUtils.createImage(x8, y8, 0);
                DirectGraphics g29;
                (g29 = DirectUtils.getDirectGraphics(boardImages[19].getGraphics())).drawImage(boardImages[16], 0, 0, 20, 8372);
                boardImages[20] = DirectUtils.createImage(x8, y8, 0);
                DirectGraphics g30;
                (g30 = DirectUtils.getDirectGraphics(boardImages[20].getGraphics())).drawImage(boardImages[16], 0, 0, 20, 90);
                boardImages[21] = DirectUtils.createImage(x8, y8, 0);
                DirectGraphics g31;
                (g31 = DirectUtils.getDirectGraphics(boardImages[21].getGraphics())).drawImage(boardImages[16], 0, 0, 20, 16474);
                boardImages[22] = DirectUtils.createImage(x8, y8, 0);
                DirectGraphics g32;
                (g32 = DirectUtils.getDirectGraphics(boardImages[22].getGraphics())).drawImage(boardImages[16], 0, 0, 20, 270);
                boardImages[23] = DirectUtils.createImage(x8, y8, 0);
                DirectGraphics g33;
                (g33 = DirectUtils.getDirectGraphics(boardImages[23].getGraphics())).drawImage(boardImages[16], 0, 0, 20, 8462);
                // Exits on the first pass with byte1 reaching 24. Stage id 4 is set before
                // initStage runs here, and the order is reversed in case 10.
                for(byte byte1 = 0; byte1 <= 27; byte1++)
                    if(byte1 >= 24)
                    {
                        extraImages[0] = imageLoader.getImage(145);
                        byte1 = 28;
                        state.loadLevel((byte)4);
                        initStage();
                    }

                break;

            case 10:
                // Clears the first 8 slots before reuse so the old images can be collected while
                // the new ones load.
                for(byte byte2 = 0; byte2 < 8; byte2++)
                    boardImages[byte2] = null;

                boardImages[0] = imageLoader.getImage(129);
                int i6 = boardImages[0].getWidth();
                int i7 = boardImages[0].getHeight();
                boardImages[1] = DirectUtils.createImage(i6, i7, 0);
                DirectGraphics g34;
                (g34 = DirectUtils.getDirectGraphics(boardImages[1].getGraphics())).drawImage(boardImages[0], 0, 0, 20, 8192);
                boardImages[2] = imageLoader.getImage(131);
                int x9 = boardImages[2].getWidth();
                int y9 = boardImages[2].getHeight();
                boardImages[3] = DirectUtils.createImage(x9, y9, 0);
                DirectGraphics g35;
                (g35 = DirectUtils.getDirectGraphics(boardImages[3].getGraphics())).drawImage(boardImages[2], 0, 0, 20, 8192);
                boardImages[4] = imageLoader.getImage(133);
                boardImages[5] = imageLoader.getImage(134);
                boardImages[6] = imageLoader.getImage(135);
                boardImages[7] = imageLoader.getImage(136);
                for(byte byte3 = 0; byte3 <= 27; byte3++)
                    if(byte3 >= 8)
                    {
                        byte3 = 28;
                        initStage();
                        state.loadLevel((byte)1);
                    }

                break;

            case 11:
                for(byte byte4 = 0; byte4 <= 27; byte4++)
                    if(byte4 < 8)
                    {
                        boardImages[byte4] = null;
                        boardImages[byte4] = imageLoader.getImage(138 + byte4);
                    } else
                    {
                        byte4 = 28;
                        initStage();
                        state.loadLevel((byte)2);
                    }

                break;

            case 12:
                boardImages[0] = imageLoader.getImage(182);
                int i8 = boardImages[0].getWidth();
                int i9 = boardImages[0].getHeight();
                boardImages[1] = DirectUtils.createImage(i8, i9, 0);
                DirectGraphics g36;
                (g36 = DirectUtils.getDirectGraphics(boardImages[1].getGraphics())).drawImage(boardImages[0], 0, 0, 20, 8192);
                boardImages[2] = imageLoader.getImage(184);
                boardImages[3] = imageLoader.getImage(185);
                boardImages[4] = imageLoader.getImage(186);
                int x10 = boardImages[4].getWidth();
                int y10 = boardImages[4].getHeight();
                boardImages[6] = DirectUtils.createImage(x10, y10, 0);
                DirectGraphics g37;
                (g37 = DirectUtils.getDirectGraphics(boardImages[6].getGraphics())).drawImage(boardImages[4], 0, 0, 20, 180);
                boardImages[5] = imageLoader.getImage(187);
                int x11 = boardImages[5].getWidth();
                int y11 = boardImages[5].getHeight();
                boardImages[7] = DirectUtils.createImage(x11, y11, 0);
                DirectGraphics g38;
                (g38 = DirectUtils.getDirectGraphics(boardImages[7].getGraphics())).drawImage(boardImages[5], 0, 0, 20, 180);
                for(byte byte5 = 0; byte5 <= 27; byte5++)
                    if(byte5 >= 8)
                    {
                        // Slots 8 to 13 come from consecutive images 151 to 156. Slot 14 then adds
                        // a fixed set and starts the stage.
                        if(byte5 < 14)
                            boardImages[byte5] = imageLoader.getImage(151 + (byte5 - 8));
                        else
                        if(byte5 == 14)
                        {
                            boardImages[byte5] = imageLoader.getImage(141);
                            boardImages[15] = imageLoader.getImage(389);
                            boardImages[16] = imageLoader.getImage(143);
                            boardImages[17] = imageLoader.getImage(144);
                            byte5 = 28;
                            state.loadLevel((byte)2);
                            initStage();
                        }
                    }

                break;

            case 13:
                boardImages[0] = imageLoader.getImage(182);
                int i10 = boardImages[0].getWidth();
                int i11 = boardImages[0].getHeight();
                boardImages[1] = DirectUtils.createImage(i10, i11, 0);
                DirectGraphics g39;
                (g39 = DirectUtils.getDirectGraphics(boardImages[1].getGraphics())).drawImage(boardImages[0], 0, 0, 20, 8192);
                boardImages[2] = imageLoader.getImage(184);
                boardImages[3] = imageLoader.getImage(185);
                boardImages[4] = imageLoader.getImage(186);
                int x12 = boardImages[4].getWidth();
                int y12 = boardImages[4].getHeight();
                boardImages[6] = DirectUtils.createImage(x12, y12, 0);
                DirectGraphics g40;
                (g40 = DirectUtils.getDirectGraphics(boardImages[6].getGraphics())).drawImage(boardImages[4], 0, 0, 20, 180);
                boardImages[5] = imageLoader.getImage(187);
                int x13 = boardImages[5].getWidth();
                int y13 = boardImages[5].getHeight();
                boardImages[7] = DirectUtils.createImage(x13, y13, 0);
                DirectGraphics g41;
                (g41 = DirectUtils.getDirectGraphics(boardImages[7].getGraphics())).drawImage(boardImages[5], 0, 0, 20, 180);
                for(byte byte6 = 0; byte6 <= 27; byte6++)
                    if(byte6 >= 8)
                    {
                        boardImages[8] = imageLoader.getImage(142);
                        boardImages[9] = imageLoader.getImage(152);
                        byte6 = 28;
                        state.loadLevel((byte)3);
                        initStage();
                    }

                break;

            }
        }
        catch(Exception exception) { exception.printStackTrace(); }
        // Runs even after an exception, to reclaim the images that were replaced.
        System.gc();
    }

    /**
     * Loads the result panel images. byte0 0 is the result panel; byte0 1 adds two more slots.
     */
    final void loadHudImages(byte byte0)
    {
        clearSprites();
        try
        {
            switch(byte0)
            {
            case 0:
                boardImages[0] = imageLoader.getImage(165);
                boardImages[1] = imageLoader.getImage(166);
                boardImages[2] = imageLoader.getImage(0);
                boardImages[3] = imageLoader.getImage(6);
                break;

            case 1:
                boardImages[0] = imageLoader.getImage(362);
                boardImages[1] = imageLoader.getImage(168);
                boardImages[2] = imageLoader.getImage(0);
                boardImages[3] = imageLoader.getImage(6);
                boardImages[4] = imageLoader.getImage(1);
                boardImages[5] = imageLoader.getImage(4);
                break;
            }
        }
        catch(Exception exception) { exception.printStackTrace(); }
    }

    /**
     * Clears the 24 board slots and the first 5 extra slots. extraImages[5] is kept.
     */
    private void clearSprites()
    {
        for(byte byte0 = 0; byte0 < 24; byte0++)
        {
            boardImages[byte0] = null;
            if(byte0 < 5)
                extraImages[byte0] = null;
        }

        System.gc();
    }

    /**
     * Transfer prompt. Step 1 lazily reloads HUD image 15 once and moves to step 2, so later
     * frames only draw.
     */
    final void drawTransferScreen(Graphics g)
    {
        if(state.reviveState == 1)
            try
            {
                state.buttonImages[15] = null;
                state.buttonImages[15] = imageLoader.getImage(257);
                state.reviveState = 2;
            }
            catch(Exception exception) { exception.printStackTrace(); }
        state.drawPanel(g, (short)31, (short)35, (short)95, (short)53);
        g.drawImage(state.buttonImages[15], 59 + state.offsetX, 68 + state.offsetY, 20);
        g.drawImage(state.buttonImages[13], 72 + state.offsetX, 103 + state.offsetY, 20);
        state.drawRect(g, 0, 0, 0, 45, 75, 84, 27, (byte)0);
        g.drawImage(state.buttonImages[14], 84 + state.offsetX, 106 + state.offsetY, 20);
        g.setColor(255, 255, 255);
        // The -2 pulls the text up to sit inside the box drawn just above.
        g.drawString("transfer to", 46 + state.offsetX, 76 + state.offsetY - 2, 20);
        g.drawString("base camp.", 46 + state.offsetX, 89 + state.offsetY - 2, 20);
    }

    /**
     * Pickup message panel. Unknown message ids draw the panel with no text.
     */
    final void drawMessage(Graphics g)
    {
        state.drawPanel(g, (short)31, (short)45, (short)95, (short)43);
        g.drawImage(state.buttonImages[15], 69 + state.offsetX, 78 + state.offsetY, 20);
        g.drawImage(state.buttonImages[13], 72 + state.offsetX, 103 + state.offsetY, 20);
        state.drawRect(g, 0, 0, 0, 45, 85, 84, 15, (byte)0);
        g.drawImage(state.buttonImages[14], 84 + state.offsetX, 106 + state.offsetY, 20);
        g.setColor(255, 255, 255);
        switch(state.attackFlag)
        {
        case 13:
            // Anchor 17 is TOP|HCENTER at a fixed x of 88. Unlike the other HUD text, it is not
            // shifted by offsetX.
            g.drawString("HP up!", 88, 86 + state.offsetY - 2, 17);
            break;

        case 12:
            g.drawString("1000$", 88, 86 + state.offsetY - 2, 17);
            break;

        case 11:
            g.drawString(state.itemName, 88, 86 + state.offsetY - 2, 17);
            break;

        case 10:
            g.drawString("Gas up!", 88, 86 + state.offsetY - 2, 17);
            break;

        case 14:
            g.drawString(state.itemName + "acquired", 88, 86 + state.offsetY - 2, 17);
            break;

        default:
            return;
        }
    }

    /**
     * Panel state 1 loads the result images and plays sound 3. States 2 to 9 show the intro
     * banner. From 10 on, the full result panel is drawn and the state stops increasing.
     */
    final void drawStatusPanel(Graphics g, short word0, short word1)
    {
        if(state.panelState == 1)
        {
            loadHudImages((byte)0);
            try
            {
                sound.play(3);
            }
            catch(Exception exception) { exception.printStackTrace(); }
        }
        if(state.panelState >= 10)
        {
            byte byte0 = 0;
            state.drawPanel(g, (short)33, (short)10, (short)95, (short)95);
            state.drawRect(g, 0, 0, 0, 47, 52, 84, 68, (byte)0);
            g.drawImage(boardImages[1], 55 + state.offsetX, 44 + state.offsetY, 20);
            g.drawImage(boardImages[2], 74 + state.offsetX, 121 + state.offsetY, 20);
            g.drawImage(boardImages[3], 86 + state.offsetX, 124 + state.offsetY, 20);
            g.setColor(255, 255, 255);
            g.drawString("map", 48 + state.offsetX, 59 + state.offsetY, 20);
            g.drawString("destroy", 48 + state.offsetX, 74 + state.offsetY, 20);
            g.drawString("time", 48 + state.offsetX, 89 + state.offsetY, 20);
            g.drawString("bonus", 48 + state.offsetX, 104 + state.offsetY, 20);
            // Counts the 36 world cells whose tens digit is 0, which the result panel reports as
            // the map percentage.
            for(short word2 = 0; word2 < 6; word2++)
            {
                for(short word3 = 0; word3 < 6; word3++)
                    if(state.worldGrid[word3][word2] / 10 == 0)
                        byte0++;

            }

            // Integer percentage. For example, 20 cells give 100*20/36 = 55.
            g.drawString((new StringBuffer()).append(new Integer(100 * byte0 / 36).toString()).append("%").toString(), 99 + state.offsetX + 5, 59 + state.offsetY, 20);
            g.drawString(new Integer(state.data.experience).toString(), 99 + state.offsetX + 5, 74 + state.offsetY, 20);
            g.drawString(new Integer(state.data.money).toString(), 99 + state.offsetX + 5, 89 + state.offsetY, 20);
            // The bonus only starts at 50%. It is 1000 plus 1000 per full 10% above 50. For
            // example, 55% gives 1000 + (5-5)*1000 = 1000, and 100% gives 1000 + (10-5)*1000 =
            // 6000. bonusScore is rewritten on every frame the panel is shown.
            if(100 * byte0 / 36 >= 50)
            {
                state.bonusScore = 1000 + (100 * byte0 / 36 / 10 - 5) * 1000;
                g.drawString(new Integer(1000 + (100 * byte0 / 36 / 10 - 5) * 1000).toString(), 99 + state.offsetX + 5, 104 + state.offsetY, 20);
            } else
            {
                g.drawString("0", 99 + state.offsetX + 10, 102 + state.offsetY + 5, 20);
            }
        } else
        {
            g.drawImage(boardImages[0], word0, word1 - 15, 3);
        }
        if(state.panelState < 10)
            state.panelState++;
    }

    /**
     * Wandering movement for one non-player unit at column byte0 and row byte1. zoneFlags 1 picks
     * a random direction. zoneFlags 2 heads toward the player's row first, then the column. Other
     * values do nothing. A successful step clears the flag, so another trigger is needed before
     * the next move.
     */
    private void updateEnemyMove(byte byte0, byte byte1, byte byte2)
    {
        // For tens digits 1, 4 and 5, the counter is raised on one call and on the next call
        // switches the unit to chase mode, so these kinds re-aim every other call.
        if(hitCounters[byte2] == 1 && (tileCodes[byte2] / 10 == 1 || tileCodes[byte2] / 10 == 4 || tileCodes[byte2] / 10 == 5))
        {
            hitCounters[byte2] = 0;
            zoneFlags[byte2] = 2;
        } else
        if(tileCodes[byte2] / 10 == 1 || tileCodes[byte2] / 10 == 4 || tileCodes[byte2] / 10 == 5)
            hitCounters[byte2]++;
        byte byte3;
        if(zoneFlags[byte2] == 1)
        {
            // Values 4 and 5 reach the default branch, which returns without moving. This gives a
            // rest chance of 2 in 6.
            byte3 = (byte)Math.abs(state.random.nextInt() % 6);
        } else
        {
            if(zoneFlags[byte2] != 2)
                return;
            // A cell is walkable when its tile is 0 to 4, 17 or 18. The chase prefers down, then
            // up, then right, and uses left as the fallback.
            if(state.data.weaponLevel[byte2] < state.data.weaponLevel[0] && (state.tileMap[byte1 + 1][byte0] >= 0 && state.tileMap[byte1 + 1][byte0] <= 4 || state.tileMap[byte1 + 1][byte0] == 17 || state.tileMap[byte1 + 1][byte0] == 18))
                byte3 = 0;
            else
            if(state.data.weaponLevel[byte2] > state.data.weaponLevel[0] && (state.tileMap[byte1 - 1][byte0] >= 0 && state.tileMap[byte1 - 1][byte0] <= 4 || state.tileMap[byte1 - 1][byte0] == 17 || state.tileMap[byte1 - 1][byte0] == 18))
                byte3 = 1;
            else
            if(state.data.weaponCount[byte2] < state.data.weaponCount[0] && (state.tileMap[byte1][byte0 + 1] >= 0 && state.tileMap[byte1][byte0 + 1] <= 4 || state.tileMap[byte1][byte0 + 1] == 17 || state.tileMap[byte1][byte0 + 1] == 18))
                byte3 = 2;
            else
                byte3 = 3;
        }
        switch(byte3)
        {
        case 0:
            // The bottom bound is row 5 for stage 2 (a two-cell body) and row 6 otherwise.
            // Together with the tile test, this keeps row+1 inside the 7 rows.
            if((state.stageId == 2 || byte1 > 5) && (state.stageId != 2 || byte1 >= 5) || state.tileMap[byte1 + 1][byte0] < 0 || state.tileMap[byte1 + 1][byte0] > 4 && state.tileMap[byte1 + 1][byte0] != 17 && state.tileMap[byte1 + 1][byte0] != 18)
                return;
            // The facing is written even when the move is then skipped, so the unit still turns
            // toward the target.
            state.data.weaponUnlock[byte2] = 3;
            state.data.weaponCost[byte2] = 3;
            // The move is cancelled if another unit is already at or moving into the cell ahead
            // (canReach returns 1), or on a random 1-in-2 chance.
            if(canReach((short)state.data.weaponCount[byte2], (short)state.data.weaponLevel[byte2], state.data.weaponUnlock[byte2], byte2) == 1 || Math.abs(state.random.nextInt() % 100) % 2 == 0)
                return;
            // armorRates and armorSlots receive the destination row or column. itemCounts is set
            // to a move code (3 down, 4 up, 1 right, 2 left). armorMax and armorDamage start as a
            // signed pixel offset equal to cooldown, which updateUnits in GameState presumably steps
            // toward zero.
            state.data.armorRates[byte2] = (byte)(byte1 + 1);
            state.data.itemCounts[byte2] = 3;
            state.data.armorMax[byte2] = state.data.cooldown[byte2];
            break;

        case 1:
            if(byte1 < 1 || state.tileMap[byte1 - 1][byte0] < 0 || state.tileMap[byte1 - 1][byte0] > 4 && state.tileMap[byte1 - 1][byte0] != 17 && state.tileMap[byte1 - 1][byte0] != 18)
                return;
            state.data.weaponUnlock[byte2] = 1;
            state.data.weaponCost[byte2] = 1;
            if(canReach((short)state.data.weaponCount[byte2], (short)state.data.weaponLevel[byte2], state.data.weaponUnlock[byte2], byte2) == 1 || Math.abs(state.random.nextInt() % 100) % 2 == 0)
                return;
            state.data.armorRates[byte2] = (byte)(byte1 - 1);
            state.data.armorMax[byte2] = (short)-state.data.cooldown[byte2];
            state.data.itemCounts[byte2] = 4;
            break;

        case 2:
            // Same bound pattern for columns: column 6 for stage 2 and 7 otherwise, so byte0+1
            // stays inside the 8 columns.
            if((state.stageId == 2 || byte0 > 6) && (state.stageId != 2 || byte0 >= 6) || state.tileMap[byte1][byte0 + 1] < 0 || state.tileMap[byte1][byte0 + 1] > 4 && state.tileMap[byte1][byte0 + 1] != 17 && state.tileMap[byte1][byte0 + 1] != 18)
                return;
            state.data.weaponUnlock[byte2] = 7;
            state.data.weaponCost[byte2] = 7;
            if(canReach((short)state.data.weaponCount[byte2], (short)state.data.weaponLevel[byte2], state.data.weaponUnlock[byte2], byte2) == 1 || Math.abs(state.random.nextInt() % 100) % 2 == 0)
                return;
            state.data.armorSlots[byte2] = (byte)(byte0 + 1);
            state.data.itemCounts[byte2] = 1;
            state.data.armorDamage[byte2] = state.data.cooldown[byte2];
            break;

        case 3:
            if(byte0 < 1 || state.tileMap[byte1][byte0 - 1] < 0 || state.tileMap[byte1][byte0 - 1] > 4 && state.tileMap[byte1][byte0 - 1] != 17 && state.tileMap[byte1][byte0 - 1] != 18)
                return;
            state.data.weaponUnlock[byte2] = 5;
            state.data.weaponCost[byte2] = 5;
            if(canReach((short)state.data.weaponCount[byte2], (short)state.data.weaponLevel[byte2], state.data.weaponUnlock[byte2], byte2) == 1 || Math.abs(state.random.nextInt() % 100) % 2 == 0)
                return;
            state.data.armorSlots[byte2] = (byte)(byte0 - 1);
            state.data.itemCounts[byte2] = 2;
            state.data.armorDamage[byte2] = (short)-state.data.cooldown[byte2];
            break;

        default:
            return;
        }
        zoneFlags[byte2] = 0;
    }

    /**
     * Returns 1 if some unit stands on, or is moving into, the cell one step from (word0 column,
     * word1 row) in facing byte0. In that case zoneFlags[byte1] is also set to 1, so the blocked
     * unit turns to random wandering. Slot 0, the player, is always checked. In stage 2 only slot
     * 0 is checked, because the first non-zero slot makes the method return 0.
     */
    final byte canReach(short word0, short word1, byte byte0, byte byte1)
    {
        for(byte byte2 = 0; byte2 <= 5; byte2++)
            if(byte2 == 0 || state.stageId != 2 && tileCodes[byte2] != 0 || state.stageId == 2 && byte2 < 5)
            {
                if(state.stageId == 2 && byte2 != 0)
                    return 0;
                // Facing codes 1 or 2 mean up, 3 or 4 down, 5 or 6 left, and 7 or 8 right.
                // Dividing (facing-1) by 2 turns them into 0 to 3. The code 3 written for downward
                // moves maps to 1.
                switch((byte0 - 1) / 2)
                {
                case 0:
                    // Besides the cell directly ahead, this also matches units whose movement
                    // offset shows they are sliding into that cell from the side or from two cells
                    // away.
                    if(state.data.weaponLevel[byte2] == word1 - 1 && state.data.weaponCount[byte2] == word0
                        || state.data.armorMax[byte2] > 0 && state.data.weaponCount[byte2] == word0 && state.data.weaponLevel[byte2] == word1 - 2
                        || state.data.armorDamage[byte2] > 0 && state.data.weaponCount[byte2] == word0 - 1 && state.data.weaponLevel[byte2] == word1 - 1
                        || state.data.armorDamage[byte2] < 0 && state.data.weaponCount[byte2] == word0 + 1 && state.data.weaponLevel[byte2] == word1 - 1)
                    {
                        zoneFlags[byte1] = 1;
                        return 1;
                    }
                    break;

                case 1:
                    if(state.data.weaponLevel[byte2] == word1 + 1 && state.data.weaponCount[byte2] == word0
                        || state.data.armorMax[byte2] < 0 && state.data.weaponCount[byte2] == word0 && state.data.weaponLevel[byte2] == word1 + 2
                        || state.data.armorDamage[byte2] > 0 && state.data.weaponCount[byte2] == word0 - 1 && state.data.weaponLevel[byte2] == word1 + 1
                        || state.data.armorDamage[byte2] < 0 && state.data.weaponCount[byte2] == word0 + 1 && state.data.weaponLevel[byte2] == word1 + 1)
                    {
                        zoneFlags[byte1] = 1;
                        return 1;
                    }
                    break;

                case 2:
                    if(state.data.weaponLevel[byte2] == word1 && state.data.weaponCount[byte2] == word0 - 1
                        || state.data.armorDamage[byte2] > 0 && state.data.weaponCount[byte2] == word0 - 2 && state.data.weaponLevel[byte2] == word1
                        || state.data.armorMax[byte2] > 0 && state.data.weaponCount[byte2] == word0 - 1 && state.data.weaponLevel[byte2] == word1 - 1
                        || state.data.armorMax[byte2] < 0 && state.data.weaponCount[byte2] == word0 - 1 && state.data.weaponLevel[byte2] == word1 + 1)
                    {
                        zoneFlags[byte1] = 1;
                        return 1;
                    }
                    break;

                case 3:
                    if(state.data.weaponLevel[byte2] == word1 && state.data.weaponCount[byte2] == word0 + 1
                        || state.data.armorMax[byte2] < 0 && state.data.weaponCount[byte2] == word0 + 1 && state.data.weaponLevel[byte2] == word1 + 1
                        || state.data.armorMax[byte2] > 0 && state.data.weaponCount[byte2] == word0 + 1 && state.data.weaponLevel[byte2] == word1 - 1
                        || state.data.armorDamage[byte2] < 0 && state.data.weaponCount[byte2] == word0 + 2 && state.data.weaponLevel[byte2] == word1)
                    {
                        zoneFlags[byte1] = 1;
                        return 1;
                    }
                    break;
                }
            }

        return 0;
    }

    /**
     * Two gates at the top of the board alternate with turnCounter parity: even is the left gate
     * at column 2 and odd is the right gate at column 5. From timer 31 the gate sprite is shown.
     * From 32 one empty slot up to byte0 is filled and the timer resets. If both gate cells are
     * occupied, nothing spawns and the timer stays at 32, so the spawn is retried every frame.
     */
    private void drawEnemies(Graphics g, byte byte0)
    {
        if(turnTimer >= 31)
        {
            if(turnCounter % 2 == 0)
            {
                if(state.stageId == 5)
                {
                    g.drawImage(boardImages[9], 52 + state.data.armorDamage[5] + state.offsetX, 36 + state.data.armorMax[5] + state.offsetY, 20);
                    // The open gate cell is also marked in fogGrid.
                    fogGrid[1][2] = 1;
                } else
                {
                    g.drawImage(boardImages[2], 52 + state.data.armorDamage[5] + state.offsetX, 36 + state.data.armorMax[5] + state.offsetY, 20);
                }
            } else
            if(state.stageId == 5)
            {
                fogGrid[1][5] = 1;
                g.drawImage(boardImages[9], 112 + state.data.armorDamage[5] + state.offsetX, 36 + state.data.armorMax[5] + state.offsetY, 20);
            } else
            {
                g.drawImage(boardImages[2], 112 + state.data.armorDamage[5] + state.offsetX, 36 + state.data.armorMax[5] + state.offsetY, 20);
            }
        }
        if(turnTimer >= 32)
        {
            // spawn one reinforcement at the free gate
            for(byte byte1 = 1; byte1 <= byte0; byte1++)
                if(tileCodes[byte1] == 0 && (turnCounter % 2 == 0 && isOccupied((byte)2, (byte)2) == 0 || turnCounter % 2 == 1 && isOccupied((byte)5, (byte)2) == 0))
                {
                    if(state.stageId == 5)
                    {
                        // Stage 5 reinforcements are code 23 with 60 steps. Elsewhere they are
                        // code 14 with 10 steps.
                        tileCodes[byte1] = 23;
                        stepTimers[byte1] = 60;
                    } else
                    {
                        tileCodes[byte1] = 14;
                        stepTimers[byte1] = 10;
                    }
                    // The spawned unit faces down (3) and starts at row 2 in the gate column.
                    state.data.cooldown[byte1] = 8;
                    state.data.reloadTime[byte1] = 8;
                    state.data.weaponUnlock[byte1] = 3;
                    state.data.weaponCost[byte1] = 3;
                    if(turnCounter % 2 == 0)
                    {
                        state.data.weaponCount[byte1] = 2;
                        state.data.armorSlots[byte1] = 2;
                    } else
                    {
                        state.data.weaponCount[byte1] = 5;
                        state.data.armorSlots[byte1] = 5;
                    }
                    state.data.weaponLevel[byte1] = 2;
                    state.data.armorRates[byte1] = 2;
                    // The counter wraps from 10 to 0. 10 is even, so the next spawn after a wrap
                    // uses the odd gate.
                    if(turnCounter == 10)
                        turnCounter = 0;
                    else
                        turnCounter++;
                    turnTimer = 0;
                    return;
                }

        } else
        {
            turnTimer++;
        }
    }

    /**
     * Per-frame drawing and behaviour for all non-player units and the stage bosses. Stage ids: 0
     * and 1 are normal areas, 2 to 4 are multi-cell bosses with part health in hitPoints[0..3],
     * and 5 is the turret stage. The calls inside advance game state, so this must run exactly
     * once per frame.
     */
    final void drawUnits(Graphics g)
    {
        // Stage-3 strike warning: units 2 to 15 of the strike counter show target markers around
        // the locked cell. Each frame adds 1, and at 16 the explosion branch below takes over.
        if(state.stageId == 3 && state.unitStates[5] >= 2 && state.unitStates[5] <= 15)
        {
            g.drawImage(boardImages[15], (strikeX + 1) * 20 + 10 + 8 + state.mapOffsetX, strikeY * 20 + 10 + 6 + state.offsetY, 3);
            g.drawImage(boardImages[15], (strikeX - 1) * 20 + 10 + 8 + state.mapOffsetX, strikeY * 20 + 10 + 6 + state.offsetY, 3);
            // The up marker is skipped above row 3, matching the explosion's strikeY > 2 limit.
            if(strikeY < 6)
                g.drawImage(boardImages[15], strikeX * 20 + 10 + 8 + state.mapOffsetX, (strikeY + 1) * 20 + 10 + 6 + state.offsetY, 3);
            if(strikeY > 2)
                g.drawImage(boardImages[15], strikeX * 20 + 10 + 8 + state.mapOffsetX, (strikeY - 1) * 20 + 10 + 6 + state.offsetY, 3);
            state.unitStates[5]++;
        }
        for(byte byte0 = 0; byte0 < 5; byte0++)
        {
            // Slots with code 0 are empty. Dead slots skip the body and only run the death
            // sequence below.
            if(tileCodes[byte0 + 1] != 0 && deadFlags[byte0 + 1] != 1)
            {
                if(state.data.itemCounts[byte0 + 1] == 0 && state.stageId == 2)
                {
                    // The stage-2 boss covers a 2x2 block from its top-left cell, and while idle
                    // all four cells are marked.
                    for(byte byte1 = 0; byte1 < 2; byte1++)
                    {
                        for(byte byte2 = 0; byte2 < 2; byte2++)
                            fogGrid[state.data.weaponLevel[byte0 + 1] + byte1][state.data.weaponCount[byte0 + 1] + byte2] = 1;

                    }

                }
                // The stage-specific drawing runs only for stages 1 and 2, and for the stage-3 and
                // stage-4 boss in slot 5. Stages 0 and 5, and the other stage-3 and stage-4 slots,
                // use the generic sprite branch further down.
                if(state.stageId != 0 && (state.stageId != 3 || byte0 == 4) && (state.stageId != 4 || byte0 == 4) && state.stageId != 5)
                {
                    switch(state.stageId)
                    {
                    case 1:
                        g.drawImage(boardImages[state.data.weaponUnlock[byte0 + 1] - 1], state.data.weaponCount[byte0 + 1] * 20 + 10 + 8 + state.data.armorDamage[byte0 + 1] + state.mapOffsetX, state.data.weaponLevel[byte0 + 1] * 20 + 10 + 6 + state.data.armorMax[byte0 + 1] + state.offsetY, 3);
                        break;

                    case 2:
                        // effectPhase switches between two body frames each frame. The sprites
                        // with hitPoints checks are the four boss parts, drawn only while each
                        // part has health left.
                        g.drawImage(boardImages[effectPhase + 1], state.data.weaponCount[1] * 20 + 10 + 8 + state.data.armorDamage[1] + state.mapOffsetX, state.data.weaponLevel[1] * 20 + 6 + state.data.armorMax[1] + state.offsetY, 20);
                        g.drawImage(boardImages[0], state.data.weaponCount[1] * 20 + 8 + state.data.armorDamage[1] + state.mapOffsetX, state.data.weaponLevel[1] * 20 + 6 + state.data.armorMax[1] + state.offsetY, 20);
                        if(hitPoints[0] != 0)
                            g.drawImage(boardImages[7], state.data.weaponCount[1] * 20 + 16 + state.data.armorDamage[1] + state.mapOffsetX, state.data.weaponLevel[1] * 20 + 28 + state.data.armorMax[1] + state.offsetY, 20);
                        if(hitPoints[1] != 0)
                            g.drawImage(boardImages[7], state.data.weaponCount[1] * 20 + 31 + state.data.armorDamage[1] + state.mapOffsetX, state.data.weaponLevel[1] * 20 + 28 + state.data.armorMax[1] + state.offsetY, 20);
                        if(hitPoints[2] != 0)
                            g.drawImage(boardImages[3], state.data.weaponCount[1] * 20 + 17 + state.data.armorDamage[1] + state.mapOffsetX, state.data.weaponLevel[1] * 20 + 12 + state.data.armorMax[1] + state.offsetY, 20);
                        if(hitPoints[3] != 0)
                            g.drawImage(boardImages[3], state.data.weaponCount[1] * 20 + 32 + state.data.armorDamage[1] + state.mapOffsetX, state.data.weaponLevel[1] * 20 + 12 + state.data.armorMax[1] + state.offsetY, 20);
                        // A new volley starts only when the boss is in state 2, none of the slots
                        // 2 to 5 are busy, and the boss is not already aiming. All five slots then
                        // fire downward from one random pathTable row.
                        if(state.unitStates[1] == 2 && state.unitStates[2] != 2 && state.unitStates[3] != 2 && state.unitStates[4] != 2 && state.unitStates[5] != 2 && stunned[1] != 1)
                        {
                            byte byte3 = (byte)Math.abs(state.random.nextInt() % 4);
                            for(byte byte4 = 1; byte4 <= 5; byte4++)
                            {
                                state.unitStates[byte4] = 2;
                                unitCells[byte4 * 2] = pathTable[byte3][byte4 - 1];
                                unitCells[byte4 * 2 + 1] = 0;
                            }

                        }
                        if(effectPhase == 0)
                            effectPhase = 1;
                        else
                            effectPhase = 0;
                        break;

                    case 3:
                        if(byte0 == 4)
                        {
                            // Random 1-in-8 chance per frame to start the stage-3 strike (state
                            // 1), but only while viewMode is 0 and at least one of the
                            // first two parts is alive.
                            if(state.viewMode == 0 && (hitPoints[0] != 0 || hitPoints[1] != 0) && knockback[5] == 0 && state.unitStates[5] == 0 && Math.abs(state.random.nextInt() % 100) % 8 == 0)
                                state.unitStates[5] = 1;
                            g.drawImage(boardImages[8], state.data.weaponCount[5] * 20 + 8 + state.data.armorDamage[5] + state.mapOffsetX, state.data.weaponLevel[5] * 20 + 6 + state.data.armorMax[5] + state.offsetY, 20);
                            if(hitPoints[2] != 0)
                                g.drawImage(boardImages[10], (state.data.weaponCount[5] + 3) * 20 + 8 + state.data.armorDamage[5] + state.mapOffsetX, state.data.weaponLevel[5] * 20 + 6 + state.data.armorMax[5] + state.offsetY, 20);
                            if(hitPoints[0] != 0)
                                g.drawImage(boardImages[14], (state.data.weaponCount[5] + 1) * 20 + 6 + 8 + state.data.armorDamage[5] + state.mapOffsetX, state.data.weaponLevel[5] * 20 + 13 + 1 + state.data.armorMax[5] + state.offsetY, 20);
                            if(hitPoints[1] != 0)
                                g.drawImage(boardImages[14], (state.data.weaponCount[5] + 4) * 20 + 6 + 8 + state.data.armorDamage[5] + state.mapOffsetX, state.data.weaponLevel[5] * 20 + 13 + 1 + state.data.armorMax[5] + state.offsetY, 20);
                        }
                        // With all four escort slots filled, the spawn gates are drawn closed and
                        // the spawn timer stays at 0.
                        if(tileCodes[1] != 0 && tileCodes[2] != 0 && tileCodes[3] != 0 && tileCodes[4] != 0 && byte0 == 4)
                        {
                            g.drawImage(boardImages[12], state.data.weaponCount[5] * 20 + 8 + state.data.armorDamage[5] + state.offsetX, 21 + state.data.armorMax[5] + state.offsetY + 5, 20);
                            g.drawImage(boardImages[13], 128 + state.data.armorDamage[5] + state.offsetX, 21 + state.data.armorMax[5] + state.offsetY + 5, 20);
                            for(byte byte5 = 1; byte5 <= 4; byte5++)
                                g.drawImage(boardImages[11], (state.data.weaponCount[5] + byte5) * 20 + 8 + state.data.armorDamage[5] + state.mapOffsetX, 21 + state.data.armorMax[5] + state.offsetY + 5, 20);

                            turnTimer = 0;
                            break;
                        }
                        // The spawn timer counts only on slot 5's pass, so it advances once per
                        // frame rather than once per slot.
                        if(turnTimer >= 30)
                        {
                            if(byte0 == 4)
                            {
                                g.drawImage(boardImages[9], 48 + state.data.armorDamage[5] + state.mapOffsetX, 21 + state.data.armorMax[5] + state.offsetY, 20);
                                g.drawImage(boardImages[9], 108 + state.data.armorDamage[5] + state.mapOffsetX, 21 + state.data.armorMax[5] + state.offsetY, 20);
                            }
                            drawEnemies(g, (byte)2);
                            break;
                        }
                        if(byte0 == 4)
                            turnTimer++;
                        break;

                    case 4:
                        if(byte0 == 4)
                        {
                            g.drawImage(boardImages[9], 48 + state.data.armorDamage[5] + state.mapOffsetX, 25 + state.data.armorMax[5] + state.offsetY, 20);
                            g.drawImage(boardImages[9], 108 + state.data.armorDamage[5] + state.mapOffsetX, 25 + state.data.armorMax[5] + state.offsetY, 20);
                        }
                        if(tileCodes[1] != 0 && tileCodes[2] != 0 && tileCodes[3] != 0 && tileCodes[4] != 0)
                            break;
                        if(turnTimer >= 30)
                        {
                            drawEnemies(g, (byte)2);
                            break;
                        }
                        if(byte0 == 4)
                            turnTimer++;
                        break;
                    }
                } else
                if(tileCodes[byte0 + 1] / 10 <= 4)
                    g.drawImage(boardImages[(state.data.weaponUnlock[byte0 + 1] - 1) + (tileCodes[byte0 + 1] / 10 - 1) * 8], state.data.weaponCount[byte0 + 1] * 20 + 10 + 8 + state.data.armorDamage[byte0 + 1] + state.mapOffsetX, state.data.weaponLevel[byte0 + 1] * 20 + 10 + 6 + state.data.armorMax[byte0 + 1] + state.offsetY, 3);
                else
                if(tileCodes[byte0 + 1] / 10 == 8)
                    g.drawImage(boardImages[24], state.data.weaponCount[byte0 + 1] * 20 + 10 + 8 + state.data.armorDamage[byte0 + 1] + state.mapOffsetX, state.data.weaponLevel[byte0 + 1] * 20 + 10 + 6 + state.data.armorMax[byte0 + 1] + state.offsetY, 3);
                // The weapon icon is not drawn for codes ending in 9, for tens digits above 4, or,
                // outside stage 0, for tens digit 4.
                if((state.stageId == 0 && tileCodes[byte0 + 1] % 10 != 9 || state.stageId != 0 && tileCodes[byte0 + 1] / 10 != 4) && tileCodes[byte0 + 1] / 10 <= 4 && tileCodes[byte0 + 1] % 10 != 9)
                    drawIcon(g, state.data.weaponUnlock[byte0 + 1], (byte)(tileCodes[byte0 + 1] % 10), (short)(state.data.weaponCount[byte0 + 1] * 20 + 8 + state.data.armorDamage[byte0 + 1] + state.mapOffsetX), (short)(state.data.weaponLevel[byte0 + 1] * 20 + 6 + state.data.armorMax[byte0 + 1] + state.offsetY), (byte)(byte0 + 1));
            }
            // Death sequence stored in unitKind: 0 and 1 are two explosion frames, 2 is the
            // clean-up frame, and 3 waits for the slot's action to finish before the slot is
            // freed. unitKind then increases by one each frame up to 2.
            if(deadFlags[byte0 + 1] != 0)
            {
                int span = 2;
                switch(unitKind[byte0 + 1])
                {
                case 0:
                case 1:
                    if(state.stageId != 2 && (state.stageId != 3 && state.stageId != 4 || byte0 != 4))
                    {
                        g.drawImage(effectImages[6 + unitKind[byte0 + 1]], state.data.weaponCount[byte0 + 1] * 20 + 10 + 8 + state.mapOffsetX, state.data.weaponLevel[byte0 + 1] * 20 + 10 + 6 + state.offsetY, 3);
                        if(unitKind[byte0 + 1] == 0)
                        {
                            // Kill credit is given once, on the first frame. It also reduces the
                            // current world cell's enemy count by 10, and the last enemy turns
                            // code 15 into a cleared 0.
                            state.data.playTime++;
                            state.data.experience++;
                            if(state.counterFlag == 0 && state.worldGrid[state.worldRow][state.worldCol] / 10 > 1)
                                state.worldGrid[state.worldRow][state.worldCol] -= 10;
                            else
                            if(state.counterFlag == 0 && state.worldGrid[state.worldRow][state.worldCol] == 15)
                                state.worldGrid[state.worldRow][state.worldCol] = 0;
                        }
                    } else
                    {
                        // Boss bodies span 2 rows and 2 columns, or 6 columns in stages 3 and 4,
                        // and each cell gets an explosion frame.
                        if(state.stageId == 3 || state.stageId == 4)
                            span = 6;
                        if(state.stageId >= 2)
                        {
                            for(byte byte6 = 0; byte6 < span; byte6++)
                            {
                                for(byte byte7 = 0; byte7 < 2; byte7++)
                                {
                                    g.drawImage(effectImages[6 + unitKind[byte0 + 1]], (state.data.weaponCount[byte0 + 1] + byte6) * 20 + 10 + 8 + state.mapOffsetX, (state.data.weaponLevel[byte0 + 1] + byte7) * 20 + 10 + 6 + state.offsetY, 3);
                                    // Stage 4 rewrites the destroyed boss area into tiles 4 and 9,
                                    // which changes what later walkability checks see.
                                    if(state.stageId == 4)
                                    {
                                        if(byte7 == 0)
                                            state.tileMap[state.data.weaponLevel[byte0 + 1]][state.data.weaponCount[byte0 + 1] + byte6] = 4;
                                        else
                                            state.tileMap[state.data.weaponLevel[byte0 + 1] + 1][state.data.weaponCount[byte0 + 1] + byte6] = 9;
                                    }
                                }

                            }

                        }
                    }
                    if(Armor.soundPlayer.isEnabled())
                        try
                        {
                            Armor.soundPlayer.vibrate(true);
                        }
                        catch(Exception exception) { exception.printStackTrace(); }
                    break;

                case 2:
                    state.data.armorDamage[byte0 + 1] = 0;
                    state.data.armorMax[byte0 + 1] = 0;
                    unitKind[byte0 + 1] = 3;
                    if(state.stageId != 1 && state.stageId != 2 && (state.stageId != 3 && state.stageId != 4 || byte0 != 4))
                    {
                        fogGrid[state.data.weaponLevel[byte0 + 1]][state.data.weaponCount[byte0 + 1]] = 1;
                        break;
                    }
                    // Boss kills (and stage 1 kills) open the result panel.
                    state.panelState = 1;
                    if(Armor.soundPlayer.isEnabled())
                        try
                        {
                            Armor.soundPlayer.vibrate(true);
                        }
                        catch(Exception exception1) { exception1.printStackTrace(); }
                    if(state.stageId == 3 || state.stageId == 4)
                        span = 6;
                    if(state.stageId >= 2)
                    {
                        for(byte byte8 = 0; byte8 < span; byte8++)
                        {
                            for(byte byte9 = 0; byte9 < 2; byte9++)
                                fogGrid[state.data.weaponLevel[byte0 + 1] + byte9][state.data.weaponCount[byte0 + 1] + byte8] = 1;

                        }

                    }
                    break;

                case 3:
                    // The slot is only freed once it is idle, so a shot still in flight can
                    // finish.
                    if(state.unitStates[byte0 + 1] == 0)
                    {
                        state.data.weaponLevel[byte0 + 1] = 0;
                        state.data.weaponCount[byte0 + 1] = 0;
                        unitKind[byte0 + 1] = 0;
                        tileCodes[byte0 + 1] = 0;
                        deadFlags[byte0 + 1] = 0;
                        state.data.armorMax[byte0 + 1] = 0;
                        state.data.armorDamage[byte0 + 1] = 0;
                        state.data.itemCounts[byte0 + 1] = 0;
                    }
                    break;
                }
                if(unitKind[byte0 + 1] < 2)
                    unitKind[byte0 + 1]++;
            }
            // Boss death in stages 2 to 4 is decided by all tracked parts reaching 0, not by the
            // slot's own counter. Stage 3 tracks only three parts.
            if(state.stageId == 2 && tileCodes[1] != 0 && hitPoints[0] == 0 && hitPoints[1] == 0 && hitPoints[2] == 0 && hitPoints[3] == 0)
                deadFlags[1] = 1;
            if(state.stageId == 3 && tileCodes[5] != 0 && hitPoints[0] == 0 && hitPoints[1] == 0 && hitPoints[2] == 0)
                deadFlags[5] = 1;
            if(state.stageId == 4 && tileCodes[5] != 0 && hitPoints[0] == 0 && hitPoints[1] == 0 && hitPoints[2] == 0 && hitPoints[3] == 0)
                deadFlags[5] = 1;
        }

        // Second pass: attacks, shots and decisions. In stage 2, empty slots still run while they
        // are firing volley shots.
        for(byte byte10 = 0; byte10 < 5; byte10++)
        {
            if(tileCodes[byte10 + 1] == 0 && (state.stageId != 2 || state.unitStates[byte10 + 1] == 1 || state.unitStates[byte10 + 1] == 0))
                continue;
            // Stage-4 boss: with no action running and no knockback, there is a 1-in-2 chance to
            // start a strike from a random living part's column.
            if(state.stageId == 4 && byte10 == 4 && state.unitStates[5] == 0)
            {
                if(knockback[4] == 0 && Math.abs(state.random.nextInt() % 100) % 2 == 0)
                {
                    byte byte11 = (byte)Math.abs(state.random.nextInt() % 4);
                    if(hitPoints[byte11] != 0)
                    {
                        state.unitStates[5] = 2;
                        unitCells[10] = unitTypes[byte11];
                        unitCells[11] = 0;
                    }
                }
            } else
            if(state.stageId == 3 && byte10 == 4 && state.unitStates[5] != 0)
            {
                if(state.unitStates[5] == 1)
                {
                    // Charge flash over the two cannons for the first five frames of the strike.
                    if(phaseCounter <= 4)
                    {
                        if(hitPoints[0] != 0)
                            g.drawImage(boardImages[16 + phaseCounter % 2], state.data.weaponCount[byte10 + 1] * 20 + 8 + 19 + 8 + (phaseCounter % 2) * 2 + state.data.armorDamage[byte10 + 1] + state.mapOffsetX, state.data.weaponLevel[byte10 + 1] * 20 + 6 + 9 + (phaseCounter % 2) * 3 + state.data.armorMax[byte10 + 1] + 1 + state.offsetY, 3);
                        if(hitPoints[1] != 0)
                            g.drawImage(boardImages[16 + phaseCounter % 2], state.data.weaponCount[byte10 + 1] * 20 + 8 + 79 + 8 + (phaseCounter % 2) * 2 + state.data.armorDamage[byte10 + 1] + state.mapOffsetX, state.data.weaponLevel[byte10 + 1] * 20 + 6 + 9 + (phaseCounter % 2) * 3 + state.data.armorMax[byte10 + 1] + 1 + state.offsetY, 3);
                    }
                    // After 10 frames, the strike locks onto the player's current cell.
                    if(phaseCounter <= 8)
                    {
                        phaseCounter++;
                    } else
                    {
                        // lock the strike onto the player's current cell
                        phaseCounter = 0;
                        state.unitStates[5] = 2;
                        strikeX = state.data.weaponCount[0];
                        strikeY = state.data.weaponLevel[0];
                    }
                } else
                if(state.unitStates[5] == 16)
                    if(phaseCounter == 2)
                    {
                        // The third phase only marks the cells and returns the strike to idle.
                        fogGrid[strikeY][strikeX] = 1;
                        if(strikeX < 7)
                            fogGrid[strikeY][strikeX + 1] = 1;
                        if(strikeX > 0)
                            fogGrid[strikeY][strikeX - 1] = 1;
                        if(strikeY < 6)
                            fogGrid[strikeY + 1][strikeX] = 1;
                        if(strikeY > 2)
                            fogGrid[strikeY - 1][strikeX] = 1;
                        state.unitStates[5] = 0;
                    } else
                    {
                        g.drawImage(effectImages[2 + phaseCounter], strikeX * 20 + 10 + 8 + state.mapOffsetX, strikeY * 20 + 10 + 6 + state.offsetY, 3);
                        if(strikeX < 7)
                            g.drawImage(effectImages[2 + phaseCounter], (strikeX + 1) * 20 + 10 + 8 + state.mapOffsetX, strikeY * 20 + 10 + 6 + state.offsetY, 3);
                        if(strikeX > 0)
                            g.drawImage(effectImages[2 + phaseCounter], (strikeX - 1) * 20 + 10 + 8 + state.mapOffsetX, strikeY * 20 + 10 + 6 + state.offsetY, 3);
                        if(strikeY < 6)
                            g.drawImage(effectImages[2 + phaseCounter], strikeX * 20 + 10 + 8 + state.mapOffsetX, (strikeY + 1) * 20 + 10 + 6 + state.offsetY, 3);
                        if(strikeY > 2)
                            g.drawImage(effectImages[2 + phaseCounter], strikeX * 20 + 10 + 8 + state.mapOffsetX, (strikeY - 1) * 20 + 10 + 6 + state.offsetY, 3);
                        if(phaseCounter == 0)
                        {
                            // The player loses 8 health on the locked cell or any orthogonal
                            // neighbour.
                            if(state.data.weaponCount[0] == strikeX && state.data.weaponLevel[0] == strikeY || state.data.weaponCount[0] == strikeX + 1 && state.data.weaponLevel[0] == strikeY || state.data.weaponCount[0] == strikeX - 1 && state.data.weaponLevel[0] == strikeY || state.data.weaponCount[0] == strikeX && state.data.weaponLevel[0] == strikeY + 1 || state.data.weaponCount[0] == strikeX && state.data.weaponLevel[0] == strikeY - 1)
                            {
                                state.data.viewSize[0] -= 8;
                                state.pendingAction = 5;
                            }
                            if(state.data.viewSize[0] <= 0)
                            {
                                deadFlags[0] = 1;
                                state.data.viewSize[0] = 0;
                            }
                        }
                        if(phaseCounter < 2)
                            phaseCounter++;
                    }
            } else
            {
                // This break ends the whole slot loop for this frame. Slots 2 to 5 are not
                // processed while the boss aims.
                if(state.stageId == 2 && byte10 + 1 == 1 && stunned[byte10 + 1] == 1)
                {
                    drawTarget(g);
                    break;
                }
                // Charge-up for the stage-2 volley. After 10 frames the boss moves to state 2,
                // which starts the volley on the next frame.
                if(state.stageId == 2 && state.unitStates[byte10 + 1] == 1)
                {
                    if(hitPoints[2] != 0)
                        g.drawImage(boardImages[5 + phaseCounter % 2], state.data.weaponCount[byte10 + 1] * 20 + 8 + 9 + (phaseCounter % 2) * 2 + state.data.armorDamage[byte10 + 1] + state.mapOffsetX, state.data.weaponLevel[byte10 + 1] * 20 + 6 + 6 + (phaseCounter % 2) * 3 + state.data.armorMax[byte10 + 1] + state.offsetY, 3);
                    if(hitPoints[3] != 0)
                        g.drawImage(boardImages[5 + phaseCounter % 2], state.data.weaponCount[byte10 + 1] * 20 + 8 + 25 + (phaseCounter % 2) * 2 + state.data.armorDamage[byte10 + 1] + state.mapOffsetX, state.data.weaponLevel[byte10 + 1] * 20 + 6 + 6 + (phaseCounter % 2) * 3 + state.data.armorMax[byte10 + 1] + state.offsetY, 3);
                    if(phaseCounter <= 8)
                    {
                        phaseCounter++;
                    } else
                    {
                        phaseCounter = 0;
                        state.unitStates[1] = 2;
                    }
                } else
                if(state.unitStates[byte10 + 1] != 3 && (state.unitStates[byte10 + 1] != 1 || stunned[byte10 + 1] != 2))
                {
                    // Facing code % 10 + 1 picks the weapon pose for the attack frame.
                    if(state.unitStates[byte10 + 1] == 1)
                        drawUnit(g, state.data.weaponUnlock[byte10 + 1], (byte)(tileCodes[byte10 + 1] % 10 + 1), (byte)(byte10 + 1), (short)(state.data.weaponCount[byte10 + 1] * 20 + 8 + state.mapOffsetX), (short)(state.data.weaponLevel[byte10 + 1] * 20 + 6 + state.offsetY), (byte)(byte10 + 1));
                    else
                    if(state.unitStates[byte10 + 1] != 0)
                        if(state.stageId != 2 && state.stageId != 3 && state.stageId != 4 && blockedFlags[byte10 + 1] != 1 && (tileCodes[byte10 + 1] % 10 == 9 || stunned[byte10 + 1] != 0))
                            drawAttack(g, state.data.weaponUnlock[byte10 + 1], (byte)(byte10 + 1), (short)0, state.offsetY);
                        else
                        if(state.stageId == 2 && stunned[1] != 1)
                            drawProjectile(g, (byte)3, (byte)5, (byte)(byte10 + 1), (short)0, state.offsetY);
                        else
                        if(state.stageId != 2)
                            drawProjectile(g, state.data.weaponUnlock[byte10 + 1], (byte)(tileCodes[byte10 + 1] % 10 + 1), (byte)(byte10 + 1), (short)0, state.offsetY);
                } else
                if(stunned[byte10 + 1] == 2)
                    drawUnit(g, state.data.weaponUnlock[byte10 + 1], (byte)1, (byte)(byte10 + 1), (short)(state.data.weaponCount[byte10 + 1] * 20 + 8 + state.mapOffsetX), (short)(state.data.weaponLevel[byte10 + 1] * 20 + 6 + state.offsetY), (byte)(byte10 + 1));
                else
                    drawUnit(g, state.data.weaponUnlock[byte10 + 1], (byte)0, (byte)(byte10 + 1), (short)(state.data.weaponCount[byte10 + 1] * 20 + 8 + state.mapOffsetX), (short)(state.data.weaponLevel[byte10 + 1] * 20 + 6 + state.offsetY), (byte)(byte10 + 1));
            }
            // Movement is applied after drawing, so the frame shows the previous position.
            if(deadFlags[byte10 + 1] == 0)
                state.updateUnits((byte)(byte10 + 1));
            // A new decision is only made when the unit is idle, not moving, not knocked back, all
            // other non-player slots are idle, and a 1-in-2 roll passes.
            if(state.data.itemCounts[byte10 + 1] == 0 && knockback[byte10 + 1] == 0)
                if(state.unitStates[byte10 + 1] == 0 && state.unitStates[2] == 0 && state.unitStates[3] == 0 && state.unitStates[4] == 0 && state.unitStates[5] == 0 && unitKind[byte10 + 1] != 3 && Math.abs(state.random.nextInt() % 100) % 2 == 0)
                {
                    // Code 43 takes an extra 1-in-2 roll before firing a projectile. Codes ending
                    // in 9 and code 43 otherwise use the line attack when the player is in sight.
                    if(tileCodes[byte10 + 1] == 43 && Math.abs(state.random.nextInt() % 100) % 2 == 0 || tileCodes[byte10 + 1] != 43 && tileCodes[byte10 + 1] % 10 != 9)
                    {
                        if(state.stageId == 2)
                        {
                            // Once both side parts are gone, the boss always tries its melee
                            // reach. Otherwise there is a 1-in-5 chance to start the volley charge
                            // instead.
                            if(hitPoints[2] == 0 && hitPoints[3] == 0 || Math.abs(state.random.nextInt() % 100) % 5 != 0)
                            {
                                if((hitPoints[0] != 0 || hitPoints[1] != 0) && state.unitStates[5] == 0)
                                    if(state.data.weaponCount[0] == state.data.weaponCount[1] && hitPoints[0] != 0)
                                    {
                                        targetSide = 0;
                                        state.unitStates[1] = 3;
                                        stunned[1] = 1;
                                    } else
                                    if(state.data.weaponCount[0] == state.data.weaponCount[1] + 1 && hitPoints[1] != 0)
                                    {
                                        targetSide = 1;
                                        state.unitStates[1] = 3;
                                        stunned[1] = 1;
                                    } else
                                    if(state.data.weaponCount[0] > state.data.weaponCount[1] + 1 && state.data.weaponLevel[0] == state.data.weaponLevel[1] + 1 && hitPoints[1] != 0)
                                    {
                                        targetSide = 3;
                                        state.unitStates[1] = 3;
                                        stunned[1] = 1;
                                    } else
                                    if(state.data.weaponCount[0] < state.data.weaponCount[1] && state.data.weaponLevel[0] == state.data.weaponLevel[1] + 1 && hitPoints[0] != 0)
                                    {
                                        targetSide = 2;
                                        state.unitStates[1] = 3;
                                        stunned[1] = 1;
                                    }
                            } else
                            {
                                state.unitStates[1] = 1;
                                state.unitStates[2] = 1;
                                state.unitStates[3] = 1;
                                state.unitStates[4] = 1;
                                state.unitStates[5] = 1;
                            }
                        } else
                        if(scanForPlayer(state.data.weaponUnlock[byte10 + 1], state.data.weaponCount[byte10 + 1], state.data.weaponLevel[byte10 + 1], (byte)(byte10 + 1)) == 0)
                        {
                            state.unitStates[byte10 + 1] = 1;
                            // Code 43 fires its projectile through the line-attack drawing outside
                            // stage 4.
                            if(state.stageId != 4 && tileCodes[byte10 + 1] == 43)
                                blockedFlags[byte10 + 1] = 1;
                        }
                    } else
                    if(scanForPlayer(state.data.weaponUnlock[byte10 + 1], state.data.weaponCount[byte10 + 1], state.data.weaponLevel[byte10 + 1], (byte)(byte10 + 1)) == 0)
                    {
                        blockedFlags[byte10 + 1] = 0;
                        state.unitStates[byte10 + 1] = 3;
                    }
                } else
                if(state.unitStates[byte10 + 1] == 0)
                    updateEnemyMove(state.data.weaponCount[byte10 + 1], state.data.weaponLevel[byte10 + 1], (byte)(byte10 + 1));
        }

        // Stage 5 turrets: a beam phase while phaseCounter is below 10, then one movement step per
        // frame until every turret is back on a whole cell. A 1-in-5 roll then restarts the beams.
        if(state.stageId == 5)
        {
            // Gate reinforcements continue while any turret lives and one of the first two slots
            // is free.
            if((hitPoints[0] != 0 || hitPoints[1] != 0 || hitPoints[2] != 0 || hitPoints[3] != 0 || hitPoints[4] != 0 || hitPoints[5] != 0) && (tileCodes[1] == 0 || tileCodes[2] == 0))
                drawEnemies(g, (byte)2);
            for(byte byte12 = 0; byte12 < 6; byte12++)
            {
                // hitPoints above 1 means alive. tryHit clamps turret health to 1, which plays the
                // two-frame destruction here and then sets it to 0.
                if(hitPoints[byte12] > 1)
                {
                    g.drawImage(extraImages[0], enemyPositions[byte12][0] * 20 + 10 + 8 + enemyOffsets[byte12][0] + state.mapOffsetX, enemyPositions[byte12][1] * 20 + 10 + 6 + enemyOffsets[byte12][1] + state.offsetY, 3);
                    if(phaseCounter < 10)
                    {
                        // laser beam along the turret's row or column
                        switch(enemyPositions[byte12][0])
                        {
                        case 0:
                            // Phase 0 draws only the thin white guide line. Later phases draw the
                            // thick beam and damage the player.
                            if(phaseCounter != 0)
                            {
                                // Row beams from column 0 cover the full 8-column row.
                                state.drawRect(g, 146, 255, 0, enemyPositions[byte12][0] * 20 + 6 + 8 + 6, enemyPositions[byte12][1] * 20 + 6 + 8, 147, 3, (byte)3);
                                // Only a player in state 1 takes the 1-point beam damage, and the
                                // hit sets state 5. This limits the damage to once until the
                                // player returns to state 1.
                                if(state.data.weaponLevel[0] == enemyPositions[byte12][1] && state.data.viewSize[0] > 0 && state.pendingAction == 1)
                                {
                                    state.data.viewSize[0]--;
                                    state.pendingAction = 5;
                                } else
                                if(state.data.viewSize[0] == 0)
                                {
                                    deadFlags[0] = 1;
                                    state.pendingAction = 5;
                                }
                                for(byte byte13 = 0; byte13 < 8; byte13++)
                                    fogGrid[enemyPositions[byte12][1]][enemyPositions[byte12][0] + byte13] = 1;

                            }
                            state.drawRect(g, 255, 255, 255, enemyPositions[byte12][0] * 20 + 6 + 8 + 6, enemyPositions[byte12][1] * 20 + 6 + 9, 147, 1, (byte)3);
                            break;

                        case 7:
                            if(phaseCounter != 0)
                            {
                                state.drawRect(g, 146, 255, 0, 9, enemyPositions[byte12][1] * 20 + 10 + 5, 146, 3, (byte)3);
                                if(state.data.weaponLevel[0] == enemyPositions[byte12][1] && state.data.viewSize[0] > 0 && state.pendingAction == 1)
                                {
                                    state.data.viewSize[0]--;
                                    state.pendingAction = 5;
                                } else
                                if(state.data.viewSize[0] == 0)
                                {
                                    deadFlags[0] = 1;
                                    state.pendingAction = 5;
                                }
                                // Walks from column 0 to column 7 as byte14 falls from 7 to 0,
                                // because this turret sits on column 7.
                                for(byte byte14 = 7; byte14 >= 0; byte14--)
                                    fogGrid[enemyPositions[byte12][1]][enemyPositions[byte12][0] - byte14] = 1;

                            }
                            state.drawRect(g, 255, 255, 255, 9, enemyPositions[byte12][1] * 20 + 10 + 6, 146, 1, (byte)3);
                            break;

                        default:
                            if(phaseCounter != 0)
                            {
                                // Column beams from row 0 mark 7 rows, the full board height.
                                state.drawRect(g, 146, 255, 0, enemyPositions[byte12][0] * 20 + 10 + 6, enemyPositions[byte12][1] * 20 + 7 + 11, 3, 127, (byte)3);
                                if(state.data.weaponCount[0] == enemyPositions[byte12][0] && state.data.viewSize[0] > 0 && state.pendingAction == 1)
                                {
                                    state.data.viewSize[0]--;
                                    state.pendingAction = 5;
                                } else
                                if(state.data.viewSize[0] == 0)
                                {
                                    deadFlags[0] = 1;
                                    state.pendingAction = 5;
                                }
                                for(byte byte15 = 0; byte15 < 7; byte15++)
                                    fogGrid[enemyPositions[byte12][1] + byte15][enemyPositions[byte12][0]] = 1;

                            }
                            state.drawRect(g, 255, 255, 255, enemyPositions[byte12][0] * 20 + 10 + 7, enemyPositions[byte12][1] * 20 + 7 + 11, 1, 127, (byte)3);
                            break;
                        }
                    } else
                    {
                        // Turrets 0 and 1 move left until column 1 and then jump back to column 6,
                        // but only once both are aligned. Turrets 2 and 3 move down to row 6 and
                        // then jump back to row 1. Turrets 4 and 5 move up to row 1 and then jump
                        // back to row 6.
                        fogGrid[enemyPositions[byte12][1]][enemyPositions[byte12][0]] = 1;
                        switch(byte12)
                        {
                        case 0:
                        case 1:
                            if(enemyPositions[byte12][0] == 1)
                            {
                                if(enemyOffsets[0][0] == 0 && enemyOffsets[1][0] == 0)
                                    enemyPositions[byte12][0] = 6;
                                break;
                            }
                            if(enemyOffsets[byte12][0] > -16)
                            {
                                // Two 8 px steps cross 16 px. When the offset reaches -16, the
                                // destination cell is marked ahead of the position change.
                                enemyOffsets[byte12][0] -= 8;
                                if(enemyOffsets[byte12][0] == -16)
                                    fogGrid[enemyPositions[byte12][1]][enemyPositions[byte12][0] - 1] = 1;
                                break;
                            }
                            enemyPositions[byte12][0]--;
                            enemyOffsets[byte12][0] = 0;
                            break;

                        case 2:
                        case 3:
                            if(enemyPositions[byte12][1] == 6)
                            {
                                // This alignment test reads the x offsets, and turrets 2 and 3
                                // only ever change their y offsets, so it always passes.
                                if(enemyOffsets[2][0] == 0 && enemyOffsets[3][0] == 0)
                                    enemyPositions[byte12][1] = 1;
                                break;
                            }
                            if(enemyOffsets[byte12][1] < 16)
                            {
                                enemyOffsets[byte12][1] += 8;
                                if(enemyOffsets[byte12][1] == 16)
                                    fogGrid[enemyPositions[byte12][1] + 1][enemyPositions[byte12][0]] = 1;
                                break;
                            }
                            enemyPositions[byte12][1]++;
                            enemyOffsets[byte12][1] = 0;
                            break;

                        case 4:
                        case 5:
                            if(enemyPositions[byte12][1] == 1)
                            {
                                if(enemyOffsets[4][1] == 0 && enemyOffsets[5][1] == 0)
                                    enemyPositions[byte12][1] = 6;
                                break;
                            }
                            if(enemyOffsets[byte12][1] > -16)
                            {
                                enemyOffsets[byte12][1] -= 8;
                                if(enemyOffsets[byte12][1] == -16)
                                    fogGrid[enemyPositions[byte12][1] - 1][enemyPositions[byte12][0]] = 1;
                                break;
                            }
                            enemyPositions[byte12][1]--;
                            enemyOffsets[byte12][1] = 0;
                            break;
                        }
                    }
                } else
                if(hitPoints[byte12] == 1)
                {
                    g.drawImage(effectImages[6 + effectPhase], enemyPositions[byte12][0] * 20 + 8 + 8 + enemyOffsets[byte12][0] + state.mapOffsetX, enemyPositions[byte12][1] * 20 + 6 + 8 + enemyOffsets[byte12][1] + state.offsetY, 3);
                    if(effectPhase == 0)
                    {
                        effectPhase = 1;
                    } else
                    {
                        effectPhase = 0;
                        hitPoints[byte12] = 0;
                        switch(byte12)
                        {
                        case 0:
                        case 1:
                            fogGrid[enemyPositions[byte12][1]][enemyPositions[byte12][0]] = 1;
                            if(enemyPositions[byte12][0] > 0)
                                fogGrid[enemyPositions[byte12][1]][enemyPositions[byte12][0] - 1] = 1;
                            break;

                        case 2:
                        case 3:
                            fogGrid[enemyPositions[byte12][1]][enemyPositions[byte12][0]] = 1;
                            if(enemyPositions[byte12][1] + 1 < 7)
                                fogGrid[enemyPositions[byte12][1] + 1][enemyPositions[byte12][0]] = 1;
                            break;

                        case 4:
                        case 5:
                            fogGrid[enemyPositions[byte12][1]][enemyPositions[byte12][0]] = 1;
                            fogGrid[enemyPositions[byte12][1] - 1][enemyPositions[byte12][0]] = 1;
                            break;
                        }
                        // A destroyed turret is parked at (0,0) with health 0. Because health 0
                        // skips both branches, it is never drawn again.
                        enemyPositions[byte12][1] = 0;
                        enemyPositions[byte12][0] = 0;
                        enemyOffsets[byte12][0] = 0;
                        enemyOffsets[byte12][1] = 0;
                    }
                }
            }

            // Stage 5 is cleared once all six turrets and both reinforcement slots are gone.
            if(hitPoints[0] == 0 && hitPoints[1] == 0 && hitPoints[2] == 0 && hitPoints[3] == 0 && hitPoints[4] == 0 && hitPoints[5] == 0 && tileCodes[1] == 0 && tileCodes[2] == 0)
                state.panelState = 1;
            if(phaseCounter < 10)
            {
                phaseCounter++;
            } else
            {
                // The beams restart only when all offsets are 0 and there is no knockback, and
                // then only on a 1-in-5 chance per frame.
                if(enemyOffsets[0][0] != 0 || enemyOffsets[1][0] != 0 || enemyOffsets[2][0] != 0 || enemyOffsets[3][0] != 0 || enemyOffsets[4][1] != 0 || enemyOffsets[5][1] != 0 || enemyOffsets[0][1] != 0 || enemyOffsets[1][1] != 0 || enemyOffsets[2][1] != 0 || enemyOffsets[3][1] != 0 || enemyOffsets[4][0] != 0 || enemyOffsets[5][0] != 0 || knockback[4] != 0 || Math.abs(state.random.nextInt() % 100) % 5 != 0)
                    return;
                phaseCounter = 0;
            }
        }
    }

    /**
     * Returns 1 if any of slots 0 to 4 is at (column byte0, row byte1). Slot 5 is not checked.
     */
    private byte isOccupied(byte byte0, byte byte1)
    {
        for(byte byte2 = 0; byte2 < 5; byte2++)
            if(state.data.weaponCount[byte2] == byte0 && state.data.weaponLevel[byte2] == byte1)
                return 1;

        return 0;
    }

    /**
     * Stage-2 claw attack. State 3 draws two reach frames and records the hit cell in
     * unitCells[2..3], then moves to state 2. Any other state fires the line attack from that cell
     * with facing 3 (down), 5 or 7.
     */
    private void drawTarget(Graphics g)
    {
        byte byte0 = 0;
        if(state.unitStates[1] == 3)
        {
            switch(targetSide)
            {
            case 0:
                g.drawImage(unitImages[11 + actionState[1]], state.data.weaponCount[1] * 20 + 20 + state.mapOffsetX, state.data.weaponLevel[1] * 20 + 37 + state.offsetY, 3);
                unitCells[2] = state.data.weaponCount[1];
                unitCells[3] = (byte)(state.data.weaponLevel[1] + 1);
                break;

            case 1:
                g.drawImage(unitImages[11 + actionState[1]], state.data.weaponCount[1] * 20 + 35 + state.mapOffsetX, state.data.weaponLevel[1] * 20 + 37 + state.offsetY, 3);
                unitCells[2] = (byte)(state.data.weaponCount[1] + 1);
                unitCells[3] = (byte)(state.data.weaponLevel[1] + 1);
                break;

            case 2:
                g.drawImage(unitImages[13 + actionState[1]], state.data.weaponCount[1] * 20 + 16 + state.mapOffsetX, state.data.weaponLevel[1] * 20 + 32 + state.offsetY, 3);
                unitCells[2] = state.data.weaponCount[1];
                unitCells[3] = (byte)(state.data.weaponLevel[1] + 1);
                break;

            case 3:
                g.drawImage(unitImages[15 + actionState[1]], state.data.weaponCount[1] * 20 + 39 + state.mapOffsetX, state.data.weaponLevel[1] * 20 + 32 + state.offsetY, 3);
                unitCells[2] = (byte)(state.data.weaponCount[1] + 1);
                unitCells[3] = (byte)(state.data.weaponLevel[1] + 1);
                break;
            }
            if(actionState[1] == 0)
            {
                actionState[1] = 1;
            } else
            {
                actionState[1] = 0;
                state.unitStates[1] = 2;
            }
        } else
        {
            switch(targetSide)
            {
            case 0:
            case 1:
                byte0 = 3;
                break;

            case 2:
                byte0 = 5;
                break;

            case 3:
                byte0 = 7;
                break;
            }
            if(state.unitStates[1] == 0)
                stunned[1] = 0;
            else
                drawAttack(g, byte0, (byte)1, (short)0, state.offsetY);
        }
    }

    /**
     * Returns 0 when the player is in reach of the unit in slot byte3 at column byte1 and row
     * byte2, facing byte0. Codes not ending in 0 or 9 use unlimited range along the facing line,
     * through walls. Codes ending in 0 or 9 look at most level+2 cells and stop at the first
     * blocking tile.
     */
    private byte scanForPlayer(byte byte0, byte byte1, byte byte2, byte byte3)
    {
        if(tileCodes[byte3] % 10 != 9 && tileCodes[byte3] % 10 != 0)
        {
            switch((byte0 - 1) / 2)
            {
            case 0:
                if(byte1 == state.data.weaponCount[0] && byte2 > state.data.weaponLevel[0])
                    return 0;
                break;

            case 1:
                if(byte1 == state.data.weaponCount[0] && byte2 < state.data.weaponLevel[0])
                    return 0;
                break;

            case 2:
                if(byte1 > state.data.weaponCount[0] && byte2 == state.data.weaponLevel[0])
                    return 0;
                break;

            case 3:
                if(byte1 < state.data.weaponCount[0] && byte2 == state.data.weaponLevel[0])
                    return 0;
                break;
            }
            return 1;
        }
        // ranged units look along their facing until a wall blocks the view
        switch((byte0 - 1) / 2)
        {
        case 0:
            for(byte byte4 = 1; byte4 < state.data.level + 3; byte4++)
            {
                // A tile stops the view when it is 5 to 38 and not 17 or 18. Tiles 0 to 4, 17, 18,
                // 39 to 49 and 50 and above let it through.
                if(byte2 - byte4 < 0 || (state.tileMap[byte2 - byte4][byte1] < 39 || state.tileMap[byte2 - byte4][byte1] > 49) && state.tileMap[byte2 - byte4][byte1] > 4 && state.tileMap[byte2 - byte4][byte1] < 50 && state.tileMap[byte2 - byte4][byte1] != 17 && state.tileMap[byte2 - byte4][byte1] != 18)
                    break;
                if(byte1 == state.data.weaponCount[0] && byte2 - byte4 == state.data.weaponLevel[0])
                    return 0;
            }

            break;

        case 1:
            for(byte byte5 = 1; byte5 < state.data.level + 3; byte5++)
            {
                if(byte2 + byte5 > 6 || (state.tileMap[byte2 + byte5][byte1] < 39 || state.tileMap[byte2 + byte5][byte1] > 49) && state.tileMap[byte2 + byte5][byte1] > 4 && state.tileMap[byte2 + byte5][byte1] < 50 && state.tileMap[byte2 + byte5][byte1] != 17 && state.tileMap[byte2 + byte5][byte1] != 18)
                    break;
                if(byte1 == state.data.weaponCount[0] && byte2 + byte5 == state.data.weaponLevel[0])
                    return 0;
            }

            break;

        case 2:
            for(byte byte6 = 1; byte6 < state.data.level + 3; byte6++)
            {
                if(byte1 - byte6 < 0 || (state.tileMap[byte2][byte1 - byte6] < 39 || state.tileMap[byte2][byte1 - byte6] > 49) && state.tileMap[byte2][byte1 - byte6] > 4 && state.tileMap[byte2][byte1 - byte6] < 50 && state.tileMap[byte2][byte1 - byte6] != 17 && state.tileMap[byte2][byte1 - byte6] != 18)
                    break;
                if(byte1 - byte6 == state.data.weaponCount[0] && byte2 == state.data.weaponLevel[0])
                    return 0;
            }

            break;

        case 3:
            for(byte byte7 = 1; byte7 < state.data.level + 3; byte7++)
            {
                if(byte1 + byte7 > 7 || (state.tileMap[byte2][byte1 + byte7] < 39 || state.tileMap[byte2][byte1 + byte7] > 49) && state.tileMap[byte2][byte1 + byte7] > 4 && state.tileMap[byte2][byte1 + byte7] < 50 && state.tileMap[byte2][byte1 + byte7] != 17 && state.tileMap[byte2][byte1 + byte7] != 18)
                    break;
                if(byte1 + byte7 == state.data.weaponCount[0] && byte2 == state.data.weaponLevel[0])
                    return 0;
            }

            break;
        }
        return 1;
    }

    /**
     * Applies an effect at column byte0 and row byte1 from slot byte2. byte3 is the mode: 0 probes
     * only, 1 deals damageValues, and 2 pushes back. Returns 1 when something was hit, 2 when the
     * cell holds a target that this mode or source does not affect, and 0 otherwise. The special
     * boss branches only react to shots from the player (byte2 0).
     */
    private byte tryHit(byte byte0, byte byte1, byte byte2, byte byte3)
    {
        for(byte byte4 = 0; byte4 < 5; byte4++)
        {
            if(state.stageId == 5 && byte4 == 4 && byte2 == 0)
            {
                // Turret hits count only on the turret's firing line, checked by its fixed column
                // or row. Health is clamped to 1 so drawUnits can play the destruction.
                if(byte3 == 1)
                {
                    if(byte1 == 0)
                    {
                        if(byte0 == enemyPositions[0][0])
                        {
                            hitPoints[0] -= damageValues[0];
                            if(hitPoints[0] < 1)
                                hitPoints[0] = 1;
                            return 1;
                        }
                        if(byte0 == enemyPositions[1][0])
                        {
                            hitPoints[1] -= damageValues[0];
                            if(hitPoints[1] < 1)
                                hitPoints[1] = 1;
                            return 1;
                        }
                    } else
                    if(byte0 == 0)
                    {
                        if(byte1 == enemyPositions[2][1])
                        {
                            hitPoints[2] -= damageValues[0];
                            if(hitPoints[2] < 1)
                                hitPoints[2] = 1;
                            return 1;
                        }
                        if(byte1 == enemyPositions[3][1])
                        {
                            hitPoints[3] -= damageValues[0];
                            if(hitPoints[3] < 1)
                                hitPoints[3] = 1;
                            return 1;
                        }
                    } else
                    if(byte0 == 7)
                    {
                        if(byte1 == enemyPositions[4][1])
                        {
                            hitPoints[4] -= damageValues[0];
                            if(hitPoints[4] < 1)
                                hitPoints[4] = 1;
                            return 1;
                        }
                        if(byte1 == enemyPositions[5][1])
                        {
                            hitPoints[5] -= damageValues[0];
                            if(hitPoints[5] < 1)
                                hitPoints[5] = 1;
                            return 1;
                        }
                    }
                } else
                if(byte3 == 2)
                    return 1;
                continue;
            }
            if(state.stageId == 4 && byte4 == 4 && byte2 == 0)
            {
                // The stage-4 boss parts sit in row 0 at columns 1, 3, 4 and 6. Any other player
                // shot into the boss returns 0, so it continues.
                if(byte3 == 1 && byte1 == 0 && (byte0 == 1 || byte0 == 3 || byte0 == 4 || byte0 == 6))
                {
                    switch(byte0)
                    {
                    case 1:
                        hitPoints[0] -= damageValues[0];
                        if(hitPoints[0] < 0)
                            hitPoints[0] = 0;
                        break;

                    case 3:
                        hitPoints[1] -= damageValues[0];
                        if(hitPoints[1] < 0)
                            hitPoints[1] = 0;
                        break;

                    case 4:
                        hitPoints[2] -= damageValues[0];
                        if(hitPoints[2] < 0)
                            hitPoints[2] = 0;
                        break;

                    case 6:
                        hitPoints[3] -= damageValues[0];
                        if(hitPoints[3] < 0)
                            hitPoints[3] = 0;
                        break;
                    }
                    return 1;
                }
                return 0;
            }
            if(state.stageId == 3 && byte4 == 4 && byte2 == 0)
            {
                // The stage-3 boss parts sit in row 0 at columns 2, 5 and 4. Column 4 is the core,
                // tracked in hitPoints[2].
                if(byte3 == 1 && byte1 == 0 && (byte0 == 2 || byte0 == 4 || byte0 == 5))
                {
                    switch(byte0)
                    {
                    case 2:
                        hitPoints[0] -= damageValues[0];
                        if(hitPoints[0] < 0)
                            hitPoints[0] = 0;
                        break;

                    case 4:
                        hitPoints[2] -= damageValues[0];
                        if(hitPoints[2] < 0)
                            hitPoints[2] = 0;
                        break;

                    case 5:
                        hitPoints[1] -= damageValues[0];
                        if(hitPoints[1] < 0)
                            hitPoints[1] = 0;
                        break;
                    }
                    return 1;
                }
                return 0;
            }
            if(state.stageId == 2 && tileCodes[byte4 + 1] != 0 && deadFlags[byte4 + 1] == 0 && (byte0 == state.data.weaponCount[byte4 + 1] && byte1 == state.data.weaponLevel[byte4 + 1] || byte0 == state.data.weaponCount[byte4 + 1] + 1 && byte1 == state.data.weaponLevel[byte4 + 1] || byte0 == state.data.weaponCount[byte4 + 1] && byte1 == state.data.weaponLevel[byte4 + 1] + 1 || byte0 == state.data.weaponCount[byte4 + 1] + 1 && byte1 == state.data.weaponLevel[byte4 + 1] + 1))
            {
                if(byte2 == 0)
                {
                    // The boss's 2x2 block takes damage only when the player is outside the block.
                    // The four quarters map to parts 2, 3, 0 and 1.
                    if(byte3 == 1 && (state.data.weaponCount[0] < state.data.weaponCount[byte4 + 1] || state.data.weaponCount[0] > state.data.weaponCount[byte4 + 1] + 1 || state.data.weaponLevel[0] < state.data.weaponLevel[byte4 + 1] || state.data.weaponLevel[0] > state.data.weaponLevel[byte4 + 1] + 1))
                        if(byte0 == state.data.weaponCount[byte4 + 1] && byte1 == state.data.weaponLevel[byte4 + 1])
                        {
                            hitPoints[2] -= damageValues[0];
                            if(hitPoints[2] < 0)
                                hitPoints[2] = 0;
                        } else
                        if(byte0 == state.data.weaponCount[byte4 + 1] + 1 && byte1 == state.data.weaponLevel[byte4 + 1])
                        {
                            hitPoints[3] -= damageValues[0];
                            if(hitPoints[3] < 0)
                                hitPoints[3] = 0;
                        } else
                        if(byte0 == state.data.weaponCount[byte4 + 1] && byte1 == state.data.weaponLevel[byte4 + 1] + 1)
                        {
                            hitPoints[0] -= damageValues[0];
                            if(hitPoints[0] < 0)
                                hitPoints[0] = 0;
                        } else
                        if(byte0 == state.data.weaponCount[byte4 + 1] + 1 && byte1 == state.data.weaponLevel[byte4 + 1] + 1)
                        {
                            hitPoints[1] -= damageValues[0];
                            if(hitPoints[1] < 0)
                                hitPoints[1] = 0;
                        }
                    return 1;
                }
                // Non-player shots return 2 on the boss, so callers do not mark the cell.
                return 2;
            }
            if(byte2 == 0 && tileCodes[byte4 + 1] != 0 && deadFlags[byte4 + 1] == 0 && byte0 == state.data.weaponCount[byte4 + 1] && byte1 == state.data.weaponLevel[byte4 + 1])
            {
                if(byte3 == 1)
                {
                    // stepTimers serves as health here. Damage that would drop it below 0 kills
                    // the unit and clamps the value to 0.
                    if(stepTimers[byte4 + 1] <= 0)
                    {
                        deadFlags[byte4 + 1] = 1;
                    } else
                    if(stepTimers[byte4 + 1] - damageValues[0] >= 0)
                    {
                        stepTimers[byte4 + 1] -= damageValues[0];
                        // A hit makes every kind except tens digit 8 start chasing the player.
                        if(tileCodes[byte4 + 1] / 10 != 8)
                            zoneFlags[byte4 + 1] = 2;
                    } else
                    {
                        deadFlags[byte4 + 1] = 1;
                        stepTimers[byte4 + 1] = 0;
                    }
                } else
                if(byte3 == 2)
                {
                    knockback[byte4 + 1] = 5;
                    pushFlag = 1;
                }
                return 1;
            }
            // Shots from non-player slots hurt the player. Only the first loop pass (byte4 0)
            // damages, so one shot hits once. Later passes return 2.
            if(byte2 != 0 && state.data.viewSize[0] >= 0 && deadFlags[0] == 0 && byte0 == state.data.weaponCount[0] && byte1 == state.data.weaponLevel[0])
            {
                if(byte4 == 0)
                {
                    if(byte3 == 1)
                    {
                        if(state.data.viewSize[0] <= 0)
                        {
                            deadFlags[0] = 1;
                        } else
                        if(state.data.viewSize[0] - damageValues[byte2] >= 0)
                        {
                            state.data.viewSize[0] -= damageValues[byte2];
                            state.pendingAction = 5;
                        } else
                        {
                            deadFlags[0] = 1;
                            state.data.viewSize[0] = 0;
                            state.pendingAction = 5;
                        }
                    } else
                    if(byte3 == 2)
                    {
                        knockback[0] = 5;
                        pushFlag = 1;
                    }
                    return 1;
                }
                return 2;
            }
        }

        return 0;
    }

    /**
     * Clears slots 1 to 5 and the player's shot and motion state before a map or stage load.
     * Player health and position are kept. Facing resets to 1 and the move cost to 1.
     */
    final void resetUnits()
    {
        for(byte byte0 = 0; byte0 < 5; byte0++)
        {
            state.unitStates[byte0 + 1] = 0;
            actionState[byte0 + 1] = 0;
            animFrames[byte0 + 1] = 0;
            weaponLevel[byte0 + 1] = 0;
            actionStep[byte0 + 1] = 0;
            unitKind[byte0 + 1] = 0;
            waitTimers[byte0 + 1] = 0;
            stunned[byte0 + 1] = 0;
            tileCodes[byte0 + 1] = 0;
            deadFlags[byte0 + 1] = 0;
            knockback[byte0 + 1] = 0;
            stepTimers[byte0 + 1] = 0;
            damageValues[byte0 + 1] = 0;
            actionCounters[byte0 + 1] = 0;
            // This clears unitCells[1..5] and [7..11], which are not aligned with the slot*2
            // layout. Some pair entries are left as they were.
            unitCells[byte0 + 1] = 0;
            unitCells[byte0 + 1 + 6] = 0;
            zoneFlags[byte0 + 1] = 0;
            shotActive[byte0 + 1] = 0;
            state.data.armorSlots[byte0 + 1] = 0;
            state.data.armorRates[byte0 + 1] = 0;
            state.data.weaponCount[byte0 + 1] = 0;
            state.data.weaponLevel[byte0 + 1] = 0;
            state.data.weaponUnlock[byte0 + 1] = 1;
            state.data.weaponActive[byte0 + 1] = 1;
            state.data.armorDamage[byte0 + 1] = 0;
            state.data.armorMax[byte0 + 1] = 0;
            state.data.weaponCost[byte0 + 1] = 1;
            state.data.itemCounts[byte0 + 1] = 0;
        }

        sweepX = 0;
        sweepY = 0;
        // Player slot state: lives 0 means no shot is pending. drawUnit latches a new shot's start
        // only while it is 0.
        state.data.lives = 0;
        state.data.armorDamage[0] = 0;
        state.data.armorMax[0] = 0;
        state.data.itemCounts[0] = 0;
        state.alive[0] = 0;
        cursorX = 0;
        cursorY = 0;
        state.unitStates[0] = 0;
        actionCounters[0] = 0;
        shotActive[0] = 0;
        state.markerState = 0;
    }

    /**
     * Sets up one boss stage by data.mode. Every mode places the player at column 4, row 5 and
     * puts player state to 0.
     */
    private void initStage()
    {
        try
        {
            resetUnits();
        }
        catch(Exception exception) { exception.printStackTrace(); }
        switch(state.data.mode)
        {
        case 0:
            for(byte byte0 = 0; byte0 < 8; byte0++)
            {
                for(byte byte1 = 0; byte1 < 7; byte1++)
                    state.tileMap[byte1][byte0] = 0;

            }

            // Four tile-30 blocks mark the mode 0 arena. The boss code 43 starts with 50 health
            // and line-attack style.
            state.tileMap[2][2] = 30;
            state.tileMap[2][5] = 30;
            state.tileMap[5][1] = 30;
            state.tileMap[5][6] = 30;
            tileCodes[1] = 43;
            stepTimers[1] = 50;
            stunned[1] = 1;
            state.data.weaponCount[1] = 4;
            state.data.armorSlots[1] = 4;
            state.data.weaponLevel[1] = 1;
            state.data.armorRates[1] = 1;
            break;

        case 1:
            // Boss stages read their layout from map7, at stageId-2 times 56 entries. stageId must
            // therefore already be set, which is why loadLevelImages calls loadLevel first in
            // most cases.
            loadMap((short)7);
            tileCodes[1] = 44;
            stepTimers[1] = 50;
            state.data.weaponCount[1] = 2;
            state.data.armorSlots[1] = 2;
            state.data.weaponLevel[1] = 1;
            state.data.armorRates[1] = 1;
            hitPoints[0] = 30;
            hitPoints[1] = 30;
            hitPoints[2] = 20;
            hitPoints[3] = 20;
            state.data.weaponCount[2] = 3;
            state.data.weaponLevel[2] = 1;
            state.data.weaponCount[3] = 2;
            state.data.weaponLevel[3] = 2;
            state.data.weaponCount[4] = 3;
            state.data.weaponLevel[4] = 2;
            break;

        case 2:
            loadMap((short)7);
            stunned[1] = 1;
            stunned[2] = 1;
            stunned[3] = 1;
            stunned[4] = 1;
            tileCodes[5] = 45;
            hitPoints[0] = 30;
            hitPoints[1] = 30;
            hitPoints[2] = 50;
            state.data.weaponCount[5] = 1;
            state.data.weaponLevel[5] = 0;
            break;

        case 3:
            loadMap((short)7);
            tileCodes[5] = 44;
            stepTimers[5] = 50;
            stunned[1] = 1;
            stunned[2] = 1;
            stunned[3] = 1;
            stunned[4] = 1;
            hitPoints[0] = 30;
            hitPoints[1] = 30;
            hitPoints[2] = 30;
            hitPoints[3] = 30;
            state.data.weaponUnlock[5] = 3;
            state.data.weaponCount[5] = 1;
            state.data.weaponLevel[5] = 0;
            break;

        case 4:
            loadMap((short)7);
            for(byte byte2 = 0; byte2 < 6; byte2++)
                hitPoints[byte2] = 30;

            state.data.weaponCount[0] = 4;
            state.data.weaponLevel[0] = 5;
            state.pendingAction = 0;
            // The player placement is done here instead of after the switch, and the result is the
            // same.
            return;
        }
        state.data.weaponCount[0] = 4;
        state.data.weaponLevel[0] = 5;
        state.pendingAction = 0;
    }

    /**
     * Loads map file word0 (cached in mapData after the first read) and builds tileMap. Files 7
     * and above, except 12 and 13, are boss layouts of 56 entries each. Other files hold one
     * 71-entry record per world cell (36 cells in a 6x6 grid). Each record has 56 tiles, 10
     * position values for slots 1 to 5, and 5 unit codes. Every entry is two ASCII digits. For
     * example, the characters "4" and "3" give (52-48)*10 + (51-48) = 43.
     */
    final void loadMap(short word0)
    {
        byte byte0 = 0;
        byte byte1 = 0;
        // resetUnits runs first, so slots not listed in the record stay empty.
        resetUnits();
        mapRequested = 1;
        try
        {
            int i1;
            if(mapLoaded == 0)
            {
                mapData = null;
                mapStream = getClass().getResourceAsStream((new StringBuffer()).append("/map").append(word0).append(".txt").toString());
                // available() is taken as the full size of the resource, and the buffer is read
                // whole; the stream is closed once it is read.
                mapData = new byte[mapStream.available()];
                new DataInputStream(mapStream).readFully(mapData);
                mapStream.close();
                mapLoaded = 1;
            }
            if(word0 >= 7 && word0 != 12 && word0 != 13)
            {
                i1 = (state.stageId - 2) * 56;
                int l = i1 + 56;
                do
                {
                    if(i1 >= l)
                        break;
                    int j1 = (mapData[i1 * 2] - 48) * 10 + (mapData[i1 * 2 + 1] - 48);
                    // Entries fill rows of 8, so entry k goes to row k/8 and column k%8 within the
                    // block.
                    state.tileMap[byte0][(i1 - (state.stageId - 2) * 56) % 8] = (short)(byte)j1;
                    i1++;
                    if(++byte1 == 8)
                    {
                        byte0++;
                        byte1 = 0;
                    }
                } while(true);
            } else
            {
                try
                {
                    if(state.data.shield == 0)
                    {
                        if(word0 <= 4)
                            state.data.shield = 1;
                        // The world grid is a 36-byte table at byte 5112: one digit per cell,
                        // stored as digit*10 + 5. The tens digit is the enemy count and 5 marks
                        // the cell as uncleared. The start cell from stageEvents is cleared to 0.
                        // For example, digit 3 gives 35.
                        for(int k1 = 5112; k1 < 5148; k1++)
                        {
                            int i2 = state.data.stageEvents[state.data.mode * 2 + 1] * 6 + state.data.stageEvents[state.data.mode * 2];
                            if(i2 == k1 - 5112)
                                state.worldGrid[(k1 - 5112) / 6][(k1 - 5112) % 6] = 0;
                            else
                                state.worldGrid[(k1 - 5112) / 6][(k1 - 5112) % 6] = (byte)((mapData[k1] - 48) * 10 + 5);
                        }

                    } else
                    if(word0 <= 4 && state.data.shield == 1)
                    {
                        // regrow cleared areas that border uncleared ones
                        for(byte byte2 = 0; byte2 < 6; byte2++)
                        {
                            for(byte byte3 = 0; byte3 < 6; byte3++)
                                if((state.data.stageEvents[state.data.mode * 2 + 1] != byte3 || state.data.stageEvents[state.data.mode * 2] != byte2) && state.worldGrid[byte3][byte2] / 10 == 0 && (byte3 > 0 && state.worldGrid[byte3 - 1][byte2] / 10 > 0 || byte3 < 5 && state.worldGrid[byte3 + 1][byte2] / 10 > 0 || byte2 > 0 && state.worldGrid[byte3][byte2 - 1] / 10 > 0 || byte2 < 5 && state.worldGrid[byte3][byte2 + 1] / 10 > 0))
                                {
                                    state.worldGrid[byte3][byte2] = (byte)(state.worldGrid[byte3][byte2] + state.touchRects[6]);
                                    if(state.worldGrid[byte3][byte2] >= 5)
                                        state.worldGrid[byte3][byte2] = (byte)((mapData[5112 + (byte3 * 6 + byte2)] - 48) * 10 + 5);
                                }

                        }

                        state.touchRects[6] = 0;
                    }
                    updateObjectives();
                    i1 = (state.worldRow * 6 + state.worldCol) * 71;
                    int l1 = i1 + 56;
                    do
                    {
                        if(i1 >= l1)
                            break;
                        int j2 = (mapData[i1 * 2] - 48) * 10 + (mapData[i1 * 2 + 1] - 48);
                        // Mode 1 with enemyExtra[5] set turns tile 22 into floor 4 and opens one
                        // tile at row 2, column 3 in world cell (0,3).
                        if(state.data.mode == 1 && state.data.enemyExtra[5] == 1 && j2 == 22)
                            j2 = 4;
                        else
                        if(state.data.mode == 1 && state.worldRow == 0 && state.worldCol == 3 && state.data.enemyExtra[5] == 1)
                        {
                            if(byte0 == 2 && (i1 - (state.worldRow * 6 + state.worldCol) * 71) % 8 == 3)
                                j2 = 1;
                            else
                            if(j2 == 56 && state.data.enemyDamage[(j2 - 50) % 5] == 1)
                                j2 = 4;
                        } else
                        if(j2 >= 50 && j2 < 80)
                            switch((j2 - 50) / 5)
                            {
                            case 0:
                                if(state.data.enemySpeed[(j2 - 50) % 5] == 1)
                                    j2 = 4;
                                break;

                            case 1:
                                if(state.data.enemyDamage[(j2 - 50) % 5] == 1)
                                    j2 = 4;
                                break;

                            case 2:
                                if(state.data.enemyMoney[(j2 - 50) % 5] == 1)
                                    j2 = 4;
                                break;

                            case 3:
                                if(state.data.enemyHp[(j2 - 50) % 5] == 1)
                                    j2 = 4;
                                break;

                            case 4:
                                if(state.data.enemyDrop[(j2 - 50) % 5] == 1)
                                    j2 = 4;
                                break;
                            }
                        else
                        if(j2 >= 80 && j2 != 99 && state.data.enemyExtra[j2 % 80] != 0)
                            j2 = 4;
                        state.tileMap[byte0][(i1 - (state.worldRow * 6 + state.worldCol) * 71) % 8] = (short)(byte)j2;
                        i1++;
                        if(++byte1 == 8)
                        {
                            byte0++;
                            byte1 = 0;
                        }
                    } while(true);
                }
                catch(Exception exception1) { exception1.printStackTrace(); }
                // Entries 56 to 65 are column and row pairs for slots 1 to 5: offset 56 gives
                // 56/2-27 = slot 1 and offset 65 gives slot 5. On files 1 to 4 only twice the
                // cell's enemy count is read, so cleared enemies do not return.
                i1 = (state.worldRow * 6 + state.worldCol) * 71 + 56;
                byte byte4 = 0;
                do
                {
                    if(i1 >= (state.worldRow * 6 + state.worldCol) * 71 + 66 || word0 <= 4 && byte4 == state.worldGrid[state.worldRow][state.worldCol] / 10 * 2)
                        break;
                    int k2 = (mapData[i1 * 2] - 48) * 10 + (mapData[i1 * 2 + 1] - 48);
                    if((i1 - (state.worldRow * 6 + state.worldCol) * 71) % 2 == 0)
                        state.data.armorSlots[(i1 - (state.worldRow * 6 + state.worldCol) * 71) / 2 - 27] = state.data.weaponCount[(i1 - (state.worldRow * 6 + state.worldCol) * 71) / 2 - 27] = (byte)k2;
                    else
                        state.data.armorRates[(i1 - (state.worldRow * 6 + state.worldCol) * 71) / 2 - 27] = state.data.weaponLevel[(i1 - (state.worldRow * 6 + state.worldCol) * 71) / 2 - 27] = (byte)k2;
                    i1++;
                    byte4++;
                } while(true);
                // Entries 66 to 70 are the unit codes of slots 1 to 5 (offset 66-65 = 1). On files
                // 1 to 4 only as many as the enemy count are read.
                i1 = (state.worldRow * 6 + state.worldCol) * 71 + 66;
                byte byte5 = 0;
                do
                {
                    if(i1 >= (state.worldRow * 6 + state.worldCol) * 71 + 71 || word0 <= 4 && byte5 == state.worldGrid[state.worldRow][state.worldCol] / 10)
                        break;
                    int l2 = (mapData[i1 * 2] - 48) * 10 + (mapData[i1 * 2 + 1] - 48);
                    tileCodes[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = (byte)l2;
                    // Tens digit 3 gets a faster move rate (cooldown 4, reload 12). All others use
                    // 8 and 8.
                    if(l2 / 10 != 3)
                    {
                        state.data.cooldown[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = 8;
                        state.data.reloadTime[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = 8;
                    } else
                    {
                        state.data.cooldown[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = 4;
                        state.data.reloadTime[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = 12;
                    }
                    state.unitStates[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = 0;
                    unitKind[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = 0;
                    if(l2 != 0)
                    {
                        stunned[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = 0;
                        // stepTimers is the unit's health, taken from its code. Ending 0 or 3
                        // gives 4 times the tens digit. Ending 1 or 4 gives 6 + (tens-1)*4. Ending
                        // 9 gives 4 times tens, or 12 for tens 8. For example, 23 gives 8 and 41
                        // gives 18. Tens 5 to 7 override this with 8 + (tens-5)*3, so 61 gives 11.
                        switch(tileCodes[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] % 10)
                        {
                        case 0:
                            stunned[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = 2;
                            stepTimers[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = (byte)(4 * (tileCodes[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] / 10));
                            break;

                        case 1:
                            stepTimers[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = (byte)(6 + (tileCodes[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] / 10 - 1) * 4);
                            break;

                        case 3:
                            stepTimers[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = (byte)(4 * (tileCodes[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] / 10));
                            break;

                        case 4:
                            stepTimers[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = (byte)(6 + (tileCodes[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] / 10 - 1) * 4);
                            break;

                        case 9:
                            if(tileCodes[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] / 10 != 8)
                                stepTimers[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = (byte)(4 * (tileCodes[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] / 10));
                            else
                                stepTimers[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = 12;
                            stunned[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = 1;
                            break;
                        }
                        if(tileCodes[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] / 10 >= 5 && tileCodes[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] / 10 <= 7)
                            stepTimers[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] = (byte)(8 + (tileCodes[i1 - (state.worldRow * 6 + state.worldCol) * 71 - 65] / 10 - 5) * 3);
                    }
                    i1++;
                    byte5++;
                } while(true);
            }
        }
        catch(Exception exception) { exception.printStackTrace(); }
    }

    /**
     * Sets state.animState when the current mode's goals are met. Each call flags at most one newly
     * collected weapon and returns, so completion is seen on a later call. The cleared area needed
     * grows by mode: 50%, 60%, 70%, 80% and 90% of 36 cells. For example, 18 cells give 100*18/36
     * = 50.
     */
    final void updateObjectives()
    {
        state.initCharacter();
        switch(state.data.mode)
        {
        case 0:
            if(state.data.flags[1] == 0 && state.data.weaponStats[0] != 0)
            {
                state.data.flags[1] = 1;
                return;
            }
            if(state.data.flags[1] == 0 || 100 * state.clearedCount / 36 < 50)
                return;
            break;

        case 1:
            if(state.data.flags[1] == 0 && state.data.weaponStats[3] != 0)
            {
                state.data.flags[1] = 1;
                return;
            }
            if(state.data.flags[2] == 0 && state.data.weaponStats[2] != 0)
            {
                state.data.flags[2] = 1;
                return;
            }
            if(state.data.flags[1] == 0 || state.data.flags[2] == 0 || 100 * state.clearedCount / 36 < 60)
                return;
            break;

        case 2:
            if(state.data.flags[1] == 0 && state.data.weaponStats[4] != 0)
            {
                state.data.flags[1] = 1;
                return;
            }
            if(state.data.flags[2] == 0 && state.data.weaponStats[6] != 0)
            {
                state.data.flags[2] = 1;
                return;
            }
            if(state.data.flags[1] == 0 || state.data.flags[2] == 0 || 100 * state.clearedCount / 36 < 70)
                return;
            break;

        case 3:
            if(state.data.flags[1] == 0 && state.data.weaponStats[5] != 0)
            {
                state.data.flags[1] = 1;
                return;
            }
            if(state.data.flags[2] == 0 && state.data.weaponStats[1] != 0)
            {
                state.data.flags[2] = 1;
                return;
            }
            if(state.data.flags[1] == 0 || state.data.flags[2] == 0 || 100 * state.clearedCount / 36 < 80)
                return;
            break;

        case 4:
            if(100 * state.clearedCount / 36 < 90)
                return;
            break;

        default:
            return;
        }
        state.animState = 1;
    }

    /**
     * Draws unit byte2 in pose byte1 facing byte0 at pixel (word0, word1), with byte3 as the slot
     * for animation state. It also advances the attack state: after the last frame, state 1
     * becomes 2 (fire), and any other state becomes 7. Units in the last death step reset their
     * state instead.
     */
    final void drawUnit(Graphics g, byte byte0, byte byte1, byte byte2, short word0, short word1, byte byte3)
    {
        if(unitKind[byte3] == 3)
        {
            state.unitStates[byte3] = 0;
            return;
        }
        // Poses 0 and 5 use their own offset tables. Tens digit 8 is a centred sprite, so it gets
        // 7,7 in every direction.
        if(byte1 == 0 || byte1 == 5)
        {
            if(byte1 == 5)
            {
                imageOffsetX[byte3 * 4 + 0] = 2;
                imageOffsetX[byte3 * 4 + 1] = 13;
                imageOffsetX[byte3 * 4 + 2] = 8;
                imageOffsetX[byte3 * 4 + 3] = 8;
                imageOffsetY[byte3 * 4 + 0] = 8;
                imageOffsetY[byte3 * 4 + 1] = 8;
                imageOffsetY[byte3 * 4 + 2] = 11;
                imageOffsetY[byte3 * 4 + 3] = 2;
            } else
            {
                imageOffsetX[byte3 * 4 + 0] = (byte)(tileCodes[byte3] / 10 != 8 ? 12 : 7);
                imageOffsetX[byte3 * 4 + 1] = (byte)(tileCodes[byte3] / 10 != 8 ? 3 : 7);
                imageOffsetX[byte3 * 4 + 2] = 3;
                imageOffsetX[byte3 * 4 + 3] = 12;
                imageOffsetY[byte3 * 4 + 0] = 3;
                imageOffsetY[byte3 * 4 + 1] = 13;
                imageOffsetY[byte3 * 4 + 2] = (byte)(tileCodes[byte3] / 10 != 8 ? 2 : 7);
                imageOffsetY[byte3 * 4 + 3] = (byte)(tileCodes[byte3] / 10 != 8 ? 14 : 7);
            }
        } else
        {
            imageOffsetX[byte3 * 4 + 0] = 3;
            imageOffsetX[byte3 * 4 + 1] = 13;
            imageOffsetX[byte3 * 4 + 2] = 2;
            imageOffsetX[byte3 * 4 + 3] = 11;
            imageOffsetY[byte3 * 4 + 0] = 3;
            imageOffsetY[byte3 * 4 + 1] = 12;
            imageOffsetY[byte3 * 4 + 2] = 11;
            imageOffsetY[byte3 * 4 + 3] = 3;
        }
        // Pose 5 uses bigImages with one image per facing. Poses 2 and 4 show a single image that
        // does not turn. Other poses take frames-per-direction images per facing from
        // imageIndexTable. For example, pose 0 facing 5 starts at 9 + 2*2 = 13.
        if(tileCodes[byte2] / 10 <= 4 || tileCodes[byte2] / 10 == 8)
            if(byte1 == 5)
                g.drawImage(bigImages[imageIndexTable[byte1 * 2] + (byte0 - 1) / 2], word0 + imageOffsetX[byte3 * 4 + (byte0 - 1) / 2], word1 + imageOffsetY[byte3 * 4 + (byte0 - 1) / 2], 3);
            else
            if(byte1 == 2 || byte1 == 4)
                g.drawImage(unitImages[imageIndexTable[byte1 * 2] + actionState[byte3]], word0 + imageOffsetX[byte3 * 4 + (byte0 - 1) / 2], word1 + imageOffsetY[byte3 * 4 + (byte0 - 1) / 2], 3);
            else
            switch((byte0 - 1) / 2)
            {
            case 0:
                g.drawImage(unitImages[imageIndexTable[byte1 * 2] + actionState[byte3]], word0 + imageOffsetX[byte3 * 4 + 0], word1 + imageOffsetY[byte3 * 4], 3);
                break;

            case 1:
                g.drawImage(unitImages[imageIndexTable[byte1 * 2] + imageIndexTable[1 + byte1 * 2] + actionState[byte3]], word0 + imageOffsetX[byte3 * 4 + 1], word1 + imageOffsetY[byte3 * 4 + 1], 3);
                break;

            case 2:
                g.drawImage(unitImages[imageIndexTable[byte1 * 2] + imageIndexTable[1 + byte1 * 2] * 2 + actionState[byte3]], word0 + imageOffsetX[byte3 * 4 + 2], word1 + imageOffsetY[byte3 * 4 + 2], 3);
                break;

            case 3:
                g.drawImage(unitImages[imageIndexTable[byte1 * 2] + imageIndexTable[1 + byte1 * 2] * 3 + actionState[byte3]], word0 + imageOffsetX[byte3 * 4 + 3], word1 + imageOffsetY[byte3 * 4 + 3], 3);
                break;
            }
        // Records the shot's start cell. For the player it is latched only once per shot (lives
        // 0), together with the movement offset and facing, so moving during the shot does not
        // move it.
        if(byte3 == 0)
        {
            if(state.data.lives == 0)
            {
                unitCells[byte2 * 2] = state.data.weaponCount[0];
                unitCells[byte2 * 2 + 1] = state.data.weaponLevel[0];
                state.data.score = state.data.armorDamage[0];
                state.data.timeLeft = state.data.armorMax[0];
                state.data.lives = byte0;
            }
        } else
        {
            unitCells[byte2 * 2] = state.data.weaponCount[byte3];
            unitCells[byte2 * 2 + 1] = state.data.weaponLevel[byte3];
        }
        // Two-frame poses show frame 0 then frame 1. The player's pose 0 resets at once, so its
        // walk loops.
        if(actionState[byte3] == 0 && imageIndexTable[1 + byte1 * 2] == 2)
        {
            actionState[byte3] = 1;
            if(byte3 == 0)
            {
                switch(byte1)
                {
                case 0:
                    if(Armor.soundPlayer.isEnabled())
                        try
                        {
                            sound.play(7);
                        }
                        catch(Exception exception) { exception.printStackTrace(); }
                    actionState[byte3] = 0;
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
            actionState[byte3] = 0;
            if(state.unitStates[byte3] == 1)
            {
                state.unitStates[byte3] = 2;
                if(byte3 == 0)
                {
                    switch(byte1)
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
                state.unitStates[byte3] = 7;
            }
        }
    }

    /**
     * Area strike at the cursor. State 0 draws the blinking target. Any state other than 0 or 2
     * plays two blast frames and applies damage on each. State 2 then returns to the target and
     * frees the player.
     */
    final void drawCursor(Graphics g)
    {
        if(cursorState == 0)
        {
            g.drawImage(bigImages[9], cursorX * 20 + 12 + 7 + state.mapOffsetX, cursorY * 20 + 9 + 6 + state.offsetY, 3);
            if(cursorBlink == 0)
            {
                g.drawImage(unitImages[6], cursorX * 20 + 9 + 7 + state.mapOffsetX, cursorY * 20 + 9 + 6 + state.offsetY, 3);
                cursorBlink = 1;
            } else
            {
                cursorBlink = 0;
            }
            return;
        }
        if(cursorState != 2)
        {
            for(byte byte0 = 0; byte0 < 9; byte0++)
            {
                // The range checks use the cursor only. The drawing below also adds the player's
                // movement offset.
                if(cursorX + dirOffsetsY[byte0 * 2] < 0 || cursorX + dirOffsetsY[byte0 * 2] > 7 || cursorY + dirOffsetsY[byte0 * 2 + 1] < 0 || cursorY + dirOffsetsY[byte0 * 2 + 1] > 6)
                    continue;
                g.drawImage(effectImages[2 + blastFrame[2]], (cursorX + dirOffsetsY[byte0 * 2]) * 20 + 16 + 7 + dirPixelOffsets[byte0 * 2] + state.data.armorDamage[0] + state.mapOffsetX, (cursorY + dirOffsetsY[byte0 * 2 + 1]) * 20 + 8 + 6 + dirPixelOffsets[byte0 * 2 + 1] + state.data.armorMax[0] + state.offsetY, 3);
            }

            // blastFrame[2] counts the two frames. Damage is applied on both frames, so a target
            // is hit twice.
            if(blastFrame[2] == 0)
            {
                blastFrame[2] = 1;
            } else
            {
                cursorState = 2;
                blastFrame[2] = 0;
            }
            // the centre cell takes double damage
            for(byte byte1 = 0; byte1 < 9; byte1++)
            {
                // 16 at the centre and 8 on the 8 surrounding cells. tryHit is called before the
                // bounds check, so off-board cells are probed too.
                if(byte1 == 0)
                    damageValues[0] = 16;
                else
                    damageValues[0] = 8;
                if(tryHit((byte)(cursorX + dirOffsetsY[byte1 * 2]), (byte)(cursorY + dirOffsetsY[byte1 * 2 + 1]), (byte)0, (byte)1) != 2 && cursorX + dirOffsetsY[byte1 * 2] >= 0 && cursorX + dirOffsetsY[byte1 * 2] <= 7 && cursorY + dirOffsetsY[byte1 * 2 + 1] >= 0 && cursorY + dirOffsetsY[byte1 * 2 + 1] <= 6)
                    fogGrid[cursorY + dirOffsetsY[byte1 * 2 + 1]][cursorX + dirOffsetsY[byte1 * 2]] = 1;
            }

        } else
        {
            cursorState = 0;
            state.unitStates[0] = 0;
        }
    }

    /**
     * Row-by-row scan effect. Each frame draws a bar on row sweepX and the next frame probes that
     * row. After 8 frames the state returns to idle.
     */
    final void drawIntro(Graphics g)
    {
        if(sweepY == 0)
        {
            state.drawRect(g, 255, 219, 0, 8, 0 + sweepX * 20 + 13, 160, 1, (byte)3);
            state.drawRect(g, 255, 255, 0, 8, 2 + sweepX * 20 + 13, 160, 4, (byte)3);
            state.drawRect(g, 255, 255, 255, 8, 3 + sweepX * 20 + 13, 160, 2, (byte)3);
            state.drawRect(g, 255, 219, 0, 8, 7 + sweepX * 20 + 13, 160, 1, (byte)3);
        }
        if(sweepX < 6)
        {
            sweepX++;
        } else
        if(sweepY == 0)
        {
            sweepX++;
            sweepY = 1;
        } else
        {
            sweepY = 0;
            sweepX = 0;
            state.unitStates[0] = 0;
        }
        for(byte byte0 = 0; byte0 < 8; byte0++)
        {
            if(sweepX == 0)
                return;
            // When the sweep touches any unit, every unit with tens digit 5 to 7 turns into its
            // tens 1 to 3 form. For example, 62 becomes 22. The wait grows by 2 per level of
            // weaponStats[16].
            if(tryHit(byte0, (byte)(sweepX - 1), (byte)0, (byte)0) != 0)
            {
                for(byte byte1 = 1; byte1 < 6; byte1++)
                    if(tileCodes[byte1] != 0 && tileCodes[byte1] / 10 >= 5 && tileCodes[byte1] / 10 <= 7)
                    {
                        tileCodes[byte1] = (byte)((tileCodes[byte1] / 10 - 4) * 10 + tileCodes[byte1] % 10);
                        waitTimers[byte1] = (byte)(30 + state.data.weaponStats[16] * 2);
                    }

            } else
            if(state.data.weaponCount[0] != byte0 || state.data.weaponLevel[0] != sweepX - 1)
                fogGrid[sweepX - 1][byte0] = 1;
        }

    }

    /**
     * Line attack from the cell in unitCells for slot byte1, facing byte0. The shot walks up to
     * 3+word5 cells and stops at the first unit hit or blocking tile. It is shown on frame 1 and
     * resolved on frame 2. At the board edge, the shot ends at once if it started there.
     */
    final void drawAttack(Graphics g, byte byte0, byte byte1, short word0, short word1)
    {
        short word2 = (short)unitCells[byte1 * 2];
        short word3 = (short)unitCells[byte1 * 2 + 1];
        short word4 = (short)(word0 + state.mapOffsetX);
        short word5;
        if(stunned[byte1] == 1)
        {
            if(byte1 == 0)
            {
                // Player line range grows with level: level 5 gives word5 = 4, so 7 cells and
                // (4/2)+3 = 5 damage.
                word5 = (short)(state.data.level - 1);
                damageValues[0] = (byte)((state.data.level - 1) / 2 + 3);
            } else
            {
                // Code 43 has a fixed range word5 of 3, so 6 cells.
                word5 = tileCodes[byte1] != 43 ? (short)(state.data.level - 1) : 3;
                damageValues[byte1] = (byte)((spawnTable[0][state.data.mode] - 1) / 2 + 1);
            }
        } else
        if(byte1 == 0)
        {
            word5 = (short)(state.data.weaponStats[14] - 1);
            damageValues[0] = (byte)((state.data.weaponStats[14] - 1) / 2 + 5);
        } else
        {
            word5 = (short)(state.data.weaponStats[14] - 1);
            damageValues[byte1] = (byte)((spawnTable[1][state.data.mode] - 1) / 2 + 2);
        }
        // walk the shot along its direction until it hits something or runs out of range
        lineScan:
        switch((byte0 - 1) / 2)
        {
        case 0:
        {
            byte byte2;
            // The cell where the loop stopped becomes the hit point. A full-length run sets the
            // end to the last cell instead.
            for(byte2 = -1; byte2 > -4 - word5; byte2--)
            {
                if(word3 + byte2 < 0)
                {
                    if(word3 == 0)
                    {
                        state.unitStates[byte1] = 0;
                        if(byte1 == 0)
                            state.data.lives = 0;
                        shotActive[byte1] = 0;
                        return;
                    }
                    word3 = 0;
                    break lineScan;
                }
                if(tryHit((byte)word2, (byte)(word3 + byte2), byte1, (byte)0) == 1 || (state.tileMap[word3 + byte2][word2] < 39 || state.tileMap[word3 + byte2][word2] > 49) && state.tileMap[word3 + byte2][word2] > 4 && state.tileMap[word3 + byte2][word2] < 50 && state.tileMap[word3 + byte2][word2] != 17 && state.tileMap[word3 + byte2][word2] != 18)
                    break;
                if(byte2 == -3 - word5)
                    word3 = (short)(unitCells[byte1 * 2 + 1] - 3 - word5);
            }

            // Range ran out, so the end cell was already set inside the loop.
            if(byte2 <= -4 - word5)
                break;
            // Boss tiles 12 (stage 3), 10 (stage 4), and 22 or 23 (stage 5) send the player's shot
            // to row 0 where the boss parts are checked.
            if(state.stageId == 3 && byte1 == 0 && state.tileMap[word3 + byte2][word2] == 12 || state.stageId == 4 && byte1 == 0 && state.tileMap[word3 + byte2][word2] == 10 || state.stageId == 5 && byte1 == 0 && (state.tileMap[word3 + byte2][word2] == 22 || state.tileMap[word3 + byte2][word2] == 23))
                word3 = 0;
            else
            if(state.data.mode == 4 && state.tileMap[word3 + byte2][word2] == 26)
                word3 = (short)(unitCells[byte1 * 2 + 1] - 3 - word5);
            else
                word3 = (short)(unitCells[byte1 * 2 + 1] + byte2);
            break;
        }

        case 1:
        {
            byte byte3;
            for(byte3 = 1; byte3 < 4 + word5; byte3++)
            {
                if(word3 + byte3 > 6)
                {
                    if(word3 == 6)
                    {
                        state.unitStates[byte1] = 0;
                        if(byte1 == 0)
                            state.data.lives = 0;
                        shotActive[byte1] = 0;
                        return;
                    }
                    word3 = 6;
                    break lineScan;
                }
                if(tryHit((byte)word2, (byte)(word3 + byte3), byte1, (byte)0) == 1 || (state.tileMap[word3 + byte3][word2] < 39 || state.tileMap[word3 + byte3][word2] > 49) && state.tileMap[word3 + byte3][word2] > 4 && state.tileMap[word3 + byte3][word2] < 50 && state.tileMap[word3 + byte3][word2] != 17 && state.tileMap[word3 + byte3][word2] != 18)
                    break;
                if(byte3 == 3 + word5)
                    word3 = (short)(unitCells[byte1 * 2 + 1] + 3 + word5);
            }

            if(byte3 >= 4 + word5)
                break;
            if(state.data.mode == 4 && state.tileMap[word3 + byte3][word2] == 26)
                word3 = (short)(unitCells[byte1 * 2 + 1] + 3 + word5);
            else
                word3 = (short)(unitCells[byte1 * 2 + 1] + byte3);
            break;
        }

        case 2:
        {
            byte byte4;
            for(byte4 = -1; byte4 > -4 - word5; byte4--)
            {
                if(word2 + byte4 < 0)
                {
                    if(word2 == 0)
                    {
                        state.unitStates[byte1] = 0;
                        if(byte1 == 0)
                            state.data.lives = 0;
                        shotActive[byte1] = 0;
                        return;
                    }
                    word2 = 0;
                    break lineScan;
                }
                if(tryHit((byte)(word2 + byte4), (byte)word3, byte1, (byte)0) == 1 || (state.tileMap[word3][word2 + byte4] < 39 || state.tileMap[word3][word2 + byte4] > 49) && state.tileMap[word3][word2 + byte4] > 4 && state.tileMap[word3][word2 + byte4] < 50 && state.tileMap[word3][word2 + byte4] != 17 && state.tileMap[word3][word2 + byte4] != 18)
                    break;
                if(byte4 == -3 - word5)
                    word2 = (short)(unitCells[byte1 * 2] - 3 - word5);
            }

            if(byte4 <= -4 - word5)
                break;
            if(state.data.mode == 4 && state.tileMap[word3][word2 + byte4] == 26)
                word2 = (short)(unitCells[byte1 * 2] - 3 - word5);
            else
                word2 = (short)(unitCells[byte1 * 2] + byte4);
            break;
        }

        case 3:
        {
            byte byte5;
            for(byte5 = 1; byte5 < 4 + word5; byte5++)
            {
                if(word2 + byte5 > 7)
                {
                    if(word2 == 7)
                    {
                        state.unitStates[byte1] = 0;
                        if(byte1 == 0)
                            state.data.lives = 0;
                        shotActive[byte1] = 0;
                        return;
                    }
                    word2 = 7;
                    break lineScan;
                }
                if(tryHit((byte)(word2 + byte5), (byte)word3, byte1, (byte)0) == 1 || (state.tileMap[word3][word2 + byte5] < 39 || state.tileMap[word3][word2 + byte5] > 49) && state.tileMap[word3][word2 + byte5] > 4 && state.tileMap[word3][word2 + byte5] < 50 && state.tileMap[word3][word2 + byte5] != 17 && state.tileMap[word3][word2 + byte5] != 18)
                    break;
                if(byte5 == 3 + word5)
                    word2 = (short)(unitCells[byte1 * 2] + 3 + word5);
            }

            if(byte5 >= 4 + word5)
                break;
            if(state.data.mode == 4 && state.tileMap[word3][word2 + byte5] == 26)
                word2 = (short)(unitCells[byte1 * 2] + 3 + word5);
            else
                word2 = (short)(unitCells[byte1 * 2] + byte5);
            break;
        }
        }
        int i = 0;
        // State 5 is the resolving frame, where the hit deals damage. On the drawing frame it is
        // only probed.
        if(state.unitStates[byte1] == 5)
            i = 1;
        if(tryHit((byte)word2, (byte)word3, byte1, (byte)i) == 0)
        {
            // In stage 3, cells on rows 0 and 1 inside the boss columns are not marked.
            if(state.stageId != 3 || word2 <= 0 || word2 >= 7 || word3 >= 2)
            {
                if(word3 == 7)
                    word3 = 6;
                fogGrid[word3][word2] = 1;
            }
        } else
        if(state.stageId == 4 && byte1 == 0 && word3 == 0)
            fogGrid[word3][word2] = 1;
        if(state.unitStates[byte1] != 5)
        {
            switch(stunned[byte1])
            {
            case 1:
                g.drawImage(effectImages[0], word2 * 20 + 8 + 10 + actionStep[byte1] * 4 + word4, word3 * 20 + 4 + 12 + word1, 3);
                fogGrid[word3][word2] = 1;
                break;

            case 2:
                switch(actionStep[byte1])
                {
                case 0:
                    g.drawImage(effectImages[0], word2 * 20 + 8 + 10 + 2 + word4, word3 * 20 + 16 - 4 + word1, 3);
                    g.drawImage(effectImages[0], word2 * 20 + 8 + 10 + word4, word3 * 20 + 16 + word1, 3);
                    g.drawImage(effectImages[0], word2 * 20 + 8 + 10 + 4 + word4, word3 * 20 + 16 + word1, 3);
                    fogGrid[word3][word2] = 1;
                    break;

                case 1:
                    g.drawImage(effectImages[0], word2 * 20 + 8 + 10 + word4, word3 * 20 + 16 - 4 + word1, 3);
                    g.drawImage(effectImages[0], word2 * 20 + 8 + 10 + word4, word3 * 20 + 16 + word1, 3);
                    g.drawImage(effectImages[0], word2 * 20 + 8 + 10 + 4 + word4, word3 * 20 + 16 - 2 + word1, 3);
                    fogGrid[word3][word2] = 1;
                    break;
                }
                break;
            }
            // Frame 1 sets state 4 and shows the shot. The next call sets state 5 to resolve it,
            // and the call after that clears the shot.
            if(actionStep[byte1] == 0)
            {
                actionStep[byte1] = 1;
                state.unitStates[byte1] = 4;
                shotActive[byte1] = 1;
                return;
            }
            state.unitStates[byte1] = 5;
            actionStep[byte1] = 0;
            return;
        }
        state.unitStates[byte1] = 0;
        shotActive[byte1] = 0;
        if(byte1 == 0)
            state.data.lives = 0;
    }

    /**
     * Travelling projectile for slot byte2, facing byte0, type byte1: 2 is a gas cloud, 4 a
     * grenade that moves for 4 steps, and 5 a missile. While it flies, the missile stops at the
     * edge or on a hit. Then the burst is drawn over two frames and resolved. The player's shot is
     * ignored once lives is 0.
     */
    final void drawProjectile(Graphics g, byte byte0, byte byte1, byte byte2, short word0, short word1)
    {
        if(state.unitStates[byte2] == 0 || byte2 == 0 && state.data.lives == 0)
            return;
        short word2 = (short)(word0 + state.mapOffsetX);
        if(shotActive[byte2] != 0)
        {
            // Only the missile's resolving frame does damage: 12 for the player and 8 for others.
            // All other flight frames probe with 0.
            if(byte1 == 5 && state.unitStates[byte2] == 5)
            {
                if(byte2 == 0)
                    damageValues[byte2] = 12;
                else
                    damageValues[byte2] = 8;
            } else
            {
                damageValues[byte2] = 0;
            }
            if(byte1 == 4)
            {
                int i = 0;
                if(state.unitStates[byte2] == 5)
                    i = 1;
                // The grenade burst is a plus shape: 8 in the centre and 4 on each arm.
                for(byte byte3 = 0; byte3 < 5; byte3++)
                {
                    if(byte3 == 0)
                        damageValues[byte2] = 8;
                    else
                        damageValues[byte2] = 4;
                    if(tryHit((byte)(unitCells[byte2 * 2] + dirOffsetsY[byte3 * 2]), (byte)(unitCells[byte2 * 2 + 1] + dirOffsetsY[byte3 * 2 + 1]), byte2, (byte)i) != 2 && unitCells[byte2 * 2] + dirOffsetsY[byte3 * 2] >= 0 && unitCells[byte2 * 2] + dirOffsetsY[byte3 * 2] <= 7 && unitCells[byte2 * 2 + 1] + dirOffsetsY[byte3 * 2 + 1] >= 0 && unitCells[byte2 * 2 + 1] + dirOffsetsY[byte3 * 2 + 1] <= 6)
                        fogGrid[unitCells[byte2 * 2 + 1] + dirOffsetsY[byte3 * 2 + 1]][unitCells[byte2 * 2] + dirOffsetsY[byte3 * 2]] = 1;
                }

            } else
            if(byte1 == 2 && state.unitStates[byte2] == 5)
            {
                int j = 0;
                // The gas cloud size follows weaponStats[15]: level 1 covers 1 cell, 2 covers the
                // plus (5) and 3 covers the 3x3 square (9). It uses mode 2, pushback, instead of
                // damage.
                switch(state.data.weaponStats[15])
                {
                case 1:
                    j = 1;
                    break;

                case 2:
                    j = 5;
                    break;

                case 3:
                    j = 9;
                    break;
                }
                for(byte byte4 = 0; byte4 < j; byte4++)
                    if(tryHit((byte)(unitCells[byte2 * 2] + dirOffsetsX[byte4 * 2]), (byte)(unitCells[byte2 * 2 + 1] + dirOffsetsX[byte4 * 2 + 1]), byte2, (byte)2) != 2 && unitCells[byte2 * 2] + dirOffsetsX[byte4 * 2] >= 0 && unitCells[byte2 * 2] + dirOffsetsX[byte4 * 2] <= 7 && unitCells[byte2 * 2 + 1] + dirOffsetsX[byte4 * 2 + 1] >= 0 && unitCells[byte2 * 2 + 1] + dirOffsetsX[byte4 * 2 + 1] <= 6)
                        fogGrid[unitCells[byte2 * 2 + 1] + dirOffsetsX[byte4 * 2 + 1]][unitCells[byte2 * 2] + dirOffsetsX[byte4 * 2]] = 1;

            } else
            if(tryHit(unitCells[byte2 * 2], unitCells[byte2 * 2 + 1], byte2, (byte)1) == 0)
                fogGrid[unitCells[byte2 * 2 + 1]][unitCells[byte2 * 2]] = 1;
        }
        // The grenade flies for exactly 4 steps. Other shots fly until actionCounters is set to 4
        // by a hit or the edge.
        if(byte1 == 4 && actionCounters[byte2] < 4 || byte1 != 4 && actionCounters[byte2] != 4)
        {
            switch(byte1)
            {
            case 2:
                g.drawImage(bigImages[8], unitCells[byte2 * 2] * 20 + 8 + 10 + word2, unitCells[byte2 * 2 + 1] * 20 + 16 + word1, 3);
                break;

            case 4:
                g.drawImage(bigImages[0 + (byte0 - 1) / 2], unitCells[byte2 * 2] * 20 + 8 + 10 + word2, unitCells[byte2 * 2 + 1] * 20 + 16 + word1, 3);
                break;

            case 5:
                g.drawImage(bigImages[imageIndexTable[byte1 * 2] + (byte0 - 1) / 2], unitCells[byte2 * 2] * 20 + 8 + 10 + word2, unitCells[byte2 * 2 + 1] * 20 + 16 + word1, 3);
                break;
            }
            switch((byte0 - 1) / 2)
            {
            case 0:
                // The hit is probed before the position advances, so a unit in the current cell
                // stops the shot there.
                if(unitCells[byte2 * 2 + 1] != 0 && tryHit(unitCells[byte2 * 2], unitCells[byte2 * 2 + 1], byte2, (byte)0) != 1)
                    unitCells[byte2 * 2 + 1]--;
                else
                    actionCounters[byte2] = 4;
                break;

            case 1:
                if(unitCells[byte2 * 2 + 1] != 6 && tryHit(unitCells[byte2 * 2], unitCells[byte2 * 2 + 1], byte2, (byte)0) != 1)
                    unitCells[byte2 * 2 + 1]++;
                else
                    actionCounters[byte2] = 4;
                break;

            case 2:
                if(unitCells[byte2 * 2] != 0 && tryHit(unitCells[byte2 * 2], unitCells[byte2 * 2 + 1], byte2, (byte)0) != 1)
                    unitCells[byte2 * 2]--;
                else
                    actionCounters[byte2] = 4;
                break;

            case 3:
                if(unitCells[byte2 * 2] != 7 && tryHit(unitCells[byte2 * 2], unitCells[byte2 * 2 + 1], byte2, (byte)0) != 1)
                    unitCells[byte2 * 2]++;
                else
                    actionCounters[byte2] = 4;
                break;
            }
            // Stage 4 marks the cell behind the shot as it moves.
            if(state.stageId == 4 && unitCells[byte2 * 2 + 1] - 1 >= 0)
                fogGrid[unitCells[byte2 * 2 + 1] - 1][unitCells[byte2 * 2]] = 1;
            if(byte1 == 4)
                actionCounters[byte2]++;
            shotActive[byte2] = 1;
            return;
        }
        if(state.unitStates[byte2] != 5)
        {
            switch(byte1)
            {
            case 2:
                int k = 0;
                switch(state.data.weaponStats[15])
                {
                case 1:
                    k = 1;
                    break;

                case 2:
                    k = 5;
                    break;

                case 3:
                    k = 9;
                    break;
                }
                for(byte byte5 = 0; byte5 < k; byte5++)
                    if(unitCells[byte2 * 2] + dirOffsetsX[byte5 * 2] >= 0 && unitCells[byte2 * 2] + dirOffsetsX[byte5 * 2] <= 7 && unitCells[byte2 * 2 + 1] + dirOffsetsX[byte5 * 2 + 1] >= 0 && unitCells[byte2 * 2 + 1] + dirOffsetsX[byte5 * 2 + 1] <= 6)
                        g.drawImage(effectImages[4 + weaponLevel[byte2]], (unitCells[byte2 * 2] + dirOffsetsX[byte5 * 2]) * 20 + 8 + 10 + word2, (unitCells[byte2 * 2 + 1] + dirOffsetsX[byte5 * 2 + 1]) * 20 + 16 + word1, 3);

                break;

            case 4:
                for(byte byte6 = 0; byte6 < 5; byte6++)
                    if(unitCells[byte2 * 2] + dirOffsetsY[byte6 * 2] >= 0 && unitCells[byte2 * 2] + dirOffsetsY[byte6 * 2] <= 7 && unitCells[byte2 * 2 + 1] + dirOffsetsY[byte6 * 2 + 1] >= 0 && unitCells[byte2 * 2 + 1] + dirOffsetsY[byte6 * 2 + 1] <= 6)
                        g.drawImage(effectImages[2 + weaponLevel[byte2]], (unitCells[byte2 * 2] + dirOffsetsY[byte6 * 2]) * 20 + 8 + 10 + dirPixelOffsets[byte6 * 2] + word2, (unitCells[byte2 * 2 + 1] + dirOffsetsY[byte6 * 2 + 1]) * 20 + 16 + dirPixelOffsets[byte6 * 2 + 1] + word1, 3);

                break;

            case 5:
                g.drawImage(effectImages[2 + weaponLevel[byte2]], unitCells[byte2 * 2] * 20 + 8 + 10 + word2, unitCells[byte2 * 2 + 1] * 20 + 16 + word1, 3);
                break;
            }
            // Same two-frame burst as drawAttack. weaponLevel here is a per-slot frame counter
            // that selects the burst image.
            if(weaponLevel[byte2] == 0)
            {
                weaponLevel[byte2] = 1;
                state.unitStates[byte2] = 4;
                shotActive[byte2] = 1;
                switch(byte1)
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
            state.unitStates[byte2] = 5;
            weaponLevel[byte2] = 0;
            shotActive[byte2] = 1;
        } else
        {
            // After resolving, the projectile slot is fully reset so the next shot starts from the
            // unit's cell.
            unitCells[byte2 * 2] = 0;
            unitCells[byte2 * 2 + 1] = 0;
            state.unitStates[byte2] = 0;
            if(byte2 == 0)
                state.data.lives = 0;
            shotActive[byte2] = 0;
            actionCounters[byte2] = 0;
        }
    }

    /**
     * Draws the weapon icon on a unit at pixel (word0, word1) for facing byte0 and weapon kind
     * byte1, with a per-kind pixel nudge so the barrel lines up with the body. Kind 6 has two
     * animated frames per facing (slots 20 to 27), so it flips animFrames for slot byte2 on every
     * call.
     */
    final void drawIcon(Graphics g, byte byte0, byte byte1, short word0, short word1, byte byte2)
    {
        switch((byte0 - 1) / 2)
        {
        case 0:
            if(byte1 == 6)
                g.drawImage(stageImages[(byte1 - 1) * 4 + animFrames[byte2]], word0 + 11, word1 + 17, 3);
            else
                switch(byte1)
                {
                case 3:
                    // Kinds 0 to 4 have four images each at kind*4 + facing: base, 180, 90 and 270
                    // degrees, matching the constructor's rotation order.
                    g.drawImage(stageImages[byte1 * 4], word0 + 3, word1 + 7, 3);
                    break;

                case 0:
                    g.drawImage(stageImages[byte1 * 4], word0 + 2, word1 + 7, 3);
                    break;

                default:
                    g.drawImage(stageImages[byte1 * 4], word0 + 4, word1 + 7, 3);
                    break;
                }
            break;

        case 1:
            if(byte1 == 6)
                g.drawImage(stageImages[(byte1 - 1) * 4 + 2 + animFrames[byte2]], word0 + 10, word1 + 2, 3);
            else
                switch(byte1)
                {
                case 0:
                    g.drawImage(stageImages[byte1 * 4 + 1], word0 + 16, word1 + 13, 3);
                    break;

                default:
                    g.drawImage(stageImages[byte1 * 4 + 1], word0 + 15, word1 + 13, 3);
                    break;
                }
            break;

        case 2:
            if(byte1 == 6)
                g.drawImage(stageImages[(byte1 - 1) * 4 + 4 + animFrames[byte2]], word0 + 18, word1 + 10, 3);
            else
                switch(byte1)
                {
                case 1:
                    g.drawImage(stageImages[byte1 * 4 + 2], word0 + 7, word1 + 15, 3);
                    break;

                default:
                    g.drawImage(stageImages[byte1 * 4 + 2], word0 + 7, word1 + 15, 3);
                    break;
                }
            break;

        case 3:
            if(byte1 == 6)
                g.drawImage(stageImages[(byte1 - 1) * 4 + 6 + animFrames[byte2]], word0 + 2, word1 + 9, 3);
            else
                switch(byte1)
                {
                case 0:
                    g.drawImage(stageImages[byte1 * 4 + 3], word0 + 12, word1 + 2, 3);
                    break;

                case 3:
                    g.drawImage(stageImages[byte1 * 4 + 3], word0 + 12, word1 + 3, 3);
                    break;

                default:
                    g.drawImage(stageImages[byte1 * 4 + 3], word0 + 12, word1 + 4, 3);
                    break;
                }
            break;
        }
        if(animFrames[byte2] == 0)
            animFrames[byte2] = 1;
        else
            animFrames[byte2] = 0;
    }
}
