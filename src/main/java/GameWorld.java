/*
 * Runs one level of a grid-based game in which actors take turns in order of delay. The
 * constructor loads a tile map resource and builds the player, monsters and map objects from
 * per-level constant tables, then hands them to Game.gameScene for 3D display. Each frame,
 * update(keys) drives a numbered state machine; it commits nextState through handleAction for the
 * state being left and handleStateChange for the state being entered, while paint marks scene
 * cells and draws the HUD. Static fields hold the map layers, actors and scroll offset, so the
 * static helpers for line of sight, pathfinding, alarms and explosions always work on the current
 * level.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

public final class GameWorld implements GameResources {
   /**
    * Checked at the start of paint's world pass. While it is set, paint skips the 3D scene and its
    * markers for that frame, so the scene is never drawn while loadGameAIs is replacing the enemy
    * actor arrays.
    */
   private boolean loadingActors = false;
   /**
    * Map resource per level, read by loadLevel through levelFiles[levelIndex]. It has 15 entries
    * and is indexed in parallel with levelSettings, levelScripts, enemyPaths, cellData,
    * levelBonuses and pickupSpots, so adding a level means extending all of them. Several indices
    * share one file but keep their own rows in the other tables.
    */
   private final String[] levelFiles = new String[]{"tutorial.bin",
      "tutorial.bin",
      "tutorial.bin",
      "tutorial.bin",
      "tutorial.bin",
      "tutorial.bin",
      "level01.bin",
      "level02.bin",
      "level03.bin",
      "level02.bin",
      "level05.bin",
      "level02.bin",
      "level08.bin",
      "level05.bin",
      "level12.bin"
   };
   /**
    * Four ints per level. startStage builds the player as Player2([0], [1], [0], [2], [3]), and
    * redrawUnit passes [1], [0] and mapFacing([2]) to loadStage. In every level's script, the
    * first row after row 0 uses this level's [0], [1] pair as a one-cell trigger box; level 6, for
    * example, has {33, 3} here and the box 33, 3, 33, 3.
    */
   private final int[][] levelSettings = new int[][]{
      {21, 3, 1, 0},
      {21, 3, 1, 0},
      {21, 3, 1, 0},
      {15, 5, 8, 0},
      {21, 3, 1, 0},
      {21, 3, 1, 0},
      {33, 3, 1, 0},
      {33, 9, 8, 0},
      {21, 1, 8, 0},
      {35, 31, 1, 0},
      {29, 13, 1, 0},
      {9, 1, 8, 1},
      {39, 6, 1, 0},
      {29, 13, 1, 1},
      {23, 11, 1, 0}
   };
   /**
    * Per-level event script. Row 0 holds one condition code for scriptTriggered: 0 means none, 1
    * fails the stage if any monster is attacking, 2 wins when all monsters are dead, and 3
    * retargets the next two rows to the player once all monsters are dead. Each later row is {box
    * minimum on col, on row, box maximum on col, on row, kind, arguments}, and runScriptStep acts
    * on its kind. A box of -1 only matches a player at -1, -1, so such rows run when state 3 steps
    * through the script.
    */
   private final int[][][] levelScripts = {{{1}, {21, 3, 21, 3, 0, 0}, {21, 3, 21, 3, 1, 5, 15}, {21, 3, 21, 3, 6, 30},
            {21, 3, 21, 3, 1, 21, 3}, {21, 3, 21, 3, 7, 495, 496}, {5, 15, 5, 15, 5}, {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 0, 1}},
            {{1}, {21, 3, 21, 3, 0, 2}, {21, 3, 21, 3, 1, 5, 15}, {21, 3, 21, 3, 6, 30}, {21, 3, 21, 3, 1, 21, 3},
            {21, 3, 21, 3, 7, 495, 496}, {5, 15, 5, 15, 5}, {21, 3, 21, 3, 7, 495, 497}, {5, 15, 5, 15, 0, 3}},
            {{1}, {21, 3, 21, 3, 0, 4}, {21, 3, 21, 3, 1, 5, 15}, {21, 3, 21, 3, 6, 30}, {21, 3, 21, 3, 1, 21, 3},
            {21, 3, 21, 3, 7, 495, 496}, {5, 15, 5, 15, 5}, {21, 3, 21, 3, 7, 495, 497}},
            {{1}, {15, 5, 15, 5, 0, 5}, {15, 5, 15, 5, 1, 5, 15}, {15, 5, 15, 5, 6, 30}, {15, 5, 15, 5, 1, 21, 3},
            {15, 5, 15, 5, 7, 495, 496}, {5, 15, 5, 15, 5}, {21, 3, 21, 3, 7, 495, 497}},
            {{2}, {21, 3, 21, 3, 0, 6}, {21, 3, 21, 3, 7, 495, 496}, {-1, -1, -1, -1, 5}, {-1, -1, -1, -1, 7, 495, 497}},
            {{0}, {21, 3, 21, 3, 0, 7}, {21, 3, 21, 3, 1, 5, 15}, {21, 3, 21, 3, 6, 30}, {21, 3, 21, 3, 1, 21, 3},
            {21, 3, 21, 3, 7, 495, 496}, {5, 15, 5, 15, 5}, {21, 3, 21, 3, 7, 495, 497}, {21, 3, 21, 3, 0, 8}},
            {{0}, {33, 3, 33, 3, 10, 9}, {33, 3, 33, 3, 0, 10}, {33, 3, 33, 3, 1, 23, 9}, {33, 3, 33, 3, 6, 20},
            {33, 3, 33, 3, 1, 21, 27}, {33, 3, 33, 3, 6, 20}, {33, 3, 33, 3, 1, 7, 3}, {33, 3, 33, 3, 6, 20},
            {33, 3, 33, 3, 1, 13, 17}, {33, 3, 33, 3, 6, 10}, {33, 3, 33, 3, 0, 11}, {33, 3, 33, 3, 1, 33, 3},
            {33, 3, 33, 3, 7, 495, 496}, {25, 11, 25, 11, 0, 12}, {21, 29, 21, 29, 0, 13}, {7, 3, 7, 3, 5},
            {-1, -1, -1, -1, 0, 14}, {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}},
            {{3}, {33, 9, 33, 9, 0, 15}, {33, 9, 33, 9, 7, 495, 496}, {33, 9, 33, 9, 0, 50}, {-1, -1, -1, -1, 1, 5, 15},
            {-1, -1, -1, -1, 6, 30}, {5, 15, 5, 15, 5}, {-1, -1, -1, -1, 0, 16}, {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 8}},
            {{0}, {21, 1, 21, 1, 0, 17}, {21, 1, 21, 1, 1, 3, 41}, {21, 1, 21, 1, 6, 30}, {21, 1, 21, 1, 1, 21, 1},
            {21, 1, 21, 1, 7, 495, 496}, {3, 41, 3, 41, 5}, {-1, -1, -1, -1, 0, 18}, {-1, -1, -1, -1, 7, 495, 497},
            {-1, -1, -1, -1, 8}},
            {{0}, {35, 31, 35, 31, 0, 19}, {35, 31, 35, 31, 1, 11, 11}, {35, 31, 35, 31, 6, 30},
            {35, 31, 35, 31, 1, 35, 31}, {35, 31, 35, 31, 7, 495, 496}, {11, 11, 11, 11, 5},
            {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}},
            {{2}, {29, 13, 29, 13, 0, 20}, {29, 13, 29, 13, 1, 9, 13}, {29, 13, 29, 13, 6, 30}, {29, 13, 29, 13, 0, 21},
            {29, 13, 29, 13, 1, 29, 13}, {29, 13, 29, 13, 7, 495, 496}, {-1, -1, -1, -1, 5}, {-1, -1, -1, -1, 0, 23},
            {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 0, 24}, {-1, -1, -1, -1, 8}},
            {{0}, {9, 1, 9, 1, 0, 25}, {9, 1, 9, 1, 1, 27, 17}, {9, 1, 9, 1, 6, 30}, {9, 1, 9, 1, 1, 9, 1},
            {9, 1, 9, 1, 7, 495, 496}, {27, 17, 27, 17, 0, 26}, {27, 17, 27, 17, 9}, {-1, -1, -1, -1, 5},
            {-1, -1, -1, -1, 0, 27}, {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}},
            {{2}, {39, 6, 39, 6, 10, 30}, {39, 6, 39, 6, 0, 31}, {39, 6, 39, 6, 7, 495, 496}, {-1, -1, -1, -1, 5},
            {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}},
            {{2}, {29, 13, 29, 13, 0, 42}, {29, 13, 29, 13, 1, 9, 13}, {29, 13, 29, 13, 0, 43},
            {29, 13, 29, 13, 1, 29, 13}, {29, 13, 29, 13, 7, 495, 496}, {-1, -1, -1, -1, 5}, {-1, -1, -1, -1, 0, 45},
            {-1, -1, -1, -1, 7, 495, 497}, {-1, -1, -1, -1, 8}},
            {{2}, {23, 11, 23, 11, 0, 46}, {23, 11, 23, 11, 1, 9, 11}, {23, 11, 23, 11, 6, 30},
            {23, 11, 23, 11, 1, 23, 11}, {23, 11, 23, 11, 7, 495, 496}, {-1, -1, -1, -1, 5}, {-1, -1, -1, -1, 0, 48},
            {-1, -1, -1, -1, 7, 495, 497}}};

    /**
     * Monster rows per level: {monster index, a value passed as Monster's fourth argument, x, y,
     * two more values}. loadSprites groups consecutive rows with the same index, takes the first
     * row's x and y as the start, and uses each row's last four values as one of that monster's
     * parts. Rows must be sorted by index with no gaps, because the monster count is taken from
     * the last row's index plus one.
     */
    private final byte[][][] enemyPaths;
    /**
     * Replacement monster rows in the enemyPaths layout, loaded by script kind 9. Only level 11's
     * script has a kind 9 row. The six indices give six monsters.
     */
    private final byte[][] secondWave;
    /**
     * Level objects per level, as {x, y, type code}. startStage turns entry j into mapObjects[j +
     * 5]; type 32 entries are first checked against the pickups already collected. Level 14's
     * single null row means it has no level objects, so its mapObjects holds only the five
     * reserved slots.
     */
    private final int[][][] cellData;

   /**
    * Flat score bonus per level, added by script kind 8. Levels 0 to 5 give nothing.
    */
   private final int[] levelBonuses;
   /**
    * Reward codes of the pickups taken during this stage, in the order they were taken. State 13
    * appends to it, and script kind 8 counts it and passes it through pickSequence. startStage
    * creates a fresh one each stage.
    */
   private Vector collectedItems;

    /**
     * Pickup rows per level: {x, y, reward code, id}. A type 32 level object at the same x and y
     * is the visible pickup. Once the pickup is taken, its id is stored in
     * Game.collectedPickups[levelIndex - 6], so startStage can leave the object out next time, and
     * its reward code goes to collectedItems. A {null} level has no pickups.
     */
    private final int[][][] pickupSpots;
    /**
     * Seven offsets per facing, in the order facing 1, 2, 4, 8; fillVisibleCorners doubles them
     * before use. Index 3 is the far point four cells straight ahead, indices 0 and 6 are the two
     * outer corners, and indices 1, 2, 4 and 5 lie between them. For facing 4 from (10, 7), point
     * 3 {4, 0} becomes (18, 7).
     */
    private final int[][][] gridLayers;


   /**
    * The single player of the current stage. It is static so the static helpers below can read its
    * col, row and slots. startStage replaces it and reset clears it.
    */
   public static Player2 player;

   /**
    * Pixel scroll of the view over the map, at 20 pixels per tile. scrollBy keeps each offset
    * inside the map plus the cameraX or cameraY margin, and refreshView derives the visible tile
    * range and the buffer position from these values.
    */
   public static short offsetX = 0;
   public static short offsetY = 0;
   /**
    * Movement that scrollBy could not apply because the offset hit an edge. centerOnPoint,
    * glideToSide, snapToSide and state 22 zero these values before scrolling again, so the
    * leftover never carries across frames.
    */
   private static short moveDX = 0;
   private static short moveDY = 0;
   /**
    * Margin, in pixels, by which the view may scroll past each map edge. startStage and entering
    * state 7 set it to 200. Leaving state 7 sets it to 0, which pulls the scroll limits back to
    * the map itself while other states run.
    */
   private static short cameraX = 0;
   private static short cameraY = 0;
   private static short moveDelta = 0;
   private static short colorIndex = 0;
   /**
    * Size of the world view in pixels. The tile buffer size and every centring formula below are
    * derived from these two values.
    */
   private static short screenWidth = 176;
   private static short viewHeight = 208;
   /**
    * Buffer size in tiles, two more than fit on screen: 176 / 20 + 2 = 10 across and 208 / 20 + 2
    * = 12 down. This leaves room for a partly scrolled column or row on each side.
    */
   private static int tilesAcross;
   private static int tilesDown;
   /**
    * Pixel size of bgImage: 200 by 240 with the default view. refreshView uses these values to
    * wrap the scroll offset into the buffer.
    */
   public static final int bufferWidth;
   public static final int bufferHeight;
   /**
    * Off-screen tile buffer and its painter. refreshView creates them on first use and
    * releaseBuffers drops them. The buffer wraps around, so redrawTile writes each cell at its map
    * position modulo the buffer size.
    */
   public static Image bgImage;
   public static Painter bufferGraphics;

   /**
    * Offset into bgImage of the view's top-left corner, computed by refreshView as the scroll
    * offset modulo the buffer size.
    */
   private int playerTileX;
   private int playerTileY;
   /**
    * Tile coordinates of the buffer's top-left corner as last drawn. Starting them one full buffer
    * width and height back makes the first refreshView treat every column and row as newly
    * visible.
    */
   private short lastTileX;
   private short lastTileY;
   /**
    * Pan amount set by state 22 while a direction is held, ±96. scrollBy receives it shifted right
    * by 3, so the view moves 12 pixels per frame.
    */
   private short moveDeltaX;
   private short moveDeltaY;
   /**
    * Camera centres built by planPath and consumed one per frame by advancePath. busy stays true
    * while this is non-null.
    */
   private short[][] cameraPath;
   private int cameraStep;
   /**
    * True while a camera path is playing. Several states wait for it to clear before acting.
    * update's check on Game.gameScene.isBusy is a separate gate.
    */
   public static boolean busy = false;
   /**
    * Set by script kind 1. While it is set, update only advances the camera path each frame;
    * advancePath clears it when the path ends.
    */
   private boolean hasPendingEvent;
   /**
    * Target of the last planned path. planPath returns without replanning when asked for the same
    * target while animating is false, so states that call it every frame do not restart the
    * camera.
    */
   private int pathEndX;
   private int pathEndY;
   /**
    * Forces the next planPath call to build a path even to the previous target. planPath clears it
    * once a path is built.
    */
   private boolean animating;
   /**
    * Index into all the per-level tables. The constructor overwrites the default, and states 3 and
    * 25 advance it as missions are unlocked.
    */
   public static int levelIndex = 6;
   /**
    * The level number requested in mode 3, kept before the constructor replaces it with level 10
    * or 14.
    */
   private static int startLevel = 0;
   /**
    * Map size in tiles, from the first two bytes of the level file. The layer arrays are sized
    * gridHeight by gridWidth.
    */
   public static int gridWidth = 0;
   public static int gridHeight = 0;
   /**
    * Five byte layers, read in the order declared here by loadLevel, plus edgeFlags, which is
    * built from blockFlags. The first index runs up to gridHeight and the second up to gridWidth;
    * code elsewhere indexes them as [player.col][player.row].
    */
   private static byte[][] baseTiles = null;
   public static byte[][] topTiles = null;
   private static byte[][] bottomTiles = null;
   public static byte[][] tileFlags = null;
   public static byte[][] blockFlags = null;
   public static byte[][] edgeFlags = null;
   /**
    * Set by setLight: true after the bottom tiles were shifted up by one, false after they were
    * shifted back. refreshView reads it when deciding which bottom tiles go into drawList.
    */
   private static boolean levelLoaded = false;
   /**
    * The current level's script rows, the same array as levelScripts[levelIndex]. scriptStep is
    * the index of the next row to run; it starts at 1 or later because row 0 holds the condition
    * code.
    */
   private static int[][] activeScript;
   private int scriptStep;
   /**
    * Set when a script row triggers and cleared by runScriptStep. While it is set, update calls
    * scriptTriggered again at the start of every frame, so the row 0 conditions keep being
    * checked.
    */
   public static boolean finished = false;
   private boolean levelComplete;
   int mode;
   /**
    * Monsters of the stage. loadSprites creates the array, and script kind 9 replaces it with the
    * second wave.
    */
   public static Monster[] monsters;
   /**
    * Slot 0 holds the projectile in flight, slots 1 to 4 hold the player's placed objects, and
    * slots 5 onwards hold the level objects from cellData. redrawUnit gives each level object the
    * scene state index slot - 1.
    */
   private static MapObject[] mapObjects;
   /**
    * Index of the monster acting in state 20, taken from the owner field of the turnQueue head
    * when state 20 is entered.
    */
   private int activeActorIndex;
   /**
    * Tile range and pixel bounds of the view, computed by refreshView. The pixel bounds add one
    * pixel on each side. Only sprites inside them, widened by each sprite's own margins, go into
    * drawList.
    */
   private int minTileY;
   private int minTileX;
   private int maxTileY;
   private int maxTileX;
   private int viewTop;
   private int viewBottom;
   private int viewLeft;
   private int viewRight;
   /**
    * Frame counter advanced by update; it wraps to 0 after 1000.
    */
   private int animFrame;
   public boolean showMenu;
   /**
    * Sprites and tiles to draw. refreshView rebuilds it, and insertSorted keeps it in ascending
    * posZ order.
    */
   private Vector drawList;
   /**
    * Smallest posZ inserted since refreshView reset this to 10000. insertSorted puts anything at
    * or below it straight at the front without scanning.
    */
   private int defaultDepth;
   /**
    * handleStateChange sets handlingEvent while it runs. If it stays set, as when state 13 is
    * entered with the camera still busy, update does not commit nextState and the same entry step
    * runs again next frame. cancelTransition, set by handleAction, holds back the commit in the
    * same way until it is cleared.
    */
   private boolean handlingEvent;
   private boolean cancelTransition;
   /**
    * update commits previousState and currentState from nextState. resumeState is where script
    * camera moves and pauses return to, because runScriptStep jumps straight into state 2 without
    * a transition.
    */
   private int previousState;
   private int currentState;
   private int nextState;
   private int resumeState;
   public boolean isPaused;
   /**
    * Actors in turn order; the head acts next. Entries are kept sorted by delay through
    * insertByDelay, and each entry's turnOrder is its 1-based position. Monster types 6, 7 and 9
    * are never queued.
    */
   private Vector turnQueue;
   private MenuScreen hud;
   /**
    * True until the first item display of the stage, which deals six cards instead of two.
    */
   private boolean firstDraw;
   private boolean extraHudPaint;
   /**
    * The current GameWorld, replaced by each constructor. Static code such as loadLevel reaches
    * the instance through it.
    */
   public static GameWorld instance = null;
   /**
    * Item index captured in state 7 when an action is chosen. States 8 and 12 read its behaviour
    * and cost from it, while other steps read player.deck.current() directly.
    */
   private int selectedItem;
   /**
    * alarmTimer is the alarm level shown, and alertCooldown is its target. Each paint moves
    * alarmTimer one step toward alertCooldown while alarmTimer is positive. setAlarm sets both to
    * 100, and state 23 lowers the target as delay passes.
    */
   private static int alarmTimer = 0;
   private static int alertCooldown = 0;
   /**
    * Keeps the alarm sound from playing again while an alarm is running. setAlarm(false) clears it
    * only once alertCooldown has reached 0.
    */
   private static boolean alarmSounded = false;
   /**
    * Frames left in a script pause (kind 6). While this is positive, update does nothing but count
    * down, and bit 0x100 ends the pause early.
    */
   private int delayFrames;
   /**
    * Frames left for the status banner of state 26. Entering that state sets it to 40.
    */
   private int cooldown;
   /**
    * Text of the banner shown in state 26, built by script kind 7 from Game.strings entries.
    */
   private String statusText;
   /**
    * Set by reset. While it is set, paint draws nothing; leaving state 3, or pressing retry in
    * state 4, reloads the level and clears it.
    */
   private boolean inactive;
   /**
    * Bezier scratch space for thrown shots. A curveDepth of 4 gives 2^4 = 16 leaf segments plus
    * the end point, which is why curvePoints has 17 rows. controlPoints holds the four control
    * points that buildCurve fills.
    */
   private int curveDepth;
   private int[][] curvePoints;
   private int curveIndex;
   private int[][] controlPoints;
   /**
    * Up to 12 grid corners written by fillVisibleCorners as pairs, with -1 marking unused pairs.
    * The first value of each pair is on player.col's axis and the second on player.row's.
    * pathIndex is the even index of the pair under the cursor in state 12.
    */
   private int[] pathCoords;
   private int pathIndex;
   /**
    * Set once the state 12 shot has been fired. It blocks further cursor input until the
    * projectile slot empties and the action is charged. Entering state 12 clears it.
    */
   private boolean moveStarted;
   /**
    * Chosen when targeting starts in state 7. It is true for behaviour 27 items, which fire a flat
    * burst (object type 27), and false for behaviour 26 items, which throw an arced object (type
    * 25).
    */
   private boolean isRangedAttack;
   /**
    * Item kept by a behaviour 10 use. When the player ends the turn from state 15 while lastItem
    * is set, play goes to state 5 without requeueing the player, so the player acts again, and the
    * item is cleared.
    */
   private int lastItem;
   /**
    * Totals for the stage summary, scored by script kind 8 and cleared by reset. delaySpent grows
    * with the delay costs charged in the action states, kills counts monsters removed in
    * updateTurn, and alarmCount counts alarms raised while the level was below full.
    */
   private int delaySpent;
   private int kills;
   private static int alarmCount = 0;
   private int levelScore;
   /**
    * Makes the level 14 sound of script kind 1 play only once per stage; startStage clears it.
    */
   private boolean flashing;
   /**
    * Makes the failure music play only once per stage when state 4 is entered.
    */
   private boolean failSoundPlayed;
   /**
    * Makes grantUnlocks run only once per stage, whether it is reached from state 3 or from state
    * 18.
    */
   private boolean unlocksGranted;
   /**
    * While isLoaded is set, state 20 waits until 1200 ms after lastActionTime before spending a
    * monster's next action, then clears isLoaded.
    */
   public long lastActionTime;
   public boolean isLoaded;
   /**
    * When set, state 11 keeps refreshing the target marker even if a confirm bit is pressed.
    * Entering state 11 clears it.
    */
   public boolean confirmSelect;
   /**
    * Cleared by redrawUnit after the stage is built. The first 0x100 press in state 2 then resets
    * the scene camera once and sets this flag.
    */
   private boolean initialized;

   /**
    * Builds the level and mode given. Most fields are reset here to the same values that reset and
    * startStage use, so a fresh GameWorld and a retried stage start alike.
    */
   public GameWorld(int level, int mode) {
      int[][] reaper = new int[][]{{2}, {0, 45}};

      this.enemyPaths = new byte[][][]{{{0, 1, 11, 11, 4, -1}},
         {{0, 1, 11, 11, 4, -1}},
         {{0, 1, 11, 11, 4, -1}, {1, 1, 13, 1, 4, -1}},
         {{0, 1, 9, 11, 4, -1}, {1, 1, 13, 1, 4, -1}},
         {{0, 1, 11, 11, 4, -1}},
         {{0, 1, 11, 11, 4, -1}},
         {{0, 1, 23, 5, 2, 1}, {0, 1, 23, 9, 4, 1}, {1, 1, 21, 25, 2, 1}, {1, 1, 21, 25, 8, 1},
          {2, 1, 9, 25, 2, -1}, {3, 1, 11, 5, 4, 1}, {3, 1, 7, 5, 4, 1}, {4, 9, 13, 17, 4, -1}},
         {{0, 3, 23, 35, 2, 1}, {0, 3, 23, 29, 4, 1}, {1, 3, 25, 17, 4, 1}, {1, 3, 29, 17, 8, 1},
          {2, 3, 13, 27, 8, 1}, {2, 3, 13, 33, 4, 1}, {3, 3, 9, 21, 8, 0}, {3, 3, 17, 21, 2, 0},
          {3, 3, 17, 11, 1, 0}, {3, 3, 9, 11, 8, 0}},
         {{0, 1, 13, 7, 8, -1}, {1, 2, 17, 15, 8, 2}, {1, 2, 17, 19, 8, 2}, {2, 2, 27, 27, 1, 1},
          {2, 2, 23, 27, 8, 1}, {3, 1, 25, 41, 2, -1}, {4, 1, 13, 31, 8, 2}, {4, 1, 13, 35, 4, 2},
          {5, 1, 7, 41, 4, 1}, {5, 1, 13, 41, 4, 1}},
         {{0, 1, 21, 33, 1, 0}, {0, 1, 15, 33, 8, 0}, {0, 1, 15, 39, 4, 0}, {0, 1, 21, 39, 2, 0},
          {1, 1, 25, 17, 4, 1}, {1, 1, 29, 17, 8, 1}, {2, 1, 31, 37, 2, 1}, {2, 1, 31, 31, 4, 1},
          {3, 1, 17, 11, 1, 1}, {3, 1, 7, 11, 8, 1}, {3, 1, 7, 21, 4, 1}, {4, 1, 27, 47, 2, -1},
          {5, 1, 7, 25, 4, -1}, {6, 9, 13, 39, 4, -1}},
         {{0, 4, 9, 13, 4, -1}},
         {{0, 1, 17, 7, 8, 2}, {0, 1, 17, 3, 1, 2}, {1, 1, 25, 7, 1, 1}, {1, 1, 25, 3, 8, 1},
          {2, 1, 9, 21, 8, 0}, {2, 1, 17, 21, 2, 0}, {2, 1, 17, 11, 1, 0}, {2, 1, 9, 11, 8, 0},
          {3, 1, 29, 41, 2, -1}, {4, 1, 17, 41, 2, -1}, {5, 9, 21, 27, 4, -1}},
         {{0, 1, 9, 6, 4, -1}, {1, 1, 13, 8, 4, -1}, {2, 1, 17, 6, 4, -1}, {3, 1, 21, 8, 4, -1},
          {4, 1, 25, 6, 4, -1}, {5, 1, 29, 8, 4, -1}},
         {{0, 4, 9, 13, 4, -1}, {1, 8, 9, 1, 4, -1}, {2, 8, 9, 23, 4, -1}, {3, 8, 17, 3, 8, -1},
          {4, 8, 15, 19, 2, -1}},
         {{0, 5, 9, 11, 4, -1}, {1, 7, 9, 7, 4, -1}, {2, 6, 9, 15, 4, -1}}
      };
      this.secondWave = new byte[][]{{0, 3, 27, 25, 2, -1}, {1, 3, 23, 29, 2, -1}, {2, 3, 17, 15, 4, -1}, {3, 3, 19, 33, 4, -1}, {4, 3, 13, 27, 8, -1}, {5, 3, 37, 17, 4, -1}};
      this.cellData = new int[][][]{{{5, 15, 91}},
         {{5, 15, 91}},
         {{5, 15, 91}},
         {{5, 15, 91}},
         {{5, 15, 91}},
         {{5, 15, 91}},
         {{25, 11, 91}, {23, 11, 28}, {21, 29, 91}, {19, 29, 28}, {7, 3, 91}, {7, 1, 28}, {23, 1, 32}, {5, 21, 32}, {17, 29, 32}},
         {{5, 15, 91}, {15, 15, 22}, {21, 9, 22}, {19, 9, 22}, {31, 9, 22}, {21, 15, 22}, {23, 27, 23}, {11, 15, 32}, {29, 13, 32}},
         {{3, 41, 91}, {10, 17, 19}, {14, 17, 20}, {10, 25, 19}, {14, 25, 20}, {19, 11, 32}, {23, 37, 32}, {13, 39, 32}},
         {{11, 11, 91}, {15, 15, 22}, {21, 9, 22}, {19, 9, 22}, {31, 9, 22}, {21, 15, 22}, {23, 27, 23}, {7, 31, 32}, {27, 51, 32}, {11, 3, 32}},
         {{11, 9, 92}, {9, 15, 92}, {7, 19, 92}, {11, 1, 92}, {19, 5, 92}, {15, 19, 92}, {25, 5, 92}, {23, 23, 92}, {27, 23, 32}, {27, 1, 32}, {7, 1, 32}, {7, 23, 32}, {5, 11, 32}},
         {{27, 17, 91}, {15, 15, 22}, {21, 9, 22}, {19, 9, 22}, {31, 9, 22}, {21, 15, 22}, {23, 27, 23}, {9, 9, 32}, {17, 27, 32}, {17, 1, 32}, {41, 17, 32}, {27, 45, 32}, {19, 25, 32}},
         {{9, 8, 32}, {11, 8, 32}},
         {{11, 9, 92}},
         {null}};
      this.levelBonuses = new int[]{0, 0, 0, 0, 0, 0, 5000, 6000, 7000, 8000, 9000, 10000, 14000, 20000, 30000};

      this.pickupSpots = new int[][][]{{null},
         {null},
         {null},
         {null},
         {null},
         {null},
         {{23, 1, 99, 0}, {5, 21, 99, 1}, {17, 29, 99, 2}},
         {{11, 15, 99, 0}, {29, 13, 99, 1}},
         {{19, 11, 100, 0}, {23, 37, 100, 1}, {13, 39, 100, 2}},
         {{7, 31, 100, 0}, {27, 51, 100, 1}, {11, 3, 99, 2}},
         {{27, 23, 101, 0}, {27, 1, 99, 1}, {7, 1, 100, 2}, {7, 23, 101, 3}, {5, 11, 101, 4}},
         {{9, 9, 100, 0}, {17, 27, 100, 1}, {17, 1, 99, 2}, {41, 17, 101, 3}, {27, 45, 101, 4}, {19, 25, 101, 5}},
         {{9, 8, 102, 0}, {11, 8, 101, 1}},
         {null},
         {null}
      };

         this.gridLayers = new int[][][]{
            {{-2, -2}, {-2, -1}, {-3, -1}, {-4, 0}, {-3, 1}, {-2, 1}, {-2, 2}},
            {{2, -2}, {1, -2}, {1, -3}, {0, -4}, {-1, -3}, {-1, -2}, {-2, -2}},
            {{2, -2}, {2, -1}, {3, -1}, {4, 0}, {3, 1}, {2, 1}, {2, 2}},
            {{2, 2}, {1, 2}, {1, 3}, {0, 4}, {-1, 3}, {-1, 2}, {-2, 2}}
         };
      this.playerTileX = 0;
      this.playerTileY = 0;
      this.lastTileX = (short) -tilesAcross;
      this.lastTileY = (short) -tilesDown;
      this.moveDeltaX = 0;
      this.moveDeltaY = 0;
      this.cameraPath = null;
      this.cameraStep = 0;
      this.hasPendingEvent = false;
      this.pathEndX = 0;
      this.pathEndY = 0;
      this.animating = false;
      this.scriptStep = 0;
      this.levelComplete = false;
      this.mode = 0;
      this.activeActorIndex = -1;
      this.minTileY = 0;
      this.minTileX = 0;
      this.maxTileY = 0;
      this.maxTileX = 0;
      this.viewTop = 0;
      this.viewBottom = 0;
      this.viewLeft = 0;
      this.viewRight = 0;
      this.animFrame = 0;
      this.showMenu = false;

      this.defaultDepth = 10000;
      this.handlingEvent = false;
      this.cancelTransition = false;
      this.previousState = 0;
      this.currentState = 0;
      this.nextState = 2;
      this.resumeState = 0;
      this.isPaused = false;
      this.hud = null;
      this.firstDraw = true;
      this.extraHudPaint = true;
      this.delayFrames = 0;
      this.cooldown = 0;
      this.statusText = "";
      this.inactive = false;
      this.curveDepth = 4;
      this.curvePoints = new int[17][2];
      this.curveIndex = 0;
      // buildCurve overwrites all four control points before each shot, so these starting values
      // never reach a curve.
      this.controlPoints = new int[][]{{0, 0}, {60, 120}, {120, 120}, {240, 0}};
      this.pathCoords = new int[24];
      this.pathIndex = 0;
      this.moveStarted = false;
      this.isRangedAttack = false;

      this.lastItem = -1;
      this.delaySpent = 0;
      this.kills = 0;
      this.levelScore = 0;

      this.flashing = false;
      this.failSoundPlayed = false;
      this.unlocksGranted = false;

      this.isLoaded = false;

      this.confirmSelect = false;

      this.initialized = false;

      // Mode 3 maps the request to one of two fixed levels: 0 or less gives level 10, anything
      // higher gives 14. startLevel keeps the original number.
      if (mode == 3) {
         startLevel = level;
         if (level < 1) {
            level = 10;
         } else {
            level = 14;
         }
      }

      busy = false;
      levelIndex = level;
      // instance must be set before loadLevel, which opens the level resource through
      // instance.getClass(). startStage must run next because it reads the map layers, and
      // redrawUnit must come after it because it needs the monsters and mapObjects that startStage
      // creates.
      instance = this;
      this.mode = mode;
      loadLevel(this.levelFiles[levelIndex]);
      startStage(mode);
      redrawUnit(levelIndex);
      Game.currentCanvas.repaint();
   }




   // Level file: width byte, height byte, then five width*height byte layers.
   private static void loadLevel(String fileName) {
      // Any exception, such as a missing resource, is caught at the end and printed. The layers
      // read so far are kept and the rest stay empty.
      try {
         DataInputStream input;
         // Each size is read as an unsigned byte, 0 to 255. Each layer is stored row by row:
         // gridHeight rows of gridWidth bytes, with the second index varying fastest.
         gridWidth = (input = new DataInputStream(instance.getClass().getResourceAsStream(fileName))).read();
         baseTiles = new byte[gridHeight = input.read()][gridWidth];
         topTiles = new byte[gridHeight][gridWidth];
         bottomTiles = new byte[gridHeight][gridWidth];
         tileFlags = new byte[gridHeight][gridWidth];
         blockFlags = new byte[gridHeight][gridWidth];
          edgeFlags = new byte[gridHeight][gridWidth];

         int cellIndex;
         for(cellIndex = 0; cellIndex < gridHeight; ++cellIndex) {
            for(int colIndex = 0; colIndex < gridWidth; ++colIndex) {
               baseTiles[cellIndex][colIndex] = input.readByte();
            }
         }

         for(cellIndex = 0; cellIndex < gridHeight; ++cellIndex) {
            for(int colIndex = 0; colIndex < gridWidth; ++colIndex) {
               topTiles[cellIndex][colIndex] = input.readByte();
            }
         }

         for(cellIndex = 0; cellIndex < gridHeight; ++cellIndex) {
            for(int colIndex = 0; colIndex < gridWidth; ++colIndex) {
               bottomTiles[cellIndex][colIndex] = input.readByte();
            }
         }

         for(cellIndex = 0; cellIndex < gridHeight; ++cellIndex) {
            for(int colIndex = 0; colIndex < gridWidth; ++colIndex) {
               tileFlags[cellIndex][colIndex] = input.readByte();
            }
         }

         for(cellIndex = 0; cellIndex < gridHeight; ++cellIndex) {
            for(int colIndex = 0; colIndex < gridWidth; ++colIndex) {
               blockFlags[cellIndex][colIndex] = input.readByte();
               // edgeFlags starts as a copy of this layer. Only the copy is cleared below, so
               // blockFlags keeps the values read from the file.
               edgeFlags[cellIndex][colIndex] = blockFlags[cellIndex][colIndex];
            }
         }

         // Level 12 overrides four cells of this layer with tile value 16
         if(levelIndex == 12) {
           blockFlags[41][6] = 16;
           blockFlags[41][8] = 16;
           blockFlags[7][6] = 16;
           blockFlags[7][8] = 16;
         }

         input.close();

         // Clear the four neighbours of every cell whose low nibble is 0xF
         for(int row = 0; row < gridHeight; ++row) {
            for(int col = 0; col < gridWidth; ++col) {
               // edgeFlags feeds the wall tests of traceLine and hasClearLine, while findPath
               // keeps reading blockFlags. So these cells relax the line tests without changing
               // movement. Such cells must lie inside the border, because their neighbours are
               // indexed without bounds checks.
               if((tileFlags[row][col] & 0xF) == 15) {
                  edgeFlags[row - 1][col] = 0;
                  edgeFlags[row + 1][col] = 0;
                  edgeFlags[row][col + 1] = 0;
                  edgeFlags[row][col - 1] = 0;
               }
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

    private void startStage(int mode) {
        // The HUD, draw list and pickup list are new for each stage, and the per-stage flags are
        // cleared, so sounds and unlocks can fire again after a retry.
        hud = new MenuScreen();
        hud.loadMetrics();
        drawList = new Vector();
        collectedItems = new Vector();
        firstDraw = true;
        failSoundPlayed = false;
        flashing = false;
        unlocksGranted = false;
        player = new Player2(levelSettings[levelIndex][0],
                levelSettings[levelIndex][1],
                levelSettings[levelIndex][0],
                levelSettings[levelIndex][2],
                levelSettings[levelIndex][3]);
        // The queue starts with the player alone. The player therefore has turnOrder 1, and the
        // monsters added by loadSprites follow in index order.
        turnQueue = new Vector();
        turnQueue.addElement(player);
        player.turnOrder = turnQueue.size();
        this.mode = mode;
        // activeScript is the same array as levelScripts[levelIndex], not a copy, so the edits below
        // stay in the shared table for later stages of this level.
        activeScript = levelScripts[levelIndex];
        // Modes 2 and 3 switch the level to the all-dead condition 2. The first kind 5 row gets a
        // -1 box so its position can never trigger it, and the row just before the first kind 7
        // row becomes message 50. On level 7 the first kind 7 row is row 2, so row 1 becomes
        // message 50, and row 3, which already shows message 50, also loses its box.
        if (mode == 2 || mode == 3) {
            activeScript[0][0] = 2;
            int i;
            // Neither scan checks the array length, so a script used in these modes must contain a
            // kind 5 row and a kind 7 row.
            for (i = 1; activeScript[i][4] != 5; i++) {
            }
            activeScript[i][0] = -1;
            activeScript[i][1] = -1;
            activeScript[i][2] = -1;
            activeScript[i][3] = -1;
            int j;
            for (j = 1; activeScript[j][4] != 7; j++) {
            }
            j--;
            activeScript[j][5] = 50;
            activeScript[j][4] = 0;
            if (levelIndex == 7) {
                activeScript[j + 2][0] = -1;
                activeScript[j + 2][1] = -1;
                activeScript[j + 2][2] = -1;
                activeScript[j + 2][3] = -1;
            }
            // scriptStep holds the row index that was given value 50, or 49 in mode 1.
            scriptStep = j;
        } else if (mode == 1) {
            // Mode 1 switches to condition 1, where any attacking monster sends the stage to state
            // 4. The first kind 0 row shows message 49 and becomes the starting step, and every
            // later kind 0 row gets -1, which runScriptStep treats as no message. On level 0 that
            // means row 1 shows 49 and row 8 gets -1.
            activeScript[0][0] = 1;
            int i;
            for (i = 1; activeScript[i][4] != 0; i++) {
            }
            activeScript[i][5] = 49;
            scriptStep = i;
            for (int j = i + 1; j < activeScript.length; j++) {
                if (activeScript[j][4] == 0) {
                    activeScript[j][5] = -1;
                }
            }
        } else {
            // Mode 0 keeps the script as it is and starts at row 1, just after the condition row.
            scriptStep = 1;
        }
        loadSprites(enemyPaths[levelIndex]);
        int i = 0;
        // A level whose first cellData row is null has no objects. i then stays 0, and the array
        // holds only the five reserved slots.
        if (cellData[levelIndex][0] != null) {
            i = cellData[levelIndex].length;
        }
        // the first five slots stay empty; level objects start at index 5
        mapObjects = new MapObject[i + 1 + 4];
        for (int j = 0; j < 5; j++) {
            mapObjects[j] = null;
            Game.loadProgress++;
        }
        for (int j = 0; j < i; j++) {
            // A type 32 object is created only when the level has pickups. If the level's
            // collectedPickups vector holds more than its leading count element, the object
            // appears only when a pickupSpots row at the same x and y has an id not yet stored
            // from index 1 on; otherwise it always appears. On level 12 with id 0 already stored,
            // only the object at 11, 8 comes back.
            switch (cellData[levelIndex][j][2]) {
                case 32:
                    if (pickupSpots[levelIndex][0] != null) {
                        if (Game.collectedPickups[levelIndex - 6].size() > 1) {
                            for (int k = 0; k < pickupSpots[levelIndex].length; k++) {
                                if (pickupSpots[levelIndex][k][0] == cellData[levelIndex][j][0] &&
                                        pickupSpots[levelIndex][k][1] == cellData[levelIndex][j][1] &&
                                        Game.collectedPickups[levelIndex - 6].indexOf(new Integer(pickupSpots[levelIndex][k][3]), 1) == -1) {
                                    mapObjects[j + 5] = new MapObject(cellData[levelIndex][j][0], cellData[levelIndex][j][1], cellData[levelIndex][j][2]);
                                }
                            }
                            break;
                        }
                        mapObjects[j + 5] = new MapObject(cellData[levelIndex][j][0], cellData[levelIndex][j][1], cellData[levelIndex][j][2]);
                        break;
                    }
                    break;
                default:
                    mapObjects[j + 5] = new MapObject(cellData[levelIndex][j][0], cellData[levelIndex][j][1], cellData[levelIndex][j][2]);
                    break;
            }
            Game.loadProgress++;
        }
        // The view is centred on the player with a 200-pixel margin before refreshView builds the
        // first buffer and draw list; refreshView walks both the monsters and mapObjects arrays
        // built above.
        lastTileX = (short) -tilesAcross;
        lastTileY = (short) -tilesDown;
        levelLoaded = false;
        cameraX = 200;
        cameraY = 200;
        centerOnPoint(player.posX, player.posY);
        player.endTurn();
        refreshView();
        // updateGroundState may queue a player move and shift the bottom tiles, so it runs after
        // refreshView has created a buffer to redraw into.
        updateGroundState();
        // The HUD is bound to the player and the monsters array last, after loadSprites has fixed
        // the array's length.
        hud.initSlots(monsters.length);
        hud.bindUnit(player);
        hud.bindSlots(monsters);
        player.deck.reshuffle();
    }

    /**
     * Creates monsters from rows in the enemyPaths layout. For level 6 the first two rows have
     * index 0, so monster 0 starts at 23, 5 with parts {23, 5, 2, 1} and {23, 9, 4, 1}; the last
     * row's index, 4, gives five monsters. Queued monsters are appended to turnQueue, so callers
     * must set up the queue first.
     */
    private void loadSprites(byte[][] bs) {
        monsters = new Monster[bs[bs.length - 1][0] + 1];
        for (int i = 0; i < bs.length; i++) {
            if (monsters[bs[i][0]] == null) {
                byte spriteId = bs[i][0];
                int count = 0;
                // The rows for one monster must be consecutive, because counting stops at the
                // first row with another index.
                for (int k = i; k < bs.length && spriteId == bs[k][0]; k++) {
                    count++;
                }
                int[][] parts = new int[count][4];
                for (int k = i; k < i + count; k++) {
                    parts[k - i][0] = bs[k][2];
                    parts[k - i][1] = bs[k][3];
                    parts[k - i][2] = bs[k][4];
                    parts[k - i][3] = bs[k][5];
                }
                monsters[bs[i][0]] = new Monster(bs[i][2], bs[i][3], bs[i][2], bs[i][1], parts, bs[i][0]);
                // Kinds 6, 7 and 9 are not added to the turn queue. For the others, turnOrder is the 1-based
                // position in turnQueue; the player is always 1.
                if (monsters[bs[i][0]].type != 6 && monsters[bs[i][0]].type != 7 && monsters[bs[i][0]].type != 9) {
                    turnQueue.addElement(monsters[bs[i][0]]);
                    monsters[bs[i][0]].turnOrder = turnQueue.size();
                }
            }
        }
    }


    /**
     * Releases the stage so it can be rebuilt. The HUD menu is closed and the deck reshuffled
     * while both still exist; then every per-stage reference and counter is dropped. The static
     * alarm state is cleared too, because a new stage reuses the same statics. Setting inactive
     * makes paint draw nothing until the level is reloaded.
     */
    public final void reset() {
        int i;
        hud.closeMenu();
        collectedItems = null;
        player.deck.reshuffle();
        hud = null;
        drawList = null;
        baseTiles = null;
        topTiles = null;
        bottomTiles = null;
        tileFlags = null;
        blockFlags = null;
        player = null;
        turnQueue = null;
        for (i = 0; i < monsters.length; i++) {
            monsters[i] = null;
        }
        monsters = null;
        for (i = 0; i < mapObjects.length; i++) {
            mapObjects[i] = null;
        }
        mapObjects = null;
        alarmTimer = 0;
        alertCooldown = 0;
        alarmSounded = false;
        cameraPath = null;
        busy = false;
        lastTileX = (short) -tilesAcross;
        lastTileY = (short) -tilesDown;
        delaySpent = 0;
        kills = 0;
        alarmCount = 0;
        levelScore = 0;
        delayFrames = 0;
        finished = false;
        inactive = true;
        Painter.collectGarbage();
    }

    /**
     * Draws one frame. While the stage exists, it rebuilds the scene's per-frame cell and enemy
     * flags from the current state, renders the 3D scene and sprites, and steps the alarm bar.
     * Finally it paints the HUD, bound to the current player and monsters.
     */
    public final void paint(Painter painter) {
        if (inactive) {
            return;
        }
        // extraHudPaint asks for one extra HUD paint, which happens before the world is drawn. The flag
        // is then cleared.
        if (extraHudPaint) {
            hud.paint(painter);
            extraHudPaint = false;
        }
        // State 27 only shows script messages, so the world pass below is skipped and the clip
        // covers the full view for the HUD.
        if (currentState == 27) {
            painter.setClip(0, 0, screenWidth, viewHeight);
        }
        if (currentState != 27) {
            if (loadingActors) {
                return;
            }
            try {
                GameScene scene = Game.gameScene;
                Graphics graphics = painter.graphics;
                // The first frame only fetches Graphics3D. Later frames bind it to the canvas
                // graphics, clear it, and leave 25-pixel bands at the top and bottom of the
                // viewport.
                if (scene.graphics != null) {
                    graphics.setClip(0, 0, scene.screenWidth, scene.screenHeight);
                    scene.graphics.bindTarget(graphics);
                    scene.graphics.clear(null);
                    scene.graphics.setViewport(0, 25, scene.screenWidth, scene.screenHeight - 50);
                    Graphics3D graphics3d = scene.graphics;
                    ViewCamera cam = scene.camera;
                    // The camera transform is moved and tilted only for setCamera; the same steps
                    // are then undone in reverse order, so cam.transform keeps its value between
                    // frames.
                    cam.transform.postTranslate(cam.depthBase, 0.0F, -cam.zOffset);
                    cam.transform.postRotate(-cam.currentPitch, 1.0F, 0.0F, 0.0F);
                    cam.transform.postTranslate(0.0F, 0.0F, cam.distance);
                    graphics3d.setCamera(cam.camera, cam.transform);
                    cam.transform.postTranslate(0.0F, 0.0F, -cam.distance);
                    cam.transform.postRotate(cam.currentPitch, 1.0F, 0.0F, 0.0F);
                    cam.transform.postTranslate(-cam.depthBase, 0.0F, cam.zOffset);
                } else {
                    scene.graphics = Graphics3D.getInstance();
                }
                GameScene scene2;
                // Every frame starts from cleared cell flags and enemy flags; the blocks below
                // mark only what the current state needs.
                if ((scene2 = Game.gameScene).cellFlags != null) {
                    for (int i = 0; i < scene2.cellFlags.length; i++) {
                        for (int j = 0; j < scene2.cellFlags[0].length; j++) {
                            scene2.cellFlags[i][j] = 0;
                        }
                    }
                    for (int i = 0; i < scene2.enemies.length; i++) {
                        Actor actor;
                        (actor = scene2.enemies[i]).flags = 0;
                    }
                }
                if (currentState == 13 || (currentState == 22 && previousState == 13)) {
                    // Footprint cells are spaced two grid units apart and centred on the player.
                    // For length 5, 5 >> 1 << 1 = 4, so the footprint starts 4 units before originY
                    // and originX. Entries of -2 or below are not drawn. Entries of -1 are sight
                    // cells; the rest are move cells.
                    int i = player.originY - (player.distanceMap.length >> 1 << 1);
                    int j = player.originX - (player.distanceMap.length >> 1 << 1);
                    for (int k = 0; k < player.distanceMap.length; k++) {
                        for (int m = 0; m < player.distanceMap[k].length; m++) {
                            if (player.distanceMap[k][m][0] > -2) {
                                int n = (m << 1) + i;
                                int q = (k << 1) + j;
                                if (player.distanceMap[k][m][0] == -1) {
                                    Game.gameScene.markSight(n - 1 >> 1, q - 4 >> 1);
                                } else {
                                    Game.gameScene.markMove(n - 1 >> 1, q - 4 >> 1);
                                }
                            }
                        }
                    }
                }
                // In free look, the sight cells of every monster marked visible get bit 4 in the
                // scene's cell flags.
                if (currentState == 22) {
                    // On level 14 only monster 0's view is drawn.
                    for (int i = 0; i < monsters.length && (levelIndex != 14 || i <= 0); i++) {
                        if (monsters[i].hasSound) {
                            // visibleCells holds pairs of grid values, with -1 for unused pairs. A
                            // pair {9, 14} marks scene cell [7][2]: 14 >> 1 = 7 and ((9 - 1) >> 1)
                            // - 2 = 2. Out-of-range cells are caught and logged, so one bad pair
                            // does not stop the frame.
                            for (int j = 0; j < monsters[i].visibleCells.length; j += 2) {
                                if (monsters[i].visibleCells[j] > -1) {
                                    GameScene scene3 = Game.gameScene;
                                    int n = monsters[i].visibleCells[j + 1] >> 1;
                                    int m = (monsters[i].visibleCells[j] - 1 >> 1) - 2;
                                    if (scene3.cellFlags != null) {
                                        try {
                                            if (scene3.levelIndex == 12) {
                                                n--;
                                            }
                                            scene3.cellFlags[n][m] |= 4;
                                        } catch (ArrayIndexOutOfBoundsException e) {
                                            System.out.println(new StringBuffer().append("fovgrid exep: ").append(e).toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Shows the state 12 corner candidates until the shot is fired. The corner under
                // the cursor gets the sight marking, and the rest get the move marking.
                if (currentState == 12 && !moveStarted) {
                    int i = 0;
                    for (int j = 0; j < pathCoords.length; j += 2) {
                        int k;
                        if (j == pathIndex) {
                            k = 0;
                        } else {
                            k = 1;
                        }
                        if (pathCoords[j] > -1) {
                            if (k != 0) {
                                Game.gameScene.markMove(pathCoords[j + 1] >> 1, (pathCoords[j] - 1 >> 1) - 2);
                            } else {
                                Game.gameScene.markSight(pathCoords[j + 1] >> 1, (pathCoords[j] - 1 >> 1) - 2);
                            }
                        }
                    }
                }
                // Enemy icon bits apply only to mobile monsters that updateVisibility marked
                // visible: 16 while attacking, otherwise 8 while movingToward.
                for (int i = 0; i < monsters.length; i++) {
                    if (monsters[i] != null && monsters[i].hasSound) {
                        if (monsters[i].mobile) {
                            if (monsters[i].attacking) {
                                GameScene scene4 = Game.gameScene;
                                if (scene4.enemies != null) {
                                    try {
                                        scene4.enemies[i].addFlags((short) 16);
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        System.out.println(new StringBuffer().append("emark exep: ").append(e).toString());
                                    }
                                }
                            } else if (monsters[i].movingToward) {
                                GameScene scene4 = Game.gameScene;
                                if (scene4.enemies != null) {
                                    try {
                                        scene4.enemies[i].addFlags((short) 8);
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        System.out.println(new StringBuffer().append("qmark exep: ").append(e).toString());
                                    }
                                }
                            }
                        }
                        if (monsters[i].orders != -1) {
                            GameScene scene5 = Game.gameScene;
                            int stateIndex = monsters[i].orders;
                            // Only state indexes below Config.digitCount are shown. Each of 0 to 4
                            // maps to one bit, from 32 up to 512.
                            if (scene5.enemies != null && stateIndex < Config.digitCount) {
                                try {
                                    switch (stateIndex) {
                                        case 0:
                                            scene5.enemies[i].addFlags((short) 32);
                                            break;
                                        case 1:
                                            scene5.enemies[i].addFlags((short) 64);
                                            break;
                                        case 2:
                                            scene5.enemies[i].addFlags((short) 128);
                                            break;
                                        case 3:
                                            scene5.enemies[i].addFlags((short) 256);
                                            break;
                                        case 4:
                                            scene5.enemies[i].addFlags((short) 512);
                                            break;
                                    }
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    System.out.println(new StringBuffer().append("stateSprite exep: ").append(e).toString());
                                }
                            }
                        }
                        // A hitTimer below 40 means there is new damage to show. The number is
                        // sent to the scene once, and hitTimer is set back to 40.
                        if (monsters[i].hitTimer < 40) {
                            Game.gameScene.setEnemyIcons(monsters[i].pendingDamage, i);
                            monsters[i].hitTimer = 40;
                        }
                    }
                }
                if (player.hitTimer < 40) {
                    Game.gameScene.drawHudNumber(player.damage);
                    player.hitTimer = 40;
                }
                Game.gameScene.render();
                // The arrows model is drawn only in state 14, and not while Player2.mode is 2.
                if (Player2.mode != 2) {
                    if (currentState == 14) {
                        GameScene scene6;
                        Actor actor1;
                        scene6 = Game.gameScene;
                        actor1 = scene6.player;
                        scene6.arrowsModel.render(scene6.graphics, actor1.x + 40, actor1.y + 40, actor1.facing, 0);
                    }
                }
                Game.gameScene.renderSprites();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // releaseTarget runs even when rendering threw, so the canvas graphics is not left
                // bound.
                Game.gameScene.graphics.releaseTarget();
            }
            // For example, alarmTimer 100 with alertCooldown 70 takes 30 paints to settle. The bar
            // stops updating once alarmTimer reaches 0.
            if (alarmTimer > 0) {
                if (alarmTimer > alertCooldown) {
                    alarmTimer--;
                } else if (alarmTimer < alertCooldown) {
                    alarmTimer++;
                }
                hud.drawProgress(alarmTimer);
            }
            // The HUD is interactive only while a target is being chosen in state 11 before the
            // shot, and its buttons are active only in state 7.
            if (currentState == 11 && !player.timedOut) {
                hud.active = true;
            } else {
                hud.active = false;
            }
            if (currentState == 7) {
                hud.enableButtons();
            } else {
                hud.disableButtons();
            }
        }
        // The HUD is painted after the world in every state, including 27.
        hud.bindUnit(player);
        hud.bindSlots(monsters);
        hud.setState(currentState, previousState);
        hud.paint(painter);
        if (currentState == 26) {
            hud.showMessage(statusText);
        }
    }


    // keeps drawList ordered by ascending depth
    private void insertSorted(Coords coords) {
        // A new entry goes before the first entry of equal or greater depth. With depths [30, 50]
        // and defaultDepth 30, inserting 20 goes straight to the front, while inserting 50 scans
        // and lands at index 1, ahead of the existing 50.
        int pos;
        if ((pos = coords.posZ) <= defaultDepth) {
            drawList.insertElementAt(coords, 0);
            defaultDepth = pos;
            return;
        }
        int k;
        for (k = 0; k < drawList.size(); k++) {
            if (pos <= ((Coords) drawList.elementAt(k)).posZ) {
                drawList.insertElementAt(coords, k);
                break;
            }
        }
        if (k == drawList.size()) {
            drawList.addElement(coords);
        }
    }

	// Runs one frame of the turn-based state machine; keys is the bit mask of pressed keys.
	public final void update(int keys) {
		animFrame++;
		if (animFrame > 1000)
			animFrame = 0;

		// While a script row is pending, its conditions are checked again every frame, and that
		// check may set nextState to 3 or 4 by itself.
		if (finished)
			scriptTriggered();

		// A script pause (kind 6) takes the whole frame, so no state runs until the pause ends or
		// bit 0x100 returns to resumeState.
		if (delayFrames > 0) {
			if ((keys & 0x100) != 0) {
				currentState = resumeState;

				delayFrames = 0;
			}
			delayFrames--;

			return;
		}

		// Objects flagged as removed are hidden here at the start of the next frame, and the flag
		// is reset. A projectile hidden this way is cleared from slot 0 by the next advanceTrap
		// call.
		if (mapObjects != null) {
			for (int idx = 0; idx < mapObjects.length; idx++)
				if (mapObjects[idx] != null && mapObjects[idx].removed) {
					mapObjects[idx].removed = false;
					mapObjects[idx].visible = false;
				}
		}

		// A pending event takes the whole frame unless the cached state is 2. Back skips it;
		// either way, play resumes in resumeState once the event ends.
		if (hasPendingEvent && resumeState != 2) {
			if ((keys & 0x100) != 0) {
				currentState = resumeState;

				hasPendingEvent = false;
			}

			advancePath();

			if (!hasPendingEvent) {
				currentState = resumeState;
			}

			return;
		}

		// The scene selection is cleared every frame except in the states that select a target or
		// an enemy: 11, 20, 23 and 28.
		if ((currentState != 20) && (currentState != 23)
				&& (currentState != 11) && (currentState != 28)) {
			Game.gameScene.setSelected(-1);
		}

		// The scene is not stepped in states 16, 26 and 27.
		if ((currentState != 16) && (currentState != 27) && (currentState != 26)) {
			Game.gameScene.update();
		}

		if (Game.gameScene.getState() != 4) {
			if ((!initialized) && (currentState == 2) && ((keys & 0x100) != 0)) {
				cameraPath = null;
				busy = false;

				levelComplete = false;
				finished = false;

				Game.gameScene.resetCamera();

				initialized = true;
			}

			// Bits 0x400 and 0x800 turn the scene view, unless the scene is in its own state 4.
			if ((keys & 0x400) != 0)
				Game.gameScene.turn(2);
			else if ((keys & 0x800) != 0)
				Game.gameScene.turn(3);
		}

		if (((currentState == 20) || (currentState == 23))
				&& ((keys & 0x100) != 0)) {
			if (++Game.difficulty > 3) {
				Game.difficulty = 1;
			}
			Game.gameScene.setGameSpeed(Game.difficulty);
			Game.currentCanvas.repaint();
		}

		// While the scene is animating, only states 0, 3, 4, 13, 14, 20 and 26 keep running; the
		// others wait for it to finish before acting.
		if ((Game.gameScene.isBusy())
				&& (currentState != 13) && (currentState != 14)
				&& (currentState != 3) && (currentState != 4)
				&& (currentState != 0) && (currentState != 26)
				&& (currentState != 20)) {
			return;
		}

		// A state change is applied in three steps: handleAction for the state being left,
		// handleStateChange for the state entered, then the commit. keys is cleared afterwards so
		// that the new state does not read the same press again in this frame.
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
			Game.currentCanvas.repaint();
			keys = 0;
		}

		if (nextState == currentState)
			switch (currentState) {
			// Messages page forward on bit 0x10 or 0x200, and all finish at once on 0x100.
			// Messages opened from state 14 end the action: play goes to state 15 when no phases
			// or cards remain, otherwise to 7. In other cases play returns to the previous state.
			case 1:
				if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					hud.nextMessage();
					if (hud.areMessagesDone()) {
						if (previousState == 14) {
							if ((player.turnPhase == 0)
									|| (player.deck.count() == 0))
								nextState = 15;
							else
								nextState = 7;
						} else
							nextState = previousState;
					}
					Game.currentCanvas.repaint();
				} else if ((keys & 0x100) != 0) {
					hud.finishMessages();
					if (previousState == 14) {
						if ((player.turnPhase == 0) || (player.deck.count() == 0))
							nextState = 15;
						else
							nextState = 7;
					} else {
						nextState = previousState;
					}
				}
				break;
			// Stage intro. While no camera path is running, one triggered script row runs per
			// frame; when none is triggered, the mission music starts and turns begin in state 23.
			case 2:
				if ((keys & 0x100) != 0) {
					cameraPath = null;
					busy = false;
					centerOnPoint(player.posX, player.posY);
					// scriptTriggered is polled in a loop. Entries of kind 7 run immediately and
					// end the frame; other kinds are skipped by advancing scriptStep.
					while (scriptTriggered())
						if (activeScript[scriptStep][4] == 7) {
							runScriptStep();
							return;
						} else {
							scriptStep += 1;
						}
					levelComplete = false;
					finished = false;
					Game.soundPlayer.play(1, GameResources.missionMusic[levelIndex], -1);
					nextState = 23;
				}

				if (!busy) {
					if (scriptTriggered()) {
						runScriptStep();
					} else {
						Game.soundPlayer.play(1, GameResources.missionMusic[levelIndex], -1);
						nextState = 23;
					}
				}
				break;
			case 3:
				isPaused = false;
				// scriptStep walks activeScript script entries. Outside modes 1 to 3 every entry
				// runs, while those modes only run kinds 7 and 8. Mode 4 runs kind 7 alone.
				if (scriptStep < activeScript.length) {
					if ((((mode != 2) && (mode != 1) && (mode != 3))
							|| (activeScript[scriptStep][4] == 7)
							|| (activeScript[scriptStep][4] == 8))
							&& ((mode != 4) || (activeScript[scriptStep][4] == 7))) {
						runScriptStep();
					} else {
						scriptStep += 1;
					}
				} else if ((mode == 0) && (levelIndex != 14)) {
					reset();
					if (!unlocksGranted) {
						grantUnlocks();
					}
					if (Game.demoMode == 0) {
						Game.unlockedMissions = (++levelIndex);
						if (Game.unlockedMissions >= GameResources.missions.length) {
							Game.unlockedMissions = (GameResources.missions.length - 1);
						}
						nextState = 2;
					} else if ((Game.demoMode != 0) && (levelIndex < 6)) {
						Game.unlockedMissions = (++levelIndex);
						if (Game.unlockedMissions >= GameResources.missions.length) {
							Game.unlockedMissions = (GameResources.missions.length - 1);
						}
						nextState = 2;
					} else if (Game.upsellLevel == 0) {
						nextState = 29;
					} else {
						Game.unlockedMissions = (++levelIndex);
						if (Game.unlockedMissions >= GameResources.missions.length) {
							Game.unlockedMissions = (GameResources.missions.length - 1);
						}
						nextState = 2;
					}
					Game.saveGame();
					Game.restockPacks();
				} else {
					// Other modes, and level 14, leave the stage through Game.targetState 4
					// without advancing.
					Game.targetState = 4;
					return;
				}

				break;
			// Retry. Bit 0x100 rebuilds the same level at once in the current mode, so the later
			// handleAction for state 4 has nothing left to reload. Bit 0x200 asks to quit through
			// state 25.
			case 4:
				if ((keys & 0x100) != 0) {
					statusText = " ";
					reset();
					Game.restockPacks();
					if (inactive) {
						loadLevel(levelFiles[levelIndex]);
						startStage(mode);
						redrawUnit(levelIndex);
						inactive = false;
					}
					nextState = 2;
				} else if ((keys & 0x200) != 0) {
					hud.setTitleKey(483);
					nextState = 25;
				}
				break;
			// State 5 waits for the camera path to the player to finish before any cards are
			// dealt.
			case 5:
				if (!busy) {
					nextState = 6;
				}

				break;
			case 6:
				if (firstDraw) {
					// The first item display of the stage draws six cards, and later ones draw
					// two. advance() then moves to the item shown.
					player.deck.fillSelected(6);

					firstDraw = false;
				} else {
					player.deck.fillSelected(2);
				}
				player.deck.advance();
				hud.showItemActions(player.deck.current());

				nextState = 7;

				break;
			// Choosing an action. updateItemActions returns the highlighted sub-action: 0 moves
			// (state 13), 1 uses the item, 2 equips it (state 9) and 3 discards it (state 10).
			// Bits 8 and 2 step through the deck with a click sound, 0x40 opens free look, and
			// 0x100 opens the menu.
			case 7: {
				hud.updateIdleTimer();
				if (keys != 0) {
					showMenu = false;
				}
				int sub = 0;

				// An empty deck closes the item menu; confirming then goes to the menu state 15.
				if (player.deck.count() == 0) {
					hud.closeMenu();
				} else {
					if (!MenuScreen.hasItemActions()) {
						hud.showItemActions(player.deck.current());
					}
					sub = hud.updateItemActions();
				}

				if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					if (!hud.isFinished()) {
						if (player.deck.count() != 0) {
							selectedItem = player.deck.current();

							// With skipNextHit, using an item costs nothing. Type 5 items show a
							// negative cost, their value, because using one lowers delay instead
							// of adding to it.
							int amount = player.skipNextHit ? 0
									: ItemTable.items[selectedItem]
											.cost;

							if (ItemTable.items[selectedItem].behaviour == 5) {
								amount = -ItemTable.items[selectedItem]
										.power;
							}

							hud.previewCost(amount);

							switch (sub) {
							case 0:
								Game.gameScene.setInputLocked(false);
								nextState = 13;

								break;
							case 1:
								// Category 0 items need a target. Behaviours 26 and 27 aim at grid
								// corners in state 12, and behaviour 25 is placed in state 8.
								// Other behaviours target monsters or objects in state 11, if
								// updateVisibility finds any within twice the item's range,
								// because cells are two grid units apart; a range of 3 checks 6
								// units.
								if (ItemTable.items[selectedItem].type == 0) {
									// Category 0 items are blocked when the player's cell has flag
									// 0x20 set or Player2.mode is 2.
									if (((tileFlags[player.col][player.row] & 0x20) != 0)
											|| (Player2.mode == 2)) {
										hud.setTitleKey(475);
										nextState = 24;
									} else if (ItemTable.items[selectedItem]
											.behaviour == 26) {
										// The facing picks the corner offsets: facings 1, 2, 4 and
										// 8 map to gridLayers 0 to 3.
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

										fillVisibleCorners(is, pathCoords,
												player.col, player.row,
												player.facing);

										// fillVisibleCorners writes -1 in pathCoords[0] when no target
										// corner is visible in the facing direction. In that case
										// a message is shown instead of entering targeting.
										if (pathCoords[0] == -1) {
											hud.setTitleKey(474);
											nextState = 24;
										} else {
											pathIndex = 0;
											isRangedAttack = false;
											nextState = 12;
											Game.gameScene.setState(2);
											// drainPending lets the scene finish switching to its
											// state 2 before the cursor is moved.
											drainPending();
											// Converts a pathCoords corner into a cursor tile. For
											// example, row 10 and col 7 give tile x (7-1)>>1 = 3
											// and tile y (10-4)>>1 = 3.
											Game.gameScene.moveToCell((pathCoords[(this.pathIndex + 1)] - 1) >> 1,
													(pathCoords[this.pathIndex] - 4) >> 1);
										}
									} else if (ItemTable.items[selectedItem]
											.behaviour == 27) {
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

										fillVisibleCorners(is, pathCoords,
												player.col, player.row,
												player.facing);

										if (pathCoords[0] == -1) {
											hud.setTitleKey(474);
											nextState = 24;
										} else {
											pathIndex = 0;
											// Behaviour 27 also starts the player's attack at
											// once. Leaving state 12 with 0x100 undoes it through
											// Player2.reset.
											isRangedAttack = true;
											player.attack();
											Game.gameScene.setState(2);
											drainPending();
											Game.gameScene.moveToCell((pathCoords[(this.pathIndex + 1)] - 1) >> 1,
													(pathCoords[this.pathIndex] - 4) >> 1);
											nextState = 12;
										}
									} else if (ItemTable.items[selectedItem]
											.behaviour == 25) {
										nextState = 8;
									} else if (updateVisibility(ItemTable.items[selectedItem]
											.range << 1)) {
										nextState = 11;
									} else {
										hud.setTitleKey(474);
										nextState = 24;
									}
								} else if (ItemTable.items[selectedItem]
										.type == 2) {
									// Category 2, like every category other than 0, is used
									// directly in state 8.
									nextState = 8;
								} else {
									nextState = 8;
								}

								break;
							// Behaviour 11 cannot be equipped while Player2.mode is 2 or 3;
							// message 475 is shown instead.
							case 2:
								if ((ItemTable.items[selectedItem].behaviour == 11)
										&& ((Player2.mode == 3) || (Player2.mode == 2))) {
									hud.setTitleKey(475);
									nextState = 24;
								} else {
									nextState = 9;
								}

								break;
							case 3:
								nextState = 10;
							}
						} else {
							hud.closeMenu();
							hud.clearStats();
							nextState = 15;
						}
					}
					Game.currentCanvas.repaint();
				} else if ((keys & 0x40) != 0) {
					nextState = 22;
					Game.gameScene.faceDirection(true);

					Game.currentCanvas.repaint();
				} else if ((keys & 0x100) != 0) {
					hud.clearCostPreview();
					hud.showMainMenu();
					nextState = 15;
					Game.currentCanvas.repaint();
				} else if (((keys & 8) != 0) && (!hud.isFinished())) {
					if (player.deck.count() != 0) {
						Game.soundPlayer.play(0, 18, 0);
						player.deck.advance();
						hud.showItemActions(player.deck.current());
					} else {
						hud.closeMenu();
					}
				} else if (((keys & 2) != 0) && (!hud.isFinished())) {
					if (player.deck.count() != 0) {
						Game.soundPlayer.play(0, 18, 0);
						player.deck.retreat();
						hud.showItemActions(player.deck.current());
					} else {
						hud.closeMenu();
					}
				}

				Game.currentCanvas.repaint();

				break;
			}
			// Applies the item. The effect depends on the current card's behaviour, and the cost
			// depends on selectedItem. Then the card is removed, or for behaviour 8 the hand is
			// rebalanced. Each use spends one turn phase.
			case 8:
				hud.updateIdleTimer();
				hud.setTitleKey(476);
				if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					if (!hud.isFinished()) {
						if (ItemTable.items[player.deck.current()]
								.behaviour == 13) {
							// Behaviour 13 lowers the alarm target by the item's power; at 0 or
							// below, the alarm is cleared outright.
							alertCooldown -= ItemTable.items[player.deck
									.current()].power;
							if (alertCooldown <= 0) {
								alertCooldown = 0;
								alarmTimer = 0;
								setAlarm(false);
							}
						} else if (ItemTable.items[player.deck.current()]
								.behaviour == 12) {
							player.takeHit(ItemTable.items[player.deck
									.current()].power, -1);

							// takeHit can push hitPoints above maxHitPoints, so it is capped here.
							if (player.hitPoints > player.maxHitPoints) {
								player.hitPoints = player.maxHitPoints;
							}
						} else if ((ItemTable.items[player.deck.current()]
								.behaviour == 7) && (player.readyPhase <= 4)) {
							// Behaviour 7 adds its power to both phase counters, but only while
							// readyPhase is 4 or less. It also records the item, and the item's
							// chance as the number of turns left for the timed effect.
							player.readyPhase += ItemTable.items[player.deck
									.current()].power;
							player.turnPhase += ItemTable.items[player.deck
									.current()].power;
							player.timedItem = player.deck.current();
							player.timedItemTurns = ItemTable.items[player.deck
									.current()].chance;
						} else if (ItemTable.items[player.deck.current()]
								.behaviour == 25) {
							// Slots 1 to 4 hold placed objects. The new one takes the first slot
							// that is empty or hidden; if all four are visible, nothing is placed.
							// Slot i is the scene's placed-item slot i - 1 (0 to 3), as each level
							// object's state is its own slot minus one.
							int i = 1;
							while (i < 5) {
								if ((mapObjects[i] != null)
										&& (mapObjects[i].visible)) {
									i++;
									continue;
								}
								mapObjects[i] = new MapObject(
										player.col, player.row, 26);
								mapObjects[i].timer = ItemTable.items[player.deck
										.current()].power;
								mapObjects[i].setState(i - 1);
								Game.gameScene.placeMine(i - 1);
								break;
							}
						} else if (ItemTable.items[player.deck.current()]
								.behaviour == 10) {
							lastItem = player.deck.current();
						}

						// Type 5 items lower delay and never let it fall below 0. Other items add
						// their cost to delay through accumulateHitTime, and delaySpent keeps the same total.
						if (ItemTable.items[selectedItem]
								.behaviour == 5) {
							if (player.delay >= ItemTable.items[selectedItem]
									.power) {
								player.delay -= ItemTable.items[selectedItem]
										.power;
							} else {
								player.delay = 0;
							}
						} else {
							player.accumulateHitTime(ItemTable.items[selectedItem]
									.cost);
							delaySpent += ItemTable.items[selectedItem]
									.cost;
						}
						if (ItemTable.items[player.deck.current()]
								.behaviour == 28) {
							// skipNextHit is set after this item's own cost was charged, so it
							// does not change that cost.
							player.skipNextHit = true;
						}

						// Type 8 items redraw the hand instead of being used up: value cards go back
						// to the deck and chance cards are drawn.
						if (ItemTable.items[player.deck.current()]
								.behaviour == 8) {
							player.deck.rebalance(ItemTable.items[player.deck
									.current()].power,
									ItemTable.items[player.deck
											.current()].chance);
						} else {
							player.deck.removeCurrent();
						}
						hud.closeMenu();
						if (player.deck.count() != 0)
							hud.showItemActions(player.deck.current());
						else {
							hud.closeMenu();
						}
						// Every finished action spends one phase. With no phases left, or no
						// cards, the turn moves to the menu state 15.
						player.turnPhase -= 1;
						if ((player.turnPhase == 0) || (player.deck.count() == 0))
							nextState = 15;
						else
							nextState = 7;
						hud.clearCostPreview();
					}
				} else if (((keys & 0x100) != 0) && (!hud.isFinished())) {
					nextState = 7;
					hud.clearCostPreview();
				}
				Game.currentCanvas.repaint();
				break;
			// Equipping. The title shows whether the selected slot is taken. Confirming writes the
			// card into player.slotItems and charges its cost and one phase. Behaviours 5, 9 and
			// 15 also get a slot timer equal to the item's uses, which states 11 and 23 count
			// down.
			case 9:
				if (player.slotItems[player.selectedSlot] != -1)
					hud.setTitleKey(478);
				else {
					hud.setTitleKey(477);
				}

				if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					if (!hud.isFinished()) {
						// Equipping a behaviour 11 item restores the player model in the scene.
						if (ItemTable.items[selectedItem]
								.behaviour == 11) {
							Game.gameScene.restorePlayer(true);
						}
						hud.stopSelecting();
						player.turnPhase -= 1;
						player.accumulateHitTime(ItemTable.items[player.deck.current()]
								.cost);
						delaySpent += ItemTable.items[player.deck.current()]
								.cost;
						player.slotItems[player.selectedSlot] = player.deck
								.current();

						if ((ItemTable.items[player.deck.current()]
								.behaviour == 5)
								|| (ItemTable.items[player.deck
										.current()].behaviour == 9)
								|| (ItemTable.items[player.deck
										.current()].behaviour == 15)) {
							player.slotTimers[player.selectedSlot] = ItemTable.items[player.deck
									.current()].uses;
						}
						player.deck.removeCurrent();
						hud.closeMenu();
						player.selectedSlot = 0;

						if (player.deck.count() != 0)
							hud.showItemActions(player.deck.current());
						else {
							hud.closeMenu();
						}

						if ((player.turnPhase == 0) || (player.deck.count() == 0))
							nextState = 15;
						else {
							nextState = 7;
						}
						hud.clearCostPreview();
					}
				} else if (((keys & 0x100) != 0) && (!hud.isFinished())) {
					nextState = 7;
					hud.clearCostPreview();
				} else if (((keys & 2) != 0) && (!hud.isFinished())) {
					// The equip slot wraps around in both directions within 0 to slotCount-1.
					player.selectedSlot -= 1;
					if (player.selectedSlot < 0)
						player.selectedSlot = (player.slotCount - 1);
				} else if (((keys & 8) != 0) && (!hud.isFinished())) {
					player.selectedSlot += 1;
					if (player.selectedSlot > player.slotCount - 1) {
						player.selectedSlot = 0;
					}
				}

				Game.currentCanvas.repaint();
				break;
			case 10:
				hud.updateIdleTimer();
				hud.setTitleKey(479);
				hud.previewCost(3);

				if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					if (!hud.isFinished()) {
						// Discarding an item always costs 3 delay, matching the cost shown by
						// previewCost(3).
						player.delay += 3;
						delaySpent += 3;
						player.turnPhase -= 1;
						player.deck.removeCurrent();
						hud.closeMenu();

						if (player.deck.count() != 0) {
							hud.showItemActions(player.deck.current());
						}

						if ((player.turnPhase == 0) || (player.deck.count() == 0))
							nextState = 15;
						else
							nextState = 7;
						hud.clearCostPreview();
					}
				} else if (((keys & 0x100) != 0) && (!hud.isFinished())) {
					nextState = 7;
					hud.clearCostPreview();
				}

				Game.currentCanvas.repaint();

				break;
			// Targeting monsters or objects. Each frame the camera follows the current target;
			// updateTurn returning true, because something is still animating or a death was
			// handled, ends the frame. After the shot, timedOut waits for the animations to
			// finish; play then runs a triggered script row or returns to state 15 or 7.
			case 11: {
				int targetSlot = player.findSlot(5);
				int targetIdx = (targetSlot == -1) ? -1 : player.slotItems[targetSlot];

				if (targetIdx != -1) {
					hud.previewCost(0);
				}

				if ((!hud.isFinished()) && (!busy)) {
					if (player.targetingObjects) {
						planPath(mapObjects[player.objectIndices[player.targetSlotIndex]].posX,
								mapObjects[player.objectIndices[player.targetSlotIndex]].posY, 20);
					} else {
						planPath(monsters[player.targetIndices[player.targetSlotIndex]].posX,
								monsters[player.targetIndices[player.targetSlotIndex]].posY, 20);
					}

					if (updateTurn()) {
						return;
					}
					if (player.timedOut) {
						if (scriptTriggered())
							runScriptStep();
						else if ((player.turnPhase == 0)
								|| (player.deck.count() == 0))
							nextState = 15;
						else {
							nextState = 7;
						}
						Game.gameScene.setShowTarget(false);
						Game.gameScene.setSelected(-1);
						Game.gameScene.moveToCursor();
					} else if (((keys & 2) != 0) || ((keys & 1) != 0)) {
						// Bits 2 or 1 step forward through the current list. Past its end the
						// index returns to 0 and switches to the other list if that list exists.
						// Bits 8 or 4 step back in the same way.
						++player.targetSlotIndex;
						int i = player.targetingObjects ? player.objectIndices.length
								: player.targetIndices.length;

						if (player.targetSlotIndex >= i) {
							player.targetSlotIndex = 0;
							if ((player.targetingObjects) && (player.targetIndices != null)) {
								player.targetingObjects = false;
							} else if ((!player.targetingObjects) && (player.objectIndices != null)) {
								player.targetingObjects = true;
							}
						}
						if (!player.targetingObjects) {
							// Monsters are located with tileY on player.col's axis and tileX on
							// player.row's axis, while map objects use tileX and tileY the other
							// way round. Every call here keeps that pairing.
							Game.gameScene.setPlayerFacing(angleBetween(player.col, player.row,
									monsters[player.targetIndices[player.targetSlotIndex]].tileY,
									monsters[player.targetIndices[player.targetSlotIndex]].tileX));
						} else
							Game.gameScene.setPlayerFacing(angleBetween(player.col, player.row,
									mapObjects[player.objectIndices[player.targetSlotIndex]].tileX,
									mapObjects[player.objectIndices[player.targetSlotIndex]].tileY));
						Game.gameScene.rotateCameraToPlayer();
					} else if (((keys & 8) != 0) || ((keys & 4) != 0)) {
						--player.targetSlotIndex;
						if (player.targetSlotIndex < 0) {
							if ((player.targetingObjects) && (player.targetIndices != null)) {
								player.targetSlotIndex = (player.targetIndices.length - 1);
								player.targetingObjects = false;
							} else if ((player.targetingObjects) && (player.targetIndices == null)) {
								player.targetSlotIndex = (player.objectIndices.length - 1);
							} else if ((!player.targetingObjects) && (player.objectIndices == null)) {
								player.targetSlotIndex = (player.targetIndices.length - 1);
							} else {
								player.targetSlotIndex = (player.objectIndices.length - 1);
								player.targetingObjects = true;
							}
						}
						if (!player.targetingObjects) {
							Game.gameScene.setPlayerFacing(angleBetween(player.col, player.row,
									monsters[player.targetIndices[player.targetSlotIndex]].tileY,
									monsters[player.targetIndices[player.targetSlotIndex]].tileX));
						} else
							Game.gameScene.setPlayerFacing(angleBetween(player.col, player.row,
									mapObjects[player.objectIndices[player.targetSlotIndex]].tileX,
									mapObjects[player.objectIndices[player.targetSlotIndex]].tileY));
						Game.gameScene.rotateCameraToPlayer();
					} else if (((keys & 0x20) != 0) || ((keys & 0x100) != 0)) {
						// Bits 0x20 or 0x100 cancel targeting at no cost and return to state 7.
						Player2.reset();
						hud.clearCostPreview();
						nextState = 7;
						Game.gameScene.setShowTarget(false);
						Game.gameScene.setSelected(-1);
						Game.gameScene.moveToCursor();
					} else if ((((keys & 0x10) == 0) && ((keys & 0x200) == 0)) || confirmSelect) {
						// With no confirm bit pressed, the marker just follows the current target.
						Game.gameScene.setShowTarget(true);
						if (!player.targetingObjects) {
							Game.gameScene.moveTargetToEnemy(player.targetIndices[player.targetSlotIndex]);
						} else {
							Game.gameScene.moveTargetTo(mapObjects[player.objectIndices[player.targetSlotIndex]].tileY,
									mapObjects[player.objectIndices[player.targetSlotIndex]].tileX, levelIndex);
						}
						Game.gameScene.setSelected(-1);
					} else if (targetIdx != -1) {
						player.slotTimers[targetSlot] -= 1;
						if (player.slotTimers[targetSlot] == 0)
							player.removeSlot(targetSlot);
					} else {
						// Firing. The cost and one phase are charged, and unless the item's effect
						// is 8, monsters that can see the player's cell react.
						player.timedOut = true;

						player.accumulateHitTime(ItemTable.items[player.deck.current()]
								.cost);
						delaySpent += ItemTable.items[player.deck.current()]
								.cost;
						player.turnPhase -= 1;

						if (8 != ItemTable.items[player.deck.current()].effect)
							alertFromSound(player.col,
									player.row);

						// An object target is set off where it stands, with its own timer as
						// damage, and can set off other objects in a chain.
						if (player.targetingObjects) {
							player.castSpell(quadrantOf(player.col, player.row,
									mapObjects[player.objectIndices[player.targetSlotIndex]].tileX,
									mapObjects[player.objectIndices[player.targetSlotIndex]].tileY));
							mapObjects[player.objectIndices[player.targetSlotIndex]].release();
							triggerAt(mapObjects[player.objectIndices[player.targetSlotIndex]].tileX,
									mapObjects[player.objectIndices[player.targetSlotIndex]].tileY, 1,
									mapObjects[player.objectIndices[player.targetSlotIndex]].timer, 4);
							Game.soundPlayer.play(0, 9, 0);
							Game.vibrate(200);
						} else {
							switch (ItemTable.items[player.deck
									.current()].behaviour) {
							case 19:
								Game.soundPlayer.play(0, 14, 0);
								Game.vibrate(200);
								break;
							case 23:
								Game.soundPlayer.play(0, 16, 0);
								Game.vibrate(200);
								break;
							case 27:
								Game.soundPlayer.play(0, 17, 0);
								Game.vibrate(200);
							}
							player.castSpell(quadrantOf(player.col, player.row,
									monsters[player.targetIndices[player.targetSlotIndex]].tileY,
									monsters[player.targetIndices[player.targetSlotIndex]].tileX));

							// is collects the primary target and, when radius is above 0, other
							// living monsters within 2 * radius grid units of it that the player
							// can see in their quadrant. The array has (radius + 1)^2 slots, so
							// radius 1 leaves room for three extra monsters.
							int radius = ItemTable.items[player.deck
									.current()].radius;
							int[] is = new int[(radius + 1) * (radius + 1)];

							for (int i2 = 0; i2 < is.length; i2++) {
								is[i2] = -1;
							}

							is[0] = player.targetIndices[player.targetSlotIndex];

							int targetCol = monsters[is[0]].tileX;
							int targetRow = monsters[is[0]].tileY;
							int hitCount;
							if (radius > 0) {
								hitCount = 1;
								int startCol = targetCol - (radius << 1);
								int startRow = targetRow - (radius << 1);
								int endCol = targetCol + (radius << 1);
								int endRow = targetRow + (radius << 1);
								for (int j = 0; j < monsters.length; j++) {
									if ((monsters[j].alive)
											&& (monsters[j].tileY >= startRow)
											&& (monsters[j].tileY <= endRow)
											&& (monsters[j].tileX >= startCol)
											&& (monsters[j].tileX <= endCol)
											&& (canMoveToward(
													player.col,
													player.row,
													monsters[j].tileY,
													monsters[j].tileX,
													quadrantOf(
															player.col,
															player.row,
															monsters[j].tileY,
															monsters[j].tileX)))
											&& (monsters[j].tileX != targetCol)
											&& (monsters[j].tileY != targetRow)) {
										is[hitCount] = j;
										hitCount++;
									}
								}
							}
							// hitCount is reused as accumulated damage. Each of the card's uses rolls
							// adds its power when randomInRange falls at or under its chance.
							hitCount = 0;
							// For example, with uses 3, power 5 and chance 60, each roll from 0 to
							// 100 succeeds on 61 of its 101 values, so the total is 0, 5, 10 or
							// 15.
							for (int k = 0; k < ItemTable.items[player.deck
									.current()].uses; k++) {
								int randVal = randomInRange(0, 100);
								if (randVal <= ItemTable.items[player.deck
										.current()].chance) {
									if (ItemTable.items[player.deck
											.current()].effect == 6) {
										for (int m = 0; m < is.length; m++) {
											if (is[m] != -1) {
												monsters[is[m]].delay += 1;
											}
										}
									}
									hitCount += ItemTable.items[player.deck
											.current()].power;
								}
							}
							// Effect 6 raised the hit monsters' delay, so the queue is rebuilt:
							// the player is reinserted by delay, every living queued monster is
							// removed and reinserted in index order, and turnOrder is renumbered
							// from 1.
							if (ItemTable.items[player.deck
									.current()].effect == 6) {
								turnQueue
										.removeElement(player);
								turnQueue.trimToSize();

								insertByDelay(player);

								for (int m = 0; m < monsters.length; m++) {
									if ((monsters[m].alive)
											&& (monsters[m].type != 6)
											&& (monsters[m].type != 7)
											&& (monsters[m].type != 9)) {
										turnQueue
												.removeElement(monsters[m]);
										turnQueue.trimToSize();
									}

								}

								for (int m = 0; m < monsters.length; m++) {
									if ((monsters[m].alive)
											&& (monsters[m].type != 6)
											&& (monsters[m].type != 7)
											&& (monsters[m].type != 9)) {
										insertByDelay(monsters[m]);
									}

								}

								int m = 1;
								for (Enumeration enumeration = turnQueue
										.elements(); enumeration
										.hasMoreElements();) {
									Coords tile = (Coords) enumeration
											.nextElement();
									tile.turnOrder = m;
									m++;
								}
							}
							// Effect 9 doubles the damage on mobile monsters. Effect 4 returns
							// monsters that are not busy to idle. Effect 7 pushes the monsters in
							// the player's facing; other effects end their turn and play the alert
							// for the primary target each time.
							for (int m = 0; m < is.length; m++) {
								if (is[m] != -1) {
									if ((ItemTable.items[player.deck
											.current()].effect == 9)
											&& (monsters[is[m]].mobile)) {
										monsters[is[m]].setOrders(hitCount << 1, 0, ItemTable.items[player.deck
												.current()].effect);
									} else {
										monsters[is[m]].setOrders(hitCount, 0, ItemTable.items[player.deck
												.current()].effect);
									}
									if ((ItemTable.items[player.deck
											.current()].effect == 4)
											&& (!monsters[is[m]].busy)) {
										monsters[is[m]].returnToIdle();
									}
									if (ItemTable.items[player.deck
											.current()].effect == 7)
										monsters[is[m]].moveTo(player.facing,
												is[m]);
									else {
										monsters[is[m]].finishTurn();
										Game.gameScene.playEnemyAlert(player.targetIndices[player.targetSlotIndex]);
									}
								}

							}

							// When findSlot(9) finds a slot, that slot's timer loses one per shot,
							// and every hit monster is pushed in the player's facing.
							int slot = player.findSlot(9);
							int lightTarget = (slot == -1) ? -1 : player.slotItems[slot];

							if (lightTarget != -1) {
								player.slotTimers[slot] -= 1;
								if (player.slotTimers[slot] == 0) {
									player.removeSlot(slot);
								}
								for (int m = 0; m < is.length; m++) {
									if (is[m] != -1) {
										monsters[is[m]].moveTo(player.facing,
												is[m]);
									}
								}
							}
						}
						player.deck.removeCurrent();
						if (player.deck.count() != 0)
							hud.showItemActions(player.deck.current());
						else {
							hud.closeMenu();
						}
						hud.clearCostPreview();
					}
					Game.currentCanvas.repaint();
				}
				break;
			}
			// Corner targeting. The camera moves toward the selected corner at 5 pixels per path
			// point. Direction bits are first remapped by Directions.remap using the scene's
			// current facing, and the cursor then steps through the corners as described below.
			case 12:
				planPath(pathCoords[(this.pathIndex + 1)] * 20, pathCoords[this.pathIndex] * 20, 5);

				if (!moveStarted) {
					int i = 0;
					int teleportDirection = -1;

					if ((keys & 8) != 0) {
						teleportDirection = Directions.remap[Game.gameScene
								.getFacing()][3];
					} else if ((keys & 2) != 0) {
						teleportDirection = Directions.remap[Game.gameScene
								.getFacing()][2];
					} else if ((keys & 1) != 0) {
						teleportDirection = Directions.remap[Game.gameScene
								.getFacing()][0];
					} else if ((keys & 4) != 0) {
						teleportDirection = Directions.remap[Game.gameScene
								.getFacing()][1];
					}
					// Cursor stepping over pathCoords. Even entries are rows and odd entries are cols,
					// in steps of 2. It first looks for a corner in the same row one column over.
					// If there is none, it takes any corner in the next column, so the cursor
					// still moves when rows do not line up.
					if (teleportDirection == 3) {
						for (int j = 1; j < pathCoords.length; j += 2)
							if ((pathCoords[(j - 1)] == pathCoords[this.pathIndex])
									&& (pathCoords[j] == pathCoords[(this.pathIndex + 1)] + 2)) {
								i = 1;
								pathIndex = (j - 1);

								int targetTileX = pathCoords[(this.pathIndex + 1)] - 1 >> 1;
								int targetTileY = pathCoords[this.pathIndex] - 4 >> 1;

								Game.gameScene.moveToCell(targetTileX, targetTileY);

								break;
							}
						if (i == 0)
							for (int j = 1; j < pathCoords.length; j += 2) {
								if (pathCoords[j] == pathCoords[(this.pathIndex + 1)] + 2) {
									pathIndex = (j - 1);

									int targetTileX = pathCoords[(this.pathIndex + 1)] - 1 >> 1;
									int targetTileY = pathCoords[this.pathIndex] - 4 >> 1;

									Game.gameScene.moveToCell(targetTileX, targetTileY);

									break;
								}
							}
					} else if (teleportDirection == 2) {
						for (int j = 1; j < pathCoords.length; j += 2)
							if ((pathCoords[j] > -1) && (pathCoords[(j - 1)] == pathCoords[this.pathIndex])
									&& (pathCoords[j] == pathCoords[(this.pathIndex + 1)] - 2)) {
								i = 1;
								pathIndex = (j - 1);

								int targetTileX = pathCoords[(this.pathIndex + 1)] - 1 >> 1;
								int targetTileY = pathCoords[this.pathIndex] - 4 >> 1;

								Game.gameScene.moveToCell(targetTileX, targetTileY);

								break;
							}
						if (i == 0)
							for (int j = 1; j < pathCoords.length; j += 2) {
								if ((pathCoords[j] > -1)
										&& (pathCoords[j] == pathCoords[(this.pathIndex + 1)] - 2)) {
									pathIndex = (j - 1);

									int targetTileX = pathCoords[(this.pathIndex + 1)] - 1 >> 1;
									int targetTileY = pathCoords[this.pathIndex] - 4 >> 1;

									Game.gameScene.moveToCell(targetTileX, targetTileY);
									break;
								}
							}
					} else if (teleportDirection == 0) {
						for (int j = 0; j < pathCoords.length; j += 2)
							if ((pathCoords[j] > -1)
									&& (pathCoords[(j + 1)] == pathCoords[(this.pathIndex + 1)])
									&& (pathCoords[j] == pathCoords[this.pathIndex] - 2)) {
								i = 1;
								pathIndex = j;

								int targetTileX = pathCoords[(this.pathIndex + 1)] - 1 >> 1;
								int targetTileY = pathCoords[this.pathIndex] - 4 >> 1;

								Game.gameScene.moveToCell(targetTileX, targetTileY);

								break;
							}
						if (i == 0)
							for (int j = 0; j < pathCoords.length; j += 2) {
								if ((pathCoords[j] > -1)
										&& (pathCoords[j] == pathCoords[this.pathIndex] - 2)) {
									pathIndex = j;

									int targetTileX = pathCoords[(this.pathIndex + 1)] - 1 >> 1;
									int targetTileY = pathCoords[this.pathIndex] - 4 >> 1;

									Game.gameScene.moveToCell(targetTileX, targetTileY);
									break;
								}
							}
					} else if (teleportDirection == 1) {
						for (int j = 0; j < pathCoords.length; j += 2)
							if ((pathCoords[j] > -1)
									&& (pathCoords[(j + 1)] == pathCoords[(this.pathIndex + 1)])
									&& (pathCoords[j] == pathCoords[this.pathIndex] + 2)) {
								i = 1;
								pathIndex = j;

								int targetTileX = pathCoords[(this.pathIndex + 1)] - 1 >> 1;
								int targetTileY = pathCoords[this.pathIndex] - 4 >> 1;

								Game.gameScene.moveToCell(targetTileX, targetTileY);

								break;
							}
						if (i == 0)
							for (int j = 0; j < pathCoords.length; j += 2) {
								if ((pathCoords[j] > -1)
										&& (pathCoords[j] == pathCoords[this.pathIndex] + 2)) {
									pathIndex = j;

									int targetTileX = pathCoords[(this.pathIndex + 1)] - 1 >> 1;
									int targetTileY = pathCoords[this.pathIndex] - 4 >> 1;

									Game.gameScene.moveToCell(targetTileX, targetTileY);
									break;
								}
							}
					}
					Game.gameScene.setPlayerFacing(angleBetween(player.col, player.row, pathCoords[this.pathIndex],
							pathCoords[(this.pathIndex + 1)]));

					// Fire input is read only while no shot is in flight; once moveStarted is set,
					// later frames run the else branch, which steps the projectile in mapObjects[0]
					// until that slot becomes null.
					if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
						// The shot starts from the player, 20 pixels up in y, and goes to the
						// selected corner. A ranged attack flies flat (offset 0) as a burst
						// object, after first switching the scene to its state 4; otherwise the
						// object is thrown in an arc lifted by 40 pixels. The item's power becomes
						// the projectile's timer, which triggerAt uses as damage.
						if (!hud.isFinished()) {
							int facing = directionBetween(player.col,
									player.row, pathCoords[this.pathIndex],
									pathCoords[(this.pathIndex + 1)], 0);

							int start = quadrantOf(player.col, player.row,
									pathCoords[this.pathIndex], pathCoords[(this.pathIndex + 1)]);
							if (isRangedAttack) {
								Game.gameScene.moveToCell(player.row - 1 >> 1, player.col - 4 >> 1);

								drainPending();

								Game.gameScene.setState(4);

								drainPending();

								player.castSpell(start);

								Game.gameScene.setShotPath(player.row - 4 >> 1, player.col - 1 >> 1, pathCoords[(this.pathIndex + 1)] - 4 >> 1,
										pathCoords[this.pathIndex] - 1 >> 1);

								buildCurve(player.row * 20, player.col
										* 20 - 20, pathCoords[(this.pathIndex + 1)] * 20, pathCoords[this.pathIndex] * 20, 0, facing);

								spawnTrap(player.col, player.row, pathCoords[this.pathIndex], pathCoords[(this.pathIndex + 1)], true);
							} else {
								Game.gameScene.moveToCell(player.row - 1 >> 1, player.col - 4 >> 1);

								drainPending();

								player.castSpell(start);

								Game.gameScene.setShotPath(player.row - 4 >> 1, player.col - 1 >> 1, pathCoords[(this.pathIndex + 1)] - 4 >> 1,
										pathCoords[this.pathIndex] - 1 >> 1);
								buildCurve(player.row * 20, player.col
										* 20 - 20,
										pathCoords[(this.pathIndex + 1)] * 20, pathCoords[this.pathIndex] * 20, 40, facing);

								spawnTrap(player.col, player.row, pathCoords[this.pathIndex], pathCoords[(this.pathIndex + 1)], false);
							}

							mapObjects[0].timer = ItemTable.items[player.deck
									.current()].power;
							moveStarted = true;
						}
					} else if ((keys & 0x100) != 0) {
						if (!hud.isFinished()) {
							Game.gameScene.setPlayerFacing(Game.gameScene.getPlayerDirection());

							if (ItemTable.items[selectedItem]
									.behaviour == 27) {
								Player2.reset();
							}
							Game.gameScene.moveToCursor();
							nextState = 7;
							hud.clearCostPreview();
						}
					}
				} else {
					// mapObjects[0] holds the projectile while it is in flight. The action cost is
					// charged, and the item consumed, only after the slot is empty again, so a
					// shot is never charged twice.
					if (mapObjects[0] != null) {
						player.updateState(0);
						// Effect 3 items explode with action 3, which ends the hit monsters'
						// turns; other items use action 4, which also pushes those monsters away.
						if (ItemTable.items[player.deck
								.current()].effect == 3)
							advanceTrap(3);
						else {
							advanceTrap(4);
						}

					} else {
						if (updateTurn()) {
							return;
						}
						player.turnPhase -= 1;
						player.accumulateHitTime(ItemTable.items[player.deck.current()]
								.cost);
						delaySpent += ItemTable.items[player.deck.current()]
								.cost;
						player.deck.removeCurrent();
						hud.closeMenu();

						if (player.deck.count() != 0) {
							hud.showItemActions(player.deck.current());
						} else {
							hud.closeMenu();
						}

						if (scriptTriggered()) {
							runScriptStep();
						} else if ((player.turnPhase == 0) || (player.deck.count() == 0)) {
							nextState = 15;
						} else {
							nextState = 7;
						}
						hud.clearCostPreview();
					}
				}
				Game.currentCanvas.repaint();
				break;
			// Movement. The camera glides ahead of the player in the facing direction, at 2 pixels
			// per path point in Player2.mode 7 and 5 otherwise. After the player steps, placed
			// objects are checked against the player, objects of types 22 and 23 are updated, and
			// pickups are collected.
			case 13:
				if (Player2.mode == 7)
					glideToSide(player.posX, player.posY, player.facing,
							2);
				else {
					glideToSide(player.posX, player.posY, player.facing,
							5);
				}
				if (((keys & 0x100) != 0) && (!hud.isFinished())) {
					// Back ends movement while no step has been taken. Otherwise it undoes the
					// move: an object left armed on the previous cell is disarmed, and the
					// view snaps back.
					if ((player.stepsLeft == player.speed)
							|| ((Player2.mode == 3) && (player.savedSteps == player.speed))) {
						player.restoreState();
						updateVisibility(10);
						nextState = 7;
						hud.clearCostPreview();
						if (player.deck.count() != 0) {
							hud.showItemActions(player.deck.current());
						} else {
							hud.closeMenu();
						}
					} else if (!player.attacking) {
						for (int i = 1; i < 5; i++) {
							if ((mapObjects[i] != null) && (mapObjects[i].visible)
									&& (mapObjects[i].paused)) {
								if ((player.homeRow == mapObjects[i].tileY)
										&& (player.homeCol == mapObjects[i].tileX)) {
									mapObjects[i].paused = false;
								}
							}
						}
						player.restoreState();
						snapToSide(player.posX, player.posY,
								player.facing);
						cameraPath = null;
						busy = false;
						updateVisibility(10);
						Game.currentCanvas.repaint();
					}
				} else if (((keys & 0x40) != 0) && (!player.animating)
						&& (!hud.isFinished())) {
					nextState = 22;
					Game.gameScene.faceDirection(true);
				} else if ((keys & 0x20) != 0) {
					// Bit 0x20 depends on Player2.mode. Mode 3 stops guarding, but only where the
					// cell lacks flag 0x20. Mode 2 charges and alerts monsters that can see the
					// player's cell. Other modes start guarding.
					if (Player2.mode == 3) {
						if ((tileFlags[player.col][player.row] & 0x20) == 0) {
							player.stopGuard();
							refreshView();
						}
					} else if (Player2.mode == 2) {
						player.startCharge();
						alertFromSound(player.col, player.row);
					} else {
						player.startGuard();
						refreshView();
					}
					Game.currentCanvas.repaint();
				}

				player.updateState(keys);

				// Placed objects arm (paused is set) once the player has left the cell they sit
				// on. When the player's scene position reaches an armed object, the player is set
				// on its cell, the object explodes, movement ends, and the player is marked as
				// attacking.
				for (int i = 1; i < 5; i++) {
					if ((mapObjects[i] != null) && (mapObjects[i].visible)) {
						if (mapObjects[i].paused) {
							if ((Game.gameScene.getPlayerX() == Game.gameScene
									.getObjectX(mapObjects[i].getState()))
									&& (Game.gameScene.getPlayerY() == Game.gameScene
											.getObjectY(mapObjects[i].getState()))) {
								player.posY = mapObjects[i].tileX * 20;

								player.posX = mapObjects[i].tileY * 20;

								mapObjects[i].release();

								triggerAt(mapObjects[i].tileX,
										mapObjects[i].tileY, 1,
										mapObjects[i].timer, 4);
								Game.soundPlayer.play(0, 9, 0);
								Game.vibrate(200);
								player.stepsLeft = 0;
								player.attacking = true;
								player.recomputeDistances();
							}

						} else if ((player.homeRow == mapObjects[i].tileY)
								&& (player.homeCol == mapObjects[i].tileX) && (((player.row != mapObjects[i].tileY) || (player.col != mapObjects[i].tileX)))) {
							mapObjects[i].paused = true;
						}
					}
				}
				updateTraps();

				// A visible pickup at the player's scene position is hidden and recorded. Its id
				// goes into Game.collectedPickups while the stored count is below the number of
				// spots, and its reward code goes into collectedItems.
				for (int i = 5; i < mapObjects.length; i++) {
					if ((mapObjects[i] != null) &&
							(mapObjects[i].visible) && (mapObjects[i].typeCode == 32) && (Game.gameScene.getPlayerX() == Game.gameScene.getObjectX(mapObjects[i].getState())) && (Game.gameScene.getPlayerY() == Game.gameScene.getObjectY(mapObjects[i].getState()))) {
						mapObjects[i].visible = false;
						Game.gameScene.removeObject(mapObjects[i].getState());
						for (int ii = 0; ii < this.pickupSpots[levelIndex].length; ii++) {
							if ((this.pickupSpots[levelIndex][ii][1] == player.row)
									&& (this.pickupSpots[levelIndex][ii][0] == player.col)) {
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
									new StringBuffer().append(Game.strings[545]).append(" ").append(Game.strings[ItemTable.items[this.pickupSpots[levelIndex][ii][2]].nameIndex]).toString();
								}

								if (((Integer) Game.collectedPickups[(levelIndex - 6)].firstElement()).intValue() < this.pickupSpots[levelIndex].length) {
									Game.collectedPickups[(levelIndex - 6)].addElement(new Integer(this.pickupSpots[levelIndex][ii][3]));
								}
								this.collectedItems.addElement(new Integer(
										this.pickupSpots[levelIndex][ii][2]));

								player.attacking = true;
							}
						}

					}

				}

				if ((!player.animating) && (Player2.mode != 6)
						&& (Player2.mode != 7)) {
					player.setFacing(player.facing);
				}

				// Confirm ends movement and moves on to state 14, but only in Player2.mode 1, 2 or
				// 3 and not in the middle of a step.
				if ((((keys & 0x10) != 0) || ((keys & 0x200) != 0))
						&& (!hud.isFinished())) {
					if ((!player.animating)
							&& ((Player2.mode == 1)
									|| (Player2.mode == 3) || (Player2.mode == 2))) {
						nextState = 14;
					}
					Game.currentCanvas.repaint();
				}

				if ((scriptTriggered()) && (!player.animating))
					runScriptStep();
				break;
			// Post-move action. The camera follows and animations finish first. The player may
			// then grab a monster, turn with a single direction bit, go back to moving with 0x100,
			// or confirm to pay the move card's cost and end the action.
			case 14: {
				glideToSide(player.posX, player.posY, player.facing,
						5);

				player.updateState(0);
				if ((!player.animating) && (updateTurn())) {
					return;
				}
				int ii = 0;

				if ((player.attackEnded) || (player.animating)) {
					player.canGrab = false;
				} else {
					player.canGrab = false;
					// Grabbing needs a living monster exactly two grid units away, within reach in
					// the facing direction, and not in state 4. It is not allowed in Player2 modes 2
					// and 3.
					if ((Player2.mode != 2)
							&& (Player2.mode != 3))
						for (int i = 0; i < monsters.length; i++) {
							if (monsters[i].alive) {
								if ((distance(player.col, player.row,
										monsters[i].tileY, monsters[i].tileX) == 2)
										&& (canMoveToward(
												player.col, player.row,
												monsters[i].tileY, monsters[i].tileX,
												player.facing))
										&& (monsters[i].orders != 4)) {
									player.canGrab = true;
									ii = i;
									break;
								}
							}
						}
				}
				// A grab gives the monster orders (30, 0, 4), pulls it in the player's facing and
				// starts the player's skill. Monsters with ranged set are not grabbed, though the
				// sound still plays.
				if ((keys & 0x20) != 0) {
					if (player.canGrab) {
						Game.soundPlayer.play(0, 15, 3);
						Game.vibrate(200);
						Game.vibrate(200);
						if (!monsters[ii].ranged) {
							player.canGrab = false;
							monsters[ii].setOrders(30, 0, 4);
							monsters[ii].moveTo(player.facing, ii, true);
							Game.vibrate(200);
							player.startSkill(ii);
						}
					}

					Game.currentCanvas.repaint();
				} else if ((player.animating) || (!scriptTriggered())) {
					if (Player2.mode != 2) {
						player.setFacing(keys);
						// Facing changes only when exactly one direction bit is set, so diagonal
						// combinations are ignored.
						if ((keys == 1) || (keys == 4) || (keys == 2) || (keys == 8)) {
							Game.gameScene.setPlayerFacing(mapFacing(keys));
						}
					}
				} else
					runScriptStep();
				updateVisibility(10);
				if ((keys & 0x100) != 0) {
					Game.gameScene.setInputLocked(false);
					nextState = 13;
				} else if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					player.accumulateHitTime(ItemTable.items[player.deck.current()]
							.cost);
					delaySpent += ItemTable.items[player.deck.current()]
							.cost;
					player.turnPhase -= 1;
					player.deck.removeCurrent();

					if (player.deck.count() != 0) {
						hud.showItemActions(player.deck.current());
					} else {
						hud.closeMenu();
					}
					if ((player.turnPhase == 0) || (player.deck.count() == 0))
						nextState = 15;
					else {
						nextState = 7;
					}
					hud.clearCostPreview();
				} else if ((keys & 0x40) != 0) {
					nextState = 22;
					Game.gameScene.faceDirection(true);
				}

				break;
			}
			// Turn menu. Option 1 ends the turn, adding 4 delay when turnPhase still equals
			// readyPhase. Option 2 opens the text pages of state 17, option 5 opens the quit
			// confirmation, and the other options only play a sound here. Bit 0x100 returns to the
			// deck while phases remain.
			case 15:
				hud.visible = true;

				if (!hud.isFinished()) {
					int option = hud.updateMenu();

					if ((((keys & 0x10) != 0) || ((keys & 0x200) != 0))) {
						switch (option) {
						case 1:
							Game.soundPlayer.play(0, 12, 0);
							if (player.turnPhase == player.readyPhase) {
								player.delay += 4;
								delaySpent += 4;
							}
							nextState = 23;
							hud.visible = false;
							player.deck.clearCursor();
							break;
						case 2:
							Game.soundPlayer.play(0, 12, 0);
							nextState = 17;
							hud.visible = false;
							break;
						case 4:
							Game.soundPlayer.play(0, 13, 0);
							break;
						case 8:
							Game.soundPlayer.play(0, 13, 0);
							break;
						case 3:
							Game.soundPlayer.play(0, 12, 0);
							break;
						case 6:
							Game.soundPlayer.play(0, 13, 0);
							break;
						case 5:
							Game.soundPlayer.play(0, 12, 0);
							hud.setTitleKey(483);
							nextState = 25;
							hud.visible = false;
						}
					} else if (((keys & 0x100) != 0) && (player.turnPhase > 0)) {
						if (option != 0) {
							if (player.deck.count() != 0) {
								hud.showItemActions(player.deck.current());
								nextState = 7;
								hud.visible = false;
							} else {
								hud.closeMenu();
							}
						}
					} else if ((keys & 0x40) != 0) {
						nextState = 22;
						hud.visible = false;
						Game.gameScene.faceDirection(true);
					}

				}

				Game.currentCanvas.repaint();
				break;
			// Text pages: bits 2 and 8 change page, bits 1 and 4 scroll, and 0x100 returns to the
			// previous state.
			case 17:
				if ((keys & 2) != 0) {
					hud.previousPage();
				} else if ((keys & 8) != 0) {
					hud.nextPage();
				} else if ((keys & 1) != 0) {
					hud.scrollTextUp();
				} else if ((keys & 4) != 0) {
					hud.scrollTextDown();
				} else if ((keys & 0x100) != 0) {
					nextState = previousState;
				}
				Game.currentCanvas.repaint();
				break;
			// Stage summary. Confirm continues through state 3, which loads the next level, and
			// 0x100 goes to the quit confirmation.
			case 18:
				if ((keys & 1) != 0) {
					hud.scrollStatsUp();
				} else if ((keys & 4) != 0) {
					hud.scrollStatsDown();
				} else if ((keys & 0x100) != 0) {
					hud.setTitleKey(483);
					nextState = 25;
				} else if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					nextState = 3;
				}

				Game.currentCanvas.repaint();
				break;
			// Monster turn. A monster that has used its move takes its next action; once
			// actionMode reaches 0, play returns to the scheduler in state 23. While a monster is
			// ready, each sub-step moves it, sets off placed objects it reaches, keeps the camera
			// on it if it is visible, and runs its shot.
			case 20:
				if ((keys & 0x100) != 0) {
					if (++Game.difficulty > 3) {
						Game.difficulty = 1;
					}
					Game.gameScene.setGameSpeed(Game.difficulty);
					Game.gameScene.restartCameraMove();
					Game.currentCanvas.repaint();
				} else if ((!busy)
						|| ((monsters[activeActorIndex].actionPoints != monsters[activeActorIndex].speed) && (!monsters[activeActorIndex].hasActed))) {
					// Game.difficulty, which runs 1 to 3, sets how many monster sub-steps run per frame.
					// The Back key in states 20 and 23 cycles this speed.
					for (int i = 0; i < Game.difficulty; i++) {
						// Sub-steps also run while the camera is still moving, once the monster
						// has started spending action points without having acted.
						if ((!monsters[activeActorIndex].readyToAct)
								&& (!monsters[activeActorIndex].shooting)) {
							if (updateTurn()) {
								return;
							}
							if (((isLoaded) && (System
									.currentTimeMillis()
									- lastActionTime > 1200L))
									|| (!isLoaded)) {
								isLoaded = false;
								if (monsters[activeActorIndex].alive) {
									// Each action uses up one actionMode and one card, and action
									// points are refilled to 3 for the next move.
									monsters[activeActorIndex].actionMode--;
									monsters[activeActorIndex].deck.advance();
									monsters[activeActorIndex].deck.removeCurrent();
								}
								if (monsters[activeActorIndex].actionMode <= 0) {
									nextState = 23;
									break;
								}

								monsters[activeActorIndex].actionPoints = 3;
								monsters[activeActorIndex].readyToAct = true;
							}
						} else {
							// A walking monster that shares a cell with a visible map object sets
							// it off. Its action points are reset to 0 so it stops on that trigger.
							for (int i1 = 1; i1 < 5; i1++) {
								if ((mapObjects[i1] != null)
										&& (mapObjects[i1].visible)
										&& (!mapObjects[i1].removed)) {
									if ((Game.gameScene
											.getEnemyX(monsters[activeActorIndex]
													.getIndex()) == Game.gameScene
											.getObjectX(mapObjects[i1].getState()))
											&& (Game.gameScene
													.getEnemyY(monsters[activeActorIndex]
															.getIndex()) == Game.gameScene
													.getObjectY(mapObjects[i1]
															.getState()))) {
										mapObjects[i1].release();

										triggerAt(mapObjects[i1].tileX,
												mapObjects[i1].tileY, 1,
												mapObjects[i1].timer, 4);
										Game.soundPlayer.play(0, 9, 0);
										Game.vibrate(200);
										monsters[activeActorIndex].actionPoints = 0;
									}
								}
							}

							player.updateState(0);
							monsters[activeActorIndex].update();
							monsters[activeActorIndex].updatePosition();
							updateTraps();

							// The camera follows the acting monster only while updateVisibility
							// marks it visible; otherwise the camera returns to the player.
							if (!monsters[activeActorIndex].hasSound)
								planPath(player.posX, player.posY, 20);
							else {
								centerOnPoint(
										monsters[activeActorIndex].posX,
										monsters[activeActorIndex].posY);
							}
							if (monsters[activeActorIndex].shooting) {
								// A shooting monster creates the projectile once, when mapObjects[0]
								// is empty. Later frames advance it, and shooting is cleared only
								// after the slot empties again.
								if (mapObjects[0] == null) {
									if (!busy) {
										int facing = directionBetween(
												monsters[activeActorIndex].tileY,
												monsters[activeActorIndex].tileX,
												player.col, player.row, 0);

										buildCurve(monsters[activeActorIndex].tileX * 20, monsters[activeActorIndex].tileY * 20 - 10, player.row * 20,
												player.col * 20, 0, facing);

										spawnTrap(monsters[activeActorIndex].tileY,
												monsters[activeActorIndex].tileX,
												player.col, player.row, true);
										mapObjects[0].timer = monsters[activeActorIndex].shotDamage;
									}
								}

								else {
									advanceTrap(4);
									if (mapObjects[0] == null) {
										monsters[activeActorIndex].shooting = false;
									}
								}
							}
						}
					}
				}
				break;
			// Free look. Each held direction strafes the scene and scrolls 12 pixels per frame.
			// Bit 0x40 or 0x100 returns to the previous state, gliding the camera back toward the
			// player unless that state was 7 or 15.
			case 22:
				if (!busy) {
					boolean flag = false;
					if ((keys & 8) != 0 && !hud.isFinished()) {
						Game.gameScene.strafe(3);
						moveDeltaX = (64 + 32);
						scrollBy(moveDeltaX >> 3, 0);
						flag = true;
					}
					if ((keys & 2) != 0 && !hud.isFinished()) {
						Game.gameScene.strafe(2);
						moveDeltaX = -(64 + 32);
						scrollBy(-(-moveDeltaX >> 3), 0);
						flag = true;
					}
					if ((keys & 4) != 0 && !hud.isFinished()) {
						Game.gameScene.strafe(1);
						moveDeltaY = (64 + 32);
						scrollBy(0, moveDeltaY >> 3);
						flag = true;
					}
					if ((keys & 1) != 0 && !hud.isFinished()) {
						Game.gameScene.strafe(0);
						moveDeltaY = -(64 + 32);
						scrollBy(0, -(-moveDeltaY >> 3));
						flag = true;
					}
					if (!flag) {
						moveDeltaX = 0;
						moveDeltaY = 0;
					}
					moveDX = 0;
					moveDY = 0;
					if (((keys & 0x40) != 0 || (keys & 0x100) != 0)
							&& !hud.isFinished()) {
						if (previousState != 7 && previousState != 15) {
							animating = true;
							glideToSide(player.posX, player.posY,
									player.facing, 20);
						}
						nextState = previousState;
						Game.gameScene.faceDirection(false);
					}
				}
				break;
			// Scheduler. The head's delay is the time left until it acts, so that delay is
			// subtracted from the player and from every monster, which brings the head to 0. For
			// example, with the player at delay 6 and a monster at 8, 6 is taken from both,
			// leaving 0 and 2, and the player acts.
			case 23: {
				Coords actor = (Coords) turnQueue.firstElement();

				if (actor.delay > 0) {
					int damage = actor.delay;

					// While the alarm runs and no monster sees the player, the alarm target drops
					// by three per delay unit: alarmTimer 60 with delay 8 gives 60 - 24 = 36. At 0
					// or below the alarm ends.
					if ((alarmTimer > 0) && (!updateMonsters())) {
						alertCooldown = alarmTimer - damage * 3;

						if (alertCooldown <= 0) {
							setAlarm(false);
						}
					}

					player.delay -= damage;

					// The findSlot(15) slot timer counts delay units, and the item is removed when
					// it runs out.
					int slot = player.findSlot(15);
					int targetIdx = (slot == -1) ? -1 : player.slotItems[slot];

					if (targetIdx != -1) {
						player.slotTimers[slot] -= damage;

						if (player.slotTimers[slot] <= 0) {
							player.slotTimers[slot] = 0;
							player.removeSlot(slot);
						}
					}

					for (int m = 0; m < monsters.length; m++) {
						monsters[m].delay -= damage;
					}
				}
				// A player at 0 delay is moved to the front, so the player wins ties with
				// monsters.
				if (player.delay <= 0) {
					turnQueue.removeElement(player);
					turnQueue.insertElementAt(player, 0);
					actor = player;
				}

				if ((actor instanceof Player2)) {
					nextState = 5;
					Game.gameScene.setSelected(-1);
					Game.gameScene.moveToCursor();
				} else {
					// A monster's turn starts by drawing two cards and advancing once. State
					// 20 then consumes one action per step.
					Monster other = (Monster) turnQueue.firstElement();
					other.deck.fillSelected(2);
					other.deck.advance();
					nextState = 20;
					if (currentState != 28)
						Game.gameScene.selectEnemy(other.getIndex());
				}
				break;
			}
			case 24:
				if (((keys & 0x100) != 0) || ((keys & 0x10) != 0)
						|| ((keys & 0x200) != 0)) {
					if (!hud.isFinished()) {
						nextState = 7;
						hud.clearCostPreview();
					}
				}
				break;
			// Quit confirmation. When coming from the summary in mode 0 below level 14, progress
			// is advanced and saved as state 3 would do. Then a pending unlock goes to
			// Game.targetState 5, demo builds go to state 29, and everything else goes to 4. Bit
			// 0x100 returns to the previous state.
			case 25:
				if (keys != 0) {
					showMenu = false;
				}

				if (((keys & 0x10) != 0) || ((keys & 0x200) != 0)) {
					if ((previousState == 18) && (mode == 0)
							&& (levelIndex < 14)) {
						if (Game.demoMode == 0) {
							Game.unlockedMissions = (++levelIndex);
							if (Game.unlockedMissions >= GameResources.missions.length) {
								Game.unlockedMissions = (GameResources.missions.length - 1);
							}
						} else if ((Game.demoMode != 0) && (levelIndex < 6)) {
							Game.unlockedMissions = (++levelIndex);
							if (Game.unlockedMissions >= GameResources.missions.length) {
								Game.unlockedMissions = (GameResources.missions.length - 1);
							}
						}
						Game.saveGame();
						Game.restockPacks();
					}
					if (Game.unlockPending && Game.demoMode == 0) {
						Game.targetState = 5;
					} else if (Game.demoMode != 0) {
						nextState = 29;
					} else {
						Game.targetState = 4;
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
					hud.nextMessage();
					if (hud.areMessagesDone())
						nextState = previousState;
					Game.currentCanvas.repaint();
				} else if ((keys & 0x100) != 0) {
					hud.finishMessages();
					nextState = previousState;
				}
				break;
			// Demo end screen. Bit 0x100 leaves. In demoMode 2, bit 0x200 asks the platform to
			// open Game.demoUrl and destroys the MIDlet when platformRequest returns true.
			case 29:
				if ((keys & 0x100) != 0) {
					Game.targetState = 4;
				} else if (((keys & 0x200) != 0) && (Game.demoMode == 2)) {
					boolean success = false;
					try {
						Game.exitRequested = true;
						success = Game.midlet.platformRequest(Game.demoUrl);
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
		// The camera path advances once every frame, after the current state has run.
		advancePath();
	}

	/**
	 * Runs the entry steps of the state being entered. handlingEvent stays set while this runs.
	 * Every path clears it except entering 13 with the camera still busy, which keeps the
	 * transition pending.
	 */
	private void handleStateChange(int state) {
		handlingEvent = true;
		switch (state) {
		case 4:
			if (!failSoundPlayed)
				Game.soundPlayer.play(1, 5, 0);
			failSoundPlayed = true;
			break;

		// Entering state 5 starts the camera path to the player and ends the player's previous
		// turn.
		case 5:
			planPath(player.posX, player.posY, 20);
			player.endTurn();
			break;

		// Entering 7 restores the 200-pixel margin and forces a fresh camera path to the player.
		case 7:
			hud.slideIn();
			hud.showItemActions(((player.deck.current())));
			cameraPath = null;
			busy = false;
			cameraX = 200;
			cameraY = 200;
			animating = true;
			planPath(player.posX, player.posY, 20);
			handlingEvent = false;
			showMenu = false;
			return;

		// With no break here, entering 8 also runs the state 9 steps, and entering 10 also runs
		// the state 24 step.
		case 8:
			hud.slideOut();
			handlingEvent = false;
		case 9:
			hud.startSelecting();
			hud.slideOut();
			break;

		case 10:
			hud.slideOut();
			handlingEvent = false;
		case 24:
			hud.slideOut();
			break;

		case 11:
			// monster selection
			hud.slideOut();
			// The indices of visible monsters are collected. With none visible, targetingObjects is set
			// and targetIndices keeps its old value.
			int[] ai = new int[monsters.length];
			int i = 0;
			player.targetingObjects = false;
			for (int j = 0; j < monsters.length; j++)
				if (monsters[j].hasSound) {
					ai[i] = j;
					i++;
				}
			if (i > 0) {
				player.targetIndices = new int[i];
				for (int j = 0; j < i; j++)
					player.targetIndices[j] = ai[j];
			} else {
				player.targetingObjects = true;				
			}
			// assist summoning
			int k = 0;
			// Paused map objects from any slot, placed or level, become the object targets. When
			// none are paused, objectIndices is not rewritten; handleAction set it to null when
			// state 11 was last left.
			int[] ai1 = new int[mapObjects.length];
			for (int l = 0; l < mapObjects.length; l++)
				if (mapObjects[l] != null && mapObjects[l].paused) {
					ai1[k] = l;
					k++;
				}
			if (k > 0) {

				player.objectIndices = new int[k];

				for (int i1 = 0; i1 < k; i1++)
					player.objectIndices[i1] = ai1[i1];
			}
			player.targetSlotIndex = 0;
			player.timedOut = false;
			player.attack();
			planPath(player.posX, player.posY, 20);
			handlingEvent = false;
			Game.gameScene.setMode(4, -1);
			confirmSelect = false;
			return;

		case 12:
			moveStarted = false;
			break;

		// The move range comes from the item for behaviour 0 cards, and is 3 otherwise.
		// Re-entering from 14, 22 or 1 keeps the current range.
		case 13:
			if (currentState == 7)
				hud.slideOut();
			if (currentState == 14 || currentState == 22 || currentState == 1) {
			} else {
				if (ItemTable.items[player.deck.current()].behaviour == 0)
					player.setRange(ItemTable.items[player.deck.current()].range);
				else
					player.setRange(3);
			}
			updateVisibility(10);
			refreshView();
			if (busy)
				advancePath();
			else
				handlingEvent = false;
			return;

		// Entering the menu stops the sound and slides the HUD out, unless coming from free look
		// or the text pages. It then recentres the camera on the player.
		case 15:
			Game.soundPlayer.stop();
			if (currentState != 22 && currentState != 17)
				hud.slideOut();
			animating = true;
			planPath(player.posX, player.posY, 20);
			hud.showMainMenu();
			break;

		case 17:
			hud.loadText(539);
			break;

		case 18:
			if (mode == 0 && !unlocksGranted)
				grantUnlocks();
			handlingEvent = false;
			return;

		// The monster's action budget is refreshed only when it is used up. The camera path step
		// grows with difficulty, so at difficulty 3 a 120-pixel move takes 120 / 60 + 1 = 3
		// points.
		case 20:
			activeActorIndex = ((Monster) turnQueue.firstElement()).owner;
			if (monsters[activeActorIndex].actionMode <= 0)
				monsters[activeActorIndex].updateTurn();
			planPath(monsters[activeActorIndex].posX, monsters[activeActorIndex].posY, 20*Game.difficulty);
			handlingEvent = false;
			if (currentState != 28) {
				Game.gameScene.selectedIndex = activeActorIndex;
			}
			return;

		// Entering free look refreshes visibility with range 10 and recentres on the player. The
		// HUD slides out unless coming from 13, 14 or 15.
		case 22:
			if (currentState != 13 && currentState != 14 && currentState != 15)
				hud.slideOut();
			updateVisibility(10);
			moveDX = 0;
			moveDY = 0;
			animating = true;
			planPath(player.posX, player.posY, 20);
			break;

		case 26:
			cooldown = 40;
			break;

		default:
			break;
		}
		handlingEvent = false;
	}

	/**
	 * Runs the exit steps of the state being left. Every case clears cancelTransition, and every
	 * exit updates the player's state and repaints the canvas.
	 */
	private void handleAction(int action)
	{
		cancelTransition = true;
		switch(action)
		{
			case 1: 
				hud.clearMessages();
				cancelTransition = false;
				break;

			// Leaving state 3 after reset loads the next level, always in mode 0.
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

			// Leaving 7 removes the margin, so scrolling is clamped to the map while other states
			// run.
			case 7: 
				cameraX = 0;
				cameraY = 0;
				showMenu = false;
				cancelTransition = false;
				break;
				
			case 11: 
				// player center
				centerOnPoint(player.posX, player.posY);
				player.setFacing(player.facing);
				player.targetIndices = null;
				player.objectIndices = null;
				cancelTransition = false;
				break;

			// The music resumes unless play is moving to or from the quit confirmation or the text
			// pages. When the turn ends (state 23), the player is requeued by delay; insertByDelay
			// needs a non-empty queue, so a lone player is simply added back.
			case 15: 
				if(nextState != 25 && currentState != 25 && currentState != 17 && nextState != 17)
				Game.soundPlayer.play(1, GameResources.missionMusic[levelIndex], -1);
				hud.closeMenu();
				if(nextState == 23)
				{
					Game.gameScene.inputLocked = false;
					if(lastItem != -1)
					{
						if(ItemTable.items[lastItem].behaviour == 10)
						lastItem = -1;
						nextState = 5;
					} else
					{
						turnQueue.removeElement(player);
						if(turnQueue.isEmpty())
						{
							turnQueue.addElement(player);
							
						} else
						{
						
							insertByDelay(player);
						}
					}
				}
				cancelTransition = false;
				break;

			case 17: 
				hud.clearText();
				cancelTransition = false;
				break;

			// A living monster that finished its turn moves from the head to its place by delay.
			// Dead monsters were already removed by updateTurn.
			case 20: 
				if(nextState == 23 && monsters[activeActorIndex].alive)
				{
					Monster li = (Monster)turnQueue.firstElement();
					turnQueue.removeElementAt(0);
					insertByDelay(li);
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
		player.updateState(0);
		Game.currentCanvas.repaint();
	}

	// keeps the turn queue ordered by delay and renumbers the entries
	private void insertByDelay(Coords unit) {
		int delay = unit.delay;
		Coords first = (Coords) turnQueue.firstElement();
		turnQueue.trimToSize();
		// This is an insertion by delay, and turnOrder then numbers every entry from 1. A tie
		// goes after existing entries with the same key. The list must not be empty, or
		// firstElement throws.
		if (delay < first.delay) {
			turnQueue.insertElementAt(unit, 0);
			unit.turnOrder = 1;
		} else {
			// With delays [3, 5, 5, 9], a unit with delay 5 goes in before the 9, at index 3 with
			// turnOrder 4.
			int j;
			for (j = 0; j < turnQueue.size(); j++) {
				Coords entry = (Coords) turnQueue.elementAt(j);
				if (delay < entry.delay) {
					turnQueue.insertElementAt(unit, j);
					unit.turnOrder = j + 1;
					break;
				}
				entry.turnOrder = j + 1;
			}

			if (j == turnQueue.size()) {
				turnQueue.addElement(unit);
				unit.turnOrder = j + 1;
			}
		}
		// the entries behind the inserted one move down a place too
		for (int k = 0; k < turnQueue.size(); k++)
			((Coords) turnQueue.elementAt(k)).turnOrder = k + 1;
	}

	/**
	 * Scrolls by dx, dy pixels. offsetX is kept between -cameraX and gridWidth * 20 - screenWidth
	 * + cameraX, and offsetY likewise; movement cut off at an edge goes into moveDX or moveDY.
	 * With gridWidth 45 and cameraX 0, the right limit is 900 - 176 = 724, so scrolling 10 from
	 * 720 stops at 724 with 6 kept in moveDX.
	 */
	private void scrollBy(int dx, int dy) {
		if (dx > 0) {
			// Leftover movement recorded on the opposite side is used up before the offset moves.
			if (moveDX < -cameraX) {
				moveDX += dx;
				if (moveDX > 0) {
					offsetX += moveDX;
					moveDX = 0;
				}
			} else {
				offsetX += dx;
				int k;
				if ((k = (offsetX - (gridWidth * 20 - screenWidth + cameraX))) > 0) {
					moveDX += k;
					offsetX -= k;
				}
			}
		} else if (dx < 0) {
			if (moveDX > cameraX) {
				moveDX += dx;
				if (moveDX < 0) {
					offsetX += moveDX;
					moveDX = 0;
				}
			} else {
				offsetX += dx;
				if (offsetX < -cameraX) {
					moveDX += offsetX;
					offsetX = (short) -cameraX;
				}
			}
		}
		if (dy > 0) {
			if (moveDY < -cameraY) {
				moveDY += dy;
				if (moveDY > 0) {
					offsetY += moveDY;
					moveDY = 0;
				}
			} else {
				offsetY += dy;
				int l;
				if ((l = (offsetY - (gridHeight * 20 - viewHeight + cameraY))) > 0) {
					moveDY += l;
					offsetY -= l;
				}
			}

		} else if (dy < 0) {
			if (moveDY > cameraY) {
				moveDY += dy;
				if (moveDY < 0) {
					offsetY += moveDY;
					moveDY = 0;
				}
			} else {
				offsetY += dy;
				if (offsetY < -cameraY) {
					moveDY += offsetY;
					offsetY = (short) -cameraY;
				}
			}
		}
		// refreshView runs after every scroll, so the buffer and draw list follow the new offset.
		refreshView();
	}

	/**
	 * Scrolls so that x sits 20 pixels left of the view centre and y sits at the centre; this is
	 * the same point planPath treats as the current position. With offsetX 0, x = 300 scrolls by
	 * 300 - 88 + 20 = 232.
	 */
	private void centerOnPoint(int x, int y) {
		moveDX = 0;
		moveDY = 0;
		x = x - offsetX - ((((screenWidth)) >> 1));
		x += 20;
		y = y - offsetY - ((((viewHeight)) >> 1));
		scrollBy(x, y);
	}

	/**
	 * Centres the view ahead of (i, j) in facing k: 60 pixels up for 1, 20 down for 4, 40 right
	 * for 8 and 40 left for 2. Other facings do nothing.
	 */
	private void snapToSide(int i, int j, int k) {
		moveDX = 0;
		moveDY = 0;
		switch (k) {
		case 1:
			centerOnPoint(i, j - 60);
			return;

		case 4:
			centerOnPoint(i, j + 20);
			return;

		case 8:
			centerOnPoint(i + 40, j);
			return;

		case 2:
			centerOnPoint(i - 40, j);
			return;

		default:
			return;
		}
	}

	/**
	 * Uses the same offsets as snapToSide, but moves there through a camera path with step l
	 * instead of jumping.
	 */
	private void glideToSide(int i, int j, int k, int l) {
		moveDX = 0;
		moveDY = 0;
		switch (k) {
		case 2:
			planPath(i - 40, j, l);
			return;

		case 1:
			planPath(i, j - 60, l);
			return;

		case 4:
			planPath(i, j + 20, l);
			return;

		case 8:
			planPath(i + 40, j, l);
			return;

		default:
			return;
		}
	}

	// builds a line of camera positions from the current view centre to (x, y), one entry per step pixels
	private void planPath(int x, int y, int step) {
		// The current position is the point centerOnPoint targets: 20 pixels left of the view
		// centre, at the centre vertically.
		int l = offsetX + ((((screenWidth)) >> 1)) - 20;
		int i1 = offsetY + ((((viewHeight)) >> 1));
		// These four checks only act when the view already lies beyond an edge plus its margin.
		// They shift the target and clamp it to the centred position allowed at that edge.
		if (offsetX < -cameraX)
			if ((x = (x + -cameraX + offsetX)) < cameraX + ((((screenWidth)) >> 1)) - 20)
				x = cameraX + ((((screenWidth)) >> 1)) - 20;
		if (offsetY < -cameraY)
			if ((y = (y + -cameraY + offsetY)) < cameraY + ((((viewHeight)) >> 1)))
				y = cameraY + ((((viewHeight)) >> 1));
		if (offsetX + screenWidth > gridWidth * 20 + cameraX)
			if ((x = (x - (offsetX + screenWidth - gridWidth * 20 - cameraX))) + screenWidth
					- ((((screenWidth)) >> 1)) > gridWidth * 20 + cameraX - 20)
				x = gridWidth * 20 + cameraX - ((((screenWidth)) >> 1)) - 20;
		if (offsetY + viewHeight > gridHeight * 20 + cameraY)
			if ((y = (y - (offsetY + viewHeight - gridHeight * 20 - cameraY))) + viewHeight
					- ((((viewHeight)) >> 1)) > gridHeight * 20 + cameraY)
				y = gridHeight * 20 + cameraY - ((((viewHeight)) >> 1));
		int j1 = x - l;
		int k1 = y - i1;
		int l1 = Math.abs(j1);
		int i2 = Math.abs(k1);
		// The view is already at the target, so there is nothing to animate, but the view is still
		// refreshed.
		if (l1 == 0 && i2 == 0) {
			refreshView();
			return;
		}
		if (!animating && x == pathEndX && y == pathEndY)

			return;
		int signX = sign(j1);
		int signY = sign(k1);
		int j2 = i2 >> 1;
		int k2 = l1 >> 1;
		int l2 = l;
		int i3 = i1;
		// A Bresenham walk along the longer axis, one pixel per iteration, with k2 or j2 carrying
		// the error of the shorter axis. For a move of 100 by 40 pixels at step 20, x is the
		// longer axis and there are 6 slots.
		if (l1 >= i2) {
			// There are l1/step + 1 slots so that the last one can always hold the exact target,
			// which is set after the loop. Example: l1 = 100, step = 20 gives 6 slots, with slot 5
			// forced to (x, y).
			cameraPath = new short[l1 / step + 1][2];
			for (int j3 = 0; j3 < l1; j3++) {
				k2 += i2;
				if (k2 >= l1) {
					k2 -= l1;
					i3 += signY;
				}
				l2 += signX;
				// A point is stored every step/2 pixels but indexed by j3/step, so the second write in
				// each step-pixel span overwrites the first. With step = 20 it writes at 0 and 10 into
				// slot 0, then at 20 and 30 into slot 1.
				if (j3 % (step > 1 ? (step >> 1) : 1) == 0) {
					cameraPath[j3 / step][0] = (short) l2;
					cameraPath[j3 / step][1] = (short) i3;
				}
			}

		} else {
			cameraPath = new short[i2 / step + 1][2];
			for (int k3 = 0; k3 < i2; k3++) {
				j2 += l1;
				if (j2 >= i2) {
					j2 -= i2;
					l2 += signX;
				}
				i3 += signY;
				if (k3 % (step > 1 ? (step >> 1) : 1) == 0) {
					cameraPath[k3 / step][0] = (short) l2;
					cameraPath[k3 / step][1] = (short) i3;
				}
			}

		}
		// The final slot is forced to the exact target, pathEndX and pathEndY record it for the
		// repeat check, and busy starts the playback.
		if (cameraPath != null) {
			cameraStep = 0;
			cameraPath[cameraPath.length - 1][0] = (short) x;
			cameraPath[cameraPath.length - 1][1] = (short) y;
			pathEndX = x;
			pathEndY = y;
			animating = false;
			busy = true;
		}
	}

	/**
	 * Moves the view to the next path point each frame. When the path ends it also clears
	 * hasPendingEvent, which releases update from a script camera move.
	 */
	private void advancePath() {
		if (busy) {
			centerOnPoint(cameraPath[cameraStep][0], cameraPath[cameraStep][1]);
			cameraStep++;
			if (cameraStep >= cameraPath.length) {
				cameraStep = 0;
				busy = false;
				cameraPath = null;
				hasPendingEvent = false;
			}
		}
	}

	/**
	 * Updates everything that depends on the scroll offset: the visible tile range, the tile
	 * buffer, the actors' screen positions, and the depth-sorted draw list.
	 */
	private void refreshView() {
		// For example, offsetX 10 gives tiles 0 to (176 + 10) / 20 + 1 = 10, and offsetX 250 gives
		// tiles 11 to 11 + 8 + 2 = 21, capped at the last map column.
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
		player.updateScreenPos();
		for (int i = 0; i < monsters.length; i++)
			monsters[i].updatePosition();
		if (bgImage == null)
			bgImage = Image.createImage(bufferWidth, bufferHeight);
		if (bufferGraphics == null)
			bufferGraphics = new Painter(bgImage.getGraphics());
		updateGroundState();
		// Offsets left of or above the map round down to the tile they show, so -5 gives -1.
		int tileX = offsetX < 0 ? (offsetX - 19) / 20 : offsetX / 20;
		int tileY = offsetY < 0 ? (offsetY - 19) / 20 : offsetY / 20;
		// redraw the buffer columns that scrolled into view
		if (tileX != lastTileX) {
			int from;
			int end;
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
		// Buffer origin of the view: offsetX 250 with a 200-pixel buffer gives 50, and a negative
		// offset such as -30 gives 200 - 30 = 170.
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
		// The player, and the top and bottom tiles in the rows around it, are drawn only when the
		// player is inside the view bounds.
		if (player.posX >= viewLeft && player.posX <= viewRight
				&& player.posY >= viewTop && player.posY <= viewBottom) {
			insertSorted(player);
			int l = player.posY / 20;
			int m = player.posX / 20;
			for (int k = l - 2; k < l + 2; k++) {
				for (int i1 = m - 1; i1 < m + 3; i1++)
					if (k > 0 && k < gridHeight && i1 > 0 && i1 < gridWidth) {
						// Top tiles sort by (row + height nibble + 1) * 20, so a tile in row 10
						// with nibble 2 gets depth 260. Bottom tiles use 10000, the largest depth
						// used here.
						if (topTiles[k][i1] != -1)
							insertSorted(new Coords(i1 * 20, k * 20, (k + (tileFlags[k][i1] & 0xf) + 1)
									* 20, topTiles[k][i1]));
						// While the player moves (state 13, or free look entered from it) with the
						// ground shifted, bottom tiles near the player are left out here; they are
						// added around each footprint cell below instead.
						if (((currentState != 13 && (currentState != 22 || previousState != 13))
								|| !levelLoaded)
								&& bottomTiles[k][i1] != -1)
							insertSorted(new Coords(i1 * 20, k * 20, 10000,
									bottomTiles[k][i1]));
					}

			}

			if ((currentState == 13 || nextState == 13
					|| (currentState == 22 && previousState == 13))
					&& levelLoaded && player.distanceMap != null) {
				for (int j1 = 0; j1 < player.distanceMap.length; j1++) {
					for (int k1 = 0; k1 < player.distanceMap[j1].length; k1++)
						if (player.distanceMap[j1][k1][0] > -2) {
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

		// Monsters use their bmpX, bmpY, bmpWidth and bmpHeight as extra slack on the left, right,
		// top and bottom of the view bounds.
		for (int i = 0; i < monsters.length; i++)
			if (monsters[i].posX >= viewLeft
					- monsters[i].bmpX
					&& monsters[i].posX <= viewRight
					+ monsters[i].bmpY
					&& monsters[i].posY >= viewTop
					- monsters[i].bmpWidth
					&& monsters[i].posY <= viewBottom
					+ monsters[i].bmpHeight) {
				insertSorted(monsters[i]);
				addTilesNear(monsters[i]);
			}

		// Index 0 of mapObjects is never drawn here. Kind 91 is only drawn when activeScript[0][0] is 0 or
		// 1.
		for (int i = 1; i < mapObjects.length; i++)
			if (mapObjects[i] != null
					&& mapObjects[i].posX >= viewLeft
							- mapObjects[i].cooldown
							&& mapObjects[i].posX <= viewRight
							&& mapObjects[i].posY >= viewTop
									- mapObjects[i].duration
									&& mapObjects[i].posY <= viewBottom)
				if (mapObjects[i].typeCode == 91) {
					if (activeScript[0][0] == 0 || activeScript[0][0] == 1) {
						insertSorted(mapObjects[i]);
						addTilesNear(mapObjects[i]);
					}
				} else {
					insertSorted(mapObjects[i]);
					addTilesNear(mapObjects[i]);
				}
	}

	/**
	 * Adds the top and bottom tiles in a five by five block around the sprite: rows -2 to +2 and
	 * columns -1 to +3 of its tile.
	 */
	private void addTilesNear(Coords sprite) {

			int l = sprite.posY / 20;
			int m = sprite.posX / 20;
			for (int k = l - 2; k < l + 3; k++) {
				for (int i1 = m - 1; i1 < m + 4; i1++)
					if (k > 0 && k < gridHeight && i1 > 0 && i1 < gridWidth) {
						if (topTiles[k][i1] != -1)
							insertSorted(new Coords(i1 * 20, k * 20, (k + (tileFlags[k][i1] & 0xf) + 1)
									* 20, topTiles[k][i1]));
						if (bottomTiles[k][i1] == -1)
							continue;
						insertSorted(new Coords(i1 * 20, k * 20, 10000,
								bottomTiles[k][i1]));
					}
			}

	}

	/**
	 * Maps a tile to its wrapped cell in bgImage: x 12 with 10 tiles across lands at pixel 40, and
	 * x -3 lands at (10 - 3) * 20 = 140. Only cells outside the map are painted here, in colour 0.
	 */
	private static void redrawTile(int x, int y) {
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

	/**
	 * Tracks when the player is next to a bottom tile. Stepping onto such a cell, or onto the one
	 * before it on the first index, shifts all bottom tiles up and queues a move. Once none of the
	 * 2 by 2 cells at and before the player has one, the shift is undone. The queued-move flag
	 * makes the two calls alternate.
	 */
	private void updateGroundState() {
		if (!player.hasQueuedMove) {
			if (bottomTiles[player.col][player.row] != -1) {
				setLight(true);
				player.queueMove(player.col, player.row);
			} else if (((player.col - 1 > 0) && bottomTiles[player.col - 1][player.row] != -1)) {
				setLight(true);
				player.queueMove(player.col - 1, player.row);
			}
		}
		if (player.hasQueuedMove)
			if (bottomTiles[player.col][player.row] == -1
					&& bottomTiles[player.col - 1][player.row] == -1
					&& bottomTiles[player.col - 1][player.row + 1] == -1
					&& bottomTiles[player.col][player.row + 1] == -1) {
				setLight(false);
				player.hasQueuedMove = false;
			}
	}

    /**
     * Shifts every positive bottom tile index up or down by one and redraws those inside the
     * buffer's tile window. Calls must alternate between true and false for the indices to return
     * to their file values.
     */
    private void setLight(boolean brighten) {
        for (int row = 0; row < bottomTiles.length; row++) {
            for (int col = 0; col < bottomTiles[row].length; col++) {
                if (bottomTiles[row][col] > 0) {
                    if (brighten) {
                        bottomTiles[row][col]++;
                    } else {
                        bottomTiles[row][col]--;
                    }
                    if (col >= lastTileX && col < lastTileX + tilesAcross && row >= lastTileY && row < lastTileY + tilesDown) {
                        redrawTile(col, row);
                    }
                }
            }
        }
        levelLoaded = brighten;
    }

    /**
     * Dominant direction from one point to another, as a bit: 4 when positive dx is larger, 1 when
     * negative dx is, 8 for positive dy and 2 for negative dy. Ties go to 8 or 2, except dx
     * positive with dy negative, which gives 4. For example, (0, 0) to (3, 1) gives 4. Equal
     * points get a random bit, 1 << randomInRange(0, 3).
     */
    public static int quadrantOf(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        if (dx == 0 && dy == 0) {
            return 1 << randomInRange(0, 3);
        }
        return dx >= 0 ? dy >= 0 ? dx > dy ? 4 : 8 : -dy > dx ? 2 : 4 : dy >= 0 ? -dx > dy ? 1 : 8 : -dx > (-dy) ? 1 : 2;
    }

    /**
     * Turns a grid offset into a facing angle for the scene. Straight offsets give 450, 270, 180
     * or 360. Other offsets look up Trig.atanTable at (|dx| - 1) * 24 + (|dy| - 1), treat the
     * value as radians, convert it to degrees and fold it by quadrant. Any exception, such as an
     * index past the end of the table, returns 1.
     */
    public static int angleBetween(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        if (dx == 0) {
            return dy > 0 ? 450 : 270;
        } else if (dy == 0) {
            return dx < 0 ? 180 : 360;
        } else {
            try {
                double angle = Trig.atanTable[((absDx - 1) * 24) + (absDy - 1)];
                int degrees = (int) ((angle * 180.0d) / 3.14159265d);
                int shifted = degrees + 180;
                if (dx < 0) {
                    if (dy < 0) {
                        return shifted;
                    } else {
                        return 360 - shifted;
                    }
                } else if (dy < 0) {
                    return 180 - shifted;
                } else {
                    return degrees + 360;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
    }

    /**
     * Like quadrantOf, but exact diagonals return the sum of the two bits: dx 2, dy 2 gives 12; dx
     * 2, dy -2 gives 6; dx -2, dy 2 gives 9; and dx -2, dy -2 gives 3. A zero offset gives 2.
     */
    private static int directionBetween(int x, int y, int targetX, int targetY, int dummy) {
        int dx = targetX - x;
        int dy = targetY - y;
        if (dx > 0) {
            if (dy > 0) {
                if (dx >= dy && dx <= dy) {
                    return 12;
                }
                return dx > dy ? 4 : 8;
            } else if (dy < 0) {
                if ((-dx) >= dy && (-dx) <= dy) {
                    return 6;
                }
                return -dy > dx ? 2 : 4;
            } else {
                return 4;
            }
        } else if (dx < 0) {
            if (dy > 0) {
                if ((-dx) >= dy && (-dx) <= dy) {
                    return 9;
                }
                return -dx > dy ? 1 : 8;
            } else if (dy >= 0) {
                return 1;
            } else {
                if ((-dx) >= (-dy) && (-dx) <= (-dy)) {
                    return 3;
                }
                return -dx > (-dy) ? 1 : 2;
            }
        } else if (dy > 0) {
            return 8;
        } else {
            return 2;
        }
    }

    private static int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    // Walks the line between two cells until a wall stops it and stores every even-offset
    // corner passed on the way into out as x/y pairs (-1 marks a free slot).
    private static void traceLine(int startX, int startY, int endX, int endY, int[] out) {
        int x = startX;
        int y = startY;
        int dy = endY - startY;
        int dx = endX - startX;
        int absDy = Math.abs(dy);
        int absDx = Math.abs(dx);
        int signDy = sign(dy);
        int signDx = sign(dx);
        // For exact diagonals, both the start and the end shift by one on the first index when dx
        // is negative, and on the second index when dy is positive. hasClearLine shifts in the
        // same way, so both walk the same cells.
        if (absDy == absDx) {
            if (signDx < 0) {
                x--;
                endX--;
            }
            if (signDy > 0) {
                y++;
                endY++;
            }
        }
        int lastX = x;
        int lastY = y;
        int stepDy = endY - y;
        int stepDx = endX - x;
        int spanY = Math.abs(stepDy);
        int spanX = Math.abs(stepDx);
        int stepY = sign(stepDy);
        int stepX = sign(stepDx);
        int errorX = spanX >> 1;
        int errorY = spanY >> 1;
        while (x != endX || y != endY) {
            if (spanY >= spanX) {
                if ((errorY += spanX) >= spanY) {
                    errorY -= spanY;
                    x += stepX;
                }
                y += stepY;
            } else {
                if ((errorX += spanY) >= spanX) {
                    errorX -= spanX;
                    y += stepY;
                }
                x += stepX;
            }
            boolean diagonal = false;
            if (y != lastY && x != lastX) {
                diagonal = true;
            }
            // Crossing on the first index checks bits 1 and 4 of the two edge cells, and crossing
            // on the second index checks bits 2 and 8; these are the same bit pairs findPath reads
            // from blockFlags. On a diagonal step, lastX is updated only after the second-index
            // check, so that check uses the old first-index cell.
            if (x != lastX) {
                if (stepX < 0) {
                    if (x + 1 >= gridHeight || (edgeFlags[x + 1][lastY] & 1) != 0 || (edgeFlags[x][y] & 4) != 0) {
                        return;
                    }
                } else if (stepX > 0 && (x - 1 < 0 || (edgeFlags[x - 1][lastY] & 4) != 0 || (edgeFlags[x][y] & 1) != 0)) {
                    return;
                }
                if (!diagonal) {
                    lastX = x;
                }
            }
            if (y != lastY) {
                if (stepY < 0) {
                    if (y + 1 >= gridWidth || (edgeFlags[lastX][y + 1] & 2) != 0 || (edgeFlags[x][y] & 8) != 0) {
                        return;
                    }
                } else if (stepY > 0 && (y - 1 < 0 || (edgeFlags[lastX][y - 1] & 8) != 0 || (edgeFlags[x][y] & 2) != 0)) {
                    return;
                }
                lastY = y;
                if (diagonal) {
                    lastX = x;
                }
            }
            // Snaps the current cell to a corner at an even offset from the start. It tries the
            // cell itself, then one back on y, then one back on y and one forward on x, then one
            // forward on x. From start (10, 7), the cell (11, 8) snaps to (12, 7).
            int cornerY = y;
            int cornerX = x;
            boolean onCorner = false;
            if ((y - startY & 1) == 0 && (x - startX & 1) == 0) {
                onCorner = true;
            } else if ((y - 1 - startY & 1) == 0 && (x - startX & 1) == 0) {
                cornerY--;
                onCorner = true;
            } else if ((y - 1 - startY & 1) == 0 && (x + 1 - startX & 1) == 0) {
                cornerY--;
                cornerX++;
                onCorner = true;
            } else if ((y - startY & 1) == 0 && (x + 1 - startX & 1) == 0) {
                cornerX++;
                onCorner = true;
            }
            // The start corner is never stored, and a corner already present ends the search, so
            // out holds each corner once, in the order first reached.
            if (onCorner && (cornerY != startY || cornerX != startX)) {
                for (int slot = 0; slot < out.length; slot += 2) {
                    if (out[slot] == -1) {
                        out[slot] = cornerX;
                        out[slot + 1] = cornerY;
                        slot = out.length;
                    } else if (out[slot] == cornerX && out[slot + 1] == cornerY) {
                        slot = out.length;
                    }
                }
            }
        }
    }

    /**
     * A cone test plus a line test. dir must be the quadrant the target lies in; then the target
     * is reachable if either of two lines from cells next to the start reaches it without crossing
     * a wall. From (10, 7) to (6, 7) with dir 1, it tries (9, 7) to (6, 7) and (9, 8) to (6, 8).
     */
    public static boolean canMoveToward(int x, int y, int targetX, int targetY, int dir) {
        int dy = targetY - y;
        int dx = targetX - x;
        int absDy = Math.abs(dy);
        int absDx = Math.abs(dx);
        // On exact diagonals a single line from the start itself is tested.
        if (absDy == absDx) {
            switch (dir) {
                case 1:
                    if (dx >= 0 || absDy > absDx) {
                        return false;
                    }
                    break;
                case 2:
                    if (dy >= 0 || absDx > absDy) {
                        return false;
                    }
                    break;
                case 4:
                    if (dx <= 0 || absDy > absDx) {
                        return false;
                    }
                    break;
                case 8:
                    if (dy <= 0 || absDx > absDy) {
                        return false;
                    }
                    break;
                default:
                    return false;
            }
            return hasClearLine(x, y, targetX, targetY);
        }
        switch (dir) {
            case 1:
                if (dx >= 0 || absDy > absDx) {
                    return false;
                }
                if (hasClearLine(x - 1, y, targetX, targetY) || hasClearLine(x - 1, y + 1, targetX, targetY + 1)) {
                    return true;
                }
                return false;
            case 2:
                if (dy >= 0 || absDx > absDy) {
                    return false;
                }
                if (hasClearLine(x, y, targetX, targetY) || hasClearLine(x - 1, y, targetX - 1, targetY)) {
                    return true;
                }
                return false;
            case 4:
                if (dx <= 0 || absDy > absDx) {
                    return false;
                }
                if (hasClearLine(x, y, targetX - 1, targetY) || hasClearLine(x, y + 1, targetX - 1, targetY + 1)) {
                    return true;
                }
                return false;
            case 8:
                if (dy <= 0 || absDx > absDy) {
                    return false;
                }
                if (hasClearLine(x, y + 1, targetX, targetY) || hasClearLine(x - 1, y + 1, targetX - 1, targetY)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    // Returns whether the line between two cells crosses no wall edge.
    public static boolean hasClearLine(int startX, int startY, int endX, int endY) {
        int x = startX;
        int y = startY;
        int dy = endY - startY;
        int dx = endX - startX;
        int absDy = Math.abs(dy);
        int absDx = Math.abs(dx);
        int signDy = sign(dy);
        int signDx = sign(dx);
        if (absDy == absDx) {
            if (signDx < 0) {
                x--;
                endX--;
            }
            if (signDy > 0) {
                y++;
                endY++;
            }
        }
        int lastX = x;
        int lastY = y;
        int stepDy = endY - y;
        int stepDx = endX - x;
        int spanY = Math.abs(stepDy);
        int spanX = Math.abs(stepDx);
        int stepY = sign(stepDy);
        int stepX = sign(stepDx);
        int errorX = spanX >> 1;
        int errorY = spanY >> 1;
        // Uses the same stepping and wall checks as traceLine, but answers true or false instead
        // of collecting corners. A zero-length line counts as clear.
        while (x != endX || y != endY) {
            if (spanY >= spanX) {
                if ((errorY += spanX) >= spanY) {
                    errorY -= spanY;
                    x += stepX;
                }
                y += stepY;
            } else {
                if ((errorX += spanY) >= spanX) {
                    errorX -= spanX;
                    y += stepY;
                }
                x += stepX;
            }
            boolean diagonal = false;
            if (y != lastY && x != lastX) {
                diagonal = true;
            }
            if (x != lastX) {
                if (stepX < 0) {
                    if (x + 1 >= gridHeight || (edgeFlags[x + 1][lastY] & 1) != 0 || (edgeFlags[x][y] & 4) != 0) {
                        return false;
                    }
                } else if (stepX > 0 && (x - 1 < 0 || (edgeFlags[x - 1][lastY] & 4) != 0 || (edgeFlags[x][y] & 1) != 0)) {
                    return false;
                }
                if (!diagonal) {
                    lastX = x;
                }
            }
            if (y != lastY) {
                if (stepY < 0) {
                    if (y + 1 >= gridWidth || (edgeFlags[lastX][y + 1] & 2) != 0 || (edgeFlags[x][y] & 8) != 0) {
                        return false;
                    }
                } else if (stepY > 0 && (y - 1 < 0 || (edgeFlags[lastX][y - 1] & 8) != 0 || (edgeFlags[x][y] & 2) != 0)) {
                    return false;
                }
                lastY = y;
                if (diagonal) {
                    lastX = x;
                }
            }
        }
        return true;
    }

    /**
     * Fills out with the grid corners reachable in the facing that windowsList belongs to. Corners
     * on the lines to the far point (index 3) and to the two outer corners (0 and 6) come first;
     * the four inner points are then appended if canMoveToward reaches them. Offsets are doubled,
     * so facing 4 from (10, 7) traces to (18, 7), (14, 3) and (14, 11).
     */
    public static void fillVisibleCorners(int[][] windowsList, int[] out, int x, int y, int dir) {
        if (windowsList == null) {
            return;
        }
        try {
            for (int index = 0; index < out.length; index++) {
                out[index] = -1;
            }
            traceLine(x, y, x + (windowsList[3][0] << 1), y + (windowsList[3][1] << 1), out);
            traceLine(x, y, x + (windowsList[0][0] << 1), y + (windowsList[0][1] << 1), out);
            traceLine(x, y, x + (windowsList[6][0] << 1), y + (windowsList[6][1] << 1), out);
            // count is the first free int index after the traced corners. A full out array throws
            // here, and the catch keeps whatever was already written.
            int count = 0;
            while (out[count] != -1) {
                count++;
            }
            if (canMoveToward(x, y, x + (windowsList[1][0] << 1), y + (windowsList[1][1] << 1), dir)) {
                out[count] = x + (windowsList[1][0] << 1);
                out[count + 1] = y + (windowsList[1][1] << 1);
                count += 2;
            }
            if (canMoveToward(x, y, x + (windowsList[2][0] << 1), y + (windowsList[2][1] << 1), dir)) {
                out[count] = x + (windowsList[2][0] << 1);
                out[count + 1] = y + (windowsList[2][1] << 1);
                count += 2;
            }
            if (canMoveToward(x, y, x + (windowsList[4][0] << 1), y + (windowsList[4][1] << 1), dir)) {
                out[count] = x + (windowsList[4][0] << 1);
                out[count + 1] = y + (windowsList[4][1] << 1);
                count += 2;
            }
            if (canMoveToward(x, y, x + (windowsList[5][0] << 1), y + (windowsList[5][1] << 1), dir)) {
                out[count] = x + (windowsList[5][0] << 1);
                out[count + 1] = y + (windowsList[5][1] << 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks every living monster within range, by Manhattan distance, to step toward (targetX,
     * targetY). When sightOnly is false, monsters that are already attacking are left alone.
     */
    public static void alertMonstersNear(int x, int y, int targetX, int targetY, int range, boolean sightOnly) {
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].alive && distance(x, y, monsters[i].tileY, monsters[i].tileX) <= range && (sightOnly || !monsters[i].attacking)) {
                monsters[i].requestStep(targetX, targetY);
            }
        }
    }

    /**
     * A monster is checked when it is alive, not under orders 0, 3 or 4, and within 8 grid units.
     * If isOnRoute, the player is seen: a type 9 monster raises the alarm and alerts monsters
     * within 12, and others refresh a running alarm to 100. During an alarm, monsters that canSee
     * the player close in or start attacking, unless findSlot(15) finds an item or Player2.mode is
     * 3 or 7.
     */
    public static boolean updateMonsters() {
        boolean playerVisible = false;
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].alive && monsters[i].orders != 3 && monsters[i].orders != 4 && monsters[i].orders != 0 && distance(player.col, player.row, monsters[i].tileY, monsters[i].tileX) <= 8) {
                boolean wasAlerted = monsters[i].attacking;
                if (monsters[i].isOnRoute()) {
                    playerVisible = true;
                    if (monsters[i].type == 9) {
                        setAlarm(true);
                        alertMonstersNear(monsters[i].tileY, monsters[i].tileX, player.col, player.row, 12, true);
                    } else if (alarmTimer > 0) {
                        alertCooldown = 100;
                    }
                }
                // isFrozen is set when a monster switches to attacking during this check.
                if (!wasAlerted && monsters[i].attacking) {
                    player.isFrozen = true;
                }
                if (alertCooldown > 0) {
                    int invisSlot = player.findSlot(15);
                    int invisItem = invisSlot != -1 ? player.slotItems[invisSlot] : -1;
                    if (invisItem == -1 && Player2.mode != 3 && Player2.mode != 7 && monsters[i].canSee(player.col, player.row)) {
                        if (monsters[i].attacking) {
                            monsters[i].requestStep(player.col, player.row);
                        } else {
                            monsters[i].requestAttack(player.col, player.row);
                        }
                    }
                }
            }
        }
        // A cell with flag 64 raises the alarm directly, without the sound or an alarmCount
        // increase, unless Player2.mode is 3 or 5.
        if ((tileFlags[player.col][player.row] & 64) == 64 && Player2.mode != 5 && Player2.mode != 3) {
            alarmTimer = 100;
            alertCooldown = 100;
            alertMonstersNear(player.col, player.row, player.col, player.row, 12, true);
        }
        // Being seen removes the item found by findSlot(11).
        if (playerVisible && player.findSlot(11) != -1) {
            player.removeSlot(player.findSlot(11));
        }
        return playerVisible;
    }

    /**
     * Monsters that can see (x, y) start attacking that cell, except while findSlot(15) finds an
     * item. States 11 and 13 call this for their noisy actions.
     */
    private static void alertFromSound(int x, int y) {
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].alive) {
                int invisSlot = player.findSlot(15);
                int invisItem = invisSlot != -1 ? player.slotItems[invisSlot] : -1;
                if (invisItem == -1 && monsters[i].canSee(x, y)) {
                    System.out.println("set Caution from sound/knock");
                    monsters[i].requestAttack(x, y);
                }
            }
        }
    }

    /**
     * Sets hasSound on each living monster that is within range and inside the player's facing
     * cone; paint and state 11 then treat it as visible. Dead monsters keep their old flag. Map
     * objects use a fixed range of 10. Returns true if anything is visible.
     */
    public static boolean updateVisibility(int range) {
        boolean playerVisible = false;
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].alive) {
                if (distance(player.col, player.row, monsters[i].tileY, monsters[i].tileX) <= range && canMoveToward(player.col, player.row, monsters[i].tileY, monsters[i].tileX, player.facing)) {
                    monsters[i].hasSound = true;
                    playerVisible = true;
                } else {
                    monsters[i].hasSound = false;
                }
            }
        }
        for (int i = 0; i < mapObjects.length; i++) {
            // Null or inactive mapObjects are skipped and keep their last visible flag.
            if (mapObjects[i] == null || !mapObjects[i].active) {
            } else if (distance(player.col, player.row, mapObjects[i].tileX, mapObjects[i].tileY) <= 10 && canMoveToward(player.col, player.row, mapObjects[i].tileX, mapObjects[i].tileY, player.facing)) {
                mapObjects[i].visible = true;
                playerVisible = true;
            } else {
                mapObjects[i].visible = false;
            }
        }
        return playerVisible;
    }

    /**
     * Manhattan distance in grid units: (10, 7) to (6, 9) is 4 + 2 = 6.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        return Math.abs(y1 - y2) + Math.abs(x1 - x2);
    }

    // A* search that steps two cells at a time; returns the path from the goal back
    // towards the start, or null when there is none.
    public static int[][] findPath(int startX, int startY, int goalX, int goalY, boolean avoidPlayer) {
        Hashtable open = new Hashtable();
        Hashtable closed = new Hashtable();
        Accumulator start = new Accumulator();
        Accumulator goal = new Accumulator();
        int key = 0;
        start.y = startY;
        start.x = startX;
        // Uses += on a fresh node, which gives goalY as long as y starts at 0.
        goal.y += goalY;
        goal.x = goalX;
        start.cost = 0;
        int distance = distance(startX, startY, goalX, goalY);
        start.estimate = distance;
        start.parent = null;
        start.recalculate();
        // A start equal to the goal returns null, the same result as when there is no path.
        if (distance == 0) {
            return null;
        }
        // Nodes are keyed by (x << 8) + y, so keys stay unique while y is below 256.
        open.put(new Integer((start.x << 8) + start.y), start);
        while (!open.isEmpty()) {
            // The open list is scanned in full each time for the node with the lowest total.
            int lowest = 10000;
            Enumeration elements = open.elements();
            while (elements.hasMoreElements()) {
                Accumulator candidate = (Accumulator) elements.nextElement();
                if (candidate.total < lowest) {
                    lowest = candidate.total;
                    key = (candidate.x << 8) + candidate.y;
                }
            }
            Integer currentKey = new Integer(key);
            Accumulator current = (Accumulator) open.get(currentKey);
            open.remove(currentKey);
            closed.put(currentKey, current);
            if (current.y == goal.y && current.x == goal.x) {
                // Each step costs 2 in cost, so cost >> 1 is the number of steps; the path holds
                // that many cells starting at the goal and following parent links, which leaves out
                // the start cell itself.
                int size = current.cost >> 1;
                // From (10, 7) to (10, 11), the goal has cost 4, so the path is [[10, 11], [10,
                // 9]].
                int[][] path = new int[size][2];
                for (int step = 0; step < path.length; step++) {
                    path[step][0] = current.x;
                    path[step][1] = current.y;
                    current = current.parent;
                }
                return path;
            }
            for (int direction = 0; direction < 4; direction++) {
                boolean blocked = false;
                boolean occupied = false;
                key = 0;
                Accumulator neighbour = new Accumulator();
                neighbour.y = current.y;
                neighbour.x = current.x;
                switch (direction) {
                    case 0:
                        if (neighbour.y - 2 >= 0 && (blockFlags[neighbour.x][neighbour.y] & 2) == 0) {
                            if (neighbour.y - 2 >= 0 && (blockFlags[neighbour.x][neighbour.y - 2] & 16) != 0) {
                                occupied = true;
                            }
                        } else {
                            blocked = true;
                        }
                        neighbour.y -= 2;
                        break;
                    case 1:
                        if (neighbour.y + 1 < gridWidth && (blockFlags[neighbour.x][neighbour.y + 1] & 8) == 0) {
                            if (neighbour.y + 2 < gridWidth && (blockFlags[neighbour.x][neighbour.y + 2] & 16) != 0) {
                                occupied = true;
                            }
                        } else {
                            blocked = true;
                        }
                        neighbour.y += 2;
                        break;
                    case 2:
                        if (neighbour.x + 2 < gridHeight && (blockFlags[neighbour.x][neighbour.y] & 4) == 0) {
                            if (neighbour.x + 2 < gridHeight && (blockFlags[neighbour.x + 2][neighbour.y] & 16) != 0) {
                                occupied = true;
                            }
                        } else {
                            blocked = true;
                        }
                        neighbour.x += 2;
                        break;
                    case 3:
                        if (neighbour.x - 1 >= 0 && (blockFlags[neighbour.x - 1][neighbour.y] & 1) == 0) {
                            if (neighbour.x - 2 >= 0 && (blockFlags[neighbour.x - 2][neighbour.y] & 16) != 0) {
                                occupied = true;
                            }
                        } else {
                            blocked = true;
                        }
                        neighbour.x -= 2;
                        break;
                    default:
                        break;
                }
                if (avoidPlayer && neighbour.y == player.row && neighbour.x == player.col) {
                    blocked = true;
                }
                if (occupied) {
                    for (int m = 0; m < monsters.length; m++) {
                        if (monsters[m].tileY == neighbour.x && monsters[m].tileX == neighbour.y) {
                            if (monsters[m].hitPoints > 0) {
                                monsters[m].fleeing = true;
                            }
                            break;
                        }
                    }
                }
                if (!blocked && !occupied) {
                    Integer neighbourKey = new Integer((neighbour.x << 8) + neighbour.y);
                    if (!closed.containsKey(neighbourKey)) {
                        int remaining = distance(neighbour.x, neighbour.y, goal.x, goal.y);
                        neighbour.cost += current.cost + 2;
                        neighbour.estimate = remaining;
                        neighbour.parent = current;
                        neighbour.recalculate();
                        Accumulator existing = (Accumulator) open.get(neighbourKey);
                        if (existing == null) {
                            open.put(neighbourKey, neighbour);
                        } else if (neighbour.cost < existing.cost) {
                            open.remove(neighbourKey);
                            open.put(neighbourKey, neighbour);
                        }
                    }
                }
            }
        }
        return null;
    }

    public static int randomInRange(int min, int max) {
        return min + (Math.abs(new Random().nextInt()) % ((max + 1) - min));
    }

	// Splits a cubic Bezier curve in half recursively and collects the start point of each leaf segment
	private void subdivideCurve(int[][] point, int iteration) {
		try {
			// Each leaf writes one entry, so depth n fills 2^n slots of curvePoints starting at
			// curveIndex; buildCurve then writes one more for the end point, so the array needs
			// at least 2^n + 1 rows.
			if (iteration <= 0) {
				// record the start point of this segment
				curvePoints[curveIndex][0] = point[0][0];
				curvePoints[curveIndex][1] = point[0][1];
				++curveIndex;
			} else {
				// the two curves resulting from subdivision of the original
				// curve
				int[][] curve1 = new int[4][2];
				int[][] curve2 = new int[4][2];

				// 1st curve
				curve1[0][0] = point[0][0];
				curve1[0][1] = point[0][1];

				curve1[1][0] = (point[0][0] + point[1][0]) / 2;
				curve1[1][1] = (point[0][1] + point[1][1]) / 2;

				curve1[2][0] = (point[0][0] + (2 * point[1][0]) + point[2][0]) / 4;
				curve1[2][1] = (point[0][1] + (2 * point[1][1]) + point[2][1]) / 4;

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

	private void buildCurve(int x1, int y1, int x2, int y2, int offset, int direction) {
		// source point
		controlPoints[0][0] = x1;
		controlPoints[0][1] = y1;

		// end point
		controlPoints[3][0] = x2;
		controlPoints[3][1] = y2;

		switch (direction) {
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

		curveIndex = 0;
		// curveDepth is used as the recursion depth; advanceTrap assumes 17 points, which
		// matches depth 4 (16 leaves plus the end point).
		subdivideCurve(controlPoints, curveDepth);

		// adds the end point of the curve to the tessellation
		curvePoints[curveIndex][0] = controlPoints[3][0];
		curvePoints[curveIndex][1] = controlPoints[3][1];
	}

	private void spawnTrap(int x0, int y0, int x1, int y1, boolean burst) {
		if (!burst) {
			mapObjects[0] = new MapObject(x1, y1, 25);
		} else {
			int direction = directionBetween(x0, y0, x1, y1, 0);

			mapObjects[0] = new MapObject(x1, y1, 27);
			switch (direction) {
			case 1:
				mapObjects[0].steps = 0;
				break;
			case 2:
				mapObjects[0].steps = 12;
				break;
			case 3:
				mapObjects[0].steps = 14;
				break;
			case 4:
				mapObjects[0].steps = 8;
				break;
			case 6:
				mapObjects[0].steps = 10;
				break;
			case 8:
				mapObjects[0].steps = 4;
				break;
			case 9:
				mapObjects[0].steps = 2;
				break;
			case 12:
				mapObjects[0].steps = 6;
				break;
			}
		}
		mapObjects[0].posX = controlPoints[0][0];
		mapObjects[0].posY = controlPoints[0][1];
		mapObjects[0].posZ = mapObjects[0].posY;

		curveIndex = 0;
	}

	private void advanceTrap(int action) {
		++curveIndex;

		if (curveIndex < curvePoints.length) {
			mapObjects[0].posX = curvePoints[curveIndex][0];
			mapObjects[0].posY = curvePoints[curveIndex][1];
			// height moves in a straight line from the first to the last point
			mapObjects[0].posZ = curvePoints[0][1] + (curvePoints[17 - 1][1] - curvePoints[0][1]) * curveIndex / (17 - 1);

			if (mapObjects[0].typeCode != 25) {
				if ((mapObjects[0].steps % 2) == 0) {
					++mapObjects[0].steps;
				} else {
					--mapObjects[0].steps;
				}
			} else {
				if ((curveIndex >= 0 && curveIndex <= 1) || (curveIndex >= 15 && curveIndex <= 16)) {
					mapObjects[0].steps = 0;
				} else if ((curveIndex >= 2 && curveIndex <= 3) || (curveIndex >= 13 && curveIndex <= 14)) {
					mapObjects[0].steps = 1;
				} else if ((curveIndex >= 4 && curveIndex <= 6) || (curveIndex >= 10 && curveIndex <= 12)) {
					mapObjects[0].steps = 2;
				} else if (curveIndex >= 7 && curveIndex <= 9) {
					mapObjects[0].steps = 3;
				}
			}
		} else {
			if (!mapObjects[0].visible || mapObjects[0].removed) {
				mapObjects[0] = null;
			} else {
				if ((Game.gameScene.grenadeMover.moving == false && mapObjects[0].typeCode == 25) || (Game.gameScene.missileMover.moving == false && mapObjects[0].typeCode == 27)) {
					Game.gameScene.hudIcon.start((mapObjects[0].tileY >> 1) * 80, (mapObjects[0].tileX - 4 >> 1) * 80);
					mapObjects[0].release();

					// hit everything around the landing cell
					triggerAt(mapObjects[0].tileX, mapObjects[0].tileY, 1, mapObjects[0].timer, action);

					// play sound
					Game.soundPlayer.play(0, 9, 0);

					// pause the game
					Game.vibrate(200);
				}
			}
		}
	}

	private void triggerAt(int x1, int y1, int mode, int damage, int action) {
		int y_from = y1 - 2;
		int x_from = x1 - 2;
		int y_to = y1 + 2;
		int x_to = x1 + 2;

		if (player.col >= x_from && player.col <= x_to && player.row >= y_from && player.row <= y_to) {
			player.takeHit(damage, 0);

			if (action == 4) {
				player.tryLeap(quadrantOf(x1, y1, player.col, player.row));
			}
		}

		for (int i = 0; i < monsters.length; ++i) {
			if (monsters[i].alive && monsters[i].tileY >= x_from && monsters[i].tileY <= x_to && monsters[i].tileX >= y_from && monsters[i].tileX <= y_to
					&& (canMoveToward(x1, y1, monsters[i].tileY, monsters[i].tileX, quadrantOf(x1, y1, monsters[i].tileY, monsters[i].tileX)) || (monsters[i].tileX == y1 && monsters[i].tileY == x1))) {
				if (!monsters[i].beingPushed) {
					monsters[i].setOrders(damage, 0, action);

					if (action == 4) {
						monsters[i].moveTo(quadrantOf(x1, y1, monsters[i].tileY, monsters[i].tileX), i);
					} else {
						monsters[i].finishTurn();
					}
				}
			}
		}

		for (int i = 0; i < mapObjects.length; ++i) {
			if (mapObjects[i] != null && mapObjects[i].visible && mapObjects[i].active && !mapObjects[i].removed && mapObjects[i].tileX >= x_from && mapObjects[i].tileX <= x_to && mapObjects[i].tileY >= y_from && mapObjects[i].tileY <= y_to
					&& (canMoveToward(x1, y1, mapObjects[i].tileX, mapObjects[i].tileY, quadrantOf(x1, y1, mapObjects[i].tileX, mapObjects[i].tileY)) || (mapObjects[i].tileY == y1 && mapObjects[i].tileX == x1))) {
				mapObjects[i].release();

				// chain reaction around this object
				triggerAt(mapObjects[i].tileX, mapObjects[i].tileY, 1, mapObjects[i].timer, 4);

				// play sound
				Game.soundPlayer.play(0, 9, 0);

				// pause the game
				Game.vibrate(200);
			}
		}
	}

	private static void updateTraps() {
		boolean intersect;

		for (int i = 0; i < mapObjects.length; ++i) {
			intersect = false;

			if (mapObjects[i] != null) {
				if (mapObjects[i].typeCode == 22) {
					if ((player.row == mapObjects[i].tileY && player.col == mapObjects[i].tileX) || (player.row == mapObjects[i].tileY && player.col == mapObjects[i].tileX + 2)) {
						intersect = true;
					}

					for (int k = 0; k < monsters.length; ++k) {
						if (monsters[k].alive) {
							if ((monsters[k].tileX == mapObjects[i].tileY && monsters[k].tileY == mapObjects[i].tileX) || (monsters[k].tileX == mapObjects[i].tileY && monsters[k].tileY == mapObjects[i].tileX + 2)) {
								intersect = true;
							}
						}
					}

					mapObjects[i].setOpen(intersect);

				} else if (mapObjects[i].typeCode == 23) {
					if ((player.row == mapObjects[i].tileY && player.col == mapObjects[i].tileX) || (player.row == mapObjects[i].tileY - 2 && player.col == mapObjects[i].tileX)) {
						intersect = true;
					}

					for (int k = 0; k < monsters.length; ++k) {
						if (monsters[k].alive) {
							if ((monsters[k].tileX == mapObjects[i].tileY && monsters[k].tileY == mapObjects[i].tileX) || (monsters[k].tileX == mapObjects[i].tileY - 2 && monsters[k].tileY == mapObjects[i].tileX)) {
								intersect = true;
							}
						}
					}

					mapObjects[i].setOpen(intersect);
				}
			}
		}
	}

	final boolean scriptTriggered() {
		// activeScript[0][0] selects a pending condition to check first
		if (activeScript[0][0] != 0) {
			int n_dead = 1;

			switch (activeScript[0][0]) {
			case 1:
				for (int i = 0; i < monsters.length; ++i) {
					if (monsters[i].attacking) {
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
					activeScript[scriptStep][0] = player.col;
					activeScript[scriptStep][1] = player.row;
					activeScript[scriptStep][2] = player.col;
					activeScript[scriptStep][3] = player.row;
					activeScript[scriptStep + 1][0] = player.col;
					activeScript[scriptStep + 1][1] = player.row;
					activeScript[scriptStep + 1][2] = player.col;
					activeScript[scriptStep + 1][3] = player.row;
					activeScript[0][0] = 0; // no more conditions

					nextState = 23;

					return true;
				}

				break;
			}
		}

		// player entered the area of the current script step
		if (scriptStep < activeScript.length) {
			if (player.col >= activeScript[scriptStep][0] && player.row >= activeScript[scriptStep][1] && player.col <= activeScript[scriptStep][2] && player.row <= activeScript[scriptStep][3]) {
				finished = true;
				return true;
			}
		}

		return false;
	}

	private void runScriptStep() {
		if (scriptStep < activeScript.length) {
			switch (activeScript[scriptStep][4]) {
			case 0:
				// show a message
				if (activeScript[scriptStep][5] >= 0) {
					Game.soundPlayer.play(0, 8, 0);
					Game.vibrate(200);

					hud.setMessages(LevelLayout.MESSAGES[activeScript[scriptStep][5]]);
					nextState = 1;
				}
				break;

			case 1:
				resumeState = currentState;
				currentState = 2;

				Game.gameScene.inputLocked = true;

				Game.gameScene.moveToCell(activeScript[scriptStep][6] - 1 >> 1, activeScript[scriptStep][5] - 5 >> 1);

				planPath(activeScript[scriptStep][6] * 20, activeScript[scriptStep][5] * 20, 20);

				if ((levelIndex == 14) && (levelScripts[levelIndex][scriptStep][6] == activeScript[scriptStep][6])
						&& (levelScripts[levelIndex][scriptStep][5] == activeScript[scriptStep][5]) && (flashing == false)) {
					flashing = true;
					Game.soundPlayer.play(1, 6, 0);
					Game.vibrate(200);
				}

				hasPendingEvent = true;

				break;

			case 5:
				nextState = 3;
				break;

			case 6:
				resumeState = currentState;
				currentState = 2;
				delayFrames = activeScript[scriptStep][5];

				Game.clearKeys();

				break;

			case 7:
				statusText = "";
				for (int m = 5; m < activeScript[scriptStep].length; ++m) {
					statusText += Game.strings[activeScript[scriptStep][m]];
					statusText += " ";
				}

				if (statusText.equals(Game.strings[495] + " " + Game.strings[496] + " ")) {
					Game.soundPlayer.play(1, 3, 0);
				} else if (statusText.equals(Game.strings[495] + " " + Game.strings[497] + " ")) {
					Game.soundPlayer.play(1, 4, 0);
				}

				nextState = 26;
				Game.gameScene.moveToCursor();

				break;

			case 8:
				// level complete: add the level score and show the summary
				levelScore = kills * 300 * (100 + levelIndex - 6) / 100 + levelBonuses[levelIndex] - (alarmCount * 100 + delaySpent * 5);
				Game.funds += levelScore;

				if (((Integer) Game.collectedPickups[levelIndex - 6].firstElement()).intValue() < pickupSpots[levelIndex].length) {
					Game.collectedPickups[levelIndex - 6].setElementAt(new Integer(((Integer) Game.collectedPickups[levelIndex - 6].elementAt(0)).intValue() + collectedItems.size()), 0);
				}

				hud.setStats(delaySpent, kills, alarmCount, levelScore, Game.funds, collectedItems.size(), pickupSpots[levelIndex].length, pickSequence());
				alarmTimer = 0;

				nextState = 18;

				break;

			case 9:
				// reset the scene: clear the turn queue and living monsters, reload the map
				turnQueue.removeAllElements();
				for (int i = 0; i < monsters.length; ++i) {
					if (monsters[i].alive) {
						monsters[i].deselect();
					}
				}

				loadSprites(secondWave);
				loadGameAIs();
				player.waitTicks = 0;
				turnQueue.addElement(player);

				// wait for all monsters to be killed
				activeScript[0][0] = 2;

				refreshView();

				hud.initSlots(monsters.length);
				hud.bindUnit(player);
				hud.bindSlots(monsters);

				nextState = 23;

				break;

			case 10:
				if (activeScript[scriptStep][5] >= 0) {
					hud.setMessages(LevelLayout.MESSAGES[activeScript[scriptStep][5]]);
					nextState = 27;
				}
				break;
			}
		}

		// scriptStep advances even when the step did nothing, so each step runs at most once.
		finished = false;

		++scriptStep;
	}

	public static void setAlarm(boolean b) {
		if (b) {
			if (!alarmSounded) {
				Game.soundPlayer.play(0, 7, 0);
				Game.vibrate(200);
				alarmSounded = true;
			}
			if (alarmTimer < 100) {
				++alarmCount;
			}

			alarmTimer = 100;
			alertCooldown = 100;
		} else {
			if (alertCooldown <= 0) {
				alarmSounded = false;
			}

			for (int m = 0; m < monsters.length; ++m) {
				monsters[m].clearOrders();
			}
		}
	}

	public final int getMode() {
		return currentState;
	}

	private boolean updateTurn() {
		boolean anim = false;

		player.updateState(0);

		for (int i = 0; i < monsters.length; ++i) {
			if (monsters[i].type != 6 && monsters[i].type != 7 && monsters[i].busy) {
				monsters[i].update();
				anim = true;
			}
		}

		if (!player.animating && anim == false) {
			for (int i = 0; i < monsters.length; ++i) {
				if (monsters[i].type != 9) {
					// a monster on the same cell as a placed object sets it off
					for (int k = 1; k < 5; ++k) {
						if (mapObjects[k] != null && mapObjects[k].visible && !mapObjects[k].removed
								&& Game.gameScene.getEnemyX(monsters[i].getIndex()) == Game.gameScene.getObjectX(mapObjects[k].state)
								&& Game.gameScene.getEnemyY(monsters[i].getIndex()) == Game.gameScene.getObjectY(mapObjects[k].state)) {
							mapObjects[k].release();
							triggerAt(mapObjects[k].tileX, mapObjects[k].tileY, 1, mapObjects[k].timer, 4);
							Game.soundPlayer.play(0, 9, 0);
							Game.vibrate(200);
							monsters[i].actionPoints = 0;
						}
					}
				}

				if (monsters[i].type != 6 && monsters[i].type != 7) {
					if (monsters[i].alive && monsters[i].hitPoints <= 0) {
						monsters[i].deselect();
						++kills;
						turnQueue.removeElement(monsters[i]);
						turnQueue.trimToSize();
						centerOnPoint(monsters[i].posX, monsters[i].posY);
						return true;
					}
					monsters[i].hasActed = false;
				}
			}

			if (player.hitPoints <= 0) {
				if (Player2.mode != 13) {
					player.startSpecial();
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

    private int[] pickSequence() {
        if (collectedItems.size() <= 0) {
            return null;
        }
        int[] result = new int[3];
        for (int i = 0; i < result.length; i++) {
            result[i] = -1;
        }
        Vector[] categoryLists = new Vector[4];
        int[] categoryCounts = new int[4];
        for (int i = 0; i < categoryLists.length; i++) {
            categoryLists[i] = new Vector(0);
            categoryCounts[i] = 0;
        }
        for (int i = 0; i < ItemTable.items.length; i++) {
            if (ItemTable.items[i].inPacks) {
                categoryCounts[ItemTable.items[i].pack]++;
                categoryLists[ItemTable.items[i].pack].addElement(new Integer(i));
            }
        }
        // Codes 99..102 each expand to three random picks from one category.
        int totalSlots = 0;
        for (int i = 0; i < collectedItems.size(); i++) {
            switch (((Integer)collectedItems.elementAt(i)).intValue()) {
                case 99:
                case 100:
                case 101:
                case 102: totalSlots += 3; break;
                default: totalSlots++; break;
            }
        }
        int[] selection = new int[totalSlots];
        int selIdx = 0;
        for (int i = 0; i < collectedItems.size(); i++) {
            int type = ((Integer)collectedItems.elementAt(i)).intValue();
            switch (type) {
                case 99: case 100: case 101: case 102: {
                    if (102 == type) {
                        for (int j = 0; j < result.length; j++) {
                            result[j] = ((Integer)categoryLists[type - 99].elementAt(Game.randomRange(0, categoryCounts[type - 99] - 1))).intValue();
                        }
                    } else {
                        // Reroll until all three picks differ.
                        while (result[0] == result[1] || result[1] == result[2] || result[2] == result[0]) {
                            for (int j = 0; j < result.length; j++) {
                                result[j] = ((Integer)categoryLists[type - 99].elementAt(Game.randomRange(0, categoryCounts[type - 99] - 1))).intValue();
                            }
                        }
                    }
                    for (int j = 0; j < result.length; j++) {
                        if (!ItemTable.items[result[j]].owned) ItemTable.items[result[j]].owned = true;
                        ItemTable.items[result[j]].copies = ItemTable.items[result[j]].copies + 1;
                        selection[selIdx++] = result[j];
                        result[j] = -1;
                    }
                    break;
                }
                default: {
                    if (!ItemTable.items[type].owned) ItemTable.items[type].owned = true;
                    ItemTable.items[type].copies = ItemTable.items[type].copies + 1;
                    selection[selIdx++] = type;
                    break;
                }
            }
        }
        return selection;
    }

    // Maps a direction bit flag to a facing index.
    public static int mapFacing(int dir) {
        switch (dir) {
            case 1: return 0;
            case 2: return 2;
            case 4: return 1;
            case 8: return 3;
            default: return 2;
        }
    }

    private void redrawUnit(int unitId) {
        // Four values per monster: x, y, facing and AI type.
        int[] unitData = new int[monsters.length << 2];
        for (int i = 0; i < unitData.length; i += 4) {
            Game.currentCanvas.repaint();
            Game.loadProgress++;
            unitData[i] = monsters[i / 4].tileX;
            unitData[i + 1] = monsters[i / 4].tileY;
            unitData[i + 2] = mapFacing(monsters[i / 4].facing);
            switch (monsters[i / 4].type) {
                case 1: unitData[i + 3] = 4; break;
                case 2: unitData[i + 3] = 5; break;
                case 3: unitData[i + 3] = 6; break;
                case 4: unitData[i + 3] = 11; break;
                case 5: unitData[i + 3] = 7; break;
                case 6: unitData[i + 3] = 15; break;
                case 7: unitData[i + 3] = 16; break;
                case 8: unitData[i + 3] = 8; break;
                case 9: unitData[i + 3] = 12; break;
                case 10: unitData[i + 3] = 13; break;
                case 13: unitData[i + 3] = 19; break;
                default: unitData[i + 3] = 4; break;
            }
            monsters[i / 4].setIndex(i / 4);
        }
        // Three values per map object, skipping the first five.
        int[] objectData = new int[(mapObjects.length - 1 - 4) * 3];
        // A failure part way through leaves the rest of objectData at 0 and the stage is still
        // loaded below.
        try {
            for (int i = 0; i < objectData.length; i += 3) {
                Game.currentCanvas.repaint();
                Game.loadProgress++;
                objectData[i] = mapObjects[i / 3 + 1 + 4].tileY;
                objectData[i + 1] = mapObjects[i / 3 + 1 + 4].tileX;
                switch (mapObjects[i / 3 + 1 + 4].typeCode) {
                    case 19: objectData[i + 2] = 9; objectData[i + 1] += 3; break;
                    case 21: objectData[i + 2] = 10; break;
                    case 22: objectData[i + 2] = 18; break;
                    case 23: objectData[i + 2] = 17; break;
                    case 28: objectData[i + 2] = 1; break;
                    case 32: objectData[i + 2] = 14; break;
                    case 91: objectData[i + 2] = 2; break;
                    case 92: objectData[i + 2] = 3; break;
                    default: objectData[i + 2] = 0; break;
                }
                // Each kept entry's state becomes its own index into mapObjects minus one, e.g.
                // mapObjects[5] gets state 4.
                mapObjects[i / 3 + 4 + 1].state = i / 3 + 4;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Game.gameScene.loadStage(unitId, levelSettings[unitId][1], levelSettings[unitId][0],
                mapFacing(levelSettings[unitId][2]), baseTiles, unitData, objectData, 4);
        Game.gameScene.setGameSpeed(Game.difficulty);
        Game.loadProgress = Game.loadTotal;
        initialized = false;
    }

    private boolean loadGameAIs() {
        // loadingActors is true only while this method runs.
        loadingActors = true;
        int[] gameAIs = new int[monsters.length << 2];
        for (int i = 0; i < gameAIs.length; i += 4) {
            gameAIs[i] = monsters[i / 4].tileX;
            gameAIs[i + 1] = monsters[i / 4].tileY;
            gameAIs[i + 2] = mapFacing(monsters[i / 4].facing);
            switch (monsters[i / 4].type) {
                case 1: gameAIs[i + 3] = 4; break;
                case 2: gameAIs[i + 3] = 5; break;
                case 3: gameAIs[i + 3] = 6; break;
                case 4: gameAIs[i + 3] = 11; break;
                case 5: gameAIs[i + 3] = 7; break;
                case 6: gameAIs[i + 3] = 15; break;
                case 7: gameAIs[i + 3] = 16; break;
                case 8: gameAIs[i + 3] = 8; break;
                case 9: gameAIs[i + 3] = 12; break;
                case 10: gameAIs[i + 3] = 13; break;
                case 13: gameAIs[i + 3] = 19; break;
                default: gameAIs[i + 3] = 4; break;
            }
            monsters[i / 4].setIndex(i / 4);
        }

        GameScene gs = Game.gameScene;
        if (gs.levelIndex == 11) {
            gs.enemies = new Actor[gameAIs.length / 4];
            gs.actorSprites = new PrimitiveSprite[gameAIs.length / 4];
            gs.enemyIcons = new Sprite[gameAIs.length / 4][3];
            for (int i = 0; i < gs.enemies.length; i++) {
                gs.actorSprites[i] = new PrimitiveSprite();
                for (int j = 0; j < gs.enemyIcons[i].length; j++) gs.enemyIcons[i][j] = new Sprite(40);
                // Always true inside this loop since enemies has length gameAIs.length / 4.
                if (i < gameAIs.length / 4) {
                    System.out.println("gameAIs: " + (gameAIs.length / 4));
                    System.out.println("i: " + i);
                    System.out.println("gameAIs[i * 4 + 0]: " + gameAIs[(i << 2) + 3]);
                    System.out.println("gameAIs[i * 4 + 1]: " + gameAIs[(i << 2) + 3]);
                    System.out.println("gameAIs[i * 4 + 2]: " + gameAIs[(i << 2) + 3]);
                    System.out.println("gameAIs[i * 4 + 3]: " + gameAIs[(i << 2) + 3]);
                    switch (gameAIs[(i << 2) + 3]) {
                        default: {
                            gs.ensureModel(5);
                            gs.enemies[i] = new Actor(gs.guardModel, GameScene.toGridX(gameAIs[i << 2], 6), GameScene.toGridY(gameAIs[(i << 2) + 1], 6), gameAIs[(i << 2) + 2], null, 4);
                            break;
                        }
                        case 4: {
                            gs.ensureModel(5);
                            gs.enemies[i] = new Actor(gs.guardModel, GameScene.toGridX(gameAIs[i << 2], 6), GameScene.toGridY(gameAIs[(i << 2) + 1], 6), gameAIs[(i << 2) + 2], null, 1);
                            break;
                        }
                        case 5: {
                            gs.ensureModel(10);
                            gs.enemies[i] = new Actor(gs.sukiyakiModel, GameScene.toGridX(gameAIs[i << 2], 6), GameScene.toGridY(gameAIs[(i << 2) + 1], 6), gameAIs[(i << 2) + 2], null, 8);
                            gs.enemies[i].setEffect(new Sprite(new PrimitiveSprite(gs.textures[0].texture.getImage(), Config.spriteFrameCount, 64, 64, Config.spriteCrops), 0, 0, (byte)1));
                            break;
                        }
                        case 6: {
                            gs.ensureModel(11);
                            gs.enemies[i] = new Actor(gs.rishikiModel, GameScene.toGridX(gameAIs[i << 2], 6), GameScene.toGridY(gameAIs[(i << 2) + 1], 6), gameAIs[(i << 2) + 2], null, 7);
                            gs.enemies[i].setEffect(new Sprite(new PrimitiveSprite(gs.textures[0].texture.getImage(), Config.spriteFrameCount, 64, 64, Config.spriteCrops), 0, 0, (byte)1));
                            break;
                        }
                        case 7: {
                            gs.ensureModel(20);
                            gs.enemies[i] = new Actor(gs.metalGearModel, GameScene.toGridX(gameAIs[i << 2], 6), GameScene.toGridY(gameAIs[(i << 2) + 1], 6), gameAIs[(i << 2) + 2], null, 10);
                            gs.bossIndex = i;
                            break;
                        }
                        case 8: {
                            gs.ensureModel(6);
                            gs.enemies[i] = new Actor(gs.guardAltModel, GameScene.toGridX(gameAIs[i << 2], 6), GameScene.toGridY(gameAIs[(i << 2) + 1], 6), gameAIs[(i << 2) + 2], null, 3);
                            break;
                        }
                        case 11: {
                            MeshModel[] vinceParts = new MeshModel[3];
                            vinceParts[0] = gs.famasModel;
                            vinceParts[1] = null;
                            gs.ensureModel(22);
                            gs.enemies[i] = new Actor(gs.vinceModel, GameScene.toGridX(gameAIs[i << 2], 6), GameScene.toGridY(gameAIs[(i << 2) + 1], 6), gameAIs[(i << 2) + 2], vinceParts, 2);
                            gs.enemies[i].selectChild(1);
                            break;
                        }
                        case 12: {
                            gs.ensureModel(23);
                            gs.enemies[i] = new Actor(gs.cameraModel, GameScene.toGridX(gameAIs[i << 2], 6), GameScene.toGridY(gameAIs[(i << 2) + 1], 6), gameAIs[(i << 2) + 2], null, 9);
                            gs.enemies[i].setEffect(new Sprite(new PrimitiveSprite(gs.textures[0].texture.getImage(), Config.spriteFrameCount, 64, 64, Config.spriteCrops), 0, 0, (byte)1));
                            break;
                        }
                        case 19: {
                            gs.ensureModel(4);
                            gs.enemies[i] = new Actor(gs.snakeAltModel, GameScene.toGridX(gameAIs[i << 2], 6), GameScene.toGridY(gameAIs[(i << 2) + 1], 6), gameAIs[(i << 2) + 2], null, 14);
                            break;
                        }
                        case 15: {
                            gs.enemies[i] = new Actor(null, GameScene.toGridX(gameAIs[i << 2], 6), GameScene.toGridY(gameAIs[(i << 2) + 1], 6), gameAIs[(i << 2) + 2], null, 12);
                            for (int j = 0; j < 20; j++) {
                                gs.enemies[i].setEffect(new Sprite(new PrimitiveSprite(gs.textures[0].texture.getImage(), Config.spriteFrameCount, 64, 64, Config.spriteCrops), 0, 0, (byte)1), j);
                            }
                            gs.bazookaIndex = i;
                            break;
                        }
                        case 16: {
                            gs.enemies[i] = new Actor(null, GameScene.toGridX(gameAIs[i << 2], 6), GameScene.toGridY(gameAIs[(i << 2) + 1], 6), gameAIs[(i << 2) + 2], null, 13);
                            for (int j = 0; j < 20; j++) {
                                gs.enemies[i].setEffect(new Sprite(new PrimitiveSprite(gs.textures[0].texture.getImage(), Config.spriteFrameCount, 64, 64, Config.spriteCrops), 0, 0, (byte)1), j);
                            }
                            gs.missileIndex = i;
                            break;
                        }
                    }
                }
            }
            for (int i = 0; i < gameAIs.length / 4; i++) gs.enemies[i].setOwner(gs);
        }
        loadingActors = false;
        return true;
    }

    private static void drainPending() {
        while (Game.gameScene.isBusy()) {
            Game.gameScene.update();
            Game.currentCanvas.repaint();
            Thread.yield();
        }
    }

    /**
     * Each level appends messages joined with "|" and marks Game.unlockPending; levels 10 and 13, and
     * levels not listed, add nothing.
     */
    private void grantUnlocks() {
        unlocksGranted = true;
        switch (levelIndex) {
            case 6: {
                // On level 6 each door counter moves from 0 to 1 once; later levels read
                // weaponMissions[weaponCount - 1], so a counter still at 0 there would index -1.
                if (Game.weaponCount == 0) {
                    Game.weaponCount++;
                    Game.unlockPending = true;
                    Game.unlockMessage = "" + Game.strings[33] + "|" + Game.strings[493] + " " + (weaponMissions[Game.weaponCount - 1] - 6 + 1);
                }
                if (Game.armorCount == 0) {
                    Game.armorCount++;
                    Game.unlockPending = true;
                    if (!Game.unlockMessage.equals("")) Game.unlockMessage = "" + Game.unlockMessage + "|";
                    Game.unlockMessage = "" + Game.unlockMessage + Game.strings[34] + "|" + Game.strings[493] + " " + (armorMissions[Game.armorCount - 1] - 6 + 1);
                }
                break;
            }
            case 7: {
                // unlockedPacks limits 2, 3 and 4 on levels 7, 9 and 11 make each level's message
                // appear once as the count climbs.
                if (Game.unlockedPacks < 2) {
                    Game.unlockedPacks++;
                    Game.unlockPending = true;
                    if (!Game.unlockMessage.equals("")) Game.unlockMessage = "" + Game.unlockMessage + "|";
                    Game.unlockMessage = "" + Game.unlockMessage + Game.strings[545] + " " + Game.strings[544] + "|" + Game.strings[522];
                }
                if (weaponMissions[Game.weaponCount - 1] < 7) {
                    Game.weaponCount++;
                    Game.unlockPending = true;
                    if (!Game.unlockMessage.equals("")) Game.unlockMessage = "" + Game.unlockMessage + "|";
                    Game.unlockMessage = "" + Game.unlockMessage + Game.strings[33] + "|" + Game.strings[493] + " " + (weaponMissions[Game.weaponCount - 1] - 6 + 1);
                }
                if (armorMissions[Game.armorCount - 1] < 7) {
                    Game.armorCount++;
                    Game.unlockPending = true;
                    if (!Game.unlockMessage.equals("")) Game.unlockMessage = "" + Game.unlockMessage + "|";
                    Game.unlockMessage = "" + Game.unlockMessage + Game.strings[34] + "|" + Game.strings[493] + " " + (armorMissions[Game.armorCount - 1] - 6 + 1);
                }
                break;
            }
            case 8: {
                if (weaponMissions[Game.weaponCount - 1] < 8) {
                    Game.weaponCount++;
                    Game.unlockPending = true;
                    if (!Game.unlockMessage.equals("")) Game.unlockMessage = "" + Game.unlockMessage + "|";
                    Game.unlockMessage = "" + Game.unlockMessage + Game.strings[33] + "|" + Game.strings[493] + " " + (weaponMissions[Game.weaponCount - 1] - 6 + 1);
                }
                if (armorMissions[Game.armorCount - 1] < 8) {
                    Game.armorCount++;
                    Game.unlockPending = true;
                    if (!Game.unlockMessage.equals("")) Game.unlockMessage = "" + Game.unlockMessage + "|";
                    Game.unlockMessage = "" + Game.unlockMessage + Game.strings[34] + "|" + Game.strings[493] + " " + (armorMissions[Game.armorCount - 1] - 6 + 1);
                }
                break;
            }
            case 9: {
                if (Game.unlockedPacks < 3) {
                    Game.unlockedPacks++;
                    Game.unlockPending = true;
                    if (!Game.unlockMessage.equals("")) Game.unlockMessage = "" + Game.unlockMessage + "|";
                    Game.unlockMessage = "" + Game.unlockMessage + Game.strings[545] + " " + Game.strings[544] + "|" + Game.strings[523];
                }
                if (weaponMissions[Game.weaponCount - 1] < 9) {
                    Game.weaponCount++;
                    Game.unlockPending = true;
                    if (!Game.unlockMessage.equals("")) Game.unlockMessage = "" + Game.unlockMessage + "|";
                    Game.unlockMessage = "" + Game.unlockMessage + Game.strings[33] + "|" + Game.strings[493] + " " + (weaponMissions[Game.weaponCount - 1] - 6 + 1);
                }
                if (armorMissions[Game.armorCount - 1] < 9) {
                    Game.armorCount++;
                    Game.unlockPending = true;
                    if (!Game.unlockMessage.equals("")) Game.unlockMessage = "" + Game.unlockMessage + "|";
                    Game.unlockMessage = "" + Game.unlockMessage + Game.strings[34] + "|" + Game.strings[493] + " " + (armorMissions[Game.armorCount - 1] - 6 + 1);
                }
                break;
            }
            case 10: break;
            case 11: {
                if (Game.unlockedPacks < 4) {
                    Game.unlockedPacks++;
                    Game.unlockPending = true;
                    if (!Game.unlockMessage.equals("")) Game.unlockMessage = "" + Game.unlockMessage + "|";
                    Game.unlockMessage = "" + Game.unlockMessage + Game.strings[545] + " " + Game.strings[544] + "|" + Game.strings[524];
                }
                if (weaponMissions[Game.weaponCount - 1] < 11) {
                    Game.weaponCount++;
                    Game.unlockPending = true;
                    if (!Game.unlockMessage.equals("")) Game.unlockMessage = "" + Game.unlockMessage + "|";
                    Game.unlockMessage = "" + Game.unlockMessage + Game.strings[33] + "|" + Game.strings[493] + " " + (weaponMissions[Game.weaponCount - 1] - 6 + 1);
                }
                if (armorMissions[Game.armorCount - 1] < 11) {
                    Game.armorCount++;
                    Game.unlockPending = true;
                    if (!Game.unlockMessage.equals("")) Game.unlockMessage = "" + Game.unlockMessage + "|";
                    Game.unlockMessage = "" + Game.unlockMessage + Game.strings[34] + "|" + Game.strings[493] + " " + (armorMissions[Game.armorCount - 1] - 6 + 1);
                }
                break;
            }
            case 12: {
                if (armorMissions[Game.armorCount - 1] < 12) {
                    Game.armorCount++;
                    Game.unlockPending = true;
                    if (!Game.unlockMessage.equals("")) Game.unlockMessage = "" + Game.unlockMessage + "|";
                    Game.unlockMessage = "" + Game.unlockMessage + Game.strings[34] + "|" + Game.strings[493] + " " + (armorMissions[Game.armorCount - 1] - 6 + 1);
                }
                break;
            }
            case 13: break;
            case 14: {
                if (Game.itemCount < 2) {
                    Game.itemCount++;
                    Game.unlockPending = true;
                    if (!Game.unlockMessage.equals("")) Game.unlockMessage = "" + Game.unlockMessage + "|";
                    Game.unlockMessage = "" + Game.unlockMessage + Game.strings[35] + "|" + Game.strings[551];
                }
                break;
            }
        }
    }

   static {
      tilesAcross = screenWidth / 20 + 2;
      tilesDown = viewHeight / 20 + 2;
      bufferWidth = tilesAcross * 20;
      bufferHeight = tilesDown * 20;
      bgImage = null;
      bufferGraphics = null;
   }
}
