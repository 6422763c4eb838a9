import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class GameWorld implements GameResources {
    private final byte[][][] enemyPaths;
    private final int[][][] cellData;
    private final int[] levelOffsets2;
    private Vector collectedItems;
    private final int[][][] gridLayers;
    public static Player2 player;
    private static int tilesAcross = (screenWidth / 20) + 2;
    private static int tilesDown = (viewHeight / 20) + 2;
    private short lastTileX;
    private short lastTileY;
    public static int gridWidth = 0;
    public static int gridHeight = 0;
    private static byte[][] bottomTiles = null;
    public static byte[][] cacheD = null;
    public static byte[][] cacheE = null;
    public static byte[][] edgeFlags = null;
    private static boolean levelLoaded = false;
    int mode;
    public static Monster[] monsters;
    private static MapObject[] allies;
    private int currentStep;
    private static int alarmTimer = 0;
    private static int alertCooldown = 0;

    private void setLight(boolean brighten) {
        // Every tile with a value above zero moves one step; tiles inside the current view window
        // are redrawn right away.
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

    public static int quadrantOf(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        if (dx == 0 && dy == 0) {
            // When source and target are the same cell a random direction bit (1, 2, 4 or 8) is
            // returned, so callers always get a valid facing.
            return 1 << Rand.between(0, 3);
        }
        // Returns 1, 2, 4 or 8 for the dominant axis; on ties of |dx| and |dy| the result depends
        // on the sign branch.
        return dx >= 0 ? dy >= 0 ? dx > dy ? 4 : 8 : -dy > dx ? 2 : 4 : dy >= 0 ? -dx > dy ? 1 : 8 : -dx > (-dy) ? 1 : 2;
    }

    public static int angleBetween(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        // Results are offset by 180 degrees so most are positive; straight down gives 450 and
        // straight right gives 360.
        if (dx == 0) {
            return dy > 0 ? 450 : 270;
        } else if (dy == 0) {
            return dx < 0 ? 180 : 360;
        } else {
            try {
                // Table lookup assumes both absolute deltas are 1 to 24; anything else throws,
                // which is caught and reported as 1.
                double angle = (double) Trig.atanTable[((absDx - 1) * 24) + (absDy - 1)];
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

    private static int directionBetween(int x, int y, int targetX, int targetY, int dummy) {
        int dx = targetX - x;
        int dy = targetY - y;
        if (dx > 0) {
            if (dy > 0) {
                // Holds only when dx == dy, so 12, 6, 9 and 3 are the exact diagonals, formed as
                // pairs of direction bits.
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
        // For exact diagonals the start and end are shifted one cell left and/or down, so the
        // trace runs along the grid corner used by the wall flags rather than through cell
        // centres.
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
        // Error terms start at half the span so the minor axis steps at the midpoint; e.g. spanX
        // 4, spanY 2 steps y on the 2nd and 4th x steps.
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
            // On a diagonal step lastX is held back until the y edge has been checked, so both
            // edges are tested against the row the line is leaving.
            if (y != lastY && x != lastX) {
                diagonal = true;
            }
            if (x != lastX) {
                if (stepX < 0) {
                    // Edge bits as used here: 1 and 4 guard the two x sides, 2 and 8 the two y
                    // sides. Leaving the grid bounds also stops the trace. Note the x index is
                    // checked against gridHeight and y against gridWidth, matching
                    // edgeFlags[x][y].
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
            int cornerY = y;
            int cornerX = x;
            boolean onCorner = false;
            // A corner counts only when its offset from the start is even on both axes; a point
            // one off is snapped to the nearest such corner up in y and/or right in x.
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
            // Corners are added to the first free slot unless already present, and the start
            // corner itself is skipped; when out is full, new corners are dropped without notice.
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
     * dir is one bit out of 1, 2, 4, 8 (as quadrantOf returns); a target outside that facing's
     * cone is never seen, and any other value returns false.
     */
    public static boolean canMoveToward(int x, int y, int targetX, int targetY, int dir) {
        int dy = targetY - y;
        int dx = targetX - x;
        int absDy = Math.abs(dy);
        int absDx = Math.abs(dx);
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
                // Off-diagonal lines are tried from two neighbouring corners; either clear line is
                // enough.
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
     * Out gets -1 in every slot, then corners from three traced rays, then up to four direct
     * targets. Rows 0 to 6 of windowsList are offsets that are doubled to whole-cell steps. The
     * fill loops assume out has spare room; an index past the end is swallowed by the catch, which
     * leaves out partly filled.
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
            int count = 0;
            // Counts the filled slots; if traceLine filled every slot, reading past the end throws
            // and the direct targets are skipped.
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

    public static void alertMonstersNear(int x, int y, int targetX, int targetY, int range, boolean sightOnly) {
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].active && distance(x, y, monsters[i].tileX, monsters[i].tileY) <= range && (sightOnly || !monsters[i].alerted)) {
                monsters[i].chase(targetX, targetY);
            }
        }
    }

    public static boolean updateMonsters() {
        boolean playerVisible = false;
        for (int i = 0; i < monsters.length; i++) {
            // Only monsters within 8 Manhattan tiles and not in states 0, 3 or 4 look for the
            // player.
            if (monsters[i].active && monsters[i].state != 3 && monsters[i].state != 4 && monsters[i].state != 0 && distance(player.tileX, player.tileY, monsters[i].tileX, monsters[i].tileY) <= 8) {
                boolean wasAlerted = monsters[i].alerted;
                if (monsters[i].lookForPlayer()) {
                    playerVisible = true;
                    // A type 9 monster that sees the player raises the alarm and draws every
                    // monster within 12 tiles.
                    if (monsters[i].type == 9) {
                        setAlarm(true);
                        alertMonstersNear(monsters[i].tileX, monsters[i].tileY, player.tileX, player.tileY, 12, true);
                    } else if (alarmTimer > 0) {
                        alertCooldown = 100;
                    }
                }
                if (!wasAlerted && monsters[i].alerted) {
                    player.spotted = true;
                }
                // While the cooldown runs, any monster that can hear the player closes in unless
                // item 15 is held or the action is 3 or 7.
                if (alertCooldown > 0) {
                    int invisSlot = player.findItemSlot(15);
                    int invisItem = invisSlot != -1 ? player.slotItems[invisSlot] : -1;
                    if (invisItem == -1 && Player2.currentAction != 3 && Player2.currentAction != 7 && monsters[i].canHear(player.tileX, player.tileY)) {
                        if (monsters[i].alerted) {
                            monsters[i].chase(player.tileX, player.tileY);
                        } else {
                            monsters[i].setCaution(player.tileX, player.tileY);
                        }
                    }
                }
            }
        }
        // Cell flag 64 on the player's tile sets both timers to 100 and alerts monsters within 12
        // tiles, unless the action is 5 or 3.
        if ((cacheD[player.tileX][player.tileY] & 64) == 64 && Player2.currentAction != 5 && Player2.currentAction != 3) {
            alarmTimer = 100;
            alertCooldown = 100;
            alertMonstersNear(player.tileX, player.tileY, player.tileX, player.tileY, 12, true);
        }
        // Item 11 is used up automatically the first time in a tick that any monster sees the
        // player.
        if (playerVisible && player.findItemSlot(11) != -1) {
            player.useItem(player.findItemSlot(11));
        }
        return playerVisible;
    }

    private static void alertFromSound(int x, int y) {
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].active) {
                int invisSlot = player.findItemSlot(15);
                int invisItem = invisSlot != -1 ? player.slotItems[invisSlot] : -1;
                if (invisItem == -1 && monsters[i].canHear(x, y)) {
                    System.out.println("set Caution from sound/knock");
                    monsters[i].setCaution(x, y);
                }
            }
        }
    }

    public static boolean updateVisibility(int range) {
        boolean playerVisible = false;
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].active) {
                if (distance(player.tileX, player.tileY, monsters[i].tileX, monsters[i].tileY) <= range && canMoveToward(player.tileX, player.tileY, monsters[i].tileX, monsters[i].tileY, player.facing)) {
                    monsters[i].visible = true;
                    playerVisible = true;
                } else {
                    monsters[i].visible = false;
                }
            }
        }
        for (int i = 0; i < allies.length; i++) {
            // Null or inactive allies are skipped and keep their last visible flag.
            if (allies[i] == null || !allies[i].active) {
            } else if (distance(player.tileX, player.tileY, allies[i].tileX, allies[i].tileY) <= 10 && canMoveToward(player.tileX, player.tileY, allies[i].tileX, allies[i].tileY, player.facing)) {
                allies[i].visible = true;
                playerVisible = true;
            } else {
                allies[i].visible = false;
            }
        }
        return playerVisible;
    }

    /**
     * Manhattan distance, so every range check above uses a diamond, not a circle.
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
        start.max = startY;
        start.min = startX;
        // Uses += on a fresh node, which gives goalY as long as max starts at 0.
        goal.max += goalY;
        goal.min = goalX;
        start.base = 0;
        int distance = distance(startX, startY, goalX, goalY);
        start.bonus = distance;
        start.next = null;
        start.recalculate();
        // Start equal to goal returns null, the same result as no path, so callers cannot tell the
        // two apart.
        if (distance == 0) {
            return null;
        }
        // Key packs x into the high bits and y into the low 8 bits, e.g. cell (3,5) gives (3 << 8)
        // + 5 = 773.
        open.put(new Integer((start.min << 8) + start.max), start);
        while (!open.isEmpty()) {
            // Linear scan of the open set for the lowest total; any node with total 10000 or more
            // is never picked, and on a tie the first one found by the enumeration wins.
            int lowest = 10000;
            Enumeration elements = open.elements();
            while (elements.hasMoreElements()) {
                Accumulator candidate = (Accumulator) elements.nextElement();
                if (candidate.total < lowest) {
                    lowest = candidate.total;
                    key = (candidate.min << 8) + candidate.max;
                }
            }
            Integer currentKey = new Integer(key);
            Accumulator current = (Accumulator) open.get(currentKey);
            open.remove(currentKey);
            closed.put(currentKey, current);
            // Goal test happens on removal from the open set, not on insertion, so the returned
            // path is the cheapest one found for the chosen totals.
            if (current.max == goal.max && current.min == goal.min) {
                // Each step costs 2 in base, so base >> 1 is the number of steps; the path holds
                // that many cells starting at the goal and following next links, which leaves out
                // the start cell itself.
                int size = current.base >> 1;
                int[][] path = new int[size][2];
                for (int step = 0; step < path.length; step++) {
                    path[step][0] = current.min;
                    path[step][1] = current.max;
                    current = current.next;
                }
                return path;
            }
            for (int direction = 0; direction < 4; direction++) {
                boolean blocked = false;
                boolean occupied = false;
                key = 0;
                Accumulator neighbour = new Accumulator();
                neighbour.max = current.max;
                neighbour.min = current.min;
                switch (direction) {
                    case 0:
                        // A move north or west checks the wall flag on the current cell and the
                        // occupant flag (16) two cells away; south and east check the wall on the
                        // adjacent cell instead, so the bit used depends on which side owns the
                        // edge.
                        if (neighbour.max - 2 >= 0 && (cacheE[neighbour.min][neighbour.max] & 2) == 0) {
                            if (neighbour.max - 2 >= 0 && (cacheE[neighbour.min][neighbour.max - 2] & 16) != 0) {
                                occupied = true;
                            }
                        } else {
                            blocked = true;
                        }
                        // Coordinates move by 2 even when blocked; a blocked neighbour is simply
                        // not added below.
                        neighbour.max -= 2;
                        break;
                    case 1:
                        if (neighbour.max + 1 < gridWidth && (cacheE[neighbour.min][neighbour.max + 1] & 8) == 0) {
                            if (neighbour.max + 2 < gridWidth && (cacheE[neighbour.min][neighbour.max + 2] & 16) != 0) {
                                occupied = true;
                            }
                        } else {
                            blocked = true;
                        }
                        neighbour.max += 2;
                        break;
                    case 2:
                        if (neighbour.min + 2 < gridHeight && (cacheE[neighbour.min][neighbour.max] & 4) == 0) {
                            if (neighbour.min + 2 < gridHeight && (cacheE[neighbour.min + 2][neighbour.max] & 16) != 0) {
                                occupied = true;
                            }
                        } else {
                            blocked = true;
                        }
                        neighbour.min += 2;
                        break;
                    case 3:
                        if (neighbour.min - 1 >= 0 && (cacheE[neighbour.min - 1][neighbour.max] & 1) == 0) {
                            if (neighbour.min - 2 >= 0 && (cacheE[neighbour.min - 2][neighbour.max] & 16) != 0) {
                                occupied = true;
                            }
                        } else {
                            blocked = true;
                        }
                        neighbour.min -= 2;
                        break;
                    default:
                        break;
                }
                // The player's own cell counts as a wall when avoidPlayer is set, so a route may
                // pass around the player but never end on them.
                if (avoidPlayer && neighbour.max == player.tileY && neighbour.min == player.tileX) {
                    blocked = true;
                }
                // An occupied cell is never entered; a living monster standing there is only
                // flagged with pathBlocked, and the scan stops at the first monster on that cell.
                if (occupied) {
                    for (int m = 0; m < monsters.length; m++) {
                        if (monsters[m].tileX == neighbour.min && monsters[m].tileY == neighbour.max) {
                            if (monsters[m].hitPoints > 0) {
                                monsters[m].pathBlocked = true;
                            }
                            break;
                        }
                    }
                }
                if (!blocked && !occupied) {
                    Integer neighbourKey = new Integer((neighbour.min << 8) + neighbour.max);
                    if (!closed.containsKey(neighbourKey)) {
                        int remaining = distance(neighbour.min, neighbour.max, goal.min, goal.max);
                        // Base starts at 0 in a fresh node, so += here behaves as an assignment of
                        // the parent's cost plus 2.
                        neighbour.base += current.base + 2;
                        neighbour.bonus = remaining;
                        neighbour.next = current;
                        neighbour.recalculate();
                        Accumulator existing = (Accumulator) open.get(neighbourKey);
                        if (existing == null) {
                            open.put(neighbourKey, neighbour);
                        } else if (neighbour.base < existing.base) {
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
        // Inclusive on both ends, e.g. (2,5) gives 2..5. Math.abs(Integer.MIN_VALUE) stays
        // negative, which can give a value below min.
        return min + (Math.abs(new Random().nextInt()) % ((max + 1) - min));
    }
}
