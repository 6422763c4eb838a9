import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameWorld implements GameResources {
   private boolean active = false;
   /**
    * There is one file per level index. Several indices share the same file and differ only
    * through the per-index tables.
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
    * There is one row per level index, in the same order as levelFiles. The first two numbers of
    * each row equal the first two numbers of that level's script steps, for example {33, 9} for
    * index 7.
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
    * There is one script per level index. The first entry is a one-element header. Each later step
    * begins with two coordinate pairs, or -1 placeholders, followed by an opcode and its
    * arguments.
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

    private final byte[][][] enemyPaths;
    private final byte[][] tileRules;
    private final int[][][] cellData;

   private final int[] levelOffsets2;
   private Vector collectedItems;

    private final int[][][] pickupSpots;
    private final int[][][] gridLayers;


   public static Player2 player;

   public static short offsetX = 0;
   public static short offsetY = 0;
   private static short mode3 = 0;
   private static short mode4 = 0;
   private static short baseX = 0;
   private static short baseY = 0;
   private static short moveDelta = 0;
   private static short colorIndex = 0;
   private static short screenWidth = 176;
   private static short viewHeight = 208;
   private static int tilesAcross;
   private static int tilesDown;
   public static final int bufferWidth;
   public static final int bufferHeight;
   public static Image bgImage;
   public static Painter bufferGraphics;

   private int playerTileX;
   private int playerTileY;
   private short lastTileX;
   private short lastTileY;
   private short mode2;
   private short moveDeltaY;
   private short[][] blockedTiles;
   private int pathIndex2;
   public static boolean busy = false;
   private boolean hasPendingEvent;
   private int slideProgress;
   private int slideTarget;
   private boolean animating;
   public static int levelIndex = 6;
   private static int startLevel = 0;
   public static int gridWidth = 0;
   public static int gridHeight = 0;
   private static byte[][] baseTiles = null;
   public static byte[][] cacheB = null;
   private static byte[][] bottomTiles = null;
   public static byte[][] cacheD = null;
   public static byte[][] cacheE = null;
   public static byte[][] edgeFlags = null;
   private static boolean levelLoaded = false;
   private static int[][] activeGrid;
   private int deathCount;
   public static boolean finished = false;
   private boolean levelComplete;
   int mode;
   public static Monster[] monsters;
   private static Ally[] allies;
   private int activeActorIndex;
   private int minTileY;
   private int boxCount;
   private int currentStep;
   private int maxTileX;
   private int hintCount;
   private int maxY;
   private int minX;
   private int idleTicks;
   private int animFrame;
   public boolean showMenu;
   private Vector drawList;
   private int defaultDepth;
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
   private boolean canUndo;
   public static GameWorld instance = null;
   private int bonusPoints;
   private static int alarmTimer = 0;
   private static int alertCooldown = 0;
   private static boolean alarmSounded = false;
   private int delayFrames;
   private int cooldown;
   private String statusText;
   private boolean inactive;
   private int messageTimer;
   private int[][] curvePoints;
   private int historyIndex;
   private int[][] controlPoints;
   private int[] pathCoords;
   private int pathIndex;
   private boolean moveStarted;
   private boolean isRangedAttack;
   private int lastItemSlot;
   private int coins;
   private int kills;
   private static int alarmCount = 0;
   private int bonusCount;
   private boolean flashing;
   private boolean dirty;
   private boolean defeated;
   public long lastActionTime;
   public boolean isLoaded;
   public boolean confirmSelect;
   private boolean initialized;

   public GameWorld(int level, int mode) {
      int[][] reaper = new int[][]{{2}, {0, 45}};

      // This is indexed by level index, with 15 entries to match levelFiles.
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
      this.tileRules = new byte[][]{{0, 3, 27, 25, 2, -1}, {1, 3, 23, 29, 2, -1}, {2, 3, 17, 15, 4, -1}, {3, 3, 19, 33, 4, -1}, {4, 3, 13, 27, 8, -1}, {5, 3, 37, 17, 4, -1}};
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
      // This is indexed by level. It holds zero for indices 0 to 5 and rises from 5000 to 30000
      // for the later levels.
      this.levelOffsets2 = new int[]{0, 0, 0, 0, 0, 0, 5000, 6000, 7000, 8000, 9000, 10000, 14000, 20000, 30000};

      // A null row marks a level that has no pickup entries. Each entry holds x, y, a type value
      // and a slot number that counts up from 0 within the level.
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
         {{9, 9, 100, 0}, {16, 27, 100, 1}, {17, 1, 99, 2}, {41, 17, 101, 3}, {27, 45, 101, 4}, {19, 25, 101, 5}},
         {{9, 8, 102, 0}, {11, 8, 101, 1}},
         {null},
         {null}
      };

         // There are four rotations of the same seven-point offset shape. Each one mirrors or
         // transposes the first, for example {-4, 0} becomes {0, -4}, {4, 0} and {0, 4}.
         this.gridLayers = new int[][][]{
            {{-2, -2}, {-2, -1}, {-3, -1}, {-4, 0}, {-3, 1}, {-2, 1}, {-2, 2}},
            {{2, -2}, {1, -2}, {1, -3}, {0, -4}, {-1, -3}, {-1, -2}, {-2, -2}},
            {{2, -2}, {2, -1}, {3, -1}, {4, 0}, {3, 1}, {2, 1}, {2, 2}},
            {{2, 2}, {1, 2}, {1, 3}, {0, 4}, {-1, 3}, {-1, 2}, {-2, 2}}
         };
      this.playerTileX = 0;
      this.playerTileY = 0;
      // The last drawn tile starts one screen away in the negative direction, so the first
      // position compared against it always counts as changed.
      this.lastTileX = (short) -tilesAcross;
      this.lastTileY = (short) -tilesDown;
      this.mode2 = 0;
      this.moveDeltaY = 0;
      this.blockedTiles = null;
      this.pathIndex2 = 0;
      this.hasPendingEvent = false;
      this.slideProgress = 0;
      this.slideTarget = 0;
      this.animating = false;
      this.deathCount = 0;
      this.levelComplete = false;
      this.mode = 0;
      this.activeActorIndex = -1;
      this.minTileY = 0;
      this.boxCount = 0;
      this.currentStep = 0;
      this.maxTileX = 0;
      this.hintCount = 0;
      this.maxY = 0;
      this.minX = 0;
      this.idleTicks = 0;
      this.animFrame = 0;
      this.showMenu = false;

      this.defaultDepth = 10000;
      this.handlingEvent = false;
      this.cancelTransition = false;
      this.previousState = 0;
      this.currentState = 0;
      this.nextState = 2;
      this.cachedX = 0;
      this.isPaused = false;
      this.hud = null;
      this.canMove = true;
      this.canUndo = true;
      this.delayFrames = 0;
      this.cooldown = 0;
      this.statusText = "";
      this.inactive = false;
      this.messageTimer = 4;
      // There are seventeen sampled points for a curve defined by the four control points below.
      this.curvePoints = new int[17][2];
      this.historyIndex = 0;
      this.controlPoints = new int[][]{{0, 0}, {60, 120}, {120, 120}, {240, 0}};
      this.pathCoords = new int[24];
      this.pathIndex = 0;
      this.moveStarted = false;
      this.isRangedAttack = false;

      this.lastItemSlot = -1;
      this.coins = 0;
      this.kills = 0;
      this.bonusCount = 0;

      this.flashing = false;
      this.dirty = false;
      this.defeated = false;

      this.isLoaded = false;

      this.confirmSelect = false;

      this.initialized = false;

      // In mode 3 the requested level only picks between two fixed entries: any level below 1
      // plays index 10 and anything else plays index 14. The original value is kept in startLevel.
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
      // This must be set before loadLevel, which reaches the resource stream through instance.
      instance = this;
      this.mode = mode;
      // levelIndex indexes levelFiles, levelSettings, levelScripts and the per-level tables built
      // above. All of them have 15 entries, so only levels 0 to 14 are valid.
      loadLevel(this.levelFiles[levelIndex]);
      startStage(mode);
      redrawUnit(levelIndex);
      Game.canvas.repaint();
   }




   // Level file: width byte, height byte, then five width*height byte layers.
   private static void loadLevel(String fileName) {
      try {
         DataInputStream input;
         // The stream is read through the static instance field, so the constructor must set
         // instance before calling this. gridWidth is read before gridHeight, and every layer is
         // sized height by width in row-major order.
         gridWidth = (input = new DataInputStream(instance.getClass().getResourceAsStream(fileName))).read();
         // A short or missing file leaves the arrays partly filled or unallocated. The exception
         // is printed and not rethrown, so the constructor carries on with that state.
         baseTiles = new byte[gridHeight = input.read()][gridWidth];
         cacheB = new byte[gridHeight][gridWidth];
         bottomTiles = new byte[gridHeight][gridWidth];
         cacheD = new byte[gridHeight][gridWidth];
         cacheE = new byte[gridHeight][gridWidth];
          edgeFlags = new byte[gridHeight][gridWidth];

         int cellIndex;
         for(cellIndex = 0; cellIndex < gridHeight; ++cellIndex) {
            for(int colIndex = 0; colIndex < gridWidth; ++colIndex) {
               baseTiles[cellIndex][colIndex] = input.readByte();
            }
         }

         for(cellIndex = 0; cellIndex < gridHeight; ++cellIndex) {
            for(int colIndex = 0; colIndex < gridWidth; ++colIndex) {
               cacheB[cellIndex][colIndex] = input.readByte();
            }
         }

         for(cellIndex = 0; cellIndex < gridHeight; ++cellIndex) {
            for(int colIndex = 0; colIndex < gridWidth; ++colIndex) {
               bottomTiles[cellIndex][colIndex] = input.readByte();
            }
         }

         for(cellIndex = 0; cellIndex < gridHeight; ++cellIndex) {
            for(int colIndex = 0; colIndex < gridWidth; ++colIndex) {
               cacheD[cellIndex][colIndex] = input.readByte();
            }
         }

         for(cellIndex = 0; cellIndex < gridHeight; ++cellIndex) {
            for(int colIndex = 0; colIndex < gridWidth; ++colIndex) {
               cacheE[cellIndex][colIndex] = input.readByte();
               // edgeFlags starts as a copy of this layer. Only the copy is cleared below, so
               // cacheE keeps the values read from the file.
               edgeFlags[cellIndex][colIndex] = cacheE[cellIndex][colIndex];
            }
         }

         // Level 12 overrides four cells of this layer with tile value 16
         if(levelIndex == 12) {
           cacheE[41][6] = 16;
           cacheE[41][8] = 16;
           cacheE[7][6] = 16;
           cacheE[7][8] = 16;
         }

         // The stream is closed only on the normal path. An exception before this line leaves it
         // open.
         input.close();

         // Clear the four neighbours of every cell whose low nibble is 0xF
         for(int row = 0; row < gridHeight; ++row) {
            for(int col = 0; col < gridWidth; ++col) {
               // A low nibble of 15 in this layer clears the four orthogonal neighbours in
               // edgeFlags. The writes use row - 1, row + 1, col - 1 and col + 1 without a bounds
               // check, so such a cell must never sit on the outer border of the grid. If it does,
               // the write throws an ArrayIndexOutOfBoundsException, the catch below swallows it,
               // and the rest of the clearing is skipped.
               if((cacheD[row][col] & 0xF) == 15) {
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

   static {
      // Tiles are 20 pixels square. Two extra tiles in each direction let the buffer cover partly
      // scrolled edges: 176 / 20 + 2 = 10 tiles across, 208 / 20 + 2 = 12 tiles down.
      tilesAcross = screenWidth / 20 + 2;
      tilesDown = viewHeight / 20 + 2;
      // The buffer size follows from the tile counts: 10 * 20 = 200 pixels wide and 12 * 20 = 240
      // pixels high. These are final, so changing the screen size later does not resize them.
      bufferWidth = tilesAcross * 20;
      bufferHeight = tilesDown * 20;
      bgImage = null;
      bufferGraphics = null;
   }
}
