package game;

public class GameMIDlet extends javax.microedition.midlet.MIDlet {
 public void startApp() {}
 public void pauseApp() {}
 public void destroyApp(boolean b) {}
}
