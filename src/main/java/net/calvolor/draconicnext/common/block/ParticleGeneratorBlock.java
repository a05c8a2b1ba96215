/*
 * Holds a ParticleGeneratorBlockEntity and keeps an inverted flag in its block state. The block is
 * ticked through the registered particle generator entity type. Using it without an item first
 * checks build and interact permission. Then, on the server only, sneaking flips the flag, and
 * otherwise the particle menu opens for the block entity at that position. The entity's tick later
 * reads the flag together with the redstone signal to decide whether particles spawn.
 */
package net.calvolor.draconicnext.common.block;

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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.menu.ParticleMenu;

/** Block that emits its configured particle preset; shift-click toggles its inverted state. */
public final class ParticleGeneratorBlock extends BaseEntityBlock {
    /**
     * Block-state flag that the block entity's tick reads together with the neighbour redstone
     * signal; it starts false and is only changed here, by a sneaking use.
     */
    public static final BooleanProperty INVERTED = BooleanProperty.create("inverted");
    public static final MapCodec<ParticleGeneratorBlock> CODEC = simpleCodec(ParticleGeneratorBlock::new);

    public ParticleGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state sets INVERTED to false, so a freshly placed generator starts
        // uninverted.
        registerDefaultState(stateDefinition.any().setValue(INVERTED, false));
    }

    @Override
    protected MapCodec<ParticleGeneratorBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering the property here is what lets setValue and cycle on INVERTED work,
        // including in the constructor's default state.
        builder.add(new Property[]{INVERTED});
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ParticleGeneratorBlockEntity(pos, state); }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper yields a ticker only when the requested type matches the particle
        // generator entity type. The ticker is built on both sides, but the tick itself returns at
        // once on the server.
        return createTickerHelper(type, DraconicNext.content().particleGeneratorEntity.get(),
                (theLevel, pos, theState, machine) -> ParticleGeneratorBlockEntity.tick(
                        theLevel, pos, theState, machine));
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Permission is checked before the client/server split, so a player who may not build or
        // interact here changes nothing on either side.
        if (!player.mayBuild() || !level.mayInteract(player, pos)) return InteractionResult.FAIL;
        // Only the server changes state or opens the menu; the client falls straight through to
        // SUCCESS.
        if (player instanceof ServerPlayer serverPlayer) {
            // Cycling a boolean property flips it; UPDATE_ALL notifies neighbours and sends the
            // new state to clients.
            if (player.isShiftKeyDown())
                level.setBlock(pos, state.cycle(INVERTED), Block.UPDATE_ALL);
            else if (level.getBlockEntity(pos) instanceof ParticleGeneratorBlockEntity machine)
                ParticleMenu.open(serverPlayer, machine);
        }
        // SUCCESS is returned on both sides, even when no block entity was found to open a menu
        // for.
        return InteractionResult.SUCCESS;
    }
}
