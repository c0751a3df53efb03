package unnamed;

import javax.microedition.media.Player;

public final class SoundPlayer {
    public SoundPlayer(String vendor) {}
    public void loadSound(int slot, String name) {}
    public byte[] getSound(int slot) { return null; }
    public Player createPlayer(byte[] data, String type, int loops) { return null; }
    public void play(Player p, int volume) {}
    public void closePlayer(Player p) {}
    public static void stopPlayer(Player p) {}
}
