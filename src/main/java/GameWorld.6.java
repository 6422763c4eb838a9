import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameWorld implements GameResources {

	private boolean loaded = false;

	private final byte[][] mapData;

	private final int[][][] levels;

	private final int[] initialWorld;

	private Vector collectedItems;

	private final int[][][] pickupSpots;

	private final int[][][] scriptBlocks;

	public static Player2 player;
	public static short offsetX = 0;
	public static short offsetY = 0;

	private static short moveDY = 0;

	private static short cameraY = 0;

	public static final int bufferWidth = GameWorld.tileColumns * 20;

	public static Image bgImage = null;

	private short lastTileY;

	private short[][] blockedTiles;

	private boolean hasPendingEvent;

	public static int levelIndex = 6;

	private static int[][] activeGrid;

	private int deathCount;

	public static boolean finished = false;

	public static Monster[] monsters;

	private static MapObject[] allies;

	private int currentStep;

	private int currentState;

	private int nextState;

	private int cachedX;

	private Vector activeTargets;

	private MenuScreen hud;

	private static int alarmTimer = 0;
	private static int alertCooldown = 0;
	private static boolean alarmSounded = false;
	private int delayFrames;
	private String statusText;
	private int messageTimer;
	private int[][] curvePoints;
	private int historyIndex;
	private int[][] controlPoints;
	private int[] pathCoords;
	private int coins;
	private int kills;
	private static int alarmCount = 0;
	private int bonusCount;
	private boolean flashing;

	// Splits a cubic Bezier curve in half recursively and collects the start point of each leaf segment
	private void subdivideCurve(int[][] point, int iteration) {
		try {
			// Each leaf writes one entry, so depth n fills 2^n slots of curvePoints starting at
			// historyIndex; buildCurve then writes one more for the end point, so the array needs
			// at least 2^n + 1 rows.
			if (iteration <= 0) {
				// record the start point of this segment
				curvePoints[historyIndex][0] = point[0][0];
				curvePoints[historyIndex][1] = point[0][1];
				++historyIndex;
			} else {
				// the two curves resulting from subdivision of the original
				// curve
				int[][] curve1 = new int[4][2];
				int[][] curve2 = new int[4][2];

				// 1st curve
				curve1[0][0] = point[0][0];
				curve1[0][1] = point[0][1];

				// The first half reuses de Casteljau at t = 1/2: its points are P0, (P0+P1)/2,
				// (P0+2P1+P2)/4 and (P0+3P1+3P2+P3)/8; integer division truncates each, so long
				// recursions drift by up to a pixel.
				curve1[1][0] = (point[0][0] + point[1][0]) / 2;
				curve1[1][1] = (point[0][1] + point[1][1]) / 2;

				curve1[2][0] = (point[0][0] + (2 * point[1][0]) + point[2][0]) / 4;
				curve1[2][1] = (point[0][1] + (2 * point[1][1]) + point[2][1]) / 4;

				// This point lies on the curve and is shared as the start of the second half, so
				// the two halves join without a gap.
				curve1[3][0] = (point[0][0] + (3 * point[1][0]) + (3 * point[2][0]) + point[3][0]) / 8;
				curve1[3][1] = (point[0][1] + (3 * point[1][1]) + (3 * point[2][1]) + point[3][1]) / 8;

				// 2nd curve
				curve2[0][0] = curve1[3][0];
				curve2[0][1] = curve1[3][1];

				curve2[1][0] = (point[1][0] + (2 * point[2][0]) + point[3][0]) / 4;
				curve2[1][1] = (point[1][1] + (2 * point[2][1]) + point[3][1]) / 4;

				curve2[2][0] = (point[2][0] + point[3][0]) / 2;
				curve2[2][1] = (point[2][1] + point[3][1]) / 2;

				curve2[3][0] = point[3][0];
				curve2[3][1] = point[3][1];

				// recursively subdivide each of the two new curves
				subdivideCurve(curve1, iteration - 1);
				subdivideCurve(curve2, iteration - 1);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	private void buildCurve(int x1, int y1, int x2, int y2, int offset, int dx) {
		// source point
		controlPoints[0][0] = x1;
		controlPoints[0][1] = y1;

		// end point
		controlPoints[3][0] = x2;
		controlPoints[3][1] = y2;

		// The start point is nudged by 20 in x and/or y according to the direction code, so the
		// arc begins beside the thrower rather than on it.
		switch (dx) {
		case 4:
			controlPoints[0][1] += 20;
			break;

		case 6:
			controlPoints[0][0] -= 20;
			controlPoints[0][1] += 20;
			break;

		case 8:
			controlPoints[0][0] += 20;
			break;

		case 12:
			controlPoints[0][0] += 20;
			controlPoints[0][1] += 20;
			break;

		case 2:
			controlPoints[0][0] -= 20;
			break;

		case 3:
			controlPoints[0][0] -= 20;
			controlPoints[0][1] -= 20;
			break;

		case 9:
			controlPoints[0][0] += 20;
			controlPoints[0][1] -= 20;
			break;

		case 1:
			controlPoints[0][1] -= 20;
			break;
		}

		// inner control points at one and two thirds, lifted by offset
		if (controlPoints[3][0] > controlPoints[0][0]) {
			controlPoints[1][0] = controlPoints[0][0] + (controlPoints[3][0] - controlPoints[0][0]) / 3;
			// The shift doubles the span before dividing, so this is two thirds of the distance.
			controlPoints[2][0] = controlPoints[0][0] + ((controlPoints[3][0] - controlPoints[0][0]) << 1) / 3;
		} else if (controlPoints[3][0] < controlPoints[0][0]) {
			controlPoints[1][0] = controlPoints[0][0] - (controlPoints[0][0] - controlPoints[3][0]) / 3;
			controlPoints[2][0] = controlPoints[0][0] - ((controlPoints[0][0] - controlPoints[3][0]) << 1) / 3;
		} else {
			controlPoints[1][0] = controlPoints[0][0];
			controlPoints[2][0] = controlPoints[0][0];
		}

		if (controlPoints[3][1] > controlPoints[0][1]) {
			controlPoints[1][1] = controlPoints[0][1] + (controlPoints[3][1] - controlPoints[0][1]) / 3 - offset;
			controlPoints[2][1] = controlPoints[0][1] + ((controlPoints[3][1] - controlPoints[0][1]) << 1) / 3 - offset;
		} else if (controlPoints[3][1] < controlPoints[0][1]) {
			controlPoints[1][1] = controlPoints[0][1] - (controlPoints[0][1] - controlPoints[3][1]) / 3 - offset;
			controlPoints[2][1] = controlPoints[0][1] - ((controlPoints[0][1] - controlPoints[3][1]) << 1) / 3 - offset;
		} else {
			controlPoints[1][1] = controlPoints[0][1] - offset;
			controlPoints[2][1] = controlPoints[0][1] - offset;
		}

		// Reset before subdividing so the leaf points overwrite the path from slot 0.
		historyIndex = 0;
		// messageTimer is used as the recursion depth; advanceTrap assumes 17 points, which
		// matches depth 4 (16 leaves plus the end point).
		subdivideCurve(controlPoints, messageTimer);

		// adds the end point of the curve to the tessellation
		curvePoints[historyIndex][0] = controlPoints[3][0];
		curvePoints[historyIndex][1] = controlPoints[3][1];
	}

	private void spawnTrap(int x0, int y0, int x1, int y1, boolean burst) {
		if (!burst) {
			allies[0] = new MapObject(x1, y1, 25);
		} else {
			int dx = directionBetween(x0, y0, x1, y1, 0);

			allies[0] = new MapObject(x1, y1, 27);
			switch (dx) {
			case 1:
				allies[0].steps = 0;
				break;
			case 2:
				allies[0].steps = 12;
				break;
			case 3:
				allies[0].steps = 14;
				break;
			case 4:
				allies[0].steps = 8;
				break;
			case 6:
				allies[0].steps = 10;
				break;
			case 8:
				allies[0].steps = 4;
				break;
			case 9:
				allies[0].steps = 2;
				break;
			case 12:
				allies[0].steps = 6;
				break;
			}
		}
		// The object starts at the adjusted start point, so buildCurve must run before this call
		// to set controlPoints.
		allies[0].posX = controlPoints[0][0];
		allies[0].posY = controlPoints[0][1];
		// posZ begins equal to posY; advanceTrap then moves it linearly while posY follows the
		// arc.
		allies[0].posZ = allies[0].posY;

		// advanceTrap increments before reading, so the first step shows curvePoints[1]; slot 0 is
		// the start.
		historyIndex = 0;
	}

	private void advanceTrap(int action) {
		++historyIndex;

		if (historyIndex < curvePoints.length) {
			allies[0].posX = curvePoints[historyIndex][0];
			allies[0].posY = curvePoints[historyIndex][1];
			// height moves in a straight line from the first to the last point
			allies[0].posZ = curvePoints[0][1] + ((curvePoints[17 - 1][1] - curvePoints[0][1]) / (17 - 1 + 1)) * historyIndex;

			if (allies[0].kind != 25) {
				// Kinds other than 25 swap between an even frame and the next odd one on every
				// step.
				if ((allies[0].steps % 2) == 0) {
					++allies[0].steps;
				} else {
					--allies[0].steps;
				}
			} else {
				// Kind 25 rises through frames 0 to 3 and falls back symmetrically over the 17
				// points, with frame 3 at the top of the arc.
				if ((historyIndex >= 0 && historyIndex <= 1) || (historyIndex >= 15 && historyIndex <= 16)) {
					allies[0].steps = 0;
				} else if ((historyIndex >= 2 && historyIndex <= 3) || (historyIndex >= 13 && historyIndex <= 14)) {
					allies[0].steps = 1;
				} else if ((historyIndex >= 4 && historyIndex <= 6) || (historyIndex >= 10 && historyIndex <= 12)) {
					allies[0].steps = 2;
				} else if (historyIndex >= 7 && historyIndex <= 9) {
					allies[0].steps = 3;
				}
			}
		} else {
			// At the end of the path an object already hidden or removed is dropped instead of
			// going off.
			if (!allies[0].visible || allies[0].removed) {
				allies[0] = null;
			} else {
				// Each kind detonates only when its own overlay has stopped moving; otherwise it
				// waits and is checked again on a later call.
				if ((Game.scene.overlayA.moving == false && allies[0].kind == 25) || (Game.scene.overlayB.moving == false && allies[0].kind == 27)) {
					Game.scene.hudIcon.setScroll((allies[0].tileY >> 1) * 80, (allies[0].tileX - 4 >> 1) * 80);
					allies[0].release();

					// hit everything around the landing cell
					triggerAt(allies[0].tileX, allies[0].tileY, 1, allies[0].timer, action);

					// play sound
					Game.sound.play(0, 9, 0);

					// pause the game
					Game.pause(200);
				}
			}
		}
	}

	private void triggerAt(int x1, int y1, int mode, int damage, int action) {
		// The affected area is a 5 x 5 block of cells centred on the given cell, bounds inclusive.
		int y_from = y1 - 2;
		int x_from = x1 - 2;
		int y_to = y1 + 2;
		int x_to = x1 + 2;

		if (player.tileX >= x_from && player.tileX <= x_to && player.tileY >= y_from && player.tileY <= y_to) {
			player.setOffset(damage, 0);

			if (action == 4) {
				player.faceToward(quadrantOf(x1, y1, player.tileX, player.tileY));
			}
		}

		for (int i = 0; i < monsters.length; ++i) {
			if (monsters[i].alive && monsters[i].cellX >= x_from && monsters[i].cellX <= x_to && monsters[i].cellY >= y_from && monsters[i].cellY <= y_to
					&& (canMoveToward(x1, y1, monsters[i].cellX, monsters[i].cellY, quadrantOf(x1, y1, monsters[i].cellX, monsters[i].cellY)) || (monsters[i].cellY == y1 && monsters[i].cellX == x1))) {
				// Frozen monsters in range take no effect.
				if (!monsters[i].frozen) {
					monsters[i].applyEffect(damage, 0, action);

					if (action == 4) {
						monsters[i].setTarget(quadrantOf(x1, y1, monsters[i].cellX, monsters[i].cellY), i);
					} else {
						monsters[i].onTouch();
					}
				}
			}
		}

		for (int i = 0; i < allies.length; ++i) {
			if (allies[i] != null && allies[i].visible && allies[i].active && !allies[i].removed && allies[i].tileX >= x_from && allies[i].tileX <= x_to && allies[i].tileY >= y_from && allies[i].tileY <= y_to
					&& (canMoveToward(x1, y1, allies[i].tileX, allies[i].tileY, quadrantOf(x1, y1, allies[i].tileX, allies[i].tileY)) || (allies[i].tileY == y1 && allies[i].tileX == x1))) {
				// release runs before the recursive call, and the loop skips removed objects, so
				// one object sets off a chain only once as long as release marks it removed.
				allies[i].release();

				// chain reaction around this object
				triggerAt(allies[i].tileX, allies[i].tileY, 1, allies[i].timer, 4);

				// play sound
				Game.sound.play(0, 9, 0);

				// pause the game
				Game.pause(200);
			}
		}
	}

	private static void updateTraps() {
		boolean intersect;

		for (int i = 0; i < allies.length; ++i) {
			intersect = false;

			if (allies[i] != null) {
				if (allies[i].kind == 22) {
					// Kind 22 covers its own cell and the one two columns right; kind 23 covers
					// its own cell and the one two rows up.
					if ((player.tileY == allies[i].tileY && player.tileX == allies[i].tileX) || (player.tileY == allies[i].tileY && player.tileX == allies[i].tileX + 2)) {
						intersect = true;
					}

					for (int k = 0; k < monsters.length; ++k) {
						if (monsters[k].alive) {
							if ((monsters[k].cellY == allies[i].tileY && monsters[k].cellX == allies[i].tileX) || (monsters[k].cellY == allies[i].tileY && monsters[k].cellX == allies[i].tileX + 2)) {
								intersect = true;
							}
						}
					}

					allies[i].setBlocked(intersect);

				} else if (allies[i].kind == 23) {
					if ((player.tileY == allies[i].tileY && player.tileX == allies[i].tileX) || (player.tileY == allies[i].tileY - 2 && player.tileX == allies[i].tileX)) {
						intersect = true;
					}

					for (int k = 0; k < monsters.length; ++k) {
						if (monsters[k].alive) {
							if ((monsters[k].cellY == allies[i].tileY && monsters[k].cellX == allies[i].tileX) || (monsters[k].cellY == allies[i].tileY - 2 && monsters[k].cellX == allies[i].tileX)) {
								intersect = true;
							}
						}
					}

					allies[i].setBlocked(intersect);
				}
			}
		}
	}

	/**
	 * Returns true when a step should run; an early false with nextState 4 means a monster was
	 * alerted.
	 */
	final boolean scriptTriggered() {
		// activeGrid[0][0] selects a pending condition to check first
		if (activeGrid[0][0] != 0) {
			int n_dead = 1;

			switch (activeGrid[0][0]) {
			case 1:
				for (int i = 0; i < monsters.length; ++i) {
					if (monsters[i].alerted) {
						nextState = 4;
						return false;
					}
				}

				break;

			case 2:
				// win condition - all monsters killed
				for (int i = 0; i < monsters.length; ++i) {
					if (monsters[i].alive) {
						n_dead = 0;
					}
				}

				// On levels 13 and 14 the level is won once monsters[0] is dead, whatever the
				// others do.
				if ((levelIndex == 13) && !monsters[0].alive) {
					n_dead = 1;
				}
				if ((levelIndex == 14) && !monsters[0].alive) {
					n_dead = 1;
				}

				if (n_dead != 0) {
					nextState = 3;
					finished = true;

					return true;
				}

				break;

			case 3:
				for (int i = 0; i < monsters.length; ++i) {
					if (monsters[i].alive) {
						n_dead = 0;
					}
				}

				if (n_dead != 0) {
					// the next two steps trigger on the player's current cell
					activeGrid[deathCount][0] = player.tileX;
					activeGrid[deathCount][1] = player.tileY;
					activeGrid[deathCount][2] = player.tileX;
					activeGrid[deathCount][3] = player.tileY;
					activeGrid[deathCount + 1][0] = player.tileX;
					activeGrid[deathCount + 1][1] = player.tileY;
					activeGrid[deathCount + 1][2] = player.tileX;
					activeGrid[deathCount + 1][3] = player.tileY;
					// Clearing the condition stops it from rewriting the steps again on later
					// calls.
					activeGrid[0][0] = 0; // no more conditions

					nextState = 23;

					return true;
				}

				break;
			}
		}

		// player entered the area of the current script step
		if (deathCount < activeGrid.length) {
			if (player.tileX >= activeGrid[deathCount][0] && player.tileY >= activeGrid[deathCount][1] && player.tileX <= activeGrid[deathCount][2] && player.tileY <= activeGrid[deathCount][3]) {
				finished = true;
				return true;
			}
		}

		return false;
	}

	private void runScriptStep() {
		if (deathCount < activeGrid.length) {
			switch (activeGrid[deathCount][4]) {
			case 0:
				// show a message
				if (activeGrid[deathCount][5] >= 0) {
					Game.sound.play(0, 8, 0);
					Game.pause(200);

					hud.showMessage(LevelLayout.entries[activeGrid[deathCount][5]]);
					nextState = 1;
				}
				break;

			case 1:
				cachedX = currentState;
				currentState = 2;

				Game.scene.inputLocked = true;

				Game.scene.moveToCell(activeGrid[deathCount][6] - 1 >> 1, activeGrid[deathCount][5] - 5 >> 1);

				planPath(activeGrid[deathCount][6] * 20, activeGrid[deathCount][5] * 20, 20);

				// The flash and sound play once per level, only when this step's cell still
				// matches the level's script table.
				if ((levelIndex == 14) && (levelScripts[levelIndex][deathCount][6] == activeGrid[deathCount][6])
						&& (levelScripts[levelIndex][deathCount][5] == activeGrid[deathCount][5]) && (flashing == false)) {
					flashing = true;
					Game.sound.play(1, 6, 0);
					Game.pause(200);
				}

				hasPendingEvent = true;

				break;

			case 5:
				nextState = 3;
				break;

			case 6:
				cachedX = currentState;
				currentState = 2;
				delayFrames = activeGrid[deathCount][5];

				Game.openShop();

				break;

			case 7:
				statusText = "";
				// Every entry from column 5 onward is a string index, joined with a trailing space
				// after each word.
				for (int m = 5; m < activeGrid[deathCount].length; ++m) {
					statusText += Game.strings[activeGrid[deathCount][m]];
					statusText += " ";
				}

				if (statusText.equals(Game.strings[495] + " " + Game.strings[496] + " ")) {
					Game.sound.play(1, 3, 0);
				} else if (statusText.equals(Game.strings[495] + " " + Game.strings[497] + " ")) {
					Game.sound.play(1, 4, 0);
				}

				nextState = 26;
				Game.scene.moveToCursor();

				break;

			case 8:
				// level complete: add the level score and show the summary
				bonusCount = kills * 300 * (1 + (levelIndex - 6) / 100) + initialWorld[levelIndex] - (alarmCount * 100 + coins * 5);
				Game.score += bonusCount;

				// Element 0 of the stage record grows by the items collected only while it is
				// below the number of pickup spots.
				if (((Integer) Game.stageTimes[levelIndex - 6].firstElement()).intValue() < pickupSpots[levelIndex].length) {
					Game.stageTimes[levelIndex - 6].setElementAt(new Integer(((Integer) Game.stageTimes[levelIndex - 6].elementAt(0)).intValue() + collectedItems.size()), 0);
				}

				hud.drawUnitDetails(coins, kills, alarmCount, bonusCount, Game.score, collectedItems.size(), pickupSpots[levelIndex].length, pickSequence());
				alarmTimer = 0;

				nextState = 18;

				break;

			case 9:
				// reset the scene: clear targets and living monsters, reload the map
				activeTargets.removeAllElements();
				for (int i = 0; i < monsters.length; ++i) {
					if (monsters[i].alive) {
						monsters[i].remove();
					}
				}

				loadSprites(mapData);
				loadGameAIs();
				player.waitFrames = 0;
				activeTargets.addElement(player);

				// wait for all monsters to be killed
				activeGrid[0][0] = 2;

				refreshView();

				hud.initSlots(monsters.length);
				hud.bindUnit(player);
				hud.bindSlots(monsters);

				nextState = 23;

				break;

			case 10:
				if (activeGrid[deathCount][5] >= 0) {
					hud.showMessage(LevelLayout.entries[activeGrid[deathCount][5]]);
					nextState = 27;
				}
				break;
			}
		}

		// deathCount advances even when the step did nothing, so each step runs at most once.
		finished = false;

		++deathCount;
	}

	public static void setAlarm(boolean b) {
		if (b) {
			if (!alarmSounded) {
				Game.sound.play(0, 7, 0);
				Game.pause(200);
				alarmSounded = true;
			}
			// An alarm counts again only if the previous one has run below 100; repeat calls while
			// it is full add nothing.
			if (alarmTimer < 100) {
				++alarmCount;
			}

			alarmTimer = 100;
			alertCooldown = 100;
		} else {
			// The sound can play again only once alertCooldown has reached zero.
			if (alertCooldown <= 0) {
				alarmSounded = false;
			}

			for (int m = 0; m < monsters.length; ++m) {
				monsters[m].update();
			}
		}
	}

	public final int getMode() {
		return currentState;
	}

	private boolean updateTurn() {
		boolean anim = false;

		player.setFacing(0);

		for (int i = 0; i < monsters.length; ++i) {
			if (monsters[i].typeId != 6 && monsters[i].typeId != 7 && monsters[i].hasTurn) {
				monsters[i].act();
				anim = true;
			}
		}

		// Object triggers, deaths and script checks wait until the player has stopped and no
		// monster acted this turn.
		if (!player.moving && anim == false) {
			for (int i = 0; i < monsters.length; ++i) {
				if (monsters[i].typeId != 9) {
					// a monster on the same cell as a placed object sets it off
					for (int k = 1; k < 5; ++k) {
						if (allies[k] != null && allies[k].visible && !allies[k].removed
								&& Game.scene.columnOf(monsters[i].getCell()) == Game.scene.objectColumn(allies[k].cell)
								&& Game.scene.rowOf(monsters[i].getCell()) == Game.scene.objectRow(allies[k].cell)) {
							allies[k].release();
							triggerAt(allies[k].tileX, allies[k].tileY, 1, allies[k].timer, 4);
							Game.sound.play(0, 9, 0);
							Game.pause(200);
							monsters[i].actionDelay = 0;
						}
					}
				}

				if (monsters[i].typeId != 6 && monsters[i].typeId != 7) {
					if (monsters[i].alive && monsters[i].hp <= 0) {
						monsters[i].remove();
						++kills;
						activeTargets.removeElement(monsters[i]);
						activeTargets.trimToSize();
						onMonsterRemoved(monsters[i].posX, monsters[i].posY);
						// Only one death is handled per call; returning true makes the caller run
						// the turn again.
						return true;
					}
					monsters[i].acted = false;
				}
			}

			if (player.health <= 0) {
				// In Player2 mode 13 a dead player sets state 4 instead of calling die.
				if (Player2.mode != 13) {
					player.die();
				} else {
					nextState = 4;
				}
				return true;
			}

			scriptTriggered();
			return false;
		}

		return true;
	}

}
