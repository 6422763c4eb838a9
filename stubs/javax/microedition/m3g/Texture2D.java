/* Stand-in for the device's M3G (JSR-184) renderer: only the members this game calls; it draws nothing. */
package javax.microedition.m3g;

public class Texture2D extends Object3D {
    public static final int FUNC_DECAL = 226;

    private final Image2D image;
    private int blending;

    public Texture2D(Image2D image) {
        // No power-of-two size check, unlike M3G.
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setBlending(int func) {
        blending = func;
    }
}
