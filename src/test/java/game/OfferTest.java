/*
 * Drives the game's four paid offers (bonus entries, full game, unlimited ammunition and revive)
 * through the emulated phone, mostly with text messages failing and once with PayingMessages
 * installed so they succeed. Each test starts a fresh game with Phone.start, walks the menus by
 * key presses, then reads the scene's fields by reflection to check what each offer granted or
 * withheld. assertFailure and destroyTank are shared steps: the first drives an open offer to its
 * failure page and checks its text, the second kills the tank so the revive offer opens.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

public class OfferTest {

    /**
     * Key code of the 3 key; digit keys report their character code, so '3' is 51.
     */
    private static final int KEY_3 = 51;
    /**
     * Anchors passed to awaitShows; they must match the anchor the game draws each string with,
     * because shows redraws the text at the same point and compares pixels.
     */
    private static final int TOP_CENTER = Graphics.TOP | Graphics.HCENTER;
    private static final int BOTTOM_LEFT = Graphics.BOTTOM | Graphics.LEFT;

    /**
     * Runs after every test, so a service installed by paidOffersGrantTheirGoods cannot make the
     * next test's offers succeed.
     */
    @After
    public void unpaid() {
        PayingMessages.uninstall();
    }

    @Test
    public void unpaidEveryOfferEndsOnTheFailurePageAndGrantsNothing() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu(false);
        phone.toStageSelect();

        // Bonus entries: key 0 at stage select; price page, description page, sending, failure.
        phone.press(Phone.KEY_0);
        phone.awaitShows("下一页", 2, 158, BOTTOM_LEFT);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitShows("确定", 2, 158, BOTTOM_LEFT);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitShows("发送中", 64, 80, TOP_CENTER);
        // The bonus offer reports one message needed.
        assertFailure(phone, 1);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitTicks(2);
        // Right soft leaves the failure page without granting: the bonus entry count in
        // settings[2] stays 0 and bonusState is back to 0.
        assertEquals(0, settings(phone)[2]);
        assertEquals(0, ((Integer) phone.get("bonusState")).intValue());

        // The full game: the trial gate at stage 2 asks again after a failure and never loads it.
        phone.toTrialGate();
        assertEquals(2, ((Integer) phone.get("stageIndex")).intValue());
        phone.press(Phone.SOFT_LEFT);
        // The full-game offer needs two messages.
        assertFailure(phone, 2);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitTicks(3);
        assertEquals(Phone.STAGE_SELECT, phone.state());
        // settings[0] stays 0; a purchase sets it to -1, as paidOffersGrantTheirGoods checks.
        assertEquals(0, settings(phone)[0]);
        // Left soft at the gate opens the offer again instead of loading the stage, and right soft
        // closes it.
        phone.press(Phone.SOFT_LEFT);
        phone.waitTicks(3);
        assertTrue(menuVisible(phone));
        assertEquals(Phone.STAGE_SELECT, phone.state());
        phone.press(Phone.SOFT_RIGHT);
        phone.waitTicks(2);
        assertFalse(menuVisible(phone));

        // Unlimited ammunition: key 3 in battle, then the note that ammunition recovers.
        phone.press(Phone.LEFT);
        phone.startStage();
        phone.toLivePlay();
        phone.waitTicks(2);
        phone.press(KEY_3);
        assertFailure(phone, 1);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitTicks(2);
        phone.awaitShows("您可以等候子弹", 64, 60, TOP_CENTER);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitTicks(2);
        assertFalse(((Boolean) phone.get("ammoNoteOpen")).booleanValue());
        // settings[1] becomes -1 only once ammunition is bought.
        assertTrue(settings(phone)[1] != -1);

        // Revive: after the tank is destroyed; failing returns to stage select with no levels.
        byte level = ((byte[]) phone.get("scoreBytes"))[0];
        destroyTank(phone);
        assertFailure(phone, 1);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(Phone.STAGE_SELECT, 5000);
        assertEquals(level, ((byte[]) phone.get("scoreBytes"))[0]);
        assertEquals(0, settings(phone)[24]);
    }

    @Test
    public void decliningTheReviveOfferReturnsToStageSelect() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu(false);
        phone.toStageSelect();
        phone.startStage();
        phone.toLivePlay();
        phone.waitTicks(2);
        destroyTank(phone);
        // The revive offer is open, with offer 5, and right soft declines it.
        assertEquals(5, ((Integer) phone.get("offer")).intValue());
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitState(Phone.STAGE_SELECT, 5000);
        assertFalse(menuVisible(phone));
    }

    @Test
    public void paidOffersGrantTheirGoods() throws Exception {
        PayingMessages.install();
        Phone phone = Phone.start();
        phone.toMainMenu(false);
        phone.toStageSelect();

        // Five bonus entries, and the bonus prompt opens.
        phone.press(Phone.KEY_0);
        assertEquals(PayingMessages.SUCCESS, PayingMessages.send(phone));
        phone.awaitShows("购买成功", 64, 60, TOP_CENTER);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitTicks(2);
        assertEquals(5, settings(phone)[2]);
        phone.awaitShows("还能免费进入5次", 64, 127, TOP_CENTER);
        phone.press(Phone.SOFT_RIGHT);

        // The full game opens stage 2.
        PayingMessages.buyFullGame(phone);
        assertEquals(-1, settings(phone)[0]);
        phone.startStage();
        phone.toLivePlay();
        phone.waitTicks(2);
        assertEquals(2, ((Integer) phone.get("stageIndex")).intValue());

        // Unlimited ammunition: the counter shows 999.
        phone.press(KEY_3);
        assertEquals(PayingMessages.SUCCESS, PayingMessages.accept(phone));
        assertEquals(-1, settings(phone)[1]);
        phone.awaitShows("999", 124, 26, Graphics.BOTTOM | Graphics.RIGHT);

        // Revive: five more levels, back in battle.
        byte level = ((byte[]) phone.get("scoreBytes"))[0];
        destroyTank(phone);
        assertEquals(PayingMessages.SUCCESS, PayingMessages.accept(phone));
        phone.waitTicks(3);
        assertEquals(level + 5, ((byte[]) phone.get("scoreBytes"))[0]);
        assertEquals(Phone.BATTLE, phone.state());
        assertTrue(phone.tank()[25] > 0);
    }

    /** Sends an open offer (or waits for it to be sent) and checks its failure page: none sent of needed. */
    private static void assertFailure(final Phone phone, int needed) throws Exception {
        // Page 0 is the price page, so the offer has not been accepted and send drives it; on any
        // other page the offer is already under way and only its result is awaited.
        final Object menu = phone.get("menu");
        if (((Integer) Phone.field(menu, "page")).intValue() == 0) {
            PayingMessages.send(phone);
        }
        phone.await("the failure page", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Phone.field(menu, "page")).intValue() == PayingMessages.FAILURE;
            }
        }, 5000);
        // One tick so the failure page is drawn into the buffer before its text is compared.
        phone.waitTicks(1);
        phone.awaitShows("购买失败", 64, 60, TOP_CENTER);
        phone.awaitShows("已发送0条短信。", 64, 90, TOP_CENTER);
        phone.awaitShows("需发送" + needed + "条短信。", 64, 110, TOP_CENTER);
    }

    /** Sets the tank's health to 0 and waits for the revive offer the game opens after the explosion. */
    private static void destroyTank(final Phone phone) throws Exception {
        phone.tank()[25] = 0;
        phone.await("the revive offer", new Phone.Condition() {
            public boolean holds() throws Exception {
                return menuVisible(phone);
            }
        }, 10000);
    }

    /**
     * Reads the scene's settings byte array by reflection on each call.
     */
    private static byte[] settings(Phone phone) throws Exception {
        return (byte[]) phone.get("settings");
    }

    private static boolean menuVisible(Phone phone) throws Exception {
        return ((Boolean) Phone.field(phone.get("menu"), "visible")).booleanValue();
    }
}
