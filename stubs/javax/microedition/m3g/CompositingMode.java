/* Stand-in for the device's M3G (JSR-184) renderer: only the members this game calls; it draws nothing. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private boolean colorWrite = true;
    private boolean alphaWrite = true;
    private boolean depthWrite = true;

    /**
     * Any value is kept, unlike M3G, which rejects unknown modes.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public void setColorWriteEnable(boolean enable) {
        colorWrite = enable;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }
}
