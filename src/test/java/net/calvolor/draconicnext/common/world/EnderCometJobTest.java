/*
 * Builds the ender comet structure from its data file and drives it through the same calls that
 * world generation uses. structure() reads the structure JSON, checks that its type is registered
 * and that the structure set names it, and then parses it with the type's codec. firstComet scans
 * this test's strip for the first chunk where findValidGenerationPoint yields a start. build then
 * writes the piece chunk by chunk into the live End level, and count tallies blocks in its box.
 * Config switches are applied through DraconiumOreJobTest.withWorld and the World record copies at
 * the end, and each test clears the blocks it placed.
 */
package net.calvolor.draconicnext.common.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.config.DEConfig;
import net.calvolor.draconicnext.fabric.TestServer;
import org.junit.jupiter.api.Test;

/** Job 6: ender comets — the structure and its set, where one starts, the comet it builds. */
class EnderCometJobTest {
    /**
     * Start of this test's strip of the End. Every search here is offset from it.
     */
    private static final int X = 1_005_000;

    @Test
    void cometStructureFromDataBuildsAnOreCometInTheEnd() {
        Structure structure = structure();
        ServerLevel end = ChaosIslandJobTest.end();
        // The scan is deterministic for the level seed, so both tests that call this get the same
        // comet.
        Structure.GenerationStub stub = firstComet(structure, end.getSeed());
        StructurePiece piece = stub.getPiecesBuilder().pieces().getFirst();
        assertInstanceOf(EnderCometPiece.class, piece);
        build(end, piece);
        BoundingBox box = piece.getBoundingBox();
        // Each of the three checks only needs at least one block of its kind in the piece's box;
        // none of them checks a count or a position.
        assertTrue(count(end, box, Blocks.OBSIDIAN) > 0, "no obsidian heat shield");
        assertTrue(count(end, box, DraconicNext.content().blocks.get("end_draconium_ore").get()) > 0, "no ore in the head");
        assertTrue(count(end, box, Blocks.END_STONE) > 0, "no end-stone crust or tail");
        // The comet is removed again so the blocks do not linger for later tests.
        clear(end, box);

        // A saved piece (as a chunk keeps it) reads back as the same comet through the registered piece type.
        CompoundTag tag = piece.createTag(new StructurePieceSerializationContext(end.registryAccess()));
        StructurePiece loaded = BuiltInRegistries.STRUCTURE_PIECE.getValue(DraconicNext.id("ender_comet"))
                .load(new StructurePieceSerializationContext(end.registryAccess()), tag);
        assertEquals(tag, loaded.createTag(new StructurePieceSerializationContext(end.registryAccess())));
    }

    @Test
    void configSwitchesStopCometsOrTheirOre() {
        Structure structure = structure();
        ServerLevel end = ChaosIslandJobTest.end();
        Structure.GenerationStub stub = firstComet(structure, end.getSeed());
        // The chunk that holds the known start, retried below under each config.
        ChunkPos chunk = ChunkPos.containing(stub.position());
        // Arguments in order are worldGen, comets, noEndOre. With comets off, nothing starts here.
        DraconiumOreJobTest.withWorld(w -> world(w, true, false, false),
                () -> assertTrue(structure.findValidGenerationPoint(new Structure.GenerationContext(chunk, end.getSeed())).isEmpty()));
        // Turning world generation off also stops the comet, even with comets switched on.
        DraconiumOreJobTest.withWorld(w -> world(w, false, true, false),
                () -> assertTrue(structure.findValidGenerationPoint(new Structure.GenerationContext(chunk, end.getSeed())).isEmpty()));
        // With everything on but End ore off, a comet still forms with its obsidian shell and
        // holds no ore.
        DraconiumOreJobTest.withWorld(w -> world(w, true, true, true), () -> {
            StructurePiece piece = structure.findValidGenerationPoint(new Structure.GenerationContext(chunk, end.getSeed()))
                    .orElseThrow().getPiecesBuilder().pieces().getFirst();
            build(end, piece);
            assertEquals(0, count(end, piece.getBoundingBox(), DraconicNext.content().blocks.get("end_draconium_ore").get()));
            assertTrue(count(end, piece.getBoundingBox(), Blocks.OBSIDIAN) > 0);
            clear(end, piece.getBoundingBox());
        });
    }

    @Test
    void noCometStartsNearAChaosIsland() {
        Structure structure = structure();
        ServerLevel end = ChaosIslandJobTest.end();
        // The nearest chaos island to the strip's start at (X, 0).
        BlockPos island = ChaosIslandHooks.nearestIsland(end.getSeed(), X, 0);
        assertNotNull(island);
        // The keep-out radius is the island's reach for the configured size plus a 100-block
        // margin.
        long keepOut = DraconicNext.core().worldgenRules().chaosIslandReach(DraconicNext.config().world().chaosIslandSize()) + 100;
        // These are arrays so the lambda can change them: near[0] counts starts found near the
        // island and near[1] counts the chunks tested; far[0] counts starts found far away.
        int[] near = {0, 0};
        int[] far = {0};
        DraconiumOreJobTest.withWorld(w -> rarity(w, 500), () -> {
            // Chunk coordinates come from block coordinates >> 4, covering the square around the
            // island.
            for (int cx = (int) ((island.getX() - keepOut) >> 4); cx <= (island.getX() + keepOut) >> 4; cx++) {
                for (int cz = (int) ((island.getZ() - keepOut) >> 4); cz <= (island.getZ() + keepOut) >> 4; cz++) {
                    // Distance is measured from each chunk's centre (chunk × 16 + 8) in long, and
                    // chunks in the square's corners beyond the radius are skipped.
                    long dx = (cx << 4) + 8 - island.getX(), dz = (cz << 4) + 8 - island.getZ();
                    if (dx * dx + dz * dz > keepOut * keepOut) continue;
                    near[1]++;
                    if (structure.findValidGenerationPoint(new Structure.GenerationContext(new ChunkPos(cx, cz), end.getSeed()))
                            .isPresent()) near[0]++;
                }
            }
            // As many chunks away from islands do start comets at this rarity.
            for (int i = 0; i < near[1] * 4; i++) {
                // Four times as many far chunks are tried, in rows of 100 starting 3000 blocks
                // east of X at chunk z 300. This shows that the rarity allows comets, so zero near
                // the island is not just chance.
                if (structure.findValidGenerationPoint(new Structure.GenerationContext(
                        new ChunkPos(((X + 3000) >> 4) + i % 100, 300 + i / 100), end.getSeed())).isPresent()) far[0]++;
            }
        });
        // Not one chunk inside the radius may yield a start, while at least one far chunk must.
        assertEquals(0, near[0]);
        assertTrue(far[0] > 0);
    }

    // ---- helpers

    /** The structure as its data file gives it, read through the registered structure type; its set names it. */
    private static Structure structure() {
        // The server is started first so the registries that are read below are filled.
        TestServer.get();
        JsonObject json = DraconiumOreJobTest.json("worldgen/structure/ender_comet");
        StructureType<?> type = BuiltInRegistries.STRUCTURE_TYPE.getValue(Identifier.parse(json.get("type").getAsString()));
        assertNotNull(type, "draconicnext:ender_comet is not a registered structure type");
        JsonObject set = DraconiumOreJobTest.json("worldgen/structure_set/ender_comet");
        // The set's first entry must name this structure.
        assertEquals("draconicnext:ender_comet",
                set.getAsJsonArray("structures").get(0).getAsJsonObject().get("structure").getAsString());
        // Parsing goes through the type's own codec, so a bad data file fails here.
        return type.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    /** The first comet start in this test's strip of the End (x in 1005000..1010000). */
    private static Structure.GenerationStub firstComet(Structure structure, long seed) {
        // Rows run z = 0 upward. In each row, x steps 16 chunks (256 blocks) from chunk 62843
        // while below 63093, which gives 16 columns. The first start found is returned.
        for (int cz = 0; cz < 200_000; cz++) {
            for (int cx = (X + 500) >> 4; cx < (X + 4500) >> 4; cx += 16) {
                Optional<Structure.GenerationStub> stub =
                        structure.findValidGenerationPoint(new Structure.GenerationContext(new ChunkPos(cx, cz), seed));
                if (stub.isPresent()) return stub.get();
            }
        }
        // Reached only if no chunk in the whole scan yields a start.
        throw new AssertionError("no comet start found");
    }

    /** Writes the piece chunk by chunk, as generation does. */
    private static void build(ServerLevel level, StructurePiece piece) {
        BoundingBox box = piece.getBoundingBox();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                // Each box spans a single chunk at full level height, as generation clips a piece
                // to one chunk at a time.
                BoundingBox chunkBox = new BoundingBox(cx << 4, level.getMinY(), cz << 4, (cx << 4) + 15, level.getMaxY(), (cz << 4) + 15);
                // A fresh RandomSource with seed 1 for each chunk keeps the built blocks the same
                // on every run.
                piece.postProcess(level, null, null, RandomSource.create(1), chunkBox, new ChunkPos(cx, cz), BlockPos.ZERO);
            }
        }
    }

    private static int count(ServerLevel level, BoundingBox box, Block block) {
        int count = 0;
        // betweenClosed includes both corners, so every block of the box is checked.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
            if (level.getBlockState(pos).is(block)) count++;
        }
        return count;
    }

    private static void clear(ServerLevel level, BoundingBox box) {
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
            // Air is skipped. Only the client-update flag is passed, so placing air does not
            // trigger neighbour updates.
            if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Copies the World record with world generation, comets and the End ore switch replaced.
     */
    private static DEConfig.World world(DEConfig.World w, boolean worldGen, boolean comets, boolean noEndOre) {
        return new DEConfig.World(worldGen, w.disableOreSpawnOverworld(), noEndOre, w.disableOreSpawnNether(),
                comets, w.generateChaosIslands(), w.chaosIslandVoidMode(), w.cometRarity(), w.chaosIslandSeparation(),
                w.chaosIslandYOffset(), w.chaosIslandSize(), w.disableChaosIslandExplosion(), w.dragonEggSpawnOverride(),
                w.dragonDustDrop(), w.blastScar());
    }

    /**
     * Copies the World record with only comet rarity replaced.
     */
    private static DEConfig.World rarity(DEConfig.World w, int rarity) {
        return new DEConfig.World(w.worldGenEnabled(), w.disableOreSpawnOverworld(), w.disableOreSpawnEnd(),
                w.disableOreSpawnNether(), w.generateEnderComets(), w.generateChaosIslands(), w.chaosIslandVoidMode(), rarity,
                w.chaosIslandSeparation(), w.chaosIslandYOffset(), w.chaosIslandSize(), w.disableChaosIslandExplosion(),
                w.dragonEggSpawnOverride(), w.dragonDustDrop(), w.blastScar());
    }
}
