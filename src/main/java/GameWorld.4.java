import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameWorld implements GameConstants {

	private final String[] levelFiles = {"tutorial.bin","tutorial.bin",
		"tutorial.bin","tutorial.bin","tutorial.bin",
			"tutorial.bin",			"level01.bin",
			"level02.bin","level03.bin","level02.bin",
			"level05.bin","level02.bin","level08.bin",
			"level05.bin","level12.bin"};
	private final byte[][] levelBlobs;
	private final int[][][] cellData;
	private final int[] levelOffsets2;
	private final int[][][] gridLayers;

	public static Player2 player;
	public static short offsetX = 0;
	public static short offsetY = 0;
	private static short moveDX = 0;
	private static short moveDY = 0;
	private static short cameraX = 0;
	private static short cameraY = 0;
	private static short cursorX = 0;
	private static short cameraShake = 0;
	private static short screenWidth = 176;
	private static short viewHeight = 208;	
	
	// the background buffer holds a few more tiles than fit on screen and wraps around
	private static int tilesAcross = (screenWidth/20+2); 
	
	private static int tilesDown = (viewHeight/20+2); 
	public static final int bufferWidth = tilesAcross*20;
	public static final int bufferHeight = tilesDown*20;
	public static Image bgImage = null;
	public static Painter bufferGraphics = null;
	private int playerTileX;
	private int playerTileY;
	private short lastTileX;
	private short lastTileY;
	private short[][] blockedTiles;
	private int pathIndex2;
	public static boolean busy = false;
	private boolean qActive;
	private int qStart;
	private int qNode;
	private boolean animating;
	public static int levelIndex = 6;
	public static int gridWidth = 0;
	public static int gridHeight = 0;
	private static byte[][] baseTiles = null;
	public static byte[][] cacheB = null;
	private static byte[][] bottomTiles = null;
	public static byte[][] cacheD = null;
	private static boolean hasMapData = false;
	private static int[][] mapData;
	int mode;
	public static Monster[] monsters;
	private static MapObject[] allies;
	private int activeActorIndex;
	private int minTileY;
	private int minTileX;
	private int maxTileY;
	private int maxTileX;
	private int viewTop;
	private int viewBottom;
	private int viewLeft;
	private int viewRight;
	private int extraValue;
	public boolean showMenu;
	private Vector drawList;
	private int defaultDepth;
	private boolean handlingEvent;
	private boolean cancelTransition;
	private int previousState;
	private int currentState;
	private int nextState;
	private int queuedState;
	private Vector activeTargets;
	private MenuScreen hud;
	private int eventValue;
	private static int globalCounter = 0;
	private int cooldown;
	private boolean inactive;
	private boolean moveStarted;
	private int lastItemSlot;
	private boolean dirty;
	private boolean defeated;
	public boolean confirmSelect;
	
	private void handleStateChange(int state) {
		handlingEvent = true;
		switch (state) {
		case 4: // '\004'
			if (!dirty)
				Game.audio.play(1, 5, 0);
			dirty = true;
			break;

		case 5: // '\005'
			planPath(player.posX, player.posY, 20);
			player.stop();
			break;

		case 7: // '\007'
			hud.openSelector();
			hud.setItemType(((player.inventory.count())));
			blockedTiles = null;
			busy = false;
			cameraX = 200;
			cameraY = 200;
			animating = true;
			planPath(player.posX, player.posY, 20);
			handlingEvent = false;
			showMenu = false;
			return;

		case 8: // '\b'
			((MenuScreen) (hud)).closeSelector();
			handlingEvent = false;
		case 9: // '\t'
			hud.beginSelect();
			hud.closeSelector();
			break;

		case 10: // '\n'
			((MenuScreen) (hud)).closeSelector();
			handlingEvent = false;
		case 24: // '\030'
			((MenuScreen) (hud)).closeSelector();
			break;

		case 11: // '\013'
			// monster selection
			hud.closeSelector();
			// The indices of active monsters are collected. With none active, noActive is set and
			// activeIndices keeps its old value.
			int[] ai = new int[monsters.length];
			int i = 0;
			player.noActive = false;
			for (int j = 0; j < monsters.length; j++)
				if (monsters[j].active) {
					ai[i] = j;
					i++;
				}
			if (i > 0) {
				player.activeIndices = new int[i];
				for (int j = 0; j < i; j++)
					player.activeIndices[j] = ai[j];
			} else {
				player.noActive = true;				
			}
			// assist summoning
			int k = 0;
			int[] ai1 = new int[allies.length];
			for (int l = 0; l < allies.length; l++)
				if (allies[l] != null && ((MapObject) (allies[l])).paused) {
					ai1[k] = l;
					k++;
				}
			if (k > 0) {

				player.activeIds = new int[k];

				for (int i1 = 0; i1 < k; i1++)
					player.activeIds[i1] = ai1[i1];
			}
			player.pendingItem = 0;
			player.locked = false;
			player.refreshState();
			planPath(player.posX, player.posY, 20);
			handlingEvent = false;
			Game.scene.setMode(4, -1);
			confirmSelect = false;
			return;

		case 12: // '\f'
			moveStarted = false;
			break;

		case 13: // '\r'
			if (currentState == 7)
				((MenuScreen) (hud)).closeSelector();
			if (currentState == 14 || currentState == 22 || currentState == 1) {
			} else {
				if (ItemTable.items[player.inventory.count()].kind == 0)
					player.setEquipped(ItemTable.items[player.inventory.count()].param);
				else
					player.setEquipped(3);
			}
			updateVisibility(10);
			refreshView();
			if (busy)
				advancePath();
			else
				handlingEvent = false;
			return;

		case 15: // '\017'
			Game.audio.stop();
			if (currentState != 22 && currentState != 17)
				((MenuScreen) (hud)).closeSelector();
			animating = true;
			planPath(player.posX, player.posY, 20);
			((MenuScreen) (hud)).openMenu();
			break;

		case 17: // '\021'
			((MenuScreen) (hud)).loadList(539);
			break;

		case 18: // '\022'
			if (mode == 0 && !defeated)
				updateStatusText();
			handlingEvent = false;
			return;

		case 20: // '\024'
			activeActorIndex = ((Monster) activeTargets.firstElement()).index;
			if (monsters[activeActorIndex].health <= 0)
				monsters[activeActorIndex].revive();
			planPath(monsters[activeActorIndex].posX, monsters[activeActorIndex].posY, 20*Game.gameSpeed);
			handlingEvent = false;
			if (currentState != 28) {
				Game.scene.selectedIndex = activeActorIndex;
			}
			return;

		case 22: // '\026'
			if (currentState != 13 && currentState != 14 && currentState != 15)
				((MenuScreen) (hud)).closeSelector();
			updateVisibility(10);
			moveDX = 0;
			moveDY = 0;
			animating = true;
			planPath(player.posX, player.posY, 20);
			break;

		case 26: // '\032'
			cooldown = 40;
			break;

		default:
			break;
		}
		handlingEvent = false;
	}

	private void handleAction(int action)
	{
		cancelTransition = true;
		switch(action)
		{
			case 1: 
				hud.clearMessages();
				cancelTransition = false;
				break;

			case 3: 
				if(inactive)
				{
					loadLevel(levelFiles[levelIndex]);
					startStage(0);
					redrawUnit(levelIndex);
					inactive = false;
				}
				cancelTransition = false;
				break;

			case 4: 
				cancelTransition = false;
				break;

			case 7: 
				cameraX = 0;
				cameraY = 0;
				showMenu = false;
				cancelTransition = false;
				break;
				
			case 11: 
				// player center
				centerOnPoint(player.posX, player.posY);
				player.setPath(player.pathBuffer);
				player.activeIndices = null;
				player.activeIds = null;
				cancelTransition = false;
				break;

			case 15: 
				if(nextState != 25 && currentState != 25 && currentState != 17 && nextState != 17)
				Game.audio.play(1, GameConstants.fontColors[levelIndex], -1);
				hud.closeMenu();
				if(nextState == 23)
				{
					Game.scene.inputLocked = false;
					if(lastItemSlot != -1)
					{
						if(ItemTable.items[lastItemSlot].kind == 10)
						lastItemSlot = -1;
						nextState = 5;
					} else
					{
						activeTargets.removeElement(player);
						if(activeTargets.isEmpty())
						{
							activeTargets.addElement(player);
							
						} else
						{
						
							insertSorted2(player);
						}
					}
				}
				cancelTransition = false;
				break;

			case 17: 
				hud.clearList();
				cancelTransition = false;
				break;

			case 20: 
				if(nextState == 23 && monsters[activeActorIndex].done)
				{
					Monster li = (Monster)activeTargets.firstElement();
					activeTargets.removeElementAt(0);
					insertSorted2(li);
				}
				cancelTransition = false;
				break;

			case 25: 
				showMenu = false;
				cancelTransition = false;
				break;

			case 27: 
				hud.clearMessages();
				cancelTransition = false;
				break;
				
					default: 
					cancelTransition = false;
					break;
				}
		player.update(0);
		Game.refreshScreen();
	}

	// keeps the target list ordered by depth and renumbers the entries
	private void insertSorted2(Coords li) {
		int i = li.velocityY;
		Coords li1 = (Coords) activeTargets.firstElement();
		activeTargets.trimToSize();
		// This is an insertion by velocityY, and scale is renumbered from 1 for every entry
		// passed. A tie goes after existing entries with the same key. The list must not be empty,
		// or firstElement throws.
		if (i < li1.velocityY) {
			activeTargets.insertElementAt(li, 0);
			li.scale = 1;
		} else {
			int j;
			for (j = 0; j < activeTargets.size(); j++) {
				Coords li2 = (Coords) activeTargets.elementAt(j);
				if (i < li2.velocityY) {
					activeTargets.insertElementAt(li, j);
					li.scale = j + 1;
					break;
				}
				li2.scale = j + 1;
			}

			if (j == activeTargets.size()) {
				activeTargets.addElement(li);
				li.scale = j + 1;
			}
		}
	}

	private void scrollBy(int i, int j) {
		if (i > 0) {
			// While moveDX holds overshoot from the opposite edge, scrolling pays it off first.
			// Only the part that remains after moveDX crosses zero reaches offsetX.
			if (moveDX < -cameraX) {
				moveDX += i;
				if (moveDX > 0) {
					offsetX += moveDX;
					moveDX = 0;
				}
			} else {
				offsetX += i;
				int k;
				// Overshoot past the right edge (map width in pixels minus screen width, plus the
				// cameraX margin) goes into moveDX instead of offsetX. A later scroll in the
				// opposite direction uses up that debt before the view moves again.
				if ((k = (offsetX - (gridWidth * 20 - screenWidth + cameraX))) > 0) {
					moveDX += k;
					offsetX -= k;
				}
			}
		} else if (i < 0) {
			if (moveDX > cameraX) {
				moveDX += i;
				if (moveDX < 0) {
					offsetX += moveDX;
					moveDX = 0;
				}
			} else {
				offsetX += i;
				// The view is pinned at -cameraX. With cameraX = 200 set by state 7 the view may
				// show up to 200 px of blank area beyond the left edge.
				if (offsetX < -cameraX) {
					moveDX += offsetX;
					offsetX = (short) -cameraX;
				}
			}
		}
		if (j > 0) {
			if (moveDY < -cameraY) {
				moveDY += j;
				if (moveDY > 0) {
					offsetY += moveDY;
					moveDY = 0;
				}
			} else {
				offsetY += j;
				int l;
				if ((l = (offsetY - (gridHeight * 20 - viewHeight + cameraY))) > 0) {
					moveDY += l;
					offsetY -= l;
				}
			}

		} else if (j < 0) {
			if (moveDY > cameraY) {
				moveDY += j;
				if (moveDY < 0) {
					offsetY += moveDY;
					moveDY = 0;
				}
			} else {
				offsetY += j;
				if (offsetY < -cameraY) {
					moveDY += offsetY;
					offsetY = (short) -cameraY;
				}
			}
		}
		refreshView();
	}

	private void centerOnPoint(int i, int j) {
		moveDX = 0;
		moveDY = 0;
		// This converts a world point to the scroll delta that puts it at the screen centre.
		// Example: with offsetX = 0 and screenWidth = 176, a point at x = 100 gives 100 - 88 + 20
		// = 32.
		i = i - offsetX - ((((screenWidth)) >> 1));
		i += 20;
		j = j - offsetY - ((((viewHeight)) >> 1));
		scrollBy(i, j);
	}

	private void snapToSide(int i, int j, int k) {
		moveDX = 0;
		moveDY = 0;
		switch (k) {
		case 1: // '\001'
			centerOnPoint(i, j - 60);
			return;

		case 4: // '\004'
			centerOnPoint(i, j + 20);
			return;

		case 8: // '\b'
			centerOnPoint(i + 40, j);
			return;

		case 2: // '\002'
			centerOnPoint(i - 40, j);
			return;

		default:
			return;
		}
	}

	private void glideToSide(int i, int j, int k, int l) {
		moveDX = 0;
		moveDY = 0;
		switch (k) {
		case 2: // '\002'
			planPath(i - 40, j, l);
			return;

		case 1: // '\001'
			planPath(i, j - 60, l);
			return;

		case 4: // '\004'
			planPath(i, j + 20, l);
			return;

		case 8: // '\b'
			planPath(i + 40, j, l);
			return;

		default:
			return;
		}
	}

	// builds a line of camera positions from the current view centre to (i, j), one entry per k pixels
	private void planPath(int i, int j, int k) {
		// The start is the current view centre, shifted 20 px left to match centerOnPoint, which
		// adds 20 back. Without the shift each step would drift the camera 20 px to the right.
		int l = offsetX + ((((screenWidth)) >> 1)) - 20;
		int i1 = offsetY + ((((viewHeight)) >> 1));
		// When the view already hangs past the left or top margin, the target moves by that
		// overhang and is kept at least half a screen inside the margin. This stops the glide from
		// pulling further out of bounds.
		if (offsetX < -cameraX)
			if ((i = (i + -cameraX + offsetX)) < cameraX + ((((screenWidth)) >> 1)) - 20)
				i = cameraX + ((((screenWidth)) >> 1)) - 20;
		if (offsetY < -cameraY)
			if ((j = (j + -cameraY + offsetY)) < cameraY + ((((viewHeight)) >> 1)))
				j = cameraY + ((((viewHeight)) >> 1));
		if (offsetX + screenWidth > gridWidth * 20 + cameraX)
			if ((i = (i - (offsetX + screenWidth - gridWidth * 20 - cameraX))) + screenWidth
					- ((((screenWidth)) >> 1)) > gridWidth * 20 + cameraX - 20)
				i = gridWidth * 20 + cameraX - ((((screenWidth)) >> 1)) - 20;
		if (offsetY + viewHeight > gridHeight * 20 + cameraY)
			if ((j = (j - (offsetY + viewHeight - gridHeight * 20 - cameraY))) + viewHeight
					- ((((viewHeight)) >> 1)) > gridHeight * 20 + cameraY)
				j = gridHeight * 20 + cameraY - ((((viewHeight)) >> 1));
		int j1 = i - l;
		int k1 = j - i1;
		int l1 = Math.abs(j1);
		int i2 = Math.abs(k1);
		// A zero-length move allocates no path and leaves busy as it was. It only refreshes the
		// visible tile range.
		if (l1 == 0 && i2 == 0) {
			refreshView();
			return;
		}
		// A repeat request for the same target is ignored unless animating is set. The states that
		// reset the camera set animating so the path is rebuilt even when the target is unchanged.
		if (!animating && i == qStart && j == qNode)

			return;
		int signX = sign(j1);
		int signY = sign(k1);
		int j2 = i2 >> 1;
		int k2 = l1 >> 1;
		int l2 = l;
		int i3 = i1;
		if (l1 >= i2) {
			// There are l1/k + 1 slots so that the last one can always hold the exact target,
			// which is set after the loop. Example: l1 = 100, k = 20 gives 6 slots, with slot 5
			// forced to (i, j).
			blockedTiles = new short[l1 / k + 1][2];
			for (int j3 = 0; j3 < l1; j3++) {
				k2 += i2;
				if (k2 >= l1) {
					k2 -= l1;
					i3 += signY;
				}
				// Bresenham step along the longer axis: the error term k2 gains the minor delta
				// each pixel and, on passing l1, moves one pixel on the minor axis. Example: a 100
				// px x, 40 px y move raises y on about 40 of the 100 steps.
				l2 += signX;
				// A point is stored every k/2 pixels but indexed by j3/k, so the second write in
				// each k-pixel span overwrites the first. With k = 20 it writes at 0 and 10 into
				// slot 0, then at 20 and 30 into slot 1.
				if (j3 % (k > 1 ? (k >> 1) : 1) == 0) {
					blockedTiles[j3 / k][0] = (short) l2;
					blockedTiles[j3 / k][1] = (short) i3;
				}
			}

		} else {
			blockedTiles = new short[i2 / k + 1][2];
			for (int k3 = 0; k3 < i2; k3++) {
				j2 += l1;
				if (j2 >= i2) {
					j2 -= i2;
					l2 += signX;
				}
				i3 += signY;
				if (k3 % (k > 1 ? (k >> 1) : 1) == 0) {
					blockedTiles[k3 / k][0] = (short) l2;
					blockedTiles[k3 / k][1] = (short) i3;
				}
			}

		}
		if (blockedTiles != null) {
			pathIndex2 = 0;
			blockedTiles[blockedTiles.length - 1][0] = (short) i;
			blockedTiles[blockedTiles.length - 1][1] = (short) j;
			qStart = i;
			qNode = j;
			animating = false;
			busy = true;
		}
	}

	private void advancePath() {
		if (busy) {
			// Each call moves the camera to the next point on the path. After the last point, busy
			// is cleared and the path is released.
			centerOnPoint(blockedTiles[pathIndex2][0], blockedTiles[pathIndex2][1]);
			pathIndex2++;
			if (pathIndex2 >= blockedTiles.length) {
				pathIndex2 = 0;
				busy = false;
				blockedTiles = null;
				qActive = false;
			}
		}
	}

	private void refreshView() {
		// Close to the origin, the first visible tile is 0 and the last one is taken from the
		// visible width. Further in, one tile of margin is kept on each side and the range is
		// clamped to the grid. Example: offsetX = 45 gives tiles 1 to 11.
		if (offsetX < 20) {
			minTileX = 0;
			maxTileX = minTileX + (screenWidth + offsetX) / 20 + 1;
		} else {
			minTileX = offsetX / 20 - 1;
			maxTileX = minTileX + (screenWidth / 20) + 2;
			if (maxTileX >= gridWidth)
				maxTileX = gridWidth - 1;
		}
		if (offsetY < 20) {
			minTileY = 0;
			maxTileY = minTileY + (viewHeight + offsetY) / 20 + 1;
		} else {
			minTileY = offsetY / 20 - 1;
			maxTileY = minTileY + viewHeight / 20 + 2;
			if (maxTileY >= gridHeight)
				maxTileY = gridHeight - 1;
		}
		player.refreshRender();
		for (int i = 0; i < monsters.length; i++)
			monsters[i].refresh();
		if (bgImage == null)
			bgImage = Image.createImage(bufferWidth, bufferHeight);
		if (bufferGraphics == null)
			bufferGraphics = new Painter(bgImage.getGraphics());
		updateGroundState();
		int tileX = offsetX / 20;
		int tileY = offsetY / 20;
		// redraw the buffer columns that scrolled into view
		if (tileX != lastTileX) {
			int from;
			int end;
			// The background buffer wraps around, so only the columns that just scrolled in are
			// redrawn. If the jump is wider than the buffer, the redraw is capped at tilesAcross
			// columns. The loops use != and depend on from never passing end.
			if (tileX < lastTileX) {
				from = tileX;
				end = lastTileX;
				if (tileX + tilesAcross < end)
					end = tileX + tilesAcross;
			} else {
				from = lastTileX + tilesAcross;
				end = tileX + tilesAcross;
				if (tileX < 0)
					from += tileX;
			}
			for (; from != end; from++) {
				int rowEnd = tileY + tilesDown;
				for (int row = tileY; row != rowEnd; row++)
					redrawTile(from, row);
			}
			lastTileX = (short) tileX;
		}
		// redraw the buffer rows that scrolled into view
		if (tileY != lastTileY) {
			int from;
			int end;
			if (tileY < lastTileY) {
				from = tileY;
				end = lastTileY;
				if (tileY + tilesDown < end)
					end = tileY + tilesDown;
			} else {
				from = lastTileY + tilesDown;
				end = tileY + tilesDown;
				if (tileY < 0)
					from += tileY;
			}
			for (; from != end; from++) {
				int colEnd = tileX + tilesAcross;
				for (int col = tileX; col != colEnd; col++)
					redrawTile(col, from);
			}
			lastTileY = (short) tileY;
		}
		// This is the scroll position inside the wrapping buffer, where the drawing of the buffer
		// starts. Negative offsets are counted back from the buffer's end. Example: offsetX = 200
		// with bufferWidth 220 gives 200, and offsetX = 240 gives 20.
		if (tileX < 0)
			playerTileX = bufferWidth + offsetX;
		else
			playerTileX = offsetX % bufferWidth;
		if (tileY < 0)
			playerTileY = bufferHeight + offsetY;
		else
			playerTileY = offsetY % bufferHeight;
		viewTop = minTileY * 20 - 1;
		viewBottom = maxTileY * 20 + 1;
		viewLeft = minTileX * 20 - 1;
		viewRight = maxTileX * 20 + 1;
		drawList.removeAllElements();
		defaultDepth = 10000;
		if (player.posX >= viewLeft && player.posX <= viewRight
				&& player.posY >= viewTop && player.posY <= viewBottom) {
			insertSorted(player);
			int l = player.posY / 20;
			int m = player.posX / 20;
			for (int k = l - 2; k < l + 2; k++) {
				for (int i1 = m - 1; i1 < m + 3; i1++)
					if (k > 0 && k < gridHeight && i1 > 0 && i1 < gridWidth) {
						if (cacheB[k][i1] != -1)
							insertSorted(new Coords(i1 * 20, k * 20, (k + (cacheD[k][i1] & 0xf) + 1)
									* 20, cacheB[k][i1]));
						// Bottom tiles near the player are hidden while state 13 is shown, or
						// state 22 is shown right after it, when map data exists. In that case the
						// grid overlay below supplies them.
						if (((currentState != 13 && (currentState != 22 || previousState != 13))
								|| !hasMapData)
								&& bottomTiles[k][i1] != -1)
							insertSorted(new Coords(i1 * 20, k * 20, 10000,
									bottomTiles[k][i1]));
					}

			}

			if ((currentState == 13 || nextState == 13
					|| (currentState == 22 && previousState == 13))
					&& hasMapData && player.grid != null) {
				for (int j1 = 0; j1 < player.grid.length; j1++) {
					for (int k1 = 0; k1 < player.grid[j1].length; k1++)
						if (player.grid[j1][k1][0] > -2) {
							// Each grid cell covers a 2x2 block of tiles, offset by the player's
							// grid origin. The range checks keep l1+1 and i2+1 inside the map and
							// inside the buffered window.
							int l1 = (j1 << 1) + player.offsetX;
							int i2 = (k1 << 1) + player.offsetY;
							if (l1 >= lastTileY && l1 < lastTileY + tilesDown
									&& i2 >= lastTileX
									&& i2 < lastTileX + tilesAcross
									&& l1 > 0
									&& l1 < gridHeight - 1
									&& i2 > 0
									&& i2 < gridWidth - 1) {
								if (bottomTiles[l1][i2] != -1)
									insertSorted(new Coords(i2 * 20, l1 * 20, 10000,
											bottomTiles[l1][i2]));
								if (bottomTiles[l1 + 1][i2] != -1)
									insertSorted(new Coords(i2 * 20, (l1 + 1) * 20, 10000,
											bottomTiles[l1 + 1][i2]));
								if (bottomTiles[l1][i2 + 1] != -1)
									insertSorted(new Coords((i2 + 1) * 20, l1 * 20, 10000,
											bottomTiles[l1][i2 + 1]));
								if (bottomTiles[l1 + 1][i2 + 1] != -1)
									insertSorted(new Coords((i2 + 1) * 20, (l1 + 1) * 20, 10000,
											bottomTiles[l1 + 1][i2 + 1]));
							}
						}
				}

			}
		}

		for (int i = 0; i < monsters.length; i++)
			if (monsters[i].posX >= viewLeft
					- monsters[i].leftReach
					&& monsters[i].posX <= viewRight
					+ monsters[i].rightReach
					&& monsters[i].posY >= viewTop
					- monsters[i].upReach
					&& monsters[i].posY <= viewBottom
					+ monsters[i].downReach) {
				insertSorted(monsters[i]);
				addTilesNear(monsters[i]);
			}

		// Index 0 of allies is never drawn here. Kind 91 is only drawn when mapData[0][0] is 0 or
		// 1.
		for (int i = 1; i < allies.length; i++)
			if (allies[i] != null
					&& allies[i].posX >= viewLeft
							- allies[i].cooldown
							&& allies[i].posX <= viewRight
							&& allies[i].posY >= viewTop
									- allies[i].duration
									&& allies[i].posY <= viewBottom)
				if (allies[i].kind == 91) {
					if (mapData[0][0] == 0 || mapData[0][0] == 1) {
						insertSorted(allies[i]);
						addTilesNear(allies[i]);
					}
				} else {
					insertSorted(allies[i]);
					addTilesNear(allies[i]);
				}
	}

	private void addTilesNear(Coords sprite) {

			int l = sprite.posY / 20;
			int m = sprite.posX / 20;
			for (int k = l - 2; k < l + 3; k++) {
				for (int i1 = m - 1; i1 < m + 4; i1++)
					if (k > 0 && k < gridHeight && i1 > 0 && i1 < gridWidth) {
						if (cacheB[k][i1] != -1)
							insertSorted(new Coords(i1 * 20, k * 20, (k + (cacheD[k][i1] & 0xf) + 1)
									* 20, cacheB[k][i1]));
						if (bottomTiles[k][i1] == -1)
							continue;
						insertSorted(new Coords(i1 * 20, k * 20, 10000,
								bottomTiles[k][i1]));
					}
			}

	}

	private static void redrawTile(int x, int y) {
			// Tile coordinates wrap into the buffer in the same way: column 12 with tilesAcross =
			// 10 lands at px 40, and column -1 lands at px 180.
			int px = x >= 0 ? (x % tilesAcross) * 20
					: (tilesAcross + x) * 20;
			int py = y >= 0 ? (y % tilesDown) * 20
					: (tilesDown + y) * 20;
			bufferGraphics.setClip(px, py, 20, 20);
			bufferGraphics.setColor(0);

			// tiles outside the map are filled
			if (y < 0 || x < 0 || x >= gridWidth || y >= gridHeight)
				bufferGraphics.fillRect(px, py, 20, 20);

	}

	public static void releaseBuffers() {
		bufferGraphics = null;
		bgImage = null;
	}

	private void updateGroundState() {
		if (!player.onGround) {
			if (bottomTiles[player.tileRow][player.tileCol] != -1) {
				setLight(true);
				player.setTile(player.tileRow, player.tileCol);
			} else if (((player.tileRow - 1 > 0) && bottomTiles[player.tileRow - 1][player.tileCol] != -1)) {
				setLight(true);
				player.setTile(player.tileRow - 1, player.tileCol);
			}
		}
		// The player leaves the ground only when all four tiles of the 2x2 block are empty. This
		// reads row tileRow-1 and column tileCol+1 without bounds checks.
		if (player.onGround)
			if (bottomTiles[player.tileRow][player.tileCol] == -1
					&& bottomTiles[player.tileRow - 1][player.tileCol] == -1
					&& bottomTiles[player.tileRow - 1][player.tileCol + 1] == -1
					&& bottomTiles[player.tileRow][player.tileCol + 1] == -1) {
				setLight(false);
				player.onGround = false;
			}
	}

}
