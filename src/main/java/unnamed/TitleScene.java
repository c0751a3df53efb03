package unnamed;

public final class TitleScene {
    public TitleScene(MainCanvas canvas) {}
}
