/* Stand-in for the device's M3G (JSR-184) renderer: only the members this game calls; it draws nothing. */
package javax.microedition.m3g;

public class World extends Node {
    /** The stand-in's worlds are empty (Loader reads no scene file), so no user ID is found. */
    public Object3D find(int userID) {
        return null;
    }
}
