/* Stand-in for the device's M3G (JSR-184) renderer: only the members this game calls; it draws nothing. */
package javax.microedition.m3g;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** An image resource loads as an Image2D of that image; anything else (a scene file) as an empty World. */
public class Loader {
    public static Object3D[] load(String name) throws IOException {
        if (name.endsWith(".png")) {
            return new Object3D[] { new Image2D(Image2D.RGBA, Image.createImage(name)) };
        }
        return new Object3D[] { new World() };
    }
}
