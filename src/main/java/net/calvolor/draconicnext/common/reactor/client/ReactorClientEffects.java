/*
 * Derives one core's client-side sound and visuals from its controller snapshot and detonation
 * age, and is installed by ReactorClient as the core's client effects hook. A looping shield sound
 * per core is started, restarted or finished to match the snapshot, while the flash, particles and
 * explosion sound are keyed to the detonation age.
 */
package net.calvolor.draconicnext.common.reactor.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.api.reactor.ReactorState;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.reactor.ReactorCoreBlockEntity;

/** Client-held effects derived from one core's synchronized state. */
final class ReactorClientEffects {
    /**
     * Weak keys let the entry of a core that is no longer referenced be dropped without explicit
     * cleanup.
     */
    private static final Map<ReactorCoreBlockEntity, ReactorSoundInstance> SOUNDS = new WeakHashMap<>();
    /**
     * Guard for the one-time flash: put returns null only on a core's first insertion.
     */
    private static final Map<ReactorCoreBlockEntity, Boolean> FLASHED = new WeakHashMap<>();

    private ReactorClientEffects() {
    }

    static void tick(ReactorCoreBlockEntity core) {
        Minecraft minecraft = Minecraft.getInstance();
        ReactorState state = core.controller().snapshot();
        SoundManager sounds = minecraft.getSoundManager();

        // The shield hums unless the phase is INVALID or COLD, and only while containment or flux
        // is positive (or the phase is BEYOND_HOPE) and no detonation has begun.
        boolean shieldActive = state.phase() != ReactorPhase.INVALID
                && state.phase() != ReactorPhase.COLD
                && (state.containment() > 0 || state.flux() > 0
                        || state.phase() == ReactorPhase.BEYOND_HOPE)
                && core.detonationAge() < 0;
        ReactorSoundInstance sound = SOUNDS.get(core);
        // Also replaces a sound that stopped itself or that the sound manager no longer plays.
        if (shieldActive && (
                sound == null || sound.isStopped() || !sounds.isActive(sound))) {
            sound = new ReactorSoundInstance(core);
            SOUNDS.put(core, sound);
            sounds.play(sound);
        } else if (sound != null && !shieldActive) {
            sound.finish();
            SOUNDS.remove(core);
        }

        // Flash and burst particles once per core, early in the detonation.
        if (core.detonationAge() >= 0 && core.detonationAge() < 20 && FLASHED.put(core, Boolean.TRUE) == null) {
            ReactorFlash.trigger(core.getBlockPos());
            ReactorParticleEffects.detonation(core);
        }
        ReactorParticleEffects.tick(core);

        // Called on every tick so the collapse event follows this core's countdown and detonation.
        ReactorCollapse.local(core);

        // The explosion sound, played locally ten ticks into the detonation.
        if (core.detonationAge() == 10 && core.getLevel() != null) {
            BlockPos pos = core.getBlockPos();
            core.getLevel().playLocalSound(
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    DraconicNext.content().reactor.explosionSound.get(),
                    SoundSource.BLOCKS, 100.0f, 0.9f, false);
        }
    }
}
