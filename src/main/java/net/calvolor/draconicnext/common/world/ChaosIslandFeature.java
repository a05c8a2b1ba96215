/*
 * Places a chaos island in the End during feature generation, one chunk at a time. place checks
 * the config switches and the dimension, then asks the worldgen rules for the island site nearest
 * this chunk's centre. generateChunk then writes only the part of that island inside the chunk.
 * The island shape is cached per seed, centre and size, so every chunk it spans reads the same
 * geometry. Outside void mode, vanilla End stone and chorus are cleared and then palette blocks
 * are written. The chunk holding the centre also places the crystal and queues the island hook on
 * the server thread, and generateGuardianObelisk builds the obelisk on a live ServerLevel in two
 * passes.
 */
package net.calvolor.draconicnext.common.world;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.calvolor.draconicnext.api.guardian.GuardianRules;
import net.calvolor.draconicnext.api.world.WorldgenRules;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.config.DEConfig;

/**
 * A floating obsidian island in the End.
 * All geometry comes from {@link WorldgenRules}; this class writes blocks per generating chunk.
 */
public final class ChaosIslandFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Looked up in the block registry by generateStructures; if nothing is registered under this
     * id, no crystal block is placed.
     */
    public static final Identifier CHAOS_CRYSTAL = DraconicNext.id("chaos_crystal");

    /**
     * Clients are told of each change but neighbours are not, so blocks written during generation
     * set off no neighbour shape updates.
     */
    private static final int FLAGS = Block.UPDATE_CLIENTS;

    public ChaosIslandFeature(final Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(final FeaturePlaceContext<NoneFeatureConfiguration> context) {
        final DEConfig.World world = DraconicNext.config().world();
        // Returning false reports that nothing was placed for this chunk.
        if (!world.worldGenEnabled() || !world.generateChaosIslands()) return false;

        final WorldGenLevel level = context.level();
        if (!Level.END.equals(level.getLevel().dimension())) return false;

        final BlockPos origin = context.origin();
        // An arithmetic shift floors toward negative infinity: block x -1 gives chunk -1, whereas
        // dividing by 16 would give 0.
        final int chunkX = origin.getX() >> 4;
        final int chunkZ = origin.getZ() >> 4;
        // The search starts from the chunk's centre block, so chunk 3 searches from block 56. An
        // empty result means there is no site and nothing is placed.
        final Optional<WorldgenRules.IslandSite> site = DraconicNext.core()
                .worldgenRules()
                .nearestChaosIsland(
                        level.getSeed(),
                        chunkX * 16 + 8,
                        chunkZ * 16 + 8,
                        world.chaosIslandSeparation(),
                        world.chaosIslandSize());
        return site.isPresent() && generateChunk(level, chunkX, chunkZ, site.get());
    }

    /** XZ columns the island shape must keep clear: the guardian crystal offsets. */
    static List<WorldgenRules.Reserved> reservedColumns() {
        final List<WorldgenRules.Reserved> reserved = new ArrayList<>();
        // Each guardian crystal offset becomes one reserved XZ column, kept in the order the
        // guardian rules list them.
        for (final GuardianRules.Offset offset : DraconicNext.core().guardianRules().crystalOffsets())
            reserved.add(new WorldgenRules.Reserved(offset.x(), offset.z()));
        return reserved;
    }

    /**
     * Size is part of the key, so a changed island-size setting never reuses a shape built for the
     * old size.
     */
    private record ShapeKey(long seed, int x, int z, int size) {}

    /** Small access-ordered cache so neighbouring generating chunks build one coherent shape. */
    private static final LinkedHashMap<ShapeKey, WorldgenRules.IslandShape> SHAPES =
            new LinkedHashMap<>(8, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(final Map.Entry<ShapeKey, WorldgenRules.IslandShape> eldest) {
                    // With access order on, each get moves an entry to the end, and adding a fifth
                    // entry evicts the one used least recently.
                    return size() > 4;
                }
            };

    static WorldgenRules.IslandShape shape(final long worldSeed, final int centerX, final int centerZ) {
        final int size = DraconicNext.config().world().chaosIslandSize();
        final ShapeKey key = new ShapeKey(worldSeed, centerX, centerZ, size);
        // Lookup and insert take the lock separately and the shape is built outside it. Two
        // threads that miss at the same time may each build a shape, and the later put replaces
        // the earlier one.
        synchronized (SHAPES) {
            final WorldgenRules.IslandShape cached = SHAPES.get(key);
            if (cached != null) return cached;
        }
        final WorldgenRules.IslandShape shape = DraconicNext.core()
                .worldgenRules()
                .chaosIsland(worldSeed, centerX, centerZ, size, reservedColumns());
        synchronized (SHAPES) {
            SHAPES.put(key, shape);
        }
        return shape;
    }

    /** Generates the island's intersection with one 16x16 chunk. {@code true} means it belonged here. */
    public static boolean generateChunk(
            final WorldGenLevel level, final int chunkX, final int chunkZ, final WorldgenRules.IslandSite site) {
        final DEConfig.World world = DraconicNext.config().world();
        final WorldgenRules rules = DraconicNext.core().worldgenRules();

        // Cheap reject before building the shape: the nearest chunk point must be in horizontal reach.
        final int minX = chunkX * 16;
        final int minZ = chunkZ * 16;
        // The site is clamped into the chunk's 16-block span to find the nearest point. With minX
        // 32 and site x 10, the clamp gives 32 and nx is 22. Using long keeps the squares below
        // from overflowing.
        final long nx = (long) Math.max(minX, Math.min(site.x(), minX + 15)) - site.x();
        final long nz = (long) Math.max(minZ, Math.min(site.z(), minZ + 15)) - site.z();
        final long reach = rules.chaosIslandReach(world.chaosIslandSize());
        // Squared distances are compared, so no square root is needed.
        if (nx * nx + nz * nz > reach * reach) return false;

        final WorldgenRules.IslandShape shape = shape(level.getSeed(), site.x(), site.z());
        final BlockPos origin = new BlockPos(site.x(), rules.chaosIslandY(world.chaosIslandYOffset()), site.z());

        // Void mode writes no terrain, but the centre chunk still gets the crystal and the hook,
        // and the method still returns true.
        if (!world.chaosIslandVoidMode()) {
            clearChunk(level, minX, minZ, origin, shape);
            buildChunk(level, minX, minZ, origin, shape, world);
        }

        // Only the chunk that contains the centre block runs this, so the crystal is not written
        // by each chunk the island spans.
        if (origin.getX() >= minX
                && origin.getX() < minX + 16
                && origin.getZ() >= minZ
                && origin.getZ() < minZ + 16) generateStructures(level, origin);
        return true;
    }

    /** Removes only End stone and chorus plants/flowers in the columns the shape clears. */
    private static void clearChunk(
            final WorldGenLevel level,
            final int minX,
            final int minZ,
            final BlockPos origin,
            final WorldgenRules.IslandShape shape) {
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final BlockState air = Blocks.AIR.defaultBlockState();
        final int fromY = level.getMinY();
        final int toY = level.getMaxY();
        for (int x = minX; x < minX + 16; x++) {
            for (int z = minZ; z < minZ + 16; z++) {
                // The shape is queried with offsets from the island centre, not with world
                // coordinates.
                if (!shape.clearsVanilla(x - origin.getX(), z - origin.getZ())) continue;
                // The whole build height is scanned, both ends included; only the three listed
                // block types are removed.
                for (int y = fromY; y <= toY; y++) {
                    pos.set(x, y, z);
                    final BlockState state = level.getBlockState(pos);
                    if (state.is(Blocks.END_STONE)
                            || state.is(Blocks.CHORUS_PLANT)
                            || state.is(Blocks.CHORUS_FLOWER))
                        level.setBlock(pos, air, FLAGS);
                }
            }
        }
    }

    private static void buildChunk(
            final WorldGenLevel level,
            final int minX,
            final int minZ,
            final BlockPos origin,
            final WorldgenRules.IslandShape shape,
            final DEConfig.World world) {
        final BlockState[] palette = palette(world);
        // One buffer is reused for each XZ column and indexed from minDy. With minDy -10 and maxDy
        // 5 it holds 16 entries, and index 0 is dy -10. shape.column fills it and returns false
        // for columns the island does not touch.
        final WorldgenRules.IslandMaterial[] column =
                new WorldgenRules.IslandMaterial[shape.maxDy() - shape.minDy() + 1];
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final int minY = level.getMinY();
        final int maxY = level.getMaxY();
        for (int x = minX; x < minX + 16; x++) {
            for (int z = minZ; z < minZ + 16; z++) {
                if (!shape.column(x - origin.getX(), z - origin.getZ(), column)) continue;
                for (int i = 0; i < column.length; i++) {
                    final WorldgenRules.IslandMaterial material = column[i];
                    // AIR leaves whatever block is already there, while CAVITY actively writes the
                    // atmosphere block or air.
                    if (material == WorldgenRules.IslandMaterial.AIR) continue;
                    final int y = origin.getY() + shape.minDy() + i;
                    // Layers that fall outside the level's build height are dropped.
                    if (y < minY || y > maxY) continue;
                    final BlockState state = palette[material.ordinal()];
                    if (state != null) level.setBlock(pos.set(x, y, z), state, FLAGS);
                }
            }
        }
    }

    /** Resolves the block state for each material once per call, indexed by material ordinal. */
    private static BlockState[] palette(final DEConfig.World world) {
        final BlockState endStone = Blocks.END_STONE.defaultBlockState();
        final BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState();
        final BlockState crying = Blocks.CRYING_OBSIDIAN.defaultBlockState();
        final BlockState bricks = Blocks.END_STONE_BRICKS.defaultBlockState();
        // Mod blocks come from the content registry and fall back to vanilla obsidian when that
        // name has not been registered.
        final BlockState infused = block("infused_obsidian", Blocks.OBSIDIAN);
        // When End ore spawning is disabled, ore materials become plain obsidian.
        final BlockState ore = world.disableOreSpawnEnd()
                ? obsidian
                : block("end_draconium_ore", Blocks.OBSIDIAN);
        final Block atmos = atmos();

        final BlockState[] palette = new BlockState[WorldgenRules.IslandMaterial.values().length];
        for (final WorldgenRules.IslandMaterial material : WorldgenRules.IslandMaterial.values()) {
            // The switch expression has no default, so every IslandMaterial constant must be
            // mapped here for the code to compile.
            palette[material.ordinal()] = switch (material) {
                case AIR -> null;
                case SURFACE, CRUST, STONE, DEBRIS -> endStone;
                case CAVITY -> atmos != null ? atmos.defaultBlockState() : Blocks.AIR.defaultBlockState();
                case SCORCH, STRATA, SCAR, ARENA_RISER, GEODE_SHELL, SPIRE, DEBRIS_CORE -> obsidian;
                case SCAR_GLOW, FISSURE_GLOW, ARENA_INLAY, GEODE_LINING, SPIRE_CORE -> crying;
                case ARENA_FLOOR, SOCKET -> bricks;
                case HEART_PLINTH, SOCKET_CORE -> infused;
                case GEODE_ORE, DEBRIS_ORE -> ore;
            };
        }
        return palette;
    }

    private static void generateStructures(final WorldGenLevel level, final BlockPos center) {
        // The crystal is written only if its id is registered; the hook below is queued either
        // way.
        if (BuiltInRegistries.BLOCK.containsKey(CHAOS_CRYSTAL))
            level.setBlock(center, BuiltInRegistries.BLOCK.getValue(CHAOS_CRYSTAL).defaultBlockState(), FLAGS);

        // Run the hook on the server thread rather than from worldgen.
        final ServerLevel server = level.getLevel();
        // An immutable copy is captured because the lambda runs later, after generation has moved
        // on.
        final BlockPos fixed = center.immutable();
        // execute queues the hook to run on the server's main thread, outside this generation
        // call.
        server.getServer().execute(() -> ChaosIslandHooks.islandGenerated(server, fixed));
    }

    /** Strikes visual lightning near the crystal and, outside void mode, builds the guardian obelisk there. */
    public static void generateGuardianObelisk(final ServerLevel level, final BlockPos crystalPos, final RandomSource rand) {
        // create can return null, and in that case no lightning is spawned but the obelisk is
        // still built.
        final LightningBolt lightning = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
        if (lightning != null) {
            lightning.setVisualOnly(true);
            // Each axis gets an offset of -1, 0 or +1 from the block centre. A roll of 2 gives
            // getX() + 1.5, the middle of the block to the east.
            lightning.snapTo(
                    crystalPos.getX() + 0.5 + rand.nextInt(3) - 1.0,
                    crystalPos.getY() + 1,
                    crystalPos.getZ() + 0.5 + rand.nextInt(3) - 1.0);
            level.addFreshEntity(lightning);
        }

        // Void mode builds no obelisk.
        if (DraconicNext.config().world().chaosIslandVoidMode()) return;

        final BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState();
        final BlockState crying = Blocks.CRYING_OBSIDIAN.defaultBlockState();
        final BlockState infused = block("infused_obsidian", Blocks.OBSIDIAN);
        // Mixing the world seed with the packed crystal position makes the plan repeatable for one
        // crystal but different between crystals.
        final long seed = level.getSeed() ^ crystalPos.asLong();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final List<WorldgenRules.ObeliskBlock> plan = DraconicNext.core().worldgenRules().guardianObelisk(seed);
        for (final WorldgenRules.ObeliskBlock block : plan) {
            final BlockState state = switch (block.material()) {
                case BODY, FANG -> obsidian;
                case SEAM, FANG_TIP -> crying;
                case COLLAR, CAGE_CAP -> infused;
                case CAGE_POST -> obsidian;
                case CAGE_BARS -> Blocks.IRON_BARS.defaultBlockState();
                case CAGE_ROOF -> Blocks.IRON_TRAPDOOR.defaultBlockState();
            };
            pos.set(crystalPos.getX() + block.dx(), crystalPos.getY() + block.dy(), crystalPos.getZ() + block.dz());
            // Here the full update flags are used, because this writes into a running level;
            // positions outside its bounds are skipped.
            if (level.isInWorldBounds(pos)) level.setBlock(pos, state, Block.UPDATE_ALL);
        }
        // Bar connections can only be computed once the whole cage exists.
        for (final WorldgenRules.ObeliskBlock block : plan) {
            if (block.material() != WorldgenRules.ObeliskMaterial.CAGE_BARS) continue;
            pos.set(crystalPos.getX() + block.dx(), crystalPos.getY() + block.dy(), crystalPos.getZ() + block.dz());
            if (!level.isInWorldBounds(pos)) continue;
            final BlockState current = level.getBlockState(pos);
            // Iron bars take their connection state from their neighbours. The new state is
            // written only when it differs from the current one, using only the client flag.
            final BlockState connected = Block.updateFromNeighbourShapes(current, level, pos);
            if (connected != current) level.setBlock(pos, connected, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Returns null when chaos_shard_atmos is not registered, and palette then maps CAVITY to air.
     */
    static Block atmos() {
        final Supplier<Block> block = DraconicNext.content().blocks.get("chaos_shard_atmos");
        return block == null ? null : block.get();
    }

    /**
     * A registered block wins; otherwise the fallback's default state is used, or null when the
     * fallback is null.
     */
    static BlockState block(final String name, final Block fallback) {
        final Supplier<Block> block = DraconicNext.content().blocks.get(name);
        if (block != null) return block.get().defaultBlockState();
        return fallback == null ? null : fallback.defaultBlockState();
    }
}
