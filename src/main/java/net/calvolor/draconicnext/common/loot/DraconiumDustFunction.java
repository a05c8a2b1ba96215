/*
 * Loot function that replaces a dropped stack's count with one worked out by the ore rules from
 * the breaking tool's Fortune level and the loot context's random source. The tool is its only
 * declared context parameter, and when no tool is present the Fortune level is treated as zero.
 */
package net.calvolor.draconicnext.common.loot;

import com.mojang.serialization.MapCodec;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.calvolor.draconicnext.common.DraconicNext;

/** Sets the draconium dust count from the ore rules, using the tool's Fortune level. */
public final class DraconiumDustFunction implements LootItemFunction {
    /**
     * The function has no settings, so a unit codec that always yields this one instance covers
     * both encoding and decoding.
     */
    public static final MapCodec<DraconiumDustFunction> CODEC = MapCodec.unit(new DraconiumDustFunction());

    @Override public MapCodec<DraconiumDustFunction> codec() {
        return CODEC;
    }

    @Override public Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of(LootContextParams.TOOL);
    }

    @Override public ItemStack apply(ItemStack stack, LootContext context) {
        ItemInstance tool = context.getOptionalParameter(LootContextParams.TOOL);
        // Fortune is resolved through the level's registry access, so getOrThrow fails if the
        // enchantment registry has no Fortune entry.
        var fortune = tool == null ? 0 : EnchantmentHelper.getItemEnchantmentLevel(context.getLevel().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE), tool);
        // The count comes only from the ore rules, and the loot random is handed over as a nextInt
        // method reference.
        stack.setCount(DraconicNext.core().oreRules().draconiumDust(fortune, context.getRandom()::nextInt));
        return stack;
    }
}
