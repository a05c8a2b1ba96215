/*
 * Block for the stabilized spawner: it creates the StabilizedSpawnerBlockEntity that holds all
 * spawner state, gives it a client ticker for animation and a server ticker for spawning, and
 * forwards item use on the block to the entity's use method. Redstone changes and placement make
 * the server-side entity re-read whether it is powered, and being powered switches spawning off.
 */
package net.calvolor.draconicnext.common.machines;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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

public final class StabilizedSpawnerBlock extends BaseEntityBlock {
    /**
     * Codec built from the properties constructor, returned by codec() as block types require.
     */
    public static final MapCodec<StabilizedSpawnerBlock> CODEC = simpleCodec(StabilizedSpawnerBlock::new);

    public StabilizedSpawnerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<StabilizedSpawnerBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StabilizedSpawnerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Client and server get different tick methods; createTickerHelper returns a ticker only
        // when the requested type matches the spawner block entity type.
        if (level.isClientSide()) {
            return createTickerHelper(type, MachinesContent.get().spawnerEntity.get(),
                    (tickLevel, tickPos, tickState, blockEntity) ->
                            StabilizedSpawnerBlockEntity.clientTick(tickLevel, tickPos, tickState,
                                    blockEntity));
        }
        return createTickerHelper(type, MachinesContent.get().spawnerEntity.get(),
                (tickLevel, tickPos, tickState, blockEntity) ->
                        StabilizedSpawnerBlockEntity.serverTick(tickLevel, tickPos, tickState,
                                blockEntity));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Players who may not build or interact here fail before the block entity sees the item.
        if (!level.mayInteract(player, pos) || !player.mayBuild()) {
            return InteractionResult.FAIL;
        }
        // Without the expected block entity, the use falls through to the empty-hand interaction.
        return level.getBlockEntity(pos) instanceof StabilizedSpawnerBlockEntity spawner
                ? spawner.use(player, hand, held)
                : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            Orientation orientation, boolean moving) {
        super.neighborChanged(state, level, pos, neighbor, orientation, moving);
        // Redstone state is tracked on the server only; updatePowered syncs the new value to
        // clients when it changes.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof StabilizedSpawnerBlockEntity spawner) {
            spawner.updatePowered();
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        // Placement also reads the signal, so a spawner placed next to an already powered block
        // starts out powered.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof StabilizedSpawnerBlockEntity spawner) {
            spawner.updatePowered();
        }
    }
}
