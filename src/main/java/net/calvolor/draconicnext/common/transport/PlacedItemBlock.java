/*
 * The block itself stores only FACING, the direction of the block it rests against. The item list
 * lives in the PlacedItemBlockEntity at the same position, and the shape, use and pick-block code
 * each fetch it from the level. getShape turns each slot's centre, as reported by the block
 * entity, into a box through slab. useWithoutItem maps the hit point to a slot through itemAt,
 * then rotates or takes that item on the server. neighborChanged removes the block when the block
 * FACING points at has become air.
 */
package net.calvolor.draconicnext.common.transport;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Up to four items laid on a face; FACING points at the supporting block. The items are drawn by the
 * block entity's renderer. Using an item takes it back, sneak-using it with empty hands turns it, and the
 * block falls apart (dropping its items) when its support is gone.
 */
public final class PlacedItemBlock extends BaseEntityBlock {
    /**
     * Returned by codec(); simpleCodec builds the block from its Properties alone.
     */
    public static final MapCodec<PlacedItemBlock> CODEC = simpleCodec(PlacedItemBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /** Depth off the support face of a flat item and of a block item standing on it. */
    private static final double FLAT = 0.125D, STANDING = 0.375D;

    public PlacedItemBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly registered state rests on the block below until placement sets FACING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN));
    }

    @Override protected MapCodec<PlacedItemBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new PlacedItemBlockEntity(pos, state); }
    /**
     * INVISIBLE means no block model is drawn, so everything visible comes from the block entity's
     * renderer.
     */
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
    /**
     * Rotating and mirroring turn FACING with the structure, so the support side follows the
     * transform.
     */
    @Override protected BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }
    @Override protected BlockState mirror(BlockState state, Mirror mirror) { return state.setValue(FACING, mirror.mirror(state.getValue(FACING))); }

    /** One box per item, as wide as its click area ({@link PlacedItemBlockEntity#itemAt}); block items stand taller. */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction support = state.getValue(FACING);
        // Without a block entity or items, a single centred square is used: half-width 0.375 spans
        // 0.125 to 0.875, and it is 0.125 deep against the support.
        if (!(level.getBlockEntity(pos) instanceof PlacedItemBlockEntity placed) || placed.stacks().isEmpty()) {
            return slab(support, new Vec3(0.5D, 0.5D, 0.5D), 0.375D, FLAT);
        }
        List<ItemStack> stacks = placed.stacks();
        // A lone item gets a box 0.64 wide, and each of several items a box 0.34 wide.
        double radius = stacks.size() == 1 ? 0.32D : 0.17D;
        VoxelShape shape = Shapes.empty();
        for (int slot = 0; slot < stacks.size(); slot++) {
            // Block items stand 0.375 off the face, other items lie 0.125 deep.
            double depth = stacks.get(slot).getItem() instanceof BlockItem ? STANDING : FLAT;
            shape = Shapes.or(shape, slab(support, placed.center(slot), radius, depth));
        }
        return shape;
    }

    /** A square of half-width {@code radius} around {@code centre}, {@code depth} thick against the support face. */
    private static VoxelShape slab(Direction support, Vec3 centre, double radius, double depth) {
        // Start with a cube around the centre; the support axis is overwritten next.
        double[] min = {centre.x - radius, centre.y - radius, centre.z - radius};
        double[] max = {centre.x + radius, centre.y + radius, centre.z + radius};
        // Direction.Axis ordinals X, Y, Z are 0, 1, 2, matching the array indices.
        int normal = support.getAxis().ordinal();
        boolean positive = support.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        // A positive support such as UP puts the slab against the top face (1 - depth to 1); a
        // negative one such as DOWN puts it from 0 to depth, e.g. 0 to 0.125.
        min[normal] = positive ? 1.0D - depth : 0.0D;
        max[normal] = positive ? 1.0D : depth;
        // Clamp to the block cell, e.g. centre x 0.2 with radius 0.32 gives -0.12, which becomes
        // 0.
        for (int axis = 0; axis < 3; axis++) {
            min[axis] = Math.max(0.0D, min[axis]);
            max[axis] = Math.min(1.0D, max[axis]);
        }
        return Shapes.box(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A player who may not interact or build here gets FAIL before any slot lookup.
        if (!level.mayInteract(player, pos) || !player.mayBuild()) return InteractionResult.FAIL;
        if (!(level.getBlockEntity(pos) instanceof PlacedItemBlockEntity placed)) return InteractionResult.PASS;
        // The hit point is made block-local (0 to 1 on each axis) before itemAt maps it to a slot.
        int slot = placed.itemAt(hit.getLocation().subtract(pos.getX(), pos.getY(), pos.getZ()));
        // A negative slot means no item under the hit point, so the click passes on.
        if (slot < 0) return InteractionResult.PASS;
        // The client only reports success; the server below makes the change.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player.isShiftKeyDown()) {
            placed.rotate(slot);
            return InteractionResult.SUCCESS;
        }
        // An empty result still counts as a handled use.
        ItemStack taken = placed.take(slot);
        if (taken.isEmpty()) return InteractionResult.SUCCESS;
        // An empty main hand receives the item; otherwise it goes to the inventory, and if that is
        // full it is dropped at the player.
        if (player.getMainHandItem().isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, taken);
        else if (!player.getInventory().add(taken)) player.drop(taken, false);
        return InteractionResult.SUCCESS;
    }

    /** Pick-block gives the first item laid here. */
    @Override protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Only one of the first stack is given, whatever its count.
        return level.getBlockEntity(pos) instanceof PlacedItemBlockEntity placed && !placed.stacks().isEmpty()
                ? placed.stacks().get(0).copyWithCount(1) : ItemStack.EMPTY;
    }

    // Without its support the block goes; the block entity drops the items as it is removed.
    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, Orientation orientation, boolean moved) {
        // Removal runs on the server only.
        if (level.isClientSide()) return;
        // Only air counts as lost support; any other block at the support position keeps this one
        // in place.
        if (level.getBlockState(pos.relative(state.getValue(FACING))).isAir()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
