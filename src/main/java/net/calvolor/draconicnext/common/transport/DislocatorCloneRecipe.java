/*
 * Crafting recipe that takes exactly two Dislocators, neither of them bound, and outputs a copy of
 * the second one with the first one's destinations added. The source's destinations go into a
 * list: all of an advanced source's entries, or the single stored destination wrapped as an entry
 * named Copied. An advanced target merges that list into its own, and a plain target takes one
 * destination. getRemainingItems gives back one copy of the first slot, so the source survives
 * crafting while the target is used up.
 */
package net.calvolor.draconicnext.common.transport;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.DislocatorDestination;
import net.calvolor.draconicnext.common.item.DislocatorItem;

/**
 * Copies the destinations of the Dislocator in the first slot onto the Dislocator
 * in the second slot. Advanced targets receive every new destination; plain
 * targets take the source's selected destination. The source is returned.
 */
public final class DislocatorCloneRecipe extends CustomRecipe {
    /**
     * One shared instance; both unit codecs always decode to it, so the recipe has no data fields.
     */
    public static final DislocatorCloneRecipe INSTANCE = new DislocatorCloneRecipe();
    public static final RecipeSerializer<DislocatorCloneRecipe> SERIALIZER = new RecipeSerializer<>(MapCodec.unit(INSTANCE), StreamCodec.unit(INSTANCE));
    private static final String COPY_NAME = "Copied";
    private DislocatorCloneRecipe() {}

    /**
     * Bound Dislocators are DislocatorItems too, but they are excluded from both slots.
     */
    private static boolean copyable(ItemStack stack) { return stack.getItem() instanceof DislocatorItem && !(stack.getItem() instanceof BoundDislocatorItem); }

    /**
     * Input positions 0 and 1 must both hold copyable items, so the two ingredients must take the
     * first two positions of the input.
     */
    @Override public boolean matches(CraftingInput input, Level level) { return input.ingredientCount() == 2 && input.size() >= 2 && copyable(input.getItem(0)) && copyable(input.getItem(1)); }

    @Override public ItemStack assemble(CraftingInput input) {
        // Repeats the matches checks, so an input that does not match gives an empty result.
        if (input.ingredientCount() != 2 || input.size() < 2) return ItemStack.EMPTY;
        ItemStack source = input.getItem(0);
        ItemStack target = input.getItem(1);
        if (!copyable(source) || !copyable(target)) return ItemStack.EMPTY;
        List<AdvancedDislocatorData.Entry> entries = new ArrayList<>();
        DislocatorDestination single;
        if (source.getItem() instanceof AdvancedDislocatorItem) {
            AdvancedDislocatorData data = AdvancedDislocatorItem.data(source);
            entries.addAll(data.destinations());
            // single is the source's selected destination, or null when nothing is selected; only
            // plain targets use it.
            single = data.selectedEntry() == null ? null : data.selectedEntry().destination();
        } else {
            single = source.get(DraconicNext.content().dislocatorDestination.get());
            if (single != null) entries.add(new AdvancedDislocatorData.Entry(COPY_NAME, single, false));
        }
        ItemStack output = target.copyWithCount(1);
        if (target.getItem() instanceof AdvancedDislocatorItem) {
            // An advanced target with nothing to add gives no output rather than an unchanged
            // copy.
            if (entries.isEmpty()) return ItemStack.EMPTY;
            AdvancedDislocatorData data = AdvancedDislocatorItem.data(output);
            List<AdvancedDislocatorData.Entry> merged = new ArrayList<>(data.destinations());
            for (var entry : entries) {
                // Entries are compared by destination alone, so a source entry whose destination
                // already exists under another name is dropped. Example: target A, B and source B,
                // C merge to A, B, C.
                boolean present = merged.stream().anyMatch(existing -> existing.destination().equals(entry.destination()));
                // Once merged reaches MAX_DESTINATIONS, the remaining source entries are left out;
                // the target's existing entries are never removed.
                if (!present && merged.size() < AdvancedDislocatorData.MAX_DESTINATIONS) merged.add(entry);
            }
            AdvancedDislocatorItem.setData(output, data.withDestinations(merged));
        } else {
            if (single == null) return ItemStack.EMPTY;
            output.set(DraconicNext.content().dislocatorDestination.get(), single);
        }
        return output;
    }

    @Override public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        // Only slot 0 returns an item, one of it; the target slot leaves nothing.
        if (input.size() > 0 && !input.getItem(0).isEmpty()) remaining.set(0, input.getItem(0).copyWithCount(1));
        return remaining;
    }

    @Override public RecipeSerializer<DislocatorCloneRecipe> getSerializer() { return SERIALIZER; }
}
