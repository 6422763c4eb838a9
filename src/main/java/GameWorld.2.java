import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public final class GameWorld implements GameResources {

    private boolean active = false;

    private final byte[][][] enemyPaths;

    private final byte[][] tileData;

    private final int[][][] cellData;

    private final int[] levelOffsets2;

    private Vector collectedItems;

    private final int[][][] pickupSpots;

    private final int[][][] gridLayers;

    public static Player2 player;

    private static short cameraX = 0;
    private static short cameraY = 0;
    private static short screenWidth = 176;
    private static short viewHeight = 208;

    /**
     * Static fields reached through a null cast need no instance. With the starting sizes this
     * gives 176 / 20 + 2 = 10 tiles across and 208 / 20 + 2 = 12 tiles down: the whole 20-pixel
     * tiles on screen plus a margin of two.
     */
    private static int tilesAcross = ((GameWorld) null).screenWidth / 20 + 2;
    private static int tilesDown = ((GameWorld) null).viewHeight / 20 + 2;

    private short lastTileX;
    private short lastTileY;

    private short[][] blockedTiles;

    public static boolean busy = false;
    public static int levelIndex = 6;

    private static byte[][] baseTiles = null;
    public static byte[][] cacheB = null;

    private static byte[][] bottomTiles = null;
    public static byte[][] cacheD = null;
    public static byte[][] cacheE = null;

    private static boolean levelLoaded = false;
    private static int[][] activeGrid;
    private int deathCount;
    public static boolean finished = false;
    int mode;

    public static Monster[] monsters;
    private static MapObject[] allies;

    private int currentStep;
    private int animFrame;
    private Vector drawList;
    private int defaultDepth;
    private int previousState;
    private int currentState;
    private int nextState;
    private Vector activeTargets;
    private MenuScreen hud;
    private boolean canMove;
    private boolean canUndo;

    private static int alarmTimer = 0;
    private static int alertCooldown = 0;

    private int delayFrames;
    private String statusText;
    private boolean inactive;
    private int[] pathCoords;
    private int pathIndex;
    private boolean moveStarted;
    private boolean isRangedAttack;
    private int coins;
    private int kills;
    private static int alarmCount = 0;
    private int bonusCount;

    private boolean flashing;

    private boolean dirty;

    private boolean defeated;

    private void startStage(int mode) {
        hud = new MenuScreen();
        hud.initStats();
        drawList = new Vector();
        collectedItems = new Vector();
        canMove = true;
        dirty = false;
        flashing = false;
        defeated = false;
        player = new Player2(levelSettings[levelIndex][0],
                levelSettings[levelIndex][1],
                levelSettings[levelIndex][0],
                levelSettings[levelIndex][2],
                levelSettings[levelIndex][3]);
        activeTargets = new Vector();
        activeTargets.addElement(player);
        player.scale = activeTargets.size();
        this.mode = mode;
        // activeGrid is the same array as tileRules[levelIndex], not a copy, so the edits below
        // stay in the shared table for later stages of this level.
        activeGrid = tileRules[levelIndex];
        // Modes 2 and 3 clear the four coordinates of the first row whose column 4 is 5. They then
        // retype the row just before the first row whose column 4 is 7. Both scans start at row 1
        // and assume such a row exists; otherwise they run off the end of the array.
        if (mode == 2 || mode == 3) {
            activeGrid[0][0] = 2;
            int i;
            for (i = 1; activeGrid[i][4] != 5; i++) {
            }
            activeGrid[i][0] = -1;
            activeGrid[i][1] = -1;
            activeGrid[i][2] = -1;
            activeGrid[i][3] = -1;
            int j;
            for (j = 1; activeGrid[j][4] != 7; j++) {
            }
            j--;
            activeGrid[j][5] = 50;
            activeGrid[j][4] = 0;
            // Level 7 also clears the coordinates of the row two after the retyped row.
            if (levelIndex == 7) {
                activeGrid[j + 2][0] = -1;
                activeGrid[j + 2][1] = -1;
                activeGrid[j + 2][2] = -1;
                activeGrid[j + 2][3] = -1;
            }
            // deathCount holds the row index that was given value 50, or 49 in mode 1.
            deathCount = j;
        } else if (mode == 1) {
            // Mode 1 keeps only the first row of type 0 after row 0, setting its value to 49.
            // Every later type-0 row gets -1.
            activeGrid[0][0] = 1;
            int i;
            for (i = 1; activeGrid[i][4] != 0; i++) {
            }
            activeGrid[i][5] = 49;
            deathCount = i;
            for (int j = i + 1; j < activeGrid.length; j++) {
                if (activeGrid[j][4] == 0) {
                    activeGrid[j][5] = -1;
                }
            }
        } else {
            deathCount = 1;
        }
        loadSprites(enemyPaths[levelIndex]);
        int i = 0;
        // A level without cell data has a null first entry, so no level objects are built.
        if (cellData[levelIndex][0] != null) {
            i = cellData[levelIndex].length;
        }
        // the first five slots stay empty; level objects start at index 5
        allies = new MapObject[i + 1 + 4];
        // Each of these reserved slots still advances the shared load progress counter, the same
        // as a built object.
        for (int j = 0; j < 5; j++) {
            allies[j] = null;
            Game.progress++;
        }
        for (int j = 0; j < i; j++) {
            switch (cellData[levelIndex][j][2]) {
                case 32:
                    // Objects of type 32 need pickup data for the level, or they are skipped. When
                    // the level's list has more than one entry, an object is built only if a
                    // pickup spot at the same cell has an id not found in the list from index 1
                    // on.
                    if (pickupSpots[levelIndex][0] != null) {
                        if (Game.levelLists[levelIndex - 6].size() > 1) {
                            for (int k = 0; k < pickupSpots[levelIndex].length; k++) {
                                if (pickupSpots[levelIndex][k][0] == cellData[levelIndex][j][0] &&
                                        pickupSpots[levelIndex][k][1] == cellData[levelIndex][j][1] &&
                                        Game.levelLists[levelIndex - 6].indexOf(new Integer(pickupSpots[levelIndex][k][3]), 1) == -1) {
                                    allies[j + 5] = new MapObject(cellData[levelIndex][j][0], cellData[levelIndex][j][1], cellData[levelIndex][j][2]);
                                }
                            }
                            break;
                        }
                        allies[j + 5] = new MapObject(cellData[levelIndex][j][0], cellData[levelIndex][j][1], cellData[levelIndex][j][2]);
                        break;
                    }
                    break;
                default:
                    allies[j + 5] = new MapObject(cellData[levelIndex][j][0], cellData[levelIndex][j][1], cellData[levelIndex][j][2]);
                    break;
            }
            Game.progress++;
        }
        // Setting the last tile to minus one screen's width and height means the next view refresh
        // sees the view as moved and redraws every tile.
        lastTileX = (short) -tilesAcross;
        lastTileY = (short) -tilesDown;
        levelLoaded = false;
        // The camera starts at 200,200 before centring, so the camera position is defined when
        // centring starts.
        cameraX = 200;
        cameraY = 200;
        centerOnPoint(player.posX, player.posY);
        player.init();
        refreshView();
        updateGroundState();
        // Monsters are loaded by loadSprites above, so the HUD must be bound after that call.
        hud.setState(monsters.length);
        hud.bindUnit(player);
        hud.bindSlots(monsters);
        player.shadowSprite.release();
    }

    private void loadSprites(byte[][] bs) {
        // The array is sized from the id in the last row. Rows must be sorted by id, and rows with
        // the same id must be next to each other, because each run of equal ids makes one monster.
        monsters = new Monster[bs[bs.length - 1][0] + 1];
        for (int i = 0; i < bs.length; i++) {
            if (monsters[bs[i][0]] == null) {
                byte spriteId = bs[i][0];
                int count = 0;
                // count is the length of the run of rows sharing this id, starting at row i. For
                // example, ids 0,0,1 give a count of 2 for monster 0.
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
                // Kinds 6, 7 and 9 are not added as targets. For the others, scale is the 1-based
                // position in activeTargets; the player is always 1.
                if (monsters[bs[i][0]].kind != 6 && monsters[bs[i][0]].kind != 7 && monsters[bs[i][0]].kind != 9) {
                    activeTargets.addElement(monsters[bs[i][0]]);
                    monsters[bs[i][0]].scale = activeTargets.size();
                }
            }
        }
    }


    /**
     * This drops every per-stage reference so the memory can be reclaimed. The last tile is reset
     * so the next stage redraws fully. inactive stops paint until a stage starts again.
     */
    public final void reset() {
        int i;
        hud.release();
        collectedItems = null;
        player.shadowSprite.release();
        hud = null;
        drawList = null;
        baseTiles = null;
        cacheB = null;
        bottomTiles = null;
        cacheD = null;
        cacheE = null;
        player = null;
        activeTargets = null;
        for (i = 0; i < monsters.length; i++) {
            monsters[i] = null;
        }
        monsters = null;
        for (i = 0; i < allies.length; i++) {
            allies[i] = null;
        }
        allies = null;
        alarmTimer = 0;
        alertCooldown = 0;
        blockedTiles = null;
        busy = false;
        lastTileX = (short) -tilesAcross;
        lastTileY = (short) -tilesDown;
        coins = 0;
        kills = 0;
        alarmCount = 0;
        bonusCount = 0;
        delayFrames = 0;
        finished = false;
        inactive = true;
        Painter.collectGarbage();
    }

    public final void paint(Painter painter) {
        if (inactive) {
            return;
        }
        // canUndo asks for one extra HUD paint, which happens before the world is drawn. The flag
        // is then cleared.
        if (canUndo) {
            hud.paint(painter);
            canUndo = false;
        }
        // State 27 skips the 3D world; only the HUD is drawn, clipped to the view.
        if (nextState == 27) {
            painter.setClip(0, 0, screenWidth, viewHeight);
        }
        if (nextState != 27) {
            if (active) {
                return;
            }
            try {
                GameScene scene = Game.scene;
                Graphics graphics = painter.graphics;
                GameScene sceneCopy = scene;
                Graphics graphics2 = graphics;
                GameScene sceneCopy2 = scene;
                if (scene.graphics != null) {
                    graphics2.setClip(0, 0, sceneCopy2.screenWidth, sceneCopy2.screenHeight);
                    sceneCopy2.graphics.bindTarget(graphics2);
                    sceneCopy2.graphics.clear(null);
                    // The 3D viewport leaves a 25-pixel band at top and bottom for the HUD.
                    sceneCopy2.graphics.setViewport(0, 25, sceneCopy2.screenWidth, sceneCopy2.screenHeight - 50);
                    ViewCamera camera = sceneCopy2.camera;
                    Graphics3D graphics3d = sceneCopy2.graphics;
                    ViewCamera cam = camera;
                    // The camera is moved and turned, set on the node, and then the same steps are
                    // undone in reverse order. This leaves the stored camera transform as it was,
                    // so the offsets do not pile up from frame to frame.
                    camera.camera.postTranslate(cam.depthBase, 0.0F, -cam.zOffset);
                    cam.camera.postRotate(-cam.targetYaw, 1.0F, 0.0F, 0.0F);
                    cam.camera.postTranslate(0.0F, 0.0F, cam.duration);
                    graphics3d.setCamera(cam.cameraNode, cam.camera);
                    cam.camera.postTranslate(0.0F, 0.0F, -cam.duration);
                    cam.camera.postRotate(cam.targetYaw, 1.0F, 0.0F, 0.0F);
                    cam.camera.postTranslate(-cam.depthBase, 0.0F, cam.zOffset);
                } else {
                    // On the first frame only the Graphics3D instance is fetched. The world is
                    // drawn from the next frame on.
                    sceneCopy2.graphics = Graphics3D.getInstance();
                }
                GameScene scene2;
                if ((scene2 = Game.scene).cellFlags != null) {
                    // Cell flags and enemy flags are cleared every frame before the marks for this
                    // frame are set again.
                    for (int i = 0; i < scene2.cellFlags.length; i++) {
                        for (int j = 0; j < scene2.cellFlags[0].length; j++) {
                            scene2.cellFlags[i][j] = 0;
                        }
                    }
                    for (int i = 0; i < scene2.enemies.length; i++) {
                        Actor actor;
                        (actor = scene2.enemies[i]).flag = 0;
                    }
                }
                if (currentState == 13 || (currentState == 22 && previousState == 13)) {
                    // Footprint cells are spaced two grid units apart and centred on the player.
                    // For length 5, 5 >> 1 << 1 = 4, so the footprint starts 4 units before gridX
                    // and gridY. Entries of -2 or below are not drawn. Entries of -1 are sight
                    // cells; the rest are move cells.
                    int i = player.gridX - (player.footprint.length >> 1 << 1);
                    int j = player.gridY - (player.footprint.length >> 1 << 1);
                    for (int k = 0; k < player.footprint.length; k++) {
                        for (int m = 0; m < player.footprint[k].length; m++) {
                            if (player.footprint[k][m][0] > -2) {
                                int n = (m << 1) + i;
                                int q = (k << 1) + j;
                                if (player.footprint[k][m][0] == -1) {
                                    Game.scene.markSight(n - 1 >> 1, q - 4 >> 1);
                                } else {
                                    Game.scene.markMove(n - 1 >> 1, q - 4 >> 1);
                                }
                            }
                        }
                    }
                }
                if (currentState == 22) {
                    // On level 14 only monster 0 shows its marks.
                    for (int i = 0; i < monsters.length && (levelIndex != 14 || i <= 0); i++) {
                        if (monsters[i].visible) {
                            for (int j = 0; j < monsters[i].markPairs.length; j += 2) {
                                if (monsters[i].markPairs[j] > -1) {
                                    GameScene scene3 = Game.scene;
                                    int k = monsters[i].markPairs[j + 1] >> 1;
                                    int m = (monsters[i].markPairs[j] - 1 >> 1) - 2;
                                    int n = k;
                                    GameScene sceneCopy3 = scene3;
                                    if (scene3.cellFlags != null) {
                                        try {
                                            // Level 12 moves the cell row up by one. An index
                                            // outside the grid is caught and logged, so a bad mark
                                            // cannot stop the frame.
                                            if (sceneCopy3.levelIndex == 12) {
                                                n--;
                                            }
                                            sceneCopy3.cellFlags[n][m] |= 4;
                                        } catch (ArrayIndexOutOfBoundsException e) {
                                            System.out.println(new StringBuffer().append("fovgrid exep: ").append(e).toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (currentState == 12 && !moveStarted) {
                    int i = 0;
                    for (int j = 0; j < pathCoords.length; j += 2) {
                        int k;
                        // The path entry at pathIndex is drawn as a sight mark. Every other entry
                        // is drawn as a move mark. Coordinates of -1 are skipped.
                        if (j == pathIndex) {
                            k = 0;
                        } else {
                            k = 1;
                        }
                        if (pathCoords[j] > -1) {
                            if (k != 0) {
                                Game.scene.markMove(pathCoords[j + 1] >> 1, (pathCoords[j] - 1 >> 1) - 2);
                            } else {
                                Game.scene.markSight(pathCoords[j + 1] >> 1, (pathCoords[j] - 1 >> 1) - 2);
                            }
                        }
                    }
                }
                for (int i = 0; i < monsters.length; i++) {
                    if (monsters[i] != null && monsters[i].visible) {
                        if (monsters[i].hasMark) {
                            // The exclamation mark wins over the question mark when both are set.
                            if (monsters[i].exclamation) {
                                GameScene scene4 = Game.scene;
                                int j = i;
                                GameScene sceneCopy4 = scene4;
                                if (scene4.enemies != null) {
                                    try {
                                        sceneCopy4.enemies[j].setFlag((short) 16);
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        System.out.println(new StringBuffer().append("emark exep: ").append(e).toString());
                                    }
                                }
                            } else if (monsters[i].question) {
                                GameScene scene4 = Game.scene;
                                int j = i;
                                GameScene sceneCopy4 = scene4;
                                if (scene4.enemies != null) {
                                    try {
                                        sceneCopy4.enemies[j].setFlag((short) 8);
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        System.out.println(new StringBuffer().append("qmark exep: ").append(e).toString());
                                    }
                                }
                            }
                        }
                        if (monsters[i].stateIndex != -1) {
                            GameScene scene5 = Game.scene;
                            int stateIndex = monsters[i].stateIndex;
                            int j = i;
                            GameScene sceneCopy5 = scene5;
                            // Only state indexes below Config.stateCount are shown. Each of 0 to 4
                            // maps to one bit, from 32 up to 512.
                            if (scene5.enemies != null && stateIndex < Config.stateCount) {
                                try {
                                    switch (stateIndex) {
                                        case 0:
                                            sceneCopy5.enemies[j].setFlag((short) 32);
                                            break;
                                        case 1:
                                            sceneCopy5.enemies[j].setFlag((short) 64);
                                            break;
                                        case 2:
                                            sceneCopy5.enemies[j].setFlag((short) 128);
                                            break;
                                        case 3:
                                            sceneCopy5.enemies[j].setFlag((short) 256);
                                            break;
                                        case 4:
                                            sceneCopy5.enemies[j].setFlag((short) 512);
                                            break;
                                    }
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    System.out.println(new StringBuffer().append("stateSprite exep: ").append(e).toString());
                                }
                            }
                        }
                        // Setting the timer back to 40 means the animation starts once each time
                        // the timer drops below 40, not on every frame.
                        if (monsters[i].alertTimer < 40) {
                            Game.scene.setEnemyAnimation(monsters[i].enemyIndex, i);
                            monsters[i].alertTimer = 40;
                        }
                    }
                }
                if (player.idleTimer < 40) {
                    Game.scene.playEnemyAlert(player.facing);
                    player.idleTimer = 40;
                }
                Game.scene.drawWorld();
                if (Player2.mode != 2) {
                    if (currentState == 14) {
                        GameScene scene6;
                        Actor actor1;
                        Actor actor2;
                        Actor actor3;
                        scene6 = Game.scene;
                        actor1 = scene6.player;
                        actor2 = scene6.player;
                        actor3 = scene6.player;
                        scene6.arrowsModel.render(scene6.graphics, actor1.posX + 40, actor2.posY + 40, actor3.heading, 0);
                    }
                }
                Game.scene.finishFrame();
            } catch (Exception e) {
                Exception ex = e;
                e.printStackTrace();
            } finally {
                // The render target is released even when drawing throws.
                GameScene scene7;
                (scene7 = Game.scene).graphics.releaseTarget();
            }
            // The alarm bar moves one step per frame toward alertCooldown. It is drawn only while
            // the timer is above zero, so once it reaches 0 it stays there.
            if (alarmTimer > 0) {
                if (alarmTimer > alertCooldown) {
                    alarmTimer--;
                } else if (alarmTimer < alertCooldown) {
                    alarmTimer++;
                }
                hud.paintPercentBar(alarmTimer);
            }
            if (currentState == 11 && !player.paused) {
                hud.active = true;
            } else {
                hud.active = false;
            }
            if (currentState == 7) {
                hud.showButtons();
            } else {
                hud.hideButtons();
            }
        }
        // The HUD is bound to the current units and state on every paint, including in state 27.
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
        int pos;
        // defaultDepth is the lowest depth seen so far. A depth at or below it goes straight to
        // the front without a scan.
        if ((pos = coords.posZ) <= defaultDepth) {
            drawList.insertElementAt(coords, 0);
            defaultDepth = pos;
            return;
        }
        int k;
        for (k = 0; k < drawList.size(); k++) {
            // The new entry goes before the first entry of equal or greater depth, so among equal
            // depths the newest is drawn first.
            if (pos <= ((Coords) drawList.elementAt(k)).posZ) {
                drawList.insertElementAt(coords, k);
                break;
            }
        }
        if (k == drawList.size()) {
            drawList.addElement(coords);
        }
    }

}
