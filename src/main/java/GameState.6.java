import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the 8x7 tile board and the status panel. Every image uses anchor 20 (TOP|LEFT)
 * unless stated, and each cell is 20 px square with its origin at (8 + mapOffsetX, 6 + offsetY).
 */
public final class GameState extends FullCanvas {
	// Slides an actor one step toward its next tile and toggles its walk frame.
	final void updateUnits(byte index)
	{
		// Only actors that are mid-slide move. slideLimit must be an exact multiple of slideStep,
		// or the equality tests below never match and the tile index never changes.
		if(data.slideX[index] != 0 || data.slideY[index] != 0)
		{
			// Frames 1-2 slide up, 3-4 down, 5-6 left, 7-8 right. Reaching the limit resets the
			// pixel offset and commits the move to rows or columns.
			switch(data.frames[index])
			{
			case 1:
			case 2:
				if(data.slideY[index] == -data.slideLimit[index])
				{
					data.slideY[index] = 0;
					data.rows[index]--;
				} else
					data.slideY[index] = (short)(data.slideY[index] - data.slideStep[index]);
				break;

			case 3:
			case 4:
				if(data.slideY[index] == data.slideLimit[index])
				{
					data.slideY[index] = 0;
					data.rows[index]++;
				} else
					data.slideY[index] = (short)(data.slideY[index] + data.slideStep[index]);
				break;

			case 5:
			case 6:
				if(data.slideX[index] == -data.slideLimit[index])
				{
					data.slideX[index] = 0;
					data.columns[index]--;
				} else
					data.slideX[index] = (short)(data.slideX[index] - data.slideStep[index]);
				break;

			case 7:
			case 8:
				if(data.slideX[index] == data.slideLimit[index])
				{
					data.slideX[index] = 0;
					data.columns[index]++;
				} else
					data.slideX[index] = (short)(data.slideX[index] + data.slideStep[index]);
				break;

			default:
				break;
			}
			// Alternates between baseFrames and baseFrames + 1 on each step to animate walking.
			if(data.baseFrames[index] == data.frames[index])
				data.frames[index]++;
			else
				data.frames[index]--;
			// The rest position is updated only once both offsets are back at zero, so it always
			// holds a whole tile.
			if(data.slideX[index] == 0 && data.slideY[index] == 0)
			{
				data.restColumns[index] = data.columns[index];
				data.restRows[index] = data.rows[index];
			}
		}
	}

	/**
	 * Clears sprites 0-32 and only the first 8 board images, then asks for collection so the
	 * memory can be reused before new images load.
	 */
	private void releaseImages()
	{
		for(byte index = 0; index < 33; index ++)
		{
			if(index <= 7)
				directionImages[index] = null;
			screenImages[index] = null;
		}

		System.gc();
	}

	private void drawBoard(Graphics g)
	{
		// tileMap is indexed [row][column], the reverse of drawCell's argument order.
		for(short column = 0; column < 8; column += 1)
            for(short row = 0; row < 7; row += 1)
                drawCell(g, column, row, tileMap[row][column]);

	}

	private void drawCell(Graphics g, short column, short row, short tile)
	{
		switch(screenState)
		{
		// Modes other than 5 and 0 draw no cells.
		default:
			break;

		case 5: // '\005'
			if(stageId == 0 && (tile >= 0 && tile <= 4 || tile == 17 || tile == 18))
			{
				g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile >= 22 && tile <= 28 || tile == 35)
			{
				// Tiles 22 and 23 in tile sets 4 and 5 get sprite 4 underneath, because they are
				// overlays.
				if((stageId == 5 || stageId == 4) && (tile == 23 || tile == 22))
					g.drawImage(screenImages[4], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				if(tile == 35)
					g.drawImage(buttonImages[16], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				else
					g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile >= 39 && tile <= 49)
			{
				// Sprite 26 is the base of tiles 39-49. Edge pieces are then added per tile, with
				// the right edge at +26 px and the bottom edge at +25 px.
				g.drawImage(screenImages[26], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				if(tile == 39 || tile == 44 || tile == 45 || tile == 46)
					g.drawImage(screenImages[37], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				if(tile == 40 || tile == 41 || tile == 45 || tile == 47)
					g.drawImage(screenImages[35], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				if(tile == 40 || tile == 42 || tile == 46 || tile == 48)
					g.drawImage(screenImages[35], column * 20 + 14 + 12 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				if(tile == 39 || tile == 43 || tile == 47 || tile == 48)
					g.drawImage(screenImages[36], column * 20 + 8 + mapOffsetX, row * 20 + 15 + 10 + offsetY, 20);
			} else
			if(tile >= 80 && tile <= 83)
			{
				if(counterFlag == 3 || counterFlag == 2)
				{
					g.drawImage(screenImages[22], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				} else
				{
					g.drawImage(screenImages[4], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					g.drawImage(buttonImages[16], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				}
			} else
			if(counterFlag == 2 && tile == 13)
			{
				g.setColor(0, 0, 0);
				g.fillRect(column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20, 20);
				g.drawImage(screenImages[10], column * 20 + 8 + 19 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(counterFlag == 2 && tile == 14)
			{
				g.setColor(0, 0, 0);
				g.fillRect(column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20, 20);
				g.drawImage(screenImages[10], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if((counterFlag == 2 || counterFlag == 3) && tile == 21)
			{
				g.setColor(0, 0, 0);
				g.fillRect(column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20, 20);
			} else
			if(stageId == 3 && (tile == 4 || tile == 12))
			{
				if(tile == 4)
				{
					g.drawImage(screenImages[0], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					g.drawImage(screenImages[11], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				} else
				if(hud.deadFlags[5] != 0)
					g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile >= 50 && tile != 99)
			{
				g.drawImage(screenImages[4], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				// Tiles from 50 up (but not 99) pick one extra image per 5 values, e.g. tile 62
				// uses extraImages[2].
				g.drawImage(hud.extraImages[(tile - 50) / 5], column * 20 + 8 + 2 + mapOffsetX, row * 20 + 3 + 6 + offsetY, 20);
			} else
			{
				if(tile == 29 || tile == 99)
					g.drawImage(screenImages[8], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				if(stageId == 4 && tile == 10)
				{
					// Draws the sprite of the cell above, clipped to this cell, so this case needs
					// row >= 1. The clip is then restored to the full screen plus the 16 px panel
					// strip.
					g.setClip(column * 20 + 8 + offsetX, row * 20 + 6 + offsetY, 20, 20);
					g.drawImage(screenImages[tileMap[row - 1][column]], column * 20 + 8 + mapOffsetX, (row - 1) * 20 + 6 + offsetY, 20);
					g.setClip(0, 0, screenWidth2, screenHeight + 16);
				} else
				{
					if(tile == 99)
					{
						g.drawImage(screenImages[29], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
						if(animState == 0)
							g.drawImage(grounds[8], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					} else
					{
						g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					}
					if(counterFlag == 0 && (tile == 33 || tile == 20 || tile == 21))
						g.drawImage(cursorImages2[10], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
					// In tile set 4 the four hit-point icons sit at fixed positions near the top,
					// independent of this cell.
					if(stageId == 4)
					{
						if(hud.hitPoints[0] != 0)
							g.drawImage(hud.iconImages[8], 37 + mapOffsetX, 13 + offsetY, 20);
						if(hud.hitPoints[1] != 0)
							g.drawImage(hud.iconImages[8], 75 + mapOffsetX, 13 + offsetY, 20);
						if(hud.hitPoints[2] != 0)
							g.drawImage(hud.iconImages[8], 95 + mapOffsetX, 13 + offsetY, 20);
						if(hud.hitPoints[3] != 0)
							g.drawImage(hud.iconImages[8], 134 + mapOffsetX, 13 + offsetY, 20);
					}
				}
			}
			break;

		case 0: // '\0'
			// Composite values stack an overlay sprite on top of a base sprite.
			if(tile < 0)
			{
				// Negative values encode base = |tile| / 50 - 1 and overlay = |tile| % 50, e.g.
				// -153 draws sprite 2, then sprite 3.
				g.drawImage(screenImages[Math.abs(tile) / 50 - 1], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				g.drawImage(screenImages[Math.abs(tile) % 50], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile > 0 && tile <= 50)
			{
				g.drawImage(screenImages[tile], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			if(tile > 50 && tile < 2000)
			{
				// Same split for 51-1999: 153 draws sprite 2, then sprite 3 on top.
				g.drawImage(screenImages[tile / 50 - 1], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				g.drawImage(screenImages[tile % 50], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
			} else
			{
				// From 2000 up the base is tile / 2000 - 1, so 2001 through 2109 all use sprite 0.
				// The case then adds small sprite 6 or 7 pieces at +1/+9/+10 px offsets.
				g.drawImage(screenImages[tile / 2000 - 1], column * 20 + 8 + mapOffsetX, row * 20 + 6 + offsetY, 20);
				switch(tile)
				{
				case 2001:
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX + 9, row * 20 + 1 + 6 + offsetY, 20);
					break;

				case 2002:
				case 2003:
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX, row * 20 + 10 + 6 + offsetY, 20);
					break;

				case 2010:
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX + 9, row * 20 + 10 + 6 + offsetY, 20);
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX, row * 20 + 1 + 6 + offsetY, 20);
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX, row * 20 + 10 + 6 + offsetY, 20);
					break;

				case 2012:
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX + 9, row * 20 + 10 + 6 + offsetY, 20);
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX, row * 20 + 1 + 6 + offsetY, 20);
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX, row * 20 + 10 + 6 + offsetY, 20);
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX + 9, row * 20 + 1 + 6 + offsetY, 20);
					break;

				case 2015:
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 1, row * 20 + 1 + 6 + offsetY, 20);
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 9, row * 20 + 1 + 6 + offsetY, 20);
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 1, row * 20 + 10 + 6 + offsetY, 20);
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX + 9, row * 20 + 10 + 6 + offsetY, 20);
					break;

				case 2016:
					g.drawImage(screenImages[6], column * 20 + 8 + mapOffsetX, row * 20 + 1 + 6 + offsetY, 20);
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 10, row * 20 + 1 + 6 + offsetY, 20);
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 9, row * 20 + 10 + 6 + offsetY, 20);
					break;

				case 2103:
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 9, row * 20 + 10 + 6 + offsetY, 20);
					break;

				case 2109:
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 1, row * 20 + 10 + 6 + offsetY, 20);
					g.drawImage(screenImages[7], column * 20 + 8 + mapOffsetX + 9, row * 20 + 10 + 6 + offsetY, 20);
					break;

				default:
					break;
				}
			}
			break;
		}
	}

	private void drawPanel(Graphics g)
	{
		// pendingAction 0 forces a full redraw. It is set to 1 at the end, so later calls repaint
		// only the gauges whose cached value changed.
		if(pendingAction == 0)
		{
			g.drawImage(frameImages[0], 0 + offsetX, 0 + offsetY - 22, 20);
			// Header mode 1 blacks out the top 12 px, over the part of frameImages[0] that was
			// drawn 22 px above offsetY.
			if(stat == 1)
			{
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth2, 12);
			}
			g.drawImage(frameImages[2], 0 + offsetX, 6 + offsetY, 20);
			g.drawImage(frameImages[1], 168 + offsetX, 6 + offsetY, 20);
			g.drawImage(frameImages[4], 0 + offsetX, 146 + offsetY, 20);
			g.drawImage(frameImages[3], 152 + offsetX, 146 + offsetY, 20);
			g.drawImage(otherSet, 24 + offsetX, 146 + offsetY, 20);
		}
		// evtTriggerID caches the last drawn values: [0] health, [1] stats[2], [2] weapon, [3]
		// weaponEnergy[3], [4] weaponEnergy[0], [6] stats[0], [7] stats[1]. oldScore caches the
		// score.
		if(pendingAction == 0 || evtTriggerID[0] != data.health[0])
		{
			// Layers run from the 39-wide grey track to the maximum value to the current value.
			// The current value has to be drawn last to stay visible.
			drawRect(g, 82, 82, 82, 45, 151, 39, 2, (byte)0);
			drawRect(g, 182, 182, 170, 45, 151, data.health[1], 2, (byte)0);
			drawRect(g, 255, 0, 0, 45, 151, data.health[0], 2, (byte)0);
			evtTriggerID[0] = data.health[0];
		}
		if(pendingAction == 0 || evtTriggerID[1] != data.stats[2])
		{
			drawRect(g, 82, 82, 82, 45, 160, 39, 2, (byte)0);
			drawRect(g, 182, 182, 170, 45, 160, data.stats[3], 2, (byte)0);
			drawRect(g, 73, 182, 0, 45, 160, data.stats[2], 2, (byte)0);
			evtTriggerID[1] = data.stats[2];
		}
		if(pendingAction == 0 || evtTriggerID[2] != data.weapon || evtTriggerID[3] != data.weaponEnergy[3])
		{
			drawRect(g, 82, 66, 0, 97, 150, 32, 6, (byte)0);
			drawRect(g, 115, 107, 90, 97, 156, 32, 7, (byte)0);
			if(data.weaponInfo[data.weapon] == 2)
				g.drawImage(buttonImages[10], mapOffsetX + 73 + 24, 150 + offsetY, 20);
			// Weapons 1 and 2 show an energy bar. Other weapons show a count from
			// weaponInfo[weapon + 7], but only when weaponInfo[weapon] is 2.
			if(data.weapon != 1 && data.weapon != 2)
			{
				if(data.weaponInfo[data.weapon] == 2)
				{
					g.drawImage(buttonImages[5], mapOffsetX + 80 + 24, 158 + offsetY, 20);
					drawNumber(g, data.weaponInfo[data.weapon + 7], (short)124, (short)158);
				}
			} else
			{
				drawRect(g, 0, 0, 0, 99, 158, 28, 4, (byte)0);
				drawRect(g, 82, 82, 82, 100, 159, 26, 2, (byte)0);
				drawRect(g, 0, 255, 255, 100, 159, data.weaponEnergy[3], 2, (byte)0);
			}
			evtTriggerID[2] = (short)data.weapon;
			evtTriggerID[3] = data.weaponEnergy[3];
		}
		if(pendingAction == 0 || evtTriggerID[4] != data.weaponEnergy[0])
		{
			if(data.weaponInfo[data.weapon] == 2)
				g.drawImage(buttonImages[12], mapOffsetX + 109 + 5 + 24, 156 + offsetY, 3);
			evtTriggerID[4] = data.weaponEnergy[0];
		}
		// The bottom row of counters and the score is drawn only when the visible height reaches
		// 143 px.
		if(screenHeight + 16 >= 143)
		{
			if(pendingAction == 0 || evtTriggerID[6] != data.stats[0])
			{
				drawRect(g, 182, 182, 170, 53, 170, 17, 5, (byte)0);
				drawNumber(g, data.stats[0], (short)70, (short)170);
				evtTriggerID[6] = data.stats[0];
			}
			if(pendingAction == 0 || evtTriggerID[7] != data.stats[1])
			{
				drawRect(g, 182, 182, 170, 76, 170, 17, 5, (byte)0);
				drawNumber(g, data.stats[1], (short)93, (short)170);
				evtTriggerID[7] = data.stats[1];
			}
			if(pendingAction == 0 || oldScore != data.score)
			{
				drawRect(g, 182, 182, 170, 104, 170, 46, 5, (byte)0);
				drawNumber(g, data.score, (short)147, (short)170);
				oldScore = data.score;
			}
		}
		pendingAction = 1;
	}
}
