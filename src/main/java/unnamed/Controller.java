package unnamed;

public class Controller {
    public int active;
    public void start(byte[] data) {}
    public void stop() {}
}
