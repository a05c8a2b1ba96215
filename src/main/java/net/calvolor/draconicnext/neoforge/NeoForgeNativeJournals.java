/*
 * Keeps per-block-entity transaction journals in a data attachment so that NeoForge transactions
 * can roll back flow-gate budgets and energy stores. register must run during mod setup before
 * energy or gate is called, since the attachment supplier is null until then. Each accessor
 * creates its journal on first use and returns the same one afterwards. Callers call capture with
 * the transaction before changing state, and an abort restores the captured snapshot.
 */
package net.calvolor.draconicnext.neoforge;

import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.machine.FlowGateController;
import net.calvolor.draconicnext.common.block.EnergyOwner;
import net.calvolor.draconicnext.common.block.EnergyPylonBlockEntity;
import net.calvolor.draconicnext.common.block.FlowGateBlockEntity;

final class NeoForgeNativeJournals {
    private static Supplier<AttachmentType<NeoForgeNativeJournals>> attachment;

    static void register(IEventBus bus) {
        DeferredRegister<AttachmentType<?>> registry = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "draconicnext");
        attachment = registry.register("transaction_journals", () -> AttachmentType.builder(NeoForgeNativeJournals::new).build());
        registry.register(bus);
    }

    static EnergyJournal energy(EnergyOwner owner) {
        // A pylon linked to a core journals the core's store, so pylon and core transfers share
        // one snapshot.
        if (owner instanceof EnergyPylonBlockEntity pylon && pylon.connectedCore() != null) owner = pylon.connectedCore();
        // The owner must also be a BlockEntity, or this cast throws.
        var data = ((BlockEntity)owner).getData(attachment.get());
        if (data.energy == null) data.energy = new EnergyJournal(owner::energy, owner::setChanged);
        return data.energy;
    }

    static GateJournal gate(FlowGateBlockEntity owner) {
        var data = owner.getData(attachment.get());
        if (data.gate == null) data.gate = new GateJournal(owner);
        return data.gate;
    }

    static final class EnergyJournal extends SnapshotJournal<Runnable> {
        private final Supplier<EnergyStore> store;
        private final Runnable changed;
        EnergyJournal(Supplier<EnergyStore> store, Runnable changed) { this.store = store; this.changed = changed; }
        void capture(TransactionContext transaction) { updateSnapshots(transaction); }
        /**
         * The snapshot is the store's own rollback action, so reverting simply runs it.
         */
        @Override protected Runnable createSnapshot() { return store.get().rollbackPoint(); }
        @Override protected void revertToSnapshot(Runnable snapshot) { snapshot.run(); }
        /**
         * The owner is marked changed only when the outermost transaction commits.
         */
        @Override protected void onRootCommit(Runnable snapshot) { changed.run(); }
    }

    static final class GateJournal extends SnapshotJournal<FlowGateController.Budget> {
        private final FlowGateBlockEntity owner;
        GateJournal(FlowGateBlockEntity owner) { this.owner = owner; }
        void capture(TransactionContext transaction) { updateSnapshots(transaction); }
        /**
         * The gate journal saves and restores the controller's budget and marks nothing changed on
         * commit.
         */
        @Override protected FlowGateController.Budget createSnapshot() { return owner.controller().snapshotBudget(); }
        @Override protected void revertToSnapshot(FlowGateController.Budget snapshot) { owner.controller().restoreBudget(snapshot); }
    }

    private EnergyJournal energy;
    private GateJournal gate;
}
