package net.calvolor.draconicnext.common.reactor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * The reactor core. It renders nothing itself: {@link ReactorCoreBlockEntity} runs the reaction and its renderer
 * draws the core. ACTIVE is set by the block entity whenever the reactor is neither invalid nor cold; an active core
 * glows. Right-clicking the core (re)forms the
 * structure from the components around it and opens the reactor screen without a redstone signal picker.
 */
public final class ReactorCoreBlock extends BaseEntityBlock {
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    public static final MapCodec<ReactorCoreBlock> CODEC = simpleCodec(ReactorCoreBlock::new);

    public ReactorCoreBlock(BlockBehaviour.Properties properties) {
        // Light level is 15 while ACTIVE and 0 otherwise. The default state is inactive, so a
        // newly placed core gives no light until its block entity sets ACTIVE.
        super(properties.lightLevel(state -> state.getValue(ACTIVE) ? 15 : 0));
        registerDefaultState(stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<ReactorCoreBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No block model: the block entity renderer draws the core.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ReactorCoreBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Client and server use different tick methods. The helper returns no ticker for any block
        // entity type other than the core's.
        if (level.isClientSide()) {
            return createTickerHelper(type, DraconicNext.content().reactor.coreEntity.get(),
                    (tickLevel, tickPos, tickState, core) -> ReactorCoreBlockEntity.clientTick(
                            tickLevel, tickPos, tickState, core));
        }
        return createTickerHelper(type, DraconicNext.content().reactor.coreEntity.get(),
                (tickLevel, tickPos, tickState, core) -> ReactorCoreBlockEntity.tick(
                        tickLevel, tickPos, tickState, core));
    }

    /** A core placed after its components forms the structure right away. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ReactorCoreBlockEntity core) {
            pokeComponents(level, core);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A player who may not interact here gets neither the structure poke nor the screen.
        if (!level.mayInteract(player, pos)) {
            return InteractionResult.FAIL;
        }
        // Forming and opening the screen happen on the server only. The client still returns
        // SUCCESS, so both sides agree on the result.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof ReactorCoreBlockEntity core) {
            pokeComponents(level, core);
            // The null leaves out the redstone signal picker.
            ReactorMenu.open(serverPlayer, core, null);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Lets the components facing this core poke it, which forms the structure when it is complete. In each
     * direction the first non-air block within range counts, as for the component's own search.
     */
    private static void pokeComponents(Level level, ReactorCoreBlockEntity core) {
        BlockPos pos = core.getBlockPos();
        for (Direction direction : Direction.values()) {
            // Stop as soon as a poke has formed the structure or the core is gone, so the
            // remaining directions are not poked.
            if (core.isRemoved() || core.structureValid()) {
                return;
            }
            // Distance starts at 1 and stays below COMPONENT_MAX_DISTANCE, so the limit itself is
            // never searched.
            for (int distance = 1; distance < ReactorCoreBlockEntity.COMPONENT_MAX_DISTANCE; distance++) {
                BlockPos search = pos.relative(direction, distance);
                // Unloaded positions count as empty: the search carries on past them, just as it
                // does past air.
                if (!level.hasChunkAt(search) || level.getBlockState(search).isAir()) {
                    continue;
                }
                // Only a component facing back at this core counts, and only if it is unbound or
                // already bound to this core.
                if (level.getBlockEntity(search) instanceof ReactorComponentBlockEntity component
                        && component.facing() == direction.getOpposite()
                        && (!component.bound() || pos.equals(component.corePos()))) {
                    component.pokeCore();
                }
                // The first non-air block ends this direction whether it is a component or not, so
                // any block in between hides what lies behind it.
                break;
            }
        }
    }
}
