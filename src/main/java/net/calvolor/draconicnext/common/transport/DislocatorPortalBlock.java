package net.calvolor.draconicnext.common.transport;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * One cell of the portal plane a dislocator receptacle fills. AXIS is the plane's normal, so a horizontal
 * portal has AXIS Y. Entities inside are handed to the owning receptacle, which sends them on; a broken
 * frame closes the whole portal, and a cell whose receptacle is gone removes itself.
 */
public final class DislocatorPortalBlock extends BaseEntityBlock {
    public static final MapCodec<DislocatorPortalBlock> CODEC = simpleCodec(DislocatorPortalBlock::new);
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;
    private static final VoxelShape X_SHAPE = box(6.0D, 0.0D, 0.0D, 10.0D, 16.0D, 16.0D);
    private static final VoxelShape Y_SHAPE = box(0.0D, 6.0D, 0.0D, 16.0D, 10.0D, 16.0D);
    private static final VoxelShape Z_SHAPE = box(0.0D, 0.0D, 6.0D, 16.0D, 16.0D, 10.0D);

    public DislocatorPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override protected MapCodec<DislocatorPortalBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AXIS); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new DislocatorPortalBlockEntity(pos, state); }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(AXIS)) {
            case X -> X_SHAPE;
            case Y -> Y_SHAPE;
            case Z -> Z_SHAPE;
        };
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        if (rotation != Rotation.CLOCKWISE_90 && rotation != Rotation.COUNTERCLOCKWISE_90) return state;
        return switch (state.getValue(AXIS)) {
            case X -> state.setValue(AXIS, Direction.Axis.Z);
            case Z -> state.setValue(AXIS, Direction.Axis.X);
            case Y -> state;
        };
    }

    /** Particles only: the server side has nothing to tick, the receptacle runs the portal. */
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? createTickerHelper(type, TransportContent.get().portalEntity.get(), (lvl, pos, blockState, blockEntity) -> DislocatorPortalBlockEntity.clientTick(lvl, pos, blockState, blockEntity)) : null;
    }

    /** The receptacle owning this cell, if it is loaded. */
    private static DislocatorReceptacleBlockEntity receptacle(Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof DislocatorPortalBlockEntity portal)) return null;
        BlockPos master = portal.master();
        if (master == null || !level.isLoaded(master)) return null;
        return level.getBlockEntity(master) instanceof DislocatorReceptacleBlockEntity receptacle ? receptacle : null;
    }

    // Riders are sent with their vehicle, so only the root of a stack is queued.
    @Override protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean intersects) {
        if (level.isClientSide() || entity.isPassenger() || entity.isSpectator()) return;
        var receptacle = receptacle(level, pos);
        if (receptacle != null) receptacle.handleEntity(entity);
    }

    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, Orientation orientation, boolean moved) {
        if (level.isClientSide()) return;
        if (!(level.getBlockEntity(pos) instanceof DislocatorPortalBlockEntity portal)) return;
        BlockPos master = portal.master();
        // An unloaded receptacle keeps its portal; it will be checked when it loads.
        if (master != null && !level.isLoaded(master)) return;
        var receptacle = receptacle(level, pos);
        if (receptacle == null || !receptacle.active()) {
            // An orphaned cell removes itself; the update spreads to the rest of the plane.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        } else if (!framed(level, pos, state.getValue(AXIS))) {
            receptacle.extinguish();
        }
    }

    /** Every in-plane neighbour is still portal, frame or a receptacle. */
    private static boolean framed(Level level, BlockPos pos, Direction.Axis normal) {
        var frame = DraconicNext.content().blocks.get("infused_obsidian").get();
        for (Direction direction : Direction.values()) {
            if (direction.getAxis() == normal) continue;
            BlockPos next = pos.relative(direction);
            if (!level.isLoaded(next)) continue;
            var neighbour = level.getBlockState(next);
            if (!(neighbour.getBlock() instanceof DislocatorPortalBlock) && !neighbour.is(frame)
                    && !(neighbour.getBlock() instanceof DislocatorReceptacleBlock)) return false;
        }
        return true;
    }
}
