package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Battle jobs on stage 0: a 10x12 map walled round, bricks at tiles (1-2, 4-5) below the tank at
 * tile (2, 3) facing right (an actor's y is its bottom edge).
 */
public class BattleTest {

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static final int TOP_CENTER = Graphics.TOP | Graphics.HCENTER;
    private static final int BOTTOM_CENTER = Graphics.BOTTOM | Graphics.HCENTER;

    private Phone phone;

    /** Ends the game loop as destroyApp does and waits for it, lest it end the next MIDlet late. */
    @After
    public void exit() throws Exception {
        phone.exit();
    }

    private void toStageSelect(boolean music) throws Exception {
        phone = Phone.start();
        phone.toMainMenu(music);
        phone.toStageSelect();
    }

    /** Starts stage 0 and pages through its first-time talk. */
    private void battle(boolean music) throws Exception {
        toStageSelect(music);
        phone.startStage();
        phone.toLivePlay();
    }

    private int sub() throws Exception {
        return ((byte[]) phone.get("battleState"))[0];
    }

    private static boolean flag(Object target, String name) throws Exception {
        return ((Boolean) Phone.field(target, name)).booleanValue();
    }

    /** True while the purchase flow (an offer) shows. */
    private boolean offer() throws Exception {
        return flag(phone.get("menu"), "visible");
    }

    private int num(String field) throws Exception {
        return ((Integer) phone.get(field)).intValue();
    }

    private short[] player() throws Exception {
        return phone.tank();
    }

    /** The tank's x in pixels. */
    private int x() throws Exception {
        return player()[12] * 16 + player()[14];
    }

    private short[][] enemies() throws Exception {
        return (short[][]) phone.get("enemySprites");
    }

    private int ammo() throws Exception {
        byte[] bytes = (byte[]) phone.get("settings");
        return bytes[3] * 100 + bytes[1];
    }

    /** Puts enemy row i (made live) at tile (x, y) with the given health. */
    private void place(int i, int x, int y, int health) throws Exception {
        short[] enemy = enemies()[i];
        enemy[11] = 1;
        enemy[12] = (short) x;
        enemy[13] = (short) y;
        enemy[14] = 0;
        enemy[15] = 0;
        enemy[25] = (short) health;
    }

    private int liveEnemy() throws Exception {
        int i = 0;
        while (enemies()[i][11] == -1) {
            i++;
        }
        return i;
    }

    /** Kills an enemy put in front of the tank (tile 2, 3, facing right) with one tap. */
    private void killInFront() throws Exception {
        int kills = num("killCount");
        place(liveEnemy(), 5, 3, 1);
        phone.press(Phone.FIRE);
        awaitNum("killCount", kills + 1);
    }

    private void awaitTrue(String what, Phone.Condition condition) throws Exception {
        phone.await(what, condition, 8000);
    }

    /** Waits until entry i of a byte or short array holds the value. */
    private void awaitEntry(String what, final Object array, final int i, final int value) throws Exception {
        awaitTrue(what, new Phone.Condition() {
            public boolean holds() {
                return java.lang.reflect.Array.getInt(array, i) == value;
            }
        });
    }

    /** Waits until the GameScene int field reaches at least the value. */
    private void awaitNum(final String field, final int least) throws Exception {
        awaitTrue(field + " " + least, new Phone.Condition() {
            public boolean holds() throws Exception {
                return num(field) >= least;
            }
        });
    }

    /** Stops or restarts the game's ticks (the canvas loop goes on), to read a still frame. */
    private void freeze(boolean frozen) throws Exception {
        Phone.set(phone.canvas, "mode", new Integer(frozen ? 0 : 1));
        Thread.sleep(250);
    }

    /** Screen x and bottom y of an actor: tile * 16 + offset, less the camera. */
    private int[] onScreen(short[] actor) throws Exception {
        short[] camera = ((short[][]) phone.get("camera"))[0];
        return new int[]{actor[12] * 16 + actor[14] - camera[0], actor[13] * 16 + actor[15] - camera[1]};
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    private static boolean hasColour(Image image, int colour) {
        int[] rgb = pixels(image);
        Arrays.sort(rgb);
        return Arrays.binarySearch(rgb, colour) >= 0;
    }

    /**
     * True when the text is drawn in that colour over any background: where it covers most of a
     * pixel, each channel lies between the text drawn alone on black and on white.
     */
    private boolean drawn(String text, int color, int x, int y, int anchor) throws Exception {
        int[] black = probe(text, color, 0, x, y, anchor);
        int[] white = probe(text, color, 0xffffff, x, y, anchor);
        int[] have = pixels(phone.screen());
        int covered = 0;
        for (int i = 0; i < have.length; i++) {
            for (int bit = 0; bit < 24 && ((white[i] >> 8) & 255) - ((black[i] >> 8) & 255) < 100; bit += 8) {
                int value = (have[i] >> bit) & 255;
                if (value < ((black[i] >> bit) & 255) - 12 || value > ((white[i] >> bit) & 255) + 12) {
                    return false;
                }
                covered++;
            }
        }
        return covered > 0;
    }

    private int[] probe(String text, int color, int background, int x, int y, int anchor) throws Exception {
        Image probe = Image.createImage(128, 160);
        Graphics g = probe.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 128, 160);
        g.setFont(((Graphics) Phone.field(phone.canvas, "bufferGraphics")).getFont());
        g.setColor(color);
        g.drawString(text, x, y, anchor);
        return pixels(probe);
    }

    /** True when the save slot's record holds the level and experience now in memory. */
    private boolean saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("tank4", false);
        byte[] record = store.getRecord(2);
        store.closeRecordStore();
        byte[] score = (byte[]) phone.get("scoreBytes");
        int at = ((int[]) phone.get("saveOffsets"))[0];
        return Arrays.equals(score, Arrays.copyOfRange(record, at, at + score.length));
    }

    @Test
    public void stageLoadsInFiveStepsThenDrawsMapTankEnemiesTalkAndHud() throws Exception {
        toStageSelect(false);
        phone.hold(Phone.SOFT_LEFT);
        phone.release(Phone.SOFT_LEFT);
        // The counter steps up to 5, a step a tick (fast steps may not be seen), with the bar.
        int last = 0;
        boolean bar = false;
        long end = System.currentTimeMillis() + 10000;
        while (phone.state() != Phone.BATTLE && System.currentTimeMillis() < end) {
            int state = phone.state();
            byte[] counters = (byte[]) phone.get("stateCounters");
            int step = counters[0];
            if (state == Phone.STAGE_LOAD && step > 0) {
                assertEquals(5, counters[10]);
                assertTrue("step " + last + " -> " + step, step >= last);
                last = step;
                bar |= step < 5 && phone.pixel(step * 25 - 1, 127) == 0x11f7ff && phone.pixel(step * 25, 127) == 0
                        && phone.shows("加载数据" + step * 20 + "%", 0x11f7ff, 0, 64, 107, TOP_CENTER);
            }
        }
        assertEquals(Phone.BATTLE, phone.state());
        assertEquals(5, last);
        assertTrue("progress bar and percentage", bar);
        // The first time on the stage a talk opens; any key shows its next line, the last ends it.
        phone.waitTicks(2);
        assertEquals(5, sub());
        assertTrue(phone.shows("苏玛", 0xffffff, 0x043a7f, 5, 80, TOP_LEFT));
        short[] talk = (short[]) phone.get("talkState");
        phone.press(Phone.FIRE);
        assertEquals(2, talk[2]);
        for (int i = 0; i < 10 && sub() != 0; i++) {
            phone.press(Phone.SOFT_RIGHT);
        }
        assertEquals(0, sub());
        // Map, tank and an enemy put in view are drawn where they stand, from their own images.
        int e = liveEnemy();
        place(e, 5, 7, 400);
        phone.waitTicks(2);
        freeze(true);
        Image[] sprites = (Image[]) phone.get("sprites");
        short[] camera = ((short[][]) phone.get("camera"))[0];
        short[] wall = ((short[][]) phone.get("tileShapes"))[((byte[][]) phone.get("layerFrames"))[1][2]];
        assertEquals(pixels(sprites[16])[(wall[1] + 8) * sprites[16].getWidth() + wall[0] + 8],
                phone.pixel(8 - camera[0], 8 - camera[1]));
        int[] tank = onScreen(player());
        assertEquals(pixels(sprites[0])[0], phone.pixel(tank[0] + 1, tank[1] - 2));
        int[] enemy = onScreen(enemies()[e]);
        Image image = sprites[1 + enemies()[e][23]];
        assertTrue(hasColour(image, phone.pixel(enemy[0] + 1, enemy[1] - 2)));
        assertTrue(hasColour(image, phone.pixel(enemy[0] + 14, enemy[1] - 15)));
        // HUD: full health and energy bars, level 1 and the ammunition counter.
        assertEquals(0x00f0ff, phone.pixel(50 + 69, 145));
        assertEquals(0xb66e20, phone.pixel(50 + 69, 150));
        assertTrue(drawn("1级", 0xffba00, 0, 160, Graphics.BOTTOM | Graphics.LEFT));
        assertTrue(phone.shows("200", 0xffffff, 0, 124, 26, Graphics.BOTTOM | Graphics.RIGHT));
        freeze(false);
    }

    @Test
    public void experiencePastTheThresholdRaisesTheLevelAndTheStats() throws Exception {
        battle(false);
        short power = player()[26];
        int[] score = (int[]) phone.get("scoreArray");
        score[0] = score[1] - 1;
        killInFront();
        assertEquals(1, ((byte[]) phone.get("scoreBytes"))[0]);
        short[] maxima = (short[]) phone.get("playerStats");
        assertTrue("maximum health", maxima[0] > 900);
        assertEquals("health refilled", maxima[0], player()[25]);
        assertTrue("power", player()[26] > power);
        assertTrue("energy", maxima[1] > 105);
        assertTrue("next threshold", score[1] > 600 && score[0] < score[1]);
        freeze(true);
        int[] tank = onScreen(player());
        assertTrue(drawn("等级+1", 0xffba00, tank[0] + 8, tank[1] - 32, TOP_CENTER));
        assertTrue(drawn("2级", 0xffba00, 0, 160, Graphics.BOTTOM | Graphics.LEFT));
        freeze(false);
    }

    @Test
    public void tankMovesFiresTapAndChargedShellsThatStopAtWallsAndBreakBricks() throws Exception {
        battle(false);
        // The enemies wait at the bottom of the map, out of chasing range.
        for (int k = 0; k < 3; k++) {
            place(k, k == 0 ? 1 : 4 + 2 * k, 11, 400);
        }
        // Held right, the tank drives right until the key is let go; held left, up to the wall.
        int x = x();
        phone.hold(Phone.RIGHT);
        phone.waitTicks(3);
        phone.release(Phone.RIGHT);
        phone.waitTicks(1);
        int moved = x();
        assertTrue("moved right " + x + " -> " + moved, moved >= x + 12);
        phone.waitTicks(2);
        assertEquals(moved, x());
        phone.hold(Phone.LEFT);
        phone.waitTicks(8);
        phone.release(Phone.LEFT);
        assertEquals(16, x());
        // Turned down, a tap breaks the brick under the tank, not the one beside it.
        byte[] layer = ((byte[][]) phone.get("layerData"))[1];
        final short[][] shells = (short[][]) phone.get("shells");
        phone.press(Phone.DOWN);
        assertEquals(1, player()[18]);
        phone.press(Phone.FIRE);
        assertEquals(0, shells[0][20]);
        awaitEntry("the brick broken", layer, 4 * 10 + 1, -1);
        assertEquals(1, layer[4 * 10 + 2]);
        // Turned up, a tap stops at the wall above, which stays.
        Phone.Condition flying = new Phone.Condition() {
            public boolean holds() throws Exception {
                return shells[0][11] != -1;
            }
        };
        phone.waitTicks(5);
        phone.press(Phone.UP);
        phone.hold(Phone.FIRE);
        phone.release(Phone.FIRE);
        awaitTrue("the shell", flying);
        int top = 999;
        while (shells[0][11] != -1) {
            top = Math.min(top, shells[0][13] * 16 + shells[0][15] - shells[0][17]);
            Thread.sleep(5);
        }
        assertTrue("shell stopped below the wall row: " + top, top >= 16 && top < 32);
        assertEquals(0, layer[1]);
        // Held fire charges to level 1 after 5 ticks and 2 after 30; the release fires a charged shell.
        short[] anim = ((short[][]) phone.get("playerAnim"))[0];
        phone.waitTicks(5);
        phone.hold(Phone.FIRE);
        awaitEntry("charge 1", anim, 11, 1);
        assertEquals(5, anim[1]);
        awaitEntry("charge 2", anim, 11, 2);
        assertEquals(30, anim[1]);
        phone.release(Phone.FIRE);
        awaitTrue("the charged shell", flying);
        assertEquals(4, shells[0][20]);
    }

    @Test
    public void enemiesSpawnChaseShootAndShowTheDamageTheyTake() throws Exception {
        battle(false);
        // The spawner (object at tile 7, 10) adds enemies while fewer than 4 live.
        awaitNum("spawnCounter", num("spawnCounter") + 1);
        // A shell hits an enemy in front of the tank, which shows the damage it took.
        final int i = liveEnemy();
        place(i, 5, 3, 400);
        phone.press(Phone.FIRE);
        awaitTrue("the hit", new Phone.Condition() {
            public boolean holds() throws Exception {
                return enemies()[i][25] < 400;
            }
        });
        short[][] digits = (short[][]) phone.get("damageSprites");
        String shown = "";
        for (int k = 0; k < digits.length; k++) {
            if (digits[k][11] != -1) {
                shown += digits[k][5] - 11;
            }
        }
        assertEquals(String.valueOf(400 - enemies()[i][25]), shown);
        // Below half health it turns on the tank and shoots it.
        place(i, 5, 3, 150);
        final short health = player()[25];
        awaitTrue("the tank hit", new Phone.Condition() {
            public boolean holds() throws Exception {
                return player()[25] < health;
            }
        });
        // A healthy enemy in range chases the tank: 64 + 48 pixels away, it comes 32 nearer.
        final int j = i == 0 ? 1 : 0;
        place(j, 6, 6, 400);
        ((short[][]) phone.get("enemyAnim"))[j][8] = 0;
        awaitTrue("the chase", new Phone.Condition() {
            public boolean holds() throws Exception {
                short[] e = enemies()[j];
                return Math.abs(e[12] * 16 + e[14] - 32) + Math.abs(e[13] * 16 + e[15] - 48) <= 80;
            }
        });
    }

    @Test
    public void keys7And9CostTheirEnergyAndHurtTheEnemiesInView() throws Exception {
        battle(false);
        for (int k = 0; k < 3; k++) {
            place(k, 4 + k, 6 + k % 2, 400);
        }
        short[] tank = player();
        phone.press(Phone.KEY_0 + 7);
        assertEquals(105 - 50, tank[21]);
        awaitTrue("the black hole", new Phone.Condition() {
            public boolean holds() throws Exception {
                return enemies()[0][25] < 400 && enemies()[1][25] < 400 && enemies()[2][25] < 400;
            }
        });
        // 55 left is not enough for key 9.
        phone.waitTicks(12);
        phone.press(Phone.KEY_0 + 9);
        assertEquals(55, tank[21]);
        assertEquals(0, ((short[][]) phone.get("playerAnim"))[0][15]);
        tank[21] = 105;
        int kills = num("killCount");
        phone.press(Phone.KEY_0 + 9);
        assertEquals(105 - 60, tank[21]);
        awaitNum("killCount", kills + 3);
    }

    @Test
    public void stageZeroClearedByKillingItsEnemiesThenStageOneIsOfferedAndSaved() throws Exception {
        battle(false);
        long end = System.currentTimeMillis() + 60000;
        while (!flag(phone.scene, "stageClear") && System.currentTimeMillis() < end) {
            for (int i = 0; i < 10; i++) {
                if (enemies()[i][11] != -1) {
                    enemies()[i][25] = 1;
                }
            }
            player()[21] = 105;
            phone.press(Phone.KEY_0 + 9);
            phone.waitTicks(16);
        }
        freeze(true);
        assertTrue(drawn("任务完成", 0xffba00, 64, 80, BOTTOM_CENTER));
        freeze(false);
        phone.awaitState(Phone.STAGE_SELECT, 10000);
        phone.waitTicks(2);
        assertTrue(phone.shows("第2关", 0x0af791, 0x051626, 64, 2, TOP_CENTER));
        phone = Phone.restart();
        phone.toMainMenu(false);
        phone.toStageSelect();
        phone.waitTicks(2);
        assertTrue(phone.shows("第2关", 0x0af791, 0x051626, 64, 2, TOP_CENTER));
    }

    @Test
    public void tankDestroyedOpensTheReviveOfferAndDecliningReturnsToStageSelect() throws Exception {
        battle(false);
        player()[25] = 1;
        place(liveEnemy(), 5, 3, 150);
        awaitNum("deathTimer", 3);
        assertTrue(drawn("坦克被击毁", 0xffba00, 64, 80, BOTTOM_CENTER));
        awaitTrue("the revive offer", new Phone.Condition() {
            public boolean holds() throws Exception {
                return offer();
            }
        });
        assertEquals(5, num("offer"));
        phone.waitTicks(1);
        assertTrue(drawn("您的坦克已被摧毁", 0xffffff, 5, 5, TOP_LEFT));
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(Phone.STAGE_SELECT, 3000);
        assertFalse(offer());
        assertEquals(0, num("stageIndex"));
    }

    @Test
    public void battleMenuResumesHelpsSetsGivesUpOrLeavesSavingAndLeftSoftShowsStatus() throws Exception {
        battle(false);
        byte[] menu = (byte[]) phone.get("selectState");
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, sub());
        assertTrue(phone.shows("继续游戏", 0x03b8df, 0, 64, 25, TOP_CENTER));
        assertTrue(phone.shows("返回菜单", 0x888383, 0, 64, 125, TOP_CENTER));
        // 帮助: pages that down turns; right soft goes back to the list.
        phone.press(Phone.DOWN);
        assertTrue(phone.shows("帮　　助", 0x03b8df, 0, 64, 50, TOP_CENTER));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(2, menu[2]);
        phone.press(Phone.DOWN);
        assertEquals(1, menu[3]);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menu[2]);
        // 设定: the volume page; right soft goes back to the list.
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(3, menu[2]);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menu[2]);
        // 继续游戏 goes back to the battle.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, sub());
        // Left soft: the status page; right soft returns.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(2, sub());
        assertTrue(phone.shows("属性", 0x02c4fc, 0, 66, 2, TOP_CENTER));
        assertTrue(phone.shows("900", 0xfdb70d, 0, 82, 42, TOP_CENTER));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, sub());
        // 放弃任务 saves (the experience from a kill) and opens stage select.
        killInFront();
        assertFalse(saved());
        phone.press(Phone.SOFT_RIGHT);
        for (int k = 0; k < 3; k++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(Phone.STAGE_SELECT, 3000);
        assertTrue(saved());
        // 返回菜单 (up from the first item) saves the next kill and opens the main menu.
        phone.startStage();
        killInFront();
        assertFalse(saved());
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.UP);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(Phone.MAIN_MENU, 5000);
        assertTrue(saved());
    }

    @Test
    public void shotsCostAmmunitionThatComesBackUpTo999AndKey3OrRunningOutOpensTheOffer() throws Exception {
        battle(false);
        byte[] bytes = (byte[]) phone.get("settings");
        Phone.set(phone.scene, "waitTicks", new Integer(0));
        phone.press(Phone.FIRE);
        assertEquals(199, ammo());
        bytes[3] = 9;
        bytes[1] = 98;
        awaitEntry("a round back", bytes, 1, 99);
        phone.waitTicks(25);
        assertEquals(999, ammo());
        assertTrue(phone.shows("999", 0xffffff, 0, 124, 26, Graphics.BOTTOM | Graphics.RIGHT));
        // Key 3: the unlimited-ammunition offer; declined, the note that ammunition comes back.
        phone.press(Phone.KEY_0 + 3);
        assertTrue(offer());
        assertEquals(1, num("offer"));
        assertTrue(drawn("您的坦克已用光所有弹", 0xffffff, 5, 5, TOP_LEFT));
        phone.press(Phone.SOFT_RIGHT);
        assertFalse(offer());
        assertTrue(phone.shows("您可以等候子弹", 0xffffff, 0, 64, 60, TOP_CENTER));
        assertTrue(phone.shows("自动恢复。", 0xffffff, 0, 64, 80, TOP_CENTER));
        phone.press(Phone.SOFT_RIGHT);
        assertFalse(flag(phone.scene, "ammoNoteOpen"));
        assertEquals(999, ammo());
        // Out of ammunition, fire opens the offer instead of shooting.
        bytes[3] = 0;
        bytes[1] = 0;
        Phone.set(phone.scene, "waitTicks", new Integer(0));
        phone.press(Phone.FIRE);
        assertTrue(offer());
        assertEquals(-1, ((short[][]) phone.get("shells"))[0][11]);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, sub());
        assertFalse(flag(phone.scene, "ammoNoteOpen"));
    }

    @Test
    public void hidingTheCanvasPausesTheBattleAndRightSoftResumesItAndTheMusic() throws Exception {
        battle(true);
        final boolean[] playing = {true};
        Phone.set(phone.scene, "music", Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[]{Player.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        playing[0] = name.equals("start") || playing[0] && !name.equals("stop");
                        return name.equals("getState") ? new Integer(playing[0] ? Player.STARTED : Player.PREFETCHED) : null;
                    }
                }));
        Phone.Condition paused = new Phone.Condition() {
            public boolean holds() throws Exception {
                return flag(phone.scene, "paused");
            }
        };
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("call"));
        awaitTrue("the pause", paused);
        assertFalse("music stopped", playing[0]);
        phone.waitTicks(2);
        assertTrue(phone.shows("返回游戏", 0xffffff, 0, 64, 80, TOP_CENTER));
        int idle = num("idleTimer");
        display.setCurrent((Displayable) phone.canvas);
        phone.waitTicks(5);
        assertEquals("still paused", idle, num("idleTimer"));
        phone.press(Phone.SOFT_RIGHT);
        assertFalse(paused.holds());
        assertTrue("music resumed", playing[0]);
        assertTrue(num("idleTimer") != idle);
        // The emulator window's iconify and restore pause and start the MIDlet: the same page
        // shows, and right soft resumes the battle.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        phone.waitTicks(10);
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        awaitTrue("the pause", paused);
        phone.waitTicks(2);
        assertTrue(phone.shows("返回游戏", 0xffffff, 0, 64, 80, TOP_CENTER));
        phone.press(Phone.SOFT_RIGHT);
        idle = num("idleTimer");
        phone.waitTicks(2);
        assertTrue(num("idleTimer") != idle);
    }
}
