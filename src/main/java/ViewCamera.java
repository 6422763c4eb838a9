import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

// Camera controller using an M3G transform matrix for position
public final class ViewCamera {

    private int viewWidth;                  // camera frustum width
    private int viewHeight;                 // camera frustum height
    public Camera camera;                   // M3G default camera
    public Transform transform;             // M3G transform obj for camera position/rotation
    public int currentYaw;                  // current angle around Y axis in degrees
    public int currentPitch;                // current angle around X axis in degrees
    public int pitchDelta;                  // difference angle around X axis in degrees
    public int pitchDirection;              // rotation direction around X axis
    public int yawDelta;                    // difference angle around Y axis in degrees
    public int yawDirection;                // rotation direction around Y axis
    public int boundX;
    public int boundZ;
    public int zOffset;
    public int zOffsetTarget;
    public int zOffsetDelta;                // absolute difference between zOffsetTarget and zOffset
    public int distance;
    public int marker;
    private boolean paused;
    public boolean moving;
    public boolean locked;
    public float heightAbs;                 // heigh difference absolute
    public float heightDiff;                // height difference
    public float depthAbs;                  // depth difference absolute
    public float depthDiff;                 // depth difference
    public float depthBase;
    public int stepCount;                   // number of steps it takes to get to targeting xyz position
    public int stepIndex;                   // step index
    public float stepX;                     // the number of x diffirent from current position
    public float stepY;                     // the number of y diffirent from current position
    public float stepZ;                     // the number of z diffirent from current position
    public float startX;                    // the start location
    public float startY;                    // the start location
    public float startZ;                    // the start location
    public int targetX;                     // the targeting position for initiating camera when moving
    public int targetY;                     // the targeting position for initiating camera when moving
    public int targetZ;                     // the targeting position for initiating camera when moving

    public int speedScale;

    public ViewCamera(int width, int height) {
        speedScale = 1;
        viewWidth  = width;
        viewHeight = height;
        camera = new Camera();
        // Integer division would truncate the aspect, so both sides are cast to float first; a
        // zero height gives an infinite or NaN aspect.
        float aspect = (float) viewWidth / (float)viewHeight;
        // Near plane 1 and far plane 16000 bound what is drawn; setFieldOfView reuses the same
        // planes so only the angle changes.
        camera.setPerspective(45.0f, aspect, 1.0f, 16000.0f);
        transform = new Transform();
        transform.postTranslate(0.0f, 0.0f, 0.0f);  // postTranslate => (x, y, z)
        moving = false ;
        locked = false;
        paused = false;
    }

    public final void setPitchTurn(int delta,int direction) {
        pitchDelta      = delta;
        pitchDirection  = direction;
    }

    /**
     * Picks the shorter way from currentPitch to angle: direction 4 or 5, and a delta folded into
     * 0..180. Example: currentPitch 10, angle 350 gives 340, folded to 20 with the direction flipped.
     */
    public final void turnPitch(int angle) {
        int nDelta;
        if ((nDelta = this.currentPitch - angle) < 0) {
            this.pitchDirection = 4;
            // Taking the positive difference keeps the remainder below non-negative, since Java's
            // % keeps the sign of the dividend.
            nDelta = angle - this.currentPitch;
        } else {
            this.pitchDirection = 5;
        }
        if ((nDelta %= 360) > 180) {
            nDelta = 360 - nDelta;
            this.pitchDirection = this.pitchDirection == 4 ? 5 : 4;
        }
        this.pitchDelta = nDelta;
    }

    /**
     * Same folding as turnPitch but measured against currentYaw plus 180, using directions 2 and 3.
     * Example: currentYaw 0, angle 90 gives 90 with direction 3.
     */
    public final void turnYaw(int angle) {
         int nDelta;
        if ((nDelta = this.currentYaw - angle + 180) < 0) {
            this.yawDirection = 2;
            nDelta = angle - 180 - this.currentYaw;
        } else {
            this.yawDirection = 3;
        }
        if ((nDelta %= 360) > 180) {
            nDelta = 360 - nDelta;
            this.yawDirection = this.yawDirection == 3 ? 2 : 3;
        }
        this.yawDelta = nDelta;
    }

    public final void setZOffsetTarget(int offset) {
        zOffsetDelta = Math.abs(offset - zOffset);
        zOffsetTarget = offset;
    }

    public final void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * Splits the path from the current translation to (x, y, z) into stepCount equal steps of
     * roughly 20 * speedScale units; speedScale 3 always gives a single step.
     */
    public final void moveTo(int x, int y, int z) {
        targetX = x;
        targetY = y;
        targetZ = z;
        float[] matrix = new float[16];
        // The array is read row-major, so entries 3, 7 and 11 are the x, y and z translation.
        transform.get(matrix);
        // The step vector is current minus target, so applying a step means subtracting it from
        // the start position.
        float nX = matrix[3] - x;
        float nY = matrix[7] - y;
        float nZ = matrix[11] - z;
        if (nY != 0.0f) {
            if (speedScale != 3) {
                // With a vertical change the height counts in the length too. Example: nX 30, nZ
                // 40, nY 10 gives sqrt(900 + 1600 + 100) = 50, then 50 / 20 = 2 at speedScale 1.
                stepCount = (int)Math.sqrt(Math.abs(nX * nX) + Math.abs(nZ * nZ) + Math.abs(nY * nY))
                            / (20 * speedScale);
            } else {
                stepCount = 1;
            }
        } else {
            if (speedScale != 3) {
                stepCount = (int)Math.sqrt(Math.abs(nX * nX) + Math.abs(nZ * nZ))
                            / (20 * speedScale);
            } else {
                stepCount = 1;
            }
        }
        // Short moves round down to zero steps; zero steps are kept rather than dividing by zero.
        if (stepCount == 0) {
            stepX = 0.0f;
            stepY = 0.0f;
            stepZ = 0.0f;
        } else {
            stepX = nX / stepCount;
            stepY = nY / stepCount;
            stepZ = nZ / stepCount;
        }
        // Restart the walk from the translation read above so stepping begins at step 0.
        stepIndex   = 0;
        startX      = matrix[3];
        startY      = matrix[7];
        startZ      = matrix[11];
    }

    public final void setHeightOffset(float y) {
        float[] matrix = new float[16];
        transform.get(matrix);
        //matrix[7] => y，matrix[11] => z，matrix[3] => x
        heightDiff = matrix[7] - y;
        heightAbs = Math.abs(heightDiff);
    }

    public final void setDepthOffset(int z) {
        // Measured against depthBase, not the transform, so depthBase has to be set first.
        depthDiff = depthBase - z;
        depthAbs = Math.abs(depthDiff);
    }

    public final void setBounds(int x, int y) {
        boundX = x;
        boundZ = y;
    }

    public final void setFieldOfView(float fov) {
        float aspect = (float) viewWidth / (float)viewHeight;
        camera.setPerspective(fov, aspect, 1.0f, 16000.0f);
    }

    /**
     * Only x and z are used; the height is fixed at 540 and y, startPitch and startZOffset are
     * ignored.
     */
    public final void configure(int x, int y, int z, int startPitch, int startZOffset) {
        placeCamera(x, 540, z);
        currentPitch = 68;
        zOffset   = -80;
    }

    public final void placeCamera(int x, int y, int z) {
        // Rebuilds the matrix from identity so earlier translations and rotations do not build up;
        // translate comes before rotate, so the camera turns in place at (x, y, z).
        transform.setIdentity();
        transform.postTranslate(x, y, z);
        transform.postRotate(currentYaw, 0.0f, 1.0f, 0.0f);
    }

}
