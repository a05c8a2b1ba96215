/*
 * Tests chaos island generation in the End by calling ChaosIslandFeature.place with a hand-built
 * FeaturePlaceContext, the world_toggle placement read from the packed data, and the /de_island
 * command. site(n) finds the n-th island site in the strip x 1_000_000..1_010_000 by asking
 * ChaosIslandHooks.nearestIsland along z. The implosion tests reuse site, end and solidBlocks.
 * Config switches are applied with DraconiumOreJobTest.withWorld, which puts the config back after
 * each body. The tests here use sites 0 and 1; the implosion tests use 2 and 3.
 */
package net.calvolor.draconicnext.common.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.config.DEConfig;
import net.calvolor.draconicnext.common.guardian.GuardianFights;
import net.calvolor.draconicnext.fabric.TestServer;
import org.junit.jupiter.api.Test;

/** Job 5: chaos islands in the End — the feature and its placement, the hook that arms a fight, /de_island. */
class ChaosIslandJobTest {
    /**
     * West edge of the strip that site searches, 10_000 blocks wide.
     */
    private static final int X = 1_000_000;

    @Test
    void generatedIslandHasItsCrystalAndArmsAGuardianFight() {
        ServerLevel end = end();
        BlockPos centre = site(0);
        ChaosIslandFeature feature = placedFeature();
        // Outside the End the feature writes nothing and returns false.
        assertFalse(feature.place(context(TestServer.get().overworld(), centre)), "an island outside the End");

        assertTrue(feature.place(context(end, centre)));
        assertTrue(end.getBlockState(centre).is(BuiltInRegistries.BLOCK.getValue(ChaosIslandFeature.CHAOS_CRYSTAL)));
        // With half 8 the box is 17 x 129 x 17 around the crystal; more than 100 solid blocks
        // means an island was built.
        assertTrue(solidBlocks(end, centre, 8) > 100, "no island around the crystal");
        TestServer.tick(1); // the hook runs on the server thread
        // Radius 0: the fight must be registered at the crystal's own position.
        assertNotNull(GuardianFights.findNear(end, centre, 0), "the island armed no guardian fight");
        // A chunk out of the island's reach writes nothing.
        assertFalse(feature.place(context(end, centre.offset(4000, 0, 0))));
        // Only the crystal is removed; the island's other blocks stay in the level.
        end.setBlockAndUpdate(centre, Blocks.AIR.defaultBlockState());
    }

    @Test
    void voidModeLeavesOnlyTheCrystalAndTheSwitchesStopIt() {
        ServerLevel end = end();
        BlockPos centre = site(1);
        ChaosIslandFeature feature = placedFeature();
        // World generation on, islands on, void mode on: the feature still returns true, but the
        // crystal is the only solid block in the box.
        DraconiumOreJobTest.withWorld(w -> world(w, true, true, true), () -> {
            assertTrue(feature.place(context(end, centre)));
            assertTrue(end.getBlockState(centre).is(BuiltInRegistries.BLOCK.getValue(ChaosIslandFeature.CHAOS_CRYSTAL)));
            assertEquals(1, solidBlocks(end, centre, 8));
        });
        end.setBlockAndUpdate(centre, Blocks.AIR.defaultBlockState());
        PlacementModifier toggle = toggle();
        // World generation on but islands off: the feature refuses to place, and the toggle
        // modifier drops the single candidate position.
        DraconiumOreJobTest.withWorld(w -> world(w, true, false, false), () -> {
            assertFalse(feature.place(context(end, centre)));
            assertEquals(0, toggle.getPositions(new PlacementContext(end, null), RandomSource.create(1), centre).count());
        });
        // Islands on but world generation off also stops the feature.
        DraconiumOreJobTest.withWorld(w -> world(w, false, true, false), () -> assertFalse(feature.place(context(end, centre))));
        // Neither refused call wrote anything; the box is empty again.
        assertEquals(0, solidBlocks(end, centre, 8));
        // Back under the restored config, the toggle keeps the one candidate.
        assertEquals(1, toggle.getPositions(new PlacementContext(end, null), RandomSource.create(1), centre).count());
    }

    @Test
    void deIslandPointsAtTheNearestCrystal() {
        ServerLevel end = end();
        BlockPos centre = site(0);
        List<Component> replies = new ArrayList<>();
        // A point 3000 blocks east and 2000 north of site 0, in the End.
        Vec3 near = new Vec3(centre.getX() + 3000, 80, centre.getZ() - 2000);
        // The command reports 1 as its result, and its last reply names the crystal's exact
        // coordinates.
        assertEquals(1, command(replies, near, "de_island"));
        assertEquals("Nearest Chaos Island crystal (End): " + centre.getX() + " " + centre.getY() + " " + centre.getZ()
                + " [click to teleport above]", replies.getLast().getString());
        // The height the hooks report for islands matches the height of the found site.
        assertEquals(centre.getY(), ChaosIslandHooks.islandY());
    }

    // ---- helpers

    /** The placed feature's data names the registered island feature, and the Fabric start adds it to the End. */
    private static ChaosIslandFeature placedFeature() {
        // The placed feature must be added in the TOP_LAYER_MODIFICATION step.
        assertTrue(BiomeModifications.features().stream().anyMatch(added -> added.feature().equals(WorldContent.CHAOS_ISLAND_PLACED)
                && added.step() == GenerationStep.Decoration.TOP_LAYER_MODIFICATION));
        JsonObject placed = DraconiumOreJobTest.json("worldgen/placed_feature/chaos_island");
        // The placed feature's "feature" id gives the configured feature file, whose "type" names
        // the feature in the registry.
        JsonObject configured = DraconiumOreJobTest.json("worldgen/configured_feature/"
                + Identifier.parse(placed.get("feature").getAsString()).getPath());
        // assertInstanceOf both checks the class and returns the registered feature cast to
        // ChaosIslandFeature.
        return assertInstanceOf(ChaosIslandFeature.class,
                BuiltInRegistries.FEATURE.getValue(Identifier.parse(configured.get("type").getAsString())));
    }

    private static PlacementModifier toggle() {
        // Takes the first placement entry of the packed file as the toggle modifier and decodes it
        // through the codec of the modifier type named in its "type" field.
        JsonObject modifier = DraconiumOreJobTest.json("worldgen/placed_feature/chaos_island").getAsJsonArray("placement")
                .get(0).getAsJsonObject();
        return BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.getValue(Identifier.parse(modifier.get("type").getAsString()))
                .codec().codec().parse(JsonOps.INSTANCE, modifier).getOrThrow();
    }

    private static FeaturePlaceContext<NoneFeatureConfiguration> context(ServerLevel level, BlockPos origin) {
        // The chunk generator is null, and random seed 1 keeps each call repeatable.
        return new FeaturePlaceContext<>(level, null, RandomSource.create(1), origin, NoneFeatureConfiguration.INSTANCE);
    }

    /** The n-th island site (by z) in this test class's strip of the End. */
    static BlockPos site(int n) {
        long seed = end().getSeed();
        BlockPos last = null;
        // Steps z by 500 up to 4_000_000, asking for the nearest island from the strip's middle, x
        // + 5000.
        for (int z = 0; z < 4_000_000; z += 500) {
            BlockPos site = ChaosIslandHooks.nearestIsland(seed, X + 5000, z);
            // Skips answers with no site, a site outside the strip, or the same site as the last
            // one counted.
            if (site == null || site.getX() < X || site.getX() >= X + 10_000 || site.equals(last)) continue;
            // A site with a smaller z than the last one counted is skipped, so sites are counted
            // in z order and none is counted twice.
            if (last != null && site.getZ() < last.getZ()) continue;
            last = site;
            // n counts down; the site found when n reaches 0 is the n-th, so site(0) is the first
            // valid site.
            if (n-- == 0) return site;
        }
        throw new AssertionError("no chaos island site with x in " + X + ".." + (X + 10_000));
    }

    /** Solid blocks within half a chunk-side of the centre, 64 up and down. */
    static int solidBlocks(ServerLevel level, BlockPos centre, int half) {
        int count = 0;
        // betweenClosed includes both corners, so it covers (2 * half + 1)^2 * 129 positions; half
        // 8 gives 17 * 17 * 129 = 37_281.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-half, -64, -half), centre.offset(half, 64, half))) {
            if (!level.getBlockState(pos).isAir()) count++;
        }
        return count;
    }

    private static DEConfig.World world(DEConfig.World w, boolean worldGen, boolean islands, boolean voidMode) {
        // The three flags replace worldGenEnabled, generateChaosIslands and chaosIslandVoidMode;
        // every other field is copied from w.
        return new DEConfig.World(worldGen, w.disableOreSpawnOverworld(), w.disableOreSpawnEnd(), w.disableOreSpawnNether(),
                w.generateEnderComets(), islands, voidMode, w.cometRarity(), w.chaosIslandSeparation(),
                w.chaosIslandYOffset(), w.chaosIslandSize(), w.disableChaosIslandExplosion(), w.dragonEggSpawnOverride(),
                w.dragonDustDrop(), w.blastScar());
    }

    private static int command(List<Component> replies, Vec3 at, String line) {
        // Collects every message the command sends into replies and accepts both success and
        // failure output.
        CommandSource collector = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { replies.add(message); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        // The source sits at the given point in the End with permission level 4; the entity is
        // null.
        CommandSourceStack source = new CommandSourceStack(collector, at, end(), 4, "Test", Component.literal("Test"),
                TestServer.get(), null);
        // Returns the command's integer result.
        return TestServer.get().getCommands().performPrefixedCommand(source, line);
    }

    static ServerLevel end() {
        return TestServer.get().getLevel(Level.END);
    }
}
