package unnamed;

public class GameCanvasBase extends javax.microedition.lcdui.Canvas {
 protected void paint(javax.microedition.lcdui.Graphics g) {}
}
