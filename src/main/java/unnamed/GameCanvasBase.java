/*
 * The full-screen canvas the game draws on; MainCanvas extends it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class GameCanvasBase extends Canvas {

    public GameCanvasBase() {
        setFullScreenMode(true);
    }
}
