/* Stand-in for the device's M3G (JSR-184) renderer: only the members this game calls; it draws nothing. */
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    private final int format;
    private final Object image;

    /** image is an lcdui Image; its pixels are never read, as nothing is drawn. */
    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.format = format;
        this.image = image;
    }
}
