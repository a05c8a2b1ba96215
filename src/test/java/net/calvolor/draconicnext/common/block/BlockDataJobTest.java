/*
 * Checks block data as the game loads it. Loot table JSON is read from classpath resources, and
 * registries and block tags are read from the running test server. items() loads a block's table,
 * insists on the minecraft:block type, and flattens every pool's entries through the recursive
 * entries(). It also checks that each named item is registered. The tests then compare those
 * flattened entries, and the function names from functions(), with the expected drops and copied
 * components.
 */
package net.calvolor.draconicnext.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The data the blocks need: a loot table for each block with an item, and the mining tags, as the data packs load them. */
class BlockDataJobTest {
    /**
     * Starts the test server once, so registries and data pack tags are loaded before any test
     * reads them.
     */
    @BeforeAll
    static void start() {
        TestServer.get();
    }

    private static JsonObject json(String path) throws Exception {
        // getResourceAsStream gives null for a missing path, so the assertion names the table that
        // was not found.
        try (InputStream in = BlockDataJobTest.class.getClassLoader().getResourceAsStream(path)) {
            assertNotNull(in, path);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Every item entry of the table (alternatives opened), with the functions it names. */
    private static void entries(JsonElement entry, List<JsonObject> into) {
        JsonObject object = entry.getAsJsonObject();
        // Entries with children, such as alternatives, are opened recursively; every other entry
        // is added in order, so nested alternatives become one depth-first list.
        if (object.has("children")) for (JsonElement child : object.getAsJsonArray("children")) entries(child, into);
        else into.add(object);
    }

    private static List<JsonObject> items(String block) throws Exception {
        JsonObject table = json("data/draconicnext/loot_table/blocks/" + block + ".json");
        // Only tables of type minecraft:block are accepted.
        assertEquals("minecraft:block", table.get("type").getAsString());
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement pool : table.getAsJsonArray("pools")) {
            for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) entries(entry, found);
        }
        for (JsonObject item : found) {
            // Every flattened entry must carry a name, and that name must be a registered item.
            assertTrue(BuiltInRegistries.ITEM.containsKey(Identifier.parse(item.get("name").getAsString())), block + ": " + item);
        }
        return found;
    }

    /**
     * Returns an empty list when the entry has no functions.
     */
    private static List<String> functions(JsonObject entry) {
        List<String> names = new ArrayList<>();
        if (entry.has("functions")) {
            for (JsonElement function : entry.getAsJsonArray("functions")) names.add(function.getAsJsonObject().get("function").getAsString());
        }
        return names;
    }

    @Test
    void eachBlockWithAnItemDropsItself() throws Exception {
        // A mutable list, because the tiered ids are added below.
        List<String> blocks = new ArrayList<>(List.of("draconium_block", "charged_draconium_block", "draconic_block",
                "infused_obsidian", "item_dislocation_inhibitor", "generator", "grinder", "energy_infuser", "diss_enchanter",
                "fusion_crafting_core", "energy_storage_core", "energy_core_stabilizer", "energy_pylon", "creative_rf_source",
                "dislocator_pedestal", "dislocator_receptacle", "potentiometer", "rain_sensor", "flux_gate", "fluid_gate", "particle_generator"));
        // Four kinds times four tiers adds 16 ids, for example "relay_crystal_wyvern".
        for (String tier : List.of("basic", "wyvern", "draconic", "chaotic")) {
            for (String kind : List.of("fusion_crafting_injector_", "relay_crystal_", "direct_crystal_", "wireless_crystal_")) {
                blocks.add(kind + tier);
            }
        }
        for (String id : blocks) {
            assertTrue(DraconicNext.content().blocks.containsKey(id), id);
            // The table must hold exactly one item entry, and that entry must be the block's own
            // item.
            assertEquals(List.of("draconicnext:" + id), items(id).stream().map(drop -> drop.get("name").getAsString()).toList());
        }
    }

    @Test
    void gatesAndTheParticleGeneratorKeepTheirSettings() throws Exception {
        // Each pair holds a block id and the component its drop must copy.
        for (String[] kept : new String[][]{{"flux_gate", "flow_settings"}, {"fluid_gate", "flow_settings"},
                {"particle_generator", "particle_settings"}}) {
            // The first function of the first entry must be copy_components, and its first
            // included component must be this mod's component of that name.
            JsonObject function = items(kept[0]).getFirst().getAsJsonArray("functions").get(0).getAsJsonObject();
            assertEquals("minecraft:copy_components", function.get("function").getAsString());
            String component = function.getAsJsonArray("include").get(0).getAsString();
            assertEquals(DraconicNext.id(kept[1]), Identifier.parse(component));
            assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(Identifier.parse(component)));
        }
    }

    @Test
    void oresDropDustThroughTheDustFunctionAndNeedTheirTool() throws Exception {
        TagKey<Block> pickaxe = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("mineable/pickaxe"));
        TagKey<Block> diamond = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("needs_diamond_tool"));
        for (String ore : List.of("draconium_ore", "nether_draconium_ore", "end_draconium_ore")) {
            List<JsonObject> drops = items(ore);
            // orElseThrow fails the test when an ore has no dust entry.
            JsonObject dust = drops.stream().filter(drop -> drop.get("name").getAsString().equals("draconicnext:draconium_dust"))
                    .findFirst().orElseThrow();
            assertTrue(functions(dust).contains("draconicnext:draconium_dust"));
            // The dust function must be registered, not just named in the table.
            assertTrue(BuiltInRegistries.LOOT_FUNCTION_TYPE.containsKey(DraconicNext.id("draconium_dust")));
            Block block = DraconicNext.content().blocks.get(ore).get();
            assertTrue(block.defaultBlockState().is(pickaxe), ore);
            assertTrue(block.defaultBlockState().is(diamond), ore);
        }
        // The generator acts as a control: it needs a pickaxe but not a diamond tool, so the ore
        // check is not true of every block.
        assertTrue(DraconicNext.content().blocks.get("generator").get().defaultBlockState().is(pickaxe));
        assertFalse(DraconicNext.content().blocks.get("generator").get().defaultBlockState().is(diamond));
    }
}
