/*
 * Tests of the menus driven through the Phone harness: each test starts the game, presses keys,
 * reads game fields by name with phone.get, and checks drawn text and pixels with phone.shows and
 * phone.pixel. Every test assigns the shared phone field first, because all the helpers read it.
 * The helpers wait one tick before reading, so the state and the frame reflect the last key press.
 * savedProgress writes a record through the scene's saveRecord, and record reads records back from
 * a named store with getRecord.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu and the pages it opens, the prologue and stage select.
 */
public class MenuTest {

    private static final int TOP_CENTER = Graphics.TOP | Graphics.HCENTER;
    /**
     * Labels in menu order: option n, as held in optionState[0] counting from 1, is drawn as
     * ITEMS[n - 1].
     */
    private static final String[] ITEMS = {"新的游戏", "继续游戏", "帮　　助", "设　　定", "关　　于", "退出游戏"};

    /**
     * Set at the start of each test and read by every helper below.
     */
    private Phone phone;

    @Test
    public void mainMenuStepsRoundItsItemsAndExitEndsTheMidlet() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        assertItemShown(2);
        phone.press(Phone.LEFT);
        assertItemShown(1);
        // LEFT from item 1 wraps round to item 6, and RIGHT from 6 wraps back to 1.
        phone.press(Phone.LEFT);
        assertItemShown(6);
        phone.press(Phone.RIGHT);
        assertItemShown(1);
        for (int item = 2; item <= 6; item++) {
            phone.press(Phone.RIGHT);
            assertItemShown(item);
        }
        // With item 6 highlighted, the left soft key ends the MIDlet; the test waits up to 5000 ms
        // for MIDletBridge to report a different current MIDlet.
        phone.press(Phone.SOFT_LEFT);
        phone.await("the MIDlet to end", new Phone.Condition() {
            public boolean holds() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != phone.midlet;
            }
        }, 5000);
        assertTrue(((Boolean) Phone.field(phone.canvas, "stopped")).booleanValue());
    }

    @Test
    public void newGameAsksThenWipesTheSlotAndThePrologueFlag() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.toStageSelect();
        // Writes a non-empty record 2 so the test can tell whether declining the prompt left it
        // untouched.
        byte[] progress = savedProgress();
        phone.backToMenu();
        phone.press(Phone.LEFT);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.shows("清除存档并开始？", 0xffffff, 0, 64, 80, TOP_CENTER));
        // Right soft declines: the menu returns with item 1 highlighted and record 2 still equal
        // to the saved bytes.
        phone.press(Phone.SOFT_RIGHT);
        assertItemShown(1);
        assertArrayEquals(progress, record("saveStore", 2));
        // The first left soft press opens the prompt again and the second confirms it; confirming
        // clears record 1 to a single zero byte, record 2 to 37 zeros, and the in-memory score and
        // unlock arrays.
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(Phone.PROLOGUE, 5000);
        assertArrayEquals(new byte[]{0}, record("saveStore", 1));
        assertArrayEquals(new byte[37], record("saveStore", 2));
        assertEquals(0, ((byte[]) phone.get("scoreBytes"))[0]);
        assertArrayEquals(new byte[11], (byte[]) phone.get("unlockBytes"));
    }

    @Test
    public void continueKeepsTheSaveAndSkipsASeenPrologue() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        assertItemShown(2);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(Phone.PROLOGUE, 5000);
        // The prologue has now been seen, so the next continue goes straight to stage select
        // instead.
        phone.throughPrologue();
        savedProgress();
        phone.backToMenu();
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(Phone.STAGE_SELECT, 5000);
        // Expected with bytes 7 to 9 of the saved record set; scoreBytes[0] matches byte 0 of that
        // record.
        assertEquals(3, ((Integer) phone.get("stageIndex")).intValue());
        assertEquals(4, ((byte[]) phone.get("scoreBytes"))[0]);
    }

    @Test
    public void prologueTurnsFivePagesAndKeyZeroOnTheLastOpensStageSelect() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(Phone.PROLOGUE, 5000);
        // A left soft press on page 0 leaves the page at 0.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, page());
        assertTrue(phone.shows("下一页", 0xffffff, 0, 126, 158, Graphics.BOTTOM | Graphics.RIGHT));
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, page());
        assertTrue(phone.shows("上一页", 0xffffff, 0, 2, 158, Graphics.BOTTOM | Graphics.LEFT));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1, page());
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.SOFT_RIGHT);
        }
        assertEquals(4, page());
        // key 0 does nothing before the last page has shown for 20 ticks
        phone.press(Phone.KEY_0);
        assertEquals(Phone.PROLOGUE, phone.state());
        // Nonzero and off-default values are planted here, so the asserts after key 0 can show
        // that key 0 set settings[1] to 0 and settings[3] to 2.
        byte[] settings = (byte[]) phone.get("settings");
        settings[1] = 5;
        settings[3] = 0;
        phone.await("the continue hint", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.shows("0键继续", 0xffffff, 0, 64, 158, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }, 4000);
        phone.press(Phone.KEY_0);
        phone.awaitState(Phone.STAGE_SELECT, 2000);
        assertEquals(0, settings[1]);
        assertEquals(2, settings[3]);
        assertArrayEquals(new byte[]{1}, record("saveStore", 1));
    }

    @Test
    public void helpAndAboutWrapIntoPagesTurnedRoundByUpAndDown() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        // The canvas font measures each wrapped row against the 128 px screen width.
        Font font = ((Graphics) Phone.field(phone.canvas, "bufferGraphics")).getFont();
        // Visits item 3 and then item 5, stepping RIGHT until optionState[0] reaches each one.
        for (int item = 3; item <= 5; item += 2) {
            while (((byte[]) phone.get("optionState"))[0] != item) {
                phone.press(Phone.RIGHT);
            }
            phone.press(Phone.SOFT_LEFT);
            String[][] pages = (String[][]) phone.get("textOptions");
            assertTrue(pages.length > 1);
            // Left margin of the text: 15 px for item 3 and 5 px for item 5. A row fits when
            // margin plus width is at most 128, and the rows of a page end at the first null.
            int x = item == 3 ? 15 : 5;
            for (int p = 0; p < pages.length; p++) {
                for (int row = 0; row < pages[p].length && pages[p][row] != null; row++) {
                    assertTrue(pages[p][row], x + font.stringWidth(pages[p][row]) <= 128);
                }
            }
            assertPageShown(pages, 0, x);
            phone.press(Phone.DOWN);
            assertPageShown(pages, 1, x);
            // From page 1, the first UP goes to page 0 and the second wraps to the last page; DOWN
            // from the last page wraps to 0.
            phone.press(Phone.UP);
            phone.press(Phone.UP);
            assertPageShown(pages, pages.length - 1, x);
            phone.press(Phone.DOWN);
            assertPageShown(pages, 0, x);
            phone.press(Phone.SOFT_RIGHT);
            assertItemShown(item);
        }
    }

    @Test
    public void settingsChangeTheVolumeFromTheMainMenuAndFromBattle() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(true);
        while (((byte[]) phone.get("optionState"))[0] != 4) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SOFT_LEFT);
        assertBars(1);
        // Four presses from 1 stop at 4 bars, so the volume is capped at 4.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.RIGHT);
        }
        assertBars(4);
        // Leaving with the right soft key drops the change, so musicVolume stays 1.
        phone.press(Phone.SOFT_RIGHT);
        assertItemShown(4);
        assertEquals(1, volume());
        phone.press(Phone.SOFT_LEFT);
        assertBars(1);
        phone.press(Phone.LEFT);
        // Two presses from 1 stop at 0, the lower bound.
        phone.press(Phone.LEFT);
        assertBars(0);
        phone.press(Phone.SOFT_LEFT);
        assertItemShown(4);
        assertEquals(0, volume());

        phone.toStageSelect();
        phone.startStage();
        phone.toLivePlay();
        // Opens the battle menu; two DOWN presses highlight the settings row, drawn in 0x03b8df at
        // y 75.
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertTrue(phone.shows("设　　定", 0x03b8df, 0, 64, 75, TOP_CENTER));
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertBars(2);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(2, volume());
        // Confirming the volume returns to the battle menu's first state.
        assertEquals(0, ((byte[]) phone.get("selectState"))[2]);
    }

    @Test
    public void stageSelectShowsTheBriefingAndMovesOnlyPastFinishedStages() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.toStageSelect();
        assertStageShown(0);
        // With no stage finished, neither LEFT nor RIGHT leaves stage 0.
        phone.press(Phone.LEFT);
        phone.press(Phone.RIGHT);
        assertStageShown(0);
        byte[] finished = (byte[]) phone.get("unlockBytes");
        finished[0] = 1;
        finished[1] = 1;
        phone.press(Phone.RIGHT);
        assertStageShown(1);
        // Stage 2 is reachable only because stage 1 is marked finished; the second RIGHT stays on
        // 2 because stage 2 is not.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertStageShown(2);
        phone.press(Phone.LEFT);
        assertStageShown(1);
        phone.backToMenu();
        phone.toStageSelect();
        phone.startStage();
        assertEquals(0, ((Integer) phone.get("stageIndex")).intValue());
    }

    /** Saves level 5 with stages 1-3 finished into slot 0 through the game's own save. */
    private byte[] savedProgress() throws Exception {
        // Byte 0 holds 4, and bytes 7 to 9 hold 1; saveRecord stores it under id 2, the record
        // that the new-game test reads back from saveStore.
        byte[] slot = new byte[37];
        slot[0] = 4;
        slot[7] = slot[8] = slot[9] = 1;
        phone.call(phone.scene, "saveRecord", new Class[]{Integer.TYPE, byte[].class},
                new Object[]{Integer.valueOf(2), slot});
        return slot;
    }

    private byte[] record(String store, int id) throws Exception {
        Object storage = phone.get(store);
        // Calls getRecord by reflection on the store object held in the named field.
        return (byte[]) phone.call(storage, "getRecord", new Class[]{Integer.TYPE}, new Object[]{Integer.valueOf(id)});
    }

    private int page() throws Exception {
        return ((Integer) phone.get("introPage")).intValue();
    }

    private int volume() throws Exception {
        return ((Integer) phone.get("musicVolume")).intValue();
    }

    private void assertItemShown(int item) throws Exception {
        phone.waitTicks(1);
        assertEquals(item, ((byte[]) phone.get("optionState"))[0]);
        // The background colour is sampled at (1, 112), so the text check matches whatever
        // backdrop the menu draws behind the label.
        assertTrue(ITEMS[item - 1], phone.shows(ITEMS[item - 1], 0xffffff, phone.pixel(1, 112), 64, 109, TOP_CENTER));
    }

    private void assertPageShown(String[][] pages, int page, int x) throws Exception {
        phone.waitTicks(1);
        assertEquals(page, ((byte[]) phone.get("optionState"))[3]);
        assertTrue(pages[page][0], phone.shows(pages[page][0], 0x05a6ea, 0, x, 20, 0));
    }

    /** The bars up to the volume are filled: bar i is 10 px wide, 8*i px tall, bottom at y 70. */
    private void assertBars(int volume) throws Exception {
        phone.waitTicks(1);
        assertEquals(volume, ((Integer) phone.get("savedVolume")).intValue());
        for (int bar = 1; bar <= 4; bar++) {
            // Each bar is sampled at its mid-height; for example, bar 2 is read at (60, 62) and
            // must be green when volume is 2 or more, and black otherwise.
            assertEquals("bar " + bar, bar <= volume ? 0x00ff00 : 0, phone.pixel(30 + 15 * bar, 70 - 4 * bar));
        }
    }

    private void assertStageShown(int stage) throws Exception {
        phone.waitTicks(1);
        String caption = ((String[]) phone.get("talkLines"))[stage];
        // The title shows stage + 1, so stage 0 is drawn as stage 1, and only the first 9
        // characters of the caption from talkLines are checked.
        assertTrue(phone.shows("第" + (stage + 1) + "关", 0x0af791, 0x051626, 64, 2, TOP_CENTER));
        assertTrue(caption, phone.shows(caption.substring(0, 9), 0x05a6ea, 0x051626, 10, 60, 0));
    }
}
