/*
 * The image store MainCanvas keeps; it is only tested for null before drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImageBank {

    public final Graphics graphics;

    public ImageBank(Graphics graphics) {
        this.graphics = graphics;
    }
}
