/*
 * A behaviour that is started with a configuration and stopped. SpriteManager restarts the one it
 * is handed whenever the view is centred or scrolled; nothing in the game reads the configuration,
 * so only the running state is kept.
 */
package unnamed;

public class Controller {

    /** Nonzero while started. */
    public int active;

    public void start(byte[] data) {
        active = 1;
    }

    public void stop() {
        active = 0;
    }
}
