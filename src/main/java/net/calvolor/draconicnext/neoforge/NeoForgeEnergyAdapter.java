/*
 * Presents a core EnergyStore as a NeoForge EnergyHandler. Reads go straight to the store, and a
 * missing store reads as zero amount and capacity and moves nothing. Insert and extract first
 * capture a journal entry in the caller's transaction and then change the store at once, leaving
 * rollback to the journal. Block adapters look up their store through a supplier and their journal
 * through the owner on every use; the public constructor fixes one store and builds its own
 * journal.
 */
package net.calvolor.draconicnext.neoforge;

import java.util.function.Supplier;

import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.block.EnergyOwner;

final class NeoForgeEnergyAdapter implements EnergyHandler {
    private final Supplier<EnergyStore> store;
    private final Supplier<NeoForgeNativeJournals.EnergyJournal> journal;

    /**
     * The journal is built once here over the fixed store and runs changed as its change callback.
     */
    NeoForgeEnergyAdapter(EnergyStore store, Runnable changed) {
        this.store = () -> store;
        NeoForgeNativeJournals.EnergyJournal journal = new NeoForgeNativeJournals.EnergyJournal(this.store, changed);
        this.journal = () -> journal;
    }

    /**
     * The journal is fetched from the owner on each transfer, not kept, just as the store is
     * fetched from its supplier.
     */
    private NeoForgeEnergyAdapter(EnergyOwner owner, Supplier<EnergyStore> store) {
        this.store = store;
        this.journal = () -> NeoForgeNativeJournals.energy(owner);
    }

    static NeoForgeEnergyAdapter forBlock(EnergyOwner owner, Supplier<EnergyStore> store) {
        return new NeoForgeEnergyAdapter(owner, store);
    }

    @Override
    public long getAmountAsLong() {
        EnergyStore current = store.get();
        return current == null ? 0L : current.amount();
    }

    @Override
    public long getCapacityAsLong() {
        EnergyStore current = store.get();
        return current == null ? 0L : current.limits().capacity();
    }

    @Override
    public int insert(int amount, TransactionContext transaction) {
        return transfer(amount, transaction, true);
    }

    @Override
    public int extract(int amount, TransactionContext transaction) {
        return transfer(amount, transaction, false);
    }

    private int transfer(int amount, TransactionContext transaction, boolean insert) {
        if (amount < 0)
            throw new IllegalArgumentException("Negative energy request");
        EnergyStore current = store.get();
        if (current == null)
            return 0;
        // The journal captures state in this transaction before the store changes, so an aborted
        // transaction can restore the earlier amount.
        journal.get().capture(transaction);
        return (int) (insert ? current.insert(amount, false) : current.extract(amount, false));
    }
}
