package net.calvolor.draconicnext.common.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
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
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.DraconiumOreBlock;
import net.calvolor.draconicnext.common.config.DEConfig;
import net.calvolor.draconicnext.fabric.TestServer;
import org.junit.jupiter.api.Test;

/** Job 4: draconium ore in the three dimensions (features, the world_toggle filter, the config switches) and its drops. */
class DraconiumOreJobTest {
    private static final int X = 1_000_000;
    /** Placed feature, the ore it places, the toggle it names, and the dimension it is added to. */
    private static final List<Object[]> ORES = List.of(
            new Object[] {"draconium_overworld", "draconium_ore", "overworld_ore", Level.OVERWORLD},
            new Object[] {"draconium_nether", "nether_draconium_ore", "nether_ore", Level.NETHER},
            new Object[] {"draconium_end", "end_draconium_ore", "end_ore", Level.END});

    @Test
    void fabricStartAddsTheThreeOreFeaturesFromData() {
        TestServer.get();
        for (Object[] ore : ORES) {
            ResourceKey<?> key = ResourceKey.create(Registries.PLACED_FEATURE, DraconicNext.id((String) ore[0]));
            assertTrue(BiomeModifications.features().stream().anyMatch(added -> added.feature().equals(key)
                    && added.step() == GenerationStep.Decoration.UNDERGROUND_ORES), ore[0] + " not added");
            JsonObject placed = json("worldgen/placed_feature/" + ore[0]);
            Identifier configuredId = Identifier.parse(placed.get("feature").getAsString());
            JsonObject configured = json("worldgen/configured_feature/" + configuredId.getPath());
            assertEquals("minecraft:ore", configured.get("type").getAsString());
            String placedBlock = configured.getAsJsonObject("config").getAsJsonArray("targets").get(0).getAsJsonObject()
                    .getAsJsonObject("state").get("Name").getAsString();
            assertInstanceOf(DraconiumOreBlock.class, BuiltInRegistries.BLOCK.getValue(Identifier.parse(placedBlock)));
            assertEquals(DraconicNext.id((String) ore[1]), Identifier.parse(placedBlock));
            // The toggle filter in the placement reads through the registered modifier type and lets ore through.
            PlacementModifier filter = toggle(placed);
            assertInstanceOf(WorldToggleFilter.class, filter);
            assertEquals(1, positions(filter, (ResourceKey<Level>) ore[3]));
        }
    }

    @Test
    void configSwitchesTurnOreOffPerDimensionAndAllWorldgenOff() throws Exception {
        Map<String, PlacementModifier> filters = new java.util.HashMap<>();
        for (Object[] ore : ORES) filters.put((String) ore[2], toggle(json("worldgen/placed_feature/" + ore[0])));
        withWorld(w -> world(w, true, false, true), () -> {
            assertEquals(1, positions(filters.get("overworld_ore"), Level.OVERWORLD));
            assertEquals(0, positions(filters.get("nether_ore"), Level.NETHER));
            assertEquals(1, positions(filters.get("end_ore"), Level.END));
        });
        withWorld(w -> world(w, false, false, false), () -> {
            for (PlacementModifier filter : filters.values()) assertEquals(0, positions(filter, Level.OVERWORLD));
        });
        assertEquals(1, positions(filters.get("nether_ore"), Level.NETHER));
    }

    @Test
    void minedOreGivesExperienceByFortuneButNoneWithSilkTouch() {
        ServerPlayer player = TestServer.player();
        ServerLevel level = player.level();
        player.setGameMode(GameType.SURVIVAL);
        Block ore = DraconicNext.content().blocks.get("draconium_ore").get();
        int[] plain = new int[2];
        int[] fortune = new int[2];
        int silk = 0;
        for (int i = 0; i < 20; i++) {
            int a = mine(player, ore, new BlockPos(X + 10 + i, 70, 10), ItemStack.EMPTY.copy());
            int b = mine(player, ore, new BlockPos(X + 10 + i, 70, 20), tool(level, Enchantments.FORTUNE, 3));
            silk += mine(player, ore, new BlockPos(X + 10 + i, 70, 30), tool(level, Enchantments.SILK_TOUCH, 1));
            plain[0] = i == 0 ? a : Math.min(plain[0], a); plain[1] = Math.max(plain[1], a);
            fortune[0] = i == 0 ? b : Math.min(fortune[0], b); fortune[1] = Math.max(fortune[1], b);
        }
        assertTrue(plain[0] >= 4 && plain[1] <= 8, "plain xp " + plain[0] + ".." + plain[1]);
        assertTrue(fortune[0] >= 10 && fortune[1] <= 14, "fortune III xp " + fortune[0] + ".." + fortune[1]);
        assertEquals(0, silk);
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
    }

    @Test
    void dustLootFunctionCountsDustByFortune() {
        ServerLevel level = TestServer.get().overworld();
        JsonObject table = json("loot_table/blocks/draconium_ore");
        JsonArray children = table.getAsJsonArray("pools").get(0).getAsJsonObject().getAsJsonArray("entries").get(0)
                .getAsJsonObject().getAsJsonArray("children");
        JsonObject dustEntry = children.get(1).getAsJsonObject();
        assertEquals("draconicnext:draconium_dust", dustEntry.get("name").getAsString());
        JsonElement functionJson = dustEntry.getAsJsonArray("functions").get(0);
        var codec = BuiltInRegistries.LOOT_FUNCTION_TYPE.getValue(
                Identifier.parse(functionJson.getAsJsonObject().get("function").getAsString()));
        assertNotNull(codec, "draconicnext:draconium_dust is not a registered loot function");
        LootItemFunction function = codec.codec().parse(JsonOps.INSTANCE, functionJson).getOrThrow();
        int[] plain = {99, 0};
        int[] fortune = {99, 0};
        RandomSource random = RandomSource.create(7);
        for (int i = 0; i < 200; i++) {
            int a = dust(function, level, ItemStack.EMPTY, random);
            int b = dust(function, level, tool(level, Enchantments.FORTUNE, 3), random);
            plain[0] = Math.min(plain[0], a); plain[1] = Math.max(plain[1], a);
            fortune[0] = Math.min(fortune[0], b); fortune[1] = Math.max(fortune[1], b);
        }
        assertEquals(3, plain[0]);
        assertEquals(4, plain[1]);
        assertEquals(3, fortune[0]);
        assertEquals(10, fortune[1]);
    }

    // ---- helpers

    private static int dust(LootItemFunction function, ServerLevel level, ItemStack tool, RandomSource random) {
        LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.TOOL, tool).create();
        return function.apply(new ItemStack(DraconicNext.content().items.get("draconium_dust").get()),
                new LootContext(params, random)).getCount();
    }

    /** The player breaks a freshly placed ore with the tool; the experience it dropped (its orbs are then removed). */
    private static int mine(ServerPlayer player, Block ore, BlockPos pos, ItemStack tool) {
        ServerLevel level = player.level();
        player.teleportTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), tool);
        level.setBlockAndUpdate(pos, ore.defaultBlockState());
        assertTrue(player.gameMode.destroyBlock(pos));
        int xp = 0;
        for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, new AABB(pos).inflate(2))) {
            xp += orb.getValue();
            orb.discard();
        }
        level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, new AABB(pos).inflate(2))
                .forEach(net.minecraft.world.entity.Entity::discard);
        return xp;
    }

    private static ItemStack tool(ServerLevel level, ResourceKey<Enchantment> enchantment, int lvl) {
        Holder<Enchantment> holder = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(enchantment);
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(holder, lvl);
        ItemStack stack = new ItemStack(Items.BOOK);
        stack.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
        return stack;
    }

    /** How many positions the filter keeps of one candidate, placing in that dimension. */
    private static int positions(PlacementModifier filter, ResourceKey<Level> dimension) {
        ServerLevel level = TestServer.get().getLevel(dimension);
        return (int) filter.getPositions(new PlacementContext(level, null), RandomSource.create(1), new BlockPos(X, 30, 0)).count();
    }

    /** The placed feature's world_toggle modifier, read through the registered modifier type's codec. */
    private static PlacementModifier toggle(JsonObject placed) {
        for (JsonElement element : placed.getAsJsonArray("placement")) {
            JsonObject modifier = element.getAsJsonObject();
            if (!modifier.get("type").getAsString().equals("draconicnext:world_toggle")) continue;
            PlacementModifierType<?> type = BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.getValue(DraconicNext.id("world_toggle"));
            assertNotNull(type, "world_toggle is not a registered placement modifier");
            return type.codec().codec().parse(JsonOps.INSTANCE, modifier).getOrThrow();
        }
        throw new AssertionError("no world_toggle in " + placed);
    }

    static JsonObject json(String path) {
        var in = DraconiumOreJobTest.class.getResourceAsStream("/data/draconicnext/" + path + ".json");
        assertNotNull(in, "missing data/draconicnext/" + path + ".json");
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static DEConfig.World world(DEConfig.World w, boolean worldGen, boolean noOverworldOre, boolean noNetherOre) {
        return new DEConfig.World(worldGen, noOverworldOre, w.disableOreSpawnEnd(), noNetherOre,
                w.generateEnderComets(), w.generateChaosIslands(), w.chaosIslandVoidMode(), w.cometRarity(),
                w.chaosIslandSeparation(), w.chaosIslandYOffset(), w.chaosIslandSize(), w.disableChaosIslandExplosion(),
                w.dragonEggSpawnOverride(), w.dragonDustDrop(), w.blastScar());
    }

    /** Runs the body with the config's world section changed, then puts the config back. */
    static void withWorld(UnaryOperator<DEConfig.World> change, Runnable body) {
        try {
            Field field = DraconicNext.class.getDeclaredField("config");
            field.setAccessible(true);
            DEConfig old = (DEConfig) field.get(null);
            field.set(null, new DEConfig(old.tweaks(), old.energyNet(), change.apply(old.world()), old.toolStats(), old.armor()));
            try {
                body.run();
            } finally {
                field.set(null, old);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
