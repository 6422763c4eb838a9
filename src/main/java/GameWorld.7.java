import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameWorld implements GameResources {

    private Vector collectedItems;
    public static Image bgImage = null;

    private int deathCount;

    public static Painter bufferGraphics = null;

    private short mode2;
    public static int levelIndex = 6;
    public static Monster[] monsters;

    private int currentStep;
    private boolean active = false;
    private final int[][][] layerData;
    private static short viewX = 0;
    private static short viewY = 0;
    private static short viewMinY = 0;
    private static short viewWidth = 176;
    private static byte[][] baseTiles = null;
    private boolean initialized;
    private boolean statusUpdated;
    private static MapObject[] allies;

    private int[] pickSequence() {
        // An empty list gives null, not an empty array, so callers must check for null.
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
        // Only items marked available enter a category list, so a category with no available items
        // has a count of 0 and randomInt(0, -1) is asked for; code 99..102 then depends on each
        // category holding at least one entry, and at least three distinct entries for 99..101.
        for (int i = 0; i < ItemTable.items.length; i++) {
            if (ItemTable.items[i].available) {
                categoryCounts[ItemTable.items[i].category]++;
                categoryLists[ItemTable.items[i].category].addElement(new Integer(i));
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
                    // Code 102 takes three picks without the distinct check, so the same index can
                    // appear more than once in selection and its usage is then counted once per
                    // repeat.
                    if (102 == type) {
                        for (int j = 0; j < result.length; j++) {
                            result[j] = ((Integer)categoryLists[type - 99].elementAt(Game.randomInt(0, categoryCounts[type - 99] - 1))).intValue();
                        }
                    } else {
                        // Reroll until all three picks differ.
                        while (result[0] == result[1] || result[1] == result[2] || result[2] == result[0]) {
                            for (int j = 0; j < result.length; j++) {
                                result[j] = ((Integer)categoryLists[type - 99].elementAt(Game.randomInt(0, categoryCounts[type - 99] - 1))).intValue();
                            }
                        }
                    }
                    for (int j = 0; j < result.length; j++) {
                        // Every chosen item is flagged and its usage raised once per appearance in
                        // the result.
                        if (!ItemTable.items[result[j]].flagged) ItemTable.items[result[j]].flagged = true;
                        ItemTable.items[result[j]].usage = ItemTable.items[result[j]].usage + 1;
                        selection[selIdx++] = result[j];
                        result[j] = -1;
                    }
                    break;
                }
                default: {
                    if (!ItemTable.items[type].flagged) ItemTable.items[type].flagged = true;
                    ItemTable.items[type].usage = ItemTable.items[type].usage + 1;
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
            Game.canvas.repaint();
            Game.progress++;
            unitData[i] = monsters[i / 4].gridX;
            unitData[i + 1] = monsters[i / 4].gridY;
            unitData[i + 2] = mapFacing(monsters[i / 4].facing);
            switch (monsters[i / 4].kind) {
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
            monsters[i / 4].refresh(i / 4);
        }
        // Three values per map object, skipping the first five.
        int[] allyData = new int[(allies.length - 1 - 4) * 3];
        // A failure part way through leaves the rest of allyData at 0 and the stage is still
        // loaded below.
        try {
            for (int i = 0; i < allyData.length; i += 3) {
                Game.canvas.repaint();
                Game.progress++;
                // Row and column are stored as tileY then tileX, the reverse of the monster order.
                allyData[i] = allies[i / 3 + 1 + 4].tileY;
                allyData[i + 1] = allies[i / 3 + 1 + 4].tileX;
                switch (allies[i / 3 + 1 + 4].velocityX) {
                    // Type 19 is shifted three tiles along the second coordinate as well as being
                    // mapped.
                    case 19: allyData[i + 2] = 9; allyData[i + 1] += 3; break;
                    case 21: allyData[i + 2] = 10; break;
                    case 22: allyData[i + 2] = 18; break;
                    case 23: allyData[i + 2] = 17; break;
                    case 28: allyData[i + 2] = 1; break;
                    case 32: allyData[i + 2] = 14; break;
                    case 91: allyData[i + 2] = 2; break;
                    case 92: allyData[i + 2] = 3; break;
                    default: allyData[i + 2] = 0; break;
                }
                // Each kept entry's state becomes its own index into allies minus one, e.g.
                // allies[5] gets state 4.
                allies[i / 3 + 4 + 1].state = i / 3 + 4;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // levelSettings rows are read as [1], [0], [2], so the first two columns are swapped
        // relative to the argument order.
        Game.scene.loadStage(unitId, levelSettings[unitId][1], levelSettings[unitId][0],
                mapFacing(levelSettings[unitId][2]), baseTiles, unitData, allyData, 4);
        Game.scene.setGameSpeed(Game.gameMode);
        // Forces the progress counter to its total once the stage is loaded, whatever the per-unit
        // increments reached.
        Game.progress = Game.progressTotal;
        initialized = false;
    }

    private boolean loadGameAIs() {
        // active is true only while this method runs.
        active = true;
        // Same encoding as redrawUnit but without repaint or progress updates; the two kind tables
        // must stay identical.
        int[] gameAIs = new int[monsters.length << 2];
        for (int i = 0; i < gameAIs.length; i += 4) {
            gameAIs[i] = monsters[i / 4].gridX;
            gameAIs[i + 1] = monsters[i / 4].gridY;
            gameAIs[i + 2] = mapFacing(monsters[i / 4].facing);
            switch (monsters[i / 4].kind) {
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
            monsters[i / 4].refresh(i / 4);
        }

        GameScene gs = Game.scene;
        int[] gameAIData = gameAIs;
        // Actors are only built when the scene's own levelIndex is 11; for other levels only the
        // monster refresh above takes effect.
        if (gs.levelIndex == 11) {
            gs.enemies = new Actor[gameAIData.length / 4];
            gs.actorSprites = new PrimitiveSprite[gameAIData.length / 4];
            gs.enemyIcons = new Sprite[gameAIData.length / 4][3];
            for (int i = 0; i < gs.enemies.length; i++) {
                gs.actorSprites[i] = new PrimitiveSprite();
                for (int j = 0; j < gs.enemyIcons[i].length; j++) gs.enemyIcons[i][j] = new Sprite(40);
                // Always true inside this loop since enemies has length gameAIData.length / 4.
                if (i < gameAIData.length / 4) {
                    System.out.println("gameAIs: " + (gameAIData.length / 4));
                    System.out.println("i: " + i);
                    System.out.println("gameAIs[i * 4 + 0]: " + gameAIData[(i << 2) + 3]);
                    System.out.println("gameAIs[i * 4 + 1]: " + gameAIData[(i << 2) + 3]);
                    System.out.println("gameAIs[i * 4 + 2]: " + gameAIData[(i << 2) + 3]);
                    System.out.println("gameAIs[i * 4 + 3]: " + gameAIData[(i << 2) + 3]);
                    switch (gameAIData[(i << 2) + 3]) {
                        // Unknown AI types become a guard with behaviour 4, while type 4 itself
                        // uses behaviour 1.
                        default: {
                            gs.ensureModel(5);
                            gs.enemies[i] = new Actor(gs.guardModel, GameScene.toGridX(gameAIData[i << 2], 6), GameScene.toGridY(gameAIData[(i << 2) + 1], 6), gameAIData[(i << 2) + 2], null, 4);
                            break;
                        }
                        case 4: {
                            gs.ensureModel(5);
                            gs.enemies[i] = new Actor(gs.guardModel, GameScene.toGridX(gameAIData[i << 2], 6), GameScene.toGridY(gameAIData[(i << 2) + 1], 6), gameAIData[(i << 2) + 2], null, 1);
                            break;
                        }
                        case 5: {
                            gs.ensureModel(10);
                            gs.enemies[i] = new Actor(gs.sukiyakiModel, GameScene.toGridX(gameAIData[i << 2], 6), GameScene.toGridY(gameAIData[(i << 2) + 1], 6), gameAIData[(i << 2) + 2], null, 8);
                            gs.enemies[i].sprite = new Sprite(new PrimitiveSprite(gs.textures[0].texture.getImage(), Config.spriteMode, 64, 64, Config.spriteFlags), 0, 0, (byte)1);
                            break;
                        }
                        case 6: {
                            gs.ensureModel(11);
                            gs.enemies[i] = new Actor(gs.rishikiModel, GameScene.toGridX(gameAIData[i << 2], 6), GameScene.toGridY(gameAIData[(i << 2) + 1], 6), gameAIData[(i << 2) + 2], null, 7);
                            gs.enemies[i].sprite = new Sprite(new PrimitiveSprite(gs.textures[0].texture.getImage(), Config.spriteMode, 64, 64, Config.spriteFlags), 0, 0, (byte)1);
                            break;
                        }
                        case 7: {
                            gs.ensureModel(20);
                            gs.enemies[i] = new Actor(gs.metalGearModel, GameScene.toGridX(gameAIData[i << 2], 6), GameScene.toGridY(gameAIData[(i << 2) + 1], 6), gameAIData[(i << 2) + 2], null, 10);
                            gs.bossIndex = i;
                            break;
                        }
                        case 8: {
                            gs.ensureModel(6);
                            gs.enemies[i] = new Actor(gs.guardAltModel, GameScene.toGridX(gameAIData[i << 2], 6), GameScene.toGridY(gameAIData[(i << 2) + 1], 6), gameAIData[(i << 2) + 2], null, 3);
                            break;
                        }
                        case 11: {
                            // Only slot 0 is filled; slots 1 and 2 stay null.
                            MeshModel[] vinceParts = new MeshModel[3];
                            vinceParts[0] = gs.famasModel;
                            vinceParts[1] = null;
                            gs.ensureModel(22);
                            gs.enemies[i] = new Actor(gs.vinceModel, GameScene.toGridX(gameAIData[i << 2], 6), GameScene.toGridY(gameAIData[(i << 2) + 1], 6), gameAIData[(i << 2) + 2], vinceParts, 2);
                            gs.enemies[i].setVariant(1);
                            break;
                        }
                        case 12: {
                            gs.ensureModel(23);
                            gs.enemies[i] = new Actor(gs.cameraModel, GameScene.toGridX(gameAIData[i << 2], 6), GameScene.toGridY(gameAIData[(i << 2) + 1], 6), gameAIData[(i << 2) + 2], null, 9);
                            gs.enemies[i].sprite = new Sprite(new PrimitiveSprite(gs.textures[0].texture.getImage(), Config.spriteMode, 64, 64, Config.spriteFlags), 0, 0, (byte)1);
                            break;
                        }
                        case 19: {
                            gs.ensureModel(4);
                            gs.enemies[i] = new Actor(gs.snakeAltModel, GameScene.toGridX(gameAIData[i << 2], 6), GameScene.toGridY(gameAIData[(i << 2) + 1], 6), gameAIData[(i << 2) + 2], null, 14);
                            break;
                        }
                        case 15: {
                            gs.enemies[i] = new Actor(null, GameScene.toGridX(gameAIData[i << 2], 6), GameScene.toGridY(gameAIData[(i << 2) + 1], 6), gameAIData[(i << 2) + 2], null, 12);
                            // These actors have no model and are drawn from 20 sprite parts
                            // instead.
                            for (int j = 0; j < 20; j++) {
                                gs.enemies[i].setPart(new Sprite(new PrimitiveSprite(gs.textures[0].texture.getImage(), Config.spriteMode, 64, 64, Config.spriteFlags), 0, 0, (byte)1), j);
                            }
                            gs.bazookaIndex = i;
                            break;
                        }
                        case 16: {
                            gs.enemies[i] = new Actor(null, GameScene.toGridX(gameAIData[i << 2], 6), GameScene.toGridY(gameAIData[(i << 2) + 1], 6), gameAIData[(i << 2) + 2], null, 13);
                            for (int j = 0; j < 20; j++) {
                                gs.enemies[i].setPart(new Sprite(new PrimitiveSprite(gs.textures[0].texture.getImage(), Config.spriteMode, 64, 64, Config.spriteFlags), 0, 0, (byte)1), j);
                            }
                            gs.missileIndex = i;
                            break;
                        }
                    }
                }
            }
            // The scene link is set after every actor exists.
            for (int i = 0; i < gameAIData.length / 4; i++) gs.enemies[i].scene = gs;
        }
        active = false;
        return true;
    }

    private static void drainPending() {
        // Steps the scene until it reports idle, yielding so other threads (such as painting) can
        // run; if isBusy never clears this never returns.
        while (Game.scene.isBusy()) {
            Game.scene.update();
            Game.canvas.repaint();
            Thread.yield();
        }
    }

    /**
     * Each level appends messages joined with "|" and marks Game.dirty; levels 10 and 13, and
     * levels not listed, add nothing.
     */
    private void updateStatusText() {
        statusUpdated = true;
        switch (levelIndex) {
            case 6: {
                // On level 6 each door counter moves from 0 to 1 once; later levels read
                // doorIdsA[doorCountA - 1], so a counter still at 0 there would index -1.
                if (Game.doorCountA == 0) {
                    Game.doorCountA++;
                    Game.dirty = true;
                    // Door numbers are shown counting from 1 at id 6, e.g. id 8 shows as 3.
                    Game.statusText = "" + Game.strings[33] + "|" + Game.strings[493] + " " + (doorIdsA[Game.doorCountA - 1] - 6 + 1);
                }
                if (Game.doorCountB == 0) {
                    Game.doorCountB++;
                    Game.dirty = true;
                    if (!Game.statusText.equals("")) Game.statusText = "" + Game.statusText + "|";
                    Game.statusText = "" + Game.statusText + Game.strings[34] + "|" + Game.strings[493] + " " + (doorIdsB[Game.doorCountB - 1] - 6 + 1);
                }
                break;
            }
            case 7: {
                // cursorCount limits 2, 3 and 4 on levels 7, 9 and 11 make each level's message
                // appear once as the count climbs.
                if (Game.cursorCount < 2) {
                    Game.cursorCount++;
                    Game.dirty = true;
                    if (!Game.statusText.equals("")) Game.statusText = "" + Game.statusText + "|";
                    Game.statusText = "" + Game.statusText + Game.strings[545] + " " + Game.strings[544] + "|" + Game.strings[522];
                }
                // A door message is added only while the last listed door id is below the current
                // level number, and the counter advances by one per call.
                if (doorIdsA[Game.doorCountA - 1] < 7) {
                    Game.doorCountA++;
                    Game.dirty = true;
                    if (!Game.statusText.equals("")) Game.statusText = "" + Game.statusText + "|";
                    Game.statusText = "" + Game.statusText + Game.strings[33] + "|" + Game.strings[493] + " " + (doorIdsA[Game.doorCountA - 1] - 6 + 1);
                }
                if (doorIdsB[Game.doorCountB - 1] < 7) {
                    Game.doorCountB++;
                    Game.dirty = true;
                    if (!Game.statusText.equals("")) Game.statusText = "" + Game.statusText + "|";
                    Game.statusText = "" + Game.statusText + Game.strings[34] + "|" + Game.strings[493] + " " + (doorIdsB[Game.doorCountB - 1] - 6 + 1);
                }
                break;
            }
            case 8: {
                if (doorIdsA[Game.doorCountA - 1] < 8) {
                    Game.doorCountA++;
                    Game.dirty = true;
                    if (!Game.statusText.equals("")) Game.statusText = "" + Game.statusText + "|";
                    Game.statusText = "" + Game.statusText + Game.strings[33] + "|" + Game.strings[493] + " " + (doorIdsA[Game.doorCountA - 1] - 6 + 1);
                }
                if (doorIdsB[Game.doorCountB - 1] < 8) {
                    Game.doorCountB++;
                    Game.dirty = true;
                    if (!Game.statusText.equals("")) Game.statusText = "" + Game.statusText + "|";
                    Game.statusText = "" + Game.statusText + Game.strings[34] + "|" + Game.strings[493] + " " + (doorIdsB[Game.doorCountB - 1] - 6 + 1);
                }
                break;
            }
            case 9: {
                if (Game.cursorCount < 3) {
                    Game.cursorCount++;
                    Game.dirty = true;
                    if (!Game.statusText.equals("")) Game.statusText = "" + Game.statusText + "|";
                    Game.statusText = "" + Game.statusText + Game.strings[545] + " " + Game.strings[544] + "|" + Game.strings[523];
                }
                if (doorIdsA[Game.doorCountA - 1] < 9) {
                    Game.doorCountA++;
                    Game.dirty = true;
                    if (!Game.statusText.equals("")) Game.statusText = "" + Game.statusText + "|";
                    Game.statusText = "" + Game.statusText + Game.strings[33] + "|" + Game.strings[493] + " " + (doorIdsA[Game.doorCountA - 1] - 6 + 1);
                }
                if (doorIdsB[Game.doorCountB - 1] < 9) {
                    Game.doorCountB++;
                    Game.dirty = true;
                    if (!Game.statusText.equals("")) Game.statusText = "" + Game.statusText + "|";
                    Game.statusText = "" + Game.statusText + Game.strings[34] + "|" + Game.strings[493] + " " + (doorIdsB[Game.doorCountB - 1] - 6 + 1);
                }
                break;
            }
            case 10: break;
            case 11: {
                if (Game.cursorCount < 4) {
                    Game.cursorCount++;
                    Game.dirty = true;
                    if (!Game.statusText.equals("")) Game.statusText = "" + Game.statusText + "|";
                    Game.statusText = "" + Game.statusText + Game.strings[545] + " " + Game.strings[544] + "|" + Game.strings[524];
                }
                if (doorIdsA[Game.doorCountA - 1] < 11) {
                    Game.doorCountA++;
                    Game.dirty = true;
                    if (!Game.statusText.equals("")) Game.statusText = "" + Game.statusText + "|";
                    Game.statusText = "" + Game.statusText + Game.strings[33] + "|" + Game.strings[493] + " " + (doorIdsA[Game.doorCountA - 1] - 6 + 1);
                }
                if (doorIdsB[Game.doorCountB - 1] < 11) {
                    Game.doorCountB++;
                    Game.dirty = true;
                    if (!Game.statusText.equals("")) Game.statusText = "" + Game.statusText + "|";
                    Game.statusText = "" + Game.statusText + Game.strings[34] + "|" + Game.strings[493] + " " + (doorIdsB[Game.doorCountB - 1] - 6 + 1);
                }
                break;
            }
            case 12: {
                // Level 12 only advances door list B.
                if (doorIdsB[Game.doorCountB - 1] < 12) {
                    Game.doorCountB++;
                    Game.dirty = true;
                    if (!Game.statusText.equals("")) Game.statusText = "" + Game.statusText + "|";
                    Game.statusText = "" + Game.statusText + Game.strings[34] + "|" + Game.strings[493] + " " + (doorIdsB[Game.doorCountB - 1] - 6 + 1);
                }
                break;
            }
            case 13: break;
            case 14: {
                // lockCount caps the level 14 message at one addition once the count reaches 2.
                if (Game.lockCount < 2) {
                    Game.lockCount++;
                    Game.dirty = true;
                    if (!Game.statusText.equals("")) Game.statusText = "" + Game.statusText + "|";
                    Game.statusText = "" + Game.statusText + Game.strings[35] + "|" + Game.strings[551];
                }
                break;
            }
        }
    }

}
