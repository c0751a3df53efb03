/*
 * Makes the image store for a drawing surface.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class UiFactory {

    private UiFactory() {
    }

    public static ImageBank createImageBank(Graphics graphics) {
        return new ImageBank(graphics);
    }
}
