// Stand-in for Fabric's FluidStorage (not served here): only what Draconic Next calls.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

public final class FluidStorage {
    /** Fluid storages of blocks, by side (null side: no particular side). Amounts are in droplets, 81000 a bucket. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final BlockApiLookup<Storage<FluidVariant>, Direction> SIDED = (BlockApiLookup) BlockApiLookup.get(
            Identifier.fromNamespaceAndPath("fabric", "sided_fluid_storage"), Storage.class, Direction.class);

    private FluidStorage() {
    }
}
