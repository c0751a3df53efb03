/*
 * The MIDlet the phone starts: it makes the game canvas once and shows it, and passes the phone's
 * pause and resume on to the canvas loop.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class GameMIDlet extends MIDlet {

    private MainCanvas canvas = null;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this);
        }
        canvas.paused = false;
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.paused = true;
    }

    /**
     * Ends the game loop and the MIDlet. MainCanvas calls it once its loop has stopped.
     */
    public void destroyApp(boolean unconditional) {
        canvas.stopped = true;
        notifyDestroyed();
    }
}
