// Stand-in for NeoForge's FluidResource (not served here): a fluid kind (empty for no fluid).
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.transfer.Resource;

/**
 * Holds no data components, unlike NeoForge's FluidResource.
 */
public record FluidResource(Fluid fluid) implements Resource {
    public static final FluidResource EMPTY = new FluidResource(Fluids.EMPTY);

    @Override
    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }
}
