/*
 * Forwards energy that enters an energy-mode flow gate to the Team Reborn EnergyStorage at the
 * gate's target position. Amount and capacity report the target's values through gate.forward.
 * insert accepts only on the input face: the gate sets the offer, the gate's state is journaled
 * for the transaction, the target inserts within the same transaction, and the gate is charged for
 * what was accepted. Extraction is never supported.
 */
package net.calvolor.draconicnext.fabric;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.Direction;
import net.calvolor.draconicnext.common.block.FlowGateBlockEntity;

import team.reborn.energy.api.EnergyStorage;

final class FabricFluxGate implements EnergyStorage {

    private final FlowGateBlockEntity gate;
    private final Direction side;

    FabricFluxGate(FlowGateBlockEntity gate, Direction side) {
        this.gate = gate;
        this.side = side;
    }

    /**
     * The target is queried from the side facing back toward the gate.
     */
    private EnergyStorage target() {
        return EnergyStorage.SIDED.find(gate.getLevel(), gate.target(), gate.direction().getOpposite());
    }

    @Override
    public long getAmount() {
        // Reports the target's stored energy rather than the gate's own, or 0 when no target is
        // found.
        return gate.forward(() -> {
            EnergyStorage target = target();
            return target == null ? 0L : target.getAmount();
        }, 0L);
    }

    @Override
    public long getCapacity() {
        return gate.forward(() -> {
            EnergyStorage target = target();
            return target == null ? 0L : target.getCapacity();
        }, 0L);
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
    public long insert(long amount, TransactionContext transaction) {
        if (amount < 0L) {
            throw new IllegalArgumentException("Negative energy request");
        }
        if (!supportsInsertion()) {
            return 0L;
        }
        return gate.forward(() -> {
            EnergyStorage target = target();
            if (target == null) {
                return 0L;
            }
            // A scale of 1 means gate amounts and energy units match one to one, unlike the fluid
            // gate's 81.
            long offered = gate.available(amount, 1);
            // The gate is journaled before the target insert, so a transaction rollback can cover
            // the gate's state as well.
            FabricNativeJournals.gate(gate).capture(transaction);
            long accepted = target.insert(offered, transaction);
            // An accepted amount outside 0 to offered would make consume charge an impossible
            // quantity, so the transfer throws instead.
            if (accepted < 0L || accepted > offered) {
                throw new IllegalStateException("Invalid forwarded energy transfer");
            }
            gate.consume(accepted, 1);
            return accepted;
        }, 0L);
    }

    @Override
    public long extract(long amount, TransactionContext transaction) {
        if (amount < 0L) {
            throw new IllegalArgumentException("Negative energy request");
        }
        // Negative requests are rejected even though this gate never extracts anything.
        return 0L;
    }
}
