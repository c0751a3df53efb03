/*
 * Test helper: starts the game MIDlet in MicroEmulator (headless, in this JVM, through the emulator's
 * own MIDlet class loader), presses the phone's keys and reads the game's state and screen.
 */
package game;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public final class Phone {

    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int KEY_0 = 48;

    /** GameScene's state values. */
    public static final int SOUND_PROMPT = 8;
    public static final int MAIN_MENU = 12;
    public static final int STAGE_SELECT = 18;
    public static final int STAGE_LOAD = 21;
    public static final int PROLOGUE = 27;
    public static final int BATTLE = 30;
    public static final int ENDING = 36;

    private static Common emulator;
    private static Phone current;

    public final MIDlet midlet;
    public final Object canvas;
    public final Object scene;

    private Phone(MIDlet midlet, Object canvas, Object scene) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.scene = scene;
    }

    /**
     * Starts the MIDlet from target/classes, the way the emulator starts it from its JAR, with an
     * empty record store.
     */
    public static Phone start() throws Exception {
        if (current != null) {
            current.exit();
        }
        emulator = null;
        return launch();
    }

    /**
     * Ends the running MIDlet and starts it again on the same record store, as a phone does when
     * the game is closed and opened again.
     */
    public static Phone restart() throws Exception {
        current.exit();
        return launch();
    }

    private static Phone launch() throws Exception {
        MIDlet previous = current == null ? null : current.midlet;
        final EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        if (emulator != null) {
            common.setRecordStoreManager(emulator.getRecordStoreManager());
        }
        List args = new ArrayList();
        if (emulator == null) {
            args.add("--rms");
            args.add("memory");
        }
        args.add("--appclasspath");
        args.add("target/classes");
        args.add("--appclassloader");
        args.add("strict");
        args.add("game.GameMIDlet");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        common.initMIDlet(true);
        emulator = common;
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != previous) {
                Class canvasClass = midlet.getClass().getClassLoader().loadClass("unnamed.MainCanvas");
                Object canvas = canvasClass.getField("instance").get(null);
                if (canvas != null) {
                    current = new Phone(midlet, canvas, field(canvas, "gameScene"));
                    return current;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    public void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        waitTicks(2);
    }

    public void hold(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    public void release(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    /**
     * Waits about n ticks of the game loop (100 ms each).
     */
    public void waitTicks(int n) throws InterruptedException {
        Thread.sleep(n * 100L + 30);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public void await(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public void awaitState(final int state, long millis) throws Exception {
        await("state " + state, new Condition() {
            public boolean holds() throws Exception {
                return state() == state;
            }
        }, millis);
    }

    /** From the start: answers the sound prompt (music on or off) and waits for the main menu. */
    public void toMainMenu(boolean music) throws Exception {
        awaitState(SOUND_PROMPT, 15000);
        press(music ? SOFT_LEFT : SOFT_RIGHT);
        awaitMenu();
    }

    /** From stage select: the back key, then the main menu once it takes keys. */
    public void backToMenu() throws Exception {
        press(SOFT_RIGHT);
        awaitMenu();
    }

    /** Waits for the main menu and for it to take keys. */
    public void awaitMenu() throws Exception {
        awaitState(MAIN_MENU, 10000);
        await("menu input", new Condition() {
            public boolean holds() throws Exception {
                return ((byte[]) get("optionState"))[4] == 1;
            }
        }, 5000);
    }

    /** From the main menu: continues, pages through the prologue if it shows, and waits for stage select. */
    public void toStageSelect() throws Exception {
        while (((byte[]) get("optionState"))[0] != 2) {
            press(RIGHT);
        }
        press(SOFT_LEFT);
        await("prologue or stage select", new Condition() {
            public boolean holds() throws Exception {
                return state() == PROLOGUE || state() == STAGE_SELECT;
            }
        }, 10000);
        if (state() == PROLOGUE) {
            throughPrologue();
        }
        awaitState(STAGE_SELECT, 5000);
    }

    /** From the prologue's first page: turns its pages, then key 0 on the last opens stage select. */
    public void throughPrologue() throws Exception {
        for (int page = 0; page < 4; page++) {
            press(SOFT_RIGHT);
        }
        waitTicks(22);
        press(KEY_0);
        awaitState(STAGE_SELECT, 5000);
    }

    /** From stage select, with stages 0 and 1 marked finished: steps to stage 2, the trial gate. */
    public void toTrialGate() throws Exception {
        byte[] finished = (byte[]) get("unlockBytes");
        finished[0] = 1;
        finished[1] = 1;
        while (((Integer) get("stageIndex")).intValue() < 2) {
            press(RIGHT);
        }
    }

    /** From stage select: starts the stage shown and waits for battle. */
    public void startStage() throws Exception {
        press(SOFT_LEFT);
        awaitState(BATTLE, 10000);
    }

    /** Waits for battle and pages through the stage's talk scene if it shows, to live play. */
    public void toLivePlay() throws Exception {
        awaitState(BATTLE, 10000);
        waitTicks(3);
        for (int i = 0; i < 40 && ((byte[]) get("battleState"))[0] != 0; i++) {
            press(FIRE);
        }
        if (((byte[]) get("battleState"))[0] != 0) {
            throw new AssertionError("the talk did not end");
        }
    }

    /** The player's tank row. */
    public short[] tank() throws Exception {
        return ((short[][]) get("playerSprites2"))[((Integer) get("playerIndex")).intValue()];
    }

    /** The GameScene state byte. */
    public int state() throws Exception {
        return ((Integer) field(scene, "state")).intValue();
    }

    public Object get(String name) throws Exception {
        return field(scene, name);
    }

    public static Object field(Object target, String name) throws Exception {
        Class type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Class type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    public Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        Class type = target.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (NoSuchMethodException e) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The canvas buffer the game draws every frame into. */
    public Image screen() throws Exception {
        return (Image) field(canvas, "bufferImage");
    }

    public int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        screen().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * True when the screen shows text drawn in the game's font and colour on the background at x, y:
     * the pixels the text covers are compared with the same text drawn alone in the canvas's font.
     */
    public boolean shows(String text, int color, int background, int x, int y, int anchor) throws Exception {
        Font font = ((Graphics) field(canvas, "bufferGraphics")).getFont();
        Image probe = Image.createImage(128, 160);
        Graphics g = probe.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 128, 160);
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
        int[] expected = new int[128 * 160];
        int[] actual = new int[128 * 160];
        probe.getRGB(expected, 0, 128, 0, 0, 128, 160);
        screen().getRGB(actual, 0, 128, 0, 0, 128, 160);
        int inked = 0;
        for (int i = 0; i < expected.length; i++) {
            if ((expected[i] & 0xffffff) != background) {
                inked++;
                if ((actual[i] & 0xffffff) != (expected[i] & 0xffffff)) {
                    return false;
                }
            }
        }
        return inked > 0;
    }

    /** Waits for the screen to show the text in white on black. */
    public void awaitShows(final String text, final int x, final int y, final int anchor) throws Exception {
        await(text, new Condition() {
            public boolean holds() throws Exception {
                return shows(text, 0xffffff, 0, x, y, anchor);
            }
        }, 3000);
    }

    /** Writes the canvas buffer to a PNG file, for looking at a failing test. */
    public void save(String path) throws Exception {
        int[] rgb = new int[128 * 160];
        screen().getRGB(rgb, 0, 128, 0, 0, 128, 160);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(128, 160,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 128, 160, rgb, 0, 128);
        javax.imageio.ImageIO.write(image, "png", new java.io.File(path));
    }

    /**
     * Ends the game as the phone does: the loop stops and then destroys the MIDlet itself. Waits
     * for the loop to end, so that it cannot destroy a MIDlet started after it.
     */
    public void exit() throws Exception {
        set(canvas, "stopped", Boolean.TRUE);
        for (int i = 0; i < 500 && loopRunning(); i++) {
            Thread.sleep(20);
        }
    }

    private static boolean loopRunning() {
        Iterator stacks = Thread.getAllStackTraces().values().iterator();
        while (stacks.hasNext()) {
            if (Arrays.toString((StackTraceElement[]) stacks.next()).contains("MainCanvas.run")) {
                return true;
            }
        }
        return false;
    }
}
