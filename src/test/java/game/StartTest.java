/*
 * Follows a cold start through the splash, the sound prompt and the main menu by polling the
 * game's state number. It checks a white pixel on the splash and the prompt text's colour and
 * position, and that answering yes with SOFT_LEFT sets musicVolume to 1.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenSoundPromptThenMainMenu() throws Exception {
        final Phone phone = Phone.start();
        phone.await("the splash", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.state() == 4;
            }
        }, 5000);
        // A few ticks pass so the splash is drawn before its pixel is read.
        phone.waitTicks(3);
        assertEquals(0xffffff, phone.pixel(2, 2));
        phone.await("the sound prompt", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.state() == 8;
            }
        }, 10000);
        phone.waitTicks(2);
        assertTrue(phone.shows("开启声音？", 0xffffff, 0, 64, 80, Graphics.TOP | Graphics.HCENTER));
        phone.press(Phone.SOFT_LEFT);
        phone.await("the main menu", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.state() == 12;
            }
        }, 10000);
        assertEquals(1, ((Integer) phone.get("musicVolume")).intValue());
    }
}
