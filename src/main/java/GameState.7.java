import com.boragame.utils.j2me.ImageLoader;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents the state of the game
 */
public final class GameState extends FullCanvas
{
    /**
     * Loads the resources of one loading step.
     */
    private void loadStage(int step)
    {
        try
        {
            // Steps 1 to 3 and any other unlisted step load nothing.
            switch (step)
            {
                case 0:
                {
                    // Slots 3 to 5 are never written in this loop. Ids run 6→342, 7→343 and 8→374
                    // through 14→380.
                    for (byte index = 0; index < 15; index++)
                    {
                        if (index < 3)
                        {
                            screenImages[index] = imageLoader.loadImage(408 + index);
                            if (index == 2)
                            {
                                loadingProgress = 3;
                                updateLoadingBar();
                            }
                        }
                        else if (index >= 6 && index < 8)
                        {
                            screenImages[index] = imageLoader.loadImage(342 + index - 6);
                            if (index == 7)
                            {
                                loadingProgress = 4;
                                updateLoadingBar();
                            }
                        }
                        else if (index >= 8)
                        {
                            screenImages[index] = imageLoader.loadImage(374 + index - 8);
                        }
                    }
                    // Slots 15 to 25 load ids 73 to 83.
                    for (byte index = 15; index < 26; index++)
                    {
                        screenImages[index] = imageLoader.loadImage(73 + index - 15);
                        if (index == 25)
                        {
                            loadingProgress = 5;
                            updateLoadingBar();
                        }
                    }
                    for (byte index = 0; index <= 7; index++)
                    {
                        directionImages[index] = imageLoader.loadImage(157 + index);
                    }
                    screenImages[26] = imageLoader.loadImage(105);
                    loadingProgress = 6;
                    updateLoadingBar();
                    break;
                }
                case 4:
                    stateManager.load();
                    break;
                case 5:
                    screenImages[27] = imageLoader.loadImage(260 + missionIndex);
                    break;
                // loadScreenImages clears screenImages 0 to 33 and every direction image, so the
                // images loaded by steps 0 and 5 are replaced here.
                case 6:
                    loadLevel((byte) 0);
                    data.mapWidths[0] = 8;
                    data.mapHeights[0] = 8;
                    hud = new StageView(this);
                    loadingProgress = 6;
                    updateLoadingBar();
                    hud.loadStage(data.stage);
                    loadingProgress = 7;
                    updateLoadingBar();
                    // Stage 0 is loaded last, after the current stage.
                    hud.loadStage(0);
                    loadingProgress = 10;
                    updateLoadingBar();
                    screenState = 5;
                    data.states[0] = 2;
                    data.levels[0] = 3;
                    pendingAction = 0;
                    return;
                default:
                    return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Releases the previous images and loads the ones needed by the given screen.
     */
    final void loadLevel(byte screen)
    {
        // Only slots 0 to 33 are cleared. Slots 34 to 37, grounds and buttonImages keep their
        // previous images until a case below overwrites them.
        for (byte index = 0; index < 34; index++)
        {
            this.screenImages[index] = null;
            if (index < 8)
            {
                directionImages[index] = null;
            }
        }
        try
        {
            directionImages[0] = this.imageLoader.loadImage(299);
            int width = directionImages[0].getWidth();
            int height = directionImages[0].getHeight();
            // Transform 2 is Sprite.TRANS_MIRROR, so slots 2, 4 and 7 hold horizontally mirrored
            // copies of slot 0, and slots 3, 5 and 6 hold mirrored copies of slot 1.
            directionImages[2] = Image.createImage(directionImages[0], 0, 0, width, height, 2);
            directionImages[4] = Image.createImage(directionImages[0], 0, 0, width, height, 2);
            directionImages[7] = Image.createImage(directionImages[0], 0, 0, width, height, 2);
            directionImages[1] = this.imageLoader.loadImage(300);
            int width1 = directionImages[1].getWidth();
            int height1 = directionImages[1].getHeight();
            directionImages[3] = Image.createImage(directionImages[1], 0, 0, width1, height1, 2);
            directionImages[5] = Image.createImage(directionImages[1], 0, 0, width1, height1, 2);
            directionImages[6] = Image.createImage(directionImages[1], 0, 0, width1, height1, 2);
            grounds[8] = this.imageLoader.loadImage(128);
            loadingProgress = 1;
            updateLoadingBar();
            switch (screen)
            {
                case 0:
                    if (data.stage != 0 && data.stage != 3)
                    {
                        loadingProgress = 1;
                        updateLoadingBar();
                        for (byte index = 0; index < 4; index++)
                        {
                            this.screenImages[index] = this.imageLoader.loadImage(211 + index);
                        }
                        loadingProgress = 2;
                        updateLoadingBar();
                        for (byte index = 4; index < 19; index++)
                        {
                            this.screenImages[index] = this.imageLoader.loadImage(
                                    data.stage != 2 && data.stage != 4 || index != 17 ? 392 + index - 4 : 353);
                        }
                        loadingProgress = 3;
                        updateLoadingBar();
                        this.screenImages[19] = this.imageLoader.loadImage(363);
                        this.screenImages[20] = this.imageLoader.loadImage(364);
                        this.screenImages[21] = this.imageLoader.loadImage(365);
                        this.screenImages[22] = this.imageLoader.loadImage(356);
                        this.screenImages[23] = this.imageLoader.loadImage(360);
                        this.screenImages[24] = this.imageLoader.loadImage(407);
                        this.screenImages[25] = this.imageLoader.loadImage(346);
                        this.screenImages[26] = this.imageLoader.loadImage(437);
                        this.screenImages[27] = this.imageLoader.loadImage(360);
                        this.screenImages[28] = this.imageLoader.loadImage(351);
                        this.screenImages[29] = this.imageLoader.loadImage(373);
                        this.screenImages[30] = this.imageLoader.loadImage(344);
                        this.screenImages[31] = this.imageLoader.loadImage(354);
                        this.screenImages[32] = this.imageLoader.loadImage(352);
                        // Slots 35 to 37 load 411 to 413 (35 + 411 - 31 - 4 = 411), so
                        // screenImages needs at least 38 entries.
                        for (byte index = 35; index < 38; index++)
                        {
                            this.screenImages[index] = this.imageLoader.loadImage(411 + index - 31 - 4);
                        }
                    }
                    else
                    {
                        for (byte index = 0; index < 19; index++)
                        {
                            this.screenImages[index] = this.imageLoader.loadImage(211 + index);
                        }
                        loadingProgress = 2;
                        updateLoadingBar();
                        // Slots 19 to 29 load 363 to 373, except that stage 3 loads 346 into slot
                        // 25.
                        for (byte index = 19; index < 30; index++)
                        {
                            this.screenImages[index] = this.imageLoader.loadImage(
                                    data.stage == 3 && index - 19 == 6 ? 346 : 363 + index - 19);
                        }
                        this.screenImages[24] = null;
                        loadingProgress = 3;
                        updateLoadingBar();
                        // Slots 30 to 32 load 171 to 173, except that stage 3 loads 345 into slot
                        // 32.
                        for (byte index = 30; index <= 32; index++)
                        {
                            int imageId;
                            if (data.stage == 3 && index - 30 == 2)
                            {
                                if (index - 30 == 0)
                                {
                                    imageId = 344;
                                }
                                else
                                {
                                    imageId = 345;
                                }
                            }
                            else
                            {
                                imageId = 171 + index - 30;
                            }
                            this.screenImages[index] = this.imageLoader.loadImage(imageId);
                        }
                    }
                    loadingProgress = 4;
                    updateLoadingBar();
                    this.screenImages[33] = this.imageLoader.loadImage(355);
                    this.screenImages[34] = this.imageLoader.loadImage(350);
                    buttonImages[16] = null;
                    buttonImages[17] = null;
                    buttonImages[16] = this.imageLoader.loadImage(357);
                    buttonImages[17] = this.imageLoader.loadImage(358);
                    loadingProgress = 5;
                    updateLoadingBar();
                    break;
                case 1:
                {
                    for (byte index = 0; index < 13; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(421 + index);
                    }
                    loadingProgress = 5;
                    updateLoadingBar();
                    this.screenImages[30] = this.imageLoader.loadImage(434);
                    this.screenImages[31] = this.imageLoader.loadImage(435);
                    loadingProgress = 10;
                    updateLoadingBar();
                    break;
                }
                case 2:
                {
                    for (byte index = 0; index <= 3; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(117 + index);
                    }
                    loadingProgress = 5;
                    updateLoadingBar();
                    for (byte index = 5; index <= 11; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(116 + index);
                    }
                    this.screenImages[12] = this.imageLoader.loadImage(437);
                    loadingProgress = 10;
                    updateLoadingBar();
                    break;
                }
                case 3:
                {
                    this.screenImages[15] = this.imageLoader.loadImage(226);
                    this.screenImages[16] = this.imageLoader.loadImage(227);
                    this.screenImages[4] = this.imageLoader.loadImage(215);
                    this.screenImages[18] = this.imageLoader.loadImage(228);
                    this.screenImages[23] = this.imageLoader.loadImage(367);
                    this.screenImages[31] = this.imageLoader.loadImage(172);
                    loadingProgress = 5;
                    loadingProgress = 5;
                    updateLoadingBar();
                    for (byte index = 5; index <= 9; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(415 + index - 5);
                    }
                    loadingProgress = 10;
                    updateLoadingBar();
                    break;
                }
                case 4:
                    this.screenImages[1] = this.imageLoader.loadImage(118);
                    this.screenImages[4] = this.imageLoader.loadImage(117);
                    this.screenImages[5] = this.imageLoader.loadImage(146);
                    this.screenImages[6] = this.imageLoader.loadImage(147);
                    loadingProgress = 5;
                    updateLoadingBar();
                    this.screenImages[7] = this.imageLoader.loadImage(148);
                    this.screenImages[22] = this.imageLoader.loadImage(149);
                    this.screenImages[23] = this.imageLoader.loadImage(150);
                    loadingProgress = 10;
                    updateLoadingBar();
                    return;
                case 5:
                {
                    for (byte index = 0; index < 4; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(117 + index);
                    }
                    loadingProgress = 3;
                    updateLoadingBar();
                    this.screenImages[4] = this.imageLoader.loadImage(117);
                    this.screenImages[5] = this.imageLoader.loadImage(121);
                    for (byte index = 7; index <= 12; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(116 + index);
                    }
                    loadingProgress = 5;
                    updateLoadingBar();
                    this.screenImages[22] = this.imageLoader.loadImage(122);
                    loadingProgress = 9;
                    updateLoadingBar();
                    // hud is created only by loading step 6, so that step has to run before
                    // screens 5 and 6 are loaded; otherwise the exception lands in the catch
                    // below.
                    hud.step = 0;
                    hud.setScreen((short) 13);
                    loadingProgress = 10;
                    updateLoadingBar();
                    counterFlag = 2;
                    break;
                }
                case 6:
                {
                    for (byte index = 4; index <= 16; index++)
                    {
                        this.screenImages[index] = this.imageLoader.loadImage(421 + index - 4);
                    }
                    loadingProgress = 5;
                    repaint();
                    this.screenImages[19] = this.imageLoader.loadImage(434);
                    this.screenImages[22] = this.imageLoader.loadImage(122);
                    this.screenImages[20] = this.imageLoader.loadImage(435);
                    this.screenImages[29] = this.imageLoader.loadImage(373);
                    loadingProgress = 6;
                    updateLoadingBar();
                    loadingProgress = 8;
                    updateLoadingBar();
                    hud.step = 0;
                    hud.setScreen((short) 12);
                    loadingProgress = 10;
                    updateLoadingBar();
                    counterFlag = 3;
                    break;
                }
                default:
                    return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws a text wrapped to the given width, stopping at the given bottom.
     */
    private static void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int bottom, int lineHeight)
    {
        // text must not be empty, because the first loop pass reads charAt(lineStart) before any
        // length check; an empty string throws StringIndexOutOfBoundsException.
        int length = text.length();
        int lineStart = 0;
        int position = 0;
        int lineY = y;
        // position never becomes -1. The loop ends only through the break at the end of the text
        // or the return at bottom.
        while (position != -1)
        {
            // A space at the start of a line is skipped by moving both lineStart and position past
            // it.
            if (text.charAt(lineStart) == ' ')
            {
                lineStart++;
                position++;
            }
            char previous = text.charAt(position == 0 ? position : position - 1);
            char current = text.charAt(position);
            if (previous != '\n')
            {
                // The 16 pixel margin is subtracted so the line, plus a possible hyphen, stays
                // inside width. The break is placed before the character at position.
                if (graphics.getFont().substringWidth(text, lineStart, position - lineStart) > width - 16)
                {
                    String line;
                    // Hyphenate when the break falls inside a word
                    if ((previous >= 'A' && previous <= 'Z' || previous >= 'a' && previous <= 'z')
                            && (current >= 'A' && current <= 'Z' || current >= 'a' && current <= 'z'))
                    {
                        line = new StringBuffer().append(text.substring(lineStart, position)).append("-").toString();
                    }
                    else
                    {
                        line = text.substring(lineStart, position);
                    }
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    graphics.drawString(line, x, lineY, 20);
                    lineStart = position;
                    lineY += lineHeight;
                }
            }
            else
            {
                graphics.drawString(text.substring(lineStart, position), x, lineY, 20);
                lineStart = position;
                lineY += lineHeight;
            }
            // Once lineY reaches bottom, drawing stops and the rest of the text is dropped. With y
            // 30, lineHeight 12 and bottom 60, lines are drawn at 30, 42 and 54, and the method
            // returns when lineY reaches 66.
            if (bottom <= lineY)
            {
                return;
            }
            position++;
            if (position >= length - 1)
            {
                break;
            }
        }
        // Draws the unbroken tail. This line is reached only when the loop ends by the break.
        graphics.drawString(text.substring(lineStart, length), x, lineY, 20);
    }

    private void updateWeapon()
    {
        try
        {
            // The slots are cleared before reloading, so a failed load leaves them null. The
            // exception is swallowed.
            buttonImages[10] = null;
            buttonImages[12] = null;
            // With selectedIndex 2, this loads 440 here and 263 on the next line.
            buttonImages[10] = imageLoader.loadImage(438 + data.selectedIndex);
            buttonImages[12] = imageLoader.loadImage(260 + (data.selectedIndex + 1));
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Draws the 6x6 mini map with its column letters and row numbers.
     */
    private void drawBorder(Graphics graphics, int offset)
    {
        // Clears the cell at the current stage's position. positions holds pairs with the column
        // at stage * 2 and the row at stage * 2 + 1.
        worldGrid[data.positions[data.stage * 2 + 1]][data.positions[data.stage * 2]] = 0;
        drawRect(graphics, 0, 0, 0, 17 + offset, 55, 53, 53, (byte) 1);
        drawRect(graphics, 239, 239, 189, 18 + offset, 56, 51, 51, (byte) 1);
        drawRect(graphics, 115, 115, 99, 19 + offset, 57, 50, 50, (byte) 1);
        drawRect(graphics, 148, 165, 148, 19 + offset, 57, 50, 50, (byte) 0);
        drawRect(graphics, 0, 0, 0, 24 + offset, 69, 43, 37, (byte) 0);
        // board must be at least 6 by 6. Cells step 7 pixels across and 6 down, so column 2, row 3
        // is at x = 39 + offset and y = 88 before the origin is added.
        for (byte column = 0; column < 6; column++)
        {
            for (byte row = 0; row < 6; row++)
            {
                // The cursor cell is drawn in red whatever it holds.
                if (row == worldRow && column == worldCol)
                {
                    drawRect(graphics, 255, 0, 0, 17 + offset + column * 7 + 8, 42 + row * 6 + 28, 6, 5, (byte) 0);
                }
                else if (worldGrid[row][column] / 10 != 0)
                {
                    drawRect(graphics, 66, 57, 33, 17 + offset + column * 7 + 8, 42 + row * 6 + 28, 6, 5, (byte) 0);
                }
                else
                {
                    drawRect(graphics, 36, 146, 0, 17 + offset + column * 7 + 8, 42 + row * 6 + 28, 6, 5, (byte) 0);
                    drawRect(graphics, 36, 182, 0, 18 + offset + column * 7 + 8, 43 + row * 6 + 28, 4, 3, (byte) 0);
                }
            }
        }
        // The letters add the origin here because drawString bypasses drawShape. Their x steps by
        // 7 to line up with the columns.
        graphics.setColor(255, 255, 255);
        graphics.drawString("A", 18 + offset + 8 + offsetX, 56 + offsetY - 2, 20);
        graphics.drawString("B", 25 + offset + 8 + offsetX, 56 + offsetY - 2, 20);
        graphics.drawString("C", 32 + offset + 8 + offsetX, 56 + offsetY - 2, 20);
        graphics.drawString("D", 39 + offset + 8 + offsetX, 56 + offsetY - 2, 20);
        graphics.drawString("E", 46 + offset + 8 + offsetX, 56 + offsetY - 2, 20);
        graphics.drawString("F", 53 + offset + 8 + offsetX, 56 + offsetY - 2, 20);
        // Row numbers sit at 70 + row * 6, matching the cell rows above.
        drawNumber(graphics, 0, (short) (16 + offset + 8), (short) 70);
        drawNumber(graphics, 1, (short) (16 + offset + 8), (short) 76);
        drawNumber(graphics, 2, (short) (16 + offset + 8), (short) 82);
        drawNumber(graphics, 3, (short) (16 + offset + 8), (short) 88);
        drawNumber(graphics, 4, (short) (16 + offset + 8), (short) 94);
        drawNumber(graphics, 5, (short) (16 + offset + 8), (short) 100);
    }

    /**
     * Draws a number with the digit images, right aligned at x.
     */
    final void drawNumber(Graphics graphics, int number, short x, short y)
    {
        // number must not be negative: a '-' character makes Integer.parseInt throw
        // NumberFormatException.
        String text = new Integer(number).toString();
        int length = text.length();
        // Each digit is 5 pixels wide and the last digit ends at x. For 42 at x = 100, '4' is
        // drawn at 90 and '2' at 95.
        for (byte index = 0; index < length; index++)
        {
            graphics.drawImage(cursorImages2[Integer.parseInt(text.substring(index, index + 1))],
                    x - (length - index) * 5 + offsetX, y + offsetY, 20);
        }
    }

    /**
     * Draws a framed box with a marker image in each corner.
     */
    final void drawPanel(Graphics graphics, short x, short y, short width, short height)
    {
        // The +8 and +28 offsets are the same ones the mini map adds to its coordinates.
        drawRect(graphics, 0, 0, 0, x + 8, y + 28, width, height, (byte) 1);
        // The inner rectangles are 3 pixels smaller than the outer border so they stay inside it.
        drawRect(graphics, 255, 255, 255, x + 1 + 8, y + 1 + 28, width - 3, height - 3, (byte) 1);
        drawRect(graphics, 90, 74, 8, x + 2 + 8, y + 2 + 28, width - 3, height - 3, (byte) 1);
        drawRect(graphics, 182, 182, 170, x + 2 + 8, y + 2 + 28, width - 3, height - 3, (byte) 0);
        // buttonImages[11] must be loaded before a frame is drawn.
        graphics.drawImage(buttonImages[11], x + 4 + 8 + offsetX, y + 5 + offsetY + 28, 20);
        graphics.drawImage(buttonImages[11], x + 8 + width - 5 + offsetX, y + 5 + offsetY + 28, 20);
        graphics.drawImage(buttonImages[11], x + 8 + 4 + offsetX, y + height - 6 + offsetY + 28, 20);
        graphics.drawImage(buttonImages[11], x + 8 + width - 5 + offsetX, y + height - 6 + offsetY + 28, 20);
    }

    /**
     * Draws a filled or outlined rectangle, or a line, in the given colour.
     * Types 3 and 4 use the alternative horizontal origin.
     */
    final void drawRect(Graphics graphics, int red, int green, int blue, int x, int y, int width, int height, byte type)
    {
        graphics.setColor(red, green, blue);
        // Type 2 and unknown types only set the colour and draw nothing.
        switch (type)
        {
            case 0:
                graphics.fillRect(x + offsetX, y + offsetY, width, height);
                return;
            case 1:
                graphics.drawRect(x + offsetX, y + offsetY, width, height);
                return;
            case 3:
                graphics.fillRect(x + mapOffsetX, y + offsetY, width, height);
                return;
            case 4:
                graphics.drawRect(x + mapOffsetX, y + offsetY, width, height);
                return;
            case 5:
                // For a line, width and height are the end point coordinates, not a size. Both
                // ends use offsetX.
                graphics.drawLine(x + offsetX, y + offsetY, width + offsetX, height + offsetY);
                break;
            default:
                break;
        }
    }
}
