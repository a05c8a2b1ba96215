/*
 * Tests draconium ore generation data and the ore's drops. ORES pairs each placed feature file
 * with the ore block it places, its toggle name and its dimension. json reads the packed data
 * files from the classpath, and toggle decodes a file's world_toggle modifier through the
 * registered codec. positions feeds one candidate to a filter and returns 1 when it is kept and 0
 * when it is dropped. withWorld swaps the static config's world section through reflection and
 * puts it back in a finally block; the chaos island tests reuse it and json. The mining test
 * places ore, breaks it as the player, and tallies the experience orbs and items it drops.
 */
package net.calvolor.draconicnext.common.world;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.phys.AABB;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.DraconiumOreBlock;
import net.calvolor.draconicnext.common.config.DEConfig;
import net.calvolor.draconicnext.common.tools.ToolItem;
import net.calvolor.draconicnext.fabric.TestServer;
import org.junit.jupiter.api.Test;

/** Job 4: draconium ore in the three dimensions (features, the world_toggle filter, the config switches) and its drops. */
class DraconiumOreJobTest {
    /**
     * Candidate and mining positions lie in this far-out x strip.
     */
    private static final int X = 1_000_000;
    /** Placed feature, the ore it places, the toggle it names, and the dimension it is added to. */
    private static final List<Object[]> ORES = List.of(
            new Object[] {"draconium_overworld", "draconium_ore", "overworld_ore", Level.OVERWORLD},
            new Object[] {"draconium_nether", "nether_draconium_ore", "nether_ore", Level.NETHER},
            new Object[] {"draconium_end", "end_draconium_ore", "end_ore", Level.END});

    @Test
    void fabricStartAddsTheThreeOreFeaturesFromData() {
        // Starts the test server, so the Fabric registration has run before BiomeModifications is
        // queried.
        TestServer.get();
        for (Object[] ore : ORES) {
            ResourceKey<?> key = ResourceKey.create(Registries.PLACED_FEATURE, DraconicNext.id((String) ore[0]));
            assertTrue(BiomeModifications.features().stream().anyMatch(added -> added.feature().equals(key)
                    && added.step() == GenerationStep.Decoration.UNDERGROUND_ORES), ore[0] + " not added");
            JsonObject placed = json("worldgen/placed_feature/" + ore[0]);
            Identifier configuredId = Identifier.parse(placed.get("feature").getAsString());
            JsonObject configured = json("worldgen/configured_feature/" + configuredId.getPath());
            assertEquals("minecraft:ore", configured.get("type").getAsString());
            // Only the first target of the ore config is read: config.targets[0].state.Name.
            String placedBlock = configured.getAsJsonObject("config").getAsJsonArray("targets").get(0).getAsJsonObject()
                    .getAsJsonObject("state").get("Name").getAsString();
            assertInstanceOf(DraconiumOreBlock.class, BuiltInRegistries.BLOCK.getValue(Identifier.parse(placedBlock)));
            assertEquals(DraconicNext.id((String) ore[1]), Identifier.parse(placedBlock));
            // The toggle filter in the placement reads through the registered modifier type and lets ore through.
            PlacementModifier filter = toggle(placed);
            assertInstanceOf(WorldToggleFilter.class, filter);
            // Under the default config, each filter keeps the candidate in its own dimension.
            assertEquals(1, positions(filter, (ResourceKey<Level>) ore[3]));
        }
    }

    @Test
    void configSwitchesTurnOreOffPerDimensionAndAllWorldgenOff() throws Exception {
        Map<String, PlacementModifier> filters = new java.util.HashMap<>();
        // The filters are keyed by toggle name, ore[2], so the checks below can pick them out.
        for (Object[] ore : ORES) filters.put((String) ore[2], toggle(json("worldgen/placed_feature/" + ore[0])));
        // Overworld ore left on and nether ore switched off: only the nether filter drops the
        // candidate.
        withWorld(w -> world(w, true, false, true), () -> {
            assertEquals(1, positions(filters.get("overworld_ore"), Level.OVERWORLD));
            assertEquals(0, positions(filters.get("nether_ore"), Level.NETHER));
            assertEquals(1, positions(filters.get("end_ore"), Level.END));
        });
        // With world generation off, all three filters drop the candidate.
        withWorld(w -> world(w, false, false, false), () -> {
            for (PlacementModifier filter : filters.values()) assertEquals(0, positions(filter, Level.OVERWORLD));
        });
        // Once withWorld has restored the config, the nether filter lets ore through again.
        assertEquals(1, positions(filters.get("nether_ore"), Level.NETHER));
    }

    /** Through the ore's loot table (the dust function) and the correct-tool rule, as the player mines it. */
    @Test
    void minedOreDropsDustAndExperienceByFortuneOnlyWithAPoweredPickaxe() {
        ServerPlayer player = TestServer.player();
        ServerLevel level = player.level();
        player.setGameMode(GameType.SURVIVAL);
        Block ore = DraconicNext.content().blocks.get("draconium_ore").get();
        // Minimums start at 99 and maximums at 0, so the first mined result sets both ends of each
        // range.
        int[] plain = {99, 0, 99, 0}; // experience min, max; dust min, max
        int[] fortune = {99, 0, 99, 0};
        // 40 breaks of each kind, at x X+10..X+49, in separate rows (z 10 and z 20) so plain and
        // Fortune blocks never share a spot.
        for (int i = 0; i < 40; i++) {
            range(plain, mine(player, ore, new BlockPos(X + 10 + i, 70, 10), pick(level, null, 1_000_000L)));
            range(fortune, mine(player, ore, new BlockPos(X + 10 + i, 70, 20), pick(level, Enchantments.FORTUNE, 1_000_000L)));
        }
        // Fortune III raises experience from 4..8 to 10..14 per ore.
        assertTrue(plain[0] >= 4 && plain[1] <= 8, "plain xp " + plain[0] + ".." + plain[1]);
        assertTrue(fortune[0] >= 10 && fortune[1] <= 14, "fortune III xp " + fortune[0] + ".." + fortune[1]);
        assertTrue(plain[2] >= 3 && plain[3] <= 4, "plain dust " + plain[2] + ".." + plain[3]);
        // Fortune dust may reach 10, and its maximum must be above 4, showing that Fortune raised
        // the plain 3..4.
        assertTrue(fortune[2] >= 3 && fortune[3] <= 10 && fortune[3] > 4, "fortune III dust " + fortune[2] + ".." + fortune[3]);
        // Silk Touch: the ore itself, no experience; no drops with the wrong tool or an unpowered pickaxe.
        ItemStack silk = pick(level, Enchantments.SILK_TOUCH, 1_000_000L);
        // Results are {experience, other items, ore items}: Silk Touch drops exactly one ore and
        // no experience.
        assertArrayEquals(new int[] {0, 0, 1}, mine(player, ore, new BlockPos(X + 10, 70, 30), silk));
        // A book is not a valid tool for the ore, and a pickaxe with 0 stored energy drops nothing
        // either.
        assertArrayEquals(new int[] {0, 0, 0}, mine(player, ore, new BlockPos(X + 11, 70, 30), new ItemStack(Items.BOOK)));
        assertArrayEquals(new int[] {0, 0, 0}, mine(player, ore, new BlockPos(X + 12, 70, 30), pick(level, null, 0L)));
        // Empties the held slot so the pickaxe does not carry over to later tests.
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
    }

    // ---- helpers

    private static void range(int[] range, int[] mined) {
        // Index 0 and 1 track the experience range; index 2 and 3 track the dust range, from
        // mined[1].
        range[0] = Math.min(range[0], mined[0]); range[1] = Math.max(range[1], mined[0]);
        range[2] = Math.min(range[2], mined[1]); range[3] = Math.max(range[3], mined[1]);
    }

    /** The player breaks a freshly placed ore with the tool: the experience, dust and ores dropped (then removed). */
    private static int[] mine(ServerPlayer player, Block ore, BlockPos pos, ItemStack tool) {
        ServerLevel level = player.level();
        // The player stands on top of the block, so the breaking position is in reach.
        player.teleportTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), tool);
        level.setBlockAndUpdate(pos, ore.defaultBlockState());
        // destroyBlock goes through the player's game mode, so the tool, its enchantments and the
        // loot table all apply.
        assertTrue(player.gameMode.destroyBlock(pos));
        int[] mined = new int[3];
        // Orbs and items are gathered within two blocks of the ore and discarded, so the next
        // break counts only its own drops.
        for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, new AABB(pos).inflate(2))) {
            mined[0] += orb.getValue();
            orb.discard();
        }
        for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2))) {
            // A stack of the ore's own item counts in slot 2; any other item counts as dust in
            // slot 1.
            mined[drop.getItem().is(ore.asItem()) ? 2 : 1] += drop.getItem().getCount();
            drop.discard();
        }
        return mined;
    }

    /** A draconic pickaxe with the energy, and the enchantment at its highest level (Fortune III, Silk Touch I). */
    private static ItemStack pick(ServerLevel level, ResourceKey<Enchantment> enchantment, long energy) {
        ItemStack stack = new ItemStack(DraconicNext.content().items.get("draconic_pick").get());
        ((ToolItem) stack.getItem()).setStored(stack, energy);
        // With no enchantment, only the stored energy is set.
        if (enchantment == null) return stack;
        Holder<Enchantment> holder = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(enchantment);
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        // Fortune gets level 3; any other enchantment given here gets level 1.
        enchantments.set(holder, enchantment == Enchantments.FORTUNE ? 3 : 1);
        stack.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
        return stack;
    }

    /** How many positions the filter keeps of one candidate, placing in that dimension. */
    private static int positions(PlacementModifier filter, ResourceKey<Level> dimension) {
        ServerLevel level = TestServer.get().getLevel(dimension);
        // The chunk generator is null, and seed 1 keeps the result repeatable; the count is how
        // many copies of the candidate (X, 30, 0) pass.
        return (int) filter.getPositions(new PlacementContext(level, null), RandomSource.create(1), new BlockPos(X, 30, 0)).count();
    }

    /** The placed feature's world_toggle modifier, read through the registered modifier type's codec. */
    private static PlacementModifier toggle(JsonObject placed) {
        for (JsonElement element : placed.getAsJsonArray("placement")) {
            JsonObject modifier = element.getAsJsonObject();
            // Entries of any other type are skipped.
            if (!modifier.get("type").getAsString().equals("draconicnext:world_toggle")) continue;
            PlacementModifierType<?> type = BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.getValue(DraconicNext.id("world_toggle"));
            assertNotNull(type, "world_toggle is not a registered placement modifier");
            // The codec fails the test through getOrThrow if the JSON does not decode.
            return type.codec().codec().parse(JsonOps.INSTANCE, modifier).getOrThrow();
        }
        // Reached only when the placement array has no world_toggle entry.
        throw new AssertionError("no world_toggle in " + placed);
    }

    static JsonObject json(String path) {
        // Reads from the classpath, so the packed data file must be on the test classpath.
        var in = DraconiumOreJobTest.class.getResourceAsStream("/data/draconicnext/" + path + ".json");
        assertNotNull(in, "missing data/draconicnext/" + path + ".json");
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static DEConfig.World world(DEConfig.World w, boolean worldGen, boolean noOverworldOre, boolean noNetherOre) {
        // The flags replace worldGenEnabled, disableOreSpawnOverworld and disableOreSpawnNether;
        // every other field is copied from w.
        return new DEConfig.World(worldGen, noOverworldOre, w.disableOreSpawnEnd(), noNetherOre,
                w.generateEnderComets(), w.generateChaosIslands(), w.chaosIslandVoidMode(), w.cometRarity(),
                w.chaosIslandSeparation(), w.chaosIslandYOffset(), w.chaosIslandSize(), w.disableChaosIslandExplosion(),
                w.dragonEggSpawnOverride(), w.dragonDustDrop(), w.blastScar());
    }

    /** Runs the body with the config's world section changed, then puts the config back. */
    static void withWorld(UnaryOperator<DEConfig.World> change, Runnable body) {
        try {
            // The static private field config on DraconicNext is read and replaced through
            // reflection.
            Field field = DraconicNext.class.getDeclaredField("config");
            field.setAccessible(true);
            DEConfig old = (DEConfig) field.get(null);
            // Only the world section is changed; tweaks, energy net, tool stats and armor are
            // carried over from the old config.
            field.set(null, new DEConfig(old.tweaks(), old.energyNet(), change.apply(old.world()), old.toolStats(), old.armor()));
            try {
                body.run();
            } finally {
                // The old config is restored even when the body throws, such as on a failed
                // assertion.
                field.set(null, old);
            }
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field is raised as a test failure.
            throw new AssertionError(e);
        }
    }
}
