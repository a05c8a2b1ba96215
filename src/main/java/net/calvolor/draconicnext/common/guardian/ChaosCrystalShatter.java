package net.calvolor.draconicnext.common.guardian;

import com.mojang.logging.LogUtils;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianTimeline;
import net.calvolor.draconicnext.common.DraconicNext;

import org.slf4j.Logger;

/**
 * The chaos crystal's shatter. On the server it bursts once (explosion sounds, explosion
 * particles and a title for every player in range, picked by the kill count) and then sends
 * a shockwave ring outward that shoves players near its front. On the client it throws
 * crystal debris via {@link GuardianClientHooks#spawnCrystalDebris} and draws smoke along
 * the shockwave front. The entity discards itself after {@link #LIFETIME} ticks.
 */
public class ChaosCrystalShatter extends Entity {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Ticks before the crystal cracks and bursts. */
    public static final int CRACK_TICKS = 0;

    /** Ticks before the effect discards itself. */
    public static final int LIFETIME = 140;

    /** Shockwave speed in blocks per tick. */
    public static final double SHOCKWAVE_SPEED = 2.4;

    /** Where the shockwave stops, in blocks. */
    public static final double SHOCKWAVE_MAX_RADIUS = 110.0;

    /**
     * Half-width of the shockwave's front, in blocks. A player is pushed only while within
     * this distance of the expanding edge.
     */
    private static final double FRONT_THICKNESS = 4.0;

    /** How far from the shatter players are sent the title, in blocks. */
    private static final double TITLE_RANGE = 256.0;

    /** Debris kinds passed to {@link GuardianClientHooks#spawnCrystalDebris}. */
    public static final int DEBRIS_DUST = 0;
    public static final int DEBRIS_GLINT = 1;
    public static final int DEBRIS_ENERGY = 2;

    /**
     * Set on the server once the burst has run. It is saved with the entity, so a reloaded shatter
     * does not burst a second time.
     */
    private boolean hasBurst;
    /** Set on the client once the first burst has thrown debris, so it throws it only once. */
    private boolean clientBurst;
    /** Which kill this is for. Drives the title a player sees. */
    private int killCount;

    public ChaosCrystalShatter(EntityType<? extends ChaosCrystalShatter> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Record which kill triggered this, to pick the title sent to nearby players.
     */
    public void setKillCount(int killCount) {
        this.killCount = killCount;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // nothing synced
    }

    /**
     * How far the shockwave has reached, in blocks, at {@code partialTicks} into the
     * current tick. Zero before it is meant to start, capped at {@link #SHOCKWAVE_MAX_RADIUS}.
     * Used on both client and server.
     */
    public double shockwaveRadius(float partialTicks) {
        // Example: at tickCount 10 and partialTicks 0.5 the front is at 10.5 * 2.4 = 25.2 blocks.
        // It reaches the 110 cap once age is about 45.8 ticks, well inside LIFETIME.
        float age = tickCount + partialTicks - CRACK_TICKS;
        if (age <= 0.0f) {
            return 0.0;
        }
        return Math.min(age * SHOCKWAVE_SPEED, SHOCKWAVE_MAX_RADIUS);
    }

    @Override
    public void tick() {
        super.tick();
        // Pinned in place each tick, since the shockwave centre, the shove direction and the
        // debris origin all come from this position.
        this.setDeltaMovement(Vec3.ZERO);

        if (this.level() instanceof ServerLevel level) {
            // Strictly after CRACK_TICKS, the same rule shockwaveRadius uses, so the burst and a
            // non-zero radius begin on the same tick.
            if (!hasBurst && this.tickCount > CRACK_TICKS) {
                hasBurst = true;
                burst(level);
            }
            // Called every tick after the burst. shove itself stops doing anything once the front
            // reaches its cap.
            if (hasBurst) {
                shove(level);
            }
            // Only the server ends the effect.
            if (this.tickCount >= LIFETIME) {
                this.discard();
            }
        } else {
            clientTick();
        }
    }

    /**
     * The single detonation: explosion sounds and particles, and the shatter title sent to
     * every player within {@link #TITLE_RANGE}.
     */
    private void burst(ServerLevel level) {
        GuardianContent content = GuardianContent.get();

        // Volume 6 * 15.625 = 93.75 on all three sounds. A volume above 1 widens how far out the
        // sound is heard, well past the default 16 blocks.
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 6.0f * 15.625f, 0.5f);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                content.sound("guardian_explosion"), SoundSource.HOSTILE, 6.0f * 15.625f, 0.7f);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                content.sound("guardian_boom"), SoundSource.HOSTILE, 6.0f * 15.625f, 0.6f);
        // Six emitters, scattered up to 2 blocks horizontally and 1.5 vertically.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, true, true,
                this.getX(), this.getY(), this.getZ(), 6, 2.0, 1.5, 2.0, 0.0);

        // The title a player sees depends on the kill number.
        boolean early = GuardianTimeline.earlyHandOff(killCount);
        String title = early ? "msg.de.guardianShatter.title" : "msg.de.guardianShatter.repeat.title";
        String subtitle = early ? "msg.de.guardianShatter.taunt" : "msg.de.guardianShatter.repeat.subtitle";

        // inflate grows every axis, so this is a cube reaching 256 blocks up and down as well, not
        // a sphere.
        AABB box = this.getBoundingBox().inflate(TITLE_RANGE);
        int sent = 0;
        for (ServerPlayer player : level.players()) {
            if (box.intersects(player.getBoundingBox())) {
                DraconicNext.platform().sendToPlayer(player, new GuardianTitlePayload(
                        title, subtitle, killCount,
                        12, 110, 35));
                sent++;
            }
        }
        LOGGER.info("Chaos crystal shatter, kill {}, taunting {} player(s)", killCount, sent);
    }

    /**
     * Push players (not creative or spectator) near the shockwave's front outward, until the
     * front reaches {@link #SHOCKWAVE_MAX_RADIUS}.
     */
    private void shove(ServerLevel level) {
        double radius = shockwaveRadius(0.0f);
        if (radius >= SHOCKWAVE_MAX_RADIUS) {
            return;
        }
        // inner is negative while the radius is under 4, so early on every player inside outer
        // passes the inner test.
        double inner = radius - FRONT_THICKNESS;
        double outer = radius + FRONT_THICKNESS;
        // Only 48 blocks up and down. The distance test below is horizontal, so the ring acts as a
        // 96-block-tall cylinder.
        AABB box = new AABB(
                this.getX() - outer, this.getY() - 48.0, this.getZ() - outer,
                this.getX() + outer, this.getY() + 48.0, this.getZ() + outer);

        for (Player player : level.getEntitiesOfClass(Player.class, box)) {
            if (player.isCreative() || player.isSpectator()) {
                continue;
            }
            double dx = player.getX() - this.getX();
            double dz = player.getZ() - this.getZ();
            double distance = Math.sqrt(dx * dx + dz * dz);
            // The 0.01 floor keeps dx / distance from dividing by almost nothing for a player at
            // the centre.
            if (distance < inner || distance > outer || distance < 0.01) {
                continue;
            }

            // Strongest at the front's centre, tapering to nothing at either edge of the ring,
            // and weakening as the wave nears its maximum radius.
            double power = 1.6 * (1.0 - Math.abs(distance - radius) / FRONT_THICKNESS)
                    * (1.0 - radius / SHOCKWAVE_MAX_RADIUS);
            // Example: with radius 20 and a player at 22, power = 1.6 * 0.5 * (1 - 20/110) ≈ 0.65,
            // with 0.39 of that as upward push.
            player.push(dx / distance * power, power * 0.6, dz / distance * power);
            // A player's motion is driven by its own client, so this flag makes the server send
            // the new velocity.
            player.hurtMarked = true;
            // Clears the fall distance built up before the shove, so a player thrown while falling
            // is not charged for the earlier drop.
            player.resetFallDistance();
        }
    }

    /**
     * The client's half of the show: throws the crystal debris once, keeps a short energy
     * afterglow for the first ticks, and draws smoke along the shockwave front.
     */
    private void clientTick() {
        GuardianClientHooks hooks = GuardianClientHooks.get();
        if (this.tickCount <= CRACK_TICKS) {
            return;
        }

        // clientBurst is neither saved nor synced. Each client copy keeps its own.
        if (!clientBurst) {
            clientBurst = true;
            // The shatter: dense debris thrown in all directions.
            for (int i = 0; i < 220; i++) {
                debris(hooks, DEBRIS_DUST, 0.35 + random.nextDouble() * 1.25, 1.5);
            }
            for (int i = 0; i < 140; i++) {
                debris(hooks, DEBRIS_GLINT, 0.8 + random.nextDouble() * 2.2, 1.0);
            }
            for (int i = 0; i < 90; i++) {
                debris(hooks, DEBRIS_ENERGY, 0.25 + random.nextDouble() * 0.9, 2.0);
            }
        } else if (this.tickCount - CRACK_TICKS < 25) {
            // A short, drifting afterglow of energy.
            for (int i = 0; i < 6; i++) {
                debris(hooks, DEBRIS_ENERGY, 0.18 + random.nextDouble() * 0.35, 2.5);
            }
        }

        // The shockwave's dust: a band of smoke and cloud particles at the expanding front.
        double radius = shockwaveRadius(0.0f);
        if (radius <= 0.0 || radius >= SHOCKWAVE_MAX_RADIUS) {
            return;
        }
        // Example: radius 30 gives 42 particles. From radius 48 on, the count stays at 60.
        int count = (int) Math.min(60, 12 + radius);
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Scattered up to 1.5 blocks either side of the front.
            double r = radius + (random.nextDouble() - 0.5) * 3.0;
            this.level().addParticle(
                    random.nextBoolean() ? ParticleTypes.LARGE_SMOKE : ParticleTypes.CLOUD,
                    true, true,
                    this.getX() + Math.cos(angle) * r,
                    this.getY() - 12.0 + random.nextDouble() * 6.0,
                    this.getZ() + Math.sin(angle) * r,
                    Math.cos(angle) * 0.4, 0.25, Math.sin(angle) * 0.4);
        }
    }

    private void debris(GuardianClientHooks hooks, int variant, double speed, double spread) {
        // A random direction on a sphere around the core, so debris flies out evenly.
        double theta = random.nextDouble() * Math.PI * 2.0;
        // acos(1 - 2u) spreads points evenly over the sphere. A uniformly random phi would bunch
        // debris at the poles.
        double phi = Math.acos(1.0 - 2.0 * random.nextDouble());
        Vec3 dir = new Vec3(
                Math.sin(phi) * Math.cos(theta),
                Math.cos(phi),
                Math.sin(phi) * Math.sin(theta));
        // spread moves the start point out from the core. speed only scales the velocity.
        hooks.spawnCrystalDebris(this.position().add(dir.scale(spread)), dir.scale(speed), variant);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // It has already shattered. There is nothing here left to break.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Visible out to 512 blocks. The argument is a squared distance.
        return distance < 512.0 * 512.0;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Restoring tickCount lets a reloaded shatter resume its shockwave and lifetime instead of
        // starting over.
        this.tickCount = input.getIntOr("age", 0);
        this.killCount = input.getIntOr("kill_count", 0);
        this.hasBurst = input.getBooleanOr("burst", false);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("age", this.tickCount);
        output.putInt("kill_count", this.killCount);
        output.putBoolean("burst", this.hasBurst);
    }
}
