/*
 * Marks a block taken over by an energy core structure and remembers the state it replaced and the
 * core that owns it. initialize must be called after the part is placed, and restore puts the
 * original state back. Every 40 ticks, offset by position so that parts do not all check on the
 * same tick, a part restores itself if the core's chunk is loaded and the core is missing or
 * inactive. Removing the part any other way tells a loaded core that is not transitioning to
 * deactivate.
 */
package net.calvolor.draconicnext.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.common.DraconicNext;

public final class EnergyCorePartBlockEntity extends BlockEntity {
    /**
     * Defaults to air, so a part loaded without saved data restores to air.
     */
    private BlockState original = Blocks.AIR.defaultBlockState();
    private BlockPos core;
    /**
     * Set before restore replaces the block, so preRemoveSideEffects does not treat that self-made
     * removal as a break of the structure.
     */
    private boolean restoring;

    public EnergyCorePartBlockEntity(BlockPos pos, BlockState state) {
        super(DraconicNext.content().energyPartEntity.get(), pos, state);
    }

    public void initialize(BlockState original, BlockPos core) {
        this.original = original;
        this.core = core.immutable();
        setChanged();
    }

    public BlockState original() { return original; }
    /**
     * Returns false while core is null.
     */
    public boolean belongsTo(BlockPos target) { return target.equals(core); }
    public BlockPos core() { return core; }

    public void restore() {
        restoring = true;
        // restore assumes the entity is in a level.
        level.setBlock(worldPosition, original, Block.UPDATE_ALL);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, EnergyCorePartBlockEntity part) {
        // While the core's chunk is unloaded the check is skipped, so the part stays in place.
        if ((level.getGameTime() + pos.asLong()) % 40 == 0 && part.core != null && level.hasChunkAt(part.core)) {
            if (!(level.getBlockEntity(part.core) instanceof EnergyCoreBlockEntity owner) || !owner.controller().active()) {
                part.restore();
            }
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (!restoring && level != null && !level.isClientSide() && core != null && level.hasChunkAt(core)
                && level.getBlockEntity(core) instanceof EnergyCoreBlockEntity owner && !owner.transitioning()) {
            owner.deactivate(pos);
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("original", BlockState.CODEC, original);
        // core is omitted when null, and loading then gives null again.
        if (core != null) output.store("core", BlockPos.CODEC, core);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        original = input.read("original", BlockState.CODEC).orElse(Blocks.AIR.defaultBlockState());
        core = input.read("core", BlockPos.CODEC).orElse(null);
    }
}
