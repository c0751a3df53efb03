/*
 * Static helpers shared by every part of the game: resource reading (packs and texts), text
 * wrapping, byte conversions, random numbers and small integer maths.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

public final class GameData {

    /**
     * Transforms for Graphics.drawRegion. Map tiles index them by their frame byte +3 and sprite
     * parts by pose column 3: 0 none, 1 mirrored, 2 upside down, 3 turned half way, 4 turned
     * right, 5 turned left, 6 mirrored and turned right, 7 mirrored and turned left.
     */
    public static final int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT270};

    private static final Random RANDOM = new Random();

    private GameData() {
    }

    /**
     * Cuts text into pages of at most lines rows, each at most width characters. A line break in
     * the text always starts a new row. Unused rows of the last page stay null.
     */
    public static String[][] wrapText(String text, int lines, int width) {
        Vector rows = new Vector();
        String[] parts = splitLines(text);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            do {
                int end = part.length() < width ? part.length() : width;
                rows.addElement(part.substring(0, end));
                part = part.substring(end);
            } while (part.length() > 0);
        }
        String[][] pages = new String[(rows.size() + lines - 1) / lines][lines];
        for (int i = 0; i < rows.size(); i++) {
            pages[i / lines][i % lines] = (String) rows.elementAt(i);
        }
        return pages;
    }

    /**
     * Splits text at line breaks, dropping carriage returns.
     */
    public static String[] splitLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                String line = text.substring(start, i);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                if (i < text.length() || line.length() > 0) {
                    lines.addElement(line);
                }
                start = i + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Reads a UTF-8 text resource from the root of the JAR.
     */
    public static String readText(String name) {
        try {
            InputStream in = GameData.class.getResourceAsStream("/" + name);
            DataInputStream data = new DataInputStream(in);
            byte[] bytes = readAll(data);
            data.close();
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            System.out.println("err " + e + " at : readText " + name);
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        byte[] buffer = new byte[1024];
        byte[] all = new byte[0];
        int n;
        while ((n = in.read(buffer)) > 0) {
            byte[] grown = new byte[all.length + n];
            System.arraycopy(all, 0, grown, 0, all.length);
            System.arraycopy(buffer, 0, grown, all.length, n);
            all = grown;
        }
        return all;
    }

    /**
     * Reads a pack resource: a short entry count, then for each entry an int length and that many
     * bytes. Returns the old entries when the resource cannot be read.
     */
    public static byte[][] loadPack(byte[][] old, String name) {
        try {
            DataInputStream data = new DataInputStream(GameData.class.getResourceAsStream("/" + name));
            byte[][] entries = new byte[data.readShort()][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new byte[data.readInt()];
                data.readFully(entries[i]);
            }
            data.close();
            return entries;
        } catch (Exception e) {
            System.out.println("err " + e + " at : loadPack " + name);
            return old;
        }
    }

    /**
     * Returns the first row whose column holds value, or -1.
     */
    public static int findIndex(int[][] table, int column, int value) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][column] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The tile index held by an ItemList entry.
     */
    public static int cellOf(Object entry) {
        return ((Integer) entry).intValue();
    }

    /**
     * True when the two boxes, each given as x, y, width, height, overlap.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * A random number from 0 to max inclusive; the salt is mixed into the draw.
     */
    public static int random(int salt, int max) {
        if (max <= 0) {
            return 0;
        }
        return abs((RANDOM.nextInt() ^ salt) % (max + 1));
    }

    /**
     * Straight-line distance, rounded down; distance(30, 40) is 50.
     */
    public static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /**
     * 0 up and 1 down, 2 left and 3 right, swap.
     */
    public static int oppositeDirection(int direction) {
        return direction ^ 1;
    }

    public static int bytesToInt(byte[] b) {
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
    }

    public static byte[] intToBytes(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static byte[] shortToBytes(short v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    public static short bytesToShort(byte[] b) {
        return (short) ((b[0] & 0xff) << 8 | (b[1] & 0xff));
    }

    /**
     * Turns a countdown less the cycle length, which is zero or negative, into elapsed ticks.
     */
    public static int normalize(int value) {
        return abs(value);
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }
}
