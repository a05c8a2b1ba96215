/*
 * Defines a thin pillar-shaped crystal block with a fixed tier from 0 to 3. The tier is kept in
 * the codec and is used for the menu title. The block creates its block entity and attaches the
 * client or server tick depending on the level side. A crystal binder in the main hand is passed
 * on to the item. Any other interaction falls through to the empty-hand path. There, a sneaking
 * use toggles the crystal between input and output mode, and a plain use opens the crystal menu.
 * Both actions require the player to be allowed to interact at the position and to build.
 */
package net.calvolor.draconicnext.common.wireless;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.calvolor.draconicnext.api.crystal.WirelessCrystalController;
import net.calvolor.draconicnext.common.item.CrystalBinderItem;

/** Wireless crystal block; a binder in hand is passed on to the binder's own linking logic. */
public final class WirelessCrystalBlock extends BaseEntityBlock {
    /**
     * The codec pairs the block properties with a tier field limited to 0..3, the same range the
     * constructor enforces.
     */
    public static final MapCodec<WirelessCrystalBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(),
            Codec.intRange(0, 3).fieldOf("tier").forGetter(WirelessCrystalBlock::tier)
    ).apply(instance, WirelessCrystalBlock::new));
    /**
     * Block.box uses sixteenths of a block: a 4-wide, 4-deep column centred on the block, running
     * from height 2 to 14.
     */
    private static final VoxelShape SHAPE = Block.box(6, 2, 6, 10, 14, 10);
    private final int tier;

    public WirelessCrystalBlock(BlockBehaviour.Properties properties, int tier) {
        super(properties);
        if (tier < 0 || tier > 3) {
            throw new IllegalArgumentException("Invalid crystal tier");
        }
        this.tier = tier;
    }

    public int tier() {
        return tier;
    }

    @Override
    protected MapCodec<WirelessCrystalBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WirelessCrystalBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The side is checked each time a ticker is requested; the client ticker only plays
        // effects, and the server ticker moves energy.
        BlockEntityTicker<WirelessCrystalBlockEntity> ticker = level.isClientSide()
                ? (tickLevel, tickPos, tickState, entity) -> WirelessCrystalBlockEntity.clientTick(tickLevel, tickPos, tickState, entity)
                : (tickLevel, tickPos, tickState, entity) -> WirelessCrystalBlockEntity.serverTick(tickLevel, tickPos, tickState, entity);
        // `createTickerHelper` returns null unless `type` is the wireless crystal entity type, so
        // other block entities never get this ticker.
        return createTickerHelper(type, WirelessContent.get().entity.get(), ticker);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // `PASS` skips the block so the binder's own `useOn` runs. `TRY_WITH_EMPTY_HAND` sends
        // every other item on to `useWithoutItem`.
        return stack.getItem() instanceof CrystalBinderItem
                ? InteractionResult.PASS
                : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof WirelessCrystalBlockEntity crystal)) {
            return InteractionResult.PASS;
        }
        // A binder in the off hand also defers to the item, so the menu does not open over a
        // binding action.
        if (player.getOffhandItem().getItem() instanceof CrystalBinderItem) {
            return InteractionResult.PASS;
        }
        WirelessCrystalController controller = crystal.controller();
        if (player.isShiftKeyDown()) {
            if (!level.mayInteract(player, pos) || !player.mayBuild()) {
                return InteractionResult.FAIL;
            }
            // The mode flips only on the server. The client returns `SUCCESS` just so the hand
            // swings.
            if (!level.isClientSide()) {
                controller.setInputMode(!controller.inputMode());
                // Marks the entity for saving and pushes a block update, so clients see the new
                // mode.
                crystal.linksChanged();
                if (player instanceof ServerPlayer serverPlayer) {
                    // The `true` flag shows the message on the action bar instead of in chat.
                    serverPlayer.sendSystemMessage(modeText(controller.inputMode()), true);
                }
            }
            return InteractionResult.SUCCESS;
        }
        if (!level.mayInteract(player, pos) || !player.mayBuild()) {
            return InteractionResult.FAIL;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // The title combines the `wireless` kind with this block's tier.
            CrystalMenu.open(serverPlayer, pos, CrystalMenu.title("wireless", tier));
        }
        return InteractionResult.SUCCESS;
    }

    static Component modeText(boolean input) {
        // The key embeds the negated flag, so input mode selects `IOOutput_false` and output mode
        // selects `IOOutput_true`.
        return Component.translatable("eNet.de.IOOutput_" + !input + ".info", "");
    }
}
