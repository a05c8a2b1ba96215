// Stand-in for Team Reborn Energy's EnergyStorage (not served here): only what Draconic Next calls.
package team.reborn.energy.api;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/** Energy held by a block or an item, moved in transactions. */
public interface EnergyStorage {
    /** Energy storages of blocks, by side (null side: no particular side). */
    BlockApiLookup<EnergyStorage, Direction> SIDED = BlockApiLookup.get(
            Identifier.fromNamespaceAndPath("team_reborn_energy", "sided_energy"), EnergyStorage.class, Direction.class);

    /** Energy storages of items, in their container context. */
    ItemApiLookup<EnergyStorage, ContainerItemContext> ITEM = ItemApiLookup.get(
            Identifier.fromNamespaceAndPath("team_reborn_energy", "item_energy"), EnergyStorage.class, ContainerItemContext.class);

    default boolean supportsInsertion() {
        return true;
    }

    /** Inserts up to maxAmount; returns how much went in. */
    long insert(long maxAmount, TransactionContext transaction);

    default boolean supportsExtraction() {
        return true;
    }

    /** Extracts up to maxAmount; returns how much came out. */
    long extract(long maxAmount, TransactionContext transaction);

    long getAmount();

    long getCapacity();
}
