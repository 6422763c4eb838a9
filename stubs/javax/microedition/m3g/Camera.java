/* Stand-in for the device's M3G (JSR-184) renderer: only the members this game calls; it draws nothing. */
package javax.microedition.m3g;

public class Camera extends Node {
    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    /**
     * No argument checks, unlike M3G, which throws for zero or negative values.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
