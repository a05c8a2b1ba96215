/*
 * Defines fusion blocks, where a tier of -1 makes a fusion core and tiers 0 to 3 make injectors.
 * Tier decides the shape, the default facing, the block entity, whether there is a ticker,
 * comparator output and redstone input. Facing is taken from the placing player's look direction
 * and follows rotation and mirroring. Both use paths go through interact: an injector handles the
 * click itself, while a core opens its menu or, on a sneaking empty-handed click, tries to start
 * crafting. The remaining clicks move items between the hand and a machine slot.
 */
package net.calvolor.draconicnext.common.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.menu.MachineMenu;

public final class FusionBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    /**
     * Tier is stored as an integer limited to -1 through 3; -1 selects the core behaviour in every
     * check below.
     */
    public static final MapCodec<FusionBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(),
            Codec.intRange(-1, 3).fieldOf("tier").forGetter(block -> block.tier)
    ).apply(instance, FusionBlock::new));

    /**
     * Box coordinates are in sixteenths of a block, so the core fills the cube minus one pixel on
     * each side.
     */
    private static final VoxelShape CORE_SHAPE = Block.box(1.0D, 1.0D, 1.0D, 15.0D, 15.0D, 15.0D);
    /**
     * Each injector shape is 10 pixels deep and sits flush against the face opposite FACING. For
     * example, UP spans y 0 to 10 and DOWN spans y 6 to 16.
     */
    private static final Map<Direction, VoxelShape> INJECTOR_SHAPES = new EnumMap<>(Direction.class);

    static {
        INJECTOR_SHAPES.put(Direction.UP, Block.box(1.0D, 0.0D, 1.0D, 15.0D, 10.0D, 15.0D));
        INJECTOR_SHAPES.put(Direction.DOWN, Block.box(1.0D, 6.0D, 1.0D, 15.0D, 16.0D, 15.0D));
        INJECTOR_SHAPES.put(Direction.NORTH, Block.box(1.0D, 1.0D, 6.0D, 15.0D, 15.0D, 16.0D));
        INJECTOR_SHAPES.put(Direction.SOUTH, Block.box(1.0D, 1.0D, 0.0D, 15.0D, 15.0D, 10.0D));
        INJECTOR_SHAPES.put(Direction.WEST, Block.box(6.0D, 1.0D, 1.0D, 16.0D, 15.0D, 15.0D));
        INJECTOR_SHAPES.put(Direction.EAST, Block.box(0.0D, 1.0D, 1.0D, 10.0D, 15.0D, 15.0D));
    }

    private final int tier;

    public FusionBlock(BlockBehaviour.Properties properties, int tier) {
        super(properties);
        this.tier = tier;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, tier < 0 ? Direction.NORTH : Direction.UP));
    }

    public int tier() {
        return tier;
    }

    @Override
    protected MapCodec<FusionBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the player: looking straight down while placing gives DOWN as nearest
        // direction and so UP as facing.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror applies to the current facing, then
        // goes through rotate.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        // The core keeps one shape whatever its facing; injectors look up their shape by facing
        // from the map above.
        return tier < 0 ? CORE_SHAPE : INJECTOR_SHAPES.get(state.getValue(FACING));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return tier < 0
                ? new FusionCoreBlockEntity(pos, state)
                : new FusionInjectorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // Only the core ticks: on the client it runs ClientEffectHooks.tick, and on the server
        // FusionCoreBlockEntity.tick; injectors get no ticker on either side.
        if (tier < 0) {
            if (level.isClientSide()) {
                return createTickerHelper(
                        type,
                        DraconicNext.content().fusionCoreEntity.get(),
                        (tickLevel, pos, tickState, core) -> ClientEffectHooks.tick(core)
                );
            }
            return createTickerHelper(
                    type,
                    DraconicNext.content().fusionCoreEntity.get(),
                    (tickLevel, tickPos, tickState, entity) ->
                            FusionCoreBlockEntity.tick(
                                    tickLevel,
                                    tickPos,
                                    tickState,
                                    entity
                            )
            );
        }
        return null;
    }

    @Override
    protected void neighborChanged(
            BlockState state,
            Level level,
            BlockPos pos,
            Block neighbor,
            Orientation orientation,
            boolean moving
    ) {
        super.neighborChanged(state, level, pos, neighbor, orientation, moving);
        // On each neighbour update, a server-side core is told whether it is currently powered by
        // redstone; injectors ignore these updates.
        if (tier < 0 && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof FusionCoreBlockEntity core) {
            core.redstone(level.hasNeighborSignal(pos));
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Only the core reports a comparator value, taken from comparatorOutput.
        return tier < 0;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        return tier < 0 && level.getBlockEntity(pos) instanceof FusionCoreBlockEntity core
                ? core.comparatorOutput()
                : 0;
    }

    @Override
    protected InteractionResult useItemOn(
            ItemStack held,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Both use paths funnel into interact, with ItemStack.EMPTY standing for an empty hand in
        // the no-item path.
        return interact(level, pos, player, held);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hit
    ) {
        return interact(level, pos, player, ItemStack.EMPTY);
    }

    private InteractionResult interact(Level level, BlockPos pos, Player player, ItemStack held) {
        // A player lacking permission gets FAIL on both sides before anything else runs.
        if (!level.mayInteract(player, pos) || !player.mayBuild()) {
            return InteractionResult.FAIL;
        }
        // The client, or a position without a MachineInventory entity, returns SUCCESS without
        // doing anything; the real work is server-only.
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.getBlockEntity(pos) instanceof MachineInventory machine)) {
            return InteractionResult.SUCCESS;
        }
        // Injectors take full control of the click, including the result returned.
        if (machine instanceof FusionInjectorBlockEntity injector) {
            return injector.use(serverPlayer, held);
        }
        // A non-sneaking click on the core opens the fusion menu whatever is held.
        if (machine instanceof FusionCoreBlockEntity && !player.isShiftKeyDown()) {
            MachineMenu.open(serverPlayer, machine, MachineMenu.Kind.FUSION);
            return InteractionResult.SUCCESS;
        }
        // The action bar message uses the fusion_started key on success. On failure it uses the
        // core's refusal key, or the generic fusion_failed key when refusal is null.
        if (machine instanceof FusionCoreBlockEntity core && player.isShiftKeyDown() && held.isEmpty()) {
            boolean started = core.startCrafting();
            String refusal = started ? null : core.refusal();
            serverPlayer.sendSystemMessage(Component.translatable(
                            started
                                    ? "message.draconicnext.fusion_started"
                                    : refusal != null ? refusal : "message.draconicnext.fusion_failed"
                    ),
                    true);
            return InteractionResult.SUCCESS;
        }
        // Slot 1 is chosen only with an empty hand while slot 1 holds something; otherwise slot 0.
        // A core reaches this only when sneaking with an item in hand, so it always uses slot 0.
        int slot = held.isEmpty() && !machine.getItem(1).isEmpty() ? 1 : 0;
        return MachineInteractions.transfer(level, pos, player, held, slot);
    }
}
