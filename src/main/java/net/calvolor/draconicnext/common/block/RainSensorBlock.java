/*
 * Keeps a POWERED flag in step with the weather through a self-rescheduling scheduled tick.
 * onPlace schedules the first check one tick after the block is newly placed. Each tick then works
 * out whether rain reaches the spot above the sensor, writes the flag only if it changed, and
 * schedules the next check CHECK_INTERVAL ticks later, so the loop lasts as long as the block
 * does. getSignal turns the flag into strength 15 or 0.
 */
package net.calvolor.draconicnext.common.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.calvolor.draconicnext.common.DraconicNext;

/** Thin plate that gives a full redstone signal while rain falls on it; it checks once a second. */
public final class RainSensorBlock extends Block {
    /**
     * The vanilla POWERED boolean is the one flag that the tick writes and getSignal reads.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final MapCodec<RainSensorBlock> CODEC = simpleCodec(RainSensorBlock::new);
    /**
     * A full-width plate, two sixteenths of a block high.
     */
    private static final VoxelShape SHAPE = box(0.0D, 0.0D, 0.0D, 16.0D, 2.0D, 16.0D);
    /**
     * Counted in game ticks; at 20 ticks per second this gives one check a second.
     */
    private static final int CHECK_INTERVAL = 20;

    public RainSensorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The block starts unpowered unless placement computes otherwise.
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected MapCodec<RainSensorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** Whether rain is falling on the sensor; above it, since the sensor itself tops the heightmap. */
    private static boolean raining(Level level, BlockPos pos) {
        // Both the level-wide rain flag and rain at the position above are handed to the rules,
        // which decide how to combine them.
        return DraconicNext.core().redstoneRules().rainSensor(level.isRaining(), level.isRainingAt(pos.above()));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Computing the flag at placement makes the signal right from the first moment, before the
        // first scheduled tick runs.
        return defaultBlockState().setValue(POWERED, raining(context.getLevel(), context.getClickedPos()));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        // The check on the old block matters: the setBlock in tick replaces this block with
        // itself, and scheduling here as well would start a second check loop. The instanceof test
        // also skips the client, which cannot schedule ticks.
        if (!old.is(this) && level instanceof ServerLevel server)
            server.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        boolean powered = raining(level, pos);
        // Writing only on a change avoids a block update, with its neighbour notifications, every
        // second.
        if (powered != state.getValue(POWERED))
            level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_ALL);
        // The next check is scheduled every time, whatever the result, so the loop never stops on
        // its own.
        level.scheduleTick(pos, this, CHECK_INTERVAL);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Every state counts as a source; neighbours read its strength through getSignal.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The sensor has no partial strength: it is either full strength (15) or off (0), the same
        // on every side.
        return state.getValue(POWERED) ? 15 : 0;
    }
}
