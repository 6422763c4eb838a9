/**
 * Projectile tables of TileMover, indexed by its speed index: 0 the missile, 1 the grenade,
 * 2 the boss laser, 3 the boss shot.
 */
public final class GameConfig {
    /** Distance moved per step, in units of 80 per grid cell; never 0, as it divides. */
    public static final int[] moveSteps = {20, 20, 20, 20};
    /** Milliseconds between two steps. */
    public static final int[] moveDelays = {25, 25, 25, 25};
}
