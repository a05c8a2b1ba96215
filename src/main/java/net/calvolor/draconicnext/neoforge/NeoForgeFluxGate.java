/*
 * Exposes a flow gate as an energy handler on one face, forwarding reads to the energy handler at
 * the gate's target and passing insertions through only from the face opposite the gate's
 * direction. Each insertion is capped by the gate's budget, journaled so a rollback restores that
 * budget, and charged for exactly what the target accepted; extraction never moves energy.
 */
package net.calvolor.draconicnext.neoforge;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;
import net.calvolor.draconicnext.common.block.FlowGateBlockEntity;

final class NeoForgeFluxGate implements EnergyHandler {
    private final FlowGateBlockEntity gate;
    private final Direction side;
    NeoForgeFluxGate(FlowGateBlockEntity gate, Direction side) { this.gate = gate; this.side = side; }
    private EnergyHandler target() { return gate.getLevel().getCapability(Capabilities.Energy.BLOCK, gate.target(), gate.direction().getOpposite()); }
    @Override public long getAmountAsLong() { return gate.forward(() -> { var t = target(); return t == null ? 0L : t.getAmountAsLong(); }, 0L); }
    @Override public long getCapacityAsLong() { return gate.forward(() -> { var t = target(); return t == null ? 0L : t.getCapacityAsLong(); }, 0L); }

    @Override
    public int insert(int amount, TransactionContext transaction) {
        if (amount < 0) throw new IllegalArgumentException("Negative energy request");
        if (side != gate.direction().getOpposite()) return 0;
        return gate.forward(() -> { var t = target(); if (t == null) return 0;
            int offer = (int)gate.available(amount,1);
            // The budget snapshot must be taken before the target or the budget changes, so an
            // abort restores both.
            NeoForgeNativeJournals.gate(gate).capture(transaction);
            int used = t.insert(offer, transaction);
            if (used < 0 || used > offer) throw new IllegalStateException("Invalid forwarded energy transfer"); gate.consume(used,1); return used; }, 0);
    }

    @Override
    public int extract(int amount, TransactionContext transaction) {
        // The amount is still checked, so negative requests fail the same way they do for insert.
        if (amount < 0) throw new IllegalArgumentException("Negative energy request");
        return 0;
    }
}
