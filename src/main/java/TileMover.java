/*
 * Flies a model in a straight line from one tile centre to another in timed steps, lowering it as
 * it goes. moveTo sets the start, the target and a per-step vector, then raises the moving flag.
 * update is polled repeatedly and advances one step whenever the speed's delay has passed,
 * clearing the flag on arrival. render draws only while the flag is set.
 */
import javax.microedition.m3g.Graphics3D;

public final class TileMover
{

  private MeshModel model;

  private boolean fixedHeight;

  public boolean moving;

  private int heading;

  /**
   * Passed as the model's Y coordinate; reset to 90 at the start of every move.
   */
  private double height;

  private double posX;

  private double posY;

  private double targetX;

  private double targetY;

  private double distance;

  private double traveled;

  private double stepX;

  private double stepY;

  private int speedIndex;

  /**
   * Starts at 0, so the first update after a move steps at once.
   */
  private long lastUpdateTime;

  public TileMover(MeshModel model0, int angle0)
  {
    model = model0;
    height = 90.0;
    fixedHeight = false;
    heading = 0;
    speedIndex = 1;
    moving = false;
    posX = posY = targetX = targetY = 0.0;
    distance = traveled = 0.0;
    lastUpdateTime = 0;
  }

  public TileMover(MeshModel model0, boolean fixed, int spdIndex)
  {
    model = model0;
    heading = 0;
    height = 90.0;
    fixedHeight = true;
    speedIndex = spdIndex;
    moving = false;
    posX = posY = targetX = targetY = 0.0;
    distance = traveled = 0.0;
    lastUpdateTime = 0;
  }

  public final void render(Graphics3D g3d)
  {
    if (moving)
    {
      model.renderFrame(g3d, (int)posX, (int)height, (int)posY, heading, 0);
    }
  }

  public final void moveTo(int startX0, int startY0, int targetX0, int targetY0)
  {
    // tiles are 80 units wide; positions are tile centres
    posX = startX0 * 80 + 40;
    posY = startY0 * 80 + 40;
    targetX = targetX0 * 80 + 40;
    targetY = targetY0 * 80 + 40;
    height = 90.0;
    double dx = targetX - posX;
    double dy = targetY - posY;
    distance = Math.sqrt(dx * dx + dy * dy);
    traveled = 0.0;
    // Number of steps at this speed; 160 units with a step length of 20 gives 8, so each axis
    // moves an eighth of its delta per step.
    double steps = distance / GameConfig.moveSteps[speedIndex];
    stepX = (targetX - posX) / steps;
    stepY = (targetY - posY) / steps;
    moving = true;
  }

  public final void update()
  {
    if (!moving) return;
    // Checked before stepping, so a move whose start and target are the same tile stops here
    // without applying its step.
    if ((posX == targetX) && (posY == targetY))
    {
      moving = false;
      return;
    }
    if (System.currentTimeMillis() - lastUpdateTime > GameConfig.moveDelays[speedIndex])
    {
      posX = posX + stepX;
      // Overshoot is clamped onto the target so the exact equality test above can end the move.
      if (((posX > targetX) && (stepX > 0.0)) || ((posX < targetX) && (stepX < 0.0))) posX = targetX;
      posY = posY + stepY;
      if (((posY > targetY) && (stepY > 0.0)) || ((posY < targetY) && (stepY < 0.0))) posY = targetY;
      traveled = traveled + GameConfig.moveSteps[speedIndex];
      // Halfway along, height is 90 - 90 * 0.25 = 67.5, so it falls slowly at first and faster
      // near the end.
      if (!fixedHeight)
      {
        // drops from 90 towards 0 as the travelled share of the distance grows
        height = 90.0 - 90.0 * traveled * traveled / (distance * distance);
      }
      lastUpdateTime = System.currentTimeMillis();
    }
  }

  public final void setHeading(int angle)
  {
    // Adds half a turn and wraps once: 90 becomes 270, 0 becomes 180 and 270 becomes 90.
    heading = angle - 180;
    if (heading < 0) heading = heading + 360;
  }
}
