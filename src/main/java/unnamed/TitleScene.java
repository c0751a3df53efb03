/*
 * The title scene of mode 0. MainCanvas fixes mode 1, so it is never built.
 */
package unnamed;

public final class TitleScene {

    public TitleScene(MainCanvas canvas) {
    }
}
