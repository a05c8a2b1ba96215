package net.calvolor.draconicnext.common.guardian.phase;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;
import net.calvolor.draconicnext.common.guardian.GuardianDamage;
import net.calvolor.draconicnext.common.guardian.GuardianSounds;
import net.calvolor.draconicnext.common.guardian.GuardianWither;

/**
 * Charges, then releases three rings that expand from the arena centre at staggered times.
 *
 * <p>Each ring strikes every grounded entity its front passes over once, knocking it radially away.
 * Entities in the air are not hit. The phase ends once the last ring has passed the maximum radius.
 */
public class NovaPhase extends ChargeUpPhase {

    /** Charge ticks before the first ring is released. */
    private static final int CHARGE = 60;
    /** Charged ticks at which each ring is released (relative to {@link #chargedTime}). */
    private static final int[] RELEASES = {0, 20, 40};
    /** Half-thickness of a ring front, blocks. */
    private static final double BAND = 1.75;
    /** Feet this far or more above ground are in the air and clear of a ring passing underneath. */
    private static final double GROUND_CLEARANCE = 3.0;

    // Struck-set per ring, not per phase, so each ring can hit an entity that an earlier ring already hit.
    private final Set<UUID>[] struck = new Set[RELEASES.length];

    public NovaPhase(DraconicGuardian guardian) {
        super(guardian, CHARGE);
        // One set per ring, allocated once and reused. init() clears them rather than replacing
        // them.
        for (int i = 0; i < struck.length; i++) {
            struck[i] = new HashSet<>();
        }
    }

    @Override
    public GuardianPhase type() {
        return GuardianPhase.NOVA;
    }

    @Override
    public void init() {
        super.init();
        // Clearing lets every ring strike the same entities again on the next run of this phase.
        for (Set<UUID> set : struck) {
            set.clear();
        }
    }

    /** The radius ring {@code i} has reached after this many charged ticks; shared by server and client. */
    private double ringRadius(int i, float chargedTicks) {
        // Evaluated at ticks since ring i's release. At chargedTime 30, ring 0 is 30 ticks out and
        // ring 1 is 10. Ring 2 would get -10, but callers skip unreleased rings.
        return DraconicGuardian.rules().novaRingRadius(chargedTicks - RELEASES[i]);
    }

    @Override
    public void serverTick(ServerLevel level) {
        super.serverTick(level);
        if (!isCharged()) {
            return;
        }
        for (int i = 0; i < RELEASES.length; i++) {
            // Sounds play only on the exact release tick. Pitch rises per ring: 0.6, 0.75, 0.9 for
            // the discharge.
            if (chargedTime == RELEASES[i]) {
                GuardianSounds.play(level, guardian.getX(), guardian.getY(), guardian.getZ(), "guardian_discharge",
                        10.0F, 0.6F + i * 0.15F, 192.0);
                GuardianSounds.play(level, guardian.getX(), guardian.getY(), guardian.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
                        SoundSource.HOSTILE, 10.0F, 0.7F + i * 0.1F, 192.0);
            }
            // A released ring strikes every tick until it passes the max radius. After that it
            // stays inert.
            if (chargedTime >= RELEASES[i]) {
                double radius = ringRadius(i, chargedTime);
                if (radius <= DraconicGuardian.rules().novaMaxRadius()) {
                    strike(level, i, radius);
                }
            }
        }
        // Done once the last ring has left the arena.
        double lastRing = ringRadius(RELEASES.length - 1, chargedTime);
        // Only the last-released ring decides the end.
        if (lastRing > DraconicGuardian.rules().novaMaxRadius()) {
            finish(true);
        }
    }

    private void strike(ServerLevel level, int ring, double radius) {
        // The centre is the arena block's middle in x and z, hence the +0.5.
        BlockPos origin = guardian.arenaOrFallback();
        double cx = origin.getX() + 0.5;
        double cz = origin.getZ() + 0.5;
        double reach = radius + BAND;
        // The box spans 12 blocks below to 24 above the origin. Entities outside that height are
        // never struck, even when on the ring.
        AABB area = new AABB(cx - reach, origin.getY() - 12, cz - reach, cx + reach, origin.getY() + 24, cz + reach);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area)) {
            // Checked first so each entity is struck at most once per ring.
            if (entity == guardian || entity instanceof GuardianWither || struck[ring].contains(entity.getUUID())) {
                continue;
            }
            if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
                continue;
            }
            double dx = entity.getX() - cx;
            double dz = entity.getZ() - cz;
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Horizontal distance only. With radius 20 and BAND 1.75, distances from 18.25 to
            // 21.75 are hit.
            if (Math.abs(distance - radius) > BAND) {
                continue;
            }
            // Airborne clears it, checked at the moment the ring front reaches the entity.
            if (!nearGround(level, entity)) {
                continue;
            }
            // Recorded before damage, so the entity counts as struck whatever hurtServer does.
            struck[ring].add(entity.getUUID());
            entity.hurtServer(level, GuardianDamage.guardian(guardian), DraconicGuardian.rules().novaDamage());
            // Radially away from the centre.
            double nx = distance < 0.01 ? 1.0 : dx / distance;
            double nz = distance < 0.01 ? 0.0 : dz / distance;
            entity.push(nx * 1.8, 0.6, nz * 1.8);
            // Marks the entity's velocity to be sent to clients, so the push is seen at once.
            entity.hurtMarked = true;
        }
    }

    /** Checks the blocks from the entity's feet down {@link #GROUND_CLEARANCE} blocks for a collision shape. */
    private static boolean nearGround(ServerLevel level, LivingEntity entity) {
        if (entity.onGround()) {
            return true;
        }
        BlockPos.MutableBlockPos pos = entity.blockPosition().mutable();
        // The bound is inclusive, so four blocks are checked. Feet at y=70 tests 70, 69, 68 and
        // 67.
        for (int i = 0; i <= GROUND_CLEARANCE; i++) {
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return true;
            }
            pos.move(0, -1, 0);
        }
        return false;
    }

    @Override
    public void clientTick() {
        super.clientTick();
        if (!isCharged()) {
            return;
        }
        BlockPos origin = guardian.arenaOrFallback();
        double cx = origin.getX() + 0.5;
        double cz = origin.getZ() + 0.5;
        for (int i = 0; i < RELEASES.length; i++) {
            if (chargedTime < RELEASES[i]) {
                continue;
            }
            double radius = ringRadius(i, chargedTime);
            // Same cutoff as the server, so particles stop where strikes stop.
            if (radius > DraconicGuardian.rules().novaMaxRadius()) {
                continue;
            }
            // Particles along the front edge of each live ring, more for larger rings.
            int points = (int) Math.min(96, 12 + radius * 1.2);
            for (int s = 0; s < points; s++) {
                // Each point is jittered within its own slice of the circle.
                double angle = (s + random.nextDouble()) / points * Math.PI * 2;
                double x = cx + Math.cos(angle) * radius;
                double z = cz + Math.sin(angle) * radius;
                double y = guardian.groundAt(x, z) + 0.3;
                // Every 16th point (s = 0, 16, 32, ...) uses the sonic boom particle.
                guardian.level().addParticle(s % 16 == 0 ? ParticleTypes.SONIC_BOOM : ParticleTypes.END_ROD,
                        true, true, x, y, z, Math.cos(angle) * 0.08, 0.02, Math.sin(angle) * 0.08);
            }
        }
    }
}
