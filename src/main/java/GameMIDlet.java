/*
 * Creates one ShopCanvas on the first startApp, shows it and starts its loop; destroyApp halts
 * that loop and its music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows one ShopCanvas and runs its loop. */
public class GameMIDlet extends MIDlet {

    private ShopCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause, so this check keeps the one canvas and thread.
        if (canvas == null) {
            canvas = new ShopCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.halt();
        }
    }
}
