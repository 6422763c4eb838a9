import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules a guard's turn rests on, on a small map of their own (9 by 9, units on the odd
 * cells): GameWorld.findPath (two cells a step, round walls, taken cells and the player) and the
 * line of sight (hasClearLine, canMoveToward and a door, MapObject kind 22, that GameWorld's
 * trap check opens while someone stands in it).
 */
public class PathAndSightTest {
    private MidletHost host;
    /**
     * Handed to GameWorld as blockFlags and edgeFlags and indexed [row][col]; tests change them in
     * place and the world sees each change.
     */
    private byte[][] walls;
    private byte[][] edges;

    @Before
    public void map() throws Exception {
        host = MidletHost.start();
        host.waitForState(1, 10000);
        walls = new byte[9][9];
        edges = new byte[9][9];
        // the outer walls every level has: the top of row 0, the right of the last column
        for (int i = 0; i < 9; i++) {
            // Bit 1 is a cell's top wall, bit 8 its right one; a wall between two cells is set on
            // both, as the tests below do.
            walls[0][i] |= 1;
            walls[i][8] |= 8;
        }
        // Both sizes match the 9 by 9 arrays.
        host.setField("GameWorld", "gridHeight", new Integer(9));
        host.setField("GameWorld", "gridWidth", new Integer(9));
        host.setField("GameWorld", "blockFlags", walls);
        host.setField("GameWorld", "edgeFlags", edges);
        // Empty arrays: no guard or map object takes part until a test puts one in.
        host.setField("GameWorld", "monsters", Array.newInstance(host.type("Monster"), 0));
        host.setField("GameWorld", "mapObjects", Array.newInstance(host.type("MapObject"), 0));
        host.setField("GameWorld", "player", host.type("Player2").newInstance());
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Cells are given row first; the result runs from the goal back, start left out, or is null
     * when start and goal are the same or no path exists.
     */
    private int[][] path(int fromRow, int fromCol, int toRow, int toCol, boolean avoidPlayer) throws Exception {
        return (int[][]) host.call("GameWorld", "findPath", new Integer(fromRow), new Integer(fromCol),
                new Integer(toRow), new Integer(toCol), Boolean.valueOf(avoidPlayer));
    }

    private boolean clear(int fromRow, int fromCol, int toRow, int toCol) throws Exception {
        return ((Boolean) host.call("GameWorld", "hasClearLine", new Integer(fromRow), new Integer(fromCol),
                new Integer(toRow), new Integer(toCol))).booleanValue();
    }

    private boolean seen(int fromRow, int fromCol, int toRow, int toCol, int facing) throws Exception {
        return ((Boolean) host.call("GameWorld", "canMoveToward", new Integer(fromRow), new Integer(fromCol),
                new Integer(toRow), new Integer(toCol), new Integer(facing))).booleanValue();
    }

    private static boolean contains(int[][] path, int row, int col) {
        for (int i = 0; i < path.length; i++) {
            if (path[i][0] == row && path[i][1] == col) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pathsGoTwoCellsAStepRoundWallsTakenCellsAndThePlayer() throws Exception {
        // open floor: from the goal back, the start left out
        assertArrayEquals(new int[][] {{1, 7}, {1, 5}, {1, 3}}, path(1, 1, 1, 7, false));
        assertNull(path(3, 3, 3, 3, false));

        // a wall between columns 4 and 5 on rows 0 to 6 (the right side of 4, the left of 5)
        for (int row = 0; row < 7; row++) {
            walls[row][4] |= 8;
            walls[row][5] |= 2;
        }
        int[][] round = path(1, 3, 1, 5, false);
        // Seven cells: down column 3 to row 7, across to column 5, back up to row 1, start left
        // out.
        assertEquals(7, round.length);
        assertArrayEquals(new int[] {1, 5}, round[0]);
        assertTrue(contains(round, 7, 3) && contains(round, 7, 5));
        // The wall is set from both sides, so the way back is just as long.
        int[][] back = path(1, 5, 1, 3, false);
        assertEquals(7, back.length);
        assertTrue(contains(back, 7, 5));

        // closed all the way down: no path
        walls[7][4] |= 8;
        walls[7][5] |= 2;
        walls[8][4] |= 8;
        walls[8][5] |= 2;
        assertNull(path(1, 3, 1, 5, false));

        // a taken cell (a guard on it) is gone round, and that guard is told it blocks a path
        Object guard = host.type("Monster").newInstance();
        MidletHost.set(guard, "tileY", new Integer(3));
        MidletHost.set(guard, "tileX", new Integer(1));
        MidletHost.set(guard, "hitPoints", new Integer(200));
        Object guards = Array.newInstance(host.type("Monster"), 1);
        Array.set(guards, 0, guard);
        host.setField("GameWorld", "monsters", guards);
        // Flag 16 marks the guard's cell as taken, alongside the guard standing on it.
        walls[3][1] |= 16;
        int[][] past = path(1, 1, 5, 1, false);
        assertFalse(contains(past, 3, 1));
        assertArrayEquals(new int[] {5, 1}, past[0]);
        // Four cells, goal first: (5, 1), (5, 3), (3, 3), (1, 3).
        assertEquals(4, past.length);
        assertTrue(((Boolean) MidletHost.get(guard, "fleeing")).booleanValue());

        // the player's cell: passed through, or gone round when asked to
        walls[3][1] &= ~16;
        Object player = host.field("GameWorld", "player");
        // The player's col is the first index and row the second: col 3, row 1 is cell (3, 1) of
        // the path.
        MidletHost.set(player, "col", new Integer(3));
        MidletHost.set(player, "row", new Integer(1));
        assertTrue(contains(path(1, 1, 5, 1, false), 3, 1));
        assertFalse(contains(path(1, 1, 5, 1, true), 3, 1));
    }

    @Test
    public void reachIsMappedAroundThePlayerAlsoOffItsCentre() throws Exception {
        // A tileFlags table the size of the map with no flag set.
        host.setField("GameWorld", "tileFlags", new byte[9][9]);
        Object player = host.field("GameWorld", "player");
        MidletHost.set(player, "col", new Integer(3));
        MidletHost.set(player, "row", new Integer(3));
        player.getClass().getMethod("setRange", int.class).invoke(player, new Integer(1));
        // The map is indexed by halved cell: col and row 3 are index 1, col 5 index 2; the
        // player's own cell holds 1.
        int[][][] reach = (int[][][]) MidletHost.get(player, "distanceMap");
        assertEquals(1, reach[1][1][0]);
        assertEquals(0, reach[2][1][0]);
        // a cell down with the step not yet paid: the map follows, its edge included
        MidletHost.set(player, "col", new Integer(5));
        // The same array is refilled: reach, read before the move, shows the new values.
        player.getClass().getMethod("recomputeDistances").invoke(player);
        assertEquals(1, reach[2][1][0]);
        assertEquals(0, reach[1][1][0]);
    }

    @Test
    public void sightStopsAtWallsAndShutDoorsAndLooksOneWay() throws Exception {
        assertTrue(clear(1, 3, 7, 3));
        // the edge between rows 4 and 5 under column 3 (the bottom of 4, the top of 5)
        edges[4][3] |= 4;
        edges[5][3] |= 1;
        assertFalse(clear(1, 3, 7, 3));
        assertFalse(clear(7, 3, 1, 3));
        assertTrue(clear(1, 5, 7, 5));
        // Cleared so the facing checks below see open floor.
        edges[4][3] = 0;
        edges[5][3] = 0;

        // facing: 4 looks down the rows, 1 up them, 8 along the columns
        assertTrue(seen(1, 3, 5, 3, 4));
        assertFalse(seen(1, 3, 5, 3, 1));
        assertFalse(seen(1, 3, 5, 3, 8));
        // A clear line alone is not enough for canMoveToward: the target must lie on the facing
        // side.
        assertTrue(seen(3, 1, 3, 7, 8));

        // a door across rows 3 and 4, columns 3 and 4: shut, it stops the view
        Object door = host.type("MapObject").getConstructor(int.class, int.class, int.class)
                .newInstance(new Integer(3), new Integer(3), new Integer(22));
        // Building the door already shuts the line at (3, 3), before it is in mapObjects.
        assertFalse(clear(1, 3, 5, 3));
        Object doors = Array.newInstance(host.type("MapObject"), 1);
        Array.set(doors, 0, door);
        host.setField("GameWorld", "mapObjects", doors);
        Object player = host.field("GameWorld", "player");
        // someone in the doorway (its own cell or the one two rows down) opens it
        MidletHost.set(player, "col", new Integer(5));
        // Col 5, row 3 is the door's second cell, two rows below its own.
        MidletHost.set(player, "row", new Integer(3));
        // The door is opened by updateTraps, so it is called after each move of the player.
        host.call("GameWorld", "updateTraps");
        assertTrue(clear(1, 3, 5, 3));
        assertTrue(seen(1, 3, 7, 3, 4));
        // and it shuts once they are gone
        MidletHost.set(player, "col", new Integer(7));
        host.call("GameWorld", "updateTraps");
        assertFalse(clear(1, 3, 5, 3));
    }
}
