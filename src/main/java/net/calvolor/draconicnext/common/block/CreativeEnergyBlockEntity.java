/*
 * Block entity whose tick offers energy from its own store to the neighbour on each of the six
 * sides, one side after another. No per-side limit is set here, so any cap comes from the stores
 * or from the platform transfer.
 */
package net.calvolor.draconicnext.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.DraconicNext;

public final class CreativeEnergyBlockEntity extends BlockEntity implements EnergyOwner {
    private final EnergyStore energy = DraconicNext.core().capacitorRules().create(2, 0);

    public CreativeEnergyBlockEntity(BlockPos pos, BlockState state) {
        super(DraconicNext.content().creativeEnergyEntity.get(), pos, state);
    }

    @Override public EnergyStore energy() { return energy; }

    public static void tick(Level level, BlockPos pos, BlockState state, CreativeEnergyBlockEntity self) {
        for (Direction direction : Direction.values()) {
            // pos.relative(direction) is the neighbour and direction.getOpposite() is that
            // neighbour's face touching this block; Long.MAX_VALUE as the limit leaves the amount
            // moved to the receiving store and the platform.
            DraconicNext.platform().pushEnergy(level, pos.relative(direction), direction.getOpposite(), self.energy, Long.MAX_VALUE);
        }
    }
}
