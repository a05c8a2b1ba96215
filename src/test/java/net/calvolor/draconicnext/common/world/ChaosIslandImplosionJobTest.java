/*
 * Tests that breaking a chaos crystal marked defeated makes the island around it implode after a
 * wind-up, and that it does not when the crystal is undefeated or the explosion is switched off in
 * config. island generates the eight chunks around a site found by ChaosIslandJobTest.site and
 * returns their non-air count. crystal places the crystal at the centre, and breaker puts the
 * shared player in creative above it and returns it for destroyBlock. solid recounts the same ring
 * after ticking the server. The player's level and position are saved before each test and
 * restored after it, since breaker teleports the player into the End.
 */
package net.calvolor.draconicnext.common.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.world.WorldgenRules;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.config.DEConfig;
import net.calvolor.draconicnext.common.guardian.ChaosCrystalBlockEntity;
import net.calvolor.draconicnext.fabric.TestServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 8: breaking the defeated chaos crystal makes its island implode. */
class ChaosIslandImplosionJobTest {
    /**
     * The shared player's position and level before the test, so goHome can put it back after the
     * teleport to the End.
     */
    private Vec3 home;
    private ServerLevel homeLevel;

    @BeforeEach
    void remember() {
        ServerPlayer player = TestServer.player();
        home = player.position();
        homeLevel = player.level();
    }

    @AfterEach
    void goHome() {
        ServerPlayer player = TestServer.player();
        // Undoes the creative mode set by breaker; the teleport uses zero velocity and no
        // post-teleport action.
        player.setGameMode(GameType.SURVIVAL);
        player.teleport(new TeleportTransition(homeLevel, home, Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
    }

    @Test
    void breakingTheDefeatedCrystalImplodesTheIsland() {
        ServerLevel end = ChaosIslandJobTest.end();
        BlockPos centre = ChaosIslandJobTest.site(2);
        // Baseline count of island blocks in the ring, compared with later counts.
        int blocks = island(end, centre);
        // More than 1000 blocks shows that generation actually built an island to implode.
        assertTrue(blocks > 1000, "the island around the crystal has " + blocks + " blocks");
        crystal(end, centre, true);
        Pig pig = EntityTypes.PIG.create(end, EntitySpawnReason.COMMAND);
        // A pig next to the crystal, placed to show that the blast kills entities in reach.
        pig.setPos(centre.getX() + 12.5, centre.getY() + 2, centre.getZ() + 0.5);
        end.addFreshEntity(pig);

        ServerPlayer player = breaker(centre);
        assertTrue(player.gameMode.destroyBlock(centre));
        // After 600 ticks no island block may be gone yet: the implosion has a wind-up of at least
        // that long.
        TestServer.tick(600);
        assertEquals(blocks, solid(end, centre), "the island went before the wind-up ended");
        assertTrue(pig.isAlive());
        // Polls in 20-tick steps for at most 2000 more ticks, stopping as soon as the ring is
        // empty, so the island must be gone within 2600 ticks of the break.
        for (int i = 0; i < 2000 && solid(end, centre) > 0; i += 20) TestServer.tick(20);
        assertEquals(0, solid(end, centre), "the island is still there");
        assertTrue(pig.isDeadOrDying(), "the blast spared the pig");
        // A creative player standing above the crystal must come through alive at full health.
        assertTrue(player.isAlive() && player.getHealth() == player.getMaxHealth(), "a creative player was hurt");
    }

    @Test
    void undefeatedCrystalOrExplosionSwitchedOffLeavesTheIsland() {
        ServerLevel end = ChaosIslandJobTest.end();
        // Site 3 gives this test its own island, apart from the site 2 used above.
        BlockPos centre = ChaosIslandJobTest.site(3);
        int blocks = island(end, centre);
        ServerPlayer player = breaker(centre);
        // First an undefeated crystal is broken; it must not start an implosion.
        crystal(end, centre, false);
        assertTrue(player.gameMode.destroyBlock(centre));
        // Then a defeated crystal is broken, but with disableChaosIslandExplosion set for the
        // break.
        crystal(end, centre, true);
        DraconiumOreJobTest.withWorld(ChaosIslandImplosionJobTest::noExplosion,
                () -> assertTrue(player.gameMode.destroyBlock(centre)));
        // 760 ticks is longer than the 600-tick wind-up checked above, so a pending implosion
        // would already have removed blocks.
        TestServer.tick(760);
        assertEquals(blocks, solid(end, centre));
        // The island stayed, so its blocks are cleared here by hand.
        erase(end, centre);
    }

    // ---- helpers

    /** Generates the island's chunks around its centre chunk (not the centre chunk, which would arm a fight). */
    private static int island(ServerLevel end, BlockPos centre) {
        DEConfig.World world = DraconicNext.config().world();
        // The site is recomputed from the End seed and the configured separation and size;
        // orElseThrow fails the test if no island is near the centre.
        WorldgenRules.IslandSite site = DraconicNext.core().worldgenRules().nearestChaosIsland(end.getSeed(),
                centre.getX(), centre.getZ(), world.chaosIslandSeparation(), world.chaosIslandSize()).orElseThrow();
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                // Chunk coordinates come from x >> 4 and z >> 4; only the eight neighbours of the
                // centre chunk are generated.
                if (cx != 0 || cz != 0) ChaosIslandFeature.generateChunk(end, (centre.getX() >> 4) + cx, (centre.getZ() >> 4) + cz, site);
            }
        }
        return solid(end, centre);
    }

    private static void crystal(ServerLevel end, BlockPos centre, boolean defeated) {
        end.setBlockAndUpdate(centre, DraconicNext.content().blocks.get("chaos_crystal").get().defaultBlockState());
        if (defeated) ((ChaosCrystalBlockEntity) end.getBlockEntity(centre)).setDefeated();
    }

    private static ServerPlayer breaker(BlockPos centre) {
        ServerPlayer player = TestServer.player();
        player.setGameMode(GameType.CREATIVE);
        player.setHealth(player.getMaxHealth());
        player.teleport(new TeleportTransition(ChaosIslandJobTest.end(), Vec3.atCenterOf(centre.above(3)), Vec3.ZERO, 0, 0,
                TeleportTransition.DO_NOTHING));
        return player;
    }

    /** The island blocks in the ring of chunks around the centre chunk. */
    private static int solid(ServerLevel end, BlockPos centre) {
        int count = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The west edge of the chunk west of the centre's chunk; for example, centre x 1_000_040
        // is in chunk 62502, so minX is 62501 << 4 = 1_000_016, and 48 blocks cover three chunks.
        int minX = ((centre.getX() >> 4) - 1) << 4;
        int minZ = ((centre.getZ() >> 4) - 1) << 4;
        for (int x = minX; x < minX + 48; x++) {
            for (int z = minZ; z < minZ + 48; z++) {
                // The centre chunk is skipped, so the crystal and anything else there never count;
                // breaking the crystal alone leaves the count unchanged.
                if (x >> 4 == centre.getX() >> 4 && z >> 4 == centre.getZ() >> 4) continue;
                // Every height from the level's minimum to its maximum Y is scanned, so all solid
                // blocks in the ring count, not only those near the crystal.
                for (int y = end.getMinY(); y <= end.getMaxY(); y++) {
                    if (!end.getBlockState(pos.set(x, y, z)).isAir()) count++;
                }
            }
        }
        return count;
    }

    private static void erase(ServerLevel end, BlockPos centre) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The same 48 x 48 area as solid, but this loop also clears the centre chunk.
        int minX = ((centre.getX() >> 4) - 1) << 4;
        int minZ = ((centre.getZ() >> 4) - 1) << 4;
        for (int x = minX; x < minX + 48; x++) {
            for (int z = minZ; z < minZ + 48; z++) {
                for (int y = end.getMinY(); y <= end.getMaxY(); y++) {
                    // Only non-air positions are rewritten, and UPDATE_CLIENTS sends the change to
                    // clients without neighbour updates.
                    if (!end.getBlockState(pos.set(x, y, z)).isAir()) end.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    private static DEConfig.World noExplosion(DEConfig.World w) {
        // Copies the world section, passing true in the twelfth position, where
        // disableChaosIslandExplosion goes.
        return new DEConfig.World(w.worldGenEnabled(), w.disableOreSpawnOverworld(), w.disableOreSpawnEnd(),
                w.disableOreSpawnNether(), w.generateEnderComets(), w.generateChaosIslands(), w.chaosIslandVoidMode(),
                w.cometRarity(), w.chaosIslandSeparation(), w.chaosIslandYOffset(), w.chaosIslandSize(), true,
                w.dragonEggSpawnOverride(), w.dragonDustDrop(), w.blastScar());
    }
}
