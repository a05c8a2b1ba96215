package net.calvolor.draconicnext.common.reactor.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;
import net.calvolor.draconicnext.common.reactor.ReactorCoreBlockEntity;
import net.calvolor.draconicnext.common.reactor.ReactorPlasma;

/**
 * Client-side reactor particles: the plasma venting from the core while it
 * is beyond hope, the infall during a collapse, and the one-shot detonation
 * burst.
 */
final class ReactorParticleEffects {
    private ReactorParticleEffects() {
    }

    /**
     * Camera distance beyond which no particles are spawned.
     */
    private static final double RANGE = 160;

    /**
     * Countdown ticks over which the venting builds toward its peak (~75 s).
     */
    private static final int BUILD_UP = 30 * 50;

    /**
     * Client tick. While the core is beyond hope and not yet detonated, vents
     * plasma puffs and embers from its surface, more as the countdown runs
     * down, and feeds the collapse infall.
     */
    static void tick(ReactorCoreBlockEntity core) {
        // A negative detonationAge means not yet detonated. Once it is set, only the one-shot
        // burst remains.
        if (!(core.getLevel() instanceof ClientLevel level) || core.detonationAge() >= 0) return;
        if (core.controller().snapshot().phase() != ReactorPhase.BEYOND_HOPE) return;
        float density = density(core);
        if (density <= 0) return;
        RandomSource random = level.getRandom();
        Vec3 c = Vec3.atCenterOf(core.getBlockPos());
        // Floored so tiny or zero diameters still vent from a visible shell.
        double radius = Math.max(0.5, core.controller().coreDiameter() / 2.0);
        int toDetonation = core.explosionCountdown();
        // No countdown (negative) gives 0. With 750 ticks left it is 0.5; at 1500 or more it is 0,
        // rising to 1 at detonation.
        float crescendo = toDetonation < 0 ? 0
                : 1 - Math.min(1f, (float) toDetonation / BUILD_UP);
        // During a collapse plasma falls inward and the venting dies down.
        float collapse = ReactorCollapse.progress(core, 0);
        if (collapse > 0) {
            infall(level, core, c, radius, collapse, density, random);
        }
        // The infall above uses the full density. At full collapse the venting falls to 15%.
        density *= 1 - 0.85f * collapse;

        // Large puffs every other tick, growing toward detonation.
        int tick = core.clientTicks;
        if (tick % 2 == 0) {
            // Expected puffs per emitting tick run from 1–2 early to 3.5–4.5 at detonation, times
            // density.
            float rate = 1f + crescendo * 2.5f + random.nextFloat();
            int streams = count(random, rate * density);
            for (int i = 0; i < streams; i++) {
                Vec3 dir = direction(random);
                emit(level, CustomParticleOptions.plasma(2, 1f, 0.9f, (float) (0.8 + radius * 0.25 + crescendo * 0.6)),
                        c, dir, radius * 1.02, dir.scale(0.03 + 0.04 * random.nextDouble()).add(0, 0.02, 0));
            }
        }
        // Small embers every tick.
        int wisps = count(random, (1f + crescendo * 2f + random.nextFloat()) * density);
        for (int i = 0; i < wisps; i++) {
            Vec3 dir = direction(random);
            emit(level, CustomParticleOptions.plasma(0,
                            0.75f + 0.25f * random.nextFloat(), 0, 0.8f + 0.5f * random.nextFloat()),
                    c, dir, radius * 1.05, dir.scale(0.05 + 0.1 * random.nextDouble()).add(0, 0.03, 0));
        }
    }

    /**
     * The collapse infall: plasma spiralling in toward the contracting core,
     * biased toward the plane perpendicular to the stabilizer axis.
     */
    private static void infall(ClientLevel level, ReactorCoreBlockEntity core, Vec3 c, double reach,
                               float progress, float density, RandomSource random) {
        // Spawn distances scale with the contracting core, so the infall shrinks with it.
        double field = reach * ReactorCollapse.contraction(progress, core.clientTicks, 0);
        Direction.Axis axis = core.stabilizerAxis();
        Vec3 planeNormal = new Vec3(axis == Direction.Axis.X ? 1 : 0, axis == Direction.Axis.Y ? 1 : 0, axis == Direction.Axis.Z ? 1 : 0);
        // Colder as it dies.
        float heat = 0.85f - 0.75f * progress;
        int streams = count(random, density * (1.5f + 4.5f * progress));
        for (int i = 0; i < streams; i++) {
            // Mostly flattened toward the plane, but not wholly.
            boolean planar = random.nextFloat() < 0.7f;
            Vec3 dir = direction(random);
            if (planar) {
                // Strips 88% of the component along the normal, leaving 12% so the disc has some
                // thickness.
                dir = dir.subtract(planeNormal.scale(dir.dot(planeNormal) * 0.88));
                // A direction almost parallel to the normal collapses to near zero and is redrawn
                // instead of normalized.
                dir = dir.lengthSqr() < 1e-6 ? direction(random) : dir.normalize();
            }
            // Starts 3 to 5.5 field radii out from the centre.
            double startRadius = field * (3.0 + 2.5 * random.nextDouble());
            // Swirl around the plane's normal while pulling inward.
            Vec3 spin = planeNormal.cross(dir);
            // The cross product vanishes when dir is parallel to the normal. Such particles then
            // only fall straight in.
            spin = spin.lengthSqr() < 1e-6 ? Vec3.ZERO : spin.normalize().scale((planar ? 0.07 : 0.02) + 0.05 * random.nextDouble());
            // The negative scale along dir points the pull toward the centre.
            Vec3 velocity = spin.add(dir.scale(-0.04 - 0.04 * random.nextDouble()));
            CustomParticleOptions plasma = CustomParticleOptions.plasmaInfall(
                    random.nextFloat() < 0.35f ? 1 : 0,
                    heat, 0, 0.6f + 0.5f * random.nextFloat(), 70, c);
            emit(level, plasma, c, dir, startRadius, velocity);
        }
    }

    /**
     * One-shot detonation burst from the core's surface.
     */
    static void detonation(ReactorCoreBlockEntity core) {
        if (!(core.getLevel() instanceof ClientLevel level)) return;
        float density = density(core);
        if (density <= 0) return;
        RandomSource random = level.getRandom();
        Vec3 c = Vec3.atCenterOf(core.getBlockPos());
        double radius = Math.max(0.5, core.controller().coreDiameter() / 2.0);
        float heat = ReactorPlasma.heat(core.controller().snapshot());
        // Large, bright plasma.
        int plasma = count(random, 40f * density);
        for (int i = 0; i < plasma; i++) {
            Vec3 dir = direction(random);
            emit(level, CustomParticleOptions.plasma(2, heat, 1f, (float) (1.5 + radius * 0.5)),
                    c, dir, radius, dir.scale(0.15 + 0.35 * random.nextDouble()));
        }
        // Smaller, faster fragments.
        int smoke = count(random, 90f * density);
        for (int i = 0; i < smoke; i++) {
            Vec3 dir = direction(random);
            emit(level, CustomParticleOptions.plasma(0, heat, 0, 1f + random.nextFloat()),
                    c, dir, radius, dir.scale(0.3 + 0.6 * random.nextDouble()));
        }
    }

    /**
     * Vanilla's particle setting as a density multiplier; beyond
     * {@link #RANGE} from the camera nothing is spawned.
     */
    private static float density(ReactorCoreBlockEntity core) {
        var mc = Minecraft.getInstance();
        if (mc.gameRenderer.mainCamera().position()
                .distanceToSqr(Vec3.atCenterOf(core.getBlockPos())) > RANGE * RANGE) return 0;
        var setting = mc.options.particles().get();
        // OFF maps to 0, which callers treat as spawn nothing.
        return setting == ParticleStatus.ALL ? 1 : setting == ParticleStatus.DECREASED ? 0.5f : 0;
    }

    private static int count(RandomSource random, float expected) {
        int whole = (int) expected;
        // Stochastic rounding keeps the mean equal to expected. For example, 2.3 gives 3 with 30%
        // chance and 2 otherwise.
        return whole + (random.nextFloat() < expected - whole ? 1 : 0);
    }

    private static Vec3 direction(RandomSource random) {
        // Normalized Gaussian components give directions uniform over the sphere. The near-zero
        // case falls back to straight up.
        Vec3 d = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian());
        return d.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : d.normalize();
    }

    /**
     * Spawns a particle at {@code distance} along {@code dir} from the
     * centre; always shown regardless of the particle distance cull.
     */
    private static void emit(ClientLevel level, CustomParticleOptions options, Vec3 center, Vec3 dir, double distance, Vec3 velocity) {
        Vec3 at = center.add(dir.scale(distance));
        level.addParticle(options, true, false,
                at.x, at.y, at.z, velocity.x, velocity.y, velocity.z);
    }
}
