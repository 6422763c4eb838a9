/*
 * Shows the Game canvas on this MIDlet's display and runs it on its own thread, creating each only
 * once; later startApp calls just resume the canvas through showNotify, and pauseApp calls
 * hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static Display midletDisplay = null;
    private Game canvas = null;
    private Thread gameThread = null;

    public void startApp() {
        if (canvas == null) {
            canvas = new Game(this);
        }
        if (midletDisplay == null) {
            midletDisplay = Display.getDisplay(this);
        }
        if (canvas != null && gameThread == null) {
            midletDisplay.setCurrent(canvas);
            canvas.init();
            gameThread = new Thread(canvas);
            gameThread.start();
        } else {
            canvas.showNotify();
        }
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
    }
}
