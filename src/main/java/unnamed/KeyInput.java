/*
 * Turns the phone's key codes into the game's key masks, directions and fire action. Key events
 * come from the UI thread and are read by the game thread once per tick, so every method is
 * synchronized.
 */
package unnamed;

public final class KeyInput {

    /**
     * One bit per key: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 key *, 6 left soft key, 7 right
     * soft key, 8 key #, 14 key 0, 15 to 23 keys 1 to 9.
     */
    public static int[] keyMasks = new int[24];

    static {
        for (int i = 0; i < keyMasks.length; i++) {
            keyMasks[i] = 1 << i;
        }
    }

    private static final int FIRE = 4;

    /** Key codes of the table and the mask bits each one sets. */
    private int[] codes;
    private int[] codeMasks;

    /** 0 menus and dialogs, 2 title and story pages, 4 battle. */
    private byte mode = 0;

    /** Keys down now. */
    private int held = 0;
    /** Keys pressed since the last tick took its keys. */
    private int pressed = 0;
    /** Direction of the last direction press not yet taken by a tick, or -1. */
    private int pendingDirection = -1;
    /** Direction of the key held down most recently, or -1. */
    private int heldDirection = -1;

    /** The keys the current tick took: its presses, pressed direction, held direction and fire. */
    private int tickPressed = 0;
    private int tickDirection = -1;
    private int tickHeldDirection = -1;
    private boolean tickFire = false;
    private boolean tickFireHeld = false;
    /** True from getPressedKeys until tick(), while the game thread reads the tick's keys. */
    private boolean reading = false;

    /**
     * Reads the key-code table: the resource called name, of at most size bytes. Each line holds a
     * key code and the indices into keyMasks that the key sets, separated by spaces.
     */
    public KeyInput(String name, int size) {
        String table = GameData.readText(name);
        String[] lines = GameData.splitLines(table.length() > size ? table.substring(0, size) : table);
        codes = new int[lines.length];
        codeMasks = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int column = 0;
            int start = 0;
            for (int k = 0; k <= line.length(); k++) {
                if (k == line.length() || line.charAt(k) == ' ') {
                    if (k > start) {
                        int value = Integer.parseInt(line.substring(start, k));
                        if (column == 0) {
                            codes[i] = value;
                        } else {
                            codeMasks[i] |= keyMasks[value];
                        }
                        column++;
                    }
                    start = k + 1;
                }
            }
        }
    }

    public synchronized void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Starts the tick's reading: takes the keys pressed since the last tick, with the last
     * direction pressed, the direction held and the fire key, and returns the pressed keys. Keys
     * pressed after this wait for the next tick.
     */
    public synchronized int getPressedKeys() {
        tickPressed = pressed;
        tickDirection = pendingDirection;
        tickHeldDirection = heldDirection;
        tickFire = (pressed & keyMasks[FIRE]) != 0;
        tickFireHeld = (held & keyMasks[FIRE]) != 0;
        pressed = 0;
        pendingDirection = -1;
        reading = true;
        return tickPressed;
    }

    public synchronized int getHeldKeys() {
        return held;
    }

    /**
     * Drops the keys this tick took, so later reads in the same tick see no press.
     */
    public synchronized void clearPressed() {
        tickPressed = 0;
    }

    /**
     * Ends the tick: the fire it took is dropped.
     */
    public synchronized void tick() {
        tickFire = false;
        tickFireHeld = false;
        reading = false;
    }

    /**
     * Drops the direction the tick took, once the tick has ended; while a tick is reading, a call
     * from the UI thread changes nothing. Held keys and presses not yet taken stay.
     */
    public synchronized void clearDirection() {
        if (!reading) {
            tickDirection = -1;
            tickHeldDirection = -1;
        }
    }

    /**
     * Forgets every key: held, pressed and taken.
     */
    public synchronized void resetAll() {
        held = 0;
        pressed = 0;
        pendingDirection = -1;
        heldDirection = -1;
        tickPressed = 0;
        tickDirection = -1;
        tickHeldDirection = -1;
        tickFire = false;
        tickFireHeld = false;
    }

    /**
     * The direction pressed for this tick: 0 up, 1 down, 2 left, 3 right, -1 none (always -1 in
     * mode 2). A held key gives one step only.
     */
    public synchronized int getMenuDirection() {
        if (mode == 2) {
            return -1;
        }
        return tickDirection;
    }

    /**
     * As getMenuDirection, but in battle (mode 4) a direction still held keeps being reported.
     */
    public synchronized int getMoveDirection() {
        if (mode == 2) {
            return -1;
        }
        if (mode == 4 && tickDirection == -1) {
            return tickHeldDirection;
        }
        return tickDirection;
    }

    /**
     * 5 when fire was pressed for this tick, or in battle (mode 4) while it is held; -1 otherwise
     * and always in mode 2.
     */
    public synchronized int getFireAction() {
        if (mode == 2) {
            return -1;
        }
        if (tickFire || (mode == 4 && tickFireHeld)) {
            return 5;
        }
        return -1;
    }

    /**
     * The action of a key code: 1 up, 2 down, 3 left, 4 right, 5 fire, 0 anything else.
     */
    public synchronized int mapKey(int keyCode) {
        int mask = maskOf(keyCode);
        for (int d = 0; d <= FIRE; d++) {
            if ((mask & keyMasks[d]) != 0) {
                return d + 1;
            }
        }
        return 0;
    }

    public synchronized void keyPressed(int keyCode) {
        int mask = maskOf(keyCode);
        held |= mask;
        pressed |= mask;
        int direction = directionOf(mask);
        if (direction != -1) {
            pendingDirection = direction;
            heldDirection = direction;
        }
    }

    /**
     * Releases the key. If it was the held direction, another direction still held takes over.
     */
    public synchronized void keyReleased(int keyCode) {
        held &= ~maskOf(keyCode);
        if (heldDirection != -1 && (held & keyMasks[heldDirection]) == 0) {
            heldDirection = directionOf(held);
        }
    }

    private int maskOf(int keyCode) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == keyCode) {
                return codeMasks[i];
            }
        }
        return 0;
    }

    /**
     * The first direction whose bit is in mask, or -1.
     */
    private static int directionOf(int mask) {
        for (int d = 0; d < 4; d++) {
            if ((mask & keyMasks[d]) != 0) {
                return d;
            }
        }
        return -1;
    }
}
