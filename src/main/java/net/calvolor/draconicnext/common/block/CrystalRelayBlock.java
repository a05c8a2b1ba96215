/*
 * Block for wireless relays and direct crystals, by tier 0 to 3. Its state holds FACING and the
 * input/output flag OUTPUT, which the block entity reads each tick. Placement faces the clicked
 * block, the shape follows the flag and facing, and the ticker runs the server or client crystal
 * tick. Using it with a binder passes through to the binder; a direct crystal toggles mode on
 * sneak-use, and other uses open the crystal menu.
 */
package net.calvolor.draconicnext.common.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.CrystalBinderItem;
import net.calvolor.draconicnext.common.wireless.CrystalMenu;

public final class CrystalRelayBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty OUTPUT = BooleanProperty.create("output");
    /**
     * Tier must lie in 0..3; a missing direct field decodes as a wireless crystal.
     */
    public static final MapCodec<CrystalRelayBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(),
            Codec.intRange(0, 3).fieldOf("tier").forGetter(block -> block.tier),
            Codec.BOOL.optionalFieldOf("direct", false).forGetter(block -> block.direct)
    ).apply(instance, CrystalRelayBlock::new));
    /** Shape of a wireless crystal. */
    private static final VoxelShape CRYSTAL = box(6, 2, 6, 10, 14, 10);
    /** Shapes of a direct crystal, by facing side. */
    private static final Map<Direction, VoxelShape> DIRECT = new EnumMap<>(Direction.class);
    static {
        // Each direct shape is a 4.8-wide square stub 6.8 deep against the side it faces; DOWN
        // spans y 0 to 6.8.
        DIRECT.put(Direction.DOWN, box(5.6, 0.0, 5.6, 10.4, 6.8, 10.4));
        DIRECT.put(Direction.UP, box(5.6, 9.2, 5.6, 10.4, 16.0, 10.4));
        DIRECT.put(Direction.NORTH, box(5.6, 5.6, 0.0, 10.4, 10.4, 6.8));
        DIRECT.put(Direction.SOUTH, box(5.6, 5.6, 9.2, 10.4, 10.4, 16.0));
        DIRECT.put(Direction.WEST, box(0.0, 5.6, 5.6, 6.8, 10.4, 10.4));
        DIRECT.put(Direction.EAST, box(9.2, 5.6, 5.6, 16.0, 10.4, 10.4));
    }

    private final int tier;
    private final boolean direct;

    public CrystalRelayBlock(BlockBehaviour.Properties properties, int tier) {
        // Defaults to a wireless crystal.
        this(properties, tier, false);
    }

    public CrystalRelayBlock(BlockBehaviour.Properties properties, int tier, boolean direct) {
        super(properties);
        this.tier = tier;
        this.direct = direct;
        // The default state faces DOWN in input mode.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN).setValue(OUTPUT, false));
    }

    public int tier() { return tier; }
    public boolean direct() { return direct; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OUTPUT);
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the top face of a block gives FACING DOWN, so the crystal faces the block it
        // was placed on.
        return defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Chosen by the block's direct flag, not by the state; only direct crystals use FACING for
        // the shape.
        return direct ? DIRECT.get(state.getValue(FACING)) : CRYSTAL;
    }

    @Override protected MapCodec<CrystalRelayBlock> codec() { return CODEC; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CrystalBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns a ticker only for the crystal entity type; clients run
        // clientTick and servers run tick.
        return createTickerHelper(type, DraconicNext.content().relayEntity.get(),
                level.isClientSide()
                        ? (tickLevel, tickPos, tickState, blockEntity) ->
                                CrystalBlockEntity.clientTick(tickLevel, tickPos, tickState, blockEntity)
                        : (tickLevel, tickPos, tickState, blockEntity) ->
                                CrystalBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity));
    }

    @Override protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS lets the binder item's own use run; TRY_WITH_EMPTY_HAND falls through to
        // useWithoutItem.
        if (stack.getItem() instanceof CrystalBinderItem) return InteractionResult.PASS; // the binder handles its own use
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // A binder in the offhand also passes through, so an empty main hand does not open the
        // menu.
        if (player.getOffhandItem().getItem() instanceof CrystalBinderItem) return InteractionResult.PASS;
        if (!level.mayInteract(player, pos) || !player.mayBuild()) return InteractionResult.FAIL;
        if (direct && player.isShiftKeyDown()) {
            // Sneak-use toggles a direct crystal between input and output.
            if (!level.isClientSide()) level.setBlock(pos, state.cycle(OUTPUT), Block.UPDATE_ALL);
            return InteractionResult.SUCCESS;
        }
        // The menu opens only for a server player with a crystal block entity at pos; its title
        // comes from the menu type and tier.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof CrystalBlockEntity crystal) {
            CrystalMenu.open(serverPlayer, pos, CrystalMenu.title(CrystalMenu.type(crystal), tier));
        }
        return InteractionResult.SUCCESS;
    }
}
