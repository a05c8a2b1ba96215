/*
 * Implements a redstone source whose output strength lives in the block state's POWER value, with
 * no block entity behind it. getSignal reads that value straight from the state, so replacing the
 * state is all it takes to change the output. useWithoutItem asks the mod's redstone rules for the
 * next value on the server and writes it back with neighbour updates.
 */
package net.calvolor.draconicnext.common.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.calvolor.draconicnext.common.DraconicNext;

/** Adjustable redstone source: use turns its output up one step, sneak-use turns it down (0 to 15). */
public final class PotentiometerBlock extends Block {
    /**
     * The vanilla POWER property spans 0 to 15, matching the range of redstone strengths.
     */
    public static final IntegerProperty POWER = BlockStateProperties.POWER;
    public static final MapCodec<PotentiometerBlock> CODEC = simpleCodec(PotentiometerBlock::new);
    /**
     * The shape is measured in sixteenths of a block: a 12 by 12 plate, 4 high, centred on the
     * floor.
     */
    private static final VoxelShape SHAPE = box(2.0D, 0.0D, 2.0D, 14.0D, 4.0D, 14.0D);

    public PotentiometerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed potentiometer outputs 0.
        registerDefaultState(stateDefinition.any().setValue(POWER, 0));
    }

    @Override
    protected MapCodec<PotentiometerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWER);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Every state counts as a source, including power 0, so neighbours always query getSignal.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Every side gets the same strength; the direction is ignored.
        return state.getValue(POWER);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A player without permission to change or build at this spot gets FAIL, on both client
        // and server.
        if (!level.mayInteract(player, pos) || !player.mayBuild())
            return InteractionResult.FAIL;
        // Only the server changes the state; the client simply reports SUCCESS for the hand swing.
        if (!level.isClientSide()) {
            // The sneak flag is passed through, and the rules choose both the direction and the
            // limits of the step.
            int power = DraconicNext.core().redstoneRules().adjustPotentiometer(
                    state.getValue(POWER), player.isShiftKeyDown());
            // Writing only on a real change avoids sending neighbour updates when the value is
            // already at a limit.
            if (power != state.getValue(POWER))
                // UPDATE_ALL also tells the neighbours that the signal changed.
                level.setBlock(pos, state.setValue(POWER, power), Block.UPDATE_ALL);
            // A null player lets everyone nearby hear the click, the user included. Pitch rises
            // with the new power: 0 gives 0.5 and 15 gives 1.5. The click plays even when the
            // value did not change.
            level.playSound(null, pos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS,
                    0.3F, 0.5F + power / 15.0F);
        }
        // SUCCESS on both sides stops the click from being handled any further.
        return InteractionResult.SUCCESS;
    }
}
