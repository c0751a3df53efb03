package unnamed;

public final class MoveSolver {
    public int hitFlag;
    public static MoveSolver getInstance() { return new MoveSolver(); }
    public int[] checkTiles(short tileX, short tileY, short offsetX, short offsetY, short width, short height,
            short direction, short speed, byte[][] headers, byte[][] frames, byte[][] data, byte[] dirTable,
            byte layer, byte[][] tiles, ItemList picked) { return new int[5]; }
    public int[] checkNpcs(short tileX, short tileY, short offsetX, short offsetY, short width, short height,
            short direction, short speed, short[][] npcIndex, byte[][] headers, byte[] size) { return new int[5]; }
}
