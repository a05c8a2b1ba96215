// Stand-in for Fabric's FluidVariant (not served here): a fluid (no data components are used by Draconic Next).
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.minecraft.world.level.material.Fluid;

public final class FluidVariant {
    private static final FluidVariant BLANK = new FluidVariant(null);

    private final Fluid fluid;

    private FluidVariant(Fluid fluid) {
        this.fluid = fluid;
    }

    public static FluidVariant blank() {
        return BLANK;
    }

    public static FluidVariant of(Fluid fluid) {
        return fluid == null ? BLANK : new FluidVariant(fluid);
    }

    public boolean isBlank() {
        return fluid == null;
    }

    /** The fluid, or null for the blank variant. */
    public Fluid getFluid() {
        return fluid;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof FluidVariant other && other.fluid == fluid;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(fluid);
    }

    @Override
    public String toString() {
        return isBlank() ? "FluidVariant{blank}" : "FluidVariant{" + fluid + "}";
    }
}
