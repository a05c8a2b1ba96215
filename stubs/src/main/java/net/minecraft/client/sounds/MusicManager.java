// Stand-in for Minecraft's MusicManager (not served here): only what Draconic Next calls.
package net.minecraft.client.sounds;

public class MusicManager {
    private boolean playing;

    public void stopPlaying() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
