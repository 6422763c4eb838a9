import java.util.Enumeration;
import java.util.Vector;

public final class GameWorld implements GameConstants {
	private boolean active = false;

	private final String[] levelFiles = { "tutorial.bin", "tutorial.bin",
			"tutorial.bin", "tutorial.bin", "tutorial.bin", "tutorial.bin",
			"level01.bin", "level02.bin", "level03.bin", "level02.bin",
			"level05.bin", "level02.bin", "level08.bin", "level05.bin",
			"level12.bin" };

	private final byte[][] tileData;
	private final int[][][] cellData;
	private final int[] levelOffsets2;
	private Vector collectedItems;
	private final int[][][] pickupSpots;
	private final byte[][][] enemyPaths;
	private final int[][][] gridLayers;
	public static Player2 player;
	public static short offsetX = 0;
	public static short offsetY = 0;
	private static short moveDX = 0;
	private static short moveDY = 0;
	private static short cameraY = 0;
	private static short cameraShake = 0;
	private static short screenWidth = 176;
	public static Painter bufferGraphics = null;
	private short mode2;
	private short moveDeltaY;
	private short[][] blockedTiles;
	public static boolean busy = false;
	private boolean hasPendingEvent;
	private boolean animating;
	public static int levelIndex = 6;
	public static byte[][] cacheD = null;
	private static int[][] activeGrid;
	private int deathCount;
	public static boolean finished = false;
	private boolean levelComplete;
	int mode;
	public static Monster[] monsters;
	private static MapObject[] allies;
	private int activeActorIndex;
	private int stepIndex;
	private int animFrame;
	public boolean showMenu;
	private boolean handlingEvent;
	private boolean cancelTransition;
	private int previousState;
	private int currentState;
	private int nextState;
	private int cachedX;
	public boolean isPaused;
	private Vector activeTargets;
	private MenuScreen hud;
	private boolean canMove;
	private int selectedSlot;
	private static int alarmTimer = 0;
	private static int alertCooldown = 0;

	private int delayFrames;
	private int cooldown;
	private String statusText;

	private boolean inactive;
	private int[] dist;
	private int currentStep;
	private boolean shotFired;
	private boolean isRangedAttack;
	private int lastItemSlot;
	private int coins;
	private boolean defeated;
	public long lastActionTime;
	public boolean isLoaded;
	public boolean confirmSelect;
	private boolean initialized;

	// Runs one frame of the turn-based state machine; keys is the bit mask of pressed keys.
	public final void update(int keys) {
		animFrame++;
		if (animFrame > 1000)
			animFrame = 0;

		if (finished)
			scriptTriggered();

		// While delayFrames counts down, nothing else runs. Back (0x100) jumps straight to the
		// cached state and ends the wait.
		if (delayFrames > 0) {
			if ((keys & 0x100) != 0) {
				currentState = cachedX;

				delayFrames = 0;
			}
			delayFrames--;

			return;
		}

		// Allies marked removed in the previous frame are hidden here, and their removed flag is
		// cleared so this runs only once.
		if (allies != null) {
			for (int idx = 0; idx < allies.length; idx++)
				if (allies[idx] != null && allies[idx].removed) {
					allies[idx].removed = false;
					allies[idx].visible = false;
				}
		}

		// A pending event takes the whole frame unless the cached state is 2. Back skips it;
		// either way, play resumes in cachedX once the event ends.
		if (hasPendingEvent && cachedX != 2) {
			if ((keys & 0x100) != 0) {
				currentState = cachedX;

				hasPendingEvent = false;
			}

			advancePath();

			if (!hasPendingEvent) {
				currentState = cachedX;
			}

			return;
		}

		if ((currentState != 20) && (currentState != 23)
				&& (currentState != 11) && (currentState != 28)) {
			Game.canvas.setHighlight(-1);
		}

		if ((currentState != 16) && (currentState != 27) && (currentState != 26)) {
			Game.canvas.clearOverlay();
		}

		if (Game.canvas.getState() != 4) {
			if ((!initialized) && (currentState == 2) && ((keys & 0x100) != 0)) {
				blockedTiles = null;
				busy = false;

				levelComplete = false;
				finished = false;

				Game.canvas.skipIntro();

				initialized = true;
			}

			if ((keys & 0x400) != 0)
				Game.canvas.pan(2);
			else if ((keys & 0x800) != 0)
				Game.canvas.pan(3);
		}

		if (((currentState == 20) || (currentState == 23))
				&& ((keys & 0x100) != 0)) {
			if (++Game.skin > 3) {
				Game.skin = 1;
			}
			Game.canvas.setSpeed(Game.skin);
			Game.repaint();
		}

		// While the canvas is busy, only these states keep running. Every other state waits, so
		// its input is not lost mid-animation.
		if ((Game.canvas.isBusy())
				&& (currentState != 13) && (currentState != 14)
				&& (currentState != 3) && (currentState != 4)
				&& (currentState != 0) && (currentState != 26)
				&& (currentState != 20)) {
			return;
		}

		// A pending transition first runs the exit action for the current state, then the entry
		// action for the next one. currentState only moves when neither step flagged handlingEvent
		// or cancelTransition. Keys are zeroed so the same press is not handled again by the new
		// state.
		if (nextState != currentState) {
			if (!handlingEvent) {
				handleAction(currentState);
			}
			if (!cancelTransition) {
				handleStateChange(nextState);
			}
			if ((!handlingEvent) && (!cancelTransition)) {
				previousState = currentState;
				currentState = nextState;
			}
			Game.repaint();
			keys = 0;
		}

		if (nextState == currentState)
			switch (currentState) {
			case 1:
				if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					hud.nextMessagePage();
					if (hud.isMessagesDone()) {
						// Messages opened during the free-move step (state 14) return to the item
						// menu, or to the command menu when no actions or items remain.
						if (previousState == 14) {
							if ((player.actions == 0)
									|| (player.inventory.size() == 0))
								nextState = 15;
							else
								nextState = 7;
						} else
							nextState = previousState;
					}
					Game.repaint();
				} else if ((keys & 0x100) != 0) {
					hud.markMessagesDone();
					if (previousState == 14) {
						if ((player.actions == 0) || (player.inventory.size() == 0))
							nextState = 15;
						else
							nextState = 7;
					} else {
						nextState = previousState;
					}
				}
				break;
			case 2:
				if ((keys & 0x100) != 0) {
					blockedTiles = null;
					busy = false;
					centerOnPoint(player.pixelX, player.pixelY);
					// scriptTriggered is polled in a loop. Entries of kind 7 run immediately and
					// end the frame; other kinds are skipped by advancing deathCount.
					while (scriptTriggered())
						if (activeGrid[deathCount][4] == 7) {
							runScriptStep();
							return;
						} else {
							deathCount += 1;
						}
					levelComplete = false;
					finished = false;
					Game.sound.play(1, GameConstants.LEVEL_MUSIC[levelIndex], -1);
					nextState = 23;
				}

				if (!busy) {
					if (scriptTriggered()) {
						runScriptStep();
					} else {
						Game.sound.play(1, GameConstants.LEVEL_MUSIC[levelIndex], -1);
						nextState = 23;
					}
				}
				break;
			case 3:
				isPaused = false;
				// deathCount walks activeGrid script entries. Outside modes 1 to 3 every entry
				// runs, while those modes only run kinds 7 and 8. Mode 4 runs kind 7 alone.
				if (deathCount < activeGrid.length) {
					if ((((mode != 2) && (mode != 1) && (mode != 3))
							|| (activeGrid[deathCount][4] == 7)
							|| (activeGrid[deathCount][4] == 8))
							&& ((mode != 4) || (activeGrid[deathCount][4] == 7))) {
						runScriptStep();
					} else {
						deathCount += 1;
					}
				} else if ((mode == 0) && (levelIndex != 14)) {
					reset();
					if (!defeated) {
						updateStatusText();
					}
					if (Game.trialMode == 0) {
						Game.unlockedLevel = (++levelIndex);
						if (Game.unlockedLevel >= GameConstants.LEVELS.length) {
							Game.unlockedLevel = (GameConstants.LEVELS.length - 1);
						}
						nextState = 2;
					} else if ((Game.trialMode != 0) && (levelIndex < 6)) {
						Game.unlockedLevel = (++levelIndex);
						if (Game.unlockedLevel >= GameConstants.LEVELS.length) {
							Game.unlockedLevel = (GameConstants.LEVELS.length - 1);
						}
						nextState = 2;
					} else if (Game.purchased == 0) {
						nextState = 29;
					} else {
						Game.unlockedLevel = (++levelIndex);
						if (Game.unlockedLevel >= GameConstants.LEVELS.length) {
							Game.unlockedLevel = (GameConstants.LEVELS.length - 1);
						}
						nextState = 2;
					}
					Game.save();
					Game.refresh();
				} else {
					Game.screen = 4;
					return;
				}

				break;
			case 4:
				if ((keys & 0x100) != 0) {
					statusText = " ";
					reset();
					Game.refresh();
					// inactive means the level data must be reloaded before a retry: file first,
					// then mode, then level init.
					if (inactive) {
						loadLevel(levelFiles[levelIndex]);
						setGameMode(mode);
						initLevel(levelIndex);
						inactive = false;
					}
					nextState = 2;
				} else if ((keys & 0x200) != 0) {
					hud.showMessage(483);
					nextState = 25;
				}
				break;
			case 5:
				if (!busy) {
					nextState = 6;
				}

				break;
			case 6:
				if (canMove) {
					// The first item display of a turn rewinds to slot 6, and later ones rewind to
					// slot 2. next() then moves to the item shown.
					player.inventory.rewind(6);

					canMove = false;
				} else {
					player.inventory.rewind(2);
				}
				player.inventory.next();
				hud.showItem(player.inventory.current());

				nextState = 7;

				break;
			case 7: {
				hud.tick();
				if (keys != 0) {
					showMenu = false;
				}
				int sub = 0;

				if (player.inventory.size() == 0) {
					hud.clearItem();
				} else {
					if (!MenuScreen.isSelectionActive()) {
						hud.showItem(player.inventory.current());
					}
					sub = hud.selectedAction();
				}

				if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					if (!hud.isAnimating()) {
						if (player.inventory.size() != 0) {
							selectedSlot = player.inventory.current();

							// With freeActions, using an item costs nothing. Type 5 items show a
							// negative cost, their value, because using one lowers delay instead
							// of adding to it.
							int amount = player.freeActions ? 0
									: ItemTable.items[selectedSlot]
											.getCost();

							if (ItemTable.items[selectedSlot].getType() == 5) {
								amount = -ItemTable.items[selectedSlot]
										.getValue();
							}

							hud.setCost(amount);

							switch (sub) {
							case 0:
								Game.canvas.setTargeting(false);
								nextState = 13;

								break;
							case 1:
								if (ItemTable.items[selectedSlot].getCategory() == 0) {
									// Category 0 items are blocked when the player's cell has flag
									// 0x20 set or actionMode is 2.
									if (((cacheD[player.row][player.col] & 0x20) != 0)
											|| (Player2.actionMode == 2)) {
										hud.showMessage(475);
										nextState = 24;
									} else if (ItemTable.items[selectedSlot]
											.getType() == 26) {
										int[][] is = null;
										// The player's facing is a single bit (1, 2, 4 or 8) and
										// picks one of four gridLayers. Any other value leaves is
										// null.
										switch (player.facing) {
										case 1:
											is = gridLayers[0];
											break;
										case 2:
											is = gridLayers[1];
											break;
										case 4:
											is = gridLayers[2];
											break;
										case 8:
											is = gridLayers[3];
										}

										fillVisibleCorners(is, dist,
												player.row, player.col,
												player.facing);

										// fillVisibleCorners writes -1 in dist[0] when no target
										// corner is visible in the facing direction. In that case
										// a message is shown instead of entering targeting.
										if (dist[0] == -1) {
											hud.showMessage(474);
											nextState = 24;
										} else {
											currentStep = 0;
											isRangedAttack = false;
											nextState = 12;
											Game.canvas.setCursorMode(2);
											drainPending();
											// Converts a dist corner into a cursor tile. For
											// example, row 10 and col 7 give tile x (7-1)>>1 = 3
											// and tile y (10-4)>>1 = 3.
											Game.canvas.setCursor((dist[(this.currentStep + 1)] - 1) >> 1,
													(dist[this.currentStep] - 4) >> 1);
										}
									} else if (ItemTable.items[selectedSlot]
											.getType() == 27) {
										int[][] is = null;

										switch (player.facing) {
										case 1:
											is = gridLayers[0];
											break;
										case 2:
											is = gridLayers[1];
											break;
										case 4:
											is = gridLayers[2];
											break;
										case 8:
											is = gridLayers[3];
										}

										fillVisibleCorners(is, dist,
												player.row, player.col,
												player.facing);

										if (dist[0] == -1) {
											hud.showMessage(474);
											nextState = 24;
										} else {
											currentStep = 0;
											isRangedAttack = true;
											player.prepareThrow();
											Game.canvas.setCursorMode(2);
											drainPending();
											Game.canvas.setCursor((dist[(this.currentStep + 1)] - 1) >> 1,
													(dist[this.currentStep] - 4) >> 1);
											nextState = 12;
										}
									} else if (ItemTable.items[selectedSlot]
											.getType() == 25) {
										nextState = 8;
									} else if (updateVisibility(ItemTable.items[selectedSlot]
											.getRange() << 1)) {
										nextState = 11;
									} else {
										hud.showMessage(474);
										nextState = 24;
									}
								} else if (ItemTable.items[selectedSlot]
										.getCategory() == 2) {
									nextState = 8;
								} else {
									nextState = 8;
								}

								break;
							case 2:
								if ((ItemTable.items[selectedSlot].getType() == 11)
										&& ((Player2.actionMode == 3) || (Player2.actionMode == 2))) {
									hud.showMessage(475);
									nextState = 24;
								} else {
									nextState = 9;
								}

								break;
							case 3:
								nextState = 10;
							}
						} else {
							hud.clearItem();
							hud.showEmpty();
							nextState = 15;
						}
					}
					Game.repaint();
				} else if ((keys & 0x40) != 0) {
					nextState = 22;
					Game.canvas.setFreeLook(true);

					Game.repaint();
				} else if ((keys & 0x100) != 0) {
					hud.close();
					hud.resetCursor();
					nextState = 15;
					Game.repaint();
				} else if (((keys & 8) != 0) && (!hud.isAnimating())) {
					if (player.inventory.size() != 0) {
						Game.sound.play(0, 18, 0);
						player.inventory.next();
						hud.showItem(player.inventory.current());
					} else {
						hud.clearItem();
					}
				} else if (((keys & 2) != 0) && (!hud.isAnimating())) {
					if (player.inventory.size() != 0) {
						Game.sound.play(0, 18, 0);
						player.inventory.previous();
						hud.showItem(player.inventory.current());
					} else {
						hud.clearItem();
					}
				}

				Game.repaint();

				break;
			}
			case 8:
				hud.tick();
				hud.showMessage(476);
				if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					if (!hud.isAnimating()) {
						if (ItemTable.items[player.inventory.current()]
								.getType() == 13) {
							// Type 13 items cut the alert cooldown. At zero, the alarm and its
							// timer are both cleared.
							alertCooldown -= ItemTable.items[player.inventory
									.current()].getValue();
							if (alertCooldown <= 0) {
								alertCooldown = 0;
								alarmTimer = 0;
								setAlarm(false);
							}
						} else if (ItemTable.items[player.inventory.current()]
								.getType() == 12) {
							player.heal(ItemTable.items[player.inventory
									.current()].getValue(), -1);

							// heal can push hp above maxHp, so it is capped here.
							if (player.hp > player.maxHp) {
								player.hp = player.maxHp;
							}
						} else if ((ItemTable.items[player.inventory.current()]
								.getType() == 7) && (player.maxActions <= 4)) {
							player.maxActions += ItemTable.items[player.inventory
									.current()].getValue();
							player.actions += ItemTable.items[player.inventory
									.current()].getValue();
							player.buffItem = player.inventory.current();
							player.buffChance = ItemTable.items[player.inventory
									.current()].getChance();
						} else if (ItemTable.items[player.inventory.current()]
								.getType() == 25) {
							// Slots 1 to 4 hold placed objects. The new one takes the first slot
							// that is empty or hidden; if all four are visible, nothing is placed.
							int i = 1;
							while (i < 5) {
								if ((allies[i] != null)
										&& (allies[i].visible)) {
									i++;
									continue;
								}
								allies[i] = new MapObject(
										player.row, player.col, 26);
								allies[i].power = ItemTable.items[player.inventory
										.current()].getValue();
								allies[i].setState(i);
								Game.canvas.addObject(i);
								break;
							}
						} else if (ItemTable.items[player.inventory.current()]
								.getType() == 10) {
							lastItemSlot = player.inventory.current();
						}

						// Type 5 items lower delay and never let it fall below 0. Other items add
						// their cost to delay through spend, and coins keeps the same total.
						if (ItemTable.items[selectedSlot]
								.getType() == 5) {
							if (player.delay >= ItemTable.items[selectedSlot]
									.getValue()) {
								player.delay -= ItemTable.items[selectedSlot]
										.getValue();
							} else {
								player.delay = 0;
							}
						} else {
							player.spend(ItemTable.items[selectedSlot]
									.getCost());
							coins += ItemTable.items[selectedSlot]
									.getCost();
						}
						if (ItemTable.items[player.inventory.current()]
								.getType() == 28) {
							player.freeActions = true;
						}

						// Type 8 items turn into another item (value and chance) instead of being
						// used up.
						if (ItemTable.items[player.inventory.current()]
								.getType() == 8) {
							player.inventory.replaceCurrent(ItemTable.items[player.inventory
									.current()].getValue(),
									ItemTable.items[player.inventory
											.current()].getChance());
						} else {
							player.inventory.removeCurrent();
						}
						hud.clearItem();
						if (player.inventory.size() != 0)
							hud.showItem(player.inventory.current());
						else {
							hud.clearItem();
						}
						player.actions -= 1;
						if ((player.actions == 0) || (player.inventory.size() == 0))
							nextState = 15;
						else
							nextState = 7;
						hud.close();
					}
				} else if (((keys & 0x100) != 0) && (!hud.isAnimating())) {
					nextState = 7;
					hud.close();
				}
				Game.repaint();
				break;
			case 9:
				if (player.equipped[player.equipSlot] != -1)
					hud.showMessage(478);
				else {
					hud.showMessage(477);
				}

				if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					if (!hud.isAnimating()) {
						if (ItemTable.items[selectedSlot]
								.getType() == 11) {
							Game.canvas.setLightOn(true);
						}
						hud.onEquip();
						player.actions -= 1;
						player.spend(ItemTable.items[player.inventory.current()]
								.getCost());
						coins += ItemTable.items[player.inventory.current()]
								.getCost();
						player.equipped[player.equipSlot] = player.inventory
								.current();

						// Types 5, 9 and 15 hold a number of uses, taken from the item count when
						// equipped.
						if ((ItemTable.items[player.inventory.current()]
								.getType() == 5)
								|| (ItemTable.items[player.inventory
										.current()].getType() == 9)
								|| (ItemTable.items[player.inventory
										.current()].getType() == 15)) {
							player.equipUses[player.equipSlot] = ItemTable.items[player.inventory
									.current()].getCount();
						}
						player.inventory.removeCurrent();
						hud.clearItem();
						player.equipSlot = 0;

						if (player.inventory.size() != 0)
							hud.showItem(player.inventory.current());
						else {
							hud.clearItem();
						}

						if ((player.actions == 0) || (player.inventory.size() == 0))
							nextState = 15;
						else {
							nextState = 7;
						}
						hud.close();
					}
				} else if (((keys & 0x100) != 0) && (!hud.isAnimating())) {
					nextState = 7;
					hud.close();
				} else if (((keys & 2) != 0) && (!hud.isAnimating())) {
					// The equip slot wraps around in both directions within 0 to equipSlotCount-1.
					player.equipSlot -= 1;
					if (player.equipSlot < 0)
						player.equipSlot = (player.equipSlotCount - 1);
				} else if (((keys & 8) != 0) && (!hud.isAnimating())) {
					player.equipSlot += 1;
					if (player.equipSlot > player.equipSlotCount - 1) {
						player.equipSlot = 0;
					}
				}

				Game.repaint();
				break;
			case 10:
				hud.tick();
				hud.showMessage(479);
				hud.setCost(3);

				if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					if (!hud.isAnimating()) {
						// Discarding an item always costs 3 delay, matching the cost shown by
						// setCost(3).
						player.delay += 3;
						coins += 3;
						player.actions -= 1;
						player.inventory.removeCurrent();
						hud.clearItem();

						if (player.inventory.size() != 0) {
							hud.showItem(player.inventory.current());
						}

						if ((player.actions == 0) || (player.inventory.size() == 0))
							nextState = 15;
						else
							nextState = 7;
						hud.close();
					}
				} else if (((keys & 0x100) != 0) && (!hud.isAnimating())) {
					nextState = 7;
					hud.close();
				}

				Game.repaint();

				break;
			case 11: {
				// With a type 5 item equipped, the attack shows zero cost; confirming spends one
				// of its uses instead.
				int targetSlot = player.findEquipped(5);
				int targetIdx = (targetSlot == -1) ? -1 : player.equipped[targetSlot];

				if (targetIdx != -1) {
					hud.setCost(0);
				}

				if ((!hud.isAnimating()) && (!busy)) {
					if (player.targetingObjects) {
						centerOnPoint(allies[player.objectTargets[player.targetIndex]].pixelX,
								allies[player.objectTargets[player.targetIndex]].pixelY, 20);
					} else {
						centerOnPoint(monsters[player.monsterTargets[player.targetIndex]].pixelX,
								monsters[player.monsterTargets[player.targetIndex]].pixelY, 20);
					}

					if (updateTurn()) {
						return;
					}
					if (player.attacked) {
						if (scriptTriggered())
							runScriptStep();
						else if ((player.actions == 0)
								|| (player.inventory.size() == 0))
							nextState = 15;
						else {
							nextState = 7;
						}
						Game.canvas.setTargetMode(false);
						Game.canvas.setHighlight(-1);
						Game.canvas.resetView();
					} else if (((keys & 2) != 0) || ((keys & 1) != 0)) {
						++player.targetIndex;
						int i = player.targetingObjects ? player.objectTargets.length
								: player.monsterTargets.length;

						// Cycling past the end of one target list switches to the other one, when
						// it exists, and starts again from index 0.
						if (player.targetIndex >= i) {
							player.targetIndex = 0;
							if ((player.targetingObjects) && (player.monsterTargets != null)) {
								player.targetingObjects = false;
							} else if ((!player.targetingObjects) && (player.objectTargets != null)) {
								player.targetingObjects = true;
							}
						}
						if (!player.targetingObjects) {
							Game.canvas.setFacing(facingTowards(player.row, player.col,
									monsters[player.monsterTargets[player.targetIndex]].row,
									monsters[player.monsterTargets[player.targetIndex]].col));
						} else
							Game.canvas.setFacing(facingTowards(player.row, player.col,
									allies[player.objectTargets[player.targetIndex]].row,
									allies[player.objectTargets[player.targetIndex]].col));
						Game.canvas.refreshTarget();
					} else if (((keys & 8) != 0) || ((keys & 4) != 0)) {
						--player.targetIndex;
						// Cycling back before index 0 moves to the last target of the other list
						// when that list exists, or of the same list otherwise.
						if (player.targetIndex < 0) {
							if ((player.targetingObjects) && (player.monsterTargets != null)) {
								player.targetIndex = (player.monsterTargets.length - 1);
								player.targetingObjects = false;
							} else if ((player.targetingObjects) && (player.monsterTargets == null)) {
								player.targetIndex = (player.objectTargets.length - 1);
							} else if ((!player.targetingObjects) && (player.objectTargets == null)) {
								player.targetIndex = (player.monsterTargets.length - 1);
							} else {
								player.targetIndex = (player.objectTargets.length - 1);
								player.targetingObjects = true;
							}
						}
						if (!player.targetingObjects) {
							Game.canvas.setFacing(facingTowards(player.row, player.col,
									monsters[player.monsterTargets[player.targetIndex]].row,
									monsters[player.monsterTargets[player.targetIndex]].col));
						} else
							Game.canvas.setFacing(facingTowards(player.row, player.col,
									allies[player.objectTargets[player.targetIndex]].row,
									allies[player.objectTargets[player.targetIndex]].col));
						Game.canvas.refreshTarget();
					} else if (((keys & 0x20) != 0) || ((keys & 0x100) != 0)) {
						Player2.cancelTargeting();
						hud.close();
						nextState = 7;
						Game.canvas.setTargetMode(false);
						Game.canvas.setHighlight(-1);
						Game.canvas.resetView();
					} else if ((((keys & 0x10) == 0) && ((keys & 0x200) == 0)) || confirmSelect) {
						Game.canvas.setTargetMode(true);
						if (!player.targetingObjects) {
							Game.canvas.showMonsterTarget(player.monsterTargets[player.targetIndex]);
						} else {
							Game.canvas.showObjectTarget(allies[player.objectTargets[player.targetIndex]].col,
									allies[player.objectTargets[player.targetIndex]].row, levelIndex);
						}
						Game.canvas.setHighlight(-1);
					} else if (targetIdx != -1) {
						player.equipUses[targetSlot] -= 1;
						if (player.equipUses[targetSlot] == 0)
							player.unequip(targetSlot);
					} else {
						player.attacked = true;

						player.spend(ItemTable.items[player.inventory.current()]
								.getCost());
						coins += ItemTable.items[player.inventory.current()]
								.getCost();
						player.actions -= 1;

						// Every attack except effect 8 makes noise, which alerts monsters around
						// the player.
						if (8 != ItemTable.items[player.inventory.current()].getEffect())
							alertFromSound(player.row,
									player.col);

						if (player.targetingObjects) {
							player.face(facingTowards(player.row, player.col,
									allies[player.objectTargets[player.targetIndex]].row,
									allies[player.objectTargets[player.targetIndex]].col));
							allies[player.objectTargets[player.targetIndex]].trigger();
							triggerAt(allies[player.objectTargets[player.targetIndex]].row,
									allies[player.objectTargets[player.targetIndex]].col, 1,
									allies[player.objectTargets[player.targetIndex]].power, 4);
							Game.sound.play(0, 9, 0);
							Game.pause(200);
						} else {
							switch (ItemTable.items[player.inventory
									.current()].getType()) {
							case 19:
								Game.sound.play(0, 14, 0);
								Game.pause(200);
								break;
							case 23:
								Game.sound.play(0, 16, 0);
								Game.pause(200);
								break;
							case 27:
								Game.sound.play(0, 17, 0);
								Game.pause(200);
							}
							player.face(facingTowards(player.row, player.col,
									monsters[player.monsterTargets[player.targetIndex]].row,
									monsters[player.monsterTargets[player.targetIndex]].col));

							int radius = ItemTable.items[player.inventory
									.current()].getRadius();
							// Slot 0 is always the chosen monster, and unused slots stay -1 so the
							// damage loops skip them. Room is sized (radius+1)^2; for example,
							// radius 2 gives 9 slots.
							int[] is = new int[(radius + 1) * (radius + 1)];

							for (int i2 = 0; i2 < is.length; i2++) {
								is[i2] = -1;
							}

							is[0] = player.monsterTargets[player.targetIndex];

							int targetCol = monsters[is[0]].col;
							int targetRow = monsters[is[0]].row;
							int hitCount;
							if (radius > 0) {
								hitCount = 1;
								// The splash box reaches radius*2 cells each way, because one tile
								// spans two grid units here. Monsters sharing the target's row or
								// column are excluded by the != tests.
								int startCol = targetCol - (radius << 1);
								int startRow = targetRow - (radius << 1);
								int endCol = targetCol + (radius << 1);
								int endRow = targetRow + (radius << 1);
								for (int j = 0; j < monsters.length; j++) {
									if ((monsters[j].alive)
											&& (monsters[j].row >= startRow)
											&& (monsters[j].row <= endRow)
											&& (monsters[j].col >= startCol)
											&& (monsters[j].col <= endCol)
											&& (canMoveToward(
													player.row,
													player.col,
													monsters[j].row,
													monsters[j].col,
													quadrantOf(
															player.row,
															player.col,
															monsters[j].row,
															monsters[j].col)))
											&& (monsters[j].col != targetCol)
											&& (monsters[j].row != targetRow)) {
										is[hitCount] = j;
										hitCount++;
									}
								}
							}
							// hitCount is reused as accumulated damage. Each of getCount() rolls
							// adds getValue() when randomInRange falls at or under getChance().
							hitCount = 0;
							for (int k = 0; k < ItemTable.items[player.inventory
									.current()].getCount(); k++) {
								int randVal = randomInRange(0, 100);
								if (randVal <= ItemTable.items[player.inventory
										.current()].getChance()) {
									if (ItemTable.items[player.inventory
											.current()].getEffect() == 6) {
										for (int m = 0; m < is.length; m++) {
											if (is[m] != -1) {
												monsters[is[m]].delay += 1;
											}
										}
									}
									hitCount += ItemTable.items[player.inventory
											.current()].getValue();
								}
							}
							// Effect 6 adds delay to the hit monsters. The player and the ordinary
							// monsters are then taken out and re-inserted sorted, so turn order
							// reflects the new delays. After that, turnOrder is renumbered from 1
							// in list order.
							if (ItemTable.items[player.inventory
									.current()].getEffect() == 6) {
								activeTargets
										.removeElement(player);
								activeTargets.trimToSize();

								insertSorted(player);

								for (int m = 0; m < monsters.length; m++) {
									if ((monsters[m].alive)
											&& (monsters[m].kind != 6)
											&& (monsters[m].kind != 7)
											&& (monsters[m].kind != 9)) {
										activeTargets
												.removeElement(monsters[m]);
										activeTargets.trimToSize();
									}

								}

								for (int m = 0; m < monsters.length; m++) {
									if ((monsters[m].alive)
											&& (monsters[m].kind != 6)
											&& (monsters[m].kind != 7)
											&& (monsters[m].kind != 9)) {
										insertSorted(monsters[m]);
									}

								}

								int m = 1;
								for (Enumeration enumeration = activeTargets
										.elements(); enumeration
										.hasMoreElements();) {
									Coords tile = (Coords) enumeration
											.nextElement();
									tile.turnOrder = m;
									m++;
								}
							}
							for (int m = 0; m < is.length; m++) {
								if (is[m] != -1) {
									if ((ItemTable.items[player.inventory
											.current()].getEffect() == 9)
											&& (monsters[is[m]].vulnerable)) {
										// Effect 9 deals double damage (hitCount << 1) to
										// vulnerable monsters only.
										monsters[is[m]].damage(hitCount << 1, 0, ItemTable.items[player.inventory
												.current()].getEffect());
									} else {
										monsters[is[m]].damage(hitCount, 0, ItemTable.items[player.inventory
												.current()].getEffect());
									}
									if ((ItemTable.items[player.inventory
											.current()].getEffect() == 4)
											&& (!monsters[is[m]].stunned)) {
										monsters[is[m]].stun();
									}
									if (ItemTable.items[player.inventory
											.current()].getEffect() == 7)
										monsters[is[m]].knockBack(player.facing,
												is[m]);
									else {
										monsters[is[m]].hurt();
										Game.canvas.flashMonster(player.monsterTargets[player.targetIndex]);
									}
								}

							}

							int slot = player.findEquipped(9);
							int lightTarget = (slot == -1) ? -1 : player.equipped[slot];

							if (lightTarget != -1) {
								player.equipUses[slot] -= 1;
								if (player.equipUses[slot] == 0) {
									player.unequip(slot);
								}
								for (int m = 0; m < is.length; m++) {
									if (is[m] != -1) {
										monsters[is[m]].knockBack(player.facing,
												is[m]);
									}
								}
							}
						}
						player.inventory.removeCurrent();
						if (player.inventory.size() != 0)
							hud.showItem(player.inventory.current());
						else {
							hud.clearItem();
						}
						hud.close();
					}
					Game.repaint();
				}
				break;
			}
			case 12:
				centerOnPoint(dist[(this.currentStep + 1)] * 20, dist[this.currentStep] * 20, 5);

				if (!shotFired) {
					int i = 0;
					int teleportDirection = -1;

					if ((keys & 8) != 0) {
						teleportDirection = Directions.remap[Game.canvas
								.getRotation()][3];
					} else if ((keys & 2) != 0) {
						teleportDirection = Directions.remap[Game.canvas
								.getRotation()][2];
					} else if ((keys & 1) != 0) {
						teleportDirection = Directions.remap[Game.canvas
								.getRotation()][0];
					} else if ((keys & 4) != 0) {
						teleportDirection = Directions.remap[Game.canvas
								.getRotation()][1];
					}
					// Cursor stepping over dist. Even entries are rows and odd entries are cols,
					// in steps of 2. It first looks for a corner in the same row one column over.
					// If there is none, it takes any corner in the next column, so the cursor
					// still moves when rows do not line up.
					if (teleportDirection == 3) {
						for (int j = 1; j < dist.length; j += 2)
							if ((dist[(j - 1)] == dist[this.currentStep])
									&& (dist[j] == dist[(this.currentStep + 1)] + 2)) {
								i = 1;
								currentStep = (j - 1);

								int targetTileX = dist[(this.currentStep + 1)] - 1 >> 1;
								int targetTileY = dist[this.currentStep] - 4 >> 1;

								Game.canvas.setCursor(targetTileX, targetTileY);

								break;
							}
						if (i == 0)
							for (int j = 1; j < dist.length; j += 2) {
								if (dist[j] == dist[(this.currentStep + 1)] + 2) {
									currentStep = (j - 1);

									int targetTileX = dist[(this.currentStep + 1)] - 1 >> 1;
									int targetTileY = dist[this.currentStep] - 4 >> 1;

									Game.canvas.setCursor(targetTileX, targetTileY);

									break;
								}
							}
					} else if (teleportDirection == 2) {
						for (int j = 1; j < dist.length; j += 2)
							if ((dist[j] > -1) && (dist[(j - 1)] == dist[this.currentStep])
									&& (dist[j] == dist[(this.currentStep + 1)] - 2)) {
								i = 1;
								currentStep = (j - 1);

								int targetTileX = dist[(this.currentStep + 1)] - 1 >> 1;
								int targetTileY = dist[this.currentStep] - 4 >> 1;

								Game.canvas.setCursor(targetTileX, targetTileY);

								break;
							}
						if (i == 0)
							for (int j = 1; j < dist.length; j += 2) {
								if ((dist[j] > -1)
										&& (dist[j] == dist[(this.currentStep + 1)] - 2)) {
									currentStep = (j - 1);

									int targetTileX = dist[(this.currentStep + 1)] - 1 >> 1;
									int targetTileY = dist[this.currentStep] - 4 >> 1;

									Game.canvas.setCursor(targetTileX, targetTileY);
									break;
								}
							}
					} else if (teleportDirection == 0) {
						for (int j = 0; j < dist.length; j += 2)
							if ((dist[j] > -1)
									&& (dist[(j + 1)] == dist[(this.currentStep + 1)])
									&& (dist[j] == dist[this.currentStep] - 2)) {
								i = 1;
								currentStep = j;

								int targetTileX = dist[(this.currentStep + 1)] - 1 >> 1;
								int targetTileY = dist[this.currentStep] - 4 >> 1;

								Game.canvas.setCursor(targetTileX, targetTileY);

								break;
							}
						if (i == 0)
							for (int j = 0; j < dist.length; j += 2) {
								if ((dist[j] > -1)
										&& (dist[j] == dist[this.currentStep] - 2)) {
									currentStep = j;

									int targetTileX = dist[(this.currentStep + 1)] - 1 >> 1;
									int targetTileY = dist[this.currentStep] - 4 >> 1;

									Game.canvas.setCursor(targetTileX, targetTileY);
									break;
								}
							}
					} else if (teleportDirection == 1) {
						for (int j = 0; j < dist.length; j += 2)
							if ((dist[j] > -1)
									&& (dist[(j + 1)] == dist[(this.currentStep + 1)])
									&& (dist[j] == dist[this.currentStep] + 2)) {
								i = 1;
								currentStep = j;

								int targetTileX = dist[(this.currentStep + 1)] - 1 >> 1;
								int targetTileY = dist[this.currentStep] - 4 >> 1;

								Game.canvas.setCursor(targetTileX, targetTileY);

								break;
							}
						if (i == 0)
							for (int j = 0; j < dist.length; j += 2) {
								if ((dist[j] > -1)
										&& (dist[j] == dist[this.currentStep] + 2)) {
									currentStep = j;

									int targetTileX = dist[(this.currentStep + 1)] - 1 >> 1;
									int targetTileY = dist[this.currentStep] - 4 >> 1;

									Game.canvas.setCursor(targetTileX, targetTileY);
									break;
								}
							}
					}
					Game.canvas.setFacing(facingTowards(player.row, player.col, dist[this.currentStep],
							dist[(this.currentStep + 1)]));

					// Fire input is read only while no shot is in flight; once shotFired is set,
					// later frames run the else branch, which steps the projectile in allies[0]
					// until that slot becomes null.
					if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
						if (!hud.isAnimating()) {
							int facing = directionBetween(player.row,
									player.col, dist[this.currentStep],
									dist[(this.currentStep + 1)], 0);

							int start = facingTowards(player.row, player.col,
									dist[this.currentStep], dist[(this.currentStep + 1)]);
							if (isRangedAttack) {
								Game.canvas.setCursor(player.col - 1 >> 1, player.row - 4 >> 1);

								drainPending();

								Game.canvas.setCursorMode(4);

								drainPending();

								player.face(start);

								Game.canvas.setProjectilePath(player.col - 4 >> 1, player.row - 1 >> 1, dist[(this.currentStep + 1)] - 4 >> 1,
										dist[this.currentStep] - 1 >> 1);

								buildCurve(player.col * 20, player.row
										* 20 - 20, dist[(this.currentStep + 1)] * 20, dist[this.currentStep] * 20, 0, facing);

								spawnTrap(player.row, player.col, dist[this.currentStep], dist[(this.currentStep + 1)], true);
							} else {
								Game.canvas.setCursor(player.col - 1 >> 1, player.row - 4 >> 1);

								drainPending();

								player.face(start);

								Game.canvas.setProjectilePath(player.col - 4 >> 1, player.row - 1 >> 1, dist[(this.currentStep + 1)] - 4 >> 1,
										dist[this.currentStep] - 1 >> 1);
								buildCurve(player.col * 20, player.row
										* 20 - 20,
										dist[(this.currentStep + 1)] * 20, dist[this.currentStep] * 20, 40, facing);

								spawnTrap(player.row, player.col, dist[this.currentStep], dist[(this.currentStep + 1)], false);
							}

							allies[0].power = ItemTable.items[player.inventory
									.current()].getValue();
							shotFired = true;
						}
					} else if ((keys & 0x100) != 0) {
						if (!hud.isAnimating()) {
							Game.canvas.setFacing(Game.canvas.getSavedFacing());

							if (ItemTable.items[selectedSlot]
									.getType() == 27) {
								Player2.cancelTargeting();
							}
							Game.canvas.resetView();
							nextState = 7;
							hud.close();
						}
					}
				} else {
					// allies[0] holds the projectile while it is in flight. The action cost is
					// charged, and the item consumed, only after the slot is empty again, so a
					// shot is never charged twice.
					if (allies[0] != null) {
						player.update(0);
						if (ItemTable.items[player.inventory
								.current()].getEffect() == 3)
							advanceTrap(3);
						else {
							advanceTrap(4);
						}

					} else {
						if (updateTurn()) {
							return;
						}
						player.actions -= 1;
						player.spend(ItemTable.items[player.inventory.current()]
								.getCost());
						coins += ItemTable.items[player.inventory.current()]
								.getCost();
						player.inventory.removeCurrent();
						hud.clearItem();

						if (player.inventory.size() != 0) {
							hud.showItem(player.inventory.current());
						} else {
							hud.clearItem();
						}

						if (scriptTriggered()) {
							runScriptStep();
						} else if ((player.actions == 0) || (player.inventory.size() == 0)) {
							nextState = 15;
						} else {
							nextState = 7;
						}
						hud.close();
					}
				}
				Game.repaint();
				break;
			case 13:
				if (Player2.actionMode == 7)
					glideToSide(player.pixelX, player.pixelY, player.facing,
							2);
				else {
					glideToSide(player.pixelX, player.pixelY, player.facing,
							5);
				}
				if (((keys & 0x100) != 0) && (!hud.isAnimating())) {
					// Back ends movement once the step limit is reached. Otherwise it undoes the
					// last step: an object left armed on the previous cell is disarmed, and the
					// view snaps back.
					if ((player.stepsTaken == player.stepLimit)
							|| ((player.moveType == 3) && (player.bonusSteps == player.stepLimit))) {
						player.endStep();
						updateVisibility(10);
						nextState = 7;
						hud.close();
						if (player.inventory.size() != 0) {
							hud.showItem(player.inventory.current());
						} else {
							hud.clearItem();
						}
					} else if (!player.stepTaken) {
						for (int i = 1; i < 5; i++) {
							if ((allies[i] != null) && (allies[i].visible)
									&& (allies[i].armed)) {
								if ((player.prevCol == allies[i].col)
										&& (player.prevRow == allies[i].row)) {
									allies[i].armed = false;
								}
							}
						}
						player.endStep();
						snapToSide(player.pixelX, player.pixelY,
								player.facing);
						blockedTiles = null;
						busy = false;
						updateVisibility(10);
						Game.repaint();
					}
				} else if (((keys & 0x40) != 0) && (!player.moving)
						&& (!hud.isAnimating())) {
					nextState = 22;
					Game.canvas.setFreeLook(true);
				} else if ((keys & 0x20) != 0) {
					if (Player2.actionMode == 3) {
						if ((cacheD[player.row][player.col] & 0x20) == 0) {
							player.hide();
							refreshView();
						}
					} else if (Player2.actionMode == 2) {
						player.shout();
						alertFromSound(player.row, player.col);
					} else {
						player.specialAction();
						refreshView();
					}
					Game.repaint();
				}

				player.update(keys);

				for (int i = 1; i < 5; i++) {
					if ((allies[i] != null) && (allies[i].visible)) {
						// An armed object fires when the player's sprite enters its cell. The
						// player is pinned to that cell and the movement stops. Objects become
						// armed only after the player steps off them.
						if (allies[i].armed) {
							if ((Game.canvas.playerCellX() == Game.canvas
									.spriteCellX(allies[i].spriteId()))
									&& (Game.canvas.playerCellY() == Game.canvas
											.spriteCellY(allies[i].spriteId()))) {
								player.pixelY = allies[i].row * 20;

								player.pixelX = allies[i].col * 20;

								allies[i].trigger();

								triggerAt(allies[i].row,
										allies[i].col, 1,
										allies[i].power, 4);
								Game.sound.play(0, 9, 0);
								Game.pause(200);
								player.stepsTaken = 0;
								player.stepTaken = true;
								player.stopMoving();
							}

						} else if ((player.prevCol == allies[i].col)
								&& (player.prevRow == allies[i].row) && (((player.col != allies[i].col) || (player.row != allies[i].row)))) {
							allies[i].armed = true;
						}
					}
				}
				updateTraps();

				// Slots from 5 up are pickups. Type 32 pickups are collected when the player
				// sprite reaches their cell, and each matching spot records its item.
				for (int i = 5; i < allies.length; i++) {
					if ((allies[i] != null) &&
							(allies[i].visible) && (allies[i].type == 32) && (Game.canvas.playerCellX() == Game.canvas.spriteCellX(allies[i].spriteId())) && (Game.canvas.playerCellY() == Game.canvas.spriteCellY(allies[i].spriteId()))) {
						allies[i].visible = false;
						Game.canvas.removeSprite(allies[i].spriteId());
						for (int ii = 0; ii < this.pickupSpots[levelIndex].length; ii++) {
							if ((this.pickupSpots[levelIndex][ii][1] == player.col)
									&& (this.pickupSpots[levelIndex][ii][0] == player.row)) {
								switch (this.pickupSpots[levelIndex][ii][2]) {
								case 99:
									new StringBuffer().append(Game.strings[521]).append(" ").append(Game.strings[544]).toString();
									break;
								case 100:
									new StringBuffer().append(Game.strings[522]).append(" ").append(Game.strings[544]).toString();
									break;
								case 101:
									new StringBuffer().append(Game.strings[523]).append(" ").append(Game.strings[544]).toString();
									break;
								case 102:
									new StringBuffer().append(Game.strings[524]).append(" ").append(Game.strings[544]).toString();
									break;
								default:
									new StringBuffer().append(Game.strings[545]).append(" ").append(Game.strings[ItemTable.items[this.pickupSpots[levelIndex][ii][2]].getNameIndex()]).toString();
								}

								// The shop list is indexed from level 6. It only grows while its
								// first entry is below the number of pickup spots.
								if (((Integer) Game.shopLists[(levelIndex - 6)].firstElement()).intValue() < this.pickupSpots[levelIndex].length) {
									Game.shopLists[(levelIndex - 6)].addElement(new Integer(this.pickupSpots[levelIndex][ii][3]));
								}
								this.collectedItems.addElement(new Integer(
										this.pickupSpots[levelIndex][ii][2]));

								player.stepTaken = true;
							}
						}

					}

				}

				if ((!player.moving) && (Player2.moveMode != 6)
						&& (Player2.moveMode != 7)) {
					player.step(player.facing);
				}

				if ((((keys & 0x10) != 0) || ((keys & 0x200) != 0))
						&& (!hud.isAnimating())) {
					if ((!player.moving)
							&& ((Player2.actionMode == 1)
									|| (Player2.actionMode == 3) || (Player2.actionMode == 2))) {
						nextState = 14;
					}
					Game.repaint();
				}

				if ((scriptTriggered()) && (!player.moving))
					runScriptStep();
				break;
			case 14: {
				glideToSide(player.pixelX, player.pixelY, player.facing,
						5);

				player.update(0);
				if ((!player.moving) && (updateTurn())) {
					return;
				}
				int ii = 0;

				if ((player.carrying) || (player.moving)) {
					player.canGrab = false;
				} else {
					player.canGrab = false;
					// Grabbing needs a living monster exactly two grid units away, within reach in
					// the facing direction, and not in state 4. It is not allowed in actionModes 2
					// and 3.
					if ((Player2.actionMode != 2)
							&& (Player2.actionMode != 3))
						for (int i = 0; i < monsters.length; i++) {
							if (monsters[i].alive) {
								if ((distance(player.row, player.col,
										monsters[i].row, monsters[i].col) == 2)
										&& (canMoveToward(
												player.row, player.col,
												monsters[i].row, monsters[i].col,
												player.facing))
										&& (monsters[i].state != 4)) {
									player.canGrab = true;
									ii = i;
									break;
								}
							}
						}
				}
				if ((keys & 0x20) != 0) {
					if (player.canGrab) {
						Game.sound.play(0, 15, 3);
						Game.pause(200);
						Game.pause(200);
						// Immune monsters take no grab. The player stays free to act, but the
						// sound and the pause still play.
						if (!monsters[ii].immune) {
							player.canGrab = false;
							monsters[ii].damage(30, 0, 4);
							monsters[ii].knockBack(player.facing, ii, true);
							Game.pause(200);
							player.grab(ii);
						}
					}

					Game.repaint();
				} else if ((player.moving) || (!scriptTriggered())) {
					if (Player2.actionMode != 2) {
						player.step(keys);
						if ((keys == 1) || (keys == 4) || (keys == 2) || (keys == 8)) {
							Game.canvas.setFacing(mapFacing(keys));
						}
					}
				} else
					runScriptStep();
				updateVisibility(10);
				if ((keys & 0x100) != 0) {
					Game.canvas.setTargeting(false);
					nextState = 13;
				} else if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					player.spend(ItemTable.items[player.inventory.current()]
							.getCost());
					coins += ItemTable.items[player.inventory.current()]
							.getCost();
					player.actions -= 1;
					player.inventory.removeCurrent();

					if (player.inventory.size() != 0) {
						hud.showItem(player.inventory.current());
					} else {
						hud.clearItem();
					}
					if ((player.actions == 0) || (player.inventory.size() == 0))
						nextState = 15;
					else {
						nextState = 7;
					}
					hud.close();
				} else if ((keys & 0x40) != 0) {
					nextState = 22;
					Game.canvas.setFreeLook(true);
				}

				break;
			}
			case 15:
				hud.menuOpen = true;

				if (!hud.isAnimating()) {
					int option = hud.selectedCommand();

					if ((((keys & 0x10) != 0) || ((keys & 0x200) != 0))) {
						switch (option) {
						case 1:
							Game.sound.play(0, 12, 0);
							// Ending a turn with every action unused costs 4 extra delay.
							if (player.actions == player.maxActions) {
								player.delay += 4;
								coins += 4;
							}
							nextState = 23;
							hud.menuOpen = false;
							player.inventory.restore();
							break;
						case 2:
							Game.sound.play(0, 12, 0);
							nextState = 17;
							hud.menuOpen = false;
							break;
						case 4:
							Game.sound.play(0, 13, 0);
							break;
						case 8:
							Game.sound.play(0, 13, 0);
							break;
						case 3:
							Game.sound.play(0, 12, 0);
							break;
						case 6:
							Game.sound.play(0, 13, 0);
							break;
						case 5:
							Game.sound.play(0, 12, 0);
							hud.showMessage(483);
							nextState = 25;
							hud.menuOpen = false;
						}
					} else if (((keys & 0x100) != 0) && (player.actions > 0)) {
						if (option != 0) {
							if (player.inventory.size() != 0) {
								hud.showItem(player.inventory.current());
								nextState = 7;
								hud.menuOpen = false;
							} else {
								hud.clearItem();
							}
						}
					} else if ((keys & 0x40) != 0) {
						nextState = 22;
						hud.menuOpen = false;
						Game.canvas.setFreeLook(true);
					}

				}

				Game.repaint();
				break;
			case 17:
				if ((keys & 2) != 0) {
					hud.moveLeft();
				} else if ((keys & 8) != 0) {
					hud.moveRight();
				} else if ((keys & 1) != 0) {
					hud.moveUp();
				} else if ((keys & 4) != 0) {
					hud.moveDown();
				} else if ((keys & 0x100) != 0) {
					nextState = previousState;
				}
				Game.repaint();
				break;
			case 18:
				if ((keys & 1) != 0) {
					hud.scrollUp();
				} else if ((keys & 4) != 0) {
					hud.scrollDown();
				} else if ((keys & 0x100) != 0) {
					hud.showMessage(483);
					nextState = 25;
				} else if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					nextState = 3;
				}

				Game.repaint();
				break;
			case 20:
				if ((keys & 0x100) != 0) {
					if (++Game.skin > 3) {
						Game.skin = 1;
					}
					Game.canvas.setSpeed(Game.skin);
					Game.canvas.showSpeed();
					Game.repaint();
				} else if ((!busy)
						|| ((monsters[activeActorIndex].pathStep != monsters[activeActorIndex].pathLength) && (!monsters[activeActorIndex].arrived))) {
					// Game.skin, which runs 1 to 3, sets how many monster sub-steps run per frame.
					// The Back key in states 20 and 23 cycles this speed.
					for (int i = 0; i < Game.skin; i++) {
						if ((!monsters[activeActorIndex].walking)
								&& (!monsters[activeActorIndex].shooting)) {
							if (updateTurn()) {
								return;
							}
							// isLoaded holds the monster's next action back until 1200 ms after
							// lastActionTime. With isLoaded false, the action runs at once.
							if (((isLoaded) && (System
									.currentTimeMillis()
									- lastActionTime > 1200L))
									|| (!isLoaded)) {
								isLoaded = false;
								if (monsters[activeActorIndex].alive) {
									monsters[activeActorIndex].actionPoints--;
									monsters[activeActorIndex].inventory.next();
									monsters[activeActorIndex].inventory.removeCurrent();
								}
								// When the monster runs out of action points, the loop exits and
								// control returns to the turn queue in state 23.
								if (monsters[activeActorIndex].actionPoints <= 0) {
									nextState = 23;
									break;
								}

								monsters[activeActorIndex].pathStep = 3;
								monsters[activeActorIndex].walking = true;
							}
						} else {
							// A walking monster that shares a cell with a visible ally object sets
							// it off. Its path step is reset to 0 so it stops on that trigger.
							for (int i1 = 1; i1 < 5; i1++) {
								if ((allies[i1] != null)
										&& (allies[i1].visible)
										&& (!allies[i1].removed)) {
									if ((Game.canvas
											.actorCellX(monsters[activeActorIndex]
													.spriteId()) == Game.canvas
											.spriteCellX(allies[i1].spriteId()))
											&& (Game.canvas
													.actorCellY(monsters[activeActorIndex]
															.spriteId()) == Game.canvas
													.spriteCellY(allies[i1]
															.spriteId()))) {
										allies[i1].trigger();

										triggerAt(allies[i1].row,
												allies[i1].col, 1,
												allies[i1].power, 4);
										Game.sound.play(0, 9, 0);
										Game.pause(200);
										monsters[activeActorIndex].pathStep = 0;
									}
								}
							}

							player.update(0);
							monsters[activeActorIndex].think();
							monsters[activeActorIndex].move();
							updateTraps();

							if (monsters[activeActorIndex].offscreen)
								centerOnPoint(player.pixelX, player.pixelY, 20);
							else {
								centerOnPoint(
										monsters[activeActorIndex].pixelX,
										monsters[activeActorIndex].pixelY);
							}
							if (monsters[activeActorIndex].shooting) {
								// A shooting monster creates the projectile once, when allies[0]
								// is empty. Later frames advance it, and shooting is cleared only
								// after the slot empties again.
								if (allies[0] == null) {
									if (!busy) {
										int facing = directionBetween(
												monsters[activeActorIndex].row,
												monsters[activeActorIndex].col,
												player.row, player.col, 0);

										buildCurve(monsters[activeActorIndex].col * 20, monsters[activeActorIndex].row * 20 - 10, player.col * 20,
												player.row * 20, 0, facing);

										spawnTrap(monsters[activeActorIndex].row,
												monsters[activeActorIndex].col,
												player.row, player.col, true);
										allies[0].power = monsters[activeActorIndex].shotPower;
									}
								}

								else {
									advanceTrap(4);
									if (allies[0] == null) {
										monsters[activeActorIndex].shooting = false;
									}
								}
							}
						}
					}
				}
				break;
			case 22:
				if (!busy) {
					boolean flag = false;
					if ((keys & 8) != 0 && !hud.isAnimating()) {
						Game.canvas.showScrollArrow(3);
						// Free look scrolls 96>>3 = 12 pixels per frame in each pressed direction.
						// When no key is pressed, the scroll deltas are cleared.
						mode2 = (64 + 32);
						scrollBy(mode2 >> 3, 0);
						flag = true;
					}
					if ((keys & 2) != 0 && !hud.isAnimating()) {
						Game.canvas.showScrollArrow(2);
						mode2 = -(64 + 32);
						scrollBy(-(-mode2 >> 3), 0);
						flag = true;
					}
					if ((keys & 4) != 0 && !hud.isAnimating()) {
						Game.canvas.showScrollArrow(1);
						moveDeltaY = (64 + 32);
						scrollBy(0, moveDeltaY >> 3);
						flag = true;
					}
					if ((keys & 1) != 0 && !hud.isAnimating()) {
						Game.canvas.showScrollArrow(0);
						moveDeltaY = -(64 + 32);
						scrollBy(0, -(-moveDeltaY >> 3));
						flag = true;
					}
					if (!flag) {
						mode2 = 0;
						moveDeltaY = 0;
					}
					moveDX = 0;
					moveDY = 0;
					if (((keys & 0x40) != 0 || (keys & 0x100) != 0)
							&& !hud.isAnimating()) {
						// The camera glides back to the player on exit, except when returning to a
						// menu state.
						if (previousState != 7 && previousState != 15) {
							animating = true;
							glideToSide(player.pixelX, player.pixelY,
									player.facing, 20);
						}
						nextState = previousState;
						Game.canvas.setFreeLook(false);
					}
				}
				break;
			case 23: {
				Coords actor = (Coords) activeTargets.firstElement();

				// The front actor's remaining delay is the time that passes this turn. For
				// example, with delay 3, every monster and the player lose 3, and an active
				// alarm's cooldown is recomputed as alarmTimer - 9.
				if (actor.delay > 0) {
					int damage = actor.delay;

					if ((alarmTimer > 0) && (!updateMonsters())) {
						alertCooldown = alarmTimer - damage * 3;

						if (alertCooldown <= 0) {
							setAlarm(false);
						}
					}

					player.delay -= damage;

					int slot = player.findEquipped(15);
					int targetIdx = (slot == -1) ? -1 : player.equipped[slot];

					if (targetIdx != -1) {
						player.equipUses[slot] -= damage;

						if (player.equipUses[slot] <= 0) {
							player.equipUses[slot] = 0;
							player.unequip(slot);
						}
					}

					for (int m = 0; m < monsters.length; m++) {
						monsters[m].delay -= damage;
					}
				}
				// Once the player's delay reaches 0 or below, the player is moved to the head of
				// the list. This gives the player the turn even when a monster shares the same
				// delay.
				if (player.delay <= 0) {
					activeTargets.removeElement(player);
					activeTargets.insertElementAt(player, 0);
					actor = player;
				}

				if ((actor instanceof Player2)) {
					nextState = 5;
					Game.canvas.setHighlight(-1);
					Game.canvas.resetView();
				} else {
					// A monster's turn starts by rewinding its inventory and advancing once. State
					// 20 then consumes one action per step.
					Monster other = (Monster) activeTargets.firstElement();
					other.inventory.rewind(2);
					other.inventory.next();
					nextState = 20;
					if (currentState != 28)
						Game.canvas.showPortrait(other.iconId);
				}
				break;
			}
			case 24:
				if (((keys & 0x100) != 0) || ((keys & 0x10) != 0)
						|| ((keys & 0x200) != 0)) {
					if (!hud.isAnimating()) {
						nextState = 7;
						hud.close();
					}
				}
				break;
			case 25:
				if (keys != 0) {
					showMenu = false;
				}

				if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					// Leaving a finished story level through this dialog also advances and saves
					// progress. The trial-mode rule is the same as in state 3.
					if ((previousState == 18) && (mode == 0)
							&& (levelIndex < 14)) {
						if (Game.trialMode == 0) {
							Game.unlockedLevel = (++levelIndex);
							if (Game.unlockedLevel >= GameConstants.LEVELS.length) {
								Game.unlockedLevel = (GameConstants.LEVELS.length - 1);
							}
						} else if ((Game.trialMode != 0) && (levelIndex < 6)) {
							Game.unlockedLevel = (++levelIndex);
							if (Game.unlockedLevel >= GameConstants.LEVELS.length) {
								Game.unlockedLevel = (GameConstants.LEVELS.length - 1);
							}
						}
						Game.save();
						Game.refresh();
					}
					if (Game.showScores && Game.trialMode == 0) {
						Game.screen = 5;
					} else if (Game.trialMode != 0) {
						nextState = 29;
					} else {
						Game.screen = 4;
					}
				} else if ((keys & 0x100) != 0) {
					nextState = previousState;
				}
				break;
			case 26:
				cooldown--;
				if (cooldown <= 0) {
					nextState = previousState;
				}
				break;
			case 27:
				if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					hud.nextMessagePage();
					if (hud.isMessagesDone())
						nextState = previousState;
					Game.repaint();
				} else if ((keys & 0x100) != 0) {
					hud.markMessagesDone();
					nextState = previousState;
				}
				break;
			case 29:
				if ((keys & 0x100) != 0) {
					Game.screen = 4;
				} else if (((keys & 0x200) != 0) && (Game.trialMode == 2)) {
					boolean success = false;
					try {
						Game.exiting = true;
						// A failed or throwing platformRequest leaves success false, so the app
						// only exits when the request was accepted.
						success = Game.midlet.platformRequest(Game.url);
					} catch (Exception e1) {
					}
					if (success) {
						Game.midlet.notifyDestroyed();
					}
				}
				break;
			default:
				break;
			}
		// The path is advanced at the end of every frame that gets this far, including frames
		// where a state changed.
		advancePath();
	}

}
