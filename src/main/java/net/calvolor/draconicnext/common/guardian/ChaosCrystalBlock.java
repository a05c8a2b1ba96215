package net.calvolor.draconicnext.common.guardian;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.calvolor.draconicnext.common.world.ChaosIslandImplosion;

/**
 * The block the Guardian came out of. It renders nothing itself, its block entity carries the
 * visuals. It cannot be mined while its crystal is undefeated, and placing it outside creative
 * mode is fatal.
 */
public final class ChaosCrystalBlock extends BaseEntityBlock {
	public static final MapCodec<ChaosCrystalBlock> CODEC = simpleCodec(ChaosCrystalBlock::new);

	public ChaosCrystalBlock(BlockBehaviour.Properties props) {
		super(props);
	}

	@Override
	protected MapCodec<ChaosCrystalBlock> codec() {
		return CODEC;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new ChaosCrystalBlockEntity(pos, state);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		// No block model: the block entity does the rendering.
		return RenderShape.INVISIBLE;
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Each side gets its own tick method. The helper only matches the chaos crystal block
		// entity type.
		if (level.isClientSide()) {
			return createTickerHelper(type, GuardianContent.get().chaosCrystalEntity.get(),
					(lvl, pos, st, be) -> ChaosCrystalBlockEntity.clientTick(lvl, pos, st, be));
		} else {
			return createTickerHelper(type, GuardianContent.get().chaosCrystalEntity.get(),
					(lvl, pos, st, be) -> ChaosCrystalBlockEntity.serverTick(lvl, pos, st, be));
		}
	}

	@Override
	protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
		// Unbreakable until the crystal is defeated.
		if (level.getBlockEntity(pos) instanceof ChaosCrystalBlockEntity crystal && !crystal.isDefeated()) {
			// Zero progress means mining never advances while the crystal is undefeated.
			return 0.0f;
		}
		return super.getDestroyProgress(state, player, level, pos);
	}

	/** Breaking the defeated crystal sets off its island's implosion. */
	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// Runs server-side only and only for a defeated crystal. The implosion starts before the
		// block is actually removed.
		if (level instanceof ServerLevel serverLevel && level.getBlockEntity(pos) instanceof ChaosCrystalBlockEntity crystal
				&& crystal.isDefeated()) {
			ChaosIslandImplosion.start(serverLevel, pos);
		}
		return super.playerWillDestroy(level, pos, state, player);
	}

	/** Placed by a creative player, the crystal is locked in place and counts as defeated; any
	 * other placer is killed. */
	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		// The client does nothing on placement.
		if (!(level instanceof ServerLevel serverLevel)) return;
		if (!(level.getBlockEntity(pos) instanceof ChaosCrystalBlockEntity crystal)) return;
		// A creative placement is marked defeated, so the block can be mined and will trigger the
		// implosion when broken.
		if (placer instanceof net.minecraft.world.entity.player.Player player && player.isCreative()) {
			crystal.lockPosition();
			crystal.setDefeated();
		} else if (placer != null) {
			placer.hurtServer(serverLevel, GuardianDamage.crystalMoved(serverLevel), Float.MAX_VALUE);
		}
	}
}
