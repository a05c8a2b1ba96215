package net.calvolor.draconicnext.common.guardian.client;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;

/**
 * Looping charge-up sound for the guardian, played at the listener. Volume and pitch follow the
 * supplied charge progress; it stops once the guardian is removed or the stop condition holds.
 */
final class GuardianChargeSound extends AbstractTickableSoundInstance {

    private final DraconicGuardian guardian;
    private final DoubleSupplier progress;
    private final BooleanSupplier stopped;

    GuardianChargeSound(DraconicGuardian guardian, DoubleSupplier progress,
                        BooleanSupplier stopped) {
        super(SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
        this.guardian = guardian;
        this.progress = progress;
        this.stopped = stopped;
        // A relative sound at offset zero with no attenuation plays at the listener at full level,
        // wherever the guardian is.
        this.looping = true;
        this.delay = 0;
        this.relative = true;
        this.attenuation = Attenuation.NONE;
        this.x = this.y = this.z = 0.0;
        // Set up front so the first frame already plays at the current progress.
        update();
    }

    private void update() {
        final double p = Math.clamp(this.progress.getAsDouble(), 0.0, 1.0);
        // Louder and higher as the charge builds; volume rises along p^1.5.
        this.volume = (float) (0.2 + 1.1 * Math.pow(p, 1.5));
        this.pitch = (float) (0.5 + 1.3 * p);
    }

    @Override
    public void tick() {
        // Checked every tick, so the loop ends as soon as the guardian is removed or the supplier
        // reports stopped.
        if (this.guardian.isRemoved() || this.stopped.getAsBoolean()) {
            stop();
            return;
        }
        update();
    }
}
