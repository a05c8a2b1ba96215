package net.calvolor.draconicnext.common.reactor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.phys.BlockHitResult;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * A reactor stabilizer or injector. FACING points at the core: the component faces the way its placer looks, so it
 * is placed while looking toward the core. Placing it pokes the core (forming the structure once it is complete),
 * right-clicking it opens the reactor screen, and it puts the selected reactor signal out as a redstone and
 * comparator level. The block entity renderer draws the whole model.
 */
public final class ReactorComponentBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /**
     * The "injector" field in the codec keeps the injector and stabilizer as separate blocks.
     */
    public static final MapCodec<ReactorComponentBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(),
            Codec.BOOL.fieldOf("injector").forGetter(ReactorComponentBlock::injector)
    ).apply(instance, ReactorComponentBlock::new));

    private final boolean injector;

    public ReactorComponentBlock(BlockBehaviour.Properties properties, boolean injector) {
        super(properties);
        this.injector = injector;
        // UP is only the default. Placement always overwrites FACING with the placer's look
        // direction.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
    }

    /** Injectors feed the containment field; stabilizers carry the output and the item port. */
    public boolean injector() {
        return injector;
    }

    @Override
    protected MapCodec<ReactorComponentBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // All six directions are possible, including up and down, so a component can sit above or
        // below the core when the placer looks vertically at it.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No block model: the block entity renderer draws the animated component.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ReactorComponentBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Client worlds get clientTick and server worlds get tick, both only for the component
        // block entity type.
        if (level.isClientSide()) {
            return createTickerHelper(type, DraconicNext.content().reactor.componentEntity.get(),
                    (tickLevel, tickPos, tickState, component) -> ReactorComponentBlockEntity.clientTick(
                            tickLevel, tickPos, tickState, component));
        }
        return createTickerHelper(type, DraconicNext.content().reactor.componentEntity.get(),
                (tickLevel, tickPos, tickState, component) -> ReactorComponentBlockEntity.tick(
                        tickLevel, tickPos, tickState, component));
    }

    /** Looks for the core this component faces and pokes it. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The poke is done here rather than in onPlace, so only placement by an entity from an
        // item triggers it. It runs on the server after super, once the block entity exists.
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ReactorComponentBlockEntity component) {
            component.pokeCore();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only interaction permission is checked here; build permission is not required.
        if (!level.mayInteract(player, pos)) {
            return InteractionResult.FAIL;
        }
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof ReactorComponentBlockEntity component) {
            // The screen is opened by the block entity, and only on the server.
            component.open(serverPlayer);
        }
        return InteractionResult.SUCCESS;
    }

    // The selected reactor signal, as a weak redstone signal on every side and as the comparator level.

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // There is no getDirectSignal override, so this is a weak signal only and does not power
        // through blocks. It is 0 without a block entity.
        return level.getBlockEntity(pos) instanceof ReactorComponentBlockEntity component ? component.power() : 0;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // The comparator level is always the same value as the redstone signal.
        return level.getBlockEntity(pos) instanceof ReactorComponentBlockEntity component ? component.power() : 0;
    }
}
