// Stand-in for Minecraft's MusicManager (not served here): only what Draconic Next calls.
package net.minecraft.client.sounds;

public class MusicManager {
    private boolean playing;
    private int nextSongDelay; // the ticks until the next song; Draconic Next sets it by reflection

    public void stopPlaying() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
