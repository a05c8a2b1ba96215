package net.calvolor.draconicnext.common.guardian.client;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;
import net.calvolor.draconicnext.common.guardian.GuardianContent;

/**
 * The beam's looping sound. It follows the guardian, takes its pitch (capped at 2) from a
 * supplier each tick, and stops once the guardian is removed or the stop condition holds.
 */
final class GuardianBeamSound extends AbstractTickableSoundInstance {
    private final DraconicGuardian guardian;
    private final DoubleSupplier pitchSupplier;
    private final BooleanSupplier stopped;

    GuardianBeamSound(DraconicGuardian guardian, DoubleSupplier pitch, BooleanSupplier stopped) {
        // Hostile source, so the player's hostile-creature volume setting applies.
        super(GuardianContent.get().sound("guardian_beam"), SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
        this.guardian = guardian;
        this.pitchSupplier = pitch;
        this.stopped = stopped;
        this.looping = true;
        // Looping with no delay plays the sound back to back with no gap.
        this.delay = 0;
        this.volume = 8F; // audible from a far arena rim
        this.pitch = (float) pitch.getAsDouble();
        // Placed at the guardian immediately, so the first frame plays from the right spot before
        // any tick.
        this.x = guardian.getX();
        this.y = guardian.getY();
        this.z = guardian.getZ();
    }

    @Override
    public void tick() {
        // Once stopped, the instance ends for good; a new beam needs a new sound instance.
        if (guardian.isRemoved() || stopped.getAsBoolean()) {
            this.stop();
            return;
        }

        this.x = guardian.getX();
        this.y = guardian.getY();
        this.z = guardian.getZ();
        this.pitch = (float) Math.min(2D, pitchSupplier.getAsDouble());
    }
}
