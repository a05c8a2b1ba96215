/*
 * Tests the crafting recipe that copies dislocator destinations between two stacks. The stacks sit
 * in slots 0 and 1 of the player's own inventory crafting grid. Helpers build plain and advanced
 * dislocators, find the matching crafting recipe through the level's recipe access and assemble
 * its result. The tests then compare destination components, entry order and what is left in the
 * grid after the result is taken. Each lookup clears the grid first, so it sees only the two
 * stacks it was given.
 */
package net.calvolor.draconicnext.common.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.DislocatorDestination;
import net.calvolor.draconicnext.fabric.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Cloning a dislocator's destinations in the crafting grid (DislocatorCloneRecipe). */
class DislocatorCloneJobTest {
    /**
     * Base x coordinate for the position the plain dislocator is bound to.
     */
    private static final int X = 200000;
    private ServerLevel level;
    private ServerPlayer player;
    /**
     * The player's own inventory crafting slots, which the recipe lookups read.
     */
    private CraftingContainer grid;

    @BeforeEach
    void setUp() {
        level = TestServer.get().overworld();
        player = TestServer.player();
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        // Closing any menu left open by an earlier test keeps the grid below tied to the player's
        // inventory menu.
        player.closeContainer();
        grid = player.inventoryMenu.getCraftSlots();
        grid.clearContent();
    }

    private static Item item(String id) {
        // Looks up the item registered under the mod's namespace for the given path.
        return BuiltInRegistries.ITEM.getValue(DraconicNext.id(id));
    }

    private static DislocatorDestination destination(double x) {
        // Overworld destinations that differ only in x, so the tests tell them apart by that one
        // number.
        return new DislocatorDestination(Level.OVERWORLD, x, 100, 0, 0, 0);
    }

    private static DislocatorDestination destinationOf(ItemStack stack) {
        // Reads the destination component, which is null when the stack has none.
        return stack.get(DraconicNext.content().dislocatorDestination.get());
    }

    /**
     * Builds an advanced dislocator whose entries are named D0, D1 and so on in argument order;
     * with no arguments its list is empty.
     */
    private static ItemStack advanced(DislocatorDestination... destinations) {
        ItemStack stack = new ItemStack(item("dislocator_advanced"));
        List<AdvancedDislocatorData.Entry> entries = new java.util.ArrayList<>();
        for (int i = 0; i < destinations.length; i++) entries.add(new AdvancedDislocatorData.Entry("D" + i, destinations[i], false));
        AdvancedDislocatorItem.setData(stack, AdvancedDislocatorData.EMPTY.withDestinations(entries));
        return stack;
    }

    private Optional<RecipeHolder<CraftingRecipe>> recipe(ItemStack first, ItemStack second) {
        // Clearing first keeps stacks from an earlier lookup out of the match; an empty Optional
        // means no recipe fits.
        grid.clearContent();
        grid.setItem(0, first);
        grid.setItem(1, second);
        return level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, grid.asCraftInput(), level);
    }

    private ItemStack craft(ItemStack first, ItemStack second) {
        // Assembles the result without taking it, so the grid is unchanged; an empty stack stands
        // for no matching recipe.
        return recipe(first, second).map(holder -> holder.value().assemble(grid.asCraftInput())).orElse(ItemStack.EMPTY);
    }

    @Test
    void craftingCopiesTheBoundDestinationAndGivesTheSourceBack() {
        player.snapTo(X + 12.5, 100, 800.5);
        ItemStack source = new ItemStack(item("dislocator"));
        player.setItemInHand(InteractionHand.MAIN_HAND, source);
        // Sneak-use binds the dislocator to the player's current position, which the next
        // assertion checks by its x.
        player.setShiftKeyDown(true);
        source.getItem().use(level, player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        assertEquals(X + 12.5, destinationOf(source).x());

        // A copy goes into the grid so the original source stays available for comparing
        // destinations later.
        RecipeHolder<CraftingRecipe> holder = recipe(source.copy(), new ItemStack(item("dislocator"))).orElseThrow();
        assertEquals(DraconicNext.id("dislocator_clone"), holder.id().identifier());
        ItemStack copy = holder.value().assemble(grid.asCraftInput());
        assertEquals(item("dislocator"), copy.getItem());
        assertEquals(destinationOf(source), destinationOf(copy));

        // Taking the result through a ResultSlot runs the grid's consume-and-remainder step, which
        // decides what stays behind.
        new ResultSlot(player, grid, new ResultContainer(), 0, 0, 0).onTake(player, copy);
        assertEquals(destinationOf(source), destinationOf(grid.getItem(0)), "the source stays in the grid");
        assertTrue(grid.getItem(1).isEmpty(), "the blank is used up");
    }

    @Test
    void anAdvancedTargetGainsTheNewDestinationsAndAPlainTargetTheSelectedOne() {
        // The second stack is the target: its destinations [2, 3] come first, then the first
        // stack's new ones; 2 is already there, so only 1 is appended.
        ItemStack merged = craft(advanced(destination(1), destination(2)), advanced(destination(2), destination(3)));
        assertEquals(List.of(destination(2), destination(3), destination(1)),
                AdvancedDislocatorItem.data(merged).destinations().stream().map(AdvancedDislocatorData.Entry::destination).toList());

        ItemStack plain = new ItemStack(item("dislocator"));
        plain.set(DraconicNext.content().dislocatorDestination.get(), destination(7));
        // A plain dislocator's destination 7 becomes the first entry of a blank advanced
        // dislocator.
        ItemStack added = craft(plain, new ItemStack(item("dislocator_advanced")));
        assertEquals(destination(7), AdvancedDislocatorItem.data(added).destinations().getFirst().destination());

        // From an advanced source to a plain blank, the selected entry is copied; with nothing
        // else set that is the first one, destination 4.
        ItemStack selected = craft(advanced(destination(4), destination(5)).copy(), new ItemStack(item("dislocator")));
        assertEquals(destination(4), destinationOf(selected));
    }

    @Test
    void nothingIsMadeWithoutTwoCopyableDislocatorsOrADestination() {
        assertTrue(craft(new ItemStack(item("dislocator")), new ItemStack(item("dislocator"))).isEmpty(), "no destination to copy");
        assertTrue(craft(advanced(), new ItemStack(item("dislocator_advanced"))).isEmpty(), "no destination to copy");
        // Bound dislocators are refused at recipe lookup, not just by producing an empty result.
        assertTrue(recipe(new ItemStack(item("dislocator_bound")), new ItemStack(item("dislocator"))).isEmpty(), "bound dislocators are not copied");
        assertTrue(recipe(advanced(destination(1)), ItemStack.EMPTY).isEmpty(), "a target is needed");
    }
}
