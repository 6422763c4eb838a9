/**
 * Monster entity with movement, patrol and chase AI, combat and status
 * effects. Positions are kept on the tile grid and, while moving, in 24.8
 * fixed-point pixels.
 */
public final class Monster extends Coords {

    /**
     * Mesh for infantry monsters.
     */
    public static MeshLoader infantryType;

    /**
     * Mesh for archer monsters.
     */
    public static MeshLoader archerType;

    /**
     * Mesh for cavalry monsters.
     */
    public static MeshLoader cavalryType;

    /**
     * Mesh for spearman monsters.
     */
    public static MeshLoader spearmanType;

    /**
     * Mesh for catapult monsters.
     */
    public static MeshLoader catapultType;

    /**
     * Mesh for mines.
     */
    public static MeshLoader mineType;

    /**
     * Mesh for mage monsters.
     */
    public static MeshLoader mageType;

    /**
     * Mesh for priest monsters.
     */
    public static MeshLoader priestType;

    /**
     * Mesh for scout monsters.
     */
    public static MeshLoader scoutType;

    /**
     * Mesh for knight monsters.
     */
    public static MeshLoader knightType;

    /**
     * Mesh for golem monsters.
     */
    public static MeshLoader golemType;

    /**
     * Mesh for bomber monsters.
     */
    public static MeshLoader bomberType;

    /**
     * Mesh model used to draw this monster.
     */
    public MeshLoader mesh;

    /**
     * Per-monster animation cursor.
     */
    public FrameCursor animator;

    /**
     * Per-monster animation frame remap table.
     */
    private int[] frameTable;

    /**
     * Animation sequence for each action slot per monster type; -1 marks a
     * slot without animation.
     */
    private static final int[] infantryFrames = {
        4, 7, 5, 6, -1, -1, -1, -1, 26, 27, 0, 3, 1, 2, 18, 21, 19, 20, 32, 16, 33, 17, 28, 30, 29, 31
    };
    /**
     * All twelve tables share one slot layout, read by playAnim and setFacing. Slots 0–3 are melee
     * toward 1, 2, 4 and 8, and 22–25 melee toward 3, 9, 6 and 12. Slots 26–33 are shots toward 1,
     * 2, 4, 8, 3, 9, 6 and 12. Slots 10–13 walk and 14–17 idle, both in the order north, west,
     * south, east. Slots 18–21 are push moves, and 8 and 9 are west/east end-of-step poses. This
     * table has 26 entries, so its shot slots fall outside it and play nothing.
     */
    private static final int[] archerFrames = {
        12, 14, 13, 15, -1, -1, -1, -1, 22, 23, 8, 11, 9, 10, 0, 3, 1, 2, 24, 20, 25, 21, 18, 19, 16, 17
    };
    /**
     * Slots 8 and 9 are -1 here, so returnToIdle facing west or east and the orders-4 pose play
     * nothing. Walk slots 10–13 and idle slots 14–17 both map to sequences 10, 8, 11, 9.
     */
    private static final int[] cavalryFrames = {
        2, 0, 3, 1, -1, -1, -1, -1, -1, -1, 10, 8, 11, 9, 10, 8, 11, 9, 14, 12, 15, 13, 4, 5, 6, 7
    };
    /**
     * The constructor gives this table to type 2, whose mesh is spearmanType; type 11 does not use
     * it.
     */
    private static final int[] scoutFrames = {
        2, 0, 3, 7, -1, -1, -1, -1, -1, -1, 10, 8, 11, 15, 10, 8, 11, 15, 18, 16, 19, 23, 1, 5, 4, 6
    };
    /**
     * Only slots 1, 2, 3, 11, 13 and 16 hold sequences. The type 5 move plays 11 and 13, and
     * setFacing always poses typeCode 106 with slot 16, whatever the direction.
     */
    private static final int[] catapultFrames = {
        -1, 4, 3, 5, -1, -1, -1, -1, -1, -1, -1, 1, -1, 2, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    /**
     * Only slot 16 is set. setFacing uses it for a typeCode 18 monster facing south; for any other
     * slot, playAnim returns without setting busy.
     */
    private static final int[] mineFrames = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    /**
     * With 34 entries, slots 26–33 exist, so a shooting shout here has a sequence to play.
     */
    private static final int[] mageFrames = {
        10, 11, 9, 8, -1, -1, -1, -1, 27, 25, 7, 6, 5, 4, 2, 3, 0, 1, 26, 27, 24, 25, 14, 12, 15, 13, 18, 19, 17, 16, 22, 20, 23, 21
    };
    /**
     * All walk slots 10–13 are -1. Type 10 gets a one-cell dummy path with pathStep -1 in update
     * and never reaches startWalk.
     */
    private static final int[] priestFrames = {
        -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, 12, 14, 13, 15
    };
    /**
     * The constructor gives this table to type 11, whose mesh is scoutType.
     */
    private static final int[] golemFrames = {
        5, 35, 6, 4, -1, -1, -1, -1, 28, 27, 2, 3, 1, 0, 19, 20, 22, 21, 29, 28, 30, 27, 9, 14, 8, 10, 12, 18, 13, 11, 16, 14, 15, 17
    };
    /**
     * Slot 33 repeats sequence 11, which slot 25 also uses.
     */
    private static final int[] knightFrames = {
        4, 5, 7, 6, -1, -1, -1, -1, 20, 21, 2, 1, 3, 0, 13, 12, 14, 15, 22, 20, 23, 21, 8, 10, 9, 11, 28, 29, 31, 30, 32, 34, 33, 11
    };
    /**
     * The constructor gives this table to type 13, whose mesh is golemType. Several slots share
     * sequences 52 and 53.
     */
    private static final int[] bomberFrames = {
        37, 36, 38, 39, -1, -1, -1, -1, 53, 52, 6, 1, 7, 0, 9, 8, 10, 11, 53, 53, 52, 52, 40, 42, 41, 43, 45, 44, 46, 47, 48, 51, 49, 50
    };

    /**
     * View-cone cell offsets for each facing.
     */
    private final int[][][] directionOffsets = new int[][][]{
        {{-2, -2}, {-2, -1}, {-3, -1}, {-4, 0}, {-3, 1}, {-2, 1}, {-2, 2}},
        {{2, -2}, {1, -2}, {1, -3}, {0, -4}, {-1, -3}, {-1, -2}, {-2, -2}},
        {{2, -2}, {2, -1}, {3, -1}, {4, 0}, {3, 1}, {2, 1}, {2, 2}},
        {{2, 2}, {1, 2}, {1, 3}, {0, 4}, {-1, 3}, {-1, 2}, {-2, 2}}
    };

    /**
     * Cells this monster can see, as row/column pairs; -1 ends the list.
     */
    public int[] visibleCells = null;
    private int sizeX = 40;
    private int sizeY = 40;
    /**
     * True while a step movement is being animated.
     */
    private boolean sliding = false;
    /**
     * True while the monster is being pushed.
     */
    public boolean beingPushed = false;

    /**
     * Turns left in the current status order.
     */
    private int orderTurns = 0;
    /**
     * World X in 24.8 fixed point.
     */
    private int fineX;
    /**
     * World Y in 24.8 fixed point.
     */
    private int fineY;
    /**
     * Action points at which an attack is tried.
     */
    public int speed = 3;
    /**
     * Action points left this turn.
     */
    public int actionPoints = 0;
    /**
     * Facing direction: 1, 2, 4 or 8.
     */
    public int facing = 0;
    /**
     * updateTurn sets this true for a turn the monster may act. Each AI branch that spends the
     * turn clears it, and several end-of-turn branches in update run only while it is still true.
     */
    public boolean readyToAct = false;

    /**
     * Screen position of the mesh.
     */
    private int screenX;
    /**
     * Screen position of the mesh.
     */
    private int screenY;

    /**
     * Pending damage-number display request.
     */
    public int pendingDamage = -1;
    /**
     * Pending damage-number display request.
     */
    public int hitTimer = 40;

    /**
     * The constructor sets this and bmpY to 176, and bmpWidth and bmpHeight to 208, only for type
     * 5. Every other type keeps all four at 0.
     */
    public int bmpX = 0;
    public int bmpY = 0;
    public int bmpWidth = 0;
    public int bmpHeight = 0;
    /**
     * Flash counter while stunned.
     */
    private int flashTimer = 0;
    /**
     * The constructor clears this for types 4, 5, 6, 7, 9, 10, 11, 12 and 13. It stays true for
     * types 1, 2, 3, 8 and the default case.
     */
    public boolean mobile = true;
    /**
     * True while an animation or a stun is running.
     */
    public boolean busy = false;

    /**
     * Grid position.
     */
    public int tileY;
    /**
     * Grid position.
     */
    public int tileX;
    /**
     * The enemy slot passed to gameScene's setEnemyFacing and playEnemyAnim.
     */
    public int owner = -1;
    /**
     * Patrol waypoints as {tileY, tileX, facing, wait turns}.
     */
    private int[][] route;
    /**
     * Movement, patrol, and pathfinding state.
     */
    private int routeIndex = 0;
    /**
     * Movement, patrol, and pathfinding state.
     */
    private int waitCounter = 0;
    /**
     * Movement, patrol, and pathfinding state.
     */
    public int pathStep = 0;
    /**
     * Current path, walked from the last entry back to the first.
     */
    private int[][] pathGrid;

    /**
     * Monster type id.
     */
    public int type = 0;

    /**
     * Current health.
     */
    public int hitPoints = 0;
    /**
     * Maximum health.
     */
    public int maxHitPoints = 0;
    /**
     * updateTurn copies moveSpeed into this at the start of a normal turn, and many branches zero
     * it when the turn is spent. Types 11 and 12 test it for 1 to choose melee or to forfeit the
     * turn.
     */
    public int actionMode = 0;
    /**
     * Copied into actionMode by updateTurn each turn that is not under orders 3 or 4. With the
     * default 2, the actionMode == 1 branches of types 11 and 12 do not fire.
     */
    public int moveSpeed = 2;

    /**
     * Capacity of the inventory.
     */
    private int deckSize = 12;
    /**
     * Current status order, -1 for none.
     */
    public int orders = -1;

    /**
     * Monster combat statistics.
     */
    private int attackRange = 0;
    /**
     * Monster combat statistics.
     */
    private int minDelay = 0;
    /**
     * Monster combat statistics.
     */
    private int maxDelay = 0;
    /**
     * Monster combat statistics.
     */
    private int minCost = 0;
    /**
     * Monster combat statistics.
     */
    private int maxCost = 0;
    /**
     * Monster combat statistics.
     */
    private int hitDamage = 0;

    /**
     * Remaining emergency heals.
     */
    private int healsLeft = 1;
    /**
     * Monster interaction flags.
     */
    public boolean alive = true;
    /**
     * Monster interaction flags.
     */
    public boolean attacking = false;
    /**
     * Monster interaction flags.
     */
    public boolean movingToward = false;
    /**
     * Monster interaction flags.
     */
    public boolean shouted = false;
    /**
     * Monster interaction flags.
     */
    public boolean fleeing = false;
    /**
     * Monster interaction flags.
     */
    private boolean targeting = false;
    /**
     * Monster interaction flags.
     */
    private boolean scripted = false;
    /**
     * Monster interaction flags.
     */
    public boolean ranged = false;
    /**
     * Monster interaction flags.
     */
    private boolean tame = true;
    /**
     * Monster interaction flags.
     */
    public boolean casts = false;
    /**
     * Monster targeting state.
     */
    private int lastTargetX = -1;
    /**
     * Monster targeting state.
     */
    private int lastTargetY = -1;
    /**
     * Monster targeting state.
     */
    private int targetX = -1;
    /**
     * Monster targeting state.
     */
    private int targetY = -1;
    /**
     * Monster interaction flags.
     */
    private boolean sounded = false;
    /**
     * Monster interaction flags.
     */
    private boolean pathRequested = false;

    /**
     * Monster interaction flags.
     */
    public boolean hasSound = false;
    /**
     * Monster interaction flags.
     */
    public boolean hasActed = false;
    /**
     * Monster interaction flags.
     */
    public boolean shooting = false;
    /**
     * The constructor sets this to 150 for types 4, 11, 12 and 13 and to 80 for type 5. In update,
     * only the type 5 shoot branch passes it to player.takeHit.
     */
    public int shotDamage = 0;
    /**
     * Ticks left in the current stun.
     */
    private int stunTimer = 0;

    /**
     * Item inventory of this monster.
     */
    public Inventory deck;
    /**
     * Index of this monster's entry in the key mapper's enemy list.
     */
    private int index = -1;

    /**
     * An index into Game.gameScene.enemies; it stays -1 until set. deselect only touches that list
     * when the index is in range.
     */
    public final int getIndex() {
        // The same value indexes gameScene.enemies in setOrders and moveTo, and the type 5 move
        // passes it to gameScene.setSelected.
        return this.index;
    }

    /**
     * No range check is made here. deselect and setOrders check the bounds of gameScene.enemies
     * themselves before using it.
     */
    public final void setIndex(int index) {
        this.index = index;
    }

    /**
     * Leaves mesh, animator, route, frameTable and visibleCells null, and update and
     * updatePosition read them.
     */
    public Monster() {
    }

    /**
     * Monster constructor
     * @param tileYIn monster tile Y
     * @param tileXIn monster tile X
     * @param depthYIn monster depth Y
     * @param typeIn monster type
     * @param routeIn monster route table
     * @param ownerIn monster owner index
     */
    public Monster(int tileYIn, int tileXIn, int depthYIn, int typeIn, int[][] routeIn, int ownerIn) {
        // Tile coordinates come first, because posX and posY below are derived from them at 20
        // pixels per tile: tileX 4 and tileY 6 give posX 80 and posY 120.
        tileX = tileXIn;
        tileY = tileYIn;
        posX = (tileX * 20);
        posY = (tileY * 20);
        // posZ comes from the separate depth argument, also at 20 per unit. stepMovement later
        // copies posY into posZ on each vertical step.
        posZ = (depthYIn * 20);
        type = typeIn;
        // Each case sets typeCode, mesh, frameTable, health and combat stats. attackRange caps the
        // distance checks in update. minDelay–maxDelay is the delay added on move and idle turns,
        // minCost–maxCost the delay added after attacks, and hitDamage the melee damage passed to
        // player.takeHit.
        switch (typeIn) {
            case 1: { //infantry
                // typeCode holds a per-type code that selects movement and drawing rules:
                // 100–109, 18 for mines, 0 for types 6 and 7.
                typeCode = 100;
                mesh = Monster.infantryType;
                frameTable = Monster.infantryFrames;
                maxHitPoints = 200;
                hitPoints = maxHitPoints;
                attackRange = 8;
                minDelay = 4;
                maxDelay = 5;
                minCost = 6;
                maxCost = 8;
                hitDamage = 60;
                break;
            }

            // Type 2 shares the stats of type 1 but takes scoutFrames as its frame table.
            case 2: { //spearman
                typeCode = 101;
                mesh = Monster.spearmanType;
                frameTable = Monster.scoutFrames;
                maxHitPoints = 200;
                hitPoints = maxHitPoints;
                attackRange = 8;
                minDelay = 4;
                maxDelay = 5;
                minCost = 6;
                maxCost = 8;
                hitDamage = 60;
                // These three flags filter setOrders. ranged blocks orders 0 and 4, casts blocks
                // orders 1 and 2, and only a monster with tame false accepts order 3. Types 2 and
                // 3 therefore accept only order 3.
                ranged = true;
                casts = true;
                tame = false;
                break;
            }

            case 3: { //cavalry
                typeCode = 102;
                mesh = Monster.cavalryType;
                frameTable = Monster.cavalryFrames;
                maxHitPoints = 200;
                hitPoints = maxHitPoints;
                attackRange = 8;
                minDelay = 4;
                maxDelay = 5;
                minCost = 6;
                maxCost = 8;
                hitDamage = 60;
                ranged = true;
                casts = true;
                tame = false;
                break;
            }

            case 4: { //mage
                typeCode = 103;
                mesh = Monster.mageType;
                frameTable = Monster.mageFrames;
                // The constructor clears mobile for this and the later stationary types, but the
                // AI in update does not read it.
                mobile = false;
                maxHitPoints = 1000;
                hitPoints = maxHitPoints;
                // targetY takes the player's col and targetX its row. That pairing is used
                // throughout, since col is compared with tileY and row with tileX.
                targetY = GameWorld.player.col;
                targetX = GameWorld.player.row;
                // Starting with attacking true sends this monster straight into the chase branch
                // of update on its first tick, with no patrol phase.
                attacking = true;
                // A scripted monster is never pushed: moveTo only calls selectTarget for it and
                // returns.
                scripted = true;
                ranged = true;
                attackRange = 8;
                minDelay = 4;
                maxDelay = 5;
                minCost = 6;
                maxCost = 8;
                hitDamage = 60;
                // shotDamage is set here, but type 4's shots in update deal no direct damage to
                // the player. Its melee uses hitDamage.
                shotDamage = 150;
                break;
            }

            case 5: { //catapult
                // typeCode 106 picks special handling elsewhere: slowdown 17 in stepMovement, a
                // fixed idle pose in setFacing, fixed screen offsets in updatePosition, and
                // actions 36–38 in shout.
                typeCode = 106;
                mesh = Monster.catapultType;
                frameTable = Monster.catapultFrames;
                mobile = false;
                scripted = true;
                ranged = true;
                casts = true;
                maxHitPoints = 1500;
                hitPoints = maxHitPoints;
                targetY = GameWorld.player.col;
                targetX = GameWorld.player.row;
                attackRange = 10;
                minDelay = 5;
                maxDelay = 5;
                minCost = 7;
                // maxCost 15 is the delay added after the type 5 laser; minCost 7 is added after a
                // skip, a missile or a shot.
                maxCost = 15;
                hitDamage = 150;
                shotDamage = 80;
                // The catapult claims a block of 15 cells: rows tileY-4, tileY-2 and tileY, times
                // five columns from tileX-4 to tileX+4 in steps of 2. At tile (10, 12) these are
                // rows 6, 8, 10 and columns 8 to 16.
                for (int yIn = tileYIn - 4; yIn < tileYIn + 1; yIn += 2) {
                    for (int xIn = tileXIn - 4; xIn < tileXIn + 5; xIn += 2) {
                        GameWorld.blockFlags[yIn][xIn] += 16;
                    }
                }
                // Only this type gets a non-zero bitmap rectangle.
                bmpX = 176;
                bmpY = 176;
                bmpWidth = 208;
                bmpHeight = 208;
                break;
            }

            // Types 6 and 7 set neither mesh nor frameTable. updatePosition returns early for
            // them, and setFacing checks frameTable for null.
            case 7:
            // Type 6 and type 7 share this case, so they are built the same.
            case 6: {
                typeCode = 0;
                mobile = false;
                maxHitPoints = 300;
                hitPoints = maxHitPoints;
                scripted = true;
                ranged = true;
                casts = true;
                // posZ is raised by five units over the depth argument: depth 2 gives (2 + 5) × 20
                // = 140, not 40.
                posZ = ((depthYIn + 5) * 20);
                break;
            }

            case 8: { //archer
                typeCode = 104;
                mesh = Monster.archerType;
                frameTable = Monster.archerFrames;
                maxHitPoints = 200;
                hitPoints = maxHitPoints;
                // Archers reach only 2 cells, which equals the close-range distance that types 4,
                // 11 and 12 check first.
                attackRange = 2;
                minDelay = 4;
                maxDelay = 5;
                minCost = 6;
                maxCost = 8;
                hitDamage = 60;

                break;
            }

            case 9: { //mine
                // typeCode 18 takes the same facing handling as 101 and 102 in setFacing, and its
                // own screen offset in updatePosition.
                typeCode = 18;
                mesh = Monster.mineType;
                frameTable = Monster.mineFrames;
                mobile = false;
                // The mine is drawn 60 pixels, three tiles, above its cell.
                posY -= 60;
                // With 10 health, any setOrders call dealing 10 or more damage kills it.
                maxHitPoints = 10;
                hitPoints = maxHitPoints;
                scripted = true;
                ranged = true;
                casts = false;
                tame = false;
                break;
            }

            case 10: { //priest
                typeCode = 105;
                mesh = Monster.priestType;
                frameTable = Monster.priestFrames;
                maxHitPoints = 200;
                hitPoints = maxHitPoints;
                // The priest has the longest reach, 14 cells. It never walks, so it only attacks
                // from where it stands.
                attackRange = 14;
                minDelay = 4;
                maxDelay = 5;
                minCost = 6;
                maxCost = 8;
                hitDamage = 60;
                mobile = false;
                scripted = true;
                ranged = true;
                break;
            }

            case 11: { //scout
                typeCode = 107;
                mesh = Monster.scoutType;
                // Type 11 takes the golemFrames table.
                frameTable = Monster.golemFrames;
                mobile = false;
                maxHitPoints = 1000;
                hitPoints = maxHitPoints;
                targetY = GameWorld.player.col;
                targetX = GameWorld.player.row;
                attacking = true;
                scripted = true;
                ranged = true;
                attackRange = 8;
                minDelay = 4;
                maxDelay = 5;
                minCost = 6;
                maxCost = 8;
                hitDamage = 60;
                shotDamage = 150;
                break;
            }

            case 12: { //knight
                typeCode = 108;
                mesh = Monster.knightType;
                frameTable = Monster.knightFrames;
                // Unlike types 4, 11 and 13, this type leaves scripted false, so moveTo can push
                // it off its cell.
                mobile = false;
                maxHitPoints = 1000;
                hitPoints = maxHitPoints;
                targetY = GameWorld.player.col;
                targetX = GameWorld.player.row;
                attacking = true;
                ranged = true;
                attackRange = 8;
                minDelay = 4;
                maxDelay = 5;
                minCost = 6;
                maxCost = 8;
                hitDamage = 60;
                shotDamage = 150;
                break;
            }

            case 13: { //golem
                typeCode = 109;
                mesh = Monster.golemType;
                // Type 13 takes the bomberFrames table.
                frameTable = Monster.bomberFrames;
                mobile = false;
                maxHitPoints = 1000;
                hitPoints = maxHitPoints;
                targetY = GameWorld.player.col;
                targetX = GameWorld.player.row;
                attacking = true;
                scripted = true;
                ranged = true;
                attackRange = 12;
                minDelay = 4;
                maxDelay = 5;
                minCost = 6;
                maxCost = 8;
                hitDamage = 60;
                shotDamage = 150;
                break;
            }

            // Unknown type ids fall here. attackRange, both delays, both costs and hitDamage stay
            // 0, so every delay roll has 0 for both bounds, and the melee check needs the player
            // at distance 0.
            default: { //infantry
                typeCode = 100;
                mesh = Monster.infantryType;
                frameTable = Monster.infantryFrames;
                maxHitPoints = 200;
                hitPoints = maxHitPoints;
                break;
            }
        }
        // For types 6 and 7 mesh is still null here, and the cursor is built from it as it stands.
        if (animator == null) {
            animator = new FrameCursor(mesh);
        }
        route = routeIn;
        owner = ownerIn;
        // routeIn must have at least one waypoint. Its first entry's facing sets the starting
        // pose; an empty or null route throws here.
        setFacing(routeIn[0][2]);
        // delay starts at 0. Each action in update adds either a minDelay–maxDelay roll or a
        // minCost–maxCost roll to it.
        delay = 0;
        routeIndex = 0;
        waitCounter = 0;
        pathGrid = null;
        // Types 5, 6, 7 and 9 do not add the 16 bit to their own cell. Type 5 already claimed its
        // 15-cell block above.
        if (typeIn != 5 && typeIn != 6 && typeIn != 7 && !(typeIn == 9)) {
            GameWorld.blockFlags[tileYIn][tileXIn] += 16;
        }
        // Screen coordinates need mesh and animator. updatePosition returns early for types 6 and
        // 7, which have no mesh.
        updatePosition();
        // computeVisibleCells writes one pair for every odd row and column for type 5. That is
        // (gridHeight/2)·(gridWidth/2)·2 ints: 288 for a 24×24 grid, which fits in the 576
        // allocated here.
        if (typeIn == 5) {
            // The type 5 buffer is sized as the full grid; other types get 24 ints, 12 row/column
            // pairs for fillVisibleCorners.
            visibleCells = new int[GameWorld.gridWidth * GameWorld.gridHeight * 1];
        } else {
            visibleCells = new int[24];
        }
        // The view must be filled before the first update, since claimTile and isOnRoute scan
        // visibleCells.
        computeVisibleCells();
        deck
                = new Inventory(deckSize, true);
        // Twelve acquire calls, alternating item 14 and item 0, fill the 12 slots of deckSize.
        deck.acquire(14);
        deck.acquire(0);
        deck.acquire(14);
        deck.acquire(0);
        deck.acquire(14);
        deck.acquire(0);
        deck.acquire(14);
        deck.acquire(0);
        deck.acquire(14);
        deck.acquire(0);
        deck.acquire(14);
        deck.acquire(0);
        deck.fillSelected(6);
    }


    /**
     * method to reset the data
     */
    public final void updateTurn() {
        //reset a bunch of variables for the next turn
        if (orders != 4 && orders != 3) {
            // Three points equal speed, so the attack branches in update, which require
            // actionPoints == speed, fire only before the monster has taken a step this turn.
            actionPoints = 3;
            actionMode = moveSpeed;
            // Orders 1 and 2 deal 30 or 50 damage at the start of each turn while orderTurns lasts.
            // setOrders applies them for 3 turns, then they expire. Orders 2, for example, deals 3
            // × 50 = 150 in total.
            if (orders == 1 || orders == 2) {
                // If this damage takes health to 0, setOrders zeroes actionPoints and actionMode
                // again, after they were refilled above.
                if (orderTurns > 0) {
                    if (orders == 1) {
                        // Passing newOrders -1 applies only the damage; setOrders then leaves
                        // orders and orderTurns unchanged.
                        setOrders(30, 0, -1);
                    } else {
                        setOrders(50, 0, -1);
                    }
                    orderTurns--;
                } else {
                    // Orders end one turn after the count reaches 0: with orderTurns 3, turns one
                    // to three deal damage and turn four clears orders.
                    orders = -1;
                }
            }
            readyToAct = true;
            hasActed = false;
        } else {
            // Orders 3 and 4 cost whole turns. After orderTurns runs out, order 3 always ends,
            // while order 4 ends only on a roll above 50.
            if (orderTurns > 0) {
                orderTurns--;
            } else {
                // The check runs only once orderTurns is 0. Order 3 ends at once then; order 4
                // keeps rolling each turn until the roll exceeds 50.
                if (Game.randomRange(0, 100) > 50 || orders == 3) {
                    orders = -1;
                    readyToAct = true;
                    // The enemy slot in owner plays action 7 when the order ends, and readyToAct
                    // returns for this turn.
                    Game.gameScene.playEnemyAnim(7, owner);
                }
            }
            // Points stay 0 in both cases, so even a turn on which the order just ended gives no
            // moves.
            actionPoints = 0;
            // Still under order: no move this turn, and delay grows by minDelay.
            if (orders == 4 || orders == 3) {
                readyToAct = false;
                actionMode = 0;
                delay += minDelay;
            }
        }
        // shouted is reset each turn, so it marks only melee shouts from the current turn.
        shouted = false;
        hasActed = false;
    }

    /**
     * method to run the animation and the AI for one tick
     */
    public final void update() {
        // The whole tick runs inside this try. An exception abandons the rest of the tick, but
        // state already changed stays as it is.
        try {
            if (busy) {
                // A stun of 40 raises flashTimer on ticks 39 to 29, leaves it on 28 to 11, and
                // lowers it on 10 to 0. That is 11 up and 11 down, so it ends where it started.
                if (stunTimer > 0) {
                    stunTimer--;
                    if (stunTimer > 28) {
                        flashTimer++;
                    } else if (stunTimer <= 10) {
                        flashTimer--;
                    }
                    if (stunTimer <= 0) {
                        busy = false;
                    }
                } else {
                    animator.advance(); //advance the 3D-model
                    // Movement and screen position are stepped once per animation frame, when the
                    // frame tick wraps to 0, not on every tick.
                    if (animator.getFrameTick() == 0 && animator.isActive() == true) {
                        if (sliding == true) {
                            stepMovement();
                        }
                        updatePosition();
                    }
                    // When the sequence ends, busy is cleared. A finished attack (not a slide)
                    // goes back to the idle pose for the current facing.
                    if (animator.isActive() == false) {
                        busy = false;
                        if (sliding == false) {
                            setFacing(facing);
                        }
                        sliding = false;
                        if (beingPushed) {
                            beingPushed = false;
                        }
                    }
                    // Runs on every busy tick, so the screen position follows any change of
                    // sequence size.
                    updatePosition();
                }
            }
            if (busy == false) {
                // No AI runs while gameScene effects are playing. The monster stays not busy and
                // tries again next tick.
                if (Game.gameScene.isBusy()) {
                    return;
                }
                // Type 5 has its own AI and never uses the chase or patrol code below. It needs
                // GameWorld.monsters[1] and [2], which it moves and kills with itself.
                if (type == 5) {
                    if (actionPoints > 0) {
                        // One roll of 0–100 picks among laser, missile, shot, skip or move.
                        int action = GameWorld.randomInRange(0, 100);
                        int moveFacing = 0;
                        // Attacks are tried only when the player's col is at most 21 and a line in
                        // facing 4 reaches the player from tileX, tileX-2 or tileX+2, the
                        // catapult's three columns.
                        if (GameWorld.player.col <= 21
                                && (GameWorld.canMoveToward(tileY, tileX, GameWorld.player.col, GameWorld.player.row, 4)
                                || GameWorld.canMoveToward(tileY, tileX - 2, GameWorld.player.col, GameWorld.player.row, 4)
                                || GameWorld.canMoveToward(tileY, tileX + 2, GameWorld.player.col, GameWorld.player.row, 4))) {
                            // With both monsters 1 and 2 dead: rolls below 50 fire for 150 damage,
                            // 50–74 skip the turn, and the rest move. Otherwise: below 20 fire,
                            // 20–49 play the clip attack, 50–79 shoot for shotDamage, and the rest
                            // move.
                            if (!GameWorld.monsters[1].alive && !GameWorld.monsters[2].alive) {
                                if (action < 50) {
                                    // The stun of 40 ticks keeps update in its busy branch, so the
                                    // next 40 ticks only run the flash countdown.
                                    stunTimer = 40;
                                    shouted = true;
                                    busy = true;
                                    hasActed = true;
                                    readyToAct = false;
                                    actionPoints = 0;
                                    delay += maxCost;
                                    GameWorld.player.takeHit(150, 0);
                                    // The laser is aimed with the same angleBetween direction code
                                    // that shout takes.
                                    Game.gameScene.startLaser(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                    return;
                                } else if (action < 75) {
                                    readyToAct = false; //skip
                                    actionPoints = 0;
                                    delay += minCost;
                                    return;
                                }
                            } else {
                                if (action < 20) {
                                    stunTimer = 40;
                                    shouted = true;
                                    busy = true;
                                    hasActed = true;
                                    readyToAct = false;
                                    actionPoints = 0;
                                    delay += maxCost;
                                    GameWorld.player.takeHit(150, 0);
                                    Game.gameScene.startLaser(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                    return;
                                } else if (action < 50) {
                                    shooting = true;
                                    hasActed = true;
                                    readyToAct = false;
                                    actionPoints = 0;
                                    delay += minCost;
                                    // Grid cells are halved into shot-path cells after an offset:
                                    // tileX 12 and tileY 11 give (12-4)>>1 = 4 and (11-1)>>1 = 5.
                                    Game.gameScene.setShotPath((tileX - 4) >> 1, (tileY - 1) >> 1, (GameWorld.player.row - 4) >> 1, (GameWorld.player.col - 1) >> 1);
                                    Game.gameScene.fireMissile();
                                    return;
                                } else if (action < 80) {
                                    // The shoutTo call blocks until gameScene effects finish; the
                                    // shot starts and damage lands only after it.
                                    int direction = GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row);
                                    shoutTo(direction);
                                    Game.gameScene.startShoot(direction);
                                    hasActed = true;
                                    readyToAct = false;
                                    actionPoints = 0;
                                    delay += minCost;
                                    GameWorld.player.takeHit(shotDamage, 0);
                                    return;
                                }
                            }
                        }
                        // The catapult slides toward column 11. tileX 17 moves west to 11, tileX 5
                        // moves east to 11, and at 11 it moves away from... toward the side where
                        // the player's row lies: west if the row is less than 11, else east.
                        if (tileX >= 11) {
                            if (tileX > 11) {
                                moveFacing = 2;
                            } else if (tileX == 11) {
                                if (GameWorld.player.row < tileX) {
                                    moveFacing = 2;
                                } else {
                                    moveFacing = 8;
                                }
                            }
                        } else {
                            moveFacing = 8;
                        }
                        // All 15 claimed cells are released before the move, then claimed again
                        // around the new column below.
                        for (int y = tileY - 4; y < tileY + 1; y += 2) {
                            for (int x = tileX - 4; x < tileX + 5; x += 2) {
                                GameWorld.blockFlags[y][x] -= 16;
                            }
                        }
                        // The fixed-point origin is taken from the old tile, before tileX changes,
                        // because stepMovement slides from it.
                        fineX = (tileX * 20) << 8;
                        fineY = (tileY * 20) << 8;
                        if (moveFacing == 2) {
                            playAnim(11, 17);
                            facing = 2;
                            // A move is 6 tiles, 120 pixels, and monsters 1 and 2 shift their
                            // tiles with the catapult. stepMovement keeps their posX 80 pixels
                            // either side of it.
                            tileX -= 6;
                            GameWorld.monsters[1].tileX -= 6;
                            GameWorld.monsters[2].tileX -= 6;
                            // The scene selection is set to this monster's index before
                            // playSelectedAction, so the action plays on this entry.
                            Game.gameScene.setSelected(index);
                            Game.gameScene.playSelectedAction(34);
                        } else if (moveFacing == 8) {
                            playAnim(13, 17);
                            facing = 8;
                            tileX += 6;
                            GameWorld.monsters[1].tileX += 6;
                            GameWorld.monsters[2].tileX += 6;
                            Game.gameScene.setSelected(index);
                            Game.gameScene.playSelectedAction(35);
                        }
                        for (int y = tileY - 4; y < tileY + 1; y += 2) {
                            for (int x = tileX - 4; x < tileX + 5; x += 2) {
                                if (y == GameWorld.player.col && x == GameWorld.player.row) {
                                    // A player standing on any of the 15 newly claimed cells has
                                    // health set to 0 outright.
                                    GameWorld.player.hitPoints = 0;
                                }
                                GameWorld.blockFlags[y][x] += 16;
                            }
                        }
                        actionPoints = 0;
                        // sliding must be set before stepMovement; otherwise stepMovement treats
                        // the move as done and clears it.
                        sliding = true;
                        // The first slide step runs at once; update continues it on later frame
                        // ticks.
                        stepMovement();
                        delay += maxDelay;
                        return;
                    } else {
                        // With no points left, the catapult turns south and refreshes its view
                        // once per turn, then waits.
                        if (readyToAct) {
                            setFacing(4);
                            computeVisibleCells();
                            readyToAct = false;
                        }
                    }
                } else {
                    // Chase mode: attacking is set by requestStep, movingToward by requestAttack.
                    // Both pursue targetY/targetX.
                    if (attacking || movingToward) {
                        // Types 4, 5, 11, 12 and 13 keep retargeting the player's cell each tick,
                        // unless targeting marks them as walking a flanking path.
                        if ((type == 4 || type == 5 || type == 11 || type == 12 || type == 13) && !targeting) {
                            targetY = GameWorld.player.col;
                            targetX = GameWorld.player.row;
                        }
                        // A repath happens only when the target moves. While targeting, only a
                        // change in targetX triggers one, so the flanking path is kept.
                        if (lastTargetX != targetX || (lastTargetY != targetY && !targeting)) {
                            findPath(targetY, targetX);
                            lastTargetX = targetX;
                            lastTargetY = targetY;
                        }
                        // Every chasing monster other than the priest alerts monsters within 8
                        // cells of the player each tick, with false as the final argument.
                        if (attacking == true && type != 10) {
                            GameWorld.alertMonstersNear(tileY, tileX, GameWorld.player.col, GameWorld.player.row, 8, false);
                        }
                        // The priest gets a one-cell dummy path with pathStep -1. The walking code
                        // is thus skipped and the pathStep == -1 branch ends its turn.
                        if (type == 10) {
                            if (pathGrid == null) {
                                pathGrid = new int[1][2];
                            }
                            pathStep = -1;
                        }
                        if (pathGrid != null) {
                            // Attacks are tried only with points equal to speed, at the start of a
                            // turn before any step.
                            if (actionPoints == speed && attacking) {
                                if (type == 4) {
                                    int action = GameWorld.randomInRange(0, 100);
                                    // Close range is 2 cells with a line toward the player in the
                                    // current facing. Fleeing monsters skip attacks.
                                    if (!fleeing && GameWorld.distance(tileY, tileX, GameWorld.player.col, GameWorld.player.row) <= 2 && GameWorld.canMoveToward(tileY, tileX, GameWorld.player.col, GameWorld.player.row, facing)) {
                                        // Rolls below 50 melee and 50 to 90 flank. Above 90 the
                                        // monster shoots a missile.
                                        if (action < 50) {
                                            shout(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row), 0);
                                            // hitDamage is used as the damage dealt to the player.
                                            GameWorld.player.takeHit(hitDamage, 0);
                                            hasActed = true;
                                            actionPoints = 0;
                                            delay += GameWorld.randomInRange(minCost, maxCost);
                                            Game.soundPlayer.play(0, 16, 0);
                                            readyToAct = false;
                                        } else if (action >= 50 && action <= 90) {
                                            // targeting stops the retargeting above and the
                                            // spotting check at the end of the walk, so the
                                            // monster finishes its flanking path.
                                            targeting = true;
                                            // Spots 4 cells away are tried in order north, south,
                                            // east, west, when a clear line reaches them. A
                                            // direction is skipped when the player stands in the
                                            // row or column two cells that way. If none fits, the
                                            // monster keeps its points and no path changes.
                                            if (GameWorld.hasClearLine(tileY, tileX, tileY - 4, tileX) && GameWorld.player.col != tileY - 2) {
                                                findPathAround(tileY - 4, tileX);
                                            } else if (GameWorld.hasClearLine(tileY, tileX, tileY + 4, tileX) && GameWorld.player.col != tileY + 2) {
                                                findPathAround(tileY + 4, tileX);
                                            } else if (GameWorld.hasClearLine(tileY, tileX, tileY, tileX + 4) && GameWorld.player.row != tileX + 2) {
                                                findPathAround(tileY, tileX + 4);
                                            } else if (GameWorld.hasClearLine(tileY, tileX, tileY, tileX - 4) && GameWorld.player.row != tileX - 2) {
                                                findPathAround(tileY, tileX - 4);
                                            }
                                        } else {
                                            // Setting shooting before shout picks the shot
                                            // sequence (slots 26–33) and leaves shouted false.
                                            shooting = true;
                                            hasActed = true;
                                            actionPoints = 0;
                                            delay += GameWorld.randomInRange(minCost, maxCost);
                                            shout(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row), 1);
                                            Game.gameScene.setShotPath((tileX - 4) >> 1, (tileY - 1) >> 1, (GameWorld.player.row - 4) >> 1, (GameWorld.player.col - 1) >> 1);
                                            Game.soundPlayer.play(0, 17, 0);
                                            readyToAct = false;
                                        }
                                    } else if (!fleeing && GameWorld.distance(tileY, tileX, GameWorld.player.col, GameWorld.player.row) <= attackRange && GameWorld.canMoveToward(tileY, tileX, GameWorld.player.col, GameWorld.player.row, facing)) {
                                        if (action < 50) {
                                            shooting = true;
                                            hasActed = true;
                                            actionPoints = 0;
                                            readyToAct = false;
                                            delay += GameWorld.randomInRange(minCost, maxCost);
                                            shout(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row), 1);
                                            Game.gameScene.setShotPath((tileX - 4) >> 1, (tileY - 1) >> 1, (GameWorld.player.row - 4) >> 1, (GameWorld.player.col - 1) >> 1);
                                            Game.soundPlayer.play(0, 17, 0);
                                        } else {
                                            shout(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row), 0);
                                            GameWorld.player.takeHit(hitDamage, 0);
                                            hasActed = true;
                                            actionPoints = 0;
                                            readyToAct = false;
                                            Game.soundPlayer.play(0, 16, 0);
                                            delay += GameWorld.randomInRange(minCost, maxCost);
                                        }
                                    }
                                } else if (type == 11) {
                                    // heal once when health drops below a quarter
                                    if (healsLeft > 0 && hitPoints < maxHitPoints / 4) {
                                        // The heal goes through setOrders with mode -1. At 240 of
                                        // 1000, for example, health rises to 640. healsLeft starts
                                        // at 1, so this happens once.
                                        setOrders(400, -1, -1);
                                        // The heal spends the whole turn, just as an attack does.
                                        actionPoints = 0;
                                        readyToAct = false;
                                        delay += GameWorld.randomInRange(minCost, maxCost);
                                        healsLeft--;
                                        return;
                                    }
                                    // Type 11's roll is taken only after the heal check, so a
                                    // healing turn rolls nothing.
                                    int action = GameWorld.randomInRange(0, 100);
                                    if (!fleeing && GameWorld.distance(tileY, tileX, GameWorld.player.col, GameWorld.player.row) <= 2 && GameWorld.canMoveToward(tileY, tileX, GameWorld.player.col, GameWorld.player.row, facing)) {
                                        // At close range, actionMode 1 forces melee whatever the
                                        // roll. Otherwise rolls below 75 melee.
                                        if (action < 75 || actionMode == 1) {
                                            shoutTo(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                            GameWorld.player.takeHit(hitDamage, 0);
                                            hasActed = true;
                                            actionPoints = 0;
                                            readyToAct = false;
                                            Game.soundPlayer.play(0, 16, 0);
                                            delay += GameWorld.randomInRange(minCost, maxCost);
                                        } else if (action >= 75 && action <= 90) {
                                            // Rolls of 75 to 90 flank through the same
                                            // four-direction search as type 4.
                                            targeting = true;
                                            if (GameWorld.hasClearLine(tileY, tileX, tileY - 4, tileX) && GameWorld.player.col != tileY - 2) {
                                                findPathAround(tileY - 4, tileX);
                                            } else if (GameWorld.hasClearLine(tileY, tileX, tileY + 4, tileX) && GameWorld.player.col != tileY + 2) {
                                                findPathAround(tileY + 4, tileX);
                                            } else if (GameWorld.hasClearLine(tileY, tileX, tileY, tileX + 4) && GameWorld.player.row != tileX + 2) {
                                                findPathAround(tileY, tileX + 4);
                                            } else if (GameWorld.hasClearLine(tileY, tileX, tileY, tileX - 4) && GameWorld.player.row != tileX - 2) {
                                                findPathAround(tileY, tileX - 4);
                                            }
                                        } else {
                                            // Above 90 it plays the shot through shoutTo; no shot
                                            // path is set and no damage is dealt here.
                                            shooting = true;
                                            hasActed = true;
                                            actionPoints = 0;
                                            delay += GameWorld.randomInRange(minCost, maxCost);
                                            shoutTo(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                            Game.soundPlayer.play(0, 16, 0);
                                            readyToAct = false;
                                        }
                                    } else if (!fleeing && GameWorld.distance(tileY, tileX, GameWorld.player.col, GameWorld.player.row) <= attackRange && GameWorld.canMoveToward(tileY, tileX, GameWorld.player.col, GameWorld.player.row, facing)) {
                                        // In the attackRange band, rolls below 25 shoot and every
                                        // other roll sets fleeing.
                                        if (action < 25) {
                                            shooting = true;
                                            hasActed = true;
                                            actionPoints = 0;
                                            readyToAct = false;
                                            shoutTo(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                            Game.soundPlayer.play(0, 17, 0);
                                            delay += GameWorld.randomInRange(minCost, maxCost);
                                        } else if (action < 25) {
                                            shoutTo(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                            GameWorld.player.takeHit(hitDamage, 0);
                                            hasActed = true;
                                            actionPoints = 0;
                                            readyToAct = false;
                                            Game.soundPlayer.play(0, 16, 0);
                                            delay += GameWorld.randomInRange(minCost, maxCost);
                                        } else {
                                            // Fleeing skips every attack test and the spotting
                                            // check while walking. It is cleared when the turn
                                            // ends with no points left.
                                            fleeing = true;
                                        }
                                    }
                                } else if (type == 12) {
                                    // Type 12 at close range melees on rolls below 25 or when
                                    // actionMode is 1, and otherwise always looks for a flanking
                                    // spot.
                                    int action = GameWorld.randomInRange(0, 100);
                                    if (!fleeing && GameWorld.distance(tileY, tileX, GameWorld.player.col, GameWorld.player.row) <= 2 && GameWorld.canMoveToward(tileY, tileX, GameWorld.player.col, GameWorld.player.row, facing)) {
                                        if (action < 25 || actionMode == 1) {
                                            shoutTo(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                            GameWorld.player.takeHit(hitDamage, 0);
                                            hasActed = true;
                                            actionPoints = 0;
                                            readyToAct = false;
                                            Game.soundPlayer.play(0, 16, 0);
                                            delay += GameWorld.randomInRange(minCost, maxCost);
                                        } else {
                                            targeting = true;
                                            if (GameWorld.hasClearLine(tileY, tileX, tileY - 4, tileX) && GameWorld.player.col != tileY - 2) {
                                                findPathAround(tileY - 4, tileX);
                                            } else if (GameWorld.hasClearLine(tileY, tileX, tileY + 4, tileX) && GameWorld.player.col != tileY + 2) {
                                                findPathAround(tileY + 4, tileX);
                                            } else if (GameWorld.hasClearLine(tileY, tileX, tileY, tileX + 4) && GameWorld.player.row != tileX + 2) {
                                                findPathAround(tileY, tileX + 4);
                                            } else if (GameWorld.hasClearLine(tileY, tileX, tileY, tileX - 4) && GameWorld.player.row != tileX - 2) {
                                                findPathAround(tileY, tileX - 4);
                                            }
                                        }
                                    } else if (!fleeing && GameWorld.distance(tileY, tileX, GameWorld.player.col, GameWorld.player.row) <= attackRange && GameWorld.canMoveToward(tileY, tileX, GameWorld.player.col, GameWorld.player.row, facing)) {
                                        // In the attackRange band, rolls below 50 shoot. Otherwise
                                        // it melees, or forfeits the turn when actionMode is 1.
                                        if (action < 50) {
                                            shooting = true;
                                            hasActed = true;
                                            actionPoints = 0;
                                            readyToAct = false;
                                            shoutTo(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                            Game.soundPlayer.play(0, 17, 0);
                                            delay += GameWorld.randomInRange(minCost, maxCost);
                                        } else {
                                            // With actionMode 1 the turn is forfeited and
                                            // delay is reduced by a roll, clamped at 0.
                                            if (actionMode == 1) {
                                                System.out.println("reduce cost");
                                                actionPoints = 0;
                                                readyToAct = false;
                                                delay -= GameWorld.randomInRange(minCost, maxCost);
                                                if (delay < 0) {
                                                    delay = 0;
                                                }
                                                return;
                                            }
                                            shoutTo(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                            GameWorld.player.takeHit(hitDamage, 0);
                                            hasActed = true;
                                            actionPoints = 0;
                                            readyToAct = false;
                                            Game.soundPlayer.play(0, 16, 0);
                                            delay += GameWorld.randomInRange(minCost, maxCost);
                                        }
                                    }
                                } else if (type == 13) {
                                    // Type 13 acts at two ranges: within 4 it retreats to a spot 8
                                    // cells from the player, and within attackRange it shoots or
                                    // melees evenly.
                                    int action = GameWorld.randomInRange(0, 100);
                                    if (!fleeing
                                            && GameWorld.distance(tileY, tileX, GameWorld.player.col, GameWorld.player.row) <= 4
                                            && GameWorld.canMoveToward(tileY, tileX, GameWorld.player.col, GameWorld.player.row, facing)) {
                                        targeting = true;
                                        // The spot is chosen around the player, not the monster.
                                        // Each candidate is skipped when quadrantOf says the
                                        // player lies in that direction from the monster, so the
                                        // monster does not cross past the player.
                                        int playerQuadrant = GameWorld.quadrantOf(tileY, tileX, GameWorld.player.col, GameWorld.player.row);
                                        if (GameWorld.hasClearLine(GameWorld.player.col, GameWorld.player.row, GameWorld.player.col - 8, GameWorld.player.row) && playerQuadrant != 1) {
                                            findPathAround(GameWorld.player.col - 8, GameWorld.player.row);
                                        } else if (GameWorld.hasClearLine(GameWorld.player.col, GameWorld.player.row, GameWorld.player.col, GameWorld.player.row + 8) && playerQuadrant != 8) {
                                            findPathAround(GameWorld.player.col, GameWorld.player.row + 8);
                                        } else if (GameWorld.hasClearLine(GameWorld.player.col, GameWorld.player.row, GameWorld.player.col + 8, GameWorld.player.row) && playerQuadrant != 4) {
                                            findPathAround(GameWorld.player.col + 8, GameWorld.player.row);
                                        } else if (GameWorld.hasClearLine(GameWorld.player.col, GameWorld.player.row, GameWorld.player.col, GameWorld.player.row - 8) && playerQuadrant != 2) {
                                            findPathAround(GameWorld.player.col, GameWorld.player.row - 8);
                                        } else {
                                            // With no clear spot, the retreat turns into a shot,
                                            // and targeting is cleared so that normal retargeting
                                            // resumes.
                                            targeting = false;
                                            shooting = true;
                                            hasActed = true;
                                            actionPoints = 0;
                                            readyToAct = false;
                                            shoutTo(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                            Game.soundPlayer.play(0, 17, 0);
                                            delay += GameWorld.randomInRange(minCost, maxCost);
                                        }
                                    } else if (!fleeing && GameWorld.distance(tileY, tileX, GameWorld.player.col, GameWorld.player.row) <= attackRange && GameWorld.canMoveToward(tileY, tileX, GameWorld.player.col, GameWorld.player.row, facing)) {
                                        if (action < 50) {
                                            shooting = true;
                                            hasActed = true;
                                            actionPoints = 0;
                                            readyToAct = false;
                                            shoutTo(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                            Game.soundPlayer.play(0, 17, 0);
                                            delay += GameWorld.randomInRange(minCost, maxCost);
                                        } else {
                                            shoutTo(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                            GameWorld.player.takeHit(hitDamage, 0);
                                            hasActed = true;
                                            actionPoints = 0;
                                            readyToAct = false;
                                            Game.soundPlayer.play(0, 16, 0);
                                            delay += GameWorld.randomInRange(minCost, maxCost);
                                        }
                                    }
                                } else {
                                    // Every other type only melees, within attackRange, and first
                                    // raises the alarm and alerts monsters within 10 cells with
                                    // true.
                                    if (!fleeing && GameWorld.distance(tileY, tileX, GameWorld.player.col, GameWorld.player.row) <= attackRange && GameWorld.canMoveToward(tileY, tileX, GameWorld.player.col, GameWorld.player.row, facing)) {
                                        GameWorld.setAlarm(true);
                                        GameWorld.alertMonstersNear(tileY, tileX, GameWorld.player.col, GameWorld.player.row, 10, true);
                                        shoutTo(GameWorld.angleBetween(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                        GameWorld.player.takeHit(hitDamage, 0);
                                        hasActed = true;
                                        actionPoints = 0;
                                        readyToAct = false;
                                        Game.soundPlayer.play(0, 16, 0);
                                        delay += GameWorld.randomInRange(minCost, maxCost);
                                    }
                                }
                            }
                            // pathStep -1 means the path has been walked to its first entry, or is
                            // the priest's dummy.
                            if (pathStep == -1) {
                                if (type == 10) {
                                    actionPoints = 0;
                                    readyToAct = false;
                                    delay += GameWorld.randomInRange(minDelay, maxDelay);
                                } else if (type == 4 || type == 13 || type == 11 || type == 12) {
                                    lastTargetX = -1;
                                    lastTargetY = -1;
                                    targetY = GameWorld.player.col;
                                    targetX = GameWorld.player.row;
                                    actionPoints = 0;
                                } else if (!claimTile()) {
                                    if (movingToward) {
                                        clearOrders();
                                        actionPoints = 0;
                                        actionMode = 0;
                                        delay += GameWorld.randomInRange(minDelay, maxDelay);
                                    } else {
                                        if (GameWorld.distance(tileY, tileX, GameWorld.player.col, GameWorld.player.row) > attackRange) {
                                            attacking = false;
                                            movingToward = true;
                                            actionPoints = 0;
                                            actionMode = 0;
                                            delay += GameWorld.randomInRange(minDelay, maxDelay);
                                        } else {
                                            actionPoints = 0;
                                        }
                                    }
                                } else {
                                    actionPoints = 0;
                                }
                            }
                            // Points left means one step along the path; each step costs one
                            // point, up to three per turn.
                            if (actionPoints > 0) {
                                // The monster faces the next path cell, and its view cone is
                                // rebuilt before the spotting check uses it.
                                facing = GameWorld.quadrantOf(tileY, tileX, pathGrid[pathStep][0], pathGrid[pathStep][1]);
                                computeVisibleCells();
                                // Spotting while walking uses the quadrant toward the last target,
                                // not the current facing. It fires only when neither flanking nor
                                // fleeing.
                                if (!targeting
                                        && !fleeing
                                        && GameWorld.distance(tileY, tileX, GameWorld.player.col, GameWorld.player.row) <= attackRange
                                        && GameWorld.canMoveToward(tileY, tileX,
                                        GameWorld.player.col, GameWorld.player.row, GameWorld.quadrantOf(tileY, tileX, lastTargetY, lastTargetX))) {
                                    GameWorld.setAlarm(true);
                                    GameWorld.alertMonstersNear(tileY, tileX, GameWorld.player.col, GameWorld.player.row, 12, true);
                                    attacking = true;
                                    setFacing(GameWorld.quadrantOf(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                    computeVisibleCells();
                                    actionPoints = 0;
                                    return;
                                }
                                // Bit 16 of blockFlags marks a cell taken by a monster: each monster
                                // adds 16 on entering a cell and subtracts it on leaving. If a
                                // monster that still has steps to walk holds the next path cell,
                                // that monster is switched to fleeing. This one then repaths and
                                // gives up its points.
                                if ((GameWorld.blockFlags[pathGrid[pathStep][0]][pathGrid[pathStep][1]] & 16) != 0) {
                                    for (int i = 0; i < GameWorld.monsters.length; i++) {
                                        if (GameWorld.monsters[i].alive
                                                && GameWorld.monsters[i].tileY == pathGrid[pathStep][0]
                                                && GameWorld.monsters[i].tileX == pathGrid[pathStep][1]) {
                                            // Only a blocker that still has steps of its own is
                                            // made to flee; a monster at the end of its path keeps
                                            // its cell.
                                            if (GameWorld.monsters[i].pathStep > 0) {
                                                GameWorld.monsters[i].fleeing = true;
                                            }
                                            break;
                                        }
                                    }
                                    actionPoints = 0;
                                    findPath(targetY, targetX);
                                    return;
                                } else if (pathGrid[pathStep][0] == GameWorld.player.col && pathGrid[pathStep][1] == GameWorld.player.row) {
                                    targeting = false;
                                    actionPoints = 0;
                                    return;
                                }
                                // The order matters. First release the old cell. Then set the
                                // fixed-point origin from the old tile, because stepMovement
                                // slides from fineX/fineY toward the new cell; setting it after
                                // the tile change would start the slide at the destination. Only
                                // then claim the new cell.
                                GameWorld.blockFlags[tileY][tileX] -= 16;
                                fineX = (tileX * 20) << 8;
                                fineY = (tileY * 20) << 8;
                                tileY = pathGrid[pathStep][0];
                                tileX = pathGrid[pathStep][1];
                                GameWorld.blockFlags[tileY][tileX] += 16;
                                // pathStep counts down after the move. A path of 3 entries is
                                // walked as indexes 2, 1, 0, and then pathStep is -1.
                                pathStep--;
                                actionPoints--;
                                // startWalk starts the walk and sets sliding, and stepMovement
                                // applies its first tick.
                                startWalk();
                                stepMovement();
                                computeVisibleCells();
                                // claimTile runs after computeVisibleCells, so the player is
                                // looked for in the cone from the new cell.
                                claimTile();
                                if (attacking) {
                                    // When already attacking, the monster retargets the player's
                                    // current cell if canSee passes from the new tile.
                                    if (canSee(GameWorld.player.col, GameWorld.player.row)) {
                                        requestStep(GameWorld.player.col, GameWorld.player.row);
                                    }
                                }
                                updatePosition();
                                return;
                            } else if (readyToAct) {
                                fleeing = false;
                                targeting = false;
                                if (GameWorld.distance(tileY, tileX, GameWorld.player.col, GameWorld.player.row) <= 8
                                        && GameWorld.canMoveToward(tileY, tileX, GameWorld.player.col, GameWorld.player.row, GameWorld.quadrantOf(tileY, tileX, GameWorld.player.col, GameWorld.player.row))) {
                                    setFacing(GameWorld.quadrantOf(tileY, tileX, GameWorld.player.col, GameWorld.player.row));
                                    computeVisibleCells();
                                    claimTile();
                                } else {
                                    setFacing(facing);
                                }
                                readyToAct = false;
                                // The end-of-turn delay uses the move roll, minDelay–maxDelay, not
                                // the cost roll.
                                delay += GameWorld.randomInRange(minDelay, maxDelay);
                                return;
                            }
                        } else {
                            // With no path, the monster tries again and gives up this turn.
                            // findPath already ends the turn on a null result, and this branch
                            // does so anyway.
                            findPath(targetY, targetX);
                            readyToAct = false;
                            actionPoints = 0;
                            delay += GameWorld.randomInRange(minDelay, maxDelay);
                        }
                    } else {
                        // A waypoint with wait -1 is a fixed post: once there, the monster only
                        // faces the stored direction each turn.
                        if (tileY == route[routeIndex][0] && tileX == route[routeIndex][1] && route[routeIndex][3] == -1) {
                            setFacing(route[routeIndex][2]);
                            computeVisibleCells();
                            actionPoints = 0;
                            readyToAct = false;
                            delay += GameWorld.randomInRange(minDelay, maxDelay);
                            return;
                        } else {
                            // The idle end of a turn does not return, so the waypoint checks below
                            // still run on this tick.
                            if (actionPoints == 0 && readyToAct == true) {
                                if (tileY == route[routeIndex][0] && tileX == route[routeIndex][1]) {
                                    if (facing != route[routeIndex][2]) {
                                        setFacing(route[routeIndex][2]);
                                        computeVisibleCells();
                                        claimTile();
                                    }
                                } else {
                                    setFacing(facing); //idle
                                }
                                delay += GameWorld.randomInRange(minDelay, maxDelay);
                                readyToAct = false;
                            }
                            if (tileY == route[routeIndex][0] && tileX == route[routeIndex][1]) {
                                // Wait 0 means pass through: the monster sets the stored facing,
                                // moves to the next waypoint, wrapping to 0, and paths there at
                                // once.
                                if (route[routeIndex][3] == 0) {
                                    setFacing(route[routeIndex][2]);
                                    computeVisibleCells();
                                    claimTile();
                                    waitCounter = 0;
                                    // With three waypoints the index runs 0, 1, 2, 0, and so on.
                                    routeIndex++;
                                    if (routeIndex >= route.length) {
                                        routeIndex = 0;
                                    }
                                    findPath(route[routeIndex][0], route[routeIndex][1]);
                                } else if (waitCounter < route[routeIndex][3]) {
                                    setFacing(route[routeIndex][2]);
                                    computeVisibleCells();
                                    claimTile();
                                    // Dropping the path is what lets the branch below move on once
                                    // the wait is over, since it advances only while pathGrid is
                                    // null.
                                    if (pathGrid != null) {
                                        pathGrid = null;
                                    }
                                    waitCounter++;
                                    actionPoints = 0;
                                    actionMode = 0;
                                } else {
                                    if (pathGrid == null) {
                                        waitCounter = 0;
                                        routeIndex++;
                                        if (routeIndex >= route.length) {
                                            routeIndex = 0;
                                        }
                                        findPath(route[routeIndex][0], route[routeIndex][1]);
                                    }
                                }
                            } else if (pathGrid == null) {
                                waitCounter = 0;
                                routeIndex++;
                                if (routeIndex >= route.length) {
                                    routeIndex = 0;
                                }
                                findPath(route[routeIndex][0], route[routeIndex][1]);
                            }
                            if (pathGrid != null) {
                                if (actionPoints > 0) {
                                    // An occupied next cell ends the step: the monster repaths to
                                    // the same waypoint and stops for this tick.
                                    if ((GameWorld.blockFlags[pathGrid[pathStep][0]][pathGrid[pathStep][1]] & 16) != 0) {
                                        actionPoints = 0;
                                        findPath(route[routeIndex][0], route[routeIndex][1]);
                                        return;
                                    }
                                    facing = GameWorld.quadrantOf(tileY, tileX, pathGrid[pathStep][0], pathGrid[pathStep][1]);
                                    computeVisibleCells();
                                    // When the next cell is the player's and the player holds item
                                    // 11, that slot is removed. claimTile, which runs next, only
                                    // ignores the player while findSlot(11) finds the item.
                                    if (pathGrid[pathStep][0] == GameWorld.player.col
                                            && pathGrid[pathStep][1] == GameWorld.player.row
                                            && GameWorld.player.findSlot(11) != -1) {
                                        GameWorld.player.removeSlot(GameWorld.player.findSlot(11));
                                    }
                                    // Seeing the player ends the patrol turn before the step.
                                    // claimTile's requestStep has already switched the monster to
                                    // attacking.
                                    if (claimTile()) {
                                        setFacing(facing);
                                        readyToAct = false;
                                        actionPoints = 0;
                                        delay += GameWorld.randomInRange(minDelay, maxDelay);
                                        return;
                                    }
                                    // Same order as the chase step: release the old cell, take the
                                    // fixed-point origin from it, then claim the new one.
                                    GameWorld.blockFlags[tileY][tileX] -= 16;
                                    fineX = (tileX * 20) << 8;
                                    fineY = (tileY * 20) << 8;
                                    tileY = pathGrid[pathStep][0];
                                    tileX = pathGrid[pathStep][1];
                                    GameWorld.blockFlags[tileY][tileX] += 16;
                                    startWalk();
                                    stepMovement();
                                    pathStep--;
                                    actionPoints--;
                                    computeVisibleCells();
                                    claimTile();
                                    updatePosition();
                                    return;
                                }
                            } else {
                                actionPoints = 0;
                                readyToAct = false;
                                delay += GameWorld.randomInRange(minDelay, maxDelay);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // a failing tick is skipped
        }
    }

    /**
     * method to step the monster movement
     */
    private void stepMovement() {
        // per-direction slowdown factors for the step interpolation
        int slowdownLeft = 0;
        // Zero slowdown, the case for every other typeCode, means one step increment per frame of
        // the driving sequence.
        int slowdownRight = 0;
        int slowdownUp = 0;
        int slowdownDown = 0;
        // The slowdown factor must equal the repeat count of the animation that drives the move,
        // so that (factor + 1) × count ticks together cover the whole step. startWalk walks
        // 101/102 with repeat 5, and the type 5 move plays with repeat 17. Pushes play with repeat
        // 0, so 101/102 take no slowdown while beingPushed.
        if (typeCode == 101 || typeCode == 102) {
            if (!beingPushed) {
                slowdownLeft = 5;
                slowdownRight = 5;
                slowdownUp = 5;
                slowdownDown = 5;
            }
        } else if (typeCode == 106) {
            slowdownLeft = 17;
            slowdownRight = 17;
            slowdownUp = 0;
            slowdownDown = 0;
        }
        // Movement runs only while an animation drives it. Otherwise the else branch below ends
        // the slide.
        if (busy && sliding) {
            if (animator.active) {
                // A push skips the sequence's first frame, so it divides the 40-pixel step by one
                // step fewer. With 5 frames and slowdown 0, 10240 / 4 = 2560, which is 10 pixels
                // on each of the remaining 4 frames.
                if ((beingPushed == true && animator.position != animator.first)) {
                    switch (facing) {
                        case 1: {
                            // Push steps move opposite the facing, because moveTo turns the
                            // monster to face back toward the push. Facing 1 moves down here,
                            // facing 4 up.
                            fineY += 10240 / (mesh.getFrameCount(animator.sequence) * (slowdownUp + 1) - 1);
                            posY = (fineY >> 8);
                            posZ = posY;
                            break;
                        }
                        case 2: {
                            fineX += 10240 / (mesh.getFrameCount(animator.sequence) * (slowdownLeft + 1) - 1);
                            posX = (fineX >> 8);
                            break;
                        }
                        case 4: {
                            fineY -= 10240 / (mesh.getFrameCount(animator.sequence) * (slowdownDown + 1) - 1);
                            posY = (fineY >> 8);
                            posZ = posY;
                            break;
                        }
                        case 8: {
                            fineX -= 10240 / (mesh.getFrameCount(animator.sequence) * (slowdownRight + 1) - 1);
                            posX = (fineX >> 8);
                            break;
                        }
                    }
                } else {
                    if (beingPushed == false) {
                        // The catapult move covers 30720 units, 120 pixels or six 20-pixel tiles,
                        // matching the tileX change of 6.
                        if (type == 5) {
                            switch (facing) {
                                case 2: {
                                    fineX -= 30720 / (mesh.getFrameCount(animator.sequence) * (slowdownLeft + 1));
                                    posX = (fineX >> 8);
                                    // Monsters 1 and 2 are drawn 80 pixels, four tiles, either
                                    // side of the catapult and follow each step.
                                    GameWorld.monsters[1].posX = posX - 80;
                                    GameWorld.monsters[2].posX = posX + 80;
                                    break;
                                }
                                case 8: {
                                    fineX += 30720 / (mesh.getFrameCount(animator.sequence) * (slowdownRight + 1));
                                    posX = (fineX >> 8);
                                    GameWorld.monsters[1].posX = posX - 80;
                                    GameWorld.monsters[2].posX = posX + 80;
                                    break;
                                }
                            }
                        } else {
                            switch (facing) {
                                case 1: {
                                    // A walk step is 10240 units, 40 pixels or two tiles. With 8
                                    // frames and slowdown 0, each frame adds 1280, 5 pixels.
                                    fineY -= 10240 / (mesh.getFrameCount(animator.sequence) * (slowdownUp + 1));
                                    posY = (fineY >> 8);
                                    posZ = posY;
                                    break;
                                }
                                case 2: {
                                    fineX -= 10240 / (mesh.getFrameCount(animator.sequence) * (slowdownLeft + 1));
                                    posX = (fineX >> 8);
                                    break;
                                }
                                case 4: {
                                    fineY += 10240 / (mesh.getFrameCount(animator.sequence) * (slowdownDown + 1));
                                    posY = (fineY >> 8);
                                    posZ = posY;
                                    break;
                                }
                                case 8: {
                                    fineX += 10240 / (mesh.getFrameCount(animator.sequence) * (slowdownRight + 1));
                                    posX = (fineX >> 8);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // The slide ends here. After a push, the end-of-step pose for the current facing
            // plays.
            sliding = false;
            if (beingPushed) {
                returnToIdle();
            }
            beingPushed = false;
        }
    }

    /**
     * method to find the shortest path to the target
     * @param destY destination
     * @param destX destination
     */
    private void findPath(int destY, int destX) {
        // The false flag is the only difference from findPathAround. The walk starts from the last
        // entry.
        pathGrid = GameWorld.findPath(tileY, tileX, destY, destX, false);
        // No path ends the turn: no points and no readiness, so update does nothing more until
        // updateTurn.
        if (pathGrid == null) {
            actionPoints = 0;
            readyToAct = false;
        } else {
            pathStep = pathGrid.length - 1;
        }
    }

    /**
     * method to find the shortest path to the target
     * @param destY destination
     * @param destX destination
     */
    private void findPathAround(int destY, int destX) {
        // Same as findPath, but passes true as GameWorld.findPath's last argument.
        pathGrid = GameWorld.findPath(tileY, tileX, destY, destX, true);
        // On failure the turn ends just as in findPath. On success the caller's next step uses the
        // new pathStep.
        if (pathGrid == null) {
            actionPoints = 0;
            readyToAct = false;
        } else {
            pathStep = pathGrid.length - 1;
        }
    }

    /**
     * method to check for visible/gettable tiles
     */
    private void computeVisibleCells() {
        // The catapult scans the grid instead of using a cone, so its view covers rows far from
        // it.
        if (type == 5) {
            int pos = 0;
            // Only odd rows and columns are tested, the cells that the grid's tile pairs center
            // on.
            for (int y = 1; y < GameWorld.gridHeight; y += 2) {
                for (int x = 1; x < GameWorld.gridWidth; x += 2) {
                    // Visible cells must lie in rows 11 to 21, that is 11, 13, 15, 17, 19 and 21,
                    // and be reachable by a line in facing 4 from any of the three catapult
                    // columns.
                    if (y <= 21 && y > 10
                            && (GameWorld.canMoveToward(tileY, tileX, y, x, 4)
                            || GameWorld.canMoveToward(tileY, tileX - 2, y, x, 4)
                            || GameWorld.canMoveToward(tileY, tileX + 2, y, x, 4))) {
                        visibleCells[pos] = y;
                        visibleCells[pos + 1] = x;
                        pos += 2;
                    } else {
                        // Unseen cells keep their slot as a -1 pair, so each odd cell keeps a
                        // fixed position in the list.
                        visibleCells[pos] = -1;
                        visibleCells[pos + 1] = -1;
                        pos += 2;
                    }
                }
            }
            // The tail after the scanned cells is filled with -1 too, so no stale pair remains.
            for (int i = pos; i < visibleCells.length; i++) {
                visibleCells[i] = -1;
            }
        } else {
            // A facing other than 1, 2, 4 or 8 leaves the list null, and it is passed on as it is.
            int[][] list = null;
            switch (facing) {
                case 1: {
                    list = directionOffsets[0];
                    break;
                }
                case 2: {
                    list = directionOffsets[1];
                    break;
                }
                case 4: {
                    list = directionOffsets[2];
                    break;
                }
                case 8: {
                    list = directionOffsets[3];
                    break;
                }
            }
            // The seven offsets for the facing are expanded around the monster's cell into the
            // 24-int buffer.
            GameWorld.fillVisibleCorners(list, visibleCells, tileY, tileX, facing);
        }
    }

    /**
     * method to update the view
     * @param direction monster view facing
     */
    private void setFacing(int direction) {
        // A dead monster keeps its facing and pose. Only its screen position is refreshed below.
        if (alive) {
            // The gameScene animation order is 0 north, 1 south, 2 west, 3 east, which differs
            // from the order of the facing bits.
            switch (direction) {
                case 1: { //north
                    Game.gameScene.setEnemyFacing(0, owner);
                    break;
                }
                case 2: { //west
                    Game.gameScene.setEnemyFacing(2, owner);
                    break;
                }
                case 4: { //south
                    Game.gameScene.setEnemyFacing(1, owner);
                    break;
                }
                case 8: { //east
                    Game.gameScene.setEnemyFacing(3, owner);
                    break;
                }
            }
            // typeCodes 101, 102 and 18 skip the orders-4 pose and the null frameTable check of
            // the default case.
            switch (typeCode) {
                case 101:
                case 102:
                case 18: {
                    switch (direction) {
                        case 1: { //north
                            if (animator.active == false) {
                                // The idle sequence is loaded only when nothing is playing, so an
                                // attack or walk is never cut short. Setting active back to false
                                // leaves it as a still pose that update does not treat as running.
                                animator.startWithLoops(frameTable[14], 0);
                                animator.active = false;
                            }
                            facing = 1;
                            break;
                        }
                        case 2: { //west
                            if (animator.active == false) {
                                animator.startWithLoops(frameTable[15], 0);
                                animator.active = false;
                            }
                            facing = 2;
                            break;
                        }
                        case 4: { //south
                            if (animator.active == false) {
                                animator.startWithLoops(frameTable[16], 0);
                                animator.active = false;
                            }
                            facing = 4;
                            break;
                        }
                        case 8: { //east
                            if (animator.active == false) {
                                animator.startWithLoops(frameTable[17], 0);
                                animator.active = false;
                            }
                            facing = 8;
                            break;
                        }
                    }
                    break;
                }

                // The catapult always shows its south idle pose (slot 16); only the facing value
                // follows the argument.
                case 106: {
                    if (animator.active == false) {
                        animator.startWithLoops(frameTable[16], 0);
                        animator.active = false;
                    }
                    facing = direction;
                    break;
                }

                default: {
                    // Under order 4, facing is left unchanged and a reversed pose plays: slot 9
                    // for facing 1 or 8, slot 8 for facing 2 or 4.
                    if (orders == 4) {
                        if (animator.active == false) {
                            switch (direction) {
                                case 1:
                                case 8: {
                                    animator.startReversed(frameTable[9], 0);
                                    animator.active = false;
                                    break;
                                }
                                case 2:
                                case 4: {
                                    animator.startReversed(frameTable[8], 0);
                                    animator.active = false;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    switch (direction) {
                        case 1: { //north
                            // frameTable is null for types 6 and 7, so here only facing changes
                            // for them.
                            if (animator.active == false && frameTable != null) {
                                animator.startWithLoops(frameTable[14], 0);
                                animator.active = false;
                            }
                            facing = 1;
                            break;
                        }
                        case 2: { //west
                            if (animator.active == false && frameTable != null) {
                                animator.startWithLoops(frameTable[15], 0);
                                animator.active = false;
                            }
                            facing = 2;
                            break;
                        }
                        case 4: { //south
                            if (animator.active == false && frameTable != null) {
                                animator.startWithLoops(frameTable[16], 0);
                                animator.active = false;
                            }
                            facing = 4;
                            break;
                        }
                        case 8: { //east
                            if (animator.active == false && frameTable != null) {
                                animator.startWithLoops(frameTable[17], 0);
                                animator.active = false;
                            }
                            facing = 8;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // Runs even for dead monsters, since screen coordinates may change with the current
        // sequence.
        updatePosition();
    }

    /**
     * method to start the walk animation of one step in the current facing
     */
    private void startWalk() {
        // Types with typeCode 101 and 102 walk with repeat 5, which matches the slowdown of 5 that
        // stepMovement uses for them; all others walk with repeat 0.
        switch (typeCode) {
            case 101:
            case 102: { //spearman//cavalry
                switch (facing) {
                    case 1: { //north
                        playAnim(10, 5);
                        Game.gameScene.setSelectedFacing(0);
                        break;
                    }
                    case 2: { //west
                        playAnim(11, 5);
                        Game.gameScene.setSelectedFacing(2);
                        break;
                    }
                    case 4: { //south
                        playAnim(12, 5);
                        Game.gameScene.setSelectedFacing(1);
                        break;
                    }
                    case 8: { //east
                        playAnim(13, 5);
                        Game.gameScene.setSelectedFacing(3);
                        break;
                    }
                }
                break;
            }

            default: {
                switch (facing) {
                    case 1: { //north
                        playAnim(10, 0);
                        Game.gameScene.setSelectedFacing(0);
                        break;
                    }
                    case 2: { //west
                        playAnim(11, 0);
                        Game.gameScene.setSelectedFacing(2);
                        break;
                    }
                    case 4: { //south
                        playAnim(12, 0);
                        Game.gameScene.setSelectedFacing(1);
                        break;
                    }
                    case 8: { //east
                        playAnim(13, 0);
                        Game.gameScene.setSelectedFacing(3);
                        break;
                    }
                }
                break;
            }

        }
        // The scene entry that is currently selected plays action 5 along with the walk.
        Game.gameScene.playSelectedAction(5);
        // sliding must be true before the caller's stepMovement. Without it, stepMovement ends the
        // slide on the spot.
        sliding = true;
    }

    /**
     * method to start a shout animation
     * @param direction shout direction
     */
    private void shoutTo(int direction) {
        // Mode -1 takes the default reaction in shout, scene action 10.
        shout(direction, -1);
    }

    /**
     * method to play the attack animation towards a direction and the reaction
     * @param direction shout direction
     * @param mode reaction: 0, 1 or any other value for the default
     */
    private void shout(int direction, int mode) {
        // Direction codes combine the facing bits: 3 = 1|2, 6 = 2|4, 9 = 1|8, 12 = 4|8. Any other
        // code plays no animation but still runs the scene steps below.
        switch (direction) {
            case 1: {
                // A shot plays with repeat 0 and a melee strike with repeat 3. playAnim skips
                // slots missing from the table.
                if (shooting) {
                    playAnim(26, 0);
                } else {
                    playAnim(0, 3);
                }
                break;
            }
            case 2: {
                if (shooting) {
                    playAnim(27, 0);
                } else {
                    playAnim(1, 3);
                }
                break;
            }
            case 3: {
                if (shooting) {
                    playAnim(30, 0);
                } else {
                    playAnim(22, 3);
                }
                break;
            }
            case 4: {
                if (shooting) {
                    playAnim(28, 0);
                } else {
                    playAnim(2, 3);
                }
                break;
            }
            case 6: {
                if (shooting) {
                    playAnim(32, 0);
                } else {
                    playAnim(24, 3);
                }
                break;
            }
            case 8: {
                if (shooting) {
                    playAnim(29, 0);
                } else {
                    playAnim(3, 3);
                }
                break;
            }
            case 9: {
                if (shooting) {
                    playAnim(31, 0);
                } else {
                    playAnim(23, 3);
                }
                break;
            }
            case 12: {
                if (shooting) {
                    playAnim(33, 0);
                } else {
                    playAnim(25, 3);
                }
                break;
            }
        }
        // Only melee sets shouted; updateTurn clears it again each turn.
        if (shooting == false) {
            shouted = true;
        }
        System.out.println("setShout" + direction);
        Game.gameScene.setSelectedFacing(direction);
        // The catapult plays its own scene action chosen by facing: 36 for 4, 37 for 6, 38 for 12.
        // Other facings play none.
        if (!(typeCode == 106)) {
            Game.gameScene.setMode(4, Game.gameScene.selectedIndex);
        } else {
            switch (facing) {
                case 4: {
                    Game.gameScene.playSelectedAction(36);
                    break;
                }
                case 6: {
                    Game.gameScene.playSelectedAction(37);
                    break;
                }
                case 12: {
                    Game.gameScene.playSelectedAction(38);
                    break;
                }
            }
        }
        // Blocks until the gameScene effects finish, driving update and repaint on this thread.
        // The caller stalls meanwhile, and the reaction below starts only afterwards.
        while (Game.gameScene.isBusy()) {
            Game.gameScene.update();
            try {
                Game.currentCanvas.repaint();
                Thread.yield();
            } catch (Exception err) {
            }
        }
        // The reaction runs only after the loop above, once the attack effects are done.
        switch (mode) {
            case 0: {
                Game.gameScene.setEnemyStance(0);
                Game.gameScene.playSelectedAction(23);
                break;
            }
            case 1: {
                Game.gameScene.setEnemyStance(1);
                Game.gameScene.setMissileHeading(direction);
                Game.gameScene.playSelectedAction(22);
                break;
            }
            default: {
                Game.gameScene.playSelectedAction(10); //shout
                break;
            }
        }
        // After every shout the world is flagged loaded and its lastActionTime is stamped with the
        // current time.
        GameWorld.instance.isLoaded = true;
        GameWorld.instance.lastActionTime = System.currentTimeMillis();
    }

    /**
     * method to react to a nearby player at the end of a turn
     */
    public final void finishTurn() {
        // Target -1 means no scene entry is notified; only the chase check runs.
        selectTarget(-1, 0);
    }

    /**
     * method to select a target on the grid
     * @param target target for the object
     * @param t target action
     */
    private void selectTarget(int target, int t) {
        // Only a player within 10 cells draws a reaction.
        if (GameWorld.distance(tileY, tileX, GameWorld.player.col, GameWorld.player.row) <= 10) {
            // requestStep refuses orders 0 and 4, so those orders route through requestAttack
            // unless the monster is already attacking.
            if ((orders == 0 || orders == 4) && !attacking) {
                requestAttack(GameWorld.player.col, GameWorld.player.row);
            } else {
                requestStep(GameWorld.player.col, GameWorld.player.row);
            }
        }
        // A target of -1 means there is no gameScene entry to notify.
        if (target != -1) {
            // The scene entry at target gets state 11, with t passed as 1 for an attack and 0
            // otherwise.
            Game.gameScene.enemies[target].changeState(11, t);
        }
    }

    /**
     * method to push this object on the grid tiles
     * @param direction push direction
     * @param target target for the object
     */
    public final void moveTo(int direction, int target) {
        // A plain push counts as a non-attack, so a blocked push plays scene anim 27 instead of
        // 29.
        moveTo(direction, target, false);
    }

    /**
     * method to push this object on the grid tiles
     * @param direction push direction
     * @param target target for the object
     * @param isAttack is action an attack
     */
    public final void moveTo(int direction, int target, boolean isAttack) {
        // A second push while one is still sliding is ignored.
        if (beingPushed) {
            return;
        }
        // Scripted monsters stay on their cell. The push only makes them react and notifies the
        // pusher's entry.
        if (scripted) {
            if (isAttack) {
                selectTarget(target, 1);
            } else {
                selectTarget(target, 0);
            }
            return;
        }
        // Position snaps to the current tile first, so the push slides from an exact cell corner.
        fineX = (tileX * 20) << 8;
        fineY = (tileY * 20) << 8;
        posX = (fineX >> 8);
        posY = (fineY >> 8);
        // Stopping the animator lets setFacing set the facing pose in the blocked cases.
        animator.active = false;
        // The cell is released before the move and claimed again after it, whether or not the push
        // succeeded.
        GameWorld.blockFlags[tileY][tileX] -= 16;
        switch (direction) {
            case 1: { //up
                // The monster turns to face against the push: pushed up, it faces 4.
                facing = 4;
                // The upward push needs bit 1 clear in the cell above, or low bits 15 in the cell
                // two above. The target two rows up must be inside the grid, free of other
                // monsters and not the player's cell.
                if (((tileY - 1 >= 0 && (GameWorld.blockFlags[tileY - 1][tileX] & 1) == 0)
                        || (tileY - 2 >= 0 && ((GameWorld.tileFlags[tileY - 2][tileX] & 15) == 15)))
                        && tileY - 2 >= 0 && (GameWorld.blockFlags[tileY - 2][tileX] & 16) == 0
                        && (tileX != GameWorld.player.row || tileY - 2 != GameWorld.player.col)) {
                    playAnim(20, 0);
                    Game.gameScene.setEnemyFacing(1, target);
                    if (isAttack) {
                        Game.gameScene.playEnemyAnim(28, target);
                    } else {
                        Game.gameScene.playEnemyAnim(16, target);
                    }
                    // A successful push moves two tiles, the same 40-pixel step that stepMovement
                    // slides through.
                    tileY -= 2;
                } else {
                    // A blocked push leaves the tile unchanged, and the scene entry plays the
                    // blocked animation, 29 for an attack or 27 otherwise.
                    Game.gameScene.setEnemyFacing(1, target);
                    if (isAttack) {
                        Game.gameScene.playEnemyAnim(29, target);
                    } else {
                        Game.gameScene.playEnemyAnim(27, target);
                    }
                    setFacing(facing);
                }
                break;
            }
            case 2: { //left
                facing = 8;
                // Pushing left tests bit 2 of the monster's own cell, or low bits 15 in the cell
                // to its left, and needs a free cell two columns left.
                if (((GameWorld.blockFlags[tileY][tileX] & 2) == 0 || (tileX - 1 >= 0 && (GameWorld.tileFlags[tileY][tileX - 1] & 15) == 15))
                        && tileX - 2 >= 0 && (GameWorld.blockFlags[tileY][tileX - 2] & 16) == 0
                        && (tileX - 2 != GameWorld.player.row || tileY != GameWorld.player.col)) {
                    playAnim(21, 0);
                    Game.gameScene.setEnemyFacing(3, target);
                    if (isAttack) {
                        Game.gameScene.playEnemyAnim(28, target);
                    } else {
                        Game.gameScene.playEnemyAnim(16, target);
                    }
                    tileX -= 2;
                } else {
                    setFacing(facing);
                    Game.gameScene.setEnemyFacing(3, target);
                    if (isAttack) {
                        Game.gameScene.playEnemyAnim(29, target);
                    } else {
                        Game.gameScene.playEnemyAnim(27, target);
                    }
                }
                break;
            }
            case 4: { //down
                facing = 1;
                // Pushing down tests bit 4 of the own cell, or low bits 15 in the cell below, and
                // needs a free cell two rows down inside gridHeight.
                if (((GameWorld.blockFlags[tileY][tileX] & 4) == 0 || (tileY + 1 < GameWorld.gridHeight && (GameWorld.tileFlags[tileY + 1][tileX] & 15) == 15))
                        && tileY + 2 < GameWorld.gridHeight && (GameWorld.blockFlags[tileY + 2][tileX] & 16) == 0
                        && (tileX != GameWorld.player.row || tileY + 2 != GameWorld.player.col)) {
                    playAnim(18, 0);
                    tileY += 2;
                    Game.gameScene.setEnemyFacing(0, target);
                    if (isAttack) {
                        Game.gameScene.playEnemyAnim(28, target);
                    } else {
                        Game.gameScene.playEnemyAnim(16, target);
                    }
                } else {
                    Game.gameScene.setEnemyFacing(0, target);
                    if (isAttack) {
                        Game.gameScene.playEnemyAnim(29, target);
                    } else {
                        Game.gameScene.playEnemyAnim(27, target);
                    }
                    setFacing(facing);
                }
                break;
            }
            case 8: { //right
                facing = 2;
                // Pushing right tests bit 8 of the cell to the right, or low bits 15 two cells
                // right. The bound on the target column is checked against gridHeight.
                if (((tileX + 1 >= 0 && (GameWorld.blockFlags[tileY][tileX + 1] & 8) == 0) || (tileX + 2 < GameWorld.gridHeight && (GameWorld.tileFlags[tileY][tileX + 2] & 15) == 15))
                        && tileX + 2 < GameWorld.gridHeight && (GameWorld.blockFlags[tileY][tileX + 2] & 16) == 0
                        && (tileX + 2 != GameWorld.player.row || tileY != GameWorld.player.col)) {
                    playAnim(19, 0);
                    tileX += 2;
                    Game.gameScene.setEnemyFacing(2, target);
                    if (isAttack) {
                        Game.gameScene.playEnemyAnim(28, target);
                    } else {
                        Game.gameScene.playEnemyAnim(16, target);
                    }
                } else {
                    setFacing(facing);
                    Game.gameScene.setEnemyFacing(2, target);
                    if (isAttack) {
                        Game.gameScene.playEnemyAnim(29, target);
                    } else {
                        Game.gameScene.playEnemyAnim(27, target);
                    }
                }
                break;
            }
        }
        // beingPushed switches stepMovement to the push formula and blocks further pushes until
        // the slide ends.
        beingPushed = true;
        sliding = true;
        stepMovement();
        // The monster claims the cell it ended on, its old one when the push was blocked.
        GameWorld.blockFlags[tileY][tileX] += 16;
        // Low bits 15 on the landing cell or on its neighbors above, right or above-right set
        // health to 0 and mark the scene entry canRise. No other death steps run here.
        if ((GameWorld.tileFlags[tileY][tileX] & 15) == 15
                || (GameWorld.tileFlags[tileY - 1][tileX] & 15) == 15
                || (GameWorld.tileFlags[tileY][tileX + 1] & 15) == 15
                || (GameWorld.tileFlags[tileY - 1][tileX + 1] & 15) == 15) {
            hitPoints = 0;
            Game.gameScene.enemies[index].canRise = true;
        } else {
            computeVisibleCells();
            // A surviving monster rebuilds its view and reacts to a player within 10 cells.
            selectTarget(-1, 0);
        }
        // A push costs the monster its remaining points and leaves it a fresh path from the new
        // cell: to its waypoint when patrolling, or to its target when chasing.
        actionPoints = 0;
        if (!attacking && !movingToward) {
            findPath(route[routeIndex][0], route[routeIndex][1]);
        } else {
            findPath(targetY, targetX);
        }
    }

    /**
     * method to play the end-of-step animation for the current facing
     */
    public final void returnToIdle() {
        // Slots 18 and 20 are also push animations, so a north or south end pose shares those
        // sequences. Any other facing plays nothing.
        switch (facing) {
            case 1: { //north
                playAnim(18, 0);
                break;
            }
            case 2: { //west
                playAnim(8, 0);
                break;
            }
            case 4: { //south
                playAnim(20, 0);
                break;
            }
            case 8: { //east
                playAnim(9, 0);
                break;
            }
        }
    }

    /**
     * method to remove this monster from play
     */
    public final void deselect() {
        hitPoints = 0;
        actionPoints = 0;
        actionMode = 0;
        // Monsters under order 4 or 0 keep their current pose; all others play the end-of-step
        // animation.
        if (orders != 4 && orders != 0) {
            returnToIdle();
        }
        // Types 9, 6 and 7 never added 16 to their cell in the constructor, so nothing is
        // subtracted for them.
        if (!(type == 9 || type == 6 || type == 7)) {
            GameWorld.blockFlags[tileY][tileX] -= 16;
        }
        hasSound = false;
        attacking = false;
        // pathRequested is set, so requestStep would not replay its alert sound; alive false
        // already makes requestStep and requestAttack do nothing.
        pathRequested = true;
        alive = false;
        // Removing any monster unfreezes the player.
        GameWorld.player.isFrozen = false;
        // The switch uses gameScene's own enemy type. Its types 7 to 9 explode and all others get
        // state 12.
        if (index > -1 && index < Game.gameScene.enemies.length) {
            // Enemy types 7–9 explode; the others get state 12.
            switch (Game.gameScene.enemies[index].type) {
                case 7:
                case 8:
                case 9: {
                    Game.gameScene.enemies[index].explode();
                    break;
                }
                default: {
                    Game.gameScene.enemies[index].changeState(12, 0);
                    break;
                }
            }
        }
        // In world mode 2, each removal triggers the world's script hook.
        if (GameWorld.instance.mode == 2) {
            GameWorld.instance.scriptTriggered();
        }
    }

    /**
     * Screen coordinates are world pixels minus the scroll offset. For the default case with posX
     * 120, offsetX 40 and a 60-pixel sequence, screenX is 120 - 40 - 30 + 20 = 70.
     */
    public final void updatePosition() {
        //update the screen-coords
        if (type == 6 || type == 7) {
            return;
        }
        // The size of the current sequence sets the offsets, so a new animation can move the drawn
        // mesh even when posX and posY stay the same.
        int modWidth = mesh.getSequenceWidth(animator.sequence);
        int modHeight = mesh.getSequenceHeight(animator.sequence);
        switch (typeCode) {
            case 18: {
                // Mines shift right by 20 pixels only; their 60-pixel lift is already in posY.
                screenX = posX - GameWorld.offsetX + 20;
                screenY = posY - GameWorld.offsetY;
                break;
            }
            case 106: {
                // The catapult uses fixed offsets, 90 pixels left and 160 up, not its sequence
                // size.
                screenX = posX - GameWorld.offsetX - (1 * 100) + 10;
                screenY = posY - (8 * 20) - GameWorld.offsetY;
                break;
            }
            default: {
                // The mesh is centered on its cell and raised by three fifths of its height,
                // divided first: a height of 52 gives (52/5) × 3 = 30 pixels.
                screenX = posX - GameWorld.offsetX - (modWidth >> 1) + 20;
                screenY = posY - ((modHeight / 5) * 3) - GameWorld.offsetY;
                break;
            }
        }
    }

    /**
     * method to start chasing the player if it stands in view, unless the
     * player holds item 11
     * @return true if the player was seen
     */
    private boolean claimTile() {
        // A player holding item 11 is never spotted through this check. isOnRoute is the same scan
        // without that condition.
        if (GameWorld.player.findSlot(11) == -1) {
            // Pairs are scanned until the first -1 row, which marks the end of the list.
            for (int i = 0; i < visibleCells.length; i += 2) {
                if (visibleCells[i] > -1) {
                    if (visibleCells[i] == GameWorld.player.col) {
                        if (visibleCells[i + 1] == GameWorld.player.row) {
                            // Spotting switches the monster to attacking the player's cell, unless
                            // it is under order 4 or 0.
                            requestStep(GameWorld.player.col, GameWorld.player.row);
                            return true;
                        }
                    }
                } else {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * method to start chasing the player if it stands in view
     * @return true if the player was seen
     */
    public final boolean isOnRoute() {
        // Same scan as claimTile, but item 11 does not hide the player; this one is public.
        for (int i = 0; i < visibleCells.length; i += 2) {
            if (visibleCells[i] > -1) {
                if (visibleCells[i] == GameWorld.player.col) {
                    if (visibleCells[i + 1] == GameWorld.player.row) {
                        requestStep(GameWorld.player.col, GameWorld.player.row);
                        return true;
                    }
                }
            } else {
                break;
            }
        }
        return false;
    }

    /**
     * method to start a specific animation
     */
    private void playAnim(int slot, int repeat) {
        // A slot past the table's end or marked -1 leaves busy and the current pose untouched.
        // Shot slots 26–33 on 26-entry tables end here.
        if (slot >= frameTable.length || frameTable[slot] == -1) {
            return;
        }
        // busy makes update run the animation branch on following ticks, until the sequence ends.
        busy = true;
        // repeat is the loop count passed to the cursor. Walks use 0 or 5, melee 3 and the
        // catapult move 17.
        animator.startWithLoops(frameTable[slot], repeat);
        updatePosition();
    }

    /**
     * method to check for a visible object by the player
     * @param col player col
     * @param row player row
     * @return true if this object can see the player
     */
    public final boolean canSee(int col, int row) {
        // col is the row index here, matching tileY. The player is visible within 8 cells when bit
        // 32 of tileFlags is clear at the player's cell.
        if ((GameWorld.tileFlags[col][row] & 32) == 0
                && GameWorld.distance(tileY, tileX, col, row) <= 8) {
            return true;
        }
        return false;
    }

    /**
     * method to mark the target for this object
     * @param newTileY row for the object
     * @param newTileX col for the object
     */
    public final void requestAttack(int newTileY, int newTileX) {
        // Only a monster not yet attacking takes the report; an attacking one keeps chasing its
        // own target.
        if (!attacking && alive) {
            // The sound and the 200 vibration play once per chase, until clearOrders resets
            // sounded.
            if (!sounded) { //nur beim ersten mal
                Game.soundPlayer.play(0, 19, 0);
                Game.vibrate(200);
                sounded = true;
            }
            // This sets movingToward, not attacking, so a monster that finds no player at the spot
            // gives up through clearOrders.
            movingToward = true;
            targetY = newTileY;
            targetX = newTileX;
        }
    }

    /**
     * method to start chasing the given cell
     * @param newTileY row for the object
     * @param newTileX col for the object
     */
    public final void requestStep(int newTileY, int newTileX) {
        // Under orders 4 or 0 the monster cannot be set to chasing; selectTarget uses
        // requestAttack for those instead.
        if (orders != 4 && orders != 0 && alive) {
            if (!pathRequested) { //nur beim ersten mal
                Game.soundPlayer.play(0, 19, 0);
                Game.vibrate(200);
                pathRequested = true;
            }
            // attacking turns on the attack tests and the alerts to nearby monsters in update.
            attacking = true;
            targetY = newTileY;
            targetX = newTileX;
        }
    }

    /**
     * method to stop chasing
     */
    public final void clearOrders() {
        // Types 4, 5, 11, 12 and 13 never stop chasing; for them this call changes nothing.
        if (!(type == 4 || type == 5 || type == 11 || type == 12 || type == 13)) {
            pathRequested = false;
            sounded = false;
            attacking = false;
            movingToward = false;
            // Dropping the path makes the patrol branch of update choose its next waypoint and
            // path again.
            pathGrid = null;
        }
    }

    /**
     * method to apply damage and a status order
     * @param damage damage to apply
     * @param mode -1 heals instead of damaging
     * @param newOrders new orders to apply
     */
    public final void setOrders(int damage, int mode, int newOrders) {
        // hitPoints holds health. Mode -1 heals by making the damage negative, and hitTimer
        // restarts the damage display.
        if (mode == -1) {
            pendingDamage = -damage;
        } else {
            pendingDamage = damage;
        }
        // hitTimer 0 restarts the count that shows pendingDamage.
        hitTimer = 0;
        hitPoints -= pendingDamage;
        // At 0 or below the monster loses its points, but only types 5, 6 and 7 get extra death
        // handling here; deselect is not called.
        if (hitPoints <= 0) {
            actionPoints = 0;
            actionMode = 0;
            if (type == 6 || type == 7) {
                alive = false;
                hasSound = false;
                hitPoints = 0;
                if (index >= 0 && index < Game.gameScene.enemies.length) {
                    if (Game.gameScene.enemies[index].effects != null) {
                        // If the entry has effects, the explosion sequence is reset to 19 steps
                        // from the start before exploding is set.
                        Game.gameScene.enemies[index].explosionCount = 19;
                        Game.gameScene.enemies[index].explosionIndex = 0;
                        Game.gameScene.enemies[index].explosionStart = 0;
                    }
                    Game.gameScene.enemies[index].exploding = true;
                }
            } else if (type == 5) {
                // When the catapult dies, monsters 1 and 2 die with it.
                GameWorld.monsters[1].alive = false;
                GameWorld.monsters[1].hitPoints = 0;
                GameWorld.monsters[2].alive = false;
                GameWorld.monsters[2].hitPoints = 0;
            }
        }
        // Only orders 0 to 4 are applied. -1, used by the damage ticks and the heal, changes
        // nothing.
        if (newOrders > -1 && newOrders < 5) {
            // Orders 0 and 4 take hold only on types 1, 8 and the default, the ones with ranged
            // false. They last 2 turns and drop the current points at once.
            if ((newOrders == 4 || newOrders == 0) && !ranged) {
                orderTurns = 2;
                orders = newOrders;
                actionPoints = 0;
                actionMode = 0;
            } else if ((newOrders == 1 || newOrders == 2) && !casts) {
                orderTurns = 3;
                orders = newOrders;
            } else if (newOrders == 3 && !tame) {
                // Mode 9 turns order 3 into an immediate removal through deselect; any other mode
                // holds the monster for 5 turns.
                if (mode == 9) {
                    deselect();
                } else {
                    orderTurns = 5;
                    orders = newOrders;
                }
            }
        }
    }
}
