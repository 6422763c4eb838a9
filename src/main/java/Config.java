/**
 * Tables of the 3D view (GameScene and its helpers). Paths are jar resources: .png files are
 * images, .m3g files are scenes. Facing indices are 0 north, 1 south, 2 west, 3 east, as Actor
 * moves them; positions are in units of 80 per grid cell.
 */
public final class Config {
    /** Map scene of each level, loaded by MapModel; indexed by GameScene.levelIndex. */
    public static final String[] levelNames = {
        "/map0.m3g", "/map1.m3g", "/map2.m3g", "/map3.m3g", "/map4.m3g",
        "/map5.m3g", "/map6.m3g", "/map7.m3g", "/map8.m3g", "/map9.m3g",
        "/map10.m3g", "/map11.m3g", "/map12.m3g", "/map13.m3g", "/map14.m3g"
    };
    /** Map texture image of each level; on "/comtexture3.png" GameScene.checkWalkable starts its tile range at 35. */
    public static final String[] levelTextureNames = {
        "/comtexture0.png", "/comtexture1.png", "/comtexture2.png", "/comtexture3.png", "/comtexture4.png",
        "/comtexture5.png", "/comtexture6.png", "/comtexture7.png", "/comtexture8.png", "/comtexture9.png",
        "/comtexture10.png", "/comtexture11.png", "/comtexture12.png", "/comtexture13.png", "/comtexture14.png"
    };
    /**
     * Per level, the offsets added to raw map coordinates before halving them into grid cells: a
     * cell's map column is 2x+1 and its map row 2y+4 or 2y+5, as GameWorld marks cells.
     */
    public static final int[][] tileOffsets = {
        {-1, -4},
        {-1, -4},
        {-1, -4},
        {-1, -4},
        {-1, -4},
        {-1, -4},
        {-1, -4},
        {-1, -4},
        {-1, -4},
        {-1, -4},
        {-1, -4},
        {-1, -4},
        {-1, -4},
        {-1, -4},
        {-1, -4}
    };
    /** The five textures GameScene.loadTexture loads into TextureHolder by index. */
    public static final String[] textureNames = {
        "/texture0.png", "/texture1.png", "/texture2.png", "/texture3.png", "/texture4.png"
    };
    /** Frame count of the effect sprites cut from texture 0; spriteCrops holds one crop row per frame. */
    public static final int spriteFrameCount = 4;
    /** Crop rows {U, V, W, H} of the effect sprite frames on texture 0. */
    public static final int[][] spriteCrops = {
        {0, 0, 64, 64}, {62, 0, 64, 64}, {128, 0, 64, 64}, {192, 0, 64, 64}
    };
    /**
     * Per Actor state, a {frame count, start frame} pair, read at [state << 1] and
     * [(state << 1) + 1]; states 0 to 38 are used. Actor.changeState divides by the count: a count
     * of 1 divides by zero in states 8 and 9, and one above 3 in state 16 of a type 10 actor (run
     * at speed 20); a {0, 0} pair makes Actor ignore the state. Frames stay within each model's
     * frame count: the player model and its weapons have 77 frames.
     */
    public static final int[] snakeFrames = {
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0
    };
    /** As snakeFrames, for the guard model (41 frames). */
    public static final int[] guardFrames = {
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0
    };
    /** As snakeFrames, for the boss machine model (12 frames). */
    public static final int[] metalGearFrames = {
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0
    };
    /** As snakeFrames, for the boss character model (31 frames). */
    public static final int[] vinceFrames = {
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
        2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0
    };
    /**
     * Facing index to heading in degrees about the Y axis, where heading a points along
     * (sin a, cos a) in (x, y): north is 180, south 0, west 270, east 90. Values past the table
     * are taken as degrees already (Actor.getAngle, MeshModel.renderFrame).
     */
    public static final int[] angles = {180, 0, 270, 90};
    /** Sine and cosine of i * 45 degrees, indexed by heading / 45. */
    public static final double[] sinTable = {
        0.0, 0.7071067811865476, 1.0, 0.7071067811865476,
        0.0, -0.7071067811865476, -1.0, -0.7071067811865476
    };
    /**
     * Worked example: east's heading 90 gives index 2, so sin 1.0 and cos 0.0 point along +x.
     * North's heading 180 gives index 4, so sin 0.0 and cos -1.0 point along -y. Only multiples of
     * 45 have an entry; both tables keep eight entries in the same order.
     */
    public static final double[] cosTable = {
        1.0, 0.7071067811865476, 0.0, -0.7071067811865476,
        -1.0, -0.7071067811865476, 0.0, 0.7071067811865476
    };
    /** Height of the shot flash above each actor type (Actor.type 0 to 14). */
    public static final int[] typeOffsets = {
        40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
    };
    /** Marker images shown over an enemy for its flags 32, 64, 128, 256 and 512. */
    public static final int digitCount = 5;
    /**
     * Entry i goes with flag 32 << i, so flag 128 (32 << 2) shows "/digit2.png". digitCount equals
     * the length of this table and must change with it.
     */
    public static final String[] digitPaths = {
        "/digit0.png", "/digit1.png", "/digit2.png", "/digit3.png", "/digit4.png"
    };
    /**
     * Number base of the HUD numbers and the digit images 0 to 9: numberPathsA for negative values,
     * numberPathsB for the others.
     */
    public static final int numberCount = 10;
    /**
     * Indexed by digit value 0 to 9, so digit 7 of a negative value uses "/numberA7.png". Both
     * tables hold numberCount entries.
     */
    public static final String[] numberPathsA = {
        "/numberA0.png", "/numberA1.png", "/numberA2.png", "/numberA3.png", "/numberA4.png",
        "/numberA5.png", "/numberA6.png", "/numberA7.png", "/numberA8.png", "/numberA9.png"
    };
    /**
     * Same order as numberPathsA, one image per digit. Used for zero and positive values.
     */
    public static final String[] numberPathsB = {
        "/numberB0.png", "/numberB1.png", "/numberB2.png", "/numberB3.png", "/numberB4.png",
        "/numberB5.png", "/numberB6.png", "/numberB7.png", "/numberB8.png", "/numberB9.png"
    };
}
