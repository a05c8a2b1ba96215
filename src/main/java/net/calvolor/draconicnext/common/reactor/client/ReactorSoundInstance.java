/*
 * Plays a looping sound centred on one reactor core on the client and adjusts its pitch every tick
 * from the core's reactor snapshot. The sound stops itself once the core is removed or its chunk
 * is no longer loaded. Whether it is the loud critical variant is fixed when it is constructed,
 * and callers can read that through critical() or end the sound early with finish().
 */
package net.calvolor.draconicnext.common.reactor.client;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.api.reactor.ReactorState;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.reactor.ReactorCoreBlockEntity;

final class ReactorSoundInstance extends AbstractTickableSoundInstance {

    private final ReactorCoreBlockEntity core;
    /**
     * Read once from the phase at construction and never updated, so a sound started before the
     * reactor entered BEYOND_HOPE stays non-critical.
     */
    private final boolean critical;
    private float targetPitch = 1.0F;

    ReactorSoundInstance(ReactorCoreBlockEntity core) {
        super(DraconicNext.content().reactor.coreSound.get(), SoundSource.BLOCKS, RandomSource.create());
        this.core = core;
        this.critical = core.controller().snapshot().phase() == ReactorPhase.BEYOND_HOPE;
        this.x = core.getBlockPos().getX() + 0.5D;
        this.y = core.getBlockPos().getY() + 0.5D;
        this.z = core.getBlockPos().getZ() + 0.5D;
        this.looping = true;
        this.delay = 0;
        this.volume = critical ? 3.0F : 1.0F;
        this.pitch = 1.0F;
    }

    boolean critical() {
        return this.critical;
    }

    void finish() {
        stop();
    }

    @Override
    public void tick() {
        if (core.isRemoved() || core.getLevel() == null
                || !core.getLevel().isLoaded(core.getBlockPos())) {
            stop();
            return;
        }

        ReactorState state = core.controller().snapshot();
        // Each tick closes 5% of the gap, so target changes are heard as glides: pitch 1.0 heading
        // for 1.6 becomes 1.03 on the next tick. Because this runs before the switch, a target set
        // below takes effect from the following tick.
        pitch += (targetPitch - pitch) * 0.05F;

        switch (state.phase()) {
            case WARMING_UP, STOPPING, COOLING -> // Pitch follows the shield animation state.
                targetPitch = 0.5F + core.shieldAnimationState / 2.0F;
            case RUNNING -> { // Pitch rises with flux and stress, and high stress adds random flutter.
                // Flux is capped at 1.5 and scaled into load: flux 0.75 gives load 0.5, and with
                // stress 0.5 the target is 0.8 + 0.2 + 0.2 = 1.2. Flux above 1.5 raises the pitch
                // no further.
                double load = Math.min(1.5, state.flux())
                        / 1.5;
                targetPitch = 0.8F + (float) (0.4D * load + 0.4D * state.stress());
                if (state.stress() >= 0.3
                        && core.getLevel().getRandom().nextInt(8) == 0) {
                    targetPitch += (core.getLevel().getRandom().nextFloat() - 0.5F) * 0.3F;
                }
            }
            case BEYOND_HOPE -> {
                if (!critical) {
                    stop();
                }
                // On roughly one tick in ten this picks a new target in the range 1.0 to 1.5;
                // otherwise the last target is kept.
                if (core.getLevel().getRandom().nextInt(10) == 0) {
                    targetPitch = 1.0F + core.getLevel().getRandom().nextFloat() / 2.0F;
                }
            }
        }
    }
}
