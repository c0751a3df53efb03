package unnamed;

public final class KeyInput {
    public static int[] keyMasks = new int[24];
    public KeyInput(String name, int size) {}
    public void setMode(byte mode) {}
    public int getPressedKeys() { return 0; }
    public int getHeldKeys() { return 0; }
    public void clearPressed() {}
    public void tick() {}
    public void clearDirection() {}
    public void resetAll() {}
    public int getMenuDirection() { return -1; }
    public int getMoveDirection() { return -1; }
    public int getFireAction() { return -1; }
    public int mapKey(int keyCode) { return 0; }
    public void keyPressed(int keyCode) {}
    public void keyReleased(int keyCode) {}
}
