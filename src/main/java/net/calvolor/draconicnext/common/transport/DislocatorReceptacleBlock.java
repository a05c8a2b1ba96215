/*
 * Block for a receptacle that holds one item in its block entity, with two boolean states, ACTIVE
 * and CAMO. Using infused obsidian on it flips CAMO. Any other use goes through transfer: with an
 * empty hand it takes the stored item out, and with an item it puts one of that item in. transfer
 * changes the contents only on the server. A neighbour change passes the current redstone signal
 * to the block entity, and only server levels get a ticker.
 */
package net.calvolor.draconicnext.common.transport;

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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.calvolor.draconicnext.common.DraconicNext;

/** Single-slot receptacle; infused obsidian toggles its camouflage and redstone is passed to its block entity. */
public final class DislocatorReceptacleBlock extends BaseEntityBlock {
    public static final MapCodec<DislocatorReceptacleBlock> CODEC = simpleCodec(DislocatorReceptacleBlock::new);
    /**
     * This class sets ACTIVE only in the default state, as false.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    public static final BooleanProperty CAMO = BooleanProperty.create("camo");

    public DislocatorReceptacleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(ACTIVE, false).setValue(CAMO, false));
    }

    @Override protected MapCodec<DislocatorReceptacleBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(new Property[]{ACTIVE, CAMO}); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new DislocatorReceptacleBlockEntity(pos, state); }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels get no ticker, so DislocatorReceptacleBlockEntity.tick runs only on the
        // server; createTickerHelper also gives null when the type is not the receptacle entity
        // type.
        return level.isClientSide() ? null : createTickerHelper(type, TransportContent.get().receptacleEntity.get(), (lvl, pos, blockState, blockEntity) -> DislocatorReceptacleBlockEntity.tick(lvl, pos, blockState, blockEntity));
    }

    @Override protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Both use paths return FAIL when the player may not interact or build here, before any
        // item is looked at.
        if (!level.mayInteract(player, pos) || !player.mayBuild()) return InteractionResult.FAIL;
        // The obsidian check comes before transfer, so infused obsidian is never inserted by a
        // use. Each use flips CAMO once, and the change is made only on the server, but SUCCESS is
        // returned on both sides.
        if (held.is(DraconicNext.content().blocks.get("infused_obsidian").get().asItem())) {
            if (!level.isClientSide()) level.setBlock(pos, state.setValue(CAMO, !state.getValue(CAMO)), Block.UPDATE_ALL);
            return InteractionResult.SUCCESS;
        }
        return transfer(level, pos, player, held);
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.mayInteract(player, pos) || !player.mayBuild()) return InteractionResult.FAIL;
        // An empty hand is passed to transfer as an empty stack, which chooses the take-out
        // branch.
        return transfer(level, pos, player, ItemStack.EMPTY);
    }

    private static InteractionResult transfer(Level level, BlockPos pos, Player player, ItemStack held) {
        // On the client, or when the block entity is missing or of another type, this returns
        // SUCCESS without changing anything; only the server moves items.
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof DislocatorReceptacleBlockEntity receptacle)) return InteractionResult.SUCCESS;
        ItemStack stored = receptacle.getItem(0);
        if (held.isEmpty()) {
            if (stored.isEmpty()) return InteractionResult.PASS;
            // Takes out the whole stored stack; whatever the player's inventory cannot hold is
            // dropped at the player.
            ItemStack extracted = receptacle.removeItem(0, stored.getCount());
            if (!player.getInventory().add(extracted)) player.drop(extracted, false);
            return InteractionResult.SUCCESS;
        }
        // Insertion needs an empty slot and the block entity's canPlaceItem approval; otherwise
        // the result is PASS.
        if (!stored.isEmpty()) return InteractionResult.PASS;
        if (!receptacle.canPlaceItem(0, held)) return InteractionResult.PASS;
        // split(1) takes exactly one item from the held stack and stores it. Example: holding 3
        // leaves the player with 2.
        receptacle.setItem(0, held.split(1));
        return InteractionResult.SUCCESS;
    }

    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, Orientation orientation, boolean moved) {
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof DislocatorReceptacleBlockEntity receptacle)) return;
        // Every neighbour change sends the current signal state, so the block entity gets repeated
        // values as well as changes.
        receptacle.redstone(level.hasNeighborSignal(pos));
    }
}
