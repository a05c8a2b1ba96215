package net.calvolor.draconicnext.common.guardian;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.MusicStage;

/**
 * Things common code drives but only a client can show: the boss bar, titles, sounds,
 * music and particles.
 *
 * <p>Every method defaults to a no-op, so where no client hooks are installed the fight
 * runs without them.</p>
 */
public interface GuardianClientHooks {

    /**
     * Overrides nothing, so every call is a no-op and localPlayer returns null.
     */
    GuardianClientHooks NONE = new GuardianClientHooks() {

    };

    /** The local client player, or {@code null} where there is none. */
    default Player localPlayer() {
        // Callers must allow for null, as ChaosImplosionEffect.shake does.
        return null;
    }

    /**
     * Play the beam's sound for the caster.
     *
     * @param pitchFn  the playback pitch, asked while the sound plays
     * @param stopFn  whether the sound should stop
     */
    default void playBeamSound(DraconicGuardian caster,
                               DoubleSupplier pitchFn,
                               BooleanSupplier stopFn) { }

    /**
     * Play the charge sound for the caster.
     *
     * @param progressFn  the charge progress, asked while the sound plays
     * @param stopFn  whether the sound should stop
     */
    default void playChargeSound(DraconicGuardian caster,
                                 DoubleSupplier progressFn,
                                 BooleanSupplier stopFn) { }

    /** Whether the client draws the charge siphon. */
    default boolean drawsChargeSiphon() {
        return false;
    }

    /** Switch the fight's music to the given stage. */
    default void setMusic(MusicStage stage) {
    }

    /** Spawn the particles of a beam between two points, at the given power. */
    default void spawnBeamParticles(Vec3 from, Vec3 to,
                                    float power) { }

    /** Spawn the implosion tracers around the given effect entity. */
    default void spawnImplosionTracers(Entity vortex) { }

    /** Apply the synced boss bar's current state. */
    default void updateBossBar(GuardianBarPayload info) { }

    /** Show a title and subtitle sent by the server. */
    default void showTitle(GuardianTitlePayload info) { }

    /**
     * Throw one crystal debris piece.
     *
     * <p>{@code variant} is one of {@link ChaosCrystalShatter#DEBRIS_DUST}, {@link
     * ChaosCrystalShatter#DEBRIS_GLINT} or {@link ChaosCrystalShatter#DEBRIS_ENERGY}.</p>
     */
    default void spawnCrystalDebris(Vec3 pos, Vec3 velocity, int variant) { }

    /**
     * Returns NONE until install is called, so callers never see null.
     */
    static GuardianClientHooks get() {
        return Holder.hooks;
    }

    /** Install the client implementation. */
    static void install(GuardianClientHooks hooks) {
        // Passing null throws at once, which keeps get from ever returning null.
        Holder.hooks = Objects.requireNonNull(hooks);
    }

    /** Holds the installed hooks. */
    final class Holder {
        /**
         * volatile, so hooks installed on one thread are seen by the others.
         */
        private static volatile GuardianClientHooks hooks = NONE;

        private Holder() {
        }
    }
}
