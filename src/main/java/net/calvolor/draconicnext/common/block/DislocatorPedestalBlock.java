/*
 * Pedestal block that holds one item in slot 0 of its block entity, turned to one of sixteen
 * ROTATION steps. Item use only stores a dislocator when the slot is empty; every other item use
 * falls through to the empty-hand path. That path checks permissions, then either returns the
 * stored stack (sneaking) or, on the server, asks the stored DislocatorItem for a PEDESTAL trip
 * and notifies the block entity when a trip happens. Ticking runs only on the server.
 */
package net.calvolor.draconicnext.common.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.calvolor.draconicnext.api.transport.TransportRules;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.DislocatorItem;

/**
 * Stand for one dislocator, shown turned to ROTATION (set from the placer's yaw, like a sign). Using it
 * with a dislocator puts it on the stand, sneak-use with an empty hand takes it back, and a plain use
 * sends the player where the stored dislocator points (a pedestal trip: one charge, never the last).
 */
public final class DislocatorPedestalBlock extends BaseEntityBlock {
    /**
     * ROTATION_16 holds values 0 to 15, each step being a sixteenth of a turn.
     */
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;
    public static final MapCodec<DislocatorPedestalBlock> CODEC = simpleCodec(DislocatorPedestalBlock::new);
    /**
     * In pixels this is a column 8 wide, 8 deep and 15 tall, centred on the block, so it stops one
     * pixel short of the block top.
     */
    private static final VoxelShape SHAPE = box(4.0D, 0.0D, 4.0D, 12.0D, 15.0D, 12.0D);

    public DislocatorPedestalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts at step 0; placement overrides this.
        registerDefaultState(stateDefinition.any().setValue(ROTATION, 0));
    }

    @Override
    protected MapCodec<DislocatorPedestalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ROTATION);
    }

    /**
     * Adding 180 turns the player's yaw to face back at them, and adding 0.5 before flooring
     * rounds to the nearest step. For example, yaw 0 gives 180 / 22.5 + 0.5 = 8.5, so step 8. Yaw
     * 175 gives 16.28, floored to 16, and the mask "& 15" wraps it to 0.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Sixteen steps of 22.5 degrees, facing the player.
        return defaultBlockState().setValue(ROTATION, Mth.floor((context.getRotation() + 180.0F) / 22.5F + 0.5F) & 15);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // The rotation turns the step within 16 positions; for example, a clockwise quarter turn
        // moves step 2 to step 6.
        return state.setValue(ROTATION, rotation.rotate(state.getValue(ROTATION), 16));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring reflects the step within the same 16 positions so that the shown facing stays
        // consistent with the structure.
        return state.setValue(ROTATION, mirror.mirror(state.getValue(ROTATION), 16));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DislocatorPedestalBlockEntity(pos, state);
    }

    /**
     * createTickerHelper yields no ticker when the requested type is not the pedestal entity type.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Recharging is the server's business; the block entity's tick does not check the side itself.
        return level.isClientSide() ? null : createTickerHelper(type, DraconicNext.content().pedestalEntity.get(),
                (tickLevel, tickPos, tickState, pedestal) -> DislocatorPedestalBlockEntity.tick(
                        tickLevel, tickPos, tickState, pedestal));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // A non-dislocator item, a missing block entity or a filled slot all return
        // TRY_WITH_EMPTY_HAND, which lets the game retry the use as useWithoutItem. So using a
        // filled pedestal while holding something still reaches the sneak or trip logic.
        if (!(held.getItem() instanceof DislocatorItem)
                || !(level.getBlockEntity(pos) instanceof DislocatorPedestalBlockEntity pedestal)
                || !pedestal.getItem(0).isEmpty())
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        // Moves the held dislocator into slot 0 of the pedestal.
        return MachineInteractions.transfer(level, pos, player, held, 0);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // This permission check runs before any other branch, so a player without rights can
        // neither take the item nor travel.
        if (!level.mayInteract(player, pos) || !player.mayBuild())
            return InteractionResult.FAIL;
        // PASS lets the use go on to other handlers when there is no pedestal entity or nothing is
        // stored.
        if (!(level.getBlockEntity(pos) instanceof DislocatorPedestalBlockEntity pedestal))
            return InteractionResult.PASS;
        ItemStack stored = pedestal.getItem(0);
        if (stored.isEmpty())
            return InteractionResult.PASS;
        // Sneaking returns the stored stack through the same slot transfer helper, with an empty
        // hand as the source.
        if (player.isShiftKeyDown())
            return MachineInteractions.transfer(level, pos, player, ItemStack.EMPTY, 0);
        // A trip is attempted only on the server and only for a stored DislocatorItem. A non-null
        // result from dislocate means the stored stack changed, so the pedestal is told about it.
        if (player instanceof ServerPlayer serverPlayer && stored.getItem() instanceof DislocatorItem dislocator
                && dislocator.dislocate(stored, serverPlayer, serverPlayer, null, TransportRules.Use.PEDESTAL, true) != null)
            pedestal.inventoryChanged();
        // SUCCESS is returned whether or not a trip happened, and on the client too, where no trip
        // is attempted.
        return InteractionResult.SUCCESS;
    }
}
