package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's music, played through the phone's media API. Where the phone cannot make or start a
 * player, the game goes on without music: createPlayer then returns null, and every other call
 * accepts a null or closed player and does nothing with it.
 */
public final class SoundPlayer {
    /**
     * Tunes by slot, each the bytes of one media file.
     */
    private byte[][] sounds = new byte[1][];

    /**
     * The vendor names the handset family; the media API serves every family, so it is not kept.
     */
    public SoundPlayer(String vendor) {
    }

    /**
     * Keeps entry slot of the named pack in that slot. A pack that cannot be read leaves the slot
     * as it was.
     */
    public void loadSound(int slot, String name) {
        byte[][] pack = GameData.loadPack(null, name);
        if (pack == null || slot >= pack.length) {
            return;
        }
        if (slot >= sounds.length) {
            byte[][] grown = new byte[slot + 1][];
            System.arraycopy(sounds, 0, grown, 0, sounds.length);
            sounds = grown;
        }
        sounds[slot] = pack[slot];
    }

    public byte[] getSound(int slot) {
        return slot < sounds.length ? sounds[slot] : null;
    }

    /**
     * Makes a prefetched player of the given file type ("mid" is MIDI) that plays loops times, -1
     * for ever. Returns null when the phone has no player for it.
     */
    public Player createPlayer(byte[] data, String type, int loops) {
        if (data == null) {
            return null;
        }
        String contentType = "mid".equals(type) ? "audio/midi" : "audio/" + type;
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(data), contentType);
            // Some implementations hand back no player, or one already closed because the
            // device could not be opened, instead of throwing.
            if (p == null || p.getState() == Player.CLOSED) {
                System.out.println("no music: no player for " + contentType);
                closePlayer(p);
                return null;
            }
            p.realize();
            p.prefetch();
            p.setLoopCount(loops);
            return p;
        } catch (MediaException e) {
            System.out.println("no music: " + e);
        } catch (IOException e) {
            System.out.println("no music: " + e);
        }
        closePlayer(p);
        return null;
    }

    /**
     * Sets the volume, 0 to 4, as a level of 0 to 100 and starts the player. Volume 0 is silent:
     * the player is stopped instead.
     */
    public void play(Player p, int volume) {
        if (p == null || p.getState() == Player.CLOSED) {
            return;
        }
        if (volume <= 0) {
            stopPlayer(p);
            return;
        }
        try {
            VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 25);
            }
            if (p.getState() != Player.STARTED) {
                p.start();
            }
        } catch (MediaException e) {
            System.out.println("no music: " + e);
        }
    }

    public void closePlayer(Player p) {
        if (p != null) {
            p.close();
        }
    }

    /**
     * Stops a started player where it is; start resumes it from there.
     */
    public static void stopPlayer(Player p) {
        if (p == null || p.getState() != Player.STARTED) {
            return;
        }
        try {
            p.stop();
        } catch (MediaException e) {
            System.out.println("err " + e + " at : stopPlayer");
        }
    }
}
