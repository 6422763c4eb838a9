/* Stand-in for the device's M3G (JSR-184) renderer: only the members this game calls; it draws nothing. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private PolygonMode polygonMode;
    private CompositingMode compositingMode;
    private final Texture2D[] textures = new Texture2D[2];

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}
