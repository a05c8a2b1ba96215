/*
 * Ore block that spawns extra experience when broken, on top of whatever the base block spawns.
 * The experience drops only when the break allows experience and the tool has no Silk Touch. The
 * amount comes from the ore rules, which receive the tool's Fortune level and the level's random
 * source.
 */
package net.calvolor.draconicnext.common.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.calvolor.draconicnext.common.DraconicNext;

public final class DraconiumOreBlock extends Block {
    /**
     * The codec rebuilds the block from its properties alone.
     */
    public static final MapCodec<DraconiumOreBlock> CODEC = simpleCodec(DraconiumOreBlock::new);

    public DraconiumOreBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<DraconiumOreBlock> codec() {
        return CODEC;
    }

    @Override
    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
        super.spawnAfterBreak(state, level, pos, tool, dropExperience);
        var enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // An enchantment level of 0 means the tool lacks Silk Touch.
        if (dropExperience && EnchantmentHelper.getItemEnchantmentLevel(enchantments.getOrThrow(Enchantments.SILK_TOUCH), tool) == 0) {
            int fortune = EnchantmentHelper.getItemEnchantmentLevel(enchantments.getOrThrow(Enchantments.FORTUNE), tool);
            // nextInt is passed as a function, so the rules draw their random numbers from the
            // level's generator.
            popExperience(level, pos, DraconicNext.core().oreRules().draconiumExperience(fortune, level.getRandom()::nextInt));
        }
    }
}
