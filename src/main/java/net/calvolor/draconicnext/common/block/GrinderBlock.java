/*
 * Defines the grinder as a block whose state holds a horizontal facing and an on/off flag, while
 * its ticking and player interaction are handed to other classes. Placement picks FACING, and
 * rotate and mirror keep it consistent when the block is transformed. newBlockEntity creates the
 * GrinderBlockEntity that holds the machine's data, and getTicker attaches that entity's static
 * tick on the server side only. Both use paths, with or without an item in hand, reach the same
 * MachineInteractions entry with the GRINDER menu kind, so a click behaves alike either way.
 */
package net.calvolor.draconicnext.common.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.menu.MachineMenu;

/**
 * Kills the mobs in a box in front of it. FACING is horizontal (the kill box spreads to both sides of
 * it) and turned towards the player who placed it; ACTIVE shows that it is running.
 */
public final class GrinderBlock extends BaseEntityBlock {
    /**
     * HORIZONTAL_FACING allows only the four compass directions, so a vertical facing can never be
     * stored.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Block state data and models refer to this property by the name given here.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * simpleCodec builds the codec from the Properties constructor; codec() has to return this
     * same instance.
     */
    public static final MapCodec<GrinderBlock> CODEC = simpleCodec(GrinderBlock::new);

    public GrinderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Any state that placement does not set starts out facing NORTH and inactive.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<GrinderBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is the way the player is looking, so its opposite turns the front
        // towards them. For example, a player looking south places a grinder with FACING north.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns (NORTH under CLOCKWISE_90 becomes EAST); ACTIVE is carried over
        // unchanged.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirror.getRotation gives a 180-degree turn when the facing lies on the mirrored axis and
        // no turn otherwise, so the mirror can reuse rotate.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed grinder gets its own entity at its position.
        return new GrinderBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // On the client no ticker is returned, so the machine logic runs only on the server.
        // createTickerHelper also yields null when the type is not the registered grinder entity
        // type.
        return level.isClientSide() ? null : createTickerHelper(type, DraconicNext.content().grinderEntity.get(),
                (tickLevel, tickPos, tickState, machine) -> GrinderBlockEntity.tick(
                        tickLevel, tickPos, tickState, machine));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The held stack is passed on so the shared handler can react to it.
        return MachineInteractions.interact(level, pos, player, held, MachineMenu.Kind.GRINDER);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // With an empty hand the handler receives ItemStack.EMPTY in place of a stack.
        return MachineInteractions.interact(level, pos, player, ItemStack.EMPTY, MachineMenu.Kind.GRINDER);
    }
}
