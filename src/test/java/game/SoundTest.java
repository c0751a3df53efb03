package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/**
 * The music as GameScene drives it. This machine has no audio line, so the phone gives no MIDI
 * player; each test puts a recording Player into GameScene.music to see what the game asks of it.
 */
public class SoundTest {

    /** Calls the game made on the player, e.g. "start", "stop", "level 25". */
    private final List calls = new ArrayList();
    private int playerState = Player.PREFETCHED;

    @Test
    public void musicOffAtThePromptLeavesTheMenuSilent() throws Exception {
        Phone phone = menuWithRecorder(false);
        phone.waitTicks(5);
        assertEquals(0, ((Integer) phone.get("musicVolume")).intValue());
        assertTrue(calls.toString(), !calls.contains("start"));
    }

    @Test
    public void musicOnPlaysTheMenuAndAChangedVolumeReachesThePlayer() throws Exception {
        Phone phone = menuWithRecorder(true);
        assertEquals("[level 25, start]", calls.toString());
        calls.clear();
        while (((byte[]) phone.get("optionState"))[0] != 4) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_LEFT);
        assertEquals("[level 75]", calls.toString());
        assertEquals(Player.STARTED, playerState);
    }

    @Test
    public void battleMenusStopTheMusicAndLeavingThemRestartsIt() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu(true);
        phone.toStageSelect();
        phone.startStage();
        phone.toLivePlay();
        playerState = Player.STARTED;
        Phone.set(phone.scene, "music", recorder());
        // the in-battle menu, left by its back key
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, ((byte[]) phone.get("battleState"))[0]);
        assertEquals("[stop]", calls.toString());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, ((byte[]) phone.get("battleState"))[0]);
        assertEquals("[stop, level 25, start]", calls.toString());
        // the status page, left by its back key
        calls.clear();
        phone.press(Phone.SOFT_LEFT);
        assertEquals(2, ((byte[]) phone.get("battleState"))[0]);
        assertEquals("[stop]", calls.toString());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, ((byte[]) phone.get("battleState"))[0]);
        assertEquals("[stop, level 25, start]", calls.toString());
    }

    /**
     * Answers the sound prompt and puts the recorder in place of the menu's player between the
     * load step that makes the player and the step that plays it; returns once the menu is up.
     */
    private Phone menuWithRecorder(boolean music) throws Exception {
        final Phone phone = Phone.start();
        phone.awaitState(Phone.SOUND_PROMPT, 15000);
        int key = music ? Phone.SOFT_LEFT : Phone.SOFT_RIGHT;
        phone.hold(key);
        phone.release(key);
        long end = System.currentTimeMillis() + 10000;
        while (phone.state() != 11 || ((byte[]) phone.get("stateCounters"))[0] < 3) {
            assertTrue("the menu load", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
        Phone.set(phone.scene, "music", recorder());
        phone.awaitMenu();
        return phone;
    }

    /** A Player that records start, stop and the volume level it is given. */
    private Player recorder() {
        final VolumeControl volume = (VolumeControl) proxy(VolumeControl.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                if (m.getName().equals("setLevel")) {
                    calls.add("level " + args[0]);
                    return args[0];
                }
                return m.getReturnType() == Integer.TYPE ? (Object) Integer.valueOf(0) : null;
            }
        });
        return (Player) proxy(Player.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                String name = m.getName();
                if (name.equals("getState")) {
                    return Integer.valueOf(playerState);
                }
                if (name.equals("getControl")) {
                    return "VolumeControl".equals(args[0]) ? volume : null;
                }
                if (name.equals("start") || name.equals("stop") || name.equals("close")) {
                    calls.add(name);
                    playerState = name.equals("start") ? Player.STARTED
                            : name.equals("stop") ? Player.PREFETCHED : Player.CLOSED;
                }
                Class type = m.getReturnType();
                return type == Integer.TYPE ? (Object) Integer.valueOf(0)
                        : type == Long.TYPE ? (Object) Long.valueOf(0) : type == Boolean.TYPE ? Boolean.FALSE : null;
            }
        });
    }

    private static Object proxy(Class type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }
}
