/*
 * Builds the draconium chest block: a horizontally facing, 14-pixel-tall box that hands its
 * rendering, ticking and inventory to DraconiumChestBlockEntity. Right-clicking on the server
 * opens DraconiumChestMenu for that block entity. Breaking it yields one chest item stamped with
 * the block entity's components through asItem, used by both the loot path (getDrops) and the
 * creative-break path (playerWillDestroy). Comparators read an average fill level of the storage
 * slots.
 */
package net.calvolor.draconicnext.common.machines;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The draconium chest. Its block entity is drawn by {@code DraconiumChestRenderer} (lid and colour),
 * so the block itself renders nothing. Broken, it drops itself with everything inside kept on the
 * item ({@code chest_contents}, {@code chest_colour}, {@code chest_smelt_mode}), like a shulker box;
 * the block entity deliberately spills nothing.
 */
public final class DraconiumChestBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final MapCodec<DraconiumChestBlock> CODEC = simpleCodec(DraconiumChestBlock::new);
    /**
     * One pixel in from each side and two pixels short of a full block on top, so the hit box
     * matches the drawn chest body.
     */
    private static final VoxelShape SHAPE = box(1.0D, 0.0D, 1.0D, 15.0D, 14.0D, 15.0D);

    public DraconiumChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<DraconiumChestBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of the placer's view, so the chest's front faces the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the matching rotation of FACING, so both transforms share one
        // path.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DraconiumChestBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // createTickerHelper returns null when the asked type is not the chest's registered type,
        // so only chest block entities tick; the side decides whether the client or the server
        // tick runs.
        return createTickerHelper(type, MachinesContent.get().chestEntity.get(),
                level.isClientSide()
                        ? (tickLevel, tickPos, tickState, chest) -> DraconiumChestBlockEntity.clientTick(
                                tickLevel, tickPos, tickState, chest)
                        : (tickLevel, tickPos, tickState, chest) -> DraconiumChestBlockEntity.serverTick(
                                tickLevel, tickPos, tickState, chest));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Players outside the world border or otherwise barred from this position get FAIL before
        // anything opens.
        if (!level.mayInteract(player, pos)) {
            return InteractionResult.FAIL;
        }
        // The menu is opened only on the server; the client still returns SUCCESS so the hand
        // swings.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof DraconiumChestBlockEntity chest) {
            DraconiumChestMenu.open(serverPlayer, chest);
        }
        return InteractionResult.SUCCESS;
    }

    /** The chest as an item, carrying its contents, colour and smelting mode. */
    private static ItemStack asItem(BlockState state, DraconiumChestBlockEntity chest) {
        // Starts from the block's own item and copies the block entity's components onto it, so
        // contents, colour and smelting mode travel with the item.
        ItemStack stack = new ItemStack(state.getBlock().asItem());
        stack.applyComponents(chest.collectComponents());
        return stack;
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // When the loot context carries the chest's block entity the drop is exactly one filled
        // chest item; without it the block falls back to its normal loot table.
        BlockEntity entity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        return entity instanceof DraconiumChestBlockEntity chest
                ? List.of(asItem(state, chest))
                : super.getDrops(state, params);
    }

    /** Creative players get no drops, so a filled chest still drops itself rather than losing its items. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only on the server, only for creative players, and only for a chest with something in
        // it; an empty chest is simply removed.
        if (level instanceof ServerLevel server && player.isCreative()
                && level.getBlockEntity(pos) instanceof DraconiumChestBlockEntity chest && !chest.isEmpty()) {
            // Spawned at the block's centre; the 10-tick pickup delay keeps it from being grabbed
            // in the same instant.
            ItemEntity drop = new ItemEntity(server, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D,
                    asItem(state, chest));
            drop.setPickUpDelay(10);
            server.addFreshEntity(drop);
        }
        // Called last so the usual break handling still runs after the drop is spawned.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    /** Comparators read how full the 260 storage slots are. */
    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        if (!(level.getBlockEntity(pos) instanceof DraconiumChestBlockEntity chest)) {
            return 0;
        }
        // Each stack adds its count divided by the chest's limit for that stack, so a half stack
        // adds 0.5 and a full one adds 1.0.
        float filled = 0.0F;
        boolean any = false;
        for (int slot = 0; slot < DraconiumChestBlockEntity.CHEST_SLOTS; slot++) {
            ItemStack stack = chest.getItem(slot);
            if (!stack.isEmpty()) {
                filled += (float) stack.getCount() / chest.getMaxStackSize(stack);
                any = true;
            }
        }
        // Any item at all gives at least 1; with every slot full, filled equals CHEST_SLOTS and
        // the result is 1 + 14 = 15. One full stack alone gives 1/CHEST_SLOTS * 14, which is below
        // 1, so the output is 1.
        return any ? 1 + (int) (filled / DraconiumChestBlockEntity.CHEST_SLOTS * 14.0F) : 0;
    }
}
