// Stand-in for Minecraft's SoundManager (not served here): only what Draconic Next calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/** Tracks which sound instances are playing (nothing is heard); tickable ones are ticked by {@link #tick()}. */
public class SoundManager {
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    public synchronized void play(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) {
            return;
        }
        playing.add(sound);
    }

    public synchronized void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public synchronized void stop() {
        playing.clear();
    }

    public synchronized boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public synchronized List<SoundInstance> playing() {
        return new ArrayList<>(playing);
    }

    /** Ticks tickable sounds; stopped ones and finished one-shot sounds are dropped. */
    public void tick() {
        for (SoundInstance sound : playing()) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    stop(sound);
                }
            } else if (!sound.isLooping()) {
                stop(sound);
            }
        }
    }
}
