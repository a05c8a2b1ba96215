// Stand-in for Minecraft's TickableSoundInstance (not served here): only what Draconic Next calls.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
