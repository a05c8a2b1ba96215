/*
 * Presents one of the mod's EnergyStore objects as a Team Reborn EnergyStorage for other Fabric
 * mods. Read methods answer 0 or false when the supplier currently yields null. Insert and extract
 * change the store directly, never in simulation, after capturing it in a journal for the active
 * transaction. The public constructor wraps a fixed store with its own journal and change
 * callback. forBlock resolves the store and the owner's journal again on every call.
 */
package net.calvolor.draconicnext.fabric;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.block.EnergyOwner;

import team.reborn.energy.api.EnergyStorage;

final class FabricEnergyAdapter implements EnergyStorage {

    private final Supplier<EnergyStore> store;
    private final Supplier<FabricNativeJournals.EnergyJournal> journal;

    /**
     * The fixed store is wrapped in a constant supplier. A new EnergyJournal is built once over it
     * and runs changed as its callback.
     */
    FabricEnergyAdapter(EnergyStore store, Runnable changed) {
        this.store = () -> store;
        FabricNativeJournals.EnergyJournal journal = new FabricNativeJournals.EnergyJournal(this.store, changed);
        this.journal = () -> journal;
    }

    /**
     * For block entities, the store supplier is re-read on each call and the journal comes from
     * FabricNativeJournals.energy(owner) each time.
     */
    private FabricEnergyAdapter(EnergyOwner owner, Supplier<EnergyStore> store) {
        this.store = store;
        this.journal = () -> FabricNativeJournals.energy(owner);
    }

    static FabricEnergyAdapter forBlock(EnergyOwner owner, Supplier<EnergyStore> store) {
        return new FabricEnergyAdapter(owner, store);
    }

    @Override
    public long getAmount() {
        EnergyStore current = store.get();
        return current == null ? 0L : current.amount();
    }

    @Override
    public long getCapacity() {
        EnergyStore current = store.get();
        return current == null ? 0L : current.limits().capacity();
    }

    /**
     * Insertion and extraction are reported as supported only when the store's receive or extract
     * limit is above zero.
     */
    @Override
    public boolean supportsInsertion() {
        EnergyStore current = store.get();
        return current != null && current.limits().receive() > 0L;
    }

    @Override
    public boolean supportsExtraction() {
        EnergyStore current = store.get();
        return current != null && current.limits().extract() > 0L;
    }

    @Override
    public long insert(long amount, TransactionContext transaction) {
        return transfer(amount, transaction, true);
    }

    @Override
    public long extract(long amount, TransactionContext transaction) {
        return transfer(amount, transaction, false);
    }

    private long transfer(long amount, TransactionContext transaction, boolean insert) {
        if (amount < 0L) {
            throw new IllegalArgumentException("Negative energy request");
        }
        EnergyStore current = store.get();
        if (current == null) {
            return 0L;
        }
        // Capture must happen before the mutation so the journal sees the state that the
        // transaction may need to restore.
        journal.get().capture(transaction);
        return insert ? current.insert(amount, false) : current.extract(amount, false);
    }
}
