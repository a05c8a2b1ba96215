/*
 * Keeps per-block-entity participants for Fabric's transaction system in a defaulted attachment,
 * so each block entity gets one holder that creates its journals lazily. Callers pass the active
 * transaction to capture before changing energy or a gate budget. On abort the journal restores
 * what it saved, and the energy journal marks its owner changed once the outermost transaction
 * commits.
 */
package net.calvolor.draconicnext.fabric;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.machine.FlowGateController;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyOwner;
import net.calvolor.draconicnext.common.block.EnergyPylonBlockEntity;
import net.calvolor.draconicnext.common.block.FlowGateBlockEntity;

final class FabricNativeJournals {
    private static final AttachmentType<FabricNativeJournals> ATTACHMENT = AttachmentRegistry.createDefaulted(
        DraconicNext.id("transaction_journals"), FabricNativeJournals::new);

    private EnergyJournal energy;
    private GateJournal gate;

    static EnergyJournal energy(EnergyOwner owner) {
        // A pylon linked to a core journals the core's energy.
        if (owner instanceof EnergyPylonBlockEntity pylon && pylon.connectedCore() != null) {
            owner = pylon.connectedCore();
        }
        // Because of the redirect above, a pylon and its core share one holder and one energy
        // journal, so both are snapshotted and rolled back as one store.
        var holder = ((AttachmentTarget) owner).getAttachedOrCreate(ATTACHMENT);
        if (holder.energy == null) {
            // The store is read through a supplier when a snapshot is taken, so the journal
            // follows the owner's current store rather than one fixed at creation.
            holder.energy = new EnergyJournal(owner::energy, owner::setChanged);
        }
        return holder.energy;
    }

    static GateJournal gate(FlowGateBlockEntity owner) {
        var holder = ((AttachmentTarget) owner).getAttachedOrCreate(ATTACHMENT);
        if (holder.gate == null) {
            holder.gate = new GateJournal(owner);
        }
        return holder.gate;
    }

    static final class EnergyJournal extends SnapshotParticipant<Runnable> {
        private final Supplier<EnergyStore> store;
        private final Runnable changed;

        EnergyJournal(Supplier<EnergyStore> store, Runnable changed) {
            this.store = store;
            this.changed = changed;
        }

        void capture(TransactionContext transaction) {
            // SnapshotParticipant saves at most one snapshot per transaction level, so repeated
            // captures within the same transaction keep the earliest state.
            updateSnapshots(transaction);
        }

        @Override
        protected Runnable createSnapshot() {
            // The snapshot is the store's own rollback closure, and running it in readSnapshot
            // restores the captured energy.
            return store.get().rollbackPoint();
        }

        @Override
        protected void readSnapshot(Runnable rollback) {
            rollback.run();
        }

        @Override
        protected void onFinalCommit() {
            changed.run();
        }
    }

    static final class GateJournal extends SnapshotParticipant<FlowGateController.Budget> {
        private final FlowGateBlockEntity owner;

        GateJournal(FlowGateBlockEntity owner) {
            this.owner = owner;
        }

        void capture(TransactionContext transaction) {
            updateSnapshots(transaction);
        }

        @Override
        protected FlowGateController.Budget createSnapshot() {
            // The controller's budget is saved so that an aborted transaction gives back any
            // allowance consumed inside it. This journal has no commit hook.
            return owner.controller().snapshotBudget();
        }

        @Override
        protected void readSnapshot(FlowGateController.Budget state) {
            owner.controller().restoreBudget(state);
        }
    }
}
