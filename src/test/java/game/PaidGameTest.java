/*
 * Plays paid content end to end with PayingMessages installed, so every offer the game opens
 * succeeds. One test buys bonus entries and checks that the bonus stage runs stage 0 with ten
 * times the experience per kill, then returns to stage select; two tests buy the full game and
 * clear a boss stage by firing shells. The helpers move enemies and the boss in front of the
 * player's tank through their sprite arrays before each shot, so kills need no aiming, and poll
 * Phone.await until a kill counter or health value changes.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PaidGameTest {

    /**
     * Colour at pixel (14, 3), the left end of the boss health bar, that awaitBar waits for before
     * the first shot.
     */
    private static final int HEALTH_BAR = 0xf0d913;
    /**
     * Colour at that pixel that fightBoss waits for after the boss is killed.
     */
    private static final int HEALTH_LOST = 0xd82000;

    /**
     * Installed before every test, because each of them buys something and a failed purchase would
     * stop it early.
     */
    @Before
    public void paying() {
        PayingMessages.install();
    }

    @After
    public void unpaid() {
        PayingMessages.uninstall();
    }

    @Test
    public void bonusStagePlaysStageZeroForTenfoldExperienceAndReturns() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu(false);
        phone.toStageSelect();
        ((byte[]) phone.get("unlockBytes"))[0] = 1;
        phone.press(Phone.RIGHT);
        phone.press(Phone.KEY_0);
        assertEquals(PayingMessages.SUCCESS, PayingMessages.accept(phone));
        phone.press(Phone.SOFT_RIGHT);

        // Key 0 again now shows 5 free entries left; left soft enters the bonus stage.
        phone.press(Phone.KEY_0);
        phone.awaitShows("还能免费进入5次", 64, 127, Graphics.TOP | Graphics.HCENTER);
        phone.press(Phone.SOFT_LEFT);
        phone.toLivePlay();
        assertEquals(0, ((Integer) phone.get("stageIndex")).intValue());
        // Entering used one of the 5 entries.
        assertEquals(4, ((byte[]) phone.get("settings"))[2]);
        phone.tank()[22] = 30000;

        // The threshold of the next level is raised for one kill, so none of its experience is
        // spent on a level.
        int[] experience = (int[]) phone.get("scoreArray");
        // Example: with experience[0] at 120 and an enemy worth 7, it must read 190 afterwards,
        // ten times the worth added and nothing taken off for a level.
        int before = experience[0];
        int threshold = experience[1];
        experience[1] = 1000000;
        int worth = shootEnemy(phone);
        assertEquals(before + 10 * worth, experience[0]);
        // The real threshold is put back so later kills level up as usual.
        experience[1] = threshold;

        byte level = ((byte[]) phone.get("scoreBytes"))[0];
        // Leaves one enemy to kill, so the next kill ends the stage.
        Phone.set(phone.scene, "killCount", Integer.valueOf(((Integer) phone.get("totalEnemies")).intValue() - 1));
        shootEnemy(phone);
        phone.awaitState(Phone.STAGE_SELECT, 15000);
        assertTrue(((byte[]) phone.get("scoreBytes"))[0] >= level + 5);
        // Stage select is back on stage 1, where the bonus stage was opened from.
        assertEquals(1, ((Integer) phone.get("stageIndex")).intValue());
    }

    @Test
    public void bossOfStageTenLosesHealthToShellsAndItsDefeatClearsTheStage() throws Exception {
        Phone phone = fightBoss(10);
        phone.awaitState(Phone.STAGE_SELECT, 15000);
        // Clearing stage 10 sets unlockBytes[10], its finished flag.
        assertEquals(1, ((byte[]) phone.get("unlockBytes"))[10]);
        assertEquals(11, ((Integer) phone.get("stageIndex")).intValue());
    }

    @Test
    public void firstClearOfStageTwentyOneShowsTheEndingThenTheMainMenu() throws Exception {
        Phone phone = fightBoss(21);
        phone.awaitState(Phone.ENDING, 15000);
        // Stages from 11 on keep their flag in clearBytes at index stage - 11, so stage 21 sets
        // clearBytes[10].
        assertEquals(1, ((byte[]) phone.get("clearBytes"))[10]);
        // Right soft turns the ending from page 0 to pages 1, 2 and 3, one press each.
        for (int page = 1; page < 4; page++) {
            phone.press(Phone.SOFT_RIGHT);
            assertEquals(page, ((Integer) phone.get("endingPage")).intValue());
        }
        phone.awaitShows("0键继续", 64, 158, Graphics.BOTTOM | Graphics.HCENTER);
        // On the last page right soft no longer leaves the ending; key 0 goes on to the main menu.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.ENDING, phone.state());
        phone.press(Phone.KEY_0);
        phone.awaitState(Phone.MAIN_MENU, 10000);
    }

    /**
     * Buys the full game, marks the stages before the boss stage finished, plays it and kills the
     * boss with shells: it is first shot at full health, then its health is lowered to 1 and the
     * next shell kills it. The boss is put in front of the tank before each shot and the tank
     * cannot be hit.
     */
    private static Phone fightBoss(int stage) throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu(false);
        phone.toStageSelect();
        PayingMessages.buyFullGame(phone);
        byte[] unlocked = (byte[]) phone.get("unlockBytes");
        byte[] cleared = (byte[]) phone.get("clearBytes");
        // Example for stage 21: stages 0 to 10 set unlocked[0..10] and stages 11 to 20 set
        // cleared[0..9].
        for (int s = 0; s < stage; s++) {
            if (s < 11) {
                unlocked[s] = 1;
            } else {
                cleared[s - 11] = 1;
            }
        }
        while (((Integer) phone.get("stageIndex")).intValue() < stage) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SOFT_LEFT);
        phone.toLivePlay();
        phone.tank()[22] = 30000;
        final short[] boss = ((short[][]) phone.get("bossSprites"))[0];
        final short[][] shots = (short[][]) phone.get("bossShots");
        // A shot slot whose column 11 is not -1 means the boss has started attacking.
        phone.await("a boss attack", new Phone.Condition() {
            public boolean holds() throws Exception {
                for (int i = 0; i < shots.length; i++) {
                    if (shots[i][11] != -1) {
                        return true;
                    }
                }
                return false;
            }
        }, 15000);
        // Waits for the full bar, then records the starting health so the first shot can be seen
        // to lower it.
        awaitBar(phone, HEALTH_BAR);
        final int full = health(boss);
        // A one-tick press of UP points the tank up, toward where shootBoss puts the boss.
        phone.hold(Phone.UP);
        phone.waitTicks(1);
        phone.release(Phone.UP);
        shootBoss(phone, boss, new Phone.Condition() {
            public boolean holds() throws Exception {
                return health(boss) < full;
            }
        });
        // With health computed as boss[22] * 10000 + boss[23], these give 1, so one more shell
        // kills it.
        boss[22] = 0;
        boss[23] = 1;
        shootBoss(phone, boss, new Phone.Condition() {
            public boolean holds() throws Exception {
                // Column 11 becomes -1 once the boss is gone.
                return boss[11] == -1;
            }
        });
        awaitBar(phone, HEALTH_LOST);
        return phone;
    }

    /** Waits for the left end of the boss health bar to be drawn in the colour. */
    private static void awaitBar(final Phone phone, final int color) throws Exception {
        phone.await("the health bar in " + Integer.toHexString(color), new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.pixel(14, 3) == color;
            }
        }, 3000);
    }

    /** Fires at the boss, put just above the tank each time, until done holds. */
    private static void shootBoss(final Phone phone, final short[] boss, final Phone.Condition done)
            throws Exception {
        final short[] tank = phone.tank();
        // Each poll moves the boss and fires one shell, until done holds or 20 seconds pass.
        phone.await("a shell to hit the boss", new Phone.Condition() {
            public boolean holds() throws Exception {
                // done is checked first so no shell is fired once it holds.
                if (done.holds()) {
                    return true;
                }
                // The type 4 boss is hit 29 pixels above its base.
                int x = tank[12] * 16 + tank[14] + 8 - boss[16] / 2;
                // y puts the boss 40 pixels above the tank; for type 4 the 29 pixels are added
                // back.
                int y = tank[13] * 16 + tank[15] - 40 + (boss[20] == 4 ? 29 : 0);
                // Positions are a 16-pixel tile plus an offset: tank at tile 3, offset 5 and a
                // boss 32 wide give x = 48 + 5 + 8 - 16 = 45, stored as tile 2, offset 13,
                // centring the boss over the tank.
                boss[12] = (short) (x / 16);
                boss[14] = (short) (x % 16);
                boss[13] = (short) (y / 16);
                boss[15] = (short) (y % 16);
                phone.press(Phone.FIRE);
                return false;
            }
        }, 20000);
    }

    private static int health(short[] boss) {
        // Health spans two shorts: boss[22] counts ten-thousands, so 2 and 500 mean 20500.
        return boss[22] * 10000 + boss[23];
    }

    /**
     * Fires at a live enemy with 1 health, put two tiles in front of the tank before each shot,
     * until it dies. Returns its experience value.
     */
    private static int shootEnemy(final Phone phone) throws Exception {
        final short[][] enemies = (short[][]) phone.get("enemySprites");
        int found = -1;
        // Takes the first of the ten enemy slots whose column 11 is not -1.
        for (int i = 0; i < 10 && found < 0; i++) {
            if (enemies[i][11] != -1) {
                found = i;
            }
        }
        assertTrue("a live enemy", found >= 0);
        final short[] enemy = enemies[found];
        final short[] tank = phone.tank();
        // Tile offsets indexed by tank[18]: 0 puts the enemy two tiles up, 1 two down, 2 two left,
        // 3 two right.
        final int[][] ahead = {{0, -2}, {0, 2}, {-2, 0}, {2, 0}};
        int worth = enemy[33];
        // The kill is detected by killCount rising above this value.
        final int kills = ((Integer) phone.get("killCount")).intValue();
        phone.await("the enemy to die", new Phone.Condition() {
            public boolean holds() throws Exception {
                if (((Integer) phone.get("killCount")).intValue() > kills) {
                    return true;
                }
                // Health is set to 1 before every shot so a single hit kills.
                enemy[25] = 1;
                enemy[12] = (short) (tank[12] + ahead[tank[18]][0]);
                enemy[13] = (short) (tank[13] + ahead[tank[18]][1]);
                enemy[14] = tank[14];
                enemy[15] = tank[15];
                phone.press(Phone.FIRE);
                return false;
            }
        }, 10000);
        // One more tick so the kill's experience is counted before the caller reads it.
        phone.waitTicks(1);
        return worth;
    }

}
