package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Keys through MainCanvas into GameScene: presses act once, held directions and fire in battle. */
public class InputTest {

    @Test
    public void softKeyActsOnceHeldDirectionMovesHighlightOnceButTankOnEveryTick() throws Exception {
        final Phone phone = battle();
        phone.press(Phone.SOFT_RIGHT);
        phone.waitTicks(4);
        // Right soft opened the in-battle menu; acting again would have stepped it back out.
        assertEquals(1, ((byte[]) phone.get("battleState"))[0]);
        assertEquals(0, ((byte[]) phone.get("selectState"))[2]);
        byte[] select = (byte[]) phone.get("selectState");
        // Eight ticks held: a highlight that moved on each tick would not end next to where it began.
        hold(phone, Phone.DOWN, 8);
        assertEquals(2, select[0]);
        hold(phone, 50, 8);
        assertEquals(1, select[0]);
        hold(phone, 56, 8);
        assertEquals(2, select[0]);
        phone.press(Phone.SOFT_RIGHT);
        phone.await("battle", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ((byte[]) phone.get("battleState"))[0] == 0;
            }
        }, 3000);
        // Arrows and then digits 6, 8, 4, 2 drive the tank round a loop in the free middle of the map.
        place(phone, 48, 64, 3);
        int[][] keys = {{Phone.RIGHT, 3}, {Phone.DOWN, 1}, {Phone.LEFT, 2}, {Phone.UP, 0},
                {54, 3}, {56, 1}, {52, 2}, {50, 0}};
        for (int i = 0; i < keys.length; i++) {
            drive(phone, keys[i][0], keys[i][1]);
        }
    }

    @Test
    public void tapFiresPlainShellAndTwelveTickHoldFiresLevelOne() throws Exception {
        final Phone phone = battle();
        phone.hold(53);
        phone.release(53);
        awaitShell(phone, 0);
        phone.waitTicks(8);
        phone.hold(Phone.FIRE);
        phone.waitTicks(12);
        phone.release(Phone.FIRE);
        awaitShell(phone, 1);
    }

    /** Holds a direction until the tank has gone two steps that way, then checks it stops on release. */
    private static void drive(final Phone phone, int key, final int direction) throws Exception {
        final short[] tank = phone.tank();
        final int x = x(tank);
        final int y = y(tank);
        phone.hold(key);
        try {
            phone.await("tank moving " + direction, new Phone.Condition() {
                public boolean holds() throws Exception {
                    int[] moved = {y - y(tank), y(tank) - y, x - x(tank), x(tank) - x};
                    return moved[direction] >= 24;
                }
            }, 3000);
        } finally {
            phone.release(key);
        }
        phone.waitTicks(2);
        int stopX = x(tank);
        int stopY = y(tank);
        phone.waitTicks(3);
        assertEquals(stopX, x(tank));
        assertEquals(stopY, y(tank));
    }

    private static int x(short[] tank) {
        return tank[12] * 16 + tank[14];
    }

    private static int y(short[] tank) {
        return tank[13] * 16 + tank[15];
    }

    private static void hold(Phone phone, int key, int ticks) throws Exception {
        phone.hold(key);
        phone.waitTicks(ticks);
        phone.release(key);
        phone.waitTicks(2);
    }

    /** Waits for a player shell of the given kind (0 plain, 1 charge level 1) in flight. */
    private static void awaitShell(final Phone phone, final int kind) throws Exception {
        phone.await("shell of kind " + kind, new Phone.Condition() {
            public boolean holds() throws Exception {
                short[][] shells = (short[][]) phone.get("shells");
                for (int i = 0; i < shells.length; i++) {
                    if (shells[i][11] != -1 && shells[i][24] == 4 && shells[i][20] == kind) {
                        return true;
                    }
                }
                return false;
            }
        }, 3000);
    }

    /** Puts the tank's box with its left edge at x and bottom edge at y, facing direction. */
    static short[] place(Phone phone, int x, int y, int direction) throws Exception {
        short[] tank = phone.tank();
        tank[12] = (short) (x / 16);
        tank[14] = (short) (x % 16);
        tank[13] = (short) (y / 16);
        tank[15] = (short) (y % 16);
        tank[18] = (short) direction;
        phone.waitTicks(2);
        return tank;
    }

    /** Stage 0 in live battle after its talk, with its enemies and their spawner removed. */
    static Phone battle() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu(false);
        phone.toStageSelect();
        phone.startStage();
        phone.toLivePlay();
        short[][] enemies = (short[][]) phone.get("enemySprites");
        short[][] npcs = (short[][]) phone.get("npcSprites");
        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i][18] == 35) {
                npcs[i][11] = -1;
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i][11] = -1;
        }
        phone.waitTicks(2);
        return phone;
    }
}
