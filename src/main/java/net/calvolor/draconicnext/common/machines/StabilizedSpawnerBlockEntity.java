/*
 * Holds a mob soul type, a tier and a redstone flag, and on the server spawns that entity type
 * around itself while the client shows spin and particles. serverTick first releases persistence
 * anchors left by earlier spawns, then counts down spawnDelay and calls spawn, which places a
 * tier-limited batch and then resets the timer or sets a retry delay. The delay reaches clients
 * through a block event packed in quarter-ticks, and clientTick counts its copy down to drive the
 * spin speed. Players change the soul and tier through use. Tier, soul, power, delay and anchored
 * mobs persist through save and load, and tier and soul also travel as item components.
 */
package net.calvolor.draconicnext.common.machines;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.calvolor.draconicnext.api.machines.MachineRules;
import net.calvolor.draconicnext.common.machines.mixin.MobPersistenceAccessor;

public final class StabilizedSpawnerBlockEntity extends BlockEntity {
    /**
     * Block event id that carries the spawn delay to clients; setDelay sends it and triggerEvent
     * unpacks it.
     */
    private static final int EVENT_DELAY = 1;

    private int tier;
    private Identifier soul;
    private boolean powered;
    /**
     * A value of -1 means no delay has been drawn yet, so serverTick calls resetTimer before
     * counting down; loadAdditional never loads anything below -1.
     */
    private int spawnDelay = -1;
    /**
     * Mobs made persistent when spawned, each with the game tick after which releasePersistence
     * clears that flag again.
     */
    private final List<PendingRelease> persistent = new ArrayList<>();
    /**
     * Spin angle in degrees, advanced by clientTick, with oSpin keeping the previous tick's value
     * beside it.
     */
    public double spin;
    public double oSpin;
    // Cached entity used for rendering the spawner's contents.
    private Entity displayEntity;

    public StabilizedSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(MachinesContent.get().spawnerEntity.get(), pos, state);
    }

    public int tier() {
        return tier;
    }

    public Optional<EntityType<?>> entityType() {
        // Both a missing soul and an id that is not in the entity registry give an empty result.
        return soul == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(soul);
    }

    /**
     * Active needs a level, no redstone signal, and a soul that resolves to a type the config
     * allows. When the tier requires a player, a living player must also be within playerRange of
     * the block centre.
     */
    public boolean active() {
        if (level == null || powered || soul == null) {
            return false;
        }
        Optional<EntityType<?>> type = entityType();
        if (type.isEmpty() || !MachinesContent.config().allowsEntity(type.get())) {
            return false;
        }
        MachineRules.SpawnerTier tierRules = MachinesContent.rules().spawnerTier(tier);
        return !tierRules.requiresPlayer() || level.hasNearbyAlivePlayer(worldPosition.getX() + 0.5,
                worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, tierRules.playerRange());
    }

    public void updatePowered() {
        // sync runs only on a change, so clients learn the powered state without an update on
        // every neighbour change.
        boolean now = level != null && level.hasNeighborSignal(worldPosition);
        if (now != powered) {
            powered = now;
            sync();
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, StabilizedSpawnerBlockEntity spawner) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // Release runs before the active check, so anchors still expire while the spawner is
        // powered or has no soul.
        spawner.releasePersistence(server, server.getGameTime());
        if (!spawner.active() || !server.isSpawnerBlockEnabled()) {
            return;
        }
        if (spawner.spawnDelay == -1) {
            spawner.resetTimer();
        }
        // With a delay of 3, three ticks decrement it and spawn runs on the fourth.
        if (spawner.spawnDelay > 0) {
            spawner.spawnDelay--;
            return;
        }
        spawner.spawn(server);
    }

    /**
     * Display entity for rendering, built lazily on first read and rebuilt if the
     * stored soul type changes. Null when no soul is assigned or the entity type
     * no longer resolves.
     */
    public Entity displayEntity() {
        EntityType<?> type = entityType().orElse(null);
        if (type == null || level == null) {
            displayEntity = null;
            return null;
        }
        // The cached entity is reused until the soul resolves to a different type.
        if (displayEntity == null || displayEntity.getType() != type) {
            try {
                displayEntity = type.create(level, EntitySpawnReason.SPAWNER);
            } catch (RuntimeException broken) {
                // A failing entity constructor just leaves the spawner without a display entity.
                displayEntity = null;
            }
            if (displayEntity != null) {
                displayEntity.setId(-1);
            }
        }
        return displayEntity;
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, StabilizedSpawnerBlockEntity spawner) {
        spawner.oSpin = spawner.spin;
        if (!spawner.active()) {
            return;
        }
        // Speed is 4 + 36 / (1 + delay/20) degrees per tick: 40 at delay 0, 22 at delay 20 and 7.6
        // at delay 180, so spinning quickens as a spawn nears.
        spawner.spin = (spawner.spin + 4.0 + 36.0 / (1.0 + Math.max(0, spawner.spawnDelay) / 20.0)) % 360.0;
        RandomSource random = level.getRandom();
        double x = pos.getX() + random.nextFloat();
        double y = pos.getY() + random.nextFloat();
        double z = pos.getZ() + random.nextFloat();
        // Tier 2 and above use soul fire flames instead of normal flames.
        level.addParticle(spawner.tier >= 2 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, x, y, z, 0.0, 0.0, 0.0);
        if (random.nextInt(3) == 0) {
            level.addParticle(ParticleTypes.SMOKE, x, y, z, 0.0, 0.0, 0.0);
        }
        // The client counts down between delay events, so its copy of the delay keeps falling and
        // feeds the spin formula.
        if (spawner.spawnDelay > 0) {
            spawner.spawnDelay--;
        }
    }

    private void spawn(ServerLevel level) {
        Optional<EntityType<?>> type = entityType();
        if (type.isEmpty()) {
            return;
        }
        MachineRules rules = MachinesContent.rules();
        MachineRules.SpawnerTier tierRules = rules.spawnerTier(tier);
        int radius = tierRules.spawnRadius();
        RandomSource random = level.getRandom();
        // The cap is counted in a box reaching radius + 4 blocks beyond the spawner; a radius of 4
        // counts within 8 blocks in each direction.
        AABB capArea = new AABB(worldPosition).inflate(radius + 4);
        int spawned = 0;

        // Attempts stop at the tier's attempt limit, once batch entities are placed, or once
        // living entities of the type in capArea reach localCap. That count is re-queried before
        // every attempt.
        for (int attempt = 0; attempt < rules.spawnAttempts(tier)
                && spawned < tierRules.batch()
                && level.getEntities(type.get(), capArea, Entity::isAlive).size() < tierRules.localCap();
                attempt++) {
            Entity entity = type.get().create(level, EntitySpawnReason.SPAWNER);
            // If the type cannot create an entity, all remaining attempts are abandoned.
            if (entity == null) {
                break;
            }
            int dx;
            int dz;
            // Offsets are rerolled until the spawn column differs from the spawner's own; a radius
            // of 2 draws each offset from -2 to 2.
            do {
                dx = random.nextInt(radius * 2 + 1) - radius;
                dz = random.nextInt(radius * 2 + 1) - radius;
            } while (dx == 0 && dz == 0);
            // The entity is centred in its block column, placed 0 to 2 blocks above the spawner's
            // base and given a random yaw.
            entity.snapTo(worldPosition.getX() + dx + 0.5, worldPosition.getY() + random.nextInt(3),
                    worldPosition.getZ() + dz + 0.5, random.nextFloat() * 360.0F, 0.0F);
            if (entity instanceof Mob mob) {
                // ignoreSpawnRules skips only the mob's own spawn rules. Obstruction and collision
                // are still checked, and a failed check uses up an attempt.
                boolean allowed = tierRules.ignoreSpawnRules() || mob.checkSpawnRules(level, EntitySpawnReason.SPAWNER);
                if (!allowed || !mob.checkSpawnObstruction(level) || !level.noCollision(mob)) {
                    continue;
                }
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                        EntitySpawnReason.SPAWNER, null);
                // Tiers that do not need a nearby player make their mobs persistent and anchor
                // them until spawnedMobAnchorTicks after the current tick.
                if (!tierRules.requiresPlayer()) {
                    mob.setPersistenceRequired();
                    persistent.add(new PendingRelease(mob.getUUID(), new WeakReference<>(mob),
                            level.getGameTime() + rules.spawnedMobAnchorTicks()));
                }
            } else if (!level.noCollision(entity)) {
                continue;
            }
            if (level.tryAddFreshEntityWithPassengers(entity)) {
                level.levelEvent(2004, entity.blockPosition(), 0);
                if (entity instanceof Mob mob) {
                    mob.spawnAnim();
                }
                spawned++;
            }
        }
        // Any success draws a full new delay; an attempt round with no spawns waits only the
        // shorter retry delay.
        if (spawned > 0) {
            resetTimer();
            setChanged();
        } else {
            setDelay(rules.spawnerRetryDelay());
        }
    }

    private void resetTimer() {
        // The delay comes from the rules for this tier and the configured intervals, with the
        // level's random supplying values below each requested bound.
        setDelay(MachinesContent.rules().spawnDelay(tier, MachinesContent.config().spawnerIntervals(),
                bound -> level.getRandom().nextInt(bound)));
    }

    private void setDelay(int delay) {
        spawnDelay = delay;
        if (level != null) {
            // The delay is sent in quarter-ticks rounded up and clamped to 0..255. For example 101
            // is sent as 26, which the client reads as 104; anything from 1017 up saturates at
            // 1020.
            level.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_DELAY,
                    Math.clamp((spawnDelay + 3) / 4, 0, 255));
        }
    }

    private void releasePersistence(ServerLevel level, long now) {
        if (persistent.isEmpty()) {
            return;
        }
        // A mob unloaded with its chunk, or not seen since the world loaded, is found again by its UUID once loaded.
        persistent.replaceAll(pending -> pending.mob().get() instanceof Mob mob && !mob.isRemoved()
                || !(level.getEntity(pending.id()) instanceof Mob loaded) ? pending
                : new PendingRelease(pending.id(), new WeakReference<>(loaded), pending.releaseTick()));
        persistent.removeIf(pending -> {
            Mob mob = pending.mob().get();
            // Entries with an empty reference stay. A removed mob is dropped unless its removal
            // reason means it was saved, for example unloaded with its chunk.
            if (mob == null || mob.isRemoved()) {
                // Saved with its chunk, it is still anchored: keep it until it is back.
                return mob != null && !mob.getRemovalReason().shouldSave();
            }
            if (now < pending.releaseTick()) {
                return false;
            }
            ((MobPersistenceAccessor) mob).de$setPersistenceRequired(false);
            return true;
        });
    }

    @Override
    public boolean triggerEvent(int id, int value) {
        if (id == EVENT_DELAY) {
            // Reverses the packing in setDelay, so the client delay is always a multiple of 4.
            spawnDelay = (value & 0xFF) * 4;
            return true;
        }
        return super.triggerEvent(id, value);
    }

    public InteractionResult use(Player player, InteractionHand hand, ItemStack held) {
        MachinesContent content = MachinesContent.get();
        // A soul item sets the soul on the server and is consumed unless the player has infinite
        // materials; both sides report success.
        if (held.is(content.mobSoulItem.get())) {
            if (level instanceof ServerLevel) {
                soul = BuiltInRegistries.ENTITY_TYPE.getKey(MobSoulItem.entityType(held));
                if (!player.hasInfiniteMaterials()) {
                    held.shrink(1);
                }
                sync();
            }
            return InteractionResult.SUCCESS;
        }
        if (held.getItem() instanceof SpawnEggItem) {
            // Spawn eggs change the soul only for players with infinite materials and are never
            // consumed; other players still get success with no change.
            if (player.hasInfiniteMaterials() && level instanceof ServerLevel) {
                EntityType<?> type = SpawnEggItem.getType(held);
                if (type != null) {
                    soul = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                    sync();
                }
            }
            return InteractionResult.SUCCESS;
        }

        int coreTier = content.coreTier(held);
        // Items that are not cores, or cores of the current tier, fall through to empty-hand
        // handling.
        if (coreTier < 0 || coreTier == tier) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        if (level instanceof ServerLevel server) {
            // The core stack for the old tier is dropped above the block with a small upward push,
            // and then the new tier is applied.
            ItemStack previous = content.coreStack(tier);
            tier = coreTier;
            ItemEntity drop = new ItemEntity(server, worldPosition.getX() + 0.5, worldPosition.getY() + 1,
                    worldPosition.getZ() + 0.5, previous);
            drop.setDeltaMovement(0.0, 0.2, 0.0);
            server.addFreshEntity(drop);
            if (!player.hasInfiniteMaterials()) {
                held.shrink(1);
            }
            sync();
        }
        return InteractionResult.SUCCESS;
    }

    private void sync() {
        setChanged();
        if (level != null) {
            // Flag 3 both notifies neighbours and sends the update to clients, which then read the
            // data from getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("spawner_tier", tier);
        if (soul != null) {
            output.putString("mob_soul", soul.toString());
        }
        output.putBoolean("powered", powered);
        output.putInt("spawn_delay", spawnDelay);
        ValueOutput.ValueOutputList anchored = output.childrenList("anchored_mobs");
        for (PendingRelease pending : persistent) {
            ValueOutput entry = anchored.addChild();
            entry.store("mob", UUIDUtil.CODEC, pending.id());
            entry.putLong("release_tick", pending.releaseTick());
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing tier loads as 0, and stored values are clamped to 0..3.
        tier = Math.clamp(input.getIntOr("spawner_tier", 0), 0, 3);
        // An id that cannot be parsed leaves the spawner without a soul.
        soul = input.getString("mob_soul").map(Identifier::tryParse).orElse(null);
        powered = input.getBooleanOr("powered", false);
        spawnDelay = Math.max(-1, input.getIntOr("spawn_delay", -1));
        persistent.clear();
        for (ValueInput entry : input.childrenListOrEmpty("anchored_mobs")) {
            // Entries without a readable UUID are skipped. References start empty until
            // releasePersistence finds the mob, and a missing release tick becomes 0, so the
            // release is already due.
            entry.read("mob", UUIDUtil.CODEC).ifPresent(id -> persistent.add(
                    new PendingRelease(id, new WeakReference<>(null), entry.getLongOr("release_tick", 0))));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same fields as a save, anchored mobs included.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        builder.set(MachinesContent.get().spawnerTier.get(), tier);
        if (soul != null) {
            builder.set(MachinesContent.get().mobSoul.get(), soul);
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        // A missing tier component keeps the current tier, and any value is clamped to 0..3.
        tier = Math.clamp(components.getOrDefault(MachinesContent.get().spawnerTier.get(), tier), 0, 3);
        Identifier stored = components.get(MachinesContent.get().mobSoul.get());
        // A missing soul component leaves the existing soul rather than clearing it.
        if (stored != null) {
            soul = stored;
        }
    }

    /**
     * An anchored mob: its UUID for finding it again, a weak reference to the loaded instance, and
     * the game tick when its persistence is released.
     */
    private record PendingRelease(UUID id, WeakReference<Mob> mob, long releaseTick) {
    }
}
