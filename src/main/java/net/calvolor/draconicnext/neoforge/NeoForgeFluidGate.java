/*
 * Exposes a flow gate as a fluid handler on one face: every query is passed through to the fluid
 * handler of the block at the gate's target, and fluid can only enter, never leave. Insertion is
 * accepted only on the face opposite the gate's direction and is limited by the gate's budget. It
 * is also recorded in the gate's transaction journal, so an aborted transaction restores the
 * budget along with the target's fluid.
 */
package net.calvolor.draconicnext.neoforge;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;
import net.calvolor.draconicnext.common.block.FlowGateBlockEntity;

final class NeoForgeFluidGate implements ResourceHandler<FluidResource> {
    private final FlowGateBlockEntity gate;
    private final Direction side;
    NeoForgeFluidGate(FlowGateBlockEntity gate, Direction side) { this.gate = gate; this.side = side; }
    /**
     * Looks up the target's handler from the face that points back at the gate; this is null when
     * nothing there handles fluid.
     */
    private ResourceHandler<FluidResource> target() { return gate.getLevel().getCapability(Capabilities.Fluid.BLOCK, gate.target(), gate.direction().getOpposite()); }
    /**
     * A missing target reads as zero slots here and as EMPTY, 0 or false below, the same values
     * given to forward as fallbacks.
     */
    @Override public int size() { return gate.forward(() -> { var t = target(); return t == null ? 0 : t.size(); }, 0); }
    @Override public FluidResource getResource(int index) { return gate.forward(() -> { var t = target(); return t == null ? FluidResource.EMPTY : t.getResource(index); }, FluidResource.EMPTY); }
    @Override public long getAmountAsLong(int index) { return gate.forward(() -> { var t = target(); return t == null ? 0L : t.getAmountAsLong(index); }, 0L); }
    @Override public long getCapacityAsLong(int index, FluidResource resource) { return gate.forward(() -> { var t = target(); return t == null ? 0L : t.getCapacityAsLong(index, resource); }, 0L); }
    @Override public boolean isValid(int index, FluidResource resource) { return gate.forward(() -> { var t = target(); return t != null && t.isValid(index, resource); }, false); }
    @Override public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) { return insertForward(index, resource, amount, transaction); }

    @Override
    public int insert(FluidResource resource, int amount, TransactionContext transaction) {
        // Index -1 tells insertForward to use the target's slot-free insert rather than a specific
        // slot.
        return insertForward(-1, resource, amount, transaction);
    }
    private int insertForward(int index, FluidResource resource, int amount, TransactionContext transaction) {
        if (amount < 0) throw new IllegalArgumentException("Negative fluid request");
        // Fluid may only enter through the input face, and an empty resource returns 0 before any
        // budget is touched.
        if (side != gate.direction().getOpposite() || resource.isEmpty()) return 0;
        return gate.forward(() -> { var t = target(); if (t == null) return 0;
            // Only what the budget allows is offered: if available returns 250 for a request of
            // 1000, the target sees 250.
            int offer = (int)gate.available(amount,1);
            // Snapshotting before the target changes anything means a rollback also undoes the
            // consume below.
            NeoForgeNativeJournals.gate(gate).capture(transaction);
            int used = index < 0 ? t.insert(resource, offer, transaction) : t.insert(index, resource, offer, transaction);
            // A target claiming more than it was offered, or a negative amount, is rejected before
            // the budget is charged.
            if (used < 0 || used > offer) throw new IllegalStateException("Invalid forwarded fluid transfer"); gate.consume(used,1); return used; }, 0);
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        if (amount < 0) throw new IllegalArgumentException("Negative fluid request");
        return 0;
    }
}
