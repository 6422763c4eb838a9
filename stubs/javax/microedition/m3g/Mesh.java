/* Stand-in for the device's M3G (JSR-184) renderer: only the members this game calls; it draws nothing. */
package javax.microedition.m3g;

public class Mesh extends Node {
    private VertexBuffer vertices;
    private IndexBuffer[] submeshes;
    private Appearance[] appearances;

    /**
     * Never set here, so always null; an M3G mesh always has one.
     */
    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return submeshes[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }
}
