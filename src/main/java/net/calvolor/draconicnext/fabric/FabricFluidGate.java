/*
 * Forwards fluid that enters a fluid-mode flow gate to the fluid storage at the gate's target
 * position. It never holds or releases fluid itself. insert accepts only on the gate's input face
 * and asks the gate how much it will pass for the request. It then journals the gate for the
 * transaction, inserts into the target in the same transaction, and reports the accepted amount
 * back to the gate. SCALE converts between Fabric droplets and millibuckets in the gate's
 * accounting.
 */
package net.calvolor.draconicnext.fabric;

import java.util.Collections;
import java.util.Iterator;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.Direction;
import net.calvolor.draconicnext.common.block.FlowGateBlockEntity;

final class FabricFluidGate implements Storage<FluidVariant> {

    private final FlowGateBlockEntity gate;
    private final Direction side;
    // Fabric droplets per millibucket.
    private static final int SCALE = 81;

    FabricFluidGate(FlowGateBlockEntity gate, Direction side) {
        this.gate = gate;
        this.side = side;
    }

    /**
     * The neighbour is looked up from the face that points back at the gate, so the target sees
     * the fluid arriving from the gate's direction.
     */
    private Storage<FluidVariant> target() {
        return FluidStorage.SIDED.find(gate.getLevel(), gate.target(), gate.direction().getOpposite());
    }

    @Override
    public boolean supportsInsertion() {
        return side == gate.direction().getOpposite();
    }

    @Override
    public boolean supportsExtraction() {
        return false;
    }

    @Override
    public long insert(FluidVariant resource, long amount, TransactionContext transaction) {
        if (amount < 0L) {
            throw new IllegalArgumentException("Negative fluid request");
        }
        if (!supportsInsertion() || resource.isBlank()) {
            return 0L;
        }
        // All forwarding runs through gate.forward, which receives 0 as the fallback value.
        return gate.forward(() -> {
            Storage<FluidVariant> target = target();
            if (target == null) {
                return 0L;
            }
            // The gate's limit caps the offer. SCALE 81 is passed so the gate can work in
            // millibuckets, and a request of 810 droplets corresponds to 10 mB.
            long offered = gate.available(amount, SCALE);
            FabricNativeJournals.gate(gate).capture(transaction);
            long accepted = target.insert(resource, offered, transaction);
            // A target that reports a negative amount or more than it was offered would corrupt
            // the gate's accounting, so the transfer fails instead.
            if (accepted < 0L || accepted > offered) {
                throw new IllegalStateException("Invalid forwarded fluid transfer");
            }
            // Only the amount the target actually took is charged against the gate.
            gate.consume(accepted, SCALE);
            return accepted;
        }, 0L);
    }

    @Override
    public long extract(FluidVariant resource, long amount, TransactionContext transaction) {
        if (amount < 0L) {
            throw new IllegalArgumentException("Negative fluid request");
        }
        return 0L;
    }

    @Override
    public Iterator<StorageView<FluidVariant>> iterator() {
        // No storage views are exposed, so callers iterating for contents see an empty gate and
        // cannot extract through views.
        return Collections.emptyIterator();
    }
}
