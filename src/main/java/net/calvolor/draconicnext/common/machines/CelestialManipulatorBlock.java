/*
 * Defines the celestial manipulator block, which hands everything beyond its own codec to a
 * CelestialManipulatorBlockEntity. The ticker picks the client or server tick by side, use opens
 * the menu on the server, and neighbour and placement updates pass the redstone signal on.
 * Placement records the signal without acting on it, while later neighbour changes go through the
 * entity's edge detection.
 */
package net.calvolor.draconicnext.common.machines;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The celestial manipulator. Use opens its menu; a rising redstone signal starts the action chosen
 * as its redstone mode. The server ticks the weather ritual and time warp; the client ticks the
 * orbs and sound through {@code ClientEffectHooks}.
 */
public final class CelestialManipulatorBlock extends BaseEntityBlock {
    public static final MapCodec<CelestialManipulatorBlock> CODEC = simpleCodec(CelestialManipulatorBlock::new);

    public CelestialManipulatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<CelestialManipulatorBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CelestialManipulatorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // createTickerHelper yields a ticker only when the requested type is the manipulator's
        // block entity type, so other types get no ticker from this block.
        return createTickerHelper(type, MachinesContent.get().celestialEntity.get(),
                level.isClientSide()
                        ? (tickLevel, tickPos, tickState, manipulator) -> CelestialManipulatorBlockEntity.clientTick(
                                tickLevel, tickPos, tickState, manipulator)
                        : (tickLevel, tickPos, tickState, manipulator) -> CelestialManipulatorBlockEntity.serverTick(
                                tickLevel, tickPos, tickState, manipulator));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // A player barred from interacting at this position, or from building, gets FAIL and no
        // menu.
        if (!level.mayInteract(player, pos) || !player.mayBuild()) {
            return InteractionResult.FAIL;
        }
        // Only the server opens the menu; the client's player fails this check but still returns
        // SUCCESS, so both sides agree the use went through.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof CelestialManipulatorBlockEntity manipulator) {
            CelestialMenu.open(serverPlayer, manipulator);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            Orientation orientation, boolean moving) {
        super.neighborChanged(state, level, pos, neighbor, orientation, moving);
        // The entity compares the signal with its stored powered flag, so only a change from off
        // to on starts the redstone mode's action. Repeated updates with an unchanged signal do
        // nothing.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CelestialManipulatorBlockEntity manipulator) {
            manipulator.redstone(level.hasNeighborSignal(pos));
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        // Placing the block beside an already powered source only stores the signal, so it is not
        // taken as a rising edge. The signal must drop and rise again to start an action.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CelestialManipulatorBlockEntity manipulator) {
            manipulator.updatePowered(level.hasNeighborSignal(pos));
        }
    }
}
