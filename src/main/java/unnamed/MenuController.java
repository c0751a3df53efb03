package unnamed;

public final class MenuController {
    public boolean visible;
    public MenuController(GameScene scene) {}
    public void open() {}
    public void close() {}
    public void show(int transition, int a, int sent, int needed) {}
    public void handleInput(int[] keys) {}
    public void update() {}
    public void paint() {}
}
