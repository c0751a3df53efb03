package unnamed;

import javax.microedition.lcdui.Graphics;

public final class UiFactory {
    public static ImageBank createImageBank(Graphics g) { return new ImageBank(); }
}
