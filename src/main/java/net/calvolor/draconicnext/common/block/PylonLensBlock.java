/*
 * Invisible block that acts as the switch for an energy pylon. The static pylon lookup checks the
 * block below, then the one above, for an EnergyPylonBlockEntity whose lens value is non-zero.
 * Using the block runs the lookup and checks permission at the pylon's position. On the server it
 * then flips the OUTPUT property of the pylon's block state and plays a sound whose pitch shows
 * the new state. Any neighbour change on the server runs the lookup again and turns the block into
 * plain glass when no pylon is found; picking the block also gives glass.
 */
package net.calvolor.draconicnext.common.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Invisible lens belonging to an {@link EnergyPylonBlockEntity} directly above or
 * below it. Using it toggles the pylon's output state; without a pylon it turns
 * back into glass.
 */
public final class PylonLensBlock extends Block {
    public static final MapCodec<PylonLensBlock> CODEC = simpleCodec(PylonLensBlock::new);

    public PylonLensBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected MapCodec<PylonLensBlock> codec() { return CODEC; }

    /**
     * INVISIBLE means no block model is drawn for this block.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    @Override
    protected ItemStack getCloneItemStack(
            LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Pick-block always gives glass, whatever the state or the includeData flag.
        return new ItemStack(Items.GLASS);
    }

    /** Pylon this lens belongs to (the block directly below or above), if any. */
    public static BlockPos pylon(LevelReader level, BlockPos lens) {
        // Below is checked before above, so when both hold a qualifying pylon the lower one is
        // returned.
        for (BlockPos candidate : new BlockPos[]{lens.below(), lens.above()}) {
            // A pylon whose lens() is 0 does not count, so a lens next to it is treated as having
            // no pylon.
            if (level.getBlockEntity(candidate) instanceof EnergyPylonBlockEntity pylon
                    && pylon.lens() != 0) return candidate;
        }
        // Null means no pylon; both useWithoutItem and neighborChanged check for it.
        return null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos pylon = pylon(level, pos);
        // Permission is checked at the pylon's position, not the lens. With no pylon or no
        // permission, PASS is returned rather than claiming the click.
        if (pylon == null || !player.mayBuild() || !level.mayInteract(player, pylon)) return InteractionResult.PASS;
        // The client only reports success; the state change and sound happen on the server and
        // reach clients through the block update.
        if (!level.isClientSide()) {
            // Flip the pylon's output state.
            BlockState pylonState = level.getBlockState(pylon);
            // OUTPUT is read from the pylon's current state and inverted; for example, false
            // becomes true, which selects the higher pitch below.
            boolean output = !pylonState.getValue(EnergyStructureBlock.OUTPUT);
            level.setBlock(pylon, pylonState.setValue(EnergyStructureBlock.OUTPUT, output),
                    Block.UPDATE_ALL);
            // A null player plays the sound for everyone nearby, including the user. Pitch 1.4
            // marks output switched on and 0.9 marks it switched off.
            level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS,
                    0.6f, output ? 1.4f : 0.9f);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void neighborChanged(
            BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean moving) {
        super.neighborChanged(state, level, pos, neighbor, orientation, moving);
        // Runs only on the server; once neither the block below nor the one above qualifies, the
        // lens becomes glass, with a full update.
        if (!level.isClientSide() && pylon(level, pos) == null)
            level.setBlock(pos, Blocks.GLASS.defaultBlockState(), Block.UPDATE_ALL);
    }

}
