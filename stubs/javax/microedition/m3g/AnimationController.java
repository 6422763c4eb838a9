/* Stand-in for the device's M3G (JSR-184) renderer: only the members this game calls; it draws nothing. */
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    private int activeStart;
    private int activeEnd;
    private float sequenceTime;
    private int worldTime;

    public void setActiveInterval(int start, int end) {
        activeStart = start;
        activeEnd = end;
    }

    public void setPosition(float sequenceTime, int worldTime) {
        this.sequenceTime = sequenceTime;
        this.worldTime = worldTime;
    }
}
