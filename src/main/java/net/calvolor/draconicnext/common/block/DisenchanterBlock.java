/*
 * Block side of the disenchanter. Placing the block creates its own DisenchanterBlockEntity. Every
 * use, with or without an item in hand, goes to MachineInteractions.interact tagged with the
 * DISENCHANTER menu kind, so all interaction behaviour lives in that shared helper. No ticker is
 * overridden, so BaseEntityBlock's default applies.
 */
package net.calvolor.draconicnext.common.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.calvolor.draconicnext.common.menu.MachineMenu;

/**
 * Moves one chosen enchantment from the item in its first slot onto a book. Use opens its menu, whose
 * buttons do the extraction; sneak-use with an empty hand takes the item back out.
 */
public final class DisenchanterBlock extends BaseEntityBlock {
    /**
     * simpleCodec builds the block from its properties alone, because the block carries no other
     * fields.
     */
    public static final MapCodec<DisenchanterBlock> CODEC = simpleCodec(DisenchanterBlock::new);

    public DisenchanterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<DisenchanterBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DisenchanterBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The held stack is passed on as is, so the helper decides what an item in hand means.
        return MachineInteractions.interact(level, pos, player, held, MachineMenu.Kind.DISENCHANTER);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // ItemStack.EMPTY stands in for the hand, so the helper treats this as an empty-hand use.
        return MachineInteractions.interact(level, pos, player, ItemStack.EMPTY, MachineMenu.Kind.DISENCHANTER);
    }
}
