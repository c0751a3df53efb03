/*
 * Checks, through the running game, what the record stores hold. It covers a fresh store's bytes
 * and the trial limit, and that progress, settings and purchases written when a mission is
 * abandoned come back after Phone.restart. It also checks that starting a new game clears them.
 * Each test drives the game by key presses and reads its fields and stores by reflection through
 * Phone.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The record stores: settings in tank4_sms, the prologue flag and the save slots in tank4, kept
 * from one run of the MIDlet to the next.
 */
public class SaveTest {

    /**
     * Each test sets this before calling record, since record reads the stores through it.
     */
    private Phone phone;

    /**
     * Runs even when a test fails, so the purchase hooks put in place by install never carry over
     * into the next test.
     */
    @After
    public void unpaid() {
        PayingMessages.uninstall();
    }

    @Test
    public void aFreshStoreStartsWithTheTrialInForce() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        // Record ids in a record store start at 1, so id 1 is the first record of each store.
        byte[] settings = record("configStore", 1);
        assertEquals(0, settings[0]);
        assertEquals(0, settings[1]);
        assertEquals(2, settings[3]);
        // A fresh save store holds a first record of one zero byte and a second record of 37 zero
        // bytes.
        assertArrayEquals(new byte[]{0}, record("saveStore", 1));
        assertArrayEquals(new byte[37], record("saveStore", 2));
        phone.toStageSelect();
        phone.toTrialGate();
        assertEquals(2, ((Integer) phone.get("stageIndex")).intValue());
        // Without a purchase the key does not open the stage: a few ticks later the game is still
        // on stage select with its menu visible.
        phone.press(Phone.SOFT_LEFT);
        phone.waitTicks(3);
        assertTrue(((Boolean) Phone.field(phone.get("menu"), "visible")).booleanValue());
        assertEquals(Phone.STAGE_SELECT, phone.state());
    }

    @Test
    public void progressLevelAmmunitionAndPurchasesSurviveARestartAndANewGameClearsProgress() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.toStageSelect();
        PayingMessages.install();
        PayingMessages.buyFullGame(phone);
        phone.startStage();
        phone.toLivePlay();
        phone.press(Phone.SOFT_RIGHT);
        // level 7 with 1234 experience and 134 rounds (stages 1 and 2 are finished); 放弃任务 saves
        byte[] level = (byte[]) phone.get("scoreBytes");
        // Bytes 3 and 4 hold the experience high byte first: 4 * 256 + 210 = 1234, which
        // scoreArray[0] shows after the restart.
        level[0] = 6;
        level[3] = 4;
        level[4] = (byte) 210;
        byte[] settings = (byte[]) phone.get("settings");
        settings[1] = 34;
        settings[3] = 1;
        // Three DOWN presses move to the fourth item of the in-battle menu before SOFT_LEFT picks
        // it.
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(Phone.STAGE_SELECT, 5000);

        // The restart keeps the stores, so SOFT_LEFT on the main menu now goes straight to stage
        // select instead of the prologue.
        phone = Phone.restart();
        phone.toMainMenu(false);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(Phone.STAGE_SELECT, 5000);
        assertEquals(6, ((byte[]) phone.get("scoreBytes"))[0]);
        assertEquals(1234, ((int[]) phone.get("scoreArray"))[0]);
        assertEquals(1, ((byte[]) phone.get("unlockBytes"))[1]);
        assertEquals(2, ((Integer) phone.get("stageIndex")).intValue());
        settings = (byte[]) phone.get("settings");
        assertEquals(34, settings[1]);
        assertEquals(1, settings[3]);
        assertEquals(-1, settings[0]);
        assertEquals(2, settings[24]);

        // From the main menu, LEFT and then two SOFT_LEFT presses take the new-game path that ends
        // in the prologue.
        phone.backToMenu();
        phone.press(Phone.LEFT);
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(Phone.PROLOGUE, 5000);

        // SOFT_LEFT reaches the prologue again after this restart, so the reset was stored. Past
        // it, progress, unlocks and stage are zero and settings[1] and settings[3] are back at a
        // fresh store's values, while settings[0] keeps its value.
        phone = Phone.restart();
        phone.toMainMenu(false);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitState(Phone.PROLOGUE, 5000);
        phone.throughPrologue();
        assertEquals(0, ((byte[]) phone.get("scoreBytes"))[0]);
        assertEquals(0, ((int[]) phone.get("scoreArray"))[0]);
        assertArrayEquals(new byte[11], (byte[]) phone.get("unlockBytes"));
        assertEquals(0, ((Integer) phone.get("stageIndex")).intValue());
        settings = (byte[]) phone.get("settings");
        assertEquals(0, settings[1]);
        assertEquals(2, settings[3]);
        assertEquals(-1, settings[0]);
    }

    /**
     * Fetches the record store held in the game field named store and calls its getRecord(int) by
     * reflection.
     */
    private byte[] record(String store, int id) throws Exception {
        Object storage = phone.get(store);
        return (byte[]) phone.call(storage, "getRecord", new Class[]{Integer.TYPE}, new Object[]{Integer.valueOf(id)});
    }
}
