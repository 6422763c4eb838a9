/**
 * A character on the map grid.
 *
 * <p>Tracks grid position (col/row), fixed-point and pixel position
 * (posX/posY/posZ), facing direction, the animation state machine, hit
 * points and the item slots ({@link #slotItems}).</p>
 *
 * <p>Also computes the map of reachable cells ({@link #distanceMap}) via a
 * recursive flood fill, and drives the sprite animation ({@link #animator}).</p>
 *
 * @see GameWorld
 */
public final class Player2 extends Coords {

    /** Shared mesh containing the character animation sequences. */
    public static MeshLoader mesh;

    /** Animation cursor over {@link #mesh}. */
    public FrameCursor animator;

    /** Whether an animation started by playFrame or playFrameReversed is still running. */
    public boolean animating = false;

    /** Width of a cell in world units. */
    private int widthPx = 40;

    /** Height of a cell in world units. */
    private int heightPx = 40;

    /** Step range for the current move phase. */
    public int speed = 4;

    /** Cells moved per step along the row index. */
    private int halfStepX = widthPx / 20;

    /** Cells moved per step along the column index. */
    private int halfStepY = heightPx / 20;

    /** Remaining move budget for the current move phase. */
    public int stepsLeft = 4;

    /** Saved move budget, restored when leaving guard mode. */
    public int savedSteps = 0;

    /** Remaining steps per reachable cell; negative means unreachable. */
    public int[][][] distanceMap;

    /** Cell offset of the distance map along the column index. */
    public int offsetX = 0;

    /** Cell offset of the distance map along the row index. */
    public int offsetY = 0;

    /** Column at which the distance map of this move phase was built. */
    public int originX;

    /** Row at which the distance map of this move phase was built. */
    public int originY;

    /** Fixed-point step applied to {@link #fineX} per animation frame. */
    private int fineStepX = 0;

    /** Fixed-point step applied to {@link #fineY} per animation frame. */
    private int fineStepY = 0;

    /** Column saved by setRange, restored by restoreState. */
    public int homeCol;

    /** Row saved by setRange, restored by restoreState. */
    public int homeRow;

    /** Saved pixel X coordinate used when restoring position. */
    private int savedPosX;

    /** Saved pixel Y coordinate used when restoring position. */
    private int savedPosY;

    /** Saved Z-axis rendering depth used when restoring position. */
    private int savedPosZ;

    /** Saved facing direction used when restoring position. */
    private int savedFacing;

    /** Saved animation mode used when restoring position. */
    public int savedMode;

    /** Current facing direction (1, 2, 4 or 8). */
    public int facing = 0;

    /** Whether the character is currently attacking. */
    public boolean attacking = false;

    /**
     * Set by GameWorld on every frame of the grab state (14) while a living monster stands within
     * grab reach; GameWorld grabs on the action key only while it is set, and the HUD then shows
     * the action key.
     */
    public boolean canGrab = false;

    /** Viewport-relative output X coordinate computed from the mesh. */
    private int screenX;

    /** Viewport-relative output Y coordinate computed from the mesh. */
    private int screenY;

    /** Y position in fixed point with 8 fractional bits. */
    private int fineY = 0;

    /** X position in fixed point with 8 fractional bits. */
    private int fineX = 0;

    /** Current cell index along the Y axis. */
    public int col;

    /** Current cell index along the X axis. */
    public int row;

    /** Amount of the last hit; negative when it healed. */
    public int damage = -1;

    /** Reset to 0 by takeHit. */
    public int hitTimer = 40;

    /** First of two deferred mode-switch guards, prevents concurrent mode transitions. */
    private boolean pendingSwitchA = false;

    /** Second of two deferred mode-switch guards, must both be false to commit nextMode→mode. */
    private boolean pendingSwitchB = false;

    /** Snapshot of {@link #mode} before the most recent transition, used for one-shot returns. */
    private static int lastMode = 0;

    /** Current animation state constant. */
    public static int mode = 1;

    /** Pending animation state constant, committed to {@link #mode} when guards clear. */
    public static int nextMode = 1;

    /** Current hit points. */
    public int hitPoints = 500;

    /** Maximum hit points. */
    public int maxHitPoints = 500;

    /** Turn phase; set to 2 or to {@link #readyPhase} by endTurn. */
    public int turnPhase = 0;

    /** Phase restored by endTurn while a timed item is active. */
    public int readyPhase = 2;

    /** Number of item slots. */
    public int slotCount = 2;

    /** Remaining turns of the item in {@link #timedItem}. */
    public int timedItemTurns = 0;

    /** Index into {@link ItemTable} of a timed item, -1 if none. */
    public int timedItem = -1;

    public int waitTicks = 0;

    /** Whether a player move has been queued. */
    public boolean hasQueuedMove = false;

    /** Queued column destination. */
    public int queuedCol;

    /** Queued row destination. */
    public int queuedRow;

    /** Item ids held in the item slots, -1 when empty. */
    public int[] slotItems = new int[slotCount];

    /** Per-slot timers. */
    public int[] slotTimers = new int[slotCount];

    /** Item slot being picked; the HUD blinks that slot while selecting in its state 9. */
    public int selectedSlot = 0;

    /** Indices of the possible attack targets. */
    public int[] targetIndices = null;

    public int[] objectIndices = null;

    /** Cleared by Monster.deselect; the HUD hides the action key of its state 14 while set. */
    public boolean isFrozen = false;

    /** Index into {@link #targetIndices} of the selected target. */
    public int targetSlotIndex = -1;

    /** Set by updateState once the 2-second timeout started by castSpell has passed. */
    public boolean timedOut = false;

    /** Set when the skill animation (mode 15) finishes, cleared by endTurn. */
    public boolean attackEnded = false;

    /** Set when the attack state opens with no monster in sight: the target cursor then walks objectIndices. */
    public boolean targetingObjects = false;

    /** Cleared by endTurn. */
    public boolean specialEnded = false;

    /** True if this character uses the secondary golem skin. */
    public boolean isAltSkin = false;

    /** Whether the 2-second timeout started by castSpell is running. */
    private boolean timerActive = false;

    /** Start time in millis for the timeout countdown. */
    private long timerStart;

    /** Inventory whose current item selects the attack animations. */
    public Inventory deck;

    /** When set, the next accumulateHitTime call is skipped. */
    public boolean skipNextHit = false;

    /** Animation sequence ids indexed by action; one of the two tables below. */
    private int[] frameTable;

    /** Frame table for the normal skin. */
    private static final int[] normalFrames = new int[] {
        6, 7, 9, 8, 19, 20, 10, 1, 21, 0, 28, 29, 31, 30, 67, 19, 66, 20, 24, 25, 22, 23,
        36, 37, 39, 38, 41, 43, 40, 42, 17, 13, 11, 15, 5, 3, 2, 4, 18, 14, 12, 16, 75, 74, 72, 73, 68, 69, 71, 70,
        48, 49, 50, 53, 52, 55, 51, 54, 65, 63, 62, 64, 35, 33, 32, 34, 85, 86, 87, 90, 77, 78, 80, 79
    };

    /** Frame table for the alt (golem) skin. */
    private static final int[] altFrames = new int[] {
        29, 28, 30, 31, 53, 52, 6, 1, 7, 0, 9, 8, 10, 11, 53, 53, 52, 52, 32, 34, 33, 35,
        45, 44, 46, 47, 48, 51, 49, 50, 13, 12, 14, 15, 5, 3, 2, 4, 18, 16, 19, 17, 20, 21, 22, 23, 24, 25, 26, 27,
        37, 36, 38, 39, 40, 42, 41, 43, 82, 81, 83, 84, 80, 78, 77, 79, 62, 61, 63, 64, 54, 85, 55, 56
    };

    /**
     * Creates a character with default field values.
     */
    public Player2() {
    }

    /**
     * Places the player on the tile grid at the given position with the
     * given facing and selects the appropriate skin frame table.
     *
     * @param col starting column
     * @param row starting row
     * @param zCell depth coordinate
     * @param facing facing direction (1, 2, 4 or 8)
     * @param skin 0 for normal, 1 for alt (golem) skin
     */
    public Player2(int col, int row, int zCell, int facing, int skin) {
        this.row = row;
        this.col = col;
        super.posX = row * 20;
        super.posY = col * 20;
        super.posZ = zCell * 20;
        // * binds tighter than <<, so this is (row * 20) << 8. Row 3 gives posX 60 and fineX
        // 15360.
        this.fineX = row * 20 << 8;
        this.fineY = col * 20 << 8;
        this.facing = facing;
        // lastMode, mode and nextMode are static, so constructing any Player2 resets the animation
        // state shared by all instances.
        this.lastMode = 0;
        this.mode = 1;
        this.nextMode = 1;
        super.delay = 0;

        this.isAltSkin = skin == 1;

        // mesh is static: the alt skin replaces the mesh for every instance, while skin 0
        // keeps whatever mesh is already stored. The animator below is built from the mesh as it
        // stands at this point.
        if (skin == 1) {
            mesh = Monster.golemType;
            this.frameTable = altFrames;
        } else {
            this.frameTable = normalFrames;
        }

        if (this.animator == null) {
            this.animator = new FrameCursor(mesh);
        }

        this.updateScreenPos();
        this.deck = Game.deck;
        // Empty slots must hold -1, since findSlot and takeHit treat -1 as empty and a new int
        // array starts with zeros.
        for (int i = 0; i < this.slotItems.length; i++) {
            this.slotItems[i] = -1;
        }
    }

    /**
     * Advances one frame of keyframe animation and recomputes the interpolated
     * position at the sequence start. When the animation completes, clears
     * {@link #animating} back to idle.
     */
    private void updateAnimation() {
        if (this.animating) {
            this.animator.advance();
            // The step and screen position are recomputed only on tick 0 of a sequence frame, so
            // the character moves once per frame.
            if (this.animator.frameTick == 0 && this.animator.active) {
                this.computeStep();
                this.updateScreenPos();
            }
            if (!this.animator.active) {
                this.animating = false;
            }
        }
    }

    /**
     * State machine update: commits deferred mode transitions and drives
     * state-specific behavior (movement, animations, etc.).
     *
     * @param direction requested movement direction
     */
    public final void updateState(int direction) {
        // Timeout started by castSpell; it fires once, after more than 2000 ms.
        if (this.timerActive && System.currentTimeMillis() - this.timerStart > 2000) {
            this.timerActive = false;
            this.timedOut = true;
        }
        // A committed transition stores the previous mode in lastMode; mode 12 returns to it when
        // its animation ends.
        if (nextMode != mode) {
            if (!this.pendingSwitchA) {
                this.pendingSwitchB = true;
                this.pendingSwitchB = false;
            }
            if (!this.pendingSwitchB) {
                this.pendingSwitchA = true;
                this.pendingSwitchA = false;
            }
            if (!this.pendingSwitchA && !this.pendingSwitchB) {
                lastMode = mode;
                mode = nextMode;
            }
        }
        if (nextMode == mode) {
            switch (mode) {
                case 1:
                case 2:
                case 3:
                    this.setFacing(this.facing);
                    if (this.tryMove(direction)) {
                        this.recomputeDistances();
                        GameWorld.updateMonsters();
                        GameWorld.updateVisibility(10);
                        return;
                    }
                    break;
                case 4:
                    this.setFacing(this.facing);
                    break;
                case 6:
                    this.updateAnimation();
                    if (!this.animating) {
                        // While GameWorld.finished is set, no further move is tried and the
                        // distance map and world are only refreshed.
                        if (!GameWorld.finished && !this.tryMove(direction)) {
                            // tryMove returns false after starting a jump, with nextMode already
                            // 9. This check keeps the jump instead of dropping to idle.
                            if (nextMode != 9) {
                                nextMode = 1;
                                return;
                            }
                        } else {
                            this.recomputeDistances();
                            GameWorld.updateMonsters();
                            GameWorld.updateVisibility(10);
                            return;
                        }
                    }
                    break;
                case 7:
                    this.updateAnimation();
                    if (!this.animating) {
                        if (!this.tryMove(direction)) {
                            // A guard move that cannot continue returns to guard mode 3, not to
                            // idle.
                            nextMode = 3;
                            return;
                        }
                        this.recomputeDistances();
                        GameWorld.updateMonsters();
                        GameWorld.updateVisibility(10);
                        return;
                    }
                    break;
                case 9:
                case 14:
                    this.updateAnimation();
                    if (!this.animating) {
                        if (mode == 15) {
                            this.specialEnded = true;
                        }
                        nextMode = 2;
                        return;
                    }
                    break;
                case 10:
                case 11:
                case 15:
                case 17:
                    this.updateAnimation();
                    if (!this.animating) {
                        if (mode == 15) {
                            this.attackEnded = true;
                        }
                        nextMode = 1;
                        return;
                    }
                    break;
                case 12:
                    this.updateAnimation();
                    if (!this.animating) {
                        // Returns to the mode held before mode 12 was committed.
                        nextMode = lastMode;
                        return;
                    }
                    break;
                case 13:
                    if (this.animating) {
                        this.updateAnimation();
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Ends the turn: clears the end flags and updates the turn phase,
     * counting down an active category-7 item.
     */
    public final void endTurn() {
        if (GameWorld.instance.mode == 2) {
            GameWorld.instance.scriptTriggered();
        }
        this.attackEnded = false;
        this.specialEnded = false;
        if (this.timedItem != -1) {
            int cat = ItemTable.items[this.timedItem].behaviour;
            // A category-7 item keeps readyPhase and counts down one turn. It is cleared only when
            // the count reaches exactly 0.
            if (cat == 7) {
                this.turnPhase = this.readyPhase;
                this.timedItemTurns--;
                if (this.timedItemTurns == 0) {
                    this.timedItem = -1;
                }
            } else if (cat != 7) {
                this.turnPhase = 2;
                this.readyPhase = 2;
            }
        } else {
            this.turnPhase = 2;
            this.readyPhase = 2;
        }
    }

    /**
     * Interpolates the character's pixel position toward a keyframe target
     * during a move or attack animation. Each step moves {@code 10240/N}
     * fixed-point units per sequence frame, where N scales the step count
     * for different animation types.
     */
    private void computeStep() {
        int frames = 0;
        this.fineStepX = 0;
        this.fineStepY = 0;
        // Reads nextMode rather than mode because callers set nextMode just before playFrame, and
        // the commit into mode happens only on the next updateState. 10240 fixed-point units are
        // 40 px (10240 >> 8), one full map step. A count of 8 gives 1280 per sequence frame, so 8
        // frames cover 5 px each, 40 px in all.
        switch (nextMode) {
            case 6: {
                this.fineStepX = 10240 / this.mesh.getFrameCount(this.animator.sequence);
                this.fineStepY = 10240 / this.mesh.getFrameCount(this.animator.sequence);
                break;
            }
            case 7: {
                // Mode 7 divides by three times the count, so a full sequence covers about a third
                // of a step. A count of 8 gives 10240 / 24 = 426 units, about 1.7 px per frame.
                this.fineStepX = 10240 / (this.mesh.getFrameCount(this.animator.sequence) * 3);
                this.fineStepY = 10240 / (this.mesh.getFrameCount(this.animator.sequence) * 3);
                break;
            }
            case 9: {
                if (this.animator.getPosition() > 0) {
                    if (GameWorld.topTiles[col][row] != -1 && this.facing == 8 || GameWorld.topTiles[col][row + 1] != -1 && this.facing == 2) {
                        // The first frame (position 0) does not move, so the distance is shared
                        // over count - 1 frames. 3072 is 12 px and 4096 is 16 px; the shorter one
                        // applies when the topTiles entry beside the character is not -1. The count
                        // must be above 1 here.
                        this.fineStepX = -(3072 / (this.mesh.getFrameCount(this.animator.sequence) - 1));
                        this.fineStepY = -(3072 / (this.mesh.getFrameCount(this.animator.sequence) - 1));
                    } else {
                        this.fineStepX = -(4096 / (this.mesh.getFrameCount(this.animator.sequence) - 1));
                        this.fineStepY = -(4096 / (this.mesh.getFrameCount(this.animator.sequence) - 1));
                    }
                }
                if (this.animator.position == this.animator.last) {
                    frames = 1;
                }
                if (frames != 0) {
                }
                break;
            }
            case 10: {
                if (this.animator.getPosition() > 0) {
                    if (GameWorld.topTiles[col][row] != -1 && this.facing == 8 || GameWorld.topTiles[col][row + 1] != -1 && this.facing == 2) {
                        this.fineStepX = 3072 / (this.mesh.getFrameCount(this.animator.sequence) - 1);
                        this.fineStepY = 3072 / (this.mesh.getFrameCount(this.animator.sequence) - 1);
                    } else {
                        this.fineStepX = 4096 / (this.mesh.getFrameCount(this.animator.sequence) - 1);
                        this.fineStepY = 4096 / (this.mesh.getFrameCount(this.animator.sequence) - 1);
                    }
                    break;
                }
                break;
            }
            case 17: {
                this.fineStepX = -(10240 / this.mesh.getFrameCount(this.animator.sequence));
                this.fineStepY = -(10240 / this.mesh.getFrameCount(this.animator.sequence));
                break;
            }
        }
        int n;
        // The facing and the sign of the velocity together set the direction. tryMove and tryLeap
        // flip the facing and give a negative velocity, so the character moves toward the
        // requested direction while facing back.
        switch (this.facing) {
            case 1: {
                this.fineY -= this.fineStepY;
                super.posY = this.fineY >> 8;
                break;
            }
            case 2: {
                this.fineX -= this.fineStepX;
                super.posX = this.fineX >> 8;
                break;
            }
            case 4: {
                this.fineY += this.fineStepY;
                super.posY = this.fineY >> 8;
                break;
            }
            case 8: {
                this.fineX += this.fineStepX;
                super.posX = this.fineX >> 8;
            }
        }
        // Modes 3 and 7 draw at depth -10000, matching startGuard; every other mode keeps posZ
        // equal to posY.
        if (nextMode != 7 && nextMode != 3) {
            n = 0;
            if (n == 0) {
                super.posZ = super.posY;
            } else {
                super.posZ = -10000;
            }
        } else {
            n = 1;
            if (n == 0) {
                super.posZ = super.posY;
            } else {
                super.posZ = -10000;
            }
        }
    }

    /**
     * Attempts to move one step in the given direction (1, 2, 4 or 8).
     * In mode 2 the character only turns around; a wall in the way may
     * start a jump (mode 9) instead; otherwise the move is made if the
     * target cell is free and steps remain.
     *
     * @param dir direction constant (1, 2, 4 or 8)
     * @return true if the move was executed
     */
    private boolean tryMove(int dir) {
        // No movement is accepted while gameScene reports busy.
        if (Game.gameScene.isBusy()) return false;

        switch (dir) {
            case 1:  // UP
                // In mode 2 the character never moves. Pressing the direction already faced plays
                // the turn (mode 10) and flips the facing; any other direction does nothing.
                if (this.mode == 2) {
                    if (this.facing == 1) {
                        this.nextMode = 10;
                        this.playFrameReversed(30, 0);
                        this.facing = 4;
                        Game.gameScene.fire(9);
                    }
                    return false;
                }
                // blockFlags bit 1 on the cell above closes the upward edge. A jump (mode 9) starts
                // only outside guard modes, when the cell two away is not fully blocked (0xf), no
                // category-11 item is held, and the character already faces up.
                if (this.col - 1 >= 0 && (GameWorld.blockFlags[this.col - 1][this.row] & 1) != 0) {
                    if (this.mode != 3 && this.mode != 7
                            && this.col - this.halfStepY >= 0 && (GameWorld.tileFlags[this.col - this.halfStepY][this.row] & 0xf) != 0xf
                            && this.findSlot(11) == -1 && this.facing == 1) {
                        this.nextMode = 9;
                        this.fineY = this.col * 20 << 8;
                        this.playFrame(32, 0);
                        this.facing = 4;
                        Game.gameScene.fire(8);
                    }
                    // Even after starting a jump the method returns false. A guarding character
                    // may still pass when the cell two away has tileFlags bit 0x10.
                    if (this.mode != 3 || this.col - this.halfStepY < 0 || (GameWorld.tileFlags[this.col - this.halfStepY][this.row] & 0x10) != 0x10) {
                        return false;
                    }
                }
                if (this.col - this.halfStepY >= 0 && (GameWorld.blockFlags[this.col - this.halfStepY][this.row] & 0x10) != 0) {
                    return false;
                }
                if (this.stepsLeft <= 0) {
                    this.setFacing(this.facing);
                    return false;
                }
                // Snaps the fixed-point start to the old cell before col changes, so interpolation
                // begins at the cell and not at a drifted value. Col 6 gives 120 px, which is
                // 30720.
                this.fineY = this.col * 20 << 8;
                // halfStepY is 40 / 20 = 2 grid cells per step. 2 cells * 20 px = 40 px, the
                // distance computeStep covers over one walk sequence.
                this.col -= this.halfStepY;
                if (this.facing != 1) {
                    this.setFacing(1);
                }
                if (this.mode != 3 && this.mode != 7) {
                    this.nextMode = 6;
                    this.playFrame(6, 0);
                    Game.gameScene.setPlayerFacing(0);
                    Game.gameScene.fire(5);
                } else {
                    this.nextMode = 7;
                    this.playFrame(34, 2);
                    Game.gameScene.setPlayerFacing(0);
                    Game.gameScene.fire(6);
                }
                // Each move costs one step. In guard modes savedSteps drops too, so stopGuard
                // restores the reduced budget.
                this.stepsLeft--;
                if (this.mode == 3 || this.mode == 7) {
                    this.savedSteps--;
                }
                return true;

            case 2:  // LEFT
                if (this.mode == 2) {
                    if (this.facing == 2) {
                        this.nextMode = 10;
                        this.playFrameReversed(31, 0);
                        this.facing = 8;
                        Game.gameScene.fire(9);
                    }
                    return false;
                }
                // Left reads its wall bit on the current cell, unlike up, which reads the
                // neighbour.
                if ((GameWorld.blockFlags[this.col][this.row] & 2) != 0) {
                    if (this.mode != 3 && this.mode != 7
                            && this.row - 1 >= 0 && (GameWorld.tileFlags[this.col][this.row - 1] & 0xf) != 0xf
                            && this.findSlot(11) == -1 && this.facing == 2) {
                        this.nextMode = 9;
                        this.fineX = this.row * 20 << 8;
                        this.playFrame(33, 0);
                        this.facing = 8;
                        Game.gameScene.fire(8);
                    }
                    if (this.mode != 3 || this.row - this.halfStepX < 0 || (GameWorld.tileFlags[this.col][this.row - this.halfStepX] & 0x10) != 0x10) {
                        return false;
                    }
                }
                if (this.row - this.halfStepX >= 0 && (GameWorld.blockFlags[this.col][this.row - this.halfStepX] & 0x10) != 0) {
                    return false;
                }
                if (this.stepsLeft <= 0) {
                    this.setFacing(this.facing);
                    return false;
                }
                this.fineX = this.row * 20 << 8;
                this.row -= this.halfStepX;
                if (this.facing != 2) {
                    this.setFacing(2);
                }
                if (this.mode != 3 && this.mode != 7) {
                    this.nextMode = 6;
                    this.playFrame(7, 0);
                    Game.gameScene.setPlayerFacing(2);
                    Game.gameScene.fire(5);
                } else {
                    this.nextMode = 7;
                    this.playFrame(35, 2);
                    Game.gameScene.setPlayerFacing(2);
                    Game.gameScene.fire(6);
                }
                this.stepsLeft--;
                if (this.mode == 3 || this.mode == 7) {
                    this.savedSteps--;
                }
                return true;

            case 4:  // DOWN
                if (this.mode == 2) {
                    if (this.facing == 4) {
                        this.nextMode = 10;
                        this.playFrameReversed(32, 0);
                        this.facing = 1;
                        Game.gameScene.fire(9);
                    }
                    return false;
                }
                if ((GameWorld.blockFlags[this.col][this.row] & 4) != 0) {
                    if (this.mode != 3 && this.mode != 7
                            && this.col + 1 < GameWorld.gridHeight && (GameWorld.tileFlags[this.col + 1][this.row] & 0xf) != 0xf
                            && this.findSlot(11) == -1 && this.facing == 4) {
                        this.nextMode = 9;
                        this.fineY = this.col * 20 << 8;
                        this.playFrame(30, 0);
                        this.facing = 1;
                        Game.gameScene.fire(8);
                    }
                    if (this.mode != 3 || this.col + this.halfStepY >= GameWorld.gridHeight || (GameWorld.tileFlags[this.col + this.halfStepY][this.row] & 0x10) != 0x10) {
                        return false;
                    }
                }
                if (this.col + this.halfStepY < GameWorld.gridHeight && (GameWorld.blockFlags[this.col + this.halfStepY][this.row] & 0x10) != 0) {
                    return false;
                }
                if (this.stepsLeft <= 0) {
                    this.setFacing(this.facing);
                    return false;
                }
                this.fineY = this.col * 20 << 8;
                this.col += this.halfStepY;
                if (this.facing != 4) {
                    this.setFacing(4);
                }
                if (this.mode != 3 && this.mode != 7) {
                    this.nextMode = 6;
                    this.playFrame(8, 0);
                    Game.gameScene.setPlayerFacing(1);
                    Game.gameScene.fire(5);
                } else {
                    this.nextMode = 7;
                    this.playFrame(36, 2);
                    Game.gameScene.setPlayerFacing(1);
                    Game.gameScene.fire(6);
                }
                this.stepsLeft--;
                if (this.mode == 3 || this.mode == 7) {
                    this.savedSteps--;
                }
                return true;

            case 8:  // RIGHT
                if (this.mode == 2) {
                    if (this.facing == 8) {
                        this.nextMode = 10;
                        this.playFrameReversed(33, 0);
                        this.facing = 2;
                        Game.gameScene.fire(9);
                    }
                    return false;
                }
                // Right reads bit 8 on the cell at row + 1.
                if ((GameWorld.blockFlags[this.col][this.row + 1] & 8) != 0) {
                    if (this.mode != 3 && this.mode != 7
                            && this.row + this.halfStepX < GameWorld.gridWidth && (GameWorld.tileFlags[this.col][this.row + this.halfStepX] & 0xf) != 0xf
                            && this.findSlot(11) == -1 && this.facing == 8) {
                        this.nextMode = 9;
                        this.fineX = this.row * 20 << 8;
                        this.playFrame(31, 0);
                        this.facing = 2;
                        Game.gameScene.fire(8);
                    }
                    if (this.mode != 3 || this.row + this.halfStepX >= GameWorld.gridWidth || (GameWorld.tileFlags[this.col][this.row + this.halfStepX] & 0x10) != 0x10) {
                        return false;
                    }
                }
                if (this.row + this.halfStepX < GameWorld.gridWidth && (GameWorld.blockFlags[this.col][this.row + this.halfStepX] & 0x10) != 0) {
                    return false;
                }
                if (this.stepsLeft <= 0) {
                    this.setFacing(this.facing);
                    return false;
                }
                this.fineX = this.row * 20 << 8;
                this.row += this.halfStepX;
                if (this.facing != 8) {
                    this.setFacing(8);
                }
                if (this.mode != 3 && this.mode != 7) {
                    this.nextMode = 6;
                    this.playFrame(9, 0);
                    Game.gameScene.setPlayerFacing(3);
                    Game.gameScene.fire(5);
                } else {
                    this.nextMode = 7;
                    this.playFrame(37, 2);
                    Game.gameScene.setPlayerFacing(3);
                    Game.gameScene.fire(6);
                }
                this.stepsLeft--;
                if (this.mode == 3 || this.mode == 7) {
                    this.savedSteps--;
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Restores the position and state saved by setRange. Resets the step
     * budget, coordinates, mode, facing and animation, then moves the
     * gameScene's player to the matching map position. Depending on the
     * restored mode it fires the matching gameScene event.
     */
    public final void restoreState() {
        this.stepsLeft = this.speed;
        this.col = this.homeCol;
        this.row = this.homeRow;
        super.posX = this.savedPosX;
        super.posY = this.savedPosY;
        super.posZ = this.savedPosZ;
        nextMode = this.savedMode;
        this.fineY = super.posY << 8;
        this.fineX = super.posX << 8;
        this.setFacing(this.savedFacing);
        this.updateScreenPos();
        Game.gameScene.setPlayerFacing(GameWorld.mapFacing(this.facing));
        GameScene sm = Game.gameScene;
        // The shift binds after the subtraction: homeRow 7 gives (7 - 1) >> 1 = 3, so x = 240;
        // homeCol 10 gives 3, so y = 240. Arithmetic shift rounds down, so homeCol 3 gives -1,
        // which is -80.
        int nOffMapX = this.homeRow - 1 >> 1;
        int nOffMapY = this.homeCol - 4 >> 1;
        sm.player.x = nOffMapX * 80;
        sm.player.y = nOffMapY * 80;
        if (sm.state != 2) {
            int m = sm.checkWalkable(sm.player.x, sm.player.y);
            sm.setMode(m, -1);
        }
        // Applies the guard cost as startGuard does, but without the clamp at 0, so a speed below
        // 2 leaves stepsLeft negative.
        if (nextMode == 3) {
            this.savedSteps = this.stepsLeft;
            this.stepsLeft -= 2;
            Game.gameScene.fire(2);
        }
        if (nextMode == 2) {
            // The animation index here is the reverse of the walk mapping (facing 1 gives 1, while
            // walking up uses 0), matching the flipped facing left by a jump.
            switch (this.facing) {
                case 1:
                    Game.gameScene.setPlayerFacing(1);
                    Game.gameScene.fire(8);
                    break;
                case 2:
                    Game.gameScene.setPlayerFacing(3);
                    Game.gameScene.fire(8);
                    break;
                case 4:
                    Game.gameScene.setPlayerFacing(0);
                    Game.gameScene.fire(8);
                    break;
                case 8:
                    Game.gameScene.setPlayerFacing(2);
                    Game.gameScene.fire(8);
                    break;
            }
        } else {
            Game.gameScene.fire(0);
        }
        this.recomputeDistances();
    }

    /**
     * Sets the character's facing direction and selects the animation frame
     * for the current mode based on the facing.
     *
     * @param newDirection new direction constant (1, 2, 4 or 8)
     */
    public final void setFacing(int newDirection) {
        // Values other than 1, 2, 4 and 8 leave the facing unchanged.
        switch (newDirection) {
            case 1:
                this.facing = 1;
                break;
            case 2:
                this.facing = 2;
                break;
            case 4:
                this.facing = 4;
                break;
            case 8:
                this.facing = 8;
                break;
        }
        // Chooses the sequence by the committed mode, not nextMode. Modes other than 1, 2, 3, 4
        // and 6 start no sequence here.
        switch (mode) {
            case 1:
            case 6:
                switch (this.facing) {
                    case 1:
                        this.animator.startSequence(this.frameTable[10], true);
                        break;
                    case 2:
                        this.animator.startSequence(this.frameTable[11], true);
                        break;
                    case 4:
                        this.animator.startSequence(this.frameTable[12], true);
                        break;
                    case 8:
                        this.animator.startSequence(this.frameTable[13], true);
                        break;
                }
                break;
            case 2:
                switch (this.facing) {
                    case 1:
                        this.animator.startSequence(this.frameTable[58], true);
                        break;
                    case 2:
                        this.animator.startSequence(this.frameTable[59], true);
                        break;
                    case 4:
                        this.animator.startSequence(this.frameTable[60], true);
                        break;
                    case 8:
                        this.animator.startSequence(this.frameTable[61], true);
                        break;
                }
                break;
            case 3:
                switch (this.facing) {
                    case 1:
                        this.animator.startSequence(this.frameTable[62], true);
                        break;
                    case 2:
                        this.animator.startSequence(this.frameTable[63], true);
                        break;
                    case 4:
                        this.animator.startSequence(this.frameTable[64], true);
                        break;
                    case 8:
                        this.animator.startSequence(this.frameTable[65], true);
                        break;
                }
                break;
            case 4: {
                // In attack mode, the current item's category picks the table entry: category 23
                // uses one set, every other category another.
                Item item = ItemTable.items[this.deck.current()];
                int itemCategory = item.behaviour;
                switch (this.facing) {
                    case 1:
                        switch (itemCategory) {
                            case 23:
                                this.animator.startSequence(this.frameTable[66], true);
                                break;
                            default:
                                this.animator.startSequence(this.frameTable[70], true);
                                break;
                        }
                        break;
                    case 2:
                        switch (itemCategory) {
                            case 23:
                                this.animator.startSequence(this.frameTable[67], true);
                                break;
                            default:
                                this.animator.startSequence(this.frameTable[71], true);
                                break;
                        }
                        break;
                    case 4:
                        switch (itemCategory) {
                            case 23:
                                this.animator.startSequence(this.frameTable[68], true);
                                break;
                            default:
                                this.animator.startSequence(this.frameTable[72], true);
                                break;
                        }
                        break;
                    case 8:
                        switch (itemCategory) {
                            case 23:
                                this.animator.startSequence(this.frameTable[69], true);
                                break;
                            default:
                                this.animator.startSequence(this.frameTable[73], true);
                                break;
                        }
                        break;
                }
            }
        }
        this.updateScreenPos();
    }

    /**
     * Enters defensive guard mode: saves current step budget, spends two
     * moves on setup, and sets the animation to defend state. Recomputes
     * distances for the reduced reach.
     */
    public final void startGuard() {
        if (mode == 1) {
            // nextMode is set to 3 before recomputeDistances so that fillDistanceSimple already
            // allows guard crossings. The two-step cost is subtracted first, so the reach shown
            // matches the reduced budget.
            nextMode = 3;
            Game.gameScene.fire(4);
            this.savedSteps = this.stepsLeft;
            this.stepsLeft -= 2;
            // Clamped at 0: 1 step left becomes 0, not -1.
            if (this.stepsLeft < 0) {
                this.stepsLeft = 0;
            }
            nextMode = 3;
            this.recomputeDistances();
            super.posZ = -10000;
        }
    }

    /**
     * Exits defensive guard mode: restores the saved step budget, transitions
     * back to idle, refreshes distances for full reach, and moves Z back to
     * its normal screen-depth level.
     */
    public final void stopGuard() {
        if (mode == 3) {
            // nextMode 1 before recomputeDistances, so guard crossings no longer count in the
            // refill.
            nextMode = 1;
            Game.gameScene.fire(7);
            // savedSteps was lowered by each move made while guarding, so those moves stay spent
            // after leaving guard mode.
            this.stepsLeft = this.savedSteps;
            nextMode = 1;
            this.recomputeDistances();
            super.posZ = super.posY;
        }
    }

    /**
     * Enters attack mode (4): picks the player pose and gameScene event from
     * the current item's category and, if there are targets, turns toward
     * the selected one.
     */
    public final void attack() {
        try {
            // Drop any category-11 item before attacking
            if (this.findSlot(11) != -1) {
                this.removeSlot(this.findSlot(11));
            }

            Item item = ItemTable.items[this.deck.current()];
            int category = item.behaviour;

            switch (category) {
                case 23:
                    Game.gameScene.setPlayerPose(0);
                    Game.gameScene.fire(3);
                    break;
                case 27:
                    Game.gameScene.setPlayerPose(1);
                    Game.gameScene.fire(24);
                    break;
                default:
                    Game.gameScene.setPlayerPose(2);
                    Game.gameScene.fire(3);
                    break;
            }

            if (this.targetIndices != null) {
                // Arguments are (col, row) of the character followed by (tileY, tileX) of the
                // target monster.
                int attackAngleIndex = GameWorld.angleBetween(
                    this.col,
                    this.row,
                    GameWorld.monsters[this.targetIndices[this.targetSlotIndex]].tileY,
                    GameWorld.monsters[this.targetIndices[this.targetSlotIndex]].tileX
                );

                Game.gameScene.setPlayerFacing(attackAngleIndex);
            }
        } catch (Exception err) {
            System.out.println("SET ATACK ERROR");
            err.printStackTrace();
        }
        nextMode = 4;
    }

    /**
     * Resets the player state to idle via gameScene.
     */
    public static void reset() {
        Game.gameScene.player.setState(32, false);
        nextMode = 1;
    }

    /**
     * Enters mode 14 and plays the charge animation for the current facing.
     */
    public final void startCharge() {
        nextMode = 14;
        Game.gameScene.fire(13);
        switch (this.facing) {
            case 1:
                this.playFrame(38, 2);
                break;
            case 2:
                this.playFrame(39, 2);
                break;
            case 4:
                this.playFrame(40, 2);
                break;
            case 8:
                this.playFrame(41, 2);
                break;
        }
    }

    /**
     * Starts the skill animation (mode 15) toward the target at the given index.
     */
    public final void startSkill(int slotIndex) {
        // Drop any category-11 item before using the skill
        if (this.findSlot(11) != -1) {
            this.removeSlot(this.findSlot(11));
        }
        Game.gameScene.fire(14);
        nextMode = 15;
        switch (this.facing) {
            case 1:
                this.playFrame(42, 0);
                Game.gameScene.setPlayerFacing(0);
                break;
            case 2:
                this.playFrame(43, 0);
                Game.gameScene.setPlayerFacing(2);
                break;
            case 4:
                this.playFrame(44, 0);
                Game.gameScene.setPlayerFacing(1);
                break;
            case 8:
                this.playFrame(45, 0);
                Game.gameScene.setPlayerFacing(3);
                break;
        }
        this.attacking = true;
        this.targetSlotIndex = slotIndex;
        this.recomputeDistances();
    }

    /**
     * Plays the attack animation for the given direction code, chosen by the
     * current item's category, and starts the 2-second timeout.
     */
    public final void castSpell(int spellSlot) {
        Item item = ItemTable.items[this.deck.current()];
        int category = item.behaviour;
        switch (category) {
            case 23:
                Game.gameScene.setPlayerPose(0);
                Game.gameScene.fire(23);
                break;
            case 26:
                Game.gameScene.fire(20);
                break;
            case 27:
                Game.gameScene.setPlayerPose(1);
                Game.gameScene.setMissileHeading(spellSlot);
                Game.gameScene.fire(22);
                break;
            default:
                Game.gameScene.setPlayerPose(2);
                Game.gameScene.fire(10);
                break;
        }
        // spellSlot picks both the player animation and the frame. Values other than 1, 2, 3, 4,
        // 6, 8, 9 and 12 play no frame but still enter mode 11 and start the timer.
        Game.gameScene.setPlayerFacing(spellSlot);
        nextMode = 11;
        switch (spellSlot) {
            case 1:
                switch (category) {
                    case 23: this.playFrame(50, 3); break;
                    case 26: this.playFrame(46, 0); break;
                    case 27: this.playFrame(22, 0); break;
                    default: this.playFrame(0, 3); break;
                }
                break;
            case 2:
                switch (category) {
                    case 23: this.playFrame(51, 3); break;
                    case 26: this.playFrame(47, 0); break;
                    case 27: this.playFrame(23, 0); break;
                    default: this.playFrame(1, 3); break;
                }
                break;
            case 3:
                switch (category) {
                    case 23: this.playFrame(54, 3); break;
                    case 26: this.playFrame(46, 0); break;
                    case 27: this.playFrame(26, 0); break;
                    default: this.playFrame(18, 3); break;
                }
                break;
            case 4:
                switch (category) {
                    case 23: this.playFrame(52, 3); break;
                    case 26: this.playFrame(48, 0); break;
                    case 27: this.playFrame(24, 0); break;
                    default: this.playFrame(2, 3); break;
                }
                break;
            case 6:
                switch (category) {
                    case 23: this.playFrame(56, 3); break;
                    case 26: this.playFrame(48, 0); break;
                    case 27: this.playFrame(28, 0); break;
                    default: this.playFrame(20, 3); break;
                }
                break;
            case 8:
                switch (category) {
                    case 23: this.playFrame(53, 3); break;
                    case 26: this.playFrame(49, 0); break;
                    case 27: this.playFrame(25, 0); break;
                    default: this.playFrame(3, 3); break;
                }
                break;
            case 9:
                switch (category) {
                    case 23: this.playFrame(55, 3); break;
                    case 26: this.playFrame(46, 0); break;
                    case 27: this.playFrame(27, 0); break;
                    default: this.playFrame(19, 3); break;
                }
                break;
            case 12:
                switch (category) {
                    case 23: this.playFrame(57, 3); break;
                    case 26: this.playFrame(48, 0); break;
                    case 27: this.playFrame(29, 0); break;
                    default: this.playFrame(21, 3); break;
                }
                break;
        }
        // updateState sets timedOut once more than 2000 ms have passed.
        this.timerActive = true;
        this.timerStart = System.currentTimeMillis();
        GameWorld.instance.confirmSelect = true;
    }

    /**
     * Fires gameScene event 19 while guarding (mode 3), else event 11.
     */
    private static void playIdle() {
        if (mode == 3) {
            Game.gameScene.fire(19);
        } else {
            Game.gameScene.fire(11);
        }
    }

    /**
     * Leaps two cells in the given direction if the way allows it, then
     * checks the landing cells: a fully blocked one sets hit points to 0.
     */
    public final void tryLeap(int dir) {
        // Snaps the fixed-point position to the current cell before the leap, so interpolation
        // starts there.
        this.fineY = this.col * 20 << 8;
        this.fineX = this.row * 20 << 8;
        this.animator.active = false;

        switch (dir) {
            case 1:
                // The leap is refused when the upward edge is closed and the cell two up is not
                // fully blocked, when the landing cell is off the grid, or when it has blockFlags bit
                // 0x10. A landing cell that is fully blocked is accepted and then costs all hit
                // points below.
                if ((!(this.col - 1 >= 0 && (GameWorld.blockFlags[this.col - 1][this.row] & 1) == 0) &&
                        !(this.col - 2 >= 0 && (GameWorld.tileFlags[this.col - 2][this.row] & 0xf) == 0xf)) ||
                        this.col - 2 < 0 || (GameWorld.blockFlags[this.col - 2][this.row] & 0x10) != 0) {
                    break;
                }
                nextMode = 17;
                // The facing is set opposite to the leap. Mode 17's negative velocity then carries
                // the character up.
                this.facing = 4;
                Game.gameScene.setPlayerFacing(1);
                Game.gameScene.fire(16);
                this.playFrame(16, 0);
                this.col -= 2;
                break;
            case 2:
                if ((((GameWorld.blockFlags[this.col][this.row] & 2) != 0) &&
                        !(this.row - 1 >= 0 && (GameWorld.tileFlags[this.col][this.row - 1] & 0xf) == 0xf)) ||
                        this.row - 2 < 0 || (GameWorld.blockFlags[this.col][this.row - 2] & 0x10) != 0) {
                    break;
                }
                nextMode = 17;
                this.facing = 8;
                Game.gameScene.setPlayerFacing(3);
                Game.gameScene.fire(16);
                this.playFrame(17, 0);
                this.row -= 2;
                break;
            case 4:
                if ((((GameWorld.blockFlags[this.col][this.row] & 4) != 0) &&
                        !(this.col + 1 < GameWorld.gridHeight && (GameWorld.tileFlags[this.col + 1][this.row] & 0xf) == 0xf)) ||
                        this.col + 2 >= GameWorld.gridHeight || (GameWorld.blockFlags[this.col + 2][this.row] & 0x10) != 0) {
                    break;
                }
                nextMode = 17;
                this.facing = 1;
                Game.gameScene.setPlayerFacing(0);
                Game.gameScene.fire(16);
                this.playFrame(14, 0);
                this.col += 2;
                break;
            case 8:
                if ((!(this.row + 1 >= 0 && (GameWorld.blockFlags[this.col][this.row + 1] & 8) == 0) &&
                        !(this.row + 2 < GameWorld.gridWidth && (GameWorld.tileFlags[this.col][this.row + 2] & 0xf) == 0xf)) ||
                        this.row + 2 >= GameWorld.gridWidth || (GameWorld.blockFlags[this.col][this.row + 2] & 0x10) != 0) {
                    break;
                }
                nextMode = 17;
                this.facing = 2;
                Game.gameScene.setPlayerFacing(2);
                Game.gameScene.fire(16);
                this.playFrame(15, 0);
                this.row += 2;
                break;
        }

        // Check the current cell and its neighbours for fully blocked cells
        if ((GameWorld.tileFlags[this.col][this.row] & 0xf) == 0xf ||
                (GameWorld.tileFlags[this.col - 1][this.row] & 0xf) == 0xf ||
                (GameWorld.tileFlags[this.col][this.row + 1] & 0xf) == 0xf ||
                (GameWorld.tileFlags[this.col - 1][this.row + 1] & 0xf) == 0xf) {
            this.hitPoints = 0;
        } else {
            playIdle();
        }
    }

    /**
     * Enters mode 13 and plays the animation for the current facing.
     */
    public final void startSpecial() {
        nextMode = 13;
        // computeStep has no case for mode 13, so velocities stay 0 and the character does not
        // move during this animation.
        this.fineY = this.col * 20 << 8;
        this.fineX = this.row * 20 << 8;
        switch (this.facing) {
            case 1:
                this.playFrame(15, 0);
                Game.gameScene.setPlayerFacing(0);
                break;
            case 2:
                this.playFrame(15, 0);
                Game.gameScene.setPlayerFacing(2);
                break;
            case 4:
                this.playFrame(17, 0);
                Game.gameScene.setPlayerFacing(1);
                break;
            case 8:
                this.playFrame(17, 0);
                Game.gameScene.setPlayerFacing(3);
                break;
        }
        Game.gameScene.fire(12);
    }

    /**
     * Recomputes the screen position from world position using the mesh's
     * vertex offsets for the current animation frame.
     */
    public final void updateScreenPos() {
        this.screenX = this.posX - GameWorld.offsetX - (this.mesh.getSequenceWidth(this.animator.sequence) >> 2);
        // Division happens before multiplication: a height of 52 gives 52 / 5 * 3 = 30. X subtracts a
        // quarter of the width: posX 120 with width 40 gives 110 when offsetX is 0.
        this.screenY = this.posY - GameWorld.offsetY - this.mesh.getSequenceHeight(this.animator.sequence) / 5 * 3;
    }

    /**
     * Recursive flood fill that computes reachable distances from a cell.
     * For each node, checks all four cardinal exits for passability,
     * pursuing each in turn, decrementing distance until it drops below
     * zero or is blocked. While {@code steps} is positive, a two-cell jump
     * is also allowed. Keeps the highest value in {@code distanceMap[x][y]}.
     */
    private void fillDistance(int col, int row, int distance, int steps) {
        // Map entry to grid cell: each map cell spans two grid cells, and columns sit on odd
        // indices. Entry (4, 4) with offsetX = 10 - 9 and offsetY = 8 - 8 maps to grid (10, 8).
        int gridColPos = (col << 1) + 1 + this.offsetX;
        int gridRowPos = (row << 1) + this.offsetY;

        if (distance > -1 && col >= 0 && row >= 0 && gridColPos < GameWorld.gridHeight && gridRowPos < GameWorld.gridWidth
                && row < this.distanceMap.length && col < this.distanceMap.length && (GameWorld.blockFlags[gridColPos][gridRowPos] & 0x10) == 0) {
            // Keeps the highest remaining budget per cell. A revisit with less budget stops, which
            // bounds the recursion; a revisit with an equal budget expands again.
            if (distance < this.distanceMap[col][row][0]) {
                return;
            }
            this.distanceMap[col][row][0] = distance;
            // Up and right read the wall bit on the neighbouring grid cell; down and left read it
            // on the cell itself, as tryMove does. A closed edge can still be crossed while steps
            // > 0 if the cell two away has tileFlags bit 0x10. With speed 4 that holds from the
            // origin and from cells one step out.
            if ((gridColPos - 1 > 0 && (GameWorld.blockFlags[gridColPos - 1][gridRowPos] & 1) == 0)
                    || (steps > 0 && gridColPos - 2 > 0 && (GameWorld.tileFlags[gridColPos - 2][gridRowPos] & 0x10) != 0)) {
                this.fillDistance(col - 1, row, distance - 1, steps - 1);
            }

            if ((GameWorld.blockFlags[gridColPos][gridRowPos] & 4) == 0 || (steps > 0 && gridColPos + 2 < GameWorld.gridHeight
                    && (GameWorld.tileFlags[gridColPos + 2][gridRowPos] & 0x10) != 0)) {
                this.fillDistance(col + 1, row, distance - 1, steps - 1);
            }

            if ((GameWorld.blockFlags[gridColPos][gridRowPos] & 2) == 0 || (steps > 0 && gridRowPos - 2 > 0
                    && (GameWorld.tileFlags[gridColPos][gridRowPos - 2] & 0x10) != 0)) {
                this.fillDistance(col, row - 1, distance - 1, steps - 1);
            }

            if ((gridRowPos + 1 < GameWorld.gridWidth && (GameWorld.blockFlags[gridColPos][gridRowPos + 1] & 8) == 0)
                    || (steps > 0 && gridRowPos + 2 < GameWorld.gridWidth && (GameWorld.tileFlags[gridColPos][gridRowPos + 2] & 0x10) != 0)) {
                this.fillDistance(col, row + 1, distance - 1, steps - 1);
            }
        }
    }

    /**
     * Variant of {@link #fillDistance} in which the two-cell jump is
     * allowed only while {@link #nextMode} is 3 or 7.
     */
    private void fillDistanceSimple(int col, int row, int distance) {
        int gridColPos = (col << 1) + 1 + this.offsetX;
        int gridRowPos = (row << 1) + this.offsetY;

        if (distance > -1 && col >= 0 && row >= 0 && gridColPos < GameWorld.gridHeight && gridRowPos < GameWorld.gridWidth
                && row < this.distanceMap.length && col < this.distanceMap.length && (GameWorld.blockFlags[gridColPos][gridRowPos] & 0x10) == 0) {
            if (distance < this.distanceMap[col][row][0]) {
                return;
            }
            this.distanceMap[col][row][0] = distance;
            // Same edges as fillDistance, but crossing a closed edge is allowed only while
            // nextMode is 3 or 7. Guard callers must therefore set nextMode before recomputing.
            if ((gridColPos - 1 > 0 && (GameWorld.blockFlags[gridColPos - 1][gridRowPos] & 1) == 0)
                    || ((nextMode == 3 || nextMode == 7) && gridColPos - 2 > 0 && (GameWorld.tileFlags[gridColPos - 2][gridRowPos] & 0x10) != 0)) {
                this.fillDistanceSimple(col - 1, row, distance - 1);
            }
            if ((GameWorld.blockFlags[gridColPos][gridRowPos] & 4) == 0 || ((nextMode == 3 || nextMode == 7) && gridColPos + 2 < GameWorld.gridHeight
                    && (GameWorld.tileFlags[gridColPos + 2][gridRowPos] & 0x10) != 0)) {
                this.fillDistanceSimple(col + 1, row, distance - 1);
            }
            if ((GameWorld.blockFlags[gridColPos][gridRowPos] & 2) == 0 || ((nextMode == 3 || nextMode == 7) && gridRowPos - 2 > 0
                    && (GameWorld.tileFlags[gridColPos][gridRowPos - 2] & 0x10) != 0)) {
                this.fillDistanceSimple(col, row - 1, distance - 1);
            }
            if ((gridRowPos + 1 < GameWorld.gridWidth && (GameWorld.blockFlags[gridColPos][gridRowPos + 1] & 8) == 0)
                    || ((nextMode == 3 || nextMode == 7) && gridRowPos + 2 < GameWorld.gridWidth && (GameWorld.tileFlags[gridColPos][gridRowPos + 2] & 0x10) != 0)) {
                this.fillDistanceSimple(col, row + 1, distance - 1);
            }
        }
    }

    /**
     * Recomputes reachable cells from the current position with the
     * remaining steps: clears the entries of the last pass, then runs
     * {@link #fillDistanceSimple}.
     */
    public final void recomputeDistances() {
        int distance;
        distance = this.stepsLeft;

        // originX - (originX - col) is just col. The inverse of fillDistance's mapping: with speed
        // 4 and offsetX = originCol - 9, standing on the origin gives 9 >> 1 = 4, the centre
        // entry; one step up (col - 2) gives 7 >> 1 = 3.
        int row = this.originX - (this.originX - this.col) - this.offsetX >> 1;
        int col = this.originY - (this.originY - this.row) - this.offsetY >> 1;

        for (int lc = 0; lc < this.distanceMap.length; lc++) {
            for (int lr = 0; lr < this.distanceMap[lc].length; lr++) {
                // Only reached entries are reset to -1. Cells no fill has ever reached keep the -2
                // written by setRange. Neither value stops a fill, since any distance of 0 or more
                // is above both.
                if (this.distanceMap[lc][lr][0] >= 0) {
                    this.distanceMap[lc][lr][0] = -1;
                }
            }
        }

        // Must run after setRange, which allocates distanceMap and sets the offsets. The fill
        // starts from the remaining budget, not from speed.
        this.fillDistanceSimple(row, col, distance);
    }

    /**
     * Queues a move to the given cell.
     */
    public final void queueMove(int targetCol, int targetRow) {
        this.hasQueuedMove = true;
        this.queuedCol = targetCol;
        this.queuedRow = targetRow;
    }

    /**
     * Starts a move phase with the given step range: saves the current
     * state for restoreState and builds the map of reachable cells.
     */
    public final void setRange(int step) {
        this.fineY = super.posY << 8;
        this.fineX = super.posX << 8;
        this.speed = step;
        this.stepsLeft = step;
        this.homeCol = this.col;
        this.homeRow = this.row;
        this.savedPosX = super.posX;
        this.savedPosY = super.posY;
        this.savedPosZ = super.posZ;
        this.savedFacing = this.facing;
        this.savedMode = this.mode;
        this.attacking = false;
        // (speed << 1) + 1 >> 1 equals speed: speed 4 gives 9 >> 1 = 4, the index of the centre
        // entry.
        int row = (this.speed << 1) + 1 >> 1;
        this.originX = this.col;
        this.originY = this.row;
        int col = (this.speed << 1) + 1 >> 1;
        // Chosen so the centre entry maps back to the current cell. With speed 4, gridCol = 4*2 +
        // 1 + (col - 9) = col, and gridRow = 4*2 + (row - 8) = row.
        this.offsetX = this.col - ((row << 1) + 1);
        this.offsetY = this.row - (col << 1);
        // One entry per reachable map cell in each direction plus the centre: speed 4 gives a 9 x
        // 9 map. The third dimension holds a single value.
        this.distanceMap = new int[(this.speed << 1) + 1][(this.speed << 1) + 1][1];
        int sy = 0;
        while (sy < this.distanceMap.length) {
            int sx = 0;
            while (sx < this.distanceMap[sy].length) {
                this.distanceMap[sy][sx][0] = -2;
                ++sx;
            }
            ++sy;
        }
        // The full fill with jump budget speed - 2 is wiped at once by recomputeDistances. Its
        // lasting effect is only which cells keep -2 instead of -1.
        this.fillDistance(row, col, this.speed, this.speed - 2);
        this.recomputeDistances();
        // savedMode is the mode at the start of the phase. A phase that begins in guard mode pays
        // the two-step guard cost again and refills. Speed 1 leaves stepsLeft at -1, which reaches
        // no cell.
        if (this.savedMode == 3) {
            this.savedSteps = this.stepsLeft;
            this.stepsLeft -= 2; // guard costs two steps
            this.recomputeDistances();
        }
    }

    /**
     * Applies a hit, checking first for a category-6 item that may reduce
     * the damage, else for a category-15 item that may block the hit. If
     * the hit passes, changes hit points and, unless {@code attackDir} is
     * -1, fires the hit event.
     */
    public final void takeHit(int rawDamage, int attackDir) {
        int effectiveDamage = rawDamage;
        if (this.findSlot(11) != -1) {
            this.removeSlot(this.findSlot(11));
        }
        // A category-6 item is checked first. Category 15 is tried only when no category-6 item is
        // held.
        int slot = this.findSlot(6);
        int itemId = slot != -1 ? this.slotItems[slot] : -1;

        if (itemId != -1) {
            Item item = ItemTable.items[itemId];
            // On a roll not above chance, damage drops by the item's amount, floored at 0, and the
            // item is used up. Raw 50 with amount 20 gives 30; amount 80 gives 0.
            if (Game.randomRange(0, 100) <= item.chance) {
                item = ItemTable.items[itemId];
                effectiveDamage -= item.power;
                if (effectiveDamage <= 0) {
                    effectiveDamage = 0;
                }
                this.removeSlot(slot);
            }
        } else {
            slot = this.findSlot(15);
            itemId = slot != -1 ? this.slotItems[slot] : -1;
            if (itemId != -1) {
                Item item = ItemTable.items[itemId];
                if (Game.randomRange(0, 100) <= item.chance) {
                    // A blocked hit uses up the item and returns before damage or hitTimer change.
                    this.removeSlot(slot);
                    return;
                }
            }
        }
        // attackDir -1 stores the damage negated, so subtracting it heals: raw 30 raises hit
        // points by 30. No cap at maxHitPoints or at zero is applied here.
        if (attackDir == -1) {
            this.damage = -effectiveDamage;
        } else {
            this.damage = effectiveDamage;
            playIdle();
        }
        this.hitTimer = 0;
        this.hitPoints -= this.damage;
    }

    /**
     * Looks up the sprite sequence from the given table entry and starts the
     * animation. If {@code frameTable[index]} is -1 or the table is too short,
     * the call is a no-op.
     *
     * @param index index into {@link #frameTable}
     * @param loops loop count passed to the animator
     */
    private void playFrame(int index, int loops) {
        // Indexes past the table are ignored, as are entries of -1.
        if (index >= this.frameTable.length || this.frameTable[index] == -1) return;
        this.animating = true;
        // The sequence must start before computeStep, which reads the new sequence's count.
        // Callers set nextMode beforehand for the same reason.
        this.animator.startWithLoops(this.frameTable[index], loops);
        this.computeStep();
        this.updateScreenPos();
    }

    /**
     * Same as {@link #playFrame(int, int)} but starts the sequence through
     * the animator's startReversed; the second argument is not used.
     */
    private void playFrameReversed(int index, int second) {
        if (index >= this.frameTable.length || this.frameTable[index] == -1) return;
        this.animating = true;
        this.animator.startReversed(this.frameTable[index], 0);
        this.computeStep();
        this.updateScreenPos();
    }

    /**
     * Searches {@link #slotItems} for the first slot that holds an item
     * of the given category. Returns -1 if none found.
     */
    public final int findSlot(int cat) {
        for (int i = 0; i < this.slotItems.length; i++) {
            // Empty slots are skipped, so ItemTable is never indexed with -1. Only the first
            // matching slot is returned.
            if (this.slotItems[i] != -1 && cat == ItemTable.items[this.slotItems[i]].behaviour) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears the item from the given slot and refreshes gameScene's player state.
     */
    public final void removeSlot(int index) {
        // Callers pass an index from findSlot after checking it is not -1.
        this.slotItems[index] = -1;
        Game.gameScene.restorePlayer(false);
    }

    /**
     * Adds {@code delta} to {@link #delay} unless {@code skipNextHit}
     * is set, in which case the flag is cleared instead.
     */
    public final void accumulateHitTime(int delta) {
        // One set flag skips exactly one call.
        if (this.skipNextHit) {
            this.skipNextHit = false;
            return;
        }
        super.delay += delta;
    }
}
