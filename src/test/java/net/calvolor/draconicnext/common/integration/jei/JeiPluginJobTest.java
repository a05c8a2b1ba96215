/*
 * Checks the JEI plugin through StandinJei once the client has received the recipes. It covers the
 * fusion category and its slot layout built from the recipes synced to the client, and the hiding
 * and return of a recipe when the server drops it and when a reload command brings it back. It
 * also covers how energy items are split into subtypes, the catalysts and info pages, and the
 * Draconium chest's recipe transfer and click areas. shown lists what JEI displays for the fusion
 * type, and ids reduces a list to a set of id strings for comparison regardless of order.
 */
package net.calvolor.draconicnext.common.integration.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.standin.StandinJei;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.PortableEnergyData;
import net.calvolor.draconicnext.common.machines.DraconiumChestMenu;
import net.calvolor.draconicnext.common.machines.client.DraconiumChestScreen;
import net.calvolor.draconicnext.common.recipe.FusionRecipe;
import net.calvolor.draconicnext.common.recipe.FusionRecipesPayload;
import net.calvolor.draconicnext.common.recipe.SyncedFusionRecipes;
import net.calvolor.draconicnext.fabric.TestServer;
import net.fabricmc.loader.impl.standin.StandinServer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JEI: the fusion category with the synced recipes, subtypes, info pages, catalysts, GUI handlers, chest-grid transfer. */
class JeiPluginJobTest {
    private StandinJei jei;

    @BeforeEach
    void setUp() {
        // JEI starts on the client's first tick, once it has received the recipes.
        if (StandinJei.get() == null) TestServer.tick(1);
        jei = StandinJei.get();
        assertNotNull(jei, "a client start hands the jei_mod_plugin entrypoint to JEI");
    }

    private static Item item(String id) {
        return DraconicNext.content().items.get(id).get();
    }

    private List<RecipeHolder<FusionRecipe>> shown() {
        // The recipes that JEI's runtime displays for the fusion type, read afresh on each call.
        return jei.runtime().getRecipeManager().shown(FusionRecipeCategory.TYPE);
    }

    private static Set<String> ids(List<RecipeHolder<FusionRecipe>> recipes) {
        // As a set, order and duplicates drop out, which is why the return test at 548 counts the
        // capacitor recipe separately.
        return recipes.stream().map(r -> r.id().identifier().toString()).collect(Collectors.toSet());
    }

    @Test
    void theFusionCategoryListsTheSyncedRecipes() {
        IRecipeCategory<RecipeHolder<FusionRecipe>> category = jei.category(FusionRecipeCategory.TYPE);
        assertNotNull(category);
        assertEquals(DraconicNext.id("fusion"), category.getRecipeType().getUid());
        assertFalse(SyncedFusionRecipes.get().isEmpty());
        // The synced recipes and the ones JEI shows must have the same ids.
        assertEquals(ids(SyncedFusionRecipes.get()), ids(shown()));

        RecipeHolder<FusionRecipe> capacitor = shown().stream()
                .filter(r -> r.id().identifier().equals(DraconicNext.id("draconic_capacitor"))).findFirst().orElseThrow();
        IRecipeLayoutBuilder layout = jei.layout(FusionRecipeCategory.TYPE, capacitor);
        List<IRecipeSlotBuilder> slots = layout.slots();
        // Six slots: the catalyst, the result and four injector ingredients.
        assertEquals(2 + 4, slots.size(), "catalyst, result and the 4 injector ingredients");
        // Slot 0 holds the wyvern capacitor catalyst, slot 1 is the draconic capacitor output and
        // slot 2 starts the injector ingredients with the awakened core.
        assertEquals("catalyst", slots.get(0).name());
        assertEquals(item("wyvern_capacitor"), slots.get(0).stacks().getFirst().getItem());
        assertTrue(slots.get(1).output());
        assertEquals(item("draconic_capacitor"), slots.get(1).stacks().getFirst().getItem());
        assertEquals(item("awakened_core"), slots.get(2).stacks().getFirst().getItem());
    }

    @Test
    void aRecipeTheServerDropsIsHiddenAndReturnsOnce() {
        StandinServer server = TestServer.get();
        var all = List.copyOf(server.getRecipeManager().getRecipes());
        // The server's recipes are replaced by the same list less draconic_capacitor.
        server.getRecipeManager().replaceRecipes(all.stream()
                .filter(r -> !r.id().identifier().equals(DraconicNext.id("draconic_capacitor"))).toList());
        // The fusion payload is sent again so the client sees the shorter list.
        FusionRecipesPayload.send(TestServer.player());
        TestServer.tick(1); // the client handles what it receives on its tick
        assertFalse(ids(shown()).contains("draconicnext:draconic_capacitor"));

        // The command reports 1 and restores the recipe on the client.
        assertEquals(1, server.runCommand("de_reload_custom_fusion"));
        TestServer.tick(1);
        // Exactly one copy comes back; a duplicate would be hidden by the id set on the next line.
        assertEquals(1, shown().stream().filter(r -> r.id().identifier().equals(DraconicNext.id("draconic_capacitor"))).count());
        assertEquals(ids(SyncedFusionRecipes.get()), ids(shown()));
    }

    @Test
    void energyItemsAreToldApartByChargeOutsideRecipes() {
        ISubtypeInterpreter<ItemStack> subtypes = jei.subtypes().interpreters().get(item("wyvern_capacitor"));
        assertNotNull(subtypes);
        ItemStack empty = new ItemStack(item("wyvern_capacitor"));
        ItemStack charged = empty.copy();
        // A copy holding 5000 energy in the portable energy component.
        charged.set(DraconicNext.content().portableEnergy.get(), new PortableEnergyData(5000, 0, 0));
        // For ingredients, charge matters: an empty and a charged capacitor give different subtype
        // data, while two empty ones give the same.
        assertNotEquals(subtypes.getSubtypeData(empty, UidContext.Ingredient), subtypes.getSubtypeData(charged, UidContext.Ingredient));
        assertEquals(subtypes.getSubtypeData(empty.copy(), UidContext.Ingredient), subtypes.getSubtypeData(empty, UidContext.Ingredient));
        // In recipe context there is no subtype data, so recipes match a capacitor whatever its
        // charge.
        assertNull(subtypes.getSubtypeData(charged, UidContext.Recipe));
        assertNull(jei.subtypes().interpreters().get(item("draconium_ingot")), "only energy items have subtypes");
    }

    @Test
    void catalystsAndInfoPagesNameRegisteredItems() {
        // List equality checks order too: the fusion core first, then the injectors from basic to
        // chaotic.
        assertEquals(List.of(item("fusion_crafting_core"), item("fusion_crafting_injector_basic"),
                        item("fusion_crafting_injector_wyvern"), item("fusion_crafting_injector_draconic"),
                        item("fusion_crafting_injector_chaotic")),
                jei.catalysts().stations(FusionRecipeCategory.TYPE));
        // The chest is a station for both crafting and smelting.
        assertEquals(List.of(item("draconium_chest")), jei.catalysts().stations(RecipeTypes.CRAFTING));
        assertEquals(List.of(item("draconium_chest")), jei.catalysts().stations(RecipeTypes.SMELTING));
        // Every one of the 15 topics found its items (a topic without items is left out).
        assertEquals(15, jei.recipes().infoPages().size());
    }

    @Test
    void theChestTransferFillsTheCraftingGridFromStorageAndInventory() {
        // The first transfer handler must be the one for the Draconium chest menu.
        IRecipeTransferInfo<?, ?> info = jei.transfers().handlers().getFirst();
        assertEquals(DraconiumChestMenu.class, info.getContainerClass());
        @SuppressWarnings("unchecked")
        var transfer = (IRecipeTransferInfo<DraconiumChestMenu, Object>) info;
        Inventory inventory = TestServer.player().getInventory();
        DraconiumChestMenu menu = new DraconiumChestMenu(0, inventory);
        // The nine grid slots are all backed by a CraftingContainer.
        List<Slot> grid = transfer.getRecipeSlots(menu, null);
        assertEquals(9, grid.size());
        grid.forEach(slot -> assertInstanceOf(CraftingContainer.class, slot.container));
        List<Slot> from = transfer.getInventorySlots(menu, null);
        // The transfer takes from 296 slots, 260 that are not the player's plus the 36 of the
        // player's inventory, and none of them are grid slots.
        assertEquals(260 + 36, from.size());
        assertEquals(36, from.stream().filter(slot -> slot.container == inventory).count());
        assertTrue(from.stream().noneMatch(grid::contains));
        // The chest screen has two click areas.
        assertEquals(2, jei.guiHandlers().clickAreas(DraconiumChestScreen.class).size());
    }
}
