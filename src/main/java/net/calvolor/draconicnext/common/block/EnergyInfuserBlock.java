/*
 * Block side of the energy infuser: a low slab whose block entity does the work. Unlike the
 * generator and the pedestal, it installs a ticker on both sides. On the server the ticker runs
 * EnergyInfuserBlockEntity.tick, and on the client it runs ClientEffectHooks.tick on the same
 * block entity. Using the block, with or without an item in hand, is passed to
 * MachineInteractions.interact with the INFUSER menu kind.
 */
package net.calvolor.draconicnext.common.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.menu.MachineMenu;

/**
 * Low altar that charges the item placed on it. The server ticks the charging; the client ticks the
 * spinning item and sparks through {@link ClientEffectHooks}.
 */
public final class EnergyInfuserBlock extends BaseEntityBlock {
    public static final MapCodec<EnergyInfuserBlock> CODEC = simpleCodec(EnergyInfuserBlock::new);
    /**
     * In pixels the shape is a full 16 by 16 footprint, 6 high, so it covers 6/16 of a block.
     */
    private static final VoxelShape SHAPE = box(0.0D, 0.0D, 0.0D, 16.0D, 6.0D, 16.0D);

    public EnergyInfuserBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<EnergyInfuserBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EnergyInfuserBlockEntity(pos, state);
    }

    /**
     * The side is chosen once when the ticker is created, so each lambda always runs on the side
     * it was built for.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns null unless the requested type is the infuser entity type, so
        // other block entity types never get either lambda.
        return createTickerHelper(type, DraconicNext.content().infuserEntity.get(),
                level.isClientSide()
                        ? (tickLevel, tickPos, tickState, infuser) -> ClientEffectHooks.tick(infuser)
                        : (tickLevel, tickPos, tickState, infuser) -> EnergyInfuserBlockEntity.tick(
                                tickLevel, tickPos, tickState, infuser));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The held stack goes to the shared helper unchanged.
        return MachineInteractions.interact(level, pos, player, held, MachineMenu.Kind.INFUSER);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // ItemStack.EMPTY marks this as an empty-hand use for the helper.
        return MachineInteractions.interact(level, pos, player, ItemStack.EMPTY, MachineMenu.Kind.INFUSER);
    }
}
