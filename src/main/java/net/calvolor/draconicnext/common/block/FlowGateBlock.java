/*
 * Block side of a gate that passes either energy or fluid. The block instance carries a fixed
 * fluid flag, and that flag decides which menu kind opens. FACING can take any of the six
 * directions and is set from where the placer looks. Only an empty-hand use is overridden: after a
 * permission check it opens the gate's menu on the server, and it returns SUCCESS on both sides.
 */
package net.calvolor.draconicnext.common.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.calvolor.draconicnext.common.menu.MachineMenu;

/**
 * Flux or fluid gate: passes what enters at its back on to the block in front of it (FACING), limited
 * by a rate that follows the redstone signal. It is placed facing the way the player looks, so it feeds
 * the block it was placed against. It holds no items; use opens its settings.
 */
public final class FlowGateBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /**
     * The codec must carry the fluid flag as well as the properties, because the constructor needs
     * both. That is why RecordCodecBuilder is used instead of simpleCodec.
     */
    public static final MapCodec<FlowGateBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(),
            Codec.BOOL.fieldOf("fluid").forGetter(block -> block.fluid)
    ).apply(instance, FlowGateBlock::new));

    /**
     * Set once per block instance; no block state holds it, so one placed block can never switch
     * between fluid and energy.
     */
    private final boolean fluid;

    public FlowGateBlock(BlockBehaviour.Properties properties, boolean fluid) {
        super(properties);
        this.fluid = fluid;
        // NORTH is only the default; placement always overrides it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** Whether this gate passes fluid (true) or energy (false). */
    public boolean fluid() {
        return fluid;
    }

    @Override
    protected MapCodec<FlowGateBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getNearestLookingDirection includes up and down, so looking straight down while placing
        // gives a gate facing DOWN.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it maps the current facing to, which reuses the
        // rotate logic above.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FlowGateBlockEntity(pos, state);
    }

    /**
     * There is no useItemOn override here. The default item use falls back to this empty-hand
     * handler, so holding an item also opens the menu.
     */
    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Players without permission get FAIL before any menu is opened.
        if (!level.mayInteract(player, pos) || !player.mayBuild())
            return InteractionResult.FAIL;
        // The menu opens only for a ServerPlayer with a FlowGateBlockEntity at the position. The
        // client reaches SUCCESS without opening anything.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof FlowGateBlockEntity gate)
            MachineMenu.open(serverPlayer, gate, fluid ? MachineMenu.Kind.FLUID_GATE : MachineMenu.Kind.FLUX_GATE);
        return InteractionResult.SUCCESS;
    }
}
