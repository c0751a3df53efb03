package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tanks and shells against stage 0's map: walls at its border, bricks at cells (1..2, 4..5), water at
 * (7..8, 4..5), a solid object at (1, 6). The tank is placed by reflection; it moves and fires by keys.
 */
public class CollisionTest {

    @Test
    public void tankStopsAtTheEdgeOfAWallAndOfAnObject() throws Exception {
        Phone phone = InputTest.battle();
        short[] tank = InputTest.place(phone, 32, 64, 0);
        hold(phone, Phone.UP);
        // The border wall ends at y 16; the map's own clamp would let the tank reach it.
        assertEquals(32, tank[12] * 16 + tank[14]);
        assertEquals(32, tank[13] * 16 + tank[15]);
        InputTest.place(phone, 48, 112, 2);
        hold(phone, Phone.LEFT);
        assertEquals(32, tank[12] * 16 + tank[14]);
        assertEquals(112, tank[13] * 16 + tank[15]);
    }

    @Test
    public void waterStopsTheTankButNotItsShell() throws Exception {
        final Phone phone = InputTest.battle();
        short[] tank = InputTest.place(phone, 112, 48, 1);
        hold(phone, Phone.DOWN);
        assertEquals(112, tank[12] * 16 + tank[14]);
        assertEquals(64, tank[13] * 16 + tank[15]);
        phone.press(Phone.FIRE);
        phone.await("the shell beyond the water", new Phone.Condition() {
            public boolean holds() throws Exception {
                short[][] shells = (short[][]) phone.get("shells");
                for (int i = 0; i < shells.length; i++) {
                    if (shells[i][11] != -1 && shells[i][24] == 4 && shells[i][13] * 16 + shells[i][15] > 112) {
                        return true;
                    }
                }
                return false;
            }
        }, 3000);
        byte[] layer = ((byte[][]) phone.get("layerData"))[1];
        assertTrue(layer[47] != -1 && layer[57] != -1);
    }

    @Test
    public void shellBreaksOneBrickAndTheCellThenShowsTheGround() throws Exception {
        final Phone phone = InputTest.battle();
        InputTest.place(phone, 16, 64, 1);
        final byte[] layer = ((byte[][]) phone.get("layerData"))[1];
        assertTrue(screenAt(phone, 1, 4) != screenAt(phone, 3, 4));
        phone.press(Phone.FIRE);
        phone.await("the brick broken", new Phone.Condition() {
            public boolean holds() throws Exception {
                return layer[41] == -1;
            }
        }, 3000);
        // The shell stops at the first brick; the one behind it stays.
        phone.waitTicks(3);
        assertTrue(layer[51] != -1);
        phone.await("the ground drawn in the brick's cell", new Phone.Condition() {
            public boolean holds() throws Exception {
                return screenAt(phone, 1, 4) == screenAt(phone, 3, 4);
            }
        }, 3000);
        phone.press(Phone.FIRE);
        phone.await("the second brick broken", new Phone.Condition() {
            public boolean holds() throws Exception {
                return layer[51] == -1;
            }
        }, 3000);
    }

    private static void hold(Phone phone, int key) throws Exception {
        phone.hold(key);
        phone.waitTicks(8);
        phone.release(key);
        phone.waitTicks(2);
    }

    /** The colour drawn at the middle of map cell (cx, cy), through the camera. */
    private static int screenAt(Phone phone, int cx, int cy) throws Exception {
        short[] camera = ((short[][]) phone.get("camera"))[0];
        return phone.pixel(cx * 16 + 8 - camera[0], cy * 16 + 8 - camera[1]);
    }
}
