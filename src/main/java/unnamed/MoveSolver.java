/*
 * Collision of a moving tank or shell with the map: the layer-1 tiles (checkTiles) and the solid
 * map objects (checkNpcs). Positions are tile * 16 + offset, x at the left edge and y at the
 * bottom edge of a box width by height pixels. Both checks return int[5]: the pixels allowed up,
 * down, left and right (only the moving direction, or a sideways slide, is set), and [4] 1 when
 * something stops the full step, 0 when the step is free.
 */
package unnamed;

public final class MoveSolver {

    /**
     * Set to 1 when checkTiles stops a shell at a tile; GameScene.markHit reads and clears it.
     */
    public int hitFlag;

    private static MoveSolver instance;

    /**
     * Largest sideways shift, in pixels, that takes a tank round a corner it clips: half a tile,
     * so a 16-pixel tank beside a one-tile lane always finds it from one side only.
     */
    private static final int SLIDE_LIMIT = 8;

    /** The cells tested by blocked(): layer-1 tiles, or the solid objects when npcs is set. */
    private byte[] header;
    private byte[] cells;
    private byte[] blocking;
    private byte[][] tileRows;
    private short[][] npcs;
    private int mapWidth;

    public static MoveSolver getInstance() {
        if (instance == null) {
            instance = new MoveSolver();
        }
        return instance;
    }

    /**
     * Checks one step of speed pixels in direction (0 up, 1 down, 2 left, 3 right) against the
     * layer-1 tiles whose collision byte (tiles[frame][0]) is in dirTable. Layer 2 means a shell:
     * when it is stopped, hitFlag is set and every breakable tile (tiles[frame][2] == 1) it meets
     * is added to picked as an Integer cell index (y * width + x inside layer 1). A tank stopped
     * right at a tile edge, but at most half a tile beside a free lane, gets the sideways step
     * toward that lane instead.
     */
    public int[] checkTiles(short tileX, short tileY, short offsetX, short offsetY, short width, short height,
            short direction, short speed, byte[][] headers, byte[][] frames, byte[][] data, byte[] dirTable,
            byte layer, byte[][] tiles, ItemList picked) {
        hitFlag = 0;
        npcs = null;
        header = headers[1];
        cells = data[1];
        blocking = dirTable;
        tileRows = tiles;
        int x = tileX * 16 + offsetX;
        int top = tileY * 16 + offsetY - height;
        int[] rs = {0, 0, 0, 0, 1};
        if (direction < 0 || direction > 3) {
            return rs;
        }
        int allowed = allowance(x, top, width, height, direction, speed);
        if (allowed >= speed) {
            rs[direction] = speed;
            rs[4] = 0;
            return rs;
        }
        rs[direction] = allowed;
        if (layer == 2) {
            hitFlag = 1;
            breakTiles(x, top, width, height, direction, allowed + 1, picked);
        } else if (allowed == 0) {
            slide(rs, x, top, width, height, direction, speed);
        }
        return rs;
    }

    /**
     * Checks one step against the solid objects: each npcIndex row {object row, cell y * width +
     * x, width in tiles} fills that many cells of one tile row. size is the map {width, height}.
     */
    public int[] checkNpcs(short tileX, short tileY, short offsetX, short offsetY, short width, short height,
            short direction, short speed, short[][] npcIndex, byte[][] headers, byte[] size) {
        npcs = npcIndex;
        mapWidth = size[0];
        int[] rs = {0, 0, 0, 0, 1};
        if (direction < 0 || direction > 3) {
            return rs;
        }
        int allowed = allowance(tileX * 16 + offsetX, tileY * 16 + offsetY - height, width, height, direction,
                speed);
        if (allowed >= speed) {
            rs[direction] = speed;
            rs[4] = 0;
            return rs;
        }
        rs[direction] = allowed;
        return rs;
    }

    /**
     * How many of the speed pixels the box at (x, top) can move before a blocked cell: each
     * pixel line the box enters is tested, so cells it already overlaps do not hold it.
     */
    private int allowance(int x, int top, int width, int height, int direction, int speed) {
        int lastCell = Integer.MIN_VALUE;
        for (int step = 1; step <= speed; step++) {
            int cell = cellOf(edge(x, top, width, height, direction, step));
            if (cell != lastCell) {
                if (lineBlocked(x, top, width, height, direction, cell)) {
                    return step - 1;
                }
                lastCell = cell;
            }
        }
        return speed;
    }

    /**
     * The pixel line (a row for up and down, a column for left and right) the box enters on its
     * step-th pixel of movement.
     */
    private static int edge(int x, int top, int width, int height, int direction, int step) {
        switch (direction) {
            case 0:
                return top - step;
            case 1:
                return top + height - 1 + step;
            case 2:
                return x - step;
            default:
                return x + width - 1 + step;
        }
    }

    /**
     * True if a blocked cell lies in cell row (up, down) or column (left, right) line, across the
     * box's extent.
     */
    private boolean lineBlocked(int x, int top, int width, int height, int direction, int line) {
        int from = direction < 2 ? cellOf(x) : cellOf(top);
        int to = direction < 2 ? cellOf(x + width - 1) : cellOf(top + height - 1);
        for (int c = from; c <= to; c++) {
            if (direction < 2 ? blocked(c, line) : blocked(line, c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the breakable tiles among the blocked cells of the line the shell meets at distance.
     */
    private void breakTiles(int x, int top, int width, int height, int direction, int distance, ItemList picked) {
        int line = cellOf(edge(x, top, width, height, direction, distance));
        int from = direction < 2 ? cellOf(x) : cellOf(top);
        int to = direction < 2 ? cellOf(x + width - 1) : cellOf(top + height - 1);
        for (int c = from; c <= to; c++) {
            int cx = direction < 2 ? c : line;
            int cy = direction < 2 ? line : c;
            int index = layerIndex(cx, cy);
            if (index != -1 && blocked(cx, cy) && tileRows[cells[index]][2] == 1) {
                picked.add(new Integer(index));
            }
        }
    }

    /**
     * For a tank stopped at the tile line in front of it: if shifting it sideways by at most
     * SLIDE_LIMIT pixels clears that line, sets the sideways step (up to speed) toward the
     * nearer such position, provided the tiles let it move that way.
     */
    private void slide(int[] rs, int x, int top, int width, int height, int direction, int speed) {
        int line = cellOf(edge(x, top, width, height, direction, 1));
        boolean vertical = direction < 2;
        int start = vertical ? x : top;
        int size = vertical ? width : height;
        int first = Integer.MAX_VALUE;
        int last = Integer.MIN_VALUE;
        for (int c = cellOf(start); c <= cellOf(start + size - 1); c++) {
            if (vertical ? blocked(c, line) : blocked(line, c)) {
                if (c < first) {
                    first = c;
                }
                last = c;
            }
        }
        // Toward lower coordinates the box must end before the first blocked cell, toward higher
        // ones start after the last.
        int back = start - (first * 16 - size);
        int ahead = (last + 1) * 16 - start;
        boolean backFree = back > 0 && back <= SLIDE_LIMIT && spanFree(start - back, size, line, vertical);
        boolean aheadFree = ahead > 0 && ahead <= SLIDE_LIMIT && spanFree(start + ahead, size, line, vertical);
        int side;
        int shift;
        if (backFree && (!aheadFree || back <= ahead)) {
            side = vertical ? 2 : 0;
            shift = back;
        } else if (aheadFree) {
            side = vertical ? 3 : 1;
            shift = ahead;
        } else {
            return;
        }
        int allowed = allowance(x, top, width, height, side, shift < speed ? shift : speed);
        if (allowed > 0) {
            rs[side] = allowed;
        }
    }

    /**
     * True if no cell of line is blocked across the span start..start+size-1.
     */
    private boolean spanFree(int start, int size, int line, boolean vertical) {
        for (int c = cellOf(start); c <= cellOf(start + size - 1); c++) {
            if (vertical ? blocked(c, line) : blocked(line, c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether map cell (cx, cy) stops the move: a solid object's cell, or a layer-1 tile whose
     * collision byte is in the blocking set. Cells outside layer 1 are free.
     */
    private boolean blocked(int cx, int cy) {
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                int nx = npcs[i][1] % mapWidth;
                int ny = npcs[i][1] / mapWidth;
                if (cy == ny && cx >= nx && cx < nx + npcs[i][2]) {
                    return true;
                }
            }
            return false;
        }
        int index = layerIndex(cx, cy);
        if (index == -1 || cells[index] == -1) {
            return false;
        }
        byte value = tileRows[cells[index]][0];
        for (int i = 0; i < blocking.length; i++) {
            if (blocking[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * The index of map cell (cx, cy) in the layer-1 data, or -1 outside the layer.
     */
    private int layerIndex(int cx, int cy) {
        int lx = cx - header[0];
        int ly = cy - header[1];
        if (lx < 0 || ly < 0 || lx >= header[2] || ly >= header[3]) {
            return -1;
        }
        return ly * header[2] + lx;
    }

    /**
     * The 16-pixel cell holding pixel p, rounding down for negative p.
     */
    private static int cellOf(int p) {
        return p >= 0 ? p / 16 : -((15 - p) / 16);
    }
}
