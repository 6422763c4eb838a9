/**
 * Turns a pressed direction into a grid direction for the camera's current quarter turn.
 * Directions, in both index and value: 0 up (first grid index - 2), 1 down (+ 2), 2 left (second
 * grid index - 2), 3 right (+ 2). The row is GameScene.getFacing(), the quarter the camera looks
 * along in the same coding (0 heading 0, 2 heading 90, 1 heading 180, 3 heading 270), so "up"
 * moves the way the camera looks; row 0 leaves the keys as they are. The same turns as
 * GameScene.getTurnOffset applies to key codes.
 */
public final class Directions {
    /**
     * Read as remap[facing][pressed]. With the camera at heading 180 (row 1), pressing up (0)
     * gives 1, so the move adds 2 to the first grid index.
     */
    public static final int[][] remap = {
        {0, 1, 2, 3},
        {1, 0, 3, 2},
        {2, 3, 1, 0},
        {3, 2, 0, 1}
    };
}
