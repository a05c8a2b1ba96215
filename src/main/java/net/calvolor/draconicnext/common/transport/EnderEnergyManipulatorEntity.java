/*
 * Runs one End ritual per placement: each server tick it measures the world around a fixed point
 * above the surface at the world centre, hands those counts to the ritual object as a Sight, and
 * carries out the Orders it returns. The crystal count is taken only in BIND and the enderman scan
 * only in HARVEST, keyed to the stage held before the ritual ticks. The number of endermen
 * harvested is fed back to the ritual on the next tick. The ritual state, schema 1, and the start
 * point are saved and restored, and the stage is mirrored to clients through synced data. A static
 * placement check decides whether a new ritual may begin.
 */
package net.calvolor.draconicnext.common.transport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndSpikeFeature;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.transport.ManipulatorRitual;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

/** The placed ritual. Its tick hands the world to the {@link ManipulatorRitual}
 *  brain and plays the orders back: eased levitation to {@code home}, crystal
 *  shields, enderman spawns and gathering, souls drawn in as particles, and the
 *  dragon called down and drained. */
public final class EnderEnergyManipulatorEntity extends Entity {

    /**
     * Holds the stage ordinal for clients; the server rewrites it after every ritual tick.
     */
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(EnderEnergyManipulatorEntity.class, EntityDataSerializers.INT);

    /**
     * Height of the hover point above the surface at the centre; the HARVEST walk target subtracts
     * it again to reach surface level.
     */
    private static final double HOVER = 3.0;
    private static final double GATHER_RADIUS = 48.0;
    /**
     * Distances are compared squared, so this reach of 6 is tested as 36 and the dragon distance
     * of 12 as 144.
     */
    private static final double REACH = 6.0;
    private static final double DRAGON_CLOSE = 12.0;
    private static final double SPAWN_MIN = 20.0;
    private static final double SPAWN_MAX = 32.0;
    private static final float DRAIN_FRACTION = 0.2f;

    /**
     * A null state makes a fresh ritual; readAdditionalSaveData replaces it when a save is loaded.
     */
    private ManipulatorRitual ritual = DraconicNext.core().transportRules().createRitual(null);
    /**
     * Start of the levitation path; it stays null until the first server tick or a saved value
     * fills it.
     */
    private Vec3 origin;
    /**
     * Endermen discarded since the last ritual tick; reported once in the next Sight, then reset.
     */
    private int harvested;

    /**
     * Position is written directly every tick, so physics, gravity and damage are all turned off.
     */
    public EnderEnergyManipulatorEntity(EntityType<? extends EnderEnergyManipulatorEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
        setInvulnerable(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STAGE, 0);
    }

    /** Stage travels as a synced ordinal. */
    public ManipulatorRitual.Stage stage() {
        // floorMod keeps any synced value in range, so -1 maps to the last stage rather than
        // throwing.
        return ManipulatorRitual.Stage.values()[Math.floorMod(entityData.get(STAGE), ManipulatorRitual.Stage.values().length)];
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        ManipulatorRitual.State state = ritual.state();
        // The read side accepts only schema 1; any other schema starts a fresh ritual.
        output.putInt("ritual_schema", 1);
        output.putString("stage", state.stage().name());
        output.putInt("stage_ticks", state.stageTicks());
        output.putInt("souls", state.souls());
        output.putInt("soul_target", state.soulTarget());
        output.putInt("drain", state.drain());
        output.storeNullable("origin", Vec3.CODEC, origin);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        ManipulatorRitual.State state = null;
        // An unknown stage name makes valueOf throw, and the catch falls back to a null state, so
        // the ritual restarts instead of the load failing.
        if (input.getIntOr("ritual_schema", 0) == 1) {
            try {
                state = new ManipulatorRitual.State(
                        ManipulatorRitual.Stage.valueOf(input.getStringOr("stage", ManipulatorRitual.Stage.ASCEND.name())),
                        input.getIntOr("stage_ticks", 0),
                        input.getIntOr("souls", 0),
                        input.getIntOr("soul_target", 0),
                        input.getIntOr("drain", 0));
            } catch (IllegalArgumentException unreadable) {
                state = null;
            }
        }
        ritual = DraconicNext.core().transportRules().createRitual(state);
        // A missing origin stays null, and the next tick fills it from the current position.
        origin = input.read("origin", Vec3.CODEC).orElse(null);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients run only the base tick; the ritual, world scans and orders run on the server
        // alone.
        if (!(level() instanceof ServerLevel level)) return;
        // Set once, so the start point is where the entity stood on its first server tick, not
        // where it has since been moved.
        if (origin == null) origin = position();

        Vec3 home = home(level);
        // The stage before this tick decides which measurements are taken and which stage effects
        // play, even if the ritual moves on during this tick.
        ManipulatorRitual.Stage lastStage = ritual.state().stage();
        EnderDragon dragon = dragon(level, home);

        // The world, measured once for the brain.
        int unshielded = 0;
        int missing = 0;
        // Every spike top is checked: a top with no crystal counts as missing, and each crystal
        // not yet invulnerable counts as unshielded.
        if (lastStage == ManipulatorRitual.Stage.BIND) {
            for (EndSpikeFeature.EndSpike spike : EndSpikeFeature.getSpikesForLevel(level)) {
                List<EndCrystal> found = level.getEntitiesOfClass(EndCrystal.class, spike.getTopBoundingBox());
                if (found.isEmpty()) missing++;
                for (EndCrystal crystal : found) {
                    if (!crystal.isInvulnerable()) unshielded++;
                }
            }
        }
        // Outside HARVEST the list is empty, so inReach stays 0 and the harvest step has nobody to
        // take.
        List<EnderMan> gathered = lastStage == ManipulatorRitual.Stage.HARVEST
                ? level.getEntitiesOfClass(EnderMan.class,
                        new AABB(home, home).inflate(GATHER_RADIUS), LivingEntity::isAlive)
                : List.of();
        int inReach = 0;
        for (EnderMan enderman : gathered) {
            if (enderman.distanceToSqr(home) <= REACH * REACH) inReach++;
        }
        boolean close = dragon != null && dragon.distanceToSqr(home) <= DRAGON_CLOSE * DRAGON_CLOSE;

        ManipulatorRitual.Orders orders = ritual.tick(new ManipulatorRitual.Sight(
                dragon != null, unshielded, missing, gathered.size(), inReach, close, harvested));
        // Cleared right after reporting, so each harvested enderman is counted exactly once.
        harvested = 0;
        entityData.set(STAGE, ritual.state().stage().ordinal());

        // Levitate: ease from the placement point to HOVER above the surface at the world centre.
        double eased = orders.ascent() * orders.ascent() * (3 - 2 * orders.ascent());
        setPos(origin.lerp(home, eased));
        // Motion is zeroed so only the lerp above moves the entity.
        setDeltaMovement(Vec3.ZERO);

        if (lastStage == ManipulatorRitual.Stage.ASCEND && tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() - 0.2, getZ(), 1, 0.05, 0.05, 0.05, 0.005);
        }
        // BIND orders: one crystal shielded per order.
        if (orders.shieldCrystal()) shieldNextCrystal(level);
        if (orders.spawnEndermen() > 0) spawnEndermen(level, orders.spawnEndermen());
        // Every 20 ticks the walk order is reissued to the surface point under home, since a
        // single order would not survive repathing or other goals.
        if (lastStage == ManipulatorRitual.Stage.HARVEST && tickCount % 20 == 0) {
            // Walk gathered endermen below the manipulator unless they are after a player.
            for (EnderMan enderman : gathered) {
                if (!(enderman.getTarget() instanceof Player)) {
                    enderman.getNavigation().moveTo(home.x, home.y - HOVER, home.z, 1.1);
                }
            }
        }
        if (orders.harvest() > 0) harvest(level, gathered, home, orders.harvest());
        if (orders.callDragon() && dragon != null) {
            callDown(dragon);
            // While the dragon is within 12 blocks, every fourth tick a two-particle soul cluster
            // flows from just above it to the manipulator.
            if (close && tickCount % 4 == 0) soul(level, dragon.position().add(0, 2, 0), 2);
        }
        if (orders.extract()) extract(level, dragon);
        // Abort frees every crystal and drops a fresh manipulator item at the entity's position.
        if (orders.abort()) {
            releaseCrystals(level);
            level.addFreshEntity(new ItemEntity(level, getX(), getY(), getZ(),
                    new ItemStack(TransportContent.get().manipulator.get())));
        }
        if (orders.finished()) {
            releaseEndermen(level, home);
            discard();
        }
    }

    /**
     * The heightmap gives the first position above the top motion-blocking block at column 0,0,
     * and home is 3 blocks above that at the column's centre; a surface reading of y 64 gives home
     * y 67.
     */
    private static Vec3 home(ServerLevel level) {
        BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.ZERO);
        return new Vec3(0.5, surface.getY() + HOVER, 0.5);
    }

    /**
     * Picks the living dragon nearest home by squared distance, keeping the first one found on a
     * tie; returns null when none is alive.
     */
    private static EnderDragon dragon(ServerLevel level, Vec3 home) {
        EnderDragon nearest = null;
        for (EnderDragon candidate : level.getEntities(EntityTypes.ENDER_DRAGON, LivingEntity::isAlive)) {
            if (nearest == null || candidate.distanceToSqr(home) < nearest.distanceToSqr(home)) nearest = candidate;
        }
        return nearest;
    }

    /**
     * Shields at most one crystal per call: the first unshielded crystal found in spike order
     * becomes invulnerable and beams at this entity's block. If all are shielded, nothing happens.
     */
    private void shieldNextCrystal(ServerLevel level) {
        for (EndSpikeFeature.EndSpike spike : EndSpikeFeature.getSpikesForLevel(level)) {
            for (EndCrystal crystal : level.getEntitiesOfClass(EndCrystal.class, spike.getTopBoundingBox())) {
                if (crystal.isInvulnerable()) continue;
                crystal.setInvulnerable(true);
                crystal.setBeamTarget(blockPosition());
                level.playSound(null, crystal.getX(), crystal.getY(), crystal.getZ(),
                        SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2f, 1.4f);
                return;
            }
        }
    }

    /**
     * Clears the beam and invulnerability on every crystal on every spike top, whether or not this
     * ritual shielded it.
     */
    private static void releaseCrystals(ServerLevel level) {
        for (EndSpikeFeature.EndSpike spike : EndSpikeFeature.getSpikesForLevel(level)) {
            for (EndCrystal crystal : level.getEntitiesOfClass(EndCrystal.class, spike.getTopBoundingBox())) {
                crystal.setBeamTarget(null);
                crystal.setInvulnerable(false);
            }
        }
    }

    /**
     * Makes up to three attempts per requested enderman, for example 6 for a count of 2, and stops
     * as soon as count reaches 0. Each attempt picks a random angle and a distance from 20 to 32
     * blocks out from 0,0, then takes the top of that column.
     */
    private void spawnEndermen(ServerLevel level, int count) {
        for (int attempt = 0; attempt < count * 3 && count > 0; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double distance = SPAWN_MIN + random.nextDouble() * (SPAWN_MAX - SPAWN_MIN);
            BlockPos spot = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    BlockPos.containing(Math.cos(angle) * distance, 0, Math.sin(angle) * distance));
            // Skips empty columns, where the height is at the world's minimum, and spots with air
            // underneath, so endermen spawn only on solid ground.
            if (spot.getY() <= level.getMinY() || level.getBlockState(spot.below()).isAir()) continue;
            EnderMan enderman = EntityTypes.ENDERMAN.create(level, EntitySpawnReason.MOB_SUMMONED);
            if (enderman != null) {
                enderman.setPos(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
                level.addFreshEntity(enderman);
                // Only a successful spawn lowers count; failed spots use up attempts without using
                // up the quota.
                count--;
            }
        }
    }

    /**
     * Takes the living endermen from this tick's scan that are within 6 blocks of home and
     * discards up to limit of them, nearest first. Each one sends a soul to the manipulator, plays
     * its effects and adds to harvested.
     */
    private void harvest(ServerLevel level, List<EnderMan> gathered, Vec3 home, int limit) {
        List<EnderMan> near = new ArrayList<>();
        for (EnderMan enderman : gathered) {
            if (enderman.isAlive() && enderman.distanceToSqr(home) <= REACH * REACH) near.add(enderman);
        }
        near.sort(Comparator.comparingDouble(enderman -> enderman.distanceToSqr(home)));
        for (EnderMan enderman : near.subList(0, Math.min(limit, near.size()))) {
            soul(level, enderman.position().add(0, 1.4, 0), 0);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    enderman.getX(), enderman.getY() + 1.4, enderman.getZ(), 24, 0.25, 0.9, 0.25, 0.05);
            level.playSound(null, enderman.getX(), enderman.getY(), enderman.getZ(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1f, 0.6f);
            enderman.discard();
            harvested++;
        }
    }

    /** A soul particle rises from {@code from} and streams into the manipulator. */
    private void soul(ServerLevel level, Vec3 from, int cluster) {
        // The manipulator's current position travels inside the particle options as the stream
        // target, while the particle itself is sent at from.
        level.sendParticles(CustomParticleOptions.effect(CustomParticleOptions.Kind.SOUL_EXTRACTION, 0xFF000000, 1f, position(), cluster),
                true, true, from.x, from.y, from.z, 0, 0, 0, 0, 0);
    }

    /**
     * Runs on every tick the ritual asks for it, but switches the dragon to LANDING_APPROACH only
     * when it is not already landing or sitting and not dying, so a landing in progress is never
     * restarted.
     */
    private static void callDown(EnderDragon dragon) {
        EnderDragonPhaseManager phases = dragon.getPhaseManager();
        EnderDragonPhase<?> phase = phases.getCurrentPhase().getPhase();
        boolean down = phase == EnderDragonPhase.LANDING_APPROACH || phase == EnderDragonPhase.LANDING
                || phase == EnderDragonPhase.SITTING_SCANNING || phase == EnderDragonPhase.SITTING_ATTACKING
                || phase == EnderDragonPhase.SITTING_FLAMING;
        if (!down && phase != EnderDragonPhase.DYING) phases.setPhase(EnderDragonPhase.LANDING_APPROACH);
    }

    /**
     * Crystals are freed before the drain. The dragon loses 20% of its maximum health but stays at
     * 1 or more: with a maximum of 200 and 30 health left, 30 − 40 is clamped to 1.
     */
    private void extract(ServerLevel level, EnderDragon dragon) {
        releaseCrystals(level);
        if (dragon != null && dragon.isAlive()) {
            // Drained, not killed: the dragon keeps at least one health and takes off.
            dragon.setHealth(Math.max(1f, dragon.getHealth() - dragon.getMaxHealth() * DRAIN_FRACTION));
            dragon.getPhaseManager().setPhase(EnderDragonPhase.TAKEOFF);
        }
        BlockPos spot = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.ZERO);
        // The egg is set on the surface at 0,0 when that spot is air; if a block the heightmap
        // ignores fills it, the egg becomes a motionless item at the manipulator that does not
        // despawn.
        if (level.getBlockState(spot).isAir()) {
            level.setBlock(spot, Blocks.DRAGON_EGG.defaultBlockState(), Block.UPDATE_ALL);
        } else {
            ItemEntity egg = new ItemEntity(level, getX(), getY(), getZ(), new ItemStack(Blocks.DRAGON_EGG));
            egg.setDeltaMovement(Vec3.ZERO);
            egg.setUnlimitedLifetime();
            level.addFreshEntity(egg);
        }
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 4f, 1.2f);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, true, true, getX(), getY(), getZ(), 120, 0.6, 0.6, 0.6, 0.3);
    }

    /**
     * Stops the pathing of every living enderman within 48 blocks of home, spawned or not, so none
     * keep walking to the centre after the ritual ends.
     */
    private static void releaseEndermen(ServerLevel level, Vec3 home) {
        for (EnderMan enderman : level.getEntitiesOfClass(EnderMan.class,
                new AABB(home, home).inflate(GATHER_RADIUS), LivingEntity::isAlive)) {
            enderman.getNavigation().stop();
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // shouldDestroy is false for unloading and similar removals, so shields survive a chunk
        // unload; only a real removal before FINISHED frees the crystals.
        if (reason.shouldDestroy() && level() instanceof ServerLevel level
                && ritual.state().stage() != ManipulatorRitual.Stage.FINISHED) {
            releaseCrystals(level); // removed mid-ritual: nothing stays shielded
        }
        super.remove(reason);
    }

    // -------------------------------------------------------------------------
    // Placement gate.

    public enum Placement {
        /**
         * RUNNING means a manipulator is already alive in this level; LOCATION means the spot is
         * wrong; NO_DRAGON means no living dragon exists.
         */
        OK, RUNNING, LOCATION, NO_DRAGON
    }

    /** Whether a manipulator may be placed on {@code pos}. */
    public static Placement placement(ServerLevel level, BlockPos pos) {
        // The checks run in order, so a ritual already running is reported before a wrong spot or
        // a missing dragon.
        if (!level.getEntities(TransportContent.get().manipulatorEntity.get(), Entity::isAlive).isEmpty()) {
            return Placement.RUNNING;
        }
        double x = pos.getX() + 0.5;
        double z = pos.getZ() + 0.5;
        // Bedrock in the End, within five blocks of the world centre.
        boolean onPortal = level.dimension() == Level.END
                && Mth.length(x, z) <= 5
                && level.getBlockState(pos).is(Blocks.BEDROCK);
        if (!onPortal) return Placement.LOCATION;
        return level.getEntities(EntityTypes.ENDER_DRAGON, LivingEntity::isAlive).isEmpty()
                ? Placement.NO_DRAGON : Placement.OK;
    }
}
