/*
 * Runs two mace abilities, skyfall and meteor, as per-tick tasks handed to WorldTasks, and plays
 * the feedback for an ordinary landed smash. Each ability first checks the shared ACTIVE map
 * through busy, charges the stack unless the player is in creative, and records its start time. It
 * then schedules a task that sets the player's velocity every tick until an end condition fires.
 * The task's finish clears the fall state and the ACTIVE entry. A meteor impact also schedules one
 * Orb task per seeking orb, and every impact shoves nearby foes through shock.
 */
package net.calvolor.draconicnext.common.tools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.tools.ToolRules;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;
import net.calvolor.draconicnext.common.world.WorldTasks;

/**
 * {@link DraconicMaceItem} skyfall and meteor. The recurring low-level pieces live in the
 * grouped block at the bottom:
 * <ul>
 * <li><b>Fall</b> ({@link #shield}, {@link #land}, {@link #busy}) &mdash; keeping a strike
 *     from dealing fall damage to its own user, and tracking which players are mid-strike.</li>
 * <li><b>Impact</b> ({@link #shock}, {@link #push}, {@link #foe}) &mdash; the knockback a
 *     landed strike deals to the entities around it, and who counts as a foe.</li>
 * <li><b>Presentation</b> ({@link #burst}, {@link #ring}) &mdash; the plasma particles of an impact.</li>
 * </ul>
 * Server-only; the running strikes are ticked through {@link WorldTasks}.
 */
public final class MaceStrikes {

    public static final int METEOR_COOLDOWN = 60;

    /**
     * Added to the current game time when a skyfall starts, so the same player cannot launch again
     * for 40 game ticks.
     */
    private static final int SKYFALL_COOLDOWN = 40;
    /**
     * The rise phase turns into the dive after at most this many task ticks, even if the player is
     * still climbing.
     */
    private static final int RISE_LIMIT       = 30;
    /**
     * A dive that has neither hit nor landed is forced to strike after this many dive ticks.
     */
    private static final int DIVE_LIMIT       = 40;
    /**
     * Length of the velocity vector set on each dive tick, before the minimum descent is applied.
     */
    private static final double DIVE_SPEED    = 2.4D;
    /**
     * Downward speed forced onto the player on every meteor tick.
     */
    private static final double METEOR_SPEED  = 2.8D;

    /**
     * Colour arguments handed to the plasma particle options in the trails, bursts and rings.
     */
    private static final int EMBER   = 0xFFFF7A2E;
    private static final int CRIMSON = 0xFFE0283C;
    private static final int VIOLET  = 0xFFB04DFF;

    /**
     * Player UUID to the game time a strike began; written by skyfall and meteor, removed by each
     * task's finish, and read only by busy.
     */
    private static final Map<UUID, Long> ACTIVE = new HashMap<>();

    /** Anything longer than this is an orphaned record, not an active strike. */
    private static final int MOVE_LIMIT = 20 * 13;

    /**
     * Player UUID to the game time at which skyfall is allowed again; each launch overwrites the
     * player's entry.
     */
    private static final Map<UUID, Long> SKYFALL_READY = new HashMap<>();

    /**
     * Static helpers only; never instantiated.
     */
    private MaceStrikes() {}

    /**
     * Looked up on every call; supplies the launch speed, smash damage and the meteor radius,
     * damage and orb numbers.
     */
    private static ToolRules rules()
    {
        return DraconicNext.core().toolRules();
    }

    /** Skyfall: launch the player upward, then dive onto the target. */
    static void skyfall(ServerPlayer player, LivingEntity target, DraconicMaceItem mace,
            ItemStack stack, int charge) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        // A missing cooldown entry defaults to 0, so a first use passes. Example: launched at
        // 1000, ready at 1040; a try at 1039 returns without spending anything.
        if (busy(player) || SKYFALL_READY.getOrDefault(player.getUUID(), 0L) > now) {
            return;
        }
        // Base damage is read once here and carried into the task, where strike adds the fall
        // bonuses to it.
        double base = mace.attackDamage(stack);
        // Creative players pay nothing; others pay 64 times the operation cost.
        if (!player.getAbilities().instabuild) {
            mace.spend(stack, mace.operationCost() * 64L);
        }
        // Cooldown and busy marker are both set before the launch, so a second call in the same
        // tick is refused.
        SKYFALL_READY.put(player.getUUID(), now + SKYFALL_COOLDOWN);
        ACTIVE.put(player.getUUID(), now);

        // Replaces the whole velocity, so any horizontal momentum is dropped and the player goes
        // straight up.
        push(player, new Vec3(0, rules().launchSpeed(charge), 0));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.2F, 0.55F);
        level.sendParticles(CustomParticleOptions.plasma(2, 0.8F, 0.4F, 2.2F), true, false,
                player.getX(), player.getY() + 0.2, player.getZ(), 10, 0.5, 0.10, 0.5, 0.05);

        // WorldTasks keeps ticking the task until its tick returns true.
        WorldTasks.add(level, new Skyfall(player, target, stack, charge, base));
    }

    /** The rise, then the dive onto the target. */
    private static final class Skyfall implements WorldTasks.Task {
        private final ServerPlayer player;
        private final LivingEntity target;
        private final ItemStack stack;
        private final int charge;
        private final double base;
        /**
         * Counts every tick of the task, rise and dive alike; only the rise logic reads it.
         */
        private int ticks;
        /**
         * Counts only dive ticks, for the DIVE_LIMIT check.
         */
        private int diveTicks;
        /**
         * Highest Y seen while rising; the drop from here sets the strike's fall value.
         */
        private double peakY;
        /**
         * Y on the previous rise tick, used to notice the climb stalling.
         */
        private double lastY;
        /**
         * Once set, later ticks skip the rise logic entirely.
         */
        private boolean diving;

        Skyfall(ServerPlayer player, LivingEntity target, ItemStack stack, int charge, double base) {
            this.player = player;
            this.target = target;
            this.stack = stack;
            this.charge = charge;
            this.base = base;
            this.peakY = player.getY();
            this.lastY = player.getY();
        }

        @Override
        public boolean tick(ServerLevel level) {
            // A player who left, died or changed level ends the task with no strike, but still
            // gets the fall reset and loses the busy marker.
            if (player.isRemoved() || !player.isAlive() || player.level() != level) {
                return finish();
            }
            ticks++;
            // Renewed every tick, because each velocity change would otherwise count toward fall
            // damage.
            shield(player);

            if (!diving) {
                // Keep the launch motion until the rise stalls (or a short maximum), so the
                // player reaches the real apex before turning into the dive.
                peakY = Math.max(peakY, player.getY());
                // True once the climb has stalled: after the first three ticks, when Y gained no
                // more than 0.05 since the last tick. Example: lastY 80.00, now 80.03 gives true.
                boolean rising = ticks > 3 && player.getY() <= lastY + 0.05;
                lastY = player.getY();
                // Keeps rising while the climb continues and fewer than 30 ticks have passed; the
                // dive starts on the 30th tick at the latest.
                if (!rising && ticks < RISE_LIMIT) {
                    return false;
                }
                // The dive begins on this same tick rather than the next.
                diving = true;
            }
            diveTicks++;

            // Without a live target in this level, the aim point is eight blocks straight below
            // the player, so the dive goes straight down.
            boolean locked = target.isAlive() && !target.isRemoved() && target.level() == level;
            Vec3 aim = locked ? target.position().add(0, target.getBbHeight() * 0.5, 0)
                    : player.position().add(0, -8, 0);
            Vec3 dir = aim.subtract(player.position()).normalize().scale(DIVE_SPEED);
            // Forces a descent of at least 0.6 per tick when the target is level or above. The
            // horizontal part is not rescaled: aiming level gives (2.4, 0, 0), then (2.4, -0.6,
            // 0).
            if (dir.y > -0.6) {
                dir = new Vec3(dir.x, -0.6, dir.z);
            }
            push(player, dir);
            level.sendParticles(CustomParticleOptions.plasma(0, 0.85F, 0.0F, 1.2F, EMBER), true, false,
                    player.getX(), player.getY() + 1.0, player.getZ(), 2, 0.25, 0.4, 0.25, 0.02);

            // Contact means the player's box, grown by 0.9, overlaps the target's box.
            boolean hit = locked
                    && player.getBoundingBox().inflate(0.9D).intersects(target.getBoundingBox());
            if (hit || player.onGround() || player.isInWater() || diveTicks >= DIVE_LIMIT) {
                // The fall is the drop from the highest point of the rise, at least the charge.
                strike(level, locked && player.distanceTo(target) < 4.0F ? target : null,
                        Math.max(charge, peakY - player.getY()));
                return finish();
            }
            return false;
        }

        private void strike(ServerLevel level, LivingEntity struck, double fall) {
            // The impact centre is the struck entity's feet, or the player's own position when
            // nothing is struck.
            Vec3 at = struck != null ? struck.position() : player.position();
            if (struck != null) {
                DamageSource source = player.damageSources().mace(player);
                // The enchantment hook is called with 0 as its base, so its result acts as a
                // per-block bonus multiplied by the fall. A result of 0.5 with a fall of 20 adds
                // 10 damage.
                float damage = (float) (base + rules().smashDamage(fall)
                        + EnchantmentHelper.modifyFallBasedDamage(level, stack, struck, source, 0F) * fall);
                struck.hurtServer(level, source, damage);
                player.setLastHurtMob(struck);
            }
            // Radius grows by one block per eight of fall (20 gives 6.0). The struck entity is
            // excluded, so it takes the damage but not this shove.
            shock(level, player, struck, at, 3.5 + fall / 8.0, true);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY,
                    SoundSource.PLAYERS, 1.3F, 0.8F);
            burst(level, at.add(0, 0.5, 0), 0.8F);
            // A small upward bounce replaces the dive velocity, so the player does not keep diving
            // into the ground.
            push(player, new Vec3(0, 0.15, 0));
        }

        /**
         * Shared exit for every end of the task; returning true makes WorldTasks drop it.
         */
        private boolean finish() {
            land(player);
            ACTIVE.remove(player.getUUID());
            return true;
        }
    }

    /** Meteor Blast: dive, then the crater and the seeking orbs, on the fall alone. */
    static boolean meteor(ServerPlayer player, DraconicMaceItem mace, ItemStack stack) {
        // Returning false tells the caller nothing happened. Meteor has no cooldown map of its
        // own; it is held back only by busy.
        if (busy(player)) {
            return false;
        }
        ACTIVE.put(player.getUUID(), player.level().getGameTime());
        if (!player.getAbilities().instabuild) {
            // Costs 128 times the operation cost, double the skyfall charge.
            mace.spend(stack, mace.operationCost() * 128L);
        }
        // Ends elytra flight before the forced dive starts.
        if (player.isFallFlying()) {
            player.stopFallFlying();
        }

        ServerLevel level = player.level();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.2F, 0.5F);
        WorldTasks.add(level,
                new Meteor(player, player.getY() + Math.max(0.0, player.fallDistance)));
        return true;
    }

    private static final class Meteor implements WorldTasks.Task {
        private final ServerPlayer player;
        /**
         * Reference height for the fall value at impact.
         */
        private final double startY;
        /**
         * Previous tick's Y, used to detect a blocked descent.
         */
        private double lastY;
        private int ticks;

        Meteor(ServerPlayer player, double startY) {
            this.player = player;
            this.startY = startY;
            this.lastY = player.getY();
        }

        @Override
        public boolean tick(ServerLevel level) {
            if (player.isRemoved() || !player.isAlive() || player.level() != level) {
                return finish();
            }
            ticks++;
            shield(player);
            Vec3 look = player.getLookAngle();
            // Set anew every tick: a fixed 2.8 downward plus 0.15 of the look direction sideways,
            // so the player can steer a little.
            push(player, new Vec3(look.x * 0.15, -METEOR_SPEED, look.z * 0.15));

            Vec3 at = player.position().add(0, 0.6, 0);
            level.sendParticles(CustomParticleOptions.plasma(0, 0.9F, 0.0F, 1.6F, EMBER), true, false,
                    at.x, at.y, at.z, 3, 0.3, 0.6, 0.3, 0.02);
            level.sendParticles(CustomParticleOptions.plasma(2, 0.8F, 0.5F, 1.8F), true, false,
                    at.x, at.y + 1.2, at.z, 1, 0.2, 0.3, 0.2, 0.01);

            // Blocked after the first three ticks when the player dropped less than 0.3 since the
            // last tick. Example: 64.0 to 63.9 counts as blocked.
            boolean wall = ticks > 3 && lastY - player.getY() < 0.3;
            lastY = player.getY();
            // Keeps falling while airborne, dry, unblocked and within 200 ticks; any of these
            // failing triggers the impact.
            if (!player.onGround() && !player.isInWater() && !wall && ticks <= 200) {
                return false;
            }
            // A player now higher than the start height gets a fall of 0.
            impact(level, Math.max(0.0, startY - player.getY()));
            return finish();
        }

        private void impact(ServerLevel level, double fall) {
            Vec3 at = player.position();
            double radius = rules().meteorRadius(fall);
            DamageSource source = player.damageSources().mace(player);
            // The box is a cube, so its corners lie past the radius; the distance is passed to the
            // damage rule.
            for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(radius), e -> foe(player, e))) {
                // Damage depends on the fall and the distance from the landing point.
                double distance = enemy.position().distanceTo(at);
                float damage = (float) rules().meteorDamage(fall, distance, radius);
                // Only positive damage is applied, so the rule can return zero for entities it
                // should spare.
                if (damage > 0.0F) {
                    enemy.hurtServer(level, source, damage);
                }
            }
            // Shoves every foe, with no exclusion. The crater flag is off because the dust event
            // below plays at the player's own block.
            shock(level, player, null, at, radius, false);
            level.levelEvent(2013, player.getOnPos(), 750); // landing dust
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, true, true,
                    at.x, at.y + 0.5, at.z, 1, 0.0, 0.0, 0.0, 0.0);
            burst(level, at.add(0, 0.5, 0), 1.6F);
            ring(level, at, radius);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE,
                    SoundSource.PLAYERS, 3.0F, 0.6F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY,
                    SoundSource.PLAYERS, 1.5F, 0.7F);
            // Orbs are thrown after the crater damage. Foe rejects entities that are not alive, so
            // those killed by the crater are not targeted.
            throwOrbs(level, player, at, fall, radius);
        }

        private boolean finish() {
            land(player);
            ACTIVE.remove(player.getUUID());
            return true;
        }
    }

    /** Seeking plasma orbs: nearest foes first, cycling through them; with no foes they land around the crater. */
    private static void throwOrbs(ServerLevel level, ServerPlayer player, Vec3 at,
            double fall, double radius) {
        // Searches twice the impact radius for orb targets.
        List<LivingEntity> enemies = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius * 2), e -> foe(player, e)));
        // Sorted by squared distance, nearest foe first.
        enemies.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));

        int count = rules().meteorOrbs(fall);
        float payload = (float) rules().orbDamage(fall);
        RandomSource random = level.getRandom();
        for (int i = 0; i < count; i++) {
            // Orbs cycle through the foes: five orbs and two foes give A, B, A, B, A. With no foes
            // every orb gets a random landing spot instead.
            LivingEntity target = enemies.isEmpty() ? null : enemies.get(i % enemies.size());
            // The spot lies in a random flat direction at 0.6 to 1.5 times the radius; a radius of
            // 6 gives 3.6 to 9 blocks.
            Vec3 spot = target != null ? null
                    : at.add(Vec3.directionFromRotation(0, random.nextFloat() * 360F)
                        .scale(radius * (0.6 + random.nextDouble() * 0.9)));
            // Every orb starts one block above the crater. Flight is 14 ticks plus 2 per index
            // plus 0 to 3, so later orbs land later; arc height is 5 to 9 blocks.
            WorldTasks.add(level, new Orb(player, at.add(0, 1.0, 0), target, spot,
                    14 + i * 2 + random.nextInt(4), 5.0 + random.nextDouble() * 4.0, payload));
        }
    }

    /** An arcing plasma seeker homing on a marked enemy, or to a scattered landing. */
    private static final class Orb implements WorldTasks.Task {
        private final ServerPlayer owner;
        private final Vec3 start;
        private final LivingEntity target;
        private final Vec3 spot;
        /**
         * Ticks the orb takes to reach its destination; its explosion happens on that tick.
         */
        private final int flight;
        /**
         * Height of the arc's peak above the straight line from start to destination.
         */
        private final double apex;
        private final float damage;
        private int ticks;

        Orb(ServerPlayer owner, Vec3 start, LivingEntity target, Vec3 spot,
                int flight, double apex, float damage) {
            this.owner = owner;
            this.start = start;
            this.target = target;
            this.spot = spot;
            this.flight = flight;
            this.apex = apex;
            this.damage = damage;
        }

        /** Re-aims at a still-living target every tick. */
        private Vec3 destination() {
            if (target != null && target.isAlive() && !target.isRemoved()) {
                return target.position().add(0, target.getBbHeight() * 0.5, 0);
            }
            return spot != null ? spot : start;
        }

        @Override
        public boolean tick(ServerLevel level) {
            ticks++;
            // Progress from 0 to 1 along the flight, clamped at 1.
            double t = Math.min(1.0, (double) ticks / flight);
            // The lift 4·apex·t·(1−t) is zero at both ends and equals the apex at t = 0.5. With an
            // apex of 6, t = 0.25 lifts 4.5 blocks.
            Vec3 pos = start.lerp(destination(), t).add(0, apex * 4.0 * t * (1.0 - t), 0);
            level.sendParticles(CustomParticleOptions.plasma(0, 0.9F, 0.0F, 1.5F, EMBER), true, false,
                    pos.x, pos.y, pos.z, 2, 0.08, 0.08, 0.08, 0.01);
            level.sendParticles(CustomParticleOptions.plasma(0, 0.7F, 0.0F, 1.0F, CRIMSON), true, false,
                    pos.x, pos.y, pos.z, 1, 0.12, 0.12, 0.12, 0.02);
            // Damage is dealt only on the tick where progress reaches 1, when ticks equals flight.
            if (t < 1.0) {
                return false;
            }

            DamageSource source = level.damageSources().explosion(owner, owner);
            // The box query finds candidates; the check below then keeps only foes whose feet are
            // within three blocks.
            for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(pos, pos).inflate(2.5), e -> foe(owner, e))) {
                if (nearby.position().distanceTo(pos) <= 3.0) {
                    nearby.hurtServer(level, source, damage);
                }
            }
            level.sendParticles(ParticleTypes.EXPLOSION, true, true,
                    pos.x, pos.y, pos.z, 1, 0.2, 0.2, 0.2, 0.0);
            burst(level, pos, 0.7F);
            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE,
                    SoundSource.PLAYERS, 1.1F, 1.3F + level.getRandom().nextFloat() * 0.3F);
            // One explosion, then the task ends.
            return true;
        }
    }

    /** Vanilla air/ground smash feedback for a landed smash attack. */
    static void smashLanded(ServerPlayer player, LivingEntity target, double fall) {
        ServerLevel level = player.level();
        // Keeps the horizontal velocity but replaces the vertical with a tiny upward value,
        // stopping the fall.
        push(player, new Vec3(player.getDeltaMovement().x, 0.01, player.getDeltaMovement().z));
        player.setIgnoreFallDamageFromCurrentImpulse(true, player.position());
        // Small shockwave on every smash.
        shock(level, player, target, target.position(), 3.5 + Math.min(fall, 40.0) / 10.0, true);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                target.onGround()
                        ? fall > 5.0 ? SoundEvents.MACE_SMASH_GROUND_HEAVY : SoundEvents.MACE_SMASH_GROUND
                        : SoundEvents.MACE_SMASH_AIR,
                SoundSource.PLAYERS, 1.0F, 1.0F);
        if (fall > 5.0) {
            // Only a fall of more than five blocks gets the plasma burst.
            burst(level, target.position().add(0, target.getBbHeight() * 0.5, 0), 0.6F);
        }
    }

    /**
     * An impact wave: the foes inside {@code radius} are shoved straight out of the
     * blast, harder the nearer the core and scaled down by their knockback resistance.
     *
     * <p><b>No damage here</b>: callers apply their own. {@code exclude} keeps the
     * directly-struck entity out of it.
     */
    private static void shock(ServerLevel level, ServerPlayer player, LivingEntity exclude,
                              Vec3 at, double radius, boolean crater) {
        // Plays the dust event on the block below the centre only when asked.
        if (crater) {
            level.levelEvent(2013, BlockPos.containing(at).below(), 750);
        }
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius),
                e -> e != exclude && foe(player, e))) {
            Vec3 away = enemy.position().subtract(at);
            double distance = away.length();
            // The query is a cube, so entities in its corners beyond the radius are skipped.
            if (distance > radius) {
                continue;
            }
            // Falls off linearly from 1.6 at the centre to 0 at the edge, scaled by one minus
            // knockback resistance. Radius 6, distance 1.5, no resistance gives 1.2; full
            // resistance gives 0 and is skipped.
            double force = (radius - distance) / radius * 1.6
                    * (1.0 - enemy.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            if (force <= 0.0) {
                continue;
            }
            Vec3 flat = new Vec3(away.x, 0, away.z);
            // An entity almost exactly at the centre gets no horizontal shove instead of a
            // near-zero vector being normalized.
            Vec3 dir = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize();
            // The lift always adds at least 0.5; a force of 1.2 gives 0.86.
            enemy.push(dir.x * force, 0.5 + 0.3 * force, dir.z * force);
            // Players get their new velocity by packet right away; other entities are flagged so
            // the server syncs their motion.
            if (enemy instanceof ServerPlayer other) {
                other.connection.send(new ClientboundSetEntityMotionPacket(other));
            } else {
                enemy.hurtMarked = true;
            }
        }
    }

    /**
     * A size-scaled burst of ember, crimson and violet plasma plus a spark layer.
     * Pure particles; callers play their own sounds.
     */
    private static void burst(ServerLevel level, Vec3 at, float severity) {
        // Scales with severity with a floor of 4: 0.6 gives 7, 1.6 gives 19, 0.3 gives 4. Violet
        // uses half (integer division) and the spark layer double.
        int weight = Math.max(4, Math.round(12.0F * severity));
        level.sendParticles(CustomParticleOptions.plasma(0, 0.9F, 0.0F, 2.0F * severity, EMBER), true, false,
                at.x, at.y, at.z, weight, 0.5 * severity, 0.5 * severity, 0.5 * severity, 0.18);
        level.sendParticles(CustomParticleOptions.plasma(0, 0.8F, 0.0F, 1.6F * severity, CRIMSON), true, false,
                at.x, at.y, at.z, weight, 0.5 * severity, 0.5 * severity, 0.5 * severity, 0.20);
        level.sendParticles(CustomParticleOptions.plasma(0, 0.55F, 0.0F, 1.2F * severity, VIOLET), true, false,
                at.x, at.y, at.z, weight / 2, 0.4 * severity, 0.4 * severity, 0.4 * severity, 0.16);
        // The spark layer keeps a fixed particle scale, and only its spread follows the severity.
        level.sendParticles(CustomParticleOptions.plasma(1, 0.9F, 0.0F, 1.5F), true, false,
                at.x, at.y, at.z, weight * 2, 0.3 * severity, 0.3 * severity, 0.3 * severity, 0.34);
    }

    /** A ring of plasma sent outward from the landing point, its speed scaled by the radius. */
    private static void ring(ServerLevel level, Vec3 at, double radius) {
        // Particle count is clamped between 24 and 96: a radius of 6 gives 48, 2 gives 24, 15
        // gives 96.
        int points = Mth.clamp((int) (radius * 8), 24, 96);
        for (int i = 0; i < points; i++) {
            double angle = (Math.PI * 2.0 * i) / points;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            // With a count of 0, sendParticles treats the offsets as a direction and the last
            // argument as speed, so each particle flies out from 0.8 blocks at radius times 0.06.
            level.sendParticles(CustomParticleOptions.plasma(0, 0.85F, 0.0F, 1.3F, EMBER), true, false,
                    at.x + cos * 0.8, at.y + 0.3, at.z + sin * 0.8,
                    0, cos, 0.02, sin, radius * 0.06);
        }
    }

    /**
     * What an impact treats as a foe: any living, non-spectator entity other than the user
     * and the user's allies, except the user's own tamed pets, marker armor stands,
     * creative-flying players and players the user may not harm.
     */
    public static boolean foe(Player user, LivingEntity entity) {
        // The cheap checks come first: the user, dead or spectating entities and allies are never
        // foes.
        if (entity == user || !entity.isAlive() || entity.isSpectator()
                || user.isAlliedTo(entity)) {
            return false;
        }
        if (entity instanceof TamableAnimal pet && pet.isTame() && pet.isOwnedBy(user)) {
            return false;
        }
        if (entity instanceof ArmorStand marker && marker.isMarker()) {
            return false;
        }
        if (entity instanceof Player other) {
            if (other.isCreative() && other.getAbilities().flying) {
                return false;
            }
            // Players count as foes only when the user is allowed to harm them.
            if (!user.canHarmPlayer(other)) {
                return false;
            }
        }
        return true;
    }

    /* ===========================================================================
       Fall
       =========================================================================== */

    private static boolean busy(ServerPlayer player) {
        // Busy only while the elapsed time is between 0 and MOVE_LIMIT. Example: a strike at 1000
        // is busy through 1259 and free at 1260; a start time in the future is also not busy.
        Long started = ACTIVE.get(player.getUUID());
        return started != null && player.level().getGameTime() - started < MOVE_LIMIT
                && player.level().getGameTime() >= started;
    }

    /**
     * Replaces the whole velocity and sends it to the player's client straight away.
     */
    private static void push(ServerPlayer player, Vec3 velocity) {
        player.setDeltaMovement(velocity);
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
    }

    /**
     * Ignores fall damage from the current impulse while an ability moves the player,
     * so a strike does not hurt its own user.
     */
    private static void shield(ServerPlayer player) {
        player.setIgnoreFallDamageFromCurrentImpulse(true, player.position());
    }

    /**
     * Clears the fall distance gathered during the move and ignores fall damage from the impulse
     * at the landing spot.
     */
    private static void land(ServerPlayer player) {
        player.resetFallDistance();
        player.setIgnoreFallDamageFromCurrentImpulse(true, player.position());
    }

}
