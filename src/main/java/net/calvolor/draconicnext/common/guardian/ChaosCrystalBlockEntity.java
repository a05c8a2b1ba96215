package net.calvolor.draconicnext.common.guardian;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianTimeline;

import org.jspecify.annotations.Nullable;

/**
 * The chaos crystal at a guardian arena's origin. It stays unbreakable until its guardian is
 * defeated, and it is locked to the spot it was first ticked or placed at: a crystal found
 * anywhere else (moved with its data) crumbles. On the client it follows the dying guardian's
 * devourer transform, which the renderer turns into the crystal's rise, break-up and fade.
 */
public final class ChaosCrystalBlockEntity extends BlockEntity {
	/** How far away a dying guardian's devourer transform is followed, as the renderer's death reaction. */
	private static final double GUARDIAN_RANGE = 256.0;

	private boolean defeated;
	private @Nullable BlockPos lockedPos;

	/** Client: the devourer transform, 0..1, latched at its highest so it holds once the guardian is gone. */
	private float transform;
	private float prevTransform;

	public ChaosCrystalBlockEntity(BlockPos pos, BlockState state) {
		super(GuardianContent.get().chaosCrystalEntity.get(), pos, state);
	}

	public static void clientTick(Level level, BlockPos pos, BlockState state, ChaosCrystalBlockEntity crystal) {
		crystal.prevTransform = crystal.transform;
		Vec3 centre = Vec3.atCenterOf(pos);
		for (DraconicGuardian guardian : level.getEntitiesOfClass(DraconicGuardian.class, new AABB(centre, centre).inflate(GUARDIAN_RANGE))) {
			BlockPos origin = guardian.arenaOrigin();
			if (origin != null && !origin.equals(pos)) continue;
			// -1 marks a devourer death whose transform has not begun.
			int ticks = guardian.getDevourerTransformTicks();
			if (ticks <= 0) continue;
			float progress = Mth.clamp(ticks / (float) GuardianTimeline.DEVOURER_TRANSFORM_DURATION, 0.0f, 1.0f);
			crystal.transform = Math.max(crystal.transform, progress);
		}
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, ChaosCrystalBlockEntity crystal) {
		if (crystal.lockedPos == null) {
			// A generated crystal locks itself where it stands.
			crystal.lockPosition();
		} else if (!crystal.lockedPos.equals(pos)) {
			// Moved here with its data: the crystal does not survive being moved.
			level.removeBlock(pos, false);
		}
	}

	public boolean isDefeated() {
		return this.defeated;
	}

	/** Marks the guardian defeated, which makes the crystal breakable. */
	public void setDefeated() {
		if (this.defeated) return;
		this.defeated = true;
		this.sync();
	}

	/** Locks the crystal to where it is now. */
	public void lockPosition() {
		this.lockedPos = this.worldPosition.immutable();
		this.setChanged();
	}

	/**
	 * The end of a devourer death: the crystal has risen and broken apart, and the shatter entity
	 * takes over. Nothing of the crystal remains.
	 */
	public void shatterForDevourer() {
		if (this.level != null && !this.level.isClientSide()) {
			this.level.removeBlock(this.worldPosition, false);
		}
	}

	/** The devourer transform's 0..1 progress at {@code partialTick}. */
	public float devourerTransform(float partialTick) {
		return Mth.lerp(partialTick, this.prevTransform, this.transform);
	}

	private void sync() {
		this.setChanged();
		if (this.level != null) {
			this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("defeated", this.defeated);
		output.storeNullable("locked_pos", BlockPos.CODEC, this.lockedPos);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		this.defeated = input.getBooleanOr("defeated", false);
		this.lockedPos = input.read("locked_pos", BlockPos.CODEC).orElse(null);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return this.saveWithoutMetadata(registries);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
