/*
 * Runs a three-slot machine that moves one chosen enchantment from an enchanted item onto a book.
 * Slot 0 holds the enchanted item, slot 1 holds plain books and slot 2 receives the finished
 * enchanted book. extract checks the player, the slots and the enchantment, then charges
 * experience levels, rewrites the item and fills slot 2 before signalling the inventory change.
 * extract reuses canPlaceItem to validate the input, so an item that would be refused on insertion
 * cannot be stripped either.
 */
package net.calvolor.draconicnext.common.block;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.calvolor.draconicnext.common.DraconicNext;

public final class DisenchanterBlockEntity extends MachineInventory {
    public static final TagKey<Item> BLACKLIST = TagKey.create(Registries.ITEM, DraconicNext.id("disenchanter_blacklist"));

    public DisenchanterBlockEntity(BlockPos pos, BlockState state) {
        super(DraconicNext.content().disenchanterEntity.get(), pos, state, 3);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == 0) {
            // Slot 0 takes only stacks with a non-empty enchantment component that are outside the
            // BLACKLIST tag and whose registry namespace is not "tconstruct". A missing component
            // counts as empty.
            return !stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty()
                    && !stack.is(BLACKLIST)
                    && !BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("tconstruct");
        }
        // Slot 1 takes only books, and every other index rejects all stacks, so the output slot 2
        // can never be filled by insertion.
        return slot == 1 && stack.is(Items.BOOK);
    }

    public static boolean extractable(Holder<Enchantment> enchantment) {
        // Curses are never extracted, so extract returns false for any enchantment in the curse
        // tag.
        return !enchantment.is(EnchantmentTags.CURSE);
    }

    public static int cost(Holder<Enchantment> enchantment, int level, double multiplier) {
        // A negative anvil cost is clamped to zero before the machine rules combine it with the
        // level and the configured multiplier.
        return DraconicNext.core().machineRules().disenchantCost(level, Math.max(0, enchantment.value().getAnvilCost()), multiplier);
    }

    /**
     * enchantmentId is the enchantment's numeric id in this level's enchantment registry. Returns
     * true only after the book is made and the item is rewritten.
     */
    public boolean extract(ServerPlayer player, int enchantmentId) {
        if (level == null || player.level() != level || !player.mayBuild() || !stillValid(player) || !level.mayInteract(player, worldPosition)) return false;
        ItemStack input = getItem(0);
        ItemStack books = getItem(1);
        // The output slot must be empty, so each book has to be taken out before the next
        // extraction.
        if (!canPlaceItem(0, input) || !books.is(Items.BOOK) || !getItem(2).isEmpty()) return false;
        ItemEnchantments enchantments = input.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        var registry = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // An id that matches no enchantment on the item leaves chosen null, and the method returns
        // false.
        Holder<Enchantment> chosen = enchantments.keySet().stream()
                .filter(holder -> registry.getId(holder.value()) == enchantmentId)
                .findFirst().orElse(null);
        if (chosen == null || !extractable(chosen)) return false;
        int enchantmentLevel = enchantments.getLevel(chosen);
        int cost = cost(chosen, enchantmentLevel, DraconicNext.config().tweaks().disenchanterCostMultiplier());
        // Creative players skip both this level check and the deduction below.
        if (!player.getAbilities().instabuild && player.experienceLevel < cost) {
            if (player.connection != null) {
                player.sendSystemMessage(Component.translatable("chat.dissEnchanter.notEnoughLevels.msg", cost).withStyle(ChatFormatting.RED));
            }
            return false;
        }
        // The changes are made on a copy, so slot 0 keeps the original stack until setItem
        // replaces it.
        ItemStack remaining = input.copy();
        ItemStack book = EnchantmentHelper.createBook(new EnchantmentInstance(chosen, enchantmentLevel));
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(enchantments);
        mutable.removeIf(chosen::equals);
        ItemEnchantments left = mutable.toImmutable();
        remaining.set(DataComponents.ENCHANTMENTS, left);
        // The new repair cost comes from the old one, with a negative value treated as zero, and
        // from the number of enchantments left.
        remaining.set(DataComponents.REPAIR_COST, DraconicNext.core().machineRules().strippedRepairCost(
                Math.max(0, input.getOrDefault(DataComponents.REPAIR_COST, 0)),
                left.size()));
        // Levels are taken only after every check has passed, so a failed extraction never costs
        // experience.
        if (!player.getAbilities().instabuild) player.giveExperienceLevels(-cost);
        books.shrink(1);
        setItem(0, remaining);
        setItem(2, book);
        inventoryChanged();
        return true;
    }
}
