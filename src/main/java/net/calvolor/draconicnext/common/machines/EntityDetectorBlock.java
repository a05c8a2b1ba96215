/*
 * Builds the entity detector block in two variants, told apart by the advanced flag, which the
 * codec writes and reads. Its block entity is ticked on the client and the server; the server side
 * computes an output that getSignal reads back. Right-clicking opens DetectorMenu, but only for
 * players allowed to build there.
 */
package net.calvolor.draconicnext.common.machines;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The entity detector, basic or advanced. Its block entity scans for entities and sets the
 * redstone output; the block gives that output as both a weak and a strong (direct) signal, so
 * it also powers through the block it is attached to.
 */
public final class EntityDetectorBlock extends BaseEntityBlock {
    /**
     * The advanced flag is part of the codec, so each registered variant keeps its own value when
     * the block is encoded and decoded.
     */
    public static final MapCodec<EntityDetectorBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(),
            Codec.BOOL.fieldOf("advanced").forGetter(EntityDetectorBlock::advanced)
    ).apply(instance, EntityDetectorBlock::new));
    /**
     * A 12 by 12 pixel footprint, 14 pixels tall, centred on the block.
     */
    private static final VoxelShape SHAPE = box(2.0D, 0.0D, 2.0D, 14.0D, 14.0D, 14.0D);

    /**
     * Fixed per block instance; both variants share this class and the same block entity type.
     */
    private final boolean advanced;

    public EntityDetectorBlock(BlockBehaviour.Properties properties, boolean advanced) {
        super(properties);
        this.advanced = advanced;
    }

    public boolean advanced() {
        return advanced;
    }

    @Override
    protected MapCodec<EntityDetectorBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EntityDetectorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // createTickerHelper yields null unless the type is the detector's registered type; the
        // lambda chosen here depends on which side the level is on.
        return createTickerHelper(type, MachinesContent.get().detectorEntity.get(),
                level.isClientSide()
                        ? (tickLevel, tickPos, tickState, detector) -> EntityDetectorBlockEntity.clientTick(
                                tickLevel, tickPos, tickState, detector)
                        : (tickLevel, tickPos, tickState, detector) -> EntityDetectorBlockEntity.serverTick(
                                tickLevel, tickPos, tickState, detector));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Besides the position check, players who may not build, such as those in adventure mode,
        // get FAIL and cannot change the detector's settings.
        if (!level.mayInteract(player, pos) || !player.mayBuild()) {
            return InteractionResult.FAIL;
        }
        // The menu opens only on the server; the client returns SUCCESS without opening anything.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof EntityDetectorBlockEntity detector) {
            DetectorMenu.open(serverPlayer, detector);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Reads the level the block entity last set; with no detector block entity at this
        // position the signal is 0.
        return level.getBlockEntity(pos) instanceof EntityDetectorBlockEntity detector ? detector.output() : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Returns the same level on every side, so a block this detector powers passes the signal
        // on to its own neighbours.
        return getSignal(state, level, pos, direction);
    }
}
