// Stand-in for Minecraft's Level (not served here): only what Draconic Next calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A level: block states and block entities kept by position, the entities in it, its time, random and rules.
 * Setting a block runs the block's onPlace / the old block entity's preRemoveSideEffects, makes the new block
 * entity and tells the neighbours (neighborChanged). Sounds, particles and client updates do nothing.
 * The host drives it with tickTime(), runBlockTicks() and tickBlockEntities().
 */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean isClientSide;
    protected final RandomSource random = RandomSource.create();
    private final int minY;
    private final int height;
    private final Long2ObjectOpenHashMap<BlockState> states = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final PriorityQueue<ScheduledTick> scheduledTicks = new PriorityQueue<>();
    private long tickOrder;
    private final ChunkSource chunkSource;
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final Holder<Biome> defaultBiome = Holder.direct(new Biome());
    /** The game's burn times of the fuel items stood in for: coal 1600 ticks, a stick 100. */
    private final FuelValues fuelValues = new FuelValues.Builder().add(Items.COAL, 1600).add(Items.STICK, 100).build();
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;
    private float rainLevel;
    private float thunderLevel;

    public Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        // Always the overworld's range, y from -64 and 384 blocks tall, whatever the dimension. In
        // the game the range comes from the dimension type, so a nether level there starts at 0
        // and is 256 tall.
        this(dimension, registryAccess, isClientSide, -64, 384);
    }

    public Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide, int minY, int height) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.minY = minY;
        this.height = height;
        this.chunkSource = createChunkSource();
    }

    /** The chunk source; ServerLevel may make its own kind. */
    protected ChunkSource createChunkSource() { return new ChunkSource(this); }

    // ---- identity, time, random, rules

    public ResourceKey<Level> dimension() { return dimension; }

    public RegistryAccess registryAccess() { return registryAccess; }

    @Override public boolean isClientSide() { return isClientSide; }

    /** The server this level belongs to; null outside a server. */
    public MinecraftServer getServer() { return null; }

    @Override public RandomSource getRandom() { return random; }

    @Override public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long time) { this.dayTime = time; }

    public long getDefaultClockTime() { return dayTime; }

    /** Advances game time and day time by one tick. */
    public void tickTime() {
        gameTime++;
        // Day time advances on every tick here. In the game it advances only while the
        // daylight-cycle game rule is on.
        dayTime++;
    }

    public GameRules getGameRules() { return gameRules; }

    // ---- weather: set by the host or a command; nothing changes it by itself

    public void setRainLevel(float level) { this.rainLevel = Math.clamp(level, 0.0F, 1.0F); }

    /**
     * partialTick is ignored because the stub keeps a single rain level. The game interpolates
     * between the previous tick's level and the current one.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }

    public boolean isRaining() { return rainLevel > 0.2F; }

    public void setThunderLevel(float level) { this.thunderLevel = Math.clamp(level, 0.0F, 1.0F); }

    /**
     * partialTick is ignored here. The game interpolates both the thunder and rain levels between
     * the last two ticks before multiplying them.
     */
    public float getThunderLevel(float partialTick) { return thunderLevel * rainLevel; }

    /**
     * Only the thunder level counts here. The game also returns false in dimensions without sky
     * light or with a ceiling.
     */
    public boolean isThundering() { return getThunderLevel(1.0F) > 0.9F; }

    /** Raining, and nothing above the position stops the rain. */
    public boolean isRainingAt(BlockPos pos) {
        // Unlike the game, the biome is not consulted. A spot above the motion-blocking height
        // counts as raining even where its biome snows or has no precipitation.
        return isRaining() && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public FuelValues fuelValues() { return fuelValues; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    /**
     * A fixed value, the vanilla flag set. The game's server level instead reports the features
     * its world data enables.
     */
    public FeatureFlagSet enabledFeatures() { return FeatureFlags.VANILLA_SET; }

    /** The recipes this level knows; none outside a server. */
    public RecipeAccess recipeAccess() { return null; }

    /** Anyone may use blocks anywhere (no spawn protection here). */
    public boolean mayInteract(Entity entity, BlockPos pos) { return true; }

    // ---- height and chunks

    @Override public int getMinY() { return minY; }

    @Override public int getHeight() { return height; }

    /** Every chunk is there. */
    @Override public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    /**
     * Only the world bounds count here, since every chunk exists. The game also needs the chunk to
     * be loaded.
     */
    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos); }

    public ChunkSource getChunkSource() { return chunkSource; }

    /** A view of the blocks in one chunk column (made, that is loaded, on first use, then kept). */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(chunkX, chunkZ));
        if (chunk == null) {
            // The chunk is made empty on first request instead of being loaded or generated. The
            // load event fires once for it, and only on a server level.
            chunks.put(ChunkPos.pack(chunkX, chunkZ), chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
            if (this instanceof ServerLevel server) ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(server, chunk);
        }
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int sectionY = Math.clamp(quartY >> 2, getMinSectionY(), getMinSectionY() + getSectionsCount() - 1);
        LevelChunk chunk = getChunk(quartX >> 2, quartZ >> 2);
        return chunk.getSection(sectionY - getMinSectionY()).getNoiseBiome(quartX & 3, quartY & 3, quartZ & 3);
    }

    /** The biome that chunk sections start with. */
    public Holder<Biome> defaultBiome() { return defaultBiome; }

    /** The biome the generator gives a cell, whatever was painted there since: the one chunk sections start with. */
    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) { return defaultBiome; }

    // ---- blocks

    private static long key(BlockPos pos) { return BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ()); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(key(pos));
        // Any unset position reads as plain air, including one outside the build height. The game
        // returns void air outside the build height.
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.get(key(pos));
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** NeoForge's capability lookup: the capability of the block at pos for the context (a side), or null. */
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    /** All block entities in the level (a copy). */
    public List<BlockEntity> blockEntities() { return new ArrayList<>(blockEntities.values()); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * recursionLeft is ignored here, and the neighbours' shapes are never updated. The game passes
     * this count on to the shape updates it makes for the six neighbours.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        long key = key(pos);
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        boolean blockChanged = !old.is(state.getBlock());
        if (blockChanged && old.hasBlockEntity()) {
            BlockEntity entity = blockEntities.get(key);
            if (entity != null && !isClientSide && (flags & Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS) == 0) {
                entity.preRemoveSideEffects(pos, old);
            }
            removeBlockEntity(pos);
        }
        if (state.isAir()) states.remove(key);
        else states.put(key, state);
        getChunkAt(pos).markUnsaved();
        if (blockChanged && this instanceof ServerLevel server && (flags & Block.UPDATE_NEIGHBORS) != 0) {
            old.affectNeighborsAfterRemoval(server, pos, moving);
        }
        if (getBlockState(pos) != state) return true; // something replaced it meanwhile
        if (!isClientSide && (flags & Block.UPDATE_SKIP_ON_PLACE) == 0) state.onPlace(this, pos, old, moving);
        if (state.hasBlockEntity() && getBlockState(pos) == state) {
            BlockEntity entity = blockEntities.get(key);
            if (entity != null && !entity.getType().isValid(state)) {
                removeBlockEntity(pos);
                entity = null;
            }
            if (entity == null) {
                BlockEntity made = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (made != null) setBlockEntity(made);
            } else {
                entity.setBlockState(state);
            }
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, old.getBlock());
            if (!isClientSide && state.hasAnalogOutputSignal()) updateNeighbourForOutputSignal(pos, state.getBlock());
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean moving) {
        // Where a fluid is present, the stub passes the block's current state back in, so nothing
        // changes and the call returns false. The game instead puts the fluid's own block in
        // place, for example water where a waterlogged block stood.
        return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState() : getBlockState(pos),
                Block.UPDATE_ALL | (moving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    /** Replaces the block with air; with drop, its drops fall as item entities (server side). */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && this instanceof ServerLevel server) {
            Block.dropResources(state, server, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        }
        // The block always becomes air here, even where a fluid is present. The game leaves the
        // fluid's block in place and also plays the break effect.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Puts a block entity at its position, replacing any other there. */
    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        // There is no check that the block at the position carries a block entity. The game's
        // chunk refuses the entity in that case.
        if (isOutsideBuildHeight(pos)) return;
        BlockEntity previous = blockEntities.put(key(pos), entity);
        entity.setLevel(this);
        entity.clearRemoved();
        if (previous != null && previous != entity) previous.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(key(pos));
        if (entity != null) entity.setRemoved();
    }

    /** A block entity's data changed: its chunk needs saving. */
    public void blockEntityChanged(BlockPos pos) { getChunkAt(pos).markUnsaved(); }

    /** Runs the block entities' tickers (those whose block still carries them). */
    public void tickBlockEntities() {
        for (BlockEntity entity : new ArrayList<>(blockEntities.values())) {
            if (entity.isRemoved()) continue;
            BlockState state = getBlockState(entity.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock block) || !entity.getType().isValid(state)) continue;
            tick(block.getTicker(this, state, entity.getType()), entity, state);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> void tick(BlockEntityTicker<T> ticker, BlockEntity entity, BlockState state) {
        if (ticker != null) ticker.tick(entity.getLevel(), entity.getBlockPos(), state, (T) entity);
    }

    // ---- scheduled ticks

    private record ScheduledTick(BlockPos pos, Block block, Fluid fluid, long due, long order) implements Comparable<ScheduledTick> {
        @Override public int compareTo(ScheduledTick other) {
            return due != other.due ? Long.compare(due, other.due) : Long.compare(order, other.order);
        }
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Each call queues a new tick, even when one is already pending for the same position and
        // block. The game's tick lists keep only one per position and block.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, null, gameTime + delay, tickOrder++));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), null, fluid, gameTime + delay, tickOrder++));
    }

    /** Runs the block ticks that are due (server side; fluids do not flow here). */
    public void runBlockTicks() {
        if (!(this instanceof ServerLevel server)) return;
        while (!scheduledTicks.isEmpty() && scheduledTicks.peek().due() <= gameTime) {
            ScheduledTick tick = scheduledTicks.poll();
            if (tick.block() == null) continue;
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) state.tick(server, tick.pos(), random);
        }
    }

    // ---- neighbours and redstone

    public void updateNeighborsAt(BlockPos pos, Block source) { updateNeighborsAt(pos, source, null); }

    /** Tells the six neighbours that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block source, Orientation orientation) {
        for (Direction direction : Direction.values()) neighborChanged(pos.relative(direction), source, orientation);
    }

    public void neighborChanged(BlockPos pos, Block source, Orientation orientation) {
        if (isClientSide) return;
        getBlockState(pos).handleNeighborChanged(this, pos, source, orientation, false);
    }

    /** Would tell comparators next to pos; no comparators are stood in for, so nothing happens. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {}

    /** The signal that the block at pos sends in the given direction. */
    public int getSignal(BlockPos pos, Direction direction) { return getBlockState(pos).getSignal(this, pos, direction); }

    public boolean hasSignal(BlockPos pos, Direction direction) { return getSignal(pos, direction) > 0; }

    public boolean hasNeighborSignal(BlockPos pos) {
        // Each neighbour is read only for its own signal. The game also gives a
        // redstone-conducting neighbour the strongest direct signal it receives from around it, so
        // here power does not pass through solid blocks.
        for (Direction direction : Direction.values()) if (hasSignal(pos.relative(direction), direction)) return true;
        return false;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) best = Math.max(best, getSignal(pos.relative(direction), direction));
        return best;
    }

    /** Runs a block event on the block at pos now, if it is still that block. */
    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.triggerEvent(this, pos, id, param);
    }

    /** Clients would be sent the change; there are none here. */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}

    // ---- collision and ray casts (block shapes only)

    public boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    public boolean noCollision(AABB box) { return noCollision(null, box); }

    /** Whether no block's collision shape overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = Math.max(getMinY(), (int) Math.floor(box.minY)), y1 = Math.min(getMaxY(), (int) Math.floor(box.maxY));
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockState state = getBlockState(pos.set(x, y, z));
                    if (state.isAir()) continue;
                    for (AABB part : state.getCollisionShape(this, pos).toAabbs())
                        if (part.move(x, y, z).intersects(box)) return false;
                }
        return true;
    }

    /** The first block whose shape the segment hits, walking the blocks it passes through in order. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 delta = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int stepX = (int) Math.signum(delta.x), stepY = (int) Math.signum(delta.y), stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1.0 - (from.x - x) : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1.0 - (from.y - y) : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1.0 - (from.z - z) : from.z - z);
        for (int guard = 0; guard < 100_000; guard++) {
            BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) { x += stepX; tMaxX += tDeltaX; }
            else if (tMaxY < tMaxZ) { y += stepY; tMaxY += tDeltaY; }
            else { z += stepZ; tMaxZ += tDeltaZ; }
            if (tMaxX > 1.0 && tMaxY > 1.0 && tMaxZ > 1.0 && x == endX && y == endY && z == endZ) {
                hit = clipBlock(context, new BlockPos(x, y, z), from, to);
                if (hit != null) return hit;
                break;
            }
        }
        Direction facing = Direction.getApproximateNearest(from.subtract(to));
        return BlockHitResult.miss(to, facing, BlockPos.containing(to));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return null;
        // Only the context's block shape is used and its fluid setting is ignored. Rays therefore
        // pass through water and lava, while the game's clip can stop on fluid surfaces when
        // asked.
        VoxelShape shape = context.getBlockShape(state, this, pos);
        Vec3 best = null;
        AABB bestBox = null;
        for (AABB part : shape.toAabbs()) {
            AABB box = part.move(pos.getX(), pos.getY(), pos.getZ());
            Vec3 at = box.contains(from) ? from : box.clip(from, to).orElse(null);
            if (at != null && (best == null || at.distanceToSqr(from) < best.distanceToSqr(from))) {
                best = at;
                bestBox = box;
            }
        }
        if (best == null) return null;
        return new BlockHitResult(best, face(bestBox, best, from, to), pos, bestBox.contains(from));
    }

    /** The face of the box that the point lies on (the one facing the ray's start). */
    private static Direction face(AABB box, Vec3 at, Vec3 from, Vec3 to) {
        double e = 1.0E-7;
        if (Math.abs(at.x - box.minX) < e && to.x > from.x) return Direction.WEST;
        if (Math.abs(at.x - box.maxX) < e && to.x < from.x) return Direction.EAST;
        if (Math.abs(at.y - box.minY) < e && to.y > from.y) return Direction.DOWN;
        if (Math.abs(at.y - box.maxY) < e && to.y < from.y) return Direction.UP;
        if (Math.abs(at.z - box.minZ) < e && to.z > from.z) return Direction.NORTH;
        if (Math.abs(at.z - box.maxZ) < e && to.z < from.z) return Direction.SOUTH;
        return Direction.getApproximateNearest(from.subtract(to));
    }

    // ---- entities

    /** Adds the entity to this level. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        // Only the very same object counts as a duplicate. The game rejects an entity whose UUID
        // is already in the level.
        if (entity == null || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    /** The entities in this level that are not removed (a copy). */
    public List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return new ArrayList<>(entities);
    }

    public Entity getEntity(int id) {
        for (Entity entity : getAllEntities()) if (entity.getId() == id) return entity;
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : getAllEntities()) if (entity.getUUID().equals(uuid)) return entity;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, entity -> true); }

    /** Entities (other than except) whose bounding box meets the box and that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && entity.getBoundingBox().intersects(box) && filter.test(cast)) found.add(cast);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && filter.test(cast)) found.add(cast);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, entity -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }

    public List<? extends Player> players() { return getEntities(EntityTypeTest.forClass(Player.class), entity -> true); }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    /** The nearest player within distance (any distance if negative); creative and spectator players only if asked. */
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeAndSpectator) {
        return getNearestPlayer(x, y, z, distance,
                entity -> creativeAndSpectator || !(entity instanceof Player p && (p.isCreative() || p.isSpectator())));
    }

    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player nearest = null;
        double best = -1.0;
        for (Player player : players()) {
            if (filter != null && !filter.test(player)) continue;
            double d = player.distanceToSqr(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && (best < 0.0 || d < best)) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double distance) {
        for (Player player : players()) {
            // A negative distance is squared like a positive one, so it does not mean "any
            // distance" as it does in the game.
            if (player.isAlive() && !player.isSpectator() && player.distanceToSqr(x, y, z) < distance * distance) return true;
        }
        return false;
    }

    // ---- explosions (a client level's change nothing; ServerLevel's do the game's)

    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public void explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    public void explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                        double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {}

    // ---- what only shows or plays: nothing happens

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public void addParticle(ParticleOptions particle, boolean force, boolean decreased, double x, double y, double z, double dx, double dy, double dz) {}

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z, double dx, double dy, double dz) {}

    public void levelEvent(int type, BlockPos pos, int data) {}

    public void levelEvent(Entity source, int type, BlockPos pos, int data) {}
}
